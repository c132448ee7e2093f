/*
 * Runs on the UI thread after a failed receipt save: it clears the panel's busy flag and shows a
 * retry message.
 */
package com.lanvevio.jiplus;

class SaveReceiptFailure implements Runnable {
    final SaveReceiptWorker worker;
    SaveReceiptFailure(SaveReceiptWorker worker){this.worker=worker;}
    public void run() {
        worker.task.panel.busy=false;
        worker.task.panel.setStatus("本机记录仍未保存，请检查存储空间后重试。资料已经提交，无需重新上传。");
    }
}
