/*
 * Subscribes to a filtered set of readable vehicle properties through the client, maps each value
 * to a scene and forwards it to EvaManager, alongside monitors for navigation, seats, parking and
 * media, and an audio playback callback that tracks whether media is playing. start() creates the
 * monitors lazily and lists the live directory. onPropertiesQueried picks one record per canonical
 * id and scene, and subscribeProperties registers them, retrying once with only VHAL selectors.
 * onInitialValues then replays current values through onPropertyRecord. sessionId is bumped by a
 * new listing, by restart and by stop, and every async callback compares its captured id so that
 * stale results are ignored. stop sets released, after which isEnabled is false.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioManager.AudioPlaybackCallback;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.lanvevio.jiplus.scene.EventDeduplicator;
import com.lanvevio.jiplus.scene.EventMapper;
import com.lanvevio.jiplus.scene.SceneDeliveryRegistry;
import com.lanvevio.jiplus.scene.SceneType;
import com.lanvevio.jiplus.scene.VehicleSignalEvaMapping;
import com.lanvevio.jiplus.scene.VehicleStateTracker;
import com.lanvevio.jiplus.scene.VehicleSourceMapper;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

/**
 * Watches vehicle properties, navigation, seat, parking and music playback, and forwards their
 * changes to EvaManager. Every async result carries the sessionId from when it was requested
 * and is dropped if that id has moved on.
 */
final class VehiclePropertyManager {
    /**
     * Set only after a registration with no failed selectors; while true, start() does not list
     * the directory again until restart or stop clears it.
     */
    private boolean initialQueryDone;
    /**
     * True from the directory listing until registration succeeds or gives up, so a second start()
     * cannot launch an overlapping listing.
     */
    private boolean requestPending;
    /**
     * Null means no reading has been taken yet; in that case updateMusicActive reports only a
     * playing state, never an initial false.
     */
    private Boolean lastMusicActive;
    /**
     * Set once by stop and cleared nowhere here, so after stop isEnabled stays false and start
     * returns at once.
     */
    private boolean released;
    /**
     * Captured by each async request; a callback whose captured value differs from the current one
     * is dropped.
     */
    private long sessionId;

    private SwitchStateMonitor navigationMonitor;
    private AssistantStatusMonitor seatMonitor;
    private ScreenFollowController parkingMonitor;
    private MediaSessionWatcher musicMonitor;
    private AudioPlaybackCallback playbackCallback;
    private AudioManager audioManager;
    /**
     * Last sourceGeneration seen per property key; the previous value decides whether a change
     * event counts as a fresh source value.
     */
    private final Map<String, Long> lastSourceGenerations = new HashMap<>();
    /**
     * Maps a "SOURCE/canonicalId/areaId" key to its resolved scene id; onPropertyRecord ignores
     * any key not present here.
     */
    private final Map<String, Integer> canonicalSceneIds = new HashMap<>();
    /**
     * Not final because clearState swaps in a new instance instead of clearing this one.
     */
    private EventDeduplicator valueTracker = new EventDeduplicator();
    private final VehicleStateTracker throttleState = new VehicleStateTracker();

    private final Context context;
    private final Handler handler;
    private final CarFeatureController client;
    private final EvaManager vehicleSettings;
    private final String appKey;

    VehiclePropertyManager(Context context, Handler handler, CarFeatureController client, EvaManager vehicleSettings) {
        this.context = context;
        this.handler = handler;
        this.client = client;
        this.vehicleSettings = vehicleSettings;
        // Model id captured at construction; isEnabled compares it with the current model, so a
        // model switch disables this instance.
        this.appKey = CarModels.getCurrent().id;
    }

