/*
 * Accessibility service that tracks the foreground application Activity and exposes it through
 * static methods. onAccessibilityEvent accepts only window-state changes whose class resolves to a
 * real Activity. It notifies CompanionOverlay and SwitchStateMonitor, then updates the last
 * package, the event time and a change counter. The static methods work through the shared
 * instance and connected fields and return empty or false results when no service is connected.
 * resetState, called on unbind and destroy, clears everything for the current instance only.
 */
package com.lanvevio.jiplus;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

/** 记录前台 Activity 和切换事件。 */
public class KeepAliveAccessibilityService extends AccessibilityService {
    /**
     * The live service used by every static method. It is set in onCreate and onServiceConnected
     * and cleared only by resetState on that same instance.
     */
    private static volatile KeepAliveAccessibilityService instance;
    private static volatile boolean connected;
    /**
     * Raised for each new window key and on each reset, so readers can tell that the foreground
     * changed.
     */
    private static long activityChangeCount;
    private String lastPackage;
    private long lastEventTime;
    /**
     * Starts empty so that the first real Activity event is counted.
     */
    private String lastWindowKey = "";
    private long serviceStartTime;

    @Override public void onCreate() { super.onCreate(); instance = this; serviceStartTime = SystemClock.elapsedRealtime(); Log.i("StartXKeepAlive", "Accessibility created (no wake lock or heartbeat)"); }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this; connected = true;
        Log.i("StartXKeepAlive", "Accessibility connected");
        // Events and wake retries are sent only when AdbPrefs.isActive is true.
        if (AdbPrefs.isActive(this)) {
            EventRecorder.onRequest(this, "accessibility_connected");
            WakeRetry.schedule(this, "accessibility_connected");
        }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        String activityName = event.getClassName() == null ? "" : event.getClassName().toString();
        try {
            // 只有真实存在的 Activity 才算前台切换
            getPackageManager().getActivityInfo(new ComponentName(packageName, activityName), 0);
            CompanionOverlay.onForegroundPackageChanged(this, packageName, event.isFullScreen());
            SwitchStateMonitor.dispatchEvent(packageName);
            // Because the key includes the window id, reopening the same Activity in a new window
            // counts as a change, while repeated events for one window do not.
            String windowKey = packageName + "/" + activityName + ":" + event.getWindowId();
            if (!windowKey.equals(lastWindowKey)) {
                lastWindowKey = windowKey;
                activityChangeCount++;
            }
            lastPackage = packageName; lastEventTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            // Events that are not Activities from other packages clear the cached result. Those
            // from this app are ignored, so its own windows don't erase it.
            if (!packageName.equals(getPackageName())) { lastPackage = null; lastEventTime = 0; }
        }
    }

    @Override public void onInterrupt() { lastPackage = null; lastEventTime = 0; }
    @Override public boolean onUnbind(Intent intent) { resetState(); Log.i("StartXKeepAlive", "Accessibility unbound"); return super.onUnbind(intent); }
    /**
     * The system is not asked to restart the service for start commands.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }
    @Override public void onDestroy() { resetState(); Log.i("StartXKeepAlive", "Accessibility destroyed"); super.onDestroy(); }

    private void resetState() {
        // Stops an old instance that is destroyed late from clearing a newer instance that has
        // taken over.
        if (instance != this) return;
        connected = false;
        // A null package tells SwitchStateMonitor that no foreground app is known.
        SwitchStateMonitor.dispatchEvent(null);
        activityChangeCount++;
        instance = null; lastPackage = null; lastEventTime = 0;
        KnobService.postLaterRefresh();
    }

    /**
     * Tries sources in this order: the active application window, then the focused one, then the
     * top-layer window not owned by this app, then the active window's root, then an event cached
     * within 3 seconds. It returns null if none applies.
     */
    public static String getForegroundPackage() {
        KeepAliveAccessibilityService service = instance;
        if (!connected || service == null) return null;
        try {
            List<AccessibilityWindowInfo> windows = service.getWindows();
            try {
                String active = null, focused = null, topmost = null;
                int topmostLayer = Integer.MIN_VALUE;
                for (AccessibilityWindowInfo window : windows) {
                    if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                    String packageName = getPackageNameOf(window.getRoot());
                    if (packageName == null) continue;
                    if (window.isActive()) active = packageName;
                    if (window.isFocused()) focused = packageName;
                    // This app's own windows are left out of the top-layer choice. With >=, a
                    // later window on the same layer wins.
                    if (!packageName.equals(service.getPackageName()) && window.getLayer() >= topmostLayer) {
                        topmostLayer = window.getLayer(); topmost = packageName;
                    }
                }
                if (active != null) return active;
                if (focused != null) return focused;
                if (topmost != null) return topmost;
            } finally {
                // Window infos are recycled in finally, even after an early return.
                for (AccessibilityWindowInfo window : windows) window.recycle();
            }
        } catch (Exception ignored) {}
        try {
            String rootPackage = getPackageNameOf(service.getRootInActiveWindow());
            if (rootPackage != null) return rootPackage;
        } catch (Exception ignored) {}
        // 最近 3 秒内的事件结果作为兜底
        long age = SystemClock.elapsedRealtime() - service.lastEventTime;
        return age >= 0 && age <= 3000 ? service.lastPackage : null;
    }

    /**
     * Whole minutes since onCreate: 150000 ms gives 2.
     */
    public static long getUptimeMinutes() { KeepAliveAccessibilityService s = instance; return s == null ? 0 : (SystemClock.elapsedRealtime() - s.serviceStartTime) / 60000; }
    public static boolean isConnected() { return connected && instance != null; }
    static long getActivityChangeCount() { return activityChangeCount; }

    /**
     * Always recycles the node, so callers must not use it afterward. An empty name counts as
     * null.
     */
    private static String getPackageNameOf(AccessibilityNodeInfo node) {
        if (node == null) return null;
        try { CharSequence name = node.getPackageName(); return name == null || name.length() == 0 ? null : name.toString(); }
        finally { node.recycle(); }
    }

    /**
     * Returns the root nodes of windows from one fixed package. The caller owns them and must
     * recycle them, while every other root is recycled here.
     */
    static List<AccessibilityNodeInfo> collectKtvRoots() {
        ArrayList<AccessibilityNodeInfo> roots = new ArrayList<>();
        KeepAliveAccessibilityService service = instance;
        if (!connected || service == null) return roots;
        try {
            List<AccessibilityWindowInfo> windows = service.getWindows();
            boolean obscured = false;
            try {
                for (AccessibilityWindowInfo window : windows) {
                    AccessibilityNodeInfo root = window.getRoot();
                    if (root == null) continue;
                    String pkg = root.getPackageName() == null ? "" : root.getPackageName().toString();
                    // Any active application window from another package, other than this app,
                    // counts as covering the target.
                    if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION
                            && window.isActive()
                            && !pkg.equals("com.geely.gpt.ktv")
                            && !pkg.equals(service.getPackageName())) {
                        obscured = true;
                    }
                    if (pkg.equals("com.geely.gpt.ktv")) roots.add(root);
                    else root.recycle();
                }
                // 有其他应用窗口处于活动状态时不返回任何节点
                if (obscured) {
                    for (AccessibilityNodeInfo root : roots) {
                        root.recycle();
                    }
                    roots.clear();
                }
            } catch (Exception ignored) {
                // On an error, partly collected roots are released so that none leak.
                for (AccessibilityNodeInfo root : roots) {
                    root.recycle();
                }
                roots.clear();
            } finally {
                for (AccessibilityWindowInfo window : windows) window.recycle();
            }
        } catch (Exception ignored) {}
        return roots;
    }

    static boolean performHome() {
        KeepAliveAccessibilityService service = instance;
        try {
            if (!connected || service == null) return false;
            boolean result = service.performGlobalAction(GLOBAL_ACTION_HOME);
            // The cache is cleared after Home so that the old app is not reported through the
            // fallback.
            if (result) { service.lastPackage = null; service.lastEventTime = 0; }
            return result;
        } catch (Exception e) { return false; }
    }
}
