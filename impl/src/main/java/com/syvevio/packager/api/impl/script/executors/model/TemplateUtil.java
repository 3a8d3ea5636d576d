/*
 * Renders one template file to a destination file. The template processor is chosen from the
 * template's file extension, and it receives a lifecycle context whose configuration comes from
 * the caller's map instead of the instance's own properties. Every other context value is passed
 * through from the context held here.
 */
package com.syvevio.packager.api.impl.script.executors.model;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.impl.PropertyPackageConfiguration;
import com.syvevio.packager.api.impl.templates.TemplateProcessor;
import com.syvevio.packager.api.impl.templates.TemplateProcessorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;

public class TemplateUtil {

  private LifecycleContext context;

  public TemplateUtil(LifecycleContext context) {
    this.context = context;
  }

  public void process(String template, String destination, final Map properties) throws FileNotFoundException {
    // Prints the full property map to standard output on every call.
    System.out.println("Templating " + template + " to " + destination + " with props " + properties);
    // The extension is the text after the last dot of the file name: "app.conf.ftl" gives "ftl",
    // and a name with no dot gives the whole name.
    String[] dotParts = (new File(template)).getName().split("\\.");
    TemplateProcessor processor = TemplateProcessorFactory.getProcessorForExtension(dotParts[dotParts.length - 1]);
    File outFile = new File(destination);
    File parentDir = outFile.getParentFile();
    if (parentDir != null) {
      // Creates missing parent directories; if they cannot be made, opening the stream below fails
      // with FileNotFoundException. A destination with no parent part is written to the working
      // directory.
      parentDir.mkdirs();
    }
    // Truncates any existing destination file before the processor writes to it.
    FileOutputStream fileOutputStream = new FileOutputStream(outFile);
    try {
      processor.process(template, null, fileOutputStream, new LifecycleContext() {
        @Override
        @Nonnull
        public File getLocalDirectory() {
          return context.getLocalDirectory();
        }

        @Override
        @Nonnull
        public PackageConfiguration getConfigurationProperties() {
          // Built afresh from the map on each call, so the processor sees only the caller's
          // entries and none of the instance configuration.
          Properties props = new Properties();
          props.putAll(properties);
          return new PropertyPackageConfiguration(props);
        }

        @Override
        @Nonnull
        public String getId() {
          return context.getId();
        }

        @Override
        public ApplicationDiscoveryService getDiscoveryService() {
          return context.getDiscoveryService();
        }

        @Override
        @Nonnull
        public Scope getScope() {
          return context.getScope();
        }

        @Override
        public PackagedApplication getApplication() {
          return context.getApplication();
        }
      });
    } finally {
      // Closing in finally releases the file handle even when the processor throws; errors from
      // closing are ignored.
      IOUtils.closeQuietly(fileOutputStream);
    }
  }
}
