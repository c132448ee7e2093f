/*
 * Plays a named scene on the robot as a chain of steps. Each step waits its delay, then sends a
 * motor angle, a motor pitch and an emoji command through the host, in that order. Each callback
 * keeps the generation captured when its chain started; cancel and finish bump it, so replies for
 * a replaced scene are dropped. An emoji step moves on only after two things, in either order: its
 * command reply and a matching COMPLETE event through onEvent. A 45-second timeout ends playback
 * if both never arrive.
 */
package com.lanvevio.jiplus;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Owns cancellable EVA emoji sequences so superseded actions cannot continue. */
final class EmojiPlayback {
    interface PlaybackHost {
        boolean isConnected();
        boolean isReady();
        boolean hasMotor();
        String getRobotVersion();
        void sendCommand(String type, String action, JSONObject parameters, EvaWebSocketClient.ResponseCallback callback);
        void setStatus(String key, String label);
    }

    private final Handler handler;
    private final PlaybackHost host;
    private final EvaSceneManager catalog;
    /**
     * Last start time per requested name, checked against the scene's cooldown for plays that do
     * not interrupt.
     */
    private final Map<String, Long> lastPlayedAt = new HashMap<String, Long>();
    private EvaSceneManager.SceneConfig current;
    private EvaWebSocketClient.ResponseCallback callback;
    private Runnable pendingMotion;
    private Runnable timeout;
    private long generation;
    /**
     * Emoji id waiting for a status event. 0 means none, so onEvent ignores every event.
     */
    private int emojiId;
    private int nextIndex;
    /**
     * completed is set by the COMPLETE event and ready by the command reply. Whichever arrives
     * second moves the scene on.
     */
    private boolean completed;
    private boolean ready;

    EmojiPlayback(Handler handler, PlaybackHost host, EvaSceneManager catalog) {
        this.handler = handler;
        this.host = host;
        this.catalog = catalog;
    }

    String getCurrentName() { return current == null ? "" : current.id; }
    boolean isActive() { return current != null; }
    long getGeneration() { return generation; }

    /**
     * The callback field is cleared before the callback is called with a null response. A caller
     * that starts a new play from inside it therefore installs its own callback without losing it
     * or hearing twice.
     */
    void cancel(String reason) {
        generation++;
        cancelPending();
        current = null;
        emojiId = 0;
        EvaWebSocketClient.ResponseCallback pending = callback;
        callback = null;
        if (pending != null) {
            pending.onResult(null, reason);
        }
    }

    void play(String name, boolean interrupt, EvaWebSocketClient.ResponseCallback responseCallback) {
        playWithAngle(name, interrupt, null, responseCallback);
    }

    void playWithAngle(final String name, boolean interrupt, Integer startAngle, final EvaWebSocketClient.ResponseCallback responseCallback) {
        EvaSceneManager.SceneConfig scene = catalog.findScene(name);
        if (scene == null) {
            responseCallback.onResult(null, "没有找到这个 EVA 场景");
            return;
        }
        if (!host.isConnected() || !host.isReady()) {
            responseCallback.onResult(null, "请先连接 EVA");
            return;
        }
        for (EvaSceneManager.CommandConfig step : scene.commands) {
            // A negative resolved id means a step has no variant for the connected robot version.
            // The whole scene is then refused before anything is sent.
            if (catalog.resolveCommand(scene, step, host.getRobotVersion()) < 0) {
                responseCallback.onResult(null, "这个表情暂不适用于当前机器人版本");
                return;
            }
        }
        long now = SystemClock.elapsedRealtime();
        if (!interrupt) {
            // Without interrupt, a scene may start only if it is automatic, the current scene's
            // priority is not higher, and its cooldown has passed. Example: cooldown 3000 ms, last
            // play at 10000, now 12000 gives 2000 < 3000, so it is refused. A name never played
            // counts as played a day ago.
            if (!scene.automatic || (current != null && current.priority > scene.priority)
                    || now - lastPlayedAt.getOrDefault(name, -86400000L) < scene.cooldown) {
                responseCallback.onResult(null, "EVA 正在处理其他互动");
                return;
            }
        }
        cancel("已切换 EVA 互动");
        if (current != null) {
            // A callback told of the cancellation has already started another play, which stands.
            responseCallback.onResult(null, "已切换 EVA 互动");
            return;
        }
        current = scene;
        callback = responseCallback;
        nextIndex = 0;
        lastPlayedAt.put(name, now);
        host.setStatus(scene.id, "正在播放 · " + scene.label);
        // Captured after cancel, so it matches the new generation until the next cancel or finish.
        final long token = generation;
        if (startAngle != null && host.hasMotor()) {
            host.sendCommand("motor", "setAngle",
                    EvaProtocol.buildTurnCommand(Math.max(30, Math.min(150, startAngle)), 2),
                    (response, error) -> {
                        if (token != generation) {
                            return;
                        }
                        if (!error.isEmpty()) {
                            finish(error);
                        } else {
                            playNextStep(token);
                        }
                    });
        } else {
            playNextStep(token);
        }
    }

    void onEvent(JSONObject data) {
        if (current == null || emojiId == 0 || data.optInt("emojiId", -1) != emojiId) {
            return;
        }
        String status = data.optString("status");
        // If COMPLETE arrives before the command reply, it only sets completed, and onEmojiResult
        // then moves on.
        if ("COMPLETE".equalsIgnoreCase(status)) {
            completed = true;
            if (ready) {
                resetAndPlay(generation);
            }
        } else if ("ERROR".equalsIgnoreCase(status)) {
            finish("EVA 未能播放这个表情");
        }
    }

