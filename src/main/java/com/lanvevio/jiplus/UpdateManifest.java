package com.lanvevio.jiplus;

import org.json.JSONObject;

/**
 * One channel's OTA manifest (/ota/<channel>/manifest.json): the offered version, its package
 * file under /ota/, its exact size and SHA-256, and the changelog.
 */
public final class UpdateManifest {
    public final JSONObject json;
    public final String channel;
    public final int versionCode;
    public final String versionName;
    public final String changelog;
    public final String apkUrl;
    public final String sha256;
    public final long size;
    /** False when the channel says it publishes no version ("available": false). */
    public final boolean available;
    /** An available manifest with a real version; the built-in owner default (code 0) is not. */
    public final boolean valid;

    public UpdateManifest(JSONObject json, String channel) {
        this.json = json;
        this.channel = channel == null ? "" : channel;
        versionCode = json.optInt("versionCode", 0);
        versionName = json.optString("versionName", "");
        changelog = json.optString("changelog", "");
        apkUrl = json.optString("apk", "");
        sha256 = json.optString("sha256", "").toLowerCase();
        size = json.optLong("size", -1L);
        available = json.optBoolean("available", true);
        valid = available && versionCode > 0;
    }

    public String optString(String key, String fallback) {
        return json.optString(key, fallback);
    }
}
