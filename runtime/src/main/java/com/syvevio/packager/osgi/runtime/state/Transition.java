/*
 * One allowed move between two states, with an optional action and rollback. Identity is the from
 * and to pair only, so a bare two-argument instance works as a lookup key in StateMachine's list.
 * Action and rollback can be replaced, which StateMachine uses to chain extra work. A missing
 * action counts as success and a missing rollback does nothing.
 */
package com.syvevio.packager.osgi.runtime.state;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.DiscoveryServiceTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transition<C> {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);

    @Nonnull
    public State from;

    @Nonnull
    public State to;

    @Nullable
    private TransitionAction<C> action;

    @Nullable
    private TransitionAction<C> rollback;

    public Transition( State from,  State to) {
        this.from = from;
        this.to = to;
    }

    public Transition(@Nonnull State from, @Nonnull State to, @Nullable TransitionAction<C> action) {
        this.action = action;
        this.from = from;
        this.to = to;
    }

    public Transition(@Nonnull State from, @Nonnull State to, @Nullable TransitionAction<C> action, @Nullable TransitionAction<C> rollback) {
        this.from = from;
        this.to = to;
        this.action = action;
        this.rollback = rollback;
    }

    /**
     * Ignores action and rollback, which List.indexOf in StateMachine relies on to find the
     * registered instance from a probe.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transition that = (Transition) o;

        if (from != that.from) return false;
        if (to != that.to) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = from.hashCode();
        result = 31 * result + to.hashCode();
        return result;
    }

    public boolean doAction(@Nonnull C context) throws PackagerException {
        PackagerUtil.debugStateMachine(log, "Performing transition action from " + from + " to " + to);
        // A null action needs no work and reports success.
        return action == null || action.run(context);
    }

	@Nullable
	public TransitionAction<C> getAction() {
		return action;
	}

	public void setAction(@Nullable TransitionAction action) {
		this.action = action;
	}

    /**
     * The rollback's boolean is discarded, so callers cannot see whether it succeeded; the log
     * names the reverse direction.
     */
    public void doRollback(C context) throws PackagerException {
        PackagerUtil.debugStateMachine(log, "Performing rollback action from " + to + " to " + from);
        if (rollback != null) rollback.run(context);
    }

	public void setRollback(@Nullable TransitionAction<C> rollback) {
		this.rollback = rollback;
	}

	@Nullable
	public TransitionAction<C> getRollback() {
		return rollback;
	}

    @Override
    public String toString() {
        return from + "->" + to;
    }
}
