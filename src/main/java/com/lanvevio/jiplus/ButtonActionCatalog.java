/*
 * Builds the list of things a knob button can be mapped to, and later turns a chosen plan into
 * saved configuration. The constructor records the car model, the raw function library, the
 * device's operation JSON and a combined revision. It then fills menuItems in this order: usable
 * existing bindings, catalog entries that are not yet bound, standalone actions, multi-press
 * templates, and launcher apps. sortedMatches, isApplicable and suggestPlan rank and preselect
 * items for each slot. validateScheme resolves every slot to a function key, creating bindings
 * where needed, and saveScheme writes them. saveScheme re-checks the recorded values and calls
 * commitPair with them when a step fails.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * 动作清单保留高级模板与独立动作；候选列表按功能契约排序。
 */
final class ButtonActionCatalog {
    /**
     * Insertion order matters. addActionEntry checks only items already present, and
     * Collections.sort is stable, so items that tie in sortedMatches keep this order.
     */
    final List<MenuItem> menuItems = new ArrayList<>();
    final String carModel;
    final String libraryVersion;
    final Context context;
    final DeviceRepository carConfig;
    final FunctionCatalog settings;
    final CarControl catalogStore;
    final String deviceId;
    final String vehicleType;

    /**
     * configStamp and the fields around it are recorded once. checkConsistency and saveScheme
     * compare them with current state to detect changes made between opening the list and applying
     * it.
     */
    final long configStamp;
    final List<String> supportedKeys;

    /** 按键动作菜单项：functionBinding 与 catalogEntry 都为空时是高级模板或独立动作。 */
    static final class MenuItem {
        final String id;
        final String label;
        final String description;
        final FunctionCatalog.Binding functionBinding;
        final CatalogUtil.ListEntry catalogEntry;
        final String actionKey;
        final List<String> appliedFunctions = new ArrayList<>();

        /**
         * An item with neither a binding nor a catalog entry counts as supported only when its
         * actionKey is "VOLUME", so templates and other standalone actions fail this test. A
         * catalog entry is converted with a throwaway "preview" id just to check rotation support.
         */
        boolean isSupported() {
            FunctionCatalog.Binding binding = functionBinding;
            if (binding == null) {
                CatalogUtil.ListEntry entry = catalogEntry;
                if (entry == null) return "VOLUME".equals(actionKey);
                binding = CarControl.toControl(entry.info, "preview", false, "");
            }
            return FunctionCatalog.supportsRotation(binding);
        }

        MenuItem(String id, String label, String description,
                 FunctionCatalog.Binding binding, CatalogUtil.ListEntry catalogEntry,
                 String actionKey) {
            this.id = id;
            this.label = label;
            this.description = description;
            this.functionBinding = binding;
            this.catalogEntry = catalogEntry;
            this.actionKey = actionKey;
        }
    }

