/*
 * Rebuilds the home header as a FrameLayout that holds the brand, back button, title and tab strip
 * at fixed dp positions, with a robot button centered on top. layoutHeader pulls those views out
 * of their current parents, clears the header and re-adds them with new LayoutParams.
 * createRobotButton supplies the robot view, which resizes itself while attached. It reruns its
 * sizing whenever its parent lays out or the eva_home_size preference changes, shrinks to fit the
 * free space around the parent's center line, and then grows the header, or the stage content's
 * minimum height, so the robot has room.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Rebuilds Home around the embedded EVA robot while preserving the existing top-bar views. */
final class HomeLayout {

    private static int dp(MainActivity a, int v) {
        return ViewFactory.dpToPx(a, v);
    }

    /**
     * Header height in px is 112 dp when compact or 196 dp otherwise, plus however far the scaled
     * robot's 100 dp base height exceeds 100 dp.
     */
    static int headerHeight(MainActivity a, boolean compact) {
        // EVA size is a percentage; e.g. size 150 at density 1 gives 150*100/100 - 100 = 50 px of
        // reserve, so a compact header is 162 px, and sizes at or below 100 add nothing.
        int robotReserve = Math.max(0, EvaSizeSettings.getEvaSize(a) * dp(a, 100) / 100 - dp(a, 100));
        return dp(a, compact ? 112 : 196) + robotReserve;
    }

    static void layoutHeader(MainActivity a) {
        FrameLayout header = a.findViewById(R.id.home_header);
        View brand = a.findViewById(R.id.header_brand), back = a.findViewById(R.id.header_back);
        View title = a.findViewById(R.id.header_title);
        View legacyTabs = a.findViewById(R.id.home_tab_scroll);
        // The older scrollable tab container is used when the layout has one; otherwise the plain
        // tab row is moved.
        View tabs = legacyTabs != null ? legacyTabs : a.findViewById(R.id.home_tabs);

        // Each view is detached from its current parent first, because a view that still has a
        // parent cannot be added to the header; views absent from the layout are skipped.
        for (View v : new View[]{brand, back, title, tabs}) {
            if (v != null) {
                ViewGroup p = (ViewGroup) v.getParent();
                p.removeView(v);
            }
        }

        // Clearing the header also drops any earlier robot button, so calling this again does not
        // stack a second one.
        header.removeAllViews();
        header.setPadding(dp(a, 28), 0, dp(a, 28), 0);
        addIfPresent(header, brand, dp(a, 220), dp(a, 100), Gravity.START | Gravity.TOP, 0);
        addIfPresent(header, back, dp(a, 70), dp(a, 70), Gravity.START | Gravity.TOP, dp(a, 13));
        addIfPresent(header, title, FrameLayout.LayoutParams.WRAP_CONTENT, dp(a, 80), Gravity.START | Gravity.TOP, dp(a, 8));
        // The title's left margin places it beside the 70 dp back button instead of over it.
        if (title != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = dp(a, 84);
            title.setLayoutParams(params);
        }

        // Tabs span the full width along the bottom edge.
        addIfPresent(header, tabs, FrameLayout.LayoutParams.MATCH_PARENT, dp(a, 84), Gravity.BOTTOM, dp(a, 4));

        // Added last so the robot draws above the other header children; the 144 x 100 dp size is
        // only a start value that update recalculates once the view is attached.
        addIfPresent(header, createRobotButton(a), dp(a, 144), dp(a, 100), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0);

    }

