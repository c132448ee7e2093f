package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Watches the AIKTV page while the no-mic karaoke switch is turned on. The system may fold the page
 * right after the switch flips; the page is then brought back once so the A8 setup can continue.
 * A change to another app ends the check.
 *
 * <p>checkPage/evaluate answer 0 when the caller may go on, 1 while a re-opened page is still
 * settling, 2 when the page folded after the switch and was re-opened, and 3 when the user switched
 * to another app.
 */
final class KtvCheckController {
    /** How long after the switch flips a folded page counts as the system's fold. */
    private static final long FOLD_WINDOW_MS = 6000L;
    /** How long a re-opened page may take to show again. */
    private static final long SETTLE_MS = 2500L;

    private final Context context;
    private long toggledAt;
    private long reopenedAt;
    private boolean reopened;
    private boolean stopped;

    KtvCheckController(Context context) {
        this.context = context;
    }

    int checkPage(boolean present) {
        if (stopped) return 3;
        long now = SystemClock.uptimeMillis();
        if (present) {
            reopenedAt = 0L;
            return 0;
        }
        // Waiting for the re-opened page to show.
        if (reopenedAt != 0L) {
            if (now - reopenedAt < SETTLE_MS) return 1;
            reopenedAt = 0L;
            return isKtvForeground() ? 0 : 3;
        }
        String foreground = KeepAliveAccessibilityService.getForegroundPackage();
        boolean otherApp = foreground != null && !foreground.isEmpty()
                && !AiktvA8Helper.packageName.equals(foreground)
                && !"com.android.systemui".equals(foreground);
        if (toggledAt != 0L && !reopened && now - toggledAt <= FOLD_WINDOW_MS) {
            // The page folded right after the switch: bring it back once.
            reopened = true;
            Intent intent = AiktvA8Helper.getLaunchIntent(context);
            if (intent == null) return 3;
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException e) {
                return 3;
            }
            reopenedAt = now;
            return 2;
        }
        return otherApp ? 3 : 0;
    }

    int evaluate(boolean open) {
        return checkPage(open);
    }

    /** The switch was just turned on; a fold in the next seconds is the system's. */
    void markToggled() {
        toggledAt = SystemClock.uptimeMillis();
        reopened = false;
    }

    void begin() {
        markToggled();
    }

    void stop() {
        stopped = true;
        reopenedAt = 0L;
    }

    void close() {
        stop();
    }

    private static boolean isKtvForeground() {
        return AiktvA8Helper.packageName.equals(KeepAliveAccessibilityService.getForegroundPackage());
    }
}
