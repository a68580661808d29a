/*
 * Runs a shell command by writing it to the stdin of an sh or su process, followed by an exit
 * line. It then reads stdout and stderr to the end and waits for the exit code.
 * checkRootPermission uses this with a trivial echo under su, and the result is packed into a
 * CommandResult.
 */
package tech.cylavik.component.upgrade.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 执行shell命令的工具类
 */
public final class ShellUtils {

    private ShellUtils() {
    }

    /**
     * 是否能以root身份执行命令
     */
    public static boolean checkRootPermission() {
        // Any failure to start su, or a non-zero exit, counts as no root; a failure to start gives
        // -1.
        return execCommand("echo root", true, false).result == 0;
    }

    /**
     * 在sh（isRoot时为su）中执行命令
     *
     * @return 命令的退出码和输出；无法执行时退出码为-1
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // The command goes to the shell's stdin. The trailing exit, followed by closing the
            // stream, ends the shell, so the reads below reach end of stream and waitFor returns.
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            // Both streams are drained even when their text is not kept; stdout is read to the end
            // before stderr.
            String successMsg = read(process.getInputStream(), isNeedResultMsg);
            String errorMsg = read(process.getErrorStream(), isNeedResultMsg);
            return new CommandResult(process.waitFor(), successMsg, errorMsg);
        } catch (IOException e) {
            // -1 marks a command that could not run; the exception text goes in errorMsg.
            return new CommandResult(-1, null, e.toString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by waitFor's exception, so callers can still see
            // it.
            Thread.currentThread().interrupt();
            return new CommandResult(-1, null, e.toString());
        }
    }

    private static String read(InputStream in, boolean keep) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            if (keep) {
                // Lines are joined with no separator, so output "a\nb" is kept as "ab".
                text.append(line);
            }
        }
        reader.close();
        return keep ? text.toString() : null;
    }

    /**
     * Exit code plus the joined stdout and stderr text; the text fields are null when output was
     * not kept.
     */
    public static class CommandResult {
        public final int result;
        public final String successMsg;
        public final String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
