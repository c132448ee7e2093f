/*
 * Builds and runs a dialog that shows one device's services, taken from its fetched spec, as
 * cards; reads their current values; and sends the writes or actions the user confirms. show()
 * creates the dialog and calls loadSpec(). The async callback of loadSpec() stores the spec,
 * derives the write bindings and the readable conditions, rebuilds the content through
 * buildContent(), then starts refresh(). refresh() chains readNext() over the conditions in
 * batches and writes into valueViews and sliders, both keyed by "siid:piid". The loading and
 * executing flags keep spec loads, reads and sends from overlapping, requestToken invalidates
 * reads in flight, and isUsable() gates every callback and click.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps the views and flags of the dialog that its show() creates; the constructor
 * fixes the device, the session id and the expected id that isUsable() checks against.
 */
final class DevicePropertyDialog {
    /**
     * Largest number of conditions sent in one fetchStatusAsync call; readNext() cuts the
     * condition list into slices of this size.
     */
    private static final int MAX_BATCH_READ = 20;
    private final MainActivity activity;
    private final DeviceSession session;
    private final MeshDeviceModel.DeviceInfo device;
    /**
     * Compared with CarModels.getCurrent().id in isUsable(), so callbacks stop touching the dialog
     * once the current entry has a different id.
     */
    private final String expectedId;
    private final BooleanSupplier isActive;
    private final Consumer<MeshDeviceModel.ActionItem> onAction;
    private final Runnable onRefresh;
    /**
     * Captured once at construction; isUsable() fails once the session no longer reports this id
     * as current, so results from an older session are ignored.
     */
    private final int sessionId;
    private AlertDialog dialog;
    private LinearLayout contentLayout;
    private TextView statusText;
    private TextView resultText;
    /**
     * Null until a spec loads and parses, and reset to null when building from it fails;
     * refreshOrLoad() uses that to choose between reloading and rereading.
     */
    private JSONObject spec;
    private List<MeshDeviceModel.ActionItem> bindings;
    /**
     * Readable property references; their order is the order of reads, and refresh() does nothing
     * while this is still null.
     */
    private List<AutomationStore.PropertyRef> conditions;
    /**
     * Holds value lines only for keys that appear in conditions; readNext() and execute() write
     * into these.
     */
    private final Map<String, TextView> valueViews = new HashMap<>();
    private final Map<String, SliderControl> sliders = new HashMap<>();
    /**
     * loading covers a spec fetch or a whole read chain, and executing covers one send; each
     * blocks new loads and refreshes.
     */
    private boolean loading;
    private boolean executing;
    /**
     * True while a confirmation is open, so a second tap cannot stack another confirmation on top.
     */
    private boolean dialogOpen;
    /**
     * Bumped on each refresh, on each execute and when the main dialog is dismissed; a read
     * callback whose captured token differs is discarded.
     */
    private int requestToken;

    DevicePropertyDialog(MainActivity a, DeviceSession s, MeshDeviceModel.DeviceInfo d,
                         String id, BooleanSupplier active,
                         Consumer<MeshDeviceModel.ActionItem> add,
                         Runnable redo) {
        activity = a; session = s; device = d; expectedId = id;
        isActive = active; onAction = add; onRefresh = redo;
        sessionId = s.sessionId();
    }

    void show() {
        contentLayout = ViewFactory.createColumn(activity);
        statusText = ViewFactory.createBodyText(activity, "正在读取设备能力…");
        contentLayout.addView(statusText);
        String subtitle = device.getSummary() + " · " + (device.online ? "在线" : "列表显示离线");
        dialog = ViewFactory.showAlert(activity, device.name, subtitle, contentLayout,
                "刷新状态", "返回", this::refreshOrLoad);
        // With no dialog, isUsable() would reject every later step, so nothing is loaded.
        if (dialog == null) {
            return;
        }
        dialog.findViewById(R.id.full_page_cancel).setVisibility(android.view.View.GONE);
        // Dismissing bumps the token, so any read batch still in flight drops its results.
        dialog.setOnDismissListener(d -> requestToken++);
        loadSpec();
    }

    /**
     * Reloads the spec when none is held (never loaded or failed to parse), otherwise rereads the
     * values. Both branches return false, and that value goes back to the button handler of
     * ViewFactory.showAlert.
     */
    private boolean refreshOrLoad() {
        if (spec == null) {
            loadSpec();
        } else {
            refresh();
        }
        return false;
    }

