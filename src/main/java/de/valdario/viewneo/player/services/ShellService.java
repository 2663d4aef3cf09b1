/*
 * Runs shell commands in child processes and collects their standard output tokens and an exit
 * code into a ProcessResult. The public entry points reject null or empty command arrays with
 * ERROR_NO_COMMANDS. The plain path starts one process per command through executeCommands and
 * executeCommand. The root path pipes all commands into a single su process. Failures come back
 * only as exit codes in the result, never as thrown exceptions.
 */
package de.valdario.viewneo.player.services;

import de.valdario.viewneo.player.services.shell.ProcessResult;
import de.valdario.viewneo.player.utilities.Closer;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.DataOutputStream;
import java.util.Scanner;

/**
 * Shell Service
 * <p>
 * Executes shell commands, optionally as SuperUser
 */
public class ShellService {
    private static final String TAG = ShellService.class.getSimpleName();

    private ShellService() {
        // Nothing to do here
    }

    /**
     * Executes shell command
     *
     * @param commands array of commands
     */
    public static ProcessResult execute(String... commands) {
        ProcessResult processResult;

        // Each command runs as its own non-root process, so a directory or variable change made by
        // one command does not carry over to the next.
        if (commands != null && commands.length > 0) {
            processResult = executeCommands(false, commands);
        } else {
            processResult = new ProcessResult();
            processResult.exitCode = ProcessResult.ExitCode.ERROR_NO_COMMANDS;
        }

        return processResult;
    }

    /**
     * Executes shell command as SuperUser
     *
     * @param commands array of commands
     */
    public static ProcessResult executeAsRoot(String... commands) {
        ProcessResult processResult;

        if (commands != null && commands.length > 0) {
            processResult = executeAsRootDirectly(commands);
        } else {
            processResult = new ProcessResult();
            processResult.exitCode = ProcessResult.ExitCode.ERROR_NO_COMMANDS;
        }

        return processResult;
    }

    /**
     * Executes shell commands directly as SuperUser
     *
     * @param commands array of commands
     */
    private static ProcessResult executeAsRootDirectly(String... commands) {
        Process process = null;
        DataOutputStream outputStream = null;
        Scanner scanner = null;

        ProcessResult processResult = new ProcessResult();

        if (commands != null && commands.length > 0) {
            // Root access is checked before spawning su; without it the result carries
            // ERROR_NO_ROOT and no process is started.
            if (RootService.getInstance().hasRootAccess()) {
                try {
                    // One su process receives every command on its standard input, so root is
                    // requested once per call rather than once per command, and earlier commands
                    // can affect later ones.
                    process = Runtime.getRuntime().exec("su");
                    outputStream = new DataOutputStream(process.getOutputStream());

                    for (String command : commands) {
                        Logger.w(TAG, command);
                        outputStream.writeBytes(command + "\n");
                    }

                    // Writing exit ends the shell after the last command, and the flush pushes the
                    // buffered bytes to the process; without both, the read loop below would wait
                    // for output that never ends.
                    outputStream.writeBytes("exit\n");
                    outputStream.flush();

                    scanner = new Scanner(process.getInputStream());

                    // Scanner.next splits on whitespace, so output holds tokens rather than lines:
                    // a printed line "a b" becomes two entries. Output is drained before waitFor,
                    // and standard error is not read.
                    while (scanner.hasNext()) {
                        processResult.output.add(scanner.next());
                    }

                    // This is the exit code of the su process as a whole, not of each command.
                    processResult.exitCode = process.waitFor();
                } catch (Exception ex) {
                    // Any exception, including interruption of waitFor, sets the exit code to
                    // ERROR, while tokens already read stay in output.
                    processResult.exitCode = ProcessResult.ExitCode.ERROR;
                    ex.printStackTrace();
                } finally {
                    Closer.close(outputStream);
                    Closer.close(scanner);
                    Closer.close(process);
                }
            } else {
                processResult.exitCode = ProcessResult.ExitCode.ERROR_NO_ROOT;
            }
        } else {
            processResult.exitCode = ProcessResult.ExitCode.ERROR_NO_COMMANDS;
        }

        for (String line : processResult.output) {
            Logger.i(TAG, line);
        }

        return processResult;
    }

    /**
     * Executes commands
     *
     * @param commands command list
     */
    private static ProcessResult executeCommands(boolean asRoot, String... commands) {
        ProcessResult processResult = new ProcessResult();

        // Every command runs even after one fails, and output accumulates in command order.
        for (String command : commands) {
            ProcessResult commandProcessResult = executeCommand(asRoot, command);

            processResult.output.addAll(commandProcessResult.output);

            // A non-OK code overwrites the combined one, so the last failing command decides it:
            // if the second of three commands fails with 1 and the third succeeds, the result is
            // 1.
            if (commandProcessResult.exitCode != ProcessResult.ExitCode.OK) {
                processResult.exitCode = commandProcessResult.exitCode;
            }
        }

        return processResult;
    }

    /**
     * Executes command
     *
     * @param command command
     */
    private static ProcessResult executeCommand(boolean asRoot, String command) {
        ProcessResult processResult = new ProcessResult();
        Process process = null;
        Scanner scanner = null;

        if (asRoot) {
            command = "su -c " + command;
        }

        Logger.w(TAG, command);

        try {
            // Runtime.exec with a single string splits it on whitespace and starts the program
            // directly, without a shell, so pipes or redirections in the command are not
            // interpreted.
            process = Runtime.getRuntime().exec(command);
            scanner = new Scanner(process.getInputStream());

            while (scanner.hasNext()) {
                processResult.output.add(scanner.next());
            }

            processResult.exitCode = process.waitFor();
        } catch (Exception ex) {
            processResult.exitCode = ProcessResult.ExitCode.ERROR;
            ex.printStackTrace();
        } finally {
            Closer.close(scanner);
            Closer.close(process);
        }

        return processResult;
    }

    /**
     * Executes shell commands individually as SuperUser
     *
     * @param commands array of commands
     */
    private ProcessResult executeAsRootSeparately(String... commands) {
        ProcessResult processResult = new ProcessResult();

        // Root access is checked before the command array, so a device without root reports
        // ERROR_NO_ROOT even for an empty array.
        if (RootService.getInstance().hasRootAccess()) {
            if (commands != null && commands.length > 0) {
                processResult = executeCommands(true, commands);
            } else {
                processResult = new ProcessResult();
                processResult.exitCode = ProcessResult.ExitCode.ERROR_NO_COMMANDS;
            }
        } else {
            processResult.exitCode = ProcessResult.ExitCode.ERROR_NO_ROOT;
        }

        return processResult;
    }
}
