/*
 * Keeps the settings of Bluetooth LE lamps and the connections to them. Bound addresses, names and
 * the last light settings are saved in SharedPreferences, and a scan runs while lamps are bound or
 * pairing is on. Scan results, GATT callbacks except notifications, and timeouts are handled on
 * the main-thread handler. Each GattSession goes through connect, MTU request, service discovery
 * and a notification-descriptor write before it is ready; a pairing session joins the bound set at
 * that point. Setters change the fields, and applyAndSend saves them and queues one encoded frame
 * on every ready bound session. Call release to stop scanning and close all sessions.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth state for Sidande lights: scanning, pairing, GATT sessions and the
 * shared light effect state.
 */
public final class AccountStore {

    /**
     * Preferences file shared by the instance methods and the static helpers below, so both read
     * and write the same bound set and names.
     */
    private static final String PREFS_NAME = "sidande_light";
    /**
     * Mode keys accepted by getModeValue and describeMode; any other key reads as brightness.
     */
    public static final String MODE_TEMPERATURE_KEY = "SIDANDE_TEMPERATURE";
    public static final String MODE_COLOR_KEY = "SIDANDE_COLOR";
    public static final String MODE_POWER_KEY = "SIDANDE_POWER";
    public static final String MODE_EFFECT_KEY = "SIDANDE_EFFECT";
    /**
     * Advice passed to the pairing flow when a connection cannot start, times out or drops.
     */
    private static final String MSG_CHECK_POWER_RETRY =
            "请确认灯具已开机并靠近车机，再断开手机上的斯丹德 App／微信小程序后重试。当前无法确定具体原因。";
    /**
     * Advice for failures after the link is up: service checks, enabling notifications and frame
     * writes.
     */
    private static final String MSG_RESET_SWITCH_RETRY =
            "请重新开关灯具后重试；若仍失败，请把本页提示和吉+版本发给我们排查。";

    /** Notified when scan, connection or light state changes. */
    public interface ChangeListener {
        void onUpdate();
    }

    /** Receives the light state after each send. */
    interface StateListener {
        /**
         * hasConnectedLight counts lamps that accepted the frame, or from setCruiseRestoreRule
         * whether any bound lamp is ready; sunlightSelected is true only in mode 2 at brightness
         * 100, hue 240, saturation 100; on means brightness above zero.
         */
        void onStateChanged(
                boolean hasConnectedLight, boolean sunlightSelected, boolean on);
    }

    /** A Sidande light found while scanning. */
    public static final class ScannedDevice {
        public final String address;
        public final String name;

