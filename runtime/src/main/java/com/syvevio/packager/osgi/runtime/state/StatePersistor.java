/*
 * Reads and writes a PersistentState as JSON in one file through a Jackson ObjectMapper. save
 * wraps IOException in PackagerException, while load lets IOException reach its caller.
 */
package com.syvevio.packager.osgi.runtime.state;

import com.syvevio.packager.api.PackagerException;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.codehaus.jackson.map.ObjectMapper;

public class StatePersistor {

	@Nonnull
	private ObjectMapper mapper = new ObjectMapper();

	@Nonnull
	private File file;

	public StatePersistor(@Nonnull File file) {
		this.file = file;
	}

	public void save(@Nonnull PersistentState state) throws PackagerException {
		try {
			mapper.writeValue(file, state);
		} catch (IOException e) {
			throw new PackagerException(e);
		}
	}
	
	@Nonnull
	public PersistentState load() throws IOException {
		return mapper.readValue(file, PersistentState.class);
	}
}
