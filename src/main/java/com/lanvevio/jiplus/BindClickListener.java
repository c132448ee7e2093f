/*
 * Click handler for a function binding entry: it opens the activity's rule chooser with the given
 * title and message, passing a BindClickRunnable that leads on to that function's settings.
 */
package com.lanvevio.jiplus;

import android.view.View;

class BindClickListener implements View.OnClickListener {
        final MainActivity activity;
        final FunctionCatalog.Binding entry;
        final String title;
        final String message;

        BindClickListener(MainActivity activity, FunctionCatalog.Binding entry, String title, String message) {
            this.activity = activity;
            this.entry = entry;
            this.title = title;
            this.message = message;
        }

        public void onClick(View v) {
            activity.showRuleChooser(entry, title, message, new BindClickRunnable(this));
        }
    }
