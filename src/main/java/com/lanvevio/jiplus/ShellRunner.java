/*
 * Runs shell commands as UID 0 and streams their standard output into a caller's stream, with a
 * byte cap and a timeout. requestRoot must be called first: it tries two su forms and falls back
 * to a local ADB session, accepting a path only if `id -u` prints 0. runRoot then sends each
 * command down the chosen path. runForOutput collects the output as text, while pullToFile copies
 * a file's bytes into a new local file and checks the exact length. One shared scheduler thread
 * enforces timeouts by killing the process or closing the ADB stream.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import dadb.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ShellRunner implements AutoCloseable {
    /**
     * Shared by all instances: a single thread fires every pending timeout.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private AdbSession adbSession;
    private String[] rootCommand = new String[]{"su", "-c"};
    private boolean useSu;

    /**
     * The cap is checked before each write, so the chunk that crosses it is not written, although
     * earlier chunks are. With cap 100 and reads of 64 then 64, the total reaches 128 and the call
     * throws after 64 bytes were written.
     */
    static long copyLimited(InputStream source, OutputStream destination, long cap) throws IOException {
        long total = 0, n;
        byte[] buf = new byte[65536];
        while ((n = source.read(buf)) != -1) {
            total += n;
            if (total > cap) throw new IOException("读取内容超过预期大小");
            destination.write(buf, 0, (int) n);
        }
        return total;
    }

    private long runRoot(String command, OutputStream output, long cap, int timeoutSeconds) throws Exception {
        if (useSu) {
            List<String> argv = new ArrayList<>(Arrays.asList(rootCommand));
            // The whole command is passed as one argument after the prefix, so the shell started
            // by -c parses it.
            argv.add(command);
            Process process = new ProcessBuilder(argv).start();
            // On timeout the process is destroyed, which ends the stdout read; the resulting
            // non-zero exit code or read error then surfaces as an exception.
            Future<?> timeout = scheduler.schedule(process::destroy, timeoutSeconds, TimeUnit.SECONDS);
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // Stderr is drained on its own thread, so a full stderr pipe cannot block the process
            // while stdout is being read.
            Thread drain = new Thread(() -> drainStderr(process, stderr));
            drain.start();
            try {
                long n = copyLimited(process.getInputStream(), output, cap);
                int code = process.waitFor();
                // The wait for the drain thread is bounded at 1 s; the collected stderr is not
                // used in the error message.
                drain.join(1000);
                if (code != 0) throw new IOException("root 操作未通过（" + code + "）");
                return n;
            } finally {
                timeout.cancel(false);
                // Destroying in finally also kills a process whose output was abandoned after the
                // cap was exceeded.
                process.destroy();
            }
        }
        AdbSession session = adbSession;
        if (session == null) throw new IOException("请先检查本机权限");
        try (AdbStream stream = session.openStream()) {
            // Closing the stream on timeout makes the blocked frame read below throw.
            Future<?> timeout = scheduler.schedule(() -> closeQuietly(stream), timeoutSeconds, TimeUnit.SECONDS);
            try {
                byte[] script = (command + "\nexit\n").getBytes(StandardCharsets.UTF_8);
                // The command plus an exit line is sent as a single type-0 frame with a
                // little-endian length prefix.
                stream.getSink().writeByte(0).writeIntLe(script.length).write(script).flush();
                long total = 0;
                // 每帧：1 字节类型 + 4 字节小端长度 + 数据；类型 1 写入输出，类型 3 为结束帧
                while (true) {
                    int type = stream.getSource().readByte() & 0xff;
                    int length = stream.getSource().readIntLe();
                    // Negative lengths or lengths over 1 MiB are rejected before the payload
                    // buffer is allocated.
                    if (length < 0 || length > (1 << 20)) throw new IOException("ADB 数据帧无效");
                    byte[] payload = stream.getSource().readByteArray(length);
                    if (type == 3) {
                        // The end frame must carry exactly one zero byte; any other status byte or
                        // length counts as failure.
                        if (length != 1 || payload[0] != 0) throw new IOException("本机 root 操作失败");
                        return total;
                    }
                    if (type == 1) {
                        total += length;
                        if (total > cap) throw new IOException("root 响应超过预期大小");
                        output.write(payload);
                    } else if (type != 2) throw new IOException("ADB 返回未知数据帧");
                }
            } finally {
                timeout.cancel(false);
            }
        }
    }

    private static void noOp() {
    }

    private static void drainStderr(Process process, ByteArrayOutputStream out) {
        try (InputStream input = process.getErrorStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) if (out.size() < 8192)
                out.write(buffer, 0, Math.min(read, 8192 - out.size()));
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(AdbStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    static String quote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\''. For example,
        // it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Any exception from an su attempt, such as su missing, a non-zero exit or a timeout, just
     * moves on to the next prefix. When every prefix fails, a local ADB session is opened with a
     * 20,000 ms connection timeout. If ADB is not running as root, the session is closed, so later
     * runRoot calls fail with the permission message.
     */
    String requestRoot(Context context) throws Exception {
        useSu = true;
        String[][] prefixes = new String[][]{{"su", "-c"}, {"su", "0", "sh", "-c"}};
        for (String[] prefix : prefixes) {
            rootCommand = prefix;
            try {
                if ("0".equals(runForOutput("id -u", 8).trim())) return "已授权 su";
            } catch (Exception ignored) {
            }
        }

        useSu = false;
        AdbKeyStore credentials = AdbKeyStore.loadOrCreate(context);
        adbSession = new AdbSession(context, false);
        adbSession.connectSecure(credentials, ShellRunner::noOp, 20_000);
        if ("0".equals(runForOutput("id -u", 8).trim())) return "本机 ADB · UID 0";
        close();
        throw new IOException("镜像操作需要已授权的 UID 0；本机 ADB 当前没有 root 权限");
    }

    void pullToFile(String path, File output, long size) throws Exception {
        // createNewFile refuses to overwrite an existing file; on any later failure the partly
        // written file is deleted.
        if (!output.createNewFile()) throw new IOException("目标文件已存在");
        try (FileOutputStream stream = new FileOutputStream(output)) {
            // The expected size doubles as the cap, so longer output fails inside the copy, while
            // shorter output fails the length check below.
            long copied = runRoot("cat " + quote(path), stream, size, 900);
            // The data is forced to storage before the length is judged.
            stream.getFD().sync();
            if (copied != size)
                throw new IOException("完整分区读取长度不符");
        } catch (Exception e) {
            output.delete();
            throw e;
        }
    }

    String runForOutput(String command, int timeoutSeconds) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Output is capped at 256 KiB.
        runRoot(command, output, 256 * 1024, timeoutSeconds);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // close can be called repeatedly; in su mode there is no session to release.
        if (adbSession != null) try {
            adbSession.close();
        } catch (Exception ignored) {
        }
        adbSession = null;
    }
}
