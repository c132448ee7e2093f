/*
 * Keeps a bounded, redacted log of WebView diagnostics as a JSON array string in
 * SharedPreferences. Callers report engine details, console messages and resource results, and
 * URLs are reduced to coarse labels by describeResource and messages to error types by
 * classifyError. Each log call reloads stored events through loadEvents, keeps the newest ones,
 * appends a report from ReportBuilder and saves the array. A static lock serialises reads and
 * writes across instances, while the write counter is per instance.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticsLogger {
    /**
     * Captures the dotted version after Chrome/ or Chromium/ in the user agent, up to 40
     * characters.
     */
    private static final Pattern CHROME_VERSION_PATTERN =
            Pattern.compile("(?:Chrome|Chromium)/([0-9.]{1,40})");
    private static final String PREFS_NAME = "sound_browser_diagnostics";
    private static final String EVENTS_KEY = "events";
    /**
     * log keeps at most the newest 63 stored events, so with the appended one the array holds at
     * most 64.
     */
    private static final int MAX_EVENTS = 64;
    private static final int MAX_WRITES = 40;
    private static final Object LOCK = new Object();

    private int writeCount;
    private final ReportBuilder eventFactory;
    private final Context context;
    /**
     * Elapsed times in events are measured from this instance's construction on the monotonic
     * clock.
     */
    private final long startedAtMs = SystemClock.elapsedRealtime();

    DiagnosticsLogger(Context context) {
        // The application context is held so the logger does not keep an Activity alive.
        this.context = context.getApplicationContext();
        eventFactory = new ReportBuilder(this.context);
    }

    void logWebViewEngine(final WebView webView) {
        String provider = "unknown";
        String packageVersion = "unknown";
        String chromium = "unknown";
        try {
            // getCurrentWebViewPackage exists only from API 26; older devices keep provider and
            // version as unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
                if (packageInfo != null) {
                    provider = valueOrUnknown(packageInfo.packageName);
                    packageVersion = valueOrUnknown(packageInfo.versionName);
                }
            }
            Matcher matcher = CHROME_VERSION_PATTERN.matcher(
                    webView.getSettings().getUserAgentString());
            if (matcher.find()) chromium = matcher.group(1);
        } catch (RuntimeException ignored) {
            // WebView internals can be unavailable; fall back to unknown values.
        }
        log("engine", "sdk=" + Build.VERSION.SDK_INT
                + " provider=" + provider
                + " version=" + packageVersion
                + " chromium=" + chromium);
    }

    private static String valueOrUnknown(String value) {
        return value != null && value.matches("") ? value : "unknown";
    }

    void logConsoleMessage(String phase, ConsoleMessage consoleMessage) {
        log(phase,
                "type=" + classifyError(consoleMessage.message())
                        + " source=" + describeResource(consoleMessage.sourceId())
                        + " line=" + Math.max(0, consoleMessage.lineNumber()));
    }

    void logResourceCode(String phase, String url, int statusCode) {
        log(phase, "resource=" + describeResource(url) + " code=" + statusCode);
    }

    void logResourceError(String phase, String url, Exception error) {
        log(phase, "resource=" + describeResource(url)
                + " type=" + valueOrUnknown(error.getClass().getSimpleName()));
    }

    static boolean isStaticAssetUrl(String url) {
        if (!CarlockUrls.isTrustedUrl(url)) return false;
        String path = Uri.parse(url).getPath();
        return path != null && path.startsWith("/assets/")
                && (path.endsWith("") || path.endsWith(".css"));
    }

    static String describeResource(String url) {
        // A null or empty source is reported as inline script.
        if (url == null || url.isEmpty()) return "inline";
        if (url.startsWith("https://jiplus-compiler.invalid/")) {
            return "local-compiler";
        }
        if (!CarlockUrls.isTrustedUrl(url)) return "other";
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty() || path.equals("/")) return "/";
        // Asset names of letters, digits, underscore or hyphen ending in .js or .css are kept
        // as-is unless longer than 160 characters.
        if (path.matches("/assets/[A-Za-z0-9_-]+\\.(js|css)")) {
            return path.length() > 160 ? "public-asset" : path;
        }
        // Only these fixed paths, and sound ids of up to 12 digits, are logged verbatim; any other
        // trusted path becomes site-resource.
        if (path.matches("/sounds/[0-9]{1,12}") || path.equals("/sounds")
                || path.equals("/login") || path.equals("/api/auth/login")
                || path.equals("/api/auth/me")) {
            return path;
        }
        return "site-resource";
    }

    static String classifyError(String message) {
        if (message == null) return "unknown";
        String[] types = {"SyntaxError", "TypeError", "ReferenceError",
                "RangeError", "EvalError", "URIError"};
        // The first listed type found anywhere in the message wins, so text naming both TypeError
        // and RangeError counts as TypeError.
        for (String type : types) if (message.contains(type)) return type;
        return message.contains("net::ERR_") ? "network" : "console-error";
    }

    void log(String phase, String detail) {
        synchronized (LOCK) {
            // The post-increment counts every call, so the 41st and later calls on this instance
            // return at once.
            if (writeCount++ >= MAX_WRITES) return;
            try {
                // loadEvents takes the same lock; Java monitors are reentrant, so the nested
                // synchronized block does not deadlock.
                List<String> events = loadEvents(context);
                JSONArray array = new JSONArray();
                // Starts at size minus 63: with 64 loaded events, indices 1 to 63 survive.
                for (int i = Math.max(0, events.size() - (MAX_EVENTS - 1));
                     i < events.size(); i++) array.put(new JSONObject(events.get(i)));
                array.put(eventFactory.createReport(System.currentTimeMillis(),
                        "" + phase + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAtMs)
                                + " " + detail, "other"));
                // apply writes to disk asynchronously, but SharedPreferences updates its in-memory
                // copy at once, so the next loadEvents sees the new array.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putString(EVENTS_KEY, array.toString()).apply();
            } catch (Exception ignored) {
                // Diagnostics are best-effort; failures are ignored.
            }
        }
    }

    static List<String> loadEvents(Context context) {
        List<String> events = new ArrayList<>();
        synchronized (LOCK) {
            try {
                String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString(EVENTS_KEY, "[]");
                // Stored data over 65,536 characters is treated as empty, so the next log replaces
                // it with just the new event.
                if (raw.length() > 65_536) return events;
                JSONArray array = new JSONArray(raw);
                long now = System.currentTimeMillis();
                // Reads only the last 64 entries, skips non-object entries and drops any that
                // ReportBuilder.isFresh rejects for the current time.
                for (int i = Math.max(0, array.length() - MAX_EVENTS); i < array.length(); i++) {
                    JSONObject event = array.optJSONObject(i);
                    if (event != null && ReportBuilder.isFresh(event, now)) {
                        events.add(event.toString());
                    }
                }
            } catch (Exception ignored) {
                // Corrupt diagnostic data should disappear with the next write.
            }
        }
        return events;
    }
}
