/*
 * Runs one shell command through /system/bin/sh -c, with stderr merged into stdout. A daemon
 * thread collects up to 65536 bytes of output while the calling thread polls for exit against a
 * deadline of 30 s for writes and 8 s otherwise. close() may be called from another thread to
 * cancel: it sets a flag that run checks before starting, right after starting and on every poll,
 * and it destroys the running process. The result carries the exit code, the UTF-8 text and
 * whether the output was cut.
 */
package com.lanvevio.jiplus;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

final class ShellCommandRunner
        implements AutoCloseable {
    /**
     * Volatile so a close() on another thread sees the process that run has just started; it is
     * reset to null when run ends.
     */
    private volatile Process process;
    /**
     * Nothing resets this flag, so after close() every run throws "Cancelled".
     */
    private volatile boolean closed;

    ShellExecutor.ExecResult run(String command,
                             boolean write)
            throws Exception {
        if (closed) {
            throw new IOException("Cancelled");
        }
        Process process = new ProcessBuilder(
                "/system/bin/sh",
                "-c",
                command)
                .redirectErrorStream(true)
                .start();
        // Publishing the process before rechecking closed handles a close() that races with start.
        // If close() ran before this assignment it saw null and destroyed nothing, so the recheck
        // destroys the process here.
        this.process = process;
        if (closed) {
            process.destroy();
            throw new IOException("Cancelled");
        }
        ByteArrayOutputStream output =
                new ByteArrayOutputStream();
        // A one-element array lets the reader lambda set the flag. The caller reads it only after
        // joining the reader thread.
        boolean[] truncated = {false};
        // Carries a read failure from the reader thread back to this thread, where it is rethrown.
        AtomicReference<IOException> reader =
                new AtomicReference<IOException>();
        Thread readerThread = new Thread(
                () -> pumpOutput(
                        process,
                        output,
                        truncated,
                        reader),
                "jiplus-command-output");
        // Daemon, so a reader stuck on an open stream cannot keep the process alive.
        readerThread.setDaemon(true);
        readerThread.start();
        // For example, elapsedRealtime 1000 with write false gives a deadline of 9000 ms.
        long deadline = SystemClock.elapsedRealtime()
                + (write ? 30000 : 8000);
        try {
            int code;
            while (true) {
                if (closed) {
                    throw new IOException("Cancelled");
                }
                if (SystemClock.elapsedRealtime()
                        >= deadline) {
                    throw new IOException(
                            "Command timeout");
                }
                // exitValue throws IllegalThreadStateException while the process runs. Polling
                // every 25 ms instead of blocking in waitFor lets the loop notice cancellation and
                // the deadline.
                try {
                    code = process.exitValue();
                    break;
                } catch (IllegalThreadStateException waiting) {
                    Thread.sleep(25L);
                }
            }
            // Gives the reader up to 500 ms to drain the rest of the output. If it is still alive,
            // the stream stayed open after exit, and the run fails rather than return partial
            // output.
            readerThread.join(500L);
            if (readerThread.isAlive()) {
                throw new IOException(
                        "Output still open; "
                                + "execution result unknown");
            }
            if (reader.get() != null) {
                throw reader.get();
            }
            // Uses the same lock as the writer in pumpOutput, so the copy sees a complete write.
            synchronized (output) {
                byte[] copy = output.toByteArray();
                // Runs only when output was cut, so a trailing bad byte in complete output is
                // kept. For example, if the limit cuts a three-byte character after two bytes, the
                // first pass drops one byte and the second drops the lead byte, leaving clean
                // text.
                int length = copy.length;
                // Drop up to three bytes of a character cut off by the output limit.
                for (int index = 0;
                     truncated[0]
                             && index < 3
                             && length > 0
                             && new String(
                             copy,
                             0,
                             length,
                             StandardCharsets.UTF_8)
                             .endsWith("\uFFFD");
                     index++) {
                    length--;
                }
                return new ShellExecutor.ExecResult(
                        code,
                        new String(
                                copy,
                                0,
                                length,
                                StandardCharsets.UTF_8),
                        truncated[0]);
            }
        } finally {
            // Runs on success, timeout, cancellation and interruption alike. Destroying the
            // process and closing its streams unblocks the reader's read so the join can finish.
            process.destroy();
            try {
                process.getInputStream().close();
                process.getOutputStream().close();
            } catch (IOException ignored) {
            }
            readerThread.join(500L);
            this.process = null;
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream and writes only what fits under 65536 bytes.
     * Once full, allowed is 0 and the rest is read and discarded, so the process never stalls on a
     * full pipe. Example: size 65000 and read 4096 give allowed 536, and truncated is set.
     */
    private static void pumpOutput(
            Process process,
            ByteArrayOutputStream output,
            boolean[] truncated,
            AtomicReference<IOException> reader) {
        try (InputStream input =
                     process.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                synchronized (output) {
                    int allowed = Math.min(
                            read,
                            65536 - output.size());
                    output.write(
                            buffer,
                            0,
                            allowed);
                    if (allowed < read) {
                        truncated[0] = true;
                    }
                }
            }
        } catch (IOException ex) {
            reader.set(ex);
        }
    }

    /**
     * May be called from any thread; it destroys only the process running at that moment.
     */
    @Override
    public void close() {
        closed = true;
        Process current = process;
        if (current != null) {
            current.destroy();
        }
    }
}
