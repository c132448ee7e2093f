package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * The launcher activity and the hub that the pages, dialogs and pickers call. The home stage
 * (BridgeHandle) covers the content; each page named by showPage is shown over it or in it.
 */
public class MainActivity extends Activity {

    /** How a message is styled: its icon well and its accent. */
    enum MessageLevel { INFO, SUCCESS, WARNING, ERROR }

    /** A dialog's positive action: returns false to keep the dialog open. */
    interface Condition { boolean check(); }

    interface ActionCallback extends Condition {}

    interface OnConfirm extends ActionCallback {}

    interface ConfirmCallback extends ActionCallback {}

    interface DialogAction extends ActionCallback {}

    interface DialogCallback extends ActionCallback {}

    interface ConfirmAction extends ActionCallback {}

    interface Gate extends ActionCallback {}

    private BridgeHandle bridge;
    private String currentPage = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applyTheme(this);
        setContentView(R.layout.activity_main);
        HomeLayout.layoutHeader(this);
        bridge = new BridgeHandle(this);
        bridge.restoreState(savedInstanceState);
        showPage("home");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) bridge.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (!"home".equals(currentPage)) {
            showPage("home");
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows a page by name: home, functions, devices, settings, automation, plaza, theme. The
     * library pages (functions, devices) live in the home stage; the others hide it.
     */
    void showPage(String page) {
        currentPage = page == null ? "home" : page;
        switch (currentPage) {
            case "functions":
                bridge.openLibrary(false);
                return;
            case "devices":
                bridge.openLibrary(true);
                return;
            case "settings":
                bridge.hide();
                showPageView(R.id.page_settings);
                SettingsScreen.setup(this);
                return;
            default:
                currentPage = "home";
                showPageView(0);
                bridge.showHome();
        }
    }

    /** Shows the page view with this id in the page host and hides its siblings; 0 hides all. */
    private void showPageView(int id) {
        ViewGroup host = findViewById(R.id.page_host);
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            child.setVisibility(child.getId() == id ? View.VISIBLE : View.GONE);
        }
    }

    String getCurrentPage() {
        return currentPage;
    }

    int dpToPx(int dp) {
        return ViewFactory.dpToPx(this, dp);
    }

    int getPixelSize(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    void showInfo(String title, String message) {
        showMessage(title, message, MessageLevel.INFO);
    }

    void showMessage(String title, String message, MessageLevel level) {
        AppDialogs.showConfirmDialog(this, title, null, message == null ? "" : message, "知道了", null,
                level == MessageLevel.ERROR, null);
    }

    void showDialogDefault(String title, String message, String okText, String cancelText,
                           boolean danger, Runnable onOk) {
        AppDialogs.showConfirmDialog(this, title, null, message, okText, cancelText, danger, onOk);
    }

    Dialog showAlertDialog(String title, String subject, String message, String okText,
                           String cancelText, boolean danger, int icon, Runnable onOk) {
        AppDialogs.showConfirmDialog(this, title, subject, message, okText, cancelText, danger, onOk);
        return null;
    }

    AlertDialog buildFormDialog(String title, String subtitle, View content, String okText,
                                String cancelText, Condition onOk) {
        return AppDialogs.showFormDialog(this, title, subtitle, content, okText, cancelText, onOk, null);
    }

    void showChoiceDialog(String title, String subtitle, String[] texts, String[] subtexts,
                          DialogInterface.OnClickListener listener) {
        AppDialogs.showChoiceDialog(this, title, subtitle, texts, subtexts, null, null,
                index -> listener.onClick(null, index));
    }

    // ---- core (issue 3) ----

    // ---- vehicle (issue 4) ----

    // ---- knob (issue 5) ----

    // ---- rules (issue 6) ----

    // ---- adb (issue 7) ----

    // ---- audio (issue 8) ----

    // ---- eva (issue 9) ----

    // ---- themes and settings (issue 10) ----

    // ---- cloud (issue 11) ----

    // ---- devices (issue 12) ----
}
