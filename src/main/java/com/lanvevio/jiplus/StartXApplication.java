package com.lanvevio.jiplus;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public final class StartXApplication extends Application {

    private static final String KEEP_ALIVE_TAG = "StartXKeepAlive";

    public static final String CRASH_LOG_FILE = "last_crash.txt";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the crash handler below is not yet installed.
        UpgradeBackupManager.runStartupBackup(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        // Writes the crashing thread and stack trace to a file, then chains to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // Opened without append, so only the most recent crash is kept.
                    PrintWriter writer = new PrintWriter(
                        new FileOutputStream(
                            new File(getFilesDir(), CRASH_LOG_FILE),
                            false
                        )
                    );
                    writer.println("thread=" + (thread == null ? "?" : thread.getName()));
                    if (throwable != null) throwable.printStackTrace(writer);
                    writer.close();
                } catch (Throwable ignored) {
                }
                // Chains so the earlier handler's behaviour, such as ending the process, still
                // runs.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });

        CrashReportSetup.cancelKeepAlive(this);
        KeepAliveReceiver.register(this);
        UsageTracker.getInstance(this);
    }
}
