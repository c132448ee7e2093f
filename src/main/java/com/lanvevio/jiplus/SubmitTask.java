/*
 * Background thread body built by submitDraft. An empty receipt sends the payload as a new
 * submission; otherwise it resubmits that receipt at the given revision. It then posts
 * SubmitSuccess or SubmitFailure to the UI thread.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;

import org.json.JSONObject;

class SubmitTask implements Runnable {
    /**
     * The receipt, revision and dialog are the panel's values captured before the thread started,
     * so later panel changes don't affect this request.
     */
    final SubmissionPanel panel; final String receipt; final JSONObject payload; final long revision; final AlertDialog dialog;
    SubmitTask(SubmissionPanel panel, String receipt, JSONObject payload, long revision, AlertDialog dialog) {
        this.panel=panel;this.receipt=receipt;this.payload=payload;this.revision=revision;this.dialog=dialog;
    }
    public void run() {
        try {
            JSONObject data = receipt.length()==0 ? CommunitySubmissions.submit(panel.activity, payload)
                    : CommunitySubmissions.resubmit(panel.activity, receipt, revision, payload);
            panel.runOnUi(new SubmitSuccess(this, data));
        } catch (final Exception error) { panel.runOnUi(new SubmitFailure(this, error)); }
    }
}
