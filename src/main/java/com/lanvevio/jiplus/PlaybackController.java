/*
 * Serialises every start and stop of outside playback, cabin playback and live talk onto one
 * worker looper. A generation counter is bumped by each start and each stop, so late player, Say,
 * focus and handoff callbacks compare their captured value and drop out when stale. A start first
 * stops the current request, then waits through withPending for the previous handoff release, and
 * only then prepares a MediaPlayer, a Say stream or a talk handoff. stopPlayback releases
 * everything and switches the amplifier off; anything it cannot release is parked in "cleanup"
 * mode and retried. The amplifier session is mirrored in preferences so a later process can switch
 * it off.
 */
package com.lanvevio.jiplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.lanvevio.jiplus.ActionNames.AudioEntry;
import com.lanvevio.jiplus.AudioRouteManager.AudioRoute;
import com.lanvevio.jiplus.AudioFunctions.ChannelSetting;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Plays outside and cabin audio and runs live talk. State changes run on a
 * single worker thread; notifications, toasts and callbacks go to the main thread.
 */
final class PlaybackController {
    /**
     * Preferences file holding the amplifier session written by saveSession; its "active" flag
     * marks a session that has not been switched off yet.
     */
    private static final String PREFS_NAME = "outside_audio_playback_state";
    /**
     * Ten minutes (600,000 ms): the longest a normal file playback runs before finishIfCurrent
     * stops it.
     */
    private static final long PLAYBACK_TIMEOUT_MS = 10 * 60 * 1000L;
    /**
     * Listeners waiting for one handoff release. Each release gets a fresh instance, so
     * releasePending can tell whether a newer release has replaced it.
     */
    private static final class PendingListeners {
        final ArrayList<AudioHandoffManager.ReleaseCallback> listeners = new ArrayList<>();
    }

    /**
     * Gets results on the main thread: onReady once audio or talk starts, onDone after a requested
     * stop has finished, and onError with user-facing text, including when a preview is replaced
     * or stopped.
     */
    interface TalkListener {
        void onReady();
        void onDone();
        void onError(String message);
    }

    /**
     * Receives status and error text; unlike TalkListener it is called directly on the calling
     * thread, not posted to the main thread.
     */
    interface StatusListener {
        void onStatus(String status);
    }

    final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs every state change of this class; it is quit only by quitWorkerIfIdle after shutdown.
     */
    private final HandlerThread workerThread = new HandlerThread("JiPlusOutsideAudio");
    final Handler workHandler;
    private final StatusListener listener;
    private final ActionNames fileStore;
    private final AudioControlHal configStore;
    private final SharedPreferences prefs;
    private final LoudnessController volumeBooster = new LoudnessController();
    /**
     * Player of the MediaPlayer path; null while Say, talk or nothing is playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Live talk engine set by TalkStartCallback; stopPlayback puts it back here while its stop is
     * not yet confirmed.
     */
    LiveTalkEngine cabinTalk;
    private SayAudioSource sayStream;
    /**
     * Handoff used by talk; TalkStartCallback and ConnectionWatchdog read its resume window.
     */
    AudioHandoffManager connection;
    /**
     * Route whose external amplifier this controller switched on; stopPlayback switches it off and
     * clears the saved session.
     */
    private AudioRoute activeVehicle;
    /**
     * Non-null while a handoff release is in flight; withPending queues new starts and stop
     * callbacks on it until the release reports.
     */
    private PendingListeners pendingListeners;
    /**
     * Request token compared by every delayed task and callback; volatile so reads from other
     * threads see the latest value.
     */
    volatile int generation;
    /**
     * Set once by shutdown; after that no new request starts.
     */
    volatile boolean stopped;
    /**
     * Phone text of the current request, matched by prefix in stopIfPlaying, stopIfTalkingFor and
     * stopOthers; empty when idle.
     */
    private String requestText = "";
    /**
     * One of "", "outside", "cabin", "talk" or "cleanup"; "cleanup" blocks new requests until the
     * parked resources are released.
     */
    private String playbackMode = "";
    /**
     * Listener of the running request; if a later stop has no callback of its own, stopPlayback
     * tells this listener its preview stopped.
     */
    private TalkListener pendingCallback;
    /**
     * Latest status; volatile so currentStatus can read it from any thread.
     */
    private volatile String statusText = "音频已停止";
    /**
     * Kept so releaseFocus abandons the same request or listener that requestFocus registered.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;

    /**
     * The worker thread must be started before its looper is taken for workHandler. The
     * stale-session check is the first task posted, so an amplifier left on by an earlier process
     * is switched off before any request runs.
     */
    PlaybackController(Context context, StatusListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        fileStore = new ActionNames(this.context);
        configStore = new AudioControlHal(this::notifyRouteStatus);
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        workHandler.post(this::checkSessionOnStart);
    }

