/*
 * Keeps one app-wide connection to the robot and decides what it shows and how it moves. There are
 * two ways to connect: first-time setup (connectNew, onScanResult, connectDevice, onHotspotReady,
 * onProvisionResult) and reconnecting to a stored robot (tryAutoConnect, onRobotAnnounced,
 * scheduleReconnect). Both end in connectToHost, which builds an HTTP client on the I/O thread,
 * opens the WebSocket, asks for device info and sends a bind request; connected becomes true only
 * when that bind succeeds. Connection steps capture sessionId, and interaction and motion steps
 * capture interactionToken and motionToken, so bumping a counter turns older callbacks into
 * no-ops. ensureSession creates the per-account objects that most methods use, and shutdown nulls
 * them again.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lanvevio.jiplus.scene.CueSplitter;
import com.lanvevio.jiplus.scene.EvaMediaMotionProfile;
import com.lanvevio.jiplus.scene.EvaMediaMotionCue;
import com.lanvevio.jiplus.scene.EvaMediaMotorStep;
import com.lanvevio.jiplus.scene.SceneClassifier;
import com.lanvevio.jiplus.scene.SceneDeliveryRegistry;
import com.lanvevio.jiplus.scene.SceneType;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Receives WebSocket events from rpcClient (onConnected, onDisconnected, onRequestReceived) and
 * serves as host for commandQueue. Its playback requests go back through sendCommand, setStatus,
 * isReady, hasMotor and getRobotVersion, so every robot command passes the isAvailable gate here.
 */
final class EvaManager implements EvaWebSocketClient.EvaListener, EmojiPlayback.PlaybackHost {
    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static EvaManager instance;
    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final EvaSceneManager catalog;
    final EvaUpgrader otaManager;
    private final Set<StateListener> listeners = new LinkedHashSet<>();
    /**
     * Consulted by isReady. runAutoAction sets it to the caller's guard; any newer interaction,
     * shutdown, or the end of that auto action under the same token resets it to always-true.
     */
    private BooleanSupplier guard = () -> true;
    /**
     * Single daemon I/O thread created in ensureSession. connectToHost uses it to build the HTTP
     * client off the main looper.
     */
    private ExecutorService executor;
    /**
     * rpcClient through commandQueue are created together in ensureSession and set to null in
     * shutdown, so code that runs between sessions has to check for null or go through
     * isAvailable.
     */
    private EvaWebSocketClient rpcClient;
    private BleWifiProvisioner scanner;
    private EvaDiscovery connector;
    private EmojiPlayback commandQueue;
    private RobotSettings settings;
    private VehiclePropertyManager vehiclePropertyManager;
    private CarFeatureController vehicleConnection;
    private Consumer<String> speechOutput;
    private BleWifiProvisioner.BleDevice pendingDevice;
    private RobotListCallback robotListCallback;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver screenReceiver;
    /**
     * scheduleReconnect posts a new retry only while this is null. Each retry runnable clears it
     * as its first step, so the next schedule can post.
     */
    private Runnable retryTask;
    private Runnable idleTask;
    private Runnable bindTimeoutTask;
    private Runnable screenOffTask;
    private Runnable motionTask;
    private Runnable musicTask;
    /**
     * Set by start and cleared by stop; every session check and auto-connect attempt requires it.
     */
    private boolean running;
    private boolean connected;
    /**
     * True from connectToHost until the bind result or a failure. While set, further connectToHost
     * and announcement handling are blocked.
     */
    private boolean connecting;
    /**
     * True while the Bluetooth scan and hotspot provisioning path runs. onDisconnected uses it to
     * allow join retries instead of failing at once.
     */
    private boolean provisioning;
    /**
     * Set by shutdown so isSessionValid fails until a connect path clears it again.
     */
    private boolean sessionClosed;
    private boolean screenOn = true;
    /**
     * Passed to EvaHttpClientFactory. onDisconnected flips it once after an authentication
     * failure, and connectNew resets it.
     */
    private boolean fallbackAuth;
    /**
     * Set once the robot has sent device info that matched robotSn. It separates early
     * authentication or join failures from later drops.
     */
    private boolean robotInfoReceived;
    /**
     * Keeps onRobotInfo from sending a second bind request when info arrives both as the getInfo
     * reply and as a pushed sendRobotInfo.
     */
    private boolean bindInFlight;
    private boolean displayOff;
    /**
     * rest1 and rest2 are set only through setRestState (rest2 when secondary is true). While
     * either is true, idle, music, motion and vehicle scenes are held back.
     */
    private boolean rest1;
    private boolean rest2;
    private boolean motionRunning;
    private boolean musicEnabled;
    /**
     * Number of reconnect attempts so far. Network availability, screen-on, connectNew and a
     * successful bind set it back to 0.
     */
    private int retryCount;
    private int joinRetryCount;
    /**
     * Grows with each music start or rotation; the mode is picked as musicIndex modulo 5 from the
     * five music modes.
     */
    private int musicIndex;
    private int motionCueIndex;
    /**
     * Port of the stored or announced robot; 443 is used when nothing is stored and after
     * provisioning.
     */
    private int robotPort = 443;
    /**
     * Display brightness from 0 to 100, persisted under the brightness option.
     */
    private int brightness = 65;
    /**
     * Last known motor angle. The motion loop also updates it so the next cue is split starting
     * from where the motor is.
     */
    private int angle = 90;
    private int pitch = 8;
    // Incremented whenever a connection attempt is started or abandoned, so stale callbacks can be ignored.
    private long sessionId;
    // Incremented whenever manual or automatic interaction takes over.
    private long interactionToken;
    /**
     * elapsedRealtime deadline set 15 s after a manual action or stop. Ambient, music and vehicle
     * scenes do not start before it.
     */
    private long cooldownUntil;
    private long lastTapTime;
    /**
     * Bumped by stopMotionLoop; motion-loop steps carry the value they started with and stop when
     * it no longer matches.
     */
    private long motionToken;
    /**
     * Name of a sticky vehicle scene that resumeAmbientAction replays once nothing else plays;
     * empty means none.
     */
    private String pendingAction = "";
    private String musicMode = "DANCE";
    /**
     * Id of the car model the current session was opened for. isSessionValid compares it with
     * CarModels.getCurrent().id.
     */
    private String accountId = "";
    private String robotSn = "";
    private String robotHost = "";
    private String robotMac = "";
    private String robotFamily = "ZEEKR";
    private String vin = "";
    private String vehicleType = "";
    private String statusMessage = "\u672a\u8fde\u63a5 EVA";
    /**
     * Last state name reported through setStatus. onMusicStateChanged skips music while it starts
     * with PHONE_.
     */
    private String lastState = "DEFAULT";
    private String fotaVersion = "";
    private String sotaVersion = "";
    private String dtcInfo = "";
    private String touchMode = "";

    /**
     * The motion loop starts only if the demo animation was accepted; the caller's callback runs
     * either way.
     */
    private void onMusicDemoResult(EvaWebSocketClient.ResponseCallback callback, JSONObject result, String error) {
        if (error.isEmpty()) {
            startMotionLoop();
        }
        callback.onResult(result, error);
    }

    /**
     * The token is the interactionToken from when the request was sent. If another interaction has
     * started since, displayOff and the status stay unchanged, but the caller still gets the raw
     * reply.
     */
    private void onDisplayPowerResult(long token, boolean on, EvaWebSocketClient.ResponseCallback callback,
            JSONObject result, String error) {
        if (error.isEmpty() && token == interactionToken) {
            displayOff = !on;
            showStatus(on ? "EVA \u5c4f\u5e55\u5df2\u70b9\u4eae" : "EVA \u5c4f\u5e55\u5df2\u5173\u95ed");
            if (on) {
                scheduleIdleAnimation();
            }
        }
        callback.onResult(result, error);
    }

    /**
     * A reply from an older session returns without calling the callback. On success the stored
     * device is cleared before shutdown, so tryAutoConnect will not reconnect to the unbound
     * robot.
     */
    private void onUnbindResult(long token, EvaWebSocketClient.ResponseCallback callback, JSONObject result,
            String error) {
        if (token != sessionId) {
            return;
        }
        if (error.isEmpty()) {
            settings.clearDevice();
            shutdown("\u5df2\u89e3\u9664 EVA \u7ed1\u5b9a");
        }
        callback.onResult(result, error);
    }

    /**
     * Shows the error text or a fixed acknowledgement, then re-arms the idle timer. A touch reply
     * therefore leads back to idle animations after 30–60 s.
     */
    private void onTouchEmojiResult(JSONObject result, String error) {
        showStatus(error.isEmpty() ? "\u5df2\u56de\u5e94 EVA \u89e6\u6478" : error);
        scheduleIdleAnimation();
    }

    /**
     * Runs as idleTask, so it clears that field first. It repeats the playback gates because
     * conditions may have changed during the delay, then plays one of five idle scenes chosen at
     * random.
     */
    private void playIdleAnimation() {
        idleTask = null;
        if (isAvailable() && !displayOff && !rest1 && !rest2 && !commandQueue.isActive()) {
            String[] idles = {"IDLE_BLINK", "IDLE_FACE_05", "IDLE_FACE_22", "IDLE_FACE_23", "IDLE_LOOK_DOWN"};
            commandQueue.play(idles[new Random().nextInt(5)], false, (result, error) -> { });
        }
    }

