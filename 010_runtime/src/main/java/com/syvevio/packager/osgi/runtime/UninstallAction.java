package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

class UninstallAction extends PackagerServiceAction {

	public UninstallAction() {
	}

	@Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
		packagerService.getStateMachine().transition(packagerService.createContext(), State.STOPPED, State.UNINSTALLED);
		packagerService.stopHeartbeatAndDiscovery();
	}

}
