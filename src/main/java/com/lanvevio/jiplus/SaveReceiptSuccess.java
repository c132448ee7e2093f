/*
 * Runs on the UI thread after a retried receipt save succeeds: it clears busy, marks the result as
 * receiptSaved, and redraws the submitted page.
 */
package com.lanvevio.jiplus;

class SaveReceiptSuccess implements Runnable {
    final SaveReceiptWorker worker;
    SaveReceiptSuccess(SaveReceiptWorker worker){this.worker=worker;}
    public void run() {
        worker.task.panel.busy=false;try{worker.task.data.put("receiptSaved",true);}catch(Exception ignored){}
        worker.task.panel.showSubmitted(worker.task.data, worker.task.payload);
    }
}
