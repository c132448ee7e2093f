/*
 * Drives the dialog in which a scene's triggering device gestures are chosen. One container column
 * is rebuilt by refresh whenever the bindings change. It lists the gestures bound now, a row to
 * clear them all, and each device with its bindable button actions. Choosing an action opens
 * nested dialogs: an action list, then an optional config picker, then a confirmation. These call
 * CardModel to apply or clear a binding, then reload, which rebuilds the list, saves through
 * BindingUi and scrolls back to the top. Changes only take effect once the scene itself is saved.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

final class GestureUi {
    private final KnobService knobService;
    private final BindingUi ui;
    private final CardModel store;
    /**
     * manualOnly only changes the wording of the clear-all row and its confirmation; the action
     * taken is the same.
     */
    private final boolean manualOnly;
    private final Runnable onDone;
    private final Activity activity;
    private final DeviceRepository sceneCatalog;
    /**
     * This single column is reused as the dialog's content, so refresh must clear it before adding
     * rows again.
     */
    private final LinearLayout container;

    GestureUi(Activity activity, KnobService knobService, BindingUi ui, CardModel store,
                     boolean manualOnly, Runnable onDone) {
        this.activity = activity;
        this.knobService = knobService;
        this.ui = ui;
        this.store = store;
        this.manualOnly = manualOnly;
        this.onDone = onDone;
        sceneCatalog = new DeviceRepository(activity);
        container = ViewFactory.createColumn(activity);
    }

    /**
     * The list is rebuilt before the dialog opens so it reflects the store's current state;
     * pressing the confirm button hands the same store to the callback.
     */
    void openTriggerPicker(BindingCallback done) {
        refresh();
        DialogWrapper dialog = ui.createDialog("选择触发设备", "可绑定多个设备；完成后仍需保存场景才生效", container, "完成", "取消", () -> {
            done.accept(store);
            return true;
        });
        // createDialog may return null, in which case no dismiss listener is attached.
        if (dialog != null) dialog.addDismissListener(ignored -> ui.refreshUi());
    }

    private void refresh() {
        container.removeAllViews();

        List<CardModel.GestureEntry> selected = store.listGestures();
        container.addView(ViewFactory.createDialogTitle(activity, selected.isEmpty() ? "尚未绑定设备" : "已选设备手势（" + selected.size() + "）"));
        for (CardModel.GestureEntry gesture : selected)
            addRow(container, gesture.format(sceneCatalog), "已选 · 点击解除；保存场景后生效", () -> confirmUnbind(gesture));
        String disableTitle = manualOnly ? "仅手动运行" : "解除全部设备绑定";
        // The list of selected gestures is captured now, so the clear-all confirmation uses this
        // refresh's snapshot.
        addRow(container, disableTitle, manualOnly ? "清除设备触发，保留手动运行" : "保留定时、车辆状态等原触发方式",
                () -> confirmDisableAll(selected, disableTitle));

        container.addView(ViewFactory.createDialogTitle(activity, "添加设备触发"));
        int count = 0;
        for (DeviceRepository.DeviceInfo node : sceneCatalog.loadProfiles()) {
            List<String> actions = ButtonActions.resolveActions(sceneCatalog, node.mac, sceneCatalog.resolveBrand(node.mac));
            // Devices with no resolvable button actions are left out and not counted, so count
            // ends as the number of rows actually shown.
            if (actions.isEmpty()) continue;
            count++;
            View row = addRow(container, sceneCatalog.getDisplayName(node.mac), statusOf(node.mac) + " · 选择按键手势",
                    () -> showActionsFor(node, actions));
            int icon = DeviceRepository.resolveIconRes(sceneCatalog.getDeviceIcon(node.mac), node.kind, node.brand,
                    sceneCatalog.resolveBrand(node.mac), node.name);
            // A resource id of 0 means no icon was resolved, and the row keeps its default click
            // icon.
            if (icon != 0) {
                ImageView iconView = row.findViewById(R.id.fn_menu_icon);
                iconView.clearColorFilter();
                iconView.setImageResource(icon);
            }
        }
        if (count == 0) container.addView(ViewFactory.createBodyText(activity, "还没有可触发场景的设备，请先在“我的设备”添加按键或旋钮。"));
        addRow(container, "更换触发方式", "改用定时、车辆状态或开机触发", onDone);
    }

    private void showActionsFor(DeviceRepository.DeviceInfo node, List<String> actions) {
        LinearLayout c = ViewFactory.createColumn(activity);
        // The one-element array lets the row click handlers, created before the dialog exists,
        // reach the dialog that is stored in it after the rows are built.
        DialogWrapper[] dialogHandle = new DialogWrapper[1];
        for (String action : actions) {
            List<CardModel.GestureEntry> choices = store.gesturesFor(node.mac, action);
            // The blocker check and the row description use only the first entry, and they are
            // read while the rows are built, so every action here must have at least one entry.
            String blocker = store.checkError(choices.get(0));
            // A blocker message takes priority, then the need to pick a config set when there are
            // several entries; otherwise the row shows the current binding of the only entry.
            String desc = !blocker.isEmpty() ? blocker
                    : choices.size() > 1 ? "选择配置套" : describeBinding(choices.get(0));
            addRow(c, DeviceRepository.getActionLabel(action), desc,
                    () -> resolveBindingChoice(blocker, choices, dialogHandle, node.mac, action));
        }
        dialogHandle[0] = ui.createDialog("选择按键手势", sceneCatalog.getDisplayName(node.mac), c, null, "返回", null);
    }

    private void resolveBindingChoice(String blocker, List<CardModel.GestureEntry> choices,
                                      DialogWrapper[] dialogHandle, String mac, String action) {
        // A blocked gesture only shows a toast. A single entry goes straight to confirmation, and
        // several entries open the config picker, which is given the action dialog so that both
        // can be dismissed later.
        if (!blocker.isEmpty())
            Toast.makeText(activity, blocker + "，请在设备设置中调整保留手势", Toast.LENGTH_LONG).show();
        else if (choices.size() == 1) confirmBinding(choices.get(0), dialogHandle[0]);
        else showConfigPicker(mac, action, choices, dialogHandle[0]);
    }

    private String describeBinding(CardModel.GestureEntry gesture) {
        String value = store.currentValue(gesture);
        String state = value.isEmpty() ? "尚未绑定" :
                value.equals("automation:" + store.rule) ? "已绑定当前场景" : "当前：" + ui.describeScene(value);
        if (gesture.direct) state += " · 需切换为手势直达";
        if (gesture.menuShortcut) state += " · 保留菜单模式";
        return state;
    }

    /**
     * The dialogs passed in are dismissed after the binding is applied, and null entries are
     * skipped, since a handle may not be filled.
     */
    private void confirmBinding(CardModel.GestureEntry gesture, DialogWrapper... dialogs) {
        String value = store.currentValue(gesture);
        String targetValue = "automation:" + store.rule;
        Runnable apply = () -> { store.applyGesture(gesture, targetValue); for (DialogWrapper d : dialogs) if (d != null) d.dismiss(); reload(); };
        // A gesture already bound to this scene that needs no mode switch is applied again at once
        // with no prompt.
        if (value.equals(targetValue) && !gesture.direct) { apply.run(); return; }
        String message = !value.isEmpty() ? "当前绑定：" + ui.describeScene(value) + "\n保存后将替换这个手势的原绑定。" : "保存场景后生效。";
        if (gesture.direct) message += "\n这台设备将切换为手势直达，原来的菜单选择操作将不再接管按键。其他直达配置保留。";
        // Only an unbound gesture that needs no mode switch is bound without confirmation;
        // replacing another binding or switching to direct mode always asks first.
        if (!gesture.direct && value.isEmpty()) apply.run();
        else ui.showConfirm("确认设备绑定", gesture.format(sceneCatalog), message, "确认绑定", apply);
    }

    /**
     * Binding a gesture to the empty string clears it, which matches how describeBinding treats an
     * empty value as unbound.
     */
    private void unbind(CardModel.GestureEntry gesture) { store.applyGesture(gesture, ""); reload(); }

    private void confirmUnbind(CardModel.GestureEntry gesture) {
        ui.showConfirm("解除这个绑定？", gesture.format(sceneCatalog),
                "只解除此设备手势与当前场景的关联。场景和其他绑定保留。", "解除绑定", () -> unbind(gesture));
    }

    private void unbindAll() { store.applyAll(); reload(); }

    private void confirmDisableAll(List<CardModel.GestureEntry> selected, String title) {
        // With nothing bound, the clear-all row does nothing and shows no confirmation.
        if (selected.isEmpty()) return;
        ui.showConfirm(manualOnly ? "改为仅手动运行？" : "解除设备触发？", "解除当前场景的设备绑定",
                "只更改这条场景关联的手势，其他功能绑定保持原样。", title, this::unbindAll);
    }

    /**
     * The checks run in priority order: per-device disabled, global switch off, simulated device,
     * currently connected device, one fixed address that shows the service's own status, then a
     * signal seen recently. Only the first match is returned.
     */
    private String statusOf(String mac) {
        if (!sceneCatalog.isDeviceEnabled(mac)) return "已停止接收 · 可配置";
        if (!sceneCatalog.isEnabled()) return "外设总开关已关闭 · 可配置";
        if (SimulatedDevices.isSimulatedId(mac)) return "模拟设备";
        if (knobService != null) {
            if (mac.equals(knobService.getCurrentDeviceMac())) return "已连接";
            if ("02:45:56:43:43:01".equals(mac)) return knobService.getStatusText();
            KnobService.DeviceInfo seen = knobService.getDeviceMap().get(mac);
            // A signal counts as recent when it was first seen between 0 and 15 seconds ago; for
            // example, 3,000 ms ago qualifies, while a negative difference from a clock change
            // does not.
            if (seen != null && seen.firstSeen > 0 && System.currentTimeMillis() - seen.firstSeen >= 0
                    && System.currentTimeMillis() - seen.firstSeen < 15000) return "最近收到设备信号";
        }
        return "等待设备信号 · 可离线配置";
    }

    private void reload() {
        refresh();
        // The bindings are saved after every change, and the rebuilt list shows the new state
        // first.
        ui.saveBindings(store);
        // The scroll is posted so it runs after the rebuilt views are laid out.
        container.post(this::scrollToTop);
    }

    private void scrollToTop() {
        // Walks up the view parents and scrolls only the first ScrollView found.
        for (ViewParent p = container.getParent(); p != null; p = p.getParent())
            if (p instanceof ScrollView) { ((ScrollView) p).scrollTo(0, 0); return; }
    }

    private View addRow(LinearLayout parent, String title, String subtitle, Runnable action) {
        View row = ViewFactory.inflateMenuRow(activity, R.drawable.bg_tile_blue,
                R.drawable.ic_click, title, subtitle);
        // The first row added to a parent gets different layout params from the rows after it,
        // because the child count is checked before the row is added.
        parent.addView(row, ViewFactory.createItemParams(activity, parent.getChildCount() == 0));
        row.setOnClickListener(v -> action.run());
        return row;
    }

    private void showConfigPicker(String mac, String action, List<CardModel.GestureEntry> choices, DialogWrapper parent) {
        LinearLayout list = ViewFactory.createColumn(activity);
        DialogWrapper[] dialogHandle = new DialogWrapper[1];
        for (CardModel.GestureEntry choice : choices)
            addRow(list, choice.detail, describeBinding(choice), () -> bindWithConfig(choice, dialogHandle, parent));
        dialogHandle[0] = ui.createDialog("选择配置套", sceneCatalog.getDisplayName(mac) + " · " + DeviceRepository.getActionLabel(action) + "；只在所选配置套生效", list, null, "返回", null);
    }

    private void bindWithConfig(CardModel.GestureEntry gesture, DialogWrapper[] dialogHandle, DialogWrapper parent) {
        confirmBinding(gesture, dialogHandle[0], parent);
    }

    /**
     * Callbacks through which the picker borrows the host screen: building dialogs and
     * confirmations, saving bindings, describing a scene value and refreshing the screen when the
     * picker closes.
     */
    interface BindingUi { void refreshUi(); DialogWrapper createDialog(String title, String message, View content, String confirm, String neutral, MainActivity.Condition onConfirm); void showConfirm(String title, String device, String message, String action, Runnable onConfirm); void saveBindings(CardModel b); String describeScene(String automationValue); }
    interface BindingCallback { void accept(CardModel store); }
}
