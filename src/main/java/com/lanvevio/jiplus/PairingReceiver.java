/*
 * Handles Bluetooth pairing requests for the device stored as current in DeviceRepository, and
 * leaves every other device to the normal system flow.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * PIN 配对请求接收器：对当前目标设备自动填入固定 PIN 并确认配对。
 */
public class PairingReceiver extends BroadcastReceiver {

    // 固定配对 PIN（"000000" 的字节表示）
    private static final byte[] PIN = {'0','0','0','0','0','0'};

    @Override
    public void onReceive(Context ctx, Intent i) {
        if (i == null) return;
        if (!"android.bluetooth.device.action.PAIRING_REQUEST".equals(i.getAction())) return;

        BluetoothDevice dev = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        DeviceRepository st = new DeviceRepository(ctx);

        // 只处理当前目标设备的配对请求，其他设备放行由系统处理
        String mac = dev != null && dev.getAddress() != null ? dev.getAddress().toUpperCase() : "";
        // The broadcast address is uppercased before the comparison, and a missing device gives an
        // empty string.
        if (!st.hasCurrentDevice() || !mac.equals(st.getCurrentMac())) {
            Log.i("StartXKnob", "忽略非目标配对请求 " + mac);
            return;
        }

        // If aborting, setting the PIN or confirming throws, the exception is only logged and the
        // receiver returns.
        try {
            // 阻止后续接收器继续处理
            abortBroadcast();
            // 填入 PIN
            dev.setPin(PIN);
            dev.setPairingConfirmation(true);
            Log.i("StartXKnob", "已自动确认 PIN 000000 " + mac);
        } catch (Exception e) {
            Log.w("StartXKnob", "PIN 处理失败 " + e);
        }
    }
}