    void playFile(String id) {
        playFileWithSettings(id, "");
    }

    /**
     * Resolves and checks the route on the caller's thread, then hands the entry's volume percent
     * to the worker as a 0–1 gain, e.g. 80 → 0.8.
     */
    void playFileWithSettings(String id, String phoneText) {
        AudioRoute device = AudioFunctions.resolveRoute(context, id);
        if (device == null) {
            // With no known route at all the message says the car is unsupported; otherwise the
            // user still has to pick and confirm a route.
            reportError(null, !AudioRouteManager.hasRoutes(context) ? AudioRouteManager.getUnsupportedNote() : "请在音频设置中选择本车通道并确认车外出声");
            return;
        }
        AudioEntry entry = fileStore.findByFunctionId(id);
        if (entry == null) {
            reportError(null, "音频文件已删除，请重新选择");
            return;
        }
        postPlay(entry.id, entry.volumePercent / 100f, device, PLAYBACK_TIMEOUT_MS, null, phoneText, null);
    }

    /**
     * Previews use a fixed 0.2 gain and stop after 3.5 s; the callback gets the ready, done or
     * error result.
     */
    void previewOutside(String id, AudioRoute device, TalkListener callback) {
        postPlay(id, 0.2f, device, 3500L, callback, "", null);
    }

    /**
     * Passing the channel setting instead of a route selects the cabin path in playOutside.
     */
    void previewCabin(String id, ChannelSetting setting, TalkListener callback) {
        postPlay(id, 0.2f, null, 3500L, callback, "", setting);
    }

    /**
     * Talk preview: voiceAlert is set, which TalkStartCallback turns into 20 % volume and a 3.5 s
     * limit.
     */
    void previewTalk(ChannelSetting setting, AudioRoute device, TalkListener callback) {
        postTalk(setting, device, false, "", callback, true);
    }

    /**
     * Cabin playback of a function's file, using the saved channel setting's volume percent as
     * gain and its usage and loop flag.
     */
    void playFileVolume(String id, String phoneText) {
        AudioEntry entry = fileStore.findByFunctionId(id);
        if (entry == null) {
            reportError(null, "音频文件已删除，请重新选择");
            return;
        }
        ChannelSetting setting = AudioFunctions.loadSettings(context, id);
        postPlay(entry.id, setting.volume / 100f, null, PLAYBACK_TIMEOUT_MS, null, phoneText, setting);
    }

    String currentStatus() {
        return statusText;
    }

    /**
     * stopped is set before the posts, so tasks already queued on the worker return early.
     * stopAndIdle quits the worker once nothing is left to release.
     */
    void shutdown() {
        stopped = true;
        mainHandler.post(AudioHandoffManager::stopActive);
        workHandler.post(this::stopAndIdle);
    }

    void stopAsync() {
        workHandler.post(this::stopNow);
    }

    void stopAll() {
        stopWithCallback(null);
    }

    /**
     * In cabin mode playback is left running, and the callback only gets the outcome of any
     * pending handoff release; in every other mode the stop result reaches the callback through
     * stopPlayback.
     */
    void stopWithCallback(TalkListener callback) {
        workHandler.post(() -> {
            if ("cabin".equals(playbackMode)) {
                withPending(failureMessage -> deliverOutcome(callback, failureMessage));
            } else {
                stopPlayback(true, callback);
            }
        });
    }

    /**
     * Stops only cabin playback; outside audio and talk keep running.
     */
    void stopCabin() {
        workHandler.post(() -> {
            if ("cabin".equals(playbackMode)) {
                stopPlayback(true, null);
            }
        });
    }

    /**
     * Stops the current request unless it belongs to keep (same prefix rule as stopIfPlaying).
     * With talkOnly, only a live talk is stopped.
     */
    void stopOthers(String keep, boolean talkOnly) {
        workHandler.post(() -> {
            boolean kept = keep != null && !keep.isEmpty() && requestText.startsWith(keep);
            if (!kept && !playbackMode.isEmpty() && (!talkOnly || "talk".equals(playbackMode))) {
                stopPlayback(true, null);
            }
        });
    }

