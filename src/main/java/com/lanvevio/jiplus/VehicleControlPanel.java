/*
 * Builds an in-activity form for one vehicle control: the write property ID, area and source, plus
 * an optional separate read property with a value-to-state mapping. Its two buttons send a
 * temporary binding built from the form through the injected RecordQuery, one checking writability
 * and one reading the current value. Callbacks are shown only if requestSeq is unchanged and a
 * snapshot of the whole form still matches. applyFormToConfig copies the form into a binding.
 * verifyThenRun confirms a changed write property is writable before running the caller's action.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipboardManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

final class VehicleControlPanel {
    /**
     * Asynchronous lookup supplied by the owner; the listener receives either a record or an error
     * string, and the flag asks for the current value as well as the descriptor.
     */
    interface RecordQuery {
        void query(FunctionCatalog.Binding config, boolean includeCurrentValue,
                   EvccClient.PropertyRecordListener listener);
    }

    private final Activity activity;
    private final FunctionCatalog.Binding savedConfig;
    /**
     * The write inputs are created by the caller and re-parented into this layout by
     * addLabeledInput.
     */
    final EditText writeIdInput;
    final EditText writeAreaInput;
    private final RecordQuery recordQuery;
    private final Supplier<String> stateKeySupplier;

    /**
     * Captured once; if the current car model later differs, isCurrentRequest drops every pending
     * result.
     */
    private final String userId = CarModels.getCurrent().id;
    /**
     * Spinner positions index this array directly; index 0 is always AUTO, and only the displayed
     * label for it is replaced.
     */
    private final String[] sourceOptions;
    /**
     * Bumped by each new request, by mode changes and by invalidate; a callback applies only if
     * its captured number still equals this.
     */
    private long requestSeq;
    private boolean closed;

    final LinearLayout rootLayout;
    final Spinner writeSourceSpinner;
    final Spinner modeSpinner;
    final LinearLayout readLayout;
    final EditText readIdInput;
    final EditText readAreaInput;
    final Spinner readSourceSpinner;
    final EditText readValueInput;
    final TextView statusView;

    @SuppressWarnings("this-escape")
    VehicleControlPanel(Activity activity, FunctionCatalog.Binding savedConfig,
                        EditText writeIdInput, EditText writeAreaInput,
                        Supplier<String> stateKeySupplier, RecordQuery recordQuery) {
        this.activity = activity;
        this.savedConfig = savedConfig;
        this.writeIdInput = writeIdInput;
        this.writeAreaInput = writeAreaInput;
        this.recordQuery = recordQuery;
        this.stateKeySupplier = stateKeySupplier;

        // Saved sources missing from the built-in list are appended in normalized form without
        // duplicates, so the spinners can show them; a saved source not matching any of the seven
        // entries becomes position 7.
        List<String> options = new ArrayList<>();
        Collections.addAll(options, "AUTO", "VHAL", "ECARX_VHAL", "APVP",
                "VEHICLE_AIDL", "GEELY_CAPI", "ADAPT_API");
        if (savedConfig != null) {
            for (String source : new String[]{savedConfig.source, savedConfig.readPropertySource}) {
                if (source != null && !source.isEmpty() &&
                        !options.contains(AdaptApiNames.normalizeAdaptApi(source))) {
                    options.add(AdaptApiNames.normalizeAdaptApi(source));
                }
            }
        }
        sourceOptions = options.toArray(new String[0]);

        // Every input is added under rootLayout, so viewState(rootLayout) in stateKey covers the
        // read fields as well.
        rootLayout = createColumnLayout();
        rootLayout.addView(ViewFactory.createBodyText(activity, "控制写入属性"));
        rootLayout.addView(ViewFactory.createSecondaryText(activity,
                "在 EVCC「属性」中找可写接口并复制 ID。点选车控添加的功能已填好。"));
        addLabeledInput(rootLayout, "写入属性 ID", writeIdInput);
        addPasteButton(rootLayout, writeIdInput);
        addLabeledInput(rootLayout, "写入区域 ID", writeAreaInput);
        writeSourceSpinner = addSpinnerRow(rootLayout, "写入属性来源",
                savedConfig == null ? "AUTO" : savedConfig.source);
        addButtonRow(rootLayout, "检查控制属性（不执行）", this::onCheckWrite);

        EvccLauncher.createRow(activity, rootLayout);

        rootLayout.addView(ViewFactory.createBodyText(activity, "实时状态读取"));
        // Position 0 reuses the write property for reading; position 1 enables the separate read
        // fields.
        modeSpinner = createSpinner(new String[]{
                "沿用控制属性",
                "单独设置读取属性（读写分离）"});
        rootLayout.addView(modeSpinner, createFieldLayoutParams());

        readLayout = createColumnLayout();
        rootLayout.addView(readLayout);
        // A stored read property ID of 0 means none and is shown as an empty field.
        readIdInput = createTextInput(savedConfig == null || savedConfig.readPropertyId == 0 ?
                "" : String.valueOf(savedConfig.readPropertyId));
        addLabeledInput(readLayout, "读取属性 ID", readIdInput);
        addPasteButton(readLayout, readIdInput);
        readAreaInput = createTextInput(savedConfig == null ? "0" :
                String.valueOf(savedConfig.readAreaId));
        addLabeledInput(readLayout, "读取区域 ID", readAreaInput);
        readSourceSpinner = addSpinnerRow(readLayout, "读取属性来源",
                savedConfig == null ? "AUTO" : savedConfig.readPropertySource);
        readValueInput = createTextInput(savedConfig == null ? "" : savedConfig.readMapping);
        readValueInput.setSingleLine(false);
        readValueInput.setMinLines(2);
        addLabeledInput(readLayout, "读取值对应的状态（可选）", readValueInput);
        // Set after addLabeledInput because that call overwrites the hint with the label.
        readValueInput.setHint("例如：0=关闭;1=开启");
        // Restores multi-line input, which addLabeledInput replaced with its single-line type.
        readValueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        readValueInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        readLayout.addView(ViewFactory.createSecondaryText(activity,
                "读写编号相同时可留空；编号不同时，状态名称须与下方写入档位名称相同。数值调节可填“读取值=实际数值”。"));
        rootLayout.addView(ViewFactory.createSecondaryText(activity,
                "测试使用本页填写的属性，无需先保存；只读取，不发送控制命令。"));
        addButtonRow(rootLayout, "读取当前状态（不执行）", this::onReadState);
        statusView = ViewFactory.createBodyText(activity, "尚未读取");
        rootLayout.addView(statusView);

        // Switching mode shows or hides the read fields and bumps requestSeq, so a read still in
        // flight for the other mode is ignored.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                readLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                requestSeq++;
                statusView.setText("尚未读取");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Visibility is also set directly so the read fields match the saved mode without waiting
        // for the listener.
        modeSpinner.setSelection(PropertyStateHelper.hasPropertyId(savedConfig) ? 1 : 0);
        readLayout.setVisibility(PropertyStateHelper.hasPropertyId(savedConfig) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * The caller must have set propertyId and areaId already, since only the source and read
     * fields come from the form here. Returns false on an invalid read ID or area. The config may
     * already hold the new source and cleared metadata by then.
     */
    boolean applyFormToConfig(FunctionCatalog.Binding config) {
        config.source = sourceOptions[writeSourceSpinner.getSelectedItemPosition()];
        if (savedConfig == null || savedConfig.propertyId != config.propertyId ||
                savedConfig.areaId != config.areaId ||
                !PropertyStateHelper.normalizeSource(savedConfig.source).equals(config.source)) {
            // 属性或来源变化后清空旧的元数据。
            config.nativeName = "";
            config.capabilityAccess = "";
            config.capabilityDataType = "";
            config.title = "";
            config.capabilityDescription = "";
            config.capabilityWritable = false;
            config.capabilityAreaName = "";
            config.catalogRevision = 0L;
            config.verificationStatus = "";
            config.catalogOrigin = "user-configured";
        }
        // Read fields are reset first so that, in shared mode, no earlier separate read property
        // survives.
        config.readPropertyId = 0;
        config.readAreaId = 0;
        config.readPropertySource = "AUTO";
        config.readMapping = "";

        boolean split = modeSpinner.getSelectedItemPosition() == 1;
        if (split) {
            // The read property ID may not be empty or zero, while an empty read area becomes 0.
            Integer readId = parseIdInput(readIdInput, false);
            Integer readArea = parseIdInput(readAreaInput, true);
            if (readId == null || readArea == null) return false;
            config.readPropertyId = readId;
            config.readAreaId = readArea;
            config.readPropertySource = sourceOptions[readSourceSpinner.getSelectedItemPosition()];
            // The area is rejected when FunctionFilter reports it out of range for the chosen read
            // source, and the error is shown on the area field.
            if (!FunctionFilter.isValidInt32Range(config.readPropertySource, readArea)) {
                readAreaInput.setError("该来源不支持此区域");
                return false;
            }
            config.readMapping = readValueInput.getText().toString().trim();
        }
        return true;
    }

    /**
     * Permanent: nothing resets closed, so all later callbacks from this panel are dropped.
     */
    void invalidate() {
        closed = true;
        requestSeq++;
    }

    private void onCheckWrite() {
        runRequest(false);
    }

    private void onReadState() {
        runRequest(true);
    }

    private void runRequest(boolean readRequest) {
        // An empty write ID is accepted only when reading in split mode, where it becomes 0 and
        // the separate read property is what gets queried.
        Integer writeId = parseIdInput(writeIdInput, readRequest && modeSpinner.getSelectedItemPosition() == 1);
        Integer writeArea = parseIdInput(writeAreaInput, true);
        if (writeId == null || writeArea == null) return;
        // 未选择另一个读取属性前，状态查询复用页面当前正在编辑的写入属性。
        FunctionCatalog.Binding query = new FunctionCatalog.Binding("", "属性测试",
                "NONE", writeId, writeArea, "AUTO");
        query.vehicleProfileId = userId;
        // The same supplier value also feeds stateKey, so a change in it both alters the query and
        // voids older results.
        query.vehicleSystemVersion = stateKeySupplier.get();
        if (!applyFormToConfig(query)) return;
        // The form snapshot and sequence number are taken before the query so edits made while it
        // runs cause the result to be discarded.
        String key = stateKey();
        long seq = ++requestSeq;
        statusView.setText(readRequest ? "正在读取当前状态…" : "正在检查控制属性…");
        recordQuery.query(query, readRequest, (record, error) ->
                handleQueryResult(seq, key, readRequest, query, record, error));
    }

    /**
     * Only the first clipboard item is used. Its parsed value is written back with String.valueOf,
     * so the field ends up holding the decimal form.
     */
    private void pasteIdFromClipboard(EditText input) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        android.content.ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            input.setError("剪贴板没有属性 ID");
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        try {
            input.setText(String.valueOf(FunctionFilter.parseInt32(
                    text == null ? "" : text.toString())));
        } catch (NumberFormatException error) {
            input.setError("请在 EVCC 复制属性 ID，支持十进制或十六进制");
        }
    }

    /**
     * The action runs at once when unchanged, later from handleCheckResult if the property proves
     * writable, or never on error, a stale result or a non-writable property.
     */
    void verifyThenRun(FunctionCatalog.Binding config, Runnable action) {
        // 属性 ID 为 0 或与已保存配置相同时直接执行；否则先核对可写性。
        if (config.propertyId == 0 || savedConfig != null &&
                config.propertyId == savedConfig.propertyId &&
                config.areaId == savedConfig.areaId &&
                config.source.equals(PropertyStateHelper.normalizeSource(savedConfig.source))) {
            action.run();
            return;
        }
        String key = stateKey();
        long seq = ++requestSeq;
        statusView.setText("正在检查控制属性…");
        recordQuery.query(config, false, (record, error) ->
                handleCheckResult(seq, key, config, action, record, error));
    }

    /**
     * In read mode it shows the raw value and the state resolved through the query's mapping. In
     * check mode it shows whether the property is writable. In both, a spinner still on AUTO is
     * switched to the source the descriptor reports.
     */
    private void handleQueryResult(long seq, String key, boolean readRequest,
                                   FunctionCatalog.Binding query,
                                   EvccPropertyRecord record, String error) {
        if (!isCurrentRequest(seq, key)) return;
        if (error != null) {
            statusView.setText((readRequest ? "状态不可读：" : "控制属性检查失败：") + error);
            return;
        }
        EvccPropertyDescriptor descriptor = record.descriptor;
        String property = descriptor.name + " · " + descriptor.source
                + " · 区域 " + descriptor.areaId + " · " + descriptor.dataType
                + " · " + descriptor.access;
        if (readRequest) {
            String value = PropertyStateHelper.valueAsString(record);
            statusView.setText("原始值：" + value +
                    "\n当前状态：" + PropertyStateHelper.resolveReadState(query, value) +
                    "\n" + property);
            // Only in split mode with an AUTO read source; in shared mode the write spinner is
            // left alone during a read.
            if (PropertyStateHelper.hasPropertyId(query) && "AUTO".equals(query.readPropertySource)) {
                selectMatchingItem(readSourceSpinner, descriptor.source);
            }
            return;
        }
        statusView.setText((isWritableAccess(descriptor.access) ? "可写控制属性" : "该属性不可写")
                + "\n" + property);
        if ("AUTO".equals(query.source)) {
            selectMatchingItem(writeSourceSpinner, descriptor.source);
        }
    }

    private void handleCheckResult(long seq, String key, FunctionCatalog.Binding config,
                                   Runnable action, EvccPropertyRecord record, String error) {
        if (!isCurrentRequest(seq, key)) return;
        // A non-writable property is turned into an error so the action is never run for it.
        if (error == null && !isWritableAccess(record.descriptor.access)) {
            error = "控制接口不可写，请在 EVCC 复制可写属性 ID";
        }
        if (error != null) {
            statusView.setText("控制属性检查失败：" + error);
            return;
        }
        // Descriptor metadata is copied into the config before the action so the action sees the
        // confirmed source and capability fields.
        applyDescriptor(config, record.descriptor);
        statusView.setText("控制属性已核对");
        action.run();
    }

    private boolean isCurrentRequest(long seq, String key) {
        // All must hold: panel open, activity not finishing, same car model, no newer request and
        // an unchanged form snapshot.
        return !closed && !activity.isFinishing() && userId.equals(CarModels.getCurrent().id) &&
                seq == requestSeq && key.equals(stateKey());
    }

    /**
     * Selects the first option that AdaptApiNames treats as the same source; with no match the
     * selection is left as it was.
     */
    private void selectMatchingItem(Spinner spinner, String source) {
        for (int i = 0; i < sourceOptions.length; i++) {
            if (AdaptApiNames.isSameAdaptApi(sourceOptions[i], source)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Joins the model ID, the encoded state of every input and the supplier value with '|'.
     */
    private String stateKey() {
        return userId + '|' + viewState(rootLayout) + '|' + stateKeySupplier.get();
    }

    /**
     * EditText contents are length-prefixed so text containing ';' cannot imitate a field
     * boundary; for example "12" encodes as "E2:12;" and spinner position 3 as "S3;". Spinner is
     * checked before the ViewGroup branch because it is itself a ViewGroup. Other views add
     * nothing.
     */
    static String viewState(View view) {
        if (view instanceof EditText) {
            String text = ((EditText) view).getText().toString();
            return "E" + text.length() + ':' + text + ';';
        }
        if (view instanceof Spinner) {
            return "S" + ((Spinner) view).getSelectedItemPosition() + ';';
        }
        if (view instanceof CompoundButton) {
            return "C" + ((CompoundButton) view).isChecked() + ';';
        }
        if (view instanceof SeekBar) {
            return "P" + ((SeekBar) view).getProgress() + ';';
        }
        StringBuilder state = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                state.append(viewState(group.getChildAt(i)));
            }
        }
        return state.toString();
    }

    private void addPasteButton(LinearLayout parent, EditText target) {
        addButtonRow(parent, "粘贴属性 ID", () -> pasteIdFromClipboard(target));
    }

    private void addButtonRow(LinearLayout parent, String label, Runnable action) {
        View button = ViewFactory.createButton(activity, label, false);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, ViewFactory.createItemParams(activity, false));
    }

    private LinearLayout.LayoutParams createFieldLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewFactory.getDimenPixelSize(activity, R.dimen.car_field_height));
    }

    private LinearLayout createColumnLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Labels are cloned so sourceOptions keeps "AUTO" at index 0 while only the displayed text
     * changes; the initial selection comes from the normalized saved source.
     */
    private Spinner addSpinnerRow(LinearLayout parent, String label, String source) {
        parent.addView(ViewFactory.createSecondaryText(activity, label));
        String[] labels = sourceOptions.clone();
        labels[0] = "自动匹配（不确定来源时使用）";
        Spinner spinner = createSpinner(labels);
        selectMatchingItem(spinner, PropertyStateHelper.normalizeSource(source));
        parent.addView(spinner, createFieldLayoutParams());
        return spinner;
    }

    /**
     * Both the collapsed view and the drop-down rows are restyled; the cast is valid because the
     * stock simple spinner layouts are TextViews.
     */
    private Spinner createSpinner(String[] labels) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                ViewFactory.themedContext(activity), android.R.layout.simple_spinner_item, labels) {
            private View styleView(View view) {
                TextView text = (TextView) view;
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ViewFactory.getDimenPixelSize(activity, R.dimen.car_text_body));
                text.setTextColor(ViewFactory.themedContext(activity).getResources()
                        .getColor(R.color.text));
                text.setMinHeight(ViewFactory.getDimenPixelSize(activity, R.dimen.car_field_height));
                text.setGravity(android.view.Gravity.CENTER_VERTICAL);
                text.setPadding(ViewFactory.dpToPx(activity, 16), 0,
                        ViewFactory.dpToPx(activity, 16), 0);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return styleView(super.getDropDownView(position, convertView, parent));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return styleView(super.getView(position, convertView, parent));
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    private EditText createTextInput(String text) {
        EditText input = ViewFactory.createTextField(activity, "");
        input.setText(text);
        input.setSingleLine(true);
        return input;
    }

    /**
     * A view with a parent makes addView throw IllegalStateException, and the caller-owned write
     * inputs may already be attached elsewhere.
     */
    private void addLabeledInput(LinearLayout parent, String label, EditText input) {
        parent.addView(ViewFactory.createSecondaryText(activity, label));
        // 输入框可能已有 parent，先摘下再添加。
        if (input.getParent() instanceof ViewGroup) {
            ((ViewGroup) input.getParent()).removeView(input);
        }
        input.setHint(label);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        parent.addView(input, createFieldLayoutParams());
    }

    /**
     * Returns 0 for empty text only when allowEmpty is set, and null after marking the field on
     * any parse failure. Zero counts as invalid when empty is not allowed, so "0" with allowEmpty
     * false gives null.
     */
    static Integer parseIdInput(EditText input, boolean allowEmpty) {
        String text = input.getText().toString().trim();
        if (text.isEmpty() && allowEmpty) return 0;
        try {
            int value = FunctionFilter.parseInt32(text);
            if (value == 0 && !allowEmpty) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException error) {
            input.setError("请填写有效的十进制或 0x 开头的属性／区域 ID");
            return null;
        }
    }

    /**
     * Copies the descriptor's source, names, access, type, description and area name into the
     * config, and derives capabilityWritable from access.
     */
    static void applyDescriptor(FunctionCatalog.Binding config,
                                EvccPropertyDescriptor descriptor) {
        config.source = AdaptApiNames.normalizeAdaptApi(descriptor.source);
        config.nativeName = descriptor.name;
        config.capabilityType = "property";
        config.capabilityAccess = descriptor.access;
        config.capabilityDataType = descriptor.dataType;
        config.title = descriptor.name;
        config.capabilityDescription = descriptor.description;
        config.capabilityAreaName = descriptor.areaName;
        config.capabilityWritable = isWritableAccess(descriptor.access);
    }

    /**
     * Case and underscores are ignored: "rw" and "read_write" count as writable, while
     * "READ_ONLY", "R" and null do not.
     */
    static boolean isWritableAccess(String access) {
        String value = access == null ? "" : access.toUpperCase(Locale.US);
        value = value.replace("_", "");
        return "W".equals(value) || "RW".equals(value) ||
                value.contains("WRITE") || value.contains("MUTABLE");
    }
}
