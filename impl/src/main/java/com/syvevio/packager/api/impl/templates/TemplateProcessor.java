/*
 * Contract for rendering a named template from an input stream into an output stream, using
 * lifecycle context data.
 */
package com.syvevio.packager.api.impl.templates;

import com.syvevio.packager.api.LifecycleContext;

import java.io.InputStream;
import java.io.OutputStream;

public interface TemplateProcessor {

	void process(String fileName, InputStream template, OutputStream output, LifecycleContext context);
}
