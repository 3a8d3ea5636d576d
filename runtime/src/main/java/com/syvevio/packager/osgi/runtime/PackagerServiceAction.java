/*
 * Runs one lifecycle step of PackagerService. doAction, called from the serial executor, hands
 * doInternal to the discovery thread, so the step runs under the discovery lock once discovery has
 * resumed.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PackagerServiceAction {
    private static final Logger log = LoggerFactory.getLogger(PackagerServiceAction.class);

    public void doAction(@Nonnull final PackagerService service) throws PackagerException {
        service.executeOnDiscoveryThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Errors are only logged here, because the caller's Future has already
                    // completed.
                    doInternal(service);
                } catch (PackagerException e) {
                    PackagerServiceAction.log.error(e.getMessage(), e);
                }
            }
        });
    }

    protected abstract void doInternal(@Nonnull final PackagerService packagerService) throws PackagerException;
}
