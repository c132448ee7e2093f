package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnobService extends Service {

	public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";

	public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";

	public static final String ACTION_EVCC_DUMP = "com.lanvevio.jiplus.EVCC_DUMP";

	public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";

	public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";

	public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";

	private static final long DEFAULT_DELAY_MS = 500L;

	private static final long SHORT_DELAY_MS = 35L;

	private static final int DEFAULT_LIMIT = 200;

	/**
	 * 18 minutes is 1,080,000 ms.
	 */
	private static final long IDLE_TIMEOUT_MS = 18L * 60 * 1000;

	private boolean autoLock;

	private int retryCount;

	private long lastActionTime;

	private DeviceRepository settings;

	private RotaryPickerOverlay activeSession;

	FunctionCatalog functionCatalog;

	CommandExecutor commandExecutor;

	private boolean menuOpen;

	private ButtonController session;

	private SheetCardPanel cardPanel;

	private long lastIdleMillis;

	private long accumulatedMillis;

	private long gattReadyAt;

	private boolean started;

	private boolean idleChecking;

	private BleController gattClient;

	private BluetoothLeScanner leScanner;

	private boolean paused;

	private boolean scanActive;

	private boolean destroyed;

	RuleEngine carBridge;

	private long lastProfileSwitchAt;

	KnobKeyServerBinder linkManager;

	private long idleSince;

	private int retryCount2;

	private ServiceHelper serviceHelper;

	private boolean collectionDone;

	private ScanCallback scanCallback;

	private final InputState commandQueue = new InputState();

	private final IBinder binder = new LocalBinder();

	final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Handler delayHandler = new Handler(Looper.getMainLooper());

	private long[] deviceIds = new long[0];

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			KnobService.this.removeTask("玩法准备超时，请稍后重试");
		}
	};

	private final LockGate actionQueue = new LockGate();

	/** 推送给 UI 层的状态字符串 */
	private String statusText = "未启用";

	private final Map<String, Long> deviceTimestamps = new LinkedHashMap<>();

	private String activeCardKey;

	private final Map<String, QuietToggle> activeSessions;

	private final Set<String> activeKeys;

	private final Map<JiplusLinkClient, String> deviceLabels2;

	private final Set<String> activeKeys2;

	private long idleBaselineStart;

	private final Runnable disconnectTask;

	private final BroadcastReceiver receiver;

	private final GattConnectionGuard appStateController;

	private String evccError;

	private String pendingMac;

	private final GestureSession bondRegistry;

	private final RetryBackoffTracker broadcastTracker;

	private Runnable reconnectTask;

	private String lastAddress;

	private final Map<String, String> deviceLabels;

	private final Map<String, ActionState> activeStates;

	private String currentMenuKey;

	private String pendingDetail;

	private String lastDeviceId;

	private Runnable delayedTask;

	public class LocalBinder extends Binder {
		KnobService getService() {
			return KnobService.this;
		}
	}

	private static final class PendingAction {
		FunctionCatalog.FunctionEntry button;
		ActionContext session;
		ButtonController controller;
		long startedAt;
		String key;
		Runnable onSuccess;
		Runnable cancelTask;
		String label = "";
		String detail = "";
	}

	/** 待完成的功能请求及其状态 */
	static final class PendingRequest {
		Runnable timeoutTask;
		Runnable completionTask;
		boolean cancelled;
		String status = "";
		final FunctionCatalog.FunctionEntry action;
		final String mac;
		final String actionId;
		final long timestamp;
		String detail;

		PendingRequest(FunctionCatalog.FunctionEntry action, String mac, String actionId, long timestamp, String detail) {
			this.action = action;
			this.mac = mac;
			this.actionId = actionId;
			this.timestamp = timestamp;
			// A null detail becomes "" so that later isEmpty and equals checks stay null-free.
			this.detail = detail == null ? "" : detail;
		}
	}

	/**
	 * Splits the array into chunks and sends them in order; non-object entries are skipped and a
	 * null array sends "[]". Every chunk after the first is flagged as a continuation.
	 */
	private void sendJsonArrayChunked(String key, JSONArray array, boolean flag) {
		if (array == null) {
			sendJsonPayload(key, "[]", flag);
			return;
		}
		JSONArray chunk = new JSONArray();
		int chunkIndex = 0;
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null) {
				chunk.put(object);
				// 单批序列化长度达到上限时，先发出之前攒下的部分
				if (chunk.toString().length() >= 350000) {
					chunk.remove(chunk.length() - 1);
					sendJsonChunk(key, chunk, chunkIndex, chunkIndex > 0, flag);
					chunkIndex++;
					chunk = new JSONArray();
					chunk.put(object);
				}
			}
		}
		// The trailing chunk is always sent, even when empty, so an array with no objects still
		// produces one chunk at index 0.
		sendJsonChunk(key, chunk, chunkIndex, chunkIndex > 0, flag);
	}

	/**
	 * 退出玩法：撤销玩法相关的延迟任务并清空玩法状态
	 */
	private void exitGameMode() {
		mainHandler.removeCallbacks(timeoutTask);
		mainHandler.removeCallbacks(watchdogTask);
		collectionDone = false;
		evccError = "";
		String summary = "玩法已退出，已清理玩法任务及声音";
		logAndBroadcast(summary);
	}

	/**
	 * 清理指定 MAC 上的所有状态（mac 为 null 时清理全部）
	 */
	private void clearSessionsFor(String mac) {
		RotaryPickerOverlay s = activeSession;
		// A null mac clears every device.
		if (s != null && (mac == null || mac.equals(s.title))) {
			releaseSession2();
		}
		if (mac == null || mac.equals(currentMenuKey)) {
			currentMenuKey = "";
			pendingDetail   = "";
			lastDeviceId      = "";
			menuOpen        = false;
		}
		if (mac == null) {
			activeStates.clear();
		} else {
			Iterator<String> it = activeStates.keySet().iterator();
			while (it.hasNext()) {
				// Keys are built as "mac|...". Matching on the separator keeps one MAC from
				// removing keys of another MAC that merely shares its prefix.
				if (it.next().startsWith(mac + "|")) it.remove();
			}
		}
	}

	private void dispatchRequest(String uri, String title) {
		dispatchFunction(uri, title, null);
	}

	private boolean isScreenOn() {
		try {
			PowerManager pm = (PowerManager) getSystemService("power");
			// A missing PowerManager, or any failure, counts as screen on, so callers are not
			// blocked.
			return pm != null ? pm.isInteractive() : true;
		} catch (Throwable ignored) {
			return true;
		}
	}

	/**
	 * 投递到主线程执行
	 */
	private void postPickerAction(final PendingAction action, final String text, final String key) {
		mainHandler.post(() -> scheduleUpdate(action, text, key));
	}

	/**
	 * 锁定功能选择器当前选中的功能。
	 *
	 * @param force {@code true} 表示手动选中，{@code false} 表示停留后自动锁定
	 */
	private void lockSelectedFunction(boolean force) {
		FunctionCatalog.FunctionEntry entry = session.getSelectedBinding();
		if (entry == null) {
			logAndBroadcast("功能选择器没有可执行的功能");
			session.showEmptyState(settings.getSelectorDuration());
			return;
		}
		// 手动选中已知功能时直接执行
		if (force && FxUri.isKnown(entry.target)) {
			commandExecutor.executeFeatureOnPriority(entry, 0, session.getCurrentId());
			return;
		}
		String label = LabelFormatter.resolveName(entry.carModel, entry.vehicleType, "", entry.label);
		setSelectorVisible(true);
		session.selectBinding(entry);
		postSelectorUpdate(entry, "已锁定，" + label, false, true, true);
		mainHandler.post(() -> showLockedMessage(label));
		settings.setSelectorActiveFunctionFor(session.getCurrentId(), entry.id);
		String logText = (force ? "已选中 " : "停留 " + (settings.getDwellAutoLockSeconds(session.getCurrentId())) + " 秒，已自动锁定：")
				+ entry.label;
		logAndBroadcast(logText);
		if (force) {
			triggerEnterEvent();
		}
	}

	/**
	 * 清理中转会话已改变的设备所对应的会话与任务
	 */
	private void removeStaleSessions() {
		// Keys are iterated over a copy because entries are removed inside the loop.
		for (String key : new ArrayList<>(activeSessions.keySet())) {
			if (isRelaySessionChanged(key)) {
				QuietToggle timer = activeSessions.remove(key);
				activeKeys.remove(key);
				timer.close();
			}
		}
		if (isRelaySessionChanged(activeCardKey)) {
			closeTransport();
		}
		for (JiplusLinkClient link : new ArrayList<>(deviceLabels2.keySet())) {
			String key = deviceLabels2.get(link);
			if (isRelaySessionChanged(key)) {
				deviceLabels2.remove(link);
				link.close();
			}
		}
		actionQueue.clearAll();
		if (isRelaySessionChanged(evccError)) {
			collectionDone = false;
			evccError = "";
		}
		if (session != null && isRelaySessionChanged(session.getCurrentId())) {
			cancelAutoLock();
		}
		if (isRelaySessionChanged(bondRegistry.getPendingId())) {
			restoreGesture("中转会话已改变");
		}
		// removeTask runs at most once, however many actions match.
		for (String mac : wakeController.getActions()) {
			if (isRelaySessionChanged(mac)) {
				removeTask("中转会话已改变");
				break;
			}
		}
		for (String key : new ArrayList<>(deviceLabels.keySet())) {
			if (isRelaySessionChanged(key)) {
				String label = deviceLabels.remove(key);
				if (commandExecutor != null) commandExecutor.speakWithText(label);
			}
		}
		// The profile loop needs both the executor and the settings.
		if (commandExecutor == null || settings == null) return;
		for (DeviceRepository.DeviceEntry entry : settings.loadProfiles()) {
			if (isRelaySessionChanged(entry.mac)) commandExecutor.speakWithText(entry.mac + "|");
		}
	}

	private void sendEvccEventBroadcast(String eventJson) {
		Intent i = new Intent(ACTION_EVCC_EVENT);
		i.setPackage(getPackageName());
		i.putExtra("item", eventJson == null ? "{}" : eventJson);
		sendBroadcast(i);
	}

	private void dispatchFunction(String uri, String active, FunctionCatalog.FunctionEntry origin) {
		if (!PermissionUtil.isLicensed(this) || destroyed || !isScreenOn()) return;
		String boundKey = CarSession.getCurrent().key;
		String key = DeviceRepository.normalizeKey(
				(active == null || active.isEmpty()) ? settings.getCurrentMac() : active);
		long deviceRevision = settings.getDeviceRevision(key);
		long revision = settings.getEnabledRevision();
		// Revisions and keys are captured at dispatch time so later callbacks can tell whether the
		// session has changed since.
		BooleanSupplier valid = () -> isSessionValid(revision, boundKey, key, deviceRevision);

		if ("jilisten:quiet_hold".equals(uri)) {
			showToast("请将按住暂时小声绑定到旋钮长按，并开启增强连接；其他按键可用开关暂时小声", true);
			return;
		}
		if ("jilisten:quiet_toggle".equals(uri)) {
			// The toggle closes an open session. A session that is already closed is discarded and
			// replaced by a new one.
			QuietToggle existing = activeSessions.remove(key);
			if (existing != null && existing.isOpen()) {
				existing.close();
				return;
			}
			QuietToggle timer = new QuietToggle(this, valid, k -> releaseDevice(k));
			activeSessions.put(key, timer);
			timer.start();
			return;
		}
		if ("jilisten:card".equals(uri) || "jilisten:bookmarks".equals(uri)) {
			closeTransport();
			cancelAutoLock();
			restoreGesture("打开吉听音乐卡片");
			session.clearSelection();
			activeCardKey = key;
			cardPanel = new SheetCardPanel(this, key, valid, () -> clearLastAddress());
			// If the card cannot be shown, the transport opened for it is closed again.
			if (!cardPanel.show()) {
				closeTransport();
				showToast("无法显示音乐卡片，请允许吉+显示悬浮窗", true);
				return;
			}
			if ("jilisten:bookmarks".equals(uri)) cardPanel.showBookmarks();
			return;
		}
		// At most 8 link requests are in flight at once.
		if (deviceLabels2.size() >= 8) {
			showToast("吉听正在处理，请稍后再试", false);
			return;
		}
		JiplusLinkClient client = new JiplusLinkClient(this, valid, null);
		deviceLabels2.put(client, key);
		client.send(FxUri.typeOf(uri), FxUri.bundleFor(uri),
				(result, msg) -> finishSession(client, valid, origin, result, msg));
	}

	/**
	 * 判断请求发起时的会话状态是否仍然有效
	 */
	private boolean isRequestCurrent(String key, String carKey, long revision, String buttonKey) {
		return !destroyed && PermissionUtil.isLicensed(this)
				&& carKey.equals(CarSession.getCurrent().key)
				&& settings.isEnabled()
				&& settings.matchesDeviceRevision(key, revision)
				&& buttonKey.equals(buildButtonKey(key));
	}

	private void retryPending(PendingRequest s) {
		if (isPendingCurrent(s)) {
			handleOptionsRequest(s, false);
		}
	}

	/**
	 * 盒子被扫到时的回调：过滤屏幕状态、按压状态再延迟连线。
	 */
	private void onDeviceDetected(BluetoothDevice device, KnobInput.Event rec) {
		if (isKeepAliveActive()) return;
		if (device == null || paused || recovery.isRecovering() || !isScreenOn()) return;
		if (!PermissionUtil.isLicensed(this)) return;
		String key = DeviceRepository.normalizeKey(device.getAddress());
		long resumePoint = settings.getDeviceRevision(key);
		long revision = settings.getEnabledRevision();
		if (!isSessionMatching(settings, key, resumePoint, gattClient.isReady(), autoLock)) return;
		if (!broadcastTracker.isRetryAllowed(key, SystemClock.elapsedRealtime())) return;

		boolean pressEvent = rec != null && KnobInput.isRotationKey(rec.keyCode);

		// 旋转按键事件：记录时间
		if (pressEvent) lastActionTime = SystemClock.elapsedRealtime();
		// A plain sighting of a device that already has a connect pending is dropped, so repeated
		// scan results do not keep pushing the connect back. A rotation key event re-arms it.
		if (!pressEvent && key.equals(pendingMac)) return;
		// 距最近一次旋转按键事件不足 450ms 时延后连线
		long minDelay = Math.max(0L, 450L - (SystemClock.elapsedRealtime() - lastActionTime));

		// Only one delayed connect is ever pending, and a newer sighting replaces the older one.
		mainHandler.removeCallbacks(delayedTask);
		pendingMac = key;
		delayedTask = new Runnable() {
			@Override
			public void run() {
				// This is cleared first, so a run that bails out below does not block the next
				// sighting of the same device.
				pendingMac = "";
				// The checks are repeated because settings, the GATT state or the retry window may
				// have changed during the delay.
				if (!isConnectionCurrent(settings, key, resumePoint, revision)) return;
				if (destroyed) return;
				if (!isSessionMatching(settings, key, resumePoint, gattClient.isReady(), autoLock)) return;
				if (!broadcastTracker.isRetryAllowed(key, SystemClock.elapsedRealtime())) return;
				connectGatt(device, false);
			}
		};
		mainHandler.postDelayed(delayedTask, minDelay);
	}

	private void collectEvccItems(String group, String[] categories, int index, JSONArray out, HashSet<String> seen) {
		// Categories are queried one after another, each for up to 40 records. Collection stops
		// once 80 items are gathered, and exactly one picker result is broadcast per run.
		if (index >= categories.length || out.length() >= 80) {
			sendPickerResult(group, out, "");
			return;
		}
		boolean last = index == categories.length - 1;
		commandExecutor.listLiveDirectory(categories[index], false, false, 40, new EvccClient2.QueryCallback() {
			@Override
			public void onRecords(List<EvccPropertyRecord> records, String error) {
				if (records != null) {
					for (int i = 0; i < records.size() && out.length() < 80; i++) {
						EvccPropertyRecord record = records.get(i);
						EvccPropertyDescriptor d = record == null ? null : record.descriptor;
						if (d == null || !AuthTokens.isReadable(d.access)) continue;
						JSONObject one = descriptorToJson(d);
						if (one == null || AuthTokens.hasTimeoutOrChecksumError(one)) continue;
						// Outside the "搜索" group, an item must classify into the requested
						// category.
						if (!"搜索".equals(group) && AuthTokens.isCategory(group)
								&& !group.equals(AuthTokens.classifyCategory(one))) continue;
						// Items are deduplicated across categories by id plus areaId.
						String key = one.optLong("id") + ":" + one.optInt("areaId");
						if (!seen.contains(key)) {
							seen.add(key);
							out.put(one);
						}
					}
				}
				// An error is reported only when the last category is reached with nothing
				// collected at all. Errors from earlier categories are dropped.
				if (last && out.length() == 0 && error != null && error.length() > 0) {
					sendPickerResult(group, out, error);
				} else {
					collectEvccItems(group, categories, index + 1, out, seen);
				}
			}
		});
	}

	/**
	 * 重置（清理所有窗口与会话）
	 */
	private void resetSessions() {
		activeKeys2.clear();
		removeStaleSessions();
	}

	private void sendPickerResult(String group, JSONArray items, String error) {
		Intent i = new Intent("com.lanvevio.jiplus.EVCC_PICKER");
		i.setPackage(getPackageName());
		i.putExtra("category", group == null ? "" : group);
		i.putExtra("items", items == null ? "[]" : items.toString());
		i.putExtra("error", error == null ? "" : error);
		try {
			sendBroadcast(i);
		} catch (Throwable t) {
			logAndBroadcast("EVCC 点选结果广播失败: " + t.getClass().getSimpleName());
		}
	}

	private void stopScanning() {
		mainHandler.removeCallbacks(disconnectTask);
		ScanCallback cb = scanCallback;
		// The field is cleared before stopping, so a repeated call does not stop the same callback
		// twice. "扫描已停" is logged only if a scan was active.
		scanCallback = null;
		if (leScanner != null && cb != null) {
			try {
				leScanner.stopScan(cb);
			} catch (Exception ignored) {
			}
		}
		if (scanActive) {
			logAndBroadcast("扫描已停");
		}
		scanActive = false;
		leScanner = null;
	}

	private void onDisconnected() {
		if (gattClient != null && carBridge != null) {
			carBridge.clearStatesFor(gattClient.getAddress());
		}
		if (gattClient != null) appStateController.markDisconnected(gattClient.getAddress());
		if (gattClient != null && bondRegistry.getPendingId().equals(DeviceRepository.normalizeKey(gattClient.getAddress()))) {
			cancelAutoLock();
			restoreGesture("设备已断开");
		}
		if (commandExecutor != null) commandExecutor.stopSpeakUi();
		if (gattClient != null && wakeController.isBoundAction(gattClient.getAddress())) {
			removeTask("旋钮连接已断开");
		}
		resetTimers();
		mainHandler.removeCallbacks(reconnectTask);
		gattClient.reset();
		autoLock = false;
		collectionDone = false;
		flushPausedTime();
		resumeIfPaused();
		broadcastGattState();
	}

	private void handleMenuCommand(String connectionKey, String rawUri, int kind, int rotation, String titleText) {
		if ("@knob-template:full-menu".equals(rawUri) || "@knob-template:image-menu".equals(rawUri)) {
			KnobPlanRegistry.PlanSet planSet = settings.getDeviceOperation(connectionKey).getPlanSet();
			if (planSet == null) return;
			buildMenuState(connectionKey, planSet, planSet.getPlan(), rawUri, true);
			applyDeviceState(connectionKey);
			session.setActiveState(activeStates.get(pendingDetail));
			return;
		}
		if ("@knob-template:talk-menu".equals(rawUri)) {
			showOutsideCallMenu(connectionKey);
			return;
		}
		FunctionCatalog.FunctionEntry entry = functionCatalog.findById(rawUri);
		if (entry == null || !HttpTokens.isAvailable(entry)) {
			showHint(connectionKey, titleText, "所选功能已不可用，请重新匹配", false);
			return;
		}
		if (KnobInput.isRotationKey(kind) && !FunctionCatalog.isRotationCapable(entry)) {
			logAndBroadcast("方案旋转操作不支持此功能，未执行");
			return;
		}
		int step;
		// Non-rotation keys always run with step 0.
		if (!KnobInput.isRotationKey(kind)) {
			step = 0;
		} else if (rotation != 0) {
			step = rotation;
		} else {
			// This is a rotation key with no rotation count. Key code 54 steps -1 and any other
			// rotation key steps +1.
			step = kind == 54 ? -1 : 1;
		}
		runActionNested(rawUri, kind, step, false, 0, new ActionContext(connectionKey, titleText));
	}

	private String resolveTitle(String value) {
		if (KnobPlanRegistry.isMenuTemplate(value)) {
			return KnobPlanRegistry.menuTemplateLabel(value);
		}
		FunctionCatalog.FunctionEntry entry = functionCatalog.findById(value);
		return entry == null ? DeviceRepository.describeCommand(value) : entry.label;
	}

	private void tryApplyText(PendingRequest s, String error, String value, boolean wantOptions, boolean rawText) {
		if (!isPendingCurrent(s)) return;
		// An error or a null value counts as empty, which always completes the request.
		if (error != null || value == null) {
			value = "";
		}
		// && binds tighter than ||. The request completes at once unless options or raw text are
		// wanted, the value is non-blank, a detail exists, no status is set and the formatted
		// value still equals nothing in detail. Otherwise it polls again after 350 ms until the
		// value differs from the detail or the request stops being current.
		if (!wantOptions && !rawText || value.trim().isEmpty() || s.detail.isEmpty() || !s.status.isEmpty()
				|| s.detail.equals(StatusTextFormatter.formatValue(s.action, value))) {
			completePending(s, value);
			return;
		}
		mainHandler.postDelayed(() -> retryPending(s), 350L);
	}

	private void sendEvccResultBroadcast(String operation, String status, String message) {
		String msg = "EVCC " + operation + " status=" + status
				+ ((message == null || message.length() == 0) ? "" : " " + message);
		logAndBroadcast(msg);
		android.content.Intent intent = new android.content.Intent("com.lanvevio.jiplus.EVCC_RESULT");
		intent.setPackage(getPackageName());
		intent.putExtra("operation", operation);
		intent.putExtra("status", status == null ? "" : status);
		intent.putExtra("message", message == null ? "" : message);
		sendBroadcast(intent);
	}

	private void flushPausedTime() {
		if (gattReadyAt > 0) {
			// Wall-clock time since the GATT became ready is added to the total. max(0) keeps a
			// clock set backwards from subtracting time, and resetting to 0 makes a second flush
			// add nothing.
			accumulatedMillis += Math.max(0, System.currentTimeMillis() - gattReadyAt);
			gattReadyAt = 0;
		}
	}

	private void executeItems(java.util.List<DeviceRepository.ComboRecord> knobCombos, int position, int operation, int value) {
		runMenuChain(knobCombos, position, operation, value,
				new ActionContext(session.getCurrentId()));
	}

	private void postTextUpdate(PendingRequest s, boolean wantOptions, boolean rawText, String value, String error) {
		mainHandler.post(() -> tryApplyText(s, error, value, wantOptions, rawText));
	}

	private void refreshDisplay() {
		tearDownConnection(true);
	}

	private void sendSourcesBroadcast(String error, String items) {
		android.content.Intent i = new android.content.Intent("com.lanvevio.jiplus.EVCC_SOURCES");
		i.setPackage(getPackageName());
		i.putExtra("error", error == null ? "" : error);
		i.putExtra("items", items == null ? "[]" : items);
		sendBroadcast(i);
	}

	private void clearAllSessions() {
		for (QuietToggle timer : activeSessions.values()) timer.close();
		activeSessions.clear();
		activeKeys.clear();
		closeTransport();
		for (JiplusLinkClient link : new ArrayList<>(deviceLabels2.keySet())) {
			link.close();
		}
		deviceLabels2.clear();
	}

	private void runMenuChain(java.util.List<DeviceRepository.ComboRecord> steps, int index, int mode, int keyCode, ActionContext context) {
		if (!context.isValid() || steps == null || index >= steps.size()) return;
		DeviceRepository.ComboRecord step = steps.get(index);
		// A step counts as rotary when its target is "rotate" or ends with "_rotate".
		boolean rotary = "rotate".equals(step.target) || StringUtil.hasText(step.target) && step.target.endsWith("_rotate");
		SceneRunner timer = createSession(mode, keyCode, rotary, context);
		timer.run(step.command, false, new SceneRunner.ResultCallback() {
			@Override public void onResult(boolean rendered) {
				// Steps run in order. A "first" step that rendered ends the chain, and any other
				// result moves on.
				if (!rendered || !"first".equals(step.mode)) {
					runMenuChain(steps, index + 1, mode, keyCode, context);
				}
			}
		});
	}

	private String buildButtonKey(String mac) {
		ButtonConfig.Binding button = settings.getDeviceOperation(mac).getButtonBinding();
		if (button != null) {
			// A button binding takes precedence over a plan set. With neither, the key is empty.
			// isRequestCurrent compares this key to detect a configuration change.
			return "button/" + button.id + "/" + button.selected;
		}
		KnobPlanRegistry.PlanSet knob = settings.getDeviceOperation(mac).getPlanSet();
		return knob == null ? "" : knob.id + "/" + knob.selected;
	}

	private boolean tryHandleRotation(RuleSet.Rule rule, long generation) {
		return hasPendingRelayItems() && carBridge.isGenerationCurrent(rule, generation, false);
	}

	private void logDeviceOnce(String key, String message) {
		long now = SystemClock.elapsedRealtime();
		Long last = deviceTimestamps.get(key);
		// Logs each key at most once per 10 seconds. When more than 128 keys are held the whole
		// map is cleared, which bounds its size but lets those keys log again early.
		if (last != null && now - last < 10000L) return;
		if (deviceTimestamps.size() > 128) deviceTimestamps.clear();
		deviceTimestamps.put(key, now);
		logAndBroadcast(message + " mac=" + key);
	}

}
