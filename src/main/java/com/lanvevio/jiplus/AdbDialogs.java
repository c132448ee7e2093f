/*
 * Builds the dialogs for local ADB command cards: a full-page editor that creates or edits a card,
 * a port dialog that connects to the local ADB daemon, a trial-run dialog and a viewer for the
 * last result. The editor hands the command text and stored options to CallCardEditor. Its
 * buildRequest produces the AdbPair used for validation, trial runs and saving, so a bad command
 * raises the same IllegalArgumentException message on each path. Trial runs and connections go
 * through the CarTaskRunner singleton. Each of those dialogs keeps a cancel Runnable and a
 * completion flag in one-element arrays, so closing the dialog before the callback reports
 * completion cancels the work.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

final class AdbDialogs {

    /**
     * Height of each button in the editor's action row; each button is also given a fixed 240 dp
     * width.
     */
    private static final int TEXT_BUTTON_HEIGHT_DP = 84;

    /**
     * A null editing binding opens a blank editor for a new card. A non-null one is reloaded from
     * the store by id, and the method returns without showing anything if that lookup fails or the
     * stored action is no longer a local ADB command.
     */
    static void showCommandCardEditor(
            final MainActivity activity,
            final FunctionCatalog store,
            final FunctionCatalog.Binding editing
    ) {
        // Captured once when the editor opens; saveCommandCard compares it with the current model
        // and refuses to save if they differ.
        final String modelKey = CarModels.getCurrent().id;
        FunctionCatalog.Binding localEdit =
                editing == null ? null : store.findBinding(editing.id);
        if (editing != null
                && (localEdit == null || !AdbCommands.isLocalAdbCommand(localEdit.action))) {
            return;
        }
        LinearLayout form = ViewFactory.createColumn(activity);
        TextView hint = ViewFactory.createSecondaryText(activity,
                "支持 Shell、广播、页面和服务调用；保存后可绑定按键或旋钮。也可在自动化中从功能中心选择。");
        form.addView(hint);
        final TextView adbConnectButton = ViewFactory.createButton(activity, "连接本机 ADB", false);
        form.addView(adbConnectButton, ViewFactory.createItemParams(activity, false));
        adbConnectButton.setOnClickListener(v -> showAdbConnectDialog(activity, modelKey));
        // The notification settings button works on a stored binding, so only existing cards get
        // it; a new card shows a hint in its place.
        if (localEdit != null) {
            TextView notifyButton = ViewFactory.createButton(activity, "提示与播报", false);
            form.addView(notifyButton, ViewFactory.createItemParams(activity, false));
            notifyButton.setOnClickListener(
                    v -> VehicleSearchHelper.showCardSettings(activity, localEdit));
        } else {
            form.addView(ViewFactory.createSecondaryText(activity,
                    "保存后可在卡片 ⋮ → 提示与播报中设置成功短句和普通语音。"));
        }

        EditText nameInput = ViewFactory.createTextField(activity, "卡片名称");
        nameInput.setSingleLine(true);
        // Card names are capped at 96 characters.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(96)});
        nameInput.setText(localEdit == null ? "" : localEdit.title);
        form.addView(nameInput, ViewFactory.createItemParams(activity, false));

        EditText commandInput = ViewFactory.createTextField(activity, "输入或粘贴 Shell 指令");
        commandInput.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        commandInput.setSingleLine(false);
        commandInput.setMinLines(4);
        commandInput.setMaxLines(8);
        commandInput.setGravity(Gravity.TOP | Gravity.START);
        commandInput.setTypeface(Typeface.MONOSPACE);
        commandInput.setText(localEdit == null ? "" : localEdit.adbCommand);
        form.addView(commandInput, createTopMarginParams(activity));

        ResponsiveActionRow actions = new ResponsiveActionRow(ViewFactory.themedContext(activity));
        actions.setTitleFirst(false);
        TextView pasteBtn = ViewFactory.createButton(activity, "粘贴指令", false);
        TextView presetBtn = ViewFactory.createButton(activity, "常用指令", false);
        TextView trialBtn = ViewFactory.createButton(activity, "试运行", true);
        TextView[] buttons = new TextView[]{pasteBtn, presetBtn, trialBtn};
        for (TextView button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewFactory.dpToPx(activity, 240),
                    ViewFactory.dpToPx(activity, TEXT_BUTTON_HEIGHT_DP));
            params.rightMargin = ViewFactory.dpToPx(activity, 12);
            actions.addView(button, params);
        }
        form.addView(actions, createTopMarginParams(activity));

        // CallCardEditor parses the stored options string. If the constructor throws, the editor
        // is abandoned with a toast instead of opening.
        CallCardEditor editor;
        try {
            editor = new CallCardEditor(activity, form, commandInput,
                    localEdit == null ? "" : localEdit.adbOptions,
                    presetBtn, adbConnectButton);
        } catch (IllegalArgumentException e) {
            showToast(activity, e.getMessage());
            return;
        }

        // Only the first clip item's text is used. For the shell kind, the text passes through
        // normalizeCommand, which may throw; that message is shown as a toast. Other kinds are
        // only trimmed.
        pasteBtn.setOnClickListener(v -> {
            ClipboardManager manager =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = manager == null ? null : manager.getPrimaryClip();
            CharSequence text = clip == null || clip.getItemCount() == 0 ? null
                    : clip.getItemAt(0).getText();
            if (text == null) {
                showToast(activity, "剪贴板中没有文字指令");
                return;
            }
            try {
                commandInput.setText(
                        editor.getKind().equals("shell")
                                ? AdbCommands.normalizeCommand(text.toString())
                                : text.toString().trim());
                commandInput.setSelection(commandInput.length());
            } catch (IllegalArgumentException e) {
                showToast(activity, e.getMessage());
            }
        });
        // Labels and descriptions are built index-aligned with SHORTCUTS, so the list's which
        // index maps straight back into it. A preset replaces the command text but fills the name
        // only when it is blank, so a typed name survives.
        presetBtn.setOnClickListener(v -> {
            String[] labels = new String[AdbCommands.SHORTCUTS.length];
            String[] descriptions = new String[AdbCommands.SHORTCUTS.length];
            for (int i = 0; i < AdbCommands.SHORTCUTS.length; i++) {
                labels[i] = AdbCommands.SHORTCUTS[i].title;
                descriptions[i] = AdbCommands.SHORTCUTS[i].description;
            }
            ViewFactory.showListDialog(activity, "常用 ADB 指令",
                    "选择后填入编辑框，可修改后试运行", labels, descriptions,
                    (dialog, which) -> {
                        AdbCommands.AdbShortcut preset = AdbCommands.SHORTCUTS[which];
                        commandInput.setText(preset.command);
                        if (InputValidator.getTrimmedText(nameInput).isEmpty()) {
                            nameInput.setText(preset.title);
                        }
                    });
        });
        // The request is built from the current form state each time; a build error appears as a
        // field error on the command box, not as a toast.
        trialBtn.setOnClickListener(v -> {
            try {
                runTrialCommand(activity, modelKey, editor.buildRequest());
            } catch (IllegalArgumentException e) {
                commandInput.setError(e.getMessage());
            }
        });

        // New cards start with both scopes on; existing cards show their stored input modes.
        Switch buttonScope = ViewFactory.createCardSwitch(activity, "按键适用",
                localEdit == null
                        || FunctionCatalog.acceptsMode(localEdit, "button"));
        Switch rotaryScope = ViewFactory.createCardSwitch(activity, "旋钮适用",
                localEdit == null
                        || FunctionCatalog.acceptsMode(localEdit, "rotary"));
        form.addView(buttonScope, ViewFactory.createItemParams(activity, false));
        form.addView(rotaryScope, ViewFactory.createItemParams(activity, false));

        // The save callback below repeats the model, request, name and mode checks, so it does not
        // depend on this check alone.
        InputValidator.addCheck(form, () -> validateCommandCard(
                nameInput, editor, buttonScope, rotaryScope));
        Dialog dialog = PageModeViews.showFullPageDialog(activity,
                localEdit == null ? "新增 ADB 指令卡片" : "编辑 ADB 指令卡片",
                "保存后点击卡片执行，也可绑定实体按键或旋钮",
                form, localEdit == null ? "保存卡片" : "保存", "取消",
                () -> saveCommandCard(
                        modelKey, activity, editor, commandInput, nameInput,
                        buttonScope, rotaryScope, localEdit, store));
        // Only the full-page dialog has full_page_cancel; the form dialog (outside page mode) has
        // form_cancel, already labelled.
        if (dialog != null && dialog.findViewById(R.id.full_page_cancel) != null) {
            ((TextView) dialog.findViewById(R.id.full_page_cancel)).setText("取消");
        }
    }

    /**
     * Full-width, wrap-content params with a 10 dp top margin, used to space the command box,
     * action row, result text and EVCC button from the view above.
     */
    private static LinearLayout.LayoutParams createTopMarginParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(context, 10);
        return params;
    }

    /**
     * Returns the message of the first failing rule, in this order: blank name, request build
     * error, no scope selected. An empty string means the form is valid.
     */
    private static String validateCommandCard(EditText nameInput, CallCardEditor editor,
                                              Switch buttonScope, Switch rotaryScope) {
        if (InputValidator.getTrimmedText(nameInput).isEmpty()) return "请填写卡片名称";
        try {
            editor.buildRequest();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return buttonScope.isChecked() || rotaryScope.isChecked()
                ? "" : "请至少选择一种适用方式";
    }

    /**
     * Returns true only after the card is stored. A model change, request error or store failure
     * returns false with a toast or field error; a blank name or empty mode returns false with no
     * message.
     */
    private static boolean saveCommandCard(String modelKey, MainActivity activity,
                                           CallCardEditor editor, EditText commandInput,
                                           EditText nameInput,
                                           Switch buttonScope, Switch rotaryScope,
                                           FunctionCatalog.Binding editing,
                                           FunctionCatalog store) {
        // The car model may have changed while the editor was open.
        if (!modelKey.equals(CarModels.getCurrent().id)
                || CarModels.getCurrent().catalogDisabled) {
            showToast(activity, "车型已改变，请重新打开");
            return false;
        }
        AdbPair route;
        try {
            // The request is rebuilt here instead of reusing the validation result, so the saved
            // action and options match the text at the moment of saving.
            route = editor.buildRequest();
        } catch (IllegalArgumentException e) {
            commandInput.setError(e.getMessage());
            return false;
        }
        String name = InputValidator.getTrimmedText(nameInput);
        // Turns the two switches into the stored mode string; an empty result means neither switch
        // is on.
        String mode = FunctionCatalog.inputModesOf(
                buttonScope.isChecked(), rotaryScope.isChecked());
        if (name.isEmpty() || mode.isEmpty()) return false;
        // A new card gets a fresh id from the store and the local_adb_command action, and is tied
        // to the model captured when the editor opened.
        if (editing == null) {
            FunctionCatalog.Binding created = new FunctionCatalog.Binding(
                    store.newFunctionId(), name,
                    "local_adb_command", 0, 0, "LOCAL");
            created.vehicleProfileId = modelKey;
            created.adbCommand = route.action;
            created.adbOptions = route.rawConfig;
            created.controlMode = "direct";
            created.menuCategory = "其他";
            created.inputModes = mode;
            created.capabilityWritable = true;
            if (!store.appendBinding(created)) {
                showToast(activity, "保存失败，请重试");
                return false;
            }
            activity.clearSession();
        } else if (!store.updateAdbCommandFull(editing, name, route.action, route.rawConfig, mode)) {
            showToast(activity, "功能已改变或保存失败，请重新打开");
            return false;
        } else {
            activity.clearSession();
        }
        return true;
    }

    /**
     * The port field is prefilled from AdbPrefs, and a 1–65535 range check is attached to the
     * form.
     */
    static void showAdbConnectDialog(final MainActivity activity, final String modelKey) {
        LinearLayout form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createBodyText(activity,
                "填写本车已开启的 ADB 连接端口。连接时如出现 USB 调试授权，请允许吉+连接。"));
        form.addView(ViewFactory.createSecondaryText(activity,
                "连接本机 127.0.0.1，沿用吉+已有的调试身份；此步骤仅连接，不执行指令。"));
        final EditText portInput = ViewFactory.createTextField(activity, "ADB 连接端口");
        portInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        portInput.setText(String.valueOf(AdbPrefs.getAdbPort(activity)));
        form.addView(portInput, ViewFactory.createItemParams(activity, false));
        InputValidator.addIntRangeCheck(form, portInput, 1, 65535,
                "请填写 1～65535 的连接端口");
        ViewFactory.showDialog(activity, "连接本机 ADB",
                "填写连接端口，无需填写配对端口",
                form, "连接", "取消", () -> connectFromInput(portInput, activity, modelKey));
    }

    /**
     * Parses and range-checks the port again on its own, returning false for a non-number or a
     * value outside 1–65535. Posting to the decor view starts the connection on a later turn of
     * the UI thread instead of inside this callback.
     */
    private static boolean connectFromInput(EditText portInput, MainActivity activity,
                                             String modelKey) {
        int connectPort;
        try {
            connectPort = Integer.parseInt(portInput.getText().toString().trim());
            if (connectPort < 1 || connectPort > 65535) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        activity.getWindow().getDecorView().post(
                () -> connectAdbPortFromInput(activity, modelKey, connectPort));
        return true;
    }

    private static void connectAdbPortFromInput(
            MainActivity activity, String modelKey, int connectPort) {
        connectLocalAdb(activity, modelKey, connectPort);
    }

    /**
     * Shows the cached last result for this binding's model and id; a null result gets a no-record
     * message and no output or buttons. The cancel button is hidden, so Close is the only action.
     */
    static void showExecutionResult(MainActivity activity,
                                    FunctionCatalog.Binding binding) {
        CarTaskRunner.CommandResult result =
                CarTaskRunner.getInstance(activity)
                        .getCachedResult(binding.vehicleProfileId, binding.id);
        LinearLayout form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createBodyText(activity,
                result == null ? "本次打开吉+后还没有执行记录" : result.message));
        if (result != null) {
            form.addView(createMonospaceText(activity, formatResultText(result)),
                    createTopMarginParams(activity));
            // A retryable result adds a button that leads to EVCC authorization.
            if (result.retryable) addEvccAuthRow(activity, form);
            TextView copyBtn = ViewFactory.createButton(activity, "复制结果", false);
            form.addView(copyBtn, ViewFactory.createItemParams(activity, false));
            copyBtn.setOnClickListener(v -> copyResult(activity, result, v));
        }
        Dialog resultDialog = ViewFactory.showDialog(activity, "ADB 执行结果", binding.title,
                form, "关闭", "", () -> true);
        if (resultDialog != null) {
            resultDialog.findViewById(R.id.form_cancel).setVisibility(View.GONE);
        }
    }

    /**
     * Copies the message followed by the same formatted output the dialog shows. If there is no
     * clipboard service, nothing is copied and no toast appears.
     */
    private static void copyResult(MainActivity activity,
                                   CarTaskRunner.CommandResult result, View copyBtn) {
        ClipboardManager manager =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(
                    "ADB 执行结果", result.message + "\n" + formatResultText(result)));
            showToast(activity, "已复制结果");
        }
    }

    private static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Refuses to start while the runner is busy. The status line depends on the route: app route,
     * root, local, otherwise an ADB connection. The run id is trial: plus a random UUID, so each
     * trial gets a distinct id.
     */
    private static void runTrialCommand(final MainActivity activity,
                                         final String modelKey, AdbPair spec) {
        final CarTaskRunner manager = CarTaskRunner.getInstance(activity);
        if (manager.isBusy()) {
            showToast(activity, "已有 ADB 指令正在执行，请等待完成");
            return;
        }
        LinearLayout form = ViewFactory.createColumn(activity);
        final TextView status = ViewFactory.createBodyText(activity,
                spec.isAppRoute() ? "正在发送调用请求…"
                : spec.route.equals("root") ? "正在确认吉+的本机 Root 授权…"
                : spec.route.equals("local") ? "正在通过吉+本机 Shell 执行…"
                : "正在连接本机 ADB 并确认 Root 权限…");
        form.addView(status);
        final TextView output = createMonospaceText(activity, "");
        form.addView(output, createTopMarginParams(activity));
        // Shared state for the dismiss listener and the result callback. cancelRun starts as a
        // no-op, so a dismissal before submitStreaming returns cancels nothing, and complete stops
        // a dismissal after the result from cancelling.
        final Runnable[] cancelRun = new Runnable[]{() -> {}};
        final boolean[] complete = new boolean[]{false};
        final AlertDialog dialog = ViewFactory.showDialog(activity, "ADB 试运行",
                "试运行不会保存卡片", form, "关闭", "停止等待", () -> true);
        // If no dialog could be shown, nothing is submitted.
        if (dialog == null) return;
        // Closing the dialog before the run finishes cancels it.
        dialog.setOnDismissListener(d -> {
            if (!complete[0]) cancelRun[0].run();
        });
        KnobService service = activity.getService();
        // The liveness check given to the runner turns false once the dialog closes or the
        // activity is finishing or destroyed. The EVCC client is null when the activity has no
        // service.
        cancelRun[0] = manager.submitStreaming(modelKey, "trial:" + UUID.randomUUID(),
                spec.action, spec.rawConfig,
                () -> dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed(),
                service == null ? null : service.getEvccClient(),
                message -> setStatusText(dialog, status, message),
                result -> onTrialFinished(complete, dialog, status, output,
                        activity, form, result));
    }

    /**
     * Progress messages that arrive after the dialog has closed are dropped.
     */
    private static void setStatusText(AlertDialog dialog, TextView status, String m) {
        if (dialog.isShowing()) status.setText(m);
    }

    private static void onTrialFinished(boolean[] complete, AlertDialog dialog,
                                        TextView status, TextView output,
                                        MainActivity activity, LinearLayout form,
                                        CarTaskRunner.CommandResult result) {
        // Set before the isShowing check, so a later dismissal never cancels a run that has
        // already finished.
        complete[0] = true;
        if (!dialog.isShowing()) return;
        status.setText(result.message);
        output.setText(formatResultText(result));
        // Once the run is done, the stop-waiting button is hidden, leaving only Close.
        dialog.findViewById(R.id.form_cancel).setVisibility(View.GONE);
        if (result.retryable) addEvccAuthRow(activity, form);
        ViewFactory.registerDialog(activity, dialog);
    }

    private static TextView createMonospaceText(MainActivity activity, String text) {
        TextView view = ViewFactory.createBodyText(activity, text);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        return view;
    }

    /**
     * An empty output becomes a placeholder, and a note is appended when the truncated flag is
     * set. For example, empty output with truncated false yields only the placeholder.
     */
    private static String formatResultText(CarTaskRunner.CommandResult result) {
        return (result.output.isEmpty() ? "（没有返回文字）" : result.output)
                + (result.truncated ? "\n（内容较长，仅显示前 64 KB）" : "");
    }

    private static void addEvccAuthRow(final MainActivity activity, LinearLayout output) {
        TextView authBtn = ViewFactory.createButton(activity, "前往 EVCC 授权", true);
        output.addView(authBtn, createTopMarginParams(activity));
        authBtn.setOnClickListener(v -> activity.checkEvcc());
    }

    /**
     * Uses the same completion flag and cancel pattern as runTrialCommand. The dialog's null check
     * comes first, so no connection starts without a dialog to report to.
     */
    private static void connectLocalAdb(final MainActivity activity,
                                         String modelKey, int connectPort) {
        LinearLayout form = ViewFactory.createColumn(activity);
        final TextView status = ViewFactory.createBodyText(activity,
                "正在连接，请留意车机的 USB 调试授权弹窗…");
        form.addView(status);
        final AlertDialog dialog = ViewFactory.showDialog(activity, "连接本机 ADB", "",
                form, "关闭", "取消", () -> true);
        if (dialog == null) return;
        final boolean[] complete = new boolean[]{false};
        final Runnable[] cancelRun = new Runnable[]{() -> {}};
        dialog.setOnDismissListener(d -> {
            if (!complete[0]) cancelRun[0].run();
        });
        cancelRun[0] = CarTaskRunner.getInstance(activity).connectAdbPort(
                modelKey, connectPort,
                () -> dialog.isShowing() && !activity.isFinishing()
                        && !activity.isDestroyed(),
                result -> {
                    complete[0] = true;
                    if (dialog.isShowing()) {
                        status.setText(result.message);
                        dialog.findViewById(R.id.form_cancel).setVisibility(View.GONE);
                        ViewFactory.registerDialog(activity, dialog);
                    }
                });
    }

    /**
     * Holds static methods only and is never instantiated.
     */
    private AdbDialogs() {
    }
}
