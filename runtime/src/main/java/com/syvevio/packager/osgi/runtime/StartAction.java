/*
 * Drives the state machine to STARTED with retries, using PHASE_START_RETRY_ATTEMPTS and
 * PHASE_START_RETRY_DELAY from the configuration, or 2 and 1000 by default. A failed transition
 * becomes a PackagerException, which the base doAction logs.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

class StartAction extends PackagerServiceAction {

    public StartAction() {
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        if (!packagerService.getStateMachine().transition(packagerService.createContext(),
                State.STARTED,
                packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.PHASE_START_RETRY_ATTEMPTS, 2),
                packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.PHASE_START_RETRY_DELAY, 1000)))

            throw new PackagerException("Could not start the service.");
    }
}
