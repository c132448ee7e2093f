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
 * linearLayout the shortcut group.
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

    final LinearLayout linearLayout;

    final Runnable[] refreshMenuSection;

    final Runnable[] menuTipRefresher;

    final AlertDialog[] dialogHolder;

    final LinearLayout root;

    MenuRefreshTask(View[] viewArr, Activity activity, ActionConfig actionConfig, TextView textView, String[] strArr, LinearLayout linearLayout, boolean[] zArr, ListView listView, LinearLayout linearLayout2, LinearLayout linearLayout3, Runnable[] runnableArr, Runnable[] runnableArr2, AlertDialog[] alertDialogArr, LinearLayout linearLayout4) {
        this.modeRowsHolder = viewArr;
        this.activity = activity;
        this.actionConfig = actionConfig;
        this.summaryText = textView;
        this.selectedMenuKeyHolder = strArr;
        this.bottomSection = linearLayout;
        this.sectionBuilt = zArr;
        this.listView = listView;
        this.temporaryMenuGroup = linearLayout2;
        this.linearLayout = linearLayout3;
        this.refreshMenuSection = runnableArr;
        this.menuTipRefresher = runnableArr2;
        this.dialogHolder = alertDialogArr;
        this.root = linearLayout4;
    }

    @Override
    public void run() {
        View view = this.modeRowsHolder[0];
        if (view != null) {
            PageModeViews.decorateCompactRow(this.activity, view, "menu".equals(this.actionConfig.mode));
        }
        PageModeViews.decorateCompactRow(this.activity, this.modeRowsHolder[1], "direct".equals(this.actionConfig.mode));
        this.summaryText.setText(this.actionConfig.currentSchemeLabel());
        boolean z2 = !this.selectedMenuKeyHolder[0].isEmpty();
        boolean zIsMenu = "menu".equals(this.actionConfig.mode);
        // The menu options show in menu mode or whenever a wake key is set.
        this.bottomSection.setVisibility((zIsMenu || z2) ? 0 : 8);
        boolean zIsSpecial2 = "direct".equals(this.actionConfig.mode);
        boolean zIsSpecial = z2 ? true : zIsSpecial2;
        // The per-button section is shown as a list footer only while it is needed
        if (zIsSpecial != this.sectionBuilt[0]) {
            if (zIsSpecial) {
                this.listView.addFooterView(this.temporaryMenuGroup, null, false);
            } else {
                this.listView.removeFooterView(this.temporaryMenuGroup);
            }
            this.sectionBuilt[0] = zIsSpecial;
        }
        // The shortcut group is hidden while a wake key is set.
        this.linearLayout.setVisibility(!z2 ? 0 : 8);
        Runnable runnable = this.refreshMenuSection[0];
        if (runnable != null) {
            runnable.run();
        }
        Runnable runnable2 = this.menuTipRefresher[0];
        if (runnable2 != null) {
            runnable2.run();
        }
        // Only once the dialog exists. Posted so registration runs after this refresh's view
        // changes.
        if (this.dialogHolder[0] != null) {
            this.root.post(new PostRefreshTask(this));
        }
    }
}
