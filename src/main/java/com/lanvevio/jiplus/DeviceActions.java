/*
 * Shows the bound light devices as cards and lets the user rename, reconnect or unpair each one.
 * populateDeviceList inflates one card per sorted address, tags it with tagFor, swaps its photo
 * for SidandeLightArt, and then calls bindCardState, which reads the address back from that tag.
 * Both the card's config button and openDeviceConfig lead to showConfigDialog. Reconnect and
 * removal go through the service's AccountStore when the service has one; otherwise removal falls
 * back to the static AccountStore.unbindDevice.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DeviceActions {
    /**
     * Marks a card as a light-device card; tagFor adds this prefix, and bindCardState and
     * isLightTag depend on it.
     */
    private static final String TAG_PREFIX = "sidande190:";

    /**
     * Copies the stored addresses into a new list before sorting, so cards appear in ascending
     * string order without reordering the store's own collection.
     */
    static List<String> getBoundDevices(MainActivity activity) {
        List<String> devices = new ArrayList<>(AccountStore.getBoundAddresses(activity));
        Collections.sort(devices);
        return devices;
    }

    static void populateDeviceList(MainActivity activity, KnobService service,
                                   LinearLayout deviceList) {
        // Cards are appended to deviceList; nothing here removes earlier children.
        for (String address : getBoundDevices(activity)) {
            LinearLayout card = (LinearLayout) activity.getLayoutInflater()
                    .inflate(R.layout.item_bound_device, deviceList, false);
            // The tag must be set before bindCardState below runs, because that method strips
            // TAG_PREFIX from the tag to get the address.
            card.setTag(tagFor(address));

            View photo = card.findViewById(R.id.device_card_photo);
            // The inflated photo view is replaced in place: the art view takes the same parent
            // index and the same LayoutParams, widened to 150 dp, so it keeps its position in the
            // card.
            ViewGroup photoParent = (ViewGroup) photo.getParent();
            int photoIndex = photoParent.indexOfChild(photo);
            ViewGroup.LayoutParams photoParams = photo.getLayoutParams();
            photoParams.width = ViewFactory.dpToPx(activity, 150);
            photoParent.removeView(photo);
            photoParent.addView(new SidandeLightArt(activity), photoIndex, photoParams);
            card.findViewById(R.id.device_card_battery).setVisibility(View.GONE);

            LinearLayout gestures = card.findViewById(R.id.device_card_gestures);
            gestures.addView(ViewFactory.createSecondaryText(activity,
                    "斯丹德流光 190 · " + address));
            View configButton = ViewFactory.createButton(activity, "设备配置  ›", false);
            gestures.addView(configButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 56)));
            configButton.setOnClickListener(v -> openDeviceConfig(activity, service, address));
            TextView configure = card.findViewById(R.id.device_card_configure);
            configure.setText("灯光控制");
            configure.setOnClickListener(v ->
                    new LightControlDialog(activity, service).startNoticeFlow());

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = ViewFactory.dpToPx(activity, 12);
            deviceList.addView(card, cardParams);
            bindCardState(activity, service, card);
        }
    }

    static void openDeviceConfig(MainActivity activity, KnobService service, String address) {
        showConfigDialog(activity, service, address, () -> {});
    }

    /**
     * Builds the config form and shows it. onChanged runs after a save or after a confirmed
     * removal; openDeviceConfig passes a no-op.
     */
    static void showConfigDialog(MainActivity activity, KnobService service, String address,
                                 Runnable onChanged) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(ViewFactory.createSecondaryText(activity,
                "型号：斯丹德流光 190\n设备地址：" + address));
        form.addView(ViewFactory.createSecondaryText(activity, "设备名称"));
        EditText nameEdit = new EditText(activity);
        nameEdit.setSingleLine(true);
        nameEdit.setText(AccountStore.loadDeviceName(activity, address));
        nameEdit.setTextColor(activity.getResources().getColor(R.color.text));
        // Limits the typed name to 32 characters.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        form.addView(nameEdit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 64)));

        View reconnectButton = ViewFactory.createButton(activity, "重新连接", false);
        form.addView(reconnectButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 64)));

        View removeButton = ViewFactory.createButton(activity, "移除设备", false);
        form.addView(removeButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 64)));
        form.addView(ViewFactory.createSecondaryText(activity,
                "需更换灯具时，先移除设备，再从“添加设备 → 斯丹德流光 190”重新配对。"));

        AlertDialog configDialog = ViewFactory.showDialog(activity, "斯丹德流光 190 配置", null, form,
                "保存", "取消", () -> {
                    // Saving writes the name, then refreshes the activity's device summary before
                    // notifying the caller.
                    AccountStore.renameDevice(activity, address, nameEdit.getText().toString());
                    activity.refreshDeviceSummary();
                    onChanged.run();
                    return true;
                });

        // The button listeners are attached after showDialog returns, so the removal callback can
        // capture configDialog and dismiss it.
        reconnectButton.setOnClickListener(v -> {
            // A null service, or a service without state, means the peripheral listener is not
            // running, so only a hint is shown. Otherwise the reconnect is started and the state's
            // summary text is shown.
            AccountStore state = service == null ? null : service.getServiceState();
            String message;
            if (state == null) {
                message = "请先在我的设备中开启外设";
            } else {
                state.reconnectDevice(address);
                message = state.describeSummary();
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });

        removeButton.setOnClickListener(v ->
                ViewFactory.showConfirmDialog(activity, "移除灯具", AccountStore.loadDeviceName(activity, address),
                        "只取消这盏灯的配对，保留已有灯光功能和自动执行，其他设备不受影响。",
                        "确认移除", true, () -> {
                    // With live state, removal goes through that state. Without it, the address is
                    // unbound through the static store call. configDialog is null-checked before
                    // it is dismissed.
                    AccountStore state = service == null ? null : service.getServiceState();
                    if (state != null) {
                        state.removeDevice(address);
                    } else {
                        AccountStore.unbindDevice(activity, address);
                    }
                    if (configDialog != null) {
                        configDialog.dismiss();
                    }
                    activity.refreshDeviceSummary();
                    onChanged.run();
                }));
    }

    static boolean isLightTag(String tag) {
        return tag != null && tag.startsWith(TAG_PREFIX);
    }

    /**
     * Expects a card whose tag is a String made by tagFor; the address is whatever follows
     * TAG_PREFIX. The status has three texts: connected, not connected with no service state
     * (listener not started), and plain not connected. Only the connected case uses R.color.ok.
     */
    static void bindCardState(MainActivity activity, KnobService service, View card) {
        String address = ((String) card.getTag()).substring(TAG_PREFIX.length());
        ((TextView) card.findViewById(R.id.device_card_name))
                .setText(AccountStore.loadDeviceName(activity, address));
        AccountStore state = service == null ? null : service.getServiceState();
        boolean connected = state != null && state.isConnected(address);
        TextView status = card.findViewById(R.id.device_card_status);
        status.setText("●  " + (connected ? "已连接"
                : state == null ? "未连接 · 外设监听未启动" : "未连接"));
        status.setTextColor(activity.getResources().getColor(
                connected ? R.color.ok : R.color.text_hint));
    }

    static String tagFor(String address) {
        return TAG_PREFIX + address;
    }
}
