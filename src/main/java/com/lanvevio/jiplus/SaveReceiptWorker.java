/*
 * Background body of a receipt retry: it stores the receipt, data and payload through
 * CommunitySubmissions.saveReceipt, then posts SaveReceiptSuccess, or SaveReceiptFailure on any
 * exception, to the UI thread.
 */
package com.lanvevio.jiplus;

class SaveReceiptWorker implements Runnable {
    final SaveReceiptTask task;
    SaveReceiptWorker(SaveReceiptTask task){this.task=task;}
    public void run() {
        try { CommunitySubmissions.saveReceipt(task.panel.activity, task.data.optString("receipt"), task.data, task.payload); task.panel.runOnUi(new SaveReceiptSuccess(this)); }
        catch (Exception ignored) { task.panel.runOnUi(new SaveReceiptFailure(this)); }
    }
}
