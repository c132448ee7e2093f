/*
 * Builds and runs the EVA robot control panel, a full-page dialog with a connection header and a
 * row of tabs. Each tab click sets `currentTab` and calls `rebuildContent`, which fills
 * `sectionContainer` with scene cards, motion and brightness controls, avatar choices or settings.
 * EvaManager state changes reach the panel through `refreshTask`, which refreshes the header
 * status and the connect button. It is added after the dialog opens and removed when the dialog is
 * dismissed. Panel actions go through `isPanelActive`, so nothing runs after the dialog closes or
 * the car profile changes. Static helpers let other screens add or edit function-center bindings
 * whose action string starts with "eva:".
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class EvaPanel {
    private final MainActivity activity;
    private final EvaManager robot;
    private final String ownerId;
    /**
     * Kept as one stored instance because `addListener` and `removeListener` must get the same
     * object. Writing `this::refreshPanel` again at each call can create a new instance each time,
     * which could not be matched on removal.
     */
    private final EvaManager.StateListener refreshTask = this::refreshPanel;
    /**
     * LinkedHashMap keeps the tabs in the order they were created, so `updateTabs` walks them left
     * to right. Keys are the tab names, which also double as the scene category strings.
     */
    private final Map<String, TextView> tabViews = new LinkedHashMap<>();
    /**
     * The tab shown on first build. `showHome` replaces it with the avatar tab before building.
     */
    private String currentTab = "新版表情";

    private AlertDialog dialog;
    private LinearLayout contentLayout;
    private LinearLayout sectionContainer;
    private TextView statusText;
    private OrbView robotView;
    private TextView connectButton;
    private HorizontalScrollView tabScroll;
    private TextView infoText;

    EvaPanel(MainActivity activity) {
        this.activity = activity;
        this.robot = EvaManager.getInstance(activity);
        // Captures the car profile id at construction. `isPanelActive` and `saveNewFunction`
        // compare against it, so a panel opened for one car stops acting once another car becomes
        // current.
        this.ownerId = CarModels.getCurrent().id;
    }

    /**
     * Opens the panel directly on the avatar tab rather than the default expression tab.
     */
    void showHome() {
        currentTab = "首页形象";
        show();
    }

    /**
     * Builds the header, hint, companion entry and tab strip, shows the dialog, and only then
     * registers the state listener and builds the first section. If `showAlert` returns null, none
     * of the listener or content setup happens.
     */
    void show() {
        contentLayout = ViewFactory.createColumn(activity);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        robotView = new OrbView(activity);
        robotView.setScale(1.25f);
        header.addView(robotView, new LinearLayout.LayoutParams(dp(140), dp(110)));
        LinearLayout info = ViewFactory.createColumn(activity);
        info.setPadding(dp(22), 0, 0, 0);
        info.addView(ViewFactory.createDialogTitle(activity, "你好，我是 EVA"));
        statusText = ViewFactory.createSecondaryText(activity, "");
        info.addView(statusText);
        header.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        connectButton = ViewFactory.createButton(activity, "连接 EVA", true);
        connectButton.setOnClickListener(view -> onConnectButton(view));
        // Wide screens (700dp or more) get a 220dp connect button; narrower ones get 140dp.
        int connectWidth = activity.getResources().getConfiguration().screenWidthDp >= 700 ? 220 : 140;
        header.addView(connectButton, new LinearLayout.LayoutParams(dp(connectWidth), dp(64)));
        contentLayout.addView(header);

        TextView hint = ViewFactory.createSecondaryText(activity,
                "先连接并配对你的 EVA，即可直接播放表情、控制动作和自动互动，无需添加功能或绑定按键。");
        hint.setPadding(0, dp(12), 0, dp(16));
        contentLayout.addView(hint);

        TextView companionEntry = ViewFactory.createButton(activity, "和 EVA 聊聊 · 桌面副驾", false);
        contentLayout.addView(companionEntry);
        companionEntry.setOnClickListener(view -> activity.startActivity(new Intent(activity, EvaCompanionActivity.class)));

        tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setBackground(DrawableFactory.createFlatRoundDrawable(dp(18), isDarkMode()));
        tabScroll.setPadding(dp(6), dp(6), dp(6), dp(6));
        LinearLayout tabs = new LinearLayout(activity);
        for (String tabName : new String[] {"新版表情", "日常表情", "音乐互动", "车辆互动", "语音互动", "问候祝福", "动作控制", "首页形象", "连接与设置"}) {
            TextView tab = ViewFactory.createButton(activity, tabName, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(64));
            params.setMargins(0, 0, dp(4), 0);
            tab.setPadding(dp(22), dp(10), dp(22), dp(10));
            tabs.addView(tab, params);
            tabViews.put(tabName, tab);
            // Each lambda captures its own `tabName` from the loop, so every tab selects its own
            // section.
            tab.setOnClickListener(view -> selectTab(tabName, view));
        }
        tabScroll.addView(tabs);
        contentLayout.addView(tabScroll);

        sectionContainer = ViewFactory.createColumn(activity);
        contentLayout.addView(sectionContainer);
        // The confirm slot is labelled as stopping interaction. Its callback always returns false,
        // and that value is handed back to ViewFactory.
        dialog = ViewFactory.showAlert(activity, "EVA 机器人", "陪伴 · 表情 · 互动", contentLayout, "停止互动", "返回", () -> stopInteraction());
        if (dialog == null) return;
        // The dialog's own cancel button is hidden; closing is left to the other controls of the
        // dialog.
        dialog.findViewById(R.id.full_page_cancel).setVisibility(View.GONE);
        // Dismissal unregisters the state listener and cancels any connection still in progress,
        // so a scan or connect does not outlive the panel.
        dialog.setOnDismissListener(di -> onDialogDismiss(di));
        robot.addListener(refreshTask);
        rebuildContent();
    }

    private boolean stopInteraction() {
        robot.stopInteraction();
        return false;
    }

    private void onDialogDismiss(DialogInterface di) {
        robot.removeListener(refreshTask);
        robot.cancelConnecting();
    }

    private void selectTab(String tabName, View view) {
        currentTab = tabName;
        rebuildContent();
    }

    /**
     * Clears and repopulates `sectionContainer` for `currentTab`. The action, settings and avatar
     * tabs have dedicated builders and return early. Every other tab shows the scenes from
     * `robot.catalog.scenes` whose `category` equals the tab name, laid out as a grid of cards.
     */
    private void rebuildContent() {
        updateTabs();
        // The header avatar stays still while the avatar picker is shown.
        if (robotView != null) robotView.setAnimationEnabled(!currentTab.equals("首页形象"));
        // Only the settings builder sets `infoText` again, so `refreshPanel` stops writing version
        // text into a view that is no longer on screen.
        infoText = null;
        sectionContainer.removeAllViews();
        sectionContainer.addView(ViewFactory.createDialogTitle(activity, currentTab));
        if (currentTab.equals("动作控制")) {
            buildActionSection();
            return;
        }
        if (currentTab.equals("连接与设置")) {
            buildSettingsSection();
            return;
        }
        if (currentTab.equals("首页形象")) {
            buildHomeSection();
            return;
        }
        if (currentTab.equals("新版表情")) {
            sectionContainer.addView(ViewFactory.createSecondaryText(activity,
                    "已适配新资源中的表情和主副驾播报。机器人版本支持后即可播放。"));
        }
        if (currentTab.equals("语音互动")) {
            sectionContainer.addView(ViewFactory.createSecondaryText(activity,
                    "支持的车机语音状态会自动联动；也可点选聆听、回应等表情。"));
        }
        // The grid has 4 columns on screens of 700dp or more, and 2 otherwise.
        int buttonsPerRow = activity.getResources().getConfiguration().screenWidthDp >= 700 ? 4 : 2;
        LinearLayout rowLayout = null;
        int index = 0;
        for (EvaSceneManager.SceneConfig config : robot.catalog.scenes) {
            if (!currentTab.equals(config.category)) continue;
            // Only matching scenes advance `index`, so rows break on matching cards. For example,
            // with 2 columns and 5 matching scenes, rows start at indices 0, 2 and 4, giving rows
            // of 2, 2 and 1 cards.
            if (index++ % buttonsPerRow == 0) {
                rowLayout = new LinearLayout(activity);
                sectionContainer.addView(rowLayout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout card = ViewFactory.createColumn(activity);
            card.setGravity(Gravity.CENTER);
            card.setBackgroundResource(R.drawable.bg_card_inner);
            card.setPadding(dp(12), dp(12), dp(12), dp(12));
            EvaEmojiView emoji = new EvaEmojiView(activity);
            // The grid card's preview is set with `false`, while the detail dialog uses `true` for
            // the same scene code.
            emoji.setExpressionState(robot.catalog.resolveSceneCode(config), false);
            card.addView(emoji, new LinearLayout.LayoutParams(dp(116), dp(84)));
            TextView label = ViewFactory.createBodyText(activity, config.label);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            card.addView(label, new LinearLayout.LayoutParams(-1, dp(56)));
            // Zero width with weight 1 gives every card in a row an equal share of the width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(dp(5), dp(8), dp(5), 0);
            rowLayout.addView(card, params);
            card.setContentDescription("预览 EVA：" + config.label);
            card.setClickable(true);
            card.setFocusable(true);
            card.setOnClickListener(view -> openExpressionDialog(config, view));
        }
        // Pad the last row so its cards keep the same width as the others.
        if (rowLayout != null) {
            // In the 5-scene, 2-column example, the last row holds 1 card, so one invisible
            // weight-1 view is added. That card then takes half the width instead of all of it. If
            // no scene matches, `rowLayout` stays null and no padding is added.
            while (rowLayout.getChildCount() < buttonsPerRow) {
                rowLayout.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /**
     * Lays out one preview card per entry in `OrbView.AVATAR_IDS`, paired by index with
     * `AVATAR_NAMES`. The saved avatar is marked as in use.
     */
    private void buildHomeSection() {
        sectionContainer.addView(ViewFactory.createSecondaryText(activity,
                "点选形象即可预览动态效果，也可长按首页 EVA 切换。仅改变首页展示。"));
        // The avatar grid has 4 columns only at 1100dp or more, and 2 otherwise.
        int columns = activity.getResources().getConfiguration().screenWidthDp >= 1100 ? 4 : 2;
        LinearLayout row = null;
        for (int i = 0; i < OrbView.AVATAR_IDS.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.topMargin = dp(16);
                sectionContainer.addView(row, rp);
            }
            String id = OrbView.AVATAR_IDS[i];
            String name = OrbView.AVATAR_NAMES[i];
            // The saved avatar is re-read for each card, so after `playAction` saves a new choice
            // and rebuilds, exactly the matching card shows the check mark.
            boolean selected = id.equals(OrbView.loadSavedAvatar(activity));
            LinearLayout card = buildCard(name, selected ? "✓ 正在使用" : "点击使用");
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            OrbView preview = new OrbView(activity);
            preview.setAvatar(id);
            // Inserted at index 0 so the preview sits above the title and description that
            // `buildCard` already added.
            card.addView(preview, 0, new LinearLayout.LayoutParams(dp(164), dp(140)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // Every column after the first gets a 14dp left gap; the first column stays flush with
            // the row edge.
            if (i % columns > 0) params.leftMargin = dp(14);
            row.addView(card, params);
            card.setSelected(selected);
            card.setContentDescription(name + (selected ? "，已选中" : "，动态预览"));
            card.setClickable(true);
            card.setFocusable(true);
            card.setOnClickListener(view -> playAction(id, view));
        }
        if (row != null) {
            while (row.getChildCount() < columns) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /**
     * Shows a detail dialog for one scene, with an animated preview, a shortcut to the function
     * center, and a confirm button that either plays the scene or starts connecting.
     */
    private void showExpressionDialog(EvaSceneManager.SceneConfig config) {
        if (!isPanelActive()) return;
        LinearLayout content = ViewFactory.createColumn(activity);
        EvaEmojiView preview = new EvaEmojiView(activity);
        preview.setExpressionState(robot.catalog.resolveSceneCode(config), true);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(280), dp(208));
        previewParams.gravity = Gravity.CENTER;
        content.addView(preview, previewParams);
        content.addView(ViewFactory.createSecondaryText(activity, "连接 EVA 后即可直接播放这套表情与动作。"));
        addActionButton(content, "更多 · 设置按键或旋钮快捷操作", false, () -> addExpressionFunction(config));
        AlertDialog panel = ViewFactory.showAlert(activity, config.label, "EVA 表情", content,
                robot.isConnected() ? "让 EVA 播放" : "连接 EVA 后播放", "返回",
                () -> onExpressionSetup(config));
        if (panel == null) return;
        panel.findViewById(R.id.full_page_cancel).setVisibility(View.GONE);
        // Keep the confirm button label in sync with the connection state.
        EvaManager.StateListener listener = () -> updateConnectButton(panel);
        robot.addListener(listener);
        panel.setOnDismissListener(di -> removeRefreshTask(listener, di));
    }

    /**
     * When connected, it plays the scene by id and reports any error. Otherwise it takes the same
     * connect-or-cancel path as the header button. It always returns false to ViewFactory.
     */
    private boolean onExpressionSetup(EvaSceneManager.SceneConfig config) {
        if (robot.isConnected()) {
            robot.playAction(config.id, true, (data, error) -> showResult(data, error));
        } else {
            connectOrCancel();
        }
        return false;
    }

    private void removeRefreshTask(EvaManager.StateListener listener, DialogInterface di) {
        robot.removeListener(listener);
    }

    private void updateConnectButton(AlertDialog panel) {
        // Relies on the confirm button having the id `full_page_ok` in the layout used by
        // `showAlert`.
        TextView button = panel.findViewById(R.id.full_page_ok);
        button.setText(robot.isConnected() ? "让 EVA 播放" : "连接 EVA 后播放");
    }

    private void openExpressionDialog(EvaSceneManager.SceneConfig config, View view) {
        showExpressionDialog(config);
    }

    private void addExpressionFunction(EvaSceneManager.SceneConfig config) {
        // The stored target becomes "eva:scene/<id>" once `showAddFunctionDialog` adds its prefix.
        // This keeps scene bindings distinct from the plain motion values.
        showAddFunctionDialog("scene/" + config.id, "EVA · " + config.label);
    }

    /**
     * Builds two cards, one for motion and one for screen and brightness. Each button plays its
     * value on tap and offers to save it to the function center on long press.
     */
    private void buildActionSection() {
        sectionContainer.addView(ViewFactory.createSecondaryText(activity,
                "点按即可互动；长按动作可加入功能中心，再绑定按键、旋钮或自动执行。"));
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 1100;
        LinearLayout cards = new LinearLayout(activity);
        // At 1100dp or more the two cards sit side by side with equal weight and zero width. Below
        // that they stack at full width (-1) with weight 0.
        cards.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(18);
        sectionContainer.addView(cards, cardParams);
        LinearLayout motionCard = buildCard("和 EVA 互动", "方向与幅度已配好，直接点选");
        LinearLayout lightCard = buildCard("屏幕与亮度", "按你的习惯调整显示");
        cards.addView(motionCard, new LinearLayout.LayoutParams(wide ? 0 : -1, -2, wide ? 1 : 0));
        LinearLayout.LayoutParams lightParams = new LinearLayout.LayoutParams(wide ? 0 : -1, -2, wide ? 1 : 0);
        // The gap between the cards goes on the left when they are side by side, and on top when
        // they are stacked.
        if (wide) lightParams.leftMargin = dp(18);
        else lightParams.topMargin = dp(18);
        cards.addView(lightCard, lightParams);
        addChoiceRow(motionCard, new String[] {"←  向左看", "回到正前方", "向右看  →"},
                new String[] {"left", "center", "right"});
        addChoiceRow(motionCard, new String[] {"抬头", "点点头", "低头"},
                new String[] {"look_up", "nod", "look_down"});
        addChoiceRow(motionCard, new String[] {"跳支舞", "停止互动"},
                new String[] {"dance", "stop"});
        addChoiceRow(lightCard, new String[] {"点亮屏幕", "关闭屏幕", "清空屏幕"},
                new String[] {"screen_on", "screen_off", "clear"});
        TextView brightnessText = ViewFactory.createBodyText(activity, "屏幕亮度  " + robot.getBrightness() + "%");
        brightnessText.setPadding(0, dp(20), 0, 0);
        lightCard.addView(brightnessText);
        SeekBar brightnessBar = new SeekBar(activity);
        brightnessBar.setMax(100);
        // Set before the listener is attached, so the starting position does not trigger a send;
        // the label above already shows the same value.
        brightnessBar.setProgress(robot.getBrightness());
        lightCard.addView(brightnessBar, new LinearLayout.LayoutParams(-1, dp(64)));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only the label follows the thumb live; nothing is sent to the robot here.
                brightnessText.setText("屏幕亮度  " + value + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The brightness is only sent once the user releases the bar.
                if (isPanelActive()) robot.setBrightness(seekBar.getProgress(), (data, error) -> showResult(data, error));
            }
        });
        addChoiceRow(lightCard, new String[] {"暗一点", "亮一点"}, new String[] {"dimmer", "brighter"});
    }

    /**
     * Shows the connection state, version info, the automatic-interaction switches and the
     * maintenance actions. Each switch key is read and written through `robot.currentSettings()`.
     */
    private void buildSettingsSection() {
        sectionContainer.addView(ViewFactory.createBodyText(activity,
                robot.isConnected() ? "EVA 已连接" : robot.getStatusMessage()));
        addActionButton(sectionContainer, "固件升级与表情 DIY", false, () -> openFirmwareUpgrade());
        // Empty version strings show the placeholder from `textOrDefault`. Later state updates
        // rewrite this text through `refreshPanel` while this tab is shown.
        infoText = ViewFactory.createSecondaryText(activity, "固件 " + textOrDefault(robot.getFotaVersion())
                + "  ·  表情资源 " + textOrDefault(robot.getSotaVersion()));
        sectionContainer.addView(infoText);
        addActionButton(sectionContainer, "刷新状态", false, () -> refreshStatus());
        addSwitchRow("vehicle", "跟随本车已识别的车辆状态互动", true);
        addSwitchRow("idle", "待机时自然眨眼", true);
        addSwitchRow("music", "跟随音乐互动", true);
        addSwitchRow("voice", "跟随已识别的语音助手互动", true);
        addSwitchRow("touch", "回应屏幕触摸", true);
        addSwitchRow("followScreen", "跟随车机屏幕休息", true);
        addSwitchRow("motion", "互动时配合转头和点头", true);
        addSwitchRow("speech", "问候时配合吉+已开启的语音播报", true);
        sectionContainer.addView(ViewFactory.createSecondaryText(this.activity,
                "触摸 EVA：单击回应，长按进入或退出木鱼，快速双击进入念珠，再单击退出。不同版本会自动使用可用表情。"));
        // Like every action button, this only runs through `runIfActive`, so it is ignored once
        // the panel is inactive.
        addActionButton(sectionContainer, "暂停自动连接", false, robot::disable);
        addActionButton(sectionContainer, "重新启动 EVA", false, () -> confirmRestart());
        addActionButton(sectionContainer, "解除绑定", false, () -> confirmUnbind());
    }

    /**
     * Asks the robot for fresh info, then redraws right away with whatever the manager currently
     * reports.
     */
    private void refreshStatus() {
        robot.refreshRobotInfo();
        refreshPanel();
    }

    private void confirmRestart() {
        ViewFactory.showConfirmDialog(activity, "重新启动 EVA", "EVA 会短暂断开",
                "保持机器人通电，重启后会自动恢复连接。", "重新启动", false, () -> restartEva());
    }

    private void restartEva() {
        robot.restartRobot((data, error) -> showResult(data, error));
    }

    private void confirmUnbind() {
        ViewFactory.showConfirmDialog(activity, "解除 EVA 绑定", "解除当前机器人的绑定",
                "解除后，需要重新连接才能使用。", "解除绑定", true, () -> unbindRobot());
    }

    private void unbindRobot() {
        robot.unbind((data, error) -> showResult(data, error));
    }

    private void openFirmwareUpgrade() {
        // The upgrade dialog is created with only the activity; it does not share state with this
        // panel.
        new EvaUpgradeDialog(activity).buildContent();
    }

    /**
     * Returns a rounded card column with a title and an optional description. An empty description
     * adds no second line. Callers add further children below or, as the avatar grid does, at
     * index 0.
     */
    private LinearLayout buildCard(String title, String description) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setPadding(dp(22), dp(20), dp(22), dp(22));
        card.setBackground(DrawableFactory.createCardDrawable(activity, dp(24), isDarkMode()));
        card.addView(ViewFactory.createDialogTitle(activity, title));
        if (!description.isEmpty()) {
            card.addView(ViewFactory.createSecondaryText(activity, description));
        }
        return card;
    }

    private void addSwitchRow(String key, String label, boolean defaultOn) {
        Switch toggle = new Switch(ViewFactory.themedContext(activity));
        toggle.setText(label);
        toggle.setTextColor(ViewFactory.themedContext(activity).getResources().getColor(R.color.text));
        toggle.setMinHeight(dp(64));
        // The saved value is applied before the change listener is attached, so setting the
        // initial state does not write the option back or call `onSettingsChanged`.
        toggle.setChecked(robot.currentSettings().getOption(key, defaultOn));
        sectionContainer.addView(toggle);
        toggle.setOnCheckedChangeListener((button, checked) -> onSwitchToggled(key, button, checked));
    }

    private void onSwitchToggled(String key, CompoundButton button, boolean checked) {
        if (!isPanelActive()) return;
        // The option is stored first, then the manager is told, so `onSettingsChanged` sees the
        // new value.
        robot.currentSettings().setOption(key, checked);
        robot.onSettingsChanged();
    }

    private void addActionButton(LinearLayout parent, String label, boolean primary, Runnable action) {
        TextView button = ViewFactory.createButton(activity, label, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(button, params);
        // Every action passed in is checked against `isPanelActive` at click time, not when the
        // button is built.
        button.setOnClickListener(view -> runIfActive(action, view));
    }

    /**
     * Creates one equal-width button per label. `values` is read at the same index as `labels`, so
     * it must be at least as long or the loop throws.
     */
    private void addChoiceRow(LinearLayout parent, String[] labels, String[] values) {
        LinearLayout row = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(row, params);
        for (int index = 0; index < labels.length; index++) {
            String label = labels[index];
            String value = values[index];
            TextView button = ViewFactory.createButton(activity, label, false);
            button.setMinHeight(dp(76));
            button.setMaxLines(2);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(80), 1);
            if (index > 0) buttonParams.leftMargin = dp(12);
            row.addView(button, buttonParams);
            button.setOnClickListener(view -> playExpression(value, view));
            // Long press saves the raw value (for example "nod") so the stored action is
            // "eva:nod". That is the same string `playExpression` sends.
            button.setOnLongClickListener(view -> onExpressionLongClick(value, label, view));
        }
    }

    private void playExpression(String value, View view) {
        // Goes through ReadyChecker with the "eva:" prefix, the same action format used for
        // function-center bindings, rather than calling the robot directly.
        if (isPanelActive()) ReadyChecker.performAction(activity, "eva:" + value, (data, error) -> showResult(data, error));
    }

    private boolean onExpressionLongClick(String value, String label, View view) {
        if (isPanelActive()) showAddFunctionDialog(value, label);
        // Always returns true to consume the long press, so releasing the finger does not also
        // fire the tap and play the motion.
        return true;
    }

    /**
     * Saves the tapped avatar as the home avatar and rebuilds so the selection mark moves. It does
     * not send anything to the robot.
     */
    private void playAction(String id, View view) {
        if (!isPanelActive()) return;
        OrbView.setSavedAvatar(activity, id);
        rebuildContent();
    }

    private void showAddFunctionDialog(String target, String defaultLabel) {
        // Any binding whose action already equals this "eva:" string stops the dialog with a
        // toast, so the same action cannot be added twice.
        String pendingTarget = "eva:" + target;
        FunctionCatalog store = new FunctionCatalog(activity);
        for (FunctionCatalog.Binding binding : store.allBindings()) {
            if (pendingTarget.equals(binding.action)) {
                Toast.makeText(activity, "功能中心已有这个 EVA 动作", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText nameInput = ViewFactory.createTextField(activity, "功能名称");
        nameInput.setText(defaultLabel);
        content.addView(nameInput);
        // New entries are offered button and rotary input modes.
        BindingOptionsPanel options = new BindingOptionsPanel(activity, "button,rotary");
        content.addView(options.container);
        ViewFactory.showDialog(activity, "加入功能中心", "添加后可绑定按键、旋钮或放入自动执行",
                content, "添加", "返回", () -> saveNewFunction(options, nameInput, pendingTarget, store));
    }

    /**
     * Validation order: the car must still be the one the panel opened for, the binding options
     * must pass `updateHint`, and the trimmed name must be 1 to 96 characters. A failure returns
     * false without saving; only a completed save returns true.
     */
    private boolean saveNewFunction(BindingOptionsPanel options, EditText nameInput,
                                    String pendingTarget, FunctionCatalog store) {
        if (!ownerId.equals(CarModels.getCurrent().id)) return false;
        if (!options.updateHint()) return false;
        String entryLabel = nameInput.getText().toString().trim();
        if (entryLabel.isEmpty() || entryLabel.length() > 96) {
            nameInput.setError("请输入 1～96 个字的名称");
            return false;
        }
        // A random UUID after "eva-" gives each entry a fresh id, even when two entries share a
        // name.
        FunctionCatalog.Binding entry = new FunctionCatalog.Binding("eva-" + UUID.randomUUID(), entryLabel, pendingTarget, 0, 0, "");
        entry.vehicleProfileId = ownerId;
        entry.userEdited = true;
        entry.inputModes = options.currentSelection();
        entry.source = "device";
        store.add(entry);
        // Called after `store.add`, once the new binding is stored.
        activity.clearSession();
        Toast.makeText(activity, "已加入功能中心", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Static so that other screens can edit an existing EVA binding without opening the panel.
     * Only the name and input modes can change; the action stays as stored.
     */
    static void showEditFunctionDialog(MainActivity activity, FunctionCatalog store, FunctionCatalog.Binding editing) {
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText nameInput = ViewFactory.createTextField(activity, "功能名称");
        nameInput.setText(editing.title);
        content.addView(nameInput);
        BindingOptionsPanel options = new BindingOptionsPanel(activity, editing.inputModes);
        content.addView(options.container);
        ViewFactory.showDialog(activity, "编辑 EVA 功能", "动作保持原来的选择", content,
                "保存", "返回", () -> saveEditedFunction(nameInput, options, store, editing, activity));
    }

    private static boolean saveEditedFunction(EditText nameInput, BindingOptionsPanel options,
                                              FunctionCatalog store, FunctionCatalog.Binding editing, MainActivity activity) {
        String label = nameInput.getText().toString().trim();
        // Uses the same 1 to 96 trimmed-length rule as new entries.
        if (label.isEmpty() || label.length() > 96 || !options.updateHint()) return false;
        // Re-read the stored entry; only save if it still points at the same action.
        FunctionCatalog.Binding current = store.findBinding(editing.id);
        if (current == null || !current.action.equals(editing.action)
                || !FunctionFilter.isSelectedForCar(current)) return false;
        current.title = label;
        current.inputModes = options.currentSelection();
        current.userEdited = true;
        store.saveBinding(current);
        activity.clearSession();
        return true;
    }

    private void onConnectButton(View view) {
        if (isPanelActive()) connectOrCancel();
    }

    /**
     * The button's meaning depends on state. While connecting it cancels; when connected it jumps
     * to the settings tab; otherwise it requests scan permissions and then searches.
     */
    private void connectOrCancel() {
        if (robot.isConnecting()) {
            robot.cancelConnecting();
        } else if (robot.isConnected()) {
            currentTab = "连接与设置";
            rebuildContent();
        } else {
            activity.requestScanPermissions(this::findRobots);
        }
    }

    private void findRobots() {
        if (!isPanelActive()) return;
        // `connectNew` hands the found devices to `showDevicePicker`, which checks again that the
        // panel is still active.
        robot.connectNew(this::showDevicePicker);
    }

    private void showDevicePicker(List<BleWifiProvisioner.BleDevice> devices) {
        if (!isPanelActive()) return;
        String[] names = new String[devices.size()];
        for (int index = 0; index < names.length; index++) {
            // Entries are numbered from 1 for display; for example, the third device appears as
            // "EVA 3 · " followed by its name. `which` in the callback is still the 0-based list
            // index.
            names[index] = "EVA " + (index + 1) + " · " + devices.get(index).name;
        }
        ViewFactory.showChoiceDialog(activity, "选择你的 EVA", "附近有多台机器人，请选择要连接的一台",
                names, (dialog, which) -> onDeviceChosen(devices, dialog, which));
    }

    private void onDeviceChosen(List<BleWifiProvisioner.BleDevice> devices, DialogInterface dialog, int which) {
        if (isPanelActive()) robot.connectDevice(devices.get(which));
    }

    /**
     * Only the error is used: a non-empty error shows a long toast, and `data` is ignored. `error`
     * must not be null, because `isEmpty` is called on it.
     */
    private void showResult(JSONObject data, String error) {
        if (!isPanelActive()) return;
        if (!error.isEmpty()) Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on each manager state change. When the panel is no longer active it closes a
     * still-showing dialog instead, and the resulting dismissal removes this listener.
     */
    private void refreshPanel() {
        if (!isPanelActive()) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            return;
        }
        String status = robot.getStatusMessage();
        String dtc = robot.getDtcInfo();
        // Diagnostic info goes on a second line only when it is non-empty.
        statusText.setText(status + (dtc.isEmpty() ? "" : "\n" + dtc));
        if (infoText != null) {
            infoText.setText("固件 " + textOrDefault(robot.getFotaVersion())
                    + "  ·  表情资源 " + textOrDefault(robot.getSotaVersion()));
        }
        // Label priority is connected, then connecting, then bound but disconnected, then never
        // bound.
        connectButton.setText(robot.isConnected() ? "已连接 · 查看状态"
                : robot.isConnecting() ? "正在连接… 点击取消"
                : robot.hasBinding() ? "重新连接 EVA" : "连接 EVA");
    }

    /**
     * Restyles every tab: the selected one is bold, uses the accent color and a solid background,
     * and is marked selected for accessibility; the rest get a transparent background.
     */
    private void updateTabs() {
        for (Map.Entry<String, TextView> entry : tabViews.entrySet()) {
            TextView tab = entry.getValue();
            boolean selected = entry.getKey().equals(currentTab);
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(selected ? ViewFactory.themedContext(activity).getResources().getColor(R.color.accent)
                    : DrawableFactory.textColor(isDarkMode()));
            tab.setBackground(selected ? DrawableFactory.createSolidRoundDrawable(activity, dp(13), isDarkMode()) : new ColorDrawable(0));
            tab.setContentDescription(entry.getKey() + (selected ? "，已选中" : ""));
            // Posted so the scroll runs after layout, when `getLeft` and the widths have real
            // values.
            if (selected) tab.post(() -> scrollTabIntoView(tab));
        }
    }

    private void scrollTabIntoView(TextView tab) {
        if (!isPanelActive()) return;
        // Centers the tab in the strip. For example, a tab at left 600 and width 200 in an
        // 800-wide strip gives 600 - 400 + 100 = 300. Tabs near the start give negative targets,
        // which are clamped to 0.
        int target = tab.getLeft() - tabScroll.getWidth() / 2 + tab.getWidth() / 2;
        tabScroll.smoothScrollTo(Math.max(0, target), 0);
    }

    // The panel only acts while its dialog is shown and the car profile it was opened for is still current.
    private boolean isPanelActive() {
        return dialog != null && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                && ownerId.equals(CarModels.getCurrent().id);
    }

    private boolean isDarkMode() {
        // Only the night bits of `uiMode` are compared, using the themed context rather than the
        // activity's own configuration.
        return (ViewFactory.themedContext(activity).getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private void runIfActive(Runnable action, View view) {
        if (isPanelActive()) action.run();
    }

    /**
     * Turns an empty version into the "read after connecting" placeholder. The value must not be
     * null.
     */
    private static String textOrDefault(String value) {
        return value.isEmpty() ? "连接后读取" : value;
    }

    /**
     * Converts density-independent units to pixels through ViewFactory; all sizes in this class
     * pass through here.
     */
    private int dp(int value) {
        return ViewFactory.dpToPx(activity, value);
    }
}
