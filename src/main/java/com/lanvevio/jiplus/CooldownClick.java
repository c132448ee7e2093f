/*
 * Opens the cooldown picker for one flow rule: it marks the preset equal to the rule's durationMs
 * as "当前" and hands the parallel label and duration arrays to CooldownClickPick, which stores the
 * pick.
 */
package com.lanvevio.jiplus;

import android.view.View;
import android.widget.TextView;

    class CooldownClick implements View.OnClickListener {
        final MainActivity activity;
        final DeviceRepository.FlowRule rule;
        final TextView label;

        CooldownClick(MainActivity activity, DeviceRepository.FlowRule rule, TextView label) {
            this.activity = activity;
            this.rule = rule;
            this.label = label;
        }

        @Override
        public void onClick(View view) {
            String[] labels = {"无冷却", "1 秒", "3 秒", "5 秒", "10 秒", "30 秒"};
            // Milliseconds, index-matched to labels: index 2 is "3 秒" and 3000.
            long[] durations = {0L, 1000L, 3000L, 5000L, 10000L, 30000L};
            int current = 0;
            // A duration matching no preset leaves current at 0, so "无冷却" is marked current.
            for (int index = 0; index < durations.length; index++) if (durations[index] == rule.durationMs) current = index;
            String[] descriptions = new String[labels.length];
            for (int index = 0; index < descriptions.length; index++) descriptions[index] = index == current ? "当前" : "";
            activity.showChoiceDialog("规则冷却时间", "防止同一规则短时间重复触发", labels, descriptions, new CooldownClickPick(this, durations, labels));
        }
    }
