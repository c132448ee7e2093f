/*
 * Handles the tap on a gesture after a scene and a device have been chosen. In direct-gesture mode
 * it asks for confirmation and lets SceneBindRunnable write the scene into that gesture slot of
 * the knob spec. Otherwise it looks for an existing rule on this device whose single action runs
 * the scene, and reopens that rule in the scene editor. If none exists, it creates a disabled rule
 * with that one action and opens it. Either editor path rebuilds the function list when done.
 */
package com.lanvevio.jiplus;

import android.content.DialogInterface;

import java.util.Collections;
import java.util.List;

class GestureBindingListener implements DialogInterface.OnClickListener {
        final GestureChoiceListener chooser;
        final boolean gestureOnly;
        final ButtonSpec spec;
        final String[] options;
        final String mac;

        GestureBindingListener(GestureChoiceListener chooser, boolean gestureOnly,
                               ButtonSpec spec, String[] options, String mac) {
            this.chooser = chooser;
            this.gestureOnly = gestureOnly;
            this.spec = spec;
            this.options = options;
            this.mac = mac;
        }

        public void onClick(DialogInterface d, int which) {
            if (gestureOnly) {
                // Index 1 is refused while spec.doubleReturn is set, with a notice to turn that
                // option off first.
                if (which == 1 && spec.doubleReturn) {
                    chooser.activity.showInfo("双击回浏览已开启", "请先在旋钮导航设置关闭双击回锁定浏览，再绑定双击场景。");
                    return;
                }
                chooser.activity.showDialogDefault("保存绑定", DeviceRepository.getActionLabel(options[which]) + "：" + chooser.entry.label,
                        "替换这一个手势的直达绑定；场景启用状态保持不变。", "保存绑定", false, new SceneBindRunnable(this, which));
                return;
            }
            // An existing rule counts only when its value is this device's mac and its single
            // action is "scene:" plus this scene's trigger. This stops a second identical rule
            // from being created.
            for (DeviceRepository.FlowRule record : chooser.activity.settings.findScenes(options[which], mac)) {
                if (!mac.equals(record.value)) {
                    continue;
                }
                List list = chooser.activity.settings.getFlowActions(record.trigger);
                if (list.size() == 1
                        && ("scene:" + chooser.entry.trigger).equals(((DeviceRepository.ActionDelay) list.get(0)).action)) {
                    // activeCode is set before the editor opens, in this branch and in the
                    // new-rule branch below.
                    chooser.activity.activeCode = record.trigger;
                    chooser.activity.showSceneEditor(true, false, new RefreshAfterCancelRunnable(this));
                    return;
                }
            }
            DeviceRepository.FlowRule combo = chooser.activity.settings.addScene(
                    DeviceRepository.getActionLabel(options[which]) + "：" + chooser.entry.label,
                    options[which], mac);
            // The new rule is saved disabled, with one action that runs the chosen scene.
            chooser.activity.settings.setSceneEnabled(combo.trigger, false);
            chooser.activity.settings.saveFlowActions(combo.trigger, Collections.singletonList(
                    new DeviceRepository.ActionDelay("scene:" + chooser.entry.trigger)));
            chooser.activity.activeCode = combo.trigger;
            chooser.activity.showSceneEditor(true, true, new RefreshAfterSaveRunnable(this));
        }
    }
