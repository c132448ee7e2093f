/*
 * Process-wide location source that keeps a platform listener registered only while at least one
 * owner is registered, preferring GPS over network. It holds the last accepted fix and a
 * user-facing status message. Callers register owners via addOwner or requestFix and release them
 * with removeOwner; the last removal stops updates. getFreshFix and describeStatus call
 * refreshUpdates, so reads also re-check permission and provider. A generation counter, bumped by
 * stopUpdates, makes callbacks from a replaced listener no-ops; listener callbacks and requestFix
 * polling run on the main looper.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

final class LocationTracker {
    interface LocationCallback {
        void onLocationResult(GeoRules.GeoTarget location, String errorMessage);
    }

    static final long LOCATION_TIMEOUT_MS = 15_000L;

    private static LocationTracker instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Identity set: owners are compared by reference, and adding the same object twice counts
     * once.
     */
    private final Set<Object> owners = Collections.newSetFromMap(new IdentityHashMap<>());
    private LocationManager locationManager;
    private LocationListener listener;
    /**
     * An empty string means no provider is active.
     */
    private String provider = "";
    // Bumped on every stop so callbacks from an old listener are ignored.
    private long generation;
    private GeoRules.GeoTarget lastFix;
    private String statusText = "尚未开启定位";
    /**
     * Earliest time, on the GeoRules.now() scale, at which a failed registration may be retried; 0
     * means no wait.
     */
    private long retryAfter;

    static synchronized LocationTracker getInstance(Context context) {
        if (instance == null) instance = new LocationTracker(context.getApplicationContext());
        return instance;
    }

    private LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void addOwner(Object owner) {
        owners.add(owner);
        refreshUpdates();
    }

    boolean isBackgroundAllowed() {
        // Below API 29 there is no separate background permission, so fine location alone
        // suffices.
        return hasFineLocationPermission()
                && (Build.VERSION.SDK_INT < 29 || context.checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    GeoRules.GeoTarget getFreshFix() {
        refreshUpdates();
        // Returns null unless a fix exists and GeoTarget.isWithin accepts it at the current time.
        return hasFineLocationPermission() && lastFix != null && lastFix.isWithin(GeoRules.now())
                ? lastFix : null;
    }

    void refreshUpdates() {
        // With no owners, nothing is started and a running listener is left as is.
        if (owners.isEmpty()) return;
        if (!hasFineLocationPermission()) {
            stopUpdates();
            statusText = "请允许吉+精确位置权限，并在后台使用时选择始终允许";
            return;
        }
        String nextProvider = "";
        try {
            if (locationManager != null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    nextProvider = LocationManager.GPS_PROVIDER;
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    nextProvider = LocationManager.NETWORK_PROVIDER;
                }
            }
        } catch (Exception ignored) {
        }
        if (nextProvider.isEmpty()) {
            stopUpdates();
            statusText = "车机定位未开启或没有可用定位源";
            return;
        }
        // Keeps the current listener while the chosen provider is unchanged; a switch, such as GPS
        // turning on, re-registers.
        if (listener != null && nextProvider.equals(provider)) return;
        // The back-off check comes after the provider checks, so a missing provider or permission
        // still updates the status during the wait.
        if (GeoRules.now() < retryAfter) return;
        stopUpdates();
        provider = nextProvider;
        // Captured so this listener's callbacks can tell they were superseded once stopUpdates
        // increments generation.
        final long gen = generation;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (gen != generation || owners.isEmpty() || !hasFineLocationPermission()) return;
                handleLocation(location);
            }

            @Override
            public void onStatusChanged(String changedProvider, int status, Bundle extras) {
                if (gen != generation) return;
                if (status != LocationProvider.AVAILABLE) {
                    lastFix = null;
                    statusText = "定位暂不可用";
                }
            }

            @Override
            public void onProviderEnabled(String enabledProvider) {
            }

            @Override
            public void onProviderDisabled(String disabledProvider) {
                if (gen != generation) return;
                // Stops updates; the next refreshUpdates can pick the other provider if it is
                // enabled.
                stopUpdates();
                statusText = "定位源已关闭，等待恢复";
            }
        };
        try {
            // Minimum interval 10 s, minimum distance 0 m, delivered on the main looper.
            locationManager.requestLocationUpdates(provider, 10_000L, 0f, listener, Looper.getMainLooper());
            retryAfter = 0L;
            statusText = "等待定位，首次获取可能需要一段时间";
            // Seeds from the cached location so a recent last-known position can count
            // immediately.
            Location cached = locationManager.getLastKnownLocation(provider);
            if (cached != null) handleLocation(cached);
        } catch (Exception e) {
            stopUpdates();
            // Waits 10 s before retrying; for example, a failure at now = 50_000 sets retryAfter
            // to 60_000.
            retryAfter = GeoRules.now() + 10_000L;
            statusText = "系统未允许获取定位，请检查定位权限与系统定位开关";
        }
    }

    private void handleLocation(Location location) {
        if (location == null) return;
        // Nanoseconds to milliseconds, e.g. 12_345_678_900 ns gives 12_345 ms.
        long timeMs = location.getElapsedRealtimeNanos() / 1_000_000L;
        GeoRules.GeoTarget fix = new GeoRules.GeoTarget(
                location.getLatitude(),
                location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : Double.NaN,
                timeMs);
        // Drops duplicate or out-of-order fixes that are not newer than the current one.
        if (lastFix != null && fix.timeMs <= lastFix.timeMs) return;
        long now = GeoRules.now();
        // On rejection the fix is cleared and the status names the first failing check:
        // coordinates, time range, age over 30 s (45_000 ms old reports 45 seconds), missing or
        // non-positive accuracy, otherwise the reported radius.
        if (!fix.isWithin(now)) {
            lastFix = null;
            if (!GeoRules.isValidCoordinate(fix.latitude, fix.longitude)) {
                statusText = "系统返回的经纬度无效，等待新定位";
            } else if (timeMs < 0L || timeMs > now) {
                statusText = "系统定位时间异常，等待新定位";
            } else if (now - timeMs > 30_000L) {
                statusText = "定位已过期（" + ((now - timeMs) / 1000L) + " 秒前），等待新定位";
            } else if (!location.hasAccuracy() || !Double.isFinite(fix.radiusMeters) || fix.radiusMeters <= 0) {
                statusText = "系统未提供有效定位精度，等待新定位";
            } else {
                statusText = String.format(
                        Locale.ROOT, "定位精度不足（误差约 %.0f 米），等待更准确的位置", fix.radiusMeters);
            }
            return;
        }
        lastFix = fix;
        // An empty status marks a good fix; describeStatus substitutes its own text when no fresh
        // fix remains.
        statusText = "";
    }

    boolean hasFineLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    void requestFix(LocationCallback callback) {
        // A new object per request, so each request holds its own owner slot until it completes.
        Object owner = new Object();
        addOwner(owner);
        long start = GeoRules.now();
        long deadline = start + LOCATION_TIMEOUT_MS;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GeoRules.GeoTarget fix = getFreshFix();
                // Polls every 250 ms until a fix arrives, fine permission is lost, or the 15 s
                // deadline passes.
                if (fix == null && hasFineLocationPermission() && GeoRules.now() < deadline) {
                    mainHandler.postDelayed(this, 250L);
                    return;
                }
                String error = fix == null ? describeStatus()
                        + "（定位源：" + (provider.isEmpty() ? "无" : provider)
                        + "；后台位置权限：" + (isBackgroundAllowed() ? "已允许" : "未允许")
                        + "；等待 " + ((GeoRules.now() - start) / 1000L) + " 秒）" : null;
                // Removed before the callback; if it was the last owner, updates stop, but the
                // captured fix is still delivered.
                removeOwner(owner);
                callback.onLocationResult(fix, error);
            }
        });
    }

    void removeOwner(Object owner) {
        owners.remove(owner);
        // Also stops when removing an owner that was never added, if the set is empty.
        if (owners.isEmpty()) {
            stopUpdates();
            statusText = "未启用位置规则，定位已停止";
        }
    }

    String describeStatus() {
        GeoRules.GeoTarget fix = getFreshFix();
        if (fix == null) return statusText.isEmpty() ? "定位已过期，等待新定位" : statusText;
        // Whole seconds, truncated: 12_900 ms gives 12.
        long age = (GeoRules.now() - fix.timeMs) / 1000L;
        return String.format(
                Locale.ROOT,
                "纬度 %.6f · 经度 %.6f\n精度约 %.0f 米 · %d 秒前更新 · %s",
                fix.latitude,
                fix.longitude,
                fix.radiusMeters,
                age,
                provider);
    }

    private void stopUpdates() {
        // Incremented first so any already-queued callback from the old listener is ignored.
        generation++;
        if (listener != null && locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }
        listener = null;
        provider = "";
        // A restart never serves a fix from an earlier listener.
        lastFix = null;
    }
}
