/*
 * Trial-run button action for one scene card: it shows a confirmation dialog and, once the user
 * confirms, ConfirmRunAction passes this record's trigger to the listener's onNameChosen, reading
 * these fields.
 */
package com.lanvevio.jiplus;

import android.app.Activity;

class TrialRunAction implements Runnable {
    final Activity activity;
    final DeviceRepository.FlowRule record;
    final SceneCardBuilder.SceneCardListener listener;
    TrialRunAction(Activity activity, DeviceRepository.FlowRule record, SceneCardBuilder.SceneCardListener listener) {
        this.activity = activity;
        this.record = record;
        this.listener = listener;
    }

    @Override
    public void run() {
        ViewFactory.showConfirmDialog(activity, "试运行",
            record.label, "将按已保存的条件、动作、否则分支执行。请确认车辆和周围环境适合操作。"
                + "不会自动执行还原任务。", "执行", false, new ConfirmRunAction(this));
    }
}
