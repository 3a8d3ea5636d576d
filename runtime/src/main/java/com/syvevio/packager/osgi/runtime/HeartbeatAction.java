/*
 * Checks the packaged application's health and, in the STARTED state, tries to recover when the
 * check fails. doInternal skips the heartbeat while a transition is in progress or when there is
 * no discovery service. Otherwise doHeartbeatAction branches on the current state: STARTED leads
 * to doStartAction, STOPPED leads to doStopAction, and any other state is only logged.
 * isHeartbeatSuccessful does the probing with retries. A failed STARTED check may restart the
 * package through STOPPED and back to STARTED, run the failure callback, and queue this same
 * action again on the serial executor.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.state.State;
import com.syvevio.packager.osgi.runtime.state.StateMachine;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HeartbeatAction extends PackagerServiceAction {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);

    public HeartbeatAction() {
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
    	StateMachine<LifecycleContext> stateMachine = packagerService.getStateMachine();
    
    	// If we're currently transitioning, ignore it.
    	if (stateMachine.getNextState() != null) {
    		PackagerUtil.debugStateMachine(log, "Package is transitioning so heartbeat is skipped.");
        
    		return;
    	}
        
    	// Check pre-conditions, i.e. disco
    	if (packagerService.getDiscoveryService() == null) {
    		PackagerUtil.debugStateMachine(log, "No discovery service for heartbeat");
    	} else {
    		try {
    			doHeartbeatAction(stateMachine, packagerService);
    		} catch (Exception ex) {
    			log.error(ex.getMessage(), ex);
    			// An interrupt that arrives during retry sleeps reaches this point from
    			// isHeartbeatSuccessful, which is outside doStartAction's try. The interrupt flag
    			// is set again so that the executing thread still sees it.
    			if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
    			return;
    		}
    	}
        
        PackagerUtil.debugStateMachine(log, "Heartbeat done");
    }

	private void doHeartbeatAction(@Nonnull StateMachine stateMachine, @Nonnull PackagerService packagerService)
			throws Exception, InterruptedException {
		if (stateMachine.getCurrentState() == State.STARTED) {
		    doStartAction(packagerService, stateMachine);
		} else if (stateMachine.getCurrentState() == State.STOPPED) {
		    doStopAction(stateMachine, packagerService);
		} else {
		    PackagerUtil.debugStateMachine(log, "Heartbeat - non heartbeat state of " + stateMachine.getCurrentState());
		}
	}

	/**
	 * If the heartbeat succeeds, the state machine is asked to transition to STOPPED; if it fails,
	 * only a debug message is logged.
	 */
	private void doStopAction(StateMachine stateMachine, PackagerService packagerService) throws Exception {
		boolean heartbeat = isHeartbeatSuccessful(packagerService);
		if (heartbeat) {
		    stateMachine.transition(packagerService.createContext(), State.STOPPED);
		} else {
		    PackagerUtil.debugStateMachine(log, "Heartbeat succeeded (for STOPPED)");
		}
	}

	private void doStartAction(
		    PackagerService packagerService, StateMachine<LifecycleContext> stateMachine)
		    throws PackagerException, InterruptedException {
		
		// This call sits outside the try below, so an InterruptedException from its sleeps goes up
		// to doInternal instead of being logged here.
		boolean heartbeat = isHeartbeatSuccessful(packagerService);
		try {
		    if (heartbeat == false) {
		        PackagerUtil.debugStateMachine(log, "Heartbeat failed");
		        // Restarting is the default when HEARTBEAT_ATTEMPT_RESTART is not set.
		        boolean shouldRestart = packagerService.getReadOnlyConfig().getBoolean(
		        		PackageConfiguration.HEARTBEAT_ATTEMPT_RESTART, true); 
		        if (shouldRestart) {
		            if (attemptHeartbeatRestart(stateMachine, packagerService)) 
		            	return;
		        } else {
		            PackagerUtil.debugStateMachine(log, "FAILURE: Package configured to not attempt restart");
		            packagerService.getFailureCallback().run();
		        }
		        
		        // Unless restarted, re-fire the heartbeat.
		        packagerService.executeSerialAction(this);
		    } else {
		        PackagerUtil.debugStateMachine(log, "Heartbeat succeeded (for STARTED)");
		    }
		} catch (Exception e) {
		    log.error(e.getMessage(), e);
		}
	}

	/**
	 * Stops the package first, then asks for STARTED using PHASE_START retry settings (by default
	 * 2 attempts and a delay of 1000). It returns true only when the start transition reports
	 * success; on failure it runs the failure callback before returning false.
	 */
	private boolean attemptHeartbeatRestart(StateMachine<LifecycleContext> stateMachine,
			PackagerService packagerService) throws Exception {
		PackagerUtil.debugStateMachine(log, "Attempting restart");
		stateMachine.transition(packagerService.createContext(), State.STOPPED);
		if (stateMachine.transition(
				packagerService.createContext(),
		        State.STARTED,
		        packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.PHASE_START_RETRY_ATTEMPTS, 2),
		        packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.PHASE_START_RETRY_DELAY, 1000))) {
			PackagerUtil.debugStateMachine(log, "SUCCESS: restarted by heartbeat");
		    return true;
		} else {
		    PackagerUtil.debugStateMachine(log, "FAILURE: to restart by heartbeat");
		    packagerService.getFailureCallback().run();
		}
		return false;
	}

	/**
	 * Makes one probe, then up to retry more, sleeping delay before each one. With the defaults (3
	 * and 5000), count++ < retry holds for count 0, 1 and 2. That gives at most 4 probes and 15000
	 * of sleep. A retry of 0 or less means one probe only. Each probe gets a new context.
	 */
	private boolean isHeartbeatSuccessful(PackagerService packagerService)
			throws PackagerException, InterruptedException {
		int retry = packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.HEARTBEAT_RETRY_ATTEMPTS, 3);
		int delay = packagerService.getReadOnlyConfig().getInteger(PackageConfiguration.HEARTBEAT_RETRY_DELAY, 5000);
		
		// Always make at least one attempt, then retry on failure
		boolean heartbeat = packagerService.getPackagedApplication().heartbeat(packagerService.createContext());
		for (int count = 0; !heartbeat && count++ < retry; ) {
		    PackagerUtil.debugStateMachine(log, "Retrying heartbeat");
		    Thread.sleep(delay);
		    heartbeat = packagerService.getPackagedApplication().heartbeat(packagerService.createContext());
		}
		
		return heartbeat;
	}
}
