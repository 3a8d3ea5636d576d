/*
 * Supplies the transition table a StateMachine keeps at construction.
 */
package com.syvevio.packager.osgi.runtime.state;

import java.util.List;

import javax.annotation.Nonnull;

public interface Transitions<C> {

	@Nonnull
	List<Transition<C>> getTransitions();
}
