/*
 * Keeps the operation-mode dialog's widgets in step with the current mode and the selected wake
 * gesture. Every field is a view or a one-element holder array created in
 * TemporaryMenuDialog.showMenuSettings, so writes made there (the mode, the wake key, the
 * runnables installed later, the dialog itself) show up on the next run. Each run reads
 * actionConfig.mode and selectedMenuKeyHolder[0], toggles the views, calls the two installed
 * refreshers, and, once the dialog exists, posts a PostRefreshTask.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Re-syncs the dialog after a mode tap or a wake-key change: row highlights, summary text, section
 * visibility, the list footer, then the section and tip refreshers. Note the constructor order:
 * sectionBuilt receives the footer-visibility flag, temporaryMenuGroup the per-button footer, and
 * shortcutSection the shortcut group.
 */
final class MenuRefreshTask implements Runnable {

    final View[] modeRowsHolder;

    final Activity activity;

    final ActionConfig actionConfig;

    final TextView summaryText;

    final String[] selectedMenuKeyHolder;

    final LinearLayout bottomSection;

    final boolean[] sectionBuilt;

    final ListView listView;

    final LinearLayout temporaryMenuGroup;

    final LinearLayout shortcutSection;

    final Runnable[] refreshMenuSection;

    final Runnable[] menuTipRefresher;

    final AlertDialog[] dialogHolder;

    final LinearLayout root;

    MenuRefreshTask(View[] modeRowsHolder, Activity activity, ActionConfig actionConfig, TextView summaryText, String[] selectedMenuKeyHolder, LinearLayout bottomSection, boolean[] sectionBuilt, ListView listView, LinearLayout temporaryMenuGroup, LinearLayout shortcutSection, Runnable[] refreshMenuSection, Runnable[] menuTipRefresher, AlertDialog[] dialogHolder, LinearLayout root) {
        this.modeRowsHolder = modeRowsHolder;
        this.activity = activity;
        this.actionConfig = actionConfig;
        this.summaryText = summaryText;
        this.selectedMenuKeyHolder = selectedMenuKeyHolder;
        this.bottomSection = bottomSection;
        this.sectionBuilt = sectionBuilt;
        this.listView = listView;
        this.temporaryMenuGroup = temporaryMenuGroup;
        this.shortcutSection = shortcutSection;
        this.refreshMenuSection = refreshMenuSection;
        this.menuTipRefresher = menuTipRefresher;
        this.dialogHolder = dialogHolder;
        this.root = root;
    }

    @Override
    public void run() {
        // Slot 0 holds the menu-mode row, which is created only for multi-press devices, so it can
        // be null. Slot 1, the direct row, is assigned before the first run.
        View view = this.modeRowsHolder[0];
        if (view != null) {
            PageModeViews.decorateCompactRow(this.activity, view, "menu".equals(this.actionConfig.mode));
        }
        PageModeViews.decorateCompactRow(this.activity, this.modeRowsHolder[1], "direct".equals(this.actionConfig.mode));
        this.summaryText.setText(this.actionConfig.currentSchemeLabel());
        // An empty string means no temporary-menu wake gesture is set. The holder must never
        // contain null.
        boolean wakeKeySet = !this.selectedMenuKeyHolder[0].isEmpty();
        boolean menuMode = "menu".equals(this.actionConfig.mode);
        this.bottomSection.setVisibility((menuMode || wakeKeySet) ? View.VISIBLE : View.GONE);
        boolean directMode = "direct".equals(this.actionConfig.mode);
        // The footer is needed when a wake key is set or the mode is direct. For example, mode
        // "menu" with no wake key gives: bottom section visible, footer removed, shortcut group
        // visible.
        boolean footerNeeded = wakeKeySet ? true : directMode;
        // The per-button section is shown as a list footer only while it is needed
        if (footerNeeded != this.sectionBuilt[0]) {
            // Comparing against the flag keeps add and remove paired, so the footer is added at
            // most once and removed only after it was added.
            if (footerNeeded) {
                this.listView.addFooterView(this.temporaryMenuGroup, null, false);
            } else {
                this.listView.removeFooterView(this.temporaryMenuGroup);
            }
            this.sectionBuilt[0] = footerNeeded;
        }
        this.shortcutSection.setVisibility(!wakeKeySet ? View.VISIBLE : View.GONE);
        // Both refreshers are null until showMenuSettings installs them, so these checks let a run
        // happen before that point.
        Runnable runnable = this.refreshMenuSection[0];
        if (runnable != null) {
            runnable.run();
        }
        Runnable runnable2 = this.menuTipRefresher[0];
        if (runnable2 != null) {
            runnable2.run();
        }
        // The dialog holder is still null on the first run, which happens while the dialog is
        // being built, so registration is posted only on later refreshes. Posting to root runs it
        // after the current UI event has finished.
        if (this.dialogHolder[0] != null) {
            this.root.post(new PostRefreshTask(this));
        }
    }
}
