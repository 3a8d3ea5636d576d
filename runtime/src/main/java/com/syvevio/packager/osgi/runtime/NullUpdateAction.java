/*
 * Handles an update that arrives with null properties. On the first call it is ignored. Later, a
 * STARTED package is moved to STOPPED, and in any other state it is only logged. Every exception,
 * a PackagerException from the transition included, is wrapped in a new PackagerException carrying
 * the same message.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NullUpdateAction extends PackagerServiceAction {
    private static final Logger log = LoggerFactory.getLogger(RescopeAction.class);

    public NullUpdateAction() {
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        try {
            // isFirst is checked before the else-if, so a first call is never treated as a stop
            // request, even when the state is STARTED.
            if (packagerService.getStateMachine().getCurrentState() == State.STARTED && !packagerService.isFirst()) {
                PackagerUtil.debugService(log,
                        "Null properties received, this is not the initial call to updated(), so stopping now.");
                packagerService.getStateMachine().transition(
                        packagerService.createContext(),
                        // Destination states
                        State.STOPPED);
            } else if (packagerService.isFirst()) {
                PackagerUtil.debugService(log, "Null properties received first invocation so ignored.");
            } else {
                PackagerUtil.debugService(log, "Null properties received but not started, so no action taken");
            }

        } catch (Exception e) {
            // Wrapping keeps the cause, so callers see a PackagerException with the original error
            // as its cause.
            throw new PackagerException(e.getMessage(), e);
        }
    }
}
