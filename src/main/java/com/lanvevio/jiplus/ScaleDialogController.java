/*
 * Drives the per-model interface scale of the main activity through two dialogs: one picks a new
 * scale, and the other, shown after the activity restarts, keeps or reverts it. Applying a scale
 * stores it as pending in InterfaceScale and recreates the activity. handleResume must then run on
 * resume: it recreates again if the density is stale, or shows the keep dialog with a countdown
 * refreshed by previewTicker. Timeout, cancel or restore all go through revertAndRestart. The
 * dialog field holds at most one dialog, and each new dialog dismisses the previous one.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class ScaleDialogController {
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dialog currently shown, or null; the show listeners compare against it to ignore dialogs
     * that were already replaced.
     */
    private AlertDialog dialog;

    ScaleDialogController(MainActivity activity) {
        this.activity = activity;
    }

    void showScaleDialog() {
        dismissDialog();

        // Dialog views use a context carrying InterfaceScale's density and the theme's uiMode
        // override, so their sizes and dp() follow that density.
        Context context = createScaledContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 20);
        layout.setPadding(pad, pad, pad, pad);

        // The scale is stored per model key, and the same key picks the model name shown in the
        // heading.
        float currentScale = InterfaceScale.loadScale(activity, InterfaceScale.getContextKey(activity));
        layout.addView(makeLabel(context, CarModels.findModel(InterfaceScale.getContextKey(activity)).displayName
                + " · 当前 " + InterfaceScale.formatScale(currentScale), 22));

        layout.addView(makeLabel(context, "数值越大，文字和卡片越大；越小，同屏内容越多。只调整吉+页面，悬浮层在原入口单独设置。", 18));
        EditText scaleInput = new EditText(context);
        scaleInput.setSingleLine(true);
        scaleInput.setTextSize(22);
        scaleInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        scaleInput.setText(Float.toString(currentScale));
        scaleInput.setContentDescription("自定义界面缩放");
        scaleInput.setTextColor(context.getResources().getColor(R.color.text));
        scaleInput.setHintTextColor(context.getResources().getColor(R.color.text_secondary));
        scaleInput.setBackgroundResource(R.drawable.bg_card_inner);
        scaleInput.setMinHeight(dp(context, 64));
        scaleInput.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));

        // The nine presets fill a 3 by 3 grid through SCALE_PRESETS[row * 3 + column], so indexes
        // 0 to 8; for example, row 1, column 2 is index 5. The preset equal to the saved scale
        // gets a star and the accent background. Tapping a preset only fills the input.
        for (int row = 0; row < 3; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            layout.addView(rowLayout);
            for (int column = 0; column < 3; column++) {
                final float scale = InterfaceScale.SCALE_PRESETS[row * 3 + column];
                TextView preset = makeLabel(context, InterfaceScale.formatScale(scale)
                        + (scale == currentScale ? " ★" : ""), 22);
                preset.setGravity(Gravity.CENTER);
                preset.setMinHeight(dp(context, 56));
                preset.setBackgroundResource(scale == currentScale
                        ? ThemeColors.getButtonBackground(context) : R.drawable.bg_card_inner);
                if (scale == currentScale) {
                    preset.setTextColor(ThemeColors.getOnAccentColor(context));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                params.setMargins(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3));
                rowLayout.addView(preset, params);
                preset.setOnClickListener(view -> setScaleValue(scaleInput, scale, view));
            }
        }

        layout.addView(makeLabel(context, "自定义缩放（0.3～3.0）", 18));
        layout.addView(scaleInput);
        layout.addView(makeLabel(context, "按车型单独保存。应用后可预览 20 秒，确认后保留；长按顶部“吉+”也能重新调整。", 18));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        // Buttons get null listeners here. The neutral and positive buttons receive their own
        // click listeners in onScaleDialogShown, which replaces the default auto-dismiss, so an
        // input error keeps the dialog open.
        dialog = new AlertDialog.Builder(context)
                .setTitle("调整吉+界面缩放")
                .setView(scrollView)
                .setNegativeButton("取消", null)
                .setNeutralButton("恢复 1.0 倍", null)
                .setPositiveButton("应用并预览", null)
                .create();
        dialog.setOnShowListener(shown -> onScaleDialogShown(scaleInput, currentScale, shown));
        dialog.show();
        styleDialog();
    }

    void dismissDialog() {
        // Removing queued ticks first means no countdown update or timeout revert fires after this
        // call until the ticker is run again.
        handler.removeCallbacks(previewTicker);
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Returns true when a recreate or revert was started, and false otherwise, including after the
     * keep dialog is shown.
     */
    boolean handleResume() {
        // Exact comparison of the density the activity was built with against the scale now in
        // effect; any difference means the layout is stale. An expired pending scale is cleared
        // first so the recreated activity does not find it.
        if (Float.compare(activity.density, InterfaceScale.getScale(activity)) != 0) {
            if (InterfaceScale.hasPendingFor(activity) && InterfaceScale.getPendingRemainingMs() == 0) {
                InterfaceScale.clearPending();
            }
            activity.recreate();
            return true;
        }
        // A pending scale whose time has run out is reverted at once; one still in time gets the
        // keep dialog.
        if (InterfaceScale.hasPendingFor(activity)) {
            if (InterfaceScale.getPendingRemainingMs() == 0) {
                revertAndRestart();
                return true;
            }
            dismissDialog();
            Context context = createScaledContext();
            dialog = new AlertDialog.Builder(context)
                    .setTitle("保留这个界面大小？")
                    .setMessage("")
                    .setNegativeButton("恢复原大小", this::onRestoreClicked)
                    .setPositiveButton("保留", null)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(this::onDialogCancel);
            dialog.setOnShowListener(this::onKeepDialogShown);
            dialog.show();
            styleDialog();
            previewTicker.run();
        }
        return false;
    }

    /**
     * Refreshes the countdown text every 250 ms while a preview is pending, and reverts once the
     * remaining time reaches 0. Seconds are rounded up: 19,100 ms left shows 20, and 400 ms shows
     * 1.
     */
    private final Runnable previewTicker = new Runnable() {
        @Override
        public void run() {
            if (!InterfaceScale.hasPendingFor(activity)) return;
            if (InterfaceScale.getPendingRemainingMs() == 0) {
                revertAndRestart();
                return;
            }
            if (dialog != null) {
                dialog.setMessage("当前预览："
                        + InterfaceScale.formatScale(InterfaceScale.getScale(activity))
                        + "\n请检查页面和文字是否合适。"
                        + (int) Math.ceil(InterfaceScale.getPendingRemainingMs() / 1000.0)
                        + " 秒内未确认将恢复原来的大小。");
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Shared revert path for timeout, cancel and the restore button; recreate is skipped when the
     * activity is already finishing or destroyed.
     */
    private void revertAndRestart() {
        InterfaceScale.clearPending();
        dismissDialog();
        if (!activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
    }

    private void onScaleDialogShown(EditText scaleInput, float currentScale, DialogInterface d) {
        AlertDialog shown = (AlertDialog) d;
        // Ignores a show callback for a dialog that was replaced or dismissed before it appeared.
        if (dialog != shown || !shown.isShowing()) return;
        shown.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> resetScaleText(scaleInput, view));
        shown.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> applyScaleInput(scaleInput, currentScale, view));
    }

    private void applyScaleInput(EditText scaleInput, float currentScale, View view) {
        try {
            // parseScale reports bad text by throwing IllegalArgumentException; its message
            // becomes the field's error and the dialog stays open. Entering the current value just
            // closes the dialog.
            float scale = InterfaceScale.parseScale(scaleInput.getText().toString());
            if (scale == currentScale) {
                dismissDialog();
                return;
            }
            // The pending scale is stored before recreate so that the new activity instance finds
            // it in handleResume.
            InterfaceScale.setPendingScale(activity, scale);
            dismissDialog();
            activity.recreate();
        } catch (IllegalArgumentException exception) {
            scaleInput.setError(exception.getMessage());
        }
    }

    private static void resetScaleText(EditText scaleInput, View view) {
        scaleInput.setText("1.0");
    }

    private static void setScaleValue(EditText scaleInput, float scale, View view) {
        scaleInput.setText(Float.toString(scale));
    }

    private void onKeepDialogShown(DialogInterface d) {
        AlertDialog shown = (AlertDialog) d;
        if (dialog != shown || !shown.isShowing()) return;
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onKeepClicked);
    }

    private void onKeepClicked(View view) {
        try {
            // commitPending's result chooses the follow-up: true only rebinds the header actions,
            // false recreates. An IllegalStateException leaves the dialog open and shows its
            // message.
            boolean kept = InterfaceScale.commitPending(activity);
            dismissDialog();
            if (kept) activity.bindHeaderActions();
            else activity.recreate();
        } catch (IllegalStateException exception) {
            Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void onDialogCancel(DialogInterface d) {
        revertAndRestart();
    }

    private void onRestoreClicked(DialogInterface dialog, int which) {
        revertAndRestart();
    }

    /**
     * Sets larger message and title text, the theme background on the window, decor and content,
     * and a width of 94% of the content width capped at 820 dp. For example, a content width of
     * 1000 px at density 2 gives min(940, 1640) = 940 px.
     */
    private void styleDialog() {
        if (dialog == null || dialog.getWindow() == null) return;
        Context context = dialog.getContext();
        styleButtons(context);
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextSize(20);
        // getIdentifier returns 0 when the platform has no alertTitle id, and then title styling
        // is skipped.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = titleId == 0 ? null : dialog.findViewById(titleId);
        if (title != null) title.setTextSize(26);
        int width = ScreenUtils.getContentWidth(activity);
        dialog.getWindow().setBackgroundDrawable(DialogUtils.dialogBackground(context));
        View decor = dialog.getWindow().getDecorView();
        if (decor != null) decor.setBackground(DialogUtils.dialogBackground(context));
        View content = dialog.findViewById(android.R.id.content);
        if (content != null) {
            content.setBackground(DialogUtils.dialogBackground(context));
            content.setMinimumWidth(0);
            content.setMinimumHeight(0);
        }
        dialog.getWindow().setLayout(
                Math.min(width * 94 / 100, dp(context, 820)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Rebuilds the button bar; buttons stack vertically on narrow screens.
    private void styleButtons(Context context) {
        View first = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (first == null || !(first.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) first.getParent();
        LinearLayout row = new LinearLayout(context);
        int contentWidth = Math.min(
                activity.getResources().getDisplayMetrics().widthPixels * 94 / 100,
                dp(context, 820));
        // Buttons stack when min(94% of screen width, 820 dp) is under 620 dp. For example, at
        // 1200 px and density 2, min(1128, 1640) = 1128, which is under 1240, so the buttons stack
        // vertically.
        boolean vertical = contentWidth < dp(context, 620);
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 12));

        // Buttons move in neutral, negative, positive order, so the primary action comes last, and
        // invisible buttons are skipped. Each button is removed from its old parent first, because
        // a view that already has a parent cannot be added to another.
        for (int which : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE}) {
            Button source = dialog.getButton(which);
            if (source == null || source.getVisibility() != View.VISIBLE) continue;
            ViewGroup sourceParent = (ViewGroup) source.getParent();
            sourceParent.removeView(source);
            boolean primary = which == DialogInterface.BUTTON_POSITIVE;
            source.setBackgroundTintList(null);
            source.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(context.getResources().getColor(R.color.accent_dim)),
                    context.getDrawable(primary
                            ? ThemeColors.getButtonBackground(context) : R.drawable.bg_card_inner),
                    null));
            source.setTextColor(primary
                    ? ThemeColors.getOnAccentColor(context)
                    : context.getResources().getColor(R.color.text));
            source.setAllCaps(false);
            source.setTextSize(22);
            source.setGravity(Gravity.CENTER);
            source.setMinHeight(dp(context, 64));
            source.setMinimumHeight(dp(context, 64));
            source.setMinWidth(0);
            source.setMinimumWidth(0);
            source.setPadding(dp(context, 12), dp(context, 12),
                    dp(context, 12), dp(context, 12));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    vertical ? 0f : 1f);
            params.setMargins(dp(context, 4), dp(context, 4),
                    dp(context, 4), dp(context, 4));
            row.addView(source, params);
        }
        // The old bar is emptied only after every button has been moved out, and then it holds
        // just the new row.
        parent.removeAllViews();
        parent.setPadding(0, 0, 0, 0);
        parent.addView(row, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static TextView makeLabel(Context context, String text, int textSize) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(textSize);
        label.setTextColor(context.getResources().getColor(R.color.text));
        return label;
    }

    /**
     * Copies the base configuration, replaces densityDpi with InterfaceScale's value and, when
     * ThemeColors returns an override, its uiMode. applyOverrideConfiguration must run before the
     * wrapper's resources are first used, so it follows construction directly.
     */
    private Context createScaledContext() {
        Context base = activity.getBaseContext();
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.densityDpi = InterfaceScale.getDensityDpi(activity);
        Configuration override = ThemeColors.getBackgroundOverride(base);
        if (override != null) {
            configuration.uiMode = override.uiMode;
        }
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.StartXTheme);
        context.applyOverrideConfiguration(configuration);
        return context;
    }

    /**
     * Uses the given context's density, so the same dp value gives different pixels in the scaled
     * dialog context and in the activity.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
