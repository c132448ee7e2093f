/*
 * Closes the grid's dialog, then passes this entry's key to the grid's callback if one is set. The
 * dialog is dismissed first, so it is already gone when the callback runs.
 */
package com.lanvevio.jiplus;

import android.view.View;

    class SceneGridRefresherConfirm implements View.OnClickListener {
        final MainActivity$SceneGridRefresher grid;
        final SceneCatalog.Entry entry;

        SceneGridRefresherConfirm(MainActivity$SceneGridRefresher grid, SceneCatalog.Entry entry) {
            this.grid = grid;
            this.entry = entry;
        }

        @Override
        public void onClick(View view) {
            grid.dialog.dismiss();
            MainActivity.SceneKeyCallback callback = grid.callback;
            if (callback != null) callback.onMessage(entry.key);
        }
    }
