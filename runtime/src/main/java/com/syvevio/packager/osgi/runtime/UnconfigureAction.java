/*
 * Moves the packager service into UNCONFIGURED and then stops its heartbeat and discovery, running
 * straight away when dispatched.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnconfigureAction extends PackagerServiceAction {

    private static final Logger log = LoggerFactory.getLogger(UnconfigureAction.class);

	public UnconfigureAction() {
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
        // From STARTED it steps through STOPPED first, because the transition table has no direct
        // STARTED to UNCONFIGURED move; from any other state it asks for the direct move.
        if(packagerService.getStateMachine().getCurrentState() == State.STARTED) {
            packagerService.getStateMachine().transition(packagerService.createContext(), State.STOPPED, State.UNCONFIGURED);
        } else {
            packagerService.getStateMachine().transition(packagerService.createContext(), State.UNCONFIGURED);
        }

		// Runs whatever boolean the transition returns, but is skipped if the transition throws.
		packagerService.stopHeartbeatAndDiscovery();

        PackagerUtil.debugService(log, "PackagerService unconfigured");
	}

}
