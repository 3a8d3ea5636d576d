/*
 * Runs JavaScript files on the RingoJS engine. The constructor builds one engine configured with a
 * file repository at the packager's Ringo home, a classpath repository and the module path entry
 * modules, with out and err as globals. Each execute call runs the script in a sandbox created
 * from that engine, with per-run globals that describe the lifecycle context. The script's final
 * value becomes a result by the same text rules the Rhino executor uses.
 */
package com.syvevio.packager.api.impl.script.executors;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.impl.PackagerConstants;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.api.impl.script.ScriptExecutionException;
import com.syvevio.packager.api.impl.script.ScriptExecutionResult;
import com.syvevio.packager.api.impl.script.ScriptExecutor;
import com.syvevio.packager.api.impl.script.executors.model.PackagerScriptModel;
import com.syvevio.packager.ringo.ClasspathRepository;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoConfig;
import org.ringojs.repository.FileRepository;
import org.ringojs.repository.FileResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RingoExecutor implements ScriptExecutor {

    private static final Logger log = LoggerFactory.getLogger(RingoExecutor.class);

    private final RhinoEngine engine;

    private final RingoConfig config;

    /**
     * The engine and config live as long as the executor. The factory creates it once, and a
     * failure here stops the factory class from initialising.
     */
    public RingoExecutor() throws Exception {

        config = new RingoConfig(
                new FileRepository(PackagerConstants.PACKAGER_RINGO_HOME),
                new ClasspathRepository(),
                new String[] {"modules"},
                new String[0]);

        Map<String, Object> contextObjects = new HashMap<>();
        contextObjects.put("out", System.out);
        contextObjects.put("err", System.err);

        engine = new RhinoEngine(config, contextObjects);
    }

    @Override
    @Nonnull
    public ScriptExecutionResult execute(@Nonnull File script, @Nonnull LifecycleContext lifecycleContext) {
        try {

            // Per-run globals: out and err repeat the engine-wide ones, cwd is the local
            // directory, props and config each hold the configuration as Properties, and packager
            // is a PackagerScriptModel built from the lifecycle context.
            Map<String, Object> contextObjects = new HashMap<>();
            contextObjects.put("out", System.out);
            contextObjects.put("err", System.err);
            contextObjects.put("cwd", lifecycleContext.getLocalDirectory());
            contextObjects.put("props", lifecycleContext.getConfigurationProperties().asProperties());

            // alias of "props"
            contextObjects.put("config", lifecycleContext.getConfigurationProperties().asProperties());

            contextObjects.put("packager", new PackagerScriptModel(lifecycleContext));


            // Each script runs in an engine of its own, whose globals are this script's context objects.
            final Object result = engine.createSandbox(config, contextObjects).runScript(new FileResource(script));

            PackagerUtil.debugJavaScript(log, "Result: " + result);

            return new ScriptExecutionResult() {
                @Override
                public Object getResult() {
                    return result;
                }

                @Override
                public boolean isFailure() {
                    // Same rule as the Rhino executor: "true" in any case succeeds and "false"
                    // fails. A plain decimal fails only below -0.1, so "-2" fails and "0.0"
                    // succeeds. Any other value, null included, succeeds.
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
            // Every exception, checked or unchecked, leaves as ScriptExecutionException with the
            // original exception as its cause.
            throw new ScriptExecutionException(e);
        }
    }

    /**
     * Logs warnings and errors at debug level and turns runtime errors into an EvaluatorException
     * whose message reads source:line,offset:message.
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
            return new EvaluatorException(sourceName + ":" + line + "," + lineOffset + ":" + message);
        }
    }
}
