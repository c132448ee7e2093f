/*
 * UI-thread callback for a finished submission: it clears busy, dismisses the dialog captured at
 * submit time, and then shows the result page with the sent payload.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

class SubmitSuccess implements Runnable {
    final SubmitTask task; final JSONObject data;
    SubmitSuccess(SubmitTask task, JSONObject data){this.task=task;this.data=data;}
    public void run() {
        task.panel.busy=false; if(task.dialog!=null)task.dialog.dismiss(); task.panel.showSubmitted(data, task.payload);
    }
}
