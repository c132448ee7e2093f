/*
 * Shows a Bluetooth LE search dialog that lists nearby knobs advertising the name "Ulanzi Dial",
 * or using the address stored for the chosen config, and connects to the one the user taps.
 * showChooser is the entry point: it offers saved profiles and recoverable devices, or opens the
 * dialog directly with an empty config when there are none. show builds the view, calls
 * startService and registers for activity lifecycle callbacks. Scan callbacks are posted to the
 * main-thread handler and dropped unless they belong to the current scan. Pausing stops the scan
 * and cancels any pending connect, dismissal or destruction ends the dialog for good, and success
 * opens the default menu settings.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConfirmDialog implements Application.ActivityLifecycleCallbacks {
  private final MainActivity activity;
  private final KnobService service;
  private final KnobController controller;
  private final String deviceConfig;
  private final Runnable onDone;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Maps each accepted address to the elapsedRealtime of its latest advertisement; connectTo
   * rejects entries older than 30 s, and onScanTimeout uses emptiness to pick its message.
   */
  private final Map<String, Long> lastSeen = new LinkedHashMap<>();
  /**
   * One button per accepted address in discovery order, capped at 20 by handleResult; cleared at
   * each new scan.
   */
  private final Map<String, TextView> candidateViews = new LinkedHashMap<>();
  private LinearLayout deviceList;
  private TextView statusText;
  private TextView searchButton;
  private AlertDialog dialog;
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  /**
   * closed is permanent once close runs, while paused follows the activity; both make
   * isCurrentScan reject late callbacks.
   */
  private boolean closed;
  private boolean paused;
  /**
   * Keeps startReselect and releasePause paired so repeated resume or pause events call each only
   * once.
   */
  private boolean controllerActive;
  /**
   * roundCount grows across scans; the three counters after it are reset per round and only
   * reported in the stopScan log.
   */
  private int roundCount;
  private int resultCount;
  private int unnamedCount;
  private int matchedCount;
  private long scanStartTime;
  private String lastAddress = "";
  /**
   * Key returned by controller.connect, handed to cancelPending when the page pauses or closes.
   */
  private String configKey = "";
  private boolean connecting;


  /**
   * keys and labels stay parallel so the chosen index maps back to a config; the trailing empty
   * key means a new config, e.g. one profile plus one deleted device gives three choices.
   */
  static void showChooser(final MainActivity activity, final KnobService service, final Runnable onDone) {
    DeviceRepository repository = new DeviceRepository(activity);
    List<String> keys = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    for (DeviceRepository.DeviceInfo entry : repository.loadProfiles()) {
      if (DeviceConstants.isUlanziName(entry.mac)) {
        keys.add(entry.mac);
        labels.add("重新连接：" + repository.getDisplayName(entry.mac) + " · 保留配置");
      }
    }
    for (String address : repository.listUlanziDevices()) {
      String name = repository.getDeviceAlias(address);
      if (name.isEmpty()) name = "优篮子 D100H";
      keys.add(address);
      // Shows the last four characters, e.g. "AA:BB:CC:DD:EE:FF" gives "E:FF".
      labels.add("恢复已删除设备的配置：" + name + " · " + address.substring(address.length() - 4));
    }
    if (keys.isEmpty()) {
      new ConfirmDialog(activity, service, "", onDone).show();
      return;
    }
    keys.add("");
    labels.add("添加另一台 D100H（新配置）");
    ViewFactory.showChoiceDialog(activity, "连接优篮子 D100H", "原设备断开时请选择重新连接，保留按键配置",
        labels.toArray(new String[0]), (dialog, which) -> new ConfirmDialog(activity, service, keys.get(which), onDone).show());
  }

  ConfirmDialog(MainActivity activity, KnobService service, String deviceConfig, Runnable onDone) {
    this.activity = activity;
    this.service = service;
    // With no service the controller is null, and startScan then stops at the not-ready message.
    this.controller = service == null ? null : service.getKnobConnection();
    this.deviceConfig = deviceConfig;
    this.onDone = onDone;
  }

  void show() {
    // Called before the view exists so the controller is switched over before the user can start a
    // scan.
    startService();
    LinearLayout root = ViewFactory.createColumn(activity);
    root.addView(ViewFactory.createBodyText(activity,
        "7 个按键分别绑定短按、长按；中央旋钮绑定按一下和两个旋转方向。"));
    root.addView(ViewFactory.createSecondaryText(activity, "请停车操作，让 D100H "
        + "配对灯闪烁，并断开它与手机、电脑的连接。"
        + "无需在原车蓝牙页面配对。\n"
        + "首次使用请先在“设置 → 灯效与后台 → 独立 ADB 配置”完成连接；当前吉联固件尚不支持这款设备。"));
    // A non-empty deviceConfig means reconnecting an existing profile, which changes the texts
    // here, the title and the candidate labels.
    if (deviceConfig != null && !deviceConfig.isEmpty()) {
      root.addView(ViewFactory.createSecondaryText(activity,
          "本次重新连接保留这台设备已有的按键绑定。请只选择你正在操作的那台旋钮。"));
    }
    statusText = ViewFactory.createBodyText(activity, "点击搜索，选择你的 Ulanzi Dial");
    root.addView(statusText);

    searchButton = ViewFactory.createButton(activity, "搜索 Ulanzi 蓝牙", true);
    searchButton.setOnClickListener(v -> startScan());
    root.addView(searchButton);
    deviceList = ViewFactory.createColumn(activity);
    root.addView(deviceList);

    String title = deviceConfig == null || deviceConfig.isEmpty() ? "添加优篮子 D100H" : "重新连接 D100H";
    String message = deviceConfig == null || deviceConfig.isEmpty()
        ? "搜索并连接后即可设置动作" : "保留这台设备原有的按键配置";
    dialog = ViewFactory.showDialog(activity, title, message, root, null, "关闭", null);
    // Dismissal goes through close, which also unregisters the lifecycle callbacks registered on
    // the next line.
    dialog.setOnDismissListener(d -> close());
    activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  private void startScan() {
    // A second tap while a scan runs only refreshes the hint instead of restarting the round.
    if (closed || paused || connecting) return;
    if (scanCallback != null) {
      statusText.setText("正在搜索，请保持旋钮配对灯闪烁；发现后可直接点选");
      return;
    }
    // Clears any leftover scan and pending handler posts before the old list is emptied.
    stop();
    lastSeen.clear();
    candidateViews.clear();
    deviceList.removeAllViews();
    if (controller == null) {
      statusText.setText("后台服务尚未就绪，请返回后重试");
      return;
    }
    if (!LocationPermissions.hasFineLocation(activity)) {
      statusText.setText("请允许蓝牙扫描权限后重新搜索");
      LocationPermissions.requestLocationPermission(activity);
      return;
    }
    // On API 31 and above the scan and connect permissions are needed on top of fine location.
    if (Build.VERSION.SDK_INT >= 31
        && (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
        != android.content.pm.PackageManager.PERMISSION_GRANTED
        || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        != android.content.pm.PackageManager.PERMISSION_GRANTED)) {
      activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_CONNECT}, 7);
      statusText.setText("请允许附近设备权限后重新搜索");
      return;
    }
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        statusText.setText("请先开启车机蓝牙");
        return;
      }
      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) {
        statusText.setText("蓝牙扫描暂不可用");
        return;
      }
      // Results from this address are accepted even without the expected name.
      lastAddress = controller.getDeviceAddress(deviceConfig);
      scanStartTime = SystemClock.elapsedRealtime();
      roundCount++;
      resultCount = 0;
      unnamedCount = 0;
      matchedCount = 0;
      // A fresh callback per round lets isCurrentScan compare identity, so results still queued
      // from an older round are ignored.
      ScanCallback current = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          handler.post(() -> handleResult(this, result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          if (results == null) return;
          for (ScanResult result : results) {
            handler.post(() -> handleResult(this, result));
          }
        }

        @Override
        public void onScanFailed(int code) {
          handler.post(() -> handleFailure(code));
        }

        private void handleFailure(int errorCode) {
          if (!isCurrentScan(this)) return;
          stopScan("失败，code=" + errorCode);
          String message;
          // Error code 6 gets its own message; every other code is shown as a number.
          if (errorCode == 6) {
            message = "搜索过于频繁（6），请稍后再点搜索";
          } else {
            message = "搜索失败（" + errorCode + "），请稍后重新搜索";
          }
          statusText.setText(message);
        }
      };
      scanCallback = current;
      controller.logSearch("第 " + roundCount + " 轮开始，已有地址线索=" + !lastAddress.isEmpty());
      ScanSettings settings = new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
      // No filters are passed, so every advertisement reaches handleResult, which does the
      // filtering.
      scanner.startScan(null, settings, current);
      statusText.setText("搜索中…请保持旋钮配对灯闪烁");
      searchButton.setText("搜索中…");
      // stopScan removes this post; if it still runs, isCurrentScan stops it acting on a later
      // round.
      handler.postDelayed(() -> onScanTimeout(current), 30_000);
    } catch (SecurityException security) {
      stopScan("权限不足");
      statusText.setText("蓝牙权限不足，请在应用权限中允许后重试");
    } catch (Exception ignored) {
      stopScan("启动异常");
      statusText.setText("扫描未能启动，请重试");
    }
  }

  /**
   * Example: seen at 100000 ms and tapped at 131000 ms gives 31000 > 30000, so the user must
   * search again; an address never seen counts as 0.
   */
  private void connectTo(String address) {
    if (closed || paused || connecting) return;
    Long lastSeenTime = lastSeen.getOrDefault(address, 0L);
    if (SystemClock.elapsedRealtime() - lastSeenTime > 30_000L) {
      statusText.setText("设备已一段时间没有广播，请重新搜索");
      return;
    }
    // Set before stopScan so isCurrentScan rejects anything still queued, and a second tap returns
    // early.
    connecting = true;
    stopScan("已选择设备");
    searchButton.setEnabled(false);
    for (TextView candidate : candidateViews.values()) candidate.setEnabled(false);
    statusText.setText("正在连接并验证，请保持车机亮屏…");
    configKey = controller.connect(address, deviceConfig, this::onConnectResult);
  }

  /**
   * An empty failureMessage means success. On failure only the search button is re-enabled, so a
   * new search rebuilds the candidate list.
   */
  private void onConnectResult(String address, String failureMessage) {
    connecting = false;
    if (closed) return;
    if (!failureMessage.isEmpty()) {
      statusText.setText(failureMessage);
      searchButton.setEnabled(true);
      return;
    }
    // Cleared before dismiss because the dismiss listener runs close, which would otherwise pass
    // this connection's key to cancelPending.
    configKey = "";
    dialog.dismiss();
    // onDone runs now and again from notifyDone after the menu settings finish.
    onDone.run();
    DeviceRepository repository = new DeviceRepository(activity);
    TemporaryMenuDialog.showDefaultMenuSettings(activity, repository, new FunctionCatalog(activity),
        address, () -> notifyDone(address));
  }

  private void notifyDone(String address) {
    if (service != null) service.onDeviceConfigChanged(address);
    onDone.run();
  }

  /**
   * Counters are updated before filtering so the log covers every result. The name comes from the
   * scan record, falling back to the device name, and matches case-insensitively.
   */
  private void handleResult(ScanCallback current, ScanResult result) {
    if (!isCurrentScan(current) || result == null || result.getDevice() == null) return;
    try {
      resultCount++;
      String address = result.getDevice().getAddress();
      String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
      if (name == null || name.trim().isEmpty()) name = result.getDevice().getName();
      if (name == null) name = "";
      name = name.trim();
      boolean targetName = "Ulanzi Dial".equalsIgnoreCase(name);
      if (name.isEmpty()) {
        unnamedCount++;
      }
      boolean originalAddress = !lastAddress.isEmpty() && lastAddress.equals(address);
      if (originalAddress) {
        matchedCount++;
      }
      if (!targetName && !originalAddress) {
        return;
      }
      if (!AddressFilter.isMacAddress(address)) return;
      // Refreshed on every repeat advertisement, even for addresses that already have a button,
      // keeping connectTo's 30 s check current.
      lastSeen.put(address, SystemClock.elapsedRealtime());
      if (candidateViews.containsKey(address) || candidateViews.size() >= 20) return;
      String label = targetName ? "Ulanzi Dial" : "原旋钮候选";
      TextView button = ViewFactory.createButton(activity,
          label + " · " + address.substring(12)
              + (deviceConfig == null || deviceConfig.isEmpty() ? "  连接添加" : "  重新连接 · 保留配置"),
          false);
      candidateViews.put(address, button);
      deviceList.addView(button);
      button.setOnClickListener(v -> connectTo(address));
    } catch (SecurityException ignored) {
    }
  }

  private void onScanTimeout(ScanCallback current) {
    if (!isCurrentScan(current)) return;
    stopScan("搜索结束");
    String message;
    if (lastSeen.isEmpty()) {
      message = "未发现 Ulanzi Dial，请长按旋钮进入配对、保持配对灯闪烁后重新搜索";
    } else {
      message = "选择下方设备连接；请确认是你正在操作的旋钮";
    }
    statusText.setText(message);
  }

  private void stop() { stopScan("停止"); }

  /**
   * Fields are nulled first so isCurrentScan turns false at once, and removing every handler
   * message also drops the timeout and queued results. The log only runs when a scan was started,
   * which required a non-null controller.
   */
  private void stopScan(String reason) {
    BluetoothLeScanner previousScanner = scanner;
    ScanCallback previousCallback = scanCallback;
    scanner = null;
    scanCallback = null;
    handler.removeCallbacksAndMessages(null);
    if (previousScanner != null && previousCallback != null) {
      try { previousScanner.stopScan(previousCallback); } catch (Exception ignored) { }
      long duration = SystemClock.elapsedRealtime() - scanStartTime;
      controller.logSearch("第 " + roundCount + " 轮" + reason + "，耗时=" + duration + "ms，收到="
          + resultCount + "，无名称=" + unnamedCount + "，原地址=" + matchedCount
          + "，候选=" + candidateViews.size());
    }
    // Null until show has built the button.
    if (searchButton != null) searchButton.setText("重新搜索");
  }

  private boolean isCurrentScan(ScanCallback scanCallback) {
    return !closed && !paused && !connecting && scanner != null && this.scanCallback == scanCallback;
  }

  /**
   * startService and stopService only switch the controller, guarded by controllerActive; they do
   * not touch the scan.
   */
  private void startService() {
    if (controller != null && !controllerActive) {
      controllerActive = true;
      controller.startReselect();
    }
  }

  private void stopService() {
    if (controller != null && controllerActive) {
      controllerActive = false;
      controller.releasePause();
    }
  }

  /**
   * Idempotent: a dismiss followed by activity destruction runs the cleanup once.
   */
  private void close() {
    if (closed) return;
    closed = true;
    stopScan("关闭页面");
    if (controller != null) controller.cancelPending(configKey);
    stopService();
    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
  }

  /**
   * Resuming re-activates the controller but does not restart the scan; the user taps search
   * again.
   */
  @Override public void onActivityResumed(Activity activity) {
    if (activity == this.activity && !closed) {
      paused = false;
      startService();
    }
  }

  @Override public void onActivityPaused(Activity activity) {
    if (activity == this.activity) {
      paused = true;
      stopScan("页面暂停");
      if (controller != null) controller.cancelPending(configKey);
      stopService();
      // Skipped after close because the dialog is already gone.
      if (!closed) statusText.setText("已暂停，请返回后重新搜索");
    }
  }

  @Override public void onActivityDestroyed(Activity activity) {
    if (activity == this.activity) close();
  }

  @Override public void onActivityCreated(Activity activity, Bundle outState) { }
  @Override public void onActivityStarted(Activity activity) { }
  @Override public void onActivityStopped(Activity activity) { }
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
