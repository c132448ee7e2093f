/*
 * Validates and dispatches actions written as PREFIX followed by either a fixed action name or
 * scene/ plus a scene name. isAvailable checks the name and whether the scene exists;
 * checkAvailability adds licence and connection checks and returns an error message or an empty
 * string. runAction sends scene and dance actions through the automatic-run paths that watch an
 * active flag, routes stop through stopAndRestore, and passes the rest to performAction.
 * performAction moves itself onto the main thread before mapping each name to one manager call.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Checks and runs "eva:" actions. */
final class ReadyChecker {
    static final String PREFIX = "eva:";

    private static final Set<String> SUPPORTED_ACTIONS = new HashSet<>(
            Arrays.asList("left", "center", "right", "nod", "look_up",
                    "look_down", "dance", "stop", "screen_on", "screen_off",
                    "clear", "brighter", "dimmer"));

    private ReadyChecker() {
    }

    static boolean isEvaAction(String action) {
        return action != null && action.startsWith(PREFIX);
    }

    /**
     * A scene action is available only while the scene manager finds a scene by the text after
     * scene/; for example, scene/wave after the prefix looks up wave. Null input returns false.
     */
    static boolean isAvailable(Context context, String action) {
        if (!isEvaAction(action)) return false;
        String value = action.substring(PREFIX.length());
        return SUPPORTED_ACTIONS.contains(value) ||
                value.startsWith("scene/") && EvaSceneManager
                        .getInstance(context).findScene(value.substring(6)) != null;
    }

    /**
     * Checks run in order and the first failing message is returned, so an unavailable action
     * reports that even when unlicensed. An empty result means ready.
     */
    static String checkAvailability(Context context, String action) {
        if (!isAvailable(context, action)) return "EVA 动作已失效，请重新添加";
        if (!LicenseManager.isLicensed(context)) return "请先完成吉+授权";
        EvaManager status = EvaManager.getInstance(context);
        return status.isConnected() ? "" : "请先连接 EVA";
    }

    /**
     * Scene and dance return the Runnable from the auto-action path; every other path returns a
     * no-op. When a check fails or the supplier reports inactive, the callback receives the error,
     * or a stopped message if the checks passed.
     */
    static Runnable runAction(Context context, String action,
                              BooleanSupplier activeSupplier,
                              EvaWebSocketClient.ResponseCallback callback) {
        String error = checkAvailability(context, action);
        if (!error.isEmpty() || !BoolUtils.evaluate(activeSupplier)) {
            callback.onResult(null, error.isEmpty() ? "自动执行已停止" : error);
            return () -> {
            };
        }
        String value = action.substring(PREFIX.length());
        if (value.startsWith("scene/")) {
            return EvaManager.getInstance(context).runAutoAction(
                    value.substring(6), activeSupplier, callback);
        }
        if (value.equals("dance")) {
            EvaManager status = EvaManager.getInstance(context);
            return status.runAutoAction("MUSIC_DANCE_PLAYING", activeSupplier,
                    (body, dispatchError) -> {
                        if (dispatchError.isEmpty() &&
                                BoolUtils.evaluate(activeSupplier)) {
                            status.startMotionLoop();
                        }
                        callback.onResult(body, dispatchError);
                    });
        }
        if (value.equals("stop")) {
            EvaManager.getInstance(context).stopAndRestore(callback, activeSupplier);
            return () -> {
            };
        }
        // Remaining actions run once through performAction, which repeats the availability check.
        performAction(context, action, callback);
        return () -> {
        };
    }

    static void performAction(Context context, String action,
                              EvaWebSocketClient.ResponseCallback callback) {
        // Off the main thread, the method reposts itself to the main looper and returns, so the
        // callback may run later on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() ->
                    performAction(context, action, callback));
            return;
        }
        String error = checkAvailability(context, action);
        if (!error.isEmpty()) {
            callback.onResult(null, error);
            return;
        }
        EvaManager status = EvaManager.getInstance(context);
        String value = action.substring(PREFIX.length());
        if (value.startsWith("scene/")) {
            status.playAction(value.substring(6), true, callback);
            return;
        }
        // Angles and pitches are fixed: left 60, center 90, right 120, look up 14, look down 4.
        // Brightness moves by 10 from the current value, with no clamping here.
        switch (value) {
            case "left": status.setAngle(60, callback); return;
            case "center": status.setAngle(90, callback); return;
            case "right": status.setAngle(120, callback); return;
            case "nod": status.nod(callback); return;
            case "look_up": status.setPitch(14, false, callback); return;
            case "look_down": status.setPitch(4, false, callback); return;
            case "dance": status.toggleMusicDemo(true, callback); return;
            case "stop": status.requestStop(callback); return;
            case "screen_on": status.setDisplayPower(true, callback); return;
            case "screen_off": status.setDisplayPower(false, callback); return;
            case "clear": status.clearScreen(callback); return;
            case "brighter":
                status.setBrightness(status.getBrightness() + 10, callback);
                return;
            case "dimmer":
                status.setBrightness(status.getBrightness() - 10, callback);
                return;
            // Not reached for names in SUPPORTED_ACTIONS, since each of the 13 names has a case
            // and scene actions return earlier.
            default: callback.onResult(null, "EVA 动作不支持"); return;
        }
    }
}
