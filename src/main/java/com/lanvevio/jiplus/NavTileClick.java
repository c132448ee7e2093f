/*
 * Opens the nav profile dialog for this tile's key, passing the activity's settings and function
 * store. A refresh runnable is passed along that can later update this tile's label.
 */
package com.lanvevio.jiplus;

import android.view.View;
import android.widget.TextView;

    class NavTileClick implements View.OnClickListener {
        final MainActivity activity;
        final String key;
        final TextView label;

        NavTileClick(MainActivity activity, String key, TextView label) {
            this.activity = activity;
            this.key = key;
            this.label = label;
        }

        @Override
        public void onClick(View view) {
            NavProfileDialog.showNavProfileDialog(activity, activity.settings, activity.functionStore, key, new NavTileClickRefresh(this));
        }
    }
