/*
 * Signals that no script executor is mapped to a requested file extension; as a subclass of
 * ScriptExecutionException it is unchecked.
 */
package com.syvevio.packager.api.impl.script;

public class NoSuchExecutorException extends ScriptExecutionException {

    public NoSuchExecutorException() {
        super();
    }

    public NoSuchExecutorException(String message) {
        super(message);
    }

    public NoSuchExecutorException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchExecutorException(Throwable cause) {
        super(cause);
    }
}
