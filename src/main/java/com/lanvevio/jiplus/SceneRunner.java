/*
 * Runs scenes, step sequences, repeat blocks and combos asynchronously through a SceneHost, which
 * supplies the data, the timing and the side effects. Each call carries a stack of frames,
 * "scene:<id>" for scenes and the combo key for combos, which is used for cycle and depth checks
 * and published to the host through setSceneStack. Entry points check host.isRunning and return
 * when it is false, so stopping the host drops the rest of a chain without calling its callbacks.
 * Completion is passed on by chaining done runnables and ResultCallbacks, and scene cooldowns live
 * in the lastRunAt map handed in by the caller.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SceneRunner {
    interface ResultCallback {
        void onResult(boolean success);
    }

    interface SceneHost {
        boolean isRunning();
        void logMessage(String message);
        void postDelayed(Runnable runnable, long delayMs);
        long currentTime();
        void showToast(String message);
        void setSceneStack(List<String> stack);
        DeviceRepository.FlowRule findScene(String id);
        boolean isSceneRunnable(DeviceRepository.FlowRule scene);
        boolean canEvaluate(String id);
        boolean isRepeatEnabled();
        void executeAction(String sceneId, String actionKey, ResultCallback callback);
        void performAction(String sceneId, String actionKey, Runnable onComplete);
        void scheduleAction(String actionKey, Runnable callback);
        void executeScene(DeviceRepository.FlowRule scene, ResultCallback callback);
        void applySceneResult(String sceneId, boolean inCondition);
        List<DeviceRepository.ActionDelay> buildSceneSteps(String sceneId, boolean shouldExecute);
        List<DeviceRepository.ActionDelay> getSequenceSteps(String sequenceId);
    }

    /**
     * Largest stack size allowed when entering a scene or a combo; once the stack holds 8 frames,
     * the branch is stopped.
     */
    private final static int MAX_SCENE_DEPTH = 8;
    /**
     * Last start time per "sceneId/ownerAddress". The constructor stores the caller's map itself,
     * so its entries are shared with whoever else holds that map.
     */
    private final Map<String, Long> lastRunAt;
    final SceneHost host;
    private final String ownerAddress;

    SceneRunner(SceneHost host, Map<String, Long> lastRunAt, String ownerAddress) {
        this.host = host;
        this.lastRunAt = lastRunAt;
        this.ownerAddress = ownerAddress;
    }

    /** 从头执行一条动作序列，完成后不做额外处理。 */
    void runSequence(List<DeviceRepository.ActionDelay> steps) {
        runSteps(steps, 0, new ArrayList<>(), new Runnable() {
            @Override public void run() {
            }
        });
    }

    void runSceneAsync(String sceneId, boolean ignoreCooldown, ResultCallback callback) {
        runScene(sceneId, ignoreCooldown, new ArrayList<>(), callback);
    }

    /**
     * Returns the id of the innermost scene by scanning from the top of the stack and skipping
     * frames without the "scene:" prefix. For example, ["scene:a", "scene:b"] gives "b", and a
     * stack with no scene frame gives the empty string.
     */
    static String currentSceneId(List<String> stack) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            String frame = stack.get(i);
            if (frame.startsWith("scene:")) {
                return frame.substring("scene:".length());
            }
        }
        return "";
    }

    /**
     * attempt is zero-based. When attempt + 1 equals repeat.count, this was the last round and
     * done runs; otherwise the next round starts after repeat.intervalMs. With count 3 the rounds
     * are 0, 1 and 2, and done follows round 2.
     */
    private void repeatLoop(int attempt, RepeatStep repeat, Runnable done, String sceneId,
                            List<String> stack) {
        if (!host.isRunning()) {
            return;
        }
        if (attempt + 1 == repeat.count) {
            done.run();
        } else {
            host.postDelayed(() -> nextRepeat(repeat, attempt, sceneId, stack, done),
                    repeat.intervalMs);
        }
    }

    private void nextRepeat(RepeatStep repeat, int previousAttempt, String sceneId,
                            List<String> stack, Runnable done) {
        runRepeat(repeat, previousAttempt + 1, sceneId, stack, done);
    }

    /**
     * fired guards against the host invoking the decision callback more than once: only the first
     * call acts. A false decision skips this round's steps but still advances the loop; a true
     * decision runs the repeat's steps and then advances.
     */
    private void onRepeatDecision(boolean[] fired, int attempt, RepeatStep repeat,
                                  List<String> stack, Runnable done, String sceneId,
                                  boolean decisionTrue) {
        if (fired[0] || !host.isRunning()) {
            return;
        }
        fired[0] = true;
        if (!decisionTrue) {
            repeatLoop(attempt, repeat, done, sceneId, stack);
            return;
        }
        // Rounds are logged one-based, so attempt 0 appears as round 1.
        host.logMessage("重复 · 第 " + (attempt + 1) + " / " + repeat.count + " 轮");
        List<DeviceRepository.ActionDelay> loopSteps = RepeatStep.toActions(repeat.steps);
        runSteps(loopSteps, 0, stack, () -> repeatLoop(attempt, repeat, done, sceneId, stack));
    }

    /** 按 repeat.count 轮重复执行；每轮先经 host.executeAction 判定，判定为真才执行本轮步骤。 */
    final void runRepeat(RepeatStep repeat, int attempt, String sceneId, List<String> stack,
                           Runnable done) {
        // An attempt at or past repeat.count ends the loop at once, so a count of 0 or less runs
        // no rounds. The decision request passes the enclosing scene taken from the stack plus the
        // key given as sceneId, which StepRunner fills with the repeat step's action.
        host.setSceneStack(stack);
        if (!host.isRunning()) {
            return;
        }
        if (attempt >= repeat.count) {
            done.run();
            return;
        }
        boolean[] fired = {false};
        host.executeAction(currentSceneId(stack), sceneId,
                decisionTrue -> onRepeatDecision(fired, attempt, repeat, stack, done, sceneId,
                        decisionTrue));
    }

    /**
     * Advances through steps one at a time. Null entries are skipped at once with no delay, and
     * each real step is run by a StepRunner after its own delayMs; the StepRunner's ContinueStep
     * then calls back here with index + 1. A null list or an index past the end completes
     * immediately.
     */
    final void runSteps(List<DeviceRepository.ActionDelay> steps, int index, List<String> stack,
                          Runnable done) {
        host.setSceneStack(stack);
        if (!host.isRunning()) {
            return;
        }
        if (steps == null || index >= steps.size()) {
            done.run();
            return;
        }
        DeviceRepository.ActionDelay step = steps.get(index);
        if (step == null) {
            runSteps(steps, index + 1, stack, done);
            return;
        }
        host.postDelayed(new StepRunner(this, stack, steps, index, done, step), step.delayMs);
    }

    /**
     * Rejects a scene that is missing, marked repeat, not runnable for the host, or disabled.
     * ignoreCooldown lifts only the enabled requirement; the cooldown test below does not read it.
     * Every rejection reports false to callback.
     */
    final void runScene(String sceneId, boolean ignoreCooldown, List<String> stack,
                          ResultCallback callback) {
        host.setSceneStack(stack);
        if (!host.isRunning()) {
            return;
        }
        DeviceRepository.FlowRule scene = host.findScene(sceneId);
        if (scene == null || scene.repeat || !host.isSceneRunnable(scene)
                || (!ignoreCooldown && !scene.enabled)) {
            host.logMessage("场景不可执行：已删除、停用、草稿或不属于当前车型 / 设备");
            callback.onResult(false);
            return;
        }
        String frame = "scene:" + sceneId;
        String cooldownKey = sceneId + "/" + ownerAddress;
        // The frame check stops a scene that is already on the current path, for example A running
        // B running A again. The size check caps nesting at MAX_SCENE_DEPTH.
        if (stack.contains(frame) || stack.size() >= MAX_SCENE_DEPTH) {
            host.logMessage("场景 / 组合循环引用，已停止此分支");
            callback.onResult(false);
            return;
        }
        // Cooldown applies only when durationMs is positive. For example, with durationMs 5000, a
        // last start at 10000 and now 12000, the elapsed 2000 is below 5000, so the run is
        // refused.
        Long lastTime = lastRunAt.get(cooldownKey);
        if (lastTime != null && scene.durationMs > 0L
                && host.currentTime() - lastTime < scene.durationMs) {
            host.logMessage("场景 “" + scene.label + "” 冷却中");
            callback.onResult(false);
            return;
        }
        // The start time is recorded before the scene's condition is evaluated, so a run that
        // later finds its condition unknown still begins a new cooldown.
        lastRunAt.put(cooldownKey, host.currentTime());
        // A copy is extended so that the caller's stack, which sibling steps keep using, does not
        // gain this frame.
        List<String> nextStack = new ArrayList<>(stack);
        nextStack.add(frame);
        host.setSceneStack(nextStack);
        host.executeScene(scene, new ResultCallback() {
            @Override public void onResult(boolean inCondition) {
                if (!host.isRunning()) {
                    return;
                }
                // A false result is trusted only if the host can evaluate the scene; otherwise
                // nothing runs and false is reported.
                if (!inCondition && !host.canEvaluate(sceneId)) {
                    host.logMessage("场景 “" + scene.label + "” 条件暂不可判断，本次未执行");
                    callback.onResult(false);
                    return;
                }
                host.logMessage("场景 “" + scene.label + "” → "
                        + (inCondition ? "执行" : "否则"));
                // buildSceneSteps receives !inCondition, so a false condition asks for the other
                // branch's steps. After those steps finish, the result is applied and inCondition
                // is reported, not step success.
                runSteps(host.buildSceneSteps(sceneId, !inCondition), 0, nextStack, new Runnable() {
                    @Override public void run() {
                        host.applySceneResult(sceneId, inCondition);
                        callback.onResult(inCondition);
                    }
                });
            }
        });
    }

    /**
     * Runs one step after its delay and picks its kind in this order: a repeat block (only while
     * the host has repeat enabled), a scene id, a combo key, or a plain action for performAction.
     * Each kind is handed a ContinueStep as its completion. A repeat whose parsing or start throws
     * is only logged, and this list goes no further.
     */
    class StepRunner implements Runnable {
        private final Runnable done;
        private final int index;
        private final List<DeviceRepository.ActionDelay> steps;
        private final DeviceRepository.ActionDelay step;
        private final List<String> stack;
        private final SceneRunner runner;

        StepRunner(SceneRunner runner, List<String> stack, List<DeviceRepository.ActionDelay> steps,
                   int index, Runnable done, DeviceRepository.ActionDelay step) {
            this.runner = runner;
            this.stack = stack;
            this.steps = steps;
            this.index = index;
            this.done = done;
            this.step = step;
        }

        @Override public void run() {
            runner.host.setSceneStack(stack);
            if (!runner.host.isRunning()) {
                return;
            }
            Runnable next = new ContinueStep(this);
            if (runner.host.isRepeatEnabled() && RepeatStep.isRepeatStep(step.action)) {
                try {
                    runner.runRepeat(RepeatStep.parse(step.action), 0, step.action, stack, next);
                } catch (Exception e) {
                    runner.host.logMessage("重复停止：" + e.getMessage());
                }
                return;
            }
            // Nested scenes run without ignoreCooldown, so disabled scenes are refused here. The
            // list moves on whatever the scene reports.
            if (DeviceRepository.isSceneId(step.action)) {
                runner.runScene(DeviceRepository.extractModelSuffix(step.action), false, stack,
                        new StepResultCallback(this, next));
                return;
            }
            if (FunctionCatalog.isComboKey(step.action)) {
                String frame = step.action;
                // The combo key itself is the stack frame, while the id from comboIdOf selects the
                // steps through getSequenceSteps. A cyclic or too-deep combo is logged and
                // skipped, and the list continues with its next step.
                String cooldownKey = FunctionCatalog.comboIdOf(frame);
                if (stack.contains(frame) || stack.size() >= MAX_SCENE_DEPTH) {
                    runner.host.logMessage("场景 / 组合循环引用，已停止此分支");
                    next.run();
                    return;
                }
                List<String> nextStack = new ArrayList<>(stack);
                nextStack.add(frame);
                runner.runSteps(runner.host.getSequenceSteps(cooldownKey), 0, nextStack, next);
                return;
            }
            // The step position is logged one-based, out of the list's size.
            runner.host.logMessage("动作序列 第 " + (index + 1) + "/" + steps.size() + " 步提交");
            runner.host.performAction(currentSceneId(stack), step.action, next);
        }

        /**
         * Resumes the parent list at the following index, with the same stack and the same final
         * done.
         */
        class ContinueStep implements Runnable {
            private final StepRunner parent;

            ContinueStep(StepRunner parent) {
                this.parent = parent;
            }

            @Override public void run() {
                parent.runner.runSteps(parent.steps, parent.index + 1, parent.stack, parent.done);
            }
        }

        /**
         * Ignores success, so a failed or refused nested scene does not stop the enclosing list.
         */
        class StepResultCallback implements ResultCallback {
            private final Runnable next;
            private final StepRunner parent;

            StepResultCallback(StepRunner parent, Runnable next) {
                this.parent = parent;
                this.next = next;
            }

            @Override public void onResult(boolean success) {
                next.run();
            }
        }
    }
}
