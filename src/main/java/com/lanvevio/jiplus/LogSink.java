/*
 * Speaks text through the Android TextToSpeech engine, either by calling the engine's speak
 * directly through TtsDirectSpeaker or by synthesizing to a cache file that TtsFileSynthesizer
 * hands back for MediaPlayer playback. Public entry points trim the text, check the announce
 * switch in DeviceRepository and set the engine's audio attributes for the chosen channel, then
 * start a session in VoiceSessionController. The controller's callbacks request transient focus,
 * may open a Timer guard, and finally reach dispatchSpeak. Engine progress events are posted to
 * the main thread and passed to directSpeaker, which completes the session. Mutable fields such as
 * currentUsage, channelOverride, trialMode and pendingText are shared by all these paths, and text
 * sent before the engine finishes initialising waits in pendingText until onInit replays it.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 车机语音播报：系统 TTS 直接播报或合成文件后播放，
 * 负责音频通道、媒体焦点与播报开关的协调。
 */
public final class LogSink {

    /**
     * Receives each non-empty log line built by log(); with a null sink every log line is dropped.
     */
    interface Sink {
        void write(String message);
    }

    /**
     * Settings key read by readVolumeGroup, trying Global, then Secure, then System; it is used
     * only for the volume text in log lines.
     */
    private static final String openKey = "android.car.VOLUME_GROUP/0";
    /**
     * speakDelayed restarts this delay on every call, so calls 100 ms apart speak only the last
     * text, 420 ms after that last call.
     */
    private static final long debounceMs = 420L;

    private final Context context;
    /**
     * File path: synthesizes into the app cache directory and calls back into playFile when the
     * file is ready.
     */
    private final TtsFileSynthesizer audioCache;
    private final TtsDirectSpeaker directSpeaker;
    private Sink logSink;
    private TextToSpeech tts;
    /**
     * True only when onInit reported SUCCESS; initDone separately records that init has finished,
     * so callers can tell "still starting" from "failed".
     */
    private boolean ready;
    private boolean initDone;
    // 临时指定的语音通道（evcc:编号），置上后本次播报就按它走，不改用户保存的选择
    private String channelOverride;
    /**
     * Latest text waiting for either the debounce delay or engine init; speakNow, trialSpeak,
     * speakOnChannel, cancel and shutdown all clear it.
     */
    private String pendingText;
    // 本次播报是否忽略播报开关（试听/试播）
    private boolean trialMode;
    // 当前已设到引擎的音频通道，只在它变了时才重设
    private String currentUsage;
    // 默认语音引擎包名
    private String engineName;
    /**
     * Set only while speakOnChannel runs speakInternal; startListening takes the Timer-guarded
     * path only when it sees this true.
     */
    private boolean requesting;
    /**
     * Set by shutdown; the init callback, the session liveness check and isUtteranceValid all bail
     * out once it is true.
     */
    private boolean destroyed;
    /**
     * Focus state written by requestFocus and cleared by abandonFocus; the listener's identity is
     * also used to drop callbacks from older requests.
     */
    private boolean focusHeld;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VoiceSessionController speechScheduler;
    /**
     * Utterance id whose Timer guard is open; onSessionDone closes the guard only when the
     * finishing id matches.
     */
    private String currentUtterance = "";
    private Timer currentGuard;
    private AudioManager audioManager;
    /**
     * Player for the most recent file; each player's callbacks compare themselves with this field,
     * so events from a replaced or released player are ignored.
     */
    private MediaPlayer mediaPlayer;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // 所有未 shutdown 的实例，供 stopAll 使用
    private static final java.util.Set<LogSink> LIVE =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /**
     * A single Runnable instance, so removeCallbacks can cancel any earlier post of it; it takes
     * and clears pendingText, then speaks with the announce switch honoured, and does nothing if
     * the text is null.
     */
    private final Runnable pendingFlush = new Runnable() {
        @Override public void run() {
            String text = pendingText;
            pendingText = null;
            speakInternal(text, false);
        }
    };

    /**
     * Creates an instance with no log sink, so all of its log output is discarded.
     */
    public LogSink(Context context) {
        this(context, null);
    }

