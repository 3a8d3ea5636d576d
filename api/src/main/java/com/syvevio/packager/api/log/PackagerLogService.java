/*
 * Contract for a sink that receives LogEvents; log may fail with PackagerException.
 */
package com.syvevio.packager.api.log;

import com.syvevio.packager.api.PackagerException;

public interface PackagerLogService {
    void log(LogEvent e) throws PackagerException;
}
