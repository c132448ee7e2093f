/*
 * Content provider that exists only for its creation hook and serves no data. onCreate posts the
 * EventRecorder call to the main looper and returns false in every case. Any Throwable while
 * posting is logged instead of thrown.
 */
package com.lanvevio.jiplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** 进程启动时延迟 1 秒记录一次 "provider" 事件；不提供任何数据。 */
public class KeepAliveProvider extends ContentProvider {
    private static final String LOG_TAG = "StartXKeepAlive";

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Without a context there is nothing to pass to EventRecorder, so nothing is posted.
        if (context == null) return false;
        try {
            Log.i(LOG_TAG, "KeepAliveProvider onCreate");
            // The context is captured in a final local so the delayed lambda does not call
            // getContext again later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> EventRecorder.onRequest(context, "provider"), 1000);
        } catch (Throwable t) { Log.w(LOG_TAG, "Provider init failed: " + t.getMessage()); }
        return false;
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] sa, String so) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] sa) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] sa) { return 0; }
}
