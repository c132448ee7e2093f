/*
 * Defines geofence distance properties and the rules that guard them. createPlace stores a place
 * as a JSON string with an id hashed from that string; validateConfig recomputes the hash and
 * checks the surrounding fields, so any edit invalidates the place. validateTrigger and
 * validateCondition restrict which rule shapes may use such a property. GeoTrigger turns a stream
 * of fixes into debounced enter/exit firings. buildRecord packages a fresh fix as a record that
 * carries accuracy in its message, and evaluateCondition reads that back through compareRange into
 * a three-way result.
 */
package com.lanvevio.jiplus;

import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class GeoRules {
    static final String TYPE_GEO = "GEO";
    static final String EVENT_ENTER = "geo-enter";
    static final String EVENT_EXIT = "geo-exit";
    /**
     * Maximum age of a fix; also the minimum trigger cooldown and the sample gap after which
     * GeoTrigger resets.
     */
    static final long WINDOW_MS = 30_000L;
    /**
     * How long an observed inside/outside state must persist across samples before GeoTrigger
     * commits it.
     */
    static final long DEBOUNCE_MS = 5_000L;
    /**
     * Upper bound on accepted fix accuracy; it also caps GeoTarget.radiusMeters.
     */
    static final double MAX_ACCURACY_M = 100.0;

    /**
     * A location fix whose radiusMeters is its accuracy radius, which buildRecord reports as the
     * accuracy.
     */
    static final class GeoTarget {
        final double latitude;
        final double longitude;
        final double radiusMeters;
        final long timeMs;
        GeoTarget(double latitude, double longitude, double radiusMeters, long timeMs) {
            this.latitude = latitude; this.longitude = longitude; this.radiusMeters = radiusMeters; this.timeMs = timeMs;
        }
        /**
         * Distance from this fix to the place stored in target; throws if the place config fails
         * validation.
         */
        double distanceTo(AutomationStore.PropertyRef target) throws JSONException {
            JSONObject all = validateConfig(target);
            return haversineDistance(latitude, longitude, all.getDouble("lat"), all.getDouble("lon"));
        }
        /**
         * True only for a valid fix that is no older than WINDOW_MS and not in the future; for
         * example, timeMs 1000 passes up to now 31000 and fails at 31001.
         */
        boolean isWithin(long nowMs) {
            return isValidCoordinate(latitude, longitude) && Double.isFinite(radiusMeters) && radiusMeters > 0
                    && radiusMeters <= MAX_ACCURACY_M && timeMs >= 0 && nowMs >= timeMs
                    && nowMs - timeMs <= WINDOW_MS;
        }
    }

    /**
     * The name is trimmed before both the 1–40 length check and storage.
     */
    static AutomationStore.PropertyRef createPlace(String name, double latitude, double longitude) throws Exception {
        if (name == null || name.trim().isEmpty() || name.trim().length() > 40 || !isValidCoordinate(latitude, longitude)) {
            throw new JSONException("地点名称须为 1～40 字，经度 -180～180，纬度 -90～90");
        }
        JSONObject geo = new JSONObject().put("v", 1).put("system", "WGS84").put("name", name.trim())
                .put("lat", latitude).put("lon", longitude);
        AutomationStore.PropertyRef target = new AutomationStore.PropertyRef();
        target.source = TYPE_GEO;
        target.geo = geo.toString();
        // The id is derived from the exact stored string, so validateConfig can detect edits by
        // recomputing it.
        target.id = hashToId(target.geo);
        target.name = "距“" + name.trim() + "”的距离";
        target.dataType = "DOUBLE"; target.displayUnit = "米"; target.descriptorType = true;
        return target;
    }

    static boolean isGeoProperty(AutomationStore.PropertyRef target) {
        return target != null && TYPE_GEO.equals(target.source);
    }

    /**
     * Any parse failure, missing key or mismatched field collapses into one JSONException; the
     * returned object supplies name, lat and lon to callers.
     */
    static JSONObject validateConfig(AutomationStore.PropertyRef target) throws JSONException {
        try {
            JSONObject all = new JSONObject(target.geo);
            // Besides the JSON contents, the PropertyRef must keep the shape createPlace gave it:
            // matching id, area 0, both flags false, DOUBLE in 米.
            if (!isGeoProperty(target) || target.geo.length() > 500 || all.getInt("v") != 1
                    || !"WGS84".equals(all.getString("system"))
                    || all.getString("name").trim().isEmpty() || all.getString("name").length() > 40
                    || !isValidCoordinate(all.getDouble("lat"), all.getDouble("lon")) || target.id != hashToId(target.geo)
                    || target.area != 0 || target.nativeStatus || target.compareDisplay
                    || !"DOUBLE".equals(target.dataType) || !"米".equals(target.displayUnit)) {
                throw new Exception();
            }
            return all;
        } catch (Exception e) { throw new JSONException("地点配置无效，请重新选择地点"); }
    }

    static void validateTrigger(AutomationStore.Rule rule) throws JSONException {
        // Non-geo event types pass unless they point at a geo property, which may be used only
        // through enter/exit events.
        if (!isGeoEvent(rule)) {
            if (isGeoProperty(rule.target)) throw new JSONException("定位触发请选择进入或离开区域");
            return;
        }
        validateConfig(rule.target);
        // A trigger radius must be at least 100, whereas conditions allow 0.
        parseDistance(rule.value, 100);
        // Geo events are fixed to lte with a single value, no hold or change tracking, a cooldown
        // of at least WINDOW_MS and the ignore policy.
        if (!"lte".equals(rule.operator) || !rule.value2.isEmpty() || rule.holdMs != 0 || rule.compareChangedValue
                || rule.onEveryChange || !rule.fromValue.isEmpty() || !rule.toValue.isEmpty()
                || rule.cooldownMs < WINDOW_MS || !"ignore".equals(rule.executionPolicy)) {
            throw new JSONException("区域触发不重复间隔至少 30 秒，运行中忽略重复触发");
        }
    }

    static void validateCondition(AutomationStore.ExtraCondition target) throws JSONException {
        if (!isGeoProperty(target.property)) return;
        validateConfig(target.property);
        // Holds are rejected, and only the five range operators are allowed.
        if (target.holdMs != 0 || !Arrays.asList("lt", "lte", "gt", "gte", "between").contains(target.operator)) {
            throw new JSONException("距离请选择小于、大于或范围判断，不支持持续满足或属性变化");
        }
        parseDistance(target.value, 0);
        if ("between".equals(target.operator)) {
            parseDistance(target.value2, 0);
            // Both bounds have already passed parseDistance, so parsing here cannot fail; equal
            // bounds are allowed.
            if (Double.parseDouble(target.value) > Double.parseDouble(target.value2)) throw new JSONException("最小距离不能大于最大距离");
        }
    }

    static long hashToId(String canonicalGeo) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonicalGeo.getBytes("UTF-8"));
        // & binds tighter than |: the mask clears the sign bit, then | 1 sets the lowest bit, so
        // every id is a positive odd number and never 0.
        return ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE | 1;
    }

    static boolean isValidCoordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    /**
     * Rejects text longer than 12 characters before parsing, then rejects NaN, infinities and
     * values outside [min, 20000000]. For example, "1e3" yields 1000, while "NaN" parses but fails
     * isFinite.
     */
    static double parseDistance(String text, double min) throws JSONException {
        try {
            if (text.length() > 12) throw new Exception();
            double value = Double.parseDouble(text);
            if (!Double.isFinite(value) || value < min || value > 20_000_000) throw new Exception();
            return value;
        } catch (Exception e) { throw new JSONException("距离须为 " + (int) min + "～20000000 米"); }
    }

        static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
            // Holds twice the mean Earth radius in metres, so multiplying by asin gives the
            // great-circle distance directly.
            final double earthRadius = 6_371_008.8 * 2;
            double latHalf = Math.sin(Math.toRadians(lat2 - lat1) / 2);
            double lonHalf = Math.sin(Math.toRadians(lon2 - lon1) / 2);
            // Clamping to [0, 1] keeps rounding error from pushing sqrt or asin out of their
            // domain and returning NaN.
            double root = Math.sqrt(Math.max(0, Math.min(1, latHalf * latHalf
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * lonHalf * lonHalf)));
            return earthRadius * Math.asin(root);
        }

        /**
         * Per-rule state machine fed with successive fixes; it returns true once per debounced
         * transition into the wanted state, subject to the cooldown.
         */
        static final class GeoTrigger {
            /**
             * null means unknown: lastState before the first commit, and pendingState when no
             * candidate state is waiting.
             */
            Boolean lastState, pendingState;
            long lastSampleMs = -1, lastFireMs = -1;
            long pendingSinceMs;
            boolean onSample(double distance, double accuracy, long timeMs, long nowMs,
                             double radius, boolean wantInside, long cooldownMs) {
                // Invalid or stale samples wipe all state, so the state must be re-established
                // afresh and its first commit cannot fire.
                if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(accuracy)
                        || accuracy <= 0 || accuracy > MAX_ACCURACY_M || timeMs < 0 || timeMs > nowMs
                        || nowMs - timeMs > WINDOW_MS) {
                    reset();
                    return false;
                }
                // A gap of more than WINDOW_MS between sample timestamps also discards history.
                if (lastSampleMs >= 0 && timeMs - lastSampleMs > WINDOW_MS) reset();
                // Duplicate or older timestamps are ignored without changing any state.
                if (timeMs <= lastSampleMs) return false;
                lastSampleMs = timeMs;
                // With radius 200 and accuracy 20, hysteresis is 30, so inside needs distance ≤
                // 180 and outside needs distance ≥ 250; anything between those is ambiguous.
                double hysteresis = Math.max(30, radius * 0.1);
                Boolean observed = distance + accuracy <= radius ? Boolean.TRUE
                        : distance - accuracy >= radius + hysteresis ? Boolean.FALSE : null;
                // Ambiguous samples cancel any pending change, so the debounce restarts.
                if (observed == null) { pendingState = null; return false; }
                if (observed.equals(lastState)) { pendingState = null; return false; }
                // The first sample of a new state only starts the debounce timer; a later sample
                // of the same state at least DEBOUNCE_MS after it commits the state.
                if (!observed.equals(pendingState)) { pendingState = observed; pendingSinceMs = timeMs; return false; }
                if (timeMs - pendingSinceMs < DEBOUNCE_MS) return false;
                boolean initialized = lastState != null;
                lastState = observed; pendingState = null;
                // The first committed state is only a baseline and never fires, so starting inside
                // the area does not count as entering it.
                if (!initialized || observed != wantInside) return false;
                // The cooldown is measured on nowMs, while the debounce uses fix timestamps.
                if (lastFireMs < 0 || nowMs - lastFireMs >= cooldownMs) { lastFireMs = nowMs; return true; }
                return false;
            }
            void reset() { lastState = pendingState = null; pendingSinceMs = 0; lastSampleMs = -1; }
        }

        static boolean isGeoEvent(AutomationStore.Rule rule) {
            return EVENT_ENTER.equals(rule.type) || EVENT_EXIT.equals(rule.type);
        }

    /**
     * Monotonic time since boot; fix timestamps compared against it must come from the same clock.
     */
    static long now() { return SystemClock.elapsedRealtime(); }

    static String getPlaceName(AutomationStore.PropertyRef target) {
        // Falls back to a placeholder name when the config fails validation.
        try { return validateConfig(target).getString("name"); } catch (Exception e) { return "未设置地点"; }
    }

    static EvccPropertyRecord buildRecord(AutomationStore.PropertyRef target, GeoTarget geo, String errorMessage) {
        EvccValue value = null;
        String accuracyText = "";
        // Only a fresh, valid fix yields a value; a config error thrown by distanceTo is swallowed
        // and also leaves value null.
        try { if (geo != null && geo.isWithin(now())) {
            double distance = geo.distanceTo(target);
            // The fix's radius is stored as the accuracy text that describeStatus and
            // evaluateCondition parse back.
            accuracyText = Double.toString(geo.radiusMeters);
            value = new EvccValue("DOUBLE", null, null, distance, null, Double.toString(distance),
                    String.format(Locale.ROOT, "%.0f 米", distance), true, "AVAILABLE", geo.timeMs);
        }
        } catch (Exception ignored) {}
        EvccPropertyDescriptor descriptor = new EvccPropertyDescriptor(TYPE_GEO, target.id, target.geo, null, "",
                target.name, "车机定位", "位置", "", 0, "", "DOUBLE", "R", "ON_DEMAND",
                Collections.emptyList(), "", 1);
        // With no value, the status is ERROR and the message is the caller's error or a waiting
        // text; otherwise the status is OK and the message is the accuracy.
        return new EvccPropertyRecord("", target.toSelector(), TYPE_GEO, descriptor, value,
                value == null ? "ERROR" : "OK", value == null
                ? (errorMessage == null ? "等待有效定位" : errorMessage) : accuracyText, null);
    }

    /**
     * Checks run in order: missing record, missing value, place mismatch, staleness, then
     * accuracy. Only an undecided result with usable data gets distance and accuracy text; every
     * other path ends at a generic message.
     */
    static String describeStatus(AutomationStore.ExtraCondition target, EvccPropertyRecord record) {
        if (record == null) return "未收到定位结果，请检查位置权限与车机定位开关";
        if (record.value == null) {
            return record.message != null && !record.message.isEmpty() ? record.message
                    : "尚未获得有效定位，等待新的 GPS 定位后重试";
        }
        // The place must match twice: the stored geo string against the descriptor's nativeId, and
        // the key against source/canonicalId/areaId.
        if (record.descriptor == null || !target.property.geo.equals(record.descriptor.nativeId)
                || !target.property.key().equals(record.resolvedSource + "/" + record.descriptor.canonicalId
                + "/" + record.descriptor.areaId)) return "读取的地点与此条件不一致，请重新选择地点";
        if (now() < record.value.observedAt || now() - record.value.observedAt > WINDOW_MS) return "定位已过期，等待新的 GPS 定位后重试";
        try {
            double accuracy = Double.parseDouble(record.message);
            if (!Double.isFinite(accuracy) || accuracy <= 0 || accuracy > MAX_ACCURACY_M) return "定位精度不足，等待更准确的 GPS 定位";
            if (evaluateCondition(target, record) == -1 && "OK".equals(record.status)
                    && "AVAILABLE".equals(record.value.status) && record.value.initialized) {
                return String.format(Locale.ROOT, "距离约 %.0f 米，定位误差约 %.0f 米，跨越设定边界，暂时无法判断", record.value.doubleValue, accuracy);
            }
        } catch (Exception ignored) {}
        return "定位结果暂不可用，请重新获取位置";
    }

    /**
     * Returns compareRange's 1, 0 or -1, or -1 for an invalid condition, a mismatched, stale or
     * non-OK record, bad accuracy, or any exception.
     */
    static int evaluateCondition(AutomationStore.ExtraCondition target, EvccPropertyRecord record) {
        try {
            validateCondition(target);
            if (record == null || record.descriptor == null || record.value == null
                    || !"OK".equals(record.status) || !"AVAILABLE".equals(record.value.status)
                    || !record.value.initialized
                    || !target.property.geo.equals(record.descriptor.nativeId)
                    || !target.property.key().equals(record.resolvedSource + "/" + record.descriptor.canonicalId
                    + "/" + record.descriptor.areaId)
                    || now() < record.value.observedAt || now() - record.value.observedAt > WINDOW_MS) return -1;
            // Accuracy travels in record.message, as written by buildRecord.
            double accuracy = Double.parseDouble(record.message);
            double distance = record.value.doubleValue;
            if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(accuracy)
                    || accuracy <= 0 || accuracy > MAX_ACCURACY_M) return -1;
            return compareRange(target.operator, Double.parseDouble(target.value),
                    "between".equals(target.operator) ? Double.parseDouble(target.value2) : 0,
                    distance, accuracy);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** 1 if the comparison holds across the whole accuracy range, 0 if it fails across it, -1 if undecided. */
    static int compareRange(String operator, double first, double second, double distance, double accuracy) {
        // best (floored at 0) and worst bound the true distance. For lt 100 with distance 90 and
        // accuracy 20, best is 70 and worst is 110, so the result is -1; with distance 70, worst
        // is 90 < 100, so the result is 1.
        double best = Math.max(0, distance - accuracy), worst = distance + accuracy;
        switch (operator) {
            case "lt": return worst < first ? 1 : best >= first ? 0 : -1;
            case "lte": return worst <= first ? 1 : best > first ? 0 : -1;
            case "gt": return best > first ? 1 : worst <= first ? 0 : -1;
            case "gte": return best >= first ? 1 : worst < first ? 0 : -1;
            // between is decided only when the whole range lies inside [first, second] or entirely
            // outside it.
            case "between": return best >= first && worst <= second ? 1
                    : worst < first || best > second ? 0 : -1;
            default: return -1;
        }
    }
}
