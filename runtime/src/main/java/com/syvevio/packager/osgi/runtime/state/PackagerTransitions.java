/*
 * Supplies the transition table for a packaged application's lifecycle. Each of the seven action
 * fields wraps one PackagedApplication lifecycle method as a TransitionAction, and the transition
 * list uses them as the action and, where given, the rollback of each allowed from-to move.
 * StateMachine finds pairs in that list and runs them with a LifecycleContext. A move with no
 * action, such as INSTALLED to STOPPED, only changes the recorded state.
 */
package com.syvevio.packager.osgi.runtime.state;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.PackagerException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class PackagerTransitions implements Transitions<LifecycleContext> {

	/**
	 * The anonymous actions read this field each time they run, so it being assigned after the
	 * field initializers have built them does no harm.
	 */
	@Nonnull
	private PackagedApplication packagedApplication;

	public PackagerTransitions(@Nonnull PackagedApplication packagedApplication) {
		this.packagedApplication = packagedApplication;
	}

	/**
	 * Action for STARTED to STOPPED, STOPPED to STOPPED and STARTED to AWAITING_DISCOVERY, and
	 * rollback of every move into STARTED from another state.
	 */
	private final TransitionAction<LifecycleContext> stopAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(@Nonnull LifecycleContext context) throws PackagerException {
			return packagedApplication.stop(context);
		}
	};

	/**
	 * Only used as the action of the STARTED to STARTED self-transition, which has no rollback.
	 */
	private final TransitionAction<LifecycleContext> reconfigureAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(@Nonnull LifecycleContext context) throws PackagerException {
			return packagedApplication.reconfigure(context);
		}
	};

	/**
	 * Action for INSTALLED or STOPPED to UNINSTALLED, and rollback of UNINSTALLED to INSTALLED, so
	 * an install that reports failure is undone by uninstalling.
	 */
	private final TransitionAction<LifecycleContext> uninstallAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(@Nonnull LifecycleContext context) throws PackagerException {
			return packagedApplication.uninstall(context);
		}
	};

	/**
	 * Action of every move into STARTED from another state, and rollback of STARTED to
	 * AWAITING_DISCOVERY, so a stop that reports failure there is followed by a start.
	 */
	private final TransitionAction<LifecycleContext> startAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(@Nonnull LifecycleContext context) throws PackagerException {
			return packagedApplication.start(context);
		}
	};

	/**
	 * Only the INSTALLED to CONFIGURED action; unconfigureAction is its rollback.
	 */
	private final TransitionAction<LifecycleContext> configureAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(LifecycleContext context) throws PackagerException {
			return packagedApplication.configure(context);
		}
	};

	private final TransitionAction<LifecycleContext> installAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(@Nonnull LifecycleContext context) throws PackagerException {
			return packagedApplication.install(context);
		}
	};

	/**
	 * Action for CONFIGURED or STOPPED to UNCONFIGURED, and rollback of INSTALLED to CONFIGURED.
	 * The table has no transition out of UNCONFIGURED.
	 */
	private final TransitionAction<LifecycleContext> unconfigureAction= new TransitionAction<LifecycleContext>() {
		@Override
        public boolean run(@Nonnull LifecycleContext context) throws PackagerException {
			return packagedApplication.unconfigure(context);
		}
	};

	/**
	 * The allowed transitions, each with its action and optional rollback.
	 */
	@Nonnull
	private List<Transition<LifecycleContext>> transitions = Arrays.asList(
		new Transition<LifecycleContext>(State.INSTALLED, State.UNINSTALLED, uninstallAction),
		new Transition<LifecycleContext>(State.INSTALLED, State.CONFIGURED, configureAction, unconfigureAction),
		new Transition<LifecycleContext>(State.INSTALLED, State.STARTED, startAction, stopAction),
		new Transition<LifecycleContext>(State.INSTALLED, State.UNCONFIGURED),
		new Transition<LifecycleContext>(State.INSTALLED, State.STOPPED),
		new Transition<LifecycleContext>(State.CONFIGURED, State.STARTED, startAction, stopAction),
		new Transition<LifecycleContext>(State.CONFIGURED, State.STOPPED),
		new Transition<LifecycleContext>(State.CONFIGURED, State.UNCONFIGURED, unconfigureAction),
		new Transition<LifecycleContext>(State.STARTED, State.STARTED, reconfigureAction),
		new Transition<LifecycleContext>(State.STARTED, State.STOPPED, stopAction),
		new Transition<LifecycleContext>(State.STARTED, State.AWAITING_DISCOVERY, stopAction, startAction),
		new Transition<LifecycleContext>(State.AWAITING_DISCOVERY, State.STARTED, startAction, stopAction),
		new Transition<LifecycleContext>(State.AWAITING_DISCOVERY, State.STOPPED),
		new Transition<LifecycleContext>(State.STOPPED, State.STARTED, startAction, stopAction),
		new Transition<LifecycleContext>(State.STOPPED, State.STOPPED, stopAction),
		new Transition<LifecycleContext>(State.STOPPED, State.UNCONFIGURED, unconfigureAction),
		new Transition<LifecycleContext>(State.STOPPED, State.UNINSTALLED, uninstallAction),
		new Transition<LifecycleContext>(State.UNINSTALLED, State.INSTALLED, installAction, uninstallAction)
	);

	/**
	 * Returns the same list; StateMachine keeps it and registerTransitionAction replaces actions
	 * on its elements, while the fixed-size list itself cannot grow.
	 */
	@Nonnull
	@Override
	public List<Transition<LifecycleContext>> getTransitions() {
		return transitions;
	}

}
