/*
 * Renders Velocity templates through one engine that all instances share, configured once when the
 * class loads. Each process call looks its template up by file name, builds a context from the
 * lifecycle configuration plus cwd, ctx and hostname variables, merges into the output and closes
 * it.
 */
package com.syvevio.packager.api.impl.templates;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.LifecycleContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.io.IOUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityProcessor implements TemplateProcessor {

	private static VelocityEngine velocity;
	
	/*
	 * Initialise the shared Velocity Engine once, statically, from
	 * /velocity.properties.
	 */
	static {
        ExtendedProperties props = new ExtendedProperties();
        try {
        	props.load(VelocityProcessor.class.getResourceAsStream(
			       "/velocity.properties"));
        } catch (IOException ioe) {
        	// Wrapping in Error fails class initialisation, so no processor can exist with an
        	// unconfigured engine.
        	throw new Error(ioe);
        }
        
        velocity = new VelocityEngine();
        velocity.setExtendedProperties(props);
        velocity.init();
	}
	
	@Override
	public void process(String fileName, InputStream template, OutputStream output, 
			@Nonnull LifecycleContext context) {
		Template t = velocity.getTemplate(fileName, "UTF-8");

        VelocityContext c = new VelocityContext(context.getConfigurationProperties().asProperties());
        
        // cwd and ctx are put before the hostname lookup, so a failed lookup only leaves hostname
        // unset and merging still runs.
        try {
        	c.put("cwd", context.getLocalDirectory());
        	c.put("ctx", context);
        	c.put("hostname", HostnameUtil.getHostname());
        } catch (UnknownHostException uhe) {
        	uhe.printStackTrace();
        }
        
        OutputStreamWriter w = new OutputStreamWriter(output);
        t.merge(c, w);
        // Closing the writer flushes the merged text and also closes the caller's output stream.
        IOUtils.closeQuietly(w);
	}

}
