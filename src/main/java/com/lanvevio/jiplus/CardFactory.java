/*
 * Builds the rounded card views, the horizontal pager that holds them and a row of page dots, and
 * supplies the item lists that cards are made from. Each item pairs an id with a title and
 * description looked up from KeyPlans or SchemeSet, an icon key that StagePlanIcons resolves, and
 * optional tags. Both card kinds share createCardBase, which sets rounded clipping, a
 * theme-dependent background and ripple, and an icon that CardLayout resizes during measure.
 * createPagerWithDots becomes the pager's single page listener, so dot taps, flings and drag
 * releases all restyle the dots through updateDots.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CardFactory {

    /**
     * Ids for entries that get literal titles instead of a KeyPlans or SchemeSet lookup; each is
     * also used as that entry's icon key.
     */
    static final String COMBINE = "combine";
    static final String TALK = "talk";
    static final String MORE = "more";
    /**
     * One card's data: id, display title, subtitle, icon key for StagePlanIcons, and tags. Tags
     * holds the varargs array as passed, and it is empty when no tags are given.
     */
    static final class ItemInfo {
        final String id;
        final String title;
        final String subtitle;
        final String iconKey;
        final String[] tags;

        ItemInfo(String id, String title, String subtitle, String iconKey, String... tags) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.iconKey = iconKey;
            this.tags = tags;
        }
    }

    /**
     * Called with the clamped page index on every setCurrentPage call, whether or not the page
     * changed.
     */
    interface PageListener {
        void onPageSelected(int page);
    }

    /**
     * Card container that sizes its icon child from its own measured size during onMeasure; large
     * selects the feature-card sizing rule.
     */
    static final class CardLayout extends FrameLayout {
        private final boolean large;
        /**
         * Set by createCardBase after the icon is added; while it is null, onMeasure leaves the
         * layout alone.
         */
        ImageView icon;

        CardLayout(Context context, boolean large) {
            super(context);
            this.large = large;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With an unspecified height the minimum height is used, so a card with no minimum
            // height gets height 0 here and its icon keeps its current size.
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? getMinimumHeight()
                    : Math.max(getMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec));
            // Size the icon to the card while keeping a 1.4:1 aspect ratio.
            if (icon != null && width > 0 && height > 0) {
                // Large cards take 54% of the width. Other cards take the smaller of 1.4 times the
                // height and 56% of the width: a 500x168 card gets min(235, 280) = 235 wide, and
                // 235 / 1.4 rounds to 168 tall.
                int imageWidth = large
                        ? Math.round(width * .54f)
                        : Math.min(Math.round(height * 1.4f), Math.round(width * .56f));
                int imageHeight = Math.round(imageWidth / 1.4f);
                // Large cards cap the icon at 70% of the card height. For a 500x300 card, 270 wide
                // gives 193 tall, which is under the cap of 210, so it stays 193.
                if (large) {
                    imageHeight = Math.min(imageHeight, Math.round(height * .70f));
                }
                LayoutParams params = (LayoutParams) icon.getLayoutParams();
                // The params are changed before super.onMeasure so the FrameLayout measures the
                // icon at its new size in the same pass.
                if (params.width != imageWidth || params.height != imageHeight) {
                    params.width = imageWidth;
                    params.height = imageHeight;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Horizontal pager in which every page is stretched to the pager's width, and drags and flings
     * finish snapped to a page boundary.
     */
    static final class PageScrollView extends HorizontalScrollView {
        /**
         * Holds a single listener; setPageListener replaces any earlier one.
         */
        private PageListener listener;
        private int currentPage;
        /**
         * Set by fling while the superclass handles the up event, then read and cleared in
         * onTouchEvent, so a release that has already snapped is not snapped a second time.
         */
        private boolean userFling;

        final LinearLayout container;

        PageScrollView(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            // Fill-viewport keeps the container at least as wide as the pager, even with one page.
            setFillViewport(true);
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void addPage(View child) {
            // Width 1 is a placeholder; onMeasure overwrites it with the pager's width before
            // every measure.
            container.addView(child, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        int getPageCount() {
            return container.getChildCount();
        }

        void setPageListener(PageListener listener) {
            this.listener = listener;
        }

        void setCurrentPage(int page, boolean animated) {
            // Clamps into [0, pageCount - 1], so page 5 of 3 becomes 2. With no pages the upper
            // bound is -1, and max turns the result into 0.
            currentPage = Math.max(0, Math.min(getPageCount() - 1, page));
            if (animated) {
                // A page's offset is its index times the pager width, which matches the width
                // onMeasure gives each page.
                smoothScrollTo(currentPage * getWidth(), 0);
            } else {
                scrollTo(currentPage * getWidth(), 0);
            }
            if (listener != null) {
                listener.onPageSelected(currentPage);
            }
        }

        // Snaps to the neighbouring page in the fling direction.
        @Override
        public void fling(int velocityX) {
            // Super is not called, so no free-scrolling fling runs. At scroll 1500 and width 1000
            // the position is 1.5: a positive velocity gives floor(1.5)+1 = 2, and any other
            // velocity gives ceil(1.5)-1 = 1. From exactly 1.0 the result is 2 or 0.
            userFling = true;
            // The width is floored at 1 so a pager that has not been laid out does not divide by
            // zero.
            float position = getScrollX() / (float) Math.max(1, getWidth());
            int page = velocityX > 0
                    ? (int) Math.floor(position) + 1
                    : (int) Math.ceil(position) - 1;
            setCurrentPage(page, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Forces every page to the pager's width so that one page fills the viewport; this
            // runs before super.onMeasure so the new widths apply in this pass.
            for (int i = 0; i < container.getChildCount(); i++) {
                ViewGroup.LayoutParams params = container.getChildAt(i).getLayoutParams();
                if (params.width != width) {
                    params.width = width;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // After a width change the old scroll offset no longer lands on a page boundary;
            // posting defers the re-scroll until after the new layout. The listener is not
            // notified.
            if (width != oldWidth) {
                post(this::scrollToCurrentPage);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Super runs first: on a fast enough release HorizontalScrollView calls fling, which
            // sets userFling and has already snapped.
            boolean handled = super.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (!userFling) {
                    // A slow release snaps to the nearest page by rounding, so 1.4 pages goes to
                    // page 1 and 1.6 pages goes to page 2.
                    setCurrentPage(Math.round(getScrollX() / (float) Math.max(1, getWidth())), true);
                }
                // Cleared on every up or cancel so that the next gesture starts fresh.
                userFling = false;
            }
            return handled;
        }

        private void scrollToCurrentPage() {
            // Uses the stored page as is, with no clamping and no listener call.
            scrollTo(currentPage * getWidth(), 0);
        }
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private CardFactory() {
    }

    private static String localize(String id) {
        // Reads titles from KeyPlans presets, unlike getLabel, which reads SchemeSet templates.
        return KeyPlans.findPreset(id).title;
    }

    /**
     * Returns a fixed-size list in which every subtitle is empty and every entry has tags; the
     * COMBINE entry uses a literal title instead of a lookup.
     */
    static List<ItemInfo> getPresets() {
        return Arrays.asList(
            new ItemInfo("daily", localize("daily"), "", "daily", "音乐", "除雾", "常用影像"),
            new ItemInfo("music", localize("music"), "", "music_direct", "播放", "上下曲", "静音", "吉听"),
            new ItemInfo("ac", localize("ac"), "", "ac_direct", "空调", "循环", "温度", "除雾"),
            new ItemInfo("image", localize("image"), "", "image_direct", "常用影像", "备用影像", "灵视标记"),
            new ItemInfo("summer", localize("summer"), "", "summer", "主副驾通风", "空调", "风量"),
            new ItemInfo("winter", localize("winter"), "", "winter", "座椅加热", "方向盘加热", "除雾"),
            new ItemInfo("seat", localize("seat"), "", "seat", "通风", "加热", "按摩"),
            new ItemInfo("passenger", localize("passenger"), "", "passenger", "副驾温度", "座椅", "遮阳帘"),
            new ItemInfo(COMBINE, "组合多套", "", COMBINE, "2～8 套", "整套切换", "记住当前")
        );
    }

    /**
     * count is not checked against the pager's page count; setCurrentPage clamps a tap on a dot
     * beyond the last page.
     */
    static LinearLayout createPagerWithDots(Activity activity, int count, PageScrollView pager) {
        LinearLayout dots = new LinearLayout(activity);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        List<View> dotViews = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            // Gives the click lambda its own copy of the loop index.
            final int page = i;
            dot.setOnClickListener(view -> selectPage(pager, page, view));
            int number = i + 1;
            dot.setContentDescription("第 " + number + " 页");
            dotViews.add(dot);
            dots.addView(dot);
        }
        // Replaces any listener the pager already had.
        PageListener listener = selected -> updateDots(dotViews, activity, selected);
        pager.setPageListener(listener);
        // Dots have no size or background until updateDots runs, so this immediate call is what
        // makes them visible. It marks page 0 whatever page the pager is on.
        listener.onPageSelected(0);
        return dots;
    }

    /**
     * Uses the same color for the enabled state and for the empty state set, which matches any
     * state, so disabled text is not dimmed.
     */
    static ColorStateList createEnabledColorList(int color) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[0]},
                new int[]{color, color}
        );
    }

    /**
     * Shared setup for both card kinds; the caller adds the text content and decides the minimum
     * height.
     */
    private static CardLayout createCardBase(Activity activity, int radiusPx, ItemInfo item, Runnable action, boolean large) {
        CardLayout card = new CardLayout(activity, large);
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                // Zero alpha keeps the rounded outline for clipping while casting no visible
                // shadow.
                outline.setAlpha(0f);
            }
        });
        // Clipping to the outline also rounds the icon wherever it reaches a corner.
        card.setClipToOutline(true);
        // The theme is read once here, so the background, icon and ripple stay as built after a
        // later night-mode change.
        boolean darkMode = isDarkMode(activity);
        card.setBackground(DrawableFactory.createCardDrawable(activity, radiusPx, darkMode));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(StagePlanIcons.resolveIcon(activity, item.iconKey, darkMode));
        icon.setScaleType(ImageView.ScaleType.FIT_END);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The icon starts at 0x0 and gets its real size from CardLayout.onMeasure. Large cards pin
        // it to the bottom end, and other cards center it vertically at the end.
        card.addView(icon, new FrameLayout.LayoutParams(
                0, 0, (large ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL) | Gravity.END));
        card.icon = icon;

        // The mask only limits where the ripple draws; its white color is never shown.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(radiusPx);
        card.setForeground(new RippleDrawable(
                ColorStateList.valueOf(darkMode ? 0x24FFFFFF : 0x14000000), null, mask));
        card.setClickable(true);
        card.setFocusable(true);
        // Runs action on each click, so callers must pass a non-null action.
        card.setOnClickListener(clicked -> runAction(action, clicked));
        return card;
    }

    static View createFeatureCard(Activity activity, ItemInfo item, Runnable action) {
        // Large card with no minimum height, so its height comes from the parent; the title and up
        // to two subtitle lines sit at the top start.
        CardLayout card = createCardBase(activity, PageModeViews.scaleSize(activity, 36), item, action, true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = createTextView(activity, item.title, 31, getTitleColor(activity), true);
        title.setLetterSpacing(.06f);
        content.addView(title);
        TextView subtitle = createTextView(activity, item.subtitle, 19, getSubtitleColor(activity), false);
        subtitle.setLetterSpacing(.03f);
        subtitle.setMaxLines(2);
        subtitle.setLineSpacing(PageModeViews.dpToPx(activity, 4), 1f);
        subtitle.setPadding(0, PageModeViews.scaleSize(activity, 12), 0, 0);
        content.addView(subtitle);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        params.setMarginStart(PageModeViews.scaleSize(activity, 30));
        params.setMarginEnd(PageModeViews.scaleSize(activity, 24));
        params.topMargin = PageModeViews.scaleSize(activity, 28);
        card.addView(content, params);
        // Joins title and subtitle with a full-width comma; with an empty subtitle the comma is
        // still spoken after the title.
        card.setContentDescription(item.title + "，" + item.subtitle);
        return card;
    }

    static View createTitledCard(Activity activity, ItemInfo item, Runnable action) {
        CardLayout card = createCardBase(activity, PageModeViews.scaleSize(activity, 34), item, action, false);
        // The minimum height gives onMeasure a nonzero height to size the icon from when the
        // parent leaves the height unspecified.
        card.setMinimumHeight(PageModeViews.scaleSize(activity, 168));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = createTextView(activity, item.title, 30, getTitleColor(activity), true);
        title.setLetterSpacing(.08f);
        content.addView(title);
        // Shows the tags as dot-separated text on up to two lines; an item with no tags gets empty
        // text.
        TextView tags = createTextView(activity, TextUtils.join(" · ", item.tags), 18,
                getSubtitleColor(activity), false);
        tags.setLetterSpacing(.04f);
        tags.setMaxLines(2);
        tags.setLineSpacing(PageModeViews.dpToPx(activity, 4), 1f);
        tags.setPadding(0, PageModeViews.scaleSize(activity, 14), 0, 0);
        content.addView(tags);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        params.setMarginStart(PageModeViews.scaleSize(activity, 30));
        // The end margin keeps the text block away from the end edge, where the icon is placed.
        params.setMarginEnd(PageModeViews.scaleSize(activity, 168));
        card.addView(content, params);
        card.setContentDescription(item.title + "，" + TextUtils.join("、", item.tags));
        return card;
    }

    private static TextView createTextView(Activity activity, String text, float sp,
                                           int color, boolean bold) {
        // Text defaults to one ellipsized line, and callers raise maxLines for secondary text; the
        // size is set in sp after PageModeViews.scaleFont.
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(createEnabledColorList(color));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, PageModeViews.scaleFont(activity, sp));
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private static boolean isDarkMode(Activity activity) {
        // True only when the configuration says night mode is on; an undefined night mode counts
        // as light.
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static int getTitleColor(Activity activity) {
        return DrawableFactory.surfaceColor(isDarkMode(activity));
    }

    private static int getSubtitleColor(Activity activity) {
        return DrawableFactory.textColor(isDarkMode(activity));
    }

    /**
     * Builds a new background and new params for every dot on each call. The selected dot is 31dp
     * wide and the others 21dp, all 7dp tall and 11dp apart, so three dots with page 1 selected
     * make 21+11+31+11+21 = 95dp. An index outside the list highlights no dot.
     */
    private static void updateDots(List<View> dots, Activity activity, int selected) {
        for (int i = 0; i < dots.size(); i++) {
            View dot = dots.get(i);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(PageModeViews.dpToPx(activity, 4));
            drawable.setColor(i == selected ? 0xFF3B82F6 : 0x4D8B97AA);
            dot.setBackground(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    PageModeViews.dpToPx(activity, i == selected ? 31 : 21),
                    PageModeViews.dpToPx(activity, 7));
            if (i > 0) {
                params.setMarginStart(PageModeViews.dpToPx(activity, 11));
            }
            dot.setLayoutParams(params);
        }
    }

    /**
     * Adapts a dot click to setCurrentPage; the clicked view is not used.
     */
    private static void selectPage(PageScrollView pager, int page, View ignored) {
        pager.setCurrentPage(page, true);
    }

    private static void runAction(Runnable action, View ignored) {
        action.run();
    }

    /**
     * Reads the template title from SchemeSet for the item lists below.
     */
    private static String getLabel(String id) {
        return SchemeSet.findTemplate(id).title;
    }

    private static String getDescription(String id) {
        return SchemeSet.findTemplate(id).description;
    }

    /**
     * Returns a growable list in display order: six fixed items, the TALK item only when
     * includeTalk is true, then four more, for 10 or 11 entries. None of these items carry tags.
     */
    static List<ItemInfo> getItems(boolean includeTalk) {
        List<ItemInfo> items = new ArrayList<>(Arrays.asList(
                new ItemInfo("daily", getLabel("daily"), getDescription("daily"), "daily"),
                new ItemInfo("ac_direct", getLabel("ac_direct"), getDescription("ac_direct"), "ac_direct"),
                new ItemInfo("music_direct", getLabel("music_direct"), getDescription("music_direct"), "music_direct"),
                new ItemInfo("drive_direct", getLabel("drive_direct"), getDescription("drive_direct"), "drive_direct"),
                new ItemInfo(MORE, "更多方案：共十一套", "空调、驾驶、音乐、季节、座椅等", MORE),
                new ItemInfo(COMBINE, "组合多套", "选择 2～11 套 · 长按打开/旋转选择", COMBINE)
        ));
        // Inserted right after COMBINE, so every later item moves down one position when it is
        // present.
        if (includeTalk) {
            items.add(new ItemInfo(TALK, "配置车外喊话", "缺少喊话功能时，先按本车通道完成配置", TALK));
        }
        items.addAll(Arrays.asList(
                new ItemInfo("image_direct", getLabel("image_direct"), getDescription("image_direct"), "image_direct"),
                new ItemInfo("summer", getLabel("summer"), getDescription("summer"), "summer"),
                new ItemInfo("winter", getLabel("winter"), getDescription("winter"), "winter"),
                new ItemInfo("seat", getLabel("seat"), getDescription("seat"), "seat")
        ));
        return items;
    }

    /**
     * Returns a fixed-size list of three menu entries with SchemeSet descriptions and no tags.
     */
    static List<ItemInfo> getMenuItems() {
        return Arrays.asList(
                new ItemInfo("ac_menu", getLabel("ac_menu"), getDescription("ac_menu"), "ac_menu"),
                new ItemInfo("car_menu", getLabel("car_menu"), getDescription("car_menu"), "car_menu"),
                new ItemInfo("passenger", getLabel("passenger"), getDescription("passenger"), "passenger")
        );
    }

    /**
     * Returns a fixed-size list of twelve entries with empty subtitles; their tags supply the text
     * that createTitledCard displays.
     */
    static List<ItemInfo> getDirectItems() {
        return Arrays.asList(
                new ItemInfo("ac_direct", getLabel("ac_direct"), "", "ac_direct", "温度", "循环", "除雾", "空调"),
                new ItemInfo("drive_direct", getLabel("drive_direct"), "", "drive_direct", "驾驶模式", "影像", "雾灯", "喊话"),
                new ItemInfo("music_direct", getLabel("music_direct"), "", "music_direct", "音量", "上下曲", "吉听控制窗"),
                new ItemInfo("daily", getLabel("daily"), "", "daily", "音量", "播放暂停", "除雾", "临时菜单"),
                new ItemInfo("image_direct", getLabel("image_direct"), "", "image_direct", "音量", "影像", "灵视标记", "快捷菜单"),
                new ItemInfo("ac_menu", getLabel("ac_menu"), "", "ac_menu", "温度", "风量", "风向", "座椅"),
                new ItemInfo("car_menu", getLabel("car_menu"), "", "car_menu", "驾驶", "灯光", "空调", "遮阳帘"),
                new ItemInfo("summer", getLabel("summer"), "", "summer", "温度", "风量", "主副驾通风"),
                new ItemInfo("winter", getLabel("winter"), "", "winter", "温度", "座椅加热", "除雾"),
                new ItemInfo("seat", getLabel("seat"), "", "seat", "通风", "加热", "按摩", "按摩程序"),
                new ItemInfo("passenger", getLabel("passenger"), "", "passenger", "副驾温度", "通风", "加热", "按摩"),
                new ItemInfo(COMBINE, "组合多套", "", COMBINE, "2～11 套", "长按切套", "记住当前")
        );
    }
}
