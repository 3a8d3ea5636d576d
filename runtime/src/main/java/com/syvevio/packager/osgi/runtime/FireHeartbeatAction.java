/*
 * Calls fire on the HEARTBEAT_DELAY entry of the service's modifiable configuration, with no state
 * check. Whatever that entry triggers is up to the configuration's own handling.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagerException;

import javax.annotation.Nonnull;

class FireHeartbeatAction extends PackagerServiceAction {
    public FireHeartbeatAction() {
    }

    @Override
    public void doInternal(@Nonnull PackagerService packagerService) throws PackagerException {
        packagerService.getModifiableConfig().fire(PackageConfiguration.HEARTBEAT_DELAY);
    }
}
