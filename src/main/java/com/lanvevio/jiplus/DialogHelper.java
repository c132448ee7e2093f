/*
 * Builds and runs a full-page dialog where the user chooses which catalog functions appear in one
 * device profile's menu, then stores that choice through DeviceRepository. open checks the
 * activity and its arguments, picks one of three layouts from the MainActivity state, and hands
 * off to an Editor. The Editor loads the car-filtered bindings and the stored selection, groups
 * them by category and builds the views. Every user action changes the selected set or a
 * navigation field (selectedCategory, categoryChosen, searchQuery, showSelectedOnly) and then
 * calls refreshAll or refreshItems, which rebuild the affected views from scratch instead of
 * patching them. Nothing is persisted until saveSelection succeeds, and onDismiss runs only after
 * such a save.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only a static entry point: the private constructor blocks instances, and all per-dialog state
 * lives in the Editor that open creates.
 */
final class DialogHelper {
    /**
     * Layout modes chosen in open. MENU shows a searchable list grouped under category headings.
     * PICK starts on a grid of category cards and drills into one category. FULL opens straight
     * onto one category of cards, with a chip bar and a four-action footer.
     */
    private static final int MODE_MENU = 1;
    private static final int MODE_PICK = 2;
    private static final int MODE_FULL = 3;

    private DialogHelper() {
    }

