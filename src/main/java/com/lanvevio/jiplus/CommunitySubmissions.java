/*
 * Validates community submissions of a vehicle function or of one or two CSV/JSON data files,
 * sends them to a submission service, checks the service's status reply and keeps a list of
 * private receipts in SharedPreferences. Each public entry point builds a new SubmissionApi from a
 * Context, and its transport hands requests to AppInfo. Every API call validates its input first,
 * then sends JSON, parses the reply within a size limit, validates it and stores the receipt.
 * Receipt reads and writes synchronize on one static lock, so updates to the stored array are not
 * interleaved. Failures become CommunityException objects that carry a user-facing message.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunitySubmissions {
    private static final String API_PATH = "/api/community-submissions";
    private static final String PREFS_NAME = "startx_community_submissions";
    private static final String RECEIPTS_KEY = "receipts";
    /**
     * Guards the receipts array stored under RECEIPTS_KEY. writeReceipt calls readReceipts while
     * it already holds this lock, which works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();
    /**
     * Upper bound on the UTF-8 size of a request body, 24 MiB (25,165,824 bytes). This is 4 MiB
     * above the attachment cap, leaving room for the JSON around the file content.
     */
    private static final long MAX_PAYLOAD_BYTES = 24L * 1024L * 1024L;
    /**
     * Checked in parseResponse against both the character count and the UTF-8 byte length of the
     * reply.
     */
    private static final long MAX_RESPONSE_BYTES = 64L * 1024L * 1024L;
    /**
     * Applied per file in readAttachment, together with the remaining budget, and to the summed
     * content of all files in validateSubmission.
     */
    public static final long MAX_ATTACHMENT_BYTES = 20L * 1024L * 1024L;
    public static final int CURRENT_VERSION = 2;

    /**
     * Takes an API path and returns the reply body as text. Any exception it throws is turned into
     * a user message by wrapError, which matches an "HTTP nnn" prefix in the exception message.
     */
    interface HttpTransport {
        String post(String path, String body) throws Exception;
        String get(String path) throws Exception;
    }

    static final class SubmissionApi {
        private final SharedPreferences preferences;
        private final HttpTransport transport;

        SubmissionApi(SharedPreferences preferences, HttpTransport transport) {
            this.preferences = preferences;
            this.transport = transport;
        }

        /**
         * The config must contain a "vehicles" object and a "sources" array. The
         * CommunityException thrown inside the try is re-wrapped by wrapError but keeps its text,
         * because errorMessage returns CommunityException messages unchanged.
         */
        JSONObject fetchConfig() throws Exception {
            try {
                JSONObject config = parseResponse(transport.get(API_PATH + "/config"));
                if (config.optJSONObject("vehicles") == null || config.optJSONArray("sources") == null) {
                    throw new CommunityException("投稿配置暂不可用，请稍后重试");
                }
                return config;
            } catch (Exception e) {
                throw wrapError(e);
            }
        }

        /**
         * Receipt, revision and payload are all checked locally before any request goes out, so
         * invalid input never reaches the network.
         */
        JSONObject resubmit(String receipt, long revision, JSONObject payload) throws Exception {
            validateReceipt(receipt);
            if (revision < 1L) {
                throw new CommunityException("投稿版本无效，请先刷新审核状态");
            }
            validateSubmission(payload);
            // The payload is nested inside the request body, so the size check in sendRequest also
            // covers the wrapper fields.
            JSONObject response = sendRequest("/resubmit", new JSONObject()
                    .put("receipt", receipt)
                    .put("revision", revision)
                    .put("payload", payload));
            validateResponse(response);
            // The server must report a strictly newer revision. Sending revision 3 and getting 3
            // back counts as "not updated".
            if (response.getLong("revision") <= revision) {
                throw new CommunityException("投稿状态未更新，请重新查询审核结果");
            }
            storeReceiptLocally(response, receipt, payload);
            return response;
        }

        JSONObject submit(JSONObject payload) throws Exception {
            validateSubmission(payload);
            JSONObject response = sendRequest("/submit", payload);
            // The receipt comes from the server's reply. If the reply has none, optString returns
            // "", which fails the receipt pattern.
            String receipt = response.optString("receipt", "");
            validateReceipt(receipt);
            validateResponse(response);
            storeReceiptLocally(response, receipt, payload);
            return response;
        }

        JSONObject queryStatus(String receipt) throws Exception {
            validateReceipt(receipt);
            JSONObject response = sendRequest("/status", new JSONObject().put("receipt", receipt));
            validateResponse(response);
            // A status reply may carry no payload. In that case writeReceipt keeps the title and
            // vehicle fields from the entry already stored, because it copies that entry before
            // updating.
            storeReceiptLocally(response, receipt, response.optJSONObject("payload"));
            return response;
        }

        private JSONObject sendRequest(String path, JSONObject payload) throws Exception {
            String body = payload.toString();
            // utf8Length also throws on an unpaired surrogate, so a body with invalid characters
            // is rejected before it is sent.
            if (body == null || utf8Length(body) > MAX_PAYLOAD_BYTES) {
                throw new CommunityException("投稿内容过大，请减少附件或拆分投稿");
            }
            try {
                return parseResponse(transport.post(API_PATH + path, body));
            } catch (Exception e) {
                throw wrapError(e);
            }
        }

        /**
         * Any failure in writeReceipt is swallowed here, including a receipt mismatch, a revision
         * rollback or a failed commit. The server result is still returned, with receiptSaved set
         * to false.
         */
        private void storeReceiptLocally(JSONObject response, String receipt, JSONObject payload) throws Exception {
            try {
                writeReceipt(preferences, receipt, response, payload);
                response.put("receiptSaved", true);
            } catch (Exception e) {
                // 本地保存失败时仍返回服务端结果，并附带提示
                response.put("receiptSaved", false);
                response.put("receiptStorageMessage", "投稿状态已获取，但本机未能保存回执，请先记下私密回执");
            }
            // Put back after the write so the caller always gets the receipt in the returned
            // object, whether or not it was saved locally.
            response.put("receipt", receipt);
        }
    }

    private CommunitySubmissions() {}

    /**
     * Maps failures from opening a picked file. A SecurityException gets the permission message,
     * and every other non-CommunityException gets a generic one.
     */
    static String readErrorMessage(Exception error) {
        if (error instanceof CommunityException) {
            return error.getMessage();
        }
        if (error instanceof SecurityException) {
            return "没有所选文件的读取权限，请允许读取共享存储后，再从车机目录选择可读文件。";
        }
        return "无法读取所选文件，请确认文件仍在原位置，并从车机目录重新选择。";
    }

    public static JSONObject fetchConfig(Context context) throws Exception {
        return createClient(context).fetchConfig();
    }

    public static JSONArray getLocalReceipts(Context context) throws Exception {
        return readReceipts(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    static JSONArray readReceipts(SharedPreferences preferences) throws Exception {
        synchronized (LOCK) {
            try {
                // A missing key yields an empty array. Corrupt stored JSON raises an error instead
                // of returning an empty list, so writeReceipt aborts rather than overwriting
                // receipts it could not read.
                return new JSONArray(new JSONArray(preferences.getString(RECEIPTS_KEY, "[]")).toString());
            } catch (Exception e) {
                throw new CommunityException("本机投稿回执暂时无法读取，请勿清除应用数据");
            }
        }
    }

    private static JSONObject parseResponse(String body) throws Exception {
        // The cheap character-count test comes first. A valid string's UTF-8 length is never below
        // its char count, so any string over the limit by chars is also over it by bytes, and no
        // scan is needed.
        if (body == null || body.length() > MAX_RESPONSE_BYTES || utf8Length(body) > MAX_RESPONSE_BYTES) {
            throw new CommunityException("投稿服务回复过大，请稍后查询审核状态");
        }
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            throw new CommunityException("投稿服务回复不完整，请稍后查询审核状态");
        }
    }

    /**
     * The limit is the smaller of 20 MiB and the remaining payload budget. With 5 MiB left, a 6
     * MiB file fails once the bytes read pass 5 MiB. The stream is closed on every path, including
     * validation failures, because those checks run inside the try-with-resources.
     */
    public static JSONObject readAttachment(String name, String source, InputStream input,
                                            long remainingPayloadBytes) throws Exception {
        if (input == null) {
            throw new CommunityException("无法读取所选文件");
        }
        // 逐块读取并累计大小，不依赖 available()
        long limit = Math.min(MAX_ATTACHMENT_BYTES, remainingPayloadBytes);
        try (InputStream closeable = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            validateFileName(name);
            validateSource(name, source);
            // Zero or a negative value means earlier attachments have already used the whole
            // budget.
            if (limit <= 0L) {
                throw new CommunityException("附件总大小最多 20 MiB");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = closeable.read(buffer)) != -1) {
                // 读到 0 字节时无法判断是否结束，改用单字节读取探测，-1 才终止
                if (read == 0) {
                    // The probed byte counts against the same limit as bytes read in blocks.
                    int probe = closeable.read();
                    if (probe < 0) {
                        break;
                    }
                    if (output.size() + 1 > limit) {
                        throw new CommunityException("附件总大小最多 20 MiB");
                    }
                    output.write(probe);
                    continue;
                }
                // 累计字节超过附件上限或剩余额度时立即抛错
                if ((long) output.size() + read > limit) {
                    throw new CommunityException("附件总大小最多 20 MiB");
                }
                output.write(buffer, 0, read);
            }
            byte[] bytes = output.toByteArray();
            // Checked here because the stream may return no data even though the file name was
            // valid.
            if (bytes.length == 0) {
                throw new CommunityException("所选文件为空");
            }
            String content;
            try {
                // The strict decoder rejects malformed bytes instead of inserting replacement
                // characters, so the content string matches the bytes described by size and
                // sha256.
                content = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes))
                        .toString();
            } catch (CharacterCodingException e) {
                throw new CommunityException("文件不是有效 UTF-8，请重新导出 UTF-8 格式的 CSV 或 JSON");
            }
            // size is the raw byte count, not the length of the decoded string.
            return new JSONObject()
                    .put("filename", name)
                    .put("source", AdaptApiNames.toggleAdaptApiName(source))
                    .put("content", content)
                    .put("size", bytes.length)
                    .put("sha256", sha256Hex(bytes));
        } catch (CommunityException e) {
            // Rethrown as-is so the specific message is not replaced by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new CommunityException("无法读取所选文件，请重新选择");
        }
    }

    /**
     * CommunityException and proof exceptions already carry user text. For anything else, a null
     * error or a null message falls through to the final connection-failure text.
     */
    public static String errorMessage(Exception error) {
        if (error instanceof CommunityException) {
            return error.getMessage();
        }
        // 证明校验异常的消息即用户文案，原样返回
        if (error instanceof ClientWriteProof.LicenseProofException) {
            return error.getMessage();
        }
        // 其余错误按 HTTP 状态码映射为用户文案
        String message = error == null ? "" : String.valueOf(error.getMessage());
        // Matched by prefix, so for example "HTTP 413 Payload Too Large" maps to the size message.
        if (message.startsWith("HTTP 401") || message.startsWith("HTTP 403")) {
            return "投稿服务暂不可用，请更新 App 后重试";
        }
        if (message.startsWith("HTTP 413")) {
            return "投稿内容过大，请减少附件或拆分投稿";
        }
        if (message.startsWith("HTTP 429")) {
            return "操作较频繁，请稍后再试";
        }
        if (message.startsWith("HTTP 409")) {
            return "安全验证或投稿状态已改变，请刷新审核状态后重试";
        }
        if (message.startsWith("HTTP 400")) {
            return "投稿资料或状态已改变，请核对必填项并刷新后重试";
        }
        return "投稿服务连接失败，请检查网络后查询状态，避免重复提交";
    }

    public static JSONObject fetchStatus(Context context, String receipt) throws Exception {
        return createClient(context).queryStatus(receipt);
    }

    public static JSONObject submit(Context context, JSONObject payload) throws Exception {
        return createClient(context).submit(payload);
    }

    public static JSONObject resubmit(Context context, String receipt, long revision, JSONObject payload) throws Exception {
        return createClient(context).resubmit(receipt, revision, payload);
    }

    public static void saveReceipt(Context context, String receipt, JSONObject status, JSONObject payload) throws Exception {
        writeReceipt(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), receipt, status, payload);
    }

    /**
     * Entries are keyed by the server id. A stored entry with the same id but a different receipt
     * is refused. An older revision is refused, but an equal one is accepted, so the same status
     * can be refreshed.
     */
    static void writeReceipt(SharedPreferences preferences, String receipt, JSONObject status, JSONObject payload) throws Exception {
        validateReceipt(receipt);
        validateResponse(status);
        synchronized (LOCK) {
            JSONArray old = readReceipts(preferences);
            String id = status.getString("id");
            JSONObject previous = null;
            for (int index = 0; index < old.length(); index++) {
                JSONObject item = old.getJSONObject(index);
                if (!id.equals(item.optString("id"))) {
                    continue;
                }
                if (!receipt.equals(item.optString("receipt"))) {
                    throw new CommunityException("投稿回执与本机记录不一致");
                }
                if (status.getLong("revision") < item.optLong("revision", 0L)) {
                    throw new CommunityException("审核状态版本回退，已保留本机记录");
                }
                // If several stored entries share the id, each is checked, and the last one
                // becomes the base for the update.
                previous = item;
            }
            // Copying the previous entry keeps fields that this update does not set, such as title
            // and vehicle data when the payload is null.
            JSONObject updated = previous == null ? new JSONObject() : new JSONObject(previous.toString());
            updated.put("id", id)
                    .put("receipt", receipt)
                    .put("status", status.getString("status"))
                    .put("revision", status.getLong("revision"))
                    .put("reason", status.optString("reason", ""))
                    .put("updatedAt", status.optLong("updatedAt", System.currentTimeMillis()))
                    .put("lastCheckedAt", System.currentTimeMillis());
            if (payload != null) {
                JSONObject recipe = payload.optJSONObject("recipe");
                JSONArray files = payload.optJSONArray("files");
                String defaultTitle = recipe == null ? "资料文件投稿" : recipe.optString("name", "功能投稿");
                // With no recipe, a single file uses its filename. Two files a.csv and b.json give
                // "a.csv 等 2 个文件". With a recipe, the recipe name is used, or "功能投稿" if it has
                // none. With neither a recipe nor files, the title is "资料文件投稿".
                String title = recipe == null && files != null && files.length() > 0
                        ? files.getJSONObject(0).optString("filename", defaultTitle) + (files.length() > 1 ? " 等 " + files.length() + " 个文件" : "")
                        : defaultTitle;
                updated.put("title", title)
                        .put("kind", payload.optString("kind", ""))
                        .put("vehicleId", payload.optString("vehicleId", ""))
                        .put("vehicleName", payload.optString("vehicleName", ""))
                        .put("systemVersion", payload.optString("systemVersion", ""));
            }
            // The updated entry goes first and every other id is appended after it, so each id
            // appears once and the newest entry leads the list.
            JSONArray updatedList = new JSONArray().put(updated);
            for (int index = 0; index < old.length(); index++) {
                JSONObject item = old.getJSONObject(index);
                if (!id.equals(item.optString("id"))) {
                    updatedList.put(item);
                }
            }
            // commit() writes synchronously and reports failure, which is turned into an exception
            // here so storeReceiptLocally can flag it.
            if (!preferences.edit().putString(RECEIPTS_KEY, updatedList.toString()).commit()) {
                throw new CommunityException("本机投稿回执保存失败");
            }
        }
    }

    /**
     * The anonymous transport captures the Context for the lifetime of this client.
     */
    private static SubmissionApi createClient(Context context) {
        return new SubmissionApi(
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                new HttpTransport() {
                    @Override
                    public String post(String path, String body) throws Exception {
                        return AppInfo.postJson(context, path, body);
                    }

                    @Override
                    public String get(String path) throws Exception {
                        return AppInfo.fetchText(context, path);
                    }
                });
    }

    /**
     * Wrapping an existing CommunityException keeps its message, so wrapping it again changes
     * nothing.
     */
    private static CommunityException wrapError(Exception e) {
        return new CommunityException(errorMessage(e));
    }

    /**
     * Produces 64 lowercase hex characters for the 32-byte digest. Masking with 0xff stops sign
     * extension, so byte -1 prints as "ff" rather than "ffffffff".
     */
    private static String sha256Hex(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder builder = new StringBuilder();
        for (byte current : digest.digest(bytes)) {
            builder.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return builder.toString();
    }

    /**
     * A function submission needs only a recipe name and returns early. A file submission needs
     * one or two files, each with a valid name, a valid source and non-empty text content.
     */
    public static void validateSubmission(JSONObject payload) throws Exception {
        if (payload == null) {
            throw new CommunityException("请填写投稿内容");
        }
        String kind = payload.optString("kind", "");
        if (!"function".equals(kind) && !"file".equals(kind)) {
            throw new CommunityException("请选择单个功能或资料文件");
        }
        if (payload.optString("vehicleId", "").trim().isEmpty()) {
            throw new CommunityException("请选择车型");
        }
        // Choosing the "other" vehicle requires a typed vehicle name.
        if ("other".equals(payload.optString("vehicleId")) && payload.optString("vehicleName", "").trim().isEmpty()) {
            throw new CommunityException("请填写车型名称");
        }
        if (payload.optString("nickname", "").trim().isEmpty()) {
            throw new CommunityException("请填写投稿昵称");
        }
        if ("function".equals(kind)) {
            JSONObject recipe = payload.optJSONObject("recipe");
            if (recipe == null || recipe.optString("name", "").trim().isEmpty()) {
                throw new CommunityException("请填写功能名称");
            }
            return;
        }
        JSONArray files = payload.optJSONArray("files");
        if (files == null || files.length() < 1 || files.length() > 2) {
            throw new CommunityException("每次请选择 1–2 个 CSV 或 JSON 文件");
        }
        long total = 0L;
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            if (file == null) {
                throw new CommunityException("附件资料不完整，请重新选择文件");
            }
            String name = file.optString("filename", "");
            validateFileName(name);
            validateSource(name, file.optString("source", ""));
            Object content = file.opt("content");
            if (!(content instanceof String) || ((String) content).isEmpty()) {
                throw new CommunityException("附件内容为空");
            }
            // The total accumulates across files. For example, 15 MiB plus 6 MiB reaches 21 MiB
            // and fails on the second file.
            total += utf8Length((String) content);
            if (total > MAX_ATTACHMENT_BYTES) {
                throw new CommunityException("附件总大小最多 20 MiB");
            }
        }
    }

    /**
     * The extension test ignores case, so "DATA.CSV" passes. Names containing slashes or
     * backslashes are refused, as are names longer than 255 characters.
     */
    private static void validateFileName(String name) throws CommunityException {
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (name == null || name.length() > 255 || name.contains("/") || name.contains("\\")
                || (!lowerName.endsWith(".csv") && !lowerName.endsWith(".json"))) {
            throw new CommunityException("请选择 CSV 或 JSON 文件");
        }
    }

    /**
     * Expects a non-null name; both callers run validateFileName first. Only CSV files must name
     * one of the eight listed sources after normalization, and JSON files accept any source.
     */
    private static void validateSource(String name, String source) throws CommunityException {
        String normalized = AdaptApiNames.toggleAdaptApiName(source);
        // CSV 必须标明原始车辆数据源
        if (name.toLowerCase(Locale.ROOT).endsWith(".csv")
                && !"VHAL".equals(normalized)
                && !"ECARX_VHAL".equals(normalized)
                && !"APVP".equals(normalized)
                && !"CAPI".equals(normalized)
                && !"VEHICLE_AIDL".equals(normalized)
                && !"ADAPTAPI".equals(normalized)
                && !"GEELY_CAPI".equals(normalized)
                && !"GEELY_AIDL".equals(normalized)) {
            throw new CommunityException("请为 CSV 选择原始数据源");
        }
    }

    /**
     * Counts UTF-8 bytes from UTF-16 units without building a byte array. Characters below 0x80
     * take 1 byte, below 0x800 take 2, a surrogate pair takes 4 and anything else takes 3. For
     * example, "aé中" is 1+2+3 = 6 bytes.
     */
    private static long utf8Length(String text) throws CommunityException {
        long total = 0L;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character < 0x80) {
                total += 1L;
            } else if (character < 0x800) {
                total += 2L;
            } else if (Character.isHighSurrogate(character)) {
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) {
                    throw new CommunityException("投稿内容含有无效字符");
                }
                total += 4L;
            } else if (Character.isLowSurrogate(character)) {
                throw new CommunityException("投稿内容含有无效字符");
            } else {
                total += 3L;
            }
        }
        return total;
    }

    private static void validateResponse(JSONObject response) throws Exception {
        // The id must be exactly 32 lowercase hex characters, and the revision must be at least 1.
        if (response == null || !response.optString("id", "").matches("[a-f0-9]{32}")
                || response.optLong("revision", 0L) < 1L) {
            throw new CommunityException("投稿服务返回的回执不完整，请稍后查询状态");
        }
        String status = response.optString("status", "");
        if (!"pending".equals(status) && !"needs_changes".equals(status)
                && !"rejected".equals(status) && !"approved".equals(status)) {
            throw new CommunityException("投稿服务返回的审核状态无效，请稍后查询");
        }
    }

    private static void validateReceipt(String receipt) throws CommunityException {
        // A receipt is 40 to 100 characters drawn from letters, digits, underscore and hyphen.
        if (receipt == null || !receipt.matches("[A-Za-z0-9_-]{40,100}")) {
            throw new CommunityException("私密回执无效，请检查是否完整");
        }
    }

    /**
     * Its message is text meant for the user, passed through unchanged by errorMessage and
     * readErrorMessage.
     */
    private static final class CommunityException extends Exception {
        CommunityException(String message) {
            super(message);
        }
    }
}
