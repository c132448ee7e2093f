/*
 * Connects this app to the jilisten playback service over Messenger IPC. send() queues a command,
 * and connect() checks that the target package is installed and its signature is valid before
 * binding. The reply handler matches each answer to its request by id. The session only counts as
 * linked after a "state" probe comes back ok with protocol version 1. Commands sent before that
 * wait under negative placeholder ids and get positive wire ids once linking succeeds. Any failure
 * goes through failAll, which closes the session permanently, so a retry needs a new session
 * object.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * 吉+的联动会话层。它只做吉听验收身份和 Messenger 协议，不解析任何音频数据。
 */
final class AutomationSession implements AutoCloseable {
    interface ResultCallback { void onResult(Bundle result, String error); }
    interface StateListener { void onState(Bundle state); }

    static final String ACTION_LINK = "com.lanvevio.jilisten.JIPLUS_LINK";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by request id: negative ids are placeholders for commands not yet sent, and positive
     * ids are the ones written into arg1 on the wire. Insertion order lets the linking loop
     * dispatch waiting commands in the order they were sent.
     */
    private final Map<Integer, PendingRequest> pendingRequests = new LinkedHashMap<>();
    private final BooleanSupplier activeCheck;
    private final StateListener stateListener;

    private boolean bound;
    private boolean linked;
    private boolean closed;
    /**
     * requestCounter counts up for wire ids and localCounter counts down for placeholders, which
     * keeps the two ranges apart. For example, two early sends get -1 and -2, the state probe
     * takes 1, and the two sends are renumbered to 2 and 3.
     */
    private int requestCounter;
    private int localCounter;
    private Messenger serviceMessenger;
    /**
     * Returned to callers of send() once the session is closed; failAll overwrites it with the
     * reason for the failure.
     */
    private String lastError = "操作已取消";

    AutomationSession(Context context, BooleanSupplier activeCheck, StateListener stateListener) {
        this.context = context.getApplicationContext();
        this.activeCheck = activeCheck;
        this.stateListener = stateListener;
    }

