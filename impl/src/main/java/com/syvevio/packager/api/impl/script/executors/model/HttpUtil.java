package com.syvevio.packager.api.impl.script.executors.model;

import com.syvevio.packager.api.LifecycleContext;

/**
 * The {@code http} object of a lifecycle script.
 */
public class HttpUtil {

  private final LifecycleContext context;

  /**
   * JavaScriptExecutor builds a new one for every script run.
   */
  public HttpUtil(LifecycleContext context) {
    this.context = context;
  }
}
