/*
 * A Runnable whose run method does nothing at all.
 */
package com.syvevio.packager.osgi.runtime.failure;

public class NoAction implements Runnable {
    @Override
    public void run() {

    }
}
