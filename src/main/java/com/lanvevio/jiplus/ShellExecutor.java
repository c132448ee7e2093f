/*
 * Runs a shell command as root through a CommandRunner supplied by the caller. It first checks
 * whether the shell is already uid 0, then tries "su -c " and "su 0 sh -c ", keeping the first
 * prefix whose `id -u` prints 0. If none does, it throws RootDeniedException. The command is then
 * wrapped in a script that refuses to run unless it is root, prints a random marker and exports
 * the user number. The marker is checked for and removed from the output that is returned.
 */
package com.lanvevio.jiplus;

import java.io.IOException;
import java.util.UUID;

final class ShellExecutor {
    interface CommandRunner {
        ExecResult execute(String command, boolean root) throws Exception;
    }

    interface ExecListener {
        void onReady() throws Exception;
    }

    static final class ExecResult {
        final int exitCode;
        final String output;
        final boolean truncated;

        ExecResult(int code, String output, boolean truncated) {
            this.exitCode = code;
            this.output = output;
            this.truncated = truncated;
        }
    }

    static final class RootDeniedException extends IOException {
        RootDeniedException() {
            super("未取得 Root 权限，指令未执行；请在车机的 Root 管理中允许 ADB Shell 使用 su");
        }
    }

    static ExecResult runAsRoot(String command, int user, CommandRunner runner, ExecListener ready) throws Exception {
        String normalized = AdbCommands.normalizeCommand(command);
        ExecResult identity = runner.execute("id -u", false);
        // "sh -c " is chosen only when the plain shell already prints exactly "0" with exit code
        // 0; otherwise the su prefixes are tried in order.
        String selected = identity.exitCode == 0 && "0".equals(identity.output.trim()) ? "sh -c " : null;
        for (String prefix : new String[]{"su -c ", "su 0 sh -c "}) {
            if (selected != null) break;
            ExecResult result = runner.execute(prefix + AdbCommands.shellQuote("id -u"), false);
            if (result.exitCode == 0 && "0".equals(result.output.trim())) selected = prefix;
        }
        if (selected == null) throw new RootDeniedException();

        // The marker line proves the wrapped script really ran as root.
        String mark = "JIPLUS_ROOT_" + UUID.randomUUID().toString().replace("-", "");
        // The script exits with 126 before printing the marker if it is not uid 0, so a failed
        // switch shows up as a missing marker.
        String wrapped = "if [ \"$(id -u)\" != 0 ]; then exit 126; fi\n"
                + "printf '%s\\n' " + AdbCommands.shellQuote(mark) + "\n"
                + "export JIPLUS_USER=" + user + "\n" + normalized;
        // onReady runs only after root was confirmed and before the real command; if it throws,
        // the command is never executed.
        ready.onReady();
        ExecResult result = runner.execute(selected + AdbCommands.shellQuote(wrapped), true);
        String ack = mark + "\n";
        int index = result.output.indexOf(ack);
        // The marker must start the output or start a line. A run that exits before printing it
        // fails here even though an exit code came back.
        if (index < 0 || index > 0 && result.output.charAt(index - 1) != '\n') {
            throw new IOException("Root execution acknowledgement missing");
        }
        // For output "JIPLUS_ROOT_x\nhello\n", the marker line is cut out and "hello\n" is
        // returned; the exit code and truncation flag pass through unchanged.
        return new ExecResult(result.exitCode, result.output.substring(0, index) + result.output.substring(index + ack.length()), result.truncated);
    }
}
