/*
 * Applies the scope found in the configuration dictionary, but only before the package has
 * started. In the INSTALLED or CONFIGURED state it calls rescope and logs the scope before and
 * after; in any other state it does nothing. doAction is overridden so the work runs directly in
 * doInternal.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.state.State;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InitialScopeAction extends PackagerServiceAction {
    private static final Logger log = LoggerFactory.getLogger(InitialScopeAction.class);
    /**
     * The scope to apply; it is fixed when the action is built and reused each time the action
     * runs.
     */
    private final Scope dictionaryScope;

    public InitialScopeAction(Scope dictionaryScope) {
        this.dictionaryScope = dictionaryScope;
    }

    @Override
    public void doAction(@Nonnull PackagerService service) throws PackagerException {
        doInternal(service);
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
    
        // After CONFIGURED the initial scope no longer applies, so a late action cannot change the
        // scope of a running package.
        if (packagerService.getStateMachine().getCurrentState() == State.INSTALLED || packagerService.getStateMachine()
                .getCurrentState() == State.CONFIGURED) {
            PackagerUtil.debugDiscovery(log, "Initial scope is " + packagerService.getScope());
            packagerService.rescope(dictionaryScope);
            PackagerUtil.debugDiscovery(log, "New scope is " + packagerService.getScope());
        }
    }
}
