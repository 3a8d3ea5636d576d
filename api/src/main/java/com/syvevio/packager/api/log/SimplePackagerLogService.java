/*
 * Prints each log event to standard output, prefixed with "SLS: ", using LogEvent.toString.
 */
package com.syvevio.packager.api.log;

import com.syvevio.packager.api.PackagerException;

public class SimplePackagerLogService implements PackagerLogService {
    @Override
    public void log(LogEvent logEvent) throws PackagerException {
        System.out.println("SLS: " + logEvent);
    }
}
