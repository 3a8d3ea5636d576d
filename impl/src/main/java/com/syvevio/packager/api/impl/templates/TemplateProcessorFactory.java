/*
 * Maps a file extension to a template processor; only "vm" is recognised and yields a new
 * VelocityProcessor per call.
 */
package com.syvevio.packager.api.impl.templates;

import com.syvevio.packager.api.impl.script.NoSuchExecutorException;

import javax.annotation.Nonnull;

public class TemplateProcessorFactory {

	@Nonnull
	public static TemplateProcessor getProcessorForExtension(String extension) {
		if("vm".equals(extension)) {
			return new VelocityProcessor();
		} else {
			// Any other extension, including null, throws NoSuchExecutorException instead of
			// returning null.
			throw new NoSuchExecutorException("Could not find an executor for extension " + extension);
		}
	}
}
