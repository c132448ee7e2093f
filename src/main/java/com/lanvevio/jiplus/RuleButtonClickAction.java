/*
 * Action passed to the rule chooser; it opens the button actions for the key that the click was
 * made with.
 */
package com.lanvevio.jiplus;

    class RuleButtonClickAction implements Runnable {
        final RuleButtonClick click;

        RuleButtonClickAction(RuleButtonClick click) {
            this.click = click;
        }

        @Override
        public void run() {
            click.activity.showButtonActions(click.key);
        }
    }
