/*
 * Creates the cruise-status lamp automation for the current car model through a chain of
 * asynchronous steps. startLinking checks for bound devices, for an existing rule and for the
 * supported model, then requests the lamp property. onPropertiesLoaded requires exactly one
 * matching VHAL record, stores it as a draft condition and opens a confirmation dialog.
 * createRules builds the rules with two function commands and sends them to knobService one by
 * one; after the last reply, saveRulesFrom appends them to the stored rules under a lock. Each
 * step rechecks isActive, so a finishing activity or a change of car model ends the chain
 * silently.
 */
package com.lanvevio.jiplus;

import android.widget.Toast;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

final class ScheduleRunner {
    private final MainActivity activity;
    private final KnobService knobService;
    private final AutomationStore rulesStore;
    private final FunctionCatalog functionStore;
    /**
     * Captured at construction; isActive compares it with the current model to drop callbacks
     * after a switch.
     */
    private final String carModel = CarModels.getCurrent().id;
    /**
     * Each successful property read appends here; createRules reads only the first element.
     */
    private final List<AutomationStore.PropertyRef> ruleDrafts = new ArrayList<>();
    private final List<String> summaryLines = new ArrayList<>();

    private boolean isActive() {
        return !activity.isFinishing() && !activity.isDestroyed() && carModel.equals(CarModels.getCurrent().id);
    }
    // 优先使用本车型已有的功能，否则新建并保存
    private String resolveFunctionValue(String functionName) {
        for (FunctionCatalog.Binding entry : functionStore.allBindings()) {
            if (carModel.equals(entry.vehicleProfileId) && functionName.equals(entry.action)) return DeviceRepository.toFnCommand(entry.id);
        }
        FunctionCatalog.Binding entry = AccountStore.buildRule(functionStore.newFunctionId(), functionName);
        if (!functionStore.appendBinding(entry)) throw new IllegalStateException("功能保存失败");
        return DeviceRepository.toFnCommand(entry.id);
    }

    private void subscribeLampProperty() {
        knobService.requestProperties("VENDOR_ADAS_LongitudinalStatus_Lamp", this::onPropertiesLoaded);
    }
    private static void doNothing() {}

    /**
     * Keeps a record only if its name, VHAL source, area 0, available snapshot, BYTES_BASE64 value
     * and a describable state all match.
     */
    private void onPropertiesLoaded(List properties, String error) {
        if (!isActive()) return;
        List<EvccPropertyRecord> exactMatches = new ArrayList<>();
        if (error == null && properties != null) {
            for (Object item : properties) {
                EvccPropertyRecord record = (EvccPropertyRecord) item;
                if (record == null || record.descriptor == null
                        || !"VENDOR_ADAS_LongitudinalStatus_Lamp".equals(record.descriptor.name)
                        || !"VHAL".equals(record.resolvedSource) || record.descriptor.areaId != 0) continue;
                ConditionRuleMatcher.PropertySnapshot snapshot = RuleEngine.toPropertyState(record);
                if (snapshot == null || !snapshot.isAvailable() || record.value == null
                        || !"BYTES_BASE64".equals(record.value.type)
                        || DrivingStatusBuilder.describeState(snapshot.value).isEmpty()) continue;
                exactMatches.add(record);
            }
        }
        // Zero or several matches abort; a load error, when present, is appended on a new line.
        if (exactMatches.size() != 1) {
            showMessage("本车当前巡航状态尚未匹配实测记录，未新增或开启规则。不会把空值或 NOA 设置开关当成正在接管。"
                + (error == null ? "" : "\n" + error));
            return;
        }
        EvccPropertyRecord property = exactMatches.get(0);
        EvccPropertyDescriptor descriptor = property.descriptor;
        AutomationStore.PropertyRef condition = new AutomationStore.PropertyRef();
        condition.source = property.resolvedSource;
        condition.id = descriptor.canonicalId;
        condition.area = descriptor.areaId;
        condition.name = "巡航仪表状态（本车实测）";
        condition.dataType = descriptor.dataType;
        ruleDrafts.add(condition);
        summaryLines.add(DrivingStatusBuilder.describeState(RuleEngine.toPropertyState(property).value));
        confirmCreate();
    }

    private void confirmCreate() {
        ViewFactory.showConfirmDialog(activity, "开启本车巡航灯光联动", String.join("\n", summaryLines),
                "本车已实测的巡航激活：蓝色常亮，亮度 100%；取消或关闭：关灯。未知状态不执行。\n仅新增一条可编辑的自动执行，首次读取只建立基线。NOA 尚未单独验收。灯光仅作辅助提示，以仪表为准。",
                "保存并开启", false, this::createRules);
    }

