/*
 * Builds a browsing panel for car functions inside a given container. It keeps the panel in step
 * with the current car model, a local catalog, a community catalog fetched on a background thread,
 * and cached install and like counts. refresh() is the central redraw: it notices car changes,
 * picks the entries for the active tab, restyles tabs and buttons, then has rebuildTabs() draw the
 * filter chips and rebuildList() draw the paged two-column cards. Background results from
 * startCatalogLoad() and prefetchCounts() come back on the UI thread and are dropped when a newer
 * token has been issued. Tapping a card opens showFunctionDetail(), which saves the entry into the
 * FunctionCatalog store and reports through PlazaListener; host actions such as picking a car or
 * importing are only forwarded to that listener.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view references and the filter, paging and loading state for one panel. Its methods
 * touch views directly, so the background work in startCatalogLoad posts its results back with
 * runOnUiThread before using any of them.
 */
final class ListPanel {
    /**
     * Callbacks to the hosting screen. For these actions the panel only forwards the tap or the
     * chosen entry; the host decides what happens next.
     */
    interface PlazaListener {
        void openFunction(FunctionCatalog.Binding entry);
        void onFunctionSaved(FunctionCatalog.Binding entry);
        void onPickCar();
        void onImport();
        void onShareMine();
        void onOpenAppCard();
        /**
         * Receives the refresh button itself. The click handler uses this callback only on the
         * recommended tab, where the panel has no catalog fetching of its own.
         */
        void onRefreshClick(TextView source);
        /**
         * Gets the entry's builtin action string. The detail dialog offers this test only when
         * FunctionCenter.isKnownAction accepts that action.
         */
        void onTestRun(String builtinAction);
        void onMarkTest();
        void onOpenFunHub();
        /**
         * Receives the "receipt" value of a local submission record, which is an empty string when
         * the record has no such key.
         */
        void onOpenReceipt(String receiptId);
    }

    /**
     * Tab indexes match positions in tabViews. The fourth tab has no constant because tapping it
     * opens a separate hub, and selectTab clamps every index into 0..2.
     */
    private static final int TAB_RECOMMENDED = 0;
    private static final int TAB_COMMUNITY = 1;
    private static final int TAB_MINE = 2;
    /**
     * Number of cards per page. pageSize grows by this amount on each load-more tap and is reset
     * to it whenever the tab, filter, search text, sort order or car changes.
     */
    private static final int PAGE_SIZE = 12;

    final MainActivity activity;
    private final Context context;
    private final CarControl localCatalog;
    private final FunctionCatalog functionStore;
    private final PlazaListener listener;
    private final TextView summaryView;
    private final TextView statusView;
    private final TextView refreshButton;
    /**
     * One view per tab label. Only indexes 0 to 2 are ever highlighted in refresh, because
     * tabIndex is always clamped to that range.
     */
    private final TextView[] tabViews = new TextView[4];
    private final LinearLayout searchRow;
    private final EditText searchBox;
    private final LinearLayout categoryRow;
    private final LinearLayout cardList;
    /**
     * The open detail dialog and the engagement row and like button inside it. refreshEngagement
     * updates these in place, and dismissDetail clears all of them together.
     */
    private AlertDialog detailDialog;
    private LinearLayout engagementRow;
    private TextView likeButton;
    private TextView sortButton;
    /**
     * Entry shown in the open detail dialog. refreshEngagement does nothing while this is null or
     * not a community entry.
     */
    private CatalogUtil.ListEntry selectedFunction;
    private int tabIndex = TAB_RECOMMENDED;
    /**
     * Generation counter for community catalog loads. It is incremented by every load and by every
     * car change, and a background result is applied only if the token it captured still equals
     * this value.
     */
    private int loadToken;
    /**
     * Generation counter for engagement prefetches. Only the callback of the most recent
     * prefetchCounts call rebuilds the list.
     */
    private int refreshSeq;
    /**
     * An empty string means no filter. categoryFilter applies outside the community tab, and
     * authorFilter is passed to the filter only on the community tab.
     */
    private String categoryFilter = "";
    private String authorFilter = "";
    /**
     * Starts empty, so the first refresh counts as a car change whenever the current car id is not
     * empty.
     */
    private String lastCarKey = "";
    /**
     * Community catalog together with the car id it was built for. catalogFor uses it only while
     * remoteCarKey still equals the current car id.
     */
    private CarControl remoteCatalog;
    private String remoteCarKey = "";
    /**
     * Error text from the last failed community load. It is an empty string after a success or
     * when a new load starts.
     */
    private String remoteStatus = "";
    /**
     * True while a background catalog load is running. startCatalogLoad refuses to start a second
     * load while it is set.
     */
    private boolean loadingCatalog;
    /**
     * Passed to CatalogUtil.sortEntriesBy. The sort button shows 按应用量 when this is true and 按点赞量
     * when it is false.
     */
    private boolean sortByUsage = true;
    private int pageSize = PAGE_SIZE;
    /**
     * Entries for the active tab, replaced on every refresh. It feeds the chip row, the card list
     * and prefetchCounts.
     */
    private List<CatalogUtil.ListEntry> functions = new ArrayList<>();