        ScannedDevice(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Main-looper handler; scan and GATT callbacks are posted here, so most state changes happen
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lamps seen during the current pairing scan, keyed by address; startPairing clears it, and
     * connectDevice needs an entry for the chosen address.
     */
    private final Map<String, ScannedDevice> scannedDevices = new HashMap<>();
    /**
     * At most one session per address; connect refuses a second one, and the timeouts and
     * callbacks compare identity against this map to drop stale sessions.
     */
    private final Map<String, GattSession> sessions = new HashMap<>();
    private final Set<String> boundAddresses = new HashSet<>();
    private final Set<ChangeListener> changeListeners = new HashSet<>();
    private StateListener listener;
    private boolean pairingMode;
    /**
     * 1 is white temperature, 2 is colour (hue/saturation), 3 is effect, as set by setTemperature,
     * setHue/setSaturation and setEffect/showEffect.
     */
    private int mode;
    private int brightness;
    private int temperature;
    private int hue;
    private int saturation;
    private int effect;
    /**
     * Last non-zero brightness, kept in 1..100, so a later power-on command through EffectSettings
     * has a level to restore.
     */
    private int lastBrightness;
    /**
     * One-line status used by describeSummary; every scan, connection and error step overwrites
     * it.
     */
    private String status = "尚未配对";
    private final PairingState connectionFlow = new PairingState();

    private BluetoothLeScanner scanner;

    private boolean scanning;
    /**
     * Bumped on each scan start, stop and failure so that an older 12-second timeout finds a
     * different number and does nothing.
     */
    private int scanGeneration;
    private boolean released;
    /**
     * Keeps at most one delayed scan restart queued at a time.
     */
    private boolean restorePending;
    /**
     * The session opened by connectDevice, the only one whose progress and failure update
     * connectionFlow.
     */
    private GattSession pendingSession;
    /**
     * Lamp a show was started on; set only when showEffect reached a lamp.
     */
    private String showAddress;

    public AccountStore(Context context) {
        // The application context is kept instead of the caller's, so the store does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boundAddresses.addAll(prefs.getStringSet("bound", new HashSet<>()));
        mode = prefs.getInt("mode", 1);
        brightness = prefs.getInt("brightness", 100);
        temperature = prefs.getInt("temperature", 5600);
        hue = prefs.getInt("hue", 0);
        saturation = prefs.getInt("saturation", 100);
        effect = prefs.getInt("effect", 0);
        // Clamped to 1..100; with no saved value it falls back to the saved brightness, or to 100
        // when that is 0.
        lastBrightness = Math.max(1, Math.min(100, prefs.getInt("last_brightness",
                brightness > 0 ? brightness : 100)));
        // Posted rather than called directly, so the first scan for bound lamps starts after
        // construction returns.
        if (!boundAddresses.isEmpty()) handler.post(this::startScanIfNeeded);
    }

    public void startPairing() {
        // Scan results add lamps to scannedDevices only while this flag is set; onScanTimeout
        // clears it.
        pairingMode = true;
        scannedDevices.clear();
        startScanIfNeeded();
    }

    public void stopPairing() {
        pairingMode = false;
        // Scanning continues while lamps are bound so they can reconnect automatically.
        if (boundAddresses.isEmpty()) stopScan();
    }

    public void connectDevice(String address) {
        // A busy flow rejects a second pairing attempt, so only one pendingSession exists at a
        // time.
        if (released || connectionFlow.isBusy()) return;
        // The flow is started before the checks below so that each failure ends in its failed
        // state through reportError.
        connectionFlow.startConnecting(address, SystemClock.elapsedRealtime());
        notifyChangeListeners();
        ScannedDevice device = scannedDevices.get(address);
        if (device == null) {
            reportError("扫描记录已失效", "请先点击“扫描附近的灯”，再选择灯具配对。");
            return;
        }
        if (!hasBluetoothPermission()) {
            reportError("蓝牙或定位权限未授予", "请在车机应用权限中允许吉+使用蓝牙和定位，再重试。");
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null || !adapter.isEnabled()) {
                reportError("车机蓝牙未开启或不可用", "请打开车机蓝牙，再重试。");
                return;
            }
            // Any existing session, pairing or background, blocks a new one; the user has to
            // reconnect from the device settings.
            GattSession existing = sessions.get(address);
            if (existing != null) {
                reportError("这盏灯已有连接会话", "请返回我的设备查看连接状态；需要时从设备配置重新连接。");
                return;
            }
            // pairing=true makes the session pendingSession and adds the address to the bound set
            // once notifications are enabled.
            connect(adapter.getRemoteDevice(address), true);
        } catch (Exception e) {
            reportError("连接请求未能启动", MSG_CHECK_POWER_RETRY);
        }
    }

    void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public void addChangeListener(ChangeListener listener) {
        if (listener != null) changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void removeDevice(String address) {
        // Unknown addresses return without any change or notification.
        if (!boundAddresses.remove(address)) return;
        // A copy is saved because the stored set should not share the instance's live set.
        prefs.edit()
                .putStringSet("bound", new HashSet<>(boundAddresses))
                .remove("name_" + address)
                .apply();
        GattSession session = sessions.remove(address);
        if (session != null) closeSession(session);
        status = "已移除灯";
        notifyChangeListeners();
    }

    public List<ScannedDevice> getScannedDevices() {
        return new ArrayList<>(scannedDevices.values());
    }

    public Set<String> getBoundDevices() {
        return new HashSet<>(boundAddresses);
    }

    public boolean isConnected(String address) {
        GattSession session = sessions.get(address);
        // Ready means the notification descriptor write succeeded; a session still connecting
        // counts as not connected.
        return session != null && session.ready;
    }

    PairingState getConnectionFlow() {
        return connectionFlow;
    }

    public String describeSummary() {
        int connected = 0;
        for (String address : boundAddresses) {
            if (isConnected(address)) connected++;
        }
        return "已绑定 " + boundAddresses.size() + " 盏，已连接 "
                + connected + " 盏 · " + status;
    }

    public int getMode() {
        return mode;
    }

    String currentStateText() {
        return buildState().toCommand();
    }

    boolean hasConnectedDevice() {
        for (String address : boundAddresses) {
            if (isConnected(address)) return true;
        }
        return false;
    }

    public static Set<String> getBoundAddresses(Context context) {
        if (context == null) return new HashSet<>();
        return new HashSet<>(context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet("bound", new HashSet<>()));
    }

    /**
     * Falls back to the default name when no name was saved for the address.
     */
    static String loadDeviceName(Context context, String address) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("name_" + address, "斯丹德流光 190");
    }

    /**
     * Changes only the stored preferences; the in-memory bound set of an existing AccountStore
     * stays the same until it is rebuilt.
     */
    static void unbindDevice(Context context, String address) {
        Set<String> bound = getBoundAddresses(context);
        bound.remove(address);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putStringSet("bound", bound)
                .remove("name_" + address)
                .apply();
    }

