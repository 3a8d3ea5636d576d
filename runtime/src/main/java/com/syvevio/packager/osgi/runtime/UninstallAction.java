package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

class UninstallAction extends PackagerServiceAction {

	public UninstallAction() {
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
		// From STOPPED, the first step runs stop again. From UNINSTALLED there is no move to
		// STOPPED, so this throws. If stopping fails, uninstall is not attempted.
		packagerService.getStateMachine().transition(packagerService.createContext(), State.STOPPED, State.UNINSTALLED);
		packagerService.stopHeartbeatAndDiscovery();
	}

}
