/*
 * Builds the per-card and per-scene announcement settings dialogs and saves the choices through
 * SpeechPrefs into a DeviceRepository. Each dialog keeps its selections in one-element String
 * arrays shared by the button click handlers, the list-dialog choice handlers and the save
 * callback, so a choice made in a sub-dialog is what the later save reads. Both save paths look
 * the card or rule up again and compare the current car id with the one captured at opening,
 * refusing to save if either changed. A successful save shows a toast and, when a MainActivity has
 * a running service, calls its tickUp.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

final class VehicleSearchHelper {

    /**
     * Opens the same list dialog the card page's voice button uses; voiceChoice, voiceButton and
     * utteranceInput are updated in place by the chosen item.
     */
    public static void openNormalDialog(MainActivity activity, boolean sayOnly,
            String[] voiceChoice, TextView voiceButton,
            EditText utteranceInput, View voiceAnchor) {
        showNormalDialog(activity, sayOnly, voiceChoice, voiceButton,
            utteranceInput, voiceAnchor);
    }

    /**
     * Reloads the binding by row.id rather than trusting row, and opens nothing when it no longer
     * exists or is not selected for the current car. The saved settings seed the holders and text
     * fields, while sayOnly hides the utterance field and switches the help text. The ADB controls
     * are added only for local ADB commands, yet successInput is always created and read on save,
     * so other cards keep their stored text.
     */
    static void showCardSettings(MainActivity activity, final FunctionCatalog.Binding row) {
        final String carId = CarModels.getCurrent().id;
        FunctionCatalog.Binding latest =
            new FunctionCatalog(activity).findBinding(row.id);
        if (latest == null || !FunctionFilter.isSelectedForCar(latest)) return;
        final DeviceRepository store = new DeviceRepository(activity);
        final SpeechPrefs.Settings2 saved = SpeechPrefs.readCard(
            store, carId, latest.id);
        final boolean sayOnly = BroadcastPolicy.hasActionPrefix(latest.action);
        ViewGroup page = ViewFactory.createColumn(activity);
        page.addView(ViewFactory.createSecondaryText(activity,
            "默认沿用原来的播报。全局语音关闭时，普通操作播报也关闭；主动添加的播报、音频不受此处影响。"));
        if (!store.isVoiceAnnounce()) {
            page.addView(ViewFactory.createSecondaryText(activity,
                "当前全局语音已关闭。此处仍可保存设置；需要出声时，请先在“设置 → 声音与显示”开启语音播报。"));
        }
        // One-element arrays act as mutable holders that the lambdas below update and
        // saveBroadcastSettings reads at save time.
        final String[] normalVoice = new String[]{saved.voice};
        final String[] adbTextMode = new String[]{saved.textMode};
        TextView voiceButton = ViewFactory.createButton(activity,
            "普通播报：" + SpeechPrefs.describeBroadcast(normalVoice[0]) + " ▾", false);
        page.addView(voiceButton, ViewFactory.createItemParams(activity, false));
        EditText utteranceInput = createTextInput(activity,
            "确认成功后播报短句（可选，最多40字）", saved.utterance);
        page.addView(utteranceInput, ViewFactory.createItemParams(activity, false));
        // The utterance only applies when normal broadcasting is explicitly on and the action is
        // not Say-only; onNormalChoice reapplies the same rule.
        utteranceInput.setVisibility("on".equals(normalVoice[0]) && !sayOnly ? View.VISIBLE : View.GONE);
        voiceButton.setOnClickListener(view -> showNormalDialog(activity,
            sayOnly, normalVoice, voiceButton, utteranceInput, view));
        page.addView(ViewFactory.createSecondaryText(activity, sayOnly
            ? "Say 只能确认请求已发送。开启后播报发送结果或实际失败原因，不使用自定义成功短句；是否出声、是否正在喊话仍以 Say 为准。"
            : "只有明确确认成功后才用自定义短句；失败、超时或状态待确认时仍使用实际提示。留空则播实际提示。"));
        EditText successInput = createTextInput(activity,
            "成功提示文字（最多40字）", saved.text);
        if (AdbCommands.isLocalAdbCommand(latest.action)) {
            TextView adbTextButton = ViewFactory.createButton(activity,
                "ADB 成功文字：" + describeAdbMode(adbTextMode[0]) + " ▾", false);
            page.addView(adbTextButton, ViewFactory.createItemParams(activity, false));
            page.addView(successInput, ViewFactory.createItemParams(activity, false));
            successInput.setVisibility("custom".equals(adbTextMode[0])
                ? View.VISIBLE : View.GONE);
            adbTextButton.setOnClickListener(view ->
                showAdbDialog(activity, adbTextMode, adbTextButton, successInput, view));
            page.addView(ViewFactory.createSecondaryText(activity,
                "广播、页面、服务只能确认请求已发送，不会套用“车辆已完成”的成功短句。"));
        }
        // Blocks saving while a custom success text is selected but left empty.
        InputValidator.addCheck(page, () -> validateSuccessText(
            adbTextMode, successInput));
        // The save lambda gets the original row and the car id captured above, so saving re-checks
        // against the state seen when the dialog opened.
        Dialog dialog = ViewFactory.showAlert(activity, "提示与播报",
            VehicleLabels.functionLabel(latest), page, "保存", "取消", () ->
                saveBroadcastSettings(activity, row, carId,
                    normalVoice, utteranceInput, adbTextMode,
                    successInput, store));
        // showAlert may return null, so the cancel label is set only when a dialog exists.
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.full_page_cancel)).setText("取消");
        }
    }

    private static void notifySaved(Activity activity) {
        // tickUp runs only for a MainActivity whose service is non-null; the toast is shown in
        // every case.
        KnobService service = activity instanceof MainActivity
            ? ((MainActivity) activity).getService() : null;
        if (service != null) service.tickUp();
        showToast(activity, "提示与播报已保存");
    }

    private static void onNormalChoice(String[] voiceChoice,
            TextView voiceButton, EditText utteranceInput, boolean sayOnly,
            DialogInterface dialog, int which) {
        // which is the tapped list index: 0 default, 1 on, 2 off, matching the label order in
        // showNormalDialog.
        String[] choices = {"default", "on", "off"};
        voiceChoice[0] = choices[which];
        voiceButton.setText("普通播报：" + SpeechPrefs.describeBroadcast(
            voiceChoice[0]) + " ▾");
        utteranceInput.setVisibility("on".equals(voiceChoice[0]) && !sayOnly
            ? View.VISIBLE : View.GONE);
    }

    private static void showNormalDialog(MainActivity activity,
            boolean sayOnly, String[] voiceChoice, TextView voiceButton,
            EditText utteranceInput, View voiceAnchor) {
        ViewFactory.showListDialog(activity, "普通操作播报",
            "只影响这张卡片的普通反馈",
            new String[]{"沿用现有（默认）", "开启普通播报", "关闭普通播报"},
            new String[]{
                "保留原来是否播报的行为",
                sayOnly
                    ? "受全局语音开关控制，播报实际发送结果"
                    : "受全局语音开关控制，可填写确认后的短句",
                "保留文字提示和实际执行"
            },
            (dialog, which) -> onNormalChoice(voiceChoice, voiceButton,
                utteranceInput, sayOnly, dialog, which));
    }

    private static void onAdbChoice(String[] adbTextMode, TextView adbTextButton,
            EditText successInput, DialogInterface dialog, int which) {
        // Index order default, off, custom matches the labels in showAdbDialog; the success field
        // is shown only for custom.
        String[] modes = {"default", "off", "custom"};
        adbTextMode[0] = modes[which];
        adbTextButton.setText("ADB 成功文字：" + describeAdbMode(
            adbTextMode[0]) + " ▾");
        successInput.setVisibility("custom".equals(adbTextMode[0])
            ? View.VISIBLE : View.GONE);
    }

    private static void showAdbDialog(MainActivity activity,
            String[] adbTextMode, TextView adbTextButton,
            EditText successInput, View adbTextAnchor) {
        ViewFactory.showListDialog(activity, "ADB 成功文字",
            "完整返回值仍可在执行结果中查看",
            new String[]{"沿用现有（默认）", "不显示成功文字", "自定义成功短句"},
            new String[]{
                "保留原提示",
                "失败或结果未知时仍显示真实原因",
                "只在 Shell 确认退出成功后使用"
            },
            (dialog, which) -> onAdbChoice(adbTextMode, adbTextButton,
                successInput, dialog, which));
    }

    // Returns an error message, or an empty string when the input is acceptable.
    private static String validateSuccessText(String[] adbTextMode,
            EditText successInput) {
        // Example: mode custom with a text of three spaces trims to empty and yields the error,
        // while mode default with an empty text passes.
        return "custom".equals(adbTextMode[0])
            && successInput.getText().toString().trim().isEmpty()
            ? "请填写成功提示文字" : "";
    }

    /**
     * Returns true only after saveCard succeeds. The binding is looked up again, so a card that
     * was removed or deselected, or a car switch since opening, produces a warning instead of a
     * write. An IllegalArgumentException from building or saving the settings is shown using its
     * message, and a false result from saveCard gets its own retry toast.
     */
    private static boolean saveBroadcastSettings(MainActivity activity,
            FunctionCatalog.Binding row, String carId,
            String[] voiceChoice, EditText utteranceInput,
            String[] adbTextMode, EditText successInput,
            DeviceRepository store) {
        FunctionCatalog.Binding latest =
            new FunctionCatalog(activity).findBinding(row.id);
        String warning;
        if (!carId.equals(CarModels.getCurrent().id)
                || latest == null || !FunctionFilter.isSelectedForCar(latest)) {
            warning = "功能或车型已改变，请重新打开";
        } else {
            try {
                SpeechPrefs.Settings2 values = new SpeechPrefs.Settings2(
                    voiceChoice[0], utteranceInput.getText().toString(),
                    adbTextMode[0], successInput.getText().toString());
                if (!SpeechPrefs.saveCard(store, carId,
                        row.id, values)) {
                    showToast(activity, "设置未保存，请重试");
                    return false;
                }
                notifySaved(activity);
                return true;
            } catch (IllegalArgumentException failure) {
                warning = failure.getMessage();
            }
        }
        showToast(activity, warning);
        return false;
    }

    private static void onSceneChoice(String[] sceneChoice, TextView sceneButton,
            DialogInterface dialog, int which) {
        // Index order default, off, result matches the labels in showSceneDialog.
        String[] choices = {"default", "off", "result"};
        sceneChoice[0] = choices[which];
        sceneButton.setText("运行播报：" + SpeechPrefs.describeVoice(
            sceneChoice[0]) + " ▾");
    }

    private static void showSceneDialog(Activity activity,
            String[] sceneChoice, TextView sceneButton, View sceneAnchor) {
        ViewFactory.showListDialog(activity, "场景运行播报",
            "全局语音关闭时不播普通反馈",
            new String[]{"沿用现有（默认）", "不播普通操作", "仅播场景结果"},
            new String[]{
                "保留原设置，逐卡选项仍生效",
                "关闭本场景及引用场景的普通播报",
                "不逐步播卡片，结束时只播一次真实结果"
            },
            (dialog, which) -> onSceneChoice(sceneChoice, sceneButton, dialog, which));
    }

    /**
     * Saves only if the car is unchanged and the rule still exists with its vehicle equal to that
     * car id. Any exception while loading or saving is reported as a read failure. Returns true
     * only after saveScene succeeds.
     */
    private static boolean saveSceneSettings(Activity activity,
            AutomationStore.Rule rule, String carId, DeviceRepository store,
            String[] sceneChoice) {
        String warning;
        try {
            AutomationStore.Rule latest = new AutomationStore(activity).findRule(rule.ruleId);
            if (!carId.equals(CarModels.getCurrent().id)
                    || latest == null || !carId.equals(latest.vehicle)) {
                warning = "场景或车型已改变，请重新打开";
            } else if (!SpeechPrefs.saveScene(store, carId,
                    rule.ruleId, sceneChoice[0])) {
                showToast(activity, "设置未保存，请重试");
                return false;
            } else {
                notifySaved(activity);
                return true;
            }
        } catch (Exception failure) {
            warning = "场景读取失败，请重新打开";
        }
        showToast(activity, warning);
        return false;
    }

    /**
     * Seeds the choice from the stored scene voice for this car and rule; the button's list dialog
     * updates sceneChoice, which the save callback reads.
     */
    static void showSceneSettings(Activity activity, AutomationStore.Rule rule) {
        final String[] sceneChoice = new String[1];
        final String carId = CarModels.getCurrent().id;
        final DeviceRepository store = new DeviceRepository(activity);
        sceneChoice[0] = SpeechPrefs.loadSceneVoice(store, carId, rule.ruleId);
        ViewGroup page = ViewFactory.createColumn(activity);
        page.addView(ViewFactory.createSecondaryText(activity,
            "旧场景默认沿用原设置；只管理普通操作播报，不改变动作、条件、启停或顺序。运行中的场景保留本次播报方式，新设置用于下次运行。"));
        TextView sceneButton = ViewFactory.createButton(activity,
            "运行播报：" + SpeechPrefs.describeVoice(sceneChoice[0]) + " ▾", false);
        page.addView(sceneButton, ViewFactory.createItemParams(activity, false));
        sceneButton.setOnClickListener(view -> showSceneDialog(activity,
            sceneChoice, sceneButton, view));
        page.addView(ViewFactory.createSecondaryText(activity,
            "主动添加的“播报一句话”“播放音频”“发送提醒”仍执行；若希望完全无声，请同时调整这些动作。"));
        Dialog dialog = ViewFactory.showAlert(activity, "场景提示与播报", rule.name,
            page, "保存", "取消", () -> saveSceneSettings(activity,
                rule, carId, store, sceneChoice));
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.full_page_cancel)).setText("取消");
        }
    }

    /**
     * Builds a single-line field capped at 40 characters by a LengthFilter, which is set before
     * the preset text so that text is cut to the same limit.
     */
    private static EditText createTextInput(Activity activity,
            String hint, String text) {
        EditText input = ViewFactory.createTextField(activity, hint);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        input.setText(text);
        return input;
    }

    /**
     * Any value other than off or custom, including null, is shown with the default label.
     */
    private static String describeAdbMode(String value) {
        if ("off".equals(value)) return "不显示成功文字";
        if ("custom".equals(value)) return "自定义成功短句";
        return "沿用现有（默认）";
    }

    private static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
