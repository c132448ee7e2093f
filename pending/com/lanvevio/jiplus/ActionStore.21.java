package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ActionStore {
    private ListView listView;
    private ItemAdapter listAdapter;
    private ScrollView scrollView;
    private boolean editing;
    private int selectedPosition;
    private int scrollOffset;
    private TextView statusView;
    private boolean modified;
    private boolean resumed;
    private boolean listReady;
    private boolean expanded;
    private DialogWrapper activeDialog;
    private PageModel pageModel;
    private TextView titleView;
    private LinearLayout listContainer;
    private String filterText = "";
    private final Map<String, EntryState> entryStates = new HashMap<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TextView> labelViews = new HashMap<>();
    private Map<String, PropertyCache.Entry> cachedValues = new HashMap<>();
    private boolean firstShow = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> stateViews;
    private final Map<String, TextView> hintViews;
    private String currentKey;
    private String pendingKey;
    private boolean saving;
    private String editingId;
    private String editingName;
    private final Runnable refreshRunnable;
    final Activity activity;
    final KnobService knobService;
    private final AutomationHistory logExporter;
    private final AutomationStore ruleStore;
    private final ImportDecoder importDecoder;

    interface RuleConsumer { void apply(AutomationStore.Rule rule) throws Exception; }

    private interface ViewCallback { void apply(TextView view); }

    private enum Section {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    private static final class IndexHolder {
        final int index;
        IndexHolder(int index) { this.index = index; }
    }

    private final class ImportSession {
        /**
         * Captured once, so isActive can tell when the current car has changed since the import
         * began.
         */
        final String profileId = CarSession.getCurrent().id;
        final AutomationRuleConverter.ImportBatch importSource;
        final LinearLayout contentLayout = ViewFactory.createColumn(activity);
        DialogWrapper dialog;
        final List<AutomationRuleConverter.ConvertedRule> rules =
                new ArrayList<>();
        final Set<AutomationRuleConverter.ConvertedRule> selectedRules = new HashSet<>();
        boolean importing;
        boolean cancelled;
        final Map<String, EvccPropertyRecord> propertyRecords = new HashMap<>();
        final Map<String, String> ruleErrors = new HashMap<>();

        ImportSession(AutomationRuleConverter.ImportBatch source) {
            this.importSource = source;
            // One null slot per source rule keeps indexes aligned with importSource.rules. Null
            // means not yet processed, and refreshView and processFrom rely on that.
            for (int index = 0; index < source.rules.size(); index++) rules.add(null);
        }

        void checkExisting() {
            dialog = showDialogTracked("导入 EVCC 自动执行", CarSession.getCurrent().displayName
                    + " · 自动识别原配置", contentLayout, null, "返回", null);
            importing = true;
            refreshView();
            // Posted so the dialog and the first "checking" view appear before the first request
            // starts.
            mainHandler.post(this::processFromStart);
        }

        void refreshView() {
            contentLayout.removeAllViews();
            int convertedCount = 0;
            for (AutomationRuleConverter.ConvertedRule rule : rules) {
                // Counts rules that are complete and not yet added; this is the number the add
                // tile offers.
                if (rule != null && rule.isComplete()
                        && !selectedRules.contains(rule)) convertedCount++;
            }
            contentLayout.addView(ViewFactory.createDialogTitle(activity, importing
                    ? "正在自动核对本车配置…" : "已自动转换 " + convertedCount + " 条"));
            contentLayout.addView(ViewFactory.createBodyText(activity, "原来的属性、区域、条件数值和动作会自动带入，无需重新填写。"
                    + "添加后先暂停，你开启后才会运行。"));
            // The add tile can show while checks are still running, but flushPending ignores taps
            // until importing is false.
            if (convertedCount > 0) addTile(contentLayout, "添加 " + convertedCount
                    + " 条到我的自动执行", importing ? "正在完成其余规则的检查" : "已核对完成；添加后保留完整配置并暂停",
                    this::flushPending);

            // Retry and open-app tiles appear only after the whole pass has finished, and only if
            // some rule can still be completed.
            if (!importing) {
                boolean hasFailedRules = false;
                for (AutomationRuleConverter.ConvertedRule item : rules) {
                    if (item != null && !item.isComplete() && !item.isUnsupported()) hasFailedRules = true;
                }
                if (hasFailedRules) {
                    addTile(contentLayout, "连接后重试未完成的规则",
                            "已成功转换的规则保留，不用再次粘贴或填写", this::retryFailedRules);
                    addTile(contentLayout, "打开 EVCC", "检查是否运行，并在开放 API 页面允许吉+使用相关权限，返回后点重试",
                            this::openEvccApp);
                }
            }
            for (int index = 0; index < rules.size(); index++) {
                AutomationRuleConverter.ConvertedRule converted = rules.get(index);
                AutomationRuleConverter.ConvertedRule source = importSource.rules.get(index);
                LinearLayout card = ViewFactory.createColumn(activity);
                card.setBackgroundResource(R.drawable.bg_card);
                int padding = ViewFactory.dpToPx(activity, 20);
                card.setPadding(padding, padding, padding, padding);
                card.addView(ViewFactory.createDialogTitle(activity, source.name));
                if (converted == null) {
                    card.addView(ViewFactory.createBodyText(activity, "正在识别并核对本车…"));
                } else if (converted.isComplete()) {
                    card.addView(ViewFactory.createBodyText(activity, buildRuleSummary(converted.draft)));
                    card.addView(ViewFactory.createSecondaryText(activity, selectedRules.contains(converted)
                            ? "已添加到我的自动执行" : "配置已完整带入"));
                } else {
                    card.addView(ViewFactory.createBodyText(activity, converted.isUnsupported()
                            ? "暂时无法完整转换这条规则"
                            : "尚未完成本车核对，原配置已保留"));
                    for (AutomationRuleConverter.ImportIssue issue : converted.issues) {
                        if (issue.level != AutomationRuleConverter.ImportLevel.CONVERTIBLE) {
                            card.addView(ViewFactory.createBodyText(activity,
                                    issue.title + "：" + issue.detail));
                        }
                    }
                    card.addView(ViewFactory.createSecondaryText(activity, converted.isUnsupported()
                            ? "这条不会添加，也不会省略其中的条件或动作。" : "恢复连接或权限后点上方重试，无需重填。"));
                }
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardParams.topMargin = ViewFactory.dpToPx(activity, 16);
                contentLayout.addView(card, cardParams);
            }
            addTile(contentLayout, "查看导入详情", "来源格式与核对信息", this::showImportDetails);
        }

        private void retryFailedRules() {
            if (!isActive() || importing) return;
            // Clearing both caches forces every property to be read again. Only rules that are
            // incomplete but not unsupported are reset to null; converted and unsupported rules
            // keep their results.
            propertyRecords.clear();
            ruleErrors.clear();
            for (int index = 0; index < rules.size(); index++) {
                if (rules.get(index) != null && !rules.get(index).isComplete()
                        && !rules.get(index).isUnsupported()) rules.set(index, null);
            }
            importing = true;
            refreshView();
            processFrom(0);
        }

        private void openEvccApp() {
            MainActivity main = ViewFactory.asMainActivity(activity);
            if (main != null) main.checkEvcc();
        }

        private void processFromStart() { processFrom(0); }

        void queryProperties(int ruleIndex, int actionIndex) {
            if (!isActive()) return;
            AutomationRuleConverter.ConvertedRule converted = rules.get(ruleIndex);
            // All actions checked: the rule is finished and the chain moves to the next rule.
            if (actionIndex >= converted.draft.allActions().size()) {
                finishRule(ruleIndex);
                return;
            }
            String actionId = (String) converted.draft.allActions().get(actionIndex);
            // Non-property actions need no check and are skipped. Posting keeps long runs of them
            // off the stack.
            if (!AutomationPropertyAction.isPropertyAction(actionId)) {
                mainHandler.post(() -> resumeQueryAt(ruleIndex, actionIndex));
                return;
            }
            // Without the service nothing can be checked, so the rule is finished with a
            // NEEDS_INPUT issue instead of waiting for a timeout.
            if (knobService == null) {
                converted.issues.add(new AutomationRuleConverter.ImportIssue("车辆动作",
                        "WRITE", "核对未完成", AutomationRuleConverter.ImportLevel.NEEDS_INPUT,
                        "吉+后台尚未就绪"));
                finishRule(ruleIndex);
                return;
            }
            // The timeout and the reply both check and set this flag, so whichever arrives first
            // ends the step and the later one returns without effect. The timeout is 15_000 ms,
            // that is 15 s.
            boolean[] settled = {false};
            Runnable timeout = () -> onActionTimeout(settled, converted, ruleIndex);
            mainHandler.postDelayed(timeout, 15_000L);
            knobService.sendRequest(actionId, this::isActive,
                    (result, error) -> onActionResult(settled, timeout, converted, actionIndex, ruleIndex,
                            result, error));
        }

        private void resumeQueryAt(int ruleIndex, int actionIndex) {
            queryProperties(ruleIndex, actionIndex + 1);
        }

        private void onActionTimeout(boolean[] settled, AutomationRuleConverter.ConvertedRule converted,
                int ruleIndex) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            converted.issues.add(new AutomationRuleConverter.ImportIssue("车辆动作",
                    "WRITE", "核对未完成", AutomationRuleConverter.ImportLevel.NEEDS_INPUT,
                    "EVCC 数值检查超时，请连接后重试"));
            finishRule(ruleIndex);
        }

        private void onActionResult(boolean[] settled, Runnable timeout,
                AutomationRuleConverter.ConvertedRule converted, int actionIndex, int ruleIndex,
                EvccOperationResult result, String error) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            mainHandler.removeCallbacks(timeout);
            // A missing result, a reported failure or any failed item adds an issue, but the
            // remaining actions are still checked.
            if (error != null || result == null || !result.isSuccess()
                    || result.failedCount > 0) {
                converted.issues.add(new AutomationRuleConverter.ImportIssue("动作 "
                        + (actionIndex + 1), "WRITE", "核对未完成",
                        AutomationRuleConverter.ImportLevel.NEEDS_INPUT,
                        error == null ? "EVCC 暂未接受原规则的写入数值，请检查权限和车型后重试" : error));
            }
            queryProperties(ruleIndex, actionIndex + 1);
        }

        void addRules(List<AutomationStore.Rule> rules, int strategy) {
            // Adding is refused while checks are running, so no half-checked rule is stored.
            if (!isActive() || importing) return;
            try {
                int count = ruleStore.importRules(rules, strategy);
                boolean allFinished = true;
                for (AutomationRuleConverter.ConvertedRule converted : this.rules) {
                    // Rules just stored are marked as added, so refreshView stops counting them
                    // and checkExistingRules will not offer them again.
                    if (converted != null && rules.contains(converted.draft)) selectedRules.add(converted);
                    if (converted == null || !converted.isComplete()) allFinished = false;
                }
                // The dialog closes only when every slot is complete. Setting cancelled first
                // makes isActive false for any callback still pending.
                if (allFinished) {
                    cancelled = true;
                    dialog.dismiss();
                } else {
                    refreshView();
                }
                rebuildPage();
                showToast("已添加 " + count + " 条完整自动执行，当前暂停；核对后可开启。"
                        + (allFinished ? "" : "未完成的规则仍保留在此页。"));
            } catch (Exception exception) {
                showToast("未添加，原规则已保留：" + exception.getMessage());
            }
        }

        private void flushPending() { if (!importing) checkExistingRules(); }

        void processItem(int ruleIndex, int actionIndex) {
            if (!isActive()) return;
            List<AutomationRuleConverter.PropertyKey> deviceKeys =
                    importSource.rules.get(ruleIndex).properties;
            if (actionIndex >= deviceKeys.size()) { convertRule(ruleIndex); return; }
            AutomationRuleConverter.PropertyKey key = deviceKeys.get(actionIndex);
            // Property reads are cached per cacheKey across all rules, so a key shared by several
            // rules is read once. A recorded error also counts as done and is not retried until
            // retryFailedRules clears both maps.
            if (propertyRecords.containsKey(key.cacheKey())
                    || ruleErrors.containsKey(key.cacheKey())) {
                mainHandler.post(() -> continueAfterDelay(ruleIndex, actionIndex));
                return;
            }
            // Without the service every key gets the same error, and the rule still reaches
            // convertRule, which reports that error.
            if (knobService == null) {
                ruleErrors.put(key.cacheKey(), "吉+后台尚未就绪，请启动服务后重试");
                processItem(ruleIndex, actionIndex + 1);
                return;
            }
            // Same one-shot guard as in queryProperties: a late reply after the 15 s timeout, or a
            // timeout after the reply, must not advance processItem a second time.
            boolean[] settled = new boolean[] { false };
            Runnable timeout = () -> onPropertyTimeout(settled, key, ruleIndex, actionIndex);
            mainHandler.postDelayed(timeout, 15_000L);
            knobService.readRecord(key, (record, error) -> onPropertyResult(settled, timeout, key,
                    ruleIndex, actionIndex, record, error));
        }

        private void onPropertyTimeout(boolean[] settled, AutomationRuleConverter.PropertyKey key,
                int ruleIndex, int actionIndex) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            ruleErrors.put(key.cacheKey(), "EVCC 响应超时，请检查连接后重试");
            processItem(ruleIndex, actionIndex + 1);
        }

        private void onPropertyResult(boolean[] settled, Runnable timeout,
                AutomationRuleConverter.PropertyKey key, int ruleIndex, int actionIndex,
                EvccPropertyRecord record, String error) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            mainHandler.removeCallbacks(timeout);
            if (error == null && record != null) {
                propertyRecords.put(key.cacheKey(), record);
            } else {
                ruleErrors.put(key.cacheKey(), "EVCC 核对未完成："
                        + (error == null ? "没有返回属性" : error) + "；请检查连接、权限和当前车型后重试");
            }
            processItem(ruleIndex, actionIndex + 1);
        }

        /**
         * Every async step checks this first. Dismissing the dialog, finishing the activity or
         * switching to another car profile stops the chain with no further writes to this session.
         */
        boolean isActive() {
            return !cancelled && !activity.isFinishing() && !activity.isDestroyed()
                    && dialog != null && dialog.isShowing() && profileId.equals(CarSession.getCurrent().id);
        }

        void processFrom(int ruleIndex) {
            if (!isActive()) return;
            // Past the last rule the pass is done; clearing importing enables adding and retry.
            if (ruleIndex >= rules.size()) { importing = false; refreshView(); return; }
            // Rules already filled in, for example those kept by a retry, are skipped. The next
            // step is posted instead of called directly, so the stack does not grow across many
            // skipped rules.
            if (rules.get(ruleIndex) != null) { mainHandler.post(() -> continueAfterRule(ruleIndex)); return; }
            AutomationRuleConverter.ConvertedRule source = importSource.rules.get(ruleIndex);
            // Unsupported source rules are shown as they are, with no property reads.
            if (source.isUnsupported()) {
                rules.set(ruleIndex, source);
                refreshView();
                mainHandler.post(() -> continueAfterCheck(ruleIndex));
                return;
            }
            processItem(ruleIndex, 0);
        }
        void checkExistingRules() {
            if (!isActive() || importing) return;
            try {
                List<AutomationStore.Rule> selected = new ArrayList<>();
                int existing = 0;
                Iterator<AutomationRuleConverter.ConvertedRule> iterator = rules.iterator();
                while (iterator.hasNext()) {
                    AutomationRuleConverter.ConvertedRule converted = iterator.next();
                    if (converted == null || !converted.isComplete()
                            || selectedRules.contains(converted)) continue;
                    selected.add(converted.draft);
                    // The stored list is reloaded for each candidate. A rule counts as existing
                    // when an EVCC-imported rule carries the same importRuleId.
                    for (AutomationStore.Rule current : ruleStore.loadOrderedRules(profileId)) {
                        if ("EVCC".equals(current.importSource)
                                && converted.id.equals(current.importRuleId)) {
                            existing++;
                            break;
                        }
                    }
                }
                // Nothing complete and not yet added: return without a message.
                if (selected.isEmpty()) return;
                if (existing == 0) {
                    // With no duplicates, strategy 2 is used, the same value as the third dialog
                    // option.
                    addRules(selected, 2);
                } else {
                    showListDialog("发现 " + existing + " 条已经导入的规则",
                            "更新会保留原规则位置，并将规则暂停",
                            new String[] { "更新这些规则", "另存为新规则", "跳过已有规则" },
                            (dialogInterface, which) -> applyChoice(selected, dialogInterface, which));
                }
            } catch (Exception exception) {
                showToast("未添加：" + exception.getMessage());
            }
        }
        private void continueAfterRule(int ruleIndex) {
            processFrom(ruleIndex + 1);
        }
        private void continueAfterDelay(int ruleIndex, int actionIndex) {
            processItem(ruleIndex, actionIndex + 1);
        }
        private void continueAfterCheck(int ruleIndex) {
            processFrom(ruleIndex + 1);
        }
        private void continueAfterFailure(int ruleIndex) {
            processFrom(ruleIndex + 1);
        }
        void convertRule(int ruleIndex) {
            if (!isActive()) return;
            try {
                AutomationRuleConverter.ConvertedRule converted = AutomationRuleConverter.reconvertRule(
                        importSource.rules.get(ruleIndex), profileId, importSource.digest,
                        new AutomationRuleConverter.PropertyResolver() {
                            @Override public EvccPropertyRecord resolve(
                                    AutomationRuleConverter.PropertyKey key) throws Exception {
                                // Every key of this rule was visited by processItem before
                                // convertRule runs, so each key is in one of the two maps. A
                                // cached error becomes a conversion failure for this rule.
                                if (ruleErrors.containsKey(key.cacheKey())) {
                                    throw new AutomationRuleConverter.RuleConversionException(
                                            ruleErrors.get(key.cacheKey()));
                                }
                                return propertyRecords.get(key.cacheKey());
                            }
                            @Override public String resolveAppName(String packageName)
                                    throws Exception {
                                Intent intent = activity.getPackageManager()
                                        .getLaunchIntentForPackage(packageName);
                                ResolveInfo resolve = intent == null ? null
                                        : activity.getPackageManager().resolveActivity(intent, 0);
                                // The launch intent must resolve to an activity inside the same
                                // package; otherwise the app counts as not installed.
                                if (resolve == null || resolve.activityInfo == null
                                        || !packageName.equals(resolve.activityInfo.packageName)) {
                                    throw new AutomationRuleConverter.RuleConversionException(
                                            "原规则指定的应用尚未安装或没有可用入口，安装后重试");
                                }
                                return LaunchTargets.buildAppKey(packageName,
                                        resolve.activityInfo.name);
                            }
                        });
                rules.set(ruleIndex, converted);
                // Only a fully converted rule goes on to the per-action check; an incomplete one
                // is shown and the chain moves on.
                if (converted.isComplete()) queryProperties(ruleIndex, 0);
                else finishRule(ruleIndex);
            } catch (Exception exception) {
                AutomationRuleConverter.ConvertedRule failed = importSource.rules.get(ruleIndex);
                failed.issues.add(new AutomationRuleConverter.ImportIssue("规则", "INVALID", "转换未完成",
                        AutomationRuleConverter.ImportLevel.UNSUPPORTED, exception.getMessage()));
                rules.set(ruleIndex, failed);
                finishRule(ruleIndex);
            }
        }
        private void applyChoice(List selected, DialogInterface dialogInterface,
                int which) {
            // Maps the option index to a strategy: 0 updates, 1 saves as new, 2 skips existing
            // rules.
            addRules(selected, new int[] { 0, 1, 2 }[which]);
        }
        /**
         * Redraws first so the card shows its result, then continues with the next rule on a later
         * loop turn.
         */
        void finishRule(int ruleIndex) {
            refreshView();
            mainHandler.post(() -> continueAfterFailure(ruleIndex));
        }
        private static void doNothing() { }
        private void showImportDetails() {
            showConfirm("导入详情", importSource.sourceLabel, "SHA-256：" + importSource.digest
                    + "\n只读取属性并检查参数，导入期间不会执行车辆动作。", "知道了", false, () -> doNothing());
        }
    }
}
