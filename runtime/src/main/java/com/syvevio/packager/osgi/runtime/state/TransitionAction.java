/*
 * Work run during a transition; false reports failure to StateMachine.
 */
package com.syvevio.packager.osgi.runtime.state;

import com.syvevio.packager.api.PackagerException;

import javax.annotation.Nonnull;

public interface TransitionAction<C> {

	boolean run(@Nonnull C context) throws PackagerException;
}