    void stopIfRoute(String id) {
        workHandler.post(() -> stopIfPlaying(id));
    }

    void stopIfTalkingNow() {
        workHandler.post(this::stopIfTalking);
    }

    void onRouteTextChanged(String id) {
        workHandler.post(() -> stopIfTalkingFor(id));
    }

    void startTalkFlow(String id, String action, String phoneText) {
        startTalkWithCallback(id, action, phoneText, null);
    }

    /**
     * The action outside_talk_toggle makes a press during a running talk stop it instead of
     * restarting it.
     */
    void startTalkWithCallback(String id, String action, String phoneText, TalkListener callback) {
        ChannelSetting setting = AudioFunctions.loadSettings(context, id);
        AudioRoute talkDevice = AudioFunctions.findRouteByKey(context, setting);
        postTalk(setting, talkDevice, "outside_talk_toggle".equals(action), phoneText, callback, false);
    }

    /**
     * A null volumeSetting means outside playback on device; a non-null one means cabin playback,
     * and device is then not used.
     */
    private void postPlay(String id, float volume, AudioRoute device,
            long timeoutMs, TalkListener callback, String phoneText, ChannelSetting volumeSetting) {
        workHandler.post(() -> playOutside(callback, id, volumeSetting, device, phoneText, volume, timeoutMs));
    }

    private void postTalk(ChannelSetting setting, AudioRoute device, boolean toggle,
            String phoneText, TalkListener callback, boolean voiceAlert) {
        workHandler.post(() -> talkInternal(toggle, callback, device, phoneText, setting, voiceAlert));
    }

    private void playOutside(TalkListener callback, String id, ChannelSetting volumeSetting,
            AudioRoute device, String phoneText, float volume, long timeoutMs) {
        if (stopped) {
            return;
        }
        // Stopping first bumps the generation and may begin a handoff release that this request
        // waits for below.
        stopPlayback(false, null);
        // A stop that could not release everything leaves "cleanup" mode; starting now would
        // overlap audio that is still held.
        if ("cleanup".equals(playbackMode)) {
            reportError(callback, "音频仍在清理，请稍后再试或再次停止");
            return;
        }
        mainHandler.post(AudioHandoffManager::stopActive);
        // The value captured here is what every callback of this request compares against
        // generation.
        final int current = ++generation;
        AudioEntry entry = fileStore.findById(id);
        File file = fileStore.existingFile(entry);
        if (entry == null || file == null) {
            reportError(callback, "音频文件已删除，请重新选择");
            return;
        }
        // Outside playback needs its route to be still available; cabin playback needs a usage
        // that AudioFunctions recognises.
        if (volumeSetting == null && !AudioRouteManager.isRouteAvailable(context, device)) {
            reportError(callback, !AudioRouteManager.hasRoutes(context) ? AudioRouteManager.getUnsupportedNote() : "车型或版本已变化，请重新打开车外音频设置");
            return;
        }
        if (volumeSetting != null && !AudioFunctions.isKnownCategory(volumeSetting.usage)) {
            reportError(callback, "车内通道配置无效");
            return;
        }
        playbackMode = volumeSetting == null ? "outside" : "cabin";
        requestText = phoneText == null ? "" : phoneText;
        pendingCallback = callback;
        // prepareAndPlay runs at once when no release is pending; otherwise it runs when the
        // previous handoff release reports, with its failure text or null.
        withPending(failureMessage -> prepareAndPlay(current, callback, volumeSetting, device, file, volume, timeoutMs, entry, failureMessage));
    }

