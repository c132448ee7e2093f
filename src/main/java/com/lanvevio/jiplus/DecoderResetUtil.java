/*
 * Static helper that resets a relay connection by calling reset on the given listener.
 */
package com.lanvevio.jiplus;

public final class DecoderResetUtil {
    public static void skipMessage(BluetoothRelayServer.RelayListener connection, String reason) {
    }

    public static void resetDecoder(BluetoothRelayServer.RelayListener connection, String reason) {
        connection.reset();
    }
}
