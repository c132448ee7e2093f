/*
 * Turns system and vendor broadcasts into wake notifications without doing long work itself.
 * register builds one filter and attaches one receiver to the application context. The filter
 * holds WAKE_ACTIONS without MEDIA_MOUNTED, ExtraWakeActions.ACTIONS, and screen-off and
 * power-disconnected. onReceive sends each action down one path: boot completion is recorded and
 * then forwarded, screen-off and power-disconnect reset WakeRetry and store a timestamp, alarm
 * keep-alives go to CrashReportSetup, and remaining recognised actions reach
 * EventRecorder.onWakeWithFlag.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * KeepAliveReceiver 负责把系统广播转换为一次唤醒，不承担长期任务。
 */
public class KeepAliveReceiver extends BroadcastReceiver {

    public static final String ACTION_KEEP_ALIVE = "com.lanvevio.jiplus.ACTION_KEEP_ALIVE";

    /**
     * 常见车机启动和唤醒信号，不包含 TIME_TICK。
     */
    private static final String[] WAKE_ACTIONS = {
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_MEDIA_MOUNTED,
            android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED,
            BluetoothAdapter.ACTION_STATE_CHANGED,
            BluetoothDevice.ACTION_ACL_CONNECTED,
            ACTION_KEEP_ALIVE
    };

    /**
     * Linear scan; a null action returns false because every array entry is non-null and
     * equals(null) is false.
     */
    static boolean isWakeAction(String action) {
        for (String a : WAKE_ACTIONS) {
            if (a.equals(action)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // 动态注册生命周期
    // ------------------------------------------------------------------

    private static KeepAliveReceiver instance;

    /** 返回当前是否已注册唤醒广播接收器。 */
    public static boolean isRegistered() {
        // instance is set only after a successful registerReceiver, so a failed attempt reports
        // false and a later register call can retry.
        return instance != null;
    }

    /**
     * 动态注册唤醒广播接收器，只注册一次。
     * 注册失败时只记录警告而不抛出。
     */
    public static synchronized void register(Context context) {
        // synchronized together with this check keeps concurrent callers from registering two
        // receivers.
        if (instance != null || context == null) return;
        try {
            IntentFilter filter = new IntentFilter();
            for (String action : WAKE_ACTIONS) {
                // MEDIA_MOUNTED 不参与动态注册。
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) continue;
                filter.addAction(action);
            }
            // Vendor actions share the same filter so they reach onReceive, where isExtra
            // separates them.
            for (String action : ExtraWakeActions.ACTIONS) {
                filter.addAction(action);
            }
            // SCREEN_OFF / POWER_DISCONNECTED 用于重置重试计数，不触发唤醒。
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            KeepAliveReceiver receiver = new KeepAliveReceiver();
            // Registering on the application context ties the receiver to the process rather than
            // to the caller's component; nothing here unregisters it.
            context.getApplicationContext().registerReceiver(receiver, filter);
            // Assigned only after registerReceiver returns, so an exception leaves instance null.
            instance = receiver;
            Log.i("StartXKeepAlive", "Wake signals registered; TIME_TICK disabled");
        } catch (Throwable t) {
            Log.w("StartXKeepAlive", "Wake receiver registration failed", t);
        }
    }

    // ------------------------------------------------------------------
    // 广播分发
    // ------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        // Boot completion is recorded before onWake and returns early so it is not dispatched a
        // second time through onWakeWithFlag.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            BootAutomationState.recordBootIfNew(context, action);
            EventRecorder.onWake(context, action);
            return;
        }

        // 屏幕熄灭/断电时重置重试计数，并记录熄屏时间。
        if (Intent.ACTION_SCREEN_OFF.equals(action)
                || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            // The retry counter is reset before the timestamp write, so a failing repository
            // cannot skip the reset.
            WakeRetry.reset();
            try {
                new DeviceRepository(context).setLastScreenOffAt(System.currentTimeMillis());
            } catch (Throwable ignored) {
                // 记录信息永远不能阻止唤醒调度。
            }
            return;
        }

        // 由闹钟发出的保活广播走专用逻辑。
        if (ACTION_KEEP_ALIVE.equals(action)
                && intent.getBooleanExtra("fromAlarm", false)) {
            // Only keep-alives carrying fromAlarm=true stop here; a plain ACTION_KEEP_ALIVE falls
            // through and counts as a wake because it is in WAKE_ACTIONS.
            CrashReportSetup.cancelKeepAlive(context);
            return;
        }

        // 车机私有广播单独判断。
        boolean isExtra = ExtraWakeActions.isWakeAction(action);
        // An action listed in both sets is reported as extra, since isExtra is checked first.
        if (!isExtra && !isWakeAction(action)) return;

        EventRecorder.onWakeWithFlag(context, action, isExtra);
    }
}
