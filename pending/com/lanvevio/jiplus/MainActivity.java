package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * The launcher activity and the hub that the pages, dialogs and pickers call. The home stage
 * (BridgeHandle) covers the content; each page named by showPage is shown over it or in it.
 */
public class MainActivity extends Activity {

    /** How a message is styled: its icon well and its accent. */
    enum MessageLevel { INFO, SUCCESS, WARNING, ERROR }

    /** A dialog's positive action: returns false to keep the dialog open. */
    interface Condition { boolean check(); }

    interface ActionCallback extends Condition {}

    interface OnConfirm extends ActionCallback {}

    interface ConfirmCallback extends ActionCallback {}

    interface DialogAction extends ActionCallback {}

    interface DialogCallback extends ActionCallback {}

    interface ConfirmAction extends ActionCallback {}

    interface Gate extends ActionCallback {}

    private BridgeHandle bridge;
    private String currentPage = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applyTheme(this);
        setContentView(R.layout.activity_main);
        initCore();
        HomeLayout.layoutHeader(this);
        bridge = new BridgeHandle(this);
        bridge.restoreState(savedInstanceState);
        showPage("home");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) bridge.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (!"home".equals(currentPage)) {
            showPage("home");
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows a page by name: home, functions, devices, settings, automation, plaza, theme. The
     * library pages (functions, devices) live in the home stage; the others hide it.
     */
    void showPage(String page) {
        currentPage = page == null ? "home" : page;
        switch (currentPage) {
            case "functions":
                bridge.openLibrary(false);
                return;
            case "devices":
                bridge.openLibrary(true);
                return;
            case "settings":
                bridge.hide();
                showPageView(R.id.page_settings);
                SettingsScreen.setup(this);
                bindSettingsActions();
                return;
            case "theme":
                bridge.hide();
                openThemePage(null);
                return;
            default:
                currentPage = "home";
                showPageView(0);
                bridge.showHome();
        }
    }

    /** Shows the page view with this id in the page host and hides its siblings; 0 hides all. */
    private void showPageView(int id) {
        ViewGroup host = findViewById(R.id.page_host);
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            child.setVisibility(child.getId() == id ? View.VISIBLE : View.GONE);
        }
    }

    String getCurrentPage() {
        return currentPage;
    }

    int dpToPx(int dp) {
        return ViewFactory.dpToPx(this, dp);
    }

    int getPixelSize(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    void showInfo(String title, String message) {
        showMessage(title, message, MessageLevel.INFO);
    }

    void showMessage(String title, String message, MessageLevel level) {
        AppDialogs.showConfirmDialog(this, title, null, message == null ? "" : message, "知道了", null,
                level == MessageLevel.ERROR, null);
    }

    void showDialogDefault(String title, String message, String okText, String cancelText,
                           boolean danger, Runnable onOk) {
        AppDialogs.showConfirmDialog(this, title, null, message, okText, cancelText, danger, onOk);
    }

    Dialog showAlertDialog(String title, String subject, String message, String okText,
                           String cancelText, boolean danger, int icon, Runnable onOk) {
        AppDialogs.showConfirmDialog(this, title, subject, message, okText, cancelText, danger, onOk);
        return null;
    }

    AlertDialog buildFormDialog(String title, String subtitle, View content, String okText,
                                String cancelText, Condition onOk) {
        return AppDialogs.showFormDialog(this, title, subtitle, content, okText, cancelText, onOk, null);
    }

    void showChoiceDialog(String title, String subtitle, String[] texts, String[] subtexts,
                          DialogInterface.OnClickListener listener) {
        AppDialogs.showChoiceDialog(this, title, subtitle, texts, subtexts, null, null,
                index -> listener.onClick(null, index));
    }

    // ---- core (issue 3) ----

    /** The device, stage and selector settings (prefs startx_store). */
    DeviceRepository settings;
    /** The function library: bindings and combos (prefs startx_funcs). */
    FunctionCatalog functionStore;
    /** The car's control catalogue that the library's car functions come from. */
    CarControl accountStore;
    /** The running knob service, once bound; null until then. */
    KnobService knobService;

    private final android.content.ServiceConnection knobConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
            knobService = ((KnobService.LocalBinder) service).getService();
            if (bridge != null) bridge.scheduleRefresh();
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            knobService = null;
        }
    };

    /** Loads the stores and starts and binds the knob service, before any page is built. */
    private void initCore() {
        settings = new DeviceRepository(this);
        functionStore = new FunctionCatalog(this);
        accountStore = new CarControl(this);
        Intent service = new Intent(this, KnobService.class);
        startService(service);
        bindService(service, knobConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (settings != null) unbindService(knobConnection);
        super.onDestroy();
    }

    /** The current car's id: rules, library state and the stage are kept per car. */
    String getDeviceKey() {
        return CarModels.getCurrent().id;
    }

    /** The knobs and buttons bound to this head unit, in their saved order. */
    java.util.List<DeviceRepository.DeviceInfo> getDeviceEntries() {
        return settings.loadProfiles();
    }

    String getDeviceLabel(String mac) {
        return settings.getDisplayName(mac);
    }

    String deviceTypeLabel(String mac, DeviceRepository.DeviceInfo device) {
        return DeviceRepository.getDeviceTypeName(device.kind, device.brand, device.name);
    }

    int getDeviceIcon(String mac) {
        DeviceRepository.DeviceInfo device = settings.findProfile(mac);
        return device == null ? R.drawable.ic_device
                : DeviceRepository.resolveDeviceIcon(device.kind, device.brand, "", device.name);
    }

    /** A device whose GATT link was confirmed is ready to take its bindings. */
    boolean isSupported(String mac) {
        return settings.isGattConfirmed(mac);
    }

    /** The home is one of the stage shells rather than the classic one. */
    boolean hasFeature() {
        return settings.isNotClassic();
    }

    /** The dock stage: the scheme grid with its dock. */
    boolean isFeatureEnabled() {
        return settings.isDockStage();
    }

    /** The showcase stage: the bound devices in front. */
    boolean hasDevice() {
        return settings.isShowcaseStage();
    }

    /** The functions of the library that apply to the current car. */
    java.util.List<FunctionCatalog.Binding> getRuleList() {
        return functionStore.visibleBindings();
    }

    String getItemName(FunctionCatalog.Binding item) {
        return VehicleLabels.functionLabel(item);
    }

    KnobService getService() {
        return knobService;
    }

    void showMessage(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Lists the library's functions for this car; the chosen one goes to callback. */
    void pickFunction(java.util.function.Consumer<FunctionCatalog.Binding> callback) {
        java.util.List<FunctionCatalog.Binding> items = getRuleList();
        if (items.isEmpty()) {
            showInfo("功能库为空", "请先到功能广场添加功能。");
            return;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = getItemName(items.get(i));
        AppDialogs.showChoiceDialog(this, "选择功能", null, names, null, null, null,
                index -> callback.accept(items.get(index)));
    }


    // ---- vehicle (issue 4) ----

    // ---- knob (issue 5) ----

    /** False once the activity is finishing or gone, so late callbacks leave it alone. */
    boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /** The name a device row shows: its saved display name. */
    String resolveName(String mac) {
        return settings.getDisplayName(mac);
    }

    /** The battery the knob service last read for the device, or -1 when none is known. */
    int indexOfDevice(String mac) {
        KnobService service = knobService;
        if (service == null) return -1;
        KnobService.DeviceInfo info = service.getDeviceMap().get(DeviceRepository.normalizeKey(mac));
        return info == null || info.battery < 0 ? -1 : info.battery;
    }

    /** Opens the menu preview for the device on the selector; false when it could not be shown. */
    boolean isKnownDevice(String mac) {
        KnobService service = knobService;
        return service != null && service.startAuto(mac);
    }

    /** A scheme was switched for the device: the knob service drops what it cached for it. */
    void applyKnobSetting(String deviceId) {
        KnobService service = knobService;
        if (service != null) service.onDeviceConfigChanged(deviceId);
    }

    /** Opens the device's operation settings, where the scheme in use can be changed. */
    void pushSettings(String deviceId, String schemeId, String selected) {
        TemporaryMenuDialog.showMenuSettings(this, settings, functionStore, deviceId, null,
                () -> applyKnobSetting(deviceId));
    }

    /** Runs a Mijia action while stillWanted holds; the callback gets the result or the error. */
    void sendWhenReady(String mijiaAction, java.util.function.BooleanSupplier stillWanted,
                       DeviceSession.Callback<String> callback) {
        DeviceSession.getInstance(this).controlAsync(mijiaAction, stillWanted, callback);
    }

    /** Picks a Mijia device action (logging in first when needed) as a binding. */
    void showPicker(java.util.function.Consumer<FunctionCatalog.Binding> onPicked) {
        MijiaDevicePicker.pickAction(this, functionStore, onPicked);
    }

    // ---- rules (issue 6) ----

    // ---- adb (issue 7) ----

    /** Opens the EVCC app's authorisation page; says so when it cannot be opened. */
    void checkEvcc() {
        if (EvccAuthOpener.openEvccSettings(this) != EvccAuthOpener.OpenResult.OPENED) {
            showMessage("EVCC 授权", "无法打开 EVCC 授权页，请手动进入 EVCC 开放 API 设置", MessageLevel.WARNING);
        }
    }

    // ---- audio (issue 8) ----

    /** Gets the audio file the user picked in the browser, once it is imported. */
    interface ImportCallback { void onResult(ActionNames.AudioEntry entry); }

    /** Gets the folder picked while the browser lists folders only. */
    interface FolderCallback { void onFolder(java.io.File folder); }

    /** Gets an audio function once it is saved and handed on. */
    interface ItemCallback { void onItem(FunctionCatalog.Binding entry); }

    private static final int REQUEST_AUDIO_PERMISSION = 8801;
    private static final int REQUEST_STORAGE_PERMISSION = 8802;

    /** The audio browse dialog on screen; loaders of a replaced one drop their rows. */
    AlertDialog activeDialog3;
    /** The function key the next browsed import belongs to; the import reads and clears it. */
    String lastInput = "";
    private ImportCallback pendingImport;
    private Runnable audioPermissionGranted;
    private PlaybackController audioPreview;
    private LogSink voicePreview;
    private CabinAudioPanel cabinAudio;

    /** Opens the audio browser at the shared storage root; the picked file goes to callback. */
    void setConfigCallback(ImportCallback callback) {
        pendingImport = callback;
        java.io.File root = android.os.Environment.getExternalStorageDirectory();
        browseDirectory(root, root, 0);
    }

    /** Opens the audio browser for an outside-audio function; the import then picks the route. */
    void browseOutsideAudio(String key) {
        pendingImport = null;
        lastInput = key == null ? "" : key;
        java.io.File root = android.os.Environment.getExternalStorageDirectory();
        browseDirectory(root, root, 0);
    }

    /** Shows one page (50 rows) of dir, which lies under root; the listing runs off the UI thread. */
    void browseDirectory(java.io.File root, java.io.File dir, int page) {
        if (activeDialog3 != null && activeDialog3.isShowing()) activeDialog3.dismiss();
        android.widget.LinearLayout rows = ViewFactory.createColumn(this);
        TextView status = ViewFactory.createSecondaryText(this, "正在读取…");
        rows.addView(status);
        java.io.File parent = dir.getParentFile();
        if (!dir.equals(root) && parent != null) addRowItem(rows, "返回上一级", () -> browseDirectory(root, parent, 0));
        AlertDialog dialog = buildFormDialog("选择音频", dir.getPath(), rows, null, "关闭", () -> true);
        activeDialog3 = dialog;
        if (dialog == null) return;
        new Thread(new MainActivity$BrowseLoader(this, root, dir, null, dialog, status, page, rows), "jiplus-audio-browse").start();
    }

    void addRowItem(android.widget.LinearLayout rows, String text, Runnable action) {
        TextView row = ViewFactory.createButton(this, text, false);
        row.setOnClickListener(v -> action.run());
        rows.addView(row, ViewFactory.createItemParams(this, false));
    }

    /** Without read access to shared storage, adds a hint and a button that asks for it. */
    void addStoragePermissionHint(android.widget.LinearLayout rows) {
        String permission = android.os.Build.VERSION.SDK_INT >= 33
                ? android.Manifest.permission.READ_MEDIA_AUDIO : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        rows.addView(ViewFactory.createSecondaryText(this, "吉+ 尚未获得读取共享存储的权限，车机目录可能显示为空。"));
        addRowItem(rows, "允许读取共享存储", () -> requestPermissions(new String[]{permission}, REQUEST_STORAGE_PERMISSION));
    }

    /** Copies the audio at uri into the app off the UI thread; the waiting callback gets it. */
    void importOutsideAudio(android.net.Uri uri, String key) {
        ImportCallback callback = pendingImport;
        pendingImport = null;
        new Thread(new MainActivity$ImportTask(this, uri, callback, key), "jiplus-audio-import").start();
    }

    /** After an outside-audio import: picks the outside route, then previews it for confirmation. */
    void chooseExternalPlayback(ActionNames.AudioEntry entry, String key) {
        java.util.List<AudioRouteManager.AudioRoute> routes = AudioRouteManager.buildRoutesWithSay(this);
        if (routes.isEmpty()) {
            disableAudioDevice(entry, AudioRouteManager.getUnsupportedNote());
            return;
        }
        String name = key == null || key.isEmpty() ? "车外：" + entry.displayName : key;
        if (routes.size() == 1) {
            confirmOutsideRoute(entry, name, routes.get(0));
            return;
        }
        String[] labels = new String[routes.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = AudioRouteManager.describeOutput(routes.get(i));
        showChoiceDialog("选择车外播放方式", entry.displayName, labels, null,
                (dialog, which) -> confirmOutsideRoute(entry, name, routes.get(which)));
    }

    /** Plays 3.5 s at 20% on the route and asks where it was heard. */
    private void confirmOutsideRoute(ActionNames.AudioEntry entry, String name, AudioRouteManager.AudioRoute route) {
        CarConfirmListener listener = new CarConfirmListener(this, route, entry, name);
        listener.onWaiting();
        if (audioPreview == null) audioPreview = new PlaybackController(this, null);
        audioPreview.previewOutside(entry.id, route, new PlaybackController.TalkListener() {
            @Override public void onReady() {}
            @Override public void onDone() {
                showChoiceDialog("确认车外出声", AudioRouteManager.describeOutput(route),
                        new String[]{"只在车外听到", "没有声音 / 车内也响"}, null,
                        (dialog, which) -> {
                            if (which == 0) listener.onConfirmed();
                            else listener.onFailed("未确认车外出声，已停用这段音频");
                        });
            }
            @Override public void onError(String message) { listener.onFailed(message); }
        });
    }

    /** Last step of an outside-audio import: name and volume, then the play function is saved. */
    void showSoundSourceDialog(ActionNames.AudioEntry entry, String name, AudioRouteManager.AudioRoute route) {
        android.widget.LinearLayout content = ViewFactory.createColumn(this);
        android.widget.EditText title = ViewFactory.createTextField(this, "功能名称");
        title.setText(name);
        content.addView(title);
        content.addView(ViewFactory.createSecondaryText(this, "播放音量（10%～100%）"));
        android.widget.SeekBar volume = new android.widget.SeekBar(this);
        volume.setMax(100);
        volume.setProgress(entry.volumePercent);
        content.addView(volume);
        boolean[] saved = {false};
        AlertDialog dialog = buildFormDialog("车外播放音频", AudioRouteManager.describeRoute(route), content, "保存功能", "取消",
                () -> saved[0] = saveOutsideAudio(entry, title.getText().toString().trim(), volume.getProgress(), route));
        // Closing without saving drops the imported copy, which no function owns yet.
        if (dialog != null) dialog.setOnDismissListener(ignored -> { if (!saved[0]) new ActionNames(this).removeById(entry.id); });
    }

    private boolean saveOutsideAudio(ActionNames.AudioEntry entry, String name, int volume, AudioRouteManager.AudioRoute route) {
        if (name.isEmpty() || !AudioRouteManager.isRouteAvailable(this, route)) {
            android.widget.Toast.makeText(this, name.isEmpty() ? "请填写功能名称" : "车型或版本已变化，请重新选择", android.widget.Toast.LENGTH_LONG).show();
            return false;
        }
        FunctionCatalog catalog = new FunctionCatalog(this);
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(catalog.newFunctionId(), name, ActionNames.ACTION_PLAY, 0, 0, "LOCAL");
        catalog.add(binding);
        new ActionNames(this).updateItem(binding.id, entry.id, volume);
        AudioRouteManager.saveSelectedRoute(this, route);
        finishPresetSwap(binding, null);
        return true;
    }

    /** The route was not confirmed: says why and drops the imported copy. */
    void disableAudioDevice(ActionNames.AudioEntry entry, String reason) {
        new ActionNames(this).removeById(entry.id);
        showMessage("车外音频未启用", reason, MessageLevel.WARNING);
    }

    /** Asks for the microphone; onGranted runs once it is granted. */
    void requestAudioPermission(Runnable onGranted) {
        audioPermissionGranted = onGranted;
        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            Runnable next = audioPermissionGranted;
            audioPermissionGranted = null;
            if (granted && next != null) next.run();
            else if (!granted) android.widget.Toast.makeText(this, "未允许麦克风，无法使用实时喊话", android.widget.Toast.LENGTH_LONG).show();
        }
        onScanPermissionsResult(requestCode, grantResults);
    }

    /** Hands a saved function on and refreshes the function tiles. */
    void finishPresetSwap(FunctionCatalog.Binding entry, ItemCallback sink) {
        if (sink != null) sink.onItem(entry);
        if (bridge != null) bridge.scheduleRefresh();
    }

    /** The voice-announcement cards and the audio card of the settings page. */
    void bindAudioSettings() {
        onSettingsCard(R.id.btn_voice_announce, () -> {
            DeviceRepository repository = new DeviceRepository(this);
            repository.setVoiceAnnounce(!repository.isVoiceAnnounce());
            android.widget.Toast.makeText(this, repository.isVoiceAnnounce() ? "语音播报已开启" : "语音播报已关闭",
                    android.widget.Toast.LENGTH_SHORT).show();
        });
        onSettingsCard(R.id.btn_voice_channel, () -> {
            // Same keys and labels as DeviceRepository's voice channel.
            String[] usages = {"media", "navigation", "assistant", "notification", "alarm", "voice_call", "accessibility"};
            String[] labels = {"媒体", "导航（常走头枕）", "语音助手", "通知", "闹钟", "通话", "无障碍"};
            showChoiceDialog("播报通道", "当前：" + new DeviceRepository(this).getVoiceAudioUsageLabel(), labels, null,
                    (dialog, which) -> new DeviceRepository(this).setVoiceAudioUsage(usages[which]));
        });
        onSettingsCard(R.id.btn_voice_preview, () -> {
            if (voicePreview == null) voicePreview = new LogSink(this);
            android.widget.Toast.makeText(this, voicePreview.trialSpeak(), android.widget.Toast.LENGTH_SHORT).show();
        });
        onSettingsCard(R.id.settings_audio, this::showAudioCenter);
    }

    /** Cabin audio, outside audio, live talk, the lock-sound site and stop-all in one list. */
    void showAudioCenter() {
        if (cabinAudio == null) cabinAudio = new CabinAudioPanel(this, knobService, new FunctionCatalog(this), null);
        showChoiceDialog("音频与车外喊话", AudioRouteManager.describeCurrentRoute(this),
                new String[]{"车内播放音频", "车外播放音频", "车外实时喊话", "车机提示音网站", "立即停止所有音频"}, null,
                (dialog, which) -> {
                    if (which == 0) setConfigCallback(picked -> cabinAudio.addCabinAudio(picked));
                    else if (which == 1) browseOutsideAudio("");
                    else if (which == 2) cabinAudio.onOutsideTalkClicked(null);
                    else if (which == 3) new SoundBrowser(this, sound -> showMessage("提示音已下载", sound.name, MessageLevel.SUCCESS))
                            .show2(CarlockUrls.siteUrl());
                    else cabinAudio.stopAllAudio();
                });
    }

    void showChoiceDialogWithIcons(String title, String subtitle, String[] texts, String[] subtexts, int[] icons,
                                   DialogInterface.OnClickListener listener) {
        AppDialogs.showChoiceDialog(this, title, subtitle, texts, subtexts, icons, null,
                index -> listener.onClick(null, index));
    }


    // ---- eva (issue 9) ----

    static final int REQUEST_SCAN_PERMISSION = 4209;
    private Runnable scanPermissionGranted;

    /** A function was added or edited from a panel: the function tiles are rebuilt. */
    void clearSession() {
        if (bridge != null) bridge.scheduleRefresh();
    }

    /** Asks for the Bluetooth scan/connect and location permissions; onGranted runs once all are held. */
    void requestScanPermissions(Runnable onGranted) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        String[] wanted = android.os.Build.VERSION.SDK_INT >= 31
                ? new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            onGranted.run();
            return;
        }
        scanPermissionGranted = onGranted;
        requestPermissions(missing.toArray(new String[0]), REQUEST_SCAN_PERMISSION);
    }

    /** The answer to requestScanPermissions (called from onRequestPermissionsResult). */
    void onScanPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SCAN_PERMISSION) return;
        Runnable next = scanPermissionGranted;
        scanPermissionGranted = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (granted && next != null) next.run();
        else if (!granted) android.widget.Toast.makeText(this, "未允许蓝牙和定位，无法搜索 EVA", android.widget.Toast.LENGTH_LONG).show();
    }

    static final int REQUEST_PICK_GIF = 4210;
    private java.util.function.Consumer<android.net.Uri> gifPicked;

    /** Opens the system picker for one GIF; onPicked gets its Uri (nothing when cancelled). */
    void pickGif(java.util.function.Consumer<android.net.Uri> onPicked) {
        gifPicked = onPicked;
        startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("image/gif"), REQUEST_PICK_GIF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_GIF) return;
        java.util.function.Consumer<android.net.Uri> next = gifPicked;
        gifPicked = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null && next != null) next.accept(data.getData());
    }

    // ---- themes and settings (issue 10) ----

    /**
     * The interface scale this activity was created with. onResume recreates the activity when the
     * stored or previewed scale differs (ScaleDialogController.handleResume).
     */
    float density = 1f;
    private ScaleDialogController scaleDialog;
    private CarProfile themePage;
    private final java.util.Map<String, Runnable> scheduledTasks = new java.util.HashMap<>();

    @Override
    protected void attachBaseContext(android.content.Context base) {
        density = InterfaceScale.getScale(base);
        android.content.res.Configuration config = InterfaceScale.getScaledConfiguration(base);
        if (config != null) applyOverrideConfiguration(config);
        super.attachBaseContext(base);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scaleDialog == null) scaleDialog = new ScaleDialogController(this);
        if (scaleDialog.handleResume()) return;
        if (themePage != null && "theme".equals(currentPage)) themePage.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themePage != null) themePage.pause();
    }

    /** Binds the header actions again, after a kept interface scale. */
    void bindHeaderActions() {
        HomeLayout.layoutHeader(this);
    }

    /** Sizes a shown dialog again after its content changed. */
    void relayoutDialog(AlertDialog dialog) {
        DialogUtils.relayout(dialog);
    }

    /** Runs a named task once the window is idle; a task scheduled again under its name replaces the waiting one. */
    void scheduleTask(String name, Runnable task) {
        View decor = getWindow().getDecorView();
        Runnable waiting = scheduledTasks.remove(name);
        if (waiting != null) decor.removeCallbacks(waiting);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (scheduledTasks.get(name) == this) scheduledTasks.remove(name);
                if (!isFinishing() && !isDestroyed()) task.run();
            }
        };
        scheduledTasks.put(name, run);
        decor.post(run);
    }

    /** The stored level (0..4) of a stage fit setting such as "stage_fit_size"; 2 is the middle. */
    int getDeviceStatus(String key) {
        try {
            return Integer.parseInt(DeviceRepository.getPreference(this, key, "2"));
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /** Opens the theme page for this device (from the overlay menu's theme row). */
    void setSelectedDevice(String deviceId) {
        bridge.hide();
        openThemePage(deviceId);
    }

    /** Builds the theme store (CarProfile) for a device, or the current one when null. */
    void openThemePage(String deviceId) {
        ViewGroup host = findViewById(R.id.page_host);
        android.widget.ScrollView page = host.findViewById(R.id.page_theme);
        if (page == null) {
            page = new android.widget.ScrollView(this);
            page.setId(R.id.page_theme);
            page.addView(ViewFactory.createColumn(this));
            host.addView(page, new ViewGroup.LayoutParams(-1, -1));
        }
        if (themePage != null) themePage.destroy();
        currentPage = "theme";
        showPageView(R.id.page_theme);
        themePage = CarProfile.create(this, settings, knobService, (android.widget.LinearLayout) page.getChildAt(0), deviceId);
    }

    /** Wires the settings cards to the pages and dialogs they name. */
    private void bindSettingsActions() {
        bindAudioSettings();
        onSettingsCard(R.id.settings_overlay, () -> ThemeApplier.showPositionMenu(this, settings, knobService));
        onSettingsCard(R.id.settings_media_volume, () -> new MediaVolumeChecker(this).buildContent());
        onSettingsCard(R.id.settings_ui_scale, () -> {
            if (scaleDialog == null) scaleDialog = new ScaleDialogController(this);
            scaleDialog.showScaleDialog();
        });
        onSettingsCard(R.id.settings_eva_size, () -> EvaSizeSettings.showSizeDialog(this, bridge::scheduleRefresh));
        onSettingsCard(R.id.settings_license, () -> ActivationActivity.launch(this));
        onSettingsCard(R.id.settings_evcc_website, () -> HelpDialogs.showEvccSite(this));
        onSettingsCard(R.id.settings_help, () -> HelpDialogs.showHelp(this, false));
        onSettingsCard(R.id.settings_release_history, () -> ChangelogDialog.createChangelogDialog(this));
    }

    private void onSettingsCard(int id, Runnable action) {
        View card = findViewById(id);
        if (card != null) card.setOnClickListener(v -> action.run());
    }

    // ---- cloud (issue 11) ----

    // ---- devices (issue 12) ----

    /** Uploads the service's log (the relay diagnosis just ended); progress comes back as broadcasts. */
    void upload() {
        KnobService service = knobService;
        if (service == null) showMessage("监听服务暂未就绪，请稍后重试。");
        else service.uploadLog("吉联诊断");
    }

    /** Rebuilds the stage so device cards show the lamps' names and connection states again. */
    void refreshDeviceSummary() {
        if (bridge != null && isAlive()) bridge.refresh();
    }

    /**
     * Adds one Sidande light action to the function library for the current car; the user then
     * binds it to a device and gesture there. An action already in the library is not added twice.
     */
    void applyEffect(String code) {
        showMessage(addLightFunctions(new String[]{code}) > 0
                ? "已添加到功能中心：" + AccountStore.actionLabel(code)
                : "功能中心已有：" + AccountStore.actionLabel(code));
    }

    /** Adds the common knob adjustments of the lamp (brightness, temperature, colour, saturation, effect). */
    void showKnobBinding() {
        int added = addLightFunctions(new String[]{"SIDANDE_BRIGHTNESS", "SIDANDE_TEMPERATURE",
                "SIDANDE_COLOR", "SIDANDE_SATURATION", "SIDANDE_EFFECT"});
        showInfo("旋钮灯光调节", added > 0 ? "已添加 " + added + " 项灯光调节，请在设备的旋钮菜单中选用。"
                : "灯光调节已在功能中心中。");
    }

    /** Adds a direct action for every enabled light effect. */
    void addAllEffects() {
        String[] codes = new String[EffectCatalog.NAMES.length];
        for (int i = 0; i < codes.length; i++) codes[i] = EffectSettings.effectSetCommand(EffectCatalog.idAt(i));
        int added = addLightFunctions(codes);
        showInfo("光效", added > 0 ? "已添加 " + added + " 种光效到功能中心。" : "可用光效已全部在功能中心中。");
    }

    /** Asks for a name and keeps the light state command (SIDANDE_SET:...) as a preset function. */
    void showSavePresetDialog(String stateCommand) {
        android.widget.EditText name = new android.widget.EditText(this);
        name.setSingleLine(true);
        name.setText(EffectSettings.describeCommand(stateCommand));
        ViewFactory.showDialog(this, "保存灯光预设", null, name, "保存", "取消", () -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) return false;
            FunctionCatalog.Binding entry = AccountStore.buildRule(functionStore.newFunctionId(), stateCommand);
            entry.title = title;
            if (!functionStore.appendBinding(entry)) {
                showMessage("预设保存失败");
                return false;
            }
            showMessage("已保存灯光预设：" + title);
            return true;
        });
    }

    /** Lists the saved light presets; the chosen one is sent to the connected lamps. */
    void showPresetPicker() {
        java.util.List<FunctionCatalog.Binding> presets = AccountStore.filterRules(functionStore);
        if (presets.isEmpty()) {
            showInfo("灯光预设", "还没有保存的灯光预设。");
            return;
        }
        String[] names = new String[presets.size()];
        for (int i = 0; i < names.length; i++) names[i] = presets.get(i).title;
        ViewFactory.showChoiceDialog(this, "使用灯光预设", "选中后发送给已连接的灯", names, (d, which) -> {
            KnobService service = knobService;
            if (service == null) showMessage("请先在我的设备中开启外设");
            else service.runAction(presets.get(which).action, 0);
        });
    }

    /** Appends the light actions the library lacks for the current car; returns how many were added. */
    private int addLightFunctions(String[] codes) {
        java.util.Set<String> present = new java.util.HashSet<>();
        for (FunctionCatalog.Binding b : functionStore.visibleBindings()) present.add(b.action);
        java.util.List<FunctionCatalog.Binding> created = new java.util.ArrayList<>();
        for (String code : codes) {
            if (present.add(code)) created.add(AccountStore.buildRule(functionStore.newFunctionId(), code));
        }
        if (created.isEmpty()) return 0;
        if (!functionStore.appendBindings(created)) return 0;
        return created.size();
    }
}
