/*
 * Sends assistant questions as JSON POSTs and returns the response's "answer" field; text
 * questions carry a rolling chat history, and image questions send one JPEG with no history. Each
 * call starts a new RequestSession and cancels the previous one, so only the latest request can
 * deliver a result; cancelSession and reset abort a request by disconnecting its live connection.
 * A result is accepted only if its session is still current and not cancelled, and ask then
 * appends the exchange to the history. Non-200 responses become AssistantException messages, which
 * errorMessage passes through, while other failures get a generic text.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VisionClient {
    private final Context appContext;
    /**
     * Alternating user and assistant messages, guarded by this object's lock and trimmed after
     * each successful ask.
     */
    private final ArrayList<JSONObject> history = new ArrayList<>();
    /**
     * The in-flight session, or null when idle; startSession replaces it, and it is cleared when a
     * request completes or is cancelled.
     */
    private RequestSession session;

    VisionClient(Context context) { appContext = context.getApplicationContext(); }
    synchronized void cancelSession() {
        if (session != null) session.cancel();
        session = null;
    }

    String ask(String question) throws Exception {
        RequestSession current = startSession();
        JSONArray jsonHistory;
        // The history JSON is built while holding the lock, and the network call then runs without
        // it, so cancelSession and reset are not blocked meanwhile.
        synchronized (this) { jsonHistory = new JSONArray(history); }
        String raw = current.request(appContext, "/api/property-library/eva-assistant/chat",
                new JSONObject().put("question", question).put("history", jsonHistory).toString(), true);
        String answer = new JSONObject(raw).getString("answer");
        synchronized (this) {
            current.throwIfCancelled();
            // A newer request or a cancel replaced this session while it was running.
            if (session != current) throw new InterruptedIOException();
            history.add(buildMessage("user", question));
            history.add(buildMessage("assistant", answer));
            // Keep the history short: at most 6 messages and 6000 characters.
            while (history.size() > 6 || historyLength() > 6000) history.remove(0);
            session = null;
            return answer;
        }
    }

    synchronized void reset() {
        cancelSession();
        history.clear();
    }

    String askWithImage(String question, byte[] jpeg) throws Exception {
        RequestSession current = startSession();
        String raw = current.request(appContext, "/api/property-library/eva-assistant/vision",
                new JSONObject().put("question", question)
                        .put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP)).toString(), true);
        String answer = new JSONObject(raw).getString("answer");
        synchronized (this) {
            current.throwIfCancelled();
            if (session != current) throw new InterruptedIOException();
            session = null;
        }
        return answer;
    }

    private synchronized RequestSession startSession() {
        cancelSession();
        session = new RequestSession();
        return session;
    }

    private int historyLength() {
        int length = 0;
        for (JSONObject item : history) length += item.optString("text").length();
        return length;
    }

    private static JSONObject buildMessage(String role, String text) throws JSONException {
        return new JSONObject().put("role", role).put("text", text.substring(0, Math.min(1200, text.length())));
    }

    private static final class RequestSession {
        private HttpURLConnection connection;
        /**
         * Both fields are guarded by the session's own monitor, because cancel arrives from
         * another thread while request blocks.
         */
        private boolean cancelled;
        synchronized void cancel() {
            cancelled = true;
            if (connection != null) connection.disconnect();
            connection = null;
        }
        synchronized void throwIfCancelled() throws InterruptedIOException {
            if (cancelled) throw new InterruptedIOException("已停止");
        }
        /**
         * Refuses to register a connection after a cancel, since cancel would never reach a
         * connection stored later.
         */
        synchronized void setConnection(HttpURLConnection value) throws InterruptedIOException {
            throwIfCancelled();
            connection = value;
        }

        /**
         * Makes a nested request on the same session with allowAutoCollect false, so a proof
         * upload skips attachProofHeaders and cannot recurse.
         */
        private String post(Context context, String path, String json) throws Exception {
            return request(context, path, json, false);
        }

        String request(Context context, String path, String json, boolean allowAutoCollect) throws Exception {
            throwIfCancelled();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The limit applies to the UTF-8 JSON, base64 image included, and is checked before
            // any connection opens.
            if (body.length > 750_000) throw new AssistantException("图片过大，请重新选择。");
            HttpURLConnection conn = AppInfo.openConnection(context, path, "POST");
            try {
                conn.setReadTimeout(22_000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(body.length);
                if (allowAutoCollect) {
                    ClientWriteProof.attachProofHeaders(context, conn, path, body,
                            (sendContext, proofPath, proofBody) -> post(sendContext, proofPath, proofBody));
                }
                // The connection is registered after the proof headers are attached, so from here
                // on cancel can disconnect it, including during the body write and the response
                // read.
                setConnection(conn);
                try (OutputStream output = conn.getOutputStream()) { output.write(body); }
                throwIfCancelled();
                int status = conn.getResponseCode();
                // The error stream is read too, but its text is thrown away for any non-200 status
                // once the status is checked.
                InputStream input = status == HttpURLConnection.HTTP_OK
                        ? conn.getInputStream() : conn.getErrorStream();
                if (input == null) throw new IOException();
                String text;
                // Read the response, capped at 32 KiB.
                try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    int read;
                    while ((read = source.read(chunk)) != -1) {
                        throwIfCancelled();
                        // The size is checked before writing, so a response over 32768 bytes fails
                        // as a plain IOException.
                        if (output.size() + read > 32_768) throw new IOException();
                        output.write(chunk, 0, read);
                    }
                    text = output.toString("UTF-8");
                }
                throwIfCancelled();
                if (status != HttpURLConnection.HTTP_OK) {
                    String failure;
                    switch (status) {
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_UNAUTHORIZED: failure = "请先到吉+授权页联网检查后再使用在线问答。"; break;
                        case 429: failure = "在线问答正在处理或今天次数已用完，请稍后再试；本地功能仍可使用。"; break;
                        case 504: failure = "这次回答超时了，可以稍后再问。"; break;
                        default: failure = "在线问答暂不可用，请稍后再试。";
                    }
                    throw new AssistantException(failure);
                }
                return text;
            } finally {
                // Clears the request bytes. The connection field is cleared only if it still
                // points to this conn, leaving any later registration untouched.
                Arrays.fill(body, (byte) 0);
                synchronized (this) { if (connection == conn) connection = null; }
                conn.disconnect();
            }
        }
    }

    static final class AssistantException extends IOException {
        AssistantException(String message) { super(message); }
    }

    /**
     * AssistantException messages are meant for display; cancellation, parse errors and network
     * errors all fall back to the generic text.
     */
    static String errorMessage(Exception error) {
        return error instanceof AssistantException ? error.getMessage() : "在线问答暂不可用，请检查网络或稍后再试；本地功能仍可使用。";
    }
}
