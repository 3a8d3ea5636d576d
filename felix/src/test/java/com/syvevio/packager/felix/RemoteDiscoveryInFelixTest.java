/*
 * Runs a subscriber package and a publisher package in a framework with the DDS stub and remote
 * discovery bundles. It checks that the publisher's URL, built from the host name, reaches the
 * subscriber's start script through SERVICE_URLS; the framework is stopped even when the wait
 * fails.
 */
package com.syvevio.packager.felix;

import static com.syvevio.packager.felix.Felix.await;
import static com.syvevio.packager.felix.Felix.phases;
import static com.syvevio.packager.felix.Felix.pkg;

import com.syvevio.packager.api.PackageType;

import org.junit.Test;

public class RemoteDiscoveryInFelixTest {

    @Test
    public void aUrlPublishedByOnePackageReachesAnotherOverDDS() throws Exception {
        Felix felix = new Felix("remote", "packager-dds-stubs", "packager-remote");
        try {
            felix.install(pkg("felix.remote.sub", PackageType.simple, "package.properties", "packager.discovery.scope=dds",
                    "scripts/discover.sh", "test -n \"$SERVICE_URLS\"",
                    "scripts/start.sh", "echo \"start $SERVICE_URLS\" >> \"$LOCAL_DIR/phases.log\"")).start();
            felix.install(pkg("felix.remote.pub", PackageType.simple, "package.properties", "packager.discovery.scope=dds",
                    "scripts/start.js", "packager.discovery.publish('http://' + packager.getHostname() + ':8080/pub'); true;")).start();
            // The expected line is built with the host name as HostnameUtil reports it in this
            // JVM.
            String host = com.syvevio.packager.api.HostnameUtil.getHostname();
            await(() -> phases("felix.remote.sub").contains("start http://" + host + ":8080/pub"));
        } finally {
            felix.framework.stop();
            felix.framework.waitForStop(10000);
        }
    }
}
