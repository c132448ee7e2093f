/*
 * Drives the in-app community submission flow as a chain of form dialogs. A menu leads to a
 * catalog entry, a new-function form, a file attachment or the local receipt list. Each step
 * rebuilds the single dialog through showPanel, while the in-progress JSON draft, the receipt and
 * the revision live in fields. A function built from scratch goes nickname, parameters,
 * description and then confirmation. Catalog, file and resubmitted drafts use a summary step, and
 * both paths end in submitDraft. Submit, status, list and receipt-save work runs on named
 * background threads that report back through runOnUi; the package-visible busy flag is set before
 * these start and cleared by their callbacks.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;


import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubmissionPanel {
    /**
     * SharedPreferences file that keeps the last nickname submitted, so that new drafts can
     * prefill it.
     */
    private static final String PREFS_NAME = "startx_community_ui";
    /**
     * Stored source keys, index-aligned with SOURCE_LABELS. Index 0 is the empty key behind the
     * prompt label, so saveRecipe can map a spinner position straight to a key, and validateRecipe
     * rejects position 0.
     */
    private static final String[] SOURCE_KEYS = new String[] {
            "", "VHAL", "ECARX_VHAL", "APVP", "CAPI", "VEHICLE_AIDL", "ADAPTAPI",
            "GEELY_CAPI", "GEELY_AIDL"
    };
    /**
     * Labels for the source spinner, parallel to SOURCE_KEYS. browseFiles drops label 0 from its
     * choice list and uses it as that dialog's title.
     */
    private static final String[] SOURCE_LABELS = new String[] {
            "请选择原始来源", "VHAL", "ECARX_VHAL", "APVP", "CAPI",
            "VEHICLE_AIDL", "ADAPTAPI", "GEELY_CAPI", "GEELY_AIDL"
    };
    /**
     * Base choices for the type spinner; showParamsStep appends a stored value that is not listed
     * here.
     */
    private static final String[] DATA_TYPES = new String[] {
            "Int32", "Bool", "Enum", "Float", "String", "Struct", "?"
    };
    /**
     * Choices for the access spinner, extended in the same way as DATA_TYPES.
     */
    private static final String[] ACCESS_MODES = new String[] {"RW", "W", "R", "?"};
    /**
     * Stored control modes in the same order as the three control spinner labels in
     * showParamsStep, so that a spinner position maps directly to a mode.
     */
    private static final String[] CONTROL_MODES = new String[] {"options", "slider", "direct"};

    final MainActivity activity;
    private final Context context;
    private final FunctionCatalog catalog;
    /**
     * The dialog currently shown. showPanel dismisses it before building the next one, so at most
     * one panel built here is open at a time.
     */
    private AlertDialog dialog;
    /**
     * The submission being edited. Every step reads and writes it, and submitDraft copies its
     * top-level keys into the payload it sends.
     */
    private JSONObject draft = new JSONObject();
    /**
     * Receipt of the submission being amended. When it is empty the draft is new: SubmitTask then
     * calls submit rather than resubmit, and the step titles use their first-time wording.
     */
    private String receipt = "";
    /**
     * Revision taken from the last status fetch and sent with a resubmission; new drafts reset it
     * to 0.
     */
    private long revision;
    /**
     * Set while a list, status, submit or receipt-save request runs. Callbacks in this package
     * clear it, and action buttons and several entry points ignore input while it is set.
     */
    boolean busy;
    /**
     * Status label of the most recently built panel that has one. addStatusLabel replaces it, so
     * setStatus writes only to that label, and does nothing until some panel has created one.
     */
    private TextView statusView;

    public SubmissionPanel(MainActivity activity, FunctionCatalog catalog) {
        this.activity = activity;
        // Views are created against the themed context, while dialogs, threads and preferences go
        // through the activity.
        this.context = ThemeColors.themedContext(activity);
        this.catalog = catalog;
    }

    public void openFromFunction(FunctionCatalog.Binding function) {
        // Nothing starts while a request runs or if the given entry fails isSubmittable.
        if (!busy && isSubmittable(function)) {
            // Re-read the entry from the catalog so the draft uses its current parameters.
            FunctionCatalog.Binding current = catalog.findBinding(function.id);
            // The fresh lookup may return null or a changed entry, so the check is repeated on the
            // result before a draft is built.
            if (isSubmittable(current)) {
                startDraft(current);
            }
        }
    }

    /**
     * Top-level menu with four entry points. It passes an empty action label and no callback, so
     * the dialog has no main action.
     */
    public void showMenu() {
        LinearLayout column = newColumn();
        column.addView(createTextView(
                "把已用过的车控提交给管理员核对。审核通过后加入资料库草稿，发布后才能从功能目录获取。", false));
        addActionButton(column, "投稿已有功能", new Runnable() {
            public void run() {
                showExistingFunctions();
            }
        });
        addActionButton(column, "填写一个新功能", new Runnable() {
            public void run() {
                startDraft(null);
            }
        });
        addActionButton(column, "资料文件投稿", new Runnable() {
            public void run() {
                startFileDraft();
            }
        });
        addActionButton(column, "我的投稿", new Runnable() {
            public void run() {
                openList();
            }
        });
        showPanel("车友投稿", "资料提交与进度查询均在 App 内完成", column, "", null);
    }

    /**
     * Builds a placeholder panel with a status label first, so that fetchStatus has somewhere to
     * write its progress or error; showStatus replaces the panel when the fetch succeeds.
     */
    public void openSubmissionStatus(String submissionReceipt) {
        if (busy) {
            return;
        }
        LinearLayout column = newColumn();
        column.addView(createTextView("正在读取这份投稿的审核状态…", false));
        addStatusLabel(column);
        showPanel("我的投稿", "审核进度与补充资料", column, "", null);
        fetchStatus(submissionReceipt);
    }

    public void openList() {
        if (busy) {
            return;
        }
        // busy is set before the thread starts, and cleared on the UI thread on both outcomes
        // before the list or the error panel is shown.
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final JSONArray items = CommunitySubmissions.getLocalReceipts(activity);
                    runOnUi(new Runnable() {
                        public void run() {
                            busy = false;
                            showSubmissionList(items);
                        }
                    });
                } catch (final Exception error) {
                    runOnUi(new Runnable() {
                        public void run() {
                            busy = false;
                            LinearLayout column = newColumn();
                            column.addView(createTextView(CommunitySubmissions.errorMessage(error), false));
                            showPanel("我的投稿", "本机投稿记录暂时无法读取", column, "", null);
                        }
                    });
                }
            }
        }, "startx-submission-list").start();
    }

    /**
     * Resets state for a function submission. Clearing the receipt and revision makes the eventual
     * submit a new one rather than a resubmission. A catalog entry prefills the recipe and goes to
     * the summary step; null starts the three-step form with an empty recipe.
     */
    private void startDraft(FunctionCatalog.Binding function) {
        receipt = "";
        revision = 0L;
        draft = new JSONObject();
        // Any exception, including one thrown by buildRecipe, is swallowed and leaves the draft
        // holding only the keys put before it.
        try {
            draft.put("kind", "function");
            draft.put("vehicleId", CarModels.getCurrent().id);
            draft.put("vehicleName", CarModels.getCurrent().name);
            // A new function has no known system version, so it is stored empty.
            draft.put("systemVersion", function == null ? "" : function.vehicleSystemVersion);
            draft.put("nickname", savedNickname());
            draft.put("recipe", buildRecipe(function));
        } catch (Exception ignored) {
        }
        if (function != null) {
            showFunctionSummaryStep();
        } else {
            showNicknameStep();
        }
    }

    /** A new file submission (kind "file"): 1–2 CSV or JSON files from shared storage, each CSV with its data source. */
    private void startFileDraft() {
        receipt = "";
        revision = 0L;
        draft = new JSONObject();
        try {
            // The empty files array is what marks a file draft: showFunctionSummaryStep tests for
            // it to list the files and offer the picker.
            draft.put("kind", "file").put("vehicleId", CarModels.getCurrent().id)
                    .put("vehicleName", CarModels.getCurrent().name).put("systemVersion", "")
                    .put("nickname", savedNickname()).put("files", new JSONArray());
        } catch (Exception ignored) {
        }
        showFunctionSummaryStep();
    }

    /** Lists a shared-storage folder's folders and CSV/JSON files (SharedStorageFiles); a picked CSV asks for its data source. */
    private void browseFiles(final java.io.File root, java.io.File directory, final long remaining) {
        final java.io.File[] files;
        try {
            // On a listing error, the message goes to the current panel's status label and no
            // dialog opens.
            files = SharedStorageFiles.listVisibleFiles(root, directory);
        } catch (Exception error) {
            setStatus(CommunitySubmissions.readErrorMessage(error));
            return;
        }
        String[] labels = new String[files.length];
        for (int index = 0; index < files.length; index++) {
            // Folders get a trailing slash so that they can be told apart from files in the list.
            labels[index] = files[index].getName() + (files[index].isDirectory() ? "/" : "");
        }
        // The click handler indexes the same captured array that the labels were built from, so
        // which always names the file shown.
        ViewFactory.showChoiceDialog(activity, "选择文件", directory.getPath(), labels, (d, which) -> {
            final java.io.File file = files[which];
            if (file.isDirectory()) {
                // The remaining byte budget passes unchanged through nested folders.
                browseFiles(root, file, remaining);
            } else if (file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".csv")) {
                // The prompt at index 0 is dropped, so choice source maps to SOURCE_KEYS[source +
                // 1]; for example, picking VHAL, the first entry, gives source 0 and key index 1.
                String[] sources = java.util.Arrays.copyOfRange(SOURCE_LABELS, 1, SOURCE_LABELS.length);
                ViewFactory.showChoiceDialog(activity, SOURCE_LABELS[0], file.getName(), sources,
                        (sourceDialog, source) -> readFile(file, SOURCE_KEYS[source + 1], remaining));
            } else {
                // Any other file is read with an empty source.
                readFile(file, "", remaining);
            }
        });
    }

    /** Reads a picked file off the UI thread (CommunitySubmissions.readAttachment) into the draft's files. */
    private void readFile(final java.io.File file, final String source, final long remaining) {
        // setStatus shows this in the accent color because the message begins with the in-progress
        // prefix.
        setStatus("正在读取…");
        new Thread(new Runnable() {
            public void run() {
                try {
                    // remaining is the byte budget left under MAX_ATTACHMENT_BYTES, worked out by
                    // the summary step and passed on with the stream.
                    final JSONObject attachment = CommunitySubmissions.readAttachment(file.getName(), source,
                            new java.io.FileInputStream(file), remaining);
                    runOnUi(new Runnable() {
                        public void run() {
                            // The attachment is appended on the UI thread. The summary step is
                            // then rebuilt, which lists the new file and recomputes the budget and
                            // the picker button.
                            draft.optJSONArray("files").put(attachment);
                            showFunctionSummaryStep();
                        }
                    });
                } catch (final Exception error) {
                    runOnUi(new Runnable() {
                        public void run() {
                            setStatus(CommunitySubmissions.readErrorMessage(error));
                        }
                    });
                }
            }
        }, "startx-submission-file").start();
    }

    /**
     * Lists each catalog entry that passes isSubmittable as a button that starts a draft from it.
     * A message appears when none qualify, and a blank-draft button is always added.
     */
    private void showExistingFunctions() {
        LinearLayout column = newColumn();
        int count = 0;
        for (final FunctionCatalog.Binding function : catalog.allBindings()) {
            if (!isSubmittable(function)) {
                continue;
            }
            count++;
            // The button shows the property and area IDs so that entries sharing a title can be
            // told apart.
            addActionButton(column, function.title + "\nID " + function.propertyId + " · Area " + function.areaId,
                    new Runnable() {
                        public void run() {
                            startDraft(function);
                        }
                    });
        }
        if (count == 0) {
            column.addView(createTextView(
                    "当前车型还没有可投稿的属性功能。可先在功能库添加，或直接填写新功能。", false));
        }
        addActionButton(column, "直接填写新功能", new Runnable() {
            public void run() {
                startDraft(null);
            }
        });
        showPanel("选择要投稿的功能", CarModels.getCurrent().name + " · 只读取现有参数，不执行车控",
                column, "", null);
    }

    /**
     * An entry qualifies only if it is non-null and has no blocking reasons. Its action must not
     * be FOG_STROBE, ButtonDirectionCodec.canStepRepeat with false must reject it, its property ID
     * must be positive, and FunctionFilter must select it for the current car. The null test comes
     * first because blockingReasons reads the entry's fields.
     */
    static boolean isSubmittable(FunctionCatalog.Binding function) {
        return function != null
                && blockingReasons(function).isEmpty()
                && !"FOG_STROBE".equals(function.action)
                && !ButtonDirectionCodec.canStepRepeat(function, false)
                && function.propertyId > 0
                && FunctionFilter.isSelectedForCar(function);
    }

    /** What keeps an entry out of submission: withdrawn from the catalog, or a local ADB command rather than a car property. */
    static java.util.List<String> blockingReasons(FunctionCatalog.Binding function) {
        // An empty list means nothing blocks. Messages are user-facing and collect in the order
        // they are checked.
        java.util.List<String> reasons = new java.util.ArrayList<>();
        if (function.catalogWithdrawn) reasons.add("资料库已下架该功能");
        if (AdbCommands.isLocalAdbCommand(function.action)) reasons.add("本机 ADB 命令不是车辆属性");
        return reasons;
    }

    /**
     * Step 1 of the three-step form. It collects the nickname and stamps the draft with the car
     * model that was current when the step was built.
     */
    private void showNicknameStep() {
        LinearLayout column = newColumn();
        final CarModels.CarModel vehicle = CarModels.getCurrent();
        column.addView(createTextView("投稿车型：" + vehicle.name, false));
        column.addView(createTextView(
                "这里填写你的称呼；下一步再填写功能名称，请不要把功能名称填在这里。", false));
        final EditText nickname = createEditText(draft.optString("nickname"),
                "例如：小王；下次投稿会自动带入", false);
        addLabeledView(column, "投稿人昵称（不是功能名称）", nickname);
        addStatusLabel(column);
        InputValidator.addLengthCheck(column, nickname, 1, Integer.MAX_VALUE, "请填写投稿人昵称");
        // The title depends on the receipt: an empty receipt means a first submission, anything
        // else means an amendment.
        showPanel(receipt.length() == 0 ? "投稿 · 你的资料" : "补充投稿 · 你的资料", "第 1 / 3 步", column,
                "下一步", new MainActivity.ActionCallback() {
                    @Override
                    public boolean check() {
                        // textOf trims, so a nickname made only of spaces counts as empty and
                        // blocks the step.
                        if (textOf(nickname).length() == 0) {
                            setStatus("请填写投稿人昵称，不要填写功能名称。");
                            return false;
                        }
                        try {
                            // The vehicle is rewritten here, so a draft reopened for changes takes
                            // the currently selected model.
                            draft.put("vehicleId", vehicle.id).put("vehicleName", vehicle.name);
                            draft.put("nickname", textOf(nickname));
                        } catch (Exception ignored) {
                        }
                        // Each step's check() moves on by building the next panel itself, which
                        // dismisses this dialog through showPanel, and then returns false.
                        showParamsStep();
                        return false;
                    }
                });
    }

    /**
     * Used both for catalog-based drafts and for resubmitting "function" drafts. The stored
     * parameters are shown but cannot be edited here. File drafts (kind "file") use it too: their
     * files are listed, and 选择文件 adds one while there are fewer than two.
     */
    private void showFunctionSummaryStep() {
        LinearLayout column = newColumn();
        column.addView(createTextView("投稿车型：" + CarModels.getCurrent().name
                + " · 只提交已配置的参数，不执行车控", false));
        // A file draft has no recipe, so this is null for it.
        JSONObject recipe = draft.optJSONObject("recipe");
        // A file draft (kind "file") has no recipe: its files are listed below instead.
        final JSONArray files = draft.optJSONArray("files");
        // A null files array means a function draft, which shows its recipe name; a missing recipe
        // or name shows the unnamed placeholder.
        if (files == null) {
            column.addView(createTextView("正在投稿的功能", false));
            column.addView(createTextView(recipe != null ? recipe.optString("name", "未命名功能") : "未命名功能", true));
        }
        column.addView(createTextView(
                "下面填写的是你的称呼，不是功能名称；审核通过后会显示为「车友 昵称 投稿」。", false));
        final EditText nickname = createEditText(draft.optString("nickname"),
                "例如：小王；下次投稿会自动带入", false);
        addLabeledView(column, "投稿人昵称（不是功能名称）", nickname);
        final EditText description = createEditText(draft.optString("description"),
                "备注（可选）：功能用途或注意事项", true);
        addLabeledView(column, "备注（可选）", description);
        // Sums the sizes of the attached files to give the budget left for the next pick; for
        // example, one 300-byte file leaves MAX_ATTACHMENT_BYTES - 300.
        long used = 0L;
        for (int index = 0; files != null && index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            column.addView(createTextView(file.optString("filename") + " · " + file.optString("source"), false));
            used += file.optLong("size");
        }
        final long remaining = CommunitySubmissions.MAX_ATTACHMENT_BYTES - used;
        // The picker is offered only on file drafts holding fewer than two files, which caps a
        // draft at two attachments.
        if (files != null && files.length() < 2) {
            addActionButton(column, "选择文件", new Runnable() {
                public void run() {
                    // The typed fields are kept in the draft, since this step is built again after the file is read.
                    try {
                        draft.put("nickname", textOf(nickname)).put("description", textOf(description));
                    } catch (Exception ignored) {
                    }
                    // Browsing starts at the external storage root, passed both as the root and as
                    // the first folder to list.
                    java.io.File root = android.os.Environment.getExternalStorageDirectory();
                    browseFiles(root, root, remaining);
                }
            });
        }
        addStatusLabel(column);
        InputValidator.addLengthCheck(column, nickname, 1, Integer.MAX_VALUE, "请填写投稿人昵称");
        showPanel(receipt.length() == 0 ? "投稿 · 确认" : "补充投稿 · 确认",
                "提交后由管理员核对；通过仅入库为草稿，不会自动发布", column, "投稿",
                new MainActivity.ActionCallback() {
                    @Override
                    public boolean check() {
                        // A click while a request runs is ignored and shows no message.
                        if (busy) {
                            return false;
                        }
                        if (textOf(nickname).length() == 0) {
                            setStatus("请填写投稿人昵称，不要填写功能名称。");
                            return false;
                        }
                        try {
                            draft.put("nickname", textOf(nickname)).put("description", textOf(description));
                        } catch (Exception ignored) {
                        }
                        // Drafts from this step go straight to confirmation without
                        // validateRecipe; only the parameter step validates a recipe.
                        showConfirmStep();
                        return false;
                    }
                });
    }

    /**
     * Step 2 edits the recipe. Text inputs are kept in an ordered map whose keys are recipe field
     * names, so saveRecipe writes them back by key. The source, type, access and control spinners
     * are passed separately because their values need mapping.
     */
    private void showParamsStep() {
        LinearLayout column = newColumn();
        column.addView(createTextView(
                "请核对当前车型的原始来源、ID 和区域；未知类型或权限可保留“?”交由管理员核对。", false));
        JSONObject stored = draft.optJSONObject("recipe");
        // A missing recipe falls back to an empty object, so every field starts blank.
        JSONObject recipe = stored == null ? new JSONObject() : stored;
        final Map<String, EditText> fields = new LinkedHashMap<>();
        addFieldRow(column, fields, "name", "功能名称", recipe.optString("name"), "例如：遮阳帘", false);
        // indexOfOption returns 0 for an unknown or empty source, which selects the prompt label.
        final Spinner source = createSpinner(SOURCE_LABELS, indexOfOption(SOURCE_KEYS, recipe.optString("source")));
        // A stored type outside DATA_TYPES is appended so that the spinner can still show and keep
        // it; for example, Int64 becomes an eighth option. A missing type reads as ?, which is
        // already listed.
        String[] dataTypes = withExtraOption(DATA_TYPES, recipe.optString("dataType", "?"));
        String[] accessModes = withExtraOption(ACCESS_MODES, recipe.optString("access", "?"));
        final Spinner dataType = createSpinner(dataTypes, indexOfOption(dataTypes, recipe.optString("dataType", "?")));
        final Spinner access = createSpinner(accessModes,
                indexOfOption(accessModes, recipe.optString("access", "?")));
        addLabeledView(column, "原始来源", source);
        addRow(column, createLabeledRow("类型", dataType), createLabeledRow("读写能力", access));
        addFieldRow(column, fields, "nativeName", "原始接口名称（可选）", recipe.optString("nativeName"),
                "例如：WINDOW_POS", false);
        // The property and area inputs are built outside addFieldRow so that they can sit side by
        // side, but they are still registered in fields under their recipe keys.
        EditText propertyId = createEditText(recipe.optString("propertyId"), "十进制或 0x 十六进制", false);
        EditText areaId = createEditText(recipe.optString("areaId"),
                "按 EVCC 原始 Area ID 填写（CAPI 全车可为 -2147483648）", false);
        fields.put("propertyId", propertyId);
        fields.put("areaId", areaId);
        addRow(column, createLabeledRow("属性 ID", propertyId), createLabeledRow("Area ID", areaId));
        // The labels line up by position with CONTROL_MODES (options, slider, direct), and an
        // unknown mode selects options.
        final Spinner control = createSpinner(new String[] {"点选档位", "连续调节", "固定值"},
                indexOfOption(CONTROL_MODES, recipe.optString("controlMode")));
        addLabeledView(column, "操作方式", control);
        addFieldRow(column, fields, "mapping", "点选映射（值=说明，英文分号分隔）", recipe.optString("mapping"),
                "0=全关;50=半开;100=全开", true);
        EditText minValue = createEditText(recipe.optString("minValue"), "例如 0", false);
        EditText maxValue = createEditText(recipe.optString("maxValue"), "例如 100", false);
        EditText step = createEditText(recipe.optString("step"), "例如 1", false);
        fields.put("minValue", minValue);
        fields.put("maxValue", maxValue);
        fields.put("step", step);
        addRow(column, createLabeledRow("连续调节最小值", minValue), createLabeledRow("最大值", maxValue),
                createLabeledRow("步进", step));
        addFieldRow(column, fields, "writeValue", "固定写入值（固定值方式填写）", recipe.optString("writeValue"),
                "例如 1 或 true", false);
        addFieldRow(column, fields, "category", "分类（可选）", recipe.optString("category"),
                "例如：车身、空调", false);
        addStatusLabel(column);
        addActionButton(column, "返回车辆资料", new Runnable() {
            public void run() {
                // The back button saves first, so the edits reappear when this step is built
                // again.
                saveRecipe(fields, source, dataType, access, control);
                showNicknameStep();
            }
        });
        showPanel("投稿 · 功能参数", "第 2 / 3 步 · 填写资料不会执行车控", column, "下一步",
                new MainActivity.ActionCallback() {
                    @Override
                    public boolean check() {
                        // The recipe is saved before it is validated, so invalid input is kept in
                        // the draft. The message of the first failing rule appears in the status
                        // label.
                        saveRecipe(fields, source, dataType, access, control);
                        try {
                            validateRecipe(draft.getJSONObject("recipe"));
                        } catch (Exception error) {
                            setStatus(error.getMessage());
                            return false;
                        }
                        showDescriptionStep();
                        return false;
                    }
                });
    }

    /**
     * Step 3 collects the description, the self-reported test flag and the evidence. Both back
     * buttons save these before leaving, so they survive the round trip.
     */
    private void showDescriptionStep() {
        LinearLayout column = newColumn();
        JSONObject recipe = draft.optJSONObject("recipe");
        column.addView(createTextView("投稿人昵称：" + draft.optString("nickname")
                + "\n功能名称：" + (recipe == null ? "" : recipe.optString("name")), true));
        final EditText description = createEditText(draft.optString("description"),
                "功能用途、车型差异或原始资料备注", true);
        final CheckBox tested = new CheckBox(context);
        tested.setText("我已在本车型实测");
        tested.setTextSize(20.0f);
        tested.setMinHeight(dp(64));
        // optBoolean yields false when the key is absent, so a new draft starts unchecked.
        tested.setChecked(draft.optBoolean("selfReportedTested"));
        final EditText evidence = createEditText(draft.optString("evidence"),
                "测试时间、写入值、回读结果、复现步骤或日志摘录；未实测请如实说明", true);
        addLabeledView(column, "说明", description);
        column.addView(tested);
        addLabeledView(column, "实测证据 / 复现步骤", evidence);
        column.addView(createTextView(
                "提交后由管理员核对。审核通过仅入库为草稿，不会自动发布或改变实车验证状态。", false));
        addStatusLabel(column);
        addActionButton(column, "修改投稿人昵称", new Runnable() {
            public void run() {
                saveDescription(description, evidence, tested);
                showNicknameStep();
            }
        });
        addActionButton(column, "返回修改参数", new Runnable() {
            public void run() {
                saveDescription(description, evidence, tested);
                showParamsStep();
            }
        });
        InputValidator.addLengthCheck(column, description, 1, Integer.MAX_VALUE, "请补充功能说明或资料备注");
        showPanel(receipt.length() == 0 ? "投稿 · 说明与提交" : "补充投稿 · 重新提交",
                "第 3 / 3 步 · " + draft.optString("vehicleName"), column, "提交审核",
                new MainActivity.ActionCallback() {
                    @Override
                    public boolean check() {
                        // A click while a request runs is ignored and shows no message.
                        if (busy) {
                            return false;
                        }
                        // Values are saved before the empty check, so they are kept even when the
                        // step is blocked.
                        saveDescription(description, evidence, tested);
                        if (textOf(description).length() == 0) {
                            setStatus("请补充功能说明或资料备注。");
                            return false;
                        }
                        showConfirmStep();
                        return false;
                    }
                });
    }

    /**
     * Writes all three values in one chain; an exception partway through leaves only the earlier
     * ones written.
     */
    private void saveDescription(EditText description, EditText evidence, CheckBox tested) {
        try {
            draft.put("description", textOf(description))
                    .put("evidence", textOf(evidence))
                    .put("selfReportedTested", tested.isChecked());
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps a catalog entry, or null for a blank form, to the recipe fields that the parameter step
     * edits. Missing capability type or access become ?, the control mode defaults to options, and
     * tags start as an empty array.
     */
    static JSONObject buildRecipe(FunctionCatalog.Binding function) throws Exception {
        JSONObject recipe = new JSONObject();
        recipe.put("name", function == null ? "" : function.title);
        // Both source names pass through AdaptApiNames.toggleAdaptApiName. The entry's source is
        // kept when it is non-empty and a known key; otherwise the read-property source is used if
        // known, and otherwise the source is left empty.
        String source = AdaptApiNames.toggleAdaptApiName(function == null ? "" : function.source);
        String alias = AdaptApiNames.toggleAdaptApiName(function == null ? "" : function.readPropertySource);
        if (source.length() <= 0 || !contains(SOURCE_KEYS, source)) {
            source = contains(SOURCE_KEYS, alias) ? alias : "";
        }
        recipe.put("source", source);
        // IDs are stored as strings to match the text fields that display and edit them.
        recipe.put("propertyId", function == null ? "" : String.valueOf(function.propertyId));
        recipe.put("areaId", function == null ? "" : String.valueOf(function.areaId));
        recipe.put("nativeName", function == null ? "" : function.nativeName);
        recipe.put("dataType", function == null || function.capabilityDataType == null || function.capabilityDataType.length() <= 0
                ? "?" : function.capabilityDataType);
        recipe.put("access", function == null || function.capabilityAccess == null || function.capabilityAccess.length() <= 0
                ? "?" : function.capabilityAccess);
        recipe.put("controlMode", function == null ? "options" : FunctionCatalog.controlType(function));
        recipe.put("mapping", function == null ? "" : function.mapping);
        recipe.put("minValue", function == null ? "" : function.minValue);
        recipe.put("maxValue", function == null ? "" : function.maxValue);
        recipe.put("step", function == null ? "" : function.step);
        recipe.put("writeValue", function == null ? "" : function.writeValue);
        recipe.put("category", function == null ? "" : function.menuCategory);
        recipe.put("hint", function == null ? "" : function.capabilityDescription);
        recipe.put("tags", new JSONArray());
        return recipe;
    }

    /**
     * Checks a recipe rule by rule and throws IllegalArgumentException with a user-facing message
     * for the first rule broken; showParamsStep shows that message.
     */
    static void validateRecipe(JSONObject recipe) throws Exception {
        if (recipe.optString("name").trim().length() == 0) {
            throw new IllegalArgumentException("请填写功能名称。");
        }
        // A parse failure, a property ID of zero or less, or an area ID that
        // FunctionFilter.isValidInt32Range rejects for the chosen source all produce the same
        // message.
        try {
            int propertyId = FunctionFilter.parseInt32(recipe.optString("propertyId"));
            int areaId = FunctionFilter.parseInt32(recipe.optString("areaId"));
            if (propertyId <= 0 || !FunctionFilter.isValidInt32Range(recipe.optString("source"), areaId)) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(
                    "属性 ID 需为正 Int32；Area ID 可填十进制或 0x 十六进制，CAPI 全车区域支持 -2147483648 / 0x80000000。");
        }
        // This runs after the ID check, so a recipe with both an empty source and a bad ID reports
        // the ID message.
        if (recipe.optString("source").length() == 0) {
            throw new IllegalArgumentException("请核对并选择原始来源，不能根据属性 ID 猜测。");
        }
        String controlMode = recipe.optString("controlMode");
        // The options mode needs a non-blank mapping.
        if ("options".equals(controlMode) && recipe.optString("mapping").trim().length() == 0) {
            throw new IllegalArgumentException("点选控制需要填写映射。");
        }
        // The direct mode accepts either a fixed write value or a mapping.
        if ("direct".equals(controlMode) && recipe.optString("writeValue").trim().length() == 0
                && recipe.optString("mapping").trim().length() == 0) {
            throw new IllegalArgumentException("请填写固定写入值或枚举映射。");
        }
        // getString throws on a missing key and parseDouble on blank or non-numeric text, and all
        // of these collapse into one message. parseDouble also accepts NaN and Infinity, so those
        // are tested explicitly. For example, min 0, max 100, step 1 passes; min 100, max 100
        // fails on min >= max; step 0 fails.
        if ("slider".equals(controlMode)) {
            try {
                double min = Double.parseDouble(recipe.getString("minValue"));
                double max = Double.parseDouble(recipe.getString("maxValue"));
                double step = Double.parseDouble(recipe.getString("step"));
                if (Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max)
                        || Double.isInfinite(max) || Double.isNaN(step)
                        || Double.isInfinite(step) || min >= max || step <= 0.0) {
                    throw new Exception();
                }
            } catch (Exception error) {
                throw new IllegalArgumentException("连续调节需要有效的最小值、最大值和正数步进。");
            }
        }
    }

    /**
     * Exact, case-sensitive membership test.
     */
    private static boolean contains(String[] values, String value) {
        for (String item : values) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    // Appends a stored value that is not among the fixed options so it can still be selected.
    private static String[] withExtraOption(String[] options, String value) {
        // An empty value is never appended; for example, ACCESS_MODES with RWX gives five options,
        // and with R it stays at four.
        if (!contains(options, value) && value.length() != 0) {
            String[] extended = new String[options.length + 1];
            System.arraycopy(options, 0, extended, 0, options.length);
            extended[options.length] = value;
            return extended;
        }
        return options;
    }

    /**
     * Writes the form back into the draft's recipe, creating the recipe if it is absent. The
     * source and control spinners display labels, so their positions are mapped through
     * SOURCE_KEYS and CONTROL_MODES, while type and access store the selected text itself.
     */
    private void saveRecipe(Map<String, EditText> fields, Spinner source, Spinner dataType,
                            Spinner access, Spinner control) {
        JSONObject recipe = draft.optJSONObject("recipe");
        if (recipe == null) {
            recipe = new JSONObject();
        }
        try {
            for (Map.Entry<String, EditText> field : fields.entrySet()) {
                recipe.put(field.getKey(), textOf(field.getValue()));
            }
            // Position 0, the prompt, stores the empty key that validateRecipe rejects.
            recipe.put("source", SOURCE_KEYS[source.getSelectedItemPosition()]);
            recipe.put("dataType", String.valueOf(dataType.getSelectedItem()));
            recipe.put("access", String.valueOf(access.getSelectedItem()));
            recipe.put("controlMode", CONTROL_MODES[control.getSelectedItemPosition()]);
            draft.put("recipe", recipe);
        } catch (Exception ignored) {
        }
    }

    /**
     * Guards against the nickname field holding the function name. When the two match ignoring
     * case, a confirmation must be accepted before submitDraft runs; otherwise it submits
     * directly. File drafts have no recipe, so their name is empty and never matches.
     */
    private void showConfirmStep() {
        final String nickname = draft.optString("nickname", "").trim();
        JSONObject recipe = draft.optJSONObject("recipe");
        String functionName = recipe == null ? "" : recipe.optString("name", "").trim();
        if (!nickname.isEmpty() && nickname.equalsIgnoreCase(functionName)) {
            ViewFactory.showConfirmDialog(activity, "确认投稿人昵称", nickname,
                    "投稿人昵称和功能名称完全相同。后台会把它显示为投稿人；如果这是误填，请取消后修改昵称。",
                    "这确实是我的昵称", false, () -> submitDraft());
            return;
        }
        submitDraft();
    }

    /**
     * Copies the draft's top-level keys into a new payload and stores the trimmed nickname for
     * future drafts. It then sets busy and starts SubmitTask with the receipt, revision and dialog
     * as they are at this moment.
     */
    private void submitDraft() {
        JSONObject payload;
        try {
            payload = new JSONObject();
            Iterator<String> keys = draft.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                payload.put(key, draft.opt(key));
            }
        } catch (Exception error) {
            // The message goes to the current status label and nothing is sent; busy has not been
            // set yet.
            setStatus("资料暂无法保存，请重试。");
            return;
        }
        // The nickname is stored before sending, so it is kept even if the submit later fails.
        prefs().edit().putString("nickname", draft.optString("nickname", "").trim()).apply();
        String currentReceipt = receipt;
        long currentRevision = revision;
        // busy is set before the thread starts, so that buttons and entry points ignore input
        // until SubmitSuccess or SubmitFailure clears it.
        busy = true;
        setStatus("正在提交，请稍候…");
        AlertDialog currentDialog = dialog;
        new Thread(new SubmitTask(this, currentReceipt, payload, currentRevision, currentDialog),
                "startx-submission-submit").start();
    }

    /**
     * Result page after a submit or a receipt retry. receiptSaved counts as true when absent. When
     * it is false, the retry button runs SaveReceiptTask with the same result and payload, and on
     * success that task sets receiptSaved and comes back here.
     */
    final void showSubmitted(JSONObject result, JSONObject payload) {
        LinearLayout column = newColumn();
        if (result.optBoolean("receiptSaved", true)) {
            column.addView(createTextView(
                    "资料已提交，等待管理员审核。投稿记录已保存在本机，可从「车友投稿 → 我的投稿」查看进度和补充说明。",
                    false));
            addActionButton(column, "查看我的投稿", new Runnable() {
                public void run() {
                    openList();
                }
            });
        } else {
            column.addView(createTextView(
                    "资料已提交，但本机投稿记录暂未保存。请保留此页并重试保存，不要重复提交资料。", false));
            addActionButton(column, "重试保存投稿记录", new SaveReceiptTask(this, result, payload));
        }
        // The submission ID comes from the result JSON and is empty if the server sent none.
        column.addView(createTextView("投稿编号：" + result.optString("id"), false));
        addStatusLabel(column);
        showPanel("投稿已提交", "审核通过后入库为草稿，发布另行安排", column, "", null);
    }

    /**
     * Replaces the current dialog: it dismisses the old one, wraps the content in a
     * viewport-filling ScrollView, and keeps the dialog returned by buildFormDialog, which gets a
     * close button and the given action.
     */
    private void showPanel(String title, String subtitle, View content, String actionLabel,
                           MainActivity.ActionCallback action) {
        if (dialog != null) {
            dialog.dismiss();
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        dialog = activity.buildFormDialog(title, subtitle, scroll, actionLabel, "关闭", action);
    }

    /**
     * Posts work to the UI thread, and skips it if the activity is finishing or destroyed by the
     * time it runs, so that background results don't build views on a dead activity.
     */
    final void runOnUi(final Runnable work) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    work.run();
                }
            }
        });
    }

    /**
     * Starts StatusFetchTask only when idle. The progress message goes to whatever status label
     * the current panel has.
     */
    private void fetchStatus(String submissionReceipt) {
        if (busy) {
            return;
        }
        busy = true;
        setStatus("正在读取审核状态…");
        new Thread(new StatusFetchTask(this, submissionReceipt), "startx-submission-status").start();
    }

    /**
     * Renders one submission's review status from the server JSON. A missing payload becomes
     * empty, so the vehicle line still builds. An approved status adds a note, and needs_changes
     * adds a button to amend and resubmit.
     */
    final void showStatus(final String submissionReceipt, final JSONObject status) {
        LinearLayout column = newColumn();
        JSONObject payload = status.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        column.addView(createTextView(statusText(status.optString("status")), true));
        column.addView(createTextView(payload.optString("vehicleName") + " · " + payload.optString("systemVersion"),
                false));
        column.addView(createTextView("投稿编号：" + status.optString("id"), false));
        if (status.optString("reason").length() > 0) {
            column.addView(createTextView("管理员说明", true));
            column.addView(createTextView(status.optString("reason"), false));
        }
        if ("approved".equals(status.optString("status"))) {
            column.addView(createTextView(
                    "资料已入库为草稿，发布后已适配车型才能获取；新车型仍需另行适配。", false));
        }
        // A final copy of the payload for the button handlers below.
        final JSONObject submitted = payload;
        if ("needs_changes".equals(status.optString("status"))) {
            addActionButton(column, "按审核说明补充资料", new Runnable() {
                public void run() {
                    try {
                        // The fetched payload itself becomes the draft, and the receipt and
                        // revision set here make the next submit a resubmission of this entry.
                        draft = submitted;
                        receipt = submissionReceipt;
                        revision = status.optLong("revision");
                        // Function and file drafts both come back to the summary step.
                        if ("function".equals(submitted.optString("kind")) || "file".equals(submitted.optString("kind"))) {
                            showFunctionSummaryStep();
                        } else {
                            showNicknameStep();
                        }
                    } catch (Exception error) {
                        setStatus("无法恢复投稿资料，请重新查询。");
                    }
                }
            });
        }
        addActionButton(column, "查看我提交的资料", new Runnable() {
            public void run() {
                showSubmittedDetails(submitted);
            }
        });
        addActionButton(column, "刷新审核状态", new Runnable() {
            public void run() {
                fetchStatus(submissionReceipt);
            }
        });
        addStatusLabel(column);
        showPanel("我的投稿 · 审核进度", "投稿记录自动保存在本机", column, "", null);
    }

    /**
     * Read-only view of a payload: the description, the recipe fields when present, each attached
     * file with its source, and the evidence.
     */
    private void showSubmittedDetails(JSONObject payload) {
        LinearLayout column = newColumn();
        column.addView(createTextView(payload.optString("description"), false));
        JSONObject recipe = payload.optJSONObject("recipe");
        if (recipe != null) {
            column.addView(createTextView(recipe.optString("name") + "\n" + recipe.optString("source") + " · "
                    + recipe.optString("nativeName") + "\nID " + recipe.optString("propertyId") + " · Area "
                    + recipe.optString("areaId") + "\n" + recipe.optString("dataType") + " / "
                    + recipe.optString("access") + "\n映射：" + recipe.optString("mapping")
                    + "\n固定值：" + recipe.optString("writeValue") + "\n范围："
                    + recipe.optString("minValue") + "–" + recipe.optString("maxValue") + " · 步进 "
                    + recipe.optString("step"), false));
        }
        JSONArray files = payload.optJSONArray("files");
        // File entries that are not JSON objects are skipped.
        if (files != null) {
            for (int index = 0; index < files.length(); index++) {
                JSONObject file = files.optJSONObject(index);
                if (file != null) {
                    column.addView(createTextView(file.optString("filename") + " · " + file.optString("source"),
                            false));
                }
            }
        }
        column.addView(createTextView("实测 / 复现说明\n" + payload.optString("evidence"), false));
        showPanel("投稿原始资料", "保留提交时填写的原始参数与文件来源", column, "", null);
    }

    /**
     * Lists local receipts as buttons that fetch each one's latest status, with an empty-state
     * message when there are none. Entries that are not objects are skipped, and a missing title
     * shows a default label.
     */
    private void showSubmissionList(JSONArray items) {
        LinearLayout column = newColumn();
        if (items.length() == 0) {
            column.addView(createTextView(
                    "这台设备还没有投稿记录。提交功能后，可在这里查看审核状态。", false));
        }
        for (int index = 0; index < items.length(); index++) {
            final JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            addActionButton(column, item.optString("title", "资料投稿")
                            + " · " + statusText(item.optString("status"))
                            + "\n" + item.optString("vehicleName") + " · "
                            + item.optString("systemVersion"),
                    new Runnable() {
                        public void run() {
                            fetchStatus(item.optString("receipt"));
                        }
                    });
        }
        addStatusLabel(column);
        showPanel("我的投稿", "选择一份投稿读取最新审核状态", column, "", null);
    }

    /**
     * Maps the four known status values to labels; any other value, including an empty one, gets
     * the pending-query label.
     */
    static String statusText(String status) {
        return "pending".equals(status) ? "等待审核"
                : "needs_changes".equals(status) ? "需要补充"
                : "approved".equals(status) ? "审核通过"
                : "rejected".equals(status) ? "未通过" : "待查询";
    }

    /**
     * Adds a styled full-width text row as a button. Clicks are dropped while busy, which keeps
     * steps and entry points from starting during a request.
     */
    private void addActionButton(LinearLayout parent, String text, final Runnable action) {
        TextView button = createTextView(text, true);
        button.setMinHeight(dp(72));
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dp(20), dp(14), dp(20), dp(14));
        button.setBackgroundResource(R.drawable.bg_btn_ghost);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!busy) {
                    action.run();
                }
            }
        });
    }

    private void addFieldRow(LinearLayout parent, Map<String, EditText> fields, String key,
                             String label, String value, String hint, boolean multiline) {
        EditText input = createEditText(value, hint, multiline);
        fields.put(key, input);
        addLabeledView(parent, label, input);
    }

    private LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Builds an equal-width row: each view gets zero width with weight 1, and every view after the
     * first gets a 14dp left margin.
     */
    private void addRow(LinearLayout column, View... views) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < views.length; index++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (index > 0) {
                params.leftMargin = dp(14);
            }
            row.addView(views[index], params);
        }
        column.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addLabeledView(LinearLayout column, String label, View inputView) {
        column.addView(createLabeledRow(label, inputView),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * selectedIndex must be within labels; callers get it from indexOfOption, which returns 0 when
     * there is no match.
     */
    private Spinner createSpinner(String[] labels, int selectedIndex) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_spinner_car, labels);
        adapter.setDropDownViewResource(R.layout.item_spinner_car);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);
        spinner.setMinimumHeight(dp(72));
        spinner.setBackgroundResource(R.drawable.bg_card_inner);
        return spinner;
    }

    @SuppressWarnings("deprecation")
    private EditText createEditText(String text, String hint, boolean multiline) {
        EditText input = new EditText(context);
        input.setText(text);
        input.setHint(hint);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.car_text_body));
        input.setMinHeight(dp(multiline ? 120 : 72));
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        input.setBackgroundResource(R.drawable.bg_card_inner);
        input.setTextColor(context.getResources().getColor(R.color.text));
        input.setHintTextColor(context.getResources().getColor(R.color.text_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        return input;
    }

    private LinearLayout createLabeledRow(String label, View inputView) {
        LinearLayout box = newColumn();
        box.addView(createTextView(label, false));
        box.addView(inputView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    @SuppressWarnings("deprecation")
    private TextView createTextView(String text, boolean primary) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
                primary ? R.dimen.car_text_body : R.dimen.car_text_secondary));
        view.setTextColor(context.getResources().getColor(primary ? R.color.text : R.color.text_secondary));
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    @SuppressWarnings("deprecation")
    private void addStatusLabel(LinearLayout column) {
        statusView = createTextView("", false);
        statusView.setTextColor(context.getResources().getColor(R.color.danger));
        column.addView(statusView);
    }

    @SuppressWarnings("deprecation")
    final void setStatus(String message) {
        if (statusView != null) {
            statusView.setText(message == null ? "操作未完成，请重试。" : message);
            statusView.setTextColor(message != null && message.startsWith("正在")
                    ? ThemeColors.getAccentColor(context)
                    : context.getResources().getColor(R.color.danger));
        }
    }

    private static String textOf(EditText input) {
        // Trims the text, so whitespace-only input counts as empty in every check.
        return input.getText().toString().trim();
    }

    private String savedNickname() {
        return prefs().getString("nickname", "").trim();
    }

    /**
     * Returns the first exact match, or 0 when none matches, so an unknown value falls back to the
     * first option.
     */
    private static int indexOfOption(String[] values, String value) {
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(value)) {
                return index;
            }
        }
        return 0;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest; for example, 72 at density 1.5 gives
        // 108.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private SharedPreferences prefs() {
        // Private preferences file shared by the nickname read and write.
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
