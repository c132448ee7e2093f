/*
 * Declares a static dispatch method that takes a bridge, a firmware entry and a JSON result, and
 * whose body is empty.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

public final class CommandDispatcher {

    /** Intentionally does nothing. */
    public static void dispatch(
            EvaUpgrader.EvaBridge bridge,
            EvaFirmwareUtils.FirmwareEntry fw,
            JSONObject result) {
    }
}
