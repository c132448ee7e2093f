/*
 * Keeps one gesture's menu-shortcut value in ActionConfig for a profile. A tap opens a four-choice
 * dialog whose index onMenuPicked dispatches on: pick a catalog function (stored as "fn:" keys),
 * open the rule editor, pick a saved automation of this profile ("automation:" keys), or clear.
 * The refresh closure made in addShortcutRow is passed down every path, so each store also updates
 * the tile's hint. findConflictMessage separately checks whether another active device uses a
 * gesture of this device to stop it.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the menu tile for one gesture and routes every choice made from it into the gesture's
 * menu shortcut in ActionConfig.
 */
final class ShortcutBinder {
    static void addShortcutRow(Activity activity, LinearLayout list, DeviceRepository settings, FunctionCatalog bindingStore,
                               ActionConfig config, RuleDraftManager drafts, String[] pendingMenuShortcut, String currentMac,
                               String profile, String action) {
        View add = PageModeViews.createMenuTile(activity, R.drawable.bg_tile_blue, IconResolver.getGestureIconRes(action),
                DeviceRepository.getActionLabel(action) + "快捷功能", "");
        Runnable refresh = () -> refreshHint(config, profile, action, bindingStore, drafts, activity, add);
        // Run once right away so the hint shows the stored shortcut before any tap.
        refresh.run();
        list.addView(add, PageModeViews.buildRowLayoutParams(activity, false));
        add.setOnClickListener(v -> showActionChoices(activity, action, config, profile, refresh, pendingMenuShortcut,
                settings, currentMac, drafts, bindingStore, v));
    }

    private static void refreshHint(ActionConfig config, String profile, String action, FunctionCatalog bindingStore,
                                    RuleDraftManager drafts, Activity activity, View add) {
        // The hint is chosen in order: a catalog function's label, a rule-draft name, an
        // automation rule looked up by id, then a deleted-or-unset message depending on whether
        // any value is stored.
        String value = config.menuShortcut(profile, action);
        FunctionCatalog.Binding binding = bindingStore.findBinding(value);
        String hint;
        if (binding != null) {
            hint = VehicleLabels.functionLabel(binding);
        } else if (!drafts.getRuleName(value).isEmpty()) {
            hint = "按键规则 · " + drafts.getRuleName(value);
        } else if (AutomationStore.isAutomationTag(value)) {
            // Kept if loading the rule throws, so a read failure still shows a hint; a rule that
            // is not found gets the deleted message instead.
            hint = "规则暂不可读";
            try {
                // Skip the "automation:" prefix to get the rule id.
                AutomationStore.Rule rule = new AutomationStore(activity).findRule(value.substring(11));
                hint = rule == null ? "规则已删除，请重新选择" : "自动执行 · " + rule.name;
            } catch (Exception ignored) { }
        } else {
            hint = !value.isEmpty() ? "功能已删除，请重新选择" : "未设置";
        }
        ((TextView) add.findViewById(R.id.fn_menu_row_hint)).setText(hint); add.findViewById(R.id.fn_menu_row_hint).setVisibility(View.VISIBLE);
    }

    private static void bindAndRefresh(ActionConfig config, String profile, String action, Runnable refresh, String value) {
        config.putMenuShortcut(profile, action, value); refresh.run();
    }

    private static void bindFunctionShortcut(RuleDraftManager drafts, Activity activity, FunctionCatalog bindingStore,
                                             String value, String profile, DeviceRepository settings,
                                             String currentMac, String action, ActionConfig config, Runnable refresh) {
        // The editor starts from the current value; when it finishes, its result is stored and the
        // tile refreshed through bindAndRefresh.
        drafts.openRuleEditor(activity, bindingStore, value, profile, settings.getDisplayName(currentMac), action,
                null, finished -> bindAndRefresh(config, profile, action, refresh, finished));
    }

    private static void onFunctionPicked(ActionConfig config, String profile, String action, List<String> bindingKeys,
                                         Runnable refresh, DialogInterface choiceDialog, int index) {
        // The index comes from a choice dialog built over bindingNames, which is filled in step
        // with bindingKeys, so the same index selects the matching key.
        config.putMenuShortcut(profile, action, bindingKeys.get(index));
        refresh.run();
    }

