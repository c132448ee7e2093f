/*
 * Confirmation callback for a trial run: hands the trial's scene trigger to the card listener's
 * onNameChosen.
 */
package com.lanvevio.jiplus;

class ConfirmRunAction implements Runnable {
    final TrialRunAction trial;
    ConfirmRunAction(TrialRunAction trial) { this.trial = trial; }

    @Override
    public void run() {
        trial.listener.onNameChosen(trial.record.trigger);
    }
}
