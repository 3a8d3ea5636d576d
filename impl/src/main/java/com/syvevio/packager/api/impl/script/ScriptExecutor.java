/*
 * Contract for running one script file within a lifecycle context and returning a result annotated
 * as never null.
 */
package com.syvevio.packager.api.impl.script;

import com.syvevio.packager.api.LifecycleContext;

import java.io.File;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

public interface ScriptExecutor {

    @Nonnull
    ScriptExecutionResult execute(File script, LifecycleContext lifecycleContext) throws ScriptExecutionException, InterruptedException, UnknownHostException;
}
