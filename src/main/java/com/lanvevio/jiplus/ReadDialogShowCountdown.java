/*
 * Counts down on the dialog's button text and, when the time is up, enables the button, sets its
 * final text and applies the button theme.
 */
package com.lanvevio.jiplus;

import android.os.CountDownTimer;

    class ReadDialogShowCountdown extends CountDownTimer {
        final ReadDialogShow show;

        ReadDialogShowCountdown(ReadDialogShow show, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.show = show;
        }

        @Override
        public void onFinish() {
            show.button.setEnabled(true);
            show.button.setText("我知道了并继续");
            ThemeColors.applyButtonTheme(show.activity, show.button);
        }

        @Override
        public void onTick(long remaining) {
            // Rounds up to whole seconds. For example, 4987 ms gives (4987+999)/1000 = 5, and 1 ms
            // gives 1, so "0" is never shown before onFinish.
            show.button.setText("请阅读 " + ((remaining + 999L) / 1000L) + " 秒");
        }
    }
