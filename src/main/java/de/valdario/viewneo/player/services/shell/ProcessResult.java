/*
 * Collects the outcome of a shell run: an exit code from the ExitCode constants, the output lines,
 * and any exception thrown.
 */
package de.valdario.viewneo.player.services.shell;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class ProcessResult {
    /**
     * Marks exitCode as meant to hold one of the ExitCode constants; with SOURCE retention the
     * marker is dropped at compile time.
     */
    @ExitCode.Value
    public int exitCode;
    /**
     * The list is final, so callers add lines to it rather than replace it.
     */
    public final ArrayList<String> output = new ArrayList<>();
    public Exception exception;

    public static class ExitCode {
        public static final int OK = 0;
        public static final int ERROR = 1;
        public static final int ERROR_NO_COMMANDS = 2;
        public static final int ERROR_NO_ROOT = 3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {
        }
    }
}