    /**
     * Clears the container and builds the fixed layout top to bottom: header, featured cards, tab
     * row, status and action row, search box, scrolling chip row and card list. No catalog data is
     * drawn here; the list stays empty until refresh() is called.
     */
    ListPanel(MainActivity activity, LinearLayout container, CarControl localCatalog,
              FunctionCatalog functionStore, PlazaListener listener) {
        this.activity = activity;
        // Views are created from this themed context, and colorOf, dimenOf and dp all resolve
        // their values through it.
        this.context = ThemeColors.themedContext(activity);
        this.localCatalog = localCatalog;
        this.functionStore = functionStore;
        this.listener = listener;
        container.removeAllViews();

        ResponsiveActionRow header = new ResponsiveActionRow(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleColumn = newColumn();
        titleColumn.addView(makeText("广场", R.dimen.car_text_page_title, true));
        summaryView = makeText("", R.dimen.car_text_secondary, false);
        titleColumn.addView(summaryView);
        // Zero width with weight 1 lets the title column take the leftover width, while the
        // buttons added after it keep their natural size.
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(makeButton("选择车型", new Runnable() { public void run() { listener.onPickCar(); } }));
        addWithSpacing(header, makeButton("导入分享", new Runnable() { public void run() { listener.onImport(); } }), false);
        TextView share = makeButton("分享我的功能", new Runnable() {
            public void run() { listener.onShareMine(); }
        });
        // The share button gets the accent background and on-accent text, unlike the other header
        // buttons.
        share.setBackgroundResource(ThemeColors.getButtonBackground(activity));
        share.setTextColor(ThemeColors.getOnAccentColor(activity));
        addWithSpacing(header, share, false);
        container.addView(header);

        buildFeaturedRow(container);

        LinearLayout tabs = newRow();
        String[] names = new String[]{"推荐功能", "车友分享", "我的投稿", "趣味玩法"};
        for (int i = 0; i < names.length; i++) {
            // A final copy of the loop index, so each anonymous click handler keeps its own tab
            // number.
            final int index = i;
            tabViews[index] = makeButton(names[index], new Runnable() {
                public void run() {
                    int current = index;
                    // The last tab opens a separate screen instead of switching the list.
                    if (current == 3) {
                        listener.onOpenFunHub();
                    } else {
                        selectTab(current);
                    }
                }
            });
            // Zero width with weight 1 splits the row into equal tab widths. At density 2.0 the 72
            // dp height is 144 px and the 12 dp gap is 24 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(72f), 1f);
            if (index > 0) params.leftMargin = dp(12f);
            tabs.addView(tabViews[index], params);
        }
        addWithSpacing(container, tabs, true);

        LinearLayout actions = newRow();
        statusView = makeText("", R.dimen.car_text_secondary, false);
        actions.addView(statusView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        refreshButton = makeButton("刷新云端目录", new Runnable() {
            public void run() {
                // What refresh means depends on the tab: community reloads the catalog from the
                // server, mine redraws the local submission records, and recommended hands the tap
                // to the host.
                if (tabIndex == TAB_COMMUNITY) {
                    startCatalogLoad();
                } else if (tabIndex == TAB_MINE) {
                    refresh();
                } else {
                    listener.onRefreshClick(refreshButton);
                }
            }
        });
        actions.addView(refreshButton);
        sortButton = makeButton("按应用量", new Runnable() {
            // Flipping the sort order also returns to the first page before redrawing.
            public void run() { sortByUsage = !sortByUsage; pageSize = PAGE_SIZE; refresh(); }
        });
        // Hidden at first; refresh shows it only on the community tab.
        sortButton.setVisibility(View.GONE);
        addWithSpacing(actions, sortButton, false);
        addWithSpacing(container, actions, true);

        searchRow = newRow();
        searchBox = new EditText(context);
        searchBox.setSingleLine(true);
        searchBox.setHint("搜索功能名称或分类");
        searchBox.setTextColor(colorOf(R.color.text));
        searchBox.setHintTextColor(colorOf(R.color.text_hint));
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenOf(R.dimen.car_text_body));
        searchBox.setBackgroundResource(R.drawable.bg_card_inner);
        searchBox.setPadding(dp(20f), 0, dp(20f), 0);
        searchRow.addView(searchBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72f)));
        addWithSpacing(container, searchRow, true);

        categoryRow = newRow();
        // Chips sit inside a horizontal scroll view, and refresh hides or shows that scroll view
        // through categoryRow.getParent().
        HorizontalScrollView categoryScroll = new HorizontalScrollView(context);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.addView(categoryRow);
        addWithSpacing(container, categoryScroll, true);

