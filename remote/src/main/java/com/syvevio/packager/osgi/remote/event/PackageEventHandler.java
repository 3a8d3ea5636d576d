/*
 * Callback that receives each PackagerEvent read from a scope's DDS topic.
 */
package com.syvevio.packager.osgi.remote.event;

public interface PackageEventHandler {
    void handle(PackagerEvent packagerEvent);
}