    /**
     * Registers the instance in LIVE, builds the session controller, the file synthesizer and the
     * direct speaker, and creates the engine last; onInit arrives later and may replay parked
     * text.
     */
    public LogSink(Context context, Sink sink) {
        this.context = context.getApplicationContext();
        this.logSink = sink;
        synchronized (LIVE) {
            LIVE.add(this);
        }
        // Delayed work for the controller goes through mainHandler, so it runs on the main looper
        // and can be cancelled by Runnable identity.
        this.speechScheduler = new VoiceSessionController(new VoiceSessionController.Scheduler() {
            @Override public void postDelayed(Runnable runnable, long delayMs) { mainHandler.postDelayed(runnable, delayMs); }
            @Override public void cancelCallback(Runnable runnable) { mainHandler.removeCallbacks(runnable); }
        }, new VoiceSessionController.SessionCallbacks() {
            // Liveness check given to Timer: a guard stays useful only while this instance is
            // alive and the utterance is still the controller's active session.
            private boolean isSessionLive(String utterance) {
                return !destroyed && speechScheduler.isActiveSession(utterance);
            }

            private void logCoordinated(String message) {
                log("吉听提醒协调：" + message);
            }

            // The one-element array is a shared flag between the guard's playback and the timeout,
            // so each utterance is dispatched at most once; a replaced session or a destroyed
            // instance prevents dispatch.
            private void completeIfAbsent(boolean[] fired, String utterance, String text) {
                if (fired[0] || !speechScheduler.isActiveSession(utterance) || destroyed) {
                    return;
                }
                fired[0] = true;
                dispatchSpeak(text, utterance);
            }

            // Runs only if playback has not fired and the session is still active; it closes the
            // guard first, then dispatches through the same playback Runnable, which sets the
            // flag.
            private void timeoutIfAbsent(boolean[] fired, String utterance, Timer guard, Runnable playback) {
                if (fired[0] || !speechScheduler.isActiveSession(utterance)) {
                    return;
                }
                guard.close();
                playback.run();
            }

            // The controller treats a granted transient focus as "available"; for the engine
            // package special-cased in requestFocus this always returns true.
            @Override public boolean isAvailable() {
                return requestFocus();
            }

            // Without requesting set, or when SignatureVerifier.isSignatureValid returns false,
            // the text is spoken at once. Otherwise the utterance and guard are stored so
            // onSessionDone can close the guard later.
            @Override public void startListening(String text, String utterance) {
                if (!requesting || !SignatureVerifier.isSignatureValid(context)) {
                    dispatchSpeak(text, utterance);
                    return;
                }
                currentUtterance = utterance;
                Timer guard = new Timer(context, () -> isSessionLive(utterance), this::logCoordinated);
                currentGuard = guard;
                boolean[] fired = {false};
                Runnable playback = () -> completeIfAbsent(fired, utterance, text);
                guard.startWith(playback);
                // 1.5 秒内仍未播放时，关闭守卫并直接播放
                mainHandler.postDelayed(() -> timeoutIfAbsent(fired, utterance, guard, playback), 1500L);
            }

            @Override public void stopListening() {
                abandonFocus();
            }

            // On a session reset any direct engine speech is cancelled.
            @Override public void onSessionReset() {
                directSpeaker.cancel();
            }

            // A completion for any other utterance returns early, so an older session finishing
            // cannot close the guard of a newer one.
            @Override public void onSessionDone(String utterance) {
                if (!utterance.equals(currentUtterance)) {
                    return;
                }
                Timer guard = currentGuard;
                currentGuard = null;
                currentUtterance = "";
                if (guard != null) {
                    guard.close();
                }
            }
        });

        audioCache = new TtsFileSynthesizer(this.context.getCacheDir(), new TtsFileSynthesizer.TaskExecutor() {
            @Override public void runOnMainThread(Runnable action) { worker.execute(action); }
            @Override public void runInBackground(Runnable action) { mainHandler.post(action); }
        }, new TtsFileSynthesizer.SynthesisListener() {
            // onCancelled completes the session so the controller does not wait for a file that
            // will never play; onRelease stops the engine, and onReset drops the player.
            @Override public void onFileReady(File file, String utterance) throws Exception { playFile(file, utterance); }
            @Override public void onError(String utterance, Exception error) { log("语音音频失败 utterance=" + utterance + " " + describeThrowable(error)); }
            @Override public void onTimedOut(String utterance) { EventNotifier.notifyEvent(this, utterance); }
            @Override public void onCancelled(String utterance) { speechScheduler.onSessionComplete(utterance); }
            // The engine receives the acronym-spaced text while the log shows the original; the
            // result is true only for TextToSpeech.SUCCESS.
            @Override public boolean synthesizeToFile(String text, File file, String utterance) {
                int rc = tts.synthesizeToFile(AcronymSpacer.spaceOutAcronyms(text), null, file, utterance);
                log("语音合成 text=" + text + " rc=" + describeErrorCode(rc) + " utterance=" + utterance);
                return rc == TextToSpeech.SUCCESS;
            }
            @Override public void onRelease() { try { if (tts != null) tts.stop(); } catch (Throwable ignored) {} }
            @Override public void onReset() { releasePlayer(); }
        });
        directSpeaker = new TtsDirectSpeaker(new TtsDirectSpeaker.SpeechCallback() {
            // Puts the utterance id into the Bundle so progress callbacks can be matched to it,
            // then lets TtsRouteBundles add route parameters for the current channel; a null
            // currentUsage maps to USAGE_MEDIA.
            @Override public boolean tryDirectSpeak(String text, String utterance) {
                Bundle params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterance);
                int requestedUsage = toAudioUsage(currentUsage);
                TtsRouteBundles.redirectToVoicePrompt(params, engineName, requestedUsage);
                // For this engine package the route parameters written into the Bundle are logged,
                // to show what the engine received.
                if ("com.aispeech.lyra.adapter".equals(engineName)) {
                    log("天琴语音参数 source=" + params.getString("packageName", "")
                            + " ttsType=" + params.getString("ttsType", "") + " requestedUsage=" + requestedUsage);
                }
                // QUEUE_ADD puts the utterance behind anything the engine is already saying
                // instead of flushing it; false is returned for any non-SUCCESS code.
                int rc = tts.speak(AcronymSpacer.spaceOutAcronyms(text), TextToSpeech.QUEUE_ADD, params, utterance);
                log("语音直接播报 text=" + text + " rc=" + describeErrorCode(rc) + " utterance=" + utterance
                        + " engine=" + engineName + " 通道=" + new DeviceRepository(context).getVoiceAudioUsageLabel());
                return rc == TextToSpeech.SUCCESS;
            }
            // The fallback hands the text to file synthesis; speakBySystem fails the current file
            // job for that utterance with an IOException.
            @Override public void speakFallback(String text, String utterance) { audioCache.startSynthesis(text, utterance); }
            @Override public void speakBySystem(String utterance) {
                audioCache.failIfCurrent(utterance, new IOException("TTS synthesis failed/stopped"));
            }
            @Override public void onStopped() { try { if (tts != null) tts.stop(); } catch (Throwable ignored) {} }
            @Override public void onDirectFinished(String utterance) { speechScheduler.onSessionComplete(utterance); }
            @Override public void onDirectFailed(String utterance, Exception error) {
                log("语音直接播报失败 utterance=" + utterance + " " + describeThrowable(error));
            }
            // When the direct speaker goes idle any file job is cancelled; a system-finished
            // utterance stops the matching file job.
            @Override public void onIdle() { audioCache.cancelCurrentJob(); }
            @Override public void onSystemFinished(String utterance) { audioCache.stopJob(utterance); }
        });
        // If engine construction throws, the state becomes "init done but not ready", so callers
        // report a failure instead of parking text forever.
        try {
            tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // An onInit that arrives after shutdown is ignored, so the released engine is
                    // not configured again.
                    if (destroyed) {
                        return;
                    }
                    ready = status == TextToSpeech.SUCCESS;
                    initDone = true;
                    // MIN_VALUE means "not attempted"; languageName prints it as 未设, and
                    // logInitState omits the fallback part when it is still MIN_VALUE.
                    int langResult = Integer.MIN_VALUE;
                    int fallbackResult = Integer.MIN_VALUE;
                    if (ready && tts != null) {
                        engineName = tts.getDefaultEngine();
                        log("语音输出方式=" + (TtsDirectSpeaker.isDirectSpeechPackage(engineName)
                                ? "引擎直接播报（车机引擎兼容）" : "文件合成＋同音轨前导")
                                + " engine=" + engineName);
                        try {
                            // Tries Locale.CHINA first; only if that reports missing data or not
                            // supported does it try the broader Locale.CHINESE, whose result is
                            // logged separately.
                            langResult = tts.setLanguage(Locale.CHINA);
                            if (langResult == TextToSpeech.LANG_MISSING_DATA
                                    || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                                fallbackResult = tts.setLanguage(Locale.CHINESE);
                            }
                        } catch (Throwable error) {
                            log("语音 setLanguage 失败: " + describeThrowable(error));
                        }
                        try {
                            // Speech rate is a multiplier of normal speed, so 1.08 is about 8%
                            // faster; a failure here is ignored and the engine defaults remain.
                            tts.setSpeechRate(1.08f);
                            tts.setPitch(1.0f);
                        } catch (Throwable ignored) {
                        }
                        // The listener is registered before anything is spoken; the forced apply
                        // sets currentUsage to the saved channel even if it already holds the same
                        // value.
                        registerProgressListener();
                        // 初始化完成后按用户当前通道设好音频属性
                        applyAudioAttributes(new DeviceRepository(context).getVoiceAudioUsage(), true);
                    }
                    logInitState(status, langResult, fallbackResult);
                    // Parked text is replayed by posting pendingFlush after removing any queued
                    // copy, so a debounce post and this replay do not both run.
                    if (pendingText != null) {
                        mainHandler.removeCallbacks(pendingFlush);
                        mainHandler.post(pendingFlush);
                    }
                }
            });
        } catch (Throwable error) {
            tts = null;
            ready = false;
            initDone = true;
            log("语音引擎创建失败: " + describeThrowable(error));
        }
    }

    /** 防抖播报：间隔内只播最后一条。 */
    public void speakDelayed(String text) {
        // Null or blank input is ignored; the trimmed text replaces any text still waiting, and
        // the delay restarts.
        if (text == null) {
            return;
        }
        String clean = text.trim();
        if (clean.length() == 0) {
            return;
        }
        pendingText = clean;
        mainHandler.removeCallbacks(pendingFlush);
        mainHandler.postDelayed(pendingFlush, debounceMs);
    }

    /** 立即朗读。 */
    public void speakNow(String text) {
        // Drops any debounced text first, so it cannot play after this immediate one.
        if (text == null) {
            return;
        }
        String clean = text.trim();
        if (clean.length() == 0) {
            return;
        }
        mainHandler.removeCallbacks(pendingFlush);
        pendingText = null;
        speakInternal(clean, false);
    }

    /** 按用户当前通道请求播报；引擎未就绪时退回立即朗读。 */
    public void speakChecked(String text) {
        // Unlike speakInternal, this starts the session with requestSession and leaves
        // channelOverride unchanged; when the engine is not ready it falls back to speakNow, which
        // parks the text if init is still running.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String clean = text.trim();
        if (tts == null || !ready) {
            speakNow(clean);
            return;
        }
        DeviceRepository repository = new DeviceRepository(context);
        if (!repository.isVoiceAnnounce()) {
            return;
        }
        String usage = repository.getVoiceAudioUsage();
        // When the saved channel differs from the engine's, the running session is cancelled
        // before the attributes are switched; if the switch fails, the session is cancelled and
        // nothing is spoken.
        if (currentUsage != null && !currentUsage.equals(usage)) speechScheduler.cancelSession();
        if (!applyAudioAttributes(usage, false)) {
            speechScheduler.cancelSession();
            return;
        }
        // trialMode false makes dispatchSpeak and isUtteranceValid honour the announce switch for
        // this session.
        trialMode = false;
        speechScheduler.requestSession(clean, toAudioUsage(usage) == AudioAttributes.USAGE_MEDIA);
    }

    /** 语音试听：忽略开关，立即用当前选中的通道播一段便于识别的提示。 */
    public String trialSpeak() {
        // Returns a status string for display; when the engine is missing or not ready it reports
        // why and speaks nothing.
        DeviceRepository repository = new DeviceRepository(context);
        String label = repository.getVoiceAudioUsageLabel();
        String line = "吉+ 语音播报试听，当前通道" + label;
        log("语音试听 开关=" + (repository.isVoiceAnnounce() ? "开" : "关")
                + " 通道=" + label + " ready=" + ready + " initDone=" + initDone
                + " " + describeVolume());
        if (tts == null) {
            return "语音引擎不存在";
        }
        if (!ready) {
            return initDone ? "语音引擎初始化失败，请看执行记录"
                    : "语音引擎还在启动，请稍后再点一次";
        }
        mainHandler.removeCallbacks(pendingFlush);
        pendingText = null;
        channelOverride = null; // 试听用当前选中的通道
        speakInternal(line, true);
        // The trial speaks even with the switch off, because speakInternal is called with
        // ignoreOpen true; only the returned message changes.
        return repository.isVoiceAnnounce() ? "正在试听（" + label + "）" : "正在试听（播报开关当前是关，试听仍会出声）";
    }

    /**
     * Sets destroyed first so callbacks firing during teardown are ignored, then cancels the
     * session and speech, stops the worker and releases the engine; initDone true makes later
     * speech calls report failure instead of parking text.
     */
    public void shutdown() {
        destroyed = true;
        synchronized (LIVE) {
            LIVE.remove(this);
        }
        mainHandler.removeCallbacks(pendingFlush);
        pendingText = null;
        speechScheduler.cancelSession();
        directSpeaker.cancel();
        worker.shutdownNow();
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Throwable ignored) {
        }
        tts = null;
        ready = false;
        initDone = true;
    }

    /**
     * -1 selects the user's saved channel instead of an override.
     */
    String speakDefaultChannel(String line) {
        return speakOnChannel(line, -1);
    }

    /** 忽略开关试播一段话：usage<0 用用户选择的通道，>=0 临时改用该 usage 通道。 */
    String speakOnChannel(String line, int usage) {
        if (tts == null) {
            return "语音引擎不可用";
        }
        if (!ready) {
            return initDone ? "语音引擎初始化失败" : "语音引擎正在启动，请稍后重试";
        }
        mainHandler.removeCallbacks(pendingFlush);
        pendingText = null;
        // An unknown usage is refused before channelOverride is touched, though the pending text
        // has already been cleared.
        if (usage >= 0 && !AudioFunctions.isKnownCategory(usage)) {
            return "语音通道不支持：" + usage;
        }
        channelOverride = usage >= 0 ? "evcc:" + usage : null;
        // finally resets requesting even when speakInternal throws, for example from toAudioUsage
        // on an invalid evcc value.
        requesting = true;
        try {
            speakInternal(line, true);
        } finally {
            requesting = false;
        }
        String expected = channelOverride;
        if (expected != null && !expected.equals(currentUsage)) {
            return "语音通道不可用：" + usage;
        }
        return "已请求播报";
    }

    /**
     * Clears queued text and cancels both the session and any direct speech, but keeps the engine
     * for later use.
     */
    public void cancel() {
        mainHandler.removeCallbacks(pendingFlush);
        pendingText = null;
        speechScheduler.cancelSession();
        directSpeaker.cancel();
    }

    /** 释放引擎，同 shutdown。 */
    public void release() {
        shutdown();
    }

    /** 停止所有仍在工作的播报实例（各自在主线程上取消）。 */
    static void stopAll() {
        List<LogSink> sinks;
        synchronized (LIVE) {
            sinks = new java.util.ArrayList<>(LIVE);
        }
        for (LogSink sink : sinks) {
            sink.mainHandler.post(sink::cancel);
        }
    }

    /** 把语音音频通道设到引擎，非强制时只在通道变化时才重设。 */
    private boolean applyAudioAttributes(String usage, boolean force) {
        if (tts == null) {
            return false;
        }
        String target = usage == null ? "media" : usage;
        if (!force && target.equals(currentUsage)) {
            return true;
        }
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(toAudioUsage(target))
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // For evcc channels the usage the built attributes report must equal the parsed one;
            // otherwise the channel is treated as unsupported here.
            boolean directChannel = target.startsWith("evcc:");
            if (directChannel && attributes.getUsage() != toAudioUsage(target)) {
                log("本机不支持导入音频通道：" + target);
                return false;
            }
            int rc = tts.setAudioAttributes(attributes);
            if (rc != TextToSpeech.SUCCESS) {
                log("语音 setAudioAttributes 被拒绝 usage=" + target + " rc=" + rc);
                return false;
            }
            currentUsage = target;
            return true;
        } catch (Throwable error) {
            log("语音 setAudioAttributes 失败 usage=" + target + " " + describeThrowable(error));
            return false;
        }
    }

    /** 监听每条话从合成到播完的事件，把结束结果转给直接播报器。 */
    private void registerProgressListener() {
        if (tts == null) {
            return;
        }
        try {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {
                    log("语音引擎开始 utterance=" + utteranceId);
                }

                @Override public void onDone(String utteranceId) {
                    log("语音引擎完成 utterance=" + utteranceId);
                    notifyUtteranceDone(utteranceId, true);
                }

                @Override public void onError(String utteranceId) {
                    log("语音播放失败 utterance=" + utteranceId);
                    notifyUtteranceDone(utteranceId, false);
                }

                @Override public void onError(String utteranceId, int errorCode) {
                    log("语音播放失败 utterance=" + utteranceId + " code=" + describeErrorCode(errorCode));
                    notifyUtteranceDone(utteranceId, false);
                }

                @Override public void onStop(String utteranceId, boolean interrupted) {
                    log("语音停止 utterance=" + utteranceId);
                    notifyUtteranceDone(utteranceId, false);
                }

                // Float PCM output marks the file job for this utterance as low quality; the work
                // is posted to the main handler like the other events.
                @Override public void onBeginSynthesis(final String utteranceId, final int sampleRate, final int audioFormat, final int channelCount) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            audioCache.setLowQuality(utteranceId, audioFormat == AudioFormat.ENCODING_PCM_FLOAT);
                            log("语音合成格式 utterance=" + utteranceId + " rate=" + sampleRate
                                    + " format=" + audioFormat + " channels=" + channelCount);
                        }
                    });
                }
            });
        } catch (Throwable error) {
            log("语音进度监听失败: " + describeThrowable(error));
        }
    }

    /** 用 MediaPlayer 按当前通道播放合成好的语音文件。 */
    private void playFile(final File file, final String utterance) throws Exception {
        if (!isUtteranceValid(utterance)) {
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(toAudioUsage(currentUsage))
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // The descriptor may be closed once setDataSource returns, so the stream is closed right
        // after that call.
        try (FileInputStream input = new FileInputStream(file)) {
            player.setDataSource(input.getFD());
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer prepared) {
                // Checked again after the asynchronous prepare, because the switch, the channel or
                // the job may have changed meanwhile.
                if (mediaPlayer != player || !isUtteranceValid(utterance)) {
                    return;
                }
                try {
                    player.start();
                    log("语音播放 utterance=" + utterance
                            + " 同音轨前导=500ms 通道=" + new DeviceRepository(context).getVoiceAudioUsageLabel()
                            + " " + describeVolume());
                } catch (Exception error) {
                    audioCache.failIfCurrent(utterance, error);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer completed) {
                if (mediaPlayer != player) {
                    return;
                }
                log("语音播放结束 utterance=" + utterance);
                audioCache.finishIfCurrent(utterance);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer failed, int what, int extra) {
                // Only the current player reports a failure; returning true marks the error as
                // handled, so MediaPlayer does not also call onCompletion for it.
                if (mediaPlayer == player) {
                    audioCache.failIfCurrent(utterance,
                            new IOException("MediaPlayer " + what + "/" + extra));
                }
                return true;
            }
        });
        player.prepareAsync();
    }

    /**
     * Returns false without cancelling when the instance is destroyed or the job is no longer
     * current. Otherwise it needs trial mode or the switch on, plus an engine channel equal to the
     * override or the saved channel; any other false cancels the session.
     */
    private boolean isUtteranceValid(String utterance) {
        if (destroyed || !audioCache.isCurrent(utterance)) {
            return false;
        }
        DeviceRepository repository = new DeviceRepository(context);
        if (trialMode || repository.isVoiceAnnounce()) {
            String expected = channelOverride == null
                    ? repository.getVoiceAudioUsage() : channelOverride;
            if (currentUsage != null && currentUsage.equals(expected)) {
                return true;
            }
        }
        speechScheduler.cancelSession();
        return false;
    }

    /**
     * Clears the field before releasing, so callbacks from the released player fail the identity
     * check.
     */
    private void releasePlayer() {
        MediaPlayer existing = mediaPlayer;
        mediaPlayer = null;
        if (existing != null) {
            try { existing.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Progress callbacks may arrive off the main thread; posting keeps directSpeaker state on the
     * main looper.
     */
    private void notifyUtteranceDone(final String utterance, final boolean ok) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                directSpeaker.onSpeechFinished(utterance, ok);
            }
        });
    }

    /** 请求短暂媒体焦点；天琴引擎的焦点交由原车引擎管理。 */
    private boolean requestFocus() {
        if ("com.aispeech.lyra.adapter".equals(engineName)) {
            log("天琴媒体焦点交由原车引擎管理");
            return true;
        }
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return false;
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(final int change) {
                    final AudioManager.OnAudioFocusChangeListener self = this;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // 旧监听器的回调不影响当前焦点
                            if (self != focusListener) return;
                            // All loss kinds are negative constants (loss, transient loss,
                            // duck-loss), so any of them cancels the session, while gains are
                            // ignored.
                            if (change < 0) {
                                log("语音媒体焦点丢失 change=" + change);
                                speechScheduler.cancelSession();
                            }
                        }
                    });
                }
            };
            int result;
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(defaultAttributes())
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(focusListener, mainHandler)
                        .build();
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
            focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!focusHeld) {
                log("语音媒体焦点未获准，跳过本次播报 result=" + result);
                return false;
            }
            return true;
        } catch (Throwable error) {
            log("语音媒体焦点准备失败: " + describeThrowable(error));
            return false;
        }
    }

    /** 归还持有的短暂媒体焦点。 */
    private void abandonFocus() {
        // The fields are cleared even when nothing was held or the abandon call threw; with
        // focusListener null, focus callbacks that were already posted fail the identity check.
        try {
            AudioManager manager = audioManager;
            if (manager != null && focusHeld) {
                if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
                    manager.abandonAudioFocusRequest(focusRequest);
                } else if (focusListener != null) {
                    manager.abandonAudioFocus(focusListener);
                }
                log("语音媒体焦点已归还");
            }
        } catch (Throwable error) {
            log("语音媒体焦点归还失败: " + describeThrowable(error));
        }
        focusHeld = false;
        focusRequest = null;
        focusListener = null;
    }

    /**
     * Media/speech attributes used for the focus request, whatever channel the speech itself uses.
     */
    private static AudioAttributes defaultAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /** 把用户选的通道名映射为 AudioAttributes usage；其余一律按媒体。 */
    static int toAudioUsage(String usage) {
        // "evcc:" is 5 characters, so "evcc:12" parses to 12 and is returned only if
        // AudioFunctions.isKnownCategory(12). A non-numeric or invalid value throws IllegalArgumentException.
        if (usage != null && usage.startsWith("evcc:")) {
            try {
                int value = Integer.parseInt(usage.substring(5));
                if (AudioFunctions.isKnownCategory(value)) return value;
            } catch (Exception ignored) { }
            throw new IllegalArgumentException("音频通道无效");
        }
        if ("navigation".equals(usage)) {
            return AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
        }
        if ("assistant".equals(usage)) {
            // USAGE_ASSISTANT exists only from API 26; older versions fall back to accessibility
            // usage.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? AudioAttributes.USAGE_ASSISTANT : AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY;
        }
        if ("notification".equals(usage)) {
            return AudioAttributes.USAGE_NOTIFICATION;
        }
        if ("alarm".equals(usage)) {
            return AudioAttributes.USAGE_ALARM;
        }
        if ("voice_call".equals(usage)) {
            return AudioAttributes.USAGE_VOICE_COMMUNICATION;
        }
        if ("accessibility".equals(usage)) {
            return AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY;
        }
        // null and unknown names fall through to USAGE_MEDIA.
        return AudioAttributes.USAGE_MEDIA;
    }

    private void log(String message) {
        if (logSink != null && message != null && message.length() > 0) {
            logSink.write(message);
        }
    }

    /**
     * 3 is the value of AudioManager.STREAM_MUSIC; -1/-1 in the output means the AudioManager was
     * unavailable or the query threw.
     */
    private String describeVolume() {
        String openValue = readVolumeGroup();
        int musicVolume = -1;
        int musicMax = -1;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                musicVolume = audioManager.getStreamVolume(3);
                musicMax = audioManager.getStreamMaxVolume(3);
            }
        } catch (Throwable ignored) {
        }
        return "VOLUME_GROUP/0=" + (openValue == null ? "<无>" : openValue)
                + " STREAM_MUSIC=" + musicVolume + "/" + musicMax;
    }

    /**
     * Returns the first non-null value from Global, Secure, then System, or null when none is set
     * or every read throws.
     */
    private String readVolumeGroup() {
        try {
            String value = Settings.Global.getString(context.getContentResolver(), openKey);
            if (value != null) return value;
        } catch (Throwable ignored) {
        }
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), openKey);
            if (value != null) return value;
        } catch (Throwable ignored) {
        }
        try {
            return Settings.System.getString(context.getContentResolver(), openKey);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 记录 TTS 初始化结果与可用引擎。 */
    private void logInitState(int status, int langResult, int fallbackResult) {
        // Lists every engine as label(name), comma-separated, skipping null entries; if
        // enumeration throws, the exception class name is appended instead.
        DeviceRepository repository = new DeviceRepository(context);
        StringBuilder engines = new StringBuilder();
        String defaultEngine = "";
        try {
            if (tts != null) {
                defaultEngine = String.valueOf(tts.getDefaultEngine());
                List<TextToSpeech.EngineInfo> list = tts.getEngines();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        TextToSpeech.EngineInfo info = list.get(i);
                        if (info == null) continue;
                        if (engines.length() > 0) engines.append(',');
                        String label = info.label == null ? "" : info.label;
                        engines.append(label).append('(')
                                .append(info.name == null ? "" : info.name).append(')');
                    }
                }
            }
        } catch (Throwable error) {
            engines.append("枚举失败:").append(error.getClass().getSimpleName());
        }
        log("语音引擎初始化 " + (ready ? "成功" : "失败")
                + " status=" + initStatusName(status)
                + " engine=" + defaultEngine
                + " engines=" + (engines.length() == 0 ? "<无>" : engines.toString())
                + " lang=" + languageName(langResult)
                + (fallbackResult == Integer.MIN_VALUE ? "" : " fallbackLang=" + languageName(fallbackResult))
                + " 开关=" + (repository.isVoiceAnnounce() ? "开" : "关")
                + " 通道=" + repository.getVoiceAudioUsageLabel()
                + " " + describeVolume());
    }

    private static String initStatusName(int status) {
        if (status == TextToSpeech.SUCCESS) return "SUCCESS";
        if (status == TextToSpeech.ERROR) return "ERROR";
        return String.valueOf(status);
    }

    /**
     * Named TextToSpeech language results are returned as text; any other value, including the
     * MIN_VALUE sentinel handled first, is printed as a number or 未设.
     */
    private static String languageName(int result) {
        if (result == Integer.MIN_VALUE) return "未设";
        if (result == TextToSpeech.LANG_AVAILABLE) return "AVAILABLE";
        if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) return "COUNTRY_AVAILABLE";
        if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) return "COUNTRY_VAR_AVAILABLE";
        if (result == TextToSpeech.LANG_MISSING_DATA) return "MISSING_DATA";
        if (result == TextToSpeech.LANG_NOT_SUPPORTED) return "NOT_SUPPORTED";
        return String.valueOf(result);
    }

    /**
     * Gives the simple class name plus ": message" only when the message is non-empty, e.g.
     * "IOException: TTS synthesis failed/stopped".
     */
    private static String describeThrowable(Throwable error) {
        if (error == null) {
            return "null";
        }
        String message = error.getMessage();
        return error.getClass().getSimpleName()
                + (message == null || message.length() == 0 ? "" : ": " + message);
    }

    /**
     * Maps TextToSpeech result and error codes to names for logs; unknown codes are printed as
     * numbers.
     */
    private static String describeErrorCode(int code) {
        if (code == TextToSpeech.SUCCESS) return "SUCCESS";
        if (code == TextToSpeech.ERROR) return "ERROR";
        if (code == TextToSpeech.STOPPED) return "STOPPED";
        if (code == TextToSpeech.ERROR_SYNTHESIS) return "ERROR_SYNTHESIS";
        if (code == TextToSpeech.ERROR_SERVICE) return "ERROR_SERVICE";
        if (code == TextToSpeech.ERROR_OUTPUT) return "ERROR_OUTPUT";
        if (code == TextToSpeech.ERROR_NETWORK) return "ERROR_NETWORK";
        if (code == TextToSpeech.ERROR_NETWORK_TIMEOUT) return "ERROR_NETWORK_TIMEOUT";
        if (code == TextToSpeech.ERROR_INVALID_REQUEST) return "ERROR_INVALID_REQUEST";
        if (code == TextToSpeech.ERROR_NOT_INSTALLED_YET) return "ERROR_NOT_INSTALLED_YET";
        return String.valueOf(code);
    }

    /**
     * Shared path for every speak call. ignoreOpen true means a trial that bypasses the switch.
     * While init is still pending the text is parked for replay; after a failed init it is only
     * logged and dropped.
     */
    private void speakInternal(String text, boolean ignoreOpen) {
        if (text == null || text.length() == 0) {
            return;
        }
        DeviceRepository repository = new DeviceRepository(context);
        if (!ignoreOpen && !repository.isVoiceAnnounce()) {
            log("语音跳过：开关已关 text=" + text);
            return;
        }
        if (tts == null || !ready) {
            if (!initDone) {
                pendingText = text; // 引擎还在启动，初始化回调后自动重放
            }
            log("语音跳过：引擎未就绪 text=" + text
                    + " initDone=" + initDone + " tts=" + (tts == null ? "null" : "ok"));
            return;
        }
        // 通道只在变了时才重设
        String usage = ignoreOpen && channelOverride != null ? channelOverride : repository.getVoiceAudioUsage();
        if (!ignoreOpen) channelOverride = null;
        if (currentUsage != null && !currentUsage.equals(usage)) speechScheduler.cancelSession();
        if (!applyAudioAttributes(usage, false)) {
            speechScheduler.cancelSession();
            return;
        }
        trialMode = ignoreOpen;
        // Tells the controller whether this session plays on the media usage.
        boolean mediaUsage = toAudioUsage(usage) == AudioAttributes.USAGE_MEDIA;
        speechScheduler.replaceAndStart(text, mediaUsage);
    }

    /**
     * Last check before the engine: when the engine is gone or the switch is off, the session is
     * completed so the controller does not wait. If the channel changed since the session started,
     * speakInternal reapplies it and starts a new session.
     */
    private void dispatchSpeak(String text, String utterance) {
        if (tts == null || !ready) {
            speechScheduler.onSessionComplete(utterance);
            return;
        }
        DeviceRepository repository = new DeviceRepository(context);
        if (!trialMode && !repository.isVoiceAnnounce()) {
            speechScheduler.onSessionComplete(utterance);
            return;
        }
        if (currentUsage != null) {
            String expectedUsage = channelOverride == null
                    ? repository.getVoiceAudioUsage() : channelOverride;
            if (!currentUsage.equals(expectedUsage)) {
                // 通道已变，重新设置通道后再播
                speakInternal(text, trialMode);
                return;
            }
        }
        directSpeaker.speak(text, utterance, engineName);
    }
}
