package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops the service and its heartbeat and discovery, using the context captured when the stop was
 * requested.
 */
class StopAction extends PackagerServiceAction {
    private static final Logger log = LoggerFactory.getLogger(StopAction.class);

    /** The package's context when it was asked to stop: its discovery service may be removed before the action runs. */
    @Nonnull
    private final LifecycleContext context;

    public StopAction(@Nonnull LifecycleContext context) {
        this.context = context;
    }

    /**
     * Runs on the serial thread at once: it does not wait for discovery, which may never come or be gone.
     */
    @Override
    public void doAction(@Nonnull PackagerService service) throws PackagerException {
        doInternal(service);
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        // The transition table has no move from UNINSTALLED or UNCONFIGURED to STOPPED. Without
        // this check, getTransition would throw InvalidTransitionException.
        if (packagerService.getStateMachine().getCurrentState() != State.UNINSTALLED && packagerService.getStateMachine().getCurrentState() != State.UNCONFIGURED) {
            PackagerUtil.debugService(log, "Stopping");
            // Uses the stored context rather than createContext(). The result is ignored, so
            // heartbeat and discovery are stopped even when the stop fails.
            packagerService.getStateMachine().transition(context, State.STOPPED);
            packagerService.stopHeartbeatAndDiscovery();
            PackagerUtil.debugService(log, "Stopped");
        } else {
            PackagerUtil.debugService(log, "State is " + packagerService.getStateMachine().getCurrentState() + " so not stopping");
        }
    }
}
