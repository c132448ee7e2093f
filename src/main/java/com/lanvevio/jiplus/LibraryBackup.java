package com.lanvevio.jiplus;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class LibraryBackup implements AutoCloseable {
    static final String LIBRARY_PATH = "ce/jilisten_library";
    static final int MAX_BACKUP_SIZE = 16 * 1024 * 1024;
    private static final int CHUNK_SIZE = 32 * 1024;

    private final AutomationSession client;
    private volatile boolean open = true;

    LibraryBackup(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("备份需在后台处理");
        client = new AutomationSession(context, this::isOpen, null);
        try {
            if (request("state", null).getInt("library_backup_version") < 1) throw new IOException("请更新吉听后使用联合备份");
        } catch (IOException error) {
            close();
            throw error;
        }
    }

    @Override
    public void close() {
        open = false;
        client.close();
    }

    String exportData() throws IOException {
        Bundle meta = request("library_export", null);
        String token = meta.getString("token");
        int size = meta.getInt("size");
        if (size < 1 || size > MAX_BACKUP_SIZE) throw new IOException("吉听备份大小无效");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < size) {
            Bundle chunkRequest = tokenBundle(token);
            chunkRequest.putInt("offset", data.size());
            byte[] chunk = request("library_read", chunkRequest).getByteArray("bytes");
            if (chunk == null || chunk.length == 0 || chunk.length > CHUNK_SIZE || data.size() + chunk.length > size)
                throw new IOException("吉听备份数据不完整");
            data.write(chunk, 0, chunk.length);
        }
        byte[] payload = data.toByteArray();
        if (!sha256Hex(payload).equals(meta.getString("sha256"))) throw new IOException("吉听备份校验失败");
        request("library_close", tokenBundle(token));
        return new String(payload, StandardCharsets.UTF_8);
    }

    JSONObject importData(String value) throws IOException {
        byte[] payload = value.getBytes(StandardCharsets.UTF_8);
        if (payload.length < 1 || payload.length > MAX_BACKUP_SIZE) throw new IOException("吉听备份大小无效");
        Bundle start = new Bundle();
        start.putInt("size", payload.length);
        start.putString("sha256", sha256Hex(payload));
        String token = request("library_import", start).getString("token");
        for (int offset = 0; offset < payload.length; offset += CHUNK_SIZE) {
            Bundle write = tokenBundle(token);
            write.putInt("offset", offset);
            write.putByteArray("bytes", Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + CHUNK_SIZE)));
            request("library_write", write);
        }
        try {
            return new JSONObject(request("library_commit", tokenBundle(token)).getString("mapping"));
        } catch (JSONException error) {
            throw new IOException("吉听歌单映射无效", error);
        }
    }

    private Bundle request(String action, Bundle extra) throws IOException {
        CompletableFuture<Bundle> future = FutureFactory.newFuture();
        client.send(action, extra, (reply, error) -> completeRequest(future, reply, error));
        try {
            return future.get(10L, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new IOException("吉听备份操作未完成，请检查连接后重试", error);
        }
    }

    private boolean isOpen() {
        return open;
    }

    private static Bundle tokenBundle(String token) {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        return bundle;
    }

    private static String sha256Hex(byte[] payload) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            StringBuilder text = new StringBuilder();
            for (byte value : digest) text.append(String.format(Locale.US, "%02x", value & 0xff));
            return text.toString();
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private static void completeRequest(CompletableFuture<Bundle> future, Bundle reply, String error) {
        if (error != null) future.completeExceptionally(new IOException(error));
        else future.complete(reply);
    }

    static void restorePlaylistLinks(BackupStore.BackupData section, JSONObject mapping) throws IOException {
        try {
            for (java.util.Map.Entry<String, java.util.Map<String, Object>> file : section.stores.entrySet()) {
                if (!"ce/startx_funcs".equals(file.getKey()) && !"ce/automation_v1".equals(file.getKey())
                        && !"de/startx_store".equals(file.getKey())) continue;
                for (java.util.Map.Entry<String, Object> entry : file.getValue().entrySet()) {
                    if (entry.getValue() instanceof String)
                        entry.setValue(relinkValue(entry.getValue(), mapping, 0));
                }
            }
        } catch (Exception error) {
            throw new IOException("歌单关联恢复失败，请检查吉听歌单后重试", error);
        }
    }

    private static Object relinkValue(Object value, JSONObject mapping, int depth) throws Exception {
        if (depth > 64) throw new IOException("配置嵌套过深");
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, relinkValue(object.get(key), mapping, depth + 1));
            }
            return object;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++)
                array.put(index, relinkValue(array.get(index), mapping, depth + 1));
            return array;
        }
        if (!(value instanceof String)) return value;
        String text = (String) value;
        if (text.startsWith("jilisten:playlist:") || text.startsWith("jilisten:scene_playlist:")) {
            String playlistId = PlaybackUri.playlistIdOf(text);
            String reference = mapping.optString(playlistId, playlistId);
            return (text.startsWith("jilisten:scene_playlist:")
                    ? "jilisten:scene_playlist:" : "jilisten:playlist:")
                    + Uri.encode(reference);
        }
        if (AutomationAction.hasAutomationPrefix(text)) {
            AutomationAction action = AutomationAction.parse(text);
            if (!"playlist".equals(action.operation) && !"scene_playlist".equals(action.operation)) return text;
            return new AutomationAction(action.operation, mapping.optString(action.value, action.value), action.name)
                    .toConfigString();
        }
        // Strings holding a complete JSON object or array are relinked recursively
        if (text.startsWith("{") || text.startsWith("[")) {
            Object parsed;
            try {
                JSONTokener tokener = new JSONTokener(text);
                parsed = tokener.nextValue();
                if (tokener.nextClean() != '\u0000') return text;
            } catch (org.json.JSONException ignored) {
                return text;
            }
            if ((parsed instanceof JSONObject) || (parsed instanceof JSONArray)) {
                String before = parsed.toString();
                String after = relinkValue(parsed, mapping, depth + 1).toString();
                return before.equals(after) ? text : after;
            }
        }
        return text;
    }
}
