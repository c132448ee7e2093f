/*
 * UI-thread callback for a failed status fetch: it clears busy and shows CommunitySubmissions'
 * message for the error.
 */
package com.lanvevio.jiplus;

class StatusFetchFailure implements Runnable {
    final StatusFetchTask task; final Exception error;
    StatusFetchFailure(StatusFetchTask task, Exception error){this.task=task;this.error=error;}
    public void run() { task.panel.busy=false;task.panel.setStatus(CommunitySubmissions.errorMessage(error)); }
}
