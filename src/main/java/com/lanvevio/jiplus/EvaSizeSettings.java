/*
 * Provides the home-screen EVA size setting: a settings row shows the stored percentage and opens
 * a dialog with a seek bar and a live OrbView preview. Seek bar progress 0-90 maps to 60-150% by
 * adding 60, and every stored value is clamped to that range. Saving goes through confirmSize,
 * which writes only if the current car model id still matches the one captured when the dialog
 * opened, then runs onSaved, which re-renders the row through refreshEvaSizeEntry.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 「首页 EVA 大小」设置入口，点开对话框调节并保存。
 */
final class EvaSizeSettings {

  static final String EVA_HOME_SIZE_KEY = "eva_home_size";

  /**
   * Rebinds both the label and the click listener on each call; it runs again after every save
   * through the onSaved chain.
   */
  static void refreshEvaSizeEntry(MainActivity activity) {
    TextView entry = activity.findViewById(R.id.settings_eva_size);
    entry.setText("首页 EVA 大小 · " + getEvaSize(activity) + "%  ›");
    entry.setOnClickListener(v -> openSizeDialog(activity, v));
  }

  /**
   * Defaults to 100 when unset and clamps stored values too, so a stored 200 reads as 150.
   */
  static int getEvaSize(Context context) {
    DeviceRepository prefs = new DeviceRepository(context);
    return clampSize(prefs.getPreferences().getInt(EVA_HOME_SIZE_KEY, 100));
  }

  private static void refreshSizeLabel(MainActivity activity) {
    EvaSizeSettings.refreshEvaSizeEntry(activity);
  }

  private static void openSizeDialog(MainActivity activity, View ignored) {
    EvaSizeSettings.showSizeDialog(activity, () -> refreshSizeLabel(activity));
  }

  private static void updatePreview(
      SeekBar seekBar, TextView valueText, OrbView preview, MainActivity activity) {
    // Progress 40, for example, shows 100%.
    int size = seekBar.getProgress() + 60;
    valueText.setText(size + "%");
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();
    // Scales a 144x100 dp base. At density 2 and 150%, that is 288*150/100 = 432 px by 300 px;
    // integer division truncates.
    params.width = ViewFactory.dpToPx(activity, 144) * size / 100;
    params.height = ViewFactory.dpToPx(activity, 100) * size / 100;
    preview.setLayoutParams(params);
  }

  private static void resetProgress(SeekBar seekBar, View ignored) {
    // Progress 40 equals 100%; when this changes the progress, the change listener refreshes the
    // preview.
    seekBar.setProgress(40);
  }

  private static boolean confirmSize(
      String vehicleKey, MainActivity activity, SeekBar seekBar, Runnable onSaved) {
    // If the selected car model changed while the dialog was open, nothing is saved and false is
    // returned.
    if (!vehicleKey.equals(CarModels.getCurrent().id)) {
      return false;
    }
    saveEvaSize(activity, seekBar.getProgress() + 60);
    onSaved.run();
    return true;
  }

  static int clampSize(int size) {
    return Math.max(60, Math.min(150, size));
  }

  static void saveEvaSize(Context context, int size) {
    DeviceRepository prefs = new DeviceRepository(context);
    // apply() commits the edit asynchronously.
    prefs.getPreferences().edit().putInt(EVA_HOME_SIZE_KEY, clampSize(size)).apply();
  }

  /**
   * 调节 EVA 在首页的显示缩放。
   */
  static void showSizeDialog(MainActivity activity, Runnable onSaved) {
    // Captured at open time for the vehicle check in confirmSize.
    String vehicleKey = CarModels.getCurrent().id;
    ViewGroup layout = ViewFactory.createColumn(activity);
    layout.addView(ViewFactory.createSecondaryText(activity, "拖动滑块预览大小，保存后应用到各个首页和顶部 EVA 入口。"));

    FrameLayout previewWrapper = new FrameLayout(activity);
    OrbView preview = new OrbView(activity);
    preview.setScale(1.35f);
    // The 1x1 size is overwritten by updatePreview before the dialog is shown.
    previewWrapper.addView(preview, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
    layout.addView(previewWrapper,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 190)));

    TextView valueText = ViewFactory.createDialogTitle(activity, "");
    valueText.setGravity(Gravity.CENTER);
    layout.addView(valueText);

    SeekBar seekBar = new SeekBar(ViewFactory.themedContext(activity));
    // Max 90 plus the offset of 60 spans exactly the 60-150 clamp range.
    seekBar.setMax(90);
    seekBar.setContentDescription("首页 EVA 大小");
    layout.addView(seekBar,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewFactory.dpToPx(activity, 64)));
    Runnable updatePreview = () -> updatePreview(seekBar, valueText, preview, activity);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        updatePreview.run();
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        // Preview animation is paused while dragging and resumed on release.
        preview.setAnimationEnabled(false);
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        preview.setAnimationEnabled(true);
      }
    });
    // Set after the listener is installed; a stored 60 maps to progress 0, which is already the
    // value and fires no change, hence the explicit run below.
    seekBar.setProgress(getEvaSize(activity) - 60);
    updatePreview.run();

    View reset = ViewFactory.createButton(activity, "恢复默认 · 100%", false);
    layout.addView(reset);
    reset.setOnClickListener(v -> resetProgress(seekBar, v));
    layout.addView(ViewFactory.createSecondaryText(activity, "只调整吉+里的显示大小。窄屏会自动留出按钮空间。"));
    ViewFactory.showDialog(
        activity,
        "首页 EVA 大小",
        "60%～150% · 默认 100%",
        layout,
        "保存",
        "取消",
        () -> confirmSize(vehicleKey, activity, seekBar, onSaved));
  }

}
