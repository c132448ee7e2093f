/*
 * Builds and shows the long-press timing dialog for a bound key, and reports the current setting
 * as text. Knob-navigable keys get two radio choices, on-down or on-release, seeded from
 * isLongPressOnDown and saved through setLongPressOnDown. Other keys get an information-only
 * dialog with just a close button. After a successful save, the caller's afterChange callback runs
 * so it can refresh its display.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

// 长按按键的触发时机设置对话框。
final class TriggerSettingsDialog {
    static void showTriggerDialog(Activity ui, DeviceRepository selector, String everyKey,
            Runnable afterChange) {
        boolean knobSource = selector.isKnobNavigable(everyKey);
        ViewGroup body = ViewFactory.createColumn(ui);
        String title;
        String confirm = null;
        String cancel;
        MainActivity.ConfirmAction save = null;
        // Only knob sources get a save action; in the other branch, confirm and save stay null.
        if (knobSource) {
            body.addView(ViewFactory.createBodyText(ui,
                    "长按成立：旋钮确认这是长按时执行，不必等松手。长按释放：松手时执行。每次长按只执行一次。"));
            RadioGroup group = new RadioGroup(ViewFactory.themedContext(ui));
            RadioButton down = new RadioButton(ViewFactory.themedContext(ui));
            RadioButton up = new RadioButton(ViewFactory.themedContext(ui));
            // Generated IDs are needed because RadioGroup.check and getCheckedRadioButtonId work
            // by view ID.
            down.setId(View.generateViewId());
            up.setId(View.generateViewId());
            down.setText("长按成立时触发");
            up.setText("长按释放后触发");
            for (RadioButton radioButton : new RadioButton[] { down, up }) {
                radioButton.setTextSize(20.0F);
                radioButton.setTextColor(ui.getResources().getColor(R.color.text));
                radioButton.setMinHeight(ViewFactory.dpToPx(ui, 64));
                group.addView(radioButton);
            }
            // Preselects the stored choice, so saving without changes writes the same value back.
            group.check(selector.isLongPressOnDown(everyKey) ? down.getId() : up.getId());
            body.addView(group);
            body.addView(ViewFactory.createSecondaryText(ui,
                    "提前触发需要旋钮已连接 GATT。未连接时沿用原广播长按事件；可在设备设置中开启连接增强。按住说话仍保持按下说话、松手停止；临时菜单打开时仍由菜单接管。"));
            title = selector.getDisplayName(everyKey);
            save = () -> saveTriggerChoice(selector, everyKey, group, down, ui, afterChange);
            confirm = "保存";
            cancel = "取消";
        } else {
            // 磁吸按键只有一个长按事件，不提供时机选择
            body.addView(ViewFactory.createBodyText(ui,
                    "当前磁吸按键只上报一个长按事件，没有独立的释放信号。目前按收到的事件触发，无法可靠区分按住与松手。"));
            body.addView(ViewFactory.createSecondaryText(ui,
                    "已有长按绑定继续有效；待设备协议提供独立释放事件后，再开放触发时机选择。"));
            title = selector.getDisplayName(everyKey);
            cancel = "关闭";
        }
        ViewFactory.showDialog(ui, "长按触发时机",
                title, body,
                confirm, cancel, save);
    }

    /**
     * Returns false after a failed write, shows a toast and does not call afterChange. A null
     * afterChange is allowed.
     */
    private static boolean saveTriggerChoice(DeviceRepository selector, String everyKey,
            RadioGroup group, RadioButton onDownButton, Activity ui, Runnable afterChange) {
        if (!selector.setLongPressOnDown(everyKey,
                group.getCheckedRadioButtonId() == onDownButton.getId())) {
            Toast.makeText(ui, "保存失败，请确认设备仍已绑定", Toast.LENGTH_LONG).show();
            return false;
        }
        if (afterChange != null) {
            afterChange.run();
        }
        return true;
    }

    /**
     * Non-knob keys always report the fixed magnetic-key text. For knobs, on-release is labelled
     * as the default.
     */
    static String triggerDescription(DeviceRepository selector, String everyKey) {
        if (selector.isKnobNavigable(everyKey)) {
            return selector.isLongPressOnDown(everyKey) ? "长按成立时触发" : "长按释放后触发（默认）";
        }
        return "磁吸按键 · 收到长按事件时触发";
    }

    /**
     * True for every knob-navigable key and for one specific magnetic-key brand identifier.
     */
    static boolean isLongPressTrigger(DeviceRepository selector, String everyKey) {
        return selector.isKnobNavigable(everyKey)
                || "xiaomi_magnetic_o635yz".equals(selector.resolveBrand(everyKey));
    }
}
