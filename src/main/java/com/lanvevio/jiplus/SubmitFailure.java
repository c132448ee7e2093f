/*
 * UI-thread callback for a failed submit or resubmit: it clears busy and shows the error's message
 * in the status label.
 */
package com.lanvevio.jiplus;

class SubmitFailure implements Runnable {
    final SubmitTask task; final Exception error;
    SubmitFailure(SubmitTask task, Exception error){this.task=task;this.error=error;}
    public void run() {
        task.panel.busy=false; task.panel.setStatus(CommunitySubmissions.errorMessage(error));
    }
}
