/*
 * Reacts to loss of discovery by moving a STARTED package back to AWAITING_DISCOVERY; in every
 * other state it does nothing. It overrides doAction so that the work runs directly in doInternal
 * rather than through the inherited doAction.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

class DiscoveryFailedAction extends PackagerServiceAction {
    public DiscoveryFailedAction() {
    }

    @Override
    public void doAction(@Nonnull PackagerService service) throws PackagerException {
        doInternal(service);
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {

        // Only STARTED is demoted, so repeated failure notices while already waiting or stopped
        // change nothing.
        if (packagerService.getStateMachine().getCurrentState() == State.STARTED) {
            try {
                packagerService.getStateMachine().transition(
                        packagerService.createContext(),
                        // Destination states
                        State.AWAITING_DISCOVERY);
            } catch (Exception e) {
                // A failed transition is printed to stderr and swallowed, so the caller never sees
                // the error.
                e.printStackTrace();
            }
        }

    }
}
