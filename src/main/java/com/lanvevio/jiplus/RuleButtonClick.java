/*
 * Opens the rule chooser with null as its first argument, along with this button's key and title.
 * It also passes an action that shows that key's button actions.
 */
package com.lanvevio.jiplus;

import android.view.View;

    class RuleButtonClick implements View.OnClickListener {
        final MainActivity activity;
        final String key;
        final String title;

        RuleButtonClick(MainActivity activity, String key, String title) {
            this.activity = activity;
            this.key = key;
            this.title = title;
        }

        @Override
        public void onClick(View view) {
            activity.showRuleChooser(null, key, title, new RuleButtonClickAction(this));
        }
    }