    /**
     * Trims the name and stores the default name when only whitespace is left; name must not be
     * null.
     */
    static void renameDevice(Context context, String address, String name) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("name_" + address, name.trim().isEmpty()
                        ? "斯丹德流光 190" : name.trim())
                .apply();
    }

    /**
     * Only bound addresses can reconnect; any old session is closed first so connect does not
     * refuse the address.
     */
    void reconnectDevice(String address) {
        if (released || !boundAddresses.contains(address)) return;
        if (!hasBluetoothPermission()) {
            status = "请授予蓝牙权限";
            notifyChangeListeners();
            return;
        }
        GattSession existing = sessions.remove(address);
        if (existing != null) closeSession(existing);
        try {
            // A null default adapter makes this call throw, and the catch reports it like
            // Bluetooth being off.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(address);
            // pairing=false: the pairing flow is not updated, and the address is already bound.
            connect(device, false);
        } catch (Exception ignored) {
            status = "请打开蓝牙后重试连接";
            notifyChangeListeners();
        }
    }

    public int getEffect() {
        return effect;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getHue() {
        return hue;
    }

    public int getSaturation() {
        return saturation;
    }

    /**
     * Plays an effect as a light show started from a lamp: effect mode with the colour's hue and
     * saturation at the given brightness, sent like every change to all connected lamps (they share
     * one state). The lamp's frame has no speed or loop field; the lamp repeats its effects itself.
     * False when that lamp is not connected, the effect is disabled or nothing was sent.
     */
    public boolean showEffect(String address, int effectId, int color, int level, int speed, boolean loop) {
        // The lamp must be ready and the effect enabled before any field changes, so a refusal
        // leaves the saved state as it was.
        if (released || address == null || !isConnected(address) || !EffectCatalog.isEffectEnabled(effectId)) {
            return false;
        }
        float[] hsv = new float[3];
        // Only hue and saturation are taken from the colour; its value is replaced by level.
        android.graphics.Color.colorToHSV(color, hsv);
        mode = 3;
        effect = effectId;
        // The hue is rounded and wrapped, so 359.6 rounds to 360 and becomes 0.
        hue = floorMod(Math.round(hsv[0]), 360);
        saturation = Math.round(hsv[1] * 100f);
        brightness = Math.max(1, Math.min(100, level));
        // applyAndSend starts its text with this prefix only when at least one lamp accepted the
        // frame; every other result counts as not sent.
        boolean sent = applyAndSend().startsWith("已向");
        showAddress = sent ? address : null;
        return sent;
    }

    /** A show runs while its lamp is connected and still in effect mode. */
    public boolean isShowing() {
        // Any later setter that leaves mode 3, or a lost connection, ends the show as this method
        // sees it, even though showAddress stays set.
        return showAddress != null && mode == 3 && isConnected(showAddress);
    }

    /** The lamp the running show was started on, or null. */
    public String getActiveDevice() {
        return showAddress;
    }

    /** Ends the show: the lamps go back to steady white light at the current brightness. */
    public void stop() {
        // With no show running this returns before any send, so it cannot change the light.
        if (showAddress == null) return;
        showAddress = null;
        // Switches to mode 1, which uses the stored temperature and brightness.
        mode = 1;
        applyAndSend();
    }

    /** Another feature takes over (a knob game): a running show ends. */
    public void pause() {
        stop();
    }

    /** {hue 0..359, saturation 0..1, brightness 0..1} of a bound lamp, or null for other addresses. */
    public float[] getColorState(String address) {
        if (address == null || !boundAddresses.contains(address)) return null;
        // The values come from the shared state and are the same for every bound lamp; the address
        // only picks bound or not.
        return new float[]{hue, saturation / 100f, brightness / 100f};
    }

    public String setBrightness(int value) {
        // With a disabled effect selected, only turning off is accepted, because applyAndSend
        // would refuse to send mode 3.
        if (mode == 3 && !EffectCatalog.isEffectEnabled(effect)) {
            if (value > 0) return "该灯效已停用，请重新选择";
            // Turning off with a disabled effect falls back to temperature mode.
            mode = 1;
        }
        brightness = Math.max(0, Math.min(100, value));
        return applyAndSend();
    }

    public String setTemperature(int value) {
        mode = 1;
        // Rounds down to a multiple of 100 and clamps to 2500..9900; for example 5678 becomes 5600
        // and 12000 becomes 9900.
        temperature = Math.max(2500, Math.min(9900, (value / 100) * 100));
        return applyAndSend();
    }

    public String setHue(int value) {
        mode = 2;
        // Wraps any integer into 0..359, so -30 becomes 330 and 725 becomes 5.
        hue = floorMod(value, 360);
        return applyAndSend();
    }

    public String setSaturation(int value) {
        mode = 2;
        saturation = Math.max(0, Math.min(100, value));
        return applyAndSend();
    }

    public String setEffect(int value) {
        if (!EffectCatalog.isEffectEnabled(value)) {
            return "该灯效已停用，请重新选择";
        }
        mode = 3;
        effect = value;
        return applyAndSend();
    }

    /** Reports whether a function action is supported. */
    public static boolean isSupportedAction(String code) {
        return EffectSettings.isValidCommand(code);
    }

    public static String actionLabel(String code) {
        return EffectSettings.describeCommand(code);
    }

    /**
     * Builds a hardware-key rule entry for a light action.
     *
     * @param profileId rule identifier
     * @param code light command
     * @return rule entry
     */
    public static FunctionCatalog.Binding buildRule(String profileId, String code) {
        // Unsupported codes and disabled effects throw, so the catalogue never gets a rule it
        // cannot run.
        if (!isSupportedAction(code)) throw new IllegalArgumentException("action");
        if (EffectSettings.isEffectDisabled(code)) {
            throw new IllegalArgumentException("该灯效已停用，请重新选择");
        }
        FunctionCatalog.Binding entry = new FunctionCatalog.Binding(profileId,
                actionLabel(code), code, 0, 0, "APP", "", "1", "direct", "", "");
        entry.vehicleProfileId = CarModels.getCurrent().id;
        entry.menuCategory = "灯光";
        entry.inputModes = "button,rotary";
        entry.capabilityWritable = false;
        entry.builtIn = true;
        entry.capabilityDescription = "需先配对流光 190；已连接的灯同步调整";
        // Continuous commands become sliders with the default, minimum and maximum from
        // LightHelper.
        if (EffectSettings.isContinuousCommand(code)) {
            entry.controlMode = "slider";
            entry.writeValue = String.valueOf(LightHelper.defaultValue(code));
            entry.minValue = String.valueOf(LightHelper.minValue(code));
            entry.maxValue = String.valueOf(LightHelper.maxValue(code));
        }
        if (code.startsWith("SIDANDE_EFFECT_SET:")) {
            // Effect presets are button-only.
            entry.inputModes = "button";
        }
        return entry;
    }

    static List<FunctionCatalog.Binding> filterRules(FunctionCatalog catalog) {
        List<FunctionCatalog.Binding> rules = new ArrayList<>();
        for (FunctionCatalog.Binding entry : catalog.allBindings()) {
            // Keeps only catalogue bindings whose action has this prefix and is both supported and
            // not disabled.
            if (entry.action != null && entry.action.startsWith("SIDANDE_SET:")
                    && isSupportedAction(entry.action)
                    && !EffectSettings.isEffectDisabled(entry.action)) {
                rules.add(entry);
            }
        }
        return rules;
    }

    /**
     * Applies one built-in function locally and relays the result to every
     * connected Sidande light.
     */
    public String applyAction(String code, int value) {
        if (!isSupportedAction(code)) return "不支持的灯光动作";
        if (EffectSettings.isEffectDisabled(code)) return "该灯效已停用，请重新选择";
        // Checked before any state change, so with no bound lamp the command is not applied at
        // all.
        if (boundAddresses.isEmpty()) return "请先在我的设备配对流光 190";
        // The command runs on a copy of the seven fields; if it throws, the fields here stay as
        // they were and its message is returned.
        EffectSettings state = buildState();
        try {
            state.applyCommand(code, value);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        // All seven fields are copied back, including lastBrightness, which the command may set
        // for power toggles.
        mode = state.mode;
        brightness = state.brightness;
        temperature = state.temperature;
        hue = state.hue;
        saturation = state.saturation;
        effect = state.effect;
        lastBrightness = state.lastBrightness;
        return applyAndSend();
    }

    String describeState() {
        return buildState().describeState();
    }

    String describeMode(String modeKey) {
        // Non-continuous keys, such as power, describe the whole state instead of one value.
        if (!EffectSettings.isContinuousCommand(modeKey)) return describeState();
        return EffectSettings.describeCommand(modeKey)
                + " · " + LightHelper.format(modeKey, getModeValue(modeKey));
    }

    int getModeValue(String modeKey) {
        if (MODE_TEMPERATURE_KEY.equals(modeKey)) return temperature;
        if (MODE_COLOR_KEY.equals(modeKey)) return hue;
        if ("SIDANDE_SATURATION".equals(modeKey)) return saturation;
        if (MODE_EFFECT_KEY.equals(modeKey)) return effect;
        return brightness;
    }

    void setCruiseRestoreRule(String modeKey) {
        Set<String> selected = new HashSet<>();
        // Stores at most one key; a null or empty key clears the rule.
        if (modeKey != null && !modeKey.isEmpty()) selected.add(modeKey);
        prefs.edit().putStringSet("cruise_restore_rules", selected).apply();
        if (listener != null) {
            // Uses whether any bound lamp is ready, since nothing is sent here.
            listener.onStateChanged(hasConnectedDevice(),
                    mode == 2
                            && brightness == 100 && hue == 240 && saturation == 100,
                    brightness > 0);
        }
    }

    /** Returns the saved cruise restore rules. */
    Set<String> getCruiseRestoreRules() {
        return new HashSet<>(
                prefs.getStringSet("cruise_restore_rules", new HashSet<>()));
    }

    void setCruiseRestoreSeconds(int seconds) {
        // Clamped to 1..60 on both write and read; with nothing saved the read gives 5.
        prefs.edit().putInt("cruise_restore_seconds",
                Math.max(1, Math.min(60, seconds))).apply();
    }

    int getCruiseRestoreSeconds() {
        return Math.max(1, Math.min(60,
                prefs.getInt("cruise_restore_seconds", 5)));
    }

    /** Stops pairing and closes sessions of lights being paired that never became ready. */
    void releaseUnpaired() {
        // Stopping pairing also stops the scan only when no lamp is bound.
        stopPairing();
        pendingSession = null;
        connectionFlow.reset();
        for (GattSession session : new ArrayList<>(sessions.values())) {
            // bound is the pairing flag of the session; background reconnections of bound lamps
            // are left running.
            if (session.bound && !session.ready) {
                sessions.remove(session.address);
                closeSession(session);
            }
        }
    }

    public void release() {
        listener = null;
        // Set first: the checks in connect, scans, timeouts and restores all return early once
        // this is true.
        released = true;
        pairingMode = false;
        stopScan();
        pendingSession = null;
        connectionFlow.reset();
        // A copy is iterated because closing sessions must not change the map during iteration;
        // the map is cleared afterwards.
        for (GattSession session : new ArrayList<>(sessions.values())) closeSession(session);
        sessions.clear();
        changeListeners.clear();
    }

    private void startScanIfNeeded() {
        // Scans only when pairing is on or lamps are bound, and never twice at once.
        if (released || scanning || (!pairingMode && boundAddresses.isEmpty())) return;
        if (!hasBluetoothPermission()) {
            status = "请授予蓝牙和定位权限";
            notifyChangeListeners();
            // Missing permission or Bluetooth off retries in 20 seconds, but only while lamps are
            // bound (see scheduleRestore).
            scheduleRestore(20000L);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status = "请打开蓝牙";
            notifyChangeListeners();
            scheduleRestore(20000L);
            return;
        }
        try {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                status = "蓝牙扫描器未就绪";
                notifyChangeListeners();
                // A missing scanner returns without a retry.
                return;
            }
            // Unfiltered scan; device names are matched in the callback.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, settings, scanCallback);
            scanning = true;
            // The timeout below captures this number; stopScan and scan failure bump it, so only
            // the timeout of the current scan takes effect.
            int generation = ++scanGeneration;
            status = pairingMode ? "正在扫描 SIS 灯，请先断开官方 App 或小程序" : "正在寻找已配对的灯";
            notifyChangeListeners();
            // Every scan lasts at most 12 seconds.
            handler.postDelayed(() -> onScanTimeout(generation), 12000L);
        } catch (SecurityException ignored) {
            status = "缺少蓝牙扫描权限";
            notifyChangeListeners();
        } catch (Exception e) {
            status = "扫描无法启动：" + e.getClass().getSimpleName();
            notifyChangeListeners();
        }
    }

    private void onScanTimeout(int generation) {
        // A scan that was stopped or restarted since this timeout was posted has a different
        // number, so this one returns.
        if (released || scanGeneration != generation) return;
        stopScan();
        if (pairingMode) {
            pairingMode = false;
            status = "扫描结束，可重新扫描";
            notifyChangeListeners();
        }
        // With lamps bound this gives a cycle: 12 seconds of scanning, then a 15-second pause,
        // until every bound lamp has a session.
        scheduleRestore(15000L);
    }

    private void stopScan() {
        if (!scanning) return;
        // Invalidates the pending timeout of the scan being stopped.
        scanGeneration++;
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception ignored) {
        }
        scanning = false;
        scanner = null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are posted to the main handler so scannedDevices and sessions change only
            // there.
            handler.post(() -> handleScanResult(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> handleScanFailure(errorCode));
        }

        private void handleScanResult(ScanResult result) {
            if (released || result == null || result.getDevice() == null) return;
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            String name = null;
            try {
                if (result.getScanRecord() != null) {
                    // The name in the advertisement comes first; the cached device name is the
                    // fallback, and a SecurityException leaves the name null.
                    name = result.getScanRecord().getDeviceName();
                }
                if (name == null) name = device.getName();
            } catch (SecurityException ignored) {
            }
            // Only lamps whose name EffectCatalog accepts are listed, and listeners hear only
            // about new entries or changed names.
            if (pairingMode && EffectCatalog.isLightName(name)) {
                ScannedDevice previous = scannedDevices.put(
                        address, new ScannedDevice(address, name));
                if (previous == null || !previous.name.equals(name)) {
                    notifyChangeListeners();
                }
            }
            // Bound lamps connect in the background as soon as they are seen; pairing=false keeps
            // the pairing flow out of it.
            if (boundAddresses.contains(address) && !sessions.containsKey(address)) {
                connect(device, false);
            }
        }

        private void handleScanFailure(int errorCode) {
            scanning = false;
            scanner = null;
            // Invalidates the pending timeout, since the scan already ended.
            scanGeneration++;
            status = "扫描失败 " + errorCode + "，请检查蓝牙权限";
            notifyChangeListeners();
            scheduleRestore(20000L);
        }
    };