    void start() {
        if (!this.isEnabled()) {
            return;
        }
        // Created only while the "vehicle" option (default true) is on; a trigger sends
        // VEHICLE_NAVIGATION with a null value, and a state change forwards the sentry switch as a
        // boolean.
        if (this.navigationMonitor == null && this.vehicleSettings.currentSettings().getOption("vehicle", true)) {
            this.navigationMonitor = new SwitchStateMonitor(this.context, this.handler, () -> this.isVehicleFeatureEnabled(), new SwitchStateMonitor.Listener() {
                @Override
                public void onTriggered() {
                    VehiclePropertyManager.this.vehicleSettings.onVehicleScene("VEHICLE_NAVIGATION", null);
                }

                @Override
                public void onStateChanged(boolean enabled) {
                    VehiclePropertyManager.this.vehicleSettings.onVehicleSceneChanged("SETTING_FUNC_VEHICLE_SENTRY_SWITCH", enabled);
                }
            });
            this.navigationMonitor.attach();
        }
        if (this.seatMonitor == null) {
            this.seatMonitor = new AssistantStatusMonitor(this.context, this.handler, this.vehicleSettings);
            this.seatMonitor.start();
        }
        if (this.parkingMonitor == null) {
            this.parkingMonitor = new ScreenFollowController(this.context, this.handler, this.vehicleSettings);
            this.parkingMonitor.start();
        }
        if (this.musicMonitor == null) {
            this.musicMonitor = new MediaSessionWatcher(this.context, this.handler, () -> this.restoreMusicState());
            this.musicMonitor.start();
        }
        // Playback callbacks need API 26; they run on the handler's thread, and the immediate
        // updateMusicActive call seeds lastMusicActive; registration errors are swallowed.
        if (Build.VERSION.SDK_INT >= 26 && this.playbackCallback == null) {
            this.audioManager = (AudioManager) this.context.getSystemService("audio");
            this.playbackCallback = new AudioPlaybackCallback() {
                public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                    VehiclePropertyManager.this.updateMusicActive();
                }
            };
            if (this.audioManager != null) {
                try {
                    this.audioManager.registerAudioPlaybackCallback(this.playbackCallback, this.handler);
                    this.updateMusicActive();
                } catch (Exception ignored) {
                }
            }
        }
        // At most one listing per session: the option must be on, nothing pending, no completed
        // query and all permissions granted; the incremented sessionId is captured for the
        // callback.
        if (this.vehicleSettings.currentSettings().getOption("vehicle", true) && !this.requestPending && !this.initialQueryDone && this.client != null && this.client.isAllPermissionsGranted()) {
            final long currentSessionId = ++this.sessionId;
            this.requestPending = true;
            this.client.listLiveDirectory("", false, false, 20000, (list, error) -> this.onPropertiesQueried(currentSessionId, list, error));
        }
    }

    /**
     * Bumping the session discards in-flight results; registering an empty selector list under
     * "eva" drops the old subscription before start lists again, though start does nothing once
     * released is set.
     */
    void restart() {
        ++this.sessionId;
        this.initialQueryDone = false;
        this.requestPending = false;
        this.canonicalSceneIds.clear();
        this.clearState();
        if (this.client != null) {
            this.client.registerSelectors("eva", Collections.emptyList(), null);
        }
        this.start();
    }

    void stop() {
        if (this.released) {
            return;
        }
        this.released = true;
        if (this.navigationMonitor != null) {
            this.navigationMonitor.release();
        }
        this.navigationMonitor = null;
        if (this.seatMonitor != null) {
            this.seatMonitor.stop();
        }
        this.seatMonitor = null;
        if (this.parkingMonitor != null) {
            this.parkingMonitor.stop();
        }
        this.parkingMonitor = null;
        if (this.musicMonitor != null) {
            this.musicMonitor.release();
        }
        this.musicMonitor = null;
        // Bumped after the monitors are released so that any listing, registration or read still
        // in flight is ignored when it returns.
        ++this.sessionId;
        this.initialQueryDone = false;
        this.requestPending = false;
        this.clearState();
        this.canonicalSceneIds.clear();
        if (this.client != null) {
            this.client.registerSelectors("eva", Collections.emptyList(), null);
        }
        if (this.audioManager != null && this.playbackCallback != null) {
            try {
                this.audioManager.unregisterAudioPlaybackCallback(this.playbackCallback);
            } catch (Exception ignored) {
            }
        }
        this.playbackCallback = null;
        this.audioManager = null;
        this.lastMusicActive = null;
    }

    /**
     * Also cancels a pending refreshTask and resets the shared EventMapper singleton, so mapping
     * state is not carried across sessions.
     */
    void clearState() {
        if (this.navigationMonitor != null) {
            this.navigationMonitor.restart();
        }
        this.throttleState.reset();
        this.handler.removeCallbacks(this.refreshTask);
        this.lastSourceGenerations.clear();
        this.valueTracker = new EventDeduplicator();
        EventMapper.INSTANCE.reset();
    }

    void destroy() {
        this.stop();
    }

    /**
     * Handles both live events and the initial replay; records whose descriptor source differs
     * from resolvedSource are ignored, as are any not subscribed in canonicalSceneIds.
     */
    void onPropertyRecord(EvccPropertyRecord record, String eventType) {
        if (!this.isEnabled() || !this.vehicleSettings.currentSettings().getOption("vehicle", true) || record == null || record.descriptor == null || !Objects.equals(record.descriptor.source, record.resolvedSource)) {
            return;
        }
        // Uses the same key format as onPropertiesQueried, e.g. source "vhal", id 5, area 0 gives
        // "VHAL/5/0".
        final String key = upsertPropertyKey(record.resolvedSource, record.descriptor.canonicalId, record.descriptor.areaId);
        if (!this.canonicalSceneIds.containsKey(key)) {
            return;
        }
        final int sceneId = this.canonicalSceneIds.get(key);
        ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
        // A record needs an available state, a value and a positive observedAt; otherwise the else
        // branch clears all tracking for this key.
        if (state != null && state.isAvailable() && record.value != null && record.value.observedAt > 0L) {
            Object value = state.value;
            // If decoding fails the record is dropped without touching any tracking state.
            if ("BYTES_BASE64".equals(record.value.type)) {
                try {
                    value = Base64.decode(record.value.stringValue, 0);
                } catch (Exception ignored) {
                    return;
                }
            }
            VehicleSignalEvaMapping originalEvent = EventMapper.INSTANCE.mapEvent((int) record.descriptor.canonicalId, sceneId, value);
            // put returns the prior generation, so the first sighting gives null; with the check
            // below, sourceChanged is false only for VALUE_CHANGED or STATUS_CHANGED at the same
            // generation, e.g. generation 3 then a VALUE_CHANGED at 3, while "INITIAL" is always
            // true.
            Long lastGeneration = this.lastSourceGenerations.put(key, record.descriptor.sourceGeneration);
            // A change event that repeats the last known generation is not treated as a fresh value
            boolean sourceChanged = lastGeneration == null || lastGeneration != record.descriptor.sourceGeneration || !"VALUE_CHANGED".equals(eventType) && !"STATUS_CHANGED".equals(eventType);
            // Throttled properties reschedule refreshTask for the armed time, with the delay
            // clamped at 0 if that time has passed, and an active state sets the rest state with
            // false as its second argument.
            if (this.throttleState.isTracked((int) record.descriptor.canonicalId, sceneId)) {
                this.throttleState.ingest((int) record.descriptor.canonicalId, sceneId, String.valueOf(value), sourceChanged, SystemClock.elapsedRealtime());
                this.handler.removeCallbacks(this.refreshTask);
                if (this.throttleState.getArmedAtMs() > 0L && !this.throttleState.isClosed()) {
                    this.handler.postDelayed(this.refreshTask, Math.max(0L, this.throttleState.getArmedAtMs() - SystemClock.elapsedRealtime()));
                }
                if (this.throttleState.isActive()) {
                    this.vehicleSettings.setRestState(true, false);
                }
            }
            VehicleSignalEvaMapping event = originalEvent;
            // An unmapped value clears the sentry tracker signal and the dedup entry for this
            // property, so no earlier event is kept for it.
            if (event == null) {
                if (this.navigationMonitor != null) {
                    this.navigationMonitor.tracker.clearSignal(record.descriptor.canonicalId);
                }
                this.valueTracker.forget((int) record.descriptor.canonicalId, sceneId);
                return;
            }
            // Sentry switch properties
            if (record.descriptor.canonicalId == 738396160L || record.descriptor.canonicalId == 738397440L) {
                // Kept as a Boolean because the tracker may return null, which suppresses the
                // change notification.
                Boolean open = SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH == event.getSceneType();
                if (this.navigationMonitor != null) {
                    open = this.navigationMonitor.tracker.updateSignal(record.descriptor.canonicalId, open, SystemClock.elapsedRealtime());
                }
                if (open != null) {
                    this.vehicleSettings.onVehicleSceneChanged("SETTING_FUNC_VEHICLE_SENTRY_SWITCH", open);
                }
                this.valueTracker.record((int) record.descriptor.canonicalId, sceneId, event);
                return;
            }
            // For this id the scene flag is sent when the source changed, or when a zero-cooldown
            // offer accepts the event; the flag is whether the scene type is SCENEFUNCNAP.
            if (record.descriptor.canonicalId == 788726784L) {
                boolean changed = sourceChanged || this.valueTracker.offer((int) record.descriptor.canonicalId, sceneId, event, 0L, System.currentTimeMillis());
                if (changed) {
                    this.vehicleSettings.onVehicleSceneChanged("SCENEFUNCNAP", SceneType.SCENEFUNCNAP == event.getSceneType());
                }
                this.valueTracker.record((int) record.descriptor.canonicalId, sceneId, event);
                return;
            }
            // A repeated generation is re-sent only when the catalog has the scene and offer
            // accepts it under that scene's cooldown; a fresh source value is recorded and
            // forwarded at once only for persistent scene types.
            if (!sourceChanged) {
                EvaSceneManager.SceneConfig scene = this.vehicleSettings.catalog.findScene(event.getSceneType().name());
                if (scene != null && this.valueTracker.offer((int) record.descriptor.canonicalId, sceneId, event, scene.cooldown, System.currentTimeMillis())) {
                    this.dispatchSettingValue(scene.id, event.getTargetAngle());
                }
            } else {
                this.valueTracker.record((int) record.descriptor.canonicalId, sceneId, event);
                if (SceneDeliveryRegistry.INSTANCE.isPersistent(event.getSceneType())) {
                    this.vehicleSettings.onVehicleScene(event.getSceneType().name(), event.getTargetAngle());
                }
            }
        } else {
            // On an unavailable or unobserved value, the throttle and its pending tick are reset;
            // removing the generation makes the next value count as a source change.
            if (this.throttleState.isTracked((int) record.descriptor.canonicalId, sceneId)) {
                this.throttleState.reset();
                this.handler.removeCallbacks(this.refreshTask);
            }
            if (this.navigationMonitor != null) {
                this.navigationMonitor.tracker.clearSignal(record.descriptor.canonicalId);
            }
            this.lastSourceGenerations.remove(key);
            this.valueTracker.forget((int) record.descriptor.canonicalId, sceneId);
        }
    }

    /**
     * Runs from refreshTask; the throttle's advance result is passed as the second argument of
     * setRestState.
     */
    private void onRefreshTick() {
        if (!this.isEnabled()) {
            return;
        }
        this.vehicleSettings.setRestState(true, this.throttleState.advance(SystemClock.elapsedRealtime()));
    }

    /**
     * A stale session returns without touching requestPending, which belongs to the newer request;
     * on error, clearing requestPending lets a later start list again.
     */
    private void onPropertiesQueried(long targetSession, List<EvccPropertyRecord> records, String error) {
        if (targetSession != this.sessionId || !this.isEnabled()) {
            return;
        }
        if (error != null || records == null) {
            this.requestPending = false;
            return;
        }
        Set<Integer> enabledCanonicalIds = new HashSet<>();
        for (Pair<Integer, Integer> key : EventMapper.INSTANCE.allKeys()) {
            enabledCanonicalIds.add(key.getFirst());
        }
        // Four more canonical ids are subscribed beyond those EventMapper maps.
        enabledCanonicalIds.add(641758088);
        enabledCanonicalIds.add(555774820);
        enabledCanonicalIds.add(624980762);
        enabledCanonicalIds.add(557871657);
        List<EvccPropertySelector> selectors = new ArrayList<>();
        this.canonicalSceneIds.clear();
        List<EvccPropertyRecord> ordered = new ArrayList<>(records);
        // Ascending source rank, with null records ranked 99 and last; List.sort is stable, so
        // ties keep listing order.
        ordered.sort(Comparator.comparingInt(VehiclePropertyManager::getSourceRank));
        Set<String> seen = new HashSet<>();
        for (EvccPropertyRecord record : ordered) {
            EvccPropertyDescriptor descriptor = record == null ? null : record.descriptor;
            if (descriptor == null || !enabledCanonicalIds.contains((int) descriptor.canonicalId) || !VehiclePropertyManager.isReadable(descriptor.access)) {
                continue;
            }
            Integer sceneId = VehicleSourceMapper.resolveSceneValue(descriptor.source, descriptor.canonicalId, descriptor.areaId, descriptor.name, descriptor.nativeId);
            // Only the first, best-ranked record per canonical id and scene is kept, e.g. two
            // sources resolving id 5 to scene 2 yield one selector.
            if (sceneId == null || !seen.add(descriptor.canonicalId + "/" + sceneId)) {
                continue;
            }
            this.canonicalSceneIds.put(VehiclePropertyManager.upsertPropertyKey(descriptor.source, descriptor.canonicalId, descriptor.areaId), sceneId);
            selectors.add(new EvccPropertySelector(descriptor.canonicalId, descriptor.source, descriptor.areaId));
        }
        // The first attempt may fall back once to VHAL-only selectors.
        this.subscribeProperties(selectors, targetSession, true);
    }

    /**
     * An empty list ends the request without registering, and initialQueryDone stays false, so a
     * later start lists again.
     */
    private void subscribeProperties(List<EvccPropertySelector> selectors, long targetSession, boolean allowFallback) {
        if (selectors.isEmpty()) {
            this.requestPending = false;
            return;
        }
        this.client.registerSelectors("eva", selectors, (operation, error) -> {
            if (targetSession != this.sessionId || !this.isEnabled()) {
                return;
            }
            // Success requires no failed selectors; only then are current values read once and
            // replayed.
            if (error == null && operation != null && operation.isSuccess() && operation.failedCount <= 0) {
                this.requestPending = false;
                this.initialQueryDone = true;
                this.client.readSelectors(selectors, true, (snapshots, readError) -> this.onInitialValues(targetSession, snapshots, readError));
            } else {
                List<EvccPropertySelector> vhalSelectors = new ArrayList<>();
                for (EvccPropertySelector selector : selectors) {
                    if ("VHAL".equals(selector.source)) {
                        vhalSelectors.add(selector);
                    }
                }
                // Retry once with only the VHAL selectors
                if (allowFallback && !vhalSelectors.isEmpty() && vhalSelectors.size() < selectors.size()) {
                    // Fallback needs at least one VHAL selector and at least one other; keys are
                    // trimmed to the "VHAL/" prefix to match the retried list.
                    this.canonicalSceneIds.keySet().removeIf(value -> !value.startsWith("VHAL/"));
                    this.subscribeProperties(vhalSelectors, targetSession, false);
                } else {
                    // Final failure unregisters everything and leaves initialQueryDone false, so
                    // the next start retries the whole sequence.
                    this.requestPending = false;
                    this.canonicalSceneIds.clear();
                    this.client.registerSelectors("eva", Collections.emptyList(), null);
                }
            }
        });
    }

    /**
     * Each record is replayed as "INITIAL", so sourceChanged is true for every one.
     */
    private void onInitialValues(long targetSession, List<EvccPropertyRecord> records, String error) {
        if (targetSession != this.sessionId || !this.isEnabled() || error != null || records == null) {
            return;
        }
        for (EvccPropertyRecord record : records) {
            this.onPropertyRecord(record, "INITIAL");
        }
    }

    /**
     * Navigation values are forwarded only when the monitor's tracker allows a refresh at this
     * time; other keys pass straight through.
     */
    private void dispatchSettingValue(String settingKey, Integer value) {
        if ("VEHICLE_NAVIGATION".equals(settingKey) && this.navigationMonitor != null && !this.navigationMonitor.tracker.shouldRefresh(SystemClock.elapsedRealtime())) {
            return;
        }
        this.vehicleSettings.onVehicleScene(settingKey, value);
    }

    /**
     * False after stop, when EvaManager is unavailable, or when the current car model differs from
     * the one captured at construction.
     */
    private boolean isEnabled() {
        return !this.released && this.vehicleSettings.isAvailable() && this.appKey.equals(CarModels.getCurrent().id);
    }

    /**
     * Accepts exactly these four spellings; any other case or value counts as not readable.
     */
    static boolean isReadable(String accessText) {
        return "R".equals(accessText) || "RW".equals(accessText) || "READ".equals(accessText) || "READ_WRITE".equals(accessText);
    }

    /**
     * Lower ranks sort first; null records or descriptors get 99 and sort last.
     */
    private static int getSourceRank(EvccPropertyRecord record) {
        return record != null && record.descriptor != null ? VehicleSourceMapper.sourcePriority(record.descriptor.source) : 99;
    }

    /**
     * A null source becomes an empty prefix, and upper-casing makes keys match regardless of
     * source case.
     */
    private static String upsertPropertyKey(String source, long canonicalId, int areaId) {
        return (source == null ? "" : source).toUpperCase(Locale.ROOT) + "/" + canonicalId + "/" + areaId;
    }

    /**
     * Called back by MediaSessionWatcher; it re-sends only a playing state, never false.
     */
    private void restoreMusicState() {
        if (this.isEnabled() && Boolean.TRUE.equals(this.lastMusicActive)) {
            this.vehicleSettings.onMusicStateChanged(true);
        }
    }

    private boolean isVehicleFeatureEnabled() {
        return this.isEnabled() && this.vehicleSettings.currentSettings().getOption("vehicle", true);
    }

    /**
     * Only media-usage, non-speech configurations consult isMusicActive, so with none of them the
     * result is false; an exception also leaves false, and a change is reported only on a
     * transition after the first reading.
     */
    private void updateMusicActive() {
        if (!this.isEnabled() || this.audioManager == null) {
            return;
        }
        boolean currentlyPlaying = false;
        try {
            for (AudioPlaybackConfiguration config : this.audioManager.getActivePlaybackConfigurations()) {
                AudioAttributes attrs = config.getAudioAttributes();
                if (attrs.getUsage() == AudioAttributes.USAGE_MEDIA && attrs.getContentType() != AudioAttributes.CONTENT_TYPE_SPEECH) {
                    currentlyPlaying = this.audioManager.isMusicActive();
                    if (currentlyPlaying) {
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        Boolean previouslyPlaying = this.lastMusicActive;
        this.lastMusicActive = currentlyPlaying;
        if (previouslyPlaying == null) {
            if (currentlyPlaying) {
                this.vehicleSettings.onMusicStateChanged(true);
            }
            return;
        }
        if (previouslyPlaying != currentlyPlaying) {
            this.vehicleSettings.onMusicStateChanged(currentlyPlaying);
        }
    }

    /**
     * Held in one field so removeCallbacks cancels the same instance that postDelayed queued.
     */
    private final Runnable refreshTask = this::onRefreshTick;
}
