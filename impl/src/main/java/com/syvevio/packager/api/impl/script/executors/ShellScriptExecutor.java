/*
 * Runs a script with /bin/sh, reusing the process handling of AbstractOSScriptExecutor.
 */
package com.syvevio.packager.api.impl.script.executors;

import com.syvevio.packager.api.impl.script.ScriptExecutionResult;

import java.io.File;

import javax.annotation.Nonnull;

public class ShellScriptExecutor extends AbstractOSScriptExecutor {

    @Override
    protected ScriptExecutionResult getResultForExecution(int resultCode, String message) {
        return new ShellScriptExecutionResult(resultCode, message);
    }

    @Override
    protected ProcessBuilder getProcessBuilder(File script) {
        // The script is passed to sh as an argument, so it needs neither execute permission nor a
        // shebang line.
        return new ProcessBuilder("/bin/sh", script.getAbsolutePath());
    }

    private static class ShellScriptExecutionResult implements ScriptExecutionResult {

        private final int result;
        private String message;

        public ShellScriptExecutionResult(int result, String message) {
            this.result = result;
            this.message = message;
        }

        @Override
        public Object getResult() {
            // The int is boxed to an Integer.
            return result;
        }

        @Override
        public boolean isFailure() {
            // Only exit code 0 succeeds; the Integer.MIN_VALUE used for timeouts and interrupts
            // counts as a failure.
            return result != 0;
        }

        @Override
        public String getMessage() {
            return this.message;
        }

        @Override
        @Nonnull
        public String toString() {
            return "Result: " + result + ", Message: " +message;
        }
    }
}
