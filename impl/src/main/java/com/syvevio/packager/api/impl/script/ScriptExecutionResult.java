/*
 * Outcome of one script run: its raw value, a failure flag and a message.
 */
package com.syvevio.packager.api.impl.script;

public interface ScriptExecutionResult {
    Object getResult();
    boolean isFailure();
    String getMessage();
}
