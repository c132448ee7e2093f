/*
 * Builds themed function cards and arranges up to seven of them as a horizontal 3D carousel inside
 * a FrameLayout, tilting, scaling, fading and raising each card by its distance from the centre.
 * Cards come from createCard and the caller adds them to the frame. snapTo jumps straight to a
 * centre, while animateTo and scrollTo drive a ValueAnimator; its frames and its final snap all
 * end in layoutCarousel. layoutCarousel lets the frame's CardSlotPool assign pooled views to
 * items, rebinds only cards whose CardBinding snapshot differs, then places each through
 * layoutCard. Per-card state travels in View tags keyed by the TAG_ constants, and animation state
 * lives in static fields shared by every frame.
 */
package com.lanvevio.jiplus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

final class ThemeCardRenderer {
    /**
     * Number of card slots the carousel positions. Slot k sits at offset k - 3 from the centre, so
     * slot 3 is the focused one and offsets run from -3 to 3.
     */
    static final int SLOT_COUNT = 7;

    /**
     * Integer keys for View.setTag(int, Object), plus view ids set with setId, that tie per-card
     * state and child views together across the create, bind, scale and layout passes. Each value
     * must stay distinct from the others, or one tag would overwrite another.
     */
    private static final int TAG_THEME_KEY = 2131562545;
    private static final int TAG_STROKE_COLOR = 2131562546;
    private static final int TAG_ITEM_INDEX = 2131562547;
    private static final int ID_SUBTITLE_EXTRA = 2131562561;
    private static final int ID_FOOTER = 2131562563;
    private static final int ID_DIVIDER_TOP = 2131562564;
    private static final int ID_SPACER_TOP = 2131562565;
    private static final int ID_SPACER_BOTTOM = 2131562566;
    private static final int TAG_TEXT_SIZE = 2131562567;
    private static final int TAG_ICON_SIZE = 2131562568;
    private static final int TAG_PADDING = 2131562569;
    private static final int TAG_CARD_STATE = 2131562570;
    private static final int TAG_SCALE = 2131562571;
    private static final int TAG_BACKGROUND = 2131562572;
    private static final int TAG_SLOT_POOL = 2131562573;
    /**
     * Ten two-colour pairs per theme. choosePalette picks one pair by hashing the item, and
     * buildGradientBackground uses element 0 and element 1 as the gradient's start and end
     * colours. PALETTE_DEFAULT serves every theme that paletteForTheme does not list.
     */
    static final int[][] PALETTE_DEFAULT = new int[][]{
            {-14043402, -16615491},
            {-5552196, -9823334},
            {-36797, -2604267},
            {-1092784, -3790808},
            {-14244198, -16750244},
            {-8497214, -12245088},
            {-10044566, -13730510},
            {-14235942, -16743537},
            {-13784, -688361},
            {-1294214, -5434281}
    };
    /**
     * Pairs used for neon_glass. buildGradientBackground ORs full alpha into them, so whatever
     * alpha bits are stored here do not reach the gradient.
     */
    static final int[][] PALETTE_NEON = new int[][]{
            {-866440034, -299233192},
            {-870434166, -301260982},
            {-859957155, -294973638},
            {-871467888, -301452476},
            {-865261351, -298121372},
            {-872191583, -301184402},
            {-858052745, -293398461},
            {-871853646, -300528029},
            {-864273683, -297001579},
            {-869964821, -300008822}
    };
    /**
     * Pairs used for soft_cockpit. buildGradientBackground keeps only their RGB bits and applies
     * alpha 0xF2 in place of the alpha they carry.
     */
    static final int[][] PALETTE_SOFT = new int[][]{
            {-386668289, -655829768},
            {-387386113, -657135368},
            {-385879819, -654779160},
            {-387383304, -657132308},
            {-385877776, -654776108},
            {-386861825, -656612104},
            {-386338561, -655827724},
            {-386859014, -656608020},
            {-385878544, -654777128},
            {-386535169, -655827720}
    };
    /**
     * Pairs used for cyber_metal, drawn as a top-right to bottom-left gradient instead of the
     * top-left to bottom-right one the other themes use.
     */
    static final int[][] PALETTE_CYBER = new int[][]{
            {-14012872, -15592164},
            {-13486529, -15328734},
            {-12963284, -15068144},
            {-13880260, -15722464},
            {-13357000, -15199204},
            {-13748678, -15591396},
            {-13093842, -14936046},
            {-13617092, -15459296},
            {-13225414, -15067616},
            {-13881288, -15723492}
    };

    /** Reuses the frame's card views so that a card already bound to an item keeps showing it after recentering. */
    private static final class CardSlotPool {
        /**
         * Card view currently assigned to each slot. After every bindItems it holds the same views
         * the constructor found, only reordered, with null entries where the frame had fewer than
         * seven cards.
         */
        final View[] slots = new View[SLOT_COUNT];
        /**
         * Working copy built during bindItems and copied back at the end. Candidate lookups in
         * slots therefore still see the previous assignment while the new one is assembled.
         */
        final View[] scratchSlots = new View[SLOT_COUNT];
        /**
         * Marks which entries of slots have already been handed to a new slot during the current
         * bindItems, so no view is used twice.
         */
        final boolean[] claimed = new boolean[SLOT_COUNT];
        /**
         * Centre, item count and theme of the last bindItems call; a repeat call with the same
         * three values returns without reshuffling. The count is never -1, so the first call
         * always runs.
         */
        int lastIndex = -1;
        int lastCount = -1;
        String themeKey;

        /**
         * Collects the first seven LinearLayout children in child order and skips other children
         * such as the stage or companion ImageView. layoutCarousel builds the pool once per frame
         * and caches it on the frame, so cards added after the first layout are not seen by it.
         */
        CardSlotPool(FrameLayout layout) {
            int slotIndex = 0;
            for (int childIndex = 0; childIndex < layout.getChildCount() && slotIndex < SLOT_COUNT; childIndex++) {
                View child = layout.getChildAt(childIndex);
                if (child instanceof LinearLayout) {
                    slots[slotIndex++] = child;
                }
            }
        }

