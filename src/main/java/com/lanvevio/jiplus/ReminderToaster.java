package com.lanvevio.jiplus;

import android.widget.Toast;

final class ReminderToaster {
    static void showReminder(MainActivity activity, DeviceRepository deviceRepository) {
        String message = ReminderOverlay.showPreview(activity, -1, -1);
        // A toast appears only when the preview returns anything other than its success text.
        if (!"提醒已显示".equals(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
