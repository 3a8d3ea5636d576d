/*
 * JSON snapshot of a state machine: the settled state, the state a transition was heading for
 * (null when none was in flight), and when it was written.
 */
package com.syvevio.packager.osgi.runtime.state;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PersistentState {

	@Nonnull
	private State state;

	@Nullable
	private State nextState;


	@Nonnull
	private Date updated;

	/**
	 * The no-argument constructor and setters let the JSON mapper rebuild an instance on load.
	 */
	public PersistentState() {}

	public PersistentState(@Nonnull State state, @Nullable State nextState, @Nonnull Date updated) {
		this.state = state;
		this.nextState = nextState;
		this.updated = updated;
	}

	@Nonnull
	public State getState() {
		return state;
	}

	public void setState(@Nonnull State state) {
		this.state = state;
	}

	/**
	 * May be null after loading a file that lacks it; StateMachine.init treats that as corruption.
	 */
	@Nullable
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(@Nonnull Date updated) {
		this.updated = updated;
	}

	@Nullable
	public State getNextState() {
		return nextState;
	}

	public void setNextState(@Nullable State nextState) {
		this.nextState = nextState;
	}
}