    private void prepareAndPlay(int current, TalkListener callback, ChannelSetting volumeSetting,
            AudioRoute device, File file, float volume, long timeoutMs, AudioEntry entry, String failureMessage) {
        // The request may have been replaced or shut down while it waited for the release.
        if (generation != current || stopped) {
            return;
        }
        if (failureMessage != null) {
            failAndReport(callback, "上次音频释放未确认：" + failureMessage);
            return;
        }
        try {
            // Outside routes flagged usesSay stream through Say instead of a local MediaPlayer.
            if (volumeSetting == null && device.usesSay) {
                startSayStream(file, volume, timeoutMs, callback, current, false);
                return;
            }
            final int streamType = volumeSetting == null ? device.channel : volumeSetting.usage;
            final AudioAttributes attributes = buildAttributes(streamType);
            final MediaPlayer player = new MediaPlayer();
            // Stored before preparing, so a stop during prepare releases this player.
            mediaPlayer = player;
            player.setAudioAttributes(attributes);
            // The descriptor only has to live through setDataSource, so try-with-resources closes
            // it right after.
            try (FileInputStream in = new FileInputStream(file)) {
                player.setDataSource(in.getFD());
            }
            player.setVolume(clampVolume(volume), clampVolume(volume));
            // Only cabin playback without a listener loops; previews and outside playback play
            // once.
            player.setLooping(volumeSetting != null && volumeSetting.loop && callback == null);
            player.setOnCompletionListener(mp -> onCompletion(current, callback, mp));
            player.setOnErrorListener((mp, what, extra) -> onPlayerError(current, callback, mp, what, extra));
            // Playback actually starts in playInternal, reached through PreparedCallback and
            // forwardPlay once prepareAsync finishes.
            player.setOnPreparedListener(new PreparedCallback(this, current, volumeSetting, device, attributes, player, volume, entry, callback, timeoutMs));
            player.prepareAsync();
            // If the player is still not playing 10 s later the request fails; a newer generation
            // makes this check do nothing.
            workHandler.postDelayed(() -> checkPrepareTimeout(current, player, callback), 10000L);
        } catch (Exception e) {
            // Any setup error stops everything and reports the innermost cause's message.
            failAndReport(callback, "无法播放：" + rootMessage(e));
        }
    }

    /**
     * Streams a file, or with a null file in talk the microphone, through Say. Throws when Say is
     * missing so the caller's catch reports it. Say callbacks are posted to the worker, where a
     * stale generation drops them.
     */
    final void startSayStream(File file, float volume, long timeoutMs, TalkListener callback, int current, boolean talk) {
        String threadError = SayAudioSource.checkSayInstalled(context);
        if (!threadError.isEmpty()) {
            throw new IllegalStateException(threadError);
        }
        setStatus("正在连接 Say 车外播放", true);
        // One-element array used as a mutable flag shared by onStart and the 12 s timeout check.
        final boolean[] readyOnce = {false};
        sayStream = new SayAudioSource(context, file, volume, timeoutMs, new SayAudioSource.Callback() {
            @Override
            public void onStart() {
                workHandler.post(() -> {
                    if (generation != current || stopped) {
                        return;
                    }
                    readyOnce[0] = true;
                    setStatus(talk ? "正在通过 Say 车外喊话 · 麦克风使用中" : "正在通过 Say 播放车外音频", true);
                    notifyStatus(statusText);
                    notifyReady(callback);
                });
            }

            @Override
            public void onError(String message) {
                workHandler.post(() -> {
                    if (generation == current) {
                        failAndReport(callback, message);
                    }
                });
            }

            @Override
            public void onFinish() {
                // The Say stream ended, so the request is stopped and the callback gets its
                // outcome through stopPlayback.
                workHandler.post(() -> {
                    if (generation == current) {
                        stopPlayback(false, callback);
                    }
                });
            }
        });
        sayStream.startCapture();
        workHandler.postDelayed(() -> checkSayTimeout(current, readyOnce, callback), 12000L);
    }

    /**
     * If the builder stored a different usage than the one asked for, the route's channel was not
     * accepted; throwing avoids playing on the substituted usage in the cabin.
     */
    final AudioAttributes buildAttributes(int streamType) {
        final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(streamType)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        if (attributes.getUsage() != streamType) {
            throw new IllegalStateException("车机不接受所选声道，未回退到车内播放");
        }
        return attributes;
    }

