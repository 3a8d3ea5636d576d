/*
 * Maps a script's file extension to a shared executor: one RingoExecutor for js and one
 * ShellScriptExecutor for sh. Both are built once, when the class initialises, and every caller
 * reuses them.
 */
package com.syvevio.packager.api.impl.script;

import com.syvevio.packager.api.impl.script.executors.AbstractOSScriptExecutor;
import com.syvevio.packager.api.impl.script.executors.RingoExecutor;
import com.syvevio.packager.api.impl.script.executors.ShellScriptExecutor;

import javax.annotation.Nonnull;

public class ScriptExecutorFactory {
    private static RingoExecutor ringoExecutor;
    private static AbstractOSScriptExecutor shellScriptExecutor;

    static {
        try {
            ringoExecutor = new RingoExecutor();
        } catch (Exception exception) {
            exception.printStackTrace();
            // Throwing an Error from the static initialiser makes class initialisation fail, so
            // later uses of the class raise NoClassDefFoundError.
            throw new Error(exception);
        }
        shellScriptExecutor = new ShellScriptExecutor();
    }

    @Nonnull
    public static ScriptExecutor getExecutorForExtension(String extension) throws NoSuchExecutorException {
        // Matching is exact and case-sensitive, so "JS", ".js" or null all end in
        // NoSuchExecutorException.
        if("js".equals(extension))
            return ringoExecutor;
        if("sh".equals(extension)) {
            return shellScriptExecutor;
        }
        throw new NoSuchExecutorException("Could not find an executor for extension " + extension);
    }
}
