/*
 * Checked exception for packager API failures; its four constructors mirror those of `Exception`.
 */
package com.syvevio.packager.api;

public class PackagerException extends Exception {

    public PackagerException() {
        super();
    }
    public PackagerException(String message) {
        super(message);
    }
    public PackagerException(String message, Throwable cause) {
        super(message, cause);
    }
    public PackagerException(Throwable cause) {
        super(cause);
    }
}
