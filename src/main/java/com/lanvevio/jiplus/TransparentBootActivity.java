package com.lanvevio.jiplus;

import android.app.Activity;
import android.os.Bundle;

public class TransparentBootActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acts only when launched with this action while the guard is active.
        if ("com.lanvevio.jiplus.STARTUP_RECOVERY".equals(getIntent().getAction())
                && AdbPrefs.isActive(this)) {
            EventRecorder.onRequest(this, "startup_guard");
            WakeRetry.schedule(this, "startup_guard");
        }
        finish();
        // Finishes with no animation on every launch, so nothing shows.
        overridePendingTransition(0, 0);
    }
}
