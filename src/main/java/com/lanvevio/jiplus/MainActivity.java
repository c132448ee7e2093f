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
        SettingsScreen.restoreState(this, savedInstanceState);
        showPage("home");
        showDisclaimerOnce();
        if (savedInstanceState == null) OwnerAccessActivity.launchIfNeeded(this);
        openTarget(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTarget(intent);
    }

    /** The page a gate page hands on: the owner page's recovery targets, or onboarding's last choice. */
    private void openTarget(Intent intent) {
        String target = intent.getStringExtra(OwnerAccessActivity.EXTRA_OWNER_RESTRICTED_TARGET);
        if (target == null) target = intent.getStringExtra("onboardingTarget");
        if (OwnerAccessActivity.TARGET_BACKUP.equals(target)) showBackupMenu();
        else if (OwnerAccessActivity.TARGET_UPDATE.equals(target)) withUpdater(service -> service.checkUpdate(true));
        else if (OwnerAccessActivity.TARGET_DIAGNOSTICS.equals(target)) exportDiagnostics();
        else if ("device".equals(target)) addDevice();
        else if ("library".equals(target)) showPage("functions");
        else if ("functions".equals(target)) showPage("plaza");
        else if (OwnerAccessActivity.TARGET_SETTINGS.equals(target)) showPage("settings");
        else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Once: a recreate hands the same intent back.
            intent.setAction(null);
            new PlazaActions().shareImporter().importFromUri(intent.getData());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) bridge.saveState(outState);
        SettingsScreen.saveState(this, outState);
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
            case "plaza":
                showListPanel();
                return;
            case "automation":
                showAutomationPage();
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

    private ActionStore automationPage;

    /** The automation list and editor, built once in the page host and refreshed on each visit. */
    private void showAutomationPage() {
        ViewGroup host = findViewById(R.id.page_host);
        // A plain frame: the editor lays its drag-to-delete target over the page in it.
        android.widget.FrameLayout page = host.findViewById(R.id.page_automation);
        if (page == null) {
            page = new android.widget.FrameLayout(this);
            page.setId(R.id.page_automation);
            page.addView(ViewFactory.createColumn(this));
            host.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (automationPage == null || !automationPage.isBoundTo(knobService)) {
            automationPage = new ActionStore(this, knobService, functionStore);
        }
        bridge.hide();
        showPageView(R.id.page_automation);
        automationPage.showIn((android.widget.LinearLayout) page.getChildAt(0));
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

    /** The full-page dialog (dialog_full_page) that ViewFactory.showAlert and the page-mode dialogs use. */
    AlertDialog showFormDialog(String title, String subtitle, View content, String okText,
                               String cancelText, Condition onOk) {
        View root = ThemeColors.getThemedInflater(this).inflate(R.layout.dialog_full_page, null);
        ((TextView) root.findViewById(R.id.full_page_title)).setText(title);
        ((TextView) root.findViewById(R.id.full_page_subtitle)).setText(subtitle);
        if (content != null && content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        if (content != null) ((ViewGroup) root.findViewById(R.id.full_page_body)).addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.StartXFullPage).setView(root).create();
        TextView ok = root.findViewById(R.id.full_page_ok);
        TextView cancel = root.findViewById(R.id.full_page_cancel);
        if (cancelText != null) cancel.setText(cancelText);
        cancel.setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.full_page_back).setOnClickListener(v -> dialog.dismiss());
        if (okText == null) ok.setVisibility(View.GONE); else ok.setText(okText);
        ok.setOnClickListener(v -> DialogUtils.runWithGuard(dialog, () -> onOk == null || onOk.check()));
        dialog.show();
        return dialog;
    }

    void showChoiceDialog(String title, String subtitle, String[] texts, String[] subtexts,
                          DialogInterface.OnClickListener listener) {
        AppDialogs.showChoiceDialog(this, title, subtitle, texts, subtexts, null, null,
                index -> listener.onClick(null, index));
    }

    // ---- core ----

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
            // A host that binds no local binder (a stand-in) leaves the service unbound.
            if (!(service instanceof KnobService.LocalBinder)) return;
            knobService = ((KnobService.LocalBinder) service).getService();
            if (bridge != null) bridge.scheduleRefresh();
            updateNavStatus(null);
            if (updateStep != null) withUpdater(updateStep);
            updateStep = null;
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            knobService = null;
        }
    };

    /** Gets a picked key, such as the icon that the icon grid hands back. */
    interface MessageCallback { void onMessage(String key); }

    /** The reading countdown of the disclaimer; its button is enabled when it ends. */
    android.os.CountDownTimer disclaimerTimer;

    /**
     * Shows the use disclaimer once, on the first start: its button stays disabled during a short
     * reading countdown, and the acceptance is kept in the app's preferences.
     */
    private void showDisclaimerOnce() {
        android.content.SharedPreferences prefs = getSharedPreferences("startx_store", MODE_PRIVATE);
        if (prefs.getBoolean("disclaimer_accepted", false)) return;
        android.widget.LinearLayout body = new android.widget.LinearLayout(this);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = dpToPx(28);
        body.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setText("吉+ 通过车机开放的接口调节车辆功能。请在安全的情况下操作，行车中以路况为先；"
                + "车辆功能以原车为准，因使用本应用造成的后果由使用者自行承担。");
        message.setTextColor(getResources().getColor(R.color.text));
        body.addView(message);
        TextView note = new TextView(this);
        note.setText("继续即表示你已阅读并同意以上说明。");
        note.setTextColor(getResources().getColor(R.color.text_secondary));
        note.setPadding(0, dpToPx(16), 0, dpToPx(16));
        body.addView(note);
        TextView button = new TextView(this);
        button.setEnabled(false);
        button.setMinHeight(getPixelSize(R.dimen.car_btn_height));
        body.addView(button);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(body).setCancelable(false).create();
        button.setOnClickListener(v -> {
            prefs.edit().putBoolean("disclaimer_accepted", true).apply();
            dialog.dismiss();
        });
        dialog.setOnShowListener(new ReadDialogShow(this, dialog, button, note));
        dialog.show();
    }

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
        if (logReceiver != null) unregisterReceiver(logReceiver);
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

    /** Runs a function once now through the knob service's run-now path; the service keeps the licence check. */
    void runPreset(FunctionCatalog.Binding item) {
        KnobService service = knobService;
        if (service == null || item == null) {
            showMessage("未执行：" + (item == null ? "" : getItemName(item)) + "（需完成授权并连接车辆）");
        } else {
            service.runAction("fn:" + item.id, 1);
        }
    }

    /** A function card's detail: what can be done with it. */
    void openFunction(FunctionCatalog.Binding item) {
        if (item != null && item.propertyId != 0) showVehicleControlForm(item);
        else showFunctionMenu(item);
    }

    void showFunctionMenu(FunctionCatalog.Binding item) {
        if (item == null) return;
        String[] actions = AudioFunctions.CABIN_PLAY_KEY.equals(item.action)
                ? new String[]{"立即执行", "设置分类", "删除功能", "绑定到设备", "车内音频设置"}
                : new String[]{"立即执行", "设置分类", "删除功能", "绑定到设备"};
        if (AdbCommands.isLocalAdbCommand(item.action)) actions = new String[]{"立即执行", "设置分类", "删除功能", "绑定到设备", "编辑"};
        if (ReadyChecker.isEvaAction(item.action)) actions = new String[]{"立即执行", "设置分类", "删除功能", "绑定到设备", "编辑"};
        // Entries named by the code's own texts: an ADB card's 提示与播报 and 执行结果, a live talk's
        // 喊话设置, and the friend share.
        java.util.List<String> menu = new java.util.ArrayList<>(java.util.Arrays.asList(actions));
        if (AdbCommands.isLocalAdbCommand(item.action)) java.util.Collections.addAll(menu, "提示与播报", "执行结果");
        if (AudioFunctions.isOutsideTalkAction(item.action)) menu.add("喊话设置");
        if (ShareChecker.isShareable(item)) menu.add("分享给车友");
        AppDialogs.showChoiceDialog(this, getItemName(item), item.title, menu.toArray(new String[0]), null, null, null, index -> {
            String chosen = menu.get(index);
            if ("提示与播报".equals(chosen)) {
                VehicleSearchHelper.showCardSettings(this, item);
            } else if ("执行结果".equals(chosen)) {
                AdbDialogs.showExecutionResult(this, item);
            } else if ("喊话设置".equals(chosen)) {
                cabinAudio().onOutsideTalkClicked(item);
            } else if ("分享给车友".equals(chosen)) {
                new PlazaActions().shareImporter().shareFunction(item);
            } else if (index == 0) {
                runPreset(item);
            } else if (index == 4 && AdbCommands.isLocalAdbCommand(item.action)) {
                AdbDialogs.showCommandCardEditor(this, functionStore, item);
            } else if (index == 4 && ReadyChecker.isEvaAction(item.action)) {
                EvaPanel.showEditFunctionDialog(this, functionStore, item);
            } else if (index == 4) {
                cabinAudio().showCabinAudioOptions(item);
            } else if (index == 1) {
                ActionDialogs.showCategoryPicker(this, functionStore, CategoryResolver.displayName(item, settings), category -> {
                    settings.setMenuCategory(item.id, category);
                    bridge.refresh();
                });
            } else if (index == 3) {
                new BindClickListener(this, item, getItemName(item), item.title).onClick(null);
            } else {
                showDialogDefault("删除功能", "删除“" + getItemName(item) + "”？绑定它的设备操作将失效。", "删除", "取消", true, () -> {
                    functionStore.removeBinding(item.id);
                    new ActionNames(this).removeByFunctionId(item.id);
                    bridge.refresh();
                });
            }
        });
    }

    /**
     * "点 ⋮ 管理 · 长按卡片排序": a long press moves the card up or down one place in the listed
     * functions (KeySchemeManager's 选择移动方向), taking its listed neighbour's place.
     */
    void bindItemLongPress(View card, FunctionCatalog.Binding item) {
        card.setOnLongClickListener(v -> {
            AppDialogs.showChoiceDialog(this, getItemName(item), "选择移动方向", new String[]{"上移", "下移"}, null, null, null, index -> {
                java.util.List<FunctionCatalog.Binding> items = getRuleList();
                int to = functionStore.visibleIndexOf(item.id) + (index == 0 ? -1 : 1);
                if (to >= 0 && to < items.size() && functionStore.moveBindingTo(item.id, functionStore.indexOf(items.get(to).id))) bridge.refresh();
            });
            return true;
        });
    }

    /** A long press on a category chip lists the category's functions to run one. */
    void bindLongPress(TextView chip, String category) {
        chip.setOnLongClickListener(v -> {
            pickFunction(item -> runPreset(item));
            return true;
        });
    }

    /** Adds functions to the library: the plaza lists what this car supports; an ADB command card is written here; 点选车控 picks the car's own controls. */
    void addFunction() {
        showChoiceDialog("添加功能", null, new String[]{"从功能广场添加", "新增 ADB 指令卡片", "点选车控", "Say 后台喊话"}, null, (d, which) -> {
            if (which == 0) showPage("plaza");
            else if (which == 2) showActionPicker();
            else if (which == 3) {
                // Say's background talk start/stop functions (ActionStore: "Say 后台喊话请在功能中心添加开始／停止").
                cabinAudio().openMicSettings();
                clearSession();
            } else AdbDialogs.showCommandCardEditor(this, functionStore, null);
        });
    }

    /** Adds a device by its kind: a BLE knob or button, a Mijia button, the Ulanzi dial, a lamp or the factory knob. */
    void addDevice() {
        String[] kinds = {"蓝牙旋钮 / 按键", "米家按钮", "优篮子 D100H 旋钮", "斯丹德流光 190", "银河 E5 / 星耀 8 原厂万能旋钮"};
        AppDialogs.showChoiceDialog(this, "添加设备", "选择设备类型", kinds, null, null, null, index -> {
            Runnable done = () -> { if (bridge != null) bridge.refresh(); };
            if (index == 0) {
                pickBleCandidate(done);
            } else if (index == 1) {
                // 米家按钮: from the Mijia account, or by hand with the device's MAC and BindKey.
                showChoiceDialog("米家按钮", null, new String[]{"从米家账号添加", "手动配置"}, null, (d, which) -> {
                    if (which == 0) new KnobPairDialog(this, functionStore, settings, knobService, null, done, mac -> { done.run(); openDevice(mac); }).show();
                    else addMiDeviceByHand(done);
                });
            } else if (index == 2) {
                ConfirmDialog.showChooser(this, knobService, done);
            } else if (index == 4) {
                if (knobService != null) knobService.setFactoryKnobEnabled(true);
                done.run();
            } else {
                new LightControlDialog(this, knobService).startNoticeFlow();
            }
        });
    }

    /** A Mi button by hand: its model (with the model's note), then its MAC and BindKey, saved as the service saves a paired one. */
    private void addMiDeviceByHand(Runnable done) {
        String[] ids = java.util.Arrays.copyOfRange(DeviceModels.MODEL_IDS, 1, DeviceModels.MODEL_IDS.length);
        String[] names = new String[ids.length], notes = new String[ids.length];
        for (int i = 0; i < ids.length; i++) { names[i] = DeviceModels.getModelName(ids[i]); notes[i] = DeviceModels.getModelNotes(ids[i]); }
        showChoiceDialog("手动配置", "选择按键类型", names, notes, (d, which) -> {
            android.widget.LinearLayout content = ViewFactory.createColumn(this);
            android.widget.EditText mac = ViewFactory.createTextField(this, "MAC");
            android.widget.EditText key = ViewFactory.createTextField(this, "BindKey");
            content.addView(mac);
            content.addView(key);
            buildFormDialog(names[which], notes[which], content, "保存", "取消", () -> {
                try {
                    knobService.saveMiDevice(mac.getText().toString().trim(), ids[which], key.getText().toString().trim(), false);
                } catch (RuntimeException e) {
                    showMessage("请核对本设备的 MAC 和 BindKey");
                    return false;
                }
                done.run();
                return true;
            });
        });
    }

    /** The BLE knobs and buttons the service saw in the last minute and has not bound; the chosen one is registered. */
    private void pickBleCandidate(Runnable done) {
        KnobService service = knobService;
        if (service == null) return;
        java.util.List<KnobService.DeviceInfo> seen = new java.util.ArrayList<>(service.getVisibleDevices().values());
        service.requestPairingRescan();
        if (seen.isEmpty()) {
            showInfo("正在搜索设备", "请按一下旋钮或按键，再点“添加设备”。");
            return;
        }
        String[] names = new String[seen.size()];
        for (int i = 0; i < names.length; i++) names[i] = seen.get(i).name + " · " + seen.get(i).address;
        AppDialogs.showChoiceDialog(this, "添加蓝牙设备", "选择刚按过的设备", names, null, null, null, which -> {
            service.registerDevice(seen.get(which).address);
            done.run();
        });
    }

    /** Rescans the bound devices and rebuilds the stage. */
    void refreshDevices() {
        if (knobService != null) knobService.refreshDevices();
        if (bridge != null) bridge.refresh();
    }

    /** Stops whatever the app is playing (the service's stop-audio action). */
    void stopMedia() {
        startService(new Intent(this, KnobService.class).setAction(KnobService.STOP_AUDIO_ACTION));
    }

    /** Switches a rule on or off from its home row: a manual rule is paused, others disabled. */
    void runRule(String ruleId, boolean on) {
        try {
            AutomationStore store = new AutomationStore(this);
            AutomationStore.Rule rule = store.findRule(ruleId);
            if (rule == null) return;
            if ("manual".equals(rule.type)) rule.devicePaused = !on;
            else rule.enabled = on;
            store.saveRule(rule);
            if (knobService != null) knobService.applyRules();
        } catch (org.json.JSONException e) {
            showMessage("保存失败", e.getMessage(), MessageLevel.ERROR);
        }
    }

    /**
     * A recommended scheme from the stage: chosen for one bound device, a knob scheme through the
     * rotary presets and a key scheme through the key scheme manager.
     */
    void showPresetPicker(boolean knobScheme, String schemeId) {
        java.util.List<DeviceRepository.DeviceInfo> devices = getDeviceEntries();
        if (devices.isEmpty()) {
            showInfo("还没有设备", "请先添加旋钮或按键，再应用推荐方案。");
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = getDeviceLabel(devices.get(i).mac);
        AppDialogs.showChoiceDialog(this, "应用到设备", null, names, null, null, null, index -> {
            String mac = devices.get(index).mac;
            Runnable done = () -> bridge.refresh();
            if (knobScheme) RotaryPresetPicker.openRotaryDialog(this, settings, functionStore, accountStore, mac, done);
            else KeySchemeManager.open(this, settings, functionStore, accountStore, mac, schemeId, done);
        });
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


    // ---- hub ----

    /** The combo (DeviceRepository.FlowRule trigger) that showSceneEditor edits. */
    String activeCode = "";

    /**
     * Lists the gesture combos that run inside a function (entry), or on a device (key, when entry
     * is null); a picked combo opens in the scene editor, the last row goes on to more. For a
     * function key is its name and text the line under it; for a device text is the title.
     */
    void showRuleChooser(FunctionCatalog.Binding entry, String key, String text, Runnable more) {
        java.util.List<DeviceRepository.FlowRule> rules = new java.util.ArrayList<>();
        for (DeviceRepository.FlowRule rule : settings.loadScenes()) {
            if (!rule.repeat && (entry != null ? entry.id.equals(rule.note) : DeviceRepository.normalizeKey(key).equals(rule.value))) rules.add(rule);
        }
        String[] labels = new String[rules.size() + 1];
        String[] details = new String[labels.length];
        for (int i = 0; i < rules.size(); i++) {
            labels[i] = rules.get(i).label;
            details[i] = (rules.get(i).enabled ? "已启用 · " : "未启用 · ") + DeviceRepository.getActionLabel(rules.get(i).target);
        }
        labels[rules.size()] = entry != null ? "绑定到设备操作" : "按键动作";
        showChoiceDialog(entry != null ? key : text, entry != null ? text : "组合动作", labels, details, (dialog, which) -> {
            if (which == rules.size()) {
                more.run();
                return;
            }
            activeCode = rules.get(which).trigger;
            showSceneEditor(false, false, this::rebuildFunctionList);
        });
    }

    /** Binds a function to a device: the device is picked, then its operation settings open with the function. */
    void showFunctionSettings(FunctionCatalog.Binding entry, String title) {
        java.util.List<DeviceRepository.DeviceInfo> devices = getDeviceEntries();
        if (devices.isEmpty()) {
            showInfo("还没有设备", "请先添加旋钮或按键，再绑定功能。");
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = getDeviceLabel(devices.get(i).mac);
        showChoiceDialog(title, "选择要绑定的设备", names, null, (dialog, which) -> {
            String mac = devices.get(which).mac;
            TemporaryMenuDialog.showMenuSettings(this, settings, functionStore, mac, entry, () -> {
                applyKnobSetting(mac);
                rebuildFunctionList();
            });
        });
    }

    /** A device card's page: the knob's navigation mode, the device's combos and button actions. */
    void openDevice(String mac) {
        if (SimulatedDevices.isEmulator() && SimulatedDevices.findDevice(mac) != null) {
            // A simulated device on the emulator: its test dialog, with its management.
            GestureTestDialogs.showDeviceTestDialog(this, settings, knobService, mac, () -> showButtonActions(mac),
                    () -> RecommendDialogs.showRecommendDialog(this, accountStore, functionStore, settings, mac, bridge::refresh),
                    () -> {
                        knobService.setDeviceFlag(mac, !settings.isDeviceEnabled(mac));
                        bridge.refresh();
                    },
                    () -> {
                        knobService.removeDevice(mac);
                        bridge.refresh();
                    });
            return;
        }
        android.widget.LinearLayout rows = ViewFactory.createColumn(this);
        DeviceRepository.DeviceInfo device = settings.findProfile(mac);
        if (device != null && "knob".equals(device.kind)) {
            TextView nav = ViewFactory.createButton(this, settings.getKnobNav(mac).describeMode(), false);
            nav.setOnClickListener(new NavTileClick(this, mac, nav));
            rows.addView(nav, ViewFactory.createItemParams(this, true));
            TextView dwell = ViewFactory.createButton(this, DwellLockSettings.dwellSummary(settings, mac), false);
            dwell.setOnClickListener(v -> DwellLockSettings.showDwellLockSettings(this, settings, mac, () -> dwell.setText(DwellLockSettings.dwellSummary(settings, mac))));
            rows.addView(dwell, ViewFactory.createItemParams(this, false));
            // 连接增强: the knob's GATT link, stored per device and applied as the service does.
            android.widget.Switch gatt = ViewFactory.createCardSwitch(this, "连接增强", settings.isGattEnhanced(mac));
            gatt.setOnCheckedChangeListener((v, on) -> {
                settings.setGattEnhance(mac, on);
                if (knobService != null) knobService.applyGattMode(mac);
            });
            rows.addView(gatt, ViewFactory.createItemParams(this, false));
        }
        if (TriggerSettingsDialog.isLongPressTrigger(settings, mac)) {
            TextView trigger = ViewFactory.createButton(this, TriggerSettingsDialog.triggerDescription(settings, mac), false);
            trigger.setOnClickListener(v -> TriggerSettingsDialog.showTriggerDialog(this, settings, mac,
                    () -> trigger.setText(TriggerSettingsDialog.triggerDescription(settings, mac))));
            rows.addView(trigger, ViewFactory.createItemParams(this, false));
        }
        TextView rules = ViewFactory.createButton(this, "组合动作与按键动作", false);
        rules.setOnClickListener(new RuleButtonClick(this, mac, getDeviceLabel(mac)));
        rows.addView(rules, ViewFactory.createItemParams(this, false));
        TextView recommend = ViewFactory.createButton(this, "添加推荐功能", false);
        recommend.setOnClickListener(v -> RecommendDialogs.showRecommendDialog(this, accountStore, functionStore, settings, mac, bridge::refresh));
        rows.addView(recommend, ViewFactory.createItemParams(this, false));
        buildFormDialog(getDeviceLabel(mac), device == null ? mac : deviceTypeLabel(mac, device), rows, null, "关闭", () -> true);
    }

    /** The device's own button actions: its operation settings. */
    void showButtonActions(String key) {
        pushSettings(key, null, null);
    }

    /** Asks whether a function suits buttons, knobs or both; the chosen input modes go to onPicked. */
    void showBindingTypeDialog(String title, String mode, java.util.function.Consumer<String> onPicked) {
        BindingOptionsPanel options = new BindingOptionsPanel(this, mode);
        buildFormDialog(title, "选择适用方式", options.container, "保存", "取消", () -> {
            if (!options.updateHint()) return false;
            onPicked.accept(options.currentSelection());
            return true;
        });
    }

    /** Picks an audio function for a step or gesture: one from the library, or a new cabin audio or outside talk. */
    void showAudioOptions(ItemCallback sink) {
        java.util.List<FunctionCatalog.Binding> audio = new java.util.ArrayList<>();
        for (FunctionCatalog.Binding item : getRuleList()) if (AudioFunctions.isAudioAction(item.action)) audio.add(item);
        String[] labels = new String[audio.size() + 2];
        for (int i = 0; i < audio.size(); i++) labels[i] = getItemName(audio.get(i));
        labels[audio.size()] = "新建车内播放音频";
        labels[audio.size() + 1] = "新建车外实时喊话";
        CabinAudioPanel panel = new CabinAudioPanel(this, knobService, functionStore, sink);
        showChoiceDialog("选择音频功能", AudioRouteManager.describeCurrentRoute(this), labels, null, (dialog, which) -> {
            if (which < audio.size()) sink.onItem(audio.get(which));
            else if (which == audio.size()) setConfigCallback(panel::addCabinAudio);
            else panel.onOutsideTalkClicked(null);
        });
    }

    /** The standalone ADB setup: its state, the connection to this head unit's ADB port, and the wake guard's switch. */
    void showAdbSetup() {
        boolean guard = AdbPrefs.isEnabled(this);
        showChoiceDialog("独立 ADB 配置", AdbPrefs.describeStatus(this)
                        + "\n\n连接本机 127.0.0.1 的 ADB 端口后，本机原生状态和指令卡片即可使用。",
                new String[]{"连接本机 ADB", guard ? "关闭休眠唤醒增强" : "开启休眠唤醒增强"}, null, (d, which) -> {
                    if (which == 0) {
                        AdbDialogs.showAdbConnectDialog(this, getDeviceKey());
                        return;
                    }
                    try {
                        AdbPrefs.setEnabled(this, !guard);
                    } catch (Exception e) {
                        showMessage("休眠唤醒增强", e.getMessage(), MessageLevel.ERROR);
                        return;
                    }
                    // The guard checks again now: it connects once on, and closes its session once off.
                    if (knobService != null && knobService.commandExecutor != null) knobService.commandExecutor.startCarPolling();
                    showAdbSetup();
                });
    }

    /** The press gestures of a button device that can run a combo (rotations cannot). */
    String[] listOptions(String mac) {
        java.util.List<String> gestures = new java.util.ArrayList<>();
        for (String action : ButtonActions.resolveActions(settings, mac, new PeripheralProtocolStore(this).getPreset(mac))) {
            if (!action.equals("left") && !action.equals("right") && !action.endsWith("_rotate")) gestures.add(action);
        }
        return gestures.toArray(new String[0]);
    }

    /**
     * Edits the combo named by activeCode: on or off, its cooldown and its steps. fromGesture shows
     * the device gesture it runs on; a new combo that is not saved is removed again. onClose runs
     * once the editor closes.
     */
    void showSceneEditor(boolean fromGesture, boolean isNew, Runnable onClose) {
        DeviceRepository.FlowRule rule = settings.findScene(activeCode);
        if (rule == null) {
            showMessage("组合已不存在");
            onClose.run();
            return;
        }
        java.util.List<DeviceRepository.ActionDelay> steps = new java.util.ArrayList<>(settings.getFlowActions(rule.trigger));
        android.widget.LinearLayout content = ViewFactory.createColumn(this);
        android.widget.Switch enabled = ViewFactory.createCardSwitch(this, "启用这个组合", rule.enabled);
        content.addView(enabled, ViewFactory.createItemParams(this, true));
        TextView cooldown = ViewFactory.createButton(this, rule.durationMs == 0 ? "无冷却" : rule.durationMs / 1000 + " 秒冷却", false);
        cooldown.setOnClickListener(new CooldownClick(this, rule, cooldown));
        content.addView(cooldown, ViewFactory.createItemParams(this, false));
        TextView summary = ViewFactory.createSecondaryText(this, stepsText(steps));
        content.addView(summary);
        addRowItem(content, "＋ 添加功能步骤", () -> pickFunction(item -> {
            steps.add(new DeviceRepository.ActionDelay("fn:" + item.id));
            summary.setText(stepsText(steps));
        }));
        addRowItem(content, "删除最后一步", () -> {
            if (!steps.isEmpty()) steps.remove(steps.size() - 1);
            summary.setText(stepsText(steps));
        });
        // The wait runs before the last step (SceneRunner.runSteps); the step's own constructor clamps it.
        addRowItem(content, "最后一步前等待", () -> {
            if (steps.isEmpty()) return;
            DeviceRepository.ActionDelay last = steps.get(steps.size() - 1);
            askSoundText("等待秒数", DelayValues.formatSeconds(last.delayMs), text -> {
                try {
                    steps.set(steps.size() - 1, new DeviceRepository.ActionDelay(last.action, Math.round(Double.parseDouble(text.trim()) * 1000)));
                } catch (NumberFormatException ignored) { }
                summary.setText(stepsText(steps));
            });
        });
        boolean[] saved = {false};
        AlertDialog dialog = buildFormDialog(rule.label, fromGesture ? SceneCardBuilder.describeBindings(settings, rule.trigger) : null,
                content, "保存", "取消", () -> {
                    if (steps.isEmpty()) {
                        showMessage("请至少添加一个步骤");
                        return false;
                    }
                    settings.saveFlowActions(rule.trigger, steps);
                    settings.setSceneCooldown(rule.trigger, rule.durationMs);
                    settings.setSceneEnabled(rule.trigger, enabled.isChecked());
                    applyKnobSetting(rule.value);
                    return saved[0] = true;
                });
        if (dialog == null) return;
        dialog.setOnDismissListener(d -> {
            if (isNew && !saved[0]) settings.deleteScene(rule.trigger);
            onClose.run();
        });
    }

    /** The steps of a combo being edited, as the scene cards word them. */
    private String stepsText(java.util.List<DeviceRepository.ActionDelay> steps) {
        if (steps.isEmpty()) return "尚无步骤";
        StringBuilder text = new StringBuilder(steps.size() + " 步：");
        for (int i = 0; i < steps.size(); i++) {
            DeviceRepository.ActionDelay step = steps.get(i);
            text.append(i == 0 ? "" : " → ").append(SceneCardBuilder.stepLabel(settings, functionStore, step))
                    .append(SceneCardBuilder.waitText(step));
        }
        return text.toString();
    }

    /** The scene cards of the 功能中心 page: configure opens the scene editor, 试运行 runs it in the knob service, a gesture is bound over the devices. */
    SceneCardBuilder.SceneCardListener sceneCardListener() {
        return new SceneCardBuilder.SceneCardListener() {
            @Override public void onConfigure(DeviceRepository.FlowRule record) {
                activeCode = record.trigger;
                showSceneEditor(false, false, MainActivity.this::refreshAll);
            }
            @Override public void onNameChosen(String sceneId) {
                KnobService service = knobService;
                if (service != null) service.trialRunScene(sceneId);
            }
            @Override public void onBindGesture(DeviceRepository.FlowRule record) {
                java.util.List<DeviceRepository.DeviceInfo> devices = getDeviceEntries();
                if (devices.isEmpty()) {
                    showInfo("还没有设备", "请先添加旋钮或按键，再绑定场景。");
                    return;
                }
                String[] names = new String[devices.size()];
                for (int i = 0; i < names.length; i++) names[i] = getDeviceLabel(devices.get(i).mac);
                showChoiceDialog(record.label, "选择要绑定的设备", names, null, new GestureChoiceListener(MainActivity.this, devices, record));
            }
            @Override public void onChanged() {
                refreshAll();
            }
        };
    }

    // ---- vehicle ----

    // ---- knob ----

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

    /**
     * Opens the device's operation settings, where the scheme in use can be changed; with a saved
     * key scheme's id and selected plan (本套快捷) it runs the function its switch gesture displaced.
     */
    void pushSettings(String deviceId, String schemeId, String selected) {
        if (schemeId != null) {
            if (knobService != null) knobService.scheduleStatusUpdate(deviceId, schemeId, selected);
            return;
        }
        TemporaryMenuDialog.showMenuSettings(this, settings, functionStore, deviceId, null,
                () -> applyKnobSetting(deviceId));
    }

    /**
     * Runs a Mijia action through the service's licence check (KnobService.runWhen: licence, EVCC,
     * same car) while stillWanted holds; the callback gets the result or the error.
     */
    void sendWhenReady(String mijiaAction, java.util.function.BooleanSupplier stillWanted,
                       DeviceSession.Callback<String> callback) {
        KnobService service = knobService;
        if (service == null) {
            callback.onResult(null, "吉+后台尚未就绪");
            return;
        }
        service.runWhen(mijiaAction, stillWanted, callback);
    }

    /** Picks a Mijia device action (logging in first when needed) as a binding. */
    /** The Mijia device picker; the chosen action joins the function centre, then goes to the listener (with none, the plaza's scan, it is announced). */
    void showPicker(java.util.function.Consumer<FunctionCatalog.Binding> onPicked) {
        MijiaDevicePicker.pickAction(this, functionStore, onPicked != null ? entry -> { functionStore.add(entry); onPicked.accept(entry); } : this::addMijiaAction);
    }

    void addMijiaAction(FunctionCatalog.Binding entry) {
        functionStore.add(entry);
        finishPresetSwap(entry, null);
        showMessage("已加入功能中心：" + entry.title);
    }

    // ---- rules ----

    // ---- adb ----

    /** Opens the EVCC app's authorisation page; says so when it cannot be opened. */
    void checkEvcc() {
        if (EvccAuthOpener.openEvccSettings(this) != EvccAuthOpener.OpenResult.OPENED) {
            showMessage("EVCC 授权", "无法打开 EVCC 授权页，请手动进入 EVCC 开放 API 设置", MessageLevel.WARNING);
        }
    }

    // ---- audio ----

    /** Gets the audio file the user picked in the browser, once it is imported. */
    interface ImportCallback { void onResult(ActionNames.AudioEntry entry); }

    /** Gets the folder picked while the browser lists folders only. */
    interface FolderCallback { void onFolder(java.io.File folder); }

    /** Gets an audio function once it is saved and handed on. */
    interface ItemCallback { void onItem(FunctionCatalog.Binding entry); }

    private static final int REQUEST_AUDIO_PERMISSION = 8801;
    private static final int REQUEST_STORAGE_PERMISSION = 8802;

    /** The audio browse dialog on screen; loaders of a replaced one drop their rows. */
    AlertDialog browseDialog;
    /** The function key the next browsed import belongs to; the import reads and clears it. */
    String lastInput = "";
    private ImportCallback pendingImport;
    private Runnable audioPermissionGranted;
    private LogSink voicePreview;
    private CabinAudioPanel cabinAudio;

    /** The cabin audio panel, made on first use. */
    private CabinAudioPanel cabinAudio() {
        if (cabinAudio == null) cabinAudio = new CabinAudioPanel(this, knobService, new FunctionCatalog(this), null);
        return cabinAudio;
    }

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
        if (browseDialog != null && browseDialog.isShowing()) browseDialog.dismiss();
        android.widget.LinearLayout rows = ViewFactory.createColumn(this);
        TextView status = ViewFactory.createSecondaryText(this, "正在读取…");
        rows.addView(status);
        java.io.File parent = dir.getParentFile();
        if (!dir.equals(root) && parent != null) addRowItem(rows, "返回上一级", () -> browseDirectory(root, parent, 0));
        AlertDialog dialog = buildFormDialog("选择音频", dir.getPath(), rows, null, "关闭", () -> true);
        browseDialog = dialog;
        if (dialog == null) return;
        new Thread(new BrowseLoader(this, root, dir, null, dialog, status, page, rows), "jiplus-audio-browse").start();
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
        new Thread(new ImportTask(this, uri, callback, key), "jiplus-audio-import").start();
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

    /** Plays 3.5 s at 20% on the route through the service (requestEvccUpdate -> playClip) and asks where it was heard. */
    private void confirmOutsideRoute(ActionNames.AudioEntry entry, String name, AudioRouteManager.AudioRoute route) {
        CarConfirmListener listener = new CarConfirmListener(this, route, entry, name);
        listener.onWaiting();
        KnobService service = knobService;
        if (service == null) {
            listener.onFailed("后台服务尚未就绪");
            return;
        }
        service.requestEvccUpdate(entry.id, route, new OutsideAudioController.PlaybackCallback() {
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
        AudioFunctions.ChannelSetting setting = new AudioFunctions.ChannelSetting();
        setting.routeKey = route.key();
        AudioFunctions.saveSettings(this, binding.id, setting);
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
        if (requestCode == RelayDiagnosticsPage.PERMISSION_REQUEST_CODE && relayPage != null) relayPage.onPermissionResult();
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
        CabinAudioPanel audio = cabinAudio();
        showChoiceDialog("音频与车外喊话", AudioRouteManager.describeCurrentRoute(this),
                new String[]{"车内播放音频", "车外播放音频", "车外实时喊话", "车机提示音网站", "立即停止所有音频", "我的音效", "驾驶模式"}, null,
                (dialog, which) -> {
                    if (which == 0) setConfigCallback(picked -> audio.addCabinAudio(picked));
                    else if (which == 1) browseOutsideAudio("");
                    else if (which == 2) audio.onOutsideTalkClicked(null);
                    else if (which == 3) new SoundBrowser(this, sound -> showMessage("提示音已下载", sound.name, MessageLevel.SUCCESS))
                            .show2(CarlockUrls.siteUrl());
                    else if (which == 4) audio.stopAllAudio();
                    else if (which == 5) showMySounds("");
                    else showDriveSounds();
                });
    }

    /** 我的音效: the sound centre's sounds (DriveSoundChecker.search by name); a tap opens the sound's menu. */
    void showMySounds(String keyword) {
        DriveSoundChecker sounds = new DriveSoundChecker(this);
        java.util.List<DriveSoundChecker.SoundItem> items = sounds.search(keyword, 0, 0);
        String[] texts = new String[items.size() + 1];
        String[] subtexts = new String[texts.length];
        texts[0] = "搜索";
        subtexts[0] = keyword;
        for (int i = 0; i < items.size(); i++) {
            texts[i + 1] = items.get(i).name + (items.get(i).favorite ? " · 已收藏" : "");
            subtexts[i + 1] = items.get(i).duration + " ms";
        }
        showChoiceDialog("我的音效", items.size() + " / 200", texts, subtexts, (d, which) -> {
            if (which == 0) askSoundText("搜索", keyword, this::showMySounds);
            else showSoundMenu(sounds, items.get(which - 1));
        });
    }

    /** One sound: rename, (un)favourite, use it for a drive mode of a drive-mode function (saveSoundChoice), or remove it. */
    private void showSoundMenu(DriveSoundChecker sounds, DriveSoundChecker.SoundItem item) {
        showChoiceDialog(item.name, "", new String[]{"重命名", item.favorite ? "取消收藏" : "收藏", "驾驶模式", "删除"}, null, (d, which) -> {
            if (which == 0) askSoundText("重命名", item.name, name -> {
                sounds.renameItem(item.id, name);
                showMySounds("");
            });
            else if (which == 1) {
                sounds.setFavorite(item.id, !item.favorite);
                showMySounds("");
            } else if (which == 3) {
                sounds.removeItem(item);
                showMySounds("");
            } else {
                java.util.List<FunctionCatalog.Binding> drives = new java.util.ArrayList<>();
                for (FunctionCatalog.Binding b : functionStore.allBindings()) if (DriveSoundChecker.isDriveMode(b)) drives.add(b);
                String[] names = new String[drives.size()];
                for (int i = 0; i < names.length; i++) names[i] = getItemName(drives.get(i));
                showChoiceDialog("驾驶模式", item.name, names, null, (driveDialog, pick) -> {
                    KeyValueList modes = DriveSoundChecker.modeOptions(drives.get(pick));
                    showChoiceDialog(names[pick], item.name, modes.values, null,
                            (modeDialog, mode) -> sounds.saveSoundChoice(drives.get(pick), modes.keys[mode], item.id));
                });
            }
        });
    }

    /** 驾驶模式: the drive-mode sounds on or off (setDriveEnabled) and their volume. */
    void showDriveSounds() {
        DriveSoundChecker sounds = new DriveSoundChecker(this);
        showChoiceDialog("驾驶模式", sounds.isDriveEnabled() ? "已开启" : "已关闭",
                new String[]{sounds.isDriveEnabled() ? "关闭驾驶模式音效" : "开启驾驶模式音效", "音量 " + sounds.getVolume() + "%"}, null, (d, which) -> {
                    if (which == 0) {
                        sounds.setDriveEnabled(!sounds.isDriveEnabled());
                        showDriveSounds();
                    } else askSoundText("音量", String.valueOf(sounds.getVolume()), text -> {
                        try { sounds.setVolume(Integer.parseInt(text.trim())); } catch (NumberFormatException ignored) { }
                        showDriveSounds();
                    });
                });
    }

    /** A one-field form (the sound centre, a scene step's wait); done gets the typed text. */
    private void askSoundText(String title, String value, java.util.function.Consumer<String> done) {
        android.widget.EditText field = ViewFactory.createTextField(this, title);
        field.setText(value);
        buildFormDialog(title, "", field, "确定", "取消", () -> {
            done.accept(field.getText().toString());
            return true;
        });
    }

    void showChoiceDialogWithIcons(String title, String subtitle, String[] texts, String[] subtexts, int[] icons,
                                   DialogInterface.OnClickListener listener) {
        AppDialogs.showChoiceDialog(this, title, subtitle, texts, subtexts, icons, null,
                index -> listener.onClick(null, index));
    }


    // ---- eva ----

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
        pickDocument("image/gif", onPicked);
    }

    /** Opens the system picker for a new JSON file under this name; onPicked gets its Uri. */
    void createDocument(String name, java.util.function.Consumer<android.net.Uri> onPicked) {
        gifPicked = onPicked;
        startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(android.content.Intent.EXTRA_TITLE, name), REQUEST_PICK_GIF);
    }

    /** Opens the system picker for one file of this type (a theme package: any type); onPicked gets its Uri. */
    void pickDocument(String type, java.util.function.Consumer<android.net.Uri> onPicked) {
        gifPicked = onPicked;
        startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType(type), REQUEST_PICK_GIF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_GIF) return;
        java.util.function.Consumer<android.net.Uri> next = gifPicked;
        gifPicked = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null && next != null) next.accept(data.getData());
    }

    // ---- themes and settings ----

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
        // DeviceRepository.setLevel stores the level as an int, so it is read back as one.
        return settings.getAdjustLevel(key);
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
            host.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (themePage != null) themePage.destroy();
        currentPage = "theme";
        showPageView(R.id.page_theme);
        themePage = CarProfile.create(this, settings, knobService, (android.widget.LinearLayout) page.getChildAt(0), deviceId);
    }

    /** Wires the settings cards to the pages and dialogs they name. */
    private void bindSettingsActions() {
        bindAudioSettings();
        bindCloudSettings();
        onSettingsCard(R.id.settings_overlay, () -> ThemeApplier.showPositionMenu(this, settings, knobService));
        onSettingsCard(R.id.settings_media_volume, () -> new MediaVolumeChecker(this).buildContent());
        onSettingsCard(R.id.settings_ui_scale, () -> {
            if (scaleDialog == null) scaleDialog = new ScaleDialogController(this);
            scaleDialog.showScaleDialog();
        });
        EvaSizeSettings.refreshEvaSizeEntry(this);
        onSettingsCard(R.id.settings_license, () -> ActivationActivity.launch(this));
        onSettingsCard(R.id.settings_evcc_website, () -> HelpDialogs.showEvccSite(this));
        onSettingsCard(R.id.settings_help, () -> HelpDialogs.showHelp(this, false));
        onSettingsCard(R.id.settings_release_history, () -> ChangelogDialog.createChangelogDialog(this));
        bindGeneralSettings();
    }

    private void onSettingsCard(int id, Runnable action) {
        View card = findViewById(id);
        if (card != null) card.setOnClickListener(v -> action.run());
    }

    // ---- settings-2 ----

    private static final String[] STAGE_LEVELS = {"最小", "较小", "标准", "较大", "最大"};
    /** The service's log lines (KnobService.LOG_ACTION) since the run log was first opened. */
    private final LogBuffer runLog = new LogBuffer();
    private android.content.BroadcastReceiver logReceiver;
    private boolean runLogShown;
    private RelayDiagnosticsPage relayPage;

    /** The look, display, device, log and community cards of the settings page. */
    private void bindGeneralSettings() {
        onSettingsCard(R.id.settings_stage_shell, () -> pickSetting("首页外观", new String[]{"classic", "board", "dock", "showcase"},
                new String[]{"经典", "看板", "方案与停靠栏", "设备展台"}, settings.getShellStyle(), style -> {
                    settings.setShellStyle(style);
                    SettingsScreen.refreshTheme(this);
                }));
        onSettingsCard(R.id.settings_button_style, () -> pickSetting("按钮风格", new String[]{"blue", "gold", "orange", "pink"},
                new String[]{"蓝色", "金色", "橙色", "粉色"}, settings.getTheme(), theme -> {
                    settings.setTheme(theme);
                    ThemeColors.applyThemeToView(getWindow().getDecorView());
                }));
        String[] cardStyles = {DrawableFactory.STYLE_CLASSIC, DrawableFactory.STYLE_SOFT, DrawableFactory.STYLE_GLASS};
        onSettingsCard(R.id.settings_stage_card_style, () -> pickSetting("卡片风格", cardStyles,
                java.util.Arrays.stream(cardStyles).map(DrawableFactory::styleName).toArray(String[]::new),
                settings.getStageCardStyle(), settings::setStageCardStyle));
        String[] backdrops = {DrawableFactory.STYLE_BLUR, DrawableFactory.STYLE_SOLID, DrawableFactory.STYLE_PHOTO};
        onSettingsCard(R.id.settings_stage_backdrop, () -> pickSetting("首页背景", backdrops,
                java.util.Arrays.stream(backdrops).map(DrawableFactory::styleLabel).toArray(String[]::new),
                settings.getStageBackdrop(), settings::setStageBackdrop));
        onSettingsCard(R.id.settings_stage_plan_icons, () -> pickSetting("方案图标", StagePlanIcons.styleKeys,
                StagePlanIcons.styleLabels, settings.getStageIconPlan(), settings::setStagePlanIcons));
        String[] levels = {"0", "1", "2", "3", "4"};
        onSettingsCard(R.id.settings_stage_size, () -> pickSetting("首页尺寸", levels, STAGE_LEVELS,
                String.valueOf(settings.getAdjustLevel(DeviceRepository.STAGE_FIT_SIZE_KEY)),
                level -> settings.setLevel(DeviceRepository.STAGE_FIT_SIZE_KEY, Integer.parseInt(level))));
        onSettingsCard(R.id.settings_stage_gap, () -> pickSetting("卡片间距", levels, STAGE_LEVELS,
                String.valueOf(settings.getAdjustLevel(DeviceRepository.STAGE_FIT_GAP_KEY)),
                level -> settings.setLevel(DeviceRepository.STAGE_FIT_GAP_KEY, Integer.parseInt(level))));
        onSettingsCard(R.id.settings_stage_font, () -> pickSetting("首页字体", levels, STAGE_LEVELS,
                String.valueOf(settings.getAdjustLevel(DeviceRepository.STAGE_FIT_FONT_KEY)),
                level -> settings.setLevel(DeviceRepository.STAGE_FIT_FONT_KEY, Integer.parseInt(level))));
        // The light/dark override is applied when the activity is created (attachBaseContext).
        onSettingsCard(R.id.settings_bg_mode_card, () -> pickSetting("背景模式", new String[]{"auto", "light", "dark"},
                new String[]{"跟随系统", "浅色", "深色"}, settings.getBgMode(), mode -> {
                    settings.setBackgroundMode(mode);
                    recreate();
                }));
        onSettingsCard(R.id.settings_operation_feedback, () -> showChoiceDialog("操作反馈", null, java.util.Arrays.copyOf(new String[]{"显示方式",
                        settings.isOperationToastEnabled() ? "关闭操作提示" : "开启操作提示",
                        settings.isAdjustmentBarEnabled() ? "关闭旋转调节条" : "开启旋转调节条",
                        // The positionable text reminder (mode toast) offers its position preview.
                        "吉+提示位置预览"}, "toast".equals(settings.getOperationDisplayMode()) ? 4 : 3),
                        new String[]{settings.getOperationDisplayLabel(), null, null, "长按拖动，松手保存"}, (d, which) -> {
                    if (which == 3) ReminderToaster.showReminder(this, settings);
                    else if (which == 1) settings.setOperationToastEnabled(!settings.isOperationToastEnabled());
                    else if (which == 2) settings.setAdjustmentBarEnabled(!settings.isAdjustmentBarEnabled());
                    else pickSetting("操作反馈", new String[]{"toast", "control", "system_toast"},
                            new String[]{"可定位文字提示", "调节条", "系统 Toast"}, settings.getOperationDisplayMode(), settings::setOperationDisplayMode);
                }));
        onSettingsCard(R.id.settings_selector_display, this::pickSelectorDisplay);
        onSettingsCard(R.id.settings_bluetooth_recovery, () -> {
            KnobService service = knobService;
            if (service == null) {
                showMessage("监听服务暂未就绪，请稍后重试。");
                return;
            }
            boolean auto = settings.isBluetoothAutoRecovery();
            showDialogDefault("蓝牙恢复", service.getRecoveryStatus() + "\n\n自动恢复：" + (auto ? "已开启" : "已关闭"),
                    auto ? "关闭自动恢复" : "开启自动恢复", "返回", false, () -> service.setAutoRecoveryEnabled(!auto));
        });
        // Beside the accessibility link, the auto-recovery permission (WRITE_SECURE_SETTINGS) that restores it.
        onSettingsCard(R.id.settings_lights_background, () -> showChoiceDialog("灯效与后台", CrashReportSetup.describeStatus(this)
                        + " · 自动恢复权限" + (AccessibilityStatus.hasSecureSettingsPermission(this) ? "就绪" : "未就绪"),
                new String[]{"斯丹德流光 190 灯效", settings.isAutoStart() ? "关闭开机自启" : "开启开机自启", "电池优化白名单", "独立 ADB 配置", "系统自启动管理", "无障碍设置"}, null,
                (d, which) -> {
                    if (which == 0) new LightControlDialog(this, knobService).openPairing();
                    else if (which == 1) settings.setAutoStart(!settings.isAutoStart());
                    else if (which == 2) KeepAliveHelper.requestIgnoreBatteryOptimizations(this);
                    else if (which == 3) showAdbSetup();
                    else if (which == 4) KeepAliveHelper.openAutoStartSettings(this);
                    else AccessibilityStatus.openAccessibilitySettings(this);
                }));
        onSettingsCard(R.id.settings_relay, () -> {
            if (relayPage == null) relayPage = new RelayDiagnosticsPage(this, settings, new RelayLink());
            relayPage.buildView();
        });
        onSettingsCard(R.id.settings_toggle_logs, this::toggleRunLog);
        onSettingsCard(R.id.settings_owner_community, () -> {
            // The invitation is for licensed, non-trial activations only.
            if (!OwnerCommunityInvitation.shouldShow(this)) {
                showInfo("吉+专属车友群", "长期授权激活后可从这里打开车友群邀请。");
                return;
            }
            OwnerCommunityInvitation invitation = new OwnerCommunityInvitation(this);
            invitation.start(false);
            invitation.show();
        });
    }

    /** A choice of stored values: labels[i] names keys[i]; the picked key goes to save. */
    private void pickSetting(String title, String[] keys, String[] labels, String current, java.util.function.Consumer<String> save) {
        int index = java.util.Arrays.asList(keys).indexOf(current);
        showChoiceDialog(title, index < 0 ? null : "当前：" + labels[index], labels, null, (d, which) -> save.accept(keys[which]));
    }

    /** The screen the overlay menu shows on: a manual choice among the connected displays. */
    private void pickSelectorDisplay() {
        DisplayHelper.DisplayInfo[] displays = DisplayHelper.listDisplayInfos(this, settings.getSelectorDisplayId());
        String[] titles = new String[displays.length];
        String[] states = new String[displays.length];
        for (int i = 0; i < displays.length; i++) {
            titles[i] = displays[i].title;
            states[i] = displays[i].summary;
        }
        showChoiceDialog("悬浮层显示屏幕", "当前：" + DisplayHelper.describeDisplayId(this, settings.getSelectorDisplayId()),
                titles, states, (d, which) -> {
                    settings.setSelectorDisplayId(displays[which].displayId);
                    if (displays[which].displayId != 0) showClusterPreview(displays[which].displayId);
                });
    }

    private SecondaryScreenPreview clusterPreview;

    /** The card on the chosen secondary display, with its scaled copy here to move and size it; closing the copy takes the card away. */
    private void showClusterPreview(int displayId) {
        if (clusterPreview == null) clusterPreview = new SecondaryScreenPreview(this);
        try {
            clusterPreview.showOn(getSystemService(android.hardware.display.DisplayManager.class).getDisplay(displayId));
        } catch (Exception e) {
            showMessage("仪表预览", e.getMessage(), MessageLevel.WARNING);
            return;
        }
        AlertDialog dialog = buildFormDialog("仪表预览", DisplayHelper.describeDisplayId(this, displayId),
                clusterPreview.createPanel(), null, "关闭", () -> true);
        if (dialog != null) dialog.setOnDismissListener(d -> clusterPreview.dismiss());
    }

    /** Shows or hides the run log under the maintenance cards; the service's log lines come in while the activity lives. */
    private void toggleRunLog() {
        TextView log = findViewById(R.id.page_log);
        runLogShown = !(runLogShown && log.getVisibility() == View.VISIBLE);
        log.setVisibility(runLogShown ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.settings_toggle_logs)).setText(runLogShown ? "收起运行日志" : "查看运行日志");
        if (runLogShown) log.setText(runLog.toSpannable(false, 0, getColor(R.color.danger)));
        if (logReceiver != null) return;
        logReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                runLog.append2(System.currentTimeMillis(), "服务", intent.getStringExtra("msg"));
                TextView shown = findViewById(R.id.page_log);
                if (runLogShown && shown.getVisibility() == View.VISIBLE) shown.setText(runLog.toSpannable(false, 0, getColor(R.color.danger)));
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter(KnobService.LOG_ACTION);
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(logReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(logReceiver, filter);
    }

    /** What the relay page asks of the activity: the knob service, started when it is not running. */
    private final class RelayLink implements RelayDiagnosticsPage.RelayHost {
        @Override public KnobService getService() { return knobService; }
        @Override public void beginScan() {
            // The page's text: connecting turns the peripheral listening (外设总开关) on as well.
            settings.setEnabled(true);
            startService(new Intent(MainActivity.this, KnobService.class));
        }
        @Override public void releaseRelay() { if (knobService != null) knobService.setBondEnabled(false); }
        @Override public void prepareRelay() { refreshDevices(); }
    }

    // ---- cloud ----

    /** The plaza (ListPanel) once built into its page. */
    private ListPanel listPanel;
    /** The car-control picker ("点选车控") while it is open: its view and the category it shows. */
    boolean actionPickerOpen;
    View pickerView;
    String selectedCategory = "";
    /** What was picked before a catalog reload; the reload clears it so nothing stale stays chosen. */
    FunctionCatalog.Binding currentItem;
    String selectedAction;
    String currentLabel = "";
    /** An update step asked for before the service was bound; it runs once the service connects. */
    private java.util.function.Consumer<KnobService> updateStep;

    /** Shows the plaza page (recommended, community, mine) and refreshes it for the current car. */
    void showListPanel() {
        ViewGroup host = findViewById(R.id.page_host);
        android.widget.ScrollView page = host.findViewById(R.id.page_plaza);
        if (page == null) {
            page = new android.widget.ScrollView(this);
            page.setId(R.id.page_plaza);
            page.addView(ViewFactory.createColumn(this));
            host.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listPanel = null;
        }
        if (listPanel == null) {
            listPanel = new ListPanel(this, (android.widget.LinearLayout) page.getChildAt(0), accountStore,
                    functionStore, new PlazaActions());
        }
        bridge.hide();
        currentPage = "plaza";
        showPageView(R.id.page_plaza);
        listPanel.refresh();
    }

    /** What the plaza's buttons open. */
    private final class PlazaActions implements ListPanel.PlazaListener {
        @Override public void openFunction(FunctionCatalog.Binding entry) { showPage("functions"); }
        @Override public void onFunctionSaved(FunctionCatalog.Binding entry) { finishPresetSwap(entry, null); }
        @Override public void onPickCar() { showVehicleSync(); }
        @Override public void onImport() { shareImporter().showImportDialog(); }
        /** Imports a friend's share: pasted on the plaza, or a share link (jiplus://share/v1/…) that opened the app. */
        ShareImporter shareImporter() {
            return new ShareImporter(MainActivity.this, functionStore, new ShareImporter.ImportCallback() {
                @Override public void openExisting(FunctionCatalog.Binding existing) { showPage("functions"); }
                @Override public void saveImported(FunctionCatalog.Binding entry) { finishPresetSwap(entry, null); }
            });
        }
        @Override public void onShareMine() { new SubmissionPanel(MainActivity.this, functionStore).showMenu(); }
        @Override public void onOpenAppCard() {
            HomeTiles.addHomeTiles(MainActivity.this, functionStore, saved -> finishPresetSwap(saved, null));
        }
        @Override public void onRefreshClick(TextView source) { refreshCatalog(source, null, ""); }
        @Override public void onTestRun(String builtinAction) {
            KnobService service = knobService;
            FunctionCenter.Command command = FunctionCenter.findCommandByAction(builtinAction);
            if (service == null || command == null) showMessage("监听服务暂未就绪，请稍后重试。");
            else service.runAction(command.actionName, 1);
        }
        @Override public void onMarkTest() {
            KnobService service = knobService;
            if (service == null) showMessage("监听服务暂未就绪，请稍后重试。");
            else service.runAction("LINGSHI_MARK", 1);
        }
        @Override public void onOpenFunHub() { showFunHub(); }
        @Override public void onOpenReceipt(String receiptId) {
            new SubmissionPanel(MainActivity.this, functionStore).openSubmissionStatus(receiptId);
        }
    }

    /**
     * Fetches the current car's cloud catalog (variant: the chosen system version, "" for the
     * remembered one) on a worker thread; the button shows the load until the result is posted.
     */
    void refreshCatalog(TextView button, View picker, String variant) {
        button.setEnabled(false);
        button.setText("正在读取云端目录…");
        new Thread(new CloudCatalogLoader(this, CarModels.getCurrent().id, variant == null ? "" : variant, button, picker),
                "jiplus-cloud-catalog").start();
    }

    /** The car picker: syncs the cloud's vehicle directory, then lists the cars and the category tools. */
    void showVehicleSync() {
        android.widget.LinearLayout content = ViewFactory.createColumn(this);
        TextView status = ViewFactory.createSecondaryText(this, "正在同步云端车型…");
        content.addView(status);
        android.widget.LinearLayout rows = ViewFactory.createColumn(this);
        content.addView(rows);
        AlertDialog dialog = buildFormDialog("选择车型", "当前：" + CarModels.getCurrent().name, content, null, "关闭", () -> true);
        if (dialog == null) return;
        Runnable fill = () -> {
            rows.removeAllViews();
            addRowItem(rows, "车型分类与功能（与云端比对）", () -> CloudSync.showVehicleCategories(this, functionStore, settings, accountStore, this::refreshAll));
            addRowItem(rows, "管理本地分类", () -> CloudSync.manageLocalCategories(this, functionStore, settings, this::refreshAll));
            // The system version again: "@choose" makes the catalog sync ask, as on the first sync (首次确认本车系统).
            org.json.JSONObject cached = CloudCatalog.loadCachedCatalog(this, CarModels.getCurrent().id);
            TextView version = ViewFactory.createButton(this, "重新选择车机版本"
                    + (cached == null ? "" : " · 当前：" + cached.optString("systemVersion", "")), false);
            version.setOnClickListener(v -> refreshCatalog(version, null, "@choose"));
            rows.addView(version, ViewFactory.createItemParams(this, false));
            for (CarModels.CarModel model : CarModels.MODELS) {
                // The car is chosen on the authorisation page, where the vehicle binding rules apply.
                addRowItem(rows, model.name + (model.id.equals(CarModels.getCurrent().id) ? " · 当前" : ""),
                        () -> ActivationActivity.launch(this));
            }
        };
        fill.run();
        new Thread(new VehicleSync(this, dialog, fill, status, content), "jiplus-vehicle-sync").start();
    }

    /** After a vehicle directory sync: the saved car is looked up again in the new directory. */
    void refreshVehicleModel() {
        CarModels.selectModel(settings.getVehicleProfileId(), settings.isVehicleProfileConfirmed(),
                settings.getVehicleTitle(), settings.getVehicleMake(), settings.getVehicleModel(),
                android.os.Build.MODEL, android.os.Build.DEVICE, android.os.Build.FINGERPRINT);
        HomeLayout.layoutHeader(this);
    }

    /** Sizes a shown dialog again after its text changed (anchor and width as the dialog was built). */
    void sizeDialog(AlertDialog dialog, View anchor, int maxWidthDp) {
        DialogUtils.relayout(dialog);
    }

    /** The function tiles are rebuilt from the library. */
    void rebuildFunctionList() {
        if (bridge != null) bridge.scheduleRefresh();
    }

    /** The tiles' value labels are read again. */
    void refreshValueLabels() {
        if (bridge != null) bridge.scheduleRefresh();
    }

    /** After a catalog or category change: the stage, and the plaza when it is shown. */
    void refreshAll() {
        if (bridge != null) bridge.refresh();
        if (listPanel != null && "plaza".equals(currentPage)) listPanel.refresh();
    }

    /** The car-control picker's category chips, from the catalog's categories. */
    void buildCategoryRail(View picker) {
        android.widget.LinearLayout rail = picker.findViewWithTag("picker_rail");
        if (rail == null) return;
        rail.removeAllViews();
        java.util.Set<String> categories = new java.util.LinkedHashSet<>();
        for (CatalogUtil.ListEntry entry : CatalogUtil.listEntries(accountStore)) categories.add(entry.info.category);
        java.util.Collections.addAll(categories, CarFeatureUtils.CATEGORIES);
        if (!categories.contains(selectedCategory)) selectedCategory = categories.isEmpty() ? "" : categories.iterator().next();
        for (String category : categories) {
            TextView chip = ViewFactory.createButton(this, category, category.equals(selectedCategory));
            chip.setOnClickListener(v -> {
                selectedCategory = category;
                buildCategoryRail(picker);
                refreshPickerGrid(picker);
            });
            rail.addView(chip);
        }
    }

    /** The picker's list: the catalog's controls in the selected category; a tap adds one to the library. */
    void refreshPickerGrid(View picker) {
        android.widget.LinearLayout grid = picker.findViewWithTag("picker_grid");
        if (grid == null) return;
        grid.removeAllViews();
        for (CatalogUtil.ListEntry entry : CatalogUtil.listEntries(accountStore)) {
            if (!entry.info.category.equals(selectedCategory)) continue;
            boolean added = CatalogUtil.findExistingEntry(accountStore, functionStore, entry) != null;
            addRowItem(grid, entry.info.name + (added ? " · 已添加" : ""), () -> {
                if (CatalogUtil.findExistingEntry(accountStore, functionStore, entry) != null) return;
                FunctionCatalog.Binding saved = CatalogUtil.openEntryAt(accountStore, functionStore, entry,
                        CarModels.getCurrent().id, selectedCategory);
                functionStore.saveBinding(saved);
                finishPresetSwap(saved, null);
                refreshPickerGrid(picker);
            });
        }
        // The car's own properties in this category come from EVCC (EVCC_PICKER, see fillPickerGrid).
        if (knobService != null && CarFeatureUtils.isCategory(selectedCategory)) knobService.handleCategoryTap(selectedCategory, "");
    }

    /** Opens the car-control picker ("点选车控") with its category rail, list and cloud refresh. */
    void showActionPicker() {
        android.widget.LinearLayout view = ViewFactory.createColumn(this);
        TextView title = ViewFactory.createBodyText(this, "点选车控 · " + CarModels.getCurrent().name);
        title.setId(R.id.picker_title);
        view.addView(title);
        TextView refresh = ViewFactory.createButton(this, "刷新云端目录", false);
        view.addView(refresh);
        android.widget.LinearLayout rail = new android.widget.LinearLayout(this);
        rail.setTag("picker_rail");
        android.widget.HorizontalScrollView railScroll = new android.widget.HorizontalScrollView(this);
        railScroll.addView(rail);
        view.addView(railScroll);
        android.widget.LinearLayout grid = ViewFactory.createColumn(this);
        grid.setTag("picker_grid");
        view.addView(grid);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(view);
        AlertDialog dialog = buildFormDialog("点选车控", "添加后到功能中心配置设备与操作", scroll, null, "关闭", () -> true);
        if (dialog == null) return;
        refresh.setOnClickListener(v -> refreshCatalog(refresh, scroll, ""));
        pickerView = scroll;
        actionPickerOpen = true;
        dialog.setOnDismissListener(d -> {
            if (pickerView == scroll) {
                actionPickerOpen = false;
                pickerView = null;
            }
        });
        buildCategoryRail(scroll);
        refreshPickerGrid(scroll);
    }

    // ---- service results ----

    /** The EVCC rows the picker was given (EVCC_PICKER), kept per category; a detail finds its row here. */
    private PickerCache pickerCache;
    /** The EVCC directory list of the diagnostics card while it is shown. */
    private TextView directoryView;

    /** The knob service's state and results, received while the activity runs (onStart to onStop). */
    private final android.content.BroadcastReceiver statusReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = String.valueOf(intent.getAction());
            if (action.equals(KnobService.ACTION_EVCC_PICKER)) {
                fillPickerGrid(intent);
            } else if (action.equals(KnobService.ACTION_EVCC_DUMP)) {
                // Once the local index is filled it answers the open picker's category.
                KnobService service = knobService;
                if (actionPickerOpen && pickerView != null && service != null && service.isEvccRunning()) refreshPickerGrid(pickerView);
            } else if (action.equals(KnobService.ACTION_EVCC_DETAIL)) {
                showPropertyDetail(intent);
            } else if (action.equals(KnobService.ACTION_EVCC_DIRECTORY)) {
                showDirectory(intent);
            } else if (action.equals("com.lanvevio.jiplus.UPDATE")) {
                onUpdateState(intent);
            } else {
                updateNavStatus(intent.getStringExtra("status"));
            }
        }
    };

    /**
     * The home pill's text (nav_status, which BridgeHandle.refreshHeader copies): the EVCC state and
     * the knob service's status (a STATUS broadcast's, else its last one); the stage is refreshed when it changes.
     */
    private void updateNavStatus(String status) {
        KnobService service = knobService;
        TextView view = findViewById(R.id.nav_status);
        if (service == null || view == null) return;
        String text = "EVCC " + (service.isCommandExecutorReady() ? "已连接"
                : new EvccStatusStyle(service.getLastStatus(), service.getLastAction()).label)
                + " · " + (status != null ? status : service.getDeferReason())
                + (service.isLinked() ? " · 旋钮已连接" : "");
        if (text.contentEquals(view.getText())) return;
        view.setText(text);
        refreshDeviceSummary();
    }

    /** The EVCC properties (EVCC_PICKER) of the picker's selected category, below its catalog rows; a tap asks for the detail. */
    void fillPickerGrid(Intent intent) {
        if (!actionPickerOpen || pickerView == null || !selectedCategory.equals(intent.getStringExtra("category"))) return;
        android.widget.LinearLayout grid = pickerView.findViewWithTag("picker_grid");
        android.widget.LinearLayout rows = grid.findViewWithTag("picker_evcc");
        if (rows == null) {
            rows = ViewFactory.createColumn(this);
            rows.setTag("picker_evcc");
            grid.addView(rows);
        }
        rows.removeAllViews();
        String error = intent.getStringExtra("error");
        if (error != null && !error.isEmpty()) rows.addView(ViewFactory.createSecondaryText(this, error));
        try {
            org.json.JSONArray items = new org.json.JSONArray(intent.getStringExtra("items"));
            if (pickerCache == null) pickerCache = new PickerCache(this);
            pickerCache.putItems(selectedCategory, items);
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                addRowItem(rows, VehicleLabels.describeProperty(item), () -> {
                    KnobService service = knobService;
                    if (service != null) service.requestPropertyDetail(item.optInt("id"), item.optInt("areaId"));
                });
            }
        } catch (org.json.JSONException e) {
            rows.addView(ViewFactory.createSecondaryText(this, e.getMessage()));
        }
    }

    /** The picked property's detail (EVCC_DETAIL); 添加为功能 adds it to the library and opens its form. */
    void showPropertyDetail(Intent intent) {
        if (!actionPickerOpen || pickerCache == null) return;
        org.json.JSONObject detail;
        try {
            detail = new org.json.JSONObject(intent.getStringExtra("detail"));
        } catch (org.json.JSONException e) {
            showMessage(e.getMessage());
            return;
        }
        org.json.JSONObject item = pickerCache.findItem(detail.optInt("propertyId"), detail.optInt("areaId"));
        if (item == null) return;
        String error = intent.getStringExtra("error");
        if (error != null && !error.isEmpty()) {
            showMessage(error);
            return;
        }
        showDialogDefault(VehicleLabels.describeProperty(item), detail.optString("name") + " · " + detail.optString("source")
                        + " · 区域 " + detail.optInt("areaId") + " · " + detail.optString("dataType") + " · " + detail.optString("access")
                        + (detail.has("value") ? "\n原始值：" + detail.optString("value") : ""),
                "添加为功能", "取消", false, () -> addPickedProperty(item));
    }

    /** Adds a picked EVCC property to the library as a vehicle-property function and opens its form. */
    void addPickedProperty(org.json.JSONObject item) {
        FunctionCatalog.Binding entry = new FunctionCatalog.Binding(functionStore.newFunctionId(),
                VehicleLabels.describeProperty(item), "NONE", ParamMatcher.parseNativeId(item), item.optInt("areaId"), "AUTO");
        entry.vehicleProfileId = CarModels.getCurrent().id;
        ParamMatcher.updateProperty(null, entry, item, true);
        if (!functionStore.appendBinding(entry)) {
            showMessage("添加失败，请重试");
            return;
        }
        rebuildFunctionList();
        showVehicleControlForm(entry);
    }

    /**
     * A vehicle-property function's form (VehicleControlPanel): its write and read properties and
     * their tests, run through the knob service's property reads; 保存 keeps it once checked.
     */
    void showVehicleControlForm(FunctionCatalog.Binding item) {
        android.widget.EditText writeId = ViewFactory.createTextField(this, "");
        writeId.setText(String.valueOf(item.propertyId));
        android.widget.EditText writeArea = ViewFactory.createTextField(this, "");
        writeArea.setText(String.valueOf(item.areaId));
        VehicleControlPanel panel = new VehicleControlPanel(this, item, writeId, writeArea,
                () -> AudioRouteManager.readSystemVersion(this, CarModels.getCurrent().id), (config, live, listener) -> {
                    KnobService service = knobService;
                    if (service == null) listener.onResult(null, "后台服务未就绪");
                    else service.dispatchCommand(config, live, listener);
                });
        // The write mapping (写入值=档位名称) below the read mapping, whose state names must be its 档位.
        android.widget.EditText writeMapping = ViewFactory.createTextField(this, "");
        writeMapping.setText(item.mapping == null ? "" : item.mapping);
        PairListEditor mappingEditor = new PairListEditor(this, writeMapping);
        panel.rootLayout.addView(ViewFactory.createBodyText(this, "档位映射"));
        panel.rootLayout.addView(mappingEditor);
        FlashCard flash = new FlashCard(this, item.fogStrobeIntervalMs);
        flash.setVisibleForMode(item.action);
        panel.rootLayout.addView(flash.card);
        AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = showFormDialog(getItemName(item), "车控属性", panel.rootLayout, "保存", "取消", () -> {
            Integer id = VehicleControlPanel.parseIdInput(writeId, false);
            Integer area = VehicleControlPanel.parseIdInput(writeArea, true);
            if (id == null || area == null) return false;
            FunctionCatalog.Binding config = item.copy();
            config.propertyId = id;
            config.areaId = area;
            if (!panel.applyFormToConfig(config) || !mappingEditor.isValid()) return false;
            config.mapping = writeMapping.getText().toString();
            if (config.mapping.length() > 0) config.adjustmentMode = "mapping";
            else if ("mapping".equals(config.adjustmentMode)) config.adjustmentMode = "step";
            String mismatch = mappingMismatch(config);
            if (!mismatch.isEmpty()) {
                panel.readValueInput.setError(mismatch);
                return false;
            }
            config.fogStrobeIntervalMs = flash.getInterval();
            panel.verifyThenRun(config, () -> {
                functionStore.saveBinding(config);
                rebuildFunctionList();
                dialog[0].dismiss();
            });
            return false;
        });
        dialog[0].setOnDismissListener(d -> panel.invalidate());
    }

    /** PropertyStateHelper's check of each read state against the write 档位: "" when they agree. */
    private static String mappingMismatch(FunctionCatalog.Binding config) {
        for (String key : KeyValueList.parse(config.readMapping).keys) {
            try {
                PropertyStateHelper.formatState(config, key);
            } catch (IllegalArgumentException e) {
                return e.getMessage();
            }
        }
        return "";
    }

    /** The diagnostics card: the diagnostics export, or the EVCC property directory (KnobService.showNotice). */
    void showDiagnostics() {
        showChoiceDialog("运行诊断", "连接与运行状态", new String[]{"导出诊断记录", "EVCC 属性目录"}, null, (d, which) -> {
            if (which == 0) {
                exportDiagnostics();
                return;
            }
            android.widget.LinearLayout content = ViewFactory.createColumn(this);
            android.widget.EditText search = ViewFactory.createTextField(this, "属性名称或 ID（留空列出目录）");
            content.addView(search);
            TextView result = ViewFactory.createSecondaryText(this, "");
            content.addView(result);
            directoryView = result;
            AlertDialog dialog = showFormDialog("EVCC 属性目录", "EVCC 诊断", content, "开始诊断", "关闭", () -> {
                KnobService service = knobService;
                if (service == null) {
                    result.setText("监听服务暂未就绪，请稍后重试。");
                    return false;
                }
                result.setText("正在读取属性目录…");
                service.showNotice(search.getText().toString(), true);
                return false;
            });
            dialog.setOnDismissListener(x -> {
                if (directoryView == result) directoryView = null;
            });
        });
    }

    /** One EVCC_DIRECTORY chunk in the diagnostics list: each property with its value; later chunks append. */
    void showDirectory(Intent intent) {
        TextView view = directoryView;
        if (view == null) return;
        StringBuilder text = new StringBuilder(intent.getBooleanExtra("append", false) ? view.getText() : "");
        String error = intent.getStringExtra("error");
        if (error != null && !error.isEmpty()) text.append(error).append('\n');
        try {
            org.json.JSONArray items = new org.json.JSONArray(intent.getStringExtra("items"));
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                text.append(item.optLong("id")).append(" · ").append(item.optString("name"))
                        .append(" · 区域 ").append(item.optInt("areaId")).append(" · ").append(item.optString("access"))
                        .append(item.has("value") ? " = " + item.optString("value") : "").append('\n');
            }
        } catch (org.json.JSONException e) {
            text.append(e.getMessage()).append('\n');
        }
        view.setText(text.toString().trim());
    }

    /** The plaza's sound-centre card: the audio centre. */
    void showThemeSelector() {
        showAudioCenter();
    }

    /** The update, backup and diagnostics rows of the settings page. */
    void bindCloudSettings() {
        onSettingsCard(R.id.row_update, () -> withUpdater(service -> service.checkUpdate(true)));
        onSettingsCard(R.id.row_save_apk, () -> withUpdater(KnobService::retryUpdate));
        onSettingsCard(R.id.row_test_updates, () -> {
            boolean test = !ColorPicker.CHANNEL_TEST.equals(ColorPicker.getState(this).channel);
            ColorPicker.setChannel(this, test);
            showUpdateLog("更新通道：" + ColorPicker.channelLabel(ColorPicker.getState(this).channel));
        });
        onSettingsCard(R.id.row_automatic_updates, () -> {
            ColorPicker.setAutomatic(this, !ColorPicker.isAutomatic(this));
            showUpdateLog(ColorPicker.isAutomatic(this) ? "自动检查更新已开启" : "自动检查更新已关闭");
        });
        onSettingsCard(R.id.settings_configuration_backup, this::showBackupMenu);
        onSettingsCard(R.id.settings_diagnostics, this::showDiagnostics);
    }

    /**
     * Runs an update step on the service's updater (KnobService's otaUpdater), the one update flow;
     * its UPDATE broadcasts reach statusReceiver while the activity runs. Before the service is
     * bound the step waits for it.
     */
    private void withUpdater(java.util.function.Consumer<KnobService> step) {
        KnobService service = knobService;
        if (service == null) updateStep = step;
        else step.accept(service);
    }

    @Override
    protected void onStart() {
        super.onStart();
        android.content.IntentFilter filter = new android.content.IntentFilter(KnobService.STATUS_ACTION);
        for (String action : new String[]{KnobService.ACTION_GATT_STATE, KnobService.ACTION_EVCC_STATUS, KnobService.ACTION_EVCC_PICKER,
                KnobService.ACTION_EVCC_DUMP, KnobService.ACTION_EVCC_DETAIL, KnobService.ACTION_EVCC_DIRECTORY,
                "com.lanvevio.jiplus.UPDATE"}) filter.addAction(action);
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(statusReceiver, filter);
        updateNavStatus(null);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    /** One update broadcast: an offer asks to download, a verified package asks to install. */
    void onUpdateState(Intent intent) {
        if (!ColorPicker.isUpdateAllowed(this, intent)) return;
        String state = intent.getStringExtra("state");
        String message = intent.getStringExtra("msg");
        showUpdateLog(message == null ? "" : message);
        if ("available".equals(state)) {
            String changelog = intent.getStringExtra("changelog");
            showDialogDefault("发现新版本", message + (changelog == null || changelog.isEmpty() ? "" : "\n\n" + changelog),
                    "下载", "稍后", false, () -> withUpdater(service -> service.requestUpdate(intent.getStringExtra("apk"),
                            intent.getStringExtra("sha256"), intent.getStringExtra("version"), changelog)));
        } else if ("install_ready".equals(state)) {
            showChoiceDialog("安装更新", message, new String[]{"系统安装器", "本机 ADB 覆盖安装"}, null, (d, which) -> {
                if (which == 0) withUpdater(KnobService::hideOverlay);
                else withUpdater(KnobService::showOverlay);
            });
        }
    }

    private void showUpdateLog(String line) {
        runOnUiThread(() -> {
            TextView log = findViewById(R.id.page_log);
            if (log == null) return;
            log.setVisibility(View.VISIBLE);
            log.setText(line);
        });
    }

    /** Backup now, or pick a listed backup to restore (credentials never travel in a backup). */
    void showBackupMenu() {
        showChoiceDialog("配置备份", "备份保存在 Download/JiPlus/backups/", new String[]{"立即备份", "联合备份", "从备份恢复", "导出配置文件", "导入配置文件"}, null,
                (d, which) -> {
                    if (which == 3) createDocument("jiplus-config.json", uri -> transferConfig(uri, true));
                    else if (which == 4) pickDocument("application/json", uri -> transferConfig(uri, false));
                    else new Thread(() -> {
                    try {
                        if (which <= 1) {
                            // 联合备份 also carries JiListen's library (ConfigBackups.backupWithLibraryJson).
                            ConfigBackups.BackupEntry entry = which == 0 ? ConfigBackups.createManualBackup(this)
                                    : ConfigBackups.backupWithLibraryJson(this);
                            runOnUiThread(() -> showMessage("配置已备份", entry.fileName + "\n" + entry.info.excluded, MessageLevel.SUCCESS));
                        } else {
                            java.util.List<ConfigBackups.BackupEntry> entries = ConfigBackups.listBackups(this);
                            runOnUiThread(() -> chooseBackup(entries));
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> showMessage("备份失败", e.getMessage(), MessageLevel.ERROR));
                    }
                }, "jiplus-backup").start();
                });
    }

    /** Writes or reads the settings-and-functions file (ConfigIo, "StartX-config") at the document the user picked. */
    private void transferConfig(android.net.Uri uri, boolean export) {
        new Thread(() -> {
            try {
                if (export) ConfigIo.writeConfig(getContentResolver().openOutputStream(uri), settings, functionStore);
                else ConfigIo.readConfig(getContentResolver().openInputStream(uri), settings, functionStore);
                runOnUiThread(() -> {
                    if (!export) refreshAll();
                    showMessage(export ? "配置已导出" : "配置已导入", uri.getLastPathSegment(), MessageLevel.SUCCESS);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showMessage(export ? "导出失败" : "导入失败", e.getMessage(), MessageLevel.ERROR));
            }
        }, "jiplus-config-file").start();
    }

    private void chooseBackup(java.util.List<ConfigBackups.BackupEntry> entries) {
        if (entries.isEmpty()) {
            showInfo("没有备份", "还没有可恢复的配置备份。");
            return;
        }
        String[] names = new String[entries.size()];
        String[] notes = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            ConfigBackups.BackupEntry entry = entries.get(i);
            names[i] = entry.fileName;
            notes[i] = entry.valid ? entry.info.functionCount + " 项功能 · " + entry.info.deviceCount + " 个设备" : entry.validationError;
        }
        showChoiceDialog("从备份恢复", "恢复前会自动保存当前配置", names, notes, (d, which) -> {
            ConfigBackups.BackupEntry entry = entries.get(which);
            showDialogDefault("恢复配置", "用 " + entry.fileName + " 替换当前配置？授权和设备配对需要重新完成。", "恢复", "取消", true,
                    () -> new Thread(() -> {
                        try {
                            ConfigBackups.restoreEntry(this, entry);
                            runOnUiThread(() -> showMessage("配置已恢复", "请重新打开吉+，再重新配对设备。", MessageLevel.SUCCESS));
                        } catch (Exception e) {
                            runOnUiThread(() -> showMessage("恢复失败", e.getMessage(), MessageLevel.ERROR));
                        }
                    }, "jiplus-restore").start());
        });
    }

    /** Writes the run log (JSONL) to the app's external files folder; DiagExport reports it. */
    void exportDiagnostics() {
        String[] result = new String[1];
        LogUploader logs = new LogUploader(this);
        logs.exportHistory((content, error) -> {
            try {
                if (!error.isEmpty()) throw new java.io.IOException(error);
                java.io.File file = new java.io.File(getExternalFilesDir(null), "diagnostics-" + System.currentTimeMillis() + ".jsonl");
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                    out.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                result[0] = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            logs.shutdown();
            new DiagExport(this, result).run();
        });
    }

    // ---- games ----

    /** The plaza's fun hub: the knob games; the chosen one starts once its reminder is confirmed. */
    void showFunHub() {
        showChoiceDialog("趣味玩法", "用旋钮拧转和点按来玩，请在安全停车时使用", PuzzleGameState.itemNames,
                PuzzleGameState.proverbs, (d, which) -> showDialogDefault(PuzzleGameState.itemNames[which],
                        PuzzleGameState.descriptions[which], "进入玩法", "取消", false, () -> startKnobGame(which)));
    }

    /**
     * Hands the enabled bound knobs (two for the two-player turret, else one) to the service's game
     * session; the game's overlay opens once the service has taken the knobs over.
     */
    void startKnobGame(int type) {
        KnobService service = knobService;
        if (service == null) {
            showMessage("监听服务暂未就绪，请稍后重试。");
            return;
        }
        java.util.List<String> knobs = new java.util.ArrayList<>();
        int players = type == PuzzleGameState.ITEM_CANNON_PLATFORM ? 2 : 1;
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            if ("knob".equals(device.kind) && settings.isDeviceEnabled(device.mac) && knobs.size() < players) knobs.add(device.mac);
        }
        String error = service.startGame(knobs.toArray(new String[0]), new KnobGame(service, type, knobs), true);
        if (!error.isEmpty()) showMessage(error);
    }

    /**
     * One knob game in the service's overlay. The session feeds it the bound knobs' turns (53 right,
     * 54 left, with their steps) and clicks (49); the BurstView reports touches the same way.
     * PuzzleGameState holds the puzzles, GameEngine the turret; every frame advances the view.
     */
    static final class KnobGame implements GameSession.Callback, BurstView.BattleListener, Runnable {
        final int type;
        final PuzzleGameState state = new PuzzleGameState();
        final GameEngine engine = new GameEngine();
        private final KnobService service;
        private final java.util.List<String> players = new java.util.ArrayList<>();
        private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        OverlayPanel panel;
        private BurstView view;
        /** Merit and fireworks count here; level is the charge (fire, lamp, rocket), mix the rain or water dial. */
        private int hits, level, mix = 50;
        /** The game's sounds: TonePlayer synthesises each game type's clip; stopped when the game ends. */
        private final TonePlayer tones;

        KnobGame(KnobService service, int type, java.util.List<String> knobs) {
            this.service = service;
            this.type = type;
            tones = new TonePlayer(service, () -> { });
            for (String mac : knobs) players.add(DeviceRepository.normalizeKey(mac));
            engine.reset(players.size());
        }

        @Override public void onStart() {
            main.post(() -> {
                panel = new OverlayPanel(service);
                panel.show4(type, PuzzleGameState.itemNames[type], this, () -> service.startActivity(
                        new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)), () -> service.endGame("已退出玩法"));
                view = panel.getContent();
                // Without the overlay (no permission) nobody sees the game: the knobs are given back.
                if (view == null) {
                    service.endGame("悬浮窗未显示，玩法已退出");
                    return;
                }
                view.setModel(state);
                view.setDelegate(engine);
                update();
                main.post(this);
            });
        }

        @Override public void onInput(String action, int keyCode, int steps) {
            int player = Math.max(0, players.indexOf(action));
            main.post(() -> {
                if (view == null) return;
                if (keyCode == 53 || keyCode == 54) {
                    int delta = (keyCode == 54 ? -1 : 1) * Math.max(1, steps);
                    view.applyDelta(delta);
                    turn(player, delta);
                } else if (keyCode == 49) {
                    click(player);
                }
            });
        }

        @Override public void onStop() {
            main.post(() -> {
                main.removeCallbacks(this);
                tones.stopPlayback();
                view = null;
                if (panel != null) panel.hide();
            });
        }

        @Override public void onEnded(String reason) {
            main.post(() -> android.widget.Toast.makeText(service, reason, android.widget.Toast.LENGTH_SHORT).show());
        }

        /** One frame: the turret's world moves on (its end is shown once), then the view animates. */
        @Override public void run() {
            if (view == null) return;
            if (type == PuzzleGameState.ITEM_CANNON_PLATFORM) {
                boolean over = engine.gameOver;
                engine.tick();
                if (!over && engine.gameOver) view.showText("阵地失守，点一下再来一局");
            }
            view.advanceFrame();
            main.postDelayed(this, 16L);
        }

        void turn(int player, int delta) {
            switch (type) {
                case PuzzleGameState.ITEM_WOODEN_FISH: click(player); return;
                case PuzzleGameState.ITEM_KNOCK_HEAD: state.rotateBubbles(delta); break;
                case PuzzleGameState.ITEM_PASSWORD_DIAL: state.nudgeDial(delta); break;
                case PuzzleGameState.ITEM_BUBBLE_PAPER: state.rotateLocks(delta); break;
                case PuzzleGameState.ITEM_CANNON_PLATFORM: engine.rotateAim(player, delta); break;
                case PuzzleGameState.ITEM_ICE_BLOCK: state.spinWheel(delta); break;
                case PuzzleGameState.ITEM_MUD_BUBBLE: state.moveCursor(delta); break;
                case PuzzleGameState.ITEM_GEAR: state.nudgeAim(delta); break;
                case PuzzleGameState.ITEM_COMPASS: state.nudgeTarget(delta); break;
                case PuzzleGameState.ITEM_BEAD: state.advanceTimer(delta); break;
                case PuzzleGameState.ITEM_LEAVES: state.spinSlotWheel(delta); break;
                default:
                    level = Math.max(0, Math.min(100, level + 4 * delta));
                    mix = Math.max(0, Math.min(100, mix + 5 * delta));
            }
            // A turn mixes the rain and wind (looped, pitch is the mix) or sweeps the turret's machine gun.
            if (PuzzleGameState.categoryOf(type) == 2) tones.play(type, mix, true);
            else if (type == PuzzleGameState.ITEM_CANNON_PLATFORM) tones.play(type, 0, false);
            update();
        }

        /** Result 0 is a miss, 1 a step, 2 a round won (celebrated), as PuzzleGameState numbers them. */
        void click(int player) {
            int cell = state.getCounter(type), result = 1;
            switch (type) {
                case PuzzleGameState.ITEM_KNOCK_HEAD: result = state.popBubble() ? 1 : 0; break;
                case PuzzleGameState.ITEM_PASSWORD_DIAL: result = state.checkCode(); break;
                case PuzzleGameState.ITEM_BUBBLE_PAPER: result = state.popLock() ? 1 : 0; break;
                case PuzzleGameState.ITEM_CANNON_PLATFORM:
                    if (engine.gameOver) engine.restart();
                    else result = engine.tryFire(player) ? 1 : 0;
                    break;
                case PuzzleGameState.ITEM_BELL: result = state.tickCycle() ? 2 : 1; break;
                case PuzzleGameState.ITEM_LANTERN: state.recordCompletion(); break;
                case PuzzleGameState.ITEM_ICE_BLOCK: result = state.popWheel() ? 1 : 0; break;
                case PuzzleGameState.ITEM_MUD_BUBBLE: state.fillSlot(); break;
                case PuzzleGameState.ITEM_ROCKET_PLATFORM: state.recordHit(); level = 0; break;
                case PuzzleGameState.ITEM_FOUNTAIN: state.toggleFlag(); break;
                case PuzzleGameState.ITEM_GEAR: result = state.advanceAimStage(); break;
                case PuzzleGameState.ITEM_COMPASS: result = state.advanceDigitStage(); break;
                case PuzzleGameState.ITEM_BEAD: state.advanceTimer(1); break;
                case PuzzleGameState.ITEM_LEAVES: result = state.popSlot() ? 1 : 0; break;
                default:
                    // The fireworks dial lights only when wound full; the forge fires whatever heat it has.
                    if (type == PuzzleGameState.ITEM_INCENSE_DIAL && level < 100) {
                        result = 0;
                        break;
                    }
                    hits += 1;
                    if (type == PuzzleGameState.ITEM_INCENSE_DIAL || type == PuzzleGameState.ITEM_FLOWER_BEAT) {
                        view.startAction();
                        level = 0;
                    }
            }
            // A click sounds the game's clip by its result (miss, step, round won); the turret's only
            // when a grenade flies, the rain and wind dial only on turns.
            if (PuzzleGameState.categoryOf(type) != 2 && !(result == 0 && type == PuzzleGameState.ITEM_CANNON_PLATFORM))
                tones.play(type, result == 2 ? 100 : result == 1 ? 60 : 20, false);
            if (result == 2) view.setCelebrating(true);
            else if (result == 0) view.showText(type == PuzzleGameState.ITEM_CANNON_PLATFORM ? "装填中" : "没对上，再试一次");
            else view.burstAt(cell);
            if (type == PuzzleGameState.ITEM_WOODEN_FISH) view.showMeritGain();
            update();
        }

        /** The view's counters: lifetime total, this round, the charge level and the mix. */
        private void update() {
            boolean turret = type == PuzzleGameState.ITEM_CANNON_PLATFORM;
            if (view != null) view.configure(turret ? engine.getTotalScore() : hits + state.getStat(type),
                    turret ? engine.killCount : state.getCounterValue(type), level, mix, true);
        }

        @Override public void onProgress(int side, int step) { turn(side, step); }
        @Override public void onCombo(int side) { click(side); }
        @Override public void onFinish() { service.endGame("已退出玩法"); }
        @Override public void onAngleChanged(int digit) { state.enterDigit(digit); update(); }
        @Override public void onChargeChanged(int cell) {
            if (type == PuzzleGameState.ITEM_BUBBLE_PAPER ? state.selectLock(cell)
                    : type == PuzzleGameState.ITEM_ICE_BLOCK ? state.selectPosition(cell)
                    : type == PuzzleGameState.ITEM_MUD_BUBBLE ? state.selectMode(cell) : state.selectSlot(cell)) click(0);
        }
        @Override public void onDragged(int steps) { turn(0, steps); }
        @Override public void onReset() { click(0); }
    }

    // ---- devices ----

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

    /** Lists the saved light presets; the chosen one goes to the automation page's preset choice (new or existing scene). */
    void showPresetPicker() {
        java.util.List<FunctionCatalog.Binding> presets = AccountStore.filterRules(functionStore);
        if (presets.isEmpty()) {
            showInfo("灯光预设", "还没有保存的灯光预设。");
            return;
        }
        String[] names = new String[presets.size()];
        for (int i = 0; i < names.length; i++) names[i] = presets.get(i).title;
        ViewFactory.showChoiceDialog(this, "使用灯光预设", "选中后用于自动执行，不会立即执行", names, (d, which) -> {
            showAutomationPage();
            automationPage.showGroupPreset(presets.get(which));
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