    /**
     * Daemon thread, so a pending HTTP client build does not keep the JVM alive.
     */
    private static Thread newIoThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "jiplus-eva-io");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * After the looping music scene is accepted, this starts the motion loop and the 10 s rotation
     * tick.
     */
    private void onMusicLoopStarted(JSONObject result, String error) {
        if (error.isEmpty()) {
            startMotionLoop();
            scheduleMusicTick();
        }
    }

    /**
     * Called from ensureSession and undone in shutdown. Screen on/off goes to onScreenPower;
     * Bluetooth turning on while disconnected triggers tryAutoConnect; network availability
     * restarts the reconnect backoff.
     */
    private void registerSystemCallbacks() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null action is mapped to an empty string because switching on a null String
                // throws NullPointerException.
                String action = intent.getAction() == null ? "" : intent.getAction();
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        onScreenPower(false);
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // The default 0 is not STATE_ON, so an intent without the extra is
                        // ignored.
                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON
                                && !connected) {
                            tryAutoConnect();
                        }
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        onScreenPower(true);
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(screenReceiver, filter);

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            private void handleNetworkAvailable() {
                // Starts over from attempt 0 only when no attempt is in progress. A network change
                // during provisioning or connecting leaves that attempt alone.
                if (isSessionValid() && !connected && !connecting && !provisioning) {
                    retryCount = 0;
                    scheduleReconnect();
                }
            }

            @Override
            public void onAvailable(Network network) {
                // Network callbacks run off the main thread, so the check is posted to
                // mainHandler, where the rest of the state is handled.
                mainHandler.post(this::handleNetworkAvailable);
            }
        };
        if (connectivityManager != null) {
            try {
                connectivityManager.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                .build(), networkCallback);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs after the _START scene. It moves on to the looping _PLAYING scene only if music is
     * still on and the robot is still available.
     */
    private void onMusicStartResult(String prefix, JSONObject result, String error) {
        if (error.isEmpty() && musicEnabled && isAvailable()) {
            commandQueue.play(prefix + "_PLAYING", false, this::onMusicLoopStarted);
        }
    }

    /**
     * Clears any mapping first, so an empty SN, a mismatch or an unparsable map leaves no stale
     * ids. A map stored as pending by recordUpgrade is promoted once the robot reports the same SN
     * and the sotaVersion the upgrade targeted. After that, the stored map is applied only when
     * both SN and version match.
     */
    private void applyStoredEmojiMap() {
        catalog.applyIdMapping("", null);
        if (settings != null && !robotSn.isEmpty()) {
            if (robotSn.equals(settings.getDeviceString("pendingEmojiSn"))
                    && sotaVersion.equals(settings.getDeviceString("pendingEmojiVersion"))) {
                settings.setDeviceString("emojiSn", robotSn);
                settings.setDeviceString("emojiVersion", sotaVersion);
                settings.setDeviceString("emojiMap", settings.getDeviceString("pendingEmojiMap"));
                settings.setDeviceString("pendingEmojiVersion", "");
                settings.setDeviceString("pendingEmojiMap", "");
                settings.setDeviceString("pendingEmojiSn", "");
            }
            if (robotSn.equals(settings.getDeviceString("emojiSn"))
                    && sotaVersion.equals(settings.getDeviceString("emojiVersion"))) {
                try {
                    catalog.applyIdMapping(sotaVersion, new JSONObject(settings.getDeviceString("emojiMap")));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Posted by onConnected 12 s ahead. It fails the attempt only if the same session still has
     * not completed a bind.
     */
    private void onBindTimeout(long token) {
        if (token == sessionId && !connected) {
            failConnection("\u672a\u80fd\u786e\u8ba4 EVA \u8eab\u4efd\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5");
        }
    }

    /**
     * Chooses what plays when nothing is active. Inside the cooldown it only re-arms the idle
     * timer; otherwise a sticky pendingAction comes first, then the current music mode if music is
     * on and allowed, and idle animations last.
     */
    private void resumeAmbientAction() {
        if (isAvailable() && !displayOff && !rest1 && !rest2 && !commandQueue.isActive()) {
            if (SystemClock.elapsedRealtime() < cooldownUntil) {
                scheduleIdleAnimation();
                return;
            }
            if (!pendingAction.isEmpty()) {
                commandQueue.play(pendingAction, false, (result, error) -> { });
            } else {
                if (!musicEnabled || !settings.getOption("music", true)) {
                    scheduleIdleAnimation();
                    return;
                }
                commandQueue.play("MUSIC_" + musicMode + "_PLAYING", false, this::onAmbientMusicStarted);
            }
        }
    }

    private void onDeviceInfoResult(long token, JSONObject result, String error) {
        if (token == sessionId && result != null && error.isEmpty()) {
            onRobotInfo(result);
        }
    }

    /**
     * Reconnects to an already bound robot. It reads settings for the current account before
     * ensureSession, so the owner check works even when the open session belongs to another car
     * model. A stored VIN that differs from the current vehicle stops here with a status message.
     */
    private void tryAutoConnect() {
        if (running && screenOn && new AppPreferences(context).isServiceEnabled() && LicenseManager.isLicensed(context)) {
            RobotSettings current = currentSettings();
            if (current.isBound() && current.getOption("enabled", true)) {
                if (!current.isOwner(new AppPreferences(context).getVin())) {
                    showStatus("\u5f53\u524d\u8f66\u8f86\u4e0e EVA \u539f\u7ed1\u5b9a\u8f66\u8f86\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5148\u5728\u539f\u8f66\u89e3\u9664\u7ed1\u5b9a");
                    return;
                }
                ensureSession();
                sessionClosed = false;
                if (!connected && !connecting && !provisioning) {
                    // A new session id makes any announcement or retry from a previous attempt
                    // stale.
                    long token = sessionId + 1L;
                    sessionId = token;
                    showStatus("\u6b63\u5728\u5bfb\u627e\u5df2\u8fde\u63a5\u7684 EVA\u2026");
                    // Announcements captured with this token lead to connectToHost only if they
                    // carry the stored SN (checked in onRobotAnnounced).
                    connector.setAnnounceListener((sn, host, port) -> onRobotAnnounced(token, sn, host, port));
                    // A stored private-network host is tried at once; otherwise the attempt waits
                    // for an announcement or the backoff retries.
                    if (EvaProtocol.isPrivateAddress(robotHost)) {
                        connectToHost(token);
                    } else {
                        scheduleReconnect();
                    }
                }
            }
        }
    }

    /**
     * On success the provisioned SN, host and the Bluetooth device's address and brand become the
     * robot identity. They are persisted only after onBindResult succeeds.
     */
    private void onProvisionResult(long token, BleWifiProvisioner.BleDevice device, String sn, String host,
            String error) {
        if (token == sessionId && isSessionValid()) {
            if (!error.isEmpty()) {
                failConnection(error);
                return;
            }
            robotSn = sn;
            robotHost = host;
            robotPort = 443;
            robotMac = device.device.getAddress();
            robotFamily = device.brand();
            connectToHost(token);
        }
    }

    /**
     * Re-arms a 10 s tick only while a MUSIC_ scene is current. The captured generation makes
     * rotateMusic do nothing if any other playback has started in between.
     */
    private void scheduleMusicTick() {
        cancelMusicTick();
        if (isAvailable() && !displayOff && !rest1 && !rest2 && musicEnabled && settings.getOption("music", true)
                && commandQueue.getCurrentName().startsWith("MUSIC_")) {
            long playbackId = commandQueue.getGeneration();
            musicTask = () -> rotateMusic(playbackId);
            mainHandler.postDelayed(musicTask, 10000L);
        }
    }

    /**
     * After the hotspot is ready, the robot is sent its SSID and password over Bluetooth; the
     * result arrives in onProvisionResult under the same token.
     */
    private void onHotspotReady(long token, BleWifiProvisioner.BleDevice device, EvaDiscovery.Hotspot hotspot,
            String error) {
        if (token == sessionId && isSessionValid()) {
            if (!error.isEmpty()) {
                failConnection(error);
                return;
            }
            showStatus("\u6b63\u5728\u8fde\u63a5 EVA\uff0c\u8bf7\u4fdd\u6301\u673a\u5668\u4eba\u901a\u7535\u2026");
            scanner.connect(device, hotspot.ssid, hotspot.password,
                    (sn, host, provisionError) -> onProvisionResult(token, device, sn, host, provisionError));
        }
    }

    /**
     * An unknown state name makes SceneType.valueOf throw, and the scene is dropped silently.
     * duration may be null and is passed on unchanged to playWithAngle.
     */
    private void playVehicleScene(String state, Integer duration) {
        if (isAvailable() && !displayOff && !rest1 && !rest2) {
            SceneType scene;
            try {
                scene = SceneType.valueOf(state);
            } catch (Exception ignored) {
                return;
            }
            // Sticky scenes are remembered as pendingAction before the cooldown and music checks,
            // unless a pending charging scene holds them back. They are replayed later by
            // resumeAmbientAction even if they cannot play now.
            boolean chargingHeld = pendingAction.equals("CHARGING_IN_PROGRESS") && !state.equals(pendingAction)
                    && !state.equals("CHARGING_END") && !state.equals("CHARGING_IN_PROGRESS_END")
                    && !state.contains("WARNING") && !state.startsWith("WELCOME")
                    && !state.startsWith("FAREWELL") && !state.startsWith("PHONE") && !state.startsWith("VOICE_")
                    && !state.equals("GEAR_R");
            if (SceneDeliveryRegistry.INSTANCE.isPersistent(scene) && !chargingHeld) {
                pendingAction = state;
            }
            // Ending charging clears the sticky scene, so the charging scene is not replayed
            // afterwards.
            if (state.equals("CHARGING_END") || state.equals("CHARGING_IN_PROGRESS_END")) {
                pendingAction = "";
            }
            // DEFAULT also clears a held charging scene. Because of that, the check below lets
            // DEFAULT play even while chargingHeld is true.
            if (state.equals("DEFAULT")) {
                pendingAction = "";
            }
            // The sticky bookkeeping above has already run, so a scene that arrives during the
            // cooldown still comes back through resumeAmbientAction.
            if (SystemClock.elapsedRealtime() < cooldownUntil) {
                return;
            }
            // While music is on, only alertable scenes and DEFAULT interrupt the music scenes.
            if (musicEnabled && !SceneClassifier.INSTANCE.isAlertable(scene) && !state.equals("DEFAULT")) {
                return;
            }
            if (chargingHeld && pendingAction.equals("CHARGING_IN_PROGRESS")) {
                return;
            }
            cancelIdleTask();
            stopMotionLoop();
            commandQueue.playWithAngle(state, false, duration, (result, error) -> { });
        }
    }

    /**
     * Updates the cached pitch only after the robot accepted it. Unlike brightness, pitch is not
     * persisted.
     */
    private void onPitchSet(int value, EvaWebSocketClient.ResponseCallback callback, JSONObject result,
            String error) {
        if (error.isEmpty()) {
            pitch = value;
            notifyListeners();
        }
        callback.onResult(result, error);
    }

    /**
     * During a busy upgrade it retries connectToHost every 6 s under the current token, up to 20
     * times, without the screen or binding checks. retryCount is incremented only when the earlier
     * conditions hold.
     */
    private void scheduleReconnect() {
        if (otaManager.isBusy() && isSessionValid() && retryTask == null && retryCount++ < 20) {
            long token = sessionId;
            retryTask = () -> retryWhileUpgrading(token);
            mainHandler.postDelayed(retryTask, 6000L);
            return;
        }
        if (retryTask == null && isSessionValid() && screenOn) {
            RobotSettings current = settings;
            if (current != null && current.isBound() && settings.getOption("enabled", true)) {
                // Exponential backoff for up to 6 attempts: 1500 << min(next, 4) gives 3000, 6000,
                // 12000, 24000, 24000 and 24000 ms. After the sixth, nothing is scheduled until
                // some event resets retryCount.
                int attempt = retryCount;
                if (attempt < 6) {
                    int next = attempt + 1;
                    retryCount = next;
                    retryTask = () -> runReconnectAttempt(next);
                    mainHandler.postDelayed(retryTask, Math.min(30000L, 1500L << Math.min(next, 4)));
                }
            }
        }
    }

    /**
     * Second half of a manual playAction while the display was off. The action plays only if no
     * newer interaction started while the display was being woken.
     */
    private void onWakeForAction(long token, EvaWebSocketClient.ResponseCallback callback, String action,
            JSONObject result, String error) {
        if (token != interactionToken) {
            callback.onResult(null, "\u5df2\u5207\u6362 EVA \u4e92\u52a8");
            return;
        }
        if (!error.isEmpty()) {
            callback.onResult(result, error);
            return;
        }
        if (isAvailable()) {
            commandQueue.play(action, true, callback);
        } else {
            callback.onResult(null, "EVA \u5df2\u65ad\u5f00");
        }
    }

    private void cancelIdleTask() {
        if (idleTask != null) {
            mainHandler.removeCallbacks(idleTask);
        }
        idleTask = null;
    }

    private void cancelMusicTick() {
        if (musicTask != null) {
            mainHandler.removeCallbacks(musicTask);
        }
        musicTask = null;
    }

    /**
     * Restores the permissive guard only if this auto action is still the latest interaction; the
     * callback always receives the reply.
     */
    private void onAutoActionResult(long token, EvaWebSocketClient.ResponseCallback callback, JSONObject result,
            String error) {
        if (interactionToken == token) {
            guard = () -> true;
        }
        callback.onResult(result, error);
    }

    /**
     * A monitor is created only while the robot is available. An existing monitor is restarted
     * even if it is not, so pause and resume keep working.
     */
    private void startVehicleMonitor() {
        if (vehiclePropertyManager == null && isAvailable()) {
            vehiclePropertyManager = new VehiclePropertyManager(context, mainHandler, vehicleConnection, this);
        }
        if (vehiclePropertyManager != null) {
            vehiclePropertyManager.start();
        }
    }

    /**
     * Stop handle returned by runAutoAction. It does nothing once a newer interaction has taken
     * over, so a late stop cannot cancel someone else's playback.
     */
    private void stopAutoAction(long token) {
        long current = interactionToken;
        if (current == token) {
            interactionToken = current + 1L;
            guard = () -> true;
            commandQueue.cancel("\u81ea\u52a8\u6267\u884c\u5df2\u505c\u6b62");
            if (isAvailable()) {
                rpcClient.request("motor", "stop", new JSONObject(), (result, error) -> { });
            }
        }
    }

    /**
     * Runs only while connecting and before a bind was sent. An empty SN or the EVA_PENDING_SN
     * literal is ignored while waiting for a real one. An SN different from the stored one fails
     * the attempt.
     */
    private void onRobotInfo(JSONObject info) {
        if (connecting && !bindInFlight && isSessionValid()) {
            String sn = info.optString("sn").trim();
            if (!sn.isEmpty() && !"EVA_PENDING_SN".equals(sn)) {
                if (!sn.equals(robotSn)) {
                    if (bindTimeoutTask != null) {
                        mainHandler.removeCallbacks(bindTimeoutTask);
                    }
                    bindTimeoutTask = null;
                    failConnection("\u53d1\u73b0\u7684\u673a\u5668\u4eba\u4e0e\u539f\u8bbe\u5907\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5");
                    return;
                }
                robotInfoReceived = true;
                bindInFlight = true;
                applyRobotInfo(info);
                long token = sessionId;
                rpcClient.request("device", "bind", EvaProtocol.jsonOf("vin", vin, "vehicleType", vehicleType),
                        (result, error) -> onBindResult(token, result, error));
            }
        }
    }

    /**
     * Every status change also notifies listeners, so the UI reads statusMessage through
     * getStatusMessage.
     */
    private void showStatus(String message) {
        statusMessage = message;
        notifyListeners();
    }

    /**
     * Handles each of the six refreshRobotInfo replies. Replies from an older session or with an
     * error are dropped.
     */
    private void onInfoRefreshed(long token, JSONObject result, String error) {
        if (token == sessionId && result != null && error.isEmpty()) {
            applyRobotInfo(result);
            notifyListeners();
        }
    }

    /**
     * A 17-character VIN (standard identification number length) and a vehicle type are required
     * because both are sent in the WebSocket connect and the bind. The host is copied before the
     * hand-off because robotHost may change before the I/O thread runs.
     */
    private void connectToHost(long token) {
        if (token == sessionId && isSessionValid() && !connecting && !connected) {
            if (vin.length() == 17 && !vehicleType.isEmpty()) {
                connecting = true;
                robotInfoReceived = false;
                bindInFlight = false;
                showStatus("\u6b63\u5728\u786e\u8ba4 EVA \u8fde\u63a5\u2026");
                String host = robotHost;
                executor.execute(() -> createHttpClient(host, token));
                return;
            }
            failConnection("\u8f66\u8f86\u4fe1\u606f\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u5728\u5409+\u91cd\u65b0\u8bc6\u522b\u8f66\u8f86\u4fe1\u606f");
        }
    }

    /**
     * Reply to a rest brightness change. Ambient playback resumes only when rest has ended and no
     * rest flag or display-off has come up since.
     */
    private void onRestBrightnessResult(long token, boolean resting, JSONObject result, String error) {
        if (token == sessionId && error.isEmpty() && !resting && !rest1 && !rest2 && !displayOff) {
            resumeAmbientAction();
        }
    }

    /**
     * Bumping sessionId first makes every in-flight connection callback stale before teardown
     * starts. Discovery is kept while an upgrade is busy. It ends with scheduleReconnect, which
     * acts only if the session is still valid.
     */
    private void failConnection(String message) {
        sessionId += 1L;
        bindInFlight = false;
        provisioning = false;
        connecting = false;
        connected = false;
        if (bindTimeoutTask != null) {
            mainHandler.removeCallbacks(bindTimeoutTask);
        }
        bindTimeoutTask = null;
        releaseVehicleMonitor();
        if (commandQueue != null) {
            commandQueue.cancel(message);
        }
        stopMotionLoop();
        cancelIdleTask();
        if (scanner != null) {
            scanner.reset();
        }
        if (rpcClient != null) {
            rpcClient.disconnect();
        }
        if (connector != null && !otaManager.isBusy()) {
            connector.cancel();
        }
        showStatus(message);
        scheduleReconnect();
    }

    /**
     * Same follow-up as onMusicLoopStarted, used when resumeAmbientAction brings music back.
     */
    private void onAmbientMusicStarted(JSONObject result, String error) {
        if (error.isEmpty()) {
            startMotionLoop();
            scheduleMusicTick();
        }
    }

    /**
     * The token bump makes motor replies still in flight from the old loop return early; the music
     * tick is tied to motion and cancelled with it.
     */
    private void stopMotionLoop() {
        motionToken += 1L;
        motionRunning = false;
        if (motionTask != null) {
            mainHandler.removeCallbacks(motionTask);
        }
        motionTask = null;
        cancelMusicTick();
    }

    /**
     * Takes the announced host and port only for the stored SN and only when no attempt is
     * running.
     */
    private void onRobotAnnounced(long token, String sn, String host, int port) {
        if (token == sessionId && !connected && !connecting && !provisioning && isSessionValid()
                && robotSn.equals(sn)) {
            robotHost = host;
            robotPort = port;
            connectToHost(token);
        }
    }

    private void releaseVehicleMonitor() {
        if (vehiclePropertyManager != null) {
            vehiclePropertyManager.destroy();
        }
        vehiclePropertyManager = null;
    }

    private void onNextMusicPlaying(JSONObject result, String error) {
        if (error.isEmpty()) {
            scheduleMusicTick();
        }
    }

    /**
     * Cycles through modes: musicIndex 0 gives DANCE, 1 SAXOPHONE, 4 SING, and 5 DANCE again.
     * Skipped if another playback started since the tick was armed, if music stopped, or if the
     * cooldown is active.
     */
    private void rotateMusic(long playbackId) {
        musicTask = null;
        if (playbackId == commandQueue.getGeneration() && isAvailable() && !displayOff && musicEnabled
                && SystemClock.elapsedRealtime() >= cooldownUntil) {
            musicMode = (new String[]{"DANCE", "SAXOPHONE", "LISTEN", "DRUM", "SING"})[musicIndex++ % 5];
            commandQueue.play("MUSIC_" + musicMode + "_PLAYING", false, this::onNextMusicPlaying);
        }
    }

    /**
     * Retry from the upgrade branch of scheduleReconnect. It reuses the session token, so any
     * newer attempt cancels it.
     */
    private void retryWhileUpgrading(long token) {
        retryTask = null;
        if (token == sessionId && isSessionValid() && !connected) {
            connectToHost(token);
        }
    }

    /**
     * Reply to a reconnect scan filtered by the stored MAC. The first device found is provisioned
     * again; if none was found, it falls back to tryAutoConnect.
     */
    private void onReconnectScanResult(long token, List<BleWifiProvisioner.BleDevice> devices, String error) {
        if (token == sessionId && isSessionValid()) {
            if (!devices.isEmpty()) {
                connectDevice(devices.get(0));
            } else {
                showStatus("EVA \u6682\u672a\u5728\u7ebf\uff0c\u5524\u9192\u540e\u4f1a\u7ee7\u7eed\u8fde\u63a5");
                tryAutoConnect();
            }
        }
    }

    /**
     * Info that names a different SN than a known robotSn is ignored. Only keys present are
     * applied. Values are clamped, so brightness 130 becomes 100 and pitch 25 becomes 20. A new
     * sotaVersion re-applies the emoji map because mappings are per version.
     */
    private void applyRobotInfo(JSONObject info) {
        String sn = info.optString("sn");
        if (!sn.isEmpty() && !robotSn.isEmpty() && !sn.equals(robotSn)) {
            return;
        }
        if (info.has("fotaVersion")) {
            fotaVersion = info.optString("fotaVersion");
            settings.setDeviceString("fota", fotaVersion);
        }
        if (info.has("sotaVersion")) {
            sotaVersion = info.optString("sotaVersion");
            settings.setDeviceString("sota", sotaVersion);
            applyStoredEmojiMap();
        }
        if (info.has("brightness")) {
            brightness = Math.max(0, Math.min(100, info.optInt("brightness")));
            settings.setOptionInt("brightness", brightness);
        }
        if (info.has("angle")) {
            angle = Math.max(0, Math.min(180, info.optInt("angle", 90)));
        }
        if (info.has("pitch")) {
            pitch = Math.max(0, Math.min(20, info.optInt("pitch", 8)));
        }
        String[] keys = {"bindTime", "robot-control-version", "robot-fit-version"};
        for (String key : keys) {
            if (info.has(key)) {
                settings.setDeviceString(key, info.optString(key));
            }
        }
    }

    /**
     * The first backoff attempt only repeats tryAutoConnect. From attempt 2, with a stored MAC, it
     * scans for that device and provisions it again under a new session token.
     */
    private void runReconnectAttempt(int attempt) {
        retryTask = null;
        if (isSessionValid() && !connected && screenOn) {
            if (attempt >= 2 && !robotMac.isEmpty()) {
                long token = ++sessionId;
                showStatus("\u6b63\u5728\u6062\u590d EVA \u8fde\u63a5\u2026");
                scanner.startScan(robotMac, (devices, error) -> onReconnectScanResult(token, devices, error));
            } else {
                tryAutoConnect();
            }
        }
    }

    /**
     * Checked by nearly every callback. A session ends if the service stops, the screen goes off
     * without an active upgrade, shutdown ran, the service or license is turned off, the car model
     * changes, or the current VIN differs from a non-empty session VIN.
     */
    private boolean isSessionValid() {
        return running && (screenOn || otaManager.isBusy()) && !sessionClosed
                && new AppPreferences(context).isServiceEnabled()
                && accountId.equals(CarModels.getCurrent().id) && LicenseManager.isLicensed(context)
                && (vin.isEmpty() || vin.equals(new AppPreferences(context).getVin()));
    }

    /**
     * Needs a supported firmware version or an active catalog version. An active catalog version
     * is treated as 0.0.14 for emoji id mapping.
     */
    private void handleGesture(String gesture) {
        if (isAvailable() && !displayOff && !rest1 && !rest2 && !gesture.isEmpty()
                && (EvaSceneManager.isSupportedVersion(sotaVersion) || catalog.isActiveVersion(sotaVersion))) {
            String version = catalog.isActiveVersion(sotaVersion) ? "0.0.14" : sotaVersion;
            long now = SystemClock.elapsedRealtime();
            // Two taps within 450 ms count as a double tap
            if ("tap".equals(gesture) && now - lastTapTime < 450L) {
                gesture = "double";
            }
            // Any gesture other than a single tap resets lastTapTime, including a double tap.
            // Example: taps at 1000 and 1300 ms make a double, and a third tap at 1500 ms counts
            // as a single tap.
            lastTapTime = !"tap".equals(gesture) ? 0L : now;
            int turnAngle = -1;
            int emoji;
            // touchMode holds state between touches. A double tap enters beads; in beads, up or
            // down shows 86 and a tap exits with 87. Hold toggles wood on (mapped 75) or off (4),
            // and in wood a tap shows 76. Left and right also turn the motor.
            switch (gesture) {
                case "double":
                    touchMode = "beads";
                    emoji = 85;
                    break;
                case "up":
                case "down":
                    emoji = touchMode.equals("beads") ? 86 : 0;
                    break;
                case "tap":
                    if (touchMode.equals("wood")) {
                        emoji = 76;
                    } else if (touchMode.equals("beads")) {
                        touchMode = "";
                        emoji = 87;
                    } else {
                        emoji = EvaSceneManager.mapEmojiIdForVersion(59, version);
                    }
                    break;
                case "hold":
                    touchMode = touchMode.equals("wood") ? "" : "wood";
                    emoji = touchMode.isEmpty() ? 4 : EvaSceneManager.mapEmojiIdForVersion(75, version);
                    break;
                case "left":
                    emoji = 77;
                    turnAngle = 120;
                    break;
                case "right":
                    emoji = 80;
                    turnAngle = 60;
                    break;
                default:
                    emoji = 0;
                    break;
            }
            if (emoji > 0) {
                commandQueue.cancel("\u6b63\u5728\u56de\u5e94\u89e6\u6478");
                cancelIdleTask();
                stopMotionLoop();
                // For versions where isVersion108Or109 holds, and for 0.0.7, ids of 76 or more
                // fall back to 4. For example, the double-tap 85 becomes 4 there.
                int requested = ((!EvaSceneManager.isVersion108Or109(version)
                        && !"0.0.7".equals(EvaSceneManager.normalizeVersion(version))) || emoji < 76) ? emoji : 4;
                int resolved = catalog.translateId(requested, sotaVersion);
                // A non-positive translation means the catalog has no emoji for this version, so
                // nothing is sent even though the current playback was already cancelled.
                if (resolved <= 0) {
                    return;
                }
                if (turnAngle >= 0 && hasMotor()) {
                    sendCommand("motor", "setAngle", EvaProtocol.buildTurnCommand(turnAngle, 2), (result, error) -> { });
                }
                sendCommand("display", "playEmoji", EvaProtocol.buildEmojiCommand(resolved, 1, false), this::onTouchEmojiResult);
            }
        }
    }

    /**
     * Stores the application context, so the singleton does not hold on to the caller's context.
     */
    static synchronized EvaManager getInstance(Context context) {
        if (instance == null) {
            instance = new EvaManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs 750 ms after screen-off, which gives the display-off and motor-centre requests time to
     * go out. If the screen is still off, the connection is dropped even when it was bound.
     */
    private void finishScreenOff() {
        screenOffTask = null;
        if (!screenOn) {
            connecting = false;
            connected = false;
            rpcClient.disconnect();
            connector.cancel();
        }
    }

    /**
     * Picks a delay between 30000 and 59999 ms. It does nothing when idle is turned off, the
     * display is resting or off, or a playback is active.
     */
    private void scheduleIdleAnimation() {
        cancelIdleTask();
        if (isAvailable() && !displayOff && !rest1 && !rest2 && settings.getOption("idle", true)
                && !commandQueue.isActive()) {
            idleTask = this::playIdleAnimation;
            mainHandler.postDelayed(idleTask, new Random().nextInt(30000) + 30000);
        }
    }

    /**
     * Does nothing while a session exists for the current car model. Otherwise it shuts down the
     * old session and rebuilds every per-session object. Stored values are loaded before
     * applyStoredEmojiMap because that method reads robotSn and sotaVersion.
     */
    private void ensureSession() {
        String currentAccount = CarModels.getCurrent().id;
        if (executor != null && accountId.equals(currentAccount)) {
            return;
        }
        shutdown("EVA \u4f1a\u8bdd\u5df2\u5207\u6362");
        sessionClosed = false;
        accountId = currentAccount;
        settings = new RobotSettings(context, accountId);
        executor = Executors.newSingleThreadExecutor(EvaManager::newIoThread);
        scanner = new BleWifiProvisioner(context, mainHandler);
        connector = new EvaDiscovery(context, mainHandler, executor);
        rpcClient = new EvaWebSocketClient(mainHandler, this);
        commandQueue = new EmojiPlayback(mainHandler, this, catalog);
        robotSn = settings.getDeviceString("sn");
        robotHost = settings.getDeviceString("host");
        robotPort = settings.getOptionInt("port", 443);
        robotMac = settings.getDeviceString("mac");
        robotFamily = settings.getDeviceString("family");
        fotaVersion = settings.getDeviceString("fota");
        sotaVersion = settings.getDeviceString("sota");
        brightness = settings.getOptionInt("brightness", 65);
        applyStoredEmojiMap();
        AppPreferences preferences = new AppPreferences(context);
        vin = preferences.getVin();
        vehicleType = preferences.getVehicleType();
        registerSystemCallbacks();
    }

    private void onStopInteractionResult(JSONObject result, String error) {
        if (!error.isEmpty()) {
            showStatus(error);
        }
    }

    private void onBrightnessSet(int value, EvaWebSocketClient.ResponseCallback callback, JSONObject result,
            String error) {
        if (error.isEmpty()) {
            brightness = value;
            settings.setOptionInt("brightness", value);
            notifyListeners();
        }
        callback.onResult(result, error);
    }

    /**
     * restoreGuard lets the caller veto the return to DEFAULT. When the display is off, the stop
     * is reported as success without playing anything.
     */
    private void onStopped(long token, BooleanSupplier restoreGuard, EvaWebSocketClient.ResponseCallback callback,
            JSONObject result, String error) {
        String message;
        if (token == interactionToken && BoolUtils.evaluate(restoreGuard)) {
            if (!error.isEmpty()) {
                callback.onResult(result, error);
                return;
            }
            if (isAvailable()) {
                if (displayOff) {
                    callback.onResult(result, "");
                } else {
                    commandQueue.play("DEFAULT", true, callback);
                }
                return;
            }
            message = "EVA \u5df2\u65ad\u5f00";
        } else {
            message = "\u5df2\u5207\u6362 EVA \u4e92\u52a8";
        }
        callback.onResult(null, message);
    }

    /**
     * Join retry from onDisconnected. It runs only if the session and screen state are unchanged.
     */
    private void retryAfterJoin(long token) {
        retryTask = null;
        if (token == sessionId && isSessionValid() && screenOn) {
            connectToHost(token);
        }
    }

    private void onAngleSet(int value, EvaWebSocketClient.ResponseCallback callback, JSONObject result,
            String error) {
        if (error.isEmpty()) {
            angle = value;
            notifyListeners();
        }
        callback.onResult(result, error);
    }

    /**
     * Every manual command goes through this. A new interaction token invalidates auto-action and
     * display callbacks, and the 15 s cooldown keeps ambient scenes from overriding the manual
     * command.
     */
    private void takeManualControl() {
        interactionToken += 1L;
        guard = () -> true;
        cooldownUntil = SystemClock.elapsedRealtime() + 15000L;
        stopMotionLoop();
        cancelIdleTask();
        if (commandQueue != null) {
            commandQueue.cancel("\u5df2\u5207\u6362\u624b\u52a8\u63a7\u5236");
        }
    }

    /**
     * A reply without an SN is accepted; one with a different SN fails the attempt. On success the
     * binding and VIN are persisted, announcements stop, the robot's display is set to follow the
     * current displayOff unless an upgrade is active, and state refresh, vehicle monitoring and
     * idle animations start.
     */
    private void onBindResult(long token, JSONObject result, String error) {
        if (token == sessionId && isSessionValid()) {
            if (bindTimeoutTask != null) {
                mainHandler.removeCallbacks(bindTimeoutTask);
            }
            bindTimeoutTask = null;
            if (error.isEmpty() && result != null
                    && (!result.has("sn") || robotSn.equals(result.optString("sn")))) {
                settings.bind(robotSn, robotHost, robotPort, robotMac, robotFamily, vin);
                applyRobotInfo(result);
                connected = true;
                bindInFlight = false;
                provisioning = false;
                connecting = false;
                retryCount = 0;
                pendingDevice = null;
                connector.stopListening();
                showStatus("EVA \u5df2\u8fde\u63a5");
                otaManager.onConnectionChanged();
                refreshRobotInfo();
                startVehicleMonitor();
                if (!otaManager.isActive() && settings.getOption("followScreen", true)) {
                    rpcClient.request("display", "setDisplayPower", EvaProtocol.jsonOf("power", !displayOff ? 1 : 0),
                            (powerResult, powerError) -> { });
                }
                scheduleIdleAnimation();
                return;
            }
            failConnection(error.isEmpty() ? "EVA \u672a\u786e\u8ba4\u7ed1\u5b9a" : error);
        }
    }

    /**
     * Exactly one device connects straight away. Any other count, including zero, goes to
     * robotListCallback for the user to pick, and connectDevice continues from there.
     */
    private void onScanResult(long token, List<BleWifiProvisioner.BleDevice> devices, String error) {
        if (token == sessionId && isSessionValid()) {
            if (!error.isEmpty()) {
                failConnection(error);
                return;
            }
            if (devices.size() == 1) {
                connectDevice(devices.get(0));
            } else {
                showStatus("\u627e\u5230\u591a\u53f0 EVA\uff0c\u8bf7\u9009\u62e9\u8981\u8fde\u63a5\u7684\u4e00\u53f0");
                RobotListCallback callback = robotListCallback;
                if (callback != null) {
                    callback.onRobotsFound(devices);
                }
            }
        }
    }

    private void onHttpClientReady(long token, OkHttpClient client, String error, String host) {
        if (token == sessionId && isSessionValid()) {
            if (!error.isEmpty()) {
                failConnection(error);
                return;
            }
            // The outcome arrives through onConnected or onDisconnected.
            rpcClient.connect(client, host, robotPort, vin, vehicleType);
            return;
        }
        // The attempt is stale: release the client that was built for it
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /**
     * Iterates over a copy, so a listener can add or remove listeners during its callback.
     */
    private void notifyListeners() {
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged();
        }
    }

    /**
     * Runs on the executor. Any exception from the factory leaves a null client and the preset
     * message. The result is posted back to mainHandler so the rest of the flow continues on the
     * main looper.
     */
    private void createHttpClient(String host, long token) {
        String error = "EVA \u8fde\u63a5\u8d44\u6599\u65e0\u6cd5\u52a0\u8f7d\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u5b8c\u6574\u7684\u5409+";
        OkHttpClient client;
        try {
            client = EvaHttpClientFactory.createClient(context, host, fallbackAuth);
            error = "";
        } catch (Exception ignored) {
            client = null;
        }
        final OkHttpClient readyClient = client;
        final String finalError = error;
        mainHandler.post(() -> onHttpClientReady(token, readyClient, finalError, host));
    }

    private void onMusicToggleResult(JSONObject result, String error) {
        if (!error.isEmpty()) {
            showStatus(error);
        }
    }

    /**
     * Reads settings for the current car model, so it works without an open session.
     */
    boolean hasBinding() {
        return currentSettings().isBound();
    }

    int getPitch() {
        return pitch;
    }

    /**
     * Clamps to 0..20, so 25 becomes 20. The initial flag sends setInitPitch with a plain
     * init_pitch value instead of a one-step pitch command; either way the cache updates only on
     * success.
     */
    void setPitch(int value, boolean initial, EvaWebSocketClient.ResponseCallback callback) {
        takeManualControl();
        int clamped = Math.max(0, Math.min(20, value));
        JSONObject params = initial
                ? EvaProtocol.jsonOf("init_pitch", clamped)
                : EvaProtocol.buildPitchCommand(new int[]{clamped}, 2, 0, 1);
        sendCommand("motor", initial ? "setInitPitch" : "setPitch", params,
                (result, error) -> onPitchSet(clamped, callback, result, error));
    }

    /**
     * A manual action starts the cooldown. If the display is off, it is woken first, and the
     * action plays from onWakeForAction only if no newer interaction started meanwhile.
     */
    void playAction(String action, boolean manual, EvaWebSocketClient.ResponseCallback callback) {
        if (!isAvailable()) {
            callback.onResult(null, "\u8bf7\u5148\u8fde\u63a5 EVA");
            return;
        }
        long token = ++interactionToken;
        guard = () -> true;
        if (manual) {
            cooldownUntil = SystemClock.elapsedRealtime() + 15000L;
        }
        cancelIdleTask();
        stopMotionLoop();
        if (manual && displayOff) {
            setDisplayPower(true, (result, error) -> onWakeForAction(token, callback, action, result, error));
        } else {
            commandQueue.play(action, manual, callback);
        }
    }

    /**
     * If the guard already fails, the caller gets an error and a no-op handle. Otherwise the guard
     * stays installed for isReady until the action ends, and the returned Runnable stops it.
     */
    Runnable runAutoAction(String action, BooleanSupplier actionGuard, EvaWebSocketClient.ResponseCallback callback) {
        if (!BoolUtils.evaluate(actionGuard)) {
            callback.onResult(null, "\u81ea\u52a8\u6267\u884c\u5df2\u505c\u6b62");
            return () -> { };
        }
        long token = interactionToken + 1L;
        interactionToken = token;
        guard = actionGuard;
        cancelIdleTask();
        stopMotionLoop();
        commandQueue.play(action, true, (result, error) -> onAutoActionResult(token, callback, result, error));
        return () -> stopAutoAction(token);
    }

    /**
     * Turning followScreen off while resting clears both rest flags and restores stored
     * brightness, with 100 as the default. The vehicle monitor is rebuilt, and motion and idle
     * follow the new options.
     */
    void onSettingsChanged() {
        if (settings != null && !settings.getOption("followScreen", true) && (rest1 || rest2)) {
            rest2 = false;
            rest1 = false;
            if (isAvailable()) {
                rpcClient.request("display", "setBrightness",
                        EvaProtocol.jsonOf("brightness", settings.getOptionInt("brightness", 100)), (result, error) -> { });
            }
        }
        releaseVehicleMonitor();
        startVehicleMonitor();
        if (!hasMotor()) {
            stopMotionLoop();
        }
        if (settings != null && !settings.getOption("idle", true)) {
            cancelIdleTask();
        } else {
            scheduleIdleAnimation();
        }
    }

    void onVehicleProperty(EvccPropertyRecord record, String value) {
        if (vehiclePropertyManager != null) {
            vehiclePropertyManager.onPropertyRecord(record, value);
        }
    }

    /**
     * Requires both a completed bind and a still-valid session, so it turns false as soon as the
     * screen, account, license or VIN changes.
     */
    public boolean isConnected() {
        return connected && isSessionValid();
    }

    /**
     * Sends six read requests under the current session token. Each reply is merged by
     * onInfoRefreshed as it arrives, in any order.
     */
    void refreshRobotInfo() {
        if (!isConnected()) {
            return;
        }
        long token = sessionId;
        String[][] requests = {{"device", "getInfo"}, {"display", "getBrightness"}, {"motor", "getAngle"},
                {"motor", "getPitch"}, {"fota", "getFotaVersion"}, {"sota", "getSotaVersion"}};
        for (String[] request : requests) {
            rpcClient.request(request[0], request[1], EvaProtocol.jsonOf("sn", robotSn),
                    (result, error) -> onInfoRefreshed(token, result, error));
        }
    }

    void restartRobot(EvaWebSocketClient.ResponseCallback callback) {
        sendCommand("device", "restart", EvaProtocol.jsonOf("sn", robotSn), callback);
    }

    /**
     * Only changes of the combined flag send a request. Example: rest1 on dims to 0; rest2 on
     * sends nothing; rest1 off sends nothing; rest2 off restores brightness, and its reply resumes
     * ambient playback.
     */
    void setRestState(boolean secondary, boolean resting) {
        if (isAvailable() && settings.getOption("followScreen", true)) {
            boolean wasResting = rest1 || rest2;
            if (secondary) {
                rest2 = resting;
            } else {
                rest1 = resting;
            }
            boolean nowResting = rest1 || rest2;
            if (wasResting == nowResting) {
                return;
            }
            if (nowResting) {
                stopMotionLoop();
                cancelIdleTask();
                cancelMusicTick();
                if (commandQueue != null) {
                    commandQueue.cancel("EVA \u8ddf\u968f\u8f66\u673a\u4f11\u606f");
                }
            }
            long token = sessionId;
            rpcClient.request("display", "setBrightness",
                    EvaProtocol.jsonOf("brightness", !nowResting ? settings.getOptionInt("brightness", 100) : 0),
                    (result, error) -> onRestBrightnessResult(token, nowResting, result, error));
        }
    }

    int getAngle() {
        return angle;
    }

    String getLastState() {
        return lastState;
    }

    int getBrightness() {
        return brightness;
    }

    /**
     * While an upgrade is busy, screen-off only stops vehicle, idle and motion work and keeps the
     * connection. Otherwise screen-off invalidates the session, turns the robot display off and
     * centres the motor at 90 if bound, then drops the link after 750 ms.
     */
    void onScreenPower(boolean on) {
        screenOn = on;
        if (screenOffTask != null) {
            mainHandler.removeCallbacks(screenOffTask);
        }
        screenOffTask = null;
        if (settings == null) {
            return;
        }
        if (otaManager.isBusy()) {
            if (!on) {
                releaseVehicleMonitor();
                cancelIdleTask();
                stopMotionLoop();
            }
            return;
        }
        if (!on) {
            sessionId += 1L;
            if (bindTimeoutTask != null) {
                mainHandler.removeCallbacks(bindTimeoutTask);
            }
            bindTimeoutTask = null;
            releaseVehicleMonitor();
            cancelIdleTask();
            stopMotionLoop();
            if (commandQueue != null) {
                commandQueue.cancel("EVA \u968f\u8f66\u673a\u4f11\u606f");
            }
            if (retryTask != null) {
                mainHandler.removeCallbacks(retryTask);
            }
            retryTask = null;
            if (settings.getOption("followScreen", true) && connected && rpcClient.isReady()) {
                rpcClient.request("display", "setDisplayPower", EvaProtocol.jsonOf("power", 0), (result, error) -> { });
                if (hasMotor()) {
                    rpcClient.request("motor", "setAngle", EvaProtocol.buildTurnCommand(90, 1), (result, error) -> { });
                }
            }
            if (scanner != null) {
                scanner.reset();
            }
            provisioning = false;
            connector.stopListening();
            // An unbound attempt is dropped at once; a bound connection is left for
            // finishScreenOff.
            if (!connected) {
                bindInFlight = false;
                connecting = false;
                rpcClient.disconnect();
                connector.cancel();
            }
            screenOffTask = this::finishScreenOff;
            mainHandler.postDelayed(screenOffTask, 750L);
        } else if (isConnected()) {
            startVehicleMonitor();
            if (settings.getOption("followScreen", true) && !displayOff) {
                setDisplayPower(true, (result, error) -> { });
            }
            scheduleIdleAnimation();
        } else {
            retryCount = 0;
            tryAutoConnect();
        }
    }

    /**
     * Clamps to 0..100, so -5 becomes 0. Brightness is persisted only after the robot accepts it.
     * It does not take manual control.
     */
    void setBrightness(int value, EvaWebSocketClient.ResponseCallback callback) {
        int clamped = Math.max(0, Math.min(100, value));
        sendCommand("display", "setBrightness", EvaProtocol.jsonOf("brightness", clamped),
                (result, error) -> onBrightnessSet(clamped, callback, result, error));
    }

    /**
     * The initial screen state comes from PowerManager.isInteractive, since the broadcast receiver
     * is registered later by ensureSession.
     */
    void start(CarFeatureController connection, Consumer<String> speech) {
        this.vehicleConnection = connection;
        this.speechOutput = speech;
        running = true;
        sessionClosed = false;
        screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
        tryAutoConnect();
    }

    boolean isConnecting() {
        return provisioning || connecting;
    }

    void stop() {
        running = false;
        vehicleConnection = null;
        speechOutput = null;
        shutdown("EVA \u5df2\u6682\u505c");
    }

    /**
     * Builds a new RobotSettings for the current car model on every call, independent of the
     * session's settings.
     */
    RobotSettings currentSettings() {
        return new RobotSettings(context, CarModels.getCurrent().id);
    }

    String getSotaVersion() {
        return sotaVersion;
    }

    void cancelConnecting() {
        if ((provisioning || connecting) && !connected) {
            shutdown("\u5df2\u53d6\u6d88\u8fde\u63a5 EVA");
        }
    }

    /**
     * Restarts the loop. One motor step is in flight at a time: run sends setAngle, onAngleDone
     * sends setPitch, and onPitchDone waits the step's hold time before run again. When the step
     * queue empties, the next cue of the default profile is split starting from the current angle.
     */
    void startMotionLoop() {
        stopMotionLoop();
        if (isAvailable() && !displayOff && !rest1 && !rest2 && hasMotor()) {
            motionRunning = true;
            motionCueIndex = 0;
            long token = motionToken;
            EvaMediaMotionProfile profile = EvaMediaMotionProfile.Companion.getDefault();
            ArrayDeque<EvaMediaMotorStep> steps = new ArrayDeque<>();
            motionTask = new Runnable() {
                private void onPitchDone(long stepToken, EvaMediaMotorStep step, JSONObject result, String error) {
                    if (stepToken != motionToken) {
                        return;
                    }
                    if (!error.isEmpty()) {
                        stopMotionLoop();
                        return;
                    }
                    if (motionTask != null) {
                        mainHandler.postDelayed(motionTask, step.getHoldMs());
                    }
                }

                private void onAngleDone(long stepToken, EvaMediaMotorStep step, JSONObject result, String error) {
                    if (stepToken != motionToken) {
                        return;
                    }
                    if (!error.isEmpty()) {
                        stopMotionLoop();
                        return;
                    }
                    angle = step.getAngle();
                    int size = step.getPitches().size();
                    int[] pitches = new int[size];
                    for (int i = 0; i < size; i++) {
                        pitches[i] = step.getPitches().get(i);
                    }
                    EvaWebSocketClient.ResponseCallback next =
                            (nextResult, nextError) -> onPitchDone(stepToken, step, nextResult, nextError);
                    if (size > 0 && isAvailable() && !displayOff && hasMotor()) {
                        sendCommand("motor", "setPitch", EvaProtocol.buildPitchCommand(pitches, step.getSpeed(), 300, 1), next);
                    } else {
                        // A step without pitches moves straight on to the hold delay by reporting
                        // success.
                        next.onResult(result, "");
                    }
                }

                @Override
                public void run() {
                    if (token == motionToken && motionRunning && isAvailable() && !displayOff && hasMotor()) {
                        if (steps.isEmpty()) {
                            EvaMediaMotionCue cue = profile.getCues().get(motionCueIndex++ % profile.getCues().size());
                            steps.addAll(CueSplitter.INSTANCE.splitCue(angle, cue, profile.getSimultaneous(), 300));
                        }
                        EvaMediaMotorStep step = steps.removeFirst();
                        sendCommand("motor", "setAngle", EvaProtocol.buildTurnCommand(step.getAngle(), step.getSpeed()),
                                (result, error) -> onAngleDone(token, step, result, error));
                    }
                }
            };
            mainHandler.post(motionTask);
        }
    }

    /**
     * displayOff is set before the request, so playback and idle stop at once, whatever the reply.
     */
    void clearScreen(EvaWebSocketClient.ResponseCallback callback) {
        displayOff = true;
        takeManualControl();
        sendCommand("display", "clearScreen", new JSONObject(), callback);
    }

    /**
     * Tears everything down in order. First the session and interaction tokens are invalidated and
     * pending timers cancelled, so late callbacks become no-ops. Then the clients are
     * disconnected, the receiver and network callback unregistered, the executor interrupted, and
     * the per-session objects set to null.
     */
    void shutdown(String message) {
        sessionClosed = true;
        otaManager.cancelUpgrade();
        catalog.applyIdMapping("", null);
        interactionToken += 1L;
        guard = () -> true;
        releaseVehicleMonitor();
        rest2 = false;
        rest1 = false;
        pendingAction = "";
        musicEnabled = false;
        cooldownUntil = 0L;
        sessionId += 1L;
        if (bindTimeoutTask != null) {
            mainHandler.removeCallbacks(bindTimeoutTask);
        }
        bindTimeoutTask = null;
        if (screenOffTask != null) {
            mainHandler.removeCallbacks(screenOffTask);
        }
        screenOffTask = null;
        sessionClosed = true;
        provisioning = false;
        connecting = false;
        connected = false;
        cancelIdleTask();
        stopMotionLoop();
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
        }
        retryTask = null;
        if (commandQueue != null) {
            commandQueue.cancel(message);
        }
        if (scanner != null) {
            scanner.reset();
        }
        if (rpcClient != null) {
            rpcClient.disconnect();
        }
        if (connector != null) {
            connector.cancel();
        }
        if (screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
        }
        screenReceiver = null;
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        networkCallback = null;
        // shutdownNow interrupts a client build in progress; its posted result, if any, is dropped
        // as stale by onHttpClientReady.
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
        rpcClient = null;
        scanner = null;
        connector = null;
        commandQueue = null;
        pendingDevice = null;
        robotListCallback = null;
        touchMode = "";
        displayOff = false;
        statusMessage = message;
        notifyListeners();
    }

    String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Asked by commandQueue before playing; false while the display is off or while a running auto
     * action's guard returns false.
     */
    @Override
    public boolean isReady() {
        return !displayOff && BoolUtils.evaluate(guard);
    }

    /**
     * Main gate for sending commands: bound, session valid, screen on, no active upgrade, and
     * WebSocket ready.
     */
    public boolean isAvailable() {
        if (!otaManager.isActive() && isConnected() && screenOn) {
            if (rpcClient != null && rpcClient.isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * User-started connect. A bound robot goes through tryAutoConnect. Otherwise an unfiltered
     * Bluetooth scan starts, but only when vehicle info is complete, because it is needed for the
     * bind.
     */
    void connectNew(RobotListCallback callback) {
        if (running && new AppPreferences(context).isServiceEnabled()) {
            if (!LicenseManager.isLicensed(context)) {
                showStatus("\u8bf7\u5148\u5b8c\u6210\u5409+\u6388\u6743");
                return;
            }
            ensureSession();
            sessionClosed = false;
            fallbackAuth = false;
            robotListCallback = callback;
            settings.setOption("enabled", true);
            retryCount = 0;
            if (settings.isBound()) {
                tryAutoConnect();
                return;
            }
            if (vin.length() == 17 && !vehicleType.isEmpty()) {
                provisioning = true;
                connecting = false;
                long token = ++sessionId;
                showStatus("\u6b63\u5728\u67e5\u627e\u9644\u8fd1\u7684 EVA\u2026");
                scanner.startScan("", (devices, error) -> onScanResult(token, devices, error));
                return;
            }
            showStatus("\u8bf7\u5148\u5728\u5409+\u5b8c\u6210\u8f66\u8f86\u4fe1\u606f\u8bc6\u522b\uff0c\u518d\u8fde\u63a5 EVA");
            return;
        }
        showStatus("\u8bf7\u5148\u5f00\u542f\u5409+\u670d\u52a1");
    }

    void stopInteraction() {
        requestStop(this::onStopInteractionResult);
    }

    /**
     * Commands from commandQueue and manual controls fail at once with a message when the robot is
     * not available, so callers always get a reply.
     */
    @Override
    public void sendCommand(String module, String method, JSONObject params,
            EvaWebSocketClient.ResponseCallback callback) {
        if (!isAvailable()) {
            callback.onResult(null, "EVA \u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u67e5\u770b\u8fde\u63a5\u72b6\u6001");
            return;
        }
        rpcClient.request(module, method, params, callback);
    }

    void requestStop(EvaWebSocketClient.ResponseCallback callback) {
        stopAndRestore(callback, () -> true);
    }

    /**
     * Once the socket is open, the robot has 12 s to return device info and complete the bind. A
     * socket that opens after the session ended triggers a full shutdown.
     */
    @Override
    public void onConnected() {
        if (!isSessionValid()) {
            shutdown("EVA \u8fde\u63a5\u5df2\u53d6\u6d88");
            return;
        }
        long token = sessionId;
        bindTimeoutTask = () -> onBindTimeout(token);
        mainHandler.postDelayed(bindTimeoutTask, 12000L);
        rpcClient.request("device", "getInfo", EvaProtocol.jsonOf("sn", robotSn),
                (result, error) -> onDeviceInfoResult(token, result, error));
    }

    /**
     * Takes over with a new token and a cooldown, and cancels local playback even if the robot is
     * unreachable. The motor stop reply then goes to onStopped with the token to decide whether to
     * restore DEFAULT.
     */
    void stopAndRestore(EvaWebSocketClient.ResponseCallback callback, BooleanSupplier restoreGuard) {
        interactionToken += 1L;
        guard = () -> true;
        cooldownUntil = SystemClock.elapsedRealtime() + 15000L;
        long token = interactionToken;
        stopMotionLoop();
        cancelIdleTask();
        if (commandQueue != null) {
            commandQueue.cancel("\u5df2\u505c\u6b62 EVA \u4e92\u52a8");
        }
        if (!isAvailable()) {
            callback.onResult(null, "\u8bf7\u5148\u8fde\u63a5 EVA");
            return;
        }
        rpcClient.request("motor", "stop", new JSONObject(),
                (result, error) -> onStopped(token, restoreGuard, callback, result, error));
    }

    /**
     * Robot pushes are routed here. fota and sota go to otaManager; device info and DTC changes
     * update state and notify listeners; display callbacks go to commandQueue; gestures are
     * handled only when the touch option is on.
     */
    @Override
    public void onRequestReceived(String module, String method, JSONObject data) {
        if (!isSessionValid()) {
            return;
        }
        if (!"fota".equals(module) && !"sota".equals(module)) {
            if ("device".equals(module) && "sendRobotInfo".equals(method)) {
                onRobotInfo(data);
                applyRobotInfo(data);
            } else if ("device".equals(module) && "sendDTCInfo".equals(method)) {
                dtcInfo = "EVA \u62a5\u544a\u8bbe\u5907\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u673a\u5668\u4eba\u4f9b\u7535\u4e0e\u6d3b\u52a8\u7a7a\u95f4";
            } else if ("device".equals(module) && "sendDTCRecovery".equals(method)) {
                dtcInfo = "";
            } else {
                if ("display".equals(module) && "callback".equals(method)) {
                    commandQueue.onEvent(data);
                    return;
                }
                if ("display".equals(module) && "sendGesture".equals(method) && settings.getOption("touch", true)) {
                    handleGesture(EvaProtocol.normalizeGesture(data));
                }
                return;
            }
            notifyListeners();
            return;
        }
        otaManager.onCommandCallback(module, method, data);
    }

    void setMusicDemo(boolean on) {
        toggleMusicDemo(on, this::onMusicToggleResult);
    }

    @Override
    public String getRobotVersion() {
        return sotaVersion;
    }

    /**
     * Turning it off is an ordinary stop with DEFAULT restore. Turning it on is a manual DANCE
     * action, with the motion loop started in onMusicDemoResult.
     */
    void toggleMusicDemo(boolean on, EvaWebSocketClient.ResponseCallback callback) {
        if (!on) {
            requestStop(callback);
            return;
        }
        if (!isAvailable()) {
            callback.onResult(null, "\u8bf7\u5148\u8fde\u63a5 EVA");
            return;
        }
        playAction("MUSIC_DANCE_PLAYING", true, (result, error) -> onMusicDemoResult(callback, result, error));
    }

    /**
     * Reads only the open session's settings, so it is false between sessions.
     */
    @Override
    public boolean hasMotor() {
        RobotSettings current = settings;
        return current != null && current.getOption("motion", true);
    }

    /**
     * Refused while an upgrade is busy. Otherwise the enabled option is cleared before shutdown,
     * so tryAutoConnect will not bring the link back.
     */
    void disable() {
        if (otaManager.isBusy()) {
            showStatus("EVA \u6b63\u5728\u5347\u7ea7\uff0c\u8bf7\u7b49\u5f85\u7ed3\u679c\u786e\u8ba4");
            return;
        }
        currentSettings().setOption("enabled", false);
        shutdown("EVA \u5df2\u6682\u505c\u8fde\u63a5");
    }

    /**
     * Called after car model, service or license changes. An open session that no longer matches
     * is shut down, and a new one is tried if the manager is running.
     */
    void onEnvironmentChanged() {
        if (!accountId.isEmpty() && !isSessionValid()) {
            shutdown("\u8f66\u578b\u3001\u670d\u52a1\u6216\u6388\u6743\u5df2\u6539\u53d8");
        }
        if (running) {
            tryAutoConnect();
        }
    }

    /**
     * Speaks the scene's text only for statuses with a fixed prefix, and only when speech output
     * is set, the option is on and the scene has text. Ambient resume is posted so it runs after
     * the playback callback that called this.
     */
    @Override
    public void setStatus(String state, String status) {
        lastState = state;
        showStatus(status);
        EvaSceneManager.SceneConfig scene = catalog.findScene(state);
        if (status.startsWith("\u6b63\u5728\u64ad\u653e") && isAvailable() && isReady()
                && speechOutput != null && settings.getOption("speech", true) && scene != null
                && !scene.tts.isEmpty()) {
            speechOutput.accept(scene.tts);
        }
        if (commandQueue != null && !commandQueue.isActive()) {
            mainHandler.post(this::resumeAmbientAction);
        }
    }

    /**
     * Turning off marks displayOff and takes manual control before the reply arrives. Turning on
     * changes displayOff only after the robot confirms, in onDisplayPowerResult.
     */
    void setDisplayPower(boolean on, EvaWebSocketClient.ResponseCallback callback) {
        if (!isConnected()) {
            callback.onResult(null, "\u8bf7\u5148\u8fde\u63a5 EVA");
            return;
        }
        if (!on) {
            displayOff = true;
            takeManualControl();
        }
        long token = interactionToken;
        rpcClient.request("display", "setDisplayPower", EvaProtocol.jsonOf("power", on ? 1 : 0),
                (result, error) -> onDisplayPowerResult(token, on, callback, result, error));
    }

    /**
     * Manual angles are clamped to 30..150, a narrower range than the 0..180 accepted from robot
     * info; 10 becomes 30.
     */
    void setAngle(int value, EvaWebSocketClient.ResponseCallback callback) {
        takeManualControl();
        int clamped = Math.max(30, Math.min(150, value));
        sendCommand("motor", "setAngle", EvaProtocol.buildTurnCommand(clamped, 2),
                (result, error) -> onAngleSet(clamped, callback, result, error));
    }

    /**
     * The upgrader is told first so it can react to the drop. A pending bind timeout is cancelled
     * either way.
     */
    @Override
    public void onDisconnected(String error) {
        otaManager.onDisconnect();
        if (bindTimeoutTask != null) {
            mainHandler.removeCallbacks(bindTimeoutTask);
        }
        bindTimeoutTask = null;
        // An authentication failure before the robot answered is retried once with fallback credentials
        if (!robotInfoReceived && !fallbackAuth && error.startsWith("EVA \u8ba4\u8bc1") && isSessionValid()) {
            fallbackAuth = true;
            connecting = false;
            connectToHost(sessionId);
            return;
        }
        // During provisioning the robot may still be joining the network, so up to three
        // reconnects are tried 3 s apart before the attempt fails.
        if (provisioning && !robotInfoReceived && isSessionValid() && screenOn && ++joinRetryCount <= 3) {
            connecting = false;
            long token = sessionId;
            showStatus("\u6b63\u5728\u7b49\u5f85 EVA \u52a0\u5165\u8f66\u673a\u7f51\u7edc\u2026");
            retryTask = () -> retryAfterJoin(token);
            mainHandler.postDelayed(retryTask, 3000L);
            return;
        }
        failConnection(error);
    }

    String getDtcInfo() {
        return dtcInfo;
    }

    void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Throws instead of returning partial data when not connected, so callers must handle
     * IllegalStateException.
     */
    FirmwareCatalog.VehicleVersion firmwareQuery() {
        if (!isConnected()) {
            throw new IllegalStateException("\u8bf7\u5148\u8fde\u63a5 EVA\uff0c\u4ee5\u4fbf\u81ea\u52a8\u5339\u914d\u56fa\u4ef6");
        }
        return new FirmwareCatalog.VehicleVersion(robotSn, accountId, robotFamily, fotaVersion, sotaVersion);
    }

    /**
     * Refused during a busy upgrade or without a live connection. The session token drops the
     * reply if the session ends first.
     */
    void unbind(EvaWebSocketClient.ResponseCallback callback) {
        if (otaManager.isBusy()) {
            callback.onResult(null, "EVA \u6b63\u5728\u5347\u7ea7\uff0c\u8bf7\u7b49\u5f85\u5b8c\u6210");
            return;
        }
        if (!isConnected()) {
            callback.onResult(null, "\u8bf7\u8fde\u63a5 EVA \u540e\u518d\u89e3\u9664\u7ed1\u5b9a");
            return;
        }
        long token = sessionId;
        rpcClient.request("device", "unbind", EvaProtocol.jsonOf("vin", vin, "vehicleType", vehicleType, "sn", robotSn),
                (result, error) -> onUnbindResult(token, callback, result, error));
    }

    String getFotaVersion() {
        return fotaVersion;
    }

    /**
     * Clears the monitor's state but keeps the object; resumeVehicleMonitor restarts it or creates
     * one.
     */
    void pauseVehicleMonitor() {
        if (vehiclePropertyManager != null) {
            vehiclePropertyManager.clearState();
        }
    }

    void resumeVehicleMonitor() {
        if (vehiclePropertyManager != null) {
            vehiclePropertyManager.restart();
        } else {
            startVehicleMonitor();
        }
    }

    void onVehicleScene(String state, Integer duration) {
        if (settings != null && settings.getOption("vehicle", true)) {
            playVehicleScene(state, duration);
        }
    }

    /**
     * Turning a scene off affects only the sticky pendingAction it matches. The playback is
     * cancelled and ambient resumes only if that scene is still playing and the cooldown is over.
     */
    void onVehicleSceneChanged(String state, boolean active) {
        if (active) {
            onVehicleScene(state, null);
            return;
        }
        if (!state.equals(pendingAction)) {
            return;
        }
        pendingAction = "";
        if (commandQueue != null && state.equals(commandQueue.getCurrentName())
                && SystemClock.elapsedRealtime() >= cooldownUntil) {
            commandQueue.cancel("\u8f66\u8f86\u4e92\u52a8\u5df2\u7ed3\u675f");
            resumeAmbientAction();
        }
    }

    void onVoiceScene(String state, Integer duration) {
        if (settings != null && settings.getOption("voice", true)) {
            playVehicleScene(state, duration);
        }
    }

    /**
     * Ends a VOICE_ scene only when one is still current and the cooldown has passed, then picks
     * the next ambient action.
     */
    void onVoiceEnded() {
        if (isAvailable()) {
            if (commandQueue != null && commandQueue.getCurrentName().startsWith("VOICE_")
                    && SystemClock.elapsedRealtime() >= cooldownUntil) {
                commandQueue.cancel("\u8bed\u97f3\u72b6\u6001\u5df2\u7ed3\u675f");
                resumeAmbientAction();
            }
        }
    }

    /**
     * musicEnabled follows the player even when nothing plays now, so later vehicle scenes and
     * resume logic see it. Music starts with the next mode's _START scene and continues in
     * onMusicStartResult; stopping plays the current mode's _END scene.
     */
    void onMusicStateChanged(boolean playing) {
        this.musicEnabled = playing;
        if (isAvailable() && !displayOff && !rest1 && !rest2 && settings.getOption("music", true)
                && SystemClock.elapsedRealtime() >= cooldownUntil
                && !lastState.startsWith("PHONE_") && !pendingAction.equals("CHARGING_IN_PROGRESS")
                && !pendingAction.equals("SCENEFUNCNAP")) {
            cancelIdleTask();
            stopMotionLoop();
            cancelMusicTick();
            if (playing) {
                musicMode = (new String[]{"DANCE", "SAXOPHONE", "LISTEN", "DRUM", "SING"})[musicIndex++ % 5];
                String prefix = "MUSIC_" + musicMode;
                commandQueue.play(prefix + "_START", false, (result, error) -> onMusicStartResult(prefix, result, error));
            } else {
                commandQueue.play("MUSIC_" + musicMode + "_END", false, (result, error) -> { });
            }
        }
    }

    /**
     * Four pitch targets, 8, 14, 4 and 8, at speed 2, starting and ending at the default pitch 8.
     */
    void nod(EvaWebSocketClient.ResponseCallback callback) {
        takeManualControl();
        sendCommand("motor", "setPitch", EvaProtocol.buildPitchCommand(new int[]{8, 14, 4, 8}, 2, 300, 1), callback);
    }

    /**
     * Calls the new listener at once, so it can read the current state without waiting for the
     * next change.
     */
    void addListener(StateListener listener) {
        listeners.add(listener);
        listener.onStateChanged();
    }

    /**
     * Starts provisioning for a chosen device. The join retry counter and session token are reset,
     * so replies for any other device are ignored.
     */
    void connectDevice(BleWifiProvisioner.BleDevice device) {
        if (isSessionValid() && connector != null) {
            pendingDevice = device;
            provisioning = true;
            connecting = false;
            joinRetryCount = 0;
            long token = ++sessionId;
            showStatus("\u6b63\u5728\u51c6\u5907\u8f66\u673a\u7f51\u7edc\u2026");
            connector.prepareHotspot((hotspot, error) -> onHotspotReady(token, device, hotspot, error));
        }
    }

    private EvaManager(Context context) {
        this.context = context;
        this.catalog = EvaSceneManager.getInstance(context);
        // The bridge gives the upgrader guarded command access and robot identity. Versions in
        // successful replies are merged through applyRobotInfo, so the cached fota and sota
        // versions follow the upgrade.
        this.otaManager = new EvaUpgrader(context, mainHandler, new EvaUpgrader.EvaBridge() {
            private void relayResult(EvaWebSocketClient.ResponseCallback callback, JSONObject result, String error) {
                if (error.isEmpty() && result != null) {
                    EvaManager.this.applyRobotInfo(result);
                }
                callback.onResult(result, error);
            }

            @Override
            public boolean isConnected() {
                return EvaManager.this.isConnected() && EvaManager.this.rpcClient != null
                        && EvaManager.this.rpcClient.isReady();
            }

            @Override
            public void sendCommand(String module, String method, JSONObject params,
                    EvaWebSocketClient.ResponseCallback callback) {
                if (!isConnected()) {
                    callback.onResult(null, "EVA \u5df2\u65ad\u5f00");
                    return;
                }
                EvaManager.this.rpcClient.request(module, method, params,
                        (result, error) -> relayResult(callback, result, error));
            }

            // True pauses vehicle monitoring, idle, motion and playback; false brings them back if
            // the robot is available. Listeners are notified either way.
            @Override
            public void setHasPending(boolean upgrading) {
                if (upgrading) {
                    EvaManager.this.releaseVehicleMonitor();
                    EvaManager.this.cancelIdleTask();
                    EvaManager.this.stopMotionLoop();
                    if (EvaManager.this.commandQueue != null) {
                        EvaManager.this.commandQueue.cancel("\u6b63\u5728\u5347\u7ea7 EVA");
                    }
                } else if (EvaManager.this.isAvailable()) {
                    EvaManager.this.startVehicleMonitor();
                    EvaManager.this.resumeAmbientAction();
                }
                EvaManager.this.notifyListeners();
            }

            // The map is stored as pending with the robot SN and the target release version.
            // applyStoredEmojiMap promotes it only once the robot reports that version.
            @Override
            public void recordUpgrade(EvaFirmwareUtils.FirmwareEntry release, JSONObject map) {
                if (map != null && EvaManager.this.settings != null) {
                    EvaManager.this.settings.setDeviceString("pendingEmojiSn", EvaManager.this.robotSn);
                    EvaManager.this.settings.setDeviceString("pendingEmojiVersion", release.version);
                    EvaManager.this.settings.setDeviceString("pendingEmojiMap", map.toString());
                }
            }

            @Override
            public String getDeviceId() {
                return EvaManager.this.robotHost;
            }

            @Override
            public String lookupVersion(String type) {
                return type.equals("fota") ? EvaManager.this.fotaVersion : EvaManager.this.sotaVersion;
            }

            @Override
            public String identity() {
                return EvaManager.this.robotSn;
            }
        });
    }

    /**
     * Called after every status or state change and once on registration.
     */
    interface StateListener {
        void onStateChanged();
    }

    /**
     * Receives the scan result when connectNew did not find exactly one robot; the chosen device
     * is then passed to connectDevice.
     */
    interface RobotListCallback {
        void onRobotsFound(List<BleWifiProvisioner.BleDevice> devices);
    }
}
