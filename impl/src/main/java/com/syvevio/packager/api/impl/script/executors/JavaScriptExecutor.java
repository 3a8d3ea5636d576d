/*
 * Evaluates a JavaScript file with Rhino in a fresh context and exposes the lifecycle context to
 * the script through global variables. Success is judged from the value of the script's last
 * evaluated expression. The class is marked deprecated. Every exception raised while reading or
 * evaluating the file is wrapped in ScriptExecutionException, and the Rhino context is exited on
 * every path.
 */
package com.syvevio.packager.api.impl.script.executors;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.api.impl.script.ScriptExecutionException;
import com.syvevio.packager.api.impl.script.ScriptExecutionResult;
import com.syvevio.packager.api.impl.script.ScriptExecutor;
import com.syvevio.packager.api.impl.script.executors.model.DiscoveryUtil;
import com.syvevio.packager.api.impl.script.executors.model.HttpUtil;
import com.syvevio.packager.api.impl.script.executors.model.ScriptFileUtil;
import com.syvevio.packager.api.impl.script.executors.model.TemplateUtil;

import java.io.File;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class JavaScriptExecutor implements ScriptExecutor {

    private static final Logger log = LoggerFactory.getLogger(JavaScriptExecutor.class);

    @Override
    @Nonnull
    public ScriptExecutionResult execute(@Nonnull File script, @Nonnull LifecycleContext lifecycleContext) {
        try {
            // Context.enter binds a Rhino context to the current thread; the Context.exit in the
            // finally block releases it and must run on every path.
            Context context = Context.enter();
            // Debug generation keeps source line data so that errors can report positions.
            context.setGeneratingDebug(true);
            context.setErrorReporter(new JavaScriptErrorReporter());

            // initStandardObjects gives the scope the standard JavaScript built-ins, such as
            // Object and Math.
            Scriptable scope = context.initStandardObjects();

            // Reads the file with the platform default charset.
            String in = FileUtils.readFileToString(script);
            PackagerUtil.debugJavaScript(log, "Executing JavaScript ....");

            // Export current application context to the script.
            Object wrappedOut = Context.javaToJS(System.out, scope);
            ScriptableObject.putProperty(scope, "out", wrappedOut);

            Object wrappedCwd = Context.javaToJS(lifecycleContext.getLocalDirectory(), scope);
            ScriptableObject.putProperty(scope, "cwd", wrappedCwd);

            Object wrappedLifecycle = Context.javaToJS(lifecycleContext, scope);
            ScriptableObject.putProperty(scope, "ctx", wrappedLifecycle);

            // Unlike the wrapped objects, the id is passed as it is and may be null; no __default
            // value is substituted.
            ScriptableObject.putProperty(scope, "instance", lifecycleContext.getId());

            Object wrappedProps = Context.javaToJS(lifecycleContext.getConfigurationProperties().asProperties(), scope);
            ScriptableObject.putProperty(scope, "props", wrappedProps);

            // disc, template, file and http are helper objects built for each run around the
            // discovery service, the lifecycle context and the local directory.
            Object wrappedDiscovery = Context.javaToJS(new DiscoveryUtil(lifecycleContext.getDiscoveryService()), scope);
            ScriptableObject.putProperty(scope, "disc", wrappedDiscovery);

            Object wrappedTemplate = Context.javaToJS(new TemplateUtil(lifecycleContext), scope);
            ScriptableObject.putProperty(scope, "template", wrappedTemplate);

            Object wrappedFileUtil = Context.javaToJS(new ScriptFileUtil(lifecycleContext.getLocalDirectory()), scope);
            ScriptableObject.putProperty(scope, "file", wrappedFileUtil);

            Object wrappedHttpUtil = Context.javaToJS(new HttpUtil(lifecycleContext), scope);
            ScriptableObject.putProperty(scope, "http", wrappedHttpUtil);

            // Line numbering starts at 1 and errors name the script file; no security domain is
            // passed.
            final Object result = context.evaluateString(scope, in, script.getName(), 1, null);

            PackagerUtil.debugJavaScript(log, "Result: " + result);


            return new ScriptExecutionResult() {
                @Override
                public Object getResult() {
                    return result;
                }

                @Override
                public boolean isFailure() {
                    // Judges the result by its text: "true" in any case succeeds and "false"
                    // fails. A plain decimal such as "-1" fails only below -0.1, so "0" and
                    // "-0.05" succeed. Anything else succeeds, including "null", "undefined" and
                    // exponent forms like "-1e3".
                    String resultStr = String.valueOf(result).toLowerCase();
                    if ("true".equals(resultStr)) {
                        return false;
                    }
                    if ("false".equals(resultStr)) {
                        return true;
                    }
                    if (resultStr.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
                        return Double.valueOf(resultStr) < -0.1;
                    }

                    return false;
                }

                @Override
                public String getMessage() {
                    // A null result gives the message "null".
                    return String.valueOf(result);
                }

                @Override
                public String toString() {
                    return getMessage();
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            throw new ScriptExecutionException(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Receives Rhino's compile-time and runtime diagnostics for this executor; warnings and errors
     * are only logged at debug level, not thrown.
     */
    private static class JavaScriptErrorReporter implements ErrorReporter {

        @Override
        public void warning(String message, String sourceName,
                            int line, String lineSource, int lineOffset) {
            printError(message, sourceName, line, lineSource, lineOffset, "WARNING");
        }

        private void printError(String message, String sourceName,
                                int line, String lineSource, int lineOffset, String level) {
            log.debug(level + ":" + sourceName + ":" + line + "," + lineOffset + ":" + message);
            log.debug("{" + lineSource + "}");
        }

        @Override
        public void error(String message, String sourceName,
                          int line, String lineSource, int lineOffset) {
            printError(message, sourceName, line, lineSource, lineOffset, "ERROR");
        }

        @Override
        @Nonnull
        public EvaluatorException runtimeError(String message, String sourceName,
                                               int line, String lineSource, int lineOffset) {
            log.debug(sourceName + ": " + message);
            // Rhino throws the exception this returns. Its message reads
            // source:line,offset:message, for example test.js:3,5:missing ;.
            return new EvaluatorException(sourceName + ":" + line + "," + lineOffset + ":" + message);
        }


    }
}