        cardList = newColumn();
        addWithSpacing(container, cardList, true);
        // Focus goes to the container, so the search box does not start out focused.
        container.setFocusableInTouchMode(true);
        container.requestFocus();

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every text change resets paging and rebuilds only the card list; the chips stay as
            // they are.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pageSize = PAGE_SIZE;
                rebuildList();
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Redraws the whole panel from the current car and tab. It may be called repeatedly and
     * returns at once when the activity is finishing or destroyed.
     */
    void refresh() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        CarModels.CarModel profile = CarModels.getCurrent();
        boolean carChanged = !lastCarKey.equals(profile.id);
        // A different car invalidates pending loads, filters and the remote catalog.
        if (carChanged) {
            // Raising the token makes any load still running for the old car get ignored, and
            // clearing loadingCatalog lets a new load start.
            loadToken++;
            loadingCatalog = false;
            lastCarKey = profile.id;
            categoryFilter = "";
            authorFilter = "";
            pageSize = PAGE_SIZE;
            // Clearing the text also fires the search watcher, which resets paging and rebuilds
            // the list. The list is rebuilt again further down with the new entries.
            searchBox.setText("");
            // Replaces the remote catalog with the cached community catalog for the new car, if
            // one exists, so the community tab has something to show before the sync finishes.
            loadRemoteCatalog(profile);
        }
        // The community tab lists the remote catalog, or nothing when it is absent. Every other
        // tab, including mine, lists the local catalog.
        functions = tabIndex == TAB_COMMUNITY
                ? (remoteCatalog == null ? new ArrayList<CatalogUtil.ListEntry>() : CatalogUtil.listEntries(remoteCatalog))
                : CatalogUtil.listEntries(localCatalog);
        // The system version comes from the CloudCatalog cache, which is separate from the
        // CommunityCatalog cache used for remote entries.
        JSONObject cached = CloudCatalog.loadCachedCatalog(activity, profile.id);
        String systemVersion = cached == null ? "" : cached.optString("systemVersion", "");
        // Example: for a visible car with a cached version the summary reads "name · version ·
        // 按车型查看…". For a hidden car, 车型已下架 replaces both the version and the hint.
        summaryView.setText(profile.name + (profile.hidden ? " · 车型已下架"
                : (systemVersion.length() != 0 ? " · " + systemVersion : "")
                + " · 按车型查看，添加后自行配置设备和操作"));
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setBackgroundResource(i == tabIndex ? ThemeColors.getButtonBackground(activity) : R.drawable.bg_card_inner);
            tabViews[i].setTextColor(i == tabIndex ? ThemeColors.getOnAccentColor(activity) : colorOf(R.color.text_secondary));
        }
        // During a community load the button reads 正在加载 and is disabled; otherwise it reads 刷新 and
        // is enabled.
        if (tabIndex == TAB_COMMUNITY) {
            refreshButton.setText(loadingCatalog ? "正在加载" : "刷新");
            refreshButton.setEnabled(!loadingCatalog);
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(true);
            refreshButton.setText(tabIndex == TAB_MINE ? "刷新本机记录" : "刷新云端目录");
        }
        sortButton.setVisibility(tabIndex == TAB_COMMUNITY ? View.VISIBLE : View.GONE);
        sortButton.setText(sortByUsage ? "按应用量" : "按点赞量");
        // The mine tab shows submission records only, so both the search row and the chip scroll
        // view are hidden there.
        searchRow.setVisibility(tabIndex == TAB_MINE ? View.GONE : View.VISIBLE);
        ((View) categoryRow.getParent()).setVisibility(tabIndex == TAB_MINE ? View.GONE : View.VISIBLE);
        rebuildTabs();
        rebuildList();
        // Fetches like and install counts for the entries now listed; only the community tab shows
        // them.
        if (tabIndex == TAB_COMMUNITY) prefetchCounts();
        // Starts a sync when the car changed on the community tab. startCatalogLoad calls refresh
        // again, but that nested call sees no car change and loadingCatalog set, so it does not
        // loop.
        if (carChanged && tabIndex == TAB_COMMUNITY) startCatalogLoad();
    }

    int getTabIndex() { return tabIndex; }

    /**
     * Switches tabs and clears filters and paging. For example, selectTab(3) becomes TAB_MINE and
     * selectTab(-1) becomes TAB_RECOMMENDED.
     */
    void selectTab(int index) {
        tabIndex = Math.max(TAB_RECOMMENDED, Math.min(TAB_MINE, index));
        categoryFilter = "";
        authorFilter = "";
        pageSize = PAGE_SIZE;
        refresh();
        // Each switch to the community tab requests a sync. If refresh already started one,
        // loadingCatalog is set and this call returns without doing anything.
        if (tabIndex == TAB_COMMUNITY) startCatalogLoad();
    }

    void showMyPosts() { selectTab(TAB_MINE); }

    /**
     * Dismisses any open detail dialog and drops its view references, so later engagement updates
     * no longer touch it.
     */
    void dismissDetail() {
        if (detailDialog != null) detailDialog.dismiss();
        detailDialog = null;
        selectedFunction = null;
        engagementRow = null;
        likeButton = null;
    }

    /**
     * Rebuilds the chip row: author chips on the community tab, category chips on the other tabs,
     * each with the active filter highlighted.
     */
    private void rebuildTabs() {
        categoryRow.removeAllViews();
        if (tabIndex == TAB_COMMUNITY) {
            // A LinkedHashSet keeps first-seen order and merges duplicates. The empty string comes
            // first and stands for the 全部车友 chip.
            java.util.Set<String> authors = new java.util.LinkedHashSet<String>();
            authors.add("");
            for (CatalogUtil.ListEntry entry : functions) {
                if (!entry.isCommunity()) continue;
                // Nicknames are trimmed, so "x" and " x " give a single chip, and blank nicknames
                // give none.
                String author = entry.info.contributorNickname == null
                        ? "" : entry.info.contributorNickname.trim();
                if (author.length() > 0) authors.add(author);
            }
            // If the chosen author no longer appears among the entries, the filter falls back to
            // all authors.
            if (!authors.contains(authorFilter)) authorFilter = "";
            for (final String author : authors) {
                TextView chip = makeButton(author.length() == 0 ? "全部车友" : "车友 " + author,
                        new Runnable() { public void run() {
                            // Rebuilding the chips moves the highlight to the tapped chip, and the
                            // list is then redrawn from its first page.
                            authorFilter = author; pageSize = PAGE_SIZE; rebuildTabs(); rebuildList();
                        }});
                chip.setTextColor(author.equals(authorFilter)
                        ? ThemeColors.getOnAccentColor(activity) : colorOf(R.color.text_secondary));
                chip.setBackgroundResource(author.equals(authorFilter)
                        ? ThemeColors.getButtonBackground(activity) : R.drawable.bg_card_inner);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(64f));
                params.rightMargin = dp(10f);
                categoryRow.addView(chip, params);
            }
            return;
        }
        // The empty string (全部) and 应用卡片 always lead, followed by the categories of non-community
        // entries in the order they first appear.
        java.util.Set<String> categories = new java.util.LinkedHashSet<String>();
        categories.add("");
        categories.add("应用卡片");
        for (CatalogUtil.ListEntry entry : functions) {
            if (!entry.isCommunity()) categories.add(entry.info.category);
        }
        // A category that has disappeared, for example after a car change, resets the filter to
        // all.
        if (!categories.contains(categoryFilter)) categoryFilter = "";
        for (final String category : categories) {
            TextView chip = makeButton(category.length() == 0 ? "全部"
                    : "Sys".equalsIgnoreCase(category) ? "系统" : category, new Runnable() {
                public void run() { categoryFilter = category; pageSize = PAGE_SIZE; rebuildTabs(); rebuildList(); }
            });
            chip.setTextColor(category.equals(categoryFilter) ? ThemeColors.getOnAccentColor(activity) : colorOf(R.color.text_secondary));
            chip.setBackgroundResource(category.equals(categoryFilter) ? ThemeColors.getButtonBackground(activity) : R.drawable.bg_card_inner);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(64f));
            params.rightMargin = dp(10f);
            categoryRow.addView(chip, params);
        }
    }

    /**
     * Redraws the card area for the active tab. It is called on each filter, search, paging or
     * engagement change and reads functions, the filters and pageSize.
     */
    private void rebuildList() {
        cardList.removeAllViews();
        if (tabIndex == TAB_MINE) { showPublishedRecords(); return; }
        // On the recommended tab with no filter or the 应用卡片 filter, an app-card entry button leads
        // the list. With the 应用卡片 filter, only that button is shown and the method stops.
        if (tabIndex == TAB_RECOMMENDED && (categoryFilter.length() == 0
                || "应用卡片".equals(categoryFilter))) {
            if (categoryFilter.length() == 0 || "应用卡片".equals(categoryFilter))
                addWithSpacing(cardList, makeButton("应用卡片  ·  打开 App / 回桌面 / 打开或退回",
                        new Runnable() { public void run() { listener.onOpenAppCard(); } }), true);
            if (categoryFilter.length() > 0) {
                statusView.setText("明确添加后到功能中心配置 · 未绑定、未启用");
                return;
            }
        }
        // The author filter is passed only on the community tab; other tabs pass an empty string.
        List<CatalogUtil.ListEntry> filtered = CatalogUtil.filterEntriesByCode(
                functions, tabIndex == TAB_COMMUNITY, categoryFilter,
                searchBox.getText().toString(),
                tabIndex == TAB_COMMUNITY ? authorFilter : "");
        // Only community entries are ordered by the cached engagement counts, using installs or
        // likes depending on sortByUsage.
        if (tabIndex == TAB_COMMUNITY) {
            filtered = CatalogUtil.sortEntriesBy(filtered,
                    loadEngagements(), sortByUsage);
        }
        JSONObject cached = CloudCatalog.loadCachedCatalog(
                activity, CarModels.getCurrent().id);
        String source = cached == null ? "本地目录" :
                "已缓存云端目录" + (cached.optString("systemVersion").length() == 0
                ? "" : " · " + cached.optString("systemVersion"));
        // Example: on the community tab, with no load running and no error, 5 matches give
        // "已自动同步本车型全部车友分享 · 5 项 · 均可自行添加". After a failure while a cached remote catalog exists,
        // the error is followed by "，当前显示缓存".
        statusView.setText(tabIndex == TAB_COMMUNITY
                ? ((loadingCatalog ? "正在自动加载本车型车友分享"
                : remoteStatus.length() > 0 ? remoteStatus + (remoteCatalog == null
                ? "" : "，当前显示缓存") : "已自动同步本车型全部车友分享")
                + " · " + filtered.size() + " 项 · 均可自行添加")
                : source + " · " + filtered.size() + " 项 · 云端功能优先");
        // The empty message is chosen in this order: an active search or category, then community
        // loading versus nothing published, then no synced functions on the other tabs.
        if (filtered.isEmpty()) {
            cardList.addView(makeText(searchBox.length() > 0 || categoryFilter.length() > 0
                    ? "没有匹配的功能，请调整搜索或分类。"
                    : tabIndex == TAB_COMMUNITY
                    ? (loadingCatalog ? "正在从云端加载本车型已发布的车友分享…"
                    : "当前车型暂无已审核发布的车友分享。你也可以分享已经调好的车控功能。")
                    : "当前车型暂无已同步功能，请联网后刷新云端目录。",
                    R.dimen.car_text_body, false));
            return;
        }

        // Example: with 30 matches and pageSize 12, 12 cards are drawn and the button reads "还剩 18
        // 项". One tap makes it 24 and 6 remain, and a second tap shows all 30 with no button.
        int count = Math.min(pageSize, filtered.size());
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            final CatalogUtil.ListEntry entry = filtered.get(i);
            // Cards are laid out two per row.
            if (i % 2 == 0) {
                row = newRow();
                row.setGravity(Gravity.TOP);
                addWithSpacing(cardList, row, true);
            }
            LinearLayout card = newColumn();
            card.setBackgroundResource(R.drawable.bg_card);
            card.setPadding(dp(24f), dp(20f), dp(24f), dp(20f));
            card.setMinimumHeight(dp(240f));

            LinearLayout header = newRow();
            FrameLayout iconFrame = new FrameLayout(context);
            // The icon background and image are both chosen from the entry name and builtin
            // action.
            iconFrame.setBackgroundResource(IconResolver.getBgResForKeys(entry.info.name, entry.info.builtinAction));
            ImageView icon = new ImageView(context);
            IconResolver.bindIconByKeys(icon, "auto", entry.info.builtinAction, entry.info.name);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(28f), dp(28f), Gravity.CENTER));
            header.addView(iconFrame, new LinearLayout.LayoutParams(dp(56f), dp(56f)));

            LinearLayout textColumn = newColumn();
            TextView sourceLabel = makeText(entry.getSourceLabel() + " · " + entry.getSystemName(),
                    R.dimen.car_text_secondary, false);
            sourceLabel.setTextColor(ThemeColors.getAccentColor(activity));
            textColumn.addView(sourceLabel);
            addWithSpacing(textColumn, makeText(entry.info.name, R.dimen.car_text_card_title, true), true);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textParams.leftMargin = dp(16f);
            header.addView(textColumn, textParams);
            card.addView(header);
            // Community entries with a declared system version get an extra line showing the
            // version from the submission.
            String description = entry.isCommunity() && entry.info.systemVersion.length() > 0
                    ? "\n投稿标注车机版本：" + entry.info.systemVersion + " · 可自行添加" : "";
            addWithSpacing(card, makeText(entry.getStatusText() + description,
                    R.dimen.car_text_secondary, false), true);
            if (entry.isCommunity()) {
                LinearLayout cardEngagementRow = newRow();
                // Shows the cached counts, or a syncing placeholder when the entry has no loaded
                // state yet.
                fillEngagement(cardEngagementRow, loadEngagements().get(entry.getCommunityId()), entry, false);
                addWithSpacing(card, cardEngagementRow, true);
            }
            // A weighted empty view pushes the footer text to the bottom. Cards fill the row
            // height, so footers in the same row line up.
            card.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1f));
            // Whether the footer says 已添加 depends on whether the store already holds a binding for
            // this entry in the catalog it came from.
            TextView continueText = makeText(CatalogUtil.findExistingEntry(catalogFor(entry), functionStore, entry) == null
                    ? "查看详情并添加  ›" : "已添加 · 查看详情  ›", R.dimen.car_text_button, false);
            continueText.setMinHeight(dp(64f));
            continueText.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(continueText);
            // The accessibility text joins the name with the footer and, for community entries, a
            // summary of the engagement counts.
            String accessible = entry.info.name + "，" + continueText.getText();
            if (entry.isCommunity()) {
                accessible += "，" + EngagementCache.summarize(loadEngagements().get(entry.getCommunityId()));
            }
            card.setContentDescription(accessible);
            card.setFocusable(true);
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showFunctionDetail(entry); }
            });

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (i % 2 == 1) cardParams.leftMargin = dp(16f);
            row.addView(card, cardParams);
        }
        // Pad an odd last row so the single card keeps half width.
        if (count % 2 == 1) {
            LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(0, 1, 1f);
            spacer.leftMargin = dp(16f);
            row.addView(new View(context), spacer);
        }
        // Only shown while entries remain beyond the current page; each tap adds PAGE_SIZE more
        // cards.
        if (count < filtered.size()) {
            addWithSpacing(cardList, makeButton("加载更多（还剩 " + (filtered.size() - count) + " 项）",
                    new Runnable() { public void run() { pageSize += PAGE_SIZE; rebuildList(); } }), true);
        }
    }

    /**
     * Lists the submission receipts stored on this device as buttons. Tapping one passes its
     * receipt value to the host.
     */
    private void showPublishedRecords() {
        statusView.setText("本机投稿记录 · 点开查看最新审核状态和补充资料");
        try {
            JSONArray records = CommunitySubmissions.getLocalReceipts(activity);
            if (records.length() == 0) {
                cardList.addView(makeText("还没有投稿记录。点击上方“分享我的功能”，可选择已保存的车控功能或提交原始资料。",
                        R.dimen.car_text_body, false));
            }
            // Newest records first.
            for (int i = records.length() - 1; i >= 0; i--) {
                final JSONObject record = records.optJSONObject(i);
                // Array items that are not JSON objects are skipped.
                if (record == null) continue;
                // First line: title, or 资料投稿 when missing, plus the status text. Second line:
                // vehicle name and system version.
                TextView row = makeButton(record.optString("title", "资料投稿")
                                + " · " + SubmissionPanel.statusText(record.optString("status")) + "\n"
                                + record.optString("vehicleName") + " · " + record.optString("systemVersion"),
                        new Runnable() { public void run() {
                            listener.onOpenReceipt(record.optString("receipt"));
                        } });
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(dp(108f));
                addWithSpacing(cardList, row, true);
            }
        } catch (Exception ex) {
            cardList.addView(makeText("本机投稿记录暂时无法读取，请点击刷新重试。", R.dimen.car_text_body, false));
        }
    }

    /**
     * Community entries resolve against the remote catalog only when it belongs to the current
     * car; everything else uses the local catalog.
     */
    private CarControl catalogFor(CatalogUtil.ListEntry entry) {
        return entry != null && entry.isCommunity() && remoteCatalog != null
                && remoteCarKey.equals(CarModels.getCurrent().id) ? remoteCatalog : localCatalog;
    }

    /**
     * Opens the detail dialog for one entry. For a new entry the OK action adds it to the function
     * store; for an entry already added it opens the saved function.
     */
    private void showFunctionDetail(final CatalogUtil.ListEntry entry) {
        // Closes any earlier dialog first, so only one detail dialog and one set of engagement
        // references exist at a time.
        dismissDetail();
        selectedFunction = entry;
        // The car id is captured at opening time, so the OK action can tell whether the car
        // changed while the dialog was open.
        final String carId = CarModels.getCurrent().id;
        final CarControl catalog = catalogFor(entry);
        // A one-element array lets the anonymous callback replace the binding after adding it,
        // since captured locals must be effectively final.
        final FunctionCatalog.Binding[] existing = new FunctionCatalog.Binding[]{
                CatalogUtil.findExistingEntry(catalog, functionStore, entry)};
        LinearLayout view = newColumn();
        view.addView(makeText(entry.getSourceLabel() + "\n适用车型："
                + (entry.builtin ? "通用" : CarModels.getCurrent().name)
                + "\n车机版本：" + (entry.info.systemVersion.length() == 0
                ? "未限定，需结合实际车机验证" : entry.info.systemVersion)
                + "\n" + entry.getStatusText(), R.dimen.car_text_body, false));
        if (entry.isCommunity()) {
            engagementRow = newRow();
            fillEngagement(engagementRow, loadEngagements().get(entry.getCommunityId()), entry, true);
            addWithSpacing(view, engagementRow, true);
            addWithSpacing(view, makeText("心形是确认添加到功能中心的安装数。拇指可直接点赞，再点取消，进不进详情都可以。", R.dimen.car_text_secondary, false), true);
        } else {
            engagementRow = null;
            likeButton = null;
        }
        // Uses the entry's own hint when it has one, otherwise a generic note about verifying the
        // function on the car.
        addWithSpacing(view, makeText(entry.info.hint.length() == 0 ? "车机版本由投稿人填写，仅供参考；可自行添加并实车确认。添加后可编辑控制参数，并在「绑定按键与旋钮」选择设备。"
                : entry.info.hint, R.dimen.car_text_secondary, false), true);
        // Example: a mapping "a;b" is shown on two lines, and min "16", max "32" and step "0.5"
        // give "范围：16 ～ 32，步长 0.5".
        String technical = "控制方式：" + ("slider".equals(entry.info.controlMode) ? "调节条"
                : "options".equals(entry.info.controlMode) ? "档位选择" : "直接动作");
        if (entry.info.mapping.length() > 0) technical += "\n档位：" + entry.info.mapping.replace(';', '\n');
        if (entry.info.minValue.length() > 0 || entry.info.maxValue.length() > 0) {
            technical += "\n范围：" + entry.info.minValue + " ～ " + entry.info.maxValue
                    + "，步长 " + entry.info.step;
        }
        if (entry.info.writeValue.length() > 0) technical += "\n设定值：" + entry.info.writeValue;
        addWithSpacing(view, makeText(technical, R.dimen.car_text_body, false), true);
        // A new entry gets a category guessed from its name, action and catalog category. An entry
        // already added uses the display name of its saved binding.
        final ActionDialogs actionDialogs = new ActionDialogs(activity, functionStore,
                existing[0] == null ? ActionDialogs.guessCategory(entry.info.name,
                        entry.info.builtinAction, entry.info.category)
                : CategoryResolver.displayName(existing[0], new DeviceRepository(activity)));
        // The category row and binding options appear only for entries not yet added, because only
        // those go through the add path below.
        if (existing[0] == null) addWithSpacing(view, actionDialogs.row, true);
        final BindingOptionsPanel bindingOptions = existing[0] == null
                ? new BindingOptionsPanel(activity, entry.info.inputModes) : null;
        if (bindingOptions != null) addWithSpacing(view, bindingOptions.container, true);
        final TextView result = makeText(existing[0] == null
                ? "添加后请自行选择设备与操作，功能暂不加入悬浮层。"
                : "该功能已在功能中心，继续使用你保存的参数与操作。",
                R.dimen.car_text_secondary, false);
        addWithSpacing(view, result, true);
        if (entry.isCommunity()) {
            // The like button toggles the like without closing the dialog, and toggleLike
            // refreshes this button through refreshEngagement.
            likeButton = makeButton("", new Runnable() { public void run() { toggleLike(entry); } });
            updateLikeButton(likeButton, loadEngagements().get(entry.getCommunityId()));
            addWithSpacing(view, likeButton, true);
        }
        if ("LINGSHI_MARK".equals(entry.info.builtinAction)) {
            addWithSpacing(view, makeButton("立即测试标记",
                    new Runnable() { public void run() { listener.onMarkTest(); } }), true);
        }
        if (FunctionCenter.isKnownAction(entry.info.builtinAction)) {
            addWithSpacing(view, makeButton("立即测试",
                    new Runnable() { public void run() { listener.onTestRun(entry.info.builtinAction); } }), true);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(view);
        // The OK label follows the existing binding: 添加到功能中心 for a new entry, 配置设备与操作 for one
        // already added.
        detailDialog = activity.buildFormDialog(entry.info.name, "功能详情", scrollView,
                existing[0] == null ? "添加到功能中心" : "配置设备与操作", "关闭",
                new MainActivity.ActionCallback() {
                    public boolean check() {
                        // Already added: open the saved function if it still exists for this car.
                        if (existing[0] != null) {
                            if (!carId.equals(CarModels.getCurrent().id)) {
                                result.setText("车型已变化，请重新打开详情。");
                                return false;
                            }
                            FunctionCatalog.Binding current =
                                    functionStore.findBinding(existing[0].id);
                            if (current != null) {
                                listener.openFunction(current);
                                return true;
                            }
                            result.setText("功能已被删除，请重新打开详情后添加。");
                            return false;
                        }
                        // Add path. bindingOptions is never null here, because it is built
                        // whenever existing[0] was null when the dialog opened.
                        try {
                            // When updateHint returns false, nothing is saved and the dialog stays
                            // open.
                            if (!bindingOptions.updateHint()) return false;
                            // Creates the binding for this car and category, applies the chosen
                            // input modes, and saves it before telling the host.
                            existing[0] = CatalogUtil.openEntryAt(catalog, functionStore,
                                    entry, carId, actionDialogs.getCategoryName());
                            existing[0].inputModes = bindingOptions.currentSelection();
                            functionStore.saveBinding(existing[0]);
                            // Hides the category chooser, since the category is now fixed in the
                            // saved binding.
                            actionDialogs.row.setVisibility(View.GONE);
                            listener.onFunctionSaved(existing[0]);
                            // For community entries, counts the install once locally and reports
                            // it in the background; refreshEngagement runs when that report
                            // completes.
                            if (entry.isCommunity()) {
                                recordUse(entry.getCommunityId());
                                EngagementCache.addAsync(activity, entry.getCommunityId(),
                                        new Runnable() { public void run() { refreshEngagement(); } });
                            }
                            // Redraws the list, so this entry's card now reads 已添加.
                            refresh();
                            result.setText("已添加到功能中心。接下来可自行选择设备并设置操作。其他已保存功能保持原样。");
                            // After a successful add, existing[0] is set, so the next OK tap takes
                            // the first branch and opens the saved function; the button label is
                            // changed to match.
                            if (detailDialog != null) ((TextView) detailDialog.findViewById(R.id.form_ok))
                                    .setText("配置设备与操作");
                        } catch (IllegalStateException ex) {
                            result.setText(ex.getMessage());
                        }
                        // Keep the dialog open after adding.
                        return false;
                    }
                });
    }

    /**
     * Vertical children fill the parent's width with a 16 dp top margin; horizontal children wrap
     * their content with a 12 dp left margin.
     */
    private void addWithSpacing(LinearLayout parent, View child, boolean vertical) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (vertical) params.topMargin = dp(16f); else params.leftMargin = dp(12f);
        parent.addView(child, params);
    }

    /**
     * Adds the sound card at full width, then the lab card and the second service card either side
     * by side or stacked, depending on screen width.
     */
    private void buildFeaturedRow(LinearLayout container) {
        View sound = buildCard(R.drawable.bg_plaza_lab, R.drawable.bg_lab_mark,
                R.drawable.ic_music, "音效中心", "在线搜索试听 · 我的音效 · 驾驶模式与车内外播放",
                "发现声音", R.drawable.bg_lab_chip, R.color.accent,
                new View.OnClickListener() {
            public void onClick(View v) { onSoundCenterClick(v); }
        });
        addWithSpacing(container, sound, true);
        View lab = buildCard(R.drawable.bg_plaza_lab, R.drawable.bg_lab_mark,
                R.drawable.ic_layers, "实验区", "仪表显示 · 车辆提示音 · 首批车型试用", "试用",
                R.drawable.bg_lab_chip, R.color.accent, new View.OnClickListener() {
                    public void onClick(View v) { onLabClick(v); }
                });
        View mi = buildCard(R.drawable.bg_plaza_mi, 0, R.drawable.mijia_brand,
                "米家互联", "扫码连接家庭设备 · 配置按键、旋钮和自动执行",
                "手机扫码", R.drawable.bg_mi_chip, R.color.mi_brand_text,
                new View.OnClickListener() {
                    public void onClick(View v) { onScanClick(v); }
                });
        // Example: 1920 px across at density 2.0 is 960 dp, which is at least 700, so the two
        // cards share one row.
        float widthDp = context.getResources().getDisplayMetrics().widthPixels
                / context.getResources().getDisplayMetrics().density;
        // Wide screens show the two cards side by side.
        if (widthDp >= 700f) {
            LinearLayout row = newRow();
            row.addView(lab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams mijia = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            mijia.leftMargin = dp(16f);
            row.addView(mi, mijia);
            addWithSpacing(container, row, true);
        } else {
            addWithSpacing(container, lab, true);
            addWithSpacing(container, mi, true);
        }
    }

    /**
     * Builds a tappable row card with an icon, a title, a two-line description and a badge on the
     * right.
     */
    private View buildCard(int background, int iconBackground, int iconRes, String title,
                           String description, String badge, int badgeBackground, int badgeColor,
                           View.OnClickListener onClick) {
        LinearLayout card = newRow();
        card.setBackgroundResource(background);
        card.setMinimumHeight(dp(132f));
        card.setPadding(dp(22f), dp(18f), dp(22f), dp(18f));
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(onClick);

        FrameLayout iconFrame = new FrameLayout(context);
        // With an icon background of 0, the icon fills the 72 dp frame with its own colors.
        // Otherwise a 34 dp icon is tinted white over the background.
        if (iconBackground != 0) iconFrame.setBackgroundResource(iconBackground);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        if (iconBackground != 0) icon.setColorFilter(0xFFFFFFFF);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconFrame.addView(icon, new FrameLayout.LayoutParams(
                dp(iconBackground == 0 ? 72f : 34f), dp(iconBackground == 0 ? 72f : 34f),
                Gravity.CENTER));
        card.addView(iconFrame, new LinearLayout.LayoutParams(dp(72f), dp(72f)));

        LinearLayout textColumn = newColumn();
        textColumn.setPadding(dp(16f), 0, 0, 0);
        textColumn.addView(makeText(title, R.dimen.car_text_card_title, true));
        TextView body = makeText(description, R.dimen.car_text_secondary, false);
        body.setMaxLines(2);
        body.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(6f);
        textColumn.addView(body, bodyParams);
        card.addView(textColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView arrow = makeText(badge, R.dimen.car_text_stat_label, true);
        // The accent color resource is replaced by the theme's accent color; any other color
        // resource is used as it is.
        arrow.setTextColor(badgeColor == R.color.accent ? ThemeColors.getAccentColor(context) : colorOf(badgeColor));
        arrow.setBackgroundResource(badgeBackground);
        arrow.setPadding(dp(14f), dp(6f), dp(14f), dp(6f));
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowParams.leftMargin = dp(16f);
        card.addView(arrow, arrowParams);
        return card;
    }

    /**
     * The featured cards hand their taps straight to the activity: the sound card, the lab screen,
     * and a picker called with null.
     */
    private void onSoundCenterClick(View source) { activity.showThemeSelector(); }
    private void onLabClick(View source) { activity.startActivity(new Intent(activity, ExperimentActivity.class)); }
    private void onScanClick(View source) { activity.showPicker(null); }

    /**
     * Fetches the community catalog for the current car on a new thread. It shows the loading
     * state first and applies the result only if no newer load or car change has happened.
     */
    private void startCatalogLoad() {
        if (loadingCatalog || activity.isFinishing() || activity.isDestroyed()) return;
        final CarModels.CarModel profile = CarModels.getCurrent();
        final String carKey = profile.id;
        // Captured with the load so the UI-thread callbacks can recognize a superseded load.
        final int token = ++loadToken;
        loadingCatalog = true;
        remoteStatus = "";
        // Redraws at once so the button and status show loading. The nested refresh sees
        // loadingCatalog set, so it cannot start another load.
        refresh();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject catalog = CommunityCatalog.syncCatalog(
                            activity.getApplicationContext(), carKey);
                    // The CarControl is built on the background thread as well, so the UI callback
                    // only swaps references.
                    final CarControl loaded = new CarControl(catalog, profile);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Ignore results of a superseded load or a closed activity.
                            if (activity.isFinishing() || activity.isDestroyed()
                                    || token != loadToken) return;
                            loadingCatalog = false;
                            remoteStatus = "";
                            // If the car changed while loading, the result is dropped, but the
                            // loading flag is still cleared.
                            if (carKey.equals(CarModels.getCurrent().id)) {
                                remoteCarKey = carKey;
                                remoteCatalog = loaded;
                            }
                            refresh();
                        }
                    });
                } catch (final Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (activity.isFinishing() || activity.isDestroyed()
                                    || token != loadToken) return;
                            loadingCatalog = false;
                            // Blank or null exception messages become 请稍后重试. remoteCatalog is left
                            // as it was, so any cached entries stay visible.
                            String message = ex.getMessage() == null ? "" : ex.getMessage().trim();
                            remoteStatus = "车友分享加载失败："
                                    + (message.length() == 0 ? "请稍后重试" : message);
                            refresh();
                        }
                    });
                }
            }
        }, "jiplus-community-catalog").start();
    }

    /**
     * Builds an icon-and-label row used for the engagement counts. A non-null onClick makes it
     * tappable, and active switches it to accent colors.
     */
    private LinearLayout buildActionRow(int icon, String text, final String description,
                                        boolean active, boolean compact,
                                        final Runnable onClick) {
        LinearLayout row = newRow();
        row.setBackgroundResource(active ? ThemeColors.getButtonBackground(activity)
                : R.drawable.bg_card_inner);
        float horizontal = compact ? 18f : 16f;
        row.setPadding(dp(horizontal), dp(8f), dp(horizontal), dp(8f));
        // Minimum height is 72 dp for tappable rows, 64 dp for compact ones and 56 dp otherwise.
        row.setMinimumHeight(dp(onClick != null ? 72f : compact ? 64f : 56f));
        row.setContentDescription(description);
        int color = active ? ThemeColors.getOnAccentColor(activity) : colorOf(R.color.text_secondary);
        ImageView image = new ImageView(context);
        // Non-compact, non-tappable rows use a 24 dp icon and secondary-size text; all others use
        // a 28 dp icon and body-size text.
        image.setImageDrawable(tintedIcon(icon, color, !compact && onClick == null ? 24 : 28));
        row.addView(image, new LinearLayout.LayoutParams(
                dp(!compact && onClick == null ? 24f : 28f),
                dp(!compact && onClick == null ? 24f : 28f)));
        TextView label = makeText(text, !compact && onClick == null
                ? R.dimen.car_text_secondary : R.dimen.car_text_body, true);
        label.setTextColor(color);
        label.setPadding(dp(8f), 0, 0, 0);
        row.addView(label);
        if (onClick != null) {
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { onClick.run(); }
            });
        }
        return row;
    }

    /**
     * Requests engagement counts for up to 64 distinct community ids in the current list. For
     * example, 80 distinct ids send only the first 64.
     */
    private void prefetchCounts() {
        List<String> ids = new ArrayList<String>();
        for (CatalogUtil.ListEntry entry : functions) {
            String id = entry.getCommunityId();
            if (id.length() > 0 && !ids.contains(id) && ids.size() < 64) ids.add(id);
        }
        // Only the newest prefetch callback rebuilds the list, so overlapping refreshes do not
        // redraw from stale callbacks.
        final int token = ++refreshSeq;
        EngagementCache.syncAsync(activity, ids, new Runnable() {
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || token != refreshSeq) return;
                rebuildList();
                refreshEngagement();
            }
        });
    }

    /**
     * Records an install from this device in the local cache, then updates the open dialog.
     */
    private void recordUse(String shortId) {
        Map<String, EngagementCache.EngagementState> cache = loadEngagements();
        EngagementCache.EngagementState state = cache.get(shortId);
        if (state == null) {
            state = new EngagementCache.EngagementState(0, 0, false, false, true);
        }
        // Count each installation from this device only once.
        if (!state.addedByMe) {
            state.addedByMe = true;
            state.addedCount++;
            state.loaded = true;
            EngagementCache.saveEntry(activity.getSharedPreferences(
                    "startx_function_engagement", 0), shortId, state);
        }
        refreshEngagement();
    }

    /**
     * Fills a row with the installs count and a like toggle, or a syncing placeholder while the
     * state is missing or not yet loaded. The detail flag selects the compact style.
     */
    private void fillEngagement(LinearLayout row, EngagementCache.EngagementState state,
                                final CatalogUtil.ListEntry entry, boolean detail) {
        row.removeAllViews();
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (state == null || !state.loaded) {
            row.addView(makeText("正在同步车友引用", R.dimen.car_text_secondary, false));
            return;
        }
        row.addView(buildActionRow(R.drawable.ic_community_add,
                "已添加 " + state.addedCount, "已添加 " + state.addedCount,
                false, detail, null));
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        likeParams.leftMargin = dp(12f);
        // The label shows only the count, while the accessibility description also says whether a
        // tap will like or unlike.
        row.addView(buildActionRow(R.drawable.ic_community_like,
                "点赞 " + state.usefulCount,
                state.liked ? "已点赞 " + state.usefulCount + "，再点取消"
                        : "点赞 " + state.usefulCount + "，点按点赞",
                state.liked, detail, new Runnable() {
                    public void run() { toggleLike(entry); }
                }), likeParams);
    }

    /**
     * Updates the detail dialog's like button to the liked or unliked style; it does nothing when
     * no button exists.
     */
    private void updateLikeButton(TextView button, EngagementCache.EngagementState state) {
        if (button == null) return;
        boolean liked = state != null && state.liked;
        button.setText(liked ? "取消点赞" : "点赞");
        button.setBackgroundResource(liked ? ThemeColors.getButtonBackground(activity) : R.drawable.bg_card_inner);
        button.setTextColor(liked ? ThemeColors.getOnAccentColor(activity) : colorOf(R.color.text));
        button.setCompoundDrawables(tintedIcon(R.drawable.ic_community_like,
                liked ? ThemeColors.getOnAccentColor(activity) : colorOf(R.color.text), 28), null, null, null);
        button.setCompoundDrawablePadding(dp(12f));
        button.setGravity(Gravity.CENTER);
    }

    /**
     * Flips the like locally, saves it, redraws at once, then sends it in the background and
     * redraws again when that finishes. Entries without a community id are ignored.
     */
    private void toggleLike(final CatalogUtil.ListEntry entry) {
        String id = entry.getCommunityId();
        if (id.length() == 0) return;
        Map<String, EngagementCache.EngagementState> cache = loadEngagements();
        EngagementCache.EngagementState state = cache.get(id);
        if (state == null) {
            state = new EngagementCache.EngagementState(0, 0, false, false, true);
        }
        // Update locally first, then sync the like with the server.
        state.liked = !state.liked;
        // Example: count 3 and not liked becomes liked with count 4, and a second tap gives 3
        // again. The floor of 0 stops a cached count of 0 from going negative.
        state.usefulCount = Math.max(0, state.usefulCount + (state.liked ? 1 : -1));
        state.loaded = true;
        EngagementCache.saveEntry(activity.getSharedPreferences(
                "startx_function_engagement", 0), id, state);
        refreshEngagement();
        rebuildList();
        EngagementCache.likeAsync(activity, id, state.liked, new Runnable() {
            public void run() { refreshEngagement(); rebuildList(); }
        });
    }

    /**
     * Re-reads the cached state for the entry in the open dialog and redraws its engagement row
     * and like button.
     */
    private void refreshEngagement() {
        if (selectedFunction == null || !selectedFunction.isCommunity()) return;
        EngagementCache.EngagementState state = loadEngagements()
                .get(selectedFunction.getCommunityId());
        if (engagementRow != null) fillEngagement(engagementRow, state, selectedFunction, true);
        updateLikeButton(likeButton, state);
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not spread to other uses of the
     * same resource. Explicit bounds are needed because setCompoundDrawables uses the bounds as
     * set.
     */
    private Drawable tintedIcon(int resource, int color, int sizeDp) {
        Drawable drawable = context.getResources().getDrawable(resource).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        int size = dp(sizeDp);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * Reads the engagement cache fresh on every call from the same preferences file that saveEntry
     * writes to; mode 0 is MODE_PRIVATE.
     */
    private Map<String, EngagementCache.EngagementState> loadEngagements() {
        return EngagementCache.loadCache(activity.getSharedPreferences("startx_function_engagement", Context.MODE_PRIVATE));
    }

    /**
     * Resets the remote state for the given car and seeds it from the cached community catalog
     * when one exists. The status is cleared so old errors do not carry over.
     */
    private void loadRemoteCatalog(CarModels.CarModel profile) {
        remoteCatalog = null;
        remoteCarKey = profile.id;
        remoteStatus = "";
        JSONObject cached = CommunityCatalog.loadCachedCatalog(activity, profile.id);
        if (cached != null) remoteCatalog = new CarControl(cached, profile);
    }

    private LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout newRow() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Bold text uses the primary text color and regular text the secondary color; sizes come from
     * dimension resources in pixels.
     */
    private TextView makeText(String text, int dimen, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(colorOf(bold ? R.color.text : R.color.text_secondary));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenOf(dimen));
        if (bold) textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    /**
     * Buttons are plain TextViews with a 72 dp minimum height, a card background and a click
     * listener that runs the given Runnable.
     */
    private TextView makeButton(String label, final Runnable onClick) {
        TextView button = makeText(label, R.dimen.car_text_button, false);
        button.setTextColor(colorOf(R.color.text));
        button.setPadding(dp(22f), dp(8f), dp(22f), dp(8f));
        button.setMinHeight(dp(72f));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.bg_card_inner);
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onClick.run(); }
        });
        return button;
    }

    private int colorOf(int resource) { return context.getResources().getColor(resource); }
    private float dimenOf(int resource) { return context.getResources().getDimension(resource); }
    /**
     * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 is 44 px.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
