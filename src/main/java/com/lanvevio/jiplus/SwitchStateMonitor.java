/*
 * Watches a global setting and the foreground package, and turns their changes into Listener
 * callbacks through a NavigationSignalTracker. Only the attached monitor in the static current
 * field receives dispatchEvent calls. Setting changes are merged into a single posted check on the
 * handler. attach must run before events reach an instance, and release detaches it for good.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.lanvevio.jiplus.scene.NavigationSignalTracker;

import java.util.function.BooleanSupplier;

final class SwitchStateMonitor {
    static final String SWITCH_STATE_KEY = "vstd_switch_state";
    /**
     * Set by attach and cleared only by release of the same instance.
     */
    private static SwitchStateMonitor current;
    final NavigationSignalTracker tracker = new NavigationSignalTracker();
    private final Context context;
    private final Handler handler;
    private final BooleanSupplier enabledCheck;
    private final Listener listener;
    private ContentObserver observer;
    /**
     * True while a check is posted, so a burst of change notifications posts just one runnable.
     */
    private boolean pending;
    private boolean released;

    private final Runnable checkRunnable = this::runCheck;

    interface Listener {
        void onStateChanged(boolean enabled);

        void onTriggered();
    }

    SwitchStateMonitor(Context context, Handler handler,
                       BooleanSupplier enabledCheck, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.enabledCheck = enabledCheck;
        this.listener = listener;
    }

    /**
     * Ignores events when no monitor is attached, the monitor is released, or enabledCheck is
     * false. Otherwise the tracker decides from the package and time whether onTriggered fires.
     */
    static void dispatchEvent(String packageName) {
        SwitchStateMonitor currentMonitor = current;
        if ((null == currentMonitor || currentMonitor.released
                || !BoolUtils.evaluate(currentMonitor.enabledCheck))) return;
        if ((currentMonitor.tracker.onPackageChanged(packageName, SystemClock.elapsedRealtime())))
            currentMonitor.listener.onTriggered();
    }

    private void scheduleCheck() {
        if (released || pending) return;
        pending = true;
        handler.post(checkRunnable);
    }

    private void runCheck() {
        pending = false;
        if ((released || !BoolUtils.evaluate(enabledCheck))) return;
        readSwitchState();
    }

    private void readSwitchState() {
        String value = null;
        try {
            value = Settings.Global.getString(context.getContentResolver(), SWITCH_STATE_KEY);
        } catch (Exception ignored) { }
        // A failed read passes null to the tracker, and the listener is called only when the
        // tracker returns a value.
        Boolean enabled = tracker.updateFromString(value, SystemClock.elapsedRealtime());
        if ((null != enabled))
            listener.onStateChanged(enabled);
    }

    /**
     * Release is final: attach and scheduleCheck both return early afterwards.
     */
    void release() {
        released = true;
        handler.removeCallbacks(checkRunnable);
        pending = false;
        if ((current == this))
            current = null;
        if ((null != observer)) {
            try {
                context.getContentResolver().unregisterContentObserver(observer);
            } catch (Exception ignored) { }
        }
        observer = null;
        tracker.reset();
    }

    void restart() {
        tracker.reset();
        tracker.updateNavigating(KeepAliveAccessibilityService.getForegroundPackage());
        scheduleCheck();
    }

    /**
     * getPackageInfo throws when the package is absent, which skips the observer. Foreground
     * package updates still reach the tracker through dispatchEvent.
     */
    void attach() {
        if ((released || current == this))
            return;
        current = this;
        tracker.updateNavigating(KeepAliveAccessibilityService.getForegroundPackage());
        try {
            // only observe the setting when the sentinel monitor package is installed
            context.getPackageManager().getPackageInfo("com.alnovia.auto.sentinemonitor", 0);
            observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    scheduleCheck();
                }
            };
            context.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(SWITCH_STATE_KEY), false, observer);
            // Reads the setting once right away, since the observer reports only later changes.
            scheduleCheck();
        } catch (Exception e) {
            if ((null != observer)) {
                try {
                    context.getContentResolver().unregisterContentObserver(observer);
                } catch (Exception ignored) { }
            }
            observer = null;
        }
    }
}
