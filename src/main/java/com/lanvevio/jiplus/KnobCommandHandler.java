/*
 * KnobCommandHandler is the host a SceneRunner calls back into while one automation rule runs. It
 * supplies the clock, schedules delayed work on the trigger task, builds scene and branch step
 * lists from the rule maps, and executes each step. State is shared with whoever built it through
 * one-element arrays (activeCheck, lastMessage, failed, stepCounter) and through mutable maps and
 * lists, so every write here is visible to the caller. Each step enters through scheduleAction, or
 * through performAction for variable references, and is routed by kind. Asynchronous kinds finish
 * in the on...Done methods, which re-check isActive, record the outcome and run the step's
 * completion at most once. Failures are reported by setting failed[0] and sending text through
 * notifier rather than by throwing.
 */
package com.lanvevio.jiplus;

import android.os.Bundle;
import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccOperationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

class KnobCommandHandler implements SceneRunner.SceneHost {
    final KnobService knobService;
    /**
     * Rule id to AutomationStore.Rule; the map is raw, so every lookup casts the value.
     */
    final Map rules;
    /**
     * Rule id to the action list chosen by a branch evaluation in executeScene; buildSceneSteps
     * prefers it over the rule's own actions.
     */
    final Map overrides;
    final AutomationStore.Rule rule;
    /**
     * One-element holder read on every isActive call, so whoever owns the array can swap or end
     * the check without rebuilding the handler.
     */
    final Callbacks.BoolSupplier[] activeCheck;
    final boolean automatic;
    final KnobService.ActionContext actionContext;
    /**
     * Yields a String key; when it is empty, executeAction, reportResult and reportDeferredAction
     * build speech text here, and otherwise they pass empty speech.
     */
    final Supplier currentKeySupplier;
    /**
     * Compared with knobService.sessionId to tell whether a new session began after this run
     * started.
     */
    final long sessionIdAtStart;
    /**
     * Rule key to mode string; applySceneResult announces only for the mode "result".
     */
    final Map modes;
    final String[] lastMessage;
    final List selectedIds;
    /**
     * Rule id to the branch key taken on the first evaluation, or "else" when conditions did not
     * match; the callback form of executeAction compares repeats against it.
     */
    final Map branchChoices;
    final boolean[] failed;
    final Callbacks.StringConsumer notifier;
    final TriggerManager.TriggerTask task;
    /**
     * Step count shared by scheduleAction and performAction across one run; both stop once it
     * passes 128.
     */
    final int[] stepCounter;

    /**
     * Only stores references; the arrays, maps and list are the caller's own objects and are
     * mutated in place.
     */
    KnobCommandHandler(KnobService service, Map rules, Map overrides,
                       AutomationStore.Rule rule, Callbacks.BoolSupplier[] activeCheck, boolean automatic,
                       KnobService.ActionContext actionContext, Supplier currentKeySupplier,
                       long sessionIdAtStart, Map modes, String[] lastMessage,
                       List selectedIds, Map branchChoices, boolean[] failed,
                       Callbacks.StringConsumer notifier, TriggerManager.TriggerTask task, int[] stepCounter) {
        this.knobService = service;
        this.rules = rules;
        this.overrides = overrides;
        this.rule = rule;
        this.activeCheck = activeCheck;
        this.automatic = automatic;
        this.actionContext = actionContext;
        this.currentKeySupplier = currentKeySupplier;
        this.sessionIdAtStart = sessionIdAtStart;
        this.modes = modes;
        this.lastMessage = lastMessage;
        this.selectedIds = selectedIds;
        this.branchChoices = branchChoices;
        this.failed = failed;
        this.notifier = notifier;
        this.task = task;
        this.stepCounter = stepCounter;
    }

    @Override
    public void applySceneResult(String ruleKey, boolean fromModelInvocation) {
        // Announces only when all four hold: the session is unchanged since start, the finished
        // key is not this handler's own rule, it is the key currently selected, and its mode is
        // "result". An empty lastMessage is replaced with a fixed default text.
        if (sessionIdAtStart == knobService.sessionId && !ruleKey.equals(rule.ruleId)
                && ruleKey.equals(currentKeySupplier.get())
                && "result".equals(modes.get(ruleKey))) {
            AutomationStore.Rule invoked = (AutomationStore.Rule) rules.get(ruleKey);
            knobService.announceResult(invoked, lastMessage[0].isEmpty()
                    ? "\u672c\u6b21\u6d41\u7a0b\u5df2\u7ed3\u675f" : lastMessage[0]);
        }
    }

