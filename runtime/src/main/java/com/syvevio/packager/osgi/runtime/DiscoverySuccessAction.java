/*
 * Brings a package that is AWAITING_DISCOVERY back to STARTED once discovery succeeds, using a
 * fresh context. Other states are ignored, and transition errors are printed rather than thrown.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

class DiscoverySuccessAction extends PackagerServiceAction {
    public DiscoverySuccessAction() {
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        if (packagerService.getStateMachine().getCurrentState() == State.AWAITING_DISCOVERY) {
            try {
                packagerService.getStateMachine().transition(
                        packagerService.createContext(),
                        // Destination states
                        State.STARTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