    private void createRules() {
        if (!isActive()) return;
        try {
            // The master switch is checked before anything is built; any exception, including a
            // failed function save, ends as a message.
            if (!rulesStore.isMasterEnabled(carModel)) {
                showMessage("本车型的自动执行总开关已关闭，请先到自动执行开启总开关，再创建联动。");
                return;
            }
            List<AutomationStore.Rule> rules = DrivingStatusBuilder.buildStatuses(carModel, ruleDrafts.get(0),
                    resolveFunctionValue("SIDANDE_BLUE_FULL"), resolveFunctionValue("SIDANDE_OFF"));
            knobService.refreshSession();
            saveRulesFrom(rules, 0);
        } catch (Exception e) {
            showMessage(e.getMessage());
        }
    }

    /**
     * Sends rules one at a time: each reply calls proceedToNextRule, which re-enters with index +
     * 1. With two rules, index 0 and 1 are sent and index 2 reaches the save; any error stops the
     * chain before anything is stored.
     */
    private void saveRulesFrom(List<AutomationStore.Rule> rules, int index) {
        if (!isActive()) return;
        if (index < rules.size()) {
            knobService.requestLogs(rules.get(index), error -> proceedToNextRule(rules, index, error));
            return;
        }
        try {
            // The class lock makes the read-check-write on the stored rules atomic within the
            // process, and the duplicate check is repeated because time has passed since
            // startLinking.
            synchronized (AutomationStore.class) {
                List<AutomationStore.Rule> existing = rulesStore.loadRules();
                for (AutomationStore.Rule item : existing) {
                    if (carModel.equals(item.vehicle)
                            && "sidande-driving-v1".equals(item.importSource)) {
                        throw new IllegalStateException("联动已存在，请到自动执行查看。");
                    }
                }
                // The cap is 100 rules in total; for example, 99 existing rules plus 2 new ones
                // are rejected.
                if (existing.size() + rules.size() > 100) {
                    throw new IllegalStateException("自动执行数量已达上限。");
                }
                JSONArray persisted = new JSONArray();
                for (AutomationStore.Rule item : existing) persisted.put(item.toJson());
                for (AutomationStore.Rule item : rules) {
                    item.enabled = true;
                    item.revision = 1;
                    // Each new rule is marked enabled at revision 1 and then round-tripped through
                    // parseRule, so the stored JSON is what parsing produces.
                    item = AutomationStore.Rule.parseRule(item.toJson());
                    persisted.put(item.toJson());
                }
                // 写入失败时恢复原有规则
                String original = rulesStore.prefs.getString("rules", "[]");
                if (!rulesStore.prefs.edit().putString("rules", persisted.toString()).commit()) {
                    rulesStore.prefs.edit().putString("rules", original).commit();
                    throw new IllegalStateException("保存失败，原规则已保留。");
                }
            }
            showMessage("已新增并开启本车巡航灯光规则，可在自动执行中暂停或修改。当前等待真实车辆状态变化。");
        } catch (Exception e) {
            showMessage(e.getMessage());
        }
    }

    private void proceedToNextRule(List<AutomationStore.Rule> rules, int index, String error) {
        if (!isActive()) return;
        if (error != null && !error.isEmpty()) {
            showMessage(error);
            return;
        }
        saveRulesFrom(rules, index + 1);
    }

    /**
     * Checks run in order: bound devices, then an existing rule, then the supported model, and
     * only after that is the property requested.
     */
    void startLinking() {
        if (knobService == null || knobService.getServiceState() == null
                || knobService.getServiceState().getBoundDevices().isEmpty()) {
            showMessage("请先配对流光 190 并启动外设监听。");
            return;
        }
        try {
            for (AutomationStore.Rule item : rulesStore.loadRules()) {
                if (carModel.equals(item.vehicle)
                        && "sidande-driving-v1".equals(item.importSource)) {
                    showMessage("本车型已有驾驶辅助灯光规则，请到自动执行查看、开启或修改，避免重复添加。");
                    return;
                }
            }
        } catch (Exception e) {
            showMessage("原自动执行配置读取失败，未做修改。");
            return;
        }
        // Only the "lynk-08" model continues to the property read.
        if (!"lynk-08".equals(carModel)) {
            showMessage("本车型尚未完成驾驶辅助运行状态核验，请在自动执行中使用已确认的本车属性。");
            return;
        }
        Toast.makeText(activity, "正在读取本车巡航仪表状态…", Toast.LENGTH_LONG).show();
        subscribeLampProperty();
    }

    private void showMessage(String message) {
        // Messages are shown only while active; otherwise they are dropped.
        if (isActive()) {
            ViewFactory.showConfirmDialog(activity, "驾驶辅助灯光", message, "", "知道了", false, () -> doNothing());
        }
    }

    ScheduleRunner(MainActivity activity, KnobService knobService) {
        this.activity = activity; this.knobService = knobService;
        this.rulesStore = new AutomationStore(activity); this.functionStore = new FunctionCatalog(activity);
    }
}
