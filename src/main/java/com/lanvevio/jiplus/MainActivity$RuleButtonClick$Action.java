package com.lanvevio.jiplus;

    class MainActivity$RuleButtonClick$Action implements Runnable {
        final MainActivity$RuleButtonClick click;

        MainActivity$RuleButtonClick$Action(MainActivity$RuleButtonClick click) {
            this.click = click;
        }

        @Override
        public void run() {
            // Runs after the rule chooser is done and opens the actions for the same key.
            click.activity.showButtonActions(click.key);
        }
    }
