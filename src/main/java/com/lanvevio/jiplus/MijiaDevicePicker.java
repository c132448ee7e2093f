package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 米家登录入口：没有米家会话时显示扫码登录二维码，手机米家确认后保存登录，再继续原来的操作。
 * 也给设备类型配上图标。
 */
final class MijiaDevicePicker {
    private MijiaDevicePicker() { }

    /** Device category (MeshDeviceModel.TYPE_*) to its drawable. */
    static int iconForType(String category) {
        if (MeshDeviceModel.TYPE_LIGHT.equals(category)) return R.drawable.ic_light;
        if (MeshDeviceModel.TYPE_SWITCH.equals(category)) return R.drawable.ic_power;
        if (MeshDeviceModel.TYPE_CLIMATE.equals(category)) return R.drawable.ic_temperature;
        if (MeshDeviceModel.TYPE_CURTAIN.equals(category)) return R.drawable.ic_window;
        return R.drawable.ic_device;
    }

    /**
     * Picks a device of the Mijia account and one of its actions, and hands the action on as a
     * binding. Logs in first when needed; a failed load shows the reason and picks nothing.
     */
    static void pickAction(MainActivity activity, FunctionCatalog catalog,
                           java.util.function.Consumer<FunctionCatalog.Binding> onPicked) {
        pickDevice(activity, catalog, (session, device) -> pickDeviceAction(activity, catalog, session, device, onPicked));
    }

    /**
     * Picks a device of the Mijia account and one of its readable states, for rule triggers and
     * conditions. Logs in first when needed; a failed load shows the reason and picks nothing.
     */
    static void openForPick(MainActivity activity, FunctionCatalog catalog,
                            java.util.function.Consumer<AutomationStore.PropertyRef> onPicked) {
        pickDevice(activity, catalog, (session, device) -> session.listCapabilitiesAsync(device, (states, error) -> {
            if (!activity.isAlive()) return;
            if (states == null || states.isEmpty()) {
                activity.showMessage(device.name, error == null ? "这台设备没有可读取的状态" : error,
                        MainActivity.MessageLevel.WARNING);
                return;
            }
            String[] labels = new String[states.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = states.get(i).displayName;
            activity.showChoiceDialog(device.name, "选择要判断的状态", labels, null,
                    (d, which) -> onPicked.accept(states.get(which)));
        }));
    }

    /** Logs in when needed, then lets the user choose one device of the Mijia account. */
    private static void pickDevice(MainActivity activity, FunctionCatalog catalog,
                                   java.util.function.BiConsumer<DeviceSession, MeshDeviceModel.DeviceInfo> onDevice) {
        openForRun(activity, catalog, () -> {
            DeviceSession session = DeviceSession.getInstance(activity);
            session.loadDevicesAsync((devices, error) -> {
                if (!activity.isAlive()) return;
                if (devices == null || devices.isEmpty()) {
                    activity.showMessage("米家设备", error == null ? "米家账号下没有可用设备" : error,
                            MainActivity.MessageLevel.WARNING);
                    return;
                }
                String[] names = new String[devices.size()];
                String[] rooms = new String[devices.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = devices.get(i).name;
                    rooms[i] = devices.get(i).getCategoryLabel();
                }
                activity.showChoiceDialog("选择米家设备", null, names, rooms,
                        (d, which) -> onDevice.accept(session, devices.get(which)));
            });
        });
    }

    private static void pickDeviceAction(MainActivity activity, FunctionCatalog catalog, DeviceSession session,
                                         MeshDeviceModel.DeviceInfo device,
                                         java.util.function.Consumer<FunctionCatalog.Binding> onPicked) {
        session.listPropertiesAsync(device, (items, error) -> {
            if (!activity.isAlive()) return;
            if (items == null || items.isEmpty()) {
                activity.showMessage(device.name, error == null ? "这台设备没有可执行的操作" : error,
                        MainActivity.MessageLevel.WARNING);
                return;
            }
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).label;
            activity.showChoiceDialog(device.name, "选择要执行的操作", labels, null, (d, which) -> {
                String owner;
                try {
                    owner = session.getUserId();
                } catch (Exception e) {
                    owner = "";
                }
                onPicked.accept(DeviceSession.buildActionEntry(catalog, device, items.get(which), owner, "mijia"));
            });
        });
    }

    /**
     * Runs onReady at once when a Mijia login exists. Otherwise shows the QR login; once the
     * phone confirms it, the login is stored and onReady runs. A login that fails or expires
     * leaves the dialog open with the reason, and onReady does not run.
     */
    static void openForRun(MainActivity activity, FunctionCatalog catalog, Runnable onReady) {
        DeviceSession session = DeviceSession.getInstance(activity);
        if (session.hasSession()) {
            if (onReady != null) onReady.run();
            return;
        }
        LinearLayout content = ViewFactory.createColumn(activity);
        TextView status = ViewFactory.createBodyText(activity, "正在获取米家登录二维码…");
        ImageView qr = new ImageView(activity);
        int size = ViewFactory.dpToPx(activity, 220);
        content.addView(status);
        content.addView(qr, new LinearLayout.LayoutParams(size, size));
        content.addView(ViewFactory.createSecondaryText(activity, "用手机米家扫描二维码并确认登录。"));
        AlertDialog dialog = ViewFactory.showDialog(activity, "扫码登录米家", null, content, null, "关闭", null);
        if (dialog == null) return;
        session.runOnApi(() -> {
            JSONObject login = MijiaApi.fetchLoginUrl();
            byte[] image = MijiaApi.downloadQrImage(login.getString("qr"));
            return new Object[]{login, BitmapFactory.decodeByteArray(image, 0, image.length)};
        }, (result, error) -> {
            if (!dialog.isShowing()) return;
            if (result == null) {
                status.setText(error == null ? "米家二维码获取失败，请重试" : error);
                return;
            }
            JSONObject login = (JSONObject) result[0];
            qr.setImageBitmap((Bitmap) result[1]);
            status.setText("等待手机米家确认…");
            long timeoutMs = MijiaApi.getTimeoutSeconds(login) * 1000L;
            Runnable stop = session.completeQrLoginAsync(login.optString("lp"), timeoutMs, (ok, loginError) -> {
                if (!dialog.isShowing()) return;
                if (ok == null || !ok) {
                    status.setText(loginError == null ? "米家登录未完成，请刷新二维码" : loginError);
                    return;
                }
                dialog.dismiss();
                if (onReady != null) onReady.run();
            });
            // Closing the dialog ends its poll, so a second login is not queued behind it.
            dialog.setOnDismissListener(closed -> stop.run());
        });
    }
}
