/*
 * Gathers from one LifecycleContext the values and helpers a script works with: the local
 * directory, instance id, configuration properties, and discovery, template, file, HTTP and
 * lifecycle helpers. Each helper is built once in the constructor and handed out by plain getters.
 * All of them share the same context, so they act on the same instance and directory.
 */
package com.syvevio.packager.api.impl.script.executors.model;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.LifecycleContext;

import java.io.File;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.Properties;

//@formatter:off
@SuppressWarnings("unused")
public class PackagerScriptModel {

  private final File cwd;                       // Current working directory (sandbox)
  private final LifecycleContext ctx;

  private final String instance;                  // Service instance id
  private final Properties props;                 // service instance properties
  private final DiscoveryUtil discovery;          // Syvevio Discovery
  private final TemplateUtil template;
  private final ScriptFileUtil file;              // Utilities for managing files

  private HttpUtil http;
  private LifecycleUtil lifecycle;
  /**
   * No setter exists, so getOut returns the System.out stream that was current when the model was
   * built, even if System.setOut is called later.
   */
  private PrintStream out = System.out;

  public PackagerScriptModel(LifecycleContext lifecycleContext) {
    this.ctx = lifecycleContext;
    this.cwd = lifecycleContext.getLocalDirectory();
    this.instance = lifecycleContext.getId();
    // asProperties is called once here, and getProperties keeps returning that same object.
    this.props = lifecycleContext.getConfigurationProperties().asProperties();
    this.discovery = new DiscoveryUtil(lifecycleContext.getDiscoveryService());
    this.template = new TemplateUtil(lifecycleContext);
    // The file helper gets the context's local directory, the same source as cwd.
    this.file = new ScriptFileUtil(lifecycleContext.getLocalDirectory());
    this.http = new HttpUtil(lifecycleContext);
    // Each model gets its own LifecycleUtil, and with it its own executor.
    this.lifecycle = new LifecycleUtil(lifecycleContext);
  }

  public PrintStream getOut() {
    return this.out;
  }

  public File getCwd() {
    return this.cwd;
  }

  public LifecycleContext getCtx() {
    return this.ctx;
  }

  /**
   * Returns the same context as getCtx; both names lead to one object.
   */
  public LifecycleContext getContext() {
    return ctx;
  }

  public String getInstance() {
    return this.instance;
  }
  public Properties getProperties() {
    return this.props;
  }
  public DiscoveryUtil getDiscovery() {return this.discovery;}
  public TemplateUtil getTemplate() { return this.template; }
  public ScriptFileUtil getFile() {
    return this.file;
  }
  /**
   * Looked up on each call, not stored; UnknownHostException passes through to the caller.
   */
  public String getHostname() throws UnknownHostException {return HostnameUtil.getHostname();}
  public HttpUtil getHttp() {
    return this.http;
  }
  public LifecycleUtil getLifecycle() {
    return this.lifecycle;
  }

}
//@formatter:on