    @Override
    public boolean isRepeatEnabled() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return isActive();
    }

    public boolean isActive() {
        return activeCheck[0].getAsBoolean();
    }

    @Override
    public long currentTime() {
        // elapsedRealtime counts from boot and is not affected by wall-clock changes, so intervals
        // the runner measures with it cannot jump.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        this.task.scheduleAfter(runnable, delayMs);
    }

    @Override
    public void logMessage(String line) {
        // Every log line carries the rule name between fixed separators, so lines from concurrent
        // rules can be told apart.
        knobService.logAndBroadcast("\u81ea\u52a8\u6267\u884c \u00b7 " + rule.name + " \u00b7 " + line);
    }

    @Override
    public void showToast(String message) {
        notifier.accept(message);
    }

    /**
     * Runs one action code synchronously. The checks run in this order: active, the NONE no-op,
     * block reason, voice broadcast, say or notice, dispatcher action, and finally a catalog
     * binding. Each branch leaves its result text in lastMessage and sets failed[0] on failure.
     */
    public void runAction(String actionCode) {
        if (!isActive()) {
            return;
        }
        // NONE leaves lastMessage and failed untouched.
        if ("NONE".equals(actionCode)) {
            return;
        }
        // An empty reason means the action is not blocked.
        String blockMessage = knobService.describeBlockReason(actionCode);
        if (!blockMessage.isEmpty()) {
            failed[0] = true;
            lastMessage[0] = "\u672a\u6267\u884c\uff1a" + blockMessage;
            notifier.accept(lastMessage[0]);
            return;
        }
        if (BroadcastPolicy.isVoiceAction(actionCode)) {
            // Talk-control voice actions are refused in automatic runs; failed is set, but
            // lastMessage keeps its previous value.
            if (BroadcastPolicy.isTalkControl(actionCode)) {
                failed[0] = true;
                notifier.accept("Say \u5f00\u59cb\u558a\u8bdd\u548c\u558a\u8bdd\u5f00\u5173\u8bf7\u4f7f\u7528\u6309\u952e\u6216\u529f\u80fd\u4e2d\u5fc3\uff0c\u6682\u4e0d\u652f\u6301\u81ea\u52a8\u6267\u884c");
                return;
            }
            lastMessage[0] = BroadcastPolicy.dispatchAction(knobService, actionCode);
            // Only a result beginning with this fixed prefix counts as accepted; any other text is
            // treated as the failure reason.
            if (!lastMessage[0].startsWith("\u5df2\u8bf7\u6c42")) {
                failed[0] = true;
                notifier.accept(lastMessage[0]);
            }
            return;
        }
        if (AutomationActions.isSayAction(actionCode) || actionCode.startsWith("automation-notice:")) {
            // The pending clear-message callback, the last feature key and any visible toast are
            // dropped before the reminder is shown, so earlier feedback cannot clear or cover it.
            if (actionCode.startsWith("automation-notice:")) {
                knobService.mainHandler.removeCallbacks(knobService.clearMessageTask);
                knobService.lastFeatureKey = null;
                if (knobService.toast != null) {
                    knobService.toast.cancel();
                    knobService.toast = null;
                }
                lastMessage[0] = AutomationActions.showReminder(
                        knobService, AutomationActions.extractPayload(actionCode));
            } else {
                lastMessage[0] = knobService.audioRouter.speakOnChannel(
                        AutomationActions.extractPayload(actionCode), SpeechCodec.getUsage(actionCode));
            }
            // Either the fixed request prefix or the exact reminder-shown text counts as success.
            if (!lastMessage[0].startsWith("\u5df2\u8bf7\u6c42")
                    && !lastMessage[0].equals("\u63d0\u9192\u5df2\u663e\u793a")) {
                failed[0] = true;
                notifier.accept(lastMessage[0]);
            }
            return;
        }
        // The dispatcher's text also becomes the rule status. A failure is detected by any of
        // three fixed substrings appearing in that text.
        if (ActionDispatcher.isKnownAction(actionCode)) {
            lastMessage[0] = ActionDispatcher.performAction(knobService, actionCode);
            knobService.carBridge.setStatus(rule.ruleId, lastMessage[0]);
            if (!lastMessage[0].contains("\u5931\u8d25")
                    && !lastMessage[0].contains("\u65e0\u6548")
                    && !lastMessage[0].contains("\u4e0d\u53ef\u7528")) {
                // On success the feedback uses the command description and no binding.
                executeAction(null, DeviceRepository.describeCommand(actionCode), false);
                return;
            }
            failed[0] = true;
            notifier.accept(lastMessage[0]);
            return;
        }
        // Codes not matched above are looked up in the function catalog; null means the bound
        // function no longer exists.
        FunctionCatalog.Binding binding = knobService.findAction(actionCode);
        if (binding == null) {
            failed[0] = true;
            lastMessage[0] = "\u5931\u8d25\uff1a\u6240\u9009\u529f\u80fd\u5df2\u5220\u9664";
            notifier.accept(lastMessage[0]);
            return;
        }
        // The same voice rules as above, applied to the binding's action; an accepted request also
        // gets deferred feedback.
        if (BroadcastPolicy.isVoiceAction(binding.action)) {
            if (BroadcastPolicy.isTalkControl(binding.action)) {
                failed[0] = true;
                notifier.accept("Say \u5f00\u59cb\u558a\u8bdd\u548c\u558a\u8bdd\u5f00\u5173\u8bf7\u4f7f\u7528\u6309\u952e\u6216\u529f\u80fd\u4e2d\u5fc3\uff0c\u6682\u4e0d\u652f\u6301\u81ea\u52a8\u6267\u884c");
                return;
            }
            lastMessage[0] = BroadcastPolicy.dispatchAction(knobService, binding.action);
            if (!lastMessage[0].startsWith("\u5df2\u8bf7\u6c42")) {
                failed[0] = true;
                notifier.accept(lastMessage[0]);
            } else {
                reportDeferredAction(binding, lastMessage[0]);
            }
            return;
        }
        // A binding that writes a property (non-zero propertyId, or an id pair for its key) needs
        // the "property.write" permission, unless the executor classes it as a cabin feature.
        if ((binding.propertyId != 0 || FunctionCatalog.idPairForKey(binding.action) != null)
                && !knobService.carBridge.hasPermission("property.write")
                && !knobService.commandExecutor.isCabinFeature(binding)) {
            failed[0] = true;
            notifier.accept("\u672a\u6267\u884c\uff1a\u7b49\u5f85 EVCC \u8fde\u63a5\u4e0e\u5c5e\u6027\u5199\u5165\u6388\u6743");
            return;
        }
        try {
            // Both special actions return before the feedback at the end. audio_stop_all only
            // notifies and leaves lastMessage as it was; outside_audio_stop only sets lastMessage.
            if ("audio_stop_all".equals(binding.action)) {
                knobService.stopAllAudio();
                notifier.accept("\u5df2\u8bf7\u6c42\u505c\u6b62\u6240\u6709\u97f3\u9891");
                return;
            }
            if ("outside_audio_stop".equals(binding.action)) {
                knobService.refreshAll();
                lastMessage[0] = "\u5df2\u8bf7\u6c42\u505c\u6b62\u8f66\u5916\u97f3\u9891";
                return;
            }
            // A fixed-slot code carries its own value, which is validated against the binding
            // before the write. Any other code runs with the context key, or "" when there is no
            // context.
            if (AutomationStore.isFixedSlot(actionCode)) {
                knobService.commandExecutor.writeOptionAutomatic(
                        binding, OptionMatcher.validateValue(binding,
                                AutomationStore.parseFixedSlot(actionCode).value));
            } else {
                knobService.commandExecutor.runAutomatic(
                        binding, actionContext == null ? "" : actionContext.key());
            }
        } catch (Exception error) {
            // When the exception has no message, a fixed prompt is used; lastMessage is left
            // unchanged.
            failed[0] = true;
            String reason = error.getMessage() == null
                    ? "动作参数无法读取，请重新选择这一步" : error.getMessage();
            notifier.accept("功能「" + binding.title + "」未执行：" + reason);
            return;
        }
        String value = "";
        // The slot value is parsed again only to describe the adjustment; a failure here just
        // leaves the description without a value.
        if (AutomationStore.isFixedSlot(actionCode)) {
            try {
                value = OptionMatcher.validateValue(
                        binding, AutomationStore.parseFixedSlot(actionCode).value);
            } catch (Exception ignored) {
                value = "";
            }
        }
        executeAction(binding, knobService.describeAdjustment(binding, 0, value), false);
        // Set after the feedback is posted, so the feedback shows the adjustment text while the
        // rule status shows this fixed text.
        lastMessage[0] = "动作已提交；实际效果请核对设备";
        knobService.carBridge.setStatus(rule.ruleId, lastMessage[0]);
    }

    /**
     * Evaluates a branch rule in two stages. When its conditions fail, "else" is recorded and the
     * callback gets false without marking the run failed. When they pass, the evaluated branch
     * actions go into overrides for buildSceneSteps, and the branch key goes into branchChoices. A
     * null branch from the evaluation counts as a failure.
     */
    @Override
    public void executeScene(DeviceRepository.FlowRule branch, SceneRunner.ResultCallback callback) {
        AutomationStore.Rule branchRule = (AutomationStore.Rule) rules.get(branch.trigger);
        knobService.carBridge.checkConditions(branchRule, this::isActive, matched -> {
            if (!matched) {
                branchChoices.put(branch.trigger, "else");
                lastMessage[0] = "\u672a\u8fd0\u884c\uff1a" + knobService.carBridge.getStatusTextOf(branch.trigger);
                callback.onResult(false);
                return;
            }
            knobService.carBridge.evaluateRuleWithCallback((AutomationStore.Rule) rules.get(branch.trigger),
                    this::isActive, (taken, description, branchKey) -> {
                        if (taken == null) {
                            failed[0] = true;
                            notifier.accept("\u672a\u8fd0\u884c\uff1a" + description);
                            callback.onResult(false);
                            return;
                        }
                        overrides.put(branch.trigger, taken);
                        branchChoices.put(branch.trigger, branchKey);
                        callback.onResult(true);
                    });
        });
    }

    /**
     * Decides whether a repeated step may run again. When conditions still match, the rule is
     * re-evaluated, and the step is reused only if the same branch key comes back and that branch
     * still contains the action. When they do not match, reuse needs an earlier "else" choice, an
     * active rule and the action present in elseActions. If the handler became inactive, the
     * callback is never invoked.
     */
    @Override
    public void executeAction(String ruleKey, String action, SceneRunner.ResultCallback callback) {
        AutomationStore.Rule loopRule = (AutomationStore.Rule) rules.get(ruleKey);
        knobService.carBridge.checkConditions(loopRule, this::isActive, matched -> {
            if (!isActive()) {
                return;
            }
            if (matched) {
                knobService.carBridge.evaluateRuleWithCallback(loopRule, this::isActive, (branch, description, branchKey) -> {
                    boolean reused = branchKey.equals(branchChoices.get(ruleKey))
                            && branch != null && branch.contains(action);
                    if (!reused) {
                        notifier.accept("重复已停止：原分支条件不再满足或暂不可读");
                    }
                    callback.onResult(reused);
                });
                return;
            }
            boolean reused = "else".equals(branchChoices.get(ruleKey))
                    && knobService.carBridge.isActive(ruleKey)
                    && loopRule.elseActions.contains(action);
            if (!reused) {
                notifier.accept("重复已停止：执行条件不再满足或暂不可读");
            }
            callback.onResult(reused);
        });
    }

    @Override
    public boolean isSceneRunnable(DeviceRepository.FlowRule branch) {
        // A branch runs only on the car model it was saved for.
        return branch.vehicle.equals(CarModels.getCurrent().id);
    }

    @Override
    public void setSceneStack(List<String> selectedIdentifiers) {
        // Only scene identifiers are kept, stored as their model suffix. If none remain, the
        // handler's own rule id is used, so the list is never empty afterwards.
        selectedIds.clear();
        for (String identifier : selectedIdentifiers) {
            if (DeviceRepository.isSceneId(identifier)) {
                selectedIds.add(DeviceRepository.extractModelSuffix(identifier));
            }
        }
        if (selectedIds.isEmpty()) {
            selectedIds.add(rule.ruleId);
        }
    }

    @Override
    public boolean canEvaluate(String ruleId) {
        return knobService.carBridge.isRuleOutcomeTrue(ruleId);
    }

    @Override
    public DeviceRepository.FlowRule findScene(String savedRuleId) {
        // Builds a new enabled FlowRule from the saved rule's id, name and vehicle on every call;
        // an unknown id gives null.
        AutomationStore.Rule savedRule = (AutomationStore.Rule) rules.get(savedRuleId);
        if (savedRule == null) {
            return null;
        }
        DeviceRepository.FlowRule reference = new DeviceRepository.FlowRule(
                savedRule.ruleId, savedRule.name, "manual");
        reference.enabled = true;
        reference.vehicle = savedRule.vehicle;
        return reference;
    }

    @Override
    public List<DeviceRepository.ActionDelay> buildSceneSteps(String ruleId, boolean elseBranch) {
        List<DeviceRepository.ActionDelay> actions = new ArrayList<>();
        // The else branch yields steps only while carBridge reports the rule active; otherwise the
        // list stays empty.
        if (elseBranch && !knobService.carBridge.isActive(ruleId)) {
            return actions;
        }
        if (rules.containsKey(ruleId)) {
            // The main branch uses the actions that executeScene stored in overrides, when
            // present, and falls back to the rule's own actions. An unknown rule id gives an empty
            // list.
            actions.addAll(RepeatStep.toActions(elseBranch
                    ? ((AutomationStore.Rule) rules.get(ruleId)).elseActions
                    : (List) overrides.getOrDefault(ruleId, ((AutomationStore.Rule) rules.get(ruleId)).actions)));
        }
        return actions;
    }

    @Override
    public List<DeviceRepository.ActionDelay> getSequenceSteps(String ruleId) {
        // No sequence steps are supplied; the returned list is immutable.
        return Collections.emptyList();
    }

    /**
     * Runs one step and calls done when it has finished. The kinds are tried in this order:
     * automation-prefixed, EVA, local ADB command, outside_audio_stop, outside talk, media volume,
     * Mijia, property action, app-close, and finally synchronous runAction. Every early return
     * leaves done uncalled, which stops the chain.
     */
    @Override
    public void scheduleAction(String action, Runnable done) {
        // Per-step flag; runOnce flips it, so done runs at most once even if several callbacks
        // report.
        final boolean[] completed = {false};
        final Runnable doneOnce = () -> runOnce(completed, done);
        // The counter is pre-incremented and shared with performAction. After 128 steps it holds
        // 128; the next call makes it 129, which is over the cap, so the run stops.
        if (++stepCounter[0] > 128) {
            failed[0] = true;
            notifier.accept("已停止：一次运行的步骤过多，请减少重复调用");
            return;
        }
        // The launcher's result arrives in onListenDone.
        if (AutomationAction.hasAutomationPrefix(action)) {
            if (!isActive()) {
                return;
            }
            String blockMessage = knobService.describeBlockReason(action);
            if (!blockMessage.isEmpty()) {
                failed[0] = true;
                notifier.accept("未执行：吉听动作未完成：" + blockMessage);
                return;
            }
            AutomationLauncher.startAutomation(knobService, action, task, this::isActive,
                    (values, message) -> onListenDone(completed, failed, notifier,
                            lastMessage, rule, doneOnce, values, message));
            return;
        }
        FunctionCatalog.Binding binding = knobService.findAction(action);
        if (binding != null && ReadyChecker.isEvaAction(binding.action)) {
            if (!isActive()) {
                return;
            }
            String evaBlockReason = knobService.describeBlockReason(action);
            if (!evaBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept("EVA 未执行：" + evaBlockReason);
                return;
            }
            // onEvaDone sets pending. If the callback already ran inside runAction, the cancel is
            // not registered with the task; otherwise it is registered and later removed by
            // onEvaDone.
            final boolean[] pending = {false};
            final Runnable[] cancel = {null};
            BooleanSupplier cardUnchanged = () -> isCardUnchanged(binding);
            cancel[0] = ReadyChecker.runAction(knobService, binding.action, cardUnchanged,
                    (ok, value) -> onEvaDone(pending, cancel, task, completed, binding,
                            failed, notifier, lastMessage, rule, doneOnce, ok, value));
            if (!pending[0]) {
                task.onDone(cancel[0]);
            }
            return;
        }
        if (binding != null && AdbCommands.isLocalAdbCommand(binding.action)) {
            if (!isActive()) {
                return;
            }
            String commandBlockReason = knobService.describeBlockReason(action);
            if (!commandBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept("指令未执行：" + commandBlockReason);
                return;
            }
            final boolean[] pending = {false};
            final Runnable[] cancel = {null};
            // Same pending and cancel pattern as the EVA branch. The guard supplier lets the
            // runner stop if the card's command or options change while it waits.
            cancel[0] = CarTaskRunner.getInstance(knobService).runCommand(
                    binding.vehicleProfileId,
                    binding.id, binding.adbCommand, binding.adbOptions,
                    () -> isInstructionCardUnchanged(binding),
                    knobService.commandExecutor.getEvccClient(),
                    result -> onInstructionDone(pending, cancel, completed, binding,
                            failed, notifier, lastMessage, rule, doneOnce, result));
            if (!pending[0]) {
                task.onDone(cancel[0]);
            }
            return;
        }
        if (binding != null && "outside_audio_stop".equals(binding.action)) {
            if (!isActive()) {
                return;
            }
            String outsideAudioBlockReason = knobService.describeBlockReason(action);
            if (!outsideAudioBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept("未执行：" + outsideAudioBlockReason);
                return;
            }
            // Here outside_audio_stop goes through stopSayThen and finishes the step through the
            // callback, unlike the refreshAll path in runAction.
            knobService.commandExecutor.stopSayThen(
                    new KnobServiceAudioCallback(this, completed, doneOnce));
            return;
        }
        if (binding != null && AudioFunctions.isOutsideTalkAction(binding.action)) {
            if (!isActive()) {
                return;
            }
            String talkBlockReason = knobService.describeBlockReason(action);
            if (!talkBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept("未执行：" + talkBlockReason);
                return;
            }
            // Gives each talk a unique key, for example "automation|talk:" followed by a random
            // UUID when there is no context. The cancel runs on both task done and task stop;
            // onTalkDone removes it from completion only on success.
            String talkKey = (actionContext == null
                    ? "automation|" : actionContext.key()) + "talk:"
                    + UUID.randomUUID();
            final boolean[] failedRef = failed;
            final Runnable cancelTalk = () -> cancelSession(talkKey);
            task.onDone(cancelTalk);
            task.onStop(cancelTalk);
            knobService.commandExecutor.runAutomaticWithResult(binding, talkKey,
                    new KnobSetupCallback(this, completed, failedRef, notifier,
                            task, cancelTalk, lastMessage, rule, doneOnce));
            return;
        }
        // A media-volume step is either given directly or through a binding that holds one.
        FunctionCatalog.Binding volumeBinding = knobService.findAction(action);
        // The media-volume action is either the action code itself or the action held by its
        // binding; null means neither applies.
        String mediaVolumeAction = MediaVolumeAction.isMediaVolumeAction(action) ? action
                : (volumeBinding != null
                        && MediaVolumeAction.isMediaVolumeAction(volumeBinding.action)
                        ? volumeBinding.action : null);
        if (mediaVolumeAction != null) {
            if (!isActive()) {
                return;
            }
            String mediaBlockReason = knobService.describeBlockReason(action);
            if (!mediaBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept(mediaBlockReason);
                return;
            }
            try {
                // parse can throw on a malformed action, which is reported as an invalid
                // configuration instead of propagating.
                knobService.commandExecutor.getClient().applyVolumeAdjust(
                        MediaVolumeAction.parse(mediaVolumeAction), this::isActive,
                        new MediaVolumeDoneListener(this, completed, failed, notifier, lastMessage, doneOnce));
            } catch (Exception ignored) {
                failed[0] = true;
                notifier.accept("媒体音量配置无效");
            }
            return;
        }
        final FunctionCatalog.Binding mijiaBinding = knobService.findAction(action);
        if (mijiaBinding != null && MeshDeviceModel.hasMijiaPrefix(mijiaBinding.action)) {
            if (!isActive()) {
                return;
            }
            String mijiaBlockReason = knobService.describeBlockReason(action);
            if (!mijiaBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept(mijiaBlockReason);
                return;
            }
            // Waits for permission with a guard that stops once the card's action or car selection
            // changes.
            knobService.commandExecutor.runAfterPermission(mijiaBinding.action,
                    () -> isCardUnchangedForWait(mijiaBinding),
                    (verified, currentValue) -> onMijiaActionDone(completed, failed,
                            notifier, lastMessage, rule, doneOnce, verified, currentValue));
            return;
        }
        if (AutomationPropertyAction.isPropertyAction(action)) {
            if (!isActive()) {
                return;
            }
            String propertyBlockReason = knobService.describeBlockReason(action);
            if (!propertyBlockReason.isEmpty()) {
                failed[0] = true;
                notifier.accept(propertyBlockReason);
                return;
            }
            try {
                // A parse failure, or any exception thrown by requestPermission synchronously,
                // lands in the catch below.
                AutomationPropertyAction car = AutomationPropertyAction.parse(action);
                knobService.commandExecutor.requestPermission(car, false, this::isActive,
                        (verified, currentValue) -> onCarActionDone(completed, failed, notifier,
                                car, lastMessage, doneOnce, verified, currentValue));
            } catch (Exception ignored) {
                failed[0] = true;
                notifier.accept("车辆动作配置无效");
            }
            return;
        }
        if (action.startsWith("app-close:")) {
            if (!isActive()) {
                return;
            }
            final Runnable[] cancel = {null};
            // The cancel is registered with the task for every app-close step; onAppCloseDone
            // removes it once a result arrives.
            cancel[0] = knobService.commandExecutor.createRunnable(
                    action,
                    this::isActive,
                    currentValue -> onAppCloseDone(task, cancel, completed, lastMessage,
                            failed, notifier, doneOnce, currentValue));
            task.onDone(cancel[0]);
            return;
        }
        // Synchronous fallback: doneOnce runs whenever the handler is still active, even if
        // runAction set failed[0]; the run sees the failure through that flag.
        runAction(action);
        doneOnce.run();
    }

    private void cancelSession(String scope) {
        // Cancelling a talk step hands its session key to speakWithText.
        knobService.commandExecutor.speakWithText(scope);
    }

    private void runOnce(boolean[] completed, Runnable done) {
        // Skips done after the step already completed or after the run was deactivated.
        if (!completed[0] && isActive()) {
            completed[0] = true;
            done.run();
        }
    }

    // Entry points used by the talk and media-volume callback classes.
    public static void forwardTalkDone(KnobCommandHandler handler, boolean[] completed, boolean[] failed,
                                        Callbacks.StringConsumer notifier, TriggerManager.TriggerTask task,
                                        Runnable cancelTalk, String[] lastMessage, AutomationStore.Rule rule,
                                        Runnable done, String message, String error) {
        handler.onTalkDone(completed, failed, notifier, task, cancelTalk, lastMessage, rule, done,
                message, error);
    }

    public static void forwardMediaVolumeDone(KnobCommandHandler handler, boolean[] completed, boolean[] failed,
                                               Callbacks.StringConsumer notifier, String[] lastMessage,
                                               Runnable done, String message, String error) {
        handler.onMediaVolumeDone(completed, failed, notifier, lastMessage, done, message, error);
    }

    /**
     * An error leaves cancelTalk registered, so it still runs when the task completes or stops.
     * Success removes it from completion only, then records the message both locally and as the
     * rule status.
     */
    private void onTalkDone(boolean[] completed, boolean[] failed, Callbacks.StringConsumer notifier,
                            TriggerManager.TriggerTask task, Runnable cancelTalk, String[] lastMessage,
                            AutomationStore.Rule rule, Runnable done, String message, String error) {
        if (!completed[0] && isActive()) {
            if (error != null) {
                failed[0] = true;
                notifier.accept("\u558a\u8bdd\u672a\u5b8c\u6210\uff1a" + error);
                return;
            }
            task.removeCompletion(cancelTalk);
            lastMessage[0] = message;
            knobService.carBridge.setStatus(rule.ruleId, message);
            done.run();
        }
    }

    private void onMediaVolumeDone(boolean[] completed, boolean[] failed, Callbacks.StringConsumer notifier,
                                   String[] lastMessage, Runnable done, String message, String error) {
        // Unlike onTalkDone, an empty error string counts as no error here.
        if (!completed[0] && isActive()) {
            if (error != null && !error.isEmpty()) {
                failed[0] = true;
                notifier.accept(error);
                return;
            }
            lastMessage[0] = "\u5a92\u4f53\u97f3\u91cf\u5df2\u8bfb\u56de\u786e\u8ba4";
            done.run();
        }
    }

    private void onListenDone(boolean[] completed, boolean[] failed, Callbacks.StringConsumer notifier,
                              String[] lastMessage, AutomationStore.Rule rule, Runnable done,
                              Bundle data, String error) {
        // Late or repeated callbacks after completion or deactivation are ignored.
        if (completed[0] || !isActive()) {
            return;
        }
        if (error != null) {
            failed[0] = true;
            notifier.accept("未执行：吉听动作未完成：" + error);
            return;
        }
        // When the bundle carries no "message", a fixed default text is used.
        lastMessage[0] = data.getString("message", "吉听操作已完成");
        knobService.carBridge.setStatus(rule.ruleId, lastMessage[0]);
        done.run();
    }

    /**
     * Re-reads the binding by id. Any change in action kind, command, options, car selection or
     * cloud usability makes the guard false.
     */
    private boolean isInstructionCardUnchanged(FunctionCatalog.Binding binding) {
        FunctionCatalog.Binding current = knobService.functionCatalog.findBinding(binding.id);
        return isActive() && current != null && AdbCommands.isLocalAdbCommand(current.action)
                && binding.adbCommand.equals(current.adbCommand)
                && binding.adbOptions.equals(current.adbOptions)
                && FunctionFilter.isSelectedForCar(current)
                && CloudCatalog.isUsable(knobService, current);
    }

    private void onInstructionDone(boolean[] pending, Runnable[] cancel, boolean[] completed,
                                   FunctionCatalog.Binding binding, boolean[] failed,
                                   Callbacks.StringConsumer notifier, String[] lastMessage,
                                   AutomationStore.Rule rule, Runnable done,
                                   CarTaskRunner.CommandResult verified) {
        // Set first, so scheduleAction sees that the result already arrived and skips registering
        // the cancel.
        pending[0] = true;
        task.removeCompletion(cancel[0]);
        if (completed[0] || !isActive()) {
            return;
        }
        FunctionCatalog.Binding current = knobService.functionCatalog.findBinding(binding.id);
        // The same card checks as isInstructionCardUnchanged, repeated because the card may have
        // changed while the command ran.
        if (current == null || !AdbCommands.isLocalAdbCommand(current.action)
                || !binding.adbCommand.equals(current.adbCommand)
                || !binding.adbOptions.equals(current.adbOptions)
                || !FunctionFilter.isSelectedForCar(current)
                || !CloudCatalog.isUsable(knobService, current)) {
            failed[0] = true;
            notifier.accept("指令卡片已改变，本次自动执行已停止");
            return;
        }
        lastMessage[0] = verified.message;
        knobService.carBridge.setStatus(rule.ruleId, verified.message);
        // Feedback is posted for both outcomes; only success continues the chain.
        reportResult(binding, verified);
        if (verified.isSuccess()) {
            done.run();
        } else {
            failed[0] = true;
            notifier.accept("指令未完成：" + verified.message);
        }
    }

    private void reportResult(FunctionCatalog.Binding binding,
                              CarTaskRunner.CommandResult result) {
        // Speech is produced only when the current key is empty. A toast needs a text mode other
        // than "default", a non-empty title and toasts enabled for the rule's vehicle.
        SpeechPrefs.Settings2 settings = SpeechPrefs.loadForRequest(
                knobService, binding);
        boolean reportedAfterSpeech = ((String) currentKeySupplier.get()).isEmpty();
        String title = settings.resolveText(result);
        String speechText = reportedAfterSpeech
                ? settings.pickUtterance(result.message, SpeechPrefs.isMuted(result), false) : "";
        boolean showToast = !"default".equals(settings.textMode)
                && !title.isEmpty()
                && ToastSettings.isToastEnabled(knobService, rule.vehicle);
        knobService.postCombinedFeedback(actionContext == null ? "app" : actionContext.address,
                actionContext == null ? "" : actionContext.variant, title, speechText,
                actionContext != null, showToast
        );
    }

    private void executeAction(FunctionCatalog.Binding binding, String message, boolean withDetail) {
        // Announcing applies to automatic runs or a strict context. Without a context, feedback
        // goes to "app" with an empty variant.
        boolean announce = automatic || (actionContext != null && actionContext.strict);
        String speechText = ((String) currentKeySupplier.get()).isEmpty()
                ? knobService.formatResult(binding, message, withDetail, announce) : "";
        knobService.postCombinedFeedback(actionContext == null ? "app" : actionContext.address,
                actionContext == null ? "" : actionContext.variant, message, speechText,
                actionContext != null, announce && ToastSettings.isToastEnabled(knobService, rule.vehicle));
    }

    private void reportDeferredAction(FunctionCatalog.Binding binding, String message) {
        // Unlike executeAction, speech here also needs the session unchanged since start, and a
        // toast is never shown.
        String speechText = ((String) currentKeySupplier.get()).isEmpty()
                && sessionIdAtStart == knobService.sessionId
                ? knobService.formatResult(binding, message, false, false) : "";
        knobService.postCombinedFeedback(actionContext == null ? "app" : actionContext.address,
                actionContext == null ? "" : actionContext.variant, message, speechText,
                actionContext != null, false);
    }

    /**
     * Guard for EVA steps: same id, same action and still selected for the car; unlike the ADB
     * guard, it ignores cloud usability.
     */
    private boolean isCardUnchanged(FunctionCatalog.Binding binding) {
        FunctionCatalog.Binding current = knobService.functionCatalog.findBinding(binding.id);
        return isActive() && current != null && binding.action.equals(current.action)
                && FunctionFilter.isSelectedForCar(current);
    }

    /**
     * Guard for Mijia waits, with the same checks as isCardUnchanged.
     */
    private boolean isCardUnchangedForWait(FunctionCatalog.Binding binding) {
        FunctionCatalog.Binding current = knobService.functionCatalog.findBinding(binding.id);
        return isActive() && current != null && binding.action.equals(current.action)
                && FunctionFilter.isSelectedForCar(current);
    }

    private void onEvaDone(boolean[] pending, Runnable[] cancel,
                           TriggerManager.TriggerTask task, boolean[] completed,
                           FunctionCatalog.Binding binding, boolean[] failed,
                           Callbacks.StringConsumer notifier, String[] lastMessage,
                           AutomationStore.Rule rule, Runnable done, JSONObject envelope,
                           String error) {
        // Marks the result as arrived, so scheduleAction does not register the cancel afterwards.
        pending[0] = true;
        // cancel[0] is still null when the callback fires before ReadyChecker.runAction has
        // returned.
        if (cancel[0] != null) task.removeCompletion(cancel[0]);
        if (completed[0] || !isActive()) return;
        FunctionCatalog.Binding latest = knobService.functionCatalog
                .findBinding(binding.id);
        // The card is checked before the error, so a changed card is reported as a change even
        // when an error also came back.
        if (latest == null || !binding.action.equals(latest.action)
                || !FunctionFilter.isSelectedForCar(latest)) {
            failed[0] = true;
            notifier.accept("EVA 功能已改变，本次执行已停止");
            return;
        }
        if (!error.isEmpty()) {
            failed[0] = true;
            notifier.accept("EVA 未完成：" + error);
            return;
        }
        lastMessage[0] = "EVA 已确认操作";
        knobService.carBridge.setStatus(rule.ruleId, lastMessage[0]);
        done.run();
    }

    private void onMijiaActionDone(boolean[] completed, boolean[] failed,
                                   Callbacks.StringConsumer notifier, String[] lastMessage,
                                   AutomationStore.Rule rule, Runnable done,
                                   String status, String error) {
        if (completed[0] || !isActive()) {
            return;
        }
        // Besides an error, this fixed unconfirmed-status text also counts as failure, because the
        // device state was not confirmed.
        if (error != null || "请求已发送，暂未确认设备状态".equals(status)) {
            failed[0] = true;
            notifier.accept("米家动作未完成：" + (error != null ? error : status));
            return;
        }
        lastMessage[0] = status;
        knobService.carBridge.setStatus(rule.ruleId, lastMessage[0]);
        done.run();
    }

    private void onCarActionDone(boolean[] completed, boolean[] failed,
                                 Callbacks.StringConsumer notifier, AutomationPropertyAction action,
                                 String[] lastMessage, Runnable done,
                                 EvccOperationResult result, String error) {
        if (completed[0] || !isActive()) {
            return;
        }
        // Success needs no error, a non-null result that reports success, and no failed items. The
        // failure text comes from the error first, then a fixed no-response text when the result
        // is null, then the result's own message.
        boolean success = error == null && result != null && result.isSuccess()
                && result.failedCount <= 0;
        if (!success) {
            failed[0] = true;
            notifier.accept("车辆动作未完成：" + (error != null
                    ? error : result == null ? "EVCC 未响应" : result.message));
            return;
        }
        executeAction(null, action.describe(), false);
        lastMessage[0] = "车辆动作已提交";
        done.run();
    }

    private void onAppCloseDone(TriggerManager.TriggerTask task, Runnable[] cancel,
                                boolean[] completed, String[] lastMessage, boolean[] failed,
                                Callbacks.StringConsumer notifier, Runnable done, String message) {
        // Removed before the checks, so the cancel is cleared even when the result is ignored.
        task.removeCompletion(cancel[0]);
        if (completed[0] || !isActive()) {
            return;
        }
        // Recorded before the check, so lastMessage holds the text on failure too; only text with
        // the fixed ended prefix counts as success.
        lastMessage[0] = message;
        if (!message.startsWith("已结束")) {
            failed[0] = true;
            notifier.accept("关闭应用未完成：" + message);
            return;
        }
        done.run();
    }

    @Override
    public void performAction(String ruleKey, String variableAction, Runnable done) {
        // Only variable references are handled here; any other step goes through scheduleAction.
        if (!DelayCodec.isVariableRef(variableAction)) {
            scheduleAction(variableAction, done);
            return;
        }
        if (!isActive()) {
            return;
        }
        try {
            // Variable steps count toward the same 128-step cap. Going over it throws, so the
            // catch below reports it like any other write error.
            if (++stepCounter[0] > 128) {
                throw new IllegalArgumentException("一次流程最多 128 步");
            }
            new DelayCodec(knobService).writeValue(
                    (AutomationStore.Rule) rules.get(ruleKey),
                    variableAction
            );
            lastMessage[0] = DelayCodec.describeStep(variableAction);
            done.run();
        } catch (Exception error) {
            failed[0] = true;
            notifier.accept("变量未更新：" + error.getMessage());
        }
    }
}
