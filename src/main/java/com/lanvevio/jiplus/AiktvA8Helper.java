/*
 * Builds the setup dialogs for function cards that launch one fixed external karaoke app and drive
 * its A8 level, and gates each card on the current car model and the installed app's version.
 * showMainPage lists six card kinds. The plain-launch card is enabled when the model is supported
 * and a launch intent resolves; the A8 cards also need an exact version match. Choosing a row
 * dismisses that list and opens showFunctionSetup, whose confirm callback runs saveAppCard.
 * saveAppCard re-checks model, intent and version, builds a FunctionCatalog.Binding, appends it to
 * the store, notifies the listener and, inside MainActivity, moves on to device selection.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Non-instantiable holder of static helpers; the constants below name the one package, build and
 * activity that the A8 cards are matched against.
 */
final class AiktvA8Helper {
    static final String packageName = "com.geely.gpt.ktv";
    /**
     * Compared together with versionCode 100 in isAppVersionMatch, so any other installed build
     * fails the match.
     */
    static final String versionName = "1.0.0_260511_1939_1";
    /**
     * Fallback component that getLaunchIntent uses when the package's own launcher entry is absent
     * or unusable.
     */
    static final String mainActivityClass = "com.geely.gpt.ktv.ui.activity.MainActivity";
    static final String openOnlyTitle = "AIKTV · 只打开应用";
    /**
     * Fallback title that getCardTitle returns for any key StateStepper does not treat as special.
     */
    static final String openAndEnableTitle = "AIKTV · 打开并开启无麦K歌";
    static final String closeA8Title = "无麦K歌 · 关闭 A8";

    private AiktvA8Helper() {
    }

    /**
     * Exact, case-sensitive match against four model keys; a null key returns false because equals
     * is called on the literals.
     */
    static boolean isSupportedModel(String modelKey) {
        return "lynk-07".equals(modelKey)
                || "lynk-08".equals(modelKey)
                || "lynk-07-2026".equals(modelKey)
                || "lynk-08-2026".equals(modelKey);
    }

