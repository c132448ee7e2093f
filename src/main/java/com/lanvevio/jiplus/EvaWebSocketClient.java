/*
 * Runs one WebSocket session with an EVA peer, matching outgoing requests to their responses and
 * handing incoming requests to a listener. OkHttp reports socket events on its own threads, and
 * each event is posted to the handler, so the pending map, the seen-id set and the ready flag are
 * meant to be touched only on that handler's thread, including by callers of connect, request and
 * disconnect. A generation counter, raised by every connect and disconnect, lets events from an
 * older socket be dropped. Each request callback fires at most once: from a matching response, its
 * timeout, a failed send or disconnect.
 */
package com.lanvevio.jiplus;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class EvaWebSocketClient {
    /**
     * Failures pass a null payload and a non-empty error; a matched response passes its payload
     * with whatever describeResult returns as the error.
     */
    interface ResponseCallback {
        void onResult(JSONObject payload, String error);
    }

    interface EvaListener {
        void onConnected();
        void onRequestReceived(String module, String action, JSONObject payload);
        void onDisconnected(String message);
    }

    private static final int TYPE_REQUEST = 0;
    private static final int TYPE_RESPONSE = 1;
    /**
     * Caps requests awaiting a response; while 24 are pending, the next call fails at once instead
     * of queueing.
     */
    private static final int MAX_ACTIVE = 24;
    private static final long TIMEOUT_MS = 10_000;

    private final Handler handler;
    private final EvaListener listener;
    private final LinkedHashMap<Long, PendingRequest> pending
            = new LinkedHashMap<>();
    /**
     * Insertion-ordered so that the oldest remembered id can be evicted first.
     */
    private final LinkedHashSet<Long> seenMessageIds
            = new LinkedHashSet<>();

    private OkHttpClient client;
    private WebSocket socket;
    private boolean ready;
    private long generation;
    /**
     * Pre-incremented before use, so the first id is 1 and 0 can mean "not sent" in request's
     * return value.
     */
    private long requestCounter;

    EvaWebSocketClient(Handler handler, EvaListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void connect(final OkHttpClient nextClient,
            final String ipAddress,
            final int port,
            final String vin,
            final String vehicleType) {
        // Tearing down first fails the previous session's pending callbacks and releases its
        // client before the new socket exists.
        disconnect();
        client = nextClient;
        // Captured by every listener callback below; once generation moves on, that socket's
        // events are ignored.
        final long connectionId = ++generation;
        Request request = new Request.Builder()
                .url(EvaProtocol.buildWebSocketUrl(ipAddress, port))
                .header("sec-websocket-protocol", "EvaRobot")
                .header("app-vehicle-version", "1")
                .header("app-vehicle-vin", vin)
                .header("app-vehicle-type", vehicleType)
                .header("app-vehicle-timestamp",
                        Long.toString(System.currentTimeMillis()))
                .build();
        socket = nextClient.newWebSocket(request,
                new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.post(() -> {
                    // An open that arrives after a newer connect or a disconnect belongs to a
                    // socket nobody tracks, so it is cancelled rather than marked ready.
                    if (connectionId != generation) {
                        webSocket.cancel();
                        return;
                    }
                    ready = true;
                    listener.onConnected();
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Checked on the socket thread before posting, so oversized text is never queued;
                // 1009 is the WebSocket close code for a message too big to process.
                if (text.length() > 65536) {
                    webSocket.close(1009, "message limit");
                    return;
                }
                handler.post(() -> {
                    if (connectionId == generation) {
                        handleMessage(text);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket,
                    int code, String reason) {
                // Echoing the peer's code completes the closing handshake. 1005 means no code was
                // sent and may not be echoed, so a normal 1000 is sent instead.
                webSocket.close(code == 1005 ? 1000 : code, "");
            }

            @Override
            public void onClosed(WebSocket webSocket,
                    int code, String reason) {
                // Both close and failure go through the same generation check, so only the first
                // of them for a live connection reports a disconnect.
                postDisconnect(connectionId, "EVA 已断开");
            }

            @Override
            public void onFailure(WebSocket webSocket,
                    Throwable throwable, Response response) {
                postDisconnect(connectionId,
                        (throwable instanceof SSLException)
                                ? "EVA 认证未通过，请确认机器人版本及车机时间"
                                : "EVA 连接中断，正在等待重新连接");
            }
        });
    }

    void disconnect() {
        // Raising generation before cancelling means the failure event that cancel() triggers for
        // this socket is dropped, so a deliberate disconnect does not call onDisconnected.
        generation++;
        ready = false;
        WebSocket toCancel = socket;
        socket = null;
        if (toCancel != null) {
            toCancel.cancel();
        }
        // Pending work is copied and cleared before any callback runs, so a callback that calls
        // request sees ready false and fails at once instead of changing the map being walked.
        ArrayList<PendingRequest> callbacks =
                new ArrayList<>(pending.values());
        pending.clear();
        seenMessageIds.clear();
        for (PendingRequest item : callbacks) {
            handler.removeCallbacks(item.timeoutTask);
            item.callback.onResult(null, "EVA 连接已结束");
        }
        // The client's dispatcher executor is shut down here, so the client passed to connect is
        // owned by this session and cannot run new calls afterwards.
        OkHttpClient toRelease = client;
        client = null;
        if (toRelease != null) {
            toRelease.dispatcher().cancelAll();
            toRelease.connectionPool().evictAll();
            toRelease.dispatcher()
                    .executorService().shutdown();
        }
    }

    boolean isReady() {
        return ready;
    }

    long request(String module, String action,
            JSONObject data, ResponseCallback callback) {
        if (callback == null) {
            callback = EvaWebSocketClient::ignoreResponse;
        }
        if (!ready || socket == null) {
            callback.onResult(null, "请先连接 EVA");
            return 0L;
        }
        if (pending.size() >= MAX_ACTIVE) {
            callback.onResult(null, "EVA 正忙，请稍后再试");
            return 0L;
        }
        // The record goes into pending before sending; if the send is refused it is taken out
        // again and no timeout is scheduled.
        long id = ++requestCounter;
        PendingRequest record = new PendingRequest(
                id, module, action, callback);
        pending.put(id, record);
        boolean sent;
        sent = socket.send(EvaProtocol.buildMessage(
                id, module, action, data).toString());
        if (!sent) {
            pending.remove(id);
            callback.onResult(null, "EVA 连接已断开");
            return 0L;
        }
        // The timeout is scheduled only once the send is accepted, so a failed send never fires
        // expire later.
        handler.postDelayed(record.timeoutTask, TIMEOUT_MS);
        return id;
    }

    private void handleMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String module = message.optString("module");
            String action = message.optString("action");
            long id = message.optLong("msgId", -1);
            // Messages without a non-negative id, a module and an action are dropped whatever
            // their type.
            if (id < 0 || module.isEmpty() || action.isEmpty()) {
                return;
            }
            int type = message.optInt("type", -1);
            if (type == TYPE_RESPONSE) {
                // A response must match the pending id and its module and action; otherwise it is
                // ignored and that request is left to time out.
                PendingRequest item = pending.get(id);
                if (item != null
                        && item.module.equals(module)
                        && item.action.equals(action)) {
                    pending.remove(id);
                    handler.removeCallbacks(item.timeoutTask);
                    String error =
                            EvaProtocol.describeResult(message);
                    item.callback.onResult(
                            EvaProtocol.getPayload(message), error);
                }
                return;
            }
            if (type != TYPE_REQUEST) {
                return;
            }
            // The ack goes out before the duplicate check, so a request the peer resends because
            // the first ack was lost is acked again but reported to the listener only once.
            WebSocket activeSocket = socket;
            if (activeSocket != null) {
                activeSocket.send(
                        EvaProtocol.buildAck(message).toString());
            }
            if (!seenMessageIds.add(id)) {
                return;
            }
            // Keeps at most 128 ids: adding the 129th distinct id evicts the earliest one still
            // held.
            if (seenMessageIds.size() > 128) {
                seenMessageIds.remove(seenMessageIds.iterator().next());
            }
            listener.onRequestReceived(module, action,
                    EvaProtocol.getPayload(message));
        } catch (Exception ignored) {
            // Malformed messages are ignored.
        }
    }

    /**
     * Runs on the handler after TIMEOUT_MS; remove returns null when a response, failed send or
     * disconnect already settled the request, so nothing fires twice.
     */
    private void expire(long id) {
        PendingRequest item = pending.remove(id);
        if (item != null) {
            item.callback.onResult(null, "EVA 未及时回应，请查看连接状态");
        }
    }

    private void postDisconnect(final long connectionId,
            final String message) {
        handler.post(() ->
                disconnectIfCurrent(connectionId, message));
    }

    /**
     * Events from a socket that was replaced or already torn down are ignored here.
     */
    private void disconnectIfCurrent(long connectionId,
            String message) {
        if (connectionId != generation) {
            return;
        }
        disconnect();
        listener.onDisconnected(message);
    }

    private static void ignoreResponse(JSONObject payload,
            String error) {
        // No-op used when the caller passes no callback.
    }

    private final class PendingRequest {
        final String module;
        final String action;
        final ResponseCallback callback;
        final Runnable timeoutTask;

        PendingRequest(long id, String module,
                String action, ResponseCallback callback) {
            this.module = module;
            this.action = action;
            this.callback = callback;
            // The same Runnable instance is given to postDelayed and removeCallbacks, so removal
            // matches by identity and cancels the scheduled timeout.
            this.timeoutTask = () -> expire(id);
        }
    }
}
