/*
 * UI-thread callback for a fetched status: it clears busy and passes the receipt and the returned
 * JSON to showStatus.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

class StatusFetchSuccess implements Runnable {
    final StatusFetchTask task; final JSONObject data;
    StatusFetchSuccess(StatusFetchTask task, JSONObject data){this.task=task;this.data=data;}
    public void run() { task.panel.busy=false;task.panel.showStatus(task.receipt,data); }
}
