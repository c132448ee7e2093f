package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONObject;

final class ActionStore {
    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;
    private final ActionCache actionCache;
    private final Set<String> expandedRuleIds = new HashSet<>();
    private final Map<String, TextView> valueViews = new HashMap<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, String> cachedStates = new HashMap<>();
    private final Map<String, TextView> hintViews = new HashMap<>();
    private final Map<String, RuleState> ruleStates = new HashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            this::onPreferenceChanged;

    private LinearLayout container;
    private String logFilter = "all";
    private boolean dirty;
    private String carKey = "";
    private boolean editing;
    private boolean autoScroll = true;
    private boolean busy;
    private String currentEntryId = "";
    private String pendingKey = "";
    private String lastMessage = "";
    private boolean autoRefresh = true;
    private SceneCanvas.Viewport draftState = new SceneCanvas.Viewport();
    private String rulesSnapshot = "";
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private DeviceRepository dialogHost;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean active = true;
    private DialogWrapper activeDialog;
    private Runnable onClose;
    private Consumer<String> logSink;
    private boolean closed;

    // Polls once a second while the page is shown and keeps its views in sync.
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // Returning here without reposting ends the once-a-second loop, so polling stops for
            // good once editing ends or the page has no container. Something else has to post this
            // runnable again.
            if (!editing || container == null) {
                return;
            }
            // This also ends the loop, so nothing touches views after the activity starts
            // finishing or is destroyed.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            String carId = CarSession.getCurrent().id;
            // Everything the page is built from; any change means the page must be rebuilt.
            String nextSnapshot = ruleStore.activity.getString("rules", "[]") + carId
                    + ruleStore.describeOrder(carId)
                    + new AutomationRuleStore(activity).getGeneration();
            // The page is never rebuilt while busy. A snapshot change seen then is picked up on a
            // later tick, because rulesSnapshot is only compared, never reset, here.
            if (!busy && !nextSnapshot.equals(rulesSnapshot)) {
                rebuildPage();
            }
            // Bindings refresh only when the page is active and idle. The value and label updates
            // below still run every tick.
            if (active && !busy) {
                refreshBindings();
            }
            // Knob states may span several lines; each newline becomes " · " so the state fits on
            // one line.
            for (Map.Entry<String, TextView> entry : valueViews.entrySet()) {
                setTextIfChanged(entry.getValue(), describeKnobState(entry.getKey()).replace("\n", " · "));
            }
            for (Map.Entry<String, TextView> entry : labelViews.entrySet()) {
                // A null knobService hides every label, the same as a missing plugin.
                entry.getValue().setVisibility(knobService != null
                        && knobService.hasPlugin(entry.getKey()) ? View.VISIBLE : View.GONE);
            }
            refreshLog(false);
            // The tick reschedules itself only after every check above has passed.
            mainHandler.postDelayed(this, 1000);
        }
    };

    void openSceneMenu() {
        CarSession.CarModel car = CarSession.getCurrent();
        // A scene needs a known car model first; otherwise only a message is shown and no dialog
        // opens.
        if (!CarSession.isKnownModel(car.id)) {
            showMessage("\u8bf7\u5148\u9009\u62e9\u8f66\u578b\uff0c\u518d\u65b0\u5efa\u573a\u666f");
            return;
        }
        // Only one dialog is kept on screen, so the current one is dismissed before the menu is
        // built.
        dismissCurrentDialog();
        LinearLayout column = ViewFactory.createColumn(activity);
        // These models come with their own ready-made presets.
        boolean presetModel = "lynk-08".equals(car.id) || "geely-galaxy-e5-2024".equals(car.id);
        column.addView(ViewFactory.createBodyText(activity,
                presetModel
                ? "\u7b2c\u4e00\u6b21\u7528\u76f4\u63a5\u9009\u4e00\u4e2a\u5e38\u7528\u65b9\u6848\uff1a\u786e\u8ba4\u8f66\u8f86\u72b6\u6001\u548c\u52a8\u4f5c\uff0c\u4fdd\u5b58\u540e\u518d\u70b9\u5f00\u542f\u3002\u770b\u4e0d\u5230\u5c5e\u6027\u65f6\u6309\u9875\u9762\u63d0\u793a\u53bb EVCC \u6388\u6743\uff0c\u65e0\u9700\u914d\u7f6e\u65cb\u94ae\u3002"
                : "\u5f53\u524d\u8f66\u578b\u53ef\u4ee5\u4f7f\u7528\u901a\u7528\u81ea\u52a8\u6267\u884c\u3002\u8f66\u8f86\u72b6\u6001\u5fc5\u987b\u4ece\u672c\u8f66 EVCC \u5b9e\u65f6\u67e5\u8be2\uff0c\u4fdd\u5b58\u540e\u518d\u70b9\u5f00\u542f\uff1b\u4e0d\u4f1a\u5957\u7528\u5176\u4ed6\u8f66\u578b\u7684\u5c5e\u6027\u6216\u6863\u4f4d\u3002"));
        // These ids must match the presetModel check above so the intro text agrees with the
        // presets that are added.
        if ("geely-galaxy-e5-2024".equals(car.id)) {
            addGalaxyE5Presets(column);
        } else if ("lynk-08".equals(car.id)) {
            addLynk08Presets(column);
        } else {
            addGenericPresets(column);
        }
        addEntryRow(column, "\u5409\u542c\u97f3\u4e50\u573a\u666f\u6a21\u677f",
                "\u5f00\u673a\u542c\u6b4c\u3001\u4e34\u65f6\u8f7b\u97f3\u4e50\u3001\u67d4\u548c\u7ed3\u675f\u3001\u64ad\u5b8c\u63d0\u9192\uff1b\u6dfb\u52a0\u540e\u9ed8\u8ba4\u6682\u505c",
                this::openMusicTemplates);
        column.addView(ViewFactory.createSectionTitle(activity, "\u72b6\u6001\u4e0e\u63d0\u9192"));
        addEntryRow(column, "\u5149\u7167\u6301\u7eed\u504f\u4f4e\u63d0\u9192",
                "\u9009\u672c\u8f66\u5149\u7167\u5c5e\u6027\u4e0e\u9608\u503c\uff0c\u8fde\u7eed\u6ee1\u8db3\u4e00\u6bb5\u65f6\u95f4\u624d\u63d0\u9192\uff1b\u4e2d\u9014\u53d8\u4eae\u5219\u91cd\u65b0\u8ba1\u65f6",
                this::openLowLightTemplate);
        addEntryRow(column, "\u5145\u7535\u72b6\u6001\u6301\u7eed\u786e\u8ba4",
                "\u9009\u672c\u8f66\u5145\u7535\u72b6\u6001\u4e0e\u76ee\u6807\u503c\uff0c\u6301\u7eed\u6ee1\u8db3\u540e\u64ad\u62a5\uff1b\u4e0d\u5957\u7528\u5176\u4ed6\u8f66\u578b\u7684\u72b6\u6001\u503c",
                this::openChargingTemplate);
        addEntryRow(column, "\u8f66\u8f86\u72b6\u6001\u53d8\u5316\u63d0\u9192",
                "\u9009\u62e9\u8981\u89c2\u5bdf\u7684\u672c\u8f66\u5c5e\u6027\uff0c\u53d8\u5316\u65f6\u63d0\u9192\uff1b\u53ef\u5728\u753b\u5e03\u589e\u52a0\u6bd4\u8f83\u503c\u4e0e\u6267\u884c\u6761\u4ef6",
                this::openStateChangeTemplate);
        addEntryRow(column, "\u6211\u7684\u81ea\u52a8\u6267\u884c",
                "\u67e5\u770b\u72b6\u6001\u3001\u5f00\u542f\u3001\u6682\u505c\u3001\u7f16\u8f91\u6216\u5220\u9664",
                this::openMyAutomations);
        addEntryRow(column, "\u66f4\u591a\u7b80\u5355\u65b9\u6848",
                "\u5b9a\u65f6\u3001\u95f4\u9694\u6216\u5176\u4ed6\u8f66\u8f86\u72b6\u6001", this::openMoreTemplates);
        addEntryRow(column, "\u65b0\u5efa\u573a\u666f",
                "\u89e6\u53d1 \u00b7 \u4ec0\u4e48\u65f6\u5019 \u2192 \u6267\u884c\u6761\u4ef6 \u00b7 \u662f\u5426\u6ee1\u8db3 \u2192 \u52a8\u4f5c \u00b7 \u505a\u4ec0\u4e48",
                this::openNewScene);
        DialogWrapper dialog = showDialog("\u5e38\u7528\u65b9\u6848", car.name + " \u00b7 \u6dfb\u52a0\u540e\u9ed8\u8ba4\u6682\u505c", column,
                null, "\u5173\u95ed", null);
        // activeDialog is overwritten even when showDialog returns null.
        activeDialog = dialog;
        if (dialog != null) {
            dialog.setOnDismissListener(this::onTemplateDialogDismissed);
        }
    }

    void dispose() {
        // Does nothing unless the page is dirty, and runs at most once because closed is set
        // first.
        if (closed || !dirty) {
            return;
        }
        closed = true;
        // Passing null drops every pending message, including the refresh loop and any delayed
        // work on mainHandler.
        mainHandler.removeCallbacksAndMessages(null);
        clearDialogs();
        Runnable callback = onClose;
        // onClose is cleared before it runs, so a dispose call made from inside the callback
        // cannot run it a second time.
        onClose = null;
        if (callback != null) {
            callback.run();
        }
    }

    ActionStore(Activity activity, KnobService knobService, FunctionCatalog store) {
        this.activity = activity;
        this.knobService = knobService;
        this.store = store;
        this.ruleStore = new RuleStore(activity);
        this.actionCache = new ActionCache(activity);
    }

    private static final class ConditionSpec {
        final String kind;
        final String value;
        final String operator;
        final String label;

        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind;
            this.value = value;
            this.operator = operator;
            this.label = label;
        }
    }

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }

    private interface RuleAction {
        void run(RuleStore.Rule rule, Runnable next);
    }

    interface ResultCallback {
        void accept(ConditionSpec condition);
    }

    interface TriggerCallback {
        void accept(RuleStore.PropertyRef property);
    }

    interface RuleConsumer {
        void apply(RuleStore.Rule rule) throws Exception;
    }

    private final class LogAdapter extends BaseAdapter {
        final List<JSONObject> entries = new ArrayList<>();
        final SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);

        @Override public JSONObject getItem(int position) {
            // Positions past the list give null. With an empty log, position 0 is the placeholder
            // row.
            return position < entries.size() ? entries.get(position) : null;
        }

        int indexOfJson(String json) {
            // An empty string never matches, because itemString reports a missing or null entry as
            // "".
            if (json.isEmpty()) {
                return -1;
            }
            for (int i = 0; i < entries.size(); i++) {
                if (json.equals(itemString(i))) {
                    return i;
                }
            }
            return -1;
        }

        String itemString(int position) {
            JSONObject entry = getItem(position);
            return entry == null ? "" : entry.toString();
        }

        @Override public long getItemId(int position) {
            // Ids are positions, so they are not stable when entries shift.
            return position;
        }

        @Override public boolean isEnabled(int position) {
            // Only the placeholder row is disabled, so it cannot be tapped.
            return getItem(position) != null;
        }

        @Override public boolean areAllItemsEnabled() {
            // This must stay false because the placeholder row is disabled.
            return false;
        }

        // At least one row, so an empty log still shows its placeholder text.
        @Override public int getCount() {
            return Math.max(1, entries.size());
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView[] views;
            if (convertView == null) {
                row = ViewFactory.createColumn(activity);
                row.setPadding(0, ViewFactory.dpToPx(activity, 10), 0, 0);
                LinearLayout inner = ViewFactory.createColumn(activity);
                inner.setBackgroundResource(R.drawable.bg_automation_info);
                int pad = ViewFactory.dpToPx(activity, 14);
                inner.setPadding(pad, pad, pad, pad);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
                row.addView(inner, new LinearLayout.LayoutParams(-1, -2));
                // Views are, in order, the status title, the time and origin, and the message
                // body.
                views = new TextView[]{
                        ViewFactory.createSecondaryText(activity, ""),
                        ViewFactory.createSecondaryText(activity, ""),
                        ViewFactory.createBodyText(activity, ""),
                };
                views[0].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                for (TextView view : views) {
                    inner.addView(view);
                }
                // The tag carries the three text views, so a recycled row skips the lookup. Any
                // convertView passed in must be a row built here.
                row.setTag(views);
            } else {
                row = (LinearLayout) convertView;
                views = (TextView[]) row.getTag();
            }
            JSONObject entry = getItem(position);
            boolean empty = entry == null;
            // The placeholder shows only the body text, so the title and time views are hidden and
            // must be shown again when the row is reused.
            views[0].setVisibility(empty ? View.GONE : View.VISIBLE);
            views[1].setVisibility(empty ? View.GONE : View.VISIBLE);
            if (empty) {
                setTextIfChanged(views[2], "all".equals(logFilter)
                        ? "还没有执行日志。运行一条规则后会实时显示在这里。"
                        : "当前筛选下没有日志。");
            } else {
                boolean ok = ActionCache.isSuccess(entry);
                setTextIfChanged(views[0], (ok ? "成功 · " : "失败 · ") + entry.optString("name"));
                views[0].setTextColor(activity.getResources().getColor(ok ? R.color.ok : R.color.danger));
                // "at" is read as epoch milliseconds, as Date(long) expects. A missing value gives
                // 0, which formats as the epoch in the device time zone.
                setTextIfChanged(views[1], fmt.format(new Date(entry.optLong("at"))) + " · " + entry.optString("origin"));
                setTextIfChanged(views[2], ActionCache.normalizeMessage(entry));
            }
            return row;
        }
    }

    private interface TextCallback {
        void accept(String text);
    }

}
