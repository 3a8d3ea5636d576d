/*
 * Moves the packager service's state machine to CONFIGURED, using a fresh context and retry
 * settings read from the read-only configuration. By default there are 2 attempts with a delay of
 * 0, so a failed configure is retried at once.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

class ConfigureAction extends PackagerServiceAction {
    public ConfigureAction() {
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        packagerService.getStateMachine()
                .transition(
                        packagerService.createContext(),
                        State.CONFIGURED,
                        packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.PHASE_CONFIGURE_RETRY_ATTEMPTS, 2),
                        packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.PHASE_CONFIGURE_RETRY_DELAY, 0));
    }
}
