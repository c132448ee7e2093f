/*
 * start registers three change sources, all funnelled into one coalesced refresh on the given
 * handler: display events for the default display, a brightness settings observer and a
 * SystemProperties change callback found by reflection. Each refresh reads the sys.csd.onoff
 * property and the default display state, and parseOverride maps them to a rest mode. That mode is
 * passed to setRestState only when it is known. stop sets the paused flag and unregisters
 * everything, so refreshes that are still queued do nothing.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;

import java.lang.reflect.Method;

/**
 * Follows the default display's state, screen brightness changes and the
 * sys.csd.onoff property, and reports the resulting screen state.
 */
final class ScreenFollowController implements DisplayManager.DisplayListener {
    private final Context context;
    private final Handler handler;
    private final EvaManager settings;
    private DisplayManager displayManager;
    private ContentObserver brightnessObserver;
    private Method removeCallbackMethod;
    /**
     * Set while a refreshCallback post is queued, so a burst of changes produces one refresh.
     */
    private boolean refreshPending;
    private boolean paused;
    /**
     * Keeping these Runnables in final fields means the same instances reach the add and remove
     * calls and handler.removeCallbacks; a fresh method reference at each call might not be
     * recognised.
     */
    private final Runnable sysPropCallback = this::onSysPropertyChanged;
    private final Runnable refreshCallback = this::runRefresh;

    ScreenFollowController(Context context, Handler handler, EvaManager settings) {
        this.context = context;
        this.handler = handler;
        this.settings = settings;
    }

    void start() {
        // The option defaults to true; when it is off, nothing is registered and no initial apply
        // happens.
        if (!settings.currentSettings().getOption("followScreen", true)) return;
        paused = false;
        refreshPending = false;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) displayManager.registerDisplayListener(this, handler);
        brightnessObserver = new ContentObserver(handler) {
            @Override public void onChange(boolean selfChange) { requestRefresh(); }
        };
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                false, brightnessObserver);
        // SystemProperties is reached by reflection; if any lookup or the add call fails,
        // removeCallbackMethod is nulled and stop skips the removal.
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method addCallback = sp.getDeclaredMethod("addChangeCallback", Runnable.class);
            removeCallbackMethod = sp.getDeclaredMethod("removeChangeCallback", Runnable.class);
            addCallback.invoke(null, sysPropCallback);
        } catch (Exception ignored) { removeCallbackMethod = null; }
        // Applies the current state once at start instead of waiting for the first change.
        applyFollowScreen();
    }

    void stop() {
        paused = true;
        // Drops a queued refresh; a scheduleRefresh that is already posted still sees paused and
        // returns.
        handler.removeCallbacks(refreshCallback);
        if (displayManager != null) displayManager.unregisterDisplayListener(this);
        if (brightnessObserver != null)
            context.getContentResolver().unregisterContentObserver(brightnessObserver);
        if (removeCallbackMethod != null) {
            try { removeCallbackMethod.invoke(null, sysPropCallback); }
            catch (Exception ignored) {}
        }
        brightnessObserver = null;
        displayManager = null;
    }

    @Override public void onDisplayAdded(int displayId) { onDisplayChanged(displayId); }
    @Override public void onDisplayRemoved(int displayId) { onDisplayChanged(displayId); }
    @Override public void onDisplayChanged(int displayId) {
        if (displayId == Display.DEFAULT_DISPLAY) requestRefresh();
    }

    private void requestRefresh() {
        // Posting first means refreshPending is read and written only on the handler's thread,
        // whatever thread the display listener, observer or property callback fired on.
        handler.post(this::scheduleRefresh);
    }

    private void onSysPropertyChanged() {
        requestRefresh();
    }

    private void scheduleRefresh() {
        // Three changes in quick succession give one refresh: the first sets the flag and posts,
        // and the next two return here until runRefresh clears it.
        if (paused || refreshPending) return;
        refreshPending = true;
        handler.post(refreshCallback);
    }

    private void runRefresh() {
        // The flag is cleared before applying, so a change that arrives during the apply schedules
        // a new refresh.
        refreshPending = false;
        if (!paused) applyFollowScreen();
    }

    private void applyFollowScreen() {
        if (!settings.isAvailable()) return;
        // Stays "" if the property read fails, and "" matches neither on nor off, so the display
        // state decides.
        String current = "";
        try {
            current = (String) Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", String.class)
                    .invoke(null, "sys.csd.onoff");
        } catch (Exception ignored) {}
        int displayState = Display.STATE_UNKNOWN;
        if (displayManager != null) {
            Display defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            displayState = defaultDisplay != null ? defaultDisplay.getState() : Display.STATE_UNKNOWN;
        }
        Boolean desiredMode = parseOverride(current, displayState);
        // A null mode leaves the previous rest state as it was.
        if (desiredMode != null) settings.setRestState(false, desiredMode);
    }

    static Boolean parseOverride(String override, int displayState) {
        // The property takes precedence over the display state and is matched case-insensitively:
        // "OFF" gives TRUE, meaning rest, even while the display reports STATE_ON.
        if ("off".equalsIgnoreCase(override)) return Boolean.TRUE;
        if ("on".equalsIgnoreCase(override)) return Boolean.FALSE;
        // Unknown states are left untouched instead of being guessed.
        switch (displayState) {
            case Display.STATE_ON:
            case Display.STATE_VR:
                return Boolean.FALSE;
            case Display.STATE_OFF:
            case Display.STATE_DOZE:
            case Display.STATE_DOZE_SUSPEND:
                return Boolean.TRUE;
            default:
                return null;   // STATE_UNKNOWN means "query failed", not the OFF state.
        }
    }
}
