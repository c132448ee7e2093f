/*
 * Runs when a device is picked for a scene. It works out which gestures that device can bind and
 * offers them in a choice dialog, then passes the device's knob spec, the gesture keys and the mac
 * to GestureBindingListener. A knob in "cycle" mode is refused with an info message.
 */
package com.lanvevio.jiplus;

import android.content.DialogInterface;

import java.util.List;

class GestureChoiceListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        final List items;
        final DeviceRepository.FlowRule entry;

        GestureChoiceListener(MainActivity activity, List items, DeviceRepository.FlowRule entry) {
            this.activity = activity;
            this.items = items;
            this.entry = entry;
        }

        public void onClick(DialogInterface dialog, int index) {
            // The tapped index selects the device from items; its mac and kind decide everything
            // below.
            String targetMac = ((DeviceRepository.DeviceInfo) items.get(index)).mac;
            ButtonSpec spec = activity.settings.getKnobNav(targetMac);
            boolean isKnob = "knob".equals(((DeviceRepository.DeviceInfo) items.get(index)).kind);
            if (isKnob && "cycle".equals(spec.mode)) {
                activity.showInfo("当前为轮换调节", "请先在这台旋钮设置中选择锁定浏览或手势直达，再配置整条场景。");
                return;
            }
            boolean gestureApply = isKnob && "gesture".equals(spec.mode);
            // A knob in "gesture" mode offers every GESTURE_KEYS entry. Any other knob offers long
            // and double, minus the one that is its wake gesture, so a "long" wake gesture leaves
            // only "double". A device that is not a knob uses listOptions for its mac.
            String[] gestures = gestureApply ? ButtonSpec.GESTURE_KEYS
                    : isKnob ? ("long".equals(activity.settings.getWakeGesture(targetMac)) ? new String[]{"double"}
                    : "double".equals(activity.settings.getWakeGesture(targetMac)) ? new String[]{"long"} : new String[]{"long", "double"})
                    : activity.listOptions(targetMac);
            String[] labels = new String[gestures.length];
            for (int i = 0; i < gestures.length; i++) labels[i] = DeviceRepository.getActionLabel(gestures[i]);
            activity.showChoiceDialog("哪个手势执行 “" + entry.label + "”",
                    gestureApply ? "手势直达 · 将替换该手势原绑定" : isKnob ? "锁定浏览单击仍只锁定 / 解锁；长按或双击在未锁定功能时生效，功能内可另配" : "只配置所选设备与按键",
                    labels, null, new GestureBindingListener(this, gestureApply, spec, gestures, targetMac));
        }
    }