    static void open(Activity activity,
                     DeviceRepository repo,
                     FunctionCatalog catalog,
                     String profileId,
                     FunctionMenuAdapter listener,
                     Runnable onDismiss) {
        // Returns without showing anything if the activity is not a MainActivity or is already
        // finishing, so callers get no signal that the dialog was skipped.
        if (!(activity instanceof MainActivity) || activity.isFinishing()) {
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        // The feature flag and every argument except listener and onDismiss are required; listener
        // and onDismiss are null-checked where they are used.
        if (!mainActivity.hasFeature() || repo == null || catalog == null || profileId == null) {
            return;
        }
        // hasDevice takes precedence, so a device yields FULL even when isFeatureEnabled is also
        // true. Otherwise the enabled flag yields PICK, and the fallback is MENU.
        int mode = mainActivity.hasDevice() ? MODE_FULL
                : mainActivity.isFeatureEnabled() ? MODE_PICK : MODE_MENU;
        // The Editor is not stored here; buildLayout shows the dialog, and from then on the view
        // listeners it installs keep the Editor reachable.
        new Editor(mainActivity, repo, catalog, profileId, listener, onDismiss, mode).buildLayout();
    }

    /**
     * One dialog session. It holds the data snapshot taken at construction, the mutable selection
     * and navigation state, and the view references that the refresh methods rewrite. All mutation
     * happens in click and text handlers, and each ends by re-rendering.
     */
    private static final class Editor {
        final MainActivity activity;
        final DeviceRepository store;
        final FunctionCatalog catalog;
        final String profileId;
        final FunctionMenuAdapter listener;
        final Runnable onDismiss;
        final int mode;

        /**
         * These are final and computed once in the constructor, so every view built later in the
         * session uses the palette chosen at that moment.
         */
        final boolean darkTheme;
        final int accentColor;
        final int onAccentColor;
        final int cardColor;
        final int textColor;
        final int mutedTextColor;
        final int strokeColor;

        /**
         * Catalog bindings that pass FunctionFilter.matchesCurrentCar, in catalog order. This list
         * defines what can be selected, recommended, imported and saved; saveSelection iterates
         * it, so an id outside it is never passed to the store.
         */
        final List<FunctionCatalog.Binding> allItems = new ArrayList<>();
        /**
         * Ids currently ticked. Insertion order is kept, but saveSelection re-sorts by allItems
         * order, so the order in which the user ticks does not reach storage.
         */
        final LinkedHashSet<String> selected = new LinkedHashSet<>();
        /**
         * Snapshot of the last persisted selection: filled in the constructor from stored state
         * and replaced after each successful save. restoreSelection copies it back into selected.
         */
        final LinkedHashSet<String> savedSelection = new LinkedHashSet<>();
        /**
         * Category name to its bindings, built from allItems. A lookup for an unknown name returns
         * null, and every caller treats null as an empty category.
         */
        final LinkedHashMap<String, List<FunctionCatalog.Binding>> itemsByCategory;
        /**
         * Category order used by the left pane, the chip bar, the PICK grid and
         * mostSelectedCategory; CategoryResolver computes it with the current car id.
         */
        final List<String> categories;
        /**
         * null means "all items". It drives the header title and icon, the select-all scope, item
         * filtering in flat and grouped views, and which left-pane row is highlighted.
         */
        String selectedCategory;
        /**
         * Trimmed text of the search box; read only by filterItems.
         */
        String searchQuery = "";
        /**
         * Set by the two tabs; when true, filterItems drops unselected items from the flat and
         * grouped lists.
         */
        boolean showSelectedOnly;

        AlertDialog dialog;
        ScrollView scrollView;
        LinearLayout categoryContainer;
        LinearLayout categoryList;
        LinearLayout headerLayout;
        LinearLayout searchPanel;
        HorizontalScrollView chipScroll;
        TextView titleView;
        TextView subtitleView;
        TextView countText;
        TextView selectAllText;
        ImageView iconView;
        FrameLayout checkBox;
        View checkMark;
        /**
         * Becomes true after the first successful save in this session and never resets, even if
         * the user changes the selection again; the dismiss listener uses it to decide whether to
         * run onDismiss.
         */
        boolean saved;
        /**
         * Only changes in PICK mode: false shows the category grid, true shows one category's
         * cards. Opening a category card sets it; the back button and the left-pane "all" row
         * clear it.
         */
        boolean categoryChosen;

        Editor(MainActivity activity,
               DeviceRepository store,
               FunctionCatalog catalog,
               String profileId,
               FunctionMenuAdapter listener,
               Runnable onDismiss,
               int mode) {
            this.activity = activity;
            this.store = store;
            this.catalog = catalog;
            this.profileId = profileId;
            this.listener = listener;
            this.onDismiss = onDismiss;
            this.mode = mode;

            // uiMode packs several fields; masking with UI_MODE_NIGHT_MASK keeps only the night
            // bits, so only an explicit night-yes selects the dark palette and an undefined night
            // mode counts as light.
            int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            darkTheme = uiMode == Configuration.UI_MODE_NIGHT_YES;
            accentColor = ThemeColors.getAccentColor(activity);
            onAccentColor = ThemeColors.getOnAccentColor(activity);
            cardColor = darkTheme ? 0xE6182028 : 0xF7FFFFFF;
            textColor = darkTheme ? 0xFFF2F4F6 : 0xFF1B222C;
            mutedTextColor = darkTheme ? 0xFF9AA3AD : 0xFF5E6972;
            strokeColor = darkTheme ? 0x332A3440 : 0x14000000;

            // The full catalog list is fetched once and reused for the stored-selection query
            // below, so both loops see the same bindings.
            List<FunctionCatalog.Binding> catalogItems = catalog.allBindings();
            for (FunctionCatalog.Binding entry : catalogItems) {
                if (entry != null && FunctionFilter.matchesCurrentCar(entry)) {
                    allItems.add(entry);
                }
            }
            // Stored entries pass the same car filter as allItems, so a stored id whose function
            // does not apply to the current car never enters selected.
            for (FunctionCatalog.Binding entry : store.getEnabledFunctions(profileId, catalogItems)) {
                if (entry != null && FunctionFilter.matchesCurrentCar(entry)) {
                    selected.add(entry.id);
                }
            }
            // Taken after filtering, so restoreSelection returns to what was both stored and
            // applicable to this car.
            savedSelection.addAll(selected);
            itemsByCategory = CategoryResolver.groupByName(allItems, store);
            categories = CategoryResolver.orderGroups(itemsByCategory, store, CarModels.getCurrent().id);
            // FULL never opens on an all-items view; it starts on the category with the most
            // selected items. The isEmpty guard is needed because mostSelectedCategory reads
            // categories.get(0).
            if (mode == MODE_FULL && !categories.isEmpty()) {
                selectedCategory = mostSelectedCategory();
            }
        }

        /**
         * Builds a two-pane content view (category list on the left; header, search panel and item
         * list on the right), shows it through PageModeViews.showFullPageDialog, then patches the
         * dialog's own views by id. Order matters: every view field that refreshAll touches is
         * created before it runs, and insertSearchPanel, setupActions and insertChipBar all need a
         * non-null dialog.
         */
        void buildLayout() {
            String title = store.getDisplayName(profileId);
            boolean isMenu = mode == MODE_MENU;

            LinearLayout customContent = new LinearLayout(activity);
            customContent.setOrientation(LinearLayout.HORIZONTAL);
            customContent.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Left pane width is usable width divided by 7 in PICK and by 6 otherwise, clamped to
            // 220–340 dp. Example at density 1.5: 1920 px in PICK gives 274 px, which is raised to
            // the 330 px minimum. Math.max keeps the width at least 1.
            int screenWidth = Math.max(1, ScreenUtils.getUsableWidth(activity));
            int leftPaneWidth = clamp(screenWidth / (mode == MODE_PICK ? 7 : 6), dp(220), dp(340));
            scrollView = new ScrollView(activity);
            scrollView.setFillViewport(true);
            scrollView.setVerticalScrollBarEnabled(false);
            categoryContainer = new LinearLayout(activity);
            categoryContainer.setOrientation(LinearLayout.VERTICAL);
            categoryContainer.setPadding(0, dp(4), dp(12), dp(8));
            scrollView.addView(categoryContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            customContent.addView(scrollView,
                    new LinearLayout.LayoutParams(leftPaneWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout rightCol = new LinearLayout(activity);
            rightCol.setOrientation(LinearLayout.VERTICAL);

            headerLayout = new LinearLayout(activity);
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);
            headerLayout.setPadding(dp(8), dp(4), dp(4), dp(8));

            LinearLayout titleBox = new LinearLayout(activity);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            iconView = new ImageView(activity);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(36), dp(36));
            iconLp.rightMargin = dp(12);
            headerLayout.addView(iconView, iconLp);
            // Title and subtitle start empty except in FULL, where the constructor has already
            // picked selectedCategory. refreshAll overwrites both whenever a single-category view
            // is showing.
            titleView = buildLabel(mode == MODE_FULL ? displayName(selectedCategory) : "", 26, textColor, true);
            subtitleView = buildLabel(mode == MODE_FULL ? "选择需要在旋钮菜单中显示的相关功能" : "", 15, mutedTextColor, false);
            titleBox.addView(titleView);
            titleBox.addView(subtitleView);
            headerLayout.addView(titleBox,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // A switch-like control: checkBox is the track and checkMark the knob. updateSelectAll
            // recolors the track and slides the knob by flipping its gravity between start and
            // end.
            LinearLayout selectAllRow = new LinearLayout(activity);
            selectAllRow.setOrientation(LinearLayout.HORIZONTAL);
            selectAllRow.setGravity(Gravity.CENTER_VERTICAL);
            selectAllText = buildLabel("全选当前分类", 16, textColor, true);
            selectAllRow.addView(selectAllText);
            checkBox = new FrameLayout(activity);
            checkMark = new View(activity);
            FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.START | Gravity.CENTER_VERTICAL);
            checkLp.leftMargin = dp(4);
            checkBox.addView(checkMark, checkLp);
            LinearLayout.LayoutParams checkContainerLp = new LinearLayout.LayoutParams(dp(52), dp(30));
            checkContainerLp.leftMargin = dp(12);
            selectAllRow.addView(checkBox, checkContainerLp);
            // A tap anywhere on the row toggles every item of the current category, or of all
            // items when none is chosen. The search query and the selected-only tab do not narrow
            // what gets toggled.
            selectAllRow.setOnClickListener(v -> toggleVisibleSelection());
            headerLayout.addView(selectAllRow);
            rightCol.addView(headerLayout);

            // Created in every mode, but refreshAll makes it visible only in MENU. Its child order
            // (search field, then tab row) is what findCountView relies on.
            searchPanel = new LinearLayout(activity);
            searchPanel.setOrientation(LinearLayout.VERTICAL);
            searchPanel.setPadding(dp(8), 0, dp(4), dp(8));
            EditText searchInput = new EditText(activity);
            searchInput.setHint("搜索功能");
            searchInput.setHintTextColor(mutedTextColor);
            searchInput.setTextColor(textColor);
            searchInput.setTextSize(18);
            searchInput.setSingleLine(true);
            searchInput.setBackground(roundedBackground(cardColor, dp(18)));
            searchInput.setPadding(dp(18), dp(14), dp(18), dp(14));
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                // Each edit rebuilds only the item list. The left pane and the counters do not
                // depend on the query, so there is no need for a full refreshAll here.
                @Override public void afterTextChanged(Editable s) {
                    searchQuery = s == null ? "" : s.toString().trim();
                    refreshItems();
                }
            });
            searchPanel.addView(searchInput,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout tabBox = new LinearLayout(activity);
            tabBox.setOrientation(LinearLayout.HORIZONTAL);
            tabBox.setPadding(0, dp(10), 0, 0);
            // styleTab styles only the tab passed to it, so each click handler restyles both tabs
            // explicitly to keep exactly one highlighted.
            TextView allTab = buildTab("全部功能", true);
            TextView selectedTab = buildTab("已选功能", false);
            allTab.setOnClickListener(v -> {
                showSelectedOnly = false;
                styleTab(allTab, true);
                styleTab(selectedTab, false);
                refreshItems();
            });
            selectedTab.setOnClickListener(v -> {
                showSelectedOnly = true;
                styleTab(allTab, false);
                styleTab(selectedTab, true);
                refreshItems();
            });
            tabBox.addView(allTab);
            tabBox.addView(selectedTab);

            // This counter sits at the end of the tab row. setupActions reassigns the countText
            // field for the MENU and PICK footers; after that, this view is reached only through
            // findCountView. In FULL it remains countText but is never written.
            countText = buildLabel("", 16, mutedTextColor, true);
            countText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            tabBox.addView(countText,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            searchPanel.addView(tabBox);
            rightCol.addView(searchPanel);

            // The item list scrolls inside its own weighted ScrollView, so the header and search
            // panel above it stay in place.
            ScrollView rightScroll = new ScrollView(activity);
            rightScroll.setFillViewport(true);
            rightScroll.setVerticalScrollBarEnabled(false);
            categoryList = new LinearLayout(activity);
            categoryList.setOrientation(LinearLayout.VERTICAL);
            categoryList.setPadding(dp(8), dp(4), dp(4), dp(12));
            rightScroll.addView(categoryList,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            rightCol.addView(rightScroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            customContent.addView(rightCol,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            // FULL gets the finish/back label pair, while MENU and PICK get save/cancel. The view
            // with id full_page_cancel is hidden later in setupActions, and the header back button
            // takes over leaving the page.
            String dialogTitle = title + (isMenu ? " · 操作方式" : " · 菜单选择");
            String dialogSubtitle = isMenu ? "每台设备独立设置" : "选择需要在旋钮菜单中显示的功能";
            String positiveTxt = !isMenu && mode != MODE_PICK ? "完成配置" : "保存";
            String negativeTxt = !isMenu && mode != MODE_PICK ? "返回" : "取消";
            // confirmSave is the positive action and reports its success to PageModeViews as a
            // boolean.
            dialog = PageModeViews.showFullPageDialog(activity, dialogTitle, dialogSubtitle, customContent,
                    positiveTxt, negativeTxt, this::confirmSave);
            // A null dialog means nothing was shown. Returning here also skips every later step
            // that dereferences dialog.
            if (dialog == null) {
                return;
            }
            // Runs on any kind of dismissal, but only after at least one successful save.
            // Cancelling after an earlier save in the same session therefore still notifies the
            // caller.
            dialog.setOnDismissListener(d -> {
                if (saved && onDismiss != null) {
                    onDismiss.run();
                }
            });
            // The boolean passed here is true only in FULL.
            PageModeViews.styleFullPageDialog(activity, dialog, mode == MODE_FULL);
            // Must come after showFullPageDialog, because it looks up full_page_root inside the
            // shown dialog.
            insertSearchPanel();
            TextView backBtn = dialog.findViewById(R.id.full_page_back);
            if (backBtn != null) {
                // In PICK with a category open, back returns to the category grid by clearing the
                // navigation state. In every other case it closes the dialog.
                backBtn.setOnClickListener(v -> {
                    if (mode == MODE_PICK && categoryChosen) {
                        categoryChosen = false;
                        selectedCategory = null;
                        refreshAll();
                    } else {
                        dialog.dismiss();
                    }
                });
            }
            // Runs before the first refreshAll because in MENU and PICK it replaces countText with
            // the footer label that updateSummary then writes to.
            setupActions();
            // Only FULL gets the chip strip. Elsewhere chipScroll stays null, and refreshAll skips
            // refreshChips.
            if (mode == MODE_FULL) {
                insertChipBar();
            }
            // First full render. Every view it touches has been created above.
            refreshAll();

            // The outer scroll view belongs to the dialog layout. It fills the viewport and is
            // padded so the two panes do not touch the dialog edges.
            ScrollView outerScroll = dialog.findViewById(R.id.full_page_scroll);
            if (outerScroll != null) {
                outerScroll.setFillViewport(true);
                outerScroll.setPadding(dp(20), dp(8), dp(20), dp(8));
                // Posted so it runs after the first layout pass, when the scroll view has a real
                // height. Pinning the content to that height gives the inner panes a bounded
                // height, so their own ScrollViews do the scrolling.
                outerScroll.post(() -> fitHeightToView(outerScroll, customContent));
            }
        }

        /**
         * Expects the first child of full_page_root to be a FrameLayout header. It makes that
         * header transparent, fixes its height at 188 dp and docks buildHeaderInfo at its end
         * edge. If the tree does not have that shape, the method does nothing.
         */
        private void insertSearchPanel() {
            View root = dialog.findViewById(R.id.full_page_root);
            if (!(root instanceof ViewGroup) || ((ViewGroup) root).getChildCount() == 0) {
                return;
            }
            View headerContainer = ((ViewGroup) root).getChildAt(0);
            if (!(headerContainer instanceof FrameLayout)) {
                return;
            }
            // Cleared so the docked info block and the dialog's own title share one background
            // instead of sitting on a separate header band.
            headerContainer.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup.LayoutParams headerHeight = headerContainer.getLayoutParams();
            // The fixed height leaves room for the 168 dp knob artwork that buildHeaderInfo adds.
            headerHeight.height = dp(188);
            headerContainer.setLayoutParams(headerHeight);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL);
            ((FrameLayout) headerContainer).addView(buildHeaderInfo(), lp);
        }

        /**
         * Right-aligned text column (display name, connection line, level line) beside the knob
         * artwork, laid out horizontally so the text sits just left of the knob.
         */
        private View buildHeaderInfo() {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.HORIZONTAL);
            column.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.END);
            // One line, ellipsized at the end and capped at 360 dp, so a long profile name cannot
            // push the knob out of the header.
            TextView name = buildLabel(store.getDisplayName(profileId), 26, textColor, true);
            name.setGravity(Gravity.END);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setMaxWidth(dp(360));
            text.addView(name);
            // When isSupported returns true, the connection line gets a dot prefix and a fixed
            // green color; otherwise it uses the muted text color with no prefix.
            boolean ready = activity.isSupported(profileId);
            String brand = (ready ? "●  " : "") + activity.resolveName(profileId);
            TextView connection = buildLabel(brand, 16, ready ? 0xFF22C55E : mutedTextColor, true);
            connection.setGravity(Gravity.END);
            connection.setPadding(0, dp(6), 0, 0);
            text.addView(connection);
            // The value from indexOfDevice is shown followed by a percent sign. Any negative value
            // shows the placeholder text instead of a number.
            int battery = activity.indexOfDevice(profileId);
            TextView batteryView = buildLabel(battery < 0 ? "电量  --" : "电量  " + battery + "%", 18, accentColor, true);
            batteryView.setGravity(Gravity.END);
            batteryView.setPadding(0, dp(2), 0, 0);
            text.addView(batteryView);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLp.rightMargin = dp(22);
            column.addView(text, textLp);
            // The 210 × 168 dp slot is wider than the 168 dp halo, so the 176 dp-wide knob image,
            // centered in the same frame, can extend past the halo sideways.
            column.addView(buildKnob(), new LinearLayout.LayoutParams(dp(210), dp(168)));
            return column;
        }

        /**
         * A circular halo drawn as an OVAL GradientDrawable with the knob image layered over it;
         * both are centered in the same FrameLayout.
         */
        private View buildKnob() {
            FrameLayout knob = new FrameLayout(activity);
            GradientDrawable halo = new GradientDrawable();
            halo.setShape(GradientDrawable.OVAL);
            halo.setColor(0x333B82F6);
            View haloView = new View(activity);
            haloView.setBackground(halo);
            knob.addView(haloView, new FrameLayout.LayoutParams(dp(168), dp(168), Gravity.CENTER));
            ImageView knobImage = new ImageView(activity);
            knobImage.setImageResource(R.drawable.img_stage_knob);
            knobImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            knob.addView(knobImage, new FrameLayout.LayoutParams(dp(176), dp(156), Gravity.CENTER));
            return knob;
        }

        /**
         * Adds the chip strip to full_page_root just above full_page_actions. It inserts at the
         * actions' current index, which pushes the actions down one slot. root must be a
         * LinearLayout for the index insert to be possible.
         */
        private void insertChipBar() {
            View root = dialog.findViewById(R.id.full_page_root);
            View actions = dialog.findViewById(R.id.full_page_actions);
            if (!(root instanceof LinearLayout) || actions == null) {
                return;
            }
            chipScroll = new HorizontalScrollView(activity);
            chipScroll.setHorizontalScrollBarEnabled(false);
            chipScroll.setPadding(dp(28), dp(4), dp(28), dp(4));
            ((LinearLayout) root).addView(chipScroll, ((LinearLayout) root).indexOfChild(actions));
            // chipScroll has just been assigned, so this first fill passes refreshChips' null
            // guard.
            refreshChips();
        }

        /**
         * FULL replaces the footer with four icon actions from PageModeViews.layoutDialogActions
         * and returns early, leaving countText pointed at the tab-row counter. MENU and PICK
         * instead prepend a weighted left block holding a new countText, and PICK also inserts a
         * preview button just before save.
         */
        private void setupActions() {
            LinearLayout actions = dialog.findViewById(R.id.full_page_actions);
            TextView cancelBtn = dialog.findViewById(R.id.full_page_cancel);
            TextView saveBtn = dialog.findViewById(R.id.full_page_ok);
            if (actions == null || saveBtn == null) {
                return;
            }
            // Hidden whenever the footer is found; leaving the page goes through the header back
            // button instead.
            if (cancelBtn != null) {
                cancelBtn.setVisibility(View.GONE);
            }

            // The icon, title, subtitle and handler arrays are matched by position: entry i of
            // each array describes the same action. Neither recommend, restore nor import saves
            // anything; only the fourth action writes to the store.
            if (mode == MODE_FULL) {
                PageModeViews.layoutDialogActions(activity, dialog,
                        new int[]{
                                R.drawable.ic_stage_star,
                                R.drawable.ic_cycle,
                                R.drawable.ic_cloud_download,
                                R.drawable.ic_stage_pen,
                        },
                        new String[]{"推荐方案", "重置选择", "导入方案", "保存方案"},
                        new String[]{"一键应用精选配置", "恢复默认方案", "应用他人配置", "保存为我的配置"},
                        new View.OnClickListener[]{
                                v -> recommend(),
                                v -> restoreSelection(),
                                v -> importPlan(),
                                v -> saveSelection(),
                        });
                return;
            }

            // Only reached in MENU and PICK.
            actions.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout leftWrap = new LinearLayout(activity);
            leftWrap.setOrientation(LinearLayout.HORIZONTAL);
            leftWrap.setGravity(Gravity.CENTER_VERTICAL);
            // MENU shows a rounded device picture with two lines of summary; PICK shows a single
            // bold count.
            if (mode == MODE_MENU) {
                ImageView preview = new ImageView(activity);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The int from computeDeviceKey is used directly as a drawable resource id.
                preview.setImageResource(store.computeDeviceKey(profileId));
                int size = dp(64);
                // Corners are clipped through the view outline, because the bitmap draws over any
                // rounded background and would not be rounded by it.
                clipRounded(preview, dp(16));
                leftWrap.addView(preview, new LinearLayout.LayoutParams(size, size));
                LinearLayout textWrap = new LinearLayout(activity);
                textWrap.setOrientation(LinearLayout.VERTICAL);
                textWrap.setPadding(dp(12), 0, dp(12), 0);
                textWrap.addView(buildLabel("这台设备", 18, textColor, true));
                countText = buildLabel("", 14, mutedTextColor, false);
                countText.setMaxLines(2);
                textWrap.addView(countText);
                leftWrap.addView(textWrap,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            } else {
                countText = buildLabel("", 18, textColor, true);
                leftWrap.addView(countText);
            }
            // Index 0 places the block before the existing buttons. Width 0 with weight 1 makes it
            // take the free space, which pushes the buttons to the end.
            actions.addView(leftWrap, 0,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (mode == MODE_PICK) {
                TextView preview = buildLabel("预览", 18, textColor, true);
                preview.setGravity(Gravity.CENTER);
                preview.setBackground(roundedBackground(cardColor, dp(22)));
                preview.setOnClickListener(v -> {
                    if (!activity.isKnownDevice(profileId)) {
                        Toast.makeText(activity, "菜单预览暂时打不开", Toast.LENGTH_SHORT).show();
                    }
                });
                LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(dp(160), dp(72));
                previewLp.rightMargin = dp(12);
                // Inserting at save's current index puts the preview button directly to the left
                // of save.
                actions.addView(preview, actions.indexOfChild(saveBtn), previewLp);
            }

            // Resizes only the save button. The cancel view is hidden, and in FULL this line is
            // never reached.
            sizeActionButton(saveBtn);
        }

        /**
         * The outline is recomputed from the view's current width and height each time it is
         * requested, so the rounding follows later resizes.
         */
        private void clipRounded(View v, int radius) {
            v.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            v.setClipToOutline(true);
        }

        /**
         * Width is usable width / 7 clamped to 220–320 dp; height is the shorter screen side / 12
         * clamped to 72–96 dp; both are then scaled by getStageFitSize. Example at density 2 with
         * fit 1.0: 2560 / 7 = 365 px is raised to 440 px.
         */
        private void sizeActionButton(TextView button) {
            int screenW = Math.max(1, ScreenUtils.getUsableWidth(activity));
            Rect visible = ScreenUtils.computeVisibleFrame(activity, activity.getWindow());
            // Takes the smaller of usable width and visible height as "height", falling back to
            // display metrics when the visible frame has no height yet.
            int screenH = Math.max(1, Math.min(screenW, visible.height() > 0 ? visible.height()
                    : activity.getResources().getDisplayMetrics().heightPixels));
            // Only LinearLayout params are adjusted; with any other parent the button keeps the
            // size the dialog gave it.
            if (!(button.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                return;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
            float fit = PageModeViews.getStageFitSize(activity);
            lp.width = Math.round(clamp(screenW / 7, dp(220), dp(320)) * fit);
            lp.height = Math.round(clamp(screenH / 12, dp(72), dp(96)) * fit);
            // Weight is cleared so the computed fixed width is not overridden by leftover weight
            // in the footer row.
            lp.weight = 0f;
            button.setLayoutParams(lp);
        }

        /**
         * Sets the content height to the scroll view's inner height, meaning its height minus
         * vertical padding.
         */
        private void fitHeightToView(ScrollView scroll, LinearLayout content) {
            int available = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
            // Before layout the height is 0. In that case the content keeps MATCH_PARENT rather
            // than getting a zero or negative height.
            if (available <= 0) {
                return;
            }
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.height = available;
            content.setLayoutParams(lp);
        }

        /**
         * Central redraw after any state change. It sets panel visibility by mode, updates the
         * title, icon and select-all control when a single category is shown, then rebuilds the
         * chips, left pane, item list and counters, in that order.
         */
        private void refreshAll() {
            // True only in PICK before a category is opened. The header is hidden there and in
            // MENU, so its title and select-all control appear only in FULL and in an opened PICK
            // category.
            boolean categoryGrid = mode == MODE_PICK && !categoryChosen;
            searchPanel.setVisibility(isMenu() ? View.VISIBLE : View.GONE);
            headerLayout.setVisibility(categoryGrid || isMenu() ? View.GONE : View.VISIBLE);
            // MENU never takes this branch because categoryChosen is only set in PICK, so the
            // hidden header is not updated there.
            if (mode == MODE_FULL || categoryChosen) {
                titleView.setText(displayName(selectedCategory));
                subtitleView.setText(selectedCategory == null
                        ? "选择需要在旋钮菜单中显示的功能"
                        : "选择需要在旋钮菜单中显示的" + selectedCategory + "相关功能");
                updateIcon();
                updateSelectAll();
            }
            // chipScroll is non-null only in FULL after insertChipBar found the footer.
            if (chipScroll != null) {
                refreshChips();
            }
            refreshCategoryList();
            refreshItems();
            updateSummary();
        }

        /**
         * MENU writes the short count into the tab-row counter and the longer detail into the
         * footer countText. PICK writes the short count into the footer. FULL returns before
         * writing, since its count is shown in the chip bar.
         */
        private void updateSummary() {
            if (countText == null) {
                return;
            }
            if (isMenu() && countText.getParent() != null && searchPanel.getVisibility() == View.VISIBLE) {
                countText.getParent();
            }
            // Computed on every call, including in PICK and FULL, where the result is not shown.
            String sharedWith = describeSharedWith();
            String detail = "已选菜单 " + selected.size() + " 项"
                    + (sharedWith.length() == 0 ? "" : " · " + sharedWith);
            // findCountView is used because countText now points at the footer label, not at the
            // tab-row counter.
            if (isMenu()) {
                TextView stats = findCountView();
                if (stats != null) {
                    stats.setText("已选 " + selected.size() + " 项");
                }
            }
            if (mode == MODE_FULL) {
                return;
            }
            countText.setText(mode == MODE_PICK ? "已选择 " + selected.size() + " 项" : detail);
        }

        // The counter at the end of the tab row inside the search panel.
        private TextView findCountView() {
            // Child 0 is the search field and child 1 the tab row, so the row's last child is the
            // counter added in buildLayout. If that child order changes, the lookup returns null
            // or the wrong view, and the tab counter stops updating.
            if (searchPanel.getChildCount() >= 2
                    && searchPanel.getChildAt(1) instanceof LinearLayout) {
                LinearLayout detailBox = (LinearLayout) searchPanel.getChildAt(1);
                View last = detailBox.getChildAt(detailBox.getChildCount() - 1);
                return last instanceof TextView ? (TextView) last : null;
            }
            return null;
        }

        /**
         * Joins the labels of the actions that ButtonActions.resolveActions returns, separated by
         * " / ". An exception while resolving, including one from creating the
         * PeripheralProtocolStore, keeps whatever was appended so far, possibly nothing, so the
         * summary simply loses its suffix.
         */
        private String describeSharedWith() {
            StringBuilder shared = new StringBuilder();
            try {
                for (String action : ButtonActions.resolveActions(store, profileId,
                        new PeripheralProtocolStore(activity).getPreset(profileId))) {
                    if (shared.length() > 0) {
                        shared.append(" / ");
                    }
                    shared.append(DeviceRepository.getActionLabel(action));
                }
            } catch (Exception ignored) {
            }
            return shared.toString();
        }

        /**
         * Rebuilt from scratch: first an accent-colored total chip, then one chip per category
         * with at least one selected item, in categories order. Example: a selection of 2 items in
         * one category and none in another gives the total chip plus a single category chip
         * labelled with that name and 2.
         */
        private void refreshChips() {
            if (chipScroll == null) {
                return;
            }
            chipScroll.removeAllViews();
            LinearLayout chips = new LinearLayout(activity);
            chips.setOrientation(LinearLayout.HORIZONTAL);
            chips.setGravity(Gravity.CENTER_VERTICAL);
            chips.addView(buildChip("已选择 " + selected.size() + " 项功能", true, null));
            for (String category : categories) {
                int count = countSelected(category);
                if (count <= 0) {
                    continue;
                }
                chips.addView(buildChip(category + " " + count, false, category));
            }
            chipScroll.addView(chips);
        }

        /**
         * category null marks the total chip, which has no icon and no click handler. Category
         * chips get an icon and jump to that category; categoryChosen is left alone because chips
         * exist only in FULL.
         */
        private View buildChip(String label, boolean fixed, String category) {
            LinearLayout chip = new LinearLayout(activity);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(dp(12), dp(8), dp(14), dp(8));
            chip.setBackground(roundedBackground(fixed ? accentColor : cardColor, dp(16)));
            if (category != null) {
                chip.addView(buildIconView(category, false), new LinearLayout.LayoutParams(dp(18), dp(18)));
                chip.setOnClickListener(v -> {
                    selectedCategory = category;
                    refreshAll();
                });
            }
            TextView text = buildLabel(label, 15, fixed ? onAccentColor : textColor, true);
            if (category != null) {
                // Left padding only when an icon precedes the text, so the total chip's text is
                // not indented.
                text.setPadding(dp(6), 0, 0, 0);
            }
            chip.addView(text);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            chip.setLayoutParams(lp);
            return chip;
        }

        /**
         * Rebuilds the left pane. The scroll offset is read before removeAllViews and restored in
         * a posted task, after the new rows have been laid out, so the offset is not clamped
         * against the emptied container.
         */
        private void refreshCategoryList() {
            int savedScroll = scrollView.getScrollY();
            categoryContainer.removeAllViews();
            // MENU adds an "all" row that is active while no category is chosen. The PICK grid
            // adds an "all" row with selected/total counts that is always highlighted while the
            // grid shows. FULL has no "all" row, so it always shows a single category.
            if (mode == MODE_MENU) {
                categoryContainer.addView(buildCategoryRow(null, "全部", allItems.size(), allItems.size(), selectedCategory == null && !categoryChosen));
            }
            if (mode == MODE_PICK && !categoryChosen) {
                categoryContainer.addView(buildCategoryRow(null, "全部功能", selected.size(), allItems.size(), true));
            }
            for (String category : categories) {
                List<FunctionCatalog.Binding> items = itemsByCategory.get(category);
                int total = items == null ? 0 : items.size();
                int chosen = 0;
                if (items != null) {
                    for (FunctionCatalog.Binding item : items) {
                        if (selected.contains(item.id)) {
                            chosen++;
                        }
                    }
                }
                // Net effect of these three steps: FULL highlights the current category, PICK
                // highlights it only after a category has been opened, and MENU highlights
                // whichever row equals selectedCategory.
                boolean active = category.equals(selectedCategory)
                        && (mode != MODE_PICK || categoryChosen || mode == MODE_FULL);
                if (mode == MODE_PICK && !categoryChosen) {
                    active = false;
                }
                if (mode == MODE_MENU) {
                    active = category.equals(selectedCategory);
                }
                categoryContainer.addView(buildCategoryRow(category, category, chosen, total, active));
            }
            scrollView.post(() -> scrollView.scrollTo(0, savedScroll));
        }

        /**
         * tapValue is null for the "all" row. label, not tapValue, picks the icon, so the two
         * "all" labels map to the grid icon through normalizeIconKey. The count shows only the
         * total in MENU and selected/total elsewhere, for example 3/8.
         */
        private View buildCategoryRow(String tapValue, String label, int selectedCount, int totalCount, boolean active) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(PageModeViews.scaleSize(activity, mode == MODE_PICK ? 84 : 76));
            row.setPadding(
                    PageModeViews.scaleSize(activity, 16),
                    PageModeViews.scaleSize(activity, 12),
                    PageModeViews.scaleSize(activity, 14),
                    PageModeViews.scaleSize(activity, 12));
            GradientDrawable selectedBg = roundedBackground(active ? accentColor : Color.TRANSPARENT, dp(18));
            if (!active) {
                selectedBg.setColor(Color.TRANSPARENT);
            }
            row.setBackground(selectedBg);
            // Active rows tint the icon with onAccentColor so it stays visible on the accent
            // background.
            ImageView icon = buildIconView(label, active);
            int iconSize = PageModeViews.scaleSize(activity, 36);
            row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            LinearLayout textWrap = new LinearLayout(activity);
            textWrap.setOrientation(LinearLayout.VERTICAL);
            textWrap.setPadding(PageModeViews.scaleSize(activity, 14), 0, PageModeViews.scaleSize(activity, 10), 0);
            TextView labelView = buildLabel(label, 20, active ? onAccentColor : textColor, true);
            labelView.setMaxLines(1);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            textWrap.addView(labelView);
            // The hint shows the first three function names of the category. It appears outside
            // MENU and only for real categories, since the "all" row has a null tapValue.
            if (mode != MODE_MENU && tapValue != null) {
                TextView hint = buildLabel(summarize(itemsByCategory.get(tapValue)), 12,
                        active ? onAccentColor : mutedTextColor, false);
                hint.setMaxLines(1);
                hint.setEllipsize(TextUtils.TruncateAt.END);
                textWrap.addView(hint);
            }
            row.addView(textWrap,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView count = buildLabel(isMenu() ? String.valueOf(totalCount)
                            : selectedCount + "/" + totalCount,
                    15, active ? onAccentColor : mutedTextColor, true);
            row.addView(count);
            TextView arrow = buildLabel("›", 18, active ? onAccentColor : mutedTextColor, true);
            arrow.setPadding(dp(6), 0, 0, 0);
            row.addView(arrow);
            // In PICK a tap also sets categoryChosen to whether a real category was tapped, so the
            // "all" row leads back to the grid. In other modes only selectedCategory changes.
            row.setOnClickListener(v -> {
                selectedCategory = tapValue;
                if (mode == MODE_PICK) {
                    categoryChosen = tapValue != null;
                }
                refreshAll();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = PageModeViews.scaleGap(activity, 12);
            row.setLayoutParams(lp);
            return row;
        }

        /**
         * Clears the right pane and picks the builder: the category grid in PICK before a choice,
         * grouped rows in MENU, and a flat card grid otherwise.
         */
        private void refreshItems() {
            categoryList.removeAllViews();
            // An empty allItems shows one fixed message in every mode, whatever the search text or
            // tab.
            if (allItems.isEmpty()) {
                categoryList.addView(buildLabel("还没有可放入菜单的功能。可以先在常用功能或广场添加。",
                        18, mutedTextColor, false));
                return;
            }
            if (mode == MODE_PICK && !categoryChosen) {
                addItemGrid();
            } else if (mode == MODE_MENU) {
                addGroupedRows();
            } else {
                addFlatItems();
            }
        }

        /**
         * With no category chosen, it walks all categories and gives each a heading plus the rows
         * that pass filterItems. A category left empty is skipped entirely, heading included, so a
         * search can hide whole groups.
         */
        private void addGroupedRows() {
            boolean any = false;
            for (String category : selectedCategory == null
                    ? categories
                    : Collections.singletonList(selectedCategory)) {
                List<FunctionCatalog.Binding> items = filterItems(itemsByCategory.get(category));
                if (items.isEmpty()) {
                    continue;
                }
                TextView heading = buildLabel(category, 18, textColor, true);
                heading.setPadding(dp(6), dp(12), 0, dp(8));
                categoryList.addView(heading);
                for (FunctionCatalog.Binding item : items) {
                    categoryList.addView(buildItemRow(item));
                }
                any = true;
            }
            // Shown only if every group was empty. The wording depends on whether the
            // selected-only tab is on.
            if (!any) {
                categoryList.addView(buildLabel(showSelectedOnly ? "这一栏还没有已选功能。" : "没有符合的功能。",
                        18, mutedTextColor, false));
            }
        }

        /**
         * Lays filtered cards into rows of columnCount cards, starting a new row whenever i is a
         * multiple of the column count. Example: 5 items with 2 columns give rows of 2, 2 and 1.
         */
        private void addFlatItems() {
            List<FunctionCatalog.Binding> items = filterItems(
                    selectedCategory == null ? allItems : itemsByCategory.get(selectedCategory));
            if (items.isEmpty()) {
                categoryList.addView(buildLabel(showSelectedOnly ? "这一栏还没有已选功能。"
                                : "这个分类里还没有功能。",
                        18, mutedTextColor, false));
                return;
            }
            // Computed per rebuild from the current usable width, so a width change takes effect
            // on the next refresh.
            int columns = columnCount();
            LinearLayout row = null;
            for (int i = 0; i < items.size(); i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    categoryList.addView(row, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row.addView(buildItemCard(items.get(i)));
            }
            // Pad the last row with empty cells so the cards keep their width.
            int rest = items.size() % columns;
            // Continuing the 5-item example, rest is 1, so one spacer fills the second slot.
            // Spacers copy the cards' weight and margins so their widths match; when rest is 0,
            // none are added.
            if (row != null && rest != 0) {
                for (int i = rest; i < columns; i++) {
                    View spacer = new View(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, cardHeight(false), 1f);
                    lp.setMargins(PageModeViews.scaleGap(activity, 12), PageModeViews.scaleGap(activity, 12),
                            PageModeViews.scaleGap(activity, 12), PageModeViews.scaleGap(activity, 12));
                    row.addView(spacer, lp);
                }
            }
        }

        /**
         * Category cards use the same row chunking but with no padding of the last row, so a lone
         * card in the final row stretches across it. Search text and the selected-only tab do not
         * filter this grid.
         */
        private void addItemGrid() {
            int columns = columnCount();
            LinearLayout row = null;
            for (int i = 0; i < categories.size(); i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    categoryList.addView(row, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row.addView(buildCategoryCard(categories.get(i)));
            }
        }

        /**
         * List row used by MENU. A tap toggles the item and runs a full refreshAll, so the
         * left-pane counts, chips and summaries stay in step with the selection.
         */
        private View buildItemRow(FunctionCatalog.Binding item) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(PageModeViews.scaleSize(activity, 20), PageModeViews.scaleSize(activity, 18),
                    PageModeViews.scaleSize(activity, 20), PageModeViews.scaleSize(activity, 18));
            GradientDrawable rowBg = roundedBackground(cardColor, dp(18));
            row.setBackground(rowBg);
            row.addView(buildIcon(item, PageModeViews.scaleSize(activity, 56), PageModeViews.scaleSize(activity, 36)));
            View divider = new View(activity);
            // A 1-pixel-high view used only as a horizontal gap between the icon and the check
            // box.
            row.addView(divider, new LinearLayout.LayoutParams(PageModeViews.scaleSize(activity, 14), 1));
            row.addView(buildCheckBox(selected.contains(item.id)));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(PageModeViews.scaleSize(activity, 16), 0, 0, 0);
            info.addView(buildLabel(VehicleLabels.functionLabel(item), 20, textColor, true));
            info.addView(buildLabel("仅在这台设备的菜单中显示", 15, mutedTextColor, false));
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setOnClickListener(v -> {
                toggleSelection(item.id);
                refreshAll();
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = PageModeViews.scaleGap(activity, 14);
            row.setLayoutParams(rowLp);
            return row;
        }

        /**
         * Card used by the flat grid. A checked card gets a 2 dp accent stroke; an unchecked one
         * gets a 1 dp stroke in strokeColor. The check box is repeated at the trailing end.
         */
        private View buildItemCard(FunctionCatalog.Binding item) {
            boolean checked = selected.contains(item.id);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setMinimumHeight(cardHeight(false));
            card.setPadding(PageModeViews.scaleSize(activity, 18), PageModeViews.scaleSize(activity, 16),
                    PageModeViews.scaleSize(activity, 18), PageModeViews.scaleSize(activity, 16));
            GradientDrawable cardBg = roundedBackground(cardColor, dp(22));
            cardBg.setStroke(dp(checked ? 2 : 1), checked ? accentColor : strokeColor);
            card.setBackground(cardBg);
            card.addView(buildIcon(item, PageModeViews.scaleSize(activity, 72), PageModeViews.scaleSize(activity, 46)));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(PageModeViews.scaleSize(activity, 16), 0, PageModeViews.scaleSize(activity, 10), 0);
            TextView name = buildLabel(VehicleLabels.functionLabel(item), 20, textColor, true);
            name.setMaxLines(2);
            info.addView(name);
            // A blank or missing description is trimmed to empty and replaced by a generic hint,
            // so every card has a second line.
            String description = item.capabilityDescription;
            String descriptionText = description == null ? "" : description.trim();
            TextView hint = buildLabel(descriptionText.length() == 0
                    ? "可出现在这台设备的旋钮菜单" : descriptionText, 15, mutedTextColor, false);
            hint.setMaxLines(2);
            info.addView(hint);
            card.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(buildCheckBox(checked));
            card.setOnClickListener(v -> {
                toggleSelection(item.id);
                refreshAll();
            });
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cardLp.setMargins(PageModeViews.scaleGap(activity, 12), PageModeViews.scaleGap(activity, 12),
                    PageModeViews.scaleGap(activity, 12), PageModeViews.scaleGap(activity, 12));
            card.setLayoutParams(cardLp);
            return card;
        }

        /**
         * Counts selected items of the category the same way countSelected does, then builds a
         * centered card. A tap opens that category and sets categoryChosen.
         */
        private View buildCategoryCard(String category) {
            List<FunctionCatalog.Binding> items = itemsByCategory.get(category);
            int total = items == null ? 0 : items.size();
            int chosen = 0;
            if (items != null) {
                for (FunctionCatalog.Binding item : items) {
                    if (selected.contains(item.id)) {
                        chosen++;
                    }
                }
            }
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            // The same fixed height is used as minimum height and as layout height, so every card
            // in a row lines up whatever its text length.
            int height = cardHeight(true);
            card.setMinimumHeight(height);
            card.setPadding(PageModeViews.scaleSize(activity, 20), PageModeViews.scaleSize(activity, 22),
                    PageModeViews.scaleSize(activity, 20), PageModeViews.scaleSize(activity, 20));
            GradientDrawable cardBg = roundedBackground(cardColor, dp(24));
            card.setBackground(cardBg);
            // The icon frame is at least 96 dp and grows to half the card height on tall screens.
            card.addView(buildCategoryIcon(category, Math.max(dp(96), height / 2)));
            TextView label = buildLabel(category, 22, textColor, true);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(0, dp(12), 0, dp(4));
            card.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView summary = buildLabel(summarize(items), 14, mutedTextColor, false);
            summary.setGravity(Gravity.CENTER);
            summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(summary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView meta = buildLabel(chosen + " / " + total, 14, accentColor, true);
            meta.setGravity(Gravity.CENTER);
            meta.setPadding(0, dp(8), 0, 0);
            card.addView(meta);
            card.setOnClickListener(v -> {
                selectedCategory = category;
                categoryChosen = true;
                refreshAll();
            });
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    0, height, 1f);
            cardLp.setMargins(PageModeViews.scaleGap(activity, 12), PageModeViews.scaleGap(activity, 12),
                    PageModeViews.scaleGap(activity, 12), PageModeViews.scaleGap(activity, 12));
            card.setLayoutParams(cardLp);
            return card;
        }

        /**
         * For the "auto" key the grid icon is tinted with the accent color; otherwise the icon and
         * tint both come from the resolved key.
         */
        private void updateIcon() {
            if (iconView == null) {
                return;
            }
            String key = normalizeIconKey(selectedCategory);
            iconView.setImageResource("auto".equals(key) ? R.drawable.ic_stage_grid
                    : IconResolver.getIconResForKey(key));
            iconView.setColorFilter("auto".equals(key) ? accentColor : colorForKey(key));
        }

        /**
         * The state comes from allVisibleSelected over the whole category, so search text and the
         * selected-only tab do not change what "all selected" means.
         */
        private void updateSelectAll() {
            if (selectAllText == null || checkBox == null || checkMark == null) {
                return;
            }
            boolean allVisible = allVisibleSelected();
            selectAllText.setText(allVisible ? "已全选当前分类" : "全选当前分类");
            selectAllText.setTextColor(textColor);
            selectAllText.setBackgroundColor(Color.TRANSPARENT);
            GradientDrawable boxBg = roundedBackground(allVisible ? accentColor
                    : darkTheme ? 0xFF3A4452 : 0xFFD5DCE6, dp(15));
            checkBox.setBackground(boxBg);
            // The knob is a white rounded shape; only its gravity and margins move between the two
            // states.
            GradientDrawable knob = roundedBackground(0xFFFFFFFF, dp(11));
            checkMark.setBackground(knob);
            ViewGroup.LayoutParams lp = checkMark.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams knobLp = (FrameLayout.LayoutParams) lp;
                // All selected puts the knob at the end with a 4 dp right margin; otherwise at the
                // start with a 4 dp left margin, so it never touches the track edge.
                knobLp.gravity = (allVisible ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
                knobLp.leftMargin = allVisible ? 0 : dp(4);
                knobLp.rightMargin = allVisible ? dp(4) : 0;
                checkMark.setLayoutParams(knobLp);
            }
        }

        /**
         * Large framed icon for a category card; the frame's size comes from the caller.
         */
        private View buildCategoryIcon(String category, int size) {
            String key = normalizeIconKey(category);
            int color = "auto".equals(key) ? accentColor : colorForKey(key);
            FrameLayout icon = new FrameLayout(activity);
            // Keeps the icon color's RGB and substitutes a fixed alpha, larger in the dark theme,
            // so the frame is a faint version of the glyph color.
            GradientDrawable iconBg = roundedBackground((color & 0x00FFFFFF) | (darkTheme ? 0x55000000 : 0x24000000), dp(28));
            icon.setBackground(iconBg);
            ImageView image = new ImageView(activity);
            image.setImageResource("auto".equals(key) ? R.drawable.ic_layers : IconResolver.getIconResForKey(key));
            // Keys for which IconResolver.isDingdingOrLingshi returns true keep their own drawable
            // colors; every other key, and "auto", is tinted.
            if ("auto".equals(key) || !IconResolver.isDingdingOrLingshi(key)) {
                image.setColorFilter(color);
            } else {
                image.clearColorFilter();
            }
            // The glyph is at least 64 dp, or half the frame on larger frames.
            int glyph = Math.max(dp(64), size / 2);
            icon.addView(image, new FrameLayout.LayoutParams(glyph, glyph, Gravity.CENTER));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = dp(8);
            icon.setLayoutParams(lp);
            return icon;
        }

        /**
         * Small icon for left-pane rows and chips.
         */
        private ImageView buildIconView(String category, boolean active) {
            ImageView image = new ImageView(activity);
            String key = normalizeIconKey(category);
            image.setImageResource("auto".equals(key) ? R.drawable.ic_stage_grid
                    : IconResolver.getIconResForKey(key));
            int color = active ? onAccentColor : "auto".equals(key) ? accentColor
                    : colorForKey(key);
            // An active row always tints with onAccentColor, even for keys that are otherwise left
            // untinted, so the icon stays readable on the accent background.
            if (!active && !"auto".equals(key) && IconResolver.isDingdingOrLingshi(key)) {
                image.clearColorFilter();
            } else {
                image.setColorFilter(color);
            }
            return image;
        }

        /**
         * Framed icon for one function. The key comes first from the label and then from the
         * binding, and the color comes from colorForItem so label keywords can override the key's
         * color.
         */
        private View buildIcon(FunctionCatalog.Binding item, int frameSize, int iconSize) {
            String label = VehicleLabels.functionLabel(item);
            String key = resolveIconFor(item, label);
            int color = colorForItem(key, label);
            FrameLayout icon = new FrameLayout(activity);
            GradientDrawable iconBg = roundedBackground(
                    (color & 0x00FFFFFF) | (darkTheme ? 0x55000000 : 0x24000000), dp(18));
            icon.setBackground(iconBg);
            ImageView image = new ImageView(activity);
            image.setImageResource(IconResolver.getIconResForKey(key));
            if (IconResolver.isDingdingOrLingshi(key)) {
                image.clearColorFilter();
            } else {
                image.setColorFilter(color);
            }
            icon.addView(image, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(frameSize, frameSize);
            icon.setLayoutParams(lp);
            return icon;
        }

        /**
         * Unchecked is a transparent box with a 2 dp muted stroke; checked is a filled accent box
         * with a tick and zero stroke width.
         */
        private View buildCheckBox(boolean checked) {
            TextView box = buildLabel(checked ? "✓" : "", 16,
                    checked ? onAccentColor : mutedTextColor, true);
            box.setGravity(Gravity.CENTER);
            GradientDrawable boxBg = roundedBackground(checked ? accentColor : Color.TRANSPARENT, dp(8));
            boxBg.setStroke(dp(checked ? 0 : 2), checked ? accentColor : mutedTextColor);
            box.setBackground(boxBg);
            int size = PageModeViews.scaleSize(activity, 36);
            box.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            return box;
        }

        /**
         * Pill-shaped tab. The initial text color is set here and then set again by styleTab,
         * which also sets the background.
         */
        private TextView buildTab(String text, boolean active) {
            TextView tab = buildLabel(text, 16, active ? onAccentColor : textColor, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(18), dp(10), dp(18), dp(10));
            styleTab(tab, active);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(10);
            tab.setLayoutParams(lp);
            return tab;
        }

        private void styleTab(TextView tab, boolean active) {
            tab.setTextColor(active ? onAccentColor : textColor);
            tab.setBackground(roundedBackground(active ? accentColor : cardColor, dp(18)));
        }

        /**
         * Shared text factory. null text becomes empty, size goes through
         * PageModeViews.scaleFontPx, and bold uses the default bold typeface.
         */
        private TextView buildLabel(String text, int sizeSp, int color, boolean bold) {
            TextView label = new TextView(activity);
            label.setText(text == null ? "" : text);
            label.setTextSize(PageModeViews.scaleFontPx(activity, sizeSp));
            label.setTextColor(color);
            if (bold) {
                label.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return label;
        }

        /**
         * Always returns a new list, empty for a null input. An item is kept only if it passes
         * both the selected-only tab and the search, where the search is a case-sensitive
         * substring match on the displayed label.
         */
        private List<FunctionCatalog.Binding> filterItems(List<FunctionCatalog.Binding> items) {
            List<FunctionCatalog.Binding> result = new ArrayList<>();
            if (items == null) {
                return result;
            }
            String query = searchQuery;
            if (query == null) {
                query = "";
            }
            for (FunctionCatalog.Binding item : items) {
                // Because && binds tighter than ||, an item is skipped when it is unselected under
                // the selected-only tab, or when a non-empty query does not appear in its label.
                if (showSelectedOnly && !selected.contains(item.id)
                        || query.length() > 0 && !VehicleLabels.functionLabel(item).contains(query)) {
                    continue;
                }
                result.add(item);
            }
            return result;
        }

        /**
         * Set.remove returns false when the id was absent, which triggers the add, so one call
         * flips the state. A re-added id moves to the end of insertion order.
         */
        private void toggleSelection(String id) {
            if (!selected.remove(id)) {
                selected.add(id);
            }
        }

        /**
         * All-or-nothing over the current scope: if every item is already selected, all of them
         * are removed; otherwise only the missing ones are added. An empty or unknown category
         * does nothing and skips the redraw.
         */
        private void toggleVisibleSelection() {
            List<FunctionCatalog.Binding> visible = selectedCategory == null
                    ? allItems : itemsByCategory.get(selectedCategory);
            if (visible == null || visible.isEmpty()) {
                return;
            }
            boolean all = allVisibleSelected();
            for (FunctionCatalog.Binding item : visible) {
                if (all) {
                    selected.remove(item.id);
                } else {
                    selected.add(item.id);
                }
            }
            refreshAll();
        }

        /**
         * Returns false for an empty or unknown scope, so the control shows "not all selected" for
         * a category with no items.
         */
        private boolean allVisibleSelected() {
            List<FunctionCatalog.Binding> visible = selectedCategory == null
                    ? allItems : itemsByCategory.get(selectedCategory);
            if (visible == null || visible.isEmpty()) {
                return false;
            }
            for (FunctionCatalog.Binding item : visible) {
                if (!selected.contains(item.id)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Keeps only the ids from CarHeaderUpdater.collectEnabledKeys that are also in allItems,
         * in key order with duplicates dropped. The selection is replaced only when that
         * intersection is non-empty; the result is not saved until the user saves.
         */
        private void recommend() {
            LinkedHashSet<String> recommended = new LinkedHashSet<>();
            for (String id : CarHeaderUpdater.collectEnabledKeys(catalog)) {
                for (FunctionCatalog.Binding item : allItems) {
                    if (item.id.equals(id)) {
                        recommended.add(id);
                    }
                }
            }
            String message;
            // With no match the current selection stays untouched, and the longer toast duration
            // is used for this message.
            if (recommended.isEmpty()) {
                message = "当前车型还没有推荐菜单";
            } else {
                selected.clear();
                selected.addAll(recommended);
                refreshAll();
                message = "已按推荐放入，点保存后才会写入";
            }
            Toast.makeText(activity, message,
                    recommended.isEmpty() ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }

        /**
         * Parses catalog.menuLibrary() as a JSON array of plans. A plan is offered only if it is
         * not deleted, its vehicleId equals the current car id, it has a non-blank name and a
         * members object, and at least one member id is in allItems.
         */
        private void importPlan() {
            List<String> planNames = new ArrayList<>();
            List<List<String>> planIds = new ArrayList<>();
            try {
                // Any parse or read exception ends the scan but keeps the plans already collected,
                // so a malformed later entry can still leave earlier plans listed.
                JSONArray activePlans = new JSONArray(catalog.menuLibrary());
                String currentVehicle = CarModels.getCurrent().id;
                for (int i = 0; i < activePlans.length(); i++) {
                    JSONObject plan = activePlans.optJSONObject(i);
                    if (plan == null || plan.optBoolean("deleted")
                            || !currentVehicle.equals(plan.optString("vehicleId"))) {
                        continue;
                    }
                    String planName = plan.optString("name").trim();
                    JSONObject members = plan.optJSONObject("members");
                    if (planName.length() == 0 || members == null) {
                        continue;
                    }
                    List<String> ids = new ArrayList<>();
                    Iterator<String> keys = members.keys();
                    while (keys.hasNext()) {
                        // The member values, not the keys, are the function ids. Ids unknown to
                        // allItems are dropped, and the contains check removes duplicates while
                        // keeping first-seen order.
                        String id = members.optString(keys.next(), "");
                        for (FunctionCatalog.Binding item : allItems) {
                            if (item.id.equals(id) && !ids.contains(id)) {
                                ids.add(id);
                            }
                        }
                    }
                    if (!ids.isEmpty()) {
                        planNames.add(planName);
                        planIds.add(ids);
                    }
                }
            } catch (Exception ignored) {
            }
            if (planNames.isEmpty()) {
                Toast.makeText(activity, "当前车型还没有可导入的菜单方案", Toast.LENGTH_LONG).show();
                return;
            }

            LinearLayout listBox = new LinearLayout(activity);
            listBox.setOrientation(LinearLayout.VERTICAL);
            listBox.setPadding(dp(20), dp(12), dp(20), dp(12));
            // A one-element array lets the row listeners, created before the chooser, reach it
            // later. By the time a row is clicked chooserRef[0] is set; the null check covers the
            // gap anyway.
            AlertDialog[] chooserRef = new AlertDialog[1];
            for (int i = 0; i < planNames.size(); i++) {
                List<String> ids = planIds.get(i);
                TextView row = buildLabel(planNames.get(i), 18, textColor, true);
                row.setPadding(dp(8), dp(14), dp(8), dp(14));
                // Picking a plan replaces the whole selection with that plan's ids, closes the
                // chooser and redraws. Nothing is saved until the user saves.
                row.setOnClickListener(v -> {
                    selected.clear();
                    selected.addAll(ids);
                    AlertDialog toClose = chooserRef[0];
                    if (toClose != null) {
                        toClose.dismiss();
                    }
                    refreshAll();
                    Toast.makeText(activity, "已放入当前选择，点保存后才会写入",
                            Toast.LENGTH_SHORT).show();
                });
                listBox.addView(row);
            }

            ScrollView listScroll = new ScrollView(activity);
            listScroll.addView(listBox);
            chooserRef[0] = new AlertDialog.Builder(activity)
                    .setTitle("导入方案")
                    .setView(listScroll)
                    .setNegativeButton("取消", null)
                    .create();
            // Styling runs from the show listener so that it applies once the chooser's views
            // exist.
            chooserRef[0].setOnShowListener(d -> DialogUtils.styleDialog(activity, chooserRef[0]));
            chooserRef[0].show();
        }

        /**
         * savedSelection is replaced on every successful save, so this returns to the most recent
         * save, or to the stored state when nothing has been saved yet.
         */
        private void restoreSelection() {
            selected.clear();
            selected.addAll(savedSelection);
            refreshAll();
            Toast.makeText(activity, "已恢复打开页面时的选择", Toast.LENGTH_SHORT).show();
        }

        /**
         * Positive-button handler; it ends in the same saveSelection call as the FULL footer's
         * save action.
         */
        private boolean confirmSave() {
            return saveSelection();
        }

        /**
         * Builds the id list in allItems order from the current selection and writes it for this
         * profile.
         */
        private boolean saveSelection() {
            List<String> saving = new ArrayList<>();
            for (FunctionCatalog.Binding item : allItems) {
                if (selected.contains(item.id)) {
                    saving.add(item.id);
                }
            }

            // On failure it returns false with savedSelection and saved unchanged, so neither a
            // later restore nor a dismiss sees the unsaved selection as stored.
            if (!store.saveMenuVisibility(profileId, allItems, saving)) {
                Toast.makeText(activity, "保存失败，已保留原配置", Toast.LENGTH_LONG).show();
                return false;
            }

            // The listener receives the same ordered list that was just written to the store.
            if (listener != null) {
                listener.setSelectedKeys(saving);
            }
            // The snapshot is updated only after the store accepted the write, which keeps
            // restoreSelection in line with what is actually persisted.
            savedSelection.clear();
            savedSelection.addAll(selected);
            saved = true;
            Toast.makeText(activity, "已保存到这台设备", Toast.LENGTH_SHORT).show();
            return true;
        }

        private boolean isMenu() {
            return mode == MODE_MENU;
        }

        /**
         * Ties go to the earliest category because the comparison is strict. bestCount starts at
         * -1, so when every count is 0 the first category wins. Example: counts 0, 3, 3 return the
         * second category.
         */
        private String mostSelectedCategory() {
            String best = categories.get(0);
            int bestCount = -1;
            for (String category : categories) {
                int count = countSelected(category);
                if (count > bestCount) {
                    best = category;
                    bestCount = count;
                }
            }
            return best;
        }

        /**
         * A null lookup counts as 0, so unknown names never throw here.
         */
        private int countSelected(String category) {
            List<FunctionCatalog.Binding> items = itemsByCategory.get(category);
            int count = 0;
            if (items != null) {
                for (FunctionCatalog.Binding item : items) {
                    if (selected.contains(item.id)) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Joins at most the first three function labels with " / ". Example: items A, B, C, D give
         * "A / B / C". A null or empty list gives the placeholder text.
         */
        private String summarize(List<FunctionCatalog.Binding> items) {
            if (items == null || items.isEmpty()) {
                return "暂无功能";
            }
            StringBuilder summary = new StringBuilder();
            int shown = 0;
            for (FunctionCatalog.Binding item : items) {
                if (shown == 3) {
                    break;
                }
                if (summary.length() > 0) {
                    summary.append(" / ");
                }
                summary.append(VehicleLabels.functionLabel(item));
                shown++;
            }
            return summary.toString();
        }

        /**
         * Thresholds are in raw pixels, not dp. The PICK grid uses 3 columns from 1800 px and 2
         * otherwise; item cards use 3 from 2200 px, 2 from 1400 px and 1 below that. Example: 1600
         * px gives 2 in both cases.
         */
        private int columnCount() {
            int width = Math.max(1, ScreenUtils.getUsableWidth(activity));
            if (mode == MODE_PICK && !categoryChosen) {
                return width >= 1800 ? 3 : 2;
            }
            return width >= 2200 ? 3 : width >= 1400 ? 2 : 1;
        }

        /**
         * Based on the shorter screen side: / 5 clamped to 180–260 dp for category cards, / 8
         * clamped to 120–168 dp for item cards, then scaled by getStageFitSize. Example at density
         * 2: 1080 / 8 = 135 px is raised to 240 px.
         */
        private int cardHeight(boolean category) {
            Rect visible = ScreenUtils.computeVisibleFrame(activity, activity.getWindow());
            int height = visible.height() > 0 ? visible.height()
                    : activity.getResources().getDisplayMetrics().heightPixels;
            // Taking the minimum of usable width and visible height makes the same formula work in
            // either orientation.
            int screenH = Math.max(1, Math.min(Math.max(1, ScreenUtils.getUsableWidth(activity)), height));
            int base = category ? clamp(screenH / 5, dp(180), dp(260))
                    : clamp(screenH / 8, dp(120), dp(168));
            return Math.round(base * PageModeViews.getStageFitSize(activity));
        }

        /**
         * Builds a new drawable on each call, so callers can change stroke or color on the result
         * without affecting other views.
         */
        private GradientDrawable roundedBackground(int color, int radius) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(color);
            bg.setCornerRadius(radius);
            return bg;
        }

        /**
         * null or empty means the all-functions view and yields that fixed label.
         */
        private String displayName(String value) {
            return value == null || value.length() == 0 ? "全部功能" : value;
        }

        /**
         * null and the two "all" labels map to "auto". Otherwise it tries the category mapping and
         * falls back to the key mapping when the first returns "auto"; the result can still be
         * "auto".
         */
        private String normalizeIconKey(String category) {
            if (category == null || "全部".equals(category) || "全部功能".equals(category)) {
                return "auto";
            }
            String key = IconResolver.mapTextToCategory(category);
            return "auto".equals(key) ? IconResolver.mapTextToKey(category) : key;
        }

        /**
         * The key derived from the label wins unless it is null or "auto"; only then does the
         * binding's own key decide.
         */
        private String resolveIconFor(FunctionCatalog.Binding item, String label) {
            String key = IconResolver.mapTextToKey(label);
            return key != null && !"auto".equals(key) ? key : IconResolver.resolveItemKey(item);
        }

        /**
         * Checks run in order and the first match wins, so label keywords override the key. For
         * example, a label containing both the first keyword and the heating keyword takes the
         * first branch's color. Anything unmatched falls through to colorForKey.
         */
        private int colorForItem(String key, String label) {
            String text = label == null ? "" : label;
            if (text.contains("腰")) {
                return 0xFFEF4466;
            }
            if ("seat_heat".equals(key) || text.contains("加热")) {
                return 0xFFFF8A1A;
            }
            if ("seat_vent".equals(key) || text.contains("通风") || text.contains("透气")) {
                return 0xFF22C7E6;
            }
            if ("seat_massage".equals(key) || text.contains("按摩")) {
                return 0xFF8B5CF6;
            }
            if ("seat".equals(key)) {
                return 0xFF3B82F6;
            }
            return colorForKey(key);
        }

        /**
         * Explicit key lists come first. Then the background resource from
         * IconResolver.getBgResForKey picks a color, and any other key, including null or "auto",
         * gets the final default.
         */
        private int colorForKey(String key) {
            if ("seat_heat".equals(key) || "steering_heat".equals(key)) return 0xFFFF8A1A;
            if ("seat_vent".equals(key) || "fan".equals(key) || "hvac".equals(key)
                    || "ac".equals(key) || "temperature".equals(key)
                    || "air_face".equals(key) || "air_foot".equals(key)
                    || "air_clean".equals(key) || "auto_climate".equals(key)) return 0xFF22C7E6;
            if ("seat_massage".equals(key) || "music".equals(key)
                    || "play".equals(key) || "pause".equals(key) || "next".equals(key)
                    || "prev".equals(key) || "equalizer".equals(key) || "mic".equals(key)
                    || "setting".equals(key) || "ambient".equals(key)
                    || "layers".equals(key)) return 0xFF8B5CF6;
            if ("light".equals(key) || "low_beam".equals(key) || "high_beam".equals(key)
                    || "fog".equals(key) || "brightness".equals(key)
                    || "reading_light".equals(key)) return 0xFFF5B942;
            if ("hazard".equals(key)) return 0xFFEF4444;
            if ("seat".equals(key) || "drive".equals(key) || "car".equals(key)
                    || "window".equals(key) || "app".equals(key)) return 0xFF3B82F6;
            // Compared against four specific well drawables; any other resource, or an unknown
            // key, falls through to the default below.
            int bg = IconResolver.getBgResForKey(key);
            if (bg == R.drawable.bg_icon_well_red) return 0xFFEF4444;
            if (bg == R.drawable.bg_icon_well_orange) return 0xFFF59E0B;
            if (bg == R.drawable.bg_icon_well_green) return 0xFF22C55E;
            if (bg == R.drawable.bg_icon_well_purple) return 0xFF8B5CF6;
            return 0xFF3B82F6;
        }

        /**
         * All dp sizes in this class go through ViewFactory.dpToPx with the activity, so they
         * follow its display density.
         */
        private int dp(int value) {
            return ViewFactory.dpToPx(activity, value);
        }

        /**
         * If min exceeds max, min wins, because Math.max is applied last. Example: clamp(274, 330,
         * 510) returns 330.
         */
        private int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
