/*
 * Builds the dialogs for location-based rules: a place editor that turns a name plus WGS84
 * latitude and longitude into a place reference, a distance-condition dialog and an enter/exit
 * area trigger dialog. editGeoFenceTrigger chains the place editor into the area dialog through
 * the callback. The place editor can also fill in the current location, open permission and
 * settings shortcuts, and reuse places already referenced by the current car model's rules. While
 * it is open, a main-looper task refreshes the location status once a second. Each dialog
 * validates on confirm and dismisses itself through a holder array.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 地理围栏编辑流程：地点编辑器、距离条件对话框、区域触发对话框与位置权限引导。
 */
final class GeoFenceEditor {
    private final Activity activity;
    /**
     * Shows every dialog; each form's confirm lambda returns a boolean from its own validation.
     */
    private final AppDialogs dialogFactory;

    GeoFenceEditor(Activity activity, AppDialogs dialogFactory) {
        this.activity = activity;
        this.dialogFactory = dialogFactory;
    }

    /**
     * Opens the place form prefilled from target and, on confirm, passes callback a newly created
     * place built from the typed name and coordinates.
     */
    void showPointEditor(AutomationStore.PropertyRef target, Consumer<AutomationStore.PropertyRef> callback) {
        LinearLayout form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createSecondaryText(activity, "地点保存在本机场景和配置备份中，不上传定位轨迹。手填仅接受 WGS84 / GPS 坐标，不能直接粘贴高德、腾讯或百度地图的坐标。建议到达地点后使用当前位置。"));
        String initialName = "";
        String initialLat = "";
        String initialLon = "";
        // If target has no valid place data, validateConfig or a missing key throws, and the three
        // fields start empty.
        try {
            JSONObject existing = GeoRules.validateConfig(target);
            initialName = existing.getString("name");
            initialLat = existing.getString("lat");
            initialLon = existing.getString("lon");
        } catch (Exception ignored) { }
        EditText nameInput = addLabeledInput(form, "地点名称（如家、公司）", initialName, false);
        EditText latInput = addLabeledInput(form, "纬度（-90～90）", initialLat, true);
        EditText lonInput = addLabeledInput(form, "经度（-180～180）", initialLon, true);
        TextView locationStatus = ViewFactory.createBodyText(activity, "正在检查定位权限…");
        form.addView(locationStatus);
        TextView errorText = ViewFactory.createSecondaryText(activity, "");
        LocationTracker tracker = LocationTracker.getInstance(activity);
        TextView currentBtn = ViewFactory.createButton(activity, "使用当前位置", true);
        form.addView(currentBtn, ViewFactory.createItemParams(activity, false));
        currentBtn.setOnClickListener(v -> {
            // On a null fix, the tracker's status description goes to the error line and the
            // coordinates stay as they are.
            GeoRules.GeoTarget fix = tracker.getFreshFix();
            if (fix == null) {
                errorText.setText(tracker.describeStatus());
            } else {
                // Locale.ROOT keeps a dot as the decimal separator so Double.parseDouble can read
                // it back on confirm; 31.2304 becomes 31.2304000.
                latInput.setText(String.format(Locale.ROOT, "%.7f", fix.latitude));
                lonInput.setText(String.format(Locale.ROOT, "%.7f", fix.longitude));
                errorText.setText("已填入当前位置，请给地点命名后保存");
            }
        });
        TextView grantBtn = ViewFactory.createButton(activity, "定位权限与系统设置", false);
        form.addView(grantBtn, ViewFactory.createItemParams(activity, false));
        grantBtn.setOnClickListener(v -> requestLocationPermission(tracker, errorText, v));
        TextView settingsBtn = ViewFactory.createButton(activity, "打开车机定位设置", false);
        form.addView(settingsBtn, ViewFactory.createItemParams(activity, false));
        settingsBtn.setOnClickListener(v -> openLocationSettings(errorText, v));
        // Collects each geo place referenced by the current model's rules, as a trigger or as any
        // condition, keyed by its geo string. A place used twice keeps its first position in the
        // LinkedHashMap, but the later reference replaces the value.
        LinkedHashMap<String, AutomationStore.PropertyRef> mutableSavedTargets = new LinkedHashMap<>();
        try {
            for (AutomationStore.Rule rule : new AutomationStore(activity).loadOrderedRules(CarModels.getCurrent().id)) {
                if (GeoRules.isGeoProperty(rule.target)) mutableSavedTargets.put(rule.target.geo, rule.target);
                for (AutomationStore.ExtraCondition extra : rule.allConditions()) {
                    if (GeoRules.isGeoProperty(extra.property)) mutableSavedTargets.put(extra.property.geo, extra.property);
                }
            }
        } catch (Exception ignored) { }
        LinkedHashMap<String, AutomationStore.PropertyRef> savedTargets = mutableSavedTargets;
        // The reuse button appears only when a saved place was found; loading errors are
        // swallowed, so a failed load simply hides it.
        if (!savedTargets.isEmpty()) {
            TextView reuseBtn = ViewFactory.createButton(activity, "选择已保存的地点", false);
            form.addView(reuseBtn, ViewFactory.createItemParams(activity, false));
            reuseBtn.setOnClickListener(new SettingsClickListener(this, savedTargets, nameInput, latInput, lonInput));
        }
        form.addView(errorText);
        // The single-slot holder lets the confirm lambda reach the wrapper, which exists only once
        // showDialog returns; it is filled right after.
        DialogWrapper[] dialogHolder = new DialogWrapper[1];
        // The car model is captured at open; confirming after the current model has changed is
        // refused, since the saved-place list above came from this model.
        String currentCarKey = CarModels.getCurrent().id;
        DialogWrapper dialog = dialogFactory.showDialog("地点 · 经纬度", "使用当前位置或填写 WGS84 坐标", form, "使用这个地点", "取消", () -> {
            if (!currentCarKey.equals(CarModels.getCurrent().id)) {
                errorText.setText("车型已切换，请返回后重新设置");
                return false;
            }
            try {
                // Empty or non-numeric coordinates make parseDouble throw, and any exception from
                // createPlace lands in the same catch, which shows the range hint.
                AutomationStore.PropertyRef result = GeoRules.createPlace(nameInput.getText().toString(), Double.parseDouble(latInput.getText().toString().trim()), Double.parseDouble(lonInput.getText().toString().trim()));
                if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                callback.accept(result);
                return true;
            } catch (Exception e) {
                errorText.setText("请填写地点名称及有效经纬度：纬度 -90～90，经度 -180～180");
                return false;
            }
        });
        dialogHolder[0] = dialog;
        // A unique token is passed to addOwner while the dialog shows and to removeOwner on
        // dismiss.
        Object locationOwner = new Object();
        Handler updateHandler = new Handler(Looper.getMainLooper());
        // 对话框显示期间每秒刷新定位状态
        Runnable updateStatus = new Runnable() {
            @Override public void run() {
                // Rescheduling stops once the dialog is gone; a null wrapper never starts the loop
                // at all.
                if (dialog == null || !dialog.isShowing()) return;
                tracker.addOwner(locationOwner);
                locationStatus.setText(tracker.describeStatus() + (tracker.isBackgroundAllowed() ? "" : "\n自动触发需要将位置权限设为始终允许"));
                updateHandler.postDelayed(this, 1000L);
            }
        };
        if (dialog != null) {
            // Dismissal cancels the pending refresh and releases the owner token, so both end
            // together with the dialog.
            dialog.addDismissListener(dialogInterface -> {
                updateHandler.removeCallbacks(updateStatus);
                tracker.removeOwner(locationOwner);
            });
            updateHandler.post(updateStatus);
        }
    }

    /**
     * Lists saved places by name in map order. Names and values share indices, so the chosen index
     * picks the matching place, whose fields are copied as text into the form rather than linked.
     */
    static void openSavedPointChooser(GeoFenceEditor editor, LinkedHashMap<String, AutomationStore.PropertyRef> savedTargets, EditText nameInput, EditText latInput, EditText lonInput, View v) {
        List<AutomationStore.PropertyRef> values = new ArrayList<>(savedTargets.values());
        String[] names = new String[values.size()];
        for (int i = 0; i < names.length; i++) names[i] = GeoRules.getPlaceName(values.get(i));
        ViewFactory.showChoiceDialog(editor.activity, "选择地点", "复制地点到本次设置，修改不会改变其他场景", names, (dialog, index) -> {
            try {
                JSONObject data = GeoRules.validateConfig(values.get(index));
                nameInput.setText(data.getString("name"));
                latInput.setText(data.getString("lat"));
                lonInput.setText(data.getString("lon"));
            } catch (Exception ignored) { }
        });
    }

    /**
     * Stores the picked index in the one-slot array read at confirm, and enables the maximum field
     * only for index 4, the range option.
     */
    static void openDistanceChoice(GeoFenceEditor editor, String[] operatorNames, int[] choice, TextView operatorBtn, EditText maxInput, View v) {
        ViewFactory.showChoiceDialog(editor.activity, "距离如何判断", "单位：米", operatorNames, (dialog, index) -> { choice[0] = index; operatorBtn.setText(operatorNames[index]); maxInput.setEnabled(index == 4); });
    }

    /**
     * Runs the place editor first; the area trigger dialog opens only after a place is confirmed.
     */
    void editGeoFenceTrigger(AutomationStore.Rule rule, Runnable saveAndEvaluate) {
        showPointEditor(rule.target, target -> showGeoFenceDialog(rule, saveAndEvaluate, target));
    }

    /** 距离条件编辑对话框，支持比较运算与范围判断。 */
    void showDistanceDialog(AutomationStore.PropertyRef target, String existingOperator, String existingDistance,
                            String existingMaxDistance, Consumer<AutomationStore.ExtraCondition> callback) {
        LinearLayout form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createBodyText(activity, target.name));
        form.addView(ViewFactory.createSecondaryText(activity, "使用执行时 30 秒内、精度不超过 100 米的位置。定位误差覆盖判断边界时视为无法判断，不执行不满足分支。修改地点请返回选择“更换状态来源”。"));
        // The one-slot array is shared with the chooser listener, so a new pick updates the index
        // read at confirm.
        int[] mutableChoice = new int[1];
        String[] operators = {"lt", "lte", "gt", "gte", "between"};
        String[] operatorNames = {"小于", "小于或等于", "大于", "大于或等于", "在范围内"};
        // indexOf gives -1 for an unknown operator, which Math.max turns into 0, so such
        // conditions open as less-than.
        mutableChoice[0] = Math.max(0, Arrays.asList(operators).indexOf(existingOperator));
        int[] choice = mutableChoice;
        TextView operatorBtn = ViewFactory.createButton(activity, operatorNames[choice[0]], false);
        form.addView(operatorBtn, ViewFactory.createItemParams(activity, false));
        EditText distanceInput = addLabeledInput(form, "距离（米）", existingDistance.isEmpty() ? "500" : existingDistance, true);
        EditText maxInput = addLabeledInput(form, "最大距离（仅范围判断时使用）", existingMaxDistance, true);
        maxInput.setEnabled(choice[0] == 4);
        operatorBtn.setOnClickListener(new DistanceChoiceClickListener(this, operatorNames, choice, operatorBtn, maxInput));
        TextView errorText = ViewFactory.createSecondaryText(activity, "");
        form.addView(errorText);
        DialogWrapper[] mutableDialog = new DialogWrapper[1];
        DialogWrapper dialog = dialogFactory.showDialog("距离条件", "地点：" + GeoRules.getPlaceName(target), form, "使用这个条件", "取消", () -> {
            // The maximum is kept only for the range operator; other operators store an empty
            // second value, whatever the disabled field still holds.
            AutomationStore.ExtraCondition item = new AutomationStore.ExtraCondition(target, operators[choice[0]], distanceInput.getText().toString().trim(), choice[0] == 4 ? maxInput.getText().toString().trim() : "", "");
            try {
                GeoRules.validateCondition(item);
            } catch (Exception e) { errorText.setText(e.getMessage()); return false; }
            if (mutableDialog[0] != null) mutableDialog[0].dismiss();
            callback.accept(item);
            return true;
        });
        mutableDialog[0] = dialog;
    }

    private void showGeoFenceDialog(AutomationStore.Rule rule, Runnable saveAndEvaluate, AutomationStore.PropertyRef target) {
        LinearLayout form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createBodyText(activity, "地点：" + GeoRules.getPlaceName(target)));
        form.addView(ViewFactory.createSecondaryText(activity, "请求约每 10 秒定位；首次开启、重启或定位中断恢复只记住当前位置。连续两次有效定位确认越界后触发；边界附近不重复触发。离开时增加至少 30 米的缓冲，短暂经过可能不会触发。"));
        // An existing geo event rule reopens with its stored radius; any other rule starts at 500.
        EditText radiusInput = addLabeledInput(form, "区域半径（米，至少 100）", GeoRules.isGeoEvent(rule) ? rule.value : "500", true);
        // Any rule type other than geo-exit starts in enter mode.
        final String[] mutableMode = {"geo-exit".equals(rule.type) ? "geo-exit" : "geo-enter"};
        String[] mode = mutableMode;
        TextView modeBtn = ViewFactory.createButton(activity, "geo-exit".equals(mode[0]) ? "离开区域时触发" : "进入区域时触发", false);
        form.addView(modeBtn, ViewFactory.createItemParams(activity, false));
        modeBtn.setOnClickListener(v -> ViewFactory.showChoiceDialog(activity, "触发方向", "每次完成进出后才能再次触发", new String[]{"进入区域", "离开区域"}, (dialog, index) -> { mode[0] = index == 0 ? "geo-enter" : "geo-exit"; modeBtn.setText(index == 0 ? "进入区域时触发" : "离开区域时触发"); }));
        TextView errorText = ViewFactory.createSecondaryText(activity, "");
        form.addView(errorText);
        DialogWrapper[] dialogHolder = new DialogWrapper[1];
        DialogWrapper dialog = dialogFactory.showDialog("区域触发", "选择进入或离开指定地点", form, "完成", "取消", () -> {
            try {
                // Checks the trimmed radius with 100.0 as the second argument, matching the
                // label's minimum. The rule is changed only after this passes, so a rejected
                // radius leaves it untouched.
                GeoRules.parseDistance(radiusInput.getText().toString().trim(), 100.0);
            } catch (Exception e) {
                errorText.setText(e.getMessage());
                return false;
            }
            // Rewrites the rule as a plain geo trigger: distance to the place at most the radius,
            // with sequence, hold, transition and change options cleared.
            rule.type = mode[0];
            rule.target = target;
            rule.sequence = null;
            rule.operator = "lte";
            rule.value = radiusInput.getText().toString().trim();
            rule.value2 = "";
            rule.valueLabel = rule.value + " 米";
            rule.holdMs = 0L;
            rule.fromValue = "";
            rule.toValue = "";
            rule.onEveryChange = false;
            rule.compareChangedValue = false;
            // Cooldown is raised to at least 30 seconds: 10000 becomes 30000, while 60000 is kept.
            rule.cooldownMs = Math.max(30000L, rule.cooldownMs);
            rule.executionPolicy = "ignore";
            if (dialogHolder[0] != null) dialogHolder[0].dismiss();
            saveAndEvaluate.run();
            return true;
        });
        dialogHolder[0] = dialog;
    }

    /**
     * 添加标签文本和输入框，返回输入框引用以便后续读取值。
     */
    private EditText addLabeledInput(LinearLayout parent, String label, String value, boolean numeric) {
        parent.addView(ViewFactory.createBodyText(activity, label));
        EditText input = ViewFactory.createTextField(activity, label);
        input.setText(value);
        // Numeric fields are capped at 24 characters and text fields at 40; signed decimal input
        // allows negative coordinates.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numeric ? 24 : 40)});
        if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        parent.addView(input, ViewFactory.createItemParams(activity, true));
        return input;
    }

    /**
     * Without fine permission, requests fine and coarse permission together, and the result
     * reaches the activity's permission callback under code 7601. Once fine permission is granted,
     * this opens the app's system details page instead.
     */
    private void requestLocationPermission(LocationTracker tracker, TextView errorText, View anchor) {
        if (!tracker.hasFineLocationPermission()) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7601);
            return;
        }
        // If no activity handles the intent, a text hint is shown instead.
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) { errorText.setText("请在系统应用设置中为吉+允许位置权限，后台使用请选择始终允许"); }
    }

    /**
     * Opens the system location settings, falling back to a text hint when the intent cannot be
     * started.
     */
    private void openLocationSettings(TextView errorText, View anchor) {
        try { activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
        catch (Exception e) { errorText.setText("请在车机系统设置中打开定位"); }
    }

    /**
     * Supplied by the host; posCallback returns each form's validation result.
     */
    interface AppDialogs {
        DialogWrapper showDialog(String title, String sub, View content, String posText, String negText, MainActivity.ActionCallback posCallback);
    }
}
