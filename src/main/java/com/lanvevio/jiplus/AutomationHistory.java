/*
 * Keeps a log of automation rule runs, tagged by vehicle, as one JSON array string in private
 * SharedPreferences under "entries". The newest entry comes first and the log is capped at 200
 * entries. addEntry and deleteByVehicle are synchronized and rewrite the whole array. Most readers
 * re-parse the stored string on every call, while getSnapshot caches a parsed EntrySnapshot until
 * that string changes. An entry's stored success flag, or keyword checks on its message when the
 * flag is missing, drives the success and failure filters.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AutomationHistory {
    private final SharedPreferences prefs;

    /**
     * The raw JSON that snapshotCache was built from. getSnapshot compares it with the current
     * stored string to decide whether to rebuild.
     */
    private String lastJson;
    private EntrySnapshot snapshotCache;

    AutomationHistory(Context context) {
        prefs = context.getSharedPreferences("automation_history", Context.MODE_PRIVATE);
    }

    /**
     * Rewrites any app identifier made of letters, digits, '_' and '.' that follows the open-app
     * phrase into fixed wording. Displayed history therefore never shows the package name; only
     * formatHistory uses this.
     */
    static String normalizeMessage(JSONObject entry) {
        return entry.optString("message").replaceAll("已请求打开应用 [A-Za-z0-9_.]+", "已请求打开所选应用");
    }

    /**
     * 有 success 字段时直接采用；该字段缺失时回退到按消息正文判定。
     */
    static boolean isSuccess(JSONObject entry) {
        return entry.has("success")
                ? entry.optBoolean("success")
                : isSuccessMessage(entry.optString("message"));
    }

    /**
     * A message counts as success only if it is non-blank and contains none of the listed stop,
     * failure, timeout or cancel keywords. Null, "" and whitespace-only messages all give false.
     */
    static boolean isSuccessMessage(String message) {
        if (message == null) return false;
        String value = message.trim();
        return !value.isEmpty() && !value.contains("未运行") && !value.contains("未执行")
                && !value.contains("已停止") && !value.contains("失败") && !value.contains("不可用")
                && !value.contains("无效") && !value.contains("已删除") && !value.contains("互相调用")
                && !value.contains("拒绝") && !value.contains("超时") && !value.contains("断开")
                && !value.contains("缺少") && !value.contains("取消");
    }

    /**
     * Builds a new array with the new entry first. JSONException is swallowed, so a failed put
     * loses the entry without any signal. apply writes asynchronously.
     */
    synchronized void addEntry(AutomationStore.Rule rule, String origin, String message) {
        try {
            JSONArray previous = loadEntries();
            JSONArray updated = new JSONArray();
            updated.put(new JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("id", rule.ruleId)
                    .put("name", rule.name)
                    .put("vehicle", rule.vehicle)
                    .put("origin", origin)
                    .put("message", message)
                    .put("success", isSuccessMessage(message)));
            // Copies at most 199 older entries, so the newest 200 are kept. For example, with 250
            // old entries, old positions 199..249 are dropped.
            for (int index = 0; index < Math.min(previous.length(), 199); index++) updated.put(previous.get(index));
            prefs.edit().putString("entries", updated.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns how many entries were removed and writes back synchronously with commit only when
     * that count is above zero. Non-object elements are left out of the rewritten array. vehicle
     * must be non-null.
     */
    synchronized int deleteByVehicle(String vehicle) {
        JSONArray old = loadEntries();
        JSONArray kept = new JSONArray();
        int removed = 0;
        for (int index = 0; index < old.length(); index++) {
            JSONObject entry = old.optJSONObject(index);
            if (entry != null && vehicle.equals(entry.optString("vehicle"))) removed++;
            else if (entry != null) kept.put(entry);
        }
        if (removed > 0) prefs.edit().putString("entries", kept.toString()).commit();
        return removed;
    }

    int countEntries(String vehicle, String filter) {
        return filterEntries(vehicle, filter).length();
    }

    /**
     * Parses the stored string on every call. Corrupt stored text yields an empty array instead of
     * throwing.
     */
    JSONArray loadEntries() {
        try {
            return new JSONArray(prefs.getString("entries", "[]"));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    /**
     * Only the filter values "success" and "failure" narrow the result; any other value, including
     * null, keeps all of the vehicle's entries in stored (newest-first) order.
     */
    JSONArray filterEntries(String vehicle, String filter) {
        JSONArray matched = new JSONArray();
        JSONArray entries = loadEntries();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || !vehicle.equals(entry.optString("vehicle"))) {
                continue;
            }
            boolean success = isSuccess(entry);
            if ("success".equals(filter) && !success) {
                continue;
            }
            if ("failure".equals(filter) && success) {
                continue;
            }
            matched.put(entry);
        }
        return matched;
    }

    /**
     * Because entries are stored newest first, the first match is the latest message for that
     * rule. A rule that was never logged gets the placeholder text.
     */
    String getMessageById(String ruleId) {
        JSONArray entries = loadEntries();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry != null && ruleId.equals(entry.optString("id")))
                return entry.optString("message");
        }
        return "尚未运行";
    }

    String readRawJson() {
        return prefs.getString("entries", "[]");
    }

    /**
     * Rebuilds the snapshot only when the stored string differs from the last one seen; otherwise
     * returns the same instance, so repeated reads avoid re-parsing.
     */
    synchronized EntrySnapshot getSnapshot() {
        String currentJson = readRawJson();
        if (snapshotCache == null || !currentJson.equals(lastJson)) {
            snapshotCache = new EntrySnapshot(currentJson);
            lastJson = currentJson;
        }
        return snapshotCache;
    }

    String formatHistory(String vehicle) {
        StringBuilder history = new StringBuilder();
        JSONArray entries = loadEntries();
        // A new SimpleDateFormat is created on each call rather than shared. Its month-day-time
        // pattern has no year.
        DateFormat displayFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || !vehicle.equals(entry.optString("vehicle"))) continue;
            history.append(displayFormat.format(new Date(entry.optLong("at")))).append("  ")
                    .append(entry.optString("name")).append("（").append(entry.optString("origin")).append("）\n")
                    .append(normalizeMessage(entry)).append("\n\n");
        }
        // An empty builder means the vehicle has no entries, so the placeholder hint is returned
        // instead.
        return history.length() == 0 ? "还没有执行记录。运行一条规则后，这里会显示结果。" : history.toString();
    }

    /**
     * Parsed, read-only view of one stored JSON string. It pre-indexes one message per rule id so
     * getMessage needs no scan.
     */
    static final class EntrySnapshot {
        final String json;
        private final JSONArray entries;
        private final Map<String, String> messages = new HashMap<>();

        EntrySnapshot(String json) {
            this.json = json;
            JSONArray parsed;
            try {
                parsed = new JSONArray(json);
            } catch (JSONException e) {
                parsed = new JSONArray();
            }
            entries = parsed;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry != null) {
                    String id = entry.optString("id");
                    // The containsKey check keeps the first, and therefore newest, message for
                    // each id. Entries without an id all share the key "" through optString.
                    if (!messages.containsKey(id)) messages.put(id, entry.optString("message"));
                }
            }
        }

        int countForVehicle(String vehicle) {
            int count = 0;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry != null && vehicle.equals(entry.optString("vehicle"))) count++;
            }
            return count;
        }

        /**
         * Same filter rules as filterEntries, but applied to the already parsed array.
         */
        JSONArray filterByResult(String vehicle, String filter) {
            JSONArray matched = new JSONArray();
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry == null || !vehicle.equals(entry.optString("vehicle"))) continue;
                boolean success = isSuccess(entry);
                if ("success".equals(filter) && !success) continue;
                if ("failure".equals(filter) && success) continue;
                matched.put(entry);
            }
            return matched;
        }

        String getMessage(String id) {
            String message = messages.get(id);
            return message == null ? "尚未运行" : message;
        }
    }
}