    private void scheduleRestore(long delayMillis) {
        // With no lamps bound there is nothing to reconnect, so pairing scans are never restarted
        // this way.
        if (released || boundAddresses.isEmpty() || restorePending) return;
        restorePending = true;
        handler.postDelayed(() -> {
            restorePending = false;
            startScanIfNeeded();
        }, delayMillis);
    }

    private void connect(BluetoothDevice device, boolean pairing) {
        String address = device.getAddress();
        if (released || sessions.containsKey(address)) return;
        GattSession session = new GattSession(address, pairing);
        // Registered before connectGatt so that early callbacks can find the session through
        // sessionFor.
        sessions.put(address, session);
        if (pairing) pendingSession = session;
        try {
            session.gatt = device.connectGatt(context, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
            // A null result goes to the catch, which removes and closes the session like any
            // failure to start.
            if (session.gatt == null) throw new IllegalStateException("GATT null");
            status = "正在连接 " + address;
            notifyChangeListeners();
            scheduleConnectTimeout(session);
        } catch (Exception ignored) {
            abortSession(session, "蓝牙连接未能启动", MSG_CHECK_POWER_RETRY);
        }
    }

    private void scheduleConnectTimeout(final GattSession session) {
        handler.postDelayed(() -> onConnectTimeout(session), 18000L);
    }

    private void onConnectTimeout(GattSession session) {
        // Acts only when this exact session is still registered and not ready; a replaced or
        // finished session is left alone.
        if (sessions.get(session.address) == session && !session.ready) {
            abortSession(session, "等待灯具响应超时（18 秒）", MSG_CHECK_POWER_RETRY);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int statusCode, int newState) {
            handler.post(() -> {
                GattSession session = sessionFor(gatt);
                if (session == null) return;
                // Any non-success status or a disconnect ends the session; reconnection then
                // depends on the next scan seeing the lamp.
                if (statusCode != BluetoothGatt.GATT_SUCCESS
                        || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    abortSession(session, "蓝牙连接断开（状态码 " + statusCode + "）",
                            MSG_CHECK_POWER_RETRY);
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setFlowState(session, PairingState.Status.IDENTIFYING);
                    try {
                        // If the MTU request cannot be sent, discovery starts now; otherwise
                        // onMtuChanged starts it, and after 2.5 seconds this fallback starts it if
                        // no MTU reply came.
                        if (!gatt.requestMtu(185)) discoverServices(session);
                        else handler.postDelayed(
                                () -> { if (sessionFor(gatt) == session && !session.discovering) {
                                    discoverServices(session); } }, 2500L);
                    } catch (Exception ignored) {
                        discoverServices(session);
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int statusCode) {
            handler.post(() -> {
                GattSession session = sessionFor(gatt);
                // Discovery starts whatever MTU was granted; the discovering flag keeps the
                // fallback from starting it a second time.
                if (session != null) discoverServices(session);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int statusCode) {
            handler.post(() -> {
                GattSession session = sessionFor(gatt);
                if (session == null) return;
                if (statusCode != BluetoothGatt.GATT_SUCCESS) {
                    abortSession(session, "读取灯具服务失败（状态码 " + statusCode + "）",
                            MSG_RESET_SWITCH_RETRY);
                    return;
                }
                // The lamp must offer the service, a writable write characteristic, a notifying
                // notify characteristic and its descriptor, or the session is dropped.
                BluetoothGattService service = gatt.getService(EffectCatalog.SERVICE_UUID);
                BluetoothGattCharacteristic write = service == null ? null
                        : service.getCharacteristic(EffectCatalog.WRITE_UUID);
                BluetoothGattCharacteristic notify = service == null ? null
                        : service.getCharacteristic(EffectCatalog.NOTIFY_UUID);
                BluetoothGattDescriptor cccd = notify == null ? null
                        : notify.getDescriptor(EffectCatalog.CCCD_UUID);
                if (write == null || notify == null || cccd == null
                        || (write.getProperties()
                                & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                        || (notify.getProperties()
                                & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    abortSession(session, "灯具未提供所需的完整控制服务",
                            "请核对灯具型号；当前未通过流光 190 协议校验（A002/C304/C305），"
                                    + "请提供铭牌及本页提示，不能仅凭蓝牙名称判断兼容。");
                    return;
                }
                // Frames are written to this characteristic, but flushPendingPayload waits for
                // ready before using it.
                session.characteristic = write;
                setFlowState(session, PairingState.Status.FINISHING);
                try {
                    // Notifications need both the local registration and the descriptor write; the
                    // session becomes ready only when onDescriptorWrite confirms the write.
                    if (!gatt.setCharacteristicNotification(notify, true)) {
                        throw new IllegalStateException("notification");
                    }
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(cccd)) {
                        throw new IllegalStateException("CCCD");
                    }
                } catch (Exception ignored) {
                    abortSession(session, "未能启用灯具通信通知", MSG_RESET_SWITCH_RETRY);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int statusCode) {
            handler.post(() -> {
                GattSession session = sessionFor(gatt);
                if (session == null) return;
                // Only a successful write of the notification descriptor marks the session ready;
                // any other descriptor result ends the session.
                if (EffectCatalog.CCCD_UUID.equals(descriptor.getUuid())
                        && statusCode == BluetoothGatt.GATT_SUCCESS) {
                    session.ready = true;
                    if (pendingSession == session) {
                        connectionFlow.updateState(PairingState.Status.SUCCEEDED);
                        pendingSession = null;
                    }
                    // Pairing sessions join the bound set here, so a lamp that fails before this
                    // point is never saved.
                    if (session.bound) {
                        boundAddresses.add(session.address);
                        prefs.edit().putStringSet("bound",
                                new HashSet<>(boundAddresses)).apply();
                    }
                    status = "已连接 " + session.address;
                    notifyChangeListeners();
                } else {
                    abortSession(session, "灯具通信确认失败（状态码 " + statusCode + "）",
                            MSG_RESET_SWITCH_RETRY);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int statusCode) {
            handler.post(() -> {
                GattSession session = sessionFor(gatt);
                if (session == null) return;
                // The write slot is free again, so the newest pending frame, if any, can go out
                // next.
                session.writing = false;
                if (statusCode != BluetoothGatt.GATT_SUCCESS) {
                    failSession(session, "灯光写入失败 (" + statusCode + ")");
                    return;
                }
                flushPendingPayload(session);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Called directly on the callback's own thread, without going through the handler.
            EffectCatalog.onNotification(characteristic.getValue());
        }

    };

    private void discoverServices(GattSession session) {
        // Guards against starting discovery twice for one session, from both onMtuChanged and the
        // MTU fallback.
        if (session.discovering) return;
        session.discovering = true;
        setFlowState(session, PairingState.Status.IDENTIFYING);
        try {
            if (!session.gatt.discoverServices()) {
                failSession(session, "无法发现灯光服务");
            }
        } catch (Exception ignored) {
            failSession(session, "无法发现灯光服务");
        }
    }

    private void queuePayload(GattSession session, byte[] payload) {
        // Single slot: a newer frame replaces one that is still waiting, so three quick changes
        // during a write send only the last one afterwards.
        session.pendingPayload = payload;
        flushPendingPayload(session);
    }

    private void flushPendingPayload(GattSession session) {
        // Only one write may be in flight per session; onCharacteristicWrite calls this again when
        // it finishes.
        if (!session.ready || session.writing) return;
        byte[] payload = session.pendingPayload;
        if (payload == null || session.gatt == null) return;
        session.pendingPayload = null;
        try {
            session.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            session.characteristic.setValue(payload);
            session.writing = true;
            // The number taken here lets the 6-second timeout tell whether the same write is still
            // outstanding.
            int seq = ++session.writeSeq;
            if (!session.gatt.writeCharacteristic(session.characteristic)) {
                throw new IllegalStateException("writeCharacteristic");
            }
            handler.postDelayed(() -> onWriteTimeout(session, seq), 6000L);
        } catch (Exception ignored) {
            session.writing = false;
            failSession(session, "灯光写入无法启动");
        }
    }

    private void onWriteTimeout(GattSession session, int seq) {
        if (sessions.get(session.address) == session && session.writing
                && session.writeSeq == seq) {
            failSession(session, "灯光写入超时");
        }
    }

    private void failSession(GattSession session, String reason) {
        abortSession(session, reason, MSG_RESET_SWITCH_RETRY);
    }

    private void abortSession(GattSession session, String reason, String advice) {
        // Stale callbacks and timeouts for a session that was already removed or replaced return
        // here, so status is not overwritten twice.
        if (sessions.get(session.address) != session) return;
        if (pendingSession == session) {
            connectionFlow.fail(reason, advice);
            pendingSession = null;
        }
        sessions.remove(session.address);
        closeSession(session);
        status = reason + " · " + session.address;
        notifyChangeListeners();
    }

    private String applyAndSend() {
        // Refuses to send or save while a disabled effect is selected.
        if (mode == 3 && !EffectCatalog.isEffectEnabled(effect)) return "该灯效已停用，请重新选择";
        if (boundAddresses.isEmpty()) return "请先在我的设备配对流光 190";
        // A zero brightness (off) leaves the remembered level as it was.
        if (brightness > 0) lastBrightness = brightness;
        // Settings are saved before any lamp is reached, so they survive even when nothing is
        // connected.
        prefs.edit()
                .putInt("last_brightness", lastBrightness)
                .putInt("mode", mode)
                .putInt("brightness", brightness)
                .putInt("temperature", temperature)
                .putInt("hue", hue)
                .putInt("saturation", saturation)
                .putInt("effect", effect)
                .apply();
        int successful = 0;
        byte[] payload = buildPayload();
        // Iterates a copy because queuePayload can fail a session and remove it from the map.
        for (GattSession session : new ArrayList<>(sessions.values())) {
            if (!boundAddresses.contains(session.address) || !session.ready) continue;
            queuePayload(session, payload);
            // Counted only if the session is still registered and ready after queuing; a frame
            // waiting behind an earlier write still counts.
            if (sessions.get(session.address) == session && session.ready) successful++;
        }
        notifyChangeListeners();
        if (listener != null) {
            listener.onStateChanged(successful > 0,
                    mode == 2
                            && brightness == 100 && hue == 240 && saturation == 100,
                    brightness > 0);
        }
        if (successful == 0) {
            // With no lamp reached, a scan is started to find bound lamps; the saved settings are
            // sent on the next change.
            startScanIfNeeded();
            return "灯未连接，已保存设置；连接后请再操作一次";
        }
        return "已向 " + successful + " 盏灯发送：" + describeState();
    }

    private byte[] buildPayload() {
        return EffectCatalog.encode(mode, brightness, temperature, hue, saturation, effect);
    }

    private EffectSettings buildState() {
        return new EffectSettings(mode, brightness, temperature, hue,
                saturation, effect, lastBrightness);
    }

    private static int floorMod(int value, int divisor) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding the divisor
        // gives 330.
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    private boolean hasBluetoothPermission() {
        // Android 12 and later need scan and connect permissions; earlier versions need fine
        // location for LE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(
                    android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(
                            android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private GattSession sessionFor(BluetoothGatt gatt) {
        // The session is looked up by the device address of the GATT object.
        GattSession session = sessions.get(gatt.getDevice().getAddress());
        if (session != null && session.gatt == null) {
            // A callback may arrive before connectGatt() has returned.
            session.gatt = gatt;
        }
        // A callback from an older GATT object of the same address gets null, so it cannot touch
        // the current session.
        return session == null || session.gatt != gatt ? null : session;
    }

    private void closeSession(GattSession session) {
        if (session.gatt == null) return;
        try {
            // Disconnect and close are tried separately, so close still runs when disconnect
            // throws.
            session.gatt.disconnect();
        } catch (Exception ignored) {
        }
        try {
            session.gatt.close();
        } catch (Exception ignored) {
        }
        // Setting gatt to null makes repeated calls do nothing, and sessionFor rejects later
        // callbacks from the closed object.
        session.gatt = null;
    }

    private void notifyChangeListeners() {
        // A copy is iterated so that listeners can add or remove themselves during onUpdate.
        for (ChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.onUpdate();
        }
    }

    private void reportError(String message, String recovery) {
        connectionFlow.fail(message, recovery);
        status = message;
        notifyChangeListeners();
    }

    private void setFlowState(GattSession session,
            PairingState.Status phase) {
        // Background sessions do not change the pairing flow; only pendingSession does.
        if (pendingSession == session) {
            connectionFlow.updateState(phase);
            notifyChangeListeners();
        }
    }

    private static final class GattSession {
        final String address;
        /**
         * True for sessions opened by connectDevice (pairing=true); such sessions are added to the
         * bound set once ready.
         */
        final boolean bound;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        boolean ready;
        boolean discovering;
        boolean writing;
        int writeSeq;
        /**
         * The next frame to write; it holds at most one, and the newest frame replaces the old
         * one.
         */
        byte[] pendingPayload;

        GattSession(String address, boolean bound) {
            this.address = address;
            this.bound = bound;
        }
    }
}
