/*
 * Unchecked exception for a from-to pair absent from the transition list; its message carries the
 * lookup history.
 */
package com.syvevio.packager.osgi.runtime.state;

import java.util.List;

public class InvalidTransitionException extends RuntimeException {
    public InvalidTransitionException(State from, State to, List transitionHistory) {
        super("Invalid transition, cannot transition from " + from + " to " + to + ". History was " + transitionHistory);
    }
}
