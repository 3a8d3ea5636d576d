/*
 * Drives a persisted lifecycle state through a table of allowed transitions. Each step looks up
 * the from-to pair, saves the target as next state, runs the action, and on success saves the new
 * current state; on failure it may run the rollback and then clears the next state. Because the
 * target sits on disk while an action runs, init can find a transition cut short and roll it back.
 * Construction does not read the state file; init loads it. All methods that change state are
 * synchronized on the machine.
 */
package com.syvevio.packager.osgi.runtime.state;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.DiscoveryServiceTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateMachine<C> {

    /**
     * Output is logged under DiscoveryServiceTracker's logger name.
     */
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);

	@Nonnull
	private State currentState;

	@Nonnull
	private List<Transition<C>> transitions;

    /**
     * Every lookup is appended, including those made by registerTransitionAction and init, not
     * only executed steps; the list only grows and shows up in exception messages and toString.
     */
    @Nonnull
    private List<Transition<C>> transitionHistory = new ArrayList<>();

	@Nonnull
	private StatePersistor statePersistor;

	/**
	 * Non-null only while a transition is in flight, or on disk after a crash during one.
	 */
	@Nullable
	private State nextState;

    @Nonnull
    private final File stateFile;

    public StateMachine(@Nonnull Transitions<C> transitions, @Nonnull File stateFile, @Nonnull State initialState) {
		this.transitions = transitions.getTransitions();
		this.statePersistor = new StatePersistor(stateFile);
		this.stateFile = stateFile;
		// The check runs after the other fields are set, so it guards only the current state.
		if (initialState == null)
			throw new NullPointerException("Cannot set initial state to be null.");
		this.currentState = initialState;
	}

	/**
	 * Should be run to load the in flight transaction (if there is one)
	 * and rollback the change.
 	 */
	public synchronized void init(@Nonnull C context) throws Exception {
		if (stateFile.exists()) {
			PackagerUtil.debugStateMachine(log, "State file exists so loading.");
			PersistentState persistentState = statePersistor.load();
			// A file lacking state or timestamp is moved aside with .corrupted and the current
			// millisecond time appended, and the constructor's initial state is kept without
			// persisting.
			if (persistentState.getState() == null || persistentState.getUpdated() == null) {
				PackagerUtil.debugStateMachine(log, "State file was corrupted.");
				FileUtils.moveFile(stateFile, new File(stateFile.getAbsolutePath() + ".corrupted" + System.currentTimeMillis()));
				return;
			}

			this.currentState = persistentState.getState();
			this.nextState = persistentState.getNextState();
			PackagerUtil.debugStateMachine(log, "Loaded current state of " + currentState);
			PackagerUtil.debugStateMachine(log, "Loaded next state of " + nextState);

			// A saved next state means the process stopped between the two persists of a step;
			// running that pair's rollback undoes partial work, e.g. saved STOPPED with next
			// STARTED runs stopAction, and the machine stays at the saved current state.
			if (nextState != null) {
				try {
					getTransition(currentState, nextState).doRollback(context);
					nextState = null;
					persist();
				} catch (InvalidTransitionException e) {
					log.error(e.getMessage(), e);
					nextState = null;
					log.error("Loaded in process state transition was invalid so resetting next state to null and persisting.");
					persist();
				}
			}
		} else {
			PackagerUtil.debugStateMachine(log, "State file does not exist so initial state is " + currentState);
		}
	}

	/**
	 * Finds the registered transition by equals on from and to alone and returns that instance, so
	 * its actions are the ones used.
	 */
	@Nonnull
	private synchronized Transition<C> getTransition(State from, State to) {
		Transition<C> transition = new Transition<C>(from, to);
		int position = transitions.indexOf(transition);
		if (position < 0) {
            throw new InvalidTransitionException(from, to, transitionHistory);
        }
        // The history records the probe, which prints the same as the registered transition.
        transitionHistory.add(transition);
		return transitions.get(position);
	}

	/**
	 * Same as the three-argument form with rollback on failure.
	 */
	public synchronized boolean transition(@Nonnull C context, State... states) throws PackagerException {
		return transition(context, true, states);
	}

	/**
	 * Each save writes a fresh snapshot stamped with the current time; a write failure surfaces as
	 * PackagerException.
	 */
	private void persist() throws PackagerException {
        PackagerUtil.debugStateMachine(log, "Persisting state of " + currentState + " with next state of " + nextState);
		statePersistor.save(new PersistentState(currentState, nextState, new Date()));
	}

	@Nonnull
	public State getCurrentState() {
		return currentState;
	}

	public synchronized void registerTransitionAction(@Nonnull State from, @Nonnull State to, @Nonnull TransitionAction<C> newAction) {
		registerTransitionAction(from, to, newAction, null);
	}

	/**
	 * Chains onto an existing transition: the new action runs only if the old one returns true,
	 * and the new rollback runs first, the old rollback only if the new one returns true. E.g.
	 * adding to STARTED to STOPPED runs stop, then the new action. Throws
	 * InvalidTransitionException if the pair is missing.
	 */
	public synchronized void registerTransitionAction(@Nonnull State from, @Nonnull State to, @Nonnull TransitionAction<C> newAction, @Nullable TransitionAction<C> newRollback) {
		Transition<C> transition = getTransition(from, to);
		final TransitionAction<C> action = transition.getAction();
		transition.setAction(new TransitionAction<C>() {
			@Override
            public boolean run(C context) throws PackagerException {
				return (action == null || action.run(context)) && newAction.run(context);
			}
		});

		if (newRollback != null) {
			final TransitionAction<C> rollback = transition.getRollback();
			transition.setRollback(new TransitionAction<C>() {
				@Override
                public boolean run(C context) throws PackagerException {
					return newRollback.run(context) && (rollback == null || rollback.run(context));
				}
			});
		}
	}

	/**
	 * @return a boolean indicating overall success of transition process.
	 * @throws PackagerException
	 */
	public synchronized boolean transition(C context, boolean rollbackOnError, State... states) throws PackagerException {
		// Each state is one step from the current state, so STOPPED then UNCONFIGURED from STARTED
		// goes through both; the first failure ends the chain, with earlier steps kept.
		for (State state : states) {
			if (state == null) {
				throw new IllegalArgumentException("Cannot transition to a null state.");
			}

			// Looked up before anything is persisted, so an invalid pair throws with state and
			// file unchanged.
			Transition<C> transitionToAction = getTransition(currentState, state);
			this.nextState = state;
			// Saving the target before the action runs is what lets init detect and roll back an
			// interrupted step.
			persist();
	        PackagerUtil.debugStateMachine(log, "Transitioning from " + currentState + " to " + nextState);
			// If the action throws, the exception propagates with nextState still set in memory
			// and on disk.
			boolean result = transitionToAction.doAction(context);
			if (result) {
                PackagerUtil.debugStateMachine(log, "Transition OK from " + currentState + " to " + nextState + " succeeded.");
				if (nextState == null) throw new IllegalStateException("Next State cannot be null");
				currentState = nextState;
				nextState = null;
				persist();
			} else {
                PackagerUtil.debugStateMachine(log, "Transition FAILED for " + currentState + " to " + nextState);
                persist();
				// The rollback's result is not checked; either way the machine stays at the
				// current state with next state cleared.
				if (rollbackOnError) {
					transitionToAction.doRollback(context);
				}
				nextState = null;
				persist();
				return false;
			}
		}
		return true;
	}

    @Override
    public String toString() {
        return "StateMachine{" +
                "currentState=" + currentState +
                ", transitionHistory=" + transitionHistory +
                ", nextState=" + nextState +
                ", stateFile=" + stateFile +
                '}';
    }

    /**
     * Makes up to retry + 1 attempts and at least one, sleeping delay milliseconds after every
     * failure including the last; exceptions are logged and count as failure. E.g. retry 2, delay
     * 500: three failures sleep 1500 ms in total and return false. The monitor is held while
     * sleeping.
     */
    public synchronized boolean transition(C context, State state, int retry, int delay) {
        boolean result = false;
        int count = 0;
        do {
            try {
                result = transition(context, true, state);
            } catch (Exception e) {
                PackagerUtil.error(log, e);
            }
            count++;
            if (!result) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up at once instead of retrying.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        } while (!result && count < retry + 1);
        return result;
    }

    @Nullable
    public State getNextState() {
        return nextState;
    }
}
