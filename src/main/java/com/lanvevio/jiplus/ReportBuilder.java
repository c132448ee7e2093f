/*
 * Assembles a JSON report carrying a timestamp, a device identifier, a Base64 message and the
 * app's build, update and version fields, and judges whether a stored report is less than a week
 * old. The constructor reads the build channel, version name and version code once and caches
 * them. createReport reads the update channel from preferences on every call and passes everything
 * to the static buildPayload, which can also be used without an instance.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import org.json.JSONObject;

public final class ReportBuilder {
    private final Context context;
    private final String installId;
    private final String channel;
    private final int versionCode;
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    ReportBuilder(Context context) {
        this.context = context;
        installId = ColorPicker.getReleaseChannel(context);
        channel = AppInfo.getVersionName(context);
        versionCode = AppInfo.getVersionCode(context);
    }

    JSONObject createReport(long now, String deviceId, String base64Message) throws Exception {
        // The update channel is read from stored state on each call, so a change made after
        // construction appears in the next report.
        String updateChannel = ColorPicker.readState(ColorPicker.getPrefs(context), installId).channel;
        return buildPayload(now, deviceId, base64Message, installId, updateChannel, channel, versionCode);
    }

    static JSONObject buildPayload(long timeMillis, String deviceMac, String base64Message,
                                   String installId, String updateChannel,
                                   String appVersion, int versionCode) throws Exception {
        return new JSONObject()
                .put("t", timeMillis)
                .put("m", deviceMac)
                .put("category", base64Message)
                .put("buildChannel", installId)
                .put("updateChannel", updateChannel)
                .put("versionName", appVersion)
                .put("versionCode", versionCode);
    }

    /**
     * A report whose "t" is missing, zero or negative counts as stale. Otherwise it is fresh when
     * t ≥ now − 604,800,000, so a report stamped exactly one week ago is still fresh, and so is
     * one stamped later than now.
     */
    static boolean isFresh(JSONObject item, long now) {
        long timestamp = item.optLong("t", 0);
        return timestamp > 0 && timestamp >= now - WEEK_MILLIS;
    }
}
