/*
 * Moves the service to a new discovery scope, stopping a started service around the change so that
 * it restarts under the new scope's discovery service.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RescopeAction extends PackagerServiceAction {
    private static final Logger log = LoggerFactory.getLogger(RescopeAction.class);
    private final Scope dictionaryScope;

    public RescopeAction(Scope dictionaryScope) {
        this.dictionaryScope = dictionaryScope;
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        // A started service is stopped first. If that stop fails, the action throws before
        // rescoping, leaving the scope and state unchanged. In any other state only the scope
        // changes.
        if (packagerService.getStateMachine().getCurrentState() == State.STARTED) {
            PackagerUtil.debugDiscovery(log, "Stopping prior to scope change " + packagerService.getScope());
            if (!packagerService.getStateMachine().transition(packagerService.createContext(), false, State.STOPPED)) {
                throw new PackagerException("Could not stop a started service to change scope.");
            }
            packagerService.rescope(dictionaryScope);
            packagerService.getStateMachine().transition(packagerService.createContext(), State.STARTED);
            PackagerUtil.debugDiscovery(log, "Restarted and changed scope to " + packagerService.getScope());
        } else {
            packagerService.rescope(dictionaryScope);
            PackagerUtil.debugDiscovery(log, "Changed scope to " + packagerService.getScope());
        }
    }
}
