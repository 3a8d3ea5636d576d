/*
 * Runs a script through the Windows command interpreter, reusing the process handling of
 * AbstractOSScriptExecutor.
 */
package com.syvevio.packager.api.impl.script.executors;

import com.syvevio.packager.api.impl.script.ScriptExecutionResult;

import java.io.File;

import javax.annotation.Nonnull;

public class BatchScriptExecutor extends AbstractOSScriptExecutor {

    @Override
    protected ScriptExecutionResult getResultForExecution(int resultCode, String message) {
        return new BatchScriptExecutionResult(resultCode, message);
    }

    @Override
    protected ProcessBuilder getProcessBuilder(File script) {
        // cmd.exe /c runs the given script and then ends, so the process exit status is the
        // script's.
        return new ProcessBuilder("cmd.exe", "/c", script.getAbsolutePath());
    }

    private static class BatchScriptExecutionResult implements ScriptExecutionResult {

        private final int result;
        private String message;

        public BatchScriptExecutionResult(int result, String message) {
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
            return "Result: " + result + ", Message: " + message;
        }
    }
}
