/*
 * Keeps edited copies of automation rules as drafts until a device configuration is saved.
 * openRuleEditor loads a rule (from drafts first, then from AutomationStore) and opens ActionStore
 * on a copy. registerDraft stores each saved result by rule id. syncRules checks revisions and
 * writes only the drafts that the next configuration refers to, keeping the prior stored rules in
 * sharedRules. rollbackRules uses those stored rules to undo writes. The static conflict checks
 * report which existing gesture binding would clash with a new one.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class RuleDraftManager {
    interface RuleSavedListener {
        void onRuleSaved(String ruleTag);
    }

    /**
     * Drafts are keyed by ruleId. Saving the same rule again replaces its entry without changing
     * its place in the insertion order, which syncRules follows when it saves.
     */
    private final Map<String, AutomationStore.Rule> drafts = new LinkedHashMap<>();

    /**
     * Filled by syncRules with the stored version of each draft it is about to write, or null for
     * rules not yet stored, for use by rollbackRules.
     */
    private final Map<String, AutomationStore.Rule> sharedRules = new LinkedHashMap<>();

    private void showEditDialog(android.app.Activity activity, FunctionCatalog store,
                                AutomationStore.Rule rule, String deviceName, String key, RuleSavedListener listener) {
        MainActivity host = ViewFactory.asMainActivity(activity);
        new ActionStore(activity, host == null ? null : host.getService(), store)
                .startEditing(rule, deviceName + " · " + DeviceRepository.getActionLabel(key),
                        created -> registerDraft(listener, created));
    }

    private void registerDraft(RuleSavedListener onSaved,
                               AutomationStore.Rule saved) throws Exception {
        // Rebuilding the rule from its JSON form keeps the draft separate from the object the
        // editor handed back.
        AutomationStore.Rule draft = AutomationStore.Rule.parseRule(saved.toJson());
        drafts.put(draft.ruleId, draft);
        // The tag has the "automation:" prefix, which is 11 characters; openRuleEditor and
        // getRuleName strip it with substring(11).
        onSaved.onRuleSaved("automation:" + draft.ruleId);
    }

    private void onDuplicateChoice(AutomationStore.Rule draft,
                                   android.app.Activity activity, FunctionCatalog store, String deviceName, String key,
                                   RuleSavedListener onSaved, DialogInterface dialog, int which) {
        AutomationStore.Rule editable = BranchUtils.copyState(draft);
        // Choice 1 is the second option, the copy for this operation only. It gets a fresh id and
        // revision 0, so syncRules treats it as not yet stored. Its triggers are cleared and it
        // becomes a disabled manual rule. Choice 0 edits the shared rule with its id and revision
        // unchanged.
        if (which == 1) {
            editable.ruleId = UUID.randomUUID().toString();
            editable.revision = 0L;
            editable.name = editable.name + "（副本）";
            editable.type = "manual";
            editable.enabled = false;
            editable.fromValue = "";
            editable.toValue = "";
            editable.onEveryChange = false;
            editable.target = null;
        }
        showEditDialog(activity, store, editable, deviceName, key, onSaved);
    }

    static String conflictMessage(DeviceRepository selector, ActionConfig operation,
                                  String currentMac, String button,
                                  String gesture, String reservedMenuGesture) {
        return conflictMessageWithKey(selector, operation, currentMac, button, gesture,
                reservedMenuGesture, "");
    }

    /**
     * Checks are made in a fixed order and the first message found is returned: key plan
     * conflicts, the menu wake gesture, the switch gesture of the current direct set, then stop
     * gestures in any profile that target this device. An empty string means no conflict.
     */
    static String conflictMessageWithKey(DeviceRepository selector, ActionConfig operation,
                                         String currentMac, String button,
                                         String gesture, String reservedMenuGesture, String physicalKey) {
        String keyMessage = KeyPlans.conflictMessage(
                selector, currentMac, gesture, physicalKey);
        if (!keyMessage.isEmpty()) {
            return keyMessage;
        }
        if (ActionPolicy.matchesGesture(reservedMenuGesture, gesture)) {
            return "这个手势已用于唤醒临时菜单";
        }
        ActionUtil.GestureScene current = operation.directSet(button, ActionUtil.buttonGroup(gesture));
        if (("direct".equals(operation.mode) || !reservedMenuGesture.isEmpty())
                && current != null && current.hasMultipleSets()
                && gesture.equals(current.switchGesture)) {
            return "这个手势已用于切换配置套";
        }

        // For the profile matching the current device, the in-memory operation and
        // reservedMenuGesture are used instead of stored values, so unsaved edits count. Other
        // profiles are checked only in direct mode or when they have a menu wake gesture.
        String currentMacKey = DeviceRepository.normalizeKey(currentMac);
        for (DeviceRepository.DeviceInfo profile : selector.loadProfiles()) {
            ActionConfig source = currentMacKey.equals(DeviceRepository.normalizeKey(profile.mac))
                    ? operation : selector.getDeviceOperation(profile.mac);
            boolean directMode = "direct".equals(source.mode);
            boolean currentMenuReserved = currentMacKey.equals(DeviceRepository.normalizeKey(profile.mac))
                    ? !reservedMenuGesture.isEmpty()
                    : !selector.getTemporaryMenuWake(profile.mac).isEmpty();
            if (!directMode && !currentMenuReserved) {
                continue;
            }
            for (String binding : ButtonActions.resolveBindings(selector, profile.mac, source, button)) {
                ActionUtil.GestureScene scene = source.directSet(button, binding);
                if (scene != null && currentMacKey.equals(DeviceRepository.normalizeKey(scene.stopMac))
                        && gesture.equals(scene.stopGesture)) {
                    return "这个手势已用于中断其他按键";
                }
            }
        }
        return "";
    }

    void openRuleEditor(android.app.Activity activity, FunctionCatalog store, String ruleTag,
                        String deviceMac, String deviceName, String buttonKey,
                        FunctionCatalog.Binding existing, RuleSavedListener onSaved) {
        AutomationStore.Rule rule = null;
        // A rule is looked up only for an automation tag with no function binding. A draft takes
        // priority over the stored rule, and a failed lookup leaves rule null, so a new rule is
        // created below.
        if (existing == null && AutomationStore.isAutomationTag(ruleTag)) {
            // Strip the "automation:" prefix
            String ruleId = ruleTag.substring(11);
            rule = drafts.get(ruleId);
            if (rule == null) {
                try {
                    rule = new AutomationStore(activity).findRule(ruleId);
                } catch (Exception ignored) {
                }
            }
        }
        // Rules belonging to another vehicle are refused rather than rebound.
        if (rule != null && !deviceMac.equals(rule.vehicle)) {
            Toast.makeText(activity, "原规则属于其他车型，请重新选择", Toast.LENGTH_LONG).show();
            return;
        }
        // A stored rule that is not yet a draft may be shared, so the user first picks between
        // editing it and duplicating it. The dialog works on a copy, so canceling leaves the
        // loaded rule unchanged.
        if (rule != null && !drafts.containsKey(rule.ruleId)) {
            AutomationStore.Rule snapshot = BranchUtils.copyState(rule);
            String summary = BindingSummary.getBindingText(activity, snapshot);
            ViewFactory.showChoiceDialog(activity, "编辑已绑定的自动化",
                    snapshot.name + "\n" + (summary.isEmpty() ? "此规则可能被其他设备或场景引用" : summary)
                            + "\n在设备操作页保存后生效；取消不改变原规则。",
                    new String[]{"修改共用规则", "复制后只用于当前操作"},
                    (dialog, which) -> onDuplicateChoice(snapshot, activity, store, deviceName, buttonKey,
                            onSaved, dialog, which));
            return;
        }
        if (rule == null) {
            rule = new AutomationStore.Rule();
            rule.vehicle = deviceMac;
            rule.type = "manual";
            rule.name = deviceName + " · " + DeviceRepository.getActionLabel(buttonKey);
            // A new rule built for an existing function binding starts with that function as its
            // action, written as "fn:" plus the binding id.
            if (existing != null) {
                rule.actions.add("fn:" + existing.id);
            }
        }
        showEditDialog(activity, store, BranchUtils.copyState(rule), deviceName, buttonKey, onSaved);
    }

    String getRuleName(String ruleTag) {
        if (!AutomationStore.isAutomationTag(ruleTag)) {
            return "";
        }
        AutomationStore.Rule draft = drafts.get(ruleTag.substring(11));
        return draft == null ? "" : draft.name;
    }

    void rollbackRules(android.app.Activity activity, List<String> affectedRuleIds) {
        // This uses the same lock as syncRules. Java monitors are reentrant, so syncRules can call
        // this method while it holds the lock.
        synchronized (AutomationStore.class) {
            AutomationStore store = new AutomationStore(activity);
            for (String ruleId : affectedRuleIds) {
                AutomationStore.Rule draft = drafts.get(ruleId);
                try {
                    store.restoreRule(ruleId, draft.revision, sharedRules.get(ruleId));
                    // Setting the draft back to the restored revision, or to 0 when nothing was
                    // stored before, lets a later syncRules pass its revision check again. A
                    // failure is logged and the loop goes on to the next rule.
                    draft.revision = sharedRules.get(ruleId) == null
                            ? 0L : sharedRules.get(ruleId).revision;
                } catch (Exception ex) {
                    Log.e("GestureRuleDrafts", "Rule rollback failed", ex);
                }
            }
        }
    }

    List<String> syncRules(android.app.Activity activity, ActionConfig nextConfig) throws JSONException {
        synchronized (AutomationStore.class) {
            List<String> affected = new ArrayList<>();
            AutomationStore store = new AutomationStore(activity);
            JSONObject nextJson = new JSONObject(nextConfig.toJson());
            // Clearing first means sharedRules only holds snapshots from this sync.
            sharedRules.clear();
            for (AutomationStore.Rule draft : drafts.values()) {
                // Drafts whose tag does not appear anywhere in the next configuration are skipped,
                // and are neither checked nor saved.
                if (!BranchUtils.containsText(nextJson, "automation:" + draft.ruleId)) {
                    continue;
                }
                AutomationStore.Rule current = store.findRule(draft.ruleId);
                // All drafts are checked before anything is written. A rule missing from the store
                // must have a draft revision of 0. A stored rule must have the same revision as
                // the draft: for example, a draft at revision 3 against a stored revision 4 throws
                // and nothing is saved.
                if (current == null ? draft.revision != 0L : current.revision != draft.revision) {
                    throw new JSONException("共用规则已改变，请重新打开设备设置");
                }
                sharedRules.put(draft.ruleId, current);
            }
            try {
                for (String ruleId : sharedRules.keySet()) {
                    store.saveRule(drafts.get(ruleId));
                    affected.add(ruleId);
                }
            } catch (JSONException ex) {
                rollbackRules(activity, affected);
                throw ex;
            }
            return affected;
        }
    }
}