    /**
     * Takes transient focus for cabin playback, with the listener bound to this generation so a
     * later loss only stops this request. On API 26 and up the listener runs on the worker
     * handler. Refused focus throws, which playInternal turns into a failure.
     */
    private void requestFocus(AudioAttributes attributes, int current) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new IllegalStateException("音频服务不可用");
        }
        focusListener = focusChange -> onFocusChange(current, focusChange);
        final int focusResult;
        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest = FocusRequestBuilder.create(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener, workHandler).build();
            focusResult = audioManager.requestAudioFocus(focusRequest);
        } else {
            focusResult = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new IllegalStateException("当前音频被占用，请稍后重试");
        }
    }

    private void onFocusChange(int current, int change) {
        // Negative changes are focus losses, including transient and duck losses; each stops this
        // request on the worker.
        if (change < 0) {
            workHandler.post(() -> stopIfCurrent(current));
        }
    }

    /**
     * Runs after the previous handoff release has reported. It creates the handoff for this talk,
     * whose listener is a TalkStartCallback bound to this generation.
     */
    private void startTalk(int current, TalkListener callback, AudioRoute device, ChannelSetting setting,
            boolean voiceAlert, String failureMessage) {
        if (generation != current || stopped) {
            return;
        }
        if (failureMessage != null) {
            failAndReport(callback, "上次音频释放未确认：" + failureMessage);
            return;
        }
        connection = new AudioHandoffManager(context, () -> isCurrent(current),
                () -> isStillCurrent(current, device),
                new TalkStartCallback(this, current, device, setting, voiceAlert, callback));
        connection.initialize();
    }

    private void talkInternal(boolean toggle, TalkListener callback, AudioRoute device, String phoneText, ChannelSetting setting, boolean voiceAlert) {
        if (stopped) {
            return;
        }
        // With the toggle action, a press while talking stops the talk and reports to the
        // callback.
        if (toggle && "talk".equals(playbackMode)) {
            stopPlayback(true, callback);
            return;
        }
        // The route is checked before anything is stopped, so an unavailable route leaves the
        // current audio running.
        if (!AudioRouteManager.isRouteAvailable(context, device)) {
            reportError(callback, !AudioRouteManager.hasRoutes(context) ? AudioRouteManager.getUnsupportedNote() : "当前车型／版本尚未完成喊话出声确认，请打开喊话设置");
            return;
        }
        stopPlayback(false, null);
        if ("cleanup".equals(playbackMode)) {
            reportError(callback, "音频仍在清理，请稍后再试或再次停止");
            return;
        }
        mainHandler.post(AudioHandoffManager::stopActive);
        final int current = ++generation;
        playbackMode = "talk";
        requestText = phoneText == null ? "" : phoneText;
        pendingCallback = callback;
        setStatus("正在等待吉听释放音频", true);
        withPending(failureMessage -> startTalk(current, callback, device, setting, voiceAlert, failureMessage));
    }

    /**
     * Prefix match: an id "abc" stops a request whose text starts with "abc"; null or empty ids
     * are rejected because an empty prefix would match any request.
     */
    void stopIfPlaying(String id) {
        if (id != null && !id.isEmpty() && requestText.startsWith(id)) {
            stopPlayback(true, null);
        }
    }

    void stopIfTalking() {
        if ("talk".equals(playbackMode)) {
            stopPlayback(true, null);
        }
    }

    void stopIfTalkingFor(String id) {
        if ("talk".equals(playbackMode) && id != null && !id.isEmpty() && requestText.startsWith(id)) {
            stopPlayback(true, null);
        }
    }

    private void stopNow() {
        stopPlayback(true, null);
    }

    private void stopAndIdle() {
        stopPlayback(true, null);
        quitWorkerIfIdle();
    }

    /**
     * Tears down the current request. A given callback gets an error if cleanup is incomplete,
     * otherwise onDone or onError after the handoff release. Without a callback, a stored request
     * listener is told its preview stopped.
     */
    void stopPlayback(boolean silent, TalkListener callback) {
        // Bumping first makes every callback and delayed task of the stopped request stale.
        generation++;
        // Fields are cleared before the release calls; the locals are put back below only for
        // parts that could not be released.
        final MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        final LiveTalkEngine talk = cabinTalk;
        cabinTalk = null;
        final SayAudioSource say = sayStream;
        sayStream = null;
        final AudioHandoffManager handoff = connection;
        connection = null;
        requestText = "";
        playbackMode = "";
        TalkListener userCallback = pendingCallback;
        pendingCallback = null;
        // false from stop() or stopCapture() means release is not confirmed yet; a missing engine
        // or stream counts as released.
        final boolean talkReleased = talk == null || talk.stop();
        final boolean sayReleased = say == null || say.stopCapture();
        final boolean releasedSynchronously = talkReleased && sayReleased;
        volumeBooster.releaseEnhancer();
        // stop and release failures are swallowed so the rest of the teardown still runs.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
        releaseFocus();
        final AudioRoute restoreConfig = activeVehicle;
        activeVehicle = null;
        // Switches off the amplifier this controller enabled and clears the saved session only
        // after that succeeded, so a failure keeps the record for cleanupStaleSession.
        boolean configRestored = restoreConfig == null || configStore.setExternalAudioEnabled(restoreConfig, false);
        if (restoreConfig != null && configRestored) {
            configRestored = prefs.edit().clear().commit();
        }
        // A saved active session that no route here owns was left by an earlier run and is
        // switched off now.
        if (restoreConfig == null && prefs.getBoolean("active", false)) {
            configRestored = cleanupStaleSession();
        }
        // The notification stays shown while cleanup is incomplete, so its stop action remains
        // available.
        setStatus(configRestored && releasedSynchronously ? "音频已停止" : "音频仍在清理，请再次停止", !configRestored || !releasedSynchronously);
        if (!configRestored) {
            notifyStatus(statusText);
        }
        TalkListener delivered = callback != null ? callback : (silent ? null : userCallback);
        if (delivered != null && callback != null) {
            if (!configRestored || !releasedSynchronously) {
                reportError(delivered, "音频仍在清理，请稍后再试");
            }
        } else if (userCallback != null) {
            mainHandler.post(() -> notifyTrialStopped(userCallback));
        }
        // Only a full release starts the handoff release; the new PendingListeners makes later
        // starts and stop callbacks wait for its result.
        if (releasedSynchronously && configRestored) {
            if (handoff != null) {
                PendingListeners pending = new PendingListeners();
                pendingListeners = pending;
                handoff.releaseWithCallback(!stopped,
                        failureMessage -> postReleasePending(pending, failureMessage));
            }
            if (callback != null) {
                // The callback's onDone or onError waits for the handoff release just begun.
                withPending(failureMessage -> deliverSavedOutcome(callback, failureMessage));
            }
            return;
        }
        // Keep whatever could not be released so the delayed cleanup retries it.
        cabinTalk = talkReleased ? null : talk;
        activeVehicle = configRestored ? null : restoreConfig;
        sayStream = sayReleased ? null : say;
        connection = handoff;
        // "cleanup" blocks new requests; finishCleanup retries the stop after 1 s, and a retry
        // that fails again schedules the next one.
        playbackMode = "cleanup";
        if (handoff != null) {
            handoff.requestStop();
        }
        final int current = generation;
        workHandler.postDelayed(() -> finishCleanup(current), 1000L);
    }

    /**
     * Skipped when a newer request or stop has bumped generation, or when cleanup has already
     * finished.
     */
    private void finishCleanup(int current) {
        if (generation == current && "cleanup".equals(playbackMode)) {
            stopPlayback(true, null);
            quitWorkerIfIdle();
        }
    }

    private void deliverOutcome(TalkListener callback, String failureMessage) {
        if (failureMessage == null) {
            notifyDone(callback);
        } else {
            reportError(callback, failureMessage);
        }
    }

    private void deliverSavedOutcome(TalkListener callback, String failureMessage) {
        if (failureMessage == null) {
            notifyDone(callback);
        } else {
            reportError(callback, failureMessage);
        }
    }

    /**
     * Posted to the worker so pending state is only touched there.
     */
    private void postReleasePending(PendingListeners pending, String failureMessage) {
        workHandler.post(() -> releasePending(pending, failureMessage));
    }

    /**
     * pendingListeners is cleared only if no newer release has replaced it. Queued listeners run
     * on a copy of the list with the failure text, or null on success; a start queued during the
     * release proceeds only now.
     */
    private void releasePending(PendingListeners pending, String failureMessage) {
        if (pendingListeners == pending) {
            pendingListeners = null;
        }
        final ArrayList<AudioHandoffManager.ReleaseCallback> callbacks =
                new ArrayList<>(pending.listeners);
        for (AudioHandoffManager.ReleaseCallback callback : callbacks) {
            callback.onFailure(failureMessage);
        }
        pending.listeners.clear();
        quitWorkerIfIdle();
    }

    /**
     * The worker quits only after shutdown, outside "cleanup" and with no release pending, so no
     * cleanup retry or release result is left without a thread.
     */
    private void quitWorkerIfIdle() {
        if (stopped && !"cleanup".equals(playbackMode) && pendingListeners == null) {
            workerThread.quitSafely();
        }
    }

    /**
     * With no release pending the listener runs immediately on the caller's thread with null,
     * meaning success.
     */
    private void withPending(AudioHandoffManager.ReleaseCallback listener) {
        PendingListeners pending = pendingListeners;
        if (pending == null) {
            listener.onFailure(null);
        } else {
            pending.listeners.add(listener);
        }
    }

    /**
     * Rebuilds the route from the saved session and switches its amplifier off. When that fails it
     * returns false and keeps the record, which makes checkVehicleReady refuse new outside audio.
     * A saved route without a sub-channel is cleared without touching the amplifier.
     */
    private boolean cleanupStaleSession() {
        if (!prefs.getBoolean("active", false)) {
            return true;
        }
        AudioRoute stale = new AudioRoute(prefs.getString("vehicle", ""),
                prefs.getString("system", ""), prefs.getInt("usage", 72),
                prefs.getInt("transaction", 0), "进程恢复清理");
        if (stale.hasSubChannel() && !configStore.setExternalAudioEnabled(stale, false)) {
            notifyStatus("上次车外功放清理失败，已阻止新的车外音频");
            return false;
        }
        prefs.edit().clear().commit();
        return true;
    }

    private void checkSessionOnStart() {
        cleanupStaleSession();
    }

    private void notifyRouteStatus(String status) {
        notifyStatus(status);
    }

    /**
     * Order matters: an old session is switched off first, the new one is saved before the
     * amplifier is enabled, and activeVehicle is set before enabling. A failed enable or a lost
     * process is then still undone by stopPlayback or the next startup. A null device needs no
     * amplifier.
     */
    boolean checkVehicleReady(AudioRoute device) {
        if (device == null) {
            return true;
        }
        if (!cleanupStaleSession()) {
            return false;
        }
        if (!saveSession(device)) {
            return false;
        }
        activeVehicle = device;
        return configStore.setExternalAudioEnabled(device, true);
    }

    /**
     * Only routes with a sub-channel are recorded; commit writes synchronously, so the record
     * exists before the amplifier turns on.
     */
    private boolean saveSession(AudioRoute device) {
        if (!device.hasSubChannel()) {
            return true;
        }
        return prefs.edit().putBoolean("active", true)
                .putString("vehicle", device.carId)
                .putString("system", device.carName)
                .putInt("usage", device.channel)
                .putInt("transaction", device.subChannel)
                .commit();
    }

    /**
     * Leaves AudioManager untouched when no focus listener is registered; both fields are cleared
     * in every case.
     */
    private void releaseFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && focusListener != null) {
            if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        focusListener = null;
        focusRequest = null;
    }

    /**
     * Natural end of a non-looping player: the request stops and the callback gets its outcome.
     */
    private void onCompletion(int current, TalkListener callback, MediaPlayer mp) {
        if (generation == current) {
            stopPlayback(false, callback);
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private boolean onPlayerError(int current, TalkListener callback, MediaPlayer mp, int what, int extra) {
        if (generation == current) {
            failAndReport(callback, "播放失败（" + what + "/" + extra + "）");
        }
        return true;
    }

    private boolean isCurrent(int current) {
        return !stopped && generation == current;
    }

    private boolean isStillCurrent(int current, AudioRoute device) {
        return !stopped && generation == current + 1
                && LicenseManager.isLicensed(context)
                && AudioRouteManager.isRouteAvailable(context, device);
    }

    /**
     * The status text changes at once; the notification update is posted to the main thread.
     */
    void setStatus(String status, boolean active) {
        statusText = status;
        mainHandler.post(() -> showNotification(active, status));
    }

    private void notifyStatus(String status) {
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    /**
     * Keeps one ongoing notification under a fixed id. When inactive it is cancelled; when active
     * it is replaced with the status as title, a tap that opens MainActivity, and a stop action
     * sending STOP_AUDIO to KnobService.
     */
    @SuppressWarnings("deprecation")
    private void showNotification(boolean active, String status) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (!active) {
            manager.cancel(2026);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannels.createChannel("jiplus_audio", "音频与实时喊话", NotificationManager.IMPORTANCE_LOW));
        }
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = NotificationChannels.newBuilder(context, "jiplus_audio");
        } else {
            builder = new Notification.Builder(context);
        }
        PendingIntent stop = PendingIntent.getService(context, 2026,
                new Intent(context, KnobService.class).setAction("com.lanvevio.jiplus.STOP_AUDIO"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(context, 2026,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(2026, builder.setContentTitle("吉+ · " + status)
                .setContentText("点立即停止，释放播放、麦克风与功放")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(open).setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "立即停止所有音频", stop)
                .build());
    }

    /**
     * Limits gain to 0–1, e.g. 1.5 → 1 and -0.2 → 0.
     */
    private static float clampVolume(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private void showVolumeToast() {
        Toast.makeText(context, "本车暂不支持音量增强，已按 100% 播放", Toast.LENGTH_LONG).show();
    }

    /**
     * The status listener is told right away; the callback's onError, or a toast when there is no
     * callback, runs on the main thread.
     */
    private void reportError(TalkListener callback, String message) {
        notifyStatus(message);
        mainHandler.post(() -> showResult(callback, message));
    }

    final void failAndReport(TalkListener callback, String message) {
        // Cleared first so stopPlayback does not also send this listener the preview-stopped
        // message before the real error.
        pendingCallback = null;
        stopPlayback(true, null);
        reportError(callback, message);
    }

    private void showResult(TalkListener callback, String message) {
        if (callback != null) {
            callback.onError(message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    final void notifyReady(TalkListener callback) {
        if (callback != null) {
            mainHandler.post(callback::onReady);
        }
    }

    private void notifyDone(TalkListener callback) {
        if (callback != null) {
            mainHandler.post(callback::onDone);
        }
    }

    /**
     * Sent to a request's listener when it is stopped or replaced without a callback of its own.
     */
    private static void notifyTrialStopped(TalkListener callback) {
        callback.onError("试听已停止，可重新试听");
    }

    private void stopIfCurrent(int current) {
        if (generation == current) {
            stopPlayback(true, null);
        }
    }

    private void checkPrepareTimeout(int current, MediaPlayer player, TalkListener callback) {
        if (generation == current && !player.isPlaying()) {
            failAndReport(callback, "音频准备超时");
        }
    }

    private void checkSayTimeout(int current, boolean[] readyOnce, TalkListener callback) {
        if (generation == current && !readyOnce[0]) {
            failAndReport(callback, "Say 准备超时，请检查激活状态和后台接收");
        }
    }

    /**
     * Follows getCause to the deepest cause, stopping if a throwable is its own cause. A cause
     * without a message yields its simple class name, e.g. "NullPointerException".
     */
    static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    // Entry point for the prepared-player listener.
    public static void forwardPlay(PlaybackController c, int gen, ChannelSetting vol, AudioRoute dev, AudioAttributes a, MediaPlayer mp, float w, AudioEntry ent, TalkListener cb, long tmo, MediaPlayer mp2) {
        c.playInternal(gen, vol, dev, a, mp, w, ent, cb, tmo, mp2);
    }
    /**
     * Runs once the player is prepared. Outside audio re-checks the route and enables the
     * amplifier; cabin audio takes audio focus instead. Any failure stops everything and reports
     * the root message.
     */
    private void playInternal(int current, ChannelSetting volumeSetting, AudioRoute device,
            AudioAttributes attributes, MediaPlayer player, float volume, AudioEntry entry, TalkListener callback, long timeoutMs, MediaPlayer p) {
        if (generation != current || stopped) {
            return;
        }
        try {
            if (volumeSetting == null && !AudioRouteManager.isRouteAvailable(context, device)) {
                throw new IllegalStateException("车型或版本已变化，播放已停止");
            }
            if (volumeSetting == null && !checkVehicleReady(device)) {
                throw new IllegalStateException("车外功放未就绪，已阻止播放");
            }
            if (volumeSetting != null) {
                requestFocus(attributes, current);
            }
            // Only cabin audio is boosted, with gain turned into a percent (0.85 → 85); false
            // means the car has no enhancer and plays at 100 %.
            boolean volumeApplied = volumeSetting == null || volumeBooster.applyGain(player, Math.round(volume * 100f));
            player.start();
            setStatus(volumeSetting == null ? "正在播放车外音频" : "正在播放车内音频", true);
            if (!volumeApplied) {
                setStatus("正在播放车内音频 · 本车不支持增强，已按 100% 播放", true);
                mainHandler.post(this::showVolumeToast);
            }
            notifyStatus(statusText + "：" + entry.displayName);
            notifyReady(callback);
            // Ends the playback after timeoutMs unless a newer request or stop came first.
            workHandler.postDelayed(() -> finishIfCurrent(current, callback), timeoutMs);
        } catch (Exception e) {
            failAndReport(callback, rootMessage(e));
        }
    }

    private void finishIfCurrent(int current, TalkListener callback) {
        if (generation == current) {
            stopPlayback(false, callback);
        }
    }
}