    private void loadSpec() {
        if (!isUsable() || loading || executing) {
            return;
        }
        loading = true;
        session.fetchSpecAsync(device, (loaded, err) -> {
            // loading is cleared before the usability check, so a later retry is not blocked even
            // when this callback ends early.
            loading = false;
            if (!isUsable()) {
                return;
            }
            // On a fetch error the error text replaces the status line and a diagnostics button is
            // appended that runs onRefresh.
            if (err != null) {
                statusText.setText(err);
                TextView btn = ViewFactory.createButton(activity, "设备能力诊断", false);
                contentLayout.addView(btn);
                btn.setOnClickListener(v -> onRefresh.run());
                return;
            }
            // Any exception while deriving bindings or building views resets spec to null, so the
            // next button press runs loadSpec() again instead of refresh().
            try {
                spec = loaded;
                bindings = MeshDeviceModel.buildActionItems(session.getUserId(), device, spec);
                conditions = EnergyCheck.buildProperties(session.getUserId(), device, spec);
                buildContent();
                refresh();
            } catch (Exception e) {
                spec = null;
                statusText.setText("设备能力无法解析，请打开能力诊断");
            }
        });
    }

    /**
     * Rebuilds all content from spec: a header, new status and result lines, then one titled group
     * per service with property and action cards. A property card becomes a read-only note, a
     * slider control, a row of option buttons or a choice list, depending on the write bindings
     * found. Malformed JSON or condition config throws, and loadSpec() catches it.
     */
    private void buildContent() throws Exception {
        // Clearing the maps keeps keys from an earlier build from pointing at views that are no
        // longer attached.
        contentLayout.removeAllViews();
        valueViews.clear();
        sliders.clear();

        LinearLayout header = ViewFactory.createRow(activity);
        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(MijiaDevicePicker.iconForType(device.getCategory()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = ViewFactory.dpToPx(activity, 12);
        icon.setPadding(pad, pad, pad, pad);
        icon.setBackgroundResource(R.drawable.bg_card_inner);
        header.addView(icon, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 112), ViewFactory.dpToPx(activity, 112)));
        IconBinder.bind(icon, device);
        LinearLayout headerText = ViewFactory.createColumn(activity);
        headerText.setPadding(pad, 0, 0, 0);
        headerText.addView(ViewFactory.createDialogTitle(activity, device.name));
        headerText.addView(ViewFactory.createSecondaryText(activity, device.getSummary()));
        headerText.addView(ViewFactory.createSecondaryText(activity, "型号：" + device.model));
        header.addView(headerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contentLayout.addView(header);

        // A new statusText replaces the loading line that removeAllViews() dropped; all later
        // status updates go to this view.
        statusText = ViewFactory.createBodyText(activity, "正在读取当前状态…");
        contentLayout.addView(statusText);
        resultText = ViewFactory.createBodyText(activity, "");
        resultText.setVisibility(android.view.View.GONE);
        contentLayout.addView(resultText);
        contentLayout.addView(ViewFactory.createSecondaryText(activity, "调节后点“应用”发送；加入功能中心可用于按键、旋钮和自动执行。"));

        // Keys of the properties that refresh() reads; for example, siid 2 with piid 1 becomes
        // "2:1".
        Set<String> valuePropertySet = new HashSet<>();
        for (AutomationStore.PropertyRef c : conditions) {
            JSONObject mc = EnergyCheck.parseConfig(c);
            valuePropertySet.add(propertyKey(mc.getInt("siid"), mc.getInt("piid")));
        }
        JSONArray services = MeshDeviceModel.optArray(spec, "services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            int siid = service.optInt("iid");
            // optInt yields 0 for a missing iid, so services and properties without a positive iid
            // are skipped.
            if (siid <= 0) {
                continue;
            }
            JSONArray properties = MeshDeviceModel.optArray(service, "properties");
            JSONArray actions = MeshDeviceModel.optArray(service, "actions");
            // A service with neither properties nor actions gets no title at all.
            if (properties.length() == 0 && actions.length() == 0) {
                continue;
            }
            contentLayout.addView(ViewFactory.createDialogTitle(activity, TextFormatter.typeLabel(service)));
            // Resets the two-column pairing, so the first card of each service starts a new row
            // instead of sharing one with the previous service's last card.
            currentRow = null;
            currentRowCount = 0;
            for (int j = 0; j < properties.length(); j++) {
                JSONObject property = properties.getJSONObject(j);
                int piid = property.optInt("iid");
                if (piid <= 0) {
                    continue;
                }
                String key = propertyKey(siid, piid);
                LinearLayout card = newCard();
                card.addView(ViewFactory.createDialogTitle(activity, TextFormatter.propertyLabel(property)));
                // Three cases: the key is read in refresh(), the property is readable but not
                // shown, or it has no read access.
                TextView value = ViewFactory.createBodyText(activity,
                        valuePropertySet.contains(key)
                                ? "当前：待读取"
                                : MeshDeviceModel.hasAccess(property, "read")
                                ? "此类型读数暂不展示，可查看能力诊断"
                                : "此项不提供当前值读取");
                card.addView(value);
                // Only keys in conditions get an entry, so readNext() finds no view for any other
                // property.
                if (valuePropertySet.contains(key)) {
                    valueViews.put(key, value);
                }
                List<MeshDeviceModel.ActionItem> writeOptions = bindingsFor(siid, piid, false);
                if (writeOptions.isEmpty()) {
                    card.addView(ViewFactory.createSecondaryText(activity,
                            MeshDeviceModel.hasAccess(property, "write")
                                    ? "本项暂无适配的控制，可查看设备能力诊断"
                                    : "只读状态"));
                    continue;
                }
                // Only the first binding decides this: if it carries a value range, the whole
                // property becomes a slider, and any other bindings for it are not shown.
                if (writeOptions.get(0).hasValueRange()) {
                    SliderControl slider = new SliderControl(property, writeOptions.get(0), card);
                    sliders.put(key, slider);
                    continue;
                }
                // Boolean write values are labelled with the state text for the property's spec
                // type; other values use the value-list description or the raw value.
                String[] labels = new String[writeOptions.size()];
                for (int k = 0; k < labels.length; k++) {
                    Object rawValue = writeOptions.get(k).params.opt("value");
                    labels[k] = rawValue instanceof Boolean
                            ? TextFormatter.stateText(MeshDeviceModel.getSpecType(property.optString("type")), (Boolean) rawValue)
                            : valueLabel(property, rawValue);
                }
                // Up to four options become equal-width buttons in one row; five or more go behind
                // one button that opens a choice dialog.
                if (writeOptions.size() <= 4) {
                    LinearLayout optionRow = ViewFactory.createRow(activity);
                    for (int k = 0; k < writeOptions.size(); k++) {
                        TextView option = ViewFactory.createButton(activity, labels[k], false);
                        option.setContentDescription(TextFormatter.propertyLabel(property) + " · " + labels[k]);
                        // index copies k because the lambda needs an effectively final variable.
                        int index = k;
                        option.setOnClickListener(v -> confirmExecute(writeOptions.get(index)));
                        addWeighted(optionRow, option);
                    }
                    card.addView(optionRow);
                } else {
                    TextView choose = ViewFactory.createButton(activity, "选择" + TextFormatter.propertyLabel(property), false);
                    card.addView(choose);
                    choose.setOnClickListener(v -> ViewFactory.showChoiceDialog(activity,
                            TextFormatter.propertyLabel(property), "选择后确认执行", labels,
                            (dialogInterface, index) -> confirmExecute(writeOptions.get(index))));
                }
                // Saving passes the chosen binding to onAction without sending anything, and
                // usability is checked at the moment of choice.
                TextView add = ViewFactory.createButton(activity, "加入功能中心", false);
                card.addView(add);
                add.setOnClickListener(v -> ViewFactory.showChoiceDialog(activity,
                        "保存" + TextFormatter.propertyLabel(property), "仅保存所选操作，不执行设备", labels,
                        (d, index) -> { if (isUsable()) ConsumerHelper.acceptValue(onAction, writeOptions.get(index)); }));
            }
            for (int j = 0; j < actions.length(); j++) {
                JSONObject action = actions.getJSONObject(j);
                // An action card uses only the first matching binding, for both execute and save.
                List<MeshDeviceModel.ActionItem> options = bindingsFor(siid, action.optInt("iid"), true);
                LinearLayout card = newCard();
                card.addView(ViewFactory.createDialogTitle(activity, TextFormatter.actionLabel(action)));
                // With no binding, the message depends on whether the action declares "in"
                // parameters.
                if (options.isEmpty()) {
                    card.addView(ViewFactory.createSecondaryText(activity,
                            MeshDeviceModel.optArray(action, "in").length() > 0
                                    ? "需要额外参数，暂不支持执行"
                                    : "此动作暂未开放"));
                    continue;
                }
                LinearLayout row = ViewFactory.createRow(activity);
                TextView execute = ViewFactory.createButton(activity, "执行", true);
                TextView add = ViewFactory.createButton(activity, "加入功能中心", false);
                addWeighted(row, execute);
                addWeighted(row, add);
                card.addView(row);
                execute.setOnClickListener(v -> confirmExecute(options.get(0)));
                add.setOnClickListener(v -> { if (isUsable()) ConsumerHelper.acceptValue(onAction, options.get(0)); });
            }
        }
        // The diagnostics button always closes the content, after every service group.
        TextView diagnose = ViewFactory.createButton(activity, "设备能力诊断", false);
        contentLayout.addView(diagnose, ViewFactory.createItemParams(activity, false));
        diagnose.setOnClickListener(v -> { if (isUsable()) onRefresh.run(); });
    }

    /**
     * Weight 1 with zero width makes the buttons in a row share its width equally, each with 4dp
     * side margins.
     */
    private void addWeighted(LinearLayout row, TextView button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(ViewFactory.dpToPx(activity, 4), 0, ViewFactory.dpToPx(activity, 4), 0);
        row.addView(button, params);
    }

    /**
     * The row being filled in two-column mode and how many cards it holds; buildContent() resets
     * both for each service.
     */
    private android.widget.LinearLayout currentRow;
    private int currentRowCount;

    /**
     * Creates a padded card and places it. At 900dp width or more, cards are paired into rows; for
     * example, the third card of a service starts a new row because the count has reached 2.
     * Narrower screens stack each card at full width.
     */
    private LinearLayout newCard() {
        LinearLayout card = ViewFactory.createColumn(activity);
        int p = ViewFactory.dpToPx(activity, 18);
        card.setPadding(p, p, p, p);
        card.setBackgroundResource(R.drawable.bg_card_inner);

        // The width is read from the current configuration for every card, so a rebuild after a
        // width change lays out again.
        int screenDp = activity.getResources().getConfiguration().screenWidthDp;
        boolean twoColumn = screenDp >= 900;
        if (twoColumn) {
            if (currentRow == null || currentRowCount == 2) {
                currentRow = ViewFactory.createRow(activity);
                currentRow.setGravity(android.view.Gravity.TOP);
                contentLayout.addView(currentRow, newRowParams());
                currentRowCount = 0;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(ViewFactory.dpToPx(activity, 6), 0,
                    ViewFactory.dpToPx(activity, 6), 0);
            currentRow.addView(card, params);
            currentRowCount++;
        } else {
            contentLayout.addView(card, newRowParams());
        }
        return card;
    }

    /**
     * Full-width row parameters with a 10dp top gap, used for single cards and for paired rows.
     */
    private android.widget.LinearLayout.LayoutParams newRowParams() {
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, 10);
        return params;
    }

    /**
     * Collects, in the order of bindings, the entries whose params match the service and either
     * the action id ("aiid") or the property id ("piid"). optInt returns 0 for a missing key, so a
     * binding without the key matches only id 0.
     */
    private List<MeshDeviceModel.ActionItem> bindingsFor(int siid, int id, boolean action) {
        List<MeshDeviceModel.ActionItem> result = new ArrayList<>();
        for (MeshDeviceModel.ActionItem binding : bindings) {
            if (binding.params.optInt("siid") == siid
                    && binding.params.optInt(action ? "aiid" : "piid") == id) {
                result.add(binding);
            }
        }
        return result;
    }

    /**
     * Starts a new read chain with a fresh token. The guard keeps it from running during a spec
     * load, another read chain or a send, and before conditions exist. Every value line is reset
     * first, so values from an earlier read are not shown as current.
     */
    private void refresh() {
        if (!isUsable() || loading || executing || conditions == null) {
            return;
        }
        loading = true;
        int token = ++requestToken;
        for (TextView view : valueViews.values()) {
            view.setText("当前：本次尚未读到");
        }
        statusText.setText("正在刷新状态…");
        readNext(0, token, 0);
    }

    // Reads the states batch by batch; results of an outdated token are dropped.
    private void readNext(int offset, int token, int failures) {
        if (!isUsable() || token != requestToken) {
            return;
        }
        // loading is cleared only when a chain reaches its end. The final message separates three
        // cases: no conditions, everything read, and some reads failed.
        if (offset >= conditions.size()) {
            loading = false;
            statusText.setText(conditions.isEmpty()
                    ? "暂无可读取的布尔或数值状态；可查看能力诊断"
                    : failures == 0 ? "状态已刷新 · 调节后点应用" : "部分状态未读到，可点击刷新重试");
            return;
        }
        // The slice is copied because subList is a view backed by conditions; for example, 45
        // conditions are read as 20, 20 and 5, at offsets 0, 20 and 40.
        List<AutomationStore.PropertyRef> batch = new ArrayList<>(conditions.subList(
                offset, Math.min(offset + MAX_BATCH_READ, conditions.size())));
        session.fetchStatusAsync(batch, (states, readError) -> {
            // Checked again because the callback arrives later, after a dismissal, execute or
            // newer refresh may have changed the token.
            if (!isUsable() || token != requestToken) {
                return;
            }
            // Starts from the failures carried so far, so the count at the end covers every batch.
            int batchFailures = failures;
            for (int i = 0; i < batch.size(); i++) {
                try {
                    AutomationStore.PropertyRef condition = batch.get(i);
                    JSONObject mc = EnergyCheck.parseConfig(condition);
                    String key = propertyKey(mc.getInt("siid"), mc.getInt("piid"));
                    TextView value = valueViews.get(key);
                    // States are matched to batch entries by index; a read error, a null list or a
                    // shorter list leaves state null, and isRecordFresh judges it.
                    EvccPropertyRecord state = readError == null && states != null && i < states.size()
                            ? states.get(i)
                            : null;
                    if (EnergyCheck.isRecordFresh(condition, state)) {
                        if (value != null) value.setText("当前：" + EnergyCheck.formatValue(condition, state.value.rawValue));
                        SliderControl slider = sliders.get(key);
                        if (slider != null) slider.setFromRecord(state.value.rawValue);
                    } else {
                        batchFailures++;
                        if (value != null) {
                            // The shown message prefers the batch read error, then the record's
                            // own message, then a generic not-read text.
                            String message = readError != null ? readError
                                    : state == null || state.message.isEmpty()
                                    ? "当前状态未读到" : state.message;
                            value.setText(message);
                        }
                    }
                } catch (Exception e) {
                    batchFailures++;
                }
            }
            // The next batch is requested only from this callback, so a chain never has more than
            // one batch in flight.
            readNext(offset + batch.size(), token, batchFailures);
        });
    }

    /**
     * Asks for confirmation before sending, and only the positive button calls execute(). Nothing
     * happens while a send is running or another confirmation is open.
     */
    private void confirmExecute(MeshDeviceModel.ActionItem binding) {
        if (!isUsable() || executing || dialogOpen) {
            return;
        }
        dialogOpen = true;
        android.app.Dialog confirm = ViewFactory.showDialog(activity, "执行米家操作",
                device.name + " · " + binding.label, ViewFactory.createBodyText(activity, "这会立即操作所选家庭设备。"),
                "应用", "取消", () -> execute(binding));
        // Dismissal clears dialogOpen; if no dialog appeared, the flag is cleared at once so later
        // taps still work.
        if (confirm != null) {
            confirm.setOnDismissListener(d -> dialogOpen = false);
        } else {
            dialogOpen = false;
        }
    }

    /**
     * Sends the binding's URI through the activity and reports the outcome in the result line, the
     * status line and a toast. The token bump makes any read chain in flight drop its results, and
     * loading is cleared because that chain will no longer reach the end that clears it. Returns
     * true on every path, early return included.
     */
    private boolean execute(MeshDeviceModel.ActionItem binding) {
        if (!isUsable() || executing) {
            return true;
        }
        executing = true;
        requestToken++;
        loading = false;
        statusText.setText("正在执行，请稍候…");
        // isExecuting is handed to sendWhenReady as a condition that turns false once the dialog
        // is unusable or the send has finished.
        activity.sendWhenReady(binding.toMijiaUri(), this::isExecuting, (result, err) -> {
            // executing is cleared before the usability check, so the flag does not stay set when
            // this callback ends early.
            executing = false;
            if (!isUsable()) {
                return;
            }
            resultText.setVisibility(android.view.View.VISIBLE);
            resultText.setText("执行结果：" + (err != null ? err : result));
            statusText.setText(err != null ? err : result);
            // Every value is marked stale, because the send may have changed any of them.
            for (TextView value : valueViews.values()) value.setText("操作后状态待刷新");
            Toast.makeText(activity, err != null ? err : result, Toast.LENGTH_LONG).show();
            // Values are reread only after a successful send; after an error they stay marked as
            // waiting for a refresh.
            if (err == null) {
                refresh();
            }
        });
        return true;
    }

    private boolean isExecuting() {
        return isUsable() && executing;
    }

    /**
     * Every async callback and click checks this: the caller's active flag, a live activity, this
     * dialog showing, the same session still current and present, and the expected id still
     * current. dialog is null until show() assigns it, so nothing passes before then.
     */
    private boolean isUsable() {
        return BoolUtils.evaluate(isActive)
                && !activity.isFinishing() && !activity.isDestroyed()
                && dialog != null && dialog.isShowing()
                && session.isCurrentSession(sessionId)
                && session.hasSession()
                && expectedId.equals(CarModels.getCurrent().id);
    }

    /**
     * For example, (2, 1) gives "2:1"; this is the shared key for valueViews, sliders and the
     * readable-key set.
     */
    private static String propertyKey(int siid, int piid) {
        return siid + ":" + piid;
    }

    /**
     * Numeric editor for a property whose "value-range" gives min, max and step: a text field, an
     * optional seek bar, minus and plus buttons, and apply and save buttons. Apply and save use
     * the field's text; the bar and the buttons write into the field through setValue().
     */
    private final class SliderControl {
        final JSONObject spec;
        final MeshDeviceModel.ActionItem binding;
        final BigDecimal min;
        final BigDecimal max;
        final BigDecimal step;
        final EditText input;
        final SeekBar seekBar;
        final TextView hintText;
        /**
         * Set once the user edits or moves the value; while it is set, setFromRecord() leaves the
         * field alone, so a refresh does not overwrite a pending value.
         */
        boolean dirty;

        SliderControl(JSONObject specification, MeshDeviceModel.ActionItem writeBinding,
                      LinearLayout card) throws Exception {
            spec = specification;
            binding = writeBinding;
            // Going through toString lets both integer and decimal range entries parse into
            // BigDecimal.
            JSONArray rangeValues = specification.getJSONArray("value-range");
            min = new BigDecimal(rangeValues.get(0).toString());
            max = new BigDecimal(rangeValues.get(1).toString());
            step = new BigDecimal(rangeValues.get(2).toString());
            card.addView(ViewFactory.createSecondaryText(activity,
                    "范围 " + min.stripTrailingZeros().toPlainString() + "～" +
                            max.stripTrailingZeros().toPlainString() + MeshDeviceModel.getUnit(specification) +
                            " · 步进 " + step.stripTrailingZeros().toPlainString()));
            hintText = ViewFactory.createBodyText(activity, "待选择设定值");
            card.addView(hintText);
            input = ViewFactory.createTextField(activity, "设定" + TextFormatter.propertyLabel(specification));
            input.setContentDescription("设定" + TextFormatter.propertyLabel(specification));
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);
            card.addView(input);
            // Number of whole steps across the range; for example, 16 to 30 with step 0.5 gives
            // 28, so progress p stands for 16 + 0.5 × p. A step of 0 throws here, and that fails
            // the whole buildContent().
            BigDecimal intervalValue = max.subtract(min).divideToIntegralValue(step);
            seekBar = new SeekBar(ViewFactory.themedContext(activity));
            seekBar.setContentDescription(TextFormatter.propertyLabel(specification) + "滑条");
            // The bar is added only for 1 to 10,000 steps; otherwise it stays unattached, though
            // setValue() still sets its progress.
            int intervalCount = intervalValue.compareTo(new BigDecimal(10_000)) <= 0 ? intervalValue.intValueExact() : 0;
            if (intervalCount > 0) {
                seekBar.setMax(intervalCount);
                seekBar.setMinimumHeight(ViewFactory.dpToPx(activity, 48));
                card.addView(seekBar);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are taken, so the setProgress call inside setValue()
                        // does not feed back into the field.
                        if (fromUser) setValue(min.add(step.multiply(new BigDecimal(progress))), true);
                    }
                    @Override public void onStartTrackingTouch(SeekBar bar) { }
                    @Override public void onStopTrackingTouch(SeekBar bar) { }
                });
            }
            LinearLayout controls = ViewFactory.createRow(activity);
            TextView minus = ViewFactory.createButton(activity, "－", false);
            TextView plus = ViewFactory.createButton(activity, "＋", false);
            minus.setContentDescription(TextFormatter.propertyLabel(specification) + "减少");
            plus.setContentDescription(TextFormatter.propertyLabel(specification) + "增加");
            addWeighted(controls, minus);
            addWeighted(controls, plus);
            card.addView(controls);
            minus.setOnClickListener(v -> step(false));
            plus.setOnClickListener(v -> step(true));
            // The watcher sets dirty on every text change, including setText inside setValue(),
            // which is why setValue() puts the earlier flag back.
            input.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
                @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                    dirty = true;
                    hintText.setText("拟设定：" + s + MeshDeviceModel.getUnit(spec));
                }
                @Override public void afterTextChanged(android.text.Editable s) { }
            });
            LinearLayout actions = ViewFactory.createRow(activity);
            TextView apply = ViewFactory.createButton(activity, "应用", true);
            TextView add = ViewFactory.createButton(activity, "加入功能中心", false);
            apply.setContentDescription("应用" + TextFormatter.propertyLabel(specification));
            addWeighted(actions, apply);
            addWeighted(actions, add);
            card.addView(actions);
            // currentBinding() returns null for an invalid entry, and then nothing is confirmed or
            // sent.
            apply.setOnClickListener(v -> {
                MeshDeviceModel.ActionItem current = currentBinding();
                if (current != null) confirmExecute(current);
            });
            add.setOnClickListener(v -> {
                MeshDeviceModel.ActionItem current = currentBinding();
                if (current != null && isUsable()) ConsumerHelper.acceptValue(onAction, current);
            });
        }

        /**
         * Moves one step from the field's value and clamps to the range. An empty field starts
         * from min, so with min 16 and step 0.5, plus gives 16.5. With 29.5, step 0.5 and max 30,
         * plus gives 30; pressing again computes 30.5, which is clamped to 30. Invalid text shows
         * an error on the field.
         */
        void step(boolean increase) {
            try {
                String raw = input.getText().toString().trim();
                if (raw.isEmpty()) {
                    raw = min.toPlainString();
                }
                MeshDeviceModel.validateNumericValue(spec, raw);
                BigDecimal current = new BigDecimal(raw);
                BigDecimal next = increase ? current.add(step) : current.subtract(step);
                setValue(next.max(min).min(max), true);
            } catch (Exception ignored) {
                input.setError("请先填写有效数值，或使用滑条选择");
            }
        }

        /**
         * Takes a value read from the device unless the user has a pending edit; a value that
         * fails validation is ignored and the field is left as it was.
         */
        void setFromRecord(String raw) {
            if (dirty) {
                return;
            }
            try {
                MeshDeviceModel.validateNumericValue(spec, raw);
                setValue(new BigDecimal(raw), false);
            } catch (Exception ignored) { }
        }

        /**
         * Builds a binding from the trimmed field text; any exception from withValue becomes an
         * error on the field and a null result.
         */
        MeshDeviceModel.ActionItem currentBinding() {
            try {
                return binding.withValue(input.getText().toString().trim());
            } catch (Exception e) {
                input.setError("请输入范围内且符合步进的数值");
                return null;
            }
        }

        /**
         * Writes the value into the field and moves the bar to the matching whole step, capped at
         * the bar's max; for example, 23.7 with min 16 and step 0.5 gives 15.4, which is cut to
         * 15. dirty ends up set if it was set before or the user caused this change.
         */
        void setValue(BigDecimal next, boolean userChanged) {
            boolean wasDirty = dirty;
            input.setText(next.stripTrailingZeros().toPlainString());
            int progress = next.subtract(min).divideToIntegralValue(step)
                    .min(new BigDecimal(seekBar.getMax())).intValue();
            seekBar.setProgress(progress);
            dirty = userChanged || wasDirty;
        }
    }

    /**
     * Returns the description of the value-list entry whose value numerically equals rawValue;
     * with no list or no match it falls back to the raw value's text, so 3 with no entry shows
     * "3".
     */
    private String valueLabel(JSONObject specification, Object rawValue) {
        JSONArray options = MeshDeviceModel.optArray(specification, "value-list");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option != null && MeshDeviceModel.numericEquals(option.opt("value"), rawValue)) {
                return MeshDeviceModel.getDescription(option);
            }
        }
        return String.valueOf(rawValue);
    }
}
