/*
 * When run, deletes the Configuration Admin configuration stored under the given PID. It looks up
 * the ConfigurationAdmin service through the bundle context, gets the configuration for the PID
 * and deletes it; an IOException is printed rather than rethrown.
 */
package com.syvevio.packager.osgi.runtime.failure;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class RemoveFactoryServiceAction implements Runnable {
    private BundleContext context;
    private final String pid;

    public RemoveFactoryServiceAction(BundleContext context, String pid) {
        this.context = context;
        this.pid = pid;
    }

    @Override
    public void run() {
        ServiceReference reference = context.getServiceReference(ConfigurationAdmin.class.getName());
        ConfigurationAdmin configurationAdmin = (ConfigurationAdmin) context.getService(reference);
        try {
            Configuration serviceConfig = configurationAdmin.getConfiguration(pid);
            serviceConfig.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releasing in finally balances the getService call even when getConfiguration or
            // delete throws.
            context.ungetService(reference);
        }
    }
}
