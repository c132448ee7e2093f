/*
 * Builds the scene section of a settings screen and the dialogs that create and link scenes,
 * reading and writing one shared DeviceRepository. buildSceneSection adds a header row with an add
 * button, then one numbered card per record that passes isManualBinding. Each card summarises
 * status, steps (describeActions), references (describeBindings) and restore scene, and routes its
 * four buttons to SceneCardListener, the restore picker or a TrialRunAction. The template dialogs
 * create entry and restore pairs through addScenePair, then call onChanged before onConfigure on
 * the new entry. Code here that writes to the repository calls onChanged afterwards so the host
 * can rebuild the screen.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class SceneCardBuilder {
    /**
     * Callbacks through which cards hand the user's choices back to the host; onChanged follows
     * each repository write made in this class.
     */
    interface SceneCardListener {
        void onConfigure(DeviceRepository.FlowRule record);
        void onNameChosen(String sceneId);
        void onBindGesture(DeviceRepository.FlowRule record);
        void onChanged();
    }

    /**
     * True only for a non-repeating record whose target is "manual" and whose extraA is empty or
     * equals the current car model id; both the section list and the restore picker filter scenes
     * with it.
     */
    static boolean isManualBinding(DeviceRepository.FlowRule record) {
        if (record.repeat || !"manual".equals(record.target)) return false;
        String currentBrand = CarModels.getCurrent().id;
        return record.extraA.length() == 0 || record.extraA.equals(currentBrand);
    }

    /**
     * Example: two steps where the second waits 1500 ms gives "2 步动作 · [A] → [B] 等待 1.5 秒"; an
     * empty step list returns the placeholder text instead.
     */
    static String describeActions(DeviceRepository repository, FunctionCatalog catalog, String sceneId) {
        List<DeviceRepository.ActionDelay> actions = repository.getFlowActions(sceneId);
        if (actions.isEmpty()) return "尚无动作 · 请点选配置";
        List<String> labels = new ArrayList<>();
        for (DeviceRepository.ActionDelay action : actions) {
            labels.add("[" + stepLabel(repository, catalog, action) + "]" + waitText(action));
        }
        return actions.size() + " 步动作 · " + TextUtils.join(" → ", labels);
    }

    /** A step's name: the saved scene it names, or else the function catalog's label for it. */
    static String stepLabel(DeviceRepository repository, FunctionCatalog catalog, DeviceRepository.ActionDelay action) {
        DeviceRepository.FlowRule scene = repository.findScene(DeviceRepository.extractModelSuffix(action.action));
        return scene != null ? scene.label : catalog.labelFor(action.action);
    }

    static String waitText(DeviceRepository.ActionDelay action) {
        // Dividing by 1000.0 keeps fractions, so 1500 ms reads as 1.5 seconds; zero or negative
        // delays add nothing.
        return action.delayMs > 0 ? " 等待 " + (action.delayMs / 1000.0) + " 秒" : "";
    }

    /**
     * Collects two kinds of references to the token "scene:" + sceneId: knob gesture slots on each
     * stored device, and other non-repeating scene rules whose main or else steps contain that
     * token.
     */
    static String describeBindings(DeviceRepository repository, String sceneId) {
        List<String> labels = new ArrayList<>();
        String token = "scene:" + sceneId;
        for (DeviceRepository.DeviceInfo device : repository.loadProfiles()) {
            ButtonSpec spec = repository.getKnobNav(device.mac);
            // Only the first four slots are read, and slot i is named by
            // ButtonSpec.GESTURE_KEYS[i].
            for (int i = 0; i < 4; i++) {
                if (token.equals(spec.bindings[i])) {
                    // Notes are appended when the knob mode is not "gesture", when slot 1 has
                    // doubleReturn set, and when the device is disabled.
                    labels.add(repository.getDisplayName(device.mac) + " · "
                        + DeviceRepository.getActionLabel(ButtonSpec.GESTURE_KEYS[i])
                        + (("gesture".equals(spec.mode) ? "" : "（直达档未启用）")
                        + (i == 1 && spec.doubleReturn ? "（双击回浏览优先）" : "")
                        + (repository.isDeviceEnabled(device.mac) ? "" : "（设备停用）")));
                }
            }
        }
        for (DeviceRepository.FlowRule rule : repository.loadScenes()) {
            // Copying into a new list keeps addAll off the list the repository returned.
            List<DeviceRepository.ActionDelay> steps = new ArrayList<>(repository.getFlowActions(rule.trigger));
            steps.addAll(repository.getElseActions(rule.trigger));
            boolean containsScene = false;
            // The loop runs on after a match; any single matching step is enough to set the flag.
            for (DeviceRepository.ActionDelay step : steps) if (token.equals(step.action)) containsScene = true;
            if (containsScene && !rule.repeat) {
                // An empty rule.value means the rule applies to all devices; the text names the
                // scene being described, not the rule.
                labels.add((rule.value.length() == 0 ? "所有设备" : repository.getDisplayName(rule.value))
                    + " · " + DeviceRepository.getActionLabel(rule.target)
                    + "：" + repository.findScene(sceneId).label
                    + (rule.enabled ? "" : "（绑定未启用）"));
            }
        }
        return labels.isEmpty() ? "未绑定设备或手势" : TextUtils.join("；", labels);
    }

    static LinearLayout newColumn(Activity activity) {
        return ViewFactory.createColumn(activity);
    }

    static void buildSceneSection(Activity activity, LinearLayout parent,
        DeviceRepository repository, SceneCardListener listener) {
        // The title column takes weight 1 so the add button keeps its own width at the row's right
        // end.
        LinearLayout actionsRow = ViewFactory.createRow(activity);
        actionsRow.setMinimumHeight(ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height));
        LinearLayout titles = ViewFactory.createColumn(activity);
        titles.addView(ViewFactory.createDialogTitle(activity, "我的场景"));
        titles.addView(ViewFactory.createSecondaryText(activity, "进入与还原分开保存；添加后未启用、未绑定"));
        actionsRow.addView(titles, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView add = ViewFactory.createButton(activity, "＋ 添加场景", true);
        add.setMinWidth(ViewFactory.dpToPx(activity, 220));
        add.setPadding(ViewFactory.dpToPx(activity, 28), 0, ViewFactory.dpToPx(activity, 28), 0);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showTemplateDialog(activity, repository, listener);
            }
        });
        actionsRow.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height)));
        LinearLayout rules = ViewFactory.createColumn(activity);
        rules.addView(actionsRow);
        int count = 0;
        // count grows only for records shown, so cards read 01, 02, … with no gaps for filtered
        // records.
        for (DeviceRepository.FlowRule rule : repository.loadScenes()) {
            if (isManualBinding(rule)) {
                rules.addView(createSceneCard(activity, repository, listener,
                    rule, ++count), buildSpacedParams(activity, true));
            }
        }
        LinearLayout.LayoutParams rulesParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        rulesParams.bottomMargin = ViewFactory.dpToPx(activity, 24);
        parent.addView(rules, rulesParams);
    }

    /**
     * Lays out one card: a head row of number badge, icon and title, three two-line summaries,
     * then two rows of two buttons.
     */
    private static LinearLayout createSceneCard(Activity activity, DeviceRepository repository,
        SceneCardListener listener,
        final DeviceRepository.FlowRule rule, int number) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_card_inner);
        card.setPadding(ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 14),
            ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 14));

        LinearLayout head = ViewFactory.createRow(activity);
        // Locale.US keeps ASCII digits; 7 becomes "07", and numbers of 100 or more print in full.
        TextView index = ViewFactory.createBodyText(activity, String.format(Locale.US, "%02d", number));
        index.setWidth(ViewFactory.dpToPx(activity, 48));
        index.setHeight(ViewFactory.dpToPx(activity, 48));
        index.setGravity(Gravity.CENTER);
        index.setBackgroundResource(ThemeColors.getAvatarBackground(activity));
        index.setTextColor(ThemeColors.getOnAccentColor(activity));
        index.setTypeface(null, Typeface.BOLD);
        head.addView(index);

        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
            ViewFactory.dpToPx(activity, 24), ViewFactory.dpToPx(activity, 24), Gravity.CENTER);
        ImageView scene = new ImageView(ThemeColors.themedContext(activity));
        scene.setImageResource(R.drawable.ic_layers);
        scene.setColorFilter(Color.WHITE);
        FrameLayout circle = new FrameLayout(ThemeColors.themedContext(activity));
        circle.setBackgroundResource(R.drawable.bg_tile_purple);
        circle.addView(scene, iconLp);
        LinearLayout.LayoutParams glyphLp = new LinearLayout.LayoutParams(
            ViewFactory.dpToPx(activity, 44), ViewFactory.dpToPx(activity, 44));
        glyphLp.setMarginStart(ViewFactory.dpToPx(activity, 10));
        head.addView(circle, glyphLp);

        TextView title = ViewFactory.createBodyText(activity, rule.label);
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title fill whatever the badge and icon leave.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        titleLp.setMarginStart(ViewFactory.dpToPx(activity, 12));
        head.addView(title, titleLp);
        card.addView(head);
        card.addView(createSummaryText(activity,
            (rule.enabled ? "已启用" : "未启用") + " · " + describeActions(repository, new FunctionCatalog(activity), rule.trigger)));
        card.addView(createSummaryText(activity, describeBindings(repository, rule.trigger)));

        // rule.extraB is looked up as the restore scene's id; when no scene is found the card says
        // only this scene runs.
        DeviceRepository.FlowRule restore = repository.findScene(rule.extraB);
        card.addView(createSummaryText(activity, restore == null
            ? "未配置还原任务 · 仅运行本场景"
            : "还原任务：" + restore.label + " · 须单独执行，不自动恢复"));

        LinearLayout actionsRows = ViewFactory.createColumn(activity);
        LinearLayout.LayoutParams rowsLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // rowsLp separates the button block from the summaries, while the actions params give the
        // 12 dp gap between the two button rows.
        rowsLp.topMargin = ViewFactory.dpToPx(activity, 12);
        LinearLayout topRow = ViewFactory.createRow(activity);
        LinearLayout bottomRow = ViewFactory.createRow(activity);
        LinearLayout.LayoutParams actions = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        actions.topMargin = ViewFactory.dpToPx(activity, 12);
        addActionButton(activity, topRow, "配置动作",
            new Runnable() { @Override public void run() { listener.onConfigure(rule); } });
        addActionButton(activity, topRow, "绑定手势",
            new Runnable() { @Override public void run() { listener.onBindGesture(rule); } });
        addActionButton(activity, bottomRow, "配置还原",
            new Runnable() { @Override public void run() {
                showRestorePicker(activity, repository, rule, listener);
            } });
        // The trial run first asks for confirmation; see TrialRunAction.
        addActionButton(activity, bottomRow, "试运行", new TrialRunAction(activity, rule, listener));
        actionsRows.addView(topRow);
        actionsRows.addView(bottomRow, actions);
        card.addView(actionsRows, rowsLp);
        return card;
    }

    /**
     * ids and labels are parallel lists, so the dialog index picks the id directly; index 0 holds
     * the empty id meaning no restore, and the scene itself is left out of the candidates.
     */
    private static void showRestorePicker(final Activity activity,
        final DeviceRepository repository, final DeviceRepository.FlowRule rule, final SceneCardListener listener) {
        final List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        ids.add(""); labels.add("不配置还原 · 只运行本场景");
        for (DeviceRepository.FlowRule candidate : repository.loadScenes()) {
            if (!isManualBinding(candidate) || candidate.trigger.equals(rule.trigger)) continue;
            ids.add(candidate.trigger); labels.add(candidate.label);
        }
        ViewFactory.showChoiceDialog(activity, "选择已保存的还原任务", rule.label,
            labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int index) {
                    // Saves the chosen id, possibly empty, as the restore scene, then lets the
                    // host refresh.
                    repository.setRestoreScene(rule.trigger, ids.get(index));
                    listener.onChanged();
                }
            });
    }

    /**
     * Zero width with weight 1 splits a row evenly between its buttons; only the second and later
     * buttons get a start margin.
     */
    private static void addActionButton(Activity activity, LinearLayout row,
        String text, final Runnable action) {
        View button = ViewFactory.createButton(activity, text, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
            ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f);
        if (row.getChildCount() > 0) lp.setMarginStart(ViewFactory.dpToPx(activity, 12));
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        row.addView(button, lp);
    }

    private static TextView createSummaryText(Activity activity, String text) {
        TextView summary = ViewFactory.createSecondaryText(activity, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewFactory.dpToPx(activity, 8);
        summary.setLayoutParams(lp);
        // Capped at two lines with a trailing ellipsis so long step or binding lists keep cards
        // the same height.
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        return summary;
    }

    static void showTemplateDialog(final Activity activity, final DeviceRepository repository,
        final SceneCardListener listener) {
        // The one-slot array lets the row listeners, created before the dialog exists, reach it
        // later; it stays null until showDialog returns, hence the null checks before dismiss.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createSecondaryText(activity,
            "进入与还原分别保存；添加后均未启用、未绑定。还原按你保存的动作执行，不读取或猜测原厂状态。"));
        ViewFactory.addMenuRow(activity, body, R.drawable.bg_tile_blue, R.drawable.ic_mute,
            "安静片刻", "[媒体静音]  →  还原 [解除媒体静音]", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (dialogRef[0] != null) dialogRef[0].dismiss();
                    showSilentSceneDialog(activity, repository, listener, "安静片刻", true);
                }
            });
        ViewFactory.addMenuRow(activity, body, R.drawable.bg_tile_gray, R.drawable.ic_fn_edit,
            "自定义生活场景", "[点选进入动作]  →  [另存还原动作]", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (dialogRef[0] != null) dialogRef[0].dismiss();
                    final EditText input = ViewFactory.createTextField(activity, "例如：副驾休息");
                    // Minimum length 1 with no upper bound.
                    InputValidator.addLengthCheck(input, input, 1, Integer.MAX_VALUE, "请填写场景名称");
                    ViewFactory.showDialog(activity, "场景名称", "进入与还原会生成一对空白场景",
                        input, "添加空白场景对", "取消", new MainActivity.Condition() {
                            @Override public boolean check() {
                                // The name is trimmed, so whitespace alone is rejected; check
                                // returns false then, and true only after the pair is saved and
                                // the host is told.
                                String name = input.getText().toString().trim();
                                if (name.length() == 0) { input.setError("请填写场景名称"); return false; }
                                // mute false yields an empty entry and restore pair, and the entry
                                // record is handed to onConfigure for editing.
                                DeviceRepository.FlowRule[] pair = addScenePair(repository, name, false);
                                listener.onChanged(); listener.onConfigure(pair[0]); return true;
                            }
                        });
                }
            });
        TextView future = ViewFactory.createSecondaryText(activity,
            "车型专属模板仅在属性与取值有证据后提供。你可以在空白场景里从当前车型目录点选多步动作。");
        LinearLayout.LayoutParams futureLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        futureLp.topMargin = ViewFactory.dpToPx(activity, 12);
        body.addView(future, futureLp);
        ScrollView scroll = new ScrollView(ThemeColors.themedContext(activity));
        scroll.setFillViewport(false);
        scroll.addView(body);
        dialogRef[0] = ViewFactory.showDialog(activity, "场景模板",
            "添加到功能库后请自行检查并启用", scroll, null, "关闭", null);
    }

    private static void showSilentSceneDialog(final Activity activity, final DeviceRepository repository,
        final SceneCardListener listener, final String trigger, final boolean mute) {
        // The trigger doubles as the entry scene's name; nothing is created until the user
        // confirms.
        ViewFactory.showConfirmDialog(activity, "添加场景对", trigger,
            "进入：媒体静音。还原：解除静音，不恢复历史音量；若原本已静音，还原后也会解除。"
            + "添加不会执行动作，请分别检查并启用。", "添加到功能库", false, new Runnable() {
                @Override public void run() {
                    DeviceRepository.FlowRule[] pair = addScenePair(repository, trigger, mute);
                    listener.onChanged(); listener.onConfigure(pair[0]);
                }
            });
    }

    private static LinearLayout.LayoutParams buildSpacedParams(Activity activity, boolean topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        if (topMargin) lp.topMargin = ViewFactory.dpToPx(activity, 16);
        return lp;
    }

    // Creates an entry scene and its restore scene, and links the restore scene to the entry scene.
    static DeviceRepository.FlowRule[] addScenePair(DeviceRepository repository, String trigger, boolean mute) {
        String brand = CarModels.getCurrent().id;
        DeviceRepository.FlowRule enter = repository.activateScene(trigger, brand);
        DeviceRepository.FlowRule restore = repository.activateScene(trigger + " · 还原", brand);
        if (mute) {
            repository.saveFlowActions(enter.trigger,
                Collections.singletonList(new DeviceRepository.ActionDelay("media-mute-on")));
            repository.saveFlowActions(restore.trigger,
                Collections.singletonList(new DeviceRepository.ActionDelay("media-mute-off")));
        }
        repository.setRestoreScene(enter.trigger, restore.trigger);
        return new DeviceRepository.FlowRule[]{repository.findScene(enter.trigger), restore};
    }

    static TextView createLabel(Activity activity, String text, boolean title) {
        TextView label = title ? ViewFactory.createDialogTitle(activity, text)
            : ViewFactory.createBodyText(activity, text);
        // Body labels get at least the car button height so they line up with buttons placed
        // beside them.
        if (!title) label.setMinHeight(ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height));
        return label;
    }

    /**
     * A full-width button with 14 dp above and 10 dp below that runs the given action on each
     * click.
     */
    static TextView createLinkButton(Activity activity, String text, final Runnable action) {
        TextView button = ViewFactory.createButton(activity, text, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewFactory.dpToPx(activity, 14);
        lp.bottomMargin = ViewFactory.dpToPx(activity, 10);
        button.setLayoutParams(lp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        return button;
    }
}
