package com.syvevio.packager.osgi.runtime;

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
                packagerService.getReadOnlyConfig().getInteger("packager.start.retry.attempts", 2),
                packagerService.getReadOnlyConfig().getInteger("packager.start.retry.delay", 1000)))

            throw new PackagerException("Could not start the service.");
    }
}