        /**
         * Reorders slots so that a view already showing the item a slot needs is reused for that
         * slot. The first pass compares each slot's target item with every unclaimed view's
         * CardBinding. The second pass gives the leftover views, in their old order, to slots that
         * found no match, and layoutCarousel then rebinds those. When the centre moves by one,
         * views whose item is still needed follow it to its new slot instead of being rebound.
         */
        void bindItems(List<FunctionCatalog.Binding> items, int centerIndex, String theme) {
            int count = items == null ? 0 : items.size();
            // Only the centre, count and theme are compared, so a list whose contents change at
            // the same size keeps the old assignment. layoutCarousel still catches the change,
            // because it rebinds any card whose CardBinding does not match.
            if (lastIndex == centerIndex && lastCount == count && TextUtils.equals(themeKey, theme)) {
                return;
            }
            Arrays.fill(scratchSlots, null);
            Arrays.fill(claimed, false);
            for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
                // Uses the same item index layoutCarousel computes for slot offset slotIndex - 3.
                // With an empty list every slot maps to -1 and to no item.
                int itemIndex = count == 0 ? -1 : CarouselMath.wrapAdd(centerIndex, slotIndex - 3, count);
                FunctionCatalog.Binding binding = itemIndex < 0 ? null : items.get(itemIndex);
                for (int candidate = 0; candidate < SLOT_COUNT; candidate++) {
                    View view = slots[candidate];
                    if (!claimed[candidate] && view != null) {
                        Object tag = view.getTag(TAG_CARD_STATE);
                        // With no explicit theme, each view is compared under the theme stored on
                        // it, which is also the theme layoutCarousel resolves for that card.
                        String viewTheme = theme == null ? themeOf(view) : theme;
                        // The index key mirrors layoutCarousel's displayIndex: the item index when
                        // there is one, the slot index otherwise. A match here therefore means
                        // layoutCarousel will find that the card needs no rebinding.
                        if (tag instanceof CardBinding && ((CardBinding) tag).matchesItem(binding, viewTheme, itemIndex < 0 ? slotIndex : itemIndex)) {
                            scratchSlots[slotIndex] = view;
                            claimed[candidate] = true;
                            break;
                        }
                    }
                }
            }
            // Fills unmatched slots with unclaimed views in pool order. Each pass claims at most
            // one view per slot and there are as many candidates as slots, so every slot ends with
            // exactly one entry.
            for (int slotIndex = 0; slotIndex < SLOT_COUNT; slotIndex++) {
                if (scratchSlots[slotIndex] == null) {
                    for (int candidate = 0; candidate < SLOT_COUNT; candidate++) {
                        if (!claimed[candidate]) {
                            scratchSlots[slotIndex] = slots[candidate];
                            claimed[candidate] = true;
                            break;
                        }
                    }
                }
            }
            // The new assignment becomes visible to layoutCarousel only here, after both passes
            // have finished.
            System.arraycopy(scratchSlots, 0, slots, 0, SLOT_COUNT);
            lastIndex = centerIndex;
            lastCount = count;
            themeKey = theme;
        }
    }

    /** What a card was last bound to, so unchanged cards are not rebound. */
    private static final class CardBinding {
        final boolean empty;
        final String id;
        final String theme;
        final int index;
        final String label;
        final String code;
        final String customIcon;
        final String actionType;
        final String actionTarget;
        final String actionParam;

        /**
         * Snapshots the fields that matchesItem later compares, plus the theme and display index
         * the card was bound under. A null item records an empty card with all item fields null.
         */
        CardBinding(FunctionCatalog.Binding item, String theme, int index) {
            empty = item == null;
            id = item == null ? null : item.id;
            this.theme = theme;
            this.index = index;
            label = item == null ? null : VehicleLabels.functionLabel(item);
            code = item == null ? null : item.action;
            customIcon = item == null ? null : item.icon;
            actionType = item == null ? null : item.controlMode;
            actionTarget = item == null ? null : item.target;
            actionParam = item != null ? item.writeValue : null;
        }

        /**
         * True only when the index, theme, emptiness and every recorded item field equal the
         * candidate's. In layoutCarousel the stored theme is the resolved one, which themeOf
         * guarantees is non-null.
         */
        boolean matchesItem(FunctionCatalog.Binding item, String theme, int index) {
            return this.index == index && this.theme.equals(theme) && empty == (item == null)
                    && TextUtils.equals(id, item == null ? null : item.id)
                    && TextUtils.equals(label, item == null ? null : item.title)
                    && TextUtils.equals(code, item == null ? null : item.action)
                    && TextUtils.equals(customIcon, item == null ? null : item.icon)
                    && TextUtils.equals(actionType, item == null ? null : item.controlMode)
                    && TextUtils.equals(actionTarget, item == null ? null : item.target)
                    && TextUtils.equals(actionParam, item != null ? item.writeValue : null);
        }
    }

    /**
     * Design card height in dp. It is the fallback height before the frame is measured and the
     * reference height that both scale functions divide by.
     */
    private static final float BASE_HEIGHT = 493f;

    /**
     * Sizes in dp for icons and padding, or in sp for text through setTextSizeTagged.
     * bindPosterCard also passes SIDE_PADDING and ICON_SIZE_MEDIUM as sp text sizes.
     */
    private static final float SIDE_PADDING = 22f;
    private static final float ICON_SIZE_SMALL = 58f;
    private static final float ICON_SIZE_LARGE = 108f;
    private static final float TITLE_SIZE = 64f;
    private static final float ICON_SIZE_XLARGE = 148f;
    private static final float TITLE_SIZE_LARGE = 64f;
    private static final float ICON_SIZE_MEDIUM = 58f;
    private static final float ICON_SIZE_FRAME = 108f;
    /**
     * Incremented by each stopAnimation. Listeners capture the value when they start and ignore
     * callbacks once it has moved, so a replaced or cancelled animator can no longer lay out the
     * frame.
     */
    private static int animationGeneration;
    /**
     * Animation state is static, so all frames share one running animator and one set of indices.
     * Starting an animation stops any running on another frame.
     */
    private static ValueAnimator animator;
    private static boolean animating;
    /**
     * Centre that the running or last requested move aims at. Integer.MIN_VALUE never equals a
     * real centre, so no early request is mistaken for one already under way.
     */
    private static int targetIndex = Integer.MIN_VALUE;
    /**
     * currentIndex is the centre the animation counts its offsets from, startOffset is the offset
     * layoutCarousel last drew, and targetOffset is the offset the animation ends on. animateTo
     * reads all three to resume a slide mid-flight.
     */
    private static int currentIndex = -1;
    private static float startOffset;
    private static float targetOffset;

    private ThemeCardRenderer() {
    }

    static boolean isAnimating() {
        return animating;
    }

    /**
     * Card height is 88% of the frame height, held between 280 and 860 dp. For example, a 1000 px
     * frame at density 1.5 gives 880 px, inside 420..1290. A null or unmeasured frame falls back
     * to BASE_HEIGHT dp.
     */
    static int computeCardHeight(FrameLayout frame, float density) {
        int frameHeight = frame == null ? 0 : frame.getHeight();
        if (frameHeight <= 0) {
            return Math.round(BASE_HEIGHT * density);
        }
        return clampInt(Math.round(frameHeight * 0.88f), Math.round(280f * density), Math.round(860f * density));
    }

    /**
     * Card width is 30% of the frame width within 220..640 dp, or 504 dp before measurement. A
     * 1920 px frame at density 1 gives 576 px.
     */
    static int computeCardWidth(FrameLayout frame, float density) {
        int frameWidth = frame == null ? 0 : frame.getWidth();
        if (frameWidth <= 0) {
            return Math.round(504f * density);
        }
        return clampInt(Math.round(frameWidth * 0.30f), Math.round(220f * density), Math.round(640f * density));
    }

    /**
     * Both clamp helpers test min first, so if min exceeds max they return min.
     */
    private static float clampFloat(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * On API 28 and later, sets the ambient and spot shadow colours to transparent, so the cards'
     * large elevations order them in depth without drawing a shadow. Failures are swallowed, and
     * older versions keep their default shadows.
     */
    private static void disableShadowColors(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                view.setOutlineAmbientShadowColor(0);
                view.setOutlineSpotShadowColor(0);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clips the view to a rounded rectangle of the given radius. The provider reads the view's
     * current size each time the outline is queried, so it stays correct after resizing.
     */
    private static void setRoundedOutline(View view, final float radius) {
        if (view != null) {
            view.setClipToOutline(true);
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View target, Outline outline) {
                    outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
                }
            });
        }
    }

    /**
     * Returns a two-digit number from 01 to 99 that wraps: index 0 gives 01, 9 gives 10, 98 gives
     * 99 and 99 wraps back to 01. Negative indices give 00.
     */
    private static String formatIndex(int index) {
        int number = index < 0 ? 0 : index % 99 + 1;
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    /**
     * Lays out the carousel at rest on centerIndex. A request for the centre that a running
     * animation is already heading to is ignored, so the slide is not cut short. Any other request
     * stops the animation first, then draws with offset 0.
     */
    static void snapTo(FrameLayout frame, String theme, List<FunctionCatalog.Binding> items, int centerIndex, float density) {
        if (animating && targetIndex == centerIndex) {
            return;
        }
        if (animating) {
            stopAnimation();
        }
        layoutCarousel(frame, theme, items, centerIndex, 0f, density);
    }

    /**
     * Invalidates every pending callback by incrementing the generation, then detaches the
     * animator. Listeners are removed before cancel, so the end callback that cancel delivers
     * never reaches the stale onAnimationEnd. Each step swallows its own failure so the remaining
     * steps still run.
     */
    static void stopAnimation() {
        animating = false;
        animationGeneration++;
        ValueAnimator running = animator;
        if (running == null) {
            return;
        }
        animator = null;
        try {
            running.removeAllUpdateListeners();
        } catch (Throwable ignored) {
        }
        try {
            running.removeAllListeners();
        } catch (Throwable ignored) {
        }
        try {
            running.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Slides toward targetCenter with direction 0, which leaves the way round to CarouselMath.
     */
    static void scrollTo(FrameLayout frame, String theme, List<FunctionCatalog.Binding> items, int currentCenter, int targetCenter, float density) {
        animateTo(frame, theme, items, currentCenter, targetCenter, density, 0);
    }

    /**
     * Slides the carousel from currentCenter to targetCenter by animating a fractional offset that
     * layoutCarousel applies around a fixed base index, then snaps to the target at the end. A
     * nonzero direction fixes the sign of travel through CarouselMath.stepDistance. A call made
     * while an animation runs resumes from the offset last drawn, and a repeated request for the
     * current target is ignored.
     */
    static void animateTo(final FrameLayout frame, final String theme, final List<FunctionCatalog.Binding> items, int currentCenter, final int targetCenter, final float density, int direction) {
        if (frame == null) {
            return;
        }
        // Nothing to slide: the list is empty, there is no movement, or the start is unknown. The
        // layout snaps directly and the target is recorded for later snapTo and animateTo calls.
        if (items == null || items.isEmpty() || currentCenter == targetCenter || currentCenter < 0) {
            stopAnimation();
            snapTo(frame, theme, items, targetCenter, density);
            targetIndex = targetCenter;
            targetOffset = 0f;
            return;
        }
        int totalItems = items.size();
        // With one or two items no slide is animated. The state is reset to rest at the target so
        // a later call starts fresh.
        if (totalItems <= 2) {
            stopAnimation();
            snapTo(frame, theme, items, targetCenter, density);
            targetIndex = targetCenter;
            currentIndex = targetCenter;
            startOffset = 0f;
            targetOffset = 0f;
            return;
        }
        // Captured before stopAnimation below clears the flag, because the resume branch depends
        // on whether a slide was already in progress.
        boolean wasAnimating = animating;
        if (wasAnimating && targetIndex == targetCenter) {
            return;
        }
        int fromIndex;
        float distanceEnd;
        float distanceStart;
        if (wasAnimating && currentIndex >= 0) {
            // Continue from wherever the running animation currently is.
            fromIndex = CarouselMath.wrapRounded(currentIndex, startOffset, totalItems);
            distanceStart = CarouselMath.fractionFromRound(startOffset);
            // Without a forced direction, CarouselMath.snapStep works out the end offset from the
            // previous target and its offset as well as the new target. With a direction,
            // stepDistance measures from the resume base.
            if (direction == 0) {
                distanceEnd = CarouselMath.snapStep(fromIndex, targetIndex, targetOffset, targetCenter, totalItems);
            } else {
                distanceEnd = CarouselMath.stepDistance(fromIndex, targetCenter, totalItems, direction);
            }
            // A forced direction whose target works out to the current position, while the
            // carousel is already partway along that direction, becomes a full lap. For example,
            // direction 1 with 5 items and 0.4 already travelled sets the end to 5, leaving 4.6 to
            // go.
            if (direction != 0 && distanceEnd == 0f && Integer.signum(direction) * distanceStart > 0f) {
                distanceEnd = Integer.signum(direction) * totalItems;
            }
        } else {
            // Starting from rest, the slide begins at offset 0 from currentCenter.
            fromIndex = currentCenter;
            distanceEnd = CarouselMath.stepDistance(currentCenter, targetCenter, totalItems, direction);
            distanceStart = 0f;
        }
        // Stops the old animator only after its offsets have been read. This also increments the
        // generation, which is why generation is read only afterwards.
        stopAnimation();
        float delta = distanceEnd - distanceStart;
        // A move of less than 0.001 item is not animated; the layout snaps and the state is reset
        // to rest.
        if (Math.abs(delta) < 0.001f) {
            snapTo(frame, theme, items, targetCenter, density);
            targetIndex = targetCenter;
            currentIndex = targetCenter;
            startOffset = 0f;
            targetOffset = 0f;
            return;
        }
        // The generation this animator owns; any later stopAnimation makes its callbacks no-ops.
        final int generation = animationGeneration;
        animating = true;
        targetIndex = targetCenter;
        currentIndex = fromIndex;
        startOffset = distanceStart;
        targetOffset = distanceEnd;
        ValueAnimator nav = ValueAnimator.ofFloat(0f, 1f);
        // Duration grows 90 ms per whole item travelled, plus 220 ms. A delta of 4.6 rounds to 5
        // and runs 670 ms, while any delta under 1.5 runs 310 ms.
        int steps = Math.max(1, Math.round(Math.abs(delta)));
        nav.setDuration(steps * 90 + 220);
        nav.setInterpolator(new DecelerateInterpolator(1.4f));
        // Locals copy the start state because a later animateTo may overwrite the static fields
        // while this animator's callbacks are still queued.
        final int baseIndex = fromIndex;
        final float fromOffset = distanceStart;
        final float toOffset = distanceEnd;
        nav.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (generation != animationGeneration) {
                    return;
                }
                // If the animated value cannot be read, progress stays 0 and the frame is redrawn
                // at the start offset.
                float progress = 0f;
                try {
                    progress = ((Float) animation.getAnimatedValue()).floatValue();
                } catch (Throwable ignored) {
                }
                // Interpolates linearly between the start and end offsets around baseIndex; from
                // 0.4 to 5 at progress 0.5 this draws offset 2.7. layoutCarousel also stores the
                // value as startOffset, so a new slide can resume from it.
                layoutCarousel(frame, theme, items, baseIndex, fromOffset + (toOffset - fromOffset) * progress, density);
            }
        });
        nav.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Skips the end callback of an animator that was stopped or replaced.
                if (generation != animationGeneration) {
                    return;
                }
                animator = null;
                // animating is cleared before snapTo; otherwise snapTo would see the slide still
                // heading to targetCenter and return without drawing the resting layout.
                animating = false;
                startOffset = 0f;
                currentIndex = targetCenter;
                snapTo(frame, theme, items, targetCenter, density);
            }
        });
        animator = nav;
        nav.start();
    }

    /**
     * Palette pair that the classic theme gives this item, for callers outside the carousel.
     */
    static int[] paletteForItem(FunctionCatalog.Binding item, int index) {
        return choosePalette("classic", item, index);
    }

    /**
     * The Default wrappers pass a null theme, so each card is laid out and bound under the theme
     * stored on it rather than under one shared theme.
     */
    static void snapToDefault(FrameLayout frame, List<FunctionCatalog.Binding> items, int centerIndex, float density) {
        snapTo(frame, null, items, centerIndex, density);
    }

    static void scrollToDefault(FrameLayout frame, List<FunctionCatalog.Binding> items, int currentIndex, int targetIndex, float density) {
        scrollTo(frame, null, items, currentIndex, targetIndex, density);
    }

    static void layoutCarouselDefault(FrameLayout frame, List<FunctionCatalog.Binding> items, int centerIndex, float offset, float density) {
        layoutCarousel(frame, null, items, centerIndex, offset, density);
    }

    static LinearLayout createDefaultCard(Context context, FunctionCatalog.Binding item, int index, float density) {
        return createCard(context, "classic", item, index, density);
    }

    /**
     * Rebinds a card under the theme stored on it and draws it as focused. It does not update the
     * card's CardBinding tag, so the next layoutCarousel compares against the previous snapshot.
     */
    static void bindCard(LinearLayout card, FunctionCatalog.Binding item, int index) {
        bindTextCard(card, themeOf(card), item, index, true);
    }

    /**
     * Theme names are normalised by DeviceRepository.normalizeClassicSkin before matching. Any
     * name it does not turn into one of the three listed gets PALETTE_DEFAULT.
     */
    static int[][] paletteForTheme(String theme) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        if ("neon_glass".equals(normalizedTheme)) return PALETTE_NEON;
        if ("soft_cockpit".equals(normalizedTheme)) return PALETTE_SOFT;
        if ("cyber_metal".equals(normalizedTheme)) return PALETTE_CYBER;
        return PALETTE_DEFAULT;
    }

    /**
     * Picks a colour pair that stays the same for the same item, so a card keeps its colours
     * whenever it is rebound. The key comes from the item's action and is replaced by a key from
     * its title unless that is null or auto. It is XORed with the id's hash, or with index * 31
     * when there is no id. For example, an item with no id at index 2 whose key resolves to null
     * gives 62 ^ 0 = 62, which selects pair 2 of 10.
     */
    static int[] choosePalette(String theme, FunctionCatalog.Binding item, int index) {
        int[][] palette = paletteForTheme(theme);
        String key = item == null ? "device" : IconResolver.mapCodeToKey(item.action);
        if (item != null && item.title != null) {
            String mapped = IconResolver.mapTextToKey(item.title);
            if (mapped != null && !"auto".equals(mapped)) {
                key = mapped;
            }
        }
        int hash = key == null ? 0 : key.hashCode();
        int identity = item == null || item.id == null ? index * 31 : item.id.hashCode();
        int pick = identity ^ hash;
        if (pick < 0) {
            pick = -pick;
        }
        return palette[pick % palette.length];
    }

    /**
     * Falls back to density 1 when the view or its resources are missing.
     */
    private static float getDensity(View anyView) {
        return anyView == null || anyView.getResources() == null ? 1f : anyView.getResources().getDisplayMetrics().density;
    }

    /**
     * Scale for poster-layout cards, taken from height alone: cardHeight over BASE_HEIGHT dp,
     * clamped to 0.45..1.9. An 880 px card at density 1.5 gives 880 / 739.5 ≈ 1.19.
     */
    private static float computeStageScale(int cardHeight, float density) {
        float base = Math.max(0.1f, density) * BASE_HEIGHT;
        float scale = cardHeight / base;
        if (scale < 0.45f) return 0.45f;
        if (scale > 1.9f) return 1.9f;
        return scale;
    }

    /**
     * Adds or removes the companion figure, then matches the full-frame stage image to the theme.
     * resolveStageImage returns 0 for every theme, so any existing stage view is removed and the
     * method returns at that point.
     */
    static void applyStage(FrameLayout frame, String theme) {
        if (frame == null) {
            return;
        }
        applyCompanion(frame, theme);
        View stageView = frame.findViewWithTag("theme_stage");
        int stageRes = resolveStageImage(theme);
        if (stageRes == 0) {
            if (stageView != null) frame.removeView(stageView);
            return;
        }
        // A stage view of the wrong type is replaced. A new one is inserted at child index 0, so
        // it draws below the cards, and is marked unimportant for accessibility.
        ImageView image = stageView instanceof ImageView ? (ImageView) stageView : null;
        if (image == null) {
            if (stageView != null) frame.removeView(stageView);
            image = new ImageView(frame.getContext());
            image.setTag("theme_stage");
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(image, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ResourceLoader.showImage(image, stageRes);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAlpha(0.88f);
    }

    /**
     * Keeps a companion ImageView in the frame for the goddess theme and removes it for any other
     * theme. A new companion is appended with 1x1 params, and layoutCarousel gives it its real
     * size through layoutCompanion.
     */
    private static void applyCompanion(FrameLayout frame, String theme) {
        View companion = frame.findViewWithTag("theme_companion");
        if (!isGoddessTheme(theme)) {
            if (companion != null) frame.removeView(companion);
            return;
        }
        if (companion instanceof ImageView) {
            return;
        }
        if (companion != null) frame.removeView(companion);
        ImageView image = new ImageView(frame.getContext());
        image.setTag("theme_companion");
        ResourceLoader.showImage(image, R.drawable.theme_goddess_companion);
        image.setScaleType(ImageView.ScaleType.FIT_END);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(image, new FrameLayout.LayoutParams(1, 1));
    }

    /**
     * Stage image resource for a theme; 0, returned for every theme, means no stage.
     */
    static int resolveStageImage(String theme) {
        return 0;
    }

    /**
     * Width-to-height ratio of poster-layout cards. It is 0.6 for every theme, so an 880 px tall
     * card is 528 px wide.
     */
    static float aspectRatio(String theme) {
        return 0.6f;
    }

    /**
     * Positions every card for centre centerIndex shifted by a fractional offset, the value
     * animateTo interpolates. It first asks the frame's CardSlotPool to assign views to slots,
     * then walks the frame's LinearLayout children only to count slots: the card placed at slot k
     * is slotPool.slots[k], not the child being visited. Each visible card is rebound when its
     * CardBinding differs, rescaled when its scale changed, and placed by layoutCard.
     */
    static void layoutCarousel(FrameLayout frame, String theme, List<FunctionCatalog.Binding> items, int centerIndex, float offset, float density) {
        if (frame == null) {
            return;
        }
        int childCount = frame.getChildCount();
        // A null or empty list centres on 0; otherwise the centre goes through
        // BasisPointMath.clamp with bounds 0 and size - 1.
        int safeCenterIndex = items == null || items.isEmpty() ? 0 : BasisPointMath.clamp(centerIndex, 0, items.size() - 1);
        int cardWidth = computeCardWidth(frame, density);
        int cardHeight = computeCardHeight(frame, density);
        int count = items == null ? 0 : items.size();
        // Fade radius in slots for this item count, from CarouselMath.sensitivityFor; computeAlpha
        // and layoutCard use it as the cutoff.
        float spiralRadius = CarouselMath.sensitivityFor(count);
        // The pool is created on the first layout and cached on the frame, so it keeps its slot
        // assignment across the frames of an animation.
        CardSlotPool slotPool = (CardSlotPool) frame.getTag(TAG_SLOT_POOL);
        if (slotPool == null) {
            slotPool = new CardSlotPool(frame);
            frame.setTag(TAG_SLOT_POOL, slotPool);
        }
        slotPool.bindItems(items, safeCenterIndex, theme);
        int cardIndex = 0;
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View child = frame.getChildAt(childIndex);
            if (child != null) {
                // The companion is sized and shown only under the goddess theme. Under any other
                // theme it is hidden here even if applyStage has not yet removed it.
                if ("theme_companion".equals(child.getTag())) {
                    if (isGoddessTheme(theme)) {
                        layoutCompanion(child, frame, density);
                    } else {
                        child.setVisibility(View.GONE);
                    }
                } else if ("theme_stage".equals(child.getTag())) {
                    // The stage is forced to fill the frame with no transform, at alpha 0.88 and
                    // elevation 0, as applyStage created it. Each property is written only when it
                    // differs.
                    FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
                    if (childParams == null) {
                        child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else if (childParams.width != ViewGroup.LayoutParams.MATCH_PARENT || childParams.height != ViewGroup.LayoutParams.MATCH_PARENT || childParams.leftMargin != 0 || childParams.topMargin != 0) {
                        childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.leftMargin = 0;
                        childParams.topMargin = 0;
                        child.setLayoutParams(childParams);
                    }
                    if (child.getTranslationX() != 0f) child.setTranslationX(0f);
                    if (child.getTranslationY() != 0f) child.setTranslationY(0f);
                    if (child.getScaleX() != 1f) child.setScaleX(1f);
                    if (child.getScaleY() != 1f) child.setScaleY(1f);
                    if (child.getRotationY() != 0f) child.setRotationY(0f);
                    if (child.getAlpha() != 0.88f) child.setAlpha(0.88f);
                    if (child.getElevation() != 0f) child.setElevation(0f);
                } else if (child instanceof LinearLayout) {
                    // The walk stops at the eighth card, and no child after that point, card or
                    // not, is visited.
                    if (cardIndex >= SLOT_COUNT) break;
                    View card = slotPool.slots[cardIndex];
                    // A null slot means the pool found fewer cards than slots. The slot index
                    // still advances so the offsets stay aligned.
                    if (card == null) {
                        cardIndex++;
                        continue;
                    }
                    // xIndex is the card's signed distance from the centre in card steps. During a
                    // slide at offset 0.4, slot 4 (offset 1) sits at 0.6.
                    int slotOffset = cardIndex - 3;
                    float xIndex = slotOffset - offset;
                    // Slots that CarouselMath.isCentered rejects for this item count are hidden
                    // without being bound.
                    if (count > 0 && !CarouselMath.isCentered(slotOffset, count)) {
                        setVisibleOrHidden(card, false);
                        cardIndex++;
                        continue;
                    }

                    // With an empty list the card is bound to no item and shows the placeholder
                    // title.
                    int itemIndex = items == null || items.isEmpty() ? -1 : CarouselMath.wrapAdd(safeCenterIndex, slotOffset, count);
                    FunctionCatalog.Binding binding = itemIndex < 0 ? null : items.get(itemIndex);
                    String resolvedTheme = theme != null ? theme : themeOf(card);
                    float alpha = computeAlpha(Math.abs(xIndex), spiralRadius, usesAlternateLayout(resolvedTheme));
                    // Cards too faint to see are hidden before binding, so cards off the visible
                    // arc are not rebound while hidden.
                    if (alpha <= 0.02f) {
                        setVisibleOrHidden(card, false);
                        cardIndex++;
                        continue;
                    }
                    // Empty cards use the slot index as their key, the same key
                    // CardSlotPool.bindItems compares against.
                    int displayIndex = itemIndex >= 0 ? itemIndex : cardIndex;
                    // Focus is computed here only for binding; layoutCard re-evaluates it on every
                    // frame to update the border colour.
                    boolean focused = Math.abs(xIndex) < 0.12f;
                    Object bindTag = card.getTag(TAG_CARD_STATE);
                    boolean needsBind = true;
                    if (bindTag instanceof CardBinding) {
                        CardBinding cached = (CardBinding) bindTag;
                        needsBind = !cached.matchesItem(binding, resolvedTheme, displayIndex);
                    }
                    // A new CardBinding is stored after binding, so later frames skip this card
                    // until its item, theme or index changes.
                    if (needsBind) {
                        bindTextCard((LinearLayout) card, resolvedTheme, binding, displayIndex, focused);
                        card.setTag(TAG_CARD_STATE, new CardBinding(binding, resolvedTheme, displayIndex));
                    }
                    // Poster-layout cards scale from height alone; the other styles use the
                    // smaller of the width and height ratios.
                    float scale;
                    if (usesAlternateLayout(resolvedTheme)) {
                        scale = computeStageScale(cardHeight, density);
                    } else {
                        scale = computeScale(cardWidth, cardHeight, density);
                    }
                    Object cachedScale = card.getTag(TAG_SCALE);
                    // Binding can reset text and icon sizes to their unscaled base values, so
                    // scaling is reapplied after any bind even when the scale itself is unchanged.
                    if (needsBind || !(cachedScale instanceof Float) || ((Float) cachedScale).floatValue() != scale) {
                        applyCardScale(card, scale, density);
                        card.setTag(TAG_SCALE, Float.valueOf(scale));
                    }
                    layoutCard(card, frame, xIndex, cardWidth, cardHeight, density, spiralRadius);
                    cardIndex++;
                }
            }
        }
        // Records the offset just drawn. animateTo reads it as the resume point if a new slide
        // starts mid-flight, and a snap resets it to 0.
        startOffset = offset;
    }

    /**
     * Opacity for a card absDistance slots from the centre. The classic curve loses 0.26 per slot
     * with a floor of 0.42, so 1 slot gives 0.74 and 3 slots give 0.42; poster-layout cards stay
     * at 1. With a radius of 2.5 or more, cards beyond 2.6 vanish. Otherwise alpha fades linearly
     * to 0 over the last 0.45 before the radius: radius 2 at distance 1.8 has base 0.532 and fade
     * window 1.55..2, giving 0.532 * 0.2 / 0.45 ≈ 0.24.
     */
    private static float computeAlpha(float absDistance, float spiralRadius, boolean alternateLayout) {
        float baseAlpha;
        if (alternateLayout) {
            baseAlpha = 1f;
        } else {
            baseAlpha = Math.max(0.42f, 1f - absDistance * 0.26f);
        }
        if (spiralRadius >= 2.5f) {
            return absDistance > 2.6f ? 0f : baseAlpha;
        }
        if (absDistance >= spiralRadius) return 0f;
        float fadeStart = Math.max(0f, spiralRadius - 0.45f);
        if (absDistance <= fadeStart) return baseAlpha;
        float fadeRange = spiralRadius - fadeStart;
        // Guards the division when the radius is so small that the fade window is empty.
        if (fadeRange <= 0.001f) return baseAlpha;
        return baseAlpha * (spiralRadius - absDistance) / fadeRange;
    }

    /**
     * Scale for non-poster cards: the smaller of width over 504 dp and height over BASE_HEIGHT dp,
     * clamped to 0.68..1.55. At density 1, a 576 x 880 px card gives min(1.14, 1.78) = 1.14.
     */
    private static float computeScale(int cardWidth, int cardHeight, float density) {
        float designWidth = 504f * Math.max(0.1f, density);
        float designHeight = BASE_HEIGHT * Math.max(0.1f, density);
        return Math.min(1.55f, Math.max(0.68f, Math.min(cardWidth / designWidth, cardHeight / designHeight)));
    }

    /**
     * Resizes the parts of a card that recorded their base size in tags: the icon from
     * TAG_ICON_SIZE, texts from TAG_TEXT_SIZE, and padding and text margins from TAG_PADDING.
     * Parts without a tag are left alone, so an icon whose tag was cleared, or a card built
     * without TAG_PADDING, keeps its size.
     */
    private static void applyCardScale(View card, float scale, float density) {
        if (!(card instanceof LinearLayout) || scale <= 0f) return;
        ImageView icon = card.findViewById(android.R.id.icon);
        if (icon != null && icon.getVisibility() == View.VISIBLE) {
            Object sizeTag = icon.getTag(TAG_ICON_SIZE);
            if (sizeTag instanceof Float) {
                // Base dp times scale times density, at least 1 px; 58 dp at scale 1.2 and density
                // 1.5 gives 104 px.
                int sizePx = Math.max(1, Math.round(((Float) sizeTag).floatValue() * scale * density));
                ViewGroup.LayoutParams layout = icon.getLayoutParams();
                if (layout instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout;
                    if (params.width != sizePx || params.height != sizePx) {
                        params.width = sizePx;
                        params.height = sizePx;
                        icon.setLayoutParams(params);
                    }
                }
            }
        }
        scaleTextSize(card.findViewById(android.R.id.text1), scale);
        scaleTextSize(card.findViewById(android.R.id.text2), scale);
        scaleTextSize(card.findViewById(ID_SUBTITLE_EXTRA), scale);
        scaleTextSize(card.findViewById(ID_FOOTER), scale);
        // Only cards with TAG_PADDING, which only createPosterCard sets, get scaled side padding
        // and scaled title and subtitle top margins from 12 and 6 dp. Top and bottom padding are
        // set to 0.
        Object paddingTag = card.getTag(TAG_PADDING);
        if (paddingTag instanceof Float) {
            int paddingPx = Math.max(0, Math.round(((Float) paddingTag).floatValue() * scale * density));
            if (card.getPaddingLeft() != paddingPx) {
                card.setPadding(paddingPx, 0, paddingPx, 0);
            }
            applyTopMargin(card.findViewById(android.R.id.text1), 12f, scale, density);
            applyTopMargin(card.findViewById(android.R.id.text2), 6f, scale, density);
        }
    }

    /**
     * Applies the base size times scale in sp, reading the base from the tag so repeated scaling
     * never compounds.
     */
    private static void scaleTextSize(View view, float scale) {
        if (!(view instanceof TextView)) return;
        Object base = view.getTag(TAG_TEXT_SIZE);
        if (!(base instanceof Float)) return;
        ((TextView) view).setTextSize(((Float) base).floatValue() * scale);
    }

    /**
     * Places one card at signed distance xIndex: size, position, scale, Y rotation, opacity, depth
     * and, for three themes, border colour. Each property is written only when it differs from the
     * current value, which keeps per-frame work low during a slide. Nothing happens until the
     * frame has a size.
     */
    static void layoutCard(View card, FrameLayout frame, float xIndex, int cardWidth, int cardHeight, float density, float spiralRadius) {
        if (card == null || frame == null) return;
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        if (frameWidth <= 0 || frameHeight <= 0) return;
        float absDistance = Math.abs(xIndex);
        // The centre card is enlarged to 1.14, and others shrink by 0.2 per slot down to 0.68, so
        // one slot out gives 0.94.
        float scale = absDistance < 0.01f ? 1.14f : Math.max(0.68f, 1.14f - absDistance * 0.2f);
        // Rotation about Y is -48 degrees per slot of xIndex, capped at ±62: xIndex 1 gives -48,
        // and xIndex 2 would give -96 and is capped at -62.
        float rotation = clampFloat(-48f * xIndex, -62f, 62f);
        String theme = themeOf(card);
        boolean alternateLayout = usesAlternateLayout(theme);
        float alpha = computeAlpha(absDistance, spiralRadius, alternateLayout);
        // Poster-layout cards take their width from height times aspectRatio; other cards use the
        // computed card width.
        int childWidth = alternateLayout ? Math.max(1, Math.round(cardHeight * aspectRatio(theme))) : cardWidth;
        // targetLeft and targetTop are where the card's centre goes. Neighbours step 78% of a card
        // width apart, so they overlap, and drop 6 dp per slot for the first two slots. With a
        // 1920 px frame, a 576 px card and xIndex 1, the centre lands at 960 + 449.3 = 1409.3 px.
        float targetLeft = frameWidth / 2f + (childWidth * 0.78f) * xIndex;
        float targetTop = frameHeight / 2f + Math.min(absDistance, 2f) * 6f * density;
        FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) card.getLayoutParams();
        if (childParams == null) {
            childParams = new FrameLayout.LayoutParams(childWidth, cardHeight);
            card.setLayoutParams(childParams);
        } else if (childParams.width != childWidth || childParams.height != cardHeight) {
            childParams.width = childWidth;
            childParams.height = cardHeight;
            card.setLayoutParams(childParams);
        }
        // The pivot is the card centre, so scaling and rotation keep the card centred on its
        // target. The X and Y set below subtract the pivot to put that centre on the target point.
        float pivotX = childWidth / 2f;
        float pivotY = cardHeight / 2f;
        if (card.getPivotX() != pivotX) card.setPivotX(pivotX);
        if (card.getPivotY() != pivotY) card.setPivotY(pivotY);
        if (card.getScaleX() != scale) card.setScaleX(scale);
        if (card.getScaleY() != scale) card.setScaleY(scale);
        if (card.getRotationY() != rotation) card.setRotationY(rotation);
        if (card.getRotationX() != 0f) card.setRotationX(0f);
        if (card.getAlpha() != alpha) card.setAlpha(alpha);
        float targetX = targetLeft - pivotX;
        if (card.getX() != targetX) card.setX(targetX);
        float targetY = targetTop - pivotY;
        if (card.getY() != targetY) card.setY(targetY);
        // Camera distance is 28 * 160 * density, 6720 at density 1.5; a longer distance flattens
        // the perspective of the Y rotation.
        float cameraDistance = density * 28f * 160f;
        if (card.getCameraDistance() != cameraDistance) card.setCameraDistance(cameraDistance);
        // Depth is elevation plus translation Z. The focused card totals 88 dp, above the goddess
        // companion's 68 dp, while a card one slot out gets 18 + 15 = 33 dp, so the companion
        // covers side cards but not the centre card.
        float translationZ = (absDistance < 0.12f ? 48f : Math.max(0f, 28f - absDistance * 10f)) * density;
        float elevation = (absDistance < 0.12f ? 40f : Math.max(6f, 22f - absDistance * 7f)) * density;
        if (card.getTranslationZ() != translationZ) card.setTranslationZ(translationZ);
        if (card.getElevation() != elevation) card.setElevation(elevation);
        // For the border themes, the stroke colour on the gradient layer that bindTextCard stored
        // under TAG_BACKGROUND is swapped when focus changes. TAG_STROKE_COLOR records the colour
        // applied, so unchanged frames skip the drawable update. The theme comes from the card
        // tag, which bindTextCard stores already normalised.
        if (card instanceof LinearLayout
                && ("cyber_metal".equals(theme) || "neon_glass".equals(theme) || "soft_cockpit".equals(theme))) {
            boolean focused = absDistance < 0.12f;
            Object strokeTag = card.getTag(TAG_STROKE_COLOR);
            int stroke = strokeColor(theme, focused);
            if (!(strokeTag instanceof Integer) || ((Integer) strokeTag).intValue() != stroke) {
                Object backgroundTag = card.getTag(TAG_BACKGROUND);
                if (backgroundTag instanceof GradientDrawable) {
                    ((GradientDrawable) backgroundTag).setStroke(strokeWidth(theme, getDensity(card)), stroke);
                    card.setTag(TAG_STROKE_COLOR, Integer.valueOf(stroke));
                }
            }
        }
        // Faint cards become INVISIBLE rather than GONE, so they keep their place in the frame's
        // layout.
        setVisibleOrHidden(card, alpha > 0.02f);
    }

    private static void setVisibleOrHidden(View view, boolean visible) {
        int target = visible ? View.VISIBLE : View.INVISIBLE;
        if (view.getVisibility() != target) {
            view.setVisibility(target);
        }
    }

    /**
     * Sizes the companion to 96% of the frame height, with 30% of that as its width, so a 1000 px
     * tall frame gives 288 x 960 px, and clears any transform. Its depth of 36 + 32 dp puts it
     * between the side cards and the focused card.
     */
    private static void layoutCompanion(View companion, FrameLayout frame, float density) {
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        if (frameWidth <= 0 || frameHeight <= 0) return;
        int height = Math.round(frameHeight * 0.96f);
        int width = Math.round(height * 0.30f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) companion.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
            companion.setLayoutParams(params);
        } else if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            companion.setLayoutParams(params);
        }
        if (companion.getScaleX() != 1f) companion.setScaleX(1f);
        if (companion.getScaleY() != 1f) companion.setScaleY(1f);
        if (companion.getRotationY() != 0f) companion.setRotationY(0f);
        if (companion.getTranslationX() != 0f) companion.setTranslationX(0f);
        if (companion.getTranslationY() != 0f) companion.setTranslationY(0f);
        if (companion.getAlpha() != 1f) companion.setAlpha(1f);
        if (companion.getTranslationZ() != 36f * density) companion.setTranslationZ(36f * density);
        if (companion.getElevation() != 32f * density) companion.setElevation(32f * density);
        if (companion.getVisibility() != View.VISIBLE) companion.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new card view for the theme and item, choosing the builder by theme. Order matters
     * where the tests overlap: special themes are tested before isCompactTheme, which also accepts
     * them. Any theme no test claims gets the classic card built in this method.
     */
    static LinearLayout createCard(Context context, String theme, FunctionCatalog.Binding item, int index, float density) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        if (isGoddessTheme(normalizedTheme)) {
            return createGoddessCard(context, normalizedTheme, item, index, density);
        }
        if (usesAlternateLayout(normalizedTheme)) {
            return createPosterCard(context, normalizedTheme, item, index, density);
        }
        if (isSpecialTheme(normalizedTheme)) {
            return createNightCard(context, normalizedTheme, item, index, density);
        }
        if (isCompactTheme(normalizedTheme)) {
            return buildCompactCard(context, normalizedTheme, item, index, density);
        }
        // Classic card: a palette gradient or theme image background, a tinted or brand icon, a
        // bold title and a small code label.
        int[] palette = choosePalette(normalizedTheme, item, index);
        float radius = cardRadius(normalizedTheme, density);
        Drawable background = buildCardBackground(context, normalizedTheme, item, palette, radius, density, true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.TOP | Gravity.START);
        card.setBackground(background);
        int padding = Math.round(30f * density);
        card.setPadding(padding, padding, padding, padding);
        card.setElevation(22f * density);
        disableShadowColors(card);
        // A hardware layer lets per-frame alpha, scale and rotation changes reuse the rendered
        // card.
        card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The corner radius is kept in the view's plain tag, and bindTextCard reads it back so
        // rebinding reuses the same radius.
        card.setTag(Float.valueOf(radius));
        card.setTag(TAG_THEME_KEY, normalizedTheme);
        setRoundedOutline(card, radius);

        // Brand icons keep their own colours and are centred; other icons are tinted white and
        // aligned to the start.
        String key = CardMeta.iconKey(item);
        boolean brandIcon = CardMeta.isBrandKey(key);
        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        if (brandIcon) {
            ResourceLoader.showImage(icon, CardMeta.functionIcon(key));
            icon.clearColorFilter();
        } else {
            ResourceLoader.showImage(icon, item == null ? R.drawable.ic_launcher : IconResolver.getIconResForItem(item));
            icon.setColorFilter(0xFFFFFFFF);
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Icons start with 0 x 0 params. setIconSize then sets the pixel size and records the dp
        // base for applyCardScale.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, 0);
        iconParams.gravity = brandIcon ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        card.addView(icon, iconParams);
        setIconSize(icon, ICON_SIZE_MEDIUM, density);

        TextView title = new TextView(context);
        title.setId(android.R.id.text1);
        title.setText(item == null ? "—" : VehicleLabels.functionLabel(item));
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Text sizes go through setTextSizeTagged so that applyCardScale can scale from the base
        // size.
        setTextSizeTagged(title, 48f);
        title.setShadowLayer(3.5f * density, 0, 1.2f * density, 0x99000000);
        title.setGravity(Gravity.START);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(0, 1.05f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Math.round(36f * density);
        card.addView(title, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setId(android.R.id.text2);
        subtitle.setText(buildLabel(item));
        subtitle.setTextColor(0x99FFFFFF);
        setTextSizeTagged(subtitle, 13f);
        subtitle.setGravity(Gravity.START);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = Math.round(8f * density);
        card.addView(subtitle, subtitleParams);
        return card;
    }

    /**
     * When the theme maps to a background image, that image is stacked under a transparent rounded
     * layer that carries the theme's border; otherwise a palette gradient is returned. In both
     * cases the drawable holding the border is the one findGradientLayer later returns.
     */
    private static Drawable buildCardBackground(Context context, String theme, FunctionCatalog.Binding item, int[] palette, float radius, float density, boolean focused) {
        int backgroundResource = resolveThemeResource(theme, item);
        if (backgroundResource != 0 && context != null) {
            Drawable background = ResourceLoader.loadDrawable(context, backgroundResource);
            if (background instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) background;
                bitmapDrawable.setAntiAlias(true);
                bitmapDrawable.setGravity(Gravity.FILL);
            }
            // The border is a separate layer on top of the image; it has no fill, so the image
            // shows through it.
            GradientDrawable stroke = new GradientDrawable();
            stroke.setColor(Color.TRANSPARENT);
            stroke.setCornerRadius(radius);
            int strokeWidthPx = strokeWidth(theme, density);
            if (strokeWidthPx > 0) {
                stroke.setStroke(strokeWidthPx, strokeColor(theme, focused));
            }
            return new LayerDrawable(new Drawable[]{background, stroke});
        }
        return buildGradientBackground(theme, palette, radius, density, focused);
    }

    /**
     * Gradient from the palette pair with every colour forced opaque, except soft_cockpit, which
     * uses alpha 0xF2 on the same RGB.
     */
    private static GradientDrawable buildGradientBackground(String theme, int[] palette, float radius, float density, boolean focused) {
        GradientDrawable.Orientation orientation = "cyber_metal".equals(theme) ?
                GradientDrawable.Orientation.TR_BL : GradientDrawable.Orientation.TL_BR;
        int[] colors = new int[]{palette[0] | 0xFF000000, palette[1] | 0xFF000000};
        if ("soft_cockpit".equals(theme)) {
            colors = new int[]{(palette[0] & 0x00FFFFFF) | 0xF2000000, (palette[1] & 0x00FFFFFF) | 0xF2000000};
        }
        GradientDrawable background = new GradientDrawable(orientation, colors);
        background.setCornerRadius(radius);
        int strokeWidth = strokeWidth(theme, density);
        if (strokeWidth > 0) {
            background.setStroke(strokeWidth, strokeColor(theme, focused));
        }
        return background;
    }

    /**
     * Card for the special themes: an image background chosen by icon key, a large unfiltered
     * icon, a big title, a fixed FUNCTION caption and a short accent bar.
     */
    private static LinearLayout createNightCard(Context context, String theme, FunctionCatalog.Binding item, int index, float density) {
        int[] palette = choosePalette(theme, item, index);
        float radius = cardRadius(theme, density);
        Drawable background = buildCardBackground(context, theme, item, palette, radius, density, true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.TOP | Gravity.START);
        card.setBackground(background);
        float padding = 28f * density;
        int horizontal = Math.round(padding);
        card.setPadding(horizontal, Math.round(32f * density), horizontal, Math.round(24f * density));
        card.setElevation(padding);
        disableShadowColors(card);
        card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        card.setTag(Float.valueOf(radius));
        card.setTag(TAG_THEME_KEY, theme);
        card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));
        setRoundedOutline(card, radius);

        int iconResId = CardMeta.iconFor(theme, item);
        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        String key = CardMeta.iconKey(item);
        boolean brandIcon = CardMeta.isBrandKey(key);
        // In two themes the music, nav and play icons are hidden unless they are brand icons. The
        // icon view is still added, at 0 x 0 and GONE, so bindTextCard can find it later.
        if (shouldHideIcon(theme, key) && !brandIcon) {
            icon.setVisibility(View.GONE);
            ResourceLoader.showImage(icon, R.drawable.ic_launcher);
            card.addView(icon, new LinearLayout.LayoutParams(0, 0));
        } else {
            ResourceLoader.showImage(icon, iconResId == 0 ? R.drawable.ic_launcher : iconResId);
            icon.clearColorFilter();
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, 0);
            iconParams.gravity = brandIcon ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            card.addView(icon, iconParams);
            setIconSize(icon, ICON_SIZE_LARGE, density);
        }

        TextView title = new TextView(context);
        title.setId(android.R.id.text1);
        title.setText(item == null ? "—" : VehicleLabels.functionLabel(item));
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        setTextSizeTagged(title, TITLE_SIZE);
        float barHeight = 3f * density;
        title.setShadowLayer(barHeight, 0, 1f * density, 0x66000000);
        title.setGravity(Gravity.START);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Math.round(18f * density);
        card.addView(title, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setId(android.R.id.text2);
        subtitle.setText("FUNCTION");
        subtitle.setTextColor(0xD9FFFFFF);
        subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        setTextSizeTagged(subtitle, 22f);
        subtitle.setGravity(Gravity.START);
        subtitle.setLetterSpacing(0.16f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = Math.round(8f * density);
        card.addView(subtitle, subtitleParams);

        View accentBar = new View(context);
        accentBar.setId(ID_DIVIDER_TOP);
        GradientDrawable accentBackground = new GradientDrawable();
        accentBackground.setColor(0x66FFFFFF);
        accentBackground.setCornerRadius(2f * density);
        accentBar.setBackground(accentBackground);
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(Math.round(36f * density), Math.round(barHeight));
        accentParams.topMargin = Math.round(12f * density);
        card.addView(accentBar, accentParams);

        // A weight-1 spacer takes the remaining height, keeping the content at the top of the
        // card.
        card.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 1f));
        return card;
    }

    /**
     * Goddess card: an image background, a centred title between weighted spacers, and an icon
     * shown only for brand keys. applyWeights decides the icon's visibility and the spacer weights
     * once the views exist.
     */
    private static LinearLayout createGoddessCard(Context context, String theme, FunctionCatalog.Binding item, int index, float density) {
        int[] palette = choosePalette(theme, item, index);
        float radius = cardRadius(theme, density);
        Drawable background = buildCardBackground(context, theme, item, palette, radius, density, true);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(background);
        float horizontal = SIDE_PADDING * density;
        card.setPadding(Math.round(horizontal), 0, Math.round(horizontal), 0);
        card.setElevation(28f * density);
        disableShadowColors(card);
        card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        card.setTag(Float.valueOf(radius));
        card.setTag(TAG_THEME_KEY, theme);
        card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));
        setRoundedOutline(card, radius);

        View topSpacer = new View(context);
        topSpacer.setId(ID_SPACER_TOP);
        // The spacers split leftover height 30/70 so the title sits in the upper part;
        // applyWeights changes this to 22/78 when a brand icon is shown.
        card.addView(topSpacer, new LinearLayout.LayoutParams(-1, 0, 0.3f));

        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setVisibility(View.GONE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, 0);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(icon, iconParams);

        TextView title = new TextView(context);
        title.setId(android.R.id.text1);
        title.setText(item == null ? "" : VehicleLabels.functionLabel(item));
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        setTextSizeTagged(title, TITLE_SIZE_LARGE);
        title.setShadowLayer(4f * density, 0, 1f * density, 0x99000000);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View bottomSpacer = new View(context);
        bottomSpacer.setId(ID_SPACER_BOTTOM);
        card.addView(bottomSpacer, new LinearLayout.LayoutParams(-1, 0, 0.7f));

        applyWeights(card, item, density);
        return card;
    }

    /**
     * Weight 800 on API 28 and later, plain bold before.
     */
    private static Typeface boldTypeface() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(Typeface.DEFAULT, 800, false)
                : Typeface.DEFAULT_BOLD;
    }

    /**
     * Poster card for the alternate-layout themes: a picture background chosen by theme and index,
     * and a centred icon, title and subtitle. Content and colours are filled in by bindPosterCard,
     * which rebinding also uses, so a created card and a rebound card come out the same.
     */
    private static LinearLayout createPosterCard(Context context, String theme, FunctionCatalog.Binding item, int index, float density) {
        float radius = cardRadius(theme, density);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(loadCardDrawable(context, theme, index));
        // TAG_PADDING opts this card into applyCardScale's padding and margin scaling, from a 26
        // dp base.
        card.setTag(TAG_PADDING, Float.valueOf(26f));
        int horizontal = Math.round(26f * density);
        card.setPadding(horizontal, 0, horizontal, 0);
        card.setElevation(28f * density);
        disableShadowColors(card);
        card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        card.setTag(Float.valueOf(radius));
        card.setTag(TAG_THEME_KEY, theme);
        card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));
        setRoundedOutline(card, radius);

        // Weighted spacers of 0.14 above and 0.28 below place the content somewhat above the
        // middle.
        card.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 0.14f));

        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setAdjustViewBounds(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, 0);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(icon, iconParams);

        TextView title = new TextView(context);
        title.setId(android.R.id.text1);
        title.setTypeface(boldTypeface());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        title.setBackground(null);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Math.round(12f * density);
        card.addView(title, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setId(android.R.id.text2);
        subtitle.setTypeface(boldTypeface());
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setIncludeFontPadding(false);
        subtitle.setBackground(null);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = Math.round(6f * density);
        card.addView(subtitle, subtitleParams);

        card.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 0.28f));

        bindPosterCard(card, theme, item, index, true);
        return card;
    }

    /**
     * Compact card for compact themes that are not special: a gradient or image background, a
     * centred 148 dp icon, and a title and label.
     */
    private static LinearLayout buildCompactCard(Context context, String theme, FunctionCatalog.Binding item, int index, float density) {
        int[] palette = choosePalette(theme, item, index);
        float radius = cardRadius(theme, density);
        Drawable background = buildCardBackground(context, theme, item, palette, radius, density, true);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(background);
        float sidePadding = SIDE_PADDING * density;
        int horizontal = Math.round(sidePadding);
        float verticalPadding = 28f * density;
        int vertical = Math.round(verticalPadding);
        card.setPadding(horizontal, vertical, horizontal, vertical);
        card.setElevation(verticalPadding);
        disableShadowColors(card);
        card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        card.setTag(Float.valueOf(radius));
        card.setTag(TAG_THEME_KEY, theme);
        card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));
        setRoundedOutline(card, radius);

        // soft_cockpit uses dark text without a shadow; the other themes use white text with a
        // shadow.
        boolean colorfulSkin = "soft_cockpit".equals(theme);
        int titleColor = colorfulSkin ? 0xFF1A1A24 : 0xFFFFFFFF;
        int subtitleColor = colorfulSkin ? 0xCC2A2A32 : 0xE6FFFFFF;

        int iconResId = CardMeta.iconFor(theme, item);

        // Equal weight-1 spacers above and below centre the content vertically.
        card.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 1f));

        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        ResourceLoader.showImage(icon, iconResId == 0 ? R.drawable.ic_launcher : iconResId);
        icon.clearColorFilter();
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setAdjustViewBounds(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, 0);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(icon, iconParams);
        setIconSize(icon, ICON_SIZE_XLARGE, density);

        TextView title = new TextView(context);
        title.setId(android.R.id.text1);
        title.setText(item == null ? "—" : VehicleLabels.functionLabel(item));
        title.setTextColor(titleColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        setTextSizeTagged(title, 52f);
        title.setShadowLayer(colorfulSkin ? 0f : 4.5f * density, 0, 1.4f * density, colorfulSkin ? 0x00000000 : 0xB3000000);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(density * 2f, 1.05f);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Math.round(sidePadding);
        card.addView(title, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setId(android.R.id.text2);
        subtitle.setText(buildLabel(item));
        subtitle.setTextColor(subtitleColor);
        subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        setTextSizeTagged(subtitle, 18f);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = Math.round(10f * density);
        card.addView(subtitle, subtitleParams);

        card.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 1f));
        return card;
    }

    /**
     * Fills a poster card for a theme and item; createPosterCard and bindTextCard both use it. It
     * resets the background picture, icon, title and subtitle each time, then passes the card to
     * CardStyler.applyStyle.
     */
    private static void bindPosterCard(LinearLayout card, String theme, FunctionCatalog.Binding item, int index, boolean focused) {
        float density = getDensity(card);
        card.setTag(TAG_THEME_KEY, theme);
        card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));
        card.setBackground(loadCardDrawable(card.getContext(), theme, index));

        boolean glassTheme = isGlassTheme(theme);
        boolean brandIcon = CardMeta.isBrandKey(CardMeta.iconKey(item));
        ImageView icon = card.findViewById(android.R.id.icon);
        if (icon != null) {
            // The icon falls back from CardMeta.resolveIcon to the item's generic icon, or to
            // R.drawable.ic_none for an empty card.
            int iconResId = CardMeta.resolveIcon(theme, item);
            if (iconResId == 0) {
                iconResId = item == null ? R.drawable.ic_none : IconResolver.getIconResForItem(item);
            }
            icon.setVisibility(View.VISIBLE);
            icon.setBackground(null);
            icon.setImageDrawable(null);
            ResourceLoader.showImage(icon, iconResId);
            icon.clearColorFilter();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
            if (params != null) {
                params.gravity = Gravity.CENTER_HORIZONTAL;
                icon.setLayoutParams(params);
            }
            // Brand icons, glass_light and themes that DeviceRepository.isNationalGalaxyL7Skin
            // accepts get 128 dp icons; all others get 112 dp.
            float iconSize = (brandIcon || "glass_light".equals(theme) || DeviceRepository.isNationalGalaxyL7Skin(theme))
                    ? 128f : 112f;
            setIconSize(icon, iconSize, density);
        }

        TextView title = card.findViewById(android.R.id.text1);
        if (title != null) {
            title.setText(item == null ? "—" : VehicleLabels.functionLabel(item));
            // isGlassTheme themes use dark text without a shadow and show the code label; the rest
            // use white text with a shadow and the fixed FUNCTION caption.
            title.setTextColor(glassTheme ? 0xFF1A1A1E : 0xFFFFFFFF);
            title.setBackground(null);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTypeface(boldTypeface());
            if (glassTheme) {
                title.setShadowLayer(0f, 0, 0, 0x00000000);
            } else {
                title.setShadowLayer(4f * density, 0, 1.2f * density, 0xCC000000);
            }
            // Base text sizes are 58 sp for the title and 22 sp for the subtitle, reusing
            // ICON_SIZE_MEDIUM and SIDE_PADDING as values.
            setTextSizeTagged(title, ICON_SIZE_MEDIUM);
        }

        TextView subtitle = card.findViewById(android.R.id.text2);
        if (subtitle != null) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(glassTheme ? buildLabel(item) : "FUNCTION");
            subtitle.setTextColor(glassTheme ? 0xFF3A4150 : 0xF2FFFFFF);
            subtitle.setTypeface(boldTypeface());
            subtitle.setBackground(null);
            subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            subtitle.setLetterSpacing(glassTheme ? 0.04f : 0.08f);
            if (glassTheme) {
                subtitle.setShadowLayer(0f, 0, 0, 0x00000000);
            } else {
                subtitle.setShadowLayer(3f * density, 0, 1f * density, 0x99000000);
            }
            setTextSizeTagged(subtitle, SIDE_PADDING);
        }
        CardStyler.applyStyle(card);
    }

    /**
     * Rebinds an existing card to a new item without recreating its views. The theme is the
     * argument or, if that is null, the one stored on the card, then normalised. Goddess and
     * poster themes have their own paths, and the remaining path serves classic, special and
     * compact cards. focused only picks the border colour, which layoutCard updates later as the
     * card moves.
     */
    static void bindTextCard(LinearLayout card, String theme, FunctionCatalog.Binding item, int index, boolean focused) {
        if (card == null) {
            return;
        }
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme == null ? themeOf(card) : theme);
        // Goddess cards swap only the background, the title and the icon and spacer weights; the
        // title size goes back to its base.
        if (isGoddessTheme(normalizedTheme)) {
            card.setTag(TAG_THEME_KEY, normalizedTheme);
            card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));

            int[] palette = choosePalette(normalizedTheme, item, index);
            Object tag = card.getTag();
            // The radius stored when the card was created is reused; only a card without one
            // computes a radius for the theme.
            float radius = tag instanceof Float ? ((Float) tag).floatValue() : cardRadius(normalizedTheme, getDensity(card));
            card.setBackground(buildCardBackground(card.getContext(), normalizedTheme, item, palette, radius, getDensity(card), focused));
            TextView figureTitle = (TextView) card.findViewById(android.R.id.text1);
            if (figureTitle != null) {
                figureTitle.setText(item == null ? "" : VehicleLabels.functionLabel(item));
                figureTitle.setTextColor(0xFFFFFFFF);
                figureTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                setTextSizeTagged(figureTitle, TITLE_SIZE_LARGE);
            }
            applyWeights(card, item, getDensity(card));
            CardStyler.applyStyle(card);
            return;
        }
        // Poster themes are fully rebound by bindPosterCard.
        if (usesAlternateLayout(normalizedTheme)) {
            bindPosterCard(card, normalizedTheme, item, index, focused);
            return;
        }
        boolean compact = isCompactTheme(normalizedTheme);
        card.findViewById(ID_SUBTITLE_EXTRA);

        card.setTag(TAG_THEME_KEY, normalizedTheme);
        card.setTag(TAG_ITEM_INDEX, Integer.valueOf(index));

        int[] palette = choosePalette(normalizedTheme, item, index);
        Object tag = card.getTag();
        float radius = tag instanceof Float ? ((Float) tag).floatValue() : cardRadius(normalizedTheme, getDensity(card));
        Drawable bg = buildCardBackground(card.getContext(), normalizedTheme, item, palette, radius, getDensity(card), focused);
        card.setBackground(bg);
        // Compact cards keep the outline set when they were created; other cards get a new rounded
        // outline with the reused radius.
        if (!compact) setRoundedOutline(card, radius);
        // Records the stroke colour just drawn, so layoutCard can tell when focus has changed.
        card.setTag(TAG_STROKE_COLOR, Integer.valueOf(strokeColor(normalizedTheme, focused)));

        boolean colorfulSkin = "soft_cockpit".equals(normalizedTheme);
        boolean special = isSpecialTheme(normalizedTheme);
        int titleColor = colorfulSkin ? 0xFF1E1E28 : 0xFFFFFFFF;
        int subtitleColor = colorfulSkin ? 0x992A2A32 : (special ? 0xD9FFFFFF : 0xB3FFFFFF);
        int iconTint = colorfulSkin ? 0xFF3A3A48 : 0xFFFFFFFF;

        // A nonzero theme icon is a preset drawn unfiltered; 0 means the item's generic icon,
        // drawn tinted.
        int iconResId = CardMeta.iconFor(normalizedTheme, item);
        boolean usePresetIcon = iconResId != 0;

        ImageView icon = (ImageView) card.findViewById(android.R.id.icon);
        TextView title = (TextView) card.findViewById(android.R.id.text1);
        TextView subtitle = (TextView) card.findViewById(android.R.id.text2);

        String iconKey = CardMeta.iconKey(item);
        boolean brandIcon = CardMeta.isBrandKey(iconKey);
        boolean hideIcon = shouldHideIcon(normalizedTheme, iconKey);

        if (icon != null) {
            float density = getDensity(card);
            // Brand icons always show, centred, at 108 dp in special themes, 148 dp in compact
            // themes and 58 dp otherwise.
            if (brandIcon) {
                icon.setVisibility(View.VISIBLE);
                ResourceLoader.showImage(icon, CardMeta.functionIcon(iconKey));
                icon.clearColorFilter();
                float iconDp = special ? ICON_SIZE_FRAME : (compact ? ICON_SIZE_XLARGE : ICON_SIZE_SMALL);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(0, 0);
                }
                params.gravity = Gravity.CENTER_HORIZONTAL;
                icon.setLayoutParams(params);
                setIconSize(icon, iconDp, density);
            } else if (hideIcon) {
                icon.setVisibility(View.GONE);
                LinearLayout.LayoutParams hiddenParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
                if (hiddenParams == null) hiddenParams = new LinearLayout.LayoutParams(0, 0);
                hiddenParams.width = 0;
                hiddenParams.height = 0;
                hiddenParams.topMargin = 0;
                hiddenParams.bottomMargin = 0;
                icon.setLayoutParams(hiddenParams);
                icon.setTag(TAG_ICON_SIZE, null);
            } else {
                icon.setVisibility(View.VISIBLE);
                if (usePresetIcon) {
                    ResourceLoader.showImage(icon, iconResId);
                    icon.clearColorFilter();
                    // Preset icons are 108 dp and aligned to the start in special themes, and 148
                    // dp and centred otherwise.
                    float iconDp = special ? ICON_SIZE_FRAME : ICON_SIZE_XLARGE;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                    if (params != null) {
                        params.gravity = special ? Gravity.START : Gravity.CENTER_HORIZONTAL;
                        icon.setLayoutParams(params);
                    }
                    setIconSize(icon, iconDp, density);
                } else {
                    // Generic icons are tinted and aligned to the start at 58 dp.
                    ResourceLoader.showImage(icon, item == null ? R.drawable.ic_launcher : IconResolver.getIconResForItem(item));
                    icon.setColorFilter(iconTint);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                    if (params != null) {
                        params.gravity = Gravity.START;
                        icon.setLayoutParams(params);
                    }
                    setIconSize(icon, ICON_SIZE_SMALL, density);
                }
            }
        }
        if (title != null) {
            title.setText(item == null ? "—" : VehicleLabels.functionLabel(item));
            title.setTextColor(titleColor);
            // Compact non-special cards centre their text, and all other cards align it to the
            // start. Special and compact cards also reset text size, typeface and shadow here,
            // while classic cards keep the styling they were created with.
            title.setGravity(!special && compact ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            if (special) {
                setTextSizeTagged(title, TITLE_SIZE);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setShadowLayer(3f * getDensity(card), 0, 1f * getDensity(card), 0x66000000);
            } else if (compact) {
                setTextSizeTagged(title, 52f);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setShadowLayer(colorfulSkin ? 0f : 4.5f * getDensity(card), 0, 1.4f * getDensity(card), colorfulSkin ? 0x00000000 : 0xB3000000);
            }
        }
        if (subtitle != null) {
            // Special cards show FUNCTION; the others show the English label from buildLabel.
            subtitle.setText(special ? "FUNCTION" : buildLabel(item));
            subtitle.setTextColor(subtitleColor);
            subtitle.setGravity(!special && compact ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            if (special) {
                setTextSizeTagged(subtitle, 22f);
                subtitle.setTypeface(Typeface.DEFAULT_BOLD);
                subtitle.setLetterSpacing(0.16f);
            } else if (compact) {
                setTextSizeTagged(subtitle, 18f);
                subtitle.setTypeface(Typeface.DEFAULT_BOLD);
                subtitle.setLetterSpacing(0.08f);
            }
            subtitle.setVisibility(View.VISIBLE);
        }
        CardStyler.applyStyle(card);
        // Stores the border drawable for layoutCard only if CardStyler.applyStyle left the
        // background in place. If it replaced the background, null is stored, so layoutCard cannot
        // restroke a drawable that is no longer shown.
        card.setTag(TAG_BACKGROUND, card.getBackground() == bg ? findGradientLayer(bg) : null);
    }

    /**
     * Only in midautumn_card and national_card are the music, nav and play icon keys hidden.
     */
    private static boolean shouldHideIcon(String theme, String iconKey) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        boolean iconThemes = "midautumn_card".equals(normalizedTheme) || "national_card".equals(normalizedTheme);
        if (!iconThemes) return false;
        return "music".equals(iconKey) || "nav".equals(iconKey) || "play".equals(iconKey);
    }

    /**
     * Corner radius in px: 40 dp for goddess, special and poster themes, 42 dp for soft_cockpit,
     * 28 dp for neon_glass and cyber_metal, and 36 dp otherwise. Only the first three tests
     * normalise the name; the callers here already pass a normalised theme.
     */
    private static float cardRadius(String theme, float density) {
        if (isGoddessTheme(theme)) return 40f * density;
        if (isSpecialTheme(theme)) return 40f * density;
        if (usesAlternateLayout(theme)) return 40f * density;
        if ("soft_cockpit".equals(theme)) return 42f * density;
        if ("neon_glass".equals(theme) || "cyber_metal".equals(theme)) return 28f * density;
        return 36f * density;
    }

    /**
     * Returns the drawable that holds the border: the gradient itself, or the top layer of a
     * layered background, which buildCardBackground makes the stroke overlay. Anything else gives
     * null.
     */
    private static GradientDrawable findGradientLayer(Drawable drawable) {
        if (drawable instanceof GradientDrawable) return (GradientDrawable) drawable;
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            Drawable last = layers.getDrawable(layers.getNumberOfLayers() - 1);
            if (last instanceof GradientDrawable) return (GradientDrawable) last;
        }
        return null;
    }

    /**
     * Sets a scaled top margin and skips the layout request when it is already in place; 12 dp at
     * scale 1.2 and density 1.5 gives 22 px.
     */
    private static void applyTopMargin(View view, float baseDp, float scale, float density) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof LinearLayout.LayoutParams)) return;
        int margin = Math.max(0, Math.round(baseDp * scale * density));
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
        if (linearParams.topMargin == margin) return;
        linearParams.topMargin = margin;
        view.setLayoutParams(linearParams);
    }

    /**
     * Shows a brand icon at 108 dp between spacers weighted 22/78, or hides and collapses the icon
     * and restores the 30/70 split. It runs after creation and on each goddess rebind, so it also
     * undoes the previous item's state.
     */
    private static void applyWeights(LinearLayout card, FunctionCatalog.Binding item, float density) {
        if (card == null) return;
        String key = CardMeta.iconKey(item);
        boolean brandIcon = CardMeta.isBrandKey(key);
        ImageView icon = card.findViewById(android.R.id.icon);
        View top = card.findViewById(ID_SPACER_TOP);
        View bottom = card.findViewById(ID_SPACER_BOTTOM);
        if (icon != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
            if (params == null) params = new LinearLayout.LayoutParams(0, 0);
            if (brandIcon) {
                icon.setVisibility(View.VISIBLE);
                ResourceLoader.showImage(icon, CardMeta.functionIcon(key));
                icon.clearColorFilter();
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = Math.round(4f * density);
                params.bottomMargin = Math.round(4f * density);
                icon.setLayoutParams(params);
                setIconSize(icon, ICON_SIZE_FRAME, density);
            } else {
                icon.setVisibility(View.GONE);
                params.width = 0;
                params.height = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
                icon.setLayoutParams(params);
                icon.setTag(TAG_ICON_SIZE, null);
            }
        }
        if (top != null && top.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) top.getLayoutParams();
            params.weight = brandIcon ? 0.22f : 0.30f;
            top.setLayoutParams(params);
        }
        if (bottom != null && bottom.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottom.getLayoutParams();
            params.weight = brandIcon ? 0.78f : 0.70f;
            bottom.setLayoutParams(params);
        }
    }

    /**
     * Stores the dp size in TAG_ICON_SIZE before converting it, so applyCardScale always scales
     * from the base; 58 dp at density 1.5 gives 87 px. An icon whose params are not LinearLayout
     * params keeps its size but still gets the tag.
     */
    private static void setIconSize(ImageView icon, float sizeDp, float density) {
        if (icon == null) return;
        icon.setTag(TAG_ICON_SIZE, Float.valueOf(sizeDp));
        int sizePx = Math.max(1, Math.round(sizeDp * density));
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = sizePx;
            linearParams.height = sizePx;
            icon.setLayoutParams(linearParams);
        }
    }

    /**
     * setTextSize(float) takes sp, and the same value is tagged as the base for scaleTextSize.
     */
    private static void setTextSizeTagged(TextView view, float sizeSp) {
        if (view == null) return;
        view.setTag(TAG_TEXT_SIZE, Float.valueOf(sizeSp));
        view.setTextSize(sizeSp);
    }

    /**
     * Theme stored on the card, or classic if none was stored.
     */
    private static String themeOf(View view) {
        Object tag = view == null ? null : view.getTag(TAG_THEME_KEY);
        return tag instanceof String ? (String) tag : "classic";
    }

    /**
     * Background image for image-backed themes: five themes choose one by icon key, three use a
     * fixed card image, and 0 sends buildCardBackground to the palette gradient.
     */
    private static int resolveThemeResource(String theme, FunctionCatalog.Binding item) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        String iconKey = CardMeta.iconKey(item);
        if ("lumen_flow".equals(normalizedTheme)) return lumenResource(iconKey);
        if ("aurora_life".equals(normalizedTheme)) return auroraResource(iconKey);
        if ("midautumn_card".equals(normalizedTheme)) return midAutumnResource(iconKey);
        if ("national_card".equals(normalizedTheme)) return nationalResource(iconKey);
        if ("goddess_card".equals(normalizedTheme)) return goddessResource(iconKey);
        return resolveStaticResource(normalizedTheme);
    }

    /**
     * Fixed images for the three border themes, and 0 for every other theme.
     */
    static int resolveStaticResource(String theme) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        if ("neon_glass".equals(normalizedTheme)) {
            return R.drawable.theme_card_neon;
        }
        if ("soft_cockpit".equals(normalizedTheme)) {
            return R.drawable.theme_card_soft;
        }
        if ("cyber_metal".equals(normalizedTheme)) {
            return R.drawable.theme_card_cyber;
        }
        return 0;
    }

    /**
     * Matched against the name as given, without normalisation.
     */
    private static boolean isGlassTheme(String theme) {
        return "glass_light".equals(theme) || DeviceRepository.isNationalGalaxyL7Skin(theme);
    }

    static boolean isGoddessTheme(String theme) {
        return "goddess_card".equals(DeviceRepository.normalizeClassicSkin(theme));
    }

    /**
     * The four special themes use the night card with per-key image backgrounds.
     */
    static boolean isSpecialTheme(String theme) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        return "lumen_flow".equals(normalizedTheme)
                || "aurora_life".equals(normalizedTheme)
                || "midautumn_card".equals(normalizedTheme)
                || "national_card".equals(normalizedTheme);
    }

    /**
     * Compact covers the three border themes and every special theme; createCard tests
     * isSpecialTheme first, so special themes still get the night card.
     */
    static boolean isCompactTheme(String theme) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        return "neon_glass".equals(normalizedTheme)
                || "soft_cockpit".equals(normalizedTheme)
                || "cyber_metal".equals(normalizedTheme)
                || isSpecialTheme(normalizedTheme);
    }

    /**
     * Themes drawn with the poster layout, which uses pictures by index, a height-based scale and
     * a width from aspectRatio.
     */
    static boolean usesAlternateLayout(String theme) {
        String normalizedTheme = DeviceRepository.normalizeClassicSkin(theme);
        return "glass_light".equals(normalizedTheme)
                || "glass_dark".equals(normalizedTheme)
                || "glass_quiet".equals(normalizedTheme)
                || "night_function".equals(normalizedTheme)
                || "chroma_control".equals(normalizedTheme)
                || DeviceRepository.isPremiumTheme(normalizedTheme);
    }

    /**
     * Picks the poster background. A seasonal theme's single image wins; otherwise the index
     * selects one of five images per theme, and themes not listed use the night set.
     */
    private static int pickCardResource(String theme, int index) {
        int seasonal = resolveSeasonResource(theme);
        if (seasonal != 0) return seasonal;
        // floorMod keeps the variant in 0..4 even for negative indices: 7 gives 2 and -1 gives 4.
        int variant = Math.floorMod(index, 5);
        if ("glass_light".equals(theme)) {
            return new int[]{
                    R.drawable.theme_card_glight_0, R.drawable.theme_card_glight_1,
                    R.drawable.theme_card_glight_2, R.drawable.theme_card_glight_3, R.drawable.theme_card_glight_4
            }[variant];
        }
        if ("glass_dark".equals(theme)) {
            return new int[]{
                    R.drawable.theme_card_gdark_0, R.drawable.theme_card_gdark_1,
                    R.drawable.theme_card_gdark_2, R.drawable.theme_card_gdark_3, R.drawable.theme_card_gdark_4
            }[variant];
        }
        if ("glass_quiet".equals(theme)) {
            return new int[]{
                    R.drawable.theme_card_gquiet_0, R.drawable.theme_card_gquiet_1,
                    R.drawable.theme_card_gquiet_2, R.drawable.theme_card_gquiet_3, R.drawable.theme_card_gquiet_4
            }[variant];
        }
        if ("chroma_control".equals(theme)) {
            return new int[]{
                    R.drawable.theme_card_chroma_0, R.drawable.theme_card_chroma_1,
                    R.drawable.theme_card_chroma_2, R.drawable.theme_card_chroma_3, R.drawable.theme_card_chroma_4
            }[variant];
        }
        return new int[]{
                R.drawable.theme_card_night_0, R.drawable.theme_card_night_1,
                R.drawable.theme_card_night_2, R.drawable.theme_card_night_3, R.drawable.theme_card_night_4
        }[variant];
    }

    /**
     * mutate() gives this card its own drawable state, so the antialias and gravity changes do not
     * reach other users of the same resource.
     */
    private static Drawable loadCardDrawable(Context context, String theme, int index) {
        int resId = pickCardResource(theme, index);
        Drawable drawable = ResourceLoader.loadDrawable(context, resId).mutate();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.setAntiAlias(true);
            bitmapDrawable.setGravity(Gravity.FILL);
        }
        return drawable;
    }

    /**
     * Themes that use one image for every card, matched on the raw name; 0 means none.
     */
    private static int resolveSeasonResource(String theme) {
        if ("dusk_gold".equals(theme)) return R.drawable.theme_card_duskgold_0;
        if ("cream_sun".equals(theme)) return R.drawable.theme_card_creamsun_0;
        if ("glacier_realm".equals(theme)) return R.drawable.theme_card_glacierrealm_0;
        if ("champagne".equals(theme)) return R.drawable.theme_card_champagne_0;
        if ("mocha_leather".equals(theme)) return R.drawable.theme_card_mochaleather_0;
        if ("peach_coral".equals(theme)) return R.drawable.theme_card_peachcoral_0;
        if ("graphite_biz".equals(theme)) return R.drawable.theme_card_graphitebiz_0;
        if ("matcha_breeze".equals(theme)) return R.drawable.theme_card_matchabreeze_0;
        if ("sakura_bloom".equals(theme)) return R.drawable.theme_card_sakurabloom_0;
        if ("nebula_space".equals(theme)) return R.drawable.theme_card_nebulaspace_0;
        return 0;
    }

    /**
     * Sorts icon keys into music, video, drive and nav images, falling back to the air image for
     * any other key.
     */
    private static int lumenResource(String iconKey) {
        if ("music".equals(iconKey) || "volume".equals(iconKey)) return R.drawable.theme_card_lumen_music;
        if ("play".equals(iconKey) || "pause".equals(iconKey) || "record".equals(iconKey)
                || "dingding".equals(iconKey) || "lingshi".equals(iconKey)) return R.drawable.theme_card_lumen_video;
        if ("drive".equals(iconKey) || "steering".equals(iconKey) || "car".equals(iconKey)
                || "energy".equals(iconKey) || "suspension".equals(iconKey)) return R.drawable.theme_card_lumen_drive;
        if ("nav".equals(iconKey)) return R.drawable.theme_card_lumen_nav;
        return R.drawable.theme_card_lumen_air;
    }

    /**
     * Same grouping as lumenResource, except that volume, pause, record, dingding and lingshi use
     * theme_card_midautumn_0 and only play uses the video image.
     */
    private static int midAutumnResource(String iconKey) {
        if ("music".equals(iconKey)) return R.drawable.theme_card_midautumn_music;
        if ("volume".equals(iconKey)) return R.drawable.theme_card_midautumn_0;
        if ("play".equals(iconKey)) return R.drawable.theme_card_midautumn_video;
        if ("pause".equals(iconKey) || "record".equals(iconKey)
                || "dingding".equals(iconKey) || "lingshi".equals(iconKey)) return R.drawable.theme_card_midautumn_0;
        if ("drive".equals(iconKey) || "steering".equals(iconKey) || "car".equals(iconKey)
                || "energy".equals(iconKey) || "suspension".equals(iconKey)) return R.drawable.theme_card_midautumn_drive;
        if ("nav".equals(iconKey)) return R.drawable.theme_card_midautumn_nav;
        return R.drawable.theme_card_midautumn_air;
    }

    /**
     * Aurora groups play and pause with music, and home and generic with nav.
     */
    private static int auroraResource(String iconKey) {
        if ("music".equals(iconKey) || "volume".equals(iconKey) || "play".equals(iconKey) || "pause".equals(iconKey)) {
            return R.drawable.theme_card_aurora_music;
        }
        if ("record".equals(iconKey) || "dingding".equals(iconKey) || "lingshi".equals(iconKey)) {
            return R.drawable.theme_card_aurora_video;
        }
        if ("drive".equals(iconKey) || "car".equals(iconKey) || "steering".equals(iconKey) || "energy".equals(iconKey)) {
            return R.drawable.theme_card_aurora_drive;
        }
        if ("home".equals(iconKey) || "generic".equals(iconKey)) return R.drawable.theme_card_aurora_nav;
        if ("nav".equals(iconKey)) return R.drawable.theme_card_aurora_nav;
        return R.drawable.theme_card_aurora_air;
    }

    /**
     * Same mapping as midAutumnResource, pointing at the national images.
     */
    private static int nationalResource(String iconKey) {
        if ("music".equals(iconKey)) return R.drawable.theme_card_national_music;
        if ("volume".equals(iconKey)) return R.drawable.theme_card_national_0;
        if ("play".equals(iconKey)) return R.drawable.theme_card_national_video;
        if ("pause".equals(iconKey) || "record".equals(iconKey)
                || "dingding".equals(iconKey) || "lingshi".equals(iconKey)) return R.drawable.theme_card_national_0;
        if ("drive".equals(iconKey) || "steering".equals(iconKey) || "car".equals(iconKey)
                || "energy".equals(iconKey) || "suspension".equals(iconKey)) return R.drawable.theme_card_national_drive;
        if ("nav".equals(iconKey)) return R.drawable.theme_card_national_nav;
        return R.drawable.theme_card_national_air;
    }

    /**
     * Goddess backgrounds come in five colours chosen by icon key, with lilac for unlisted keys.
     */
    private static int goddessResource(String iconKey) {
        if ("volume".equals(iconKey) || "music".equals(iconKey)
                || "light".equals(iconKey) || "fog".equals(iconKey) || "energy".equals(iconKey)
                || "generic".equals(iconKey)) return R.drawable.theme_card_goddess_blue;
        if ("play".equals(iconKey) || "pause".equals(iconKey)
                || "home".equals(iconKey) || "window".equals(iconKey) || "lingshi".equals(iconKey)) {
            return R.drawable.theme_card_goddess_pink;
        }
        if ("drive".equals(iconKey) || "steering".equals(iconKey)
                || "car".equals(iconKey) || "suspension".equals(iconKey)) {
            return R.drawable.theme_card_goddess_violet;
        }
        if ("seat".equals(iconKey) || "nav".equals(iconKey) || "record".equals(iconKey)) {
            return R.drawable.theme_card_goddess_rose;
        }
        return R.drawable.theme_card_goddess_lilac;
    }

    /**
     * Border width in px for the three border themes, at least 2 px. neon_glass at density 1 gives
     * round(2.6) = 3, and soft_cockpit at density 0.5 gives round(1.1) = 1, raised to 2. Other
     * themes get 0, which callers treat as no border.
     */
    private static int strokeWidth(String theme, float density) {
        float widthDp;
        if ("neon_glass".equals(theme)) {
            widthDp = 2.6f;
        } else if ("soft_cockpit".equals(theme)) {
            widthDp = 2.2f;
        } else if ("cyber_metal".equals(theme)) {
            widthDp = 2.8f;
        } else {
            return 0;
        }
        return Math.max(2, Math.round(density * widthDp));
    }

    /**
     * Focused and unfocused border colours for the three border themes; transparent for any other
     * theme.
     */
    private static int strokeColor(String theme, boolean focused) {
        if ("neon_glass".equals(theme)) return focused ? 0xFFE879F9 : 0xFF67E8F9;
        if ("soft_cockpit".equals(theme)) return focused ? 0xFFE8C4A0 : 0xFFB8C8E0;
        if ("cyber_metal".equals(theme)) return focused ? 0xFFFF8A1F : 0xFF4EC5E8;
        return 0x00000000;
    }

    /**
     * English label for a card's subtitle, taken from the action code first and then from keywords
     * in the title. The first matching rule wins, and an empty card gives an empty string.
     */
    static String buildLabel(FunctionCatalog.Binding item) {
        if (item == null) return "";
        String code = item.action == null ? "" : item.action;
        if ("DRIVE_MODE".equals(code)) return "DRIVE MODE";
        if ("VOLUME".equals(code)) return "VOLUME";
        // The climate branch catches any HVAC code or any title with the climate keyword, so the
        // later title rules never see these items.
        if (code.contains("HVAC") || (item.title != null && item.title.contains("空调"))) {
            if (item.title != null && item.title.contains("温度")) return "TEMPERATURE";
            // && binds tighter than ||, so the two exclusions apply only to the last keyword test;
            // any of the earlier fan keywords returns AIR VOLUME on its own.
            if (item.title != null && (item.title.contains("风量") || item.title.contains("风速") || item.title.contains("风力") || item.title.contains("风扇") || item.title.contains("档") && !item.title.contains("风向") && !item.title.contains("模式"))) {
                return "AIR VOLUME";
            }
            return "CLIMATE";
        }
        if (item.title != null && item.title.contains("方向盘")) return "STEERING";
        if (item.title != null && item.title.contains("灵视")) return "LINGSHI";
        if (item.title != null && (item.title.contains("盯盯车") || item.title.contains("盯盯"))) return "DINGDING";
        if (item.title != null && (item.title.contains("座椅") || item.title.contains("通风") || (item.title.contains("加热") && !item.title.contains("方向盘")))) return "SEAT";
        if (item.title != null && (item.title.contains("灯") || item.title.contains("雾灯") || item.title.contains("氛围"))) return "AMBIENT LIGHT";
        if (item.title != null && item.title.contains("音量")) return "VOLUME";
        if (item.title != null && item.title.contains("主题")) return "DESKTOP THEME";
        return "FUNCTION";
    }

}
