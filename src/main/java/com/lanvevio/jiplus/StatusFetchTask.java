/*
 * Background thread body started by fetchStatus: it reads one receipt's review status, then posts
 * StatusFetchSuccess with the JSON, or StatusFetchFailure with any exception, through runOnUi.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

class StatusFetchTask implements Runnable {
    final SubmissionPanel panel; final String receipt;
    StatusFetchTask(SubmissionPanel panel, String receipt){this.panel=panel;this.receipt=receipt;}
    public void run() { try{JSONObject data=CommunitySubmissions.fetchStatus(panel.activity,receipt);panel.runOnUi(new StatusFetchSuccess(this,data));}catch(Exception error){panel.runOnUi(new StatusFetchFailure(this,error));} }
}