    void send(String command, Bundle args, ResultCallback callback) {
        // Re-posts to the main looper so that the pending map and the flags are changed on the
        // same thread as the connection callbacks, the timeouts and the replies.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> sendOnMain(command, args, callback));
            return;
        }
        if (closed || !BoolUtils.evaluate(activeCheck)) {
            callback.onResult(null, closed ? lastError : "操作已取消");
            return;
        }
        // Caps the number of requests in flight at 16, counting both queued placeholders and sent
        // requests.
        if (pendingRequests.size() >= 16) {
            callback.onResult(null, "操作较快，请稍后再试");
            return;
        }
        // Always takes a negative placeholder id, even when already linked; dispatch then
        // renumbers it through requeue before anything is sent.
        int localId = --localCounter;
        PendingRequest request = new PendingRequest(command, args == null ? new Bundle() : args, callback);
        pendingRequests.put(localId, request);
        scheduleTimeout(localId, request);
        // While not linked, the request just waits in the map. Only a send that finds the session
        // unbound starts connect(); later sends wait for the state probe.
        if (linked) dispatch(localId, request);
        else if (!bound) connect();
    }

    private void sendOnMain(String command, Bundle args, ResultCallback callback) {
        send(command, args, callback);
    }

    private void connect() {
        String error = "吉听暂时无法连接，请先打开吉听";
        try {
            // Throws NameNotFoundException when the target app is absent, which selects the
            // install message. Any other exception falls through to the generic message.
            context.getPackageManager().getApplicationInfo(SignatureVerifier.getTargetPackageName(), 0);
            if (!SignatureVerifier.isSignatureValid(context)) {
                failAll("请安装官方吉听版本后再试");
                return;
            }
            Intent intent = new Intent(ACTION_LINK).setComponent(new ComponentName(
                    SignatureVerifier.getTargetPackageName(), "com.lanvevio.jilisten.playback.PlaybackService"));
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) failAll("请先打开吉听，或更新到支持联动的版本");
            return;
        } catch (PackageManager.NameNotFoundException e) {
            error = "未安装吉听，请先安装并打开吉听";
        } catch (Exception ignored) {}
        failAll(error);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            if (closed) return;
            // The signature is checked again when the binder actually arrives, not only before
            // binding.
            if (!SignatureVerifier.isSignatureValid(context)) {
                failAll("吉听版本身份无法确认，请安装官方版本");
                return;
            }
            serviceMessenger = new Messenger(service);
            // 先查询状态，确认协议版本后才算联动成功
            Bundle stateArgs = new Bundle();
            // The probe's callback does nothing because its outcome is handled by the linking
            // branch of the reply handler. It uses a positive id, so dispatch sends it at once.
            PendingRequest request = new PendingRequest("state", stateArgs, (result, error) -> {});
            int requestId = ++requestCounter;
            pendingRequests.put(requestId, request);
            scheduleTimeout(requestId, request);
            dispatch(requestId, request);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            failAll("吉听连接已断开，请重新打开音乐卡片");
        }

        @Override public void onBindingDied(ComponentName name) {
            failAll("吉听已更新，请重新打开音乐卡片");
        }

        @Override public void onNullBinding(ComponentName name) {
            failAll("当前吉听不支持联动，请更新吉听");
        }
    };

    private void scheduleTimeout(int requestId, PendingRequest request) {
        request.timeoutTask = () -> onTimeout(requestId, request);
        // Posted with this as the token so that close() can cancel every timeout in one call. The
        // delay is the time left before the deadline on the elapsed clock, at least 1 ms, added to
        // uptime because postAtTime uses that clock. A requeued request keeps its original
        // deadline.
        mainHandler.postAtTime(request.timeoutTask, this,
                SystemClock.uptimeMillis() + Math.max(1L, request.deadline - SystemClock.elapsedRealtime()));
    }

    private void onTimeout(int requestId, PendingRequest request) {
        if (pendingRequests.remove(requestId) != null) {
            request.callback.onResult(null, "吉听未及时回应，请检查状态后重试");
        }
        // A timeout before linking means the probe or a waiting command got no answer, so the
        // whole session fails.
        if (!linked) failAll("吉听未及时回应，请先打开吉听");
    }

    private void dispatch(int requestId, PendingRequest request) {
        // Placeholder ids are never sent; requeue swaps in a fresh wire id and dispatches again.
        if (requestId < 0) {
            requeue(requestId, request);
            return;
        }
        // The sent flag prevents a second send when the linking loop revisits a request. With no
        // messenger yet, the request simply stays queued.
        if (request.sent || serviceMessenger == null || closed) return;
        if (!BoolUtils.evaluate(activeCheck) || SystemClock.elapsedRealtime() > request.deadline) {
            pendingRequests.remove(requestId);
            mainHandler.removeCallbacks(request.timeoutTask);
            request.callback.onResult(null, "操作已取消");
            return;
        }
        request.sent = true;
        Bundle payload = new Bundle(request.args);
        payload.putInt("version", 1);
        payload.putString("command", request.command);
        payload.putLong("deadline", request.deadline);
        // what 1 marks a command, and arg1 carries the id the reply handler uses to find the
        // request.
        Message message = Message.obtain(null, 1, requestId, 0);
        message.setData(payload);
        message.replyTo = replyMessenger;
        try {
            serviceMessenger.send(message);
        } catch (Exception error) {
            failAll("吉听连接已断开，请重试");
        }
    }

    private void requeue(int localId, PendingRequest request) {
        pendingRequests.remove(localId);
        mainHandler.removeCallbacks(request.timeoutTask);
        int realId = ++requestCounter;
        pendingRequests.put(realId, request);
        scheduleTimeout(realId, request);
        dispatch(realId, request);
    }

    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message message) {
            if (closed) return;
            Bundle result = message.getData();
            // what 3 is handled as an unsolicited state push and what 2 as a command reply; any
            // other code is ignored.
            if (message.what == 3) {
                if (stateListener != null && BoolUtils.evaluate(activeCheck)) stateListener.onState(result);
                return;
            }
            if (message.what != 2) return;
            PendingRequest request = pendingRequests.remove(message.arg1);
            if (request == null) return;
            mainHandler.removeCallbacks(request.timeoutTask);
            String error = null;
            if (SystemClock.elapsedRealtime() > request.deadline) error = "吉听回应已超时，请重试";
            else if (!result.getBoolean("ok")) {
                error = result.getString("message", "吉听暂时无法完成操作");
            }
            // The first state reply decides linking: version 1 with no error links the session and
            // flushes the queue, while anything else fails everything.
            if ("state".equals(request.command) && !linked) {
                if (error == null && result.getInt("version") == 1) {
                    linked = true;
                    if (stateListener != null) stateListener.onState(result);
                    // Iterates over a copy because dispatch renumbers placeholder entries, which
                    // removes and inserts keys in the map.
                    for (Map.Entry<Integer, PendingRequest> entry : new ArrayList<>(pendingRequests.entrySet())) {
                        dispatch(entry.getKey(), entry.getValue());
                    }
                } else {
                    request.callback.onResult(result, error == null ? "请更新吉+和吉听后重试" : error);
                    failAll("请更新吉+和吉听后重试");
                    return;
                }
            }
            // Also reached by the probe after linking, whose callback does nothing.
            if (!BoolUtils.evaluate(activeCheck)) error = "操作已取消";
            request.callback.onResult(result, error);
        }
    });

    private void failAll(String error) {
        if (closed) return;
        lastError = error;
        // Snapshots the requests before clearing, so every callback runs exactly once, from this
        // list.
        List<PendingRequest> requests = new ArrayList<>(pendingRequests.values());
        pendingRequests.clear();
        if (stateListener != null) {
            Bundle state = new Bundle();
            state.putString("message", error);
            stateListener.onState(state);
        }
        // Closing before the callbacks run means a send() made from inside a callback is refused
        // at once with this error instead of reconnecting.
        close();
        for (PendingRequest request : requests) {
            request.callback.onResult(null, error);
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        if (serviceMessenger != null) {
            try {
                // A farewell command with a fresh wire id, sent once. Any reply to it is dropped
                // because closed is already set.
                Message disconnect = Message.obtain(null, 1, ++requestCounter, 0);
                Bundle disconnectArgs = new Bundle();
                disconnectArgs.putInt("version", 1);
                disconnectArgs.putString("command", "disconnect");
                disconnect.setData(disconnectArgs);
                disconnect.replyTo = replyMessenger;
                serviceMessenger.send(disconnect);
            } catch (Exception ignored) {}
        }
        if (bound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception ignored) {}
        }
        bound = false;
        linked = false;
        serviceMessenger = null;
        // Removes every timeout posted with this session as the token.
        mainHandler.removeCallbacksAndMessages(this);
        pendingRequests.clear();
    }

    private static final class PendingRequest {
        final String command;
        final Bundle args;
        final ResultCallback callback;
        /**
         * Fixed when the request is built, eight seconds ahead on the elapsed-realtime clock. It
         * is also sent with the command so the service sees the same deadline.
         */
        final long deadline = SystemClock.elapsedRealtime() + 8000L;
        Runnable timeoutTask;
        boolean sent;

        PendingRequest(String command, Bundle args, ResultCallback callback) {
            this.command = command;
            // Copies the caller's bundle so that later changes to it do not alter what gets sent.
            this.args = new Bundle(args);
            this.callback = callback;
        }
    }
}
