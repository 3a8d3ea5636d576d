/*
 * Runs a script as an operating-system process and turns its exit code into a result. Subclasses
 * supply the command through getProcessBuilder and the result type through getResultForExecution.
 * execute builds the child's environment from properties, service URLs and context values, then
 * starts the process in the context's local directory. It polls the process until it exits or an
 * hour passes, echoing the combined output to standard output.
 */
package com.syvevio.packager.api.impl.script.executors;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.impl.PackagerConstants;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.api.impl.script.ScriptExecutionException;
import com.syvevio.packager.api.impl.script.ScriptExecutionResult;
import com.syvevio.packager.api.impl.script.ScriptExecutor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOSScriptExecutor implements ScriptExecutor {

    /**
     * Upper bound on one run: 3600 seconds, which execute scales to 3,600,000 milliseconds.
     */
    protected static final int TIMEOUT_IN_SECS = 3600;

    private static final Logger log = LoggerFactory.getLogger(ShellScriptExecutor.class);

    protected abstract ScriptExecutionResult getResultForExecution(int resultCode, String message);

    protected abstract ProcessBuilder getProcessBuilder(File script);

    /**
     * Reads only characters that are already available, so it never blocks and the polling loop
     * can keep checking the exit status; each chunk goes through the caller's buffer into output.
     */
    protected void readFromStream(@Nonnull InputStreamReader inputStream, @Nonnull StringBuffer output, char[] buffer) throws IOException, InterruptedException {
        while(inputStream.ready()) {
            int length = inputStream.read(buffer);

            if(length >= 0)
                output.append(buffer, 0, length);
        }
    }

    @Override
    @Nonnull
    public ScriptExecutionResult execute(@Nonnull File script, @Nonnull LifecycleContext lifecycleContext) throws ScriptExecutionException, UnknownHostException {
        if (!script.exists())
            throw new ScriptExecutionException("Could not find script " + script.getAbsolutePath());

        ProcessBuilder processBuilder = getProcessBuilder(script);

        Map<String, String> environment = processBuilder.environment();

        Properties configurationProperties = lifecycleContext.getConfigurationProperties().asProperties();

        for (Map.Entry<Object, Object> entry : configurationProperties.entrySet()) {
            addPropertyAsEnvironmentVariable(environment, entry, "PACKAGE_PROPERTY_");
        }

        // System properties are added after configuration properties, so when both map to the same
        // variable name, the system property's value wins.
        Properties systemProperties = System.getProperties();

        for (Map.Entry<Object, Object> entry : systemProperties.entrySet()) {
            addPropertyAsEnvironmentVariable(environment, entry, "SYSTEM_PROPERTY_");
        }


        String[] urls = lifecycleContext.getConfigurationProperties().getString("env.SERVICE_URLS", "").split(" ");

        for (String url : urls) {
            String[] split = url.split(":");
            // An empty SERVICE_URLS splits into one empty string, and a URL that starts with a
            // colon has an empty scheme; both are skipped.
            if (split.length > 0 && !split[0].isEmpty()) {
                String scheme = split[0];
                environment.put("SERVICE_URL_" + scheme.toUpperCase().replaceAll("\\.", "_"), url);
                PackagerUtil.debugShell(log, "SERVICE_URL_" + scheme.toUpperCase().replaceAll("\\.", "_") + "=" + url);
            }
        }


        // These fixed variables are put last, so they override any variable of the same name
        // produced from properties above.
        environment.put("HOST", HostnameUtil.getHostname());


        environment.put("LOCAL_DIR", lifecycleContext.getLocalDirectory().getAbsolutePath());
        environment.put("DISCOVERY_SCOPE", lifecycleContext.getScope() != null ? lifecycleContext.getScope().toString() : "");
        environment.put("PACKAGER_TMP", PackagerConstants.PACKAGER_USER_TMP.getAbsolutePath());
        environment.put("INSTANCE", lifecycleContext.getId() == null ? "__default" : lifecycleContext.getId());

        processBuilder.directory(lifecycleContext.getLocalDirectory());
        log.debug("{}", processBuilder.command());

        // Merging stderr into stdout lets the single reader below collect both streams.
        processBuilder.redirectErrorStream(true);


        try {
            PackagerUtil.debugShell(log, "Executing " + script.getAbsolutePath());
            Process captureProcess = processBuilder.start();
            InputStreamReader inputStream = new InputStreamReader(new BufferedInputStream(captureProcess.getInputStream()));

            try {
                long maxEndTime = System.currentTimeMillis() + TIMEOUT_IN_SECS * 1000L;
                StringBuffer output = new StringBuffer();
                char[] buffer = new char[4096];

                // Polls every 100 ms. exitValue throws IllegalThreadStateException while the child
                // runs, so the catch branch drains pending output and sleeps; once the child has
                // exited, the try branch reads what remains and returns the exit code.
                while (System.currentTimeMillis() < maxEndTime) {
                    try {
                        int result = captureProcess.exitValue();
                        readFromStream(inputStream, output, buffer);
                        System.out.println(output);
                        PackagerUtil.debugShell(log, "Process exited with value " + result);
                        return getResultForExecution(result, "Exited normally.");
                    } catch (IllegalThreadStateException itse) {
                        // thrown while the sub process is still running
                        readFromStream(inputStream, output, buffer);
                        Thread.sleep(100);
                    }
                }

                // Reached only when the deadline passes while the child is still running.
                System.out.println(output);
            } finally {
                IOUtils.closeQuietly(inputStream);
                // Runs on every path out of the loop, so a child that timed out or was interrupted
                // is told to terminate rather than left running.
                captureProcess.destroy();
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that the exception cleared, so callers can still see it;
            // Integer.MIN_VALUE is nonzero, so the shell and batch results report the run as
            // failed.
            Thread.currentThread().interrupt();
            return getResultForExecution(Integer.MIN_VALUE, "Interrupted.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ScriptExecutionException(e);
        }

        return getResultForExecution(Integer.MIN_VALUE, "Timed out.");

    }

    /**
     * A key starting with env. is exported under the rest of its name, so env.JAVA_HOME becomes
     * JAVA_HOME. Any other key gets the prefix, has its dots turned into underscores and is
     * upper-cased, so db.host becomes PACKAGE_PROPERTY_DB_HOST.
     */
    private void addPropertyAsEnvironmentVariable(Map<String, String> environment, Map.Entry<Object, Object> entry, String prefix) {
        String key = entry.getKey().toString();
        if (key.startsWith("env.")) {
            environment.put(key.substring(4), String.valueOf(entry.getValue()));
        } else {
            String envName = (prefix + key.replaceAll("\\.", "_")).toUpperCase();
            environment.put(envName, String.valueOf(entry.getValue()));
        }
    }
}
