/*
 * Runs a line-based request and response loop over stdin and stdout for vehicle property access.
 * At startup it puts whichever listed framework jars exist on a PathClassLoader, sets that loader
 * as the thread's context loader, builds the adapters and prints a hello line with the process
 * uid. Each request line is parsed as JSON carrying a ticket and an op. Subscribe and events
 * requests go to the subscription session; the rest go to an adapter chosen by source, and any
 * failure becomes an error code. A single-thread watchdog keeps one pending halt timer at a time,
 * replacing it at each stage.
 */
package com.lanvevio.jiplus;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 原生车辆 Agent：从 stdin 逐行读取 JSON 请求，向 stdout 输出带协议前缀的 JSON 响应。
 */
public final class NativeVehicleAgent {

    /**
     * Every output line starts with this prefix, including its trailing space, so the prefix is 16
     * bytes long.
     */
    static final String PREFIX = "JIPLUS_NATIVE_1 ";
    /**
     * One limit serves both directions: readLine applies it to request bytes before the newline,
     * and the loop applies it to response bytes including the prefix.
     */
    static final int MAX_LINE_BYTES = 16 * 1024;

    private NativeVehicleAgent() { }

    public static void main(String[] args) throws Exception {
        // Any command-line argument makes the agent return at once without printing anything.
        if (args.length != 0) return;
        StringBuilder classPath = new StringBuilder();
        String[] jars = {
                "/system/framework/android.car.jar",
                "/system/framework/ecarx.car.jar",
                "/system/framework/ecarx.jar",
                "/system/framework/ecarx-api.jar",
                "/system/framework/ecarx.adaptapi.jar",
        };
        // Missing jars are skipped and the rest are joined with colons; if none exist the path is
        // empty and lookups fall through to the parent loader.
        for (String jar : jars) {
            if (new File(jar).isFile()) {
                if (classPath.length() > 0) classPath.append(':');
                classPath.append(jar);
            }
        }
        ClassLoader loader = new PathClassLoader(
                classPath.toString(), NativeVehicleAgent.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        NativeService nativeAdapter = new NativeService();
        VhalNativeAdapter vhalAdapter = new VhalNativeAdapter();
        VehicleAidlAdapter vehicleAidlAdapter = new VehicleAidlAdapter();
        AdaptApiSession adaptApiSession = new AdaptApiSession(nativeAdapter);
        NativeSubscriptionSession subscriptionSession =
                new NativeSubscriptionSession(nativeAdapter, adaptApiSession);
        // 只保留一条截止计时；被取消的计时立即从队列移除。
        ScheduledExecutorService watchdog = new ScheduledThreadPoolExecutor(
                1, NativeVehicleAgent::newDaemonThread);
        ((ScheduledThreadPoolExecutor) watchdog).setRemoveOnCancelPolicy(true);
        // The caller has 30 seconds to send the first request, otherwise the process halts with
        // status 2.
        Future<?> deadline = watchdog.schedule(
                NativeVehicleAgent::haltOnInitialDeadline, 30, TimeUnit.SECONDS);
        PrintStream out = new PrintStream(
                new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // The PrintStream flushes on println, so the hello line is sent before the loop blocks on
        // stdin.
        out.println(PREFIX + new JSONObject()
                .put("hello", 1)
                .put("uid", android.os.Process.myUid()));
        try {
            while (true) {
                String line = readLine(System.in);
                if (line == null) break;
                // cancel(false) does not interrupt a timer that is already running; the new
                // 4-second timer covers parsing, dispatch and writing the reply.
                deadline.cancel(false);
                deadline = watchdog.schedule(
                        NativeVehicleAgent::haltOnRequestDeadline, 4, TimeUnit.SECONDS);
                // These three steps sit outside the inner try, so a malformed line or a missing
                // ticket or op ends the loop and goes straight to the finally block.
                JSONObject request = new JSONObject(line);
                long ticket = request.getLong("ticket");
                String operation = request.getString("op");
                boolean writeRequest = "write".equals(operation);
                JSONObject response;
                try {
                    if (!"resolve".equals(operation)
                            && !"read".equals(operation)
                            && !"validate".equals(operation)
                            && !"subscribe".equals(operation)
                            && !"events".equals(operation)
                            && !writeRequest) {
                        throw new IllegalArgumentException("不支持的属性操作");
                    }
                    // optString gives an empty string when source is absent, so such requests fall
                    // through to the general native handler.
                    String source = request.optString("source");
                    // 按来源分流到对应的适配器。
                    if ("subscribe".equals(operation) || "events".equals(operation)) {
                        response = subscriptionSession.handleRequest(request);
                    } else if ("VHAL".equals(source)) {
                        response = vhalAdapter.request(request);
                    } else if ("VEHICLE_AIDL".equals(source)) {
                        response = vehicleAidlAdapter.resolveRequest(request);
                    } else if ("ADAPT_API".equals(source)) {
                        response = adaptApiSession.resolveRequest(request);
                    } else {
                        response = nativeAdapter.handleGeneralRequest(request);
                    }
                    if (response == null) throw new IOException("原生接口未返回结果");
                } catch (Throwable t) {
                    Throwable cause = t;
                    // Reflection wraps the real exception, so it is unwrapped first; a
                    // SecurityException thrown inside a reflective call is then reported as
                    // PERMISSION_DENIED.
                    while (cause instanceof InvocationTargetException
                            && cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    // 写入请求任何异常都不代表确定未生效，必须按未知结果处理。
                    String error;
                    if (writeRequest) {
                        error = "WRITE_UNCONFIRMED";
                    } else if (cause instanceof SecurityException) {
                        error = "PERMISSION_DENIED";
                    } else if (cause instanceof UnsupportedOperationException) {
                        error = "UNSUPPORTED";
                    } else {
                        error = "UNAVAILABLE";
                    }
                    // The message repeats the error code, and writeMayHaveApplied is true only for
                    // write requests.
                    response = new JSONObject()
                            .put("error", error)
                            .put("message", error)
                            .put("writeMayHaveApplied", writeRequest);
                }
                response.put("ticket", ticket);
                String encoded = response.toString();
                // The size is counted in UTF-8 bytes with the prefix included, so an encoded reply
                // of up to 16,368 bytes passes. A larger reply is replaced by a short one that
                // keeps only the ticket, the error and writeMayHaveApplied.
                if (PREFIX.concat(encoded).getBytes(StandardCharsets.UTF_8).length
                        > MAX_LINE_BYTES) {
                    encoded = new JSONObject()
                            .put("ticket", ticket)
                            .put("error", writeRequest ? "WRITE_UNCONFIRMED" : "RESPONSE_TOO_LARGE")
                            .put("writeMayHaveApplied", writeRequest)
                            .toString();
                }
                out.println(PREFIX + encoded);
                deadline.cancel(false);
                // After each reply the timer becomes a 30-second idle limit that halts with status
                // 0.
                deadline = watchdog.schedule(
                        NativeVehicleAgent::haltOnIdle, 30, TimeUnit.SECONDS);
            }
        } finally {
            deadline.cancel(false);
            // A 4-second timer bounds the close calls and halts with status 0 if they hang. The
            // subscription session is closed first because it was built on the other two sessions.
            deadline = watchdog.schedule(
                    NativeVehicleAgent::haltOnShutdown, 4, TimeUnit.SECONDS);
            subscriptionSession.close();
            adaptApiSession.close();
            nativeAdapter.close();
            vehicleAidlAdapter.close();
            deadline.cancel(false);
            // Stops the watchdog thread once no timer is needed.
            watchdog.shutdownNow();
        }
    }

    /**
     * A daemon thread keeps a pending timer from holding the process open after main returns.
     */
    private static Thread newDaemonThread(Runnable task) {
        Thread thread = new Thread(task, "jiplus-native-deadline");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * halt skips shutdown hooks and finalization, so a stuck call cannot delay the exit.
     */
    private static void haltOnInitialDeadline() {
        Runtime.getRuntime().halt(2);
    }

    private static void haltOnRequestDeadline() {
        Runtime.getRuntime().halt(2);
    }

    private static void haltOnIdle() {
        Runtime.getRuntime().halt(0);
    }

    private static void haltOnShutdown() {
        Runtime.getRuntime().halt(0);
    }

    /**
     * Reads one byte at a time, so no bytes past the newline are taken from stdin and left unread.
     * A trailing carriage return is kept in the returned string. A line of exactly 16,384 bytes is
     * accepted; a further non-newline byte throws.
     */
    static String readLine(InputStream stream) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int next;
        while ((next = stream.read()) != -1) {
            if (next == '\n') return new String(line.toByteArray(), StandardCharsets.UTF_8);
            if (line.size() >= MAX_LINE_BYTES) {
                throw new IOException("原生属性请求过长");
            }
            line.write(next);
        }
        // EOF in the middle of a line is an error, while EOF right after a newline returns null so
        // the loop can end normally.
        if (line.size() != 0) throw new EOFException("原生属性请求不完整");
        return null;
    }
}
