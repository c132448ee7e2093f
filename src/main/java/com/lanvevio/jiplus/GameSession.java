/*
 * Runs one play session at a time that claims input for one or two distinct action keys. start
 * only arms the session, startCallback then fires onStart once, and afterwards handleInput
 * forwards bound key events and postDelayed schedules tasks through the Host. A generation counter
 * is bumped on every start and abort, so delayed tasks from an earlier round do nothing when they
 * fire. abort tears everything down and, for a short window afterwards, keeps swallowing leftover
 * input from the released keys.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 玩法会话：独占至多两个动作键的输入，管理本轮的延时任务，并在结束时统一清理。
 */
public final class GameSession {
    private final Host host;
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final Set<String> pressedKeys = new HashSet<>();
    private Callback callback;
    private final List<String> actions = new ArrayList<>();
    private boolean started;
    /**
     * True only while abort is running, which blocks a new start called from inside onStop or
     * onEnded.
     */
    private boolean ending;
    /**
     * Host uptime until which input is still swallowed after a session ends.
     */
    private long deadline;
    private long generation;

    /**
     * Returns true when active is false; otherwise it is true only when no callback is held, no
     * abort is running and generation still equals expectedGeneration.
     */
    boolean isStillCurrent(boolean active, long expectedGeneration) {
        return !active || !isActive() && !ending && generation == expectedGeneration;
    }

    interface Host {
        void postDelayed(Runnable action, long delayMs);

        long uptime();

        void flushInput();

        void cancel(Runnable action);

        void releaseKey(String action);
    }

    public interface Callback {
        void onStart();

        void onEnded(String reason);

        void onInput(String action, int keyCode, int repeatCount);

        void onStop();
    }

    GameSession(Host host) {
        this.host = host;
    }

    boolean start(String action, Callback callback) {
        return start(new String[] {action}, callback);
    }

    boolean start(String[] candidateActions, Callback callback) {
        // A new session is refused while one is active or while abort is still running.
        if (isActive() || ending || callback == null || candidateActions == null) return false;
        List<String> unique = new ArrayList<>();
        for (int i = 0; i < candidateActions.length; i += 1) {
            String action = candidateActions[i] == null ? "" : candidateActions[i];
            // Null and empty names are dropped and duplicates collapse, so {"a", null, "a", "b"}
            // gives [a, b]; three distinct names make start return false.
            if (action.length() != 0 && !unique.contains(action)) unique.add(action);
        }
        if (unique.isEmpty() || unique.size() > 2) return false;
        generation += 1L;
        actions.clear();
        actions.addAll(unique);
        // Until startCallback runs, bound input is consumed but onInput is not called and
        // postDelayed ignores tasks.
        started = false;
        this.callback = callback;
        return true;
    }

    void startCallback() {
        if (isActive() && !started) {
            started = true;
            try {
                callback.onStart();
            } catch (RuntimeException e) {
                // A throwing onStart ends the session through abort.
                abort("玩法启动失败");
            }
        }
    }

    public String getCurrentAction() {
        return actions.isEmpty() ? "" : actions.get(0);
    }

    public List<String> getActions() {
        // Returns a copy, so callers cannot change the bound actions.
        return new ArrayList<>(actions);
    }

    long getGeneration() {
        return generation;
    }

    void abort(String message) {
        if (!isActive()) return;
        Callback current = callback;
        // The actions are copied before they are cleared, because the key releases and pressedKeys
        // below still need them.
        List<String> bounds = new ArrayList<>(actions);
        ending = true;
        // The state is cleared before any callback runs, so the session already reads as inactive
        // inside onStop and onEnded.
        callback = null;
        actions.clear();
        started = false;
        generation += 1L;
        deadline = host.uptime() + 400L;
        // The bound keys are marked as pressed so their later key-up is swallowed once by
        // handleInput.
        for (int i = 0; i < bounds.size(); i += 1) pressedKeys.add(bounds.get(i));
        for (Runnable task : pendingTasks) host.cancel(task);
        pendingTasks.clear();
        // Each callback and host step is guarded on its own, so one that throws does not skip the
        // remaining cleanup.
        try {
            current.onStop();
        } catch (RuntimeException ignored) {
        }
        for (int i = 0; i < bounds.size(); i += 1) {
            try {
                host.releaseKey(bounds.get(i));
            } catch (RuntimeException ignored) {
            }
        }
        try {
            host.flushInput();
        } catch (RuntimeException ignored) {
        }
        try {
            current.onEnded(message);
        } catch (RuntimeException ignored) {
        }
        ending = false;
    }

    public boolean isActive() {
        return callback != null;
    }

    public boolean isRunning() {
        return isActive() && started;
    }

    public boolean isBoundAction(String action) {
        return action != null && actions.contains(action);
    }

    public int indexOfAction(String action) {
        return actions.indexOf(action);
    }

    public void postDelayed(Runnable action, long delayMs) {
        if (!isRunning() || action == null) return;
        long currentGeneration = generation;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each task removes itself and runs only if the session is still running in the
                // generation it was posted in.
                pendingTasks.remove(this);
                if (isRunning() && currentGeneration == generation) {
                    try {
                        action.run();
                    } catch (RuntimeException e) {
                        abort("玩法任务失败");
                    }
                }
            }
        };
        pendingTasks.add(task);
        // A negative delay is clamped to zero.
        host.postDelayed(task, Math.max(0L, delayMs));
    }

    boolean handleInput(String action, boolean fromActivity, int keyCode, int repeatCount) {
        if (!fromActivity) return false;
        // 51 为按下，52 为抬起；会话刚结束时仍吞掉残留的输入
        if (!isActive()) {
            // While inactive, a key-up for a tracked key is consumed once; other input is consumed
            // only during abort or before the deadline.
            if (keyCode == 52 && pressedKeys.remove(action)) return true;
            return ending || host.uptime() < deadline;
        }
        if (keyCode == 51) pressedKeys.add(action);
        else if (keyCode == 52) pressedKeys.remove(action);
        // An active session consumes every activity input, including keys it is not bound to.
        if (!isBoundAction(action)) return true;
        if (started) {
            try {
                callback.onInput(action, keyCode, repeatCount);
            } catch (RuntimeException e) {
                abort("玩法输入处理失败");
            }
        }
        return true;
    }
}
