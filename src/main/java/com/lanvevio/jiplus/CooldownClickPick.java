/*
 * Handles a pick in a list dialog. The picked position indexes the parallel durations and labels
 * arrays, so both must have the same length and order.
 */
package com.lanvevio.jiplus;

import android.content.DialogInterface;

    class CooldownClickPick implements DialogInterface.OnClickListener {
        final CooldownClick click;
        final long[] durations;
        final String[] labels;

        CooldownClickPick(CooldownClick click, long[] durations, String[] labels) {
            this.click = click;
            this.durations = durations;
            this.labels = labels;
        }

        @Override
        public void onClick(DialogInterface dialog, int position) {
            click.rule.durationMs = durations[position];
            // A duration of 0 always shows "无冷却", whatever its label; any other pick shows its
            // label with "冷却" appended.
            click.label.setText(click.rule.durationMs == 0 ? "无冷却" : labels[position] + "冷却");
        }
    }
