/*
 * Unchecked exception for failures while locating or running a script.
 */
package com.syvevio.packager.api.impl.script;

public class ScriptExecutionException extends RuntimeException {
    /**
     * This constructor is package-private, like the (message, cause) one, so only classes in this
     * package can call it.
     */
    ScriptExecutionException() {
        super();
    }

    public ScriptExecutionException(String message) {
        super(message);
    }

    ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScriptExecutionException(Throwable cause) {
        super(cause);
    }
}