    /**
     * Bindings are added before catalog entries are scanned, so each catalog entry can record its
     * name on the binding items it matches before it is skipped as a duplicate.
     */
    ButtonActionCatalog(Context context, DeviceRepository carSettings,
                        FunctionCatalog bindingSettings,
                        CarControl catalog, String deviceId) {
        this.context = context;
        this.carConfig = carSettings;
        this.settings = bindingSettings;
        this.catalogStore = catalog;
        this.deviceId = deviceId;
        carModel = CarModels.getCurrent().id;
        libraryVersion = bindingSettings.rawList();
        vehicleType = carSettings.getDeviceOperation(deviceId).toJson();
        configStamp = carSettings.getCombinedRevision(deviceId);
        supportedKeys = ButtonActions.resolveActions(carSettings, deviceId,
                carSettings.resolveBrand(deviceId));
        RejectedItemStore rejectedStore = new RejectedItemStore(context);
        for (FunctionCatalog.Binding function :
                bindingSettings.allBindings()) {
            // A binding is skipped if it fails isAvailable or if its property and area pair is in
            // the rejected store.
            if (!isAvailable(function)
                    || rejectedStore.contains(function.propertyId, function.areaId)) continue;
            menuItems.add(new MenuItem("fn:" + function.id,
                    function.title,
                    "已有功能 · 保留原参数 · " + verificationHint(function),
                    function, null, ""));
        }
        for (CatalogUtil.ListEntry entry : CatalogUtil.listEntries(catalog)) {
            if (rejectedStore.contains(entry.info.propertyId,
                    entry.info.areaId)
                    || "needs-configuration".equals(entry.info.verificationStatus)) continue;
            // Every catalog entry tags the matching items with its name, including entries skipped
            // below. This lets isApplicable match a binding through a catalog name as well as
            // through its own title.
            for (MenuItem item : menuItems) {
                if (matchesBinding(item.functionBinding, entry.info))
                    item.appliedFunctions.add(entry.info.name);
            }
            // A catalog entry that already has a binding is not offered a second time.
            if (CatalogUtil.findExistingEntry(catalog, bindingSettings, entry) != null)
                continue;
            menuItems.add(new MenuItem("catalog:" + entry.info.key,
                    entry.info.name,
                    entry.getSourceLabel() + " · " + entry.getStatusText(),
                    null, entry, ""));
        }
        // 独立动作补充功能清单里没有的常用项。
        addActionEntry("媒体音量", "VOLUME");
        addActionEntry("下一曲", "NEXT");
        addActionEntry("上一曲", "PREV");
        addActionEntry("播放／暂停", "PLAY_PAUSE");
        if (isAppEnabled("com.yuan.evcam"))
            addActionEntry("灵视一键标记", "LINGSHI_MARK");
        if (isAppEnabled(SignatureVerifier.getTargetPackageName()))
            addActionEntry("吉听控制窗", "jilisten:card");
        if (isAppEnabled("com.sunslin.surcamx")) {
            // Every command of this enum except START and STOP becomes an entry, using its label
            // and actionName.
            for (FunctionCenter.Command command : FunctionCenter.Command.values())
                if (command != FunctionCenter.Command.START
                        && command != FunctionCenter.Command.STOP)
                    addActionEntry(command.label, command.actionName);
        }
        // 按键支持时才提供高级模板。
        if (ButtonActions.isMultiPress(supportedKeys)) {
            addTemplate("@knob-template:full-menu",
                    "完整临时菜单",
                    "使用本车已有功能及本次明确添加的功能");
            if (isAppEnabled("com.sunslin.surcamx")
                    || isAppEnabled("com.yuan.evcam")) {
                addTemplate("@knob-template:image-menu",
                        "影像快捷菜单",
                        "仅提供已安装应用的支持操作");
            }
            for (FunctionCatalog.Binding function : bindingSettings.allBindings()) {
                if (isAvailable(function)
                        && AudioFunctions.isOutsideTalkAction(function.action)
                        && !"outside_talk_hold".equals(
                        function.action)) {
                    addTemplate("@knob-template:talk-menu",
                            "车外喊话控制",
                            "使用已配置的喊话功能；可启动和停止");
                    break;
                }
            }
        }
        // Launcher activities are read after the fixed entries. Because of the dedup in
        // addActionEntry, an app whose toggle action is already bound adds nothing.
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchers = context.getPackageManager()
                .queryIntentActivities(launcher, 0);
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : launchers) {
            // Disabled activities are skipped before the package set is updated, so a later
            // enabled activity of the same package can still be the one that counts.
            if (info.activityInfo == null || !info.activityInfo.enabled) continue;
            String pkg = info.activityInfo.packageName;
            String label = String.valueOf(info.loadLabel(context.getPackageManager()));
            // Only the first enabled launcher activity of each package is considered.
            if (!packages.add(pkg)) continue;
            if (pkg.equals("com.sunslin.surcamx")
                    || pkg.equals("com.yuan.evcam")
                    || label.matches(".*(360|全景|影像|盯盯车|灵视).*")) {
                String capKey = CapabilityStore.buildAppKey(pkg,
                        info.activityInfo.name);
                String action = ActionDispatcher.toggleAction(capKey);
                addActionEntry(label + " · 打开／返回", action);
            }
        }
    }

    /**
     * All conditions must hold. A propertyId of 0 means no vehicle property is written, so
     * capability writability is not required. Both hold actions are always excluded.
     */
    static boolean isAvailable(FunctionCatalog.Binding binding) {
        return FunctionFilter.isSelectedForCar(binding)
                && !"needs-configuration".equals(binding.verificationStatus)
                && (binding.propertyId == 0 || binding.capabilityWritable)
                && !"outside_talk_hold".equals(binding.action)
                && !"jilisten:quiet_hold".equals(binding.action);
    }

    /**
     * Duplicates are checked against three sources: a binding's action, a catalog entry's builtin
     * action, and a standalone actionKey.
     */
    void addActionEntry(String label, String action) {
        for (MenuItem item : menuItems) {
            if (item.functionBinding != null
                    && action.equals(item.functionBinding.action))
                return;
            if (item.catalogEntry != null && action.equals(
                    item.catalogEntry.info.builtinAction)) return;
            if (action.equals(item.actionKey)) return;
        }
        menuItems.add(new MenuItem("action:" + action,
                label,
                "通用／应用操作 · 以本车实际支持为准",
                null, null, action));
    }

    /**
     * The template string serves as both id and actionKey. sortedMatches tests the actionKey and
     * resolveFunctionKey tests the id, so both checks see the same value.
     */
    private void addTemplate(String template, String label,
                             String description) {
        menuItems.add(new MenuItem(template, label, description, null, null, template));
    }

    MenuItem findById(String id) {
        for (MenuItem item : menuItems) if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * If no item has this id, an empty id means the slot was never assigned. A non-empty id means
     * the item it pointed to no longer exists.
     */
    String labelFor(String id) {
        MenuItem item = findById(id);
        if (item != null) return item.label;
        return id.isEmpty()
                ? "未匹配 · 点此选择"
                : "原功能已不可用 · 请重新选择";
    }

    /** 候选列表：可适用的项排在前面。 */
    List<MenuItem> sortedMatches(SchemeSet.KnobFunction function) {
        // A template is kept only for the function whose binding names it. For flagged functions,
        // items without rotation support are dropped. Applicable items sort first; ties keep menu
        // order.
        List<MenuItem> result = new ArrayList<>();
        for (MenuItem item : menuItems) {
            if (SchemeSet.isMenuTemplate(item.actionKey)
                    && !item.actionKey.equals(function.binding))
                continue;
            if (function.flagged && !item.isSupported()) continue;
            result.add(item);
        }
        Collections.sort(result, (first, second) -> {
            return compareMatch(function, first, second);
        });
        return result;
    }

    /**
     * The arguments are swapped so that applicable items come first. If left is applicable and
     * right is not, Boolean.compare(false, true) returns -1, so left sorts earlier.
     */
    private int compareMatch(SchemeSet.KnobFunction function,
                             MenuItem left, MenuItem right) {
        return Boolean.compare(isApplicable(function, right),
                isApplicable(function, left));
    }

    /**
     * The key is looked up in SchemeSet.functionsByKey before the candidates are ranked.
     */
    List<MenuItem> candidatesFor(String functionKey) {
        return sortedMatches(SchemeSet.functionsByKey.get(functionKey));
    }

    boolean isApplicable(SchemeSet.KnobFunction function, MenuItem item) {
        // Both image slots accept only app-toggle actions, taken from either the actionKey or the
        // binding. Any such item is applicable without further checks.
        boolean undefinedImageSlot = "image".equals(function.key)
                || "image_other".equals(function.key);
        // 影像槽只接受应用切换动作。
        if (undefinedImageSlot
                && !item.actionKey.startsWith("app-toggle:")
                && (item.functionBinding == null
                || !item.functionBinding.action.startsWith("app-toggle:"))) return false;
        if (undefinedImageSlot) return true;
        // The action is taken from the binding first, then from the catalog entry's builtin
        // action, and otherwise from the standalone actionKey.
        String resolvedAction = item.functionBinding != null
                ? item.functionBinding.action
                : (item.catalogEntry != null
                ? item.catalogEntry.info.builtinAction : item.actionKey);
        // An empty function binding never matches directly. In that case only label or
        // applied-name matching can succeed.
        if (!function.binding.isEmpty()
                && function.binding.equals(resolvedAction))
            return true;
        if (function.matches(item.label)) return true;
        for (String name : item.appliedFunctions)
            if (function.matches(name)) return true;
        return false;
    }

    /**
     * custom_long always returns the optional text. Other keys report how many candidates are
     * applicable, then fall back to a message that depends on whether the function names a
     * binding.
     */
    String describeStatus(String functionKey) {
        if ("custom_long".equals(functionKey))
            return "可选；留空时不执行长按快捷动作";
        SchemeSet.KnobFunction function =
                SchemeSet.functionsByKey.get(functionKey);
        int count = 0;
        for (MenuItem item : candidatesFor(functionKey))
            if (isApplicable(function, item)) count++;
        if (count > 0)
            return "有 " + count + " 个同类功能，可点此选择";
        if (!function.binding.isEmpty())
            return "尚未匹配" + function.label
                    + "，请核对对应应用或功能是否已配置";
        return "尚未自动匹配" + function.label
                + "，可点此选择本车功能；也可先在功能中心同步本车目录";
    }

    /** 保存新功能与方案；失败时恢复原配置并返回提示。 */
    String saveScheme(ActionConfig pending,
                      List<FunctionCatalog.Binding> newFunctions)
            throws Exception {
        // The menu library and prepared flag are recorded before anything is written, so each
        // failure branch can pass them to commitPair.
        String beforeOperations = settings.menuLibrary();
        boolean activeKnob = settings.isMenuPrepared();
        // merged is the recorded library with the new functions appended, which is what the raw
        // list should equal after a successful appendBindings.
        JSONArray merged = new JSONArray(libraryVersion);
        JSONArray incoming = FunctionCatalog.toJsonArray(newFunctions);
        for (int i = 0; i < incoming.length(); i++)
            merged.put(incoming.getJSONObject(i));
        String mergedRaw = merged.toString();
        if (!settings.appendBindings(newFunctions)) {
            settings.commitPair(mergedRaw, beforeOperations,
                    new JSONArray(libraryVersion), new JSONArray(beforeOperations),
                    activeKnob);
            return "功能未能完整保存，原操作配置保持";
        }
        String afterOperations = settings.rawList();
        // If the library differs from merged, or the device revision, operation JSON or car model
        // has changed since construction, the plan is not applied.
        if (!mergedRaw.equals(afterOperations)
                || configStamp != carConfig.getCombinedRevision(deviceId)
                || !vehicleType.equals(carConfig.getDeviceOperation(deviceId).toJson())
                || !carModel.equals(CarModels.getCurrent().id)) {
            settings.commitPair(mergedRaw, beforeOperations,
                new JSONArray(libraryVersion), new JSONArray(beforeOperations),
                activeKnob);
            return "设备或车型已改变，未应用方案";
        }
        // Only this last failure passes the post-append library to commitPair. The earlier
        // branches pass merged.
        if (!carConfig.saveBinding(deviceId, pending)) {
            settings.commitPair(afterOperations, beforeOperations,
                    new JSONArray(libraryVersion), new JSONArray(beforeOperations),
                    activeKnob);
            return "方案未能保存，已恢复应用前的配置";
        }
        // An empty string means success, and callers treat any non-empty result as a message to
        // show.
        return "";
    }

    /** 将所选项解析为方案中使用的键，必要时创建新功能。 */
    String resolveFunctionKey(String selected, Map<String, String> functionByKey,
                              List<FunctionCatalog.Binding> newFunctions,
                              Map<String, String> cache) throws Exception {
        // A catalog item is rejected if the current catalog no longer maps its info key to the
        // same list key. The functionByKey map built in validateScheme supplies that mapping.
        MenuItem item = findById(selected);
        if (item == null)
            throw new IllegalArgumentException("所选功能已不可用，请重新匹配");
        if (item.catalogEntry != null
                && !item.catalogEntry.key.equals(functionByKey.get(item.catalogEntry.info.key)))
            throw new IllegalArgumentException("车型目录已变化，请重新匹配");
        // The cache makes a selection repeated across slots or plans create only one new binding
        // and reuse its key.
        String resolved = cache.get(selected);
        if (resolved != null) return resolved;
        FunctionCatalog.Binding function;
        // Existing bindings and templates keep their menu id as the key, and no binding is created
        // for them.
        if (item.functionBinding != null || SchemeSet.isMenuTemplate(selected)) {
            function = null;
            resolved = selected;
        } else if (item.catalogEntry != null) {
            function = CarControl.toControl(item.catalogEntry.info,
                    settings.newFunctionId(),
                    false, "");
        } else if ("LINGSHI_MARK".equals(item.actionKey)) {
            function = EvcamMarker.buildMarkRule(settings.newFunctionId());
        } else if (FunctionCenter.isKnownAction(item.actionKey)) {
            function = FunctionCenter.createControlItem(
                    settings.newFunctionId(),
                    FunctionCenter.findCommandByAction(item.actionKey));
        } else {
            function = new FunctionCatalog.Binding(
                    settings.newFunctionId(), item.label, item.actionKey, 0, 0, "APP");
        }
        if (function != null) {
            function.vehicleProfileId = carModel;
            function.locked = false;
            // A new VOLUME binding is set to slider mode. Every created binding is tagged with the
            // recorded car model and unlocked.
            if ("VOLUME".equals(function.action)) function.controlMode = "slider";
            newFunctions.add(function);
            // New bindings get the same "fn:" id form that existing binding items use, so later
            // lookups treat them alike.
            resolved = "fn:" + function.id;
        }
        cache.put(selected, resolved);
        return resolved;
    }

    /**
     * Any exception, including a package that is not installed, yields false.
     */
    boolean isAppEnabled(String packageName) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(packageName, 0).enabled;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Matching needs a nonzero property, a non-empty catalog key and the same vehicle profile. The
     * key may match the item's current or legacy key, and property, area, data type and action
     * must then all be equal. An empty builtin action is compared as "NONE".
     */
    private static boolean matchesBinding(FunctionCatalog.Binding binding,
                                          CarControl.ControlItem item) {
        if (binding == null || binding.propertyId == 0
                || binding.catalogKey.isEmpty()
                || !binding.vehicleProfileId.equals(item.profileId)) return false;
        boolean property = binding.catalogKey.equals(item.key)
                || (!item.legacyCatalogKey.isEmpty()
                && binding.catalogKey.equals(item.legacyCatalogKey));
        String action = item.builtinAction != null && !item.builtinAction.isEmpty()
                ? item.builtinAction : "NONE";
        return property && binding.propertyId == item.propertyId
                && binding.areaId == item.areaId
                && binding.capabilityDataType.equals(item.dataType)
                && binding.action.equals(action);
    }

    /**
     * Both "verified" and "vehicle-verified" produce the verified hint. Any other status,
     * including null, produces the pending hint.
     */
    private static String verificationHint(FunctionCatalog.Binding binding) {
        return "verified".equals(binding.verificationStatus)
                || "vehicle-verified".equals(binding.verificationStatus)
                ? "资料标记已验证 · 请核对车机版本" : "待实车验证";
    }

    /**
     * Saves the plans with no switch device and no switch gesture, so all switch-key checks are
     * skipped.
     */
    String buildScheme(List<SchemeSet.Plan> drafts, String brand) {
        return validateScheme(drafts, brand, "", "");
    }

    /** 校验切套按键并保存方案；成功时返回空串，否则返回提示。 */
    String validateScheme(List<SchemeSet.Plan> drafts, String brand,
                          String switchMac, String switchGesture) {
        // Staleness is checked before anything else. When switchMac is set, the switch key is then
        // validated before any plan is resolved.
        String stale = checkConsistency();
        if (!stale.isEmpty()) return stale;
        if (!switchMac.isEmpty()) {
            // The switch device must not be this knob, must exist, and must support the chosen
            // gesture.
            if (switchMac.equals(deviceId)
                    || carConfig.hasDevice(switchMac) == false
                    || !ButtonActions.resolveActions(carConfig, switchMac,
                    carConfig.resolveBrand(switchMac))
                    .contains(switchGesture)) {
                return "切套设备已变化，请重新选择按键";
            }
            SchemeSet.PlanSetConfig other = carConfig.getDeviceOperation(switchMac).activeKnobTemplate();
            // Long press is refused when the switch device's own active set has several plans.
            if (other != null && other.hasMultiplePlans()
                    && "long".equals(switchGesture)) {
                return "该设备长按已用于自身切套，请选择其他按键";
            }
            String conflict = RuleDraftManager.conflictMessageWithKey(
                    carConfig, carConfig.getDeviceOperation(switchMac),
                    switchMac, carModel, switchGesture,
                    carConfig.getTemporaryMenuWake(switchMac),
                    deviceId);
            if (!conflict.isEmpty()) return conflict + "，请另选切套按键";
            // No other device's active multi-plan set may already use the same switch device and
            // gesture.
            for (DeviceRepository.DeviceInfo device :
                    carConfig.loadProfiles()) {
                if (device.mac.equals(deviceId)) continue;
                SchemeSet.PlanSetConfig peer =
                        carConfig.getDeviceOperation(device.mac).activeKnobTemplate();
                if (peer != null && peer.hasMultiplePlans()
                && switchMac.equals(peer.switchMac)
                && switchGesture.equals(peer.switchGesture))
                    return "此按键已用于另一台旋钮切套，请选择其他操作";
            }
        }
        try {
            // This maps each catalog info key to its current list key, for the staleness check in
            // resolveFunctionKey.
            Map<String, String> functionByKey = new HashMap<>();
            for (CatalogUtil.ListEntry entry : CatalogUtil.listEntries(catalogStore))
                functionByKey.put(entry.info.key, entry.key);
            SchemeSet.PlanSetConfig planSet = new SchemeSet.PlanSetConfig();
            planSet.selected = brand;
            planSet.switchMac = switchMac;
            planSet.switchGesture = switchGesture;
            List<FunctionCatalog.Binding> newFunctions =
                    new ArrayList<>();
            Map<String, String> resolved = new HashMap<>();
            for (SchemeSet.Plan source : drafts) {
                SchemeSet.Plan saved =
                        new SchemeSet.Plan(source.template);
                saved.order.clear();
                saved.order.addAll(source.order);
                for (Map.Entry<String, String> slot : source.slots.entrySet()) {
                    String function = slot.getValue();
                    // Empty slots stay empty. Every other slot goes through resolveFunctionKey,
                    // which may add to newFunctions.
                    if (function.isEmpty()) {
                        saved.slots.put(slot.getKey(), "");
                        continue;
                    }
                    String functionId = resolveFunctionKey(
                            function, functionByKey, newFunctions, resolved);
                    saved.slots.put(slot.getKey(), functionId);
                }
                planSet.plans.add(saved);
            }
            // The previous set for this car model is kept with its own "previous" removed, so only
            // one level of history is stored.
            SchemeSet.PlanSetConfig old = carConfig.getDeviceOperation(deviceId)
                    .knobTemplate(carModel);
            if (old != null) {
                planSet.previous = old.toJson();
                planSet.previous.remove("previous");
            }
            // The serialized set is parsed again before saving. Any exception is caught below and
            // turned into a message.
            SchemeSet.PlanSetConfig.parse(
                    planSet.toJson());
            // The pending config starts from the recorded operation JSON, not from the current
            // one.
            ActionConfig pending = new ActionConfig(vehicleType);
            pending.putKnobTemplate(carModel, planSet);
            return saveScheme(pending, newFunctions);
        } catch (Exception error) {
            return "方案未应用：" + error.getMessage();
        }
    }

    /**
     * The checks run in a fixed order: car model, then device presence and revision, then the
     * function library. Only the first failure's message is returned.
     */
    String checkConsistency() {
        if (!carModel.equals(CarModels.getCurrent().id)) return "车型已改变，请重新打开推荐方案";
        if (!carConfig.hasDevice(deviceId)
                || configStamp != carConfig.getCombinedRevision(deviceId)
                || !vehicleType.equals(carConfig.getDeviceOperation(deviceId).toJson()))
            return "设备配置已变化，请重新打开后再应用";
        if (!libraryVersion.equals(settings.rawList()))
            return "功能库已变化，请重新打开后再应用";
        return "";
    }

    /**
     * Returns the item's description, or a fixed unmatched text when no item has this id.
     */
    String describe(String actionKey) {
        MenuItem item = findById(actionKey);
        return item == null ? "未匹配" : item.description;
    }

    /** 为模板的每个槽位自动选出唯一可适用的项，优先已有功能；不唯一时留空。 */
    SchemeSet.Plan suggestPlan(SchemeSet.PlanTemplate template) {
        // For each slot, one existing binding wins outright. Two or more existing bindings leave
        // the slot empty. With none, the slot takes the single applicable item if there is exactly
        // one, and otherwise stays empty.
        SchemeSet.Plan plan = new SchemeSet.Plan(template.id);
        for (String slotKey : template.functionKeys) {
            List<MenuItem> applicable = new ArrayList<>();
            for (MenuItem item : candidatesFor(slotKey)) {
                if (isApplicable(SchemeSet.functionsByKey.get(slotKey), item))
                    applicable.add(item);
            }
            List<MenuItem> existing = new ArrayList<>();
            for (MenuItem item : applicable) {
                if (item.functionBinding != null) existing.add(item);
            }
            MenuItem chosen;
            if (existing.size() == 1) {
                chosen = existing.get(0);
            } else if (!existing.isEmpty() || applicable.size() != 1) {
                chosen = null;
            } else {
                chosen = applicable.get(0);
            }
            plan.slots.put(slotKey, chosen == null ? "" : chosen.id);
        }
        return plan;
    }
}