    private void playNextStep(final long token) {
        if (token != generation || current == null) {
            return;
        }
        if (!host.isConnected() || !host.isReady()) {
            finish("EVA 连接或车型已改变");
            return;
        }
        // Running past the last step is the normal end and reports success with an empty error.
        if (nextIndex >= current.commands.size()) {
            finish("");
            return;
        }
        final EvaSceneManager.CommandConfig step = current.commands.get(nextIndex++);
        pendingMotion = () -> setAngleStep(token, step);
        // Handler treats a negative delay as zero, so a step that keeps its expression starts at
        // once.
        handler.postDelayed(pendingMotion, step.delayMs);
    }

    private void setAngleStep(long token, EvaSceneManager.CommandConfig step) {
        pendingMotion = null;
        if (token != generation) {
            return;
        }
        if (!host.isConnected() || !host.isReady()) {
            finish("EVA 暂不可用");
            return;
        }
        // A negative target angle, or a robot without a motor, skips to the pitch part of the
        // step.
        if (step.targetAngle >= 0 && host.hasMotor()) {
            host.sendCommand("motor", "setAngle",
                    EvaProtocol.buildTurnCommand(step.targetAngle, step.speed),
                    (response, error) -> onAngleSet(token, step, response, error));
        } else {
            setPitchStep(token, step);
        }
    }

    private void onAngleSet(long token, EvaSceneManager.CommandConfig step, JSONObject response, String error) {
        if (token != generation) {
            return;
        }
        if (!error.isEmpty()) {
            finish(error);
        } else {
            setPitchStep(token, step);
        }
    }

    private void setPitchStep(long token, EvaSceneManager.CommandConfig step) {
        if (token != generation || current == null) {
            return;
        }
        if (!host.isConnected() || !host.isReady()) {
            finish("EVA 暂不可用");
            return;
        }
        // A null pitch list, or no motor, skips to the emoji part.
        if (step.targetPitches != null && host.hasMotor()) {
            host.sendCommand("motor", "setPitch",
                    EvaProtocol.buildPitchCommand(step.targetPitches, step.pitchSpeed, step.pitchInterval, step.pitchRepeat),
                    (response, error) -> onPitchSet(token, step, response, error));
        } else {
            playEmojiStep(token, step);
        }
    }

    private void onPitchSet(long token, EvaSceneManager.CommandConfig step, JSONObject response, String error) {
        if (token != generation) {
            return;
        }
        if (!error.isEmpty()) {
            finish(error);
        } else {
            playEmojiStep(token, step);
        }
    }

    private void playEmojiStep(final long token, EvaSceneManager.CommandConfig step) {
        if (token != generation) {
            return;
        }
        if (!host.isConnected() || !host.isReady()) {
            finish("EVA 暂不可用");
            return;
        }
        // A step with emoji id 0 only moves the robot and goes on without waiting for any event.
        if (step.emojiId == 0) {
            playNextStep(token);
            return;
        }
        emojiId = catalog.resolveCommand(current, step, host.getRobotVersion());
        completed = false;
        ready = false;
        // A negative delay keeps the expression on screen. No timeout is armed, and the emoji
        // command is built with its last flag false.
        final boolean keepExpression = step.delayMs < 0;
        timeout = () -> onTimeout(token);
        if (!keepExpression) {
            handler.postDelayed(timeout, 45000L);
        }
        host.sendCommand("display", "playEmoji",
                EvaProtocol.buildEmojiCommand(emojiId, step.delayMs, !keepExpression),
                (response, error) -> onEmojiResult(token, keepExpression, response, error));
    }

    private void onEmojiResult(long token, boolean keepExpression, JSONObject response, String error) {
        if (token != generation) {
            return;
        }
        if (!error.isEmpty()) {
            finish(error);
            return;
        }
        ready = true;
        // A kept expression does not wait for COMPLETE. If it is the last step, the caller gets
        // the reply, but current stays set: isActive stays true until a cancel or another play.
        if (keepExpression) {
            emojiId = 0;
            cancelPending();
            if (nextIndex < current.commands.size()) {
                playNextStep(token);
            } else {
                EvaWebSocketClient.ResponseCallback pending = callback;
                callback = null;
                if (pending != null) {
                    pending.onResult(response, "");
                }
                host.setStatus(current.id, "持续显示 · " + current.label);
            }
        } else if (completed) {
            resetAndPlay(token);
        }
    }

    private void resetAndPlay(long token) {
        // Clearing emojiId first makes late events for the finished emoji be ignored.
        // cancelPending drops its timeout.
        emojiId = 0;
        cancelPending();
        playNextStep(token);
    }

    /**
     * State is cleared and generation bumped before the callback runs, so the callback may start
     * another play. Unlike cancel, the callback gets an empty JSONObject. The status uses the
     * scene id saved before clearing.
     */
    private void finish(String error) {
        generation++;
        String scene = current == null ? "" : current.id;
        EvaWebSocketClient.ResponseCallback pending = callback;
        callback = null;
        current = null;
        emojiId = 0;
        cancelPending();
        host.setStatus(scene, error.isEmpty() ? "播放完成" : error);
        if (pending != null) {
            pending.onResult(new JSONObject(), error);
        }
    }

    private void onTimeout(long token) {
        if (token == generation) {
            finish("表情已发送，尚未收到播放完成反馈");
        }
    }

    private void cancelPending() {
        if (pendingMotion != null) {
            handler.removeCallbacks(pendingMotion);
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        pendingMotion = null;
        timeout = null;
    }
}