    /**
     * Null views are skipped, so layouts that lack one of the optional header views still build.
     */
    private static void addIfPresent(FrameLayout parent, View child, int width, int height, int gravity, int topMargin) {
        if (child == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        params.topMargin = topMargin;
        parent.addView(child, params);
    }

    /**
     * The robot view's class is local so that its fields and listeners can use the activity passed
     * in.
     */
    static OrbView createRobotButton(MainActivity a) {
        class RobotView extends OrbView {
            private final MainActivity activity = a;
            /**
             * Preference store whose eva_home_size key triggers resizing.
             */
            private final SharedPreferences prefs =
                    new DeviceRepository(a).getPreferences();
            private ViewGroup parentGroup;

            private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
                    (p, key) -> {
                        if ("eva_home_size".equals(key)) {
                            update();
                        }
                    };

            /**
             * Any relayout of the parent reruns update, since the parent width and the candidate
             * views' positions feed the size limit.
             */
            private final View.OnLayoutChangeListener layoutListener =
                    (v, l, t, r, b, ol, ot, or, ob) -> update();

            RobotView(Context context) {
                super(context);
            }

            /**
             * The parent is cached here and used until detach; each registration made here is
             * removed in onDetachedFromWindow.
             */
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                parentGroup = (ViewGroup) getParent();
                parentGroup.addOnLayoutChangeListener(layoutListener);
                prefs.registerOnSharedPreferenceChangeListener(prefListener);
                update();
            }

            @Override
            protected void onDetachedFromWindow() {
                // Listeners are removed before the superclass detach, and parentGroup is cleared
                // so that a late callback makes update return early.
                prefs.unregisterOnSharedPreferenceChangeListener(prefListener);

                if (parentGroup != null) {
                    parentGroup.removeOnLayoutChangeListener(layoutListener);
                }
                parentGroup = null;
                super.onDetachedFromWindow();
            }

            /**
             * Recomputes the robot's size so that it visually fits inside
             * its parent container.
             *
             * <p>The robot base size is derived from the user's EVA size
             * setting. After scaling it, the method also searches all
             * candidate views, keeps only currently visible ones, and
             * measures each visible candidate's horizontal gap to the
             * parent center line. Each gap yields a maximum allowed robot
             * width, and the final width is the minimum of these limits.
             * When the target width exceeds that limit, the height is
             * scaled proportionally so the robot keeps the same aspect
             * ratio.
             *
             * <p>After computing the final dimensions, it updates the
             * robot view's LayoutParams. On the home stage, it also adjusts
             * the minimum height of the first child to reserve enough space
             * for the robot; otherwise it updates the parent view height.
             */
            private void update() {
                // Runs only while attached, and only when the view sits in a FrameLayout, because
                // the LayoutParams cast below needs that type.
                if (parentGroup == null) {
                    return;
                }

                if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                    return;
                }

                // The robot sits either in the home stage or in the header; the two places use
                // different base sizes, different lists of views to avoid and different steps for
                // reserving space.
                boolean isStageHome = (parentGroup.getId() == R.id.stage_home);


                int scale = EvaSizeSettings.getEvaSize(activity);
                // Base size is multiplied by the EVA percentage; e.g. in the header at scale 120
                // and density 1, 144 x 100 becomes 172 x 120 px, since integer division truncates
                // 172.8.
                int width = isStageHome
                        ? scale * PageModeViews.scaleSize(activity, 156) / 100
                        : scale * dp(activity, 144) / 100;
                int height = isStageHome
                        ? scale * PageModeViews.scaleSize(activity, 116) / 100
                        : scale * dp(activity, 100) / 100;


                // maxWidth starts at the parent's inner width and only shrinks as candidates are
                // checked.
                int centerX = parentGroup.getWidth() / 2;
                int maxWidth = parentGroup.getWidth() - parentGroup.getPaddingLeft() - parentGroup.getPaddingRight();

                int[] candidateIds = isStageHome
                        ? new int[]{R.id.stage_status, R.id.stage_slogan,
                        R.id.stage_action_functions, R.id.stage_action_devices,
                        R.id.stage_action_settings}
                        : new int[]{R.id.header_brand, R.id.header_title};

                for (int candidateId : candidateIds) {
                    View v = parentGroup.findViewById(candidateId);
                    // Hidden, absent or not-yet-measured candidates impose no limit.
                    if (v == null || !v.isShown() || v.getWidth() == 0) {
                        continue;
                    }

                    int[] loc = new int[2];
                    int[] parentLoc = new int[2];
                    v.getLocationInWindow(loc);
                    // Both positions are read in window coordinates and subtracted, which gives
                    // the candidate's left edge relative to the parent even when the candidate is
                    // nested deeper.
                    parentGroup.getLocationInWindow(parentLoc);

                    int left = loc[0] - parentLoc[0];
                    int right = left + v.getWidth();

                    int margin;
                    // Gap to the center line is measured from the right edge when the candidate
                    // lies wholly left of center, from the left edge when it lies wholly right,
                    // and is zero when it straddles the center.
                    if (right <= centerX) {
                        margin = centerX - right;
                    } else if (left >= centerX) {
                        margin = left - centerX;
                    } else {
                        margin = 0;
                    }
                    // The centered robot's half-width may use the gap minus 10 dp, but never less
                    // than 28 dp; e.g. a 100 px gap at density 1 allows 90 px per side and caps
                    // the width at 180 px, while a straddling view caps it at 56 dp.
                    int limit = Math.max(dp(activity, 28), margin - dp(activity, 10));
                    maxWidth = Math.min(maxWidth, limit * 2);
                }

                // Shrinks proportionally; e.g. 200 x 150 against a 180 px cap gives a height of
                // 150*180/200 = 135, so the result is 180 x 135, with height kept at least 1.
                if (maxWidth > 0 && width > maxWidth) {
                    int adjustedHeight = height * maxWidth / width;
                    width = maxWidth;
                    height = Math.max(1, adjustedHeight);
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                // Layout params are reassigned only on a real change, because setLayoutParams
                // requests a new layout that would call update again through the parent's layout
                // listener.
                if (params.width != width || params.height != height) {
                    params.width = width;
                    params.height = height;
                    setLayoutParams(params);
                }

                if (isStageHome) {
                    ViewGroup stageContent = parentGroup.findViewById(R.id.stage_content);
                    if (stageContent != null) {
                        // parentHeight holds the stage content's top padding; the first child's
                        // minimum height covers whatever part of the robot (top margin plus
                        // height) extends below that padding, e.g. margin 20, height 135 and
                        // padding 100 give 55.
                        int parentHeight = stageContent.getPaddingTop();
                        View firstChild = stageContent.getChildAt(0);
                        int min = Math.max(0, params.topMargin + height - parentHeight);
                        if (firstChild.getMinimumHeight() != min) {
                            firstChild.setMinimumHeight(min);
                        }

                    }
                } else {
                    // In the header, the parent itself is resized to headerHeight, with the
                    // compact variant chosen from the device repository.
                    boolean compact = new DeviceRepository(activity).isNotClassic();
                    int header = headerHeight(activity, compact);
                    ViewGroup.LayoutParams stageParams = parentGroup.getLayoutParams();
                    if (stageParams.height != header) {
                        stageParams.height = header;
                        parentGroup.setLayoutParams(stageParams);
                    }
                }
            }
        }

        RobotView b = new RobotView(a);
        b.setScale(1.35f);
        b.setContentDescription("EVA 机器人，连接与表情");
        b.setClickable(true);
        b.setFocusable(true);
        // A click opens the robot panel; a long press opens it on its home view and returns true
        // so the press is consumed.
        b.setOnClickListener(v -> openRobotPanel(a, v));
        b.setOnLongClickListener(v -> onLongPressOpen(a, v));
        return b;
    }

    private static void openRobotPanel(MainActivity a, View v) {
        EvaPanel panel = new EvaPanel(a);
        panel.show();
    }

    private static boolean onLongPressOpen(MainActivity a, View v) {
        EvaPanel panel = new EvaPanel(a);
        panel.showHome();
        return true;
    }
}