    private static void onMenuPicked(ActionConfig config, String profile, String action, Runnable refresh,
                                     String[] pendingMenuShortcut, Activity activity, DeviceRepository settings,
                                     String currentMac, RuleDraftManager drafts, FunctionCatalog bindingStore,
                                     DialogInterface dialog, int which) {
        // Indexes follow the labels in showActionChoices: 0 catalog, 1 rule editor, 2 saved
        // automation, 3 clear, which stores an empty string.
        if (which == 3) { config.putMenuShortcut(profile, action, ""); refresh.run(); return; }
        // While the shared one-element pendingMenuShortcut holds a value, the rule editor is
        // refused with a toast saying the temporary menu takes over.
        if (which == 1) { if (!pendingMenuShortcut[0].isEmpty()) { Toast.makeText(activity,
                        "临时菜单已启用：平时其他手势走手势直达，菜单打开后只由菜单接管。请在手势直达中配置多步骤。", Toast.LENGTH_LONG).show(); return; }
                    // Any conflict reported by RuleDraftManager blocks the editor until the user
                    // frees the gesture.
                    String blocker = RuleDraftManager.conflictMessage(settings, config, currentMac, profile, action, pendingMenuShortcut[0]);
                    if (!blocker.isEmpty()) { Toast.makeText(activity, blocker + "，请先解除占用", Toast.LENGTH_LONG).show(); return; }
                    String value = config.menuShortcut(profile, action);
                    Runnable configure = () -> bindFunctionShortcut(drafts, activity, bindingStore, value, profile, settings, currentMac, action, config, refresh);
                    // An empty or automation value opens the editor at once; any other stored
                    // value asks for confirmation first, since it would be replaced.
                    if (value.isEmpty() || AutomationStore.isAutomationTag(value)) configure.run();
                    else ViewFactory.showConfirmDialog(activity, "替换菜单快捷功能？", DeviceRepository.getActionLabel(action),
                            "完成设备操作页的保存后才会替换；取消不影响原功能。", "继续配置", false, configure);
                    return; }
        List<String> bindingKeys = new ArrayList<>(); List<String> bindingNames = new ArrayList<>();
        // Bindings with the outside_talk_hold action are offered only for the long gesture on a
        // device whose knob is navigable.
        if (which == 0) { for (FunctionCatalog.Binding binding : bindingStore.allBindings()) { if ("outside_talk_hold".equals(binding.action) && (!"long".equals(action) || !settings.isKnobNavigable(currentMac))) continue;
                    bindingKeys.add("fn:" + binding.id); bindingNames.add(VehicleLabels.functionLabel(binding)); }
        } else try { for (AutomationStore.Rule rule : new AutomationStore(activity).loadRules()) { if (!profile.equals(rule.vehicle)) continue;
                    bindingKeys.add("automation:" + rule.ruleId); bindingNames.add(rule.name); } }
                catch (Exception e) { Toast.makeText(activity, "规则读取失败，请稍后重试", Toast.LENGTH_LONG).show(); return; }
        // An empty list gives a toast pointing to where items are created instead of an empty
        // dialog.
        if (bindingKeys.isEmpty()) { Toast.makeText(activity, which == 0 ? "请先在功能中心中添加功能" : "请先新建并保存自动执行", Toast.LENGTH_LONG).show(); return; }
        ViewFactory.showChoiceDialog(activity, "选择快捷功能", which == 0 ? "完成后在上一页保存" : "暂停的规则也可手动运行，仍检查车型和限制",
                bindingNames.toArray(new String[0]), (choiceDialog, index) -> onFunctionPicked(config, profile, action, bindingKeys, refresh, choiceDialog, index));
    }

    private static void showActionChoices(Activity activity, String action, ActionConfig config, String profile, Runnable refresh,
                                          String[] pendingMenuShortcut, DeviceRepository settings, String currentMac,
                                          RuleDraftManager drafts, FunctionCatalog bindingStore, View anchor) {
        PageModeViews.showSelectionDialog(activity, "这个手势要做什么？", DeviceRepository.getActionLabel(action),
                new String[]{"从功能中心选择", AutomationStore.isAutomationTag(config.menuShortcut(profile, action))
                        ? "编辑已绑定的自动化" : "连续执行多项／条件规则", "已有自动执行", "不执行"},
                (dialog, which) -> onMenuPicked(config, profile, action, refresh, pendingMenuShortcut, activity,
                        settings, currentMac, drafts, bindingStore, dialog, which));
    }

    static String findConflictMessage(DeviceRepository settings, ActionConfig config, String currentMac, String profile) {
        // Returns the message for the first conflict found, or an empty string when there is none.
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            if (!settings.isActiveDevice(device.mac) || currentMac.equals(device.mac)) {
                continue;
            }
            ActionConfig other = settings.getDeviceOperation(device.mac);
            if (!"direct".equals(other.mode) && settings.getTemporaryMenuWake(device.mac).isEmpty()) {
                continue;
            }
            for (String action : ButtonActions.resolveBindings(settings, device.mac, other, profile)) {
                ActionUtil.GestureScene step = other.directSet(profile, action);
                // A conflict is a direct-set step of another device that stops this device with a
                // gesture that also has a menu shortcut here; for example a step with stopMac
                // equal to currentMac and stopGesture "long" conflicts once this profile's "long"
                // shortcut is non-empty.
                if (step != null && currentMac.equals(step.stopMac)
                        && !config.menuShortcut(profile, step.stopGesture).isEmpty()) {
                    return DeviceRepository.getActionLabel(step.stopGesture) + "已用于中断其他设备，请先解除中断绑定或清空此快捷功能";
                }
            }
        }
        return "";
    }

}
