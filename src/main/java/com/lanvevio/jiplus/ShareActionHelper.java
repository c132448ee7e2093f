/*
 * Static dispatch hook taking session callbacks and an action; its body is empty.
 */
package com.lanvevio.jiplus;

public final class ShareActionHelper {
    public static void dispatch(
            VoiceSessionController.SessionCallbacks callbacks, String action) {
    }
}
