/*
 * This is the action for the retry-save button on the submitted page. It does nothing while the
 * panel is busy; otherwise it sets busy and starts a SaveReceiptWorker thread, whose callbacks
 * clear busy.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

class SaveReceiptTask implements Runnable {
    final SubmissionPanel panel; final JSONObject data; final JSONObject payload;
    SaveReceiptTask(SubmissionPanel panel, JSONObject data, JSONObject payload){
        this.panel=panel;this.data=data;this.payload=payload;
    }
    public void run() {
        if(panel.busy)return; panel.busy=true;
        new Thread(new SaveReceiptWorker(this),"startx-submission-save").start();
    }
}