    /**
     * Both versionCode 100 and the exact versionName must hold; a missing package makes
     * getPackageInfo throw, and that, like any other exception, yields false.
     */
    static boolean isAppVersionMatch(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode == 100 && versionName.equals(info.versionName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for bindings whose action is one of StateStepper's special keys or whose action
     * CapabilityStore.appName maps to this package; a null binding gives false.
     */
    static boolean isOwnPackageCard(FunctionCatalog.Binding binding) {
        return binding != null
                && (StateStepper.isSpecialKey(binding.action)
                || packageName.equals(CapabilityStore.appName(binding.action)));
    }

    /**
     * Matches only the five A8 action keys, so a card built from the LAUNCH row is never treated
     * as an A8 action.
     */
    static boolean isA8Action(FunctionCatalog.Binding binding) {
        return binding != null
                && binding.action != null
                && ("AIKTV_A8_OPEN".equals(binding.action)
                || "AIKTV_A8_CLOSE".equals(binding.action)
                || "AIKTV_A8_LEVEL".equals(binding.action)
                || "AIKTV_A8_UP".equals(binding.action)
                || "AIKTV_A8_DOWN".equals(binding.action));
    }

    /**
     * Prefers the package's own launcher intent, but only if it resolves to a usable activity of
     * this package. Otherwise it builds an explicit MAIN/LAUNCHER intent for mainActivityClass,
     * and only on the exactly matched build. Any failed check or exception returns null, which
     * callers treat as the app not being found.
     */
    static Intent getLaunchIntent(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null && isActivityUsable(resolveInfo.activityInfo)) {
                    return intent;
                }
            }
            // The hard-coded activity class is used only on the exact matched build, so any other
            // version gets null here.
            if (!isAppVersionMatch(context)) {
                return null;
            }
            ComponentName componentName = new ComponentName(packageName, mainActivityClass);
            // getActivityInfo throws when the component does not exist, and the catch below turns
            // that into null.
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName, 0);
            if (!isActivityUsable(activityInfo) || !mainActivityClass.equals(activityInfo.name)) {
                return null;
            }
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // activity.
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(componentName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The activity and its application must both be enabled, the activity exported, and its
     * package equal to packageName; a null info fails.
     */
    private static boolean isActivityUsable(ActivityInfo info) {
        return info != null
                && info.enabled
                && info.exported
                && info.applicationInfo != null
                && info.applicationInfo.enabled
                && packageName.equals(info.packageName);
    }

    static void showMainPage(Activity activity, FunctionCatalog store, HomeTiles.CardSaveListener listener) {
        LinearLayout content = ViewFactory.createColumn(activity);
        // versionOk is computed only when modelOk holds, so versionOk always implies modelOk.
        boolean modelOk = isSupportedModel(CarModels.getCurrent().id)
                && getLaunchIntent(activity) != null;
        boolean versionOk = modelOk && isAppVersionMatch(activity);
        addNoteCard(activity, content, "用按键开关，用旋钮调大小",
                "先添加下面的功能，再选择按键或旋钮。已适配的 AIKTV 启动时会核对并开启“无麦K歌”开关；调节前先执行“启动并打开 A8”。");
        if (!modelOk) {
            addNoteCard(activity, content, "本车未找到 AIKTV",
                    "请先确认系统自带的 AIKTV 能手动打开；未找到应用时不能添加功能。");
        } else if (!versionOk) {
            addNoteCard(activity, content, "此版本暂不能控制 A8",
                    "可以添加“只打开应用”。本车 AIKTV 的 A8 控件尚未适配，开关与调节暂不可用。");
        }
        addNoteCard(activity, content, "使用前请注意",
                "A8 数值调高后声音可能明显变大。哈曼卡顿 EQ 可能失效，需要重启车机恢复；关闭 A8 不保证恢复 EQ。");
        // A one-element array lets the row click lambdas capture a final reference and read the
        // dialog that is assigned only after all rows exist.
        AlertDialog[] dialog = new AlertDialog[]{null};
        // keys, subtitles and icons are parallel arrays indexed by i, so adding a row means
        // extending all three to the same length.
        String[] keys = new String[]{
                "AIKTV_A8_OPEN",
                "AIKTV_A8_LEVEL",
                "AIKTV_A8_CLOSE",
                "AIKTV_A8_UP",
                "AIKTV_A8_DOWN",
                "LAUNCH"
        };
        String[] subtitles = new String[]{
                "按一次：启动 AIKTV、开启无麦K歌，再应用起始值",
                "转动一格：数值加减 1，范围 1–39",
                "按一次：先关闭 A8，再关闭无麦K歌开关；EQ 异常仍需重启",
                "按一次：A8 数值增加 1，最大 39",
                "按一次：A8 数值减少 1，最小 1",
                "打开 AIKTV 并开启无麦K歌，不操作 A8"
        };
        int[] icons = new int[]{
                R.drawable.ic_play,
                R.drawable.ic_knob,
                R.drawable.ic_pause,
                R.drawable.ic_volume_up,
                R.drawable.ic_volume_down,
                R.drawable.ic_play
        };
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // The LAUNCH row needs only the app to be found, while every A8 row needs the matched
            // version; disabled rows are dimmed to half alpha.
            boolean enabled = "LAUNCH".equals(key) ? modelOk : versionOk;
            View row = ViewFactory.addMenuRow(activity, content, R.drawable.bg_tile_blue,
                    icons[i], getCardTitle(key), subtitles[i],
                    v -> dismissAndShowSetup(dialog, activity, store, key, listener, v));
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1f : 0.5f);
            ((TextView) row.findViewById(R.id.fn_menu_row_hint)).setMaxLines(2);
            // The row gets a new params object with a fixed 100dp height, and the 10dp bottom
            // margin is then set on that new object.
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 100)));
            ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin = ViewFactory.dpToPx(activity, 10);
        }
        addNoteCard(activity, content, "操作条件",
                "请在吉+设置中确认无障碍显示“已连接”。如上车后连接丢失，可开启“无障碍自动恢复”；吉+会通过已授权的 EVCC 配置恢复权限。若一直未就绪，请检查 EVCC 连接和吉+的全部授权。这里调整 A8 下拉数值，不是下面的麦克风音量；A8 实际开关状态暂不能读取，请以车机效果为准。");
        // Rows can only be tapped once the dialog is shown, by which point dialog[0] already holds
        // it.
        dialog[0] = ViewFactory.showAlert(activity, "AIKTV 无麦K歌",
                "添加功能 → 选择按键或旋钮 → 保存设备设置", content, null, "返回", null);
    }

    private static void dismissAndShowSetup(AlertDialog[] dialog, Activity activity,
            FunctionCatalog store, String iconKey, HomeTiles.CardSaveListener listener, View anchor) {
        // Closes the list dialog if it exists, then opens the form for the chosen key.
        if (dialog[0] != null) {
            dialog[0].dismiss();
        }
        showFunctionSetup(activity, store, iconKey, listener);
    }

    private static void showFunctionSetup(Activity activity, FunctionCatalog store,
            String iconKey, HomeTiles.CardSaveListener listener) {
        String modelKey = CarModels.getCurrent().id;
        // LAUNCH, AIKTV_A8_LEVEL and AIKTV_A8_OPEN each set one flag; for CLOSE, UP and DOWN all
        // three stay false.
        boolean onlyOpen = "LAUNCH".equals(iconKey);
        boolean hasLevel = "AIKTV_A8_LEVEL".equals(iconKey);
        boolean a8Open = "AIKTV_A8_OPEN".equals(iconKey);
        LinearLayout content = ViewFactory.createColumn(activity);
        addNoteCard(activity, content, "添加后，下一步选设备",
                "保存此功能后会显示“选择按键或旋钮”。选好设备与点击／旋转操作，再在设备设置页点“保存”才生效。");
        // Progress 0–38 maps to A8 level 1–39.
        SeekBar seekBar = new SeekBar(ThemeColors.themedContext(activity));
        // The seek bar is created for every key but added to the layout only for AIKTV_A8_OPEN,
        // and saveAppCard reads it only in that case: progress 0 saves level 1, progress 38 saves
        // 39.
        seekBar.setMax(38);
        ViewFactory.styleSeekBar(seekBar);
        if (a8Open) {
            TextView levelText = ViewFactory.createBodyText(activity, "打开时的 A8 数值：1");
            content.addView(levelText);
            content.addView(seekBar, new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 80)));
            ViewGroup row = ViewFactory.createRow(activity);
            View minus = ViewFactory.createButton(activity, "− 减 1", false);
            View plus = ViewFactory.createButton(activity, "＋ 加 1", false);
            row.addView(minus, new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 64), 1f));
            row.addView(plus, new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 64), 1f));
            content.addView(row);
            minus.setOnClickListener(v -> decreaseLevel(seekBar, v));
            plus.setOnClickListener(v -> increaseLevel(seekBar, v));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label shows progress plus one, so progress 4 reads 5, the same value
                    // that saveAppCard stores.
                    levelText.setText("打开时的 A8 数值：" + (progress + 1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(ViewFactory.createSecondaryText(activity,
                    "范围 1–39，建议先用 1。每次执行此功能都会使用这里保存的数值。"));
        }
        if (hasLevel) {
            addNoteCard(activity, content, "怎么用旋钮调节",
                    "先用“启动并打开 A8”设定起始值，并停留在 AIKTV 无麦K歌页面逐格调节。离开页面后吉+无法读取 A8 数值；返回页面或关闭 A8 后，需重新设定起始值。");
        }
        // Every key except LAUNCH shows the volume and EQ warning.
        if (!onlyOpen) {
            addNoteCard(activity, content, "音量与 EQ 提醒",
                    "A8 数值调高后声音可能明显变大，哈曼卡顿 EQ 可能失效，需要重启车机恢复。");
        }
        ActionDialogs category = new ActionDialogs(activity, store, "应用操作");
        content.addView(category.row);
        // The level card defaults the binding panel to rotary input; every other card defaults to
        // button input.
        BindingOptionsPanel options = new BindingOptionsPanel(activity, hasLevel ? "rotary" : "button");
        content.addView(options.container);
        ViewFactory.showAlert(activity, getCardTitle(iconKey),
                "添加到功能中心，再设置按键或旋钮", content,
                "添加，下一步选设备", "返回", () -> saveAppCard(activity, modelKey,
                        onlyOpen, options, iconKey, store, a8Open, seekBar, hasLevel, category, listener));
    }

    private static boolean saveAppCard(Activity activity, String modelKey, boolean onlyOpen,
            BindingOptionsPanel options, String iconKey, FunctionCatalog store,
            boolean a8Open, SeekBar seekBar, boolean hasLevel, ActionDialogs category,
            HomeTiles.CardSaveListener listener) {
        // Re-checks model, intent and version, since either can change while the form is open;
        // LAUNCH skips the version check because it only opens the app.
        Intent intent = getLaunchIntent(activity);
        if (!modelKey.equals(CarModels.getCurrent().id) || intent == null
                || !(onlyOpen || isAppVersionMatch(activity))) {
            Toast.makeText(activity, "车型或 AIKTV 已变化，请重新打开入口", Toast.LENGTH_LONG).show();
            return false;
        }
        // Aborts the save, with no toast here, when options.updateHint() returns false.
        if (!options.updateHint()) {
            return false;
        }
        // For LAUNCH, the action key is built from the package and the resolved activity class, so
        // the card is stored as a plain app launch; every other card stores its A8 key directly.
        String actionKey = onlyOpen ? CapabilityStore.buildAppKey(packageName,
                intent.getComponent().getClassName()) : iconKey;
        // For AIKTV_A8_OPEN the start level is seek progress plus one, so progress 0 gives "1".
        // The level card gets slider mode with bounds "1" and "39"; every other card gets direct
        // mode with empty bounds.
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(store.newFunctionId(),
                getCardTitle(iconKey), actionKey, 0, 0, "ANDROID",
                a8Open ? Integer.toString(seekBar.getProgress() + 1) : "", "1",
                hasLevel ? "slider" : "direct", hasLevel ? "1" : "", hasLevel ? "39" : "");
        binding.vehicleProfileId = modelKey;
        binding.pinned = false;
        binding.capabilityType = "应用卡片";
        binding.menuCategory = category.getCategoryName();
        binding.inputModes = options.currentSelection();
        // The listener and the device settings step run only after the store accepts the binding,
        // and device settings open only when the host is MainActivity.
        if (store.appendBinding(binding)) {
            listener.onCardSaved(binding);
            // The form's next step (选择按键或旋钮): the device choice that ⋮ → 绑定到设备 opens.
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                main.showFunctionSettings(binding, main.getItemName(binding));
            }
            return true;
        }
        Toast.makeText(activity, "保存失败，请检查功能库数据", Toast.LENGTH_LONG).show();
        return false;
    }

    private static String getCardTitle(String iconKey) {
        // Special keys are mapped through StateStepper.mapKey; any other key gets
        // openAndEnableTitle.
        return StateStepper.isSpecialKey(iconKey) ? StateStepper.mapKey(iconKey) : openAndEnableTitle;
    }

    /**
     * Adds a card with 20dp padding, the title above the message with an 8dp gap, and a 16dp gap
     * below the card.
     */
    private static void addNoteCard(Activity activity, LinearLayout content, String title, String message) {
        LinearLayout card = ViewFactory.createColumn(activity);
        int padding = ViewFactory.dpToPx(activity, 20);
        card.setPadding(padding, padding, padding, padding);
        card.setBackgroundResource(R.drawable.bg_card_inner);
        card.addView(ViewFactory.createBodyText(activity, title));
        TextView span = ViewFactory.createSecondaryText(activity, message);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ViewFactory.dpToPx(activity, 8);
        card.addView(span, layoutParams);
        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outer.bottomMargin = ViewFactory.dpToPx(activity, 16);
        content.addView(card, outer);
    }

    private static void decreaseLevel(SeekBar seekBar, View ignored) {
        // Clamping at 0 keeps the saved level from dropping below 1.
        seekBar.setProgress(Math.max(0, seekBar.getProgress() - 1));
    }

    private static void increaseLevel(SeekBar seekBar, View ignored) {
        // Clamping at 38 caps the saved level at 39, matching setMax(38).
        seekBar.setProgress(Math.min(38, seekBar.getProgress() + 1));
    }
}
