/*
 * Drives up to two floating overlay windows that follow a selector: a menu bar showing the
 * selected function, and a value panel showing the current item's reading. The bar can be a text
 * row with previous and next labels, a card carousel, or a tile grid; the panel can be a progress
 * track, a row of step buttons, a drive image view or a ThemeDetailView dial. apply() is the entry
 * point: rebuild resolves the display and the stored theme settings, resets everything when any of
 * them changed, then builds, shows or dismisses each window, and updateValue/showStatus push later
 * readings into the panel. Each FloatingPanel owns its window params, stores position and size as
 * basis points through DeviceRepository, and handles long-press moving and edge resizing on the
 * default display. On other displays both windows live inside one Presentation root instead of
 * separate windows.
 */
package com.lanvevio.jiplus;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class PickerKinds {
    /**
     * Bit flags held in FloatingPanel.dragEdges; a touch near a corner sets two of them, for
     * example the top-left corner gives EDGE_LEFT | EDGE_TOP = 0x5, which resizes width and height
     * at once.
     */
    private static final int EDGE_LEFT = 0x1;
    private static final int EDGE_RIGHT = 0x2;
    private static final int EDGE_TOP = 0x4;
    private static final int EDGE_BOTTOM = 0x8;
    /**
     * Same numbering that classifyControl returns and controlType holds (1 temperature, 2 fan, 3
     * volume, 4 other); the code below compares controlType against the literal numbers.
     */
    private static final int CONTROL_TEMPERATURE = 1;
    private static final int CONTROL_FAN = 2;
    private static final int CONTROL_VOLUME = 3;
    private static final int CONTROL_OTHER = 4;

    /**
     * Receives onDraggingChanged(true) on every touch-down on a panel and false when that gesture
     * ends or is cancelled, plus the screen rectangle covering every shown window.
     */
    interface OverlayCallback {
        void onDraggingChanged(boolean dragging);

        void onBoundsReported(int left, int top, int right, int bottom);
    }

    /**
     * rebuild honours a requested mode only while editing and uses AUTO otherwise; CARDS forces
     * the card carousel, DRIVE forces drive images, ADJUST forces the dial, and CONTROL keeps the
     * menu bar hidden.
     */
    enum PanelMode { AUTO, CARDS, DRIVE, ADJUST, CONTROL }

    private final Context context;
    private final DeviceRepository settings;
    /**
     * Runs the delayed hint hide and each panel's long-press task on the main thread, so both can
     * be cancelled with removeCallbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OverlayCallback callback;
    /**
     * Gets its view list from getGestureBounds, so it only sees windows that are shown while
     * overlayVisible is true.
     */
    private final DisplayCoordinator gestureExclusion;
    private final Runnable hideRunnable = this::hideHint;
    /**
     * True while rebuild runs, so a reset() triggered from inside rebuild leaves gestureExclusion
     * running; apply refreshes it once rebuild finishes.
     */
    private boolean updating;
    /**
     * Set by apply after each rebuild and cleared by reset; getGestureBounds reports no views
     * while it is false.
     */
    private boolean overlayVisible;
    /**
     * Menu window keyed "bar"; null whenever the menu is not wanted.
     */
    private FloatingPanel barPanel;
    /**
     * Value window for the current item; rebuilt when the item needs a different kind of panel.
     */
    private FloatingPanel panel;
    /**
     * Created only for a non-default display; its root FrameLayout then hosts both panels instead
     * of WindowManager windows.
     */
    private Presentation presentation;
    private FrameLayout presentationRoot;
    private TextView titleView;
    private TextView prevView;
    private TextView nextView;
    private TextView hintView;
    private TextView valueView;
    private TextView labelView;
    private FrameLayout progressTrack;
    private View thumbView;
    private TextView loText;
    private TextView hiText;
    private LinearLayout dotRow;
    private ImageView iconView;
    private ImageView topIcon;
    private ImageView overlayImage;
    private ImageView coverImage;
    private View spacerView;
    /**
     * 1 to 4 from classifyControl or ThemeDetailView.kindOf, 0 for drive panels and after reset;
     * selects track, thumb and dot styling.
     */
    private int controlType;
    private ThemeDetailView.PanelCard dial;
    private LinearLayout gridLayout;
    private LinearLayout cardRow;
    private FrameLayout carousel;
    /**
     * Last level on the 0..1000 scale used to place the thumb; -1 means no reading yet, which
     * hides the thumb.
     */
    private int lastSource = -1;
    /**
     * Selector key passed to apply; every stored position and size is filed under it.
     */
    private String packageName = "";
    private String currentItemId = "";
    /**
     * One of "center", "cards", "side", "corner", "bottom", "focus" or a dock layout; drives every
     * size default and builder branch.
     */
    private String layoutStyle = "center";
    private String description = "";
    /**
     * Kept with selectedIndex and description so applyLayout can re-render the menu after a resize
     * without a new apply call.
     */
    private List<FunctionCatalog.Binding> menuItems;
    private int selectedIndex = -1;
    private FunctionCatalog.Binding currentItem;
    private int titleSize = 38;
    private int subtitleSize = 26;
    /**
     * Themed context for the target display; every view is created from it, and reset nulls it to
     * force a fresh one on the next rebuild.
     */
    private Context displayContext;
    /**
     * These last* fields cache the inputs used to build displayContext; any difference triggers a
     * new themed display context.
     */
    private Configuration lastConfiguration;
    private String lastKey;
    private int lastDisplayId = -1;
    private int lastScreenWidth;
    private int lastScreenHeight;
    private float lastDensity;
    /**
     * Display the overlays were last built for; touch gestures and the centre guide lines only
     * work when it is the default display (0).
     */
    private int displayId;
    /**
     * Usable drawing area in pixels; on the default display the height excludes the status bar,
     * and the presentation layout listener may overwrite both.
     */
    private int screenWidth;
    private int screenHeight;
    private float density;
    private boolean darkTheme;
    /**
     * True from a panel's touch-down until cancelGesture, reported through isDragging.
     */
    private boolean longPressActive;
    /**
     * True for every layout except the classic centre panel; chooses larger value text and the
     * compact panel shape.
     */
    private boolean compact;
    private boolean stackedLayout;
    private boolean cardsMode;
    private boolean useDial;
    private String skinName = "night_pro";
    private boolean themeFlag = true;
    private String dialSkin = "";
    /**
     * savedBounds and savedKeys are parallel lists: entry i holds {x, y, width, height} of the
     * panel whose key is savedKeys[i], captured by startPreview.
     */
    private final ArrayList<int[]> savedBounds = new ArrayList<>();
    private final ArrayList<String> savedKeys = new ArrayList<>();
    private View crosshairView;
    private WindowManager windowManager;
    private boolean driveEnabled;
    private String cardPackage = "";
    private String cardTheme = "lynk08";
    private String cardStyle = "classic";
    /**
     * Labels parsed from an options item's mapping by renderSteps; empty when the item has no
     * steps.
     */
    private String[] stepLabels = new String[0];
    private int selectedStepIndex = -1;
    /**
     * Last real reading shown; the placeholders "读取中" and "--" are never stored here, so a rebind
     * can show the last known value.
     */
    private String currentValueText = "";
    private boolean editMode;
    private boolean holdHint;
    private PanelMode panelMode = PanelMode.AUTO;
    private String targetPackage;
    /**
     * Uptime at which the operation hint hides; set three seconds ahead when a panel or item is
     * newly shown.
     */
    private long hideDeadline;
    /**
     * Passed unchanged to ThemeCardRenderer.animateTo as its last argument.
     */
    private int flags;

    /**
     * Only stores collaborators; no view or window exists until apply builds them.
     */
    PickerKinds(Context context, DeviceRepository settings, OverlayCallback callback) {
        this.context = context;
        this.settings = settings;
        this.callback = callback;
        this.gestureExclusion = new DisplayCoordinator(context, this::getGestureBounds);
    }

    /**
     * Lower size bound used by loadPosition, dragTo, refreshSize and setBounds. Dial panels use
     * computeDialHeight(true) as a width; card or drive panels are 800 or 760dp; other value
     * panels 200 to 480dp; the bar depends on the layout. At density 2, a compact corner value
     * panel gets dp(200) = 400 pixels.
     */
    private int getPreferredWidth(String key) {
        if (ThemeDetailView.isPanelKey(key)) {
            if (dial != null) return computeDialHeight(true);
            if (isCardsLayout() || isDriveItem(currentItem)) {
                return dp(isDriveItem(currentItem) ? 760.0f : 800.0f);
            }
            return dp(compact ? (isCornerLayout() ? 200 : 400) : 480);
        }
        if (isCardsLayout()) return dp(960.0f);
        if (isSideLayout()) return dp(160.0f);
        if (isCornerLayout()) return dp(180.0f);
        if (isBottomLayout()) return dp(560.0f);
        if (isFocusLayout()) return dp(360.0f);
        return dp(480.0f);
    }

    /**
     * An item gets drive treatment only when the current rebuild enabled drive mode and
     * ThemePreviewLoader marks the item itself.
     */
    private boolean isDriveItem(FunctionCatalog.Binding item) {
        return driveEnabled && item != null && ThemePreviewLoader.isDriveMode(item);
    }

    /**
     * Unions the on-screen rectangles of the shown windows, using params width and height rather
     * than measured view size, and reports nothing when neither is shown. Example: bar at (32,
     * 500) sized 1260x112 and panel at (100, 200) sized 400x200 give left 32, top 200, right 1292,
     * bottom 612.
     */
    private void reportBounds() {
        if (callback == null) {
            return;
        }
        FloatingPanel[] panels = {barPanel, panel};
        int right = Integer.MIN_VALUE;
        boolean found = false;
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < 2; i++) {
            FloatingPanel candidate = panels[i];
            if (candidate != null && candidate.shown) {
                View view = candidate.view;
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    left = Math.min(left, location[0]);
                    top = Math.min(top, location[1]);
                    right = Math.max(right, location[0] + candidate.params.width);
                    bottom = Math.max(bottom, location[1] + candidate.params.height);
                    found = true;
                }
            }
        }
        if (found) {
            callback.onBoundsReported(left, top, right, bottom);
        }
    }

    /**
     * Renders the menu in one of three ways: the card carousel, the centre stacked grid, or the
     * title with previous and next labels. The arguments are stored first so applyLayout can call
     * this again with the same data after a resize.
     */
    private void renderMenu(List<FunctionCatalog.Binding> items, int index, String desc) {
        int previousIndex = selectedIndex;
        menuItems = items;
        selectedIndex = index;
        description = desc == null ? "" : desc;
        if (isCardsLayout() && carousel != null) {
            // Clamps the index into the list, for example index 9 with five items selects item 4;
            // an empty or null list selects 0 and shows the placeholder label.
            int selected = items == null || items.isEmpty() ? 0 : BasisPointMath.clamp(index, 0, items.size() - 1);
            String selectedLabel = items == null || items.isEmpty() ? "暂无菜单功能" : items.get(selected).title;
            barPanel.view.setContentDescription(
                    "当前选中：" + selectedLabel + "。" + desc + "。长按中间移动，边缘拉宽拉高");
            // Animates only when the carousel already has a size and the selection moved from a
            // valid earlier index; otherwise it snaps, unless an animation is still running, so a
            // running animation is not cut off.
            if (carousel.getWidth() > 0
                    && previousIndex >= 0
                    && previousIndex != selected
                    && items != null
                    && items.size() > 1) {
                ThemeCardRenderer.animateTo(
                        carousel, cardStyle, items, previousIndex, selected, density, flags
                );
            } else if (!ThemeCardRenderer.isAnimating()) {
                ThemeCardRenderer.snapTo(carousel, cardStyle, items, selected, density);
            }
            return;
        }
        if (isCenterStacked()) {
            renderGrid(items, index, desc);
            return;
        }
        // From here the plain bar path runs, using titleView, prevView and nextView created by
        // BarMenu.
        int selected = BasisPointMath.clamp(index, 0, items.size() - 1);
        String selectedLabel = items.isEmpty() ? "暂无菜单功能" : items.get(selected).title;
        titleView.setText(selectedLabel);
        titleView.setContentDescription(
                "当前选中：" + selectedLabel + "。" + desc + "。长按中间移动，边缘拉宽拉高");
        if (topIcon != null) {
            if (items.isEmpty()) {
                topIcon.setImageResource(R.drawable.ic_launcher);
            } else {
                topIcon.setImageResource(IconResolver.getIconResForItem(items.get(selected)));
                // Neutral icons keep their own colours; all others are tinted to the theme's
                // primary text colour.
                if (IconResolver.isNeutralKey(
                        IconResolver.resolveItemKey(items.get(selected)))) {
                    topIcon.clearColorFilter();
                } else {
                    topIcon.setColorFilter(darkTheme ? -919816 : -15260115);
                }
            }
        }
        // Neighbour labels need at least two items; the centre layout also needs room for them.
        boolean showAdjacent = items.size() > 1;
        // The title takes at least 500dp or the text width plus 48dp, and neighbours are shown
        // only if 320dp remain. Example at density 1: bar 1260 wide gives 1228 available; a 300px
        // title gives 500, 1228 >= 820, so neighbours show and the title stays 500 wide.
        if ("center".equals(layoutStyle)) {
            int available = barPanel.params.width - dp(32.0f);
            float measured = titleView.getPaint().measureText(selectedLabel);
            int textTitle = Math.max(dp(500.0f), ((int) Math.ceil(measured)) + dp(48.0f));
            showAdjacent = available >= dp(320.0f) + textTitle && items.size() > 1;
            int titleWidth = showAdjacent
                    ? Math.min(textTitle, available - dp(320.0f))
                    : available;
            titleView.getLayoutParams().width = titleWidth;
        }
        prevView.setVisibility(showAdjacent ? View.VISIBLE : View.GONE);
        nextView.setVisibility(showAdjacent ? View.VISIBLE : View.GONE);
        // Neighbours wrap around the list: with five items and selection 0, previous is item 4.
        // Non-focus layouts show a previous label only for three or more items, since with two
        // items previous and next would name the same entry.
        prevView.setText(isFocusLayout()
                ? (items.size() > 1
                ? "‹  " + items.get((items.size() + selected - 1) % items.size()).title
                : "")
                : (items.size() > 2
                ? items.get((items.size() + selected - 1) % items.size()).title
                : ""));
        nextView.setText(isFocusLayout()
                ? (items.size() > 1
                ? items.get((selected + 1) % items.size()).title + "  ›"
                : "")
                : (items.size() > 1
                ? items.get((selected + 1) % items.size()).title
                : ""));
        // Rescales text for the bar's current size before the title is laid out again.
        updateTextSizes();
        titleView.requestLayout();
    }

    /**
     * Styles the card-mode track for controlType: fan (2) gets a cool gradient, a white pill thumb
     * and the dot row; other kinds get a warm gradient and a round thumb. The argument is the
     * options flag from showDial, which hides the Lo/Hi labels and the round thumb.
     */
    private void styleCard(boolean compactMode) {
        if (progressTrack == null) return;
        GradientDrawable gradient;
        if (controlType == 2) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-11677471, -14776091});
        } else {
            gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-8468232, -749647});
        }
        gradient.setCornerRadius(dp(36.0f));
        progressTrack.setBackground(gradient);
        progressTrack.setClipToOutline(false);
        if (loText != null) loText.setVisibility(!compactMode && controlType == 1 ? View.VISIBLE : View.GONE);
        if (hiText != null) hiText.setVisibility(!compactMode && controlType == 1 ? View.VISIBLE : View.GONE);
        if (dotRow != null) dotRow.setVisibility(controlType == 2 ? View.VISIBLE : View.GONE);
        if (thumbView == null) return;
        ViewGroup.LayoutParams params;
        if (controlType == 2) {
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(Color.WHITE);
            pill.setCornerRadius(dp(8.0f));
            thumbView.setBackground(pill);
            thumbView.setVisibility(View.VISIBLE);
            params = thumbView.getLayoutParams();
            // Stops if the thumb has no layout params yet, leaving the new background in place.
            if (params == null) return;
            params.width = dp(14.0f);
            params.height = dp(36.0f);
        } else {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            circle.setStroke(dp(2.0f), 0x33FFFFFF);
            thumbView.setBackground(circle);
            thumbView.setVisibility(compactMode ? View.INVISIBLE : View.VISIBLE);
            params = thumbView.getLayoutParams();
            if (params == null) return;
            params.width = dp(36.0f);
            params.height = dp(36.0f);
        }
        thumbView.setLayoutParams(params);
    }

    /**
     * Rebuilds the stacked grid from scratch on every call. The spec chooses a window of cells
     * starting at grid.pageOffset. Slots past the last item get empty weighted spacers, so every row
     * keeps equal column widths. An empty list shows a single placeholder label.
     */
    private void renderGrid(List<FunctionCatalog.Binding> items, int index, String desc) {
        // Needs both the grid and the bar window, whose params give the area that TileGridLayout
        // divides into cells.
        if (gridLayout == null || barPanel == null) return;
        int selected = items.isEmpty() ? 0 : BasisPointMath.clamp(index, 0, items.size() - 1);
        TileGridLayout.GridSpec grid = TileGridLayout.createGridSpec(
                barPanel.params.width, barPanel.params.height,
                items.size(), selected, density
        );
        gridLayout.removeAllViews();
        gridLayout.setPadding(grid.margin, grid.margin, grid.margin, grid.margin);
        String currentLabel = items.isEmpty() ? "暂无菜单功能" : items.get(selected).title;
        barPanel.view.setContentDescription(
                "当前选中：" + currentLabel + "。" + desc + "。长按中间移动，边缘拉宽拉高");
        if (items.isEmpty()) {
            TextView emptyValue = createLabel(Math.max(16, grid.tileSize), true);
            emptyValue.setIncludeFontPadding(false);
            emptyValue.setText("暂无菜单功能");
            emptyValue.setGravity(Gravity.CENTER);
            emptyValue.setTextColor(darkTheme ? -919816 : -15260115);
            gridLayout.addView(emptyValue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        // End index (exclusive) of the items on this page. Example: ten items, pageOffset 6 and
        // itemCount 6 give visible 10, so cells 6 to 9 are filled and any cells after them in the
        // rows become spacers.
        int visible = Math.min(items.size(), grid.pageOffset + grid.itemCount);
        int contentIndex = grid.pageOffset;
        // Corner radius is a third of the cell height, kept between 10dp and 18dp.
        int radius = Math.max(dp(10.0f), Math.min(grid.cellHeight / 3, dp(18.0f)));
        for (int row = 0; row < grid.rows; row++) {
            LinearLayout rowView = new LinearLayout(displayContext);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setGravity(Gravity.CENTER_VERTICAL);
            rowView.setClipChildren(false);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, grid.cellHeight);
            if (row > 0) rowParams.topMargin = grid.gap;
            for (int col = 0; col < grid.columns; col++) {
                // Zero width with weight 1 so every column in a row gets the same share, spacers
                // included.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
                if (col > 0) cellParams.leftMargin = grid.gap;
                if (contentIndex >= visible) {
                    View spacer = new View(displayContext);
                    rowView.addView(spacer, cellParams);
                } else {
                    FunctionCatalog.Binding cellItem = items.get(contentIndex);
                    boolean cellSelected = contentIndex == selected;
                    TextView cellView = createLabel(grid.tileSize, cellSelected);
                    cellView.setIncludeFontPadding(false);
                    cellView.setText(VehicleLabels.functionLabel(cellItem));
                    cellView.setGravity(Gravity.CENTER);
                    // Padding grows with the cell: one sixteenth of the width and one sixth of the
                    // height, with 8dp and 6dp minimums.
                    int padH = Math.max(dp(8.0f), grid.cellWidth / 16);
                    int padV = Math.max(dp(6.0f), grid.cellHeight / 6);
                    cellView.setPadding(padH, padV, padH, padV);
                    GradientDrawable background = roundedBackground(
                            cellSelected ? accentColor() : panelBackgroundColor(darkTheme), 0);
                    background.setCornerRadius(radius);
                    cellView.setBackground(background);
                    cellView.setTextColor(cellSelected ? Color.WHITE : (darkTheme ? -5588028 : -11377041));
                    rowView.addView(cellView, cellParams);
                    contentIndex++;
                }
            }
            gridLayout.addView(rowView, rowParams);
        }
    }

    /**
     * Rebinds an existing dial to another item without rebuilding the window. The panel's minimum
     * size follows the dial's preferred size, and its stored position is reloaded unless a drag is
     * in progress. When the item id changes, the cached level and text are cleared so the previous
     * item's reading is not shown; the dial then shows "读取中" until updateValue delivers a value.
     */
    private void bindItem(FunctionCatalog.Binding item) {
        dial.bind(item);
        int width = Math.min(dp(getMaxBarWidth()), getMaxWidth());
        int height = Math.min(dp(dial.preferredHeight()), getMaxHeight());
        FloatingPanel target = panel;
        target.minWidth = width;
        target.minHeight = height;
        if (!target.moving) {
            target.loadPosition();
        }
        if (!currentItemId.equals(item.id)) {
            lastSource = -1;
            currentValueText = "";
        }
        currentItemId = item.id;
        dial.refresh();
        updateDialText();
        String valueText = currentValueText == null || currentValueText.length() == 0 ? "读取中" : currentValueText;
        dial.setValue(valueText, lastSource);
        // Re-applies the preferred size now that the dial is bound and its text scaled.
        refreshSize();
        dial.root.setContentDescription(VehicleLabels.functionLabel(item)
                + "。长按面板中间可移动，按住边缘可拉伸");
    }

    /**
     * Shows the item in the value panel. A dial is just rebound. Other panels are restyled in
     * place for the item: track height, icon tint, minimum size, label, hint text, step buttons,
     * dots and drive images.
     */
    private void showDial(FunctionCatalog.Binding item, String desc) {
        currentItem = item;
        description = desc == null ? "" : desc;
        if (dial != null) {
            bindItem(item);
            if (holdHint) dial.showKeyStatus(currentValueText);
            return;
        }
        // Card shape applies in the cards layout or for drive items; drive mode also needs drive
        // enabled for this rebuild.
        boolean cardMode = isCardsLayout() || isDriveItem(item);
        boolean driveMode = cardMode && driveEnabled && ThemePreviewLoader.isDriveMode(item);
        // True for items whose control type is "options"; it picks step buttons over a continuous
        // track.
        boolean equals = "options".equals(FunctionCatalog.controlType(item));
        int barHeight;
        // Track height in dp: 14 for drive, 72 for cards, 12 for compact, and the user-set item
        // height for the classic centre panel.
        if (cardMode) {
            barHeight = driveMode ? 14 : 72;
        } else if (compact) {
            barHeight = 12;
        } else {
            barHeight = settings.getItemHeight(item);
        }
        // Only the classic centre panel sizes its track from the item height; the other shapes
        // keep the height set in buildPanel.
        if (!compact && !cardMode) {
            progressTrack.getLayoutParams().height = dp(barHeight);
            progressTrack.requestLayout();
        }
        if (cardMode) styleCard(equals);
        else styleTrack(barHeight);
        if (iconView != null) {
            iconView.setImageResource(IconResolver.getIconResForItem(item));
            if (IconResolver.isNeutralKey(IconResolver.resolveItemKey(item))) {
                iconView.clearColorFilter();
            } else {
                iconView.setColorFilter(valueColorFor(cardMode));
            }
        }
        // Minimum width in dp, capped to the screen: 980 drive, 1100 cards, 320 compact corner,
        // 1100 other compact, else the item's control width.
        int width = cardMode
                ? Math.min(dp(driveMode ? 980.0f : 1100.0f), getMaxWidth())
                : Math.min(dp(compact ? (isCornerLayout() ? 320.0f : 1100.0f) : FunctionCatalog.controlWidth(item)), getMaxWidth());
        float baseHeight;
        if (cardMode) {
            baseHeight = driveMode ? 620.0f : 320.0f;
        } else if (compact) {
            baseHeight = isCornerLayout() ? 220.0f : 200.0f;
        } else {
            // Classic panels take the larger of the item's control height and either 200dp for
            // options or item height plus 48dp for the title row.
            baseHeight = Math.max(FunctionCatalog.controlHeight(item),
                    "options".equals(FunctionCatalog.controlType(item)) ? 200 : settings.getItemHeight(item) + 48);
        }
        int height = Math.min(dp(baseHeight), getMaxHeight());
        panel.minWidth = width;
        panel.minHeight = height;
        // Re-reads the stored size and position so the new minimums apply straight away.
        panel.loadPosition();
        if (!compact && !cardMode) {
            // The value may take at most half the panel width, but never less than 120dp.
            valueView.setMaxWidth(Math.max(dp(120.0f), panel.params.width / 2));
        }
        updateDialText();
        // A new item starts with the placeholder text, no level and a hidden thumb until its first
        // value arrives.
        if (!currentItemId.equals(item.id)) {
            valueView.setText("读取中");
            lastSource = -1;
            if (thumbView != null) thumbView.setVisibility(View.INVISIBLE);
        }
        currentItemId = item.id;
        labelView.setText(VehicleLabels.functionLabel(item));
        // Hint priority: hold-hint text, then drive skin text, then knob text for cards, then edit
        // instructions appended to the description.
        if (hintView != null) {
            String hintText = description;
            if (holdHint && !driveMode) {
                hintView.setText("按键操作后显示当前状态");
            } else if (cardMode && driveMode) {
                String position = DeviceRepository.getCarSkinLabel(cardTheme);
                hintView.setText(!"lynk08".equals(cardTheme)
                        ? "装饰皮肤 · " + position + " · 不冒充本车"
                        : "车模 · " + position + " · 预渲染示意，旋转旋钮切换档位");
            } else {
                if (cardMode) {
                    switch (controlType) {
                        case 1: hintText = "可通过旋钮旋转调节温度"; break;
                        case 2: hintText = "可通过旋钮旋转调节风量"; break;
                        case 3: hintText = "可通过旋钮旋转调节音量"; break;
                        default: hintText = "可通过旋钮旋转调节"; break;
                    }
                } else if (editMode) {
                    if (panelMode == PanelMode.CONTROL) {
                        hintText = "长按中间移动，边缘拉宽拉高 · 松手保存";
                    } else {
                        // Only the default display accepts move and resize gestures (handleTouch
                        // ignores the rest), so other displays are pointed to the main screen.
                        hintText += (displayId == 0 ? " · 长按中间移动，边缘拉宽拉高" : " · 在中控调整位置和大小");
                    }
                }
                hintView.setText(hintText);
            }
        }
        valueView.setContentDescription("当前值");
        valueView.setVisibility(driveMode ? View.GONE : View.VISIBLE);
        // Must run before the checks below, which read stepLabels and cardRow.
        renderSteps(item, equals);
        // A fan item in card mode shows a step number with dots on the track; other options items
        // in card mode swap the track for the button row.
        boolean stepInCards = cardMode && controlType == 2;
        boolean hasSteps = equals && cardMode && !stepInCards;
        if (progressTrack != null) {
            progressTrack.setVisibility(hasSteps ? View.GONE : View.VISIBLE);
        }
        if (cardRow != null) {
            cardRow.setVisibility(hasSteps ? View.VISIBLE : View.GONE);
        }
        // Falls back to the text already in valueView when no real reading has been cached.
        String selected = currentValueText == null || currentValueText.length() == 0
                ? (valueView.getText() == null ? "" : valueView.getText().toString()) : currentValueText;
        if (hasSteps && stepLabels.length > 0) {
            // A blank or placeholder value selects the first step so one button is always
            // highlighted.
            if (selected.length() == 0 || "读取中".equals(selected) || "--".equals(selected)) selected = stepLabels[0];
            selectStep(selected);
            return;
        }
        if (stepInCards && equals && stepLabels.length > 0) {
            int stepIndex = indexOfStep(selected.length() == 0 || "读取中".equals(selected)
                    || "--".equals(selected) ? stepLabels[0] : selected);
            String stepText = String.valueOf(stepIndex + 1);
            valueView.setText(stepText);
            currentValueText = stepText;
            // Spreads step indexes over 0..1000: with eight steps, index 3 gives round(3000 / 7) =
            // 429; a single step sits at 500.
            lastSource = stepLabels.length <= 1 ? 500 : Math.round(stepIndex * 1000f / (stepLabels.length - 1));
            // Rebuilds the dots so their count matches the step count instead of the eight dots
            // buildPanel created.
            buildDots(stepLabels.length);
            if (thumbView != null) thumbView.setVisibility(View.VISIBLE);
            postProgressUpdate();
            return;
        }
        // Drive mode starts on image index 0; other modes stop any image animation and clear both
        // images so an earlier item's frames do not stay on screen.
        if (driveMode && overlayImage != null) {
            ThemePreviewLoader.loadModelImage(overlayImage, coverImage, displayContext, cardTheme, 0);
        } else if (overlayImage != null) {
            ThemePreviewLoader.stopAnimations(overlayImage);
            ThemePreviewLoader.stopAnimations(coverImage);
            overlayImage.setImageDrawable(null);
            if (coverImage != null) coverImage.setImageDrawable(null);
        }
    }

    /**
     * Classic track styling: the radius is a quarter of the bar height, at least 8dp, so height 48
     * gives dp(12). Clipping to the outline keeps the accent fill inside the rounded track.
     */
    private void styleTrack(int height) {
        if (progressTrack == null) return;
        int radius = Math.max(dp(8.0f), dp(Math.max(1, height) / 4.0f));
        GradientDrawable track = new GradientDrawable();
        track.setColor(displayContext.getResources().getColor(R.color.flyme_slider_track));
        track.setCornerRadius(radius);
        progressTrack.setBackground(track);
        progressTrack.setClipToOutline(true);
        if (thumbView != null) {
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(accentColor());
            fill.setCornerRadius(radius);
            thumbView.setBackground(fill);
        }
    }

    /**
     * Card panels use a fixed dark value colour, compact panels the theme text colour, and the
     * classic panel white, which sits on the accent-filled track.
     */
    private int valueColorFor(boolean cardMode) {
        if (cardMode) {
            return -15260115;
        }
        if (compact) {
            return primaryTextColor();
        }
        return Color.WHITE;
    }

    private int primaryTextColor() {
        return darkTheme ? -919816 : -15260115;
    }

    private int subTextColor() {
        return darkTheme ? -5588028 : -11377041;
    }

    /**
     * A strokeColor of 0 means no border; beginMoveMode passes fill 0 with a stroke to draw an
     * outline only.
     */
    private GradientDrawable roundedBackground(int color, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(18.0f));
        if (strokeColor != 0) {
            background.setStroke(dp(2.0f), strokeColor);
        }
        return background;
    }

    /**
     * Posts the thumb layout so it runs after the track has a width. The current track and thumb
     * are captured, and layoutProgressThumb drops the post if buildPanel has replaced them by
     * then.
     */
    private void postProgressUpdate() {
        FrameLayout track = progressTrack;
        View thumb = thumbView;
        if (track == null || thumb == null) return;
        // Every controlType from 1 to 4 in the cards layout positions a sliding thumb; anything
        // else resizes the fill by width.
        boolean cardProgress = isCardsLayout()
                && (controlType == 1 || controlType == 2
                || controlType == 3 || controlType == 4);
        track.post(() -> layoutProgressThumb(track, thumb, cardProgress));
    }

    /**
     * Replaces the dot row with count equal-width slots, each with an 8dp dot centred in it; zero
     * or fewer dots leaves the row unchanged.
     */
    private void buildDots(int count) {
        if (dotRow == null || count <= 0) return;
        dotRow.removeAllViews();
        dotRow.setPadding(dp(20.0f), 0, dp(20.0f), 0);
        for (int i = 0; i < count; i++) {
            View dot = new View(displayContext);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(-855638017);
            dot.setBackground(drawable);
            FrameLayout slot = new FrameLayout(displayContext);
            slot.addView(dot, new FrameLayout.LayoutParams(
                    dp(8.0f), dp(8.0f), Gravity.CENTER));
            dotRow.addView(slot, new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
        if (dotRow.getVisibility() != View.VISIBLE) dotRow.setVisibility(View.VISIBLE);
    }

    /**
     * Step labels are cleared before any early return, so an item without steps never keeps the
     * previous item's steps. Buttons are built only for options items in cards layout or drive mode.
     */
    private void renderSteps(FunctionCatalog.Binding item, boolean compactMode) {
        if (cardRow == null) return;
        cardRow.removeAllViews();
        stepLabels = new String[0];
        selectedStepIndex = -1;
        // The flag is the options flag from showDial; items that are not options, or are outside
        // card and drive shapes, end here with no steps.
        if (!compactMode || !(isCardsLayout() || isDriveItem(item)) || item == null
                || item.mapping == null || item.mapping.isEmpty()) {
            return;
        }
        // Options are "a;b;c" or "key=label|key=label"; only the label part is shown.
        String[] rawSteps = item.mapping.replace('|', ';').split(";");
        ArrayList<String> labels = new ArrayList<>();
        for (String raw : rawSteps) {
            // Blank entries such as those from "a;;b" are skipped, so the labels never contain
            // empty strings.
            if (raw == null) continue;
            String value = raw.trim();
            if (value.length() == 0) continue;
            int equals = value.indexOf('=');
            if (equals >= 0) value = value.substring(equals + 1).trim();
            labels.add(value);
        }
        stepLabels = labels.toArray(new String[0]);
        // Reads currentItem, which showDial has already set to this item.
        boolean cardStyle = isCardsLayout() || isDriveItem(currentItem);
        boolean driveSelector = cardStyle && driveEnabled
                && currentItem != null && ThemePreviewLoader.isDriveMode(currentItem);
        if (cardStyle) {
            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setColor(-854536);
            rowBg.setCornerRadius(dp(driveSelector ? 24.0f : 18.0f));
            cardRow.setBackground(rowBg);
            // Drive selectors get 7dp padding and a 24dp radius, other cards 5dp and 18dp.
            cardRow.setPadding(dp(driveSelector ? 7 : 5), dp(driveSelector ? 7 : 5), dp(driveSelector ? 7 : 5), dp(driveSelector ? 7 : 5));
        } else {
            cardRow.setBackground(null);
            cardRow.setPadding(0, 0, 0, 0);
        }
        for (int i = 0; i < stepLabels.length; i++) {
            // Every button is created unselected; selectStep later colours the chosen one.
            TextView btn = this.createLabel(driveSelector ? 26 : 16, true);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(dp(driveSelector ? 8.0f : (cardStyle ? 12.0f : 14.0f)),
                    dp(driveSelector ? 18.0f : 14.0f),
                    dp(driveSelector ? 8.0f : (cardStyle ? 12.0f : 14.0f)),
                    dp(driveSelector ? 18.0f : 14.0f));
            btn.setText(stepLabels[i]);
            btn.setTextColor(driveSelector ? -15260115 : -11377041);
            btn.setMaxLines(1);
            btn.setEllipsize(TextUtils.TruncateAt.END);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x00000000);
            bg.setCornerRadius(dp(driveSelector ? 16.0f : (cardStyle ? 14.0f : 12.0f)));
            btn.setBackground(bg);
            // Equal weights split the row evenly; only the non-card row adds 10dp gaps between
            // buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (!cardStyle && i > 0) params.leftMargin = dp(10.0f);
            cardRow.addView(btn, params);
        }
    }

    /**
     * Edit mode and drive items keep the hint visible. Otherwise it shows only while hints are
     * enabled for this key and hideDeadline lies ahead, and the hide is reposted for the time
     * left. Example: deadline set 3000 ms ahead, a rebuild 1000 ms later posts the hide at 2000
     * ms.
     */
    private void updateHintVisibility(FunctionCatalog.Binding item) {
        if (hintView == null) {
            return;
        }
        mainHandler.removeCallbacks(hideRunnable);
        boolean driveHint = isDriveItem(item);
        long remaining = hideDeadline - SystemClock.uptimeMillis();
        boolean hintSeen = editMode || driveHint
                || (settings.isOperationHintsEnabled(packageName) && remaining > 0L);
        hintView.setVisibility(hintSeen ? View.VISIBLE : View.GONE);
        if (hintSeen && !editMode && !driveHint) {
            mainHandler.postDelayed(hideRunnable, remaining);
        }
    }

    /**
     * Returns a width in dp that callers pass through dp(): the dial's preferred width, or 1480 on
     * the default display and 960 elsewhere.
     */
    private int getMaxBarWidth() {
        if (dial != null) return dial.preferredWidth();
        return displayId == 0 ? 1480 : 960;
    }

    private boolean isBottomLayout() {
        return "bottom".equals(layoutStyle);
    }

    private boolean isCardsLayout() {
        return "cards".equals(layoutStyle);
    }

    /**
     * Base row shared by bar and panel; BarMenu and buildPanel then override orientation, padding
     * and background per layout.
     */
    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(displayContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16.0f), dp(12.0f), dp(16.0f), dp(12.0f));
        row.setBackground(roundedBackground(panelBackgroundColor(false), 0));
        return row;
    }

    private boolean isCornerLayout() {
        return "corner".equals(layoutStyle);
    }

    /**
     * Text scales with how far the bar has been resized beyond its minimum size, as computed by
     * TileGridLayout.computeScale.
     */
    private void updateTextSizes() {
        if (barPanel == null || titleView == null) return;
        float textScale = TileGridLayout.computeScale(
                barPanel.params.width, barPanel.params.height,
                barPanel.minWidth, barPanel.minHeight
        );
        titleView.setTextSize(titleSize * textScale);
        if (prevView != null) prevView.setTextSize(subtitleSize * textScale);
        if (nextView != null) nextView.setTextSize(subtitleSize * textScale);
    }

    /**
     * Builds the bar window for the current layout. Each branch nulls the view fields it does not
     * create, so renderMenu and updateTextSizes skip them through their null checks, and each
     * branch gives the window its own default size.
     */
    private void BarMenu(Display display) {
        LinearLayout row = createRow();
        boolean vertical = isSideLayout() || isCornerLayout() || isFocusLayout();
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (vertical) {
            row.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (isCardsLayout()) {
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, 0, 0, 0);
            row.setBackground(new ColorDrawable(0));
            row.setClipChildren(false);
            row.setClipToPadding(false);
            carousel = new FrameLayout(displayContext);
            carousel.setClipChildren(false);
            carousel.setClipToPadding(false);
            ThemeCardRenderer.applyStage(carousel, cardStyle);
            // Seven cards are created up front; ThemeCardRenderer fills and positions them for the
            // selected item.
            for (int index = 0; index < 7; index++) {
                LinearLayout card = ThemeCardRenderer.createCard(displayContext, cardStyle, null, index, density);
                // A theme package is bound to the cards only in AUTO mode; preview modes pass
                // null.
                CardStyler.bindCard(card, panelMode == PanelMode.AUTO
                        ? ThemePackageManager.getInstance(displayContext).resolvePackage(settings, packageName) : null);
                carousel.addView(card);
            }
            row.addView(carousel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            prevView = null;
            nextView = null;
            titleView = null;
            topIcon = null;
            gridLayout = null;
            barPanel = new FloatingPanel(row, "bar",
                    Math.min(dp(1680.0f), getMaxWidth()),
                    Math.min(dp(560.0f), getMaxHeight()),
                    display);
            // Re-snaps the carousel whenever its size changes, since the card positions depend on
            // it.
            carousel.addOnLayoutChangeListener(this::onTrackLayoutChanged);
            return;
        }
        // Stacked centre layout: renderGrid fills gridLayout on every render.
        if (isCenterStacked()) {
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, 0, 0, 0);
            row.setBackground(roundedBackground(panelBackgroundColor(false), 0));
            gridLayout = new LinearLayout(displayContext);
            gridLayout.setOrientation(LinearLayout.VERTICAL);
            gridLayout.setClipToPadding(false);
            gridLayout.setClipChildren(false);
            row.setClipToPadding(false);
            row.setClipChildren(false);
            row.addView(gridLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            prevView = null;
            nextView = null;
            titleView = null;
            topIcon = null;
            carousel = null;
            barPanel = new FloatingPanel(row, "bar",
                    Math.min(dp(1260.0f), getMaxWidth()),
                    Math.min(dp(220.0f), getMaxHeight()),
                    display);
            return;
        }
        gridLayout = null;
        carousel = null;
        // Focus layout stacks icon, large title, and a row with previous on the left and next on
        // the right.
        if (isFocusLayout()) {
            row.setBackground(roundedBackground(cardBackgroundColor(), 0));
            row.setPadding(dp(28.0f), dp(22.0f), dp(28.0f), dp(22.0f));
            topIcon = new ImageView(displayContext);
            topIcon.setColorFilter(darkTheme ? -919816 : -15260115);
            row.addView(topIcon, new LinearLayout.LayoutParams(dp(56.0f), dp(56.0f)));
            titleSize = 44;
            subtitleSize = 20;
            titleView = this.createLabel(44, true);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(darkTheme ? -919816 : -15260115);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = dp(12.0f);
            row.addView(titleView, titleParams);
            LinearLayout labelRow = new LinearLayout(displayContext);
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelRowParams.topMargin = dp(14.0f);
            prevView = this.createLabel(subtitleSize, false);
            nextView = this.createLabel(subtitleSize, false);
            prevView.setTextColor(darkTheme ? -5588028 : -11377041);
            nextView.setTextColor(darkTheme ? -5588028 : -11377041);
            prevView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            nextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            labelRow.addView(prevView, new LinearLayout.LayoutParams(0, -2, 1.0f));
            labelRow.addView(nextView, new LinearLayout.LayoutParams(0, -2, 1.0f));
            row.addView(labelRow, labelRowParams);
            barPanel = new FloatingPanel(row, "bar",
                    Math.min(dp(720.0f), getMaxWidth()),
                    Math.min(dp(260.0f), getMaxHeight()),
                    display);
            return;
        }
        if (!"center".equals(layoutStyle)) {
            row.setBackground(roundedBackground(panelBackgroundColor(true), 0));
        }
        // Title and neighbour text sizes per layout; updateTextSizes scales these base values.
        subtitleSize = isCornerLayout() ? 16 : isSideLayout() ? 18 : 26;
        titleSize = isCornerLayout() ? 22 : isSideLayout() ? 28 : isBottomLayout() ? 48 : 38;
        prevView = this.createLabel(subtitleSize, false);
        nextView = this.createLabel(subtitleSize, false);
        titleView = this.createLabel(titleSize, true);
        prevView.setTextColor(subTextColor());
        nextView.setTextColor(subTextColor());
        prevView.setGravity(Gravity.CENTER);
        nextView.setGravity(Gravity.CENTER);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(vertical ? 14.0f : 22.0f), dp(vertical ? 12.0f : 0.0f), dp(vertical ? 14.0f : 22.0f), dp(vertical ? 12.0f : 0.0f));
        titleView.setTextColor(Color.WHITE);
        titleView.setBackground(roundedBackground(accentColor(), 0));
        if (vertical) {
            row.addView(prevView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            // Vertical layouts split the height by weight, giving the title 1.4 or 1.2 shares
            // against 1 for each neighbour.
            row.addView(titleView, new LinearLayout.LayoutParams(-1, 0, isSideLayout() ? 1.4f : 1.2f));
            row.addView(nextView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            barPanel = new FloatingPanel(row, "bar",
                    Math.min(dp(isCornerLayout() ? 280.0f : 220.0f), getMaxWidth()),
                    Math.min(dp(isSideLayout() ? 260.0f : 200.0f), getMaxHeight()),
                    display);
        } else if (isBottomLayout()) {
            row.addView(prevView, new LinearLayout.LayoutParams(0, -1, 1.0f));
            row.addView(titleView, new LinearLayout.LayoutParams(0, -1, 2.0f));
            row.addView(nextView, new LinearLayout.LayoutParams(0, -1, 1.0f));
            barPanel = new FloatingPanel(row, "bar",
                    Math.min(dp(1400.0f), getMaxWidth()),
                    Math.min(dp(168.0f), getMaxHeight()),
                    display);
        } else {
            row.addView(prevView, new LinearLayout.LayoutParams(0, -1, 1.0f));
            // Centre layout starts the title at 500dp; renderMenu recalculates this width on every
            // render.
            row.addView(titleView, new LinearLayout.LayoutParams(dp(500.0f), -1));
            row.addView(nextView, new LinearLayout.LayoutParams(0, -1, 1.0f));
            barPanel = new FloatingPanel(row, "bar",
                    Math.min(dp(1260.0f), getMaxWidth()),
                    Math.min(dp(112.0f), getMaxHeight()),
                    display);
        }
    }

    /**
     * Scales the panel text by how far the panel has been resized beyond its minimum size. For the
     * dial, each axis ratio is floored at 0.3 and the geometric mean taken: width 1.5 times and
     * height 0.2 times give sqrt(1.5 * 0.3) = 0.67.
     */
    private void updateDialText() {
        if (panel == null) return;
        float textScale = TileGridLayout.computeScale(
                panel.params.width, panel.params.height,
                panel.minWidth, panel.minHeight
        );
        if (dial != null) {
            float scaleX = panel.params.width / (float) Math.max(1, panel.minWidth);
            float scaleY = panel.params.height / (float) Math.max(1, panel.minHeight);
            float layoutScale = (float) Math.sqrt(Math.max(0.3f, scaleX) * Math.max(0.3f, scaleY));
            dial.applyScale(layoutScale, panel.params.width, panel.params.height);
            return;
        }
        // Card panels keep text from shrinking below a floor (40 for the value) when the panel is
        // small.
        if (isCardsLayout()) {
            float labelSize = overlayImage != null ? 34.0f : 17.0f;
            labelView.setTextSize(Math.max(overlayImage != null ? 28.0f : 15.0f,
                    labelSize * textScale));
            if (overlayImage != null) labelView.setTextColor(-15787486);
            float valueSize = overlayImage != null ? 44.0f : 64.0f;
            valueView.setTextSize(Math.max(40.0f, valueSize * textScale));
            return;
        }
        if (compact) {
            labelView.setTextSize(18.0f * textScale);
            valueView.setTextSize((isCornerLayout() ? 40 : 56) * textScale);
            return;
        }
        // Classic sizes come from the item's text size: label at least 18, value size + 6 bounded
        // to 22..36, so a text size of 20 gives label 20 and value 26.
        float labelSize = Math.max(18, FunctionCatalog.textSize(currentItem));
        float valueSize = Math.min(36, Math.max(22, FunctionCatalog.textSize(currentItem) + 6));
        labelView.setTextSize(Math.max(16.0f, labelSize * textScale));
        valueView.setTextSize(Math.max(18.0f, valueSize * textScale));
    }

    /**
     * Builds a fresh value panel in one of five shapes: drive images, dial, card, compact or
     * classic centre. The fields for optional views are nulled first so no view from an earlier
     * panel is reused. The chosen shape also fixes the panel's minimum width and height, which
     * become the FloatingPanel's starting size.
     */
    private void buildPanel(Display display, FunctionCatalog.Binding item) {
        dial = null;
        // Every layout except classic centre is compact, and card or drive items always are.
        compact = isCardsLayout() || isDriveItem(item) || !"center".equals(layoutStyle);
        boolean cardMode = isCardsLayout() || isDriveItem(item);
        boolean drive = cardMode && driveEnabled && ThemePreviewLoader.isDriveMode(item);
        LinearLayout layout = createRow();
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20.0f), dp(12.0f), dp(20.0f), dp(12.0f));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(cardMode
                ? roundedPanelBackground()
                : roundedBackground(compact ? panelBackgroundColor(true) : panelBackgroundColor(false), 0));
        // A thin left-aligned thumb is added first; the card branch removes it and adds its own.
        progressTrack = new FrameLayout(displayContext);
        thumbView = new View(displayContext);
        progressTrack.addView(thumbView, new FrameLayout.LayoutParams(
                dp(10.0f), -1, Gravity.LEFT));
        iconView = new ImageView(displayContext);
        iconView.setColorFilter(valueColorFor(cardMode));
        labelView = this.createLabel(compact ? 18 : 24, true);
        valueView = this.createLabel(compact ? 56 : 30, true);
        labelView.setTextColor(!cardMode && compact ? subTextColor() : valueColorFor(cardMode));
        valueView.setTextColor(valueColorFor(cardMode));
        valueView.setGravity(Gravity.CENTER);
        overlayImage = null;
        coverImage = null;
        spacerView = null;
        cardRow = null;
        hintView = null;
        ViewGroup host;
        int width;
        int height;
        if (cardMode && drive) {
            labelView.setGravity(Gravity.CENTER);
            labelView.setTextSize(34.0f);
            labelView.setTextColor(-15787486);
            layout.setPadding(dp(28.0f), dp(18.0f), dp(28.0f), dp(20.0f));
            layout.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loText = null;
            hiText = null;
            dotRow = null;
            controlType = 0;
            spacerView = null;
            FrameLayout coverRow = new FrameLayout(displayContext);
            coverImage = new ImageView(displayContext);
            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            coverImage.setAdjustViewBounds(true);
            coverImage.setAlpha(0.0f);
            overlayImage = new ImageView(displayContext);
            overlayImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            overlayImage.setAdjustViewBounds(true);
            overlayImage.setBackgroundColor(0);
            coverRow.addView(coverImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            coverRow.addView(overlayImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            coverParams.topMargin = dp(6.0f);
            layout.addView(coverRow, coverParams);
            // The value view stays attached at 1px height but hidden, so value updates still have
            // a target without taking space.
            valueView.setVisibility(View.GONE);
            valueView.setTextSize(1.0f);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, 1);
            layout.addView(valueView, valueParams);
            cardRow = new LinearLayout(displayContext);
            cardRow.setOrientation(LinearLayout.HORIZONTAL);
            cardRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(12.0f);
            layout.addView(cardRow, rowParams);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(14.0f));
            progressParams.topMargin = dp(8.0f);
            layout.addView(progressTrack, progressParams);
            hintView = this.createLabel(12, false);
            hintView.setTextColor(-7693660);
            hintView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = dp(8.0f);
            layout.addView(hintView, hintParams);
            width = Math.min(dp(980.0f), getMaxWidth());
            height = Math.min(dp(620.0f), getMaxHeight());
            host = layout;
        } else if (useDial) {
            int kind = ThemeDetailView.kindOf(item);
            controlType = kind;
            dial = ThemeDetailView.createPanelWithMode(
                    displayContext, kind, skinName,
                    displayId == 0 ? 2.2f : 1.15f, themeFlag
            );
            dial.bind(item);
            dialSkin = skinName;
            // Intercepts every touch so the dial's children never receive them; the panel's touch
            // listener on this host handles move and resize.
            host = new FrameLayout(displayContext) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent event) {
                    return true;
                }
            };
            host.addView(dial.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The dial's own label and value views take over those fields, so updateDialText and
            // updateValue address the dial.
            labelView = dial.label;
            valueView = dial.value;
            hintView = null;
            cardRow = null;
            loText = null;
            hiText = null;
            dotRow = null;
            width = Math.min(dp(getMaxBarWidth()), getMaxWidth());
            height = Math.min(dp(dial.preferredHeight()), getMaxHeight());
        } else if (cardMode) {
            labelView.setGravity(Gravity.CENTER);
            labelView.setTextSize(17.0f);
            int kind = classifyControl(item);
            controlType = kind;
            layout.setPadding(dp(36.0f), dp(22.0f), dp(36.0f), dp(20.0f));
            progressTrack.removeAllViews();
            loText = null;
            hiText = null;
            dotRow = null;
            cardRow = new LinearLayout(displayContext);
            cardRow.setOrientation(LinearLayout.HORIZONTAL);
            cardRow.setGravity(Gravity.CENTER);
            // Fan shows an icon beside the value, temperature shows the value alone, other kinds
            // show a label above the value.
            if (kind == 2) {
                labelView.setVisibility(View.GONE);
                LinearLayout valueRow = new LinearLayout(displayContext);
                valueRow.setOrientation(LinearLayout.HORIZONTAL);
                valueRow.setGravity(Gravity.CENTER_VERTICAL);
                iconView.setImageResource(R.drawable.ic_fan);
                iconView.setColorFilter(-15260115);
                valueRow.addView(iconView, new LinearLayout.LayoutParams(
                        dp(40.0f), dp(40.0f)));
                valueView.setTextSize(56.0f);
                valueView.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams valueRowParams = new LinearLayout.LayoutParams(
                        -2, -2);
                valueRowParams.leftMargin = dp(12.0f);
                valueRow.addView(valueView, valueRowParams);
                LinearLayout.LayoutParams valueContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                valueContainerParams.gravity = Gravity.CENTER_HORIZONTAL;
                layout.addView(valueRow, valueContainerParams);
            } else if (kind == 1) {
                labelView.setVisibility(View.GONE);
                valueView.setTextSize(64.0f);
                LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(valueView, valueParams);
            } else {
                labelView.setVisibility(View.VISIBLE);
                layout.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                valueView.setTextSize(64.0f);
                LinearLayout.LayoutParams valuePlain = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                valuePlain.topMargin = dp(6.0f);
                layout.addView(valueView, valuePlain);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(18.0f);
            layout.addView(cardRow, rowParams);
            // Temperature adds Lo and Hi labels over the ends of the track with a round thumb
            // between them.
            if (kind == 1) {
                loText = this.createLabel(15, true);
                hiText = this.createLabel(15, true);
                loText.setText("Lo");
                hiText.setText("Hi");
                loText.setTextColor(-855638017);
                hiText.setTextColor(-855638017);
                loText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                hiText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                loText.setPadding(dp(18.0f), 0, 0, 0);
                hiText.setPadding(0, 0, dp(18.0f), 0);
                thumbView = new View(displayContext);
                int thumbSize = dp(36.0f);
                FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(
                        thumbSize, thumbSize, Gravity.START | Gravity.CENTER_VERTICAL);
                progressTrack.addView(thumbView, thumbParams);
                progressTrack.addView(loText, new FrameLayout.LayoutParams(
                        -1, -1, Gravity.CENTER_VERTICAL));
                progressTrack.addView(hiText, new FrameLayout.LayoutParams(
                        -1, -1, Gravity.CENTER_VERTICAL));
            } else if (kind == 2) {
                dotRow = new LinearLayout(displayContext);
                dotRow.setOrientation(LinearLayout.HORIZONTAL);
                dotRow.setGravity(Gravity.CENTER_VERTICAL);
                dotRow.setPadding(dp(20.0f), 0, dp(20.0f), 0);
                // Starts with eight dots; buildDots replaces them with one per step once the
                // item's steps are known.
                for (int i = 0; i < 8; i++) {
                    View dot = new View(displayContext);
                    GradientDrawable dotGradient = new GradientDrawable();
                    dotGradient.setShape(GradientDrawable.OVAL);
                    dotGradient.setColor(-855638017);
                    dot.setBackground(dotGradient);
                    FrameLayout cell = new FrameLayout(displayContext);
                    cell.addView(dot, new FrameLayout.LayoutParams(
                            dp(8.0f), dp(8.0f), Gravity.CENTER));
                    dotRow.addView(cell, new LinearLayout.LayoutParams(0, -1, 1.0f));
                }
                progressTrack.addView(dotRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                thumbView = new View(displayContext);
                progressTrack.addView(thumbView, new FrameLayout.LayoutParams(
                        dp(14.0f), dp(36.0f), Gravity.START | Gravity.CENTER_VERTICAL));
            } else {
                thumbView = new View(displayContext);
                int thumbSize = dp(36.0f);
                progressTrack.addView(thumbView, new FrameLayout.LayoutParams(
                        thumbSize, thumbSize, Gravity.START | Gravity.CENTER_VERTICAL));
            }
            LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(-1, dp(72.0f));
            trackParams.topMargin = dp(20.0f);
            layout.addView(progressTrack, trackParams);
            hintView = this.createLabel(14, false);
            hintView.setTextColor(-9799036);
            hintView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = dp(16.0f);
            layout.addView(hintView, hintParams);
            width = Math.min(dp(1100.0f), getMaxWidth());
            height = Math.min(dp(320.0f), getMaxHeight());
            host = layout;
        } else if (compact) {
            iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(40.0f), dp(40.0f)));
            layout.addView(iconView);
            labelView.setGravity(Gravity.CENTER);
            layout.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueParams.topMargin = dp(4.0f);
            layout.addView(valueView, valueParams);
            LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(-1, dp(12.0f));
            trackParams.topMargin = dp(12.0f);
            layout.addView(progressTrack, trackParams);
            width = Math.min(dp(isCornerLayout() ? 320.0f : 1100.0f), getMaxWidth());
            height = Math.min(dp(isCornerLayout() ? 220.0f : 200.0f), getMaxHeight());
            host = layout;
        } else {
            // Classic centre panel: icon, label and value sit inside the progress track, so the
            // fill runs behind them.
            LinearLayout row = new LinearLayout(displayContext);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(22.0f), 0, dp(22.0f), 0);
            row.addView(iconView, new LinearLayout.LayoutParams(dp(34.0f), dp(34.0f)));
            valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
            labelParams.leftMargin = dp(12.0f);
            row.addView(labelView, labelParams);
            width = Math.min(dp(FunctionCatalog.controlWidth(item)), getMaxWidth());
            valueView.setMaxWidth(Math.max(dp(120.0f), width / 2));
            row.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressTrack.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int itemHeight = settings.getItemHeight(item);
            layout.addView(progressTrack, new LinearLayout.LayoutParams(-1, dp(itemHeight)));
            hintView = this.createLabel(16, false);
            hintView.setTextColor(darkTheme ? -5588028 : -11377041);
            layout.addView(hintView, new LinearLayout.LayoutParams(-1, dp(24.0f)));
            // Same height rule as showDial uses for classic panels.
            height = Math.min(dp(Math.max(FunctionCatalog.controlHeight(item),
                    "options".equals(FunctionCatalog.controlType(item)) ? 200 : itemHeight + 48)
            ), getMaxHeight());
            host = layout;
        }
        // Dial panels are stored under the dial's style key, all others under "panel".
        String styleKey = dial != null ? dial.styleKey() : "panel";
        this.panel = new FloatingPanel(host, styleKey, width, height, display);
    }

    private boolean isCustomLayout() {
        return DeviceRepository.isDockLayout(layoutStyle);
    }

    /**
     * Converts dp to pixels with rounding: 16dp at density 2.75 gives 44 pixels.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    /**
     * Maps the overlay alpha setting, clamped to 30..100 percent, onto 0..255: 60 gives 153.
     */
    private int getOpacityBits() {
        int alpha = Math.max(30, Math.min(100, settings.getOverlayAlpha()));
        return Math.round(alpha * 2.55f);
    }

    /**
     * Puts the opacity into the top byte of the theme's RGB colour, so the panel background
     * follows the alpha setting.
     */
    private int panelBackgroundColor(boolean compactStyle) {
        int rgb;
        if (compactStyle) {
            rgb = darkTheme ? 1778736 : 16119800;
        } else {
            rgb = darkTheme ? 2108209 : 15791349;
        }
        return rgb | getOpacityBits() << 24;
    }

    // Keeps a drag-resizable dial panel at its preferred size unless the user saved one.
    private void refreshSize() {
        if (dial == null) {
            return;
        }
        FloatingPanel target = panel;
        if (target == null || target.moving) {
            return;
        }
        // The dial's preferred size becomes the panel minimum on every refresh.
        int width = Math.min(dp(getMaxBarWidth()), getMaxWidth());
        int height = Math.min(dp(dial.preferredHeight()), getMaxHeight());
        target.minWidth = width;
        target.minHeight = height;
        String key = target.key;
        int minWidth = getPreferredWidth(key);
        int minHeight = getPreferredHeight(key);
        WindowManager.LayoutParams params = target.params;
        // Size already meets the preferred minimum: keep it when the user saved a size, when the
        // dial does not auto-size, or when it is within 82% to 108% of the preferred size on both
        // axes (preferred width 1000 keeps 820..1080); otherwise snap back to the preferred size.
        if (params.width >= minWidth && params.height >= minHeight) {
            int savedWidth = settings.readMenuOverlaySize(packageName, displayId, key, "w", -1, target.styleKey);
            int savedHeight = settings.readMenuOverlaySize(packageName, displayId, key, "h", -1, target.styleKey);
            if (savedWidth >= 0 && savedHeight >= 0) {
                return;
            }
            if (!dial.autoSize()) {
                return;
            }
            if (params.width <= Math.round(width * 1.08f)
                    && params.height <= Math.round(1.08f * height)
                    && params.height >= Math.round(height * 0.82f)
                    && params.width >= Math.round(width * 0.82f)) {
                return;
            }
            params.width = width;
            params.height = height;
            if (target.shown) {
                target.applyLayout();
            }
            return;
        }
        // Grows an undersized panel to the minimum, and saves it so the stored size no longer
        // holds the smaller one.
        params.width = Math.max(params.width, minWidth);
        params.height = Math.max(params.height, minHeight);
        if (params.width < minWidth || params.height < minHeight) {
            params.width = width;
            params.height = height;
        }
        if (target.shown) {
            target.applyLayout();
            target.saveToPrefs(true);
        }
    }

    private int cardBackgroundColor() {
        return panelBackgroundColor(true);
    }

    /**
     * Finds the step for a reading: exact label match, then either string containing the other,
     * then the digits read as a 1-based number. With labels low, mid, high, the value "3档" matches
     * no label and its digits give index 2. Any other case returns 0.
     */
    private int indexOfStep(String value) {
        if (stepLabels == null || stepLabels.length == 0) return 0;
        String target = value == null ? "" : value.trim();
        for (int i = 0; i < stepLabels.length; i++) {
            if (target.equals(stepLabels[i])) return i;
        }
        for (int i = 0; i < stepLabels.length; i++) {
            if (target.length() > 0
                    && (target.contains(stepLabels[i]) || stepLabels[i].contains(target))) {
                return i;
            }
        }
        String digits = target.replaceAll("[^0-9]", "");
        if (digits.length() > 0) {
            try {
                int number = Integer.parseInt(digits);
                return number >= 1 && number <= stepLabels.length ? number - 1 : 0;
            } catch (Throwable ignored) {
                return 0;
            }
        }
        return 0;
    }

    private int accentColor() {
        return ThemeColors.getAccentColor(displayContext);
    }

    // Shows (or removes) the centre guide lines drawn over the main display while editing.
    private void relayoutPanelBounds(boolean show) {
        // Hiding always removes the overlay and forgets it, even outside edit mode. Showing needs
        // edit mode and the default display and adds the overlay only once; any failure leaves
        // both fields null.
        try {
            if (!show) {
                View overlay = crosshairView;
                if (overlay != null) {
                    ViewManager manager = windowManager;
                    if (manager != null) {
                        try {
                            manager.removeView(overlay);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                crosshairView = null;
                windowManager = null;
                return;
            }
            if (!editMode || context == null || displayId != 0) {
                return;
            }
            if (crosshairView != null) {
                return;
            }
            int width = screenWidth;
            int height = screenHeight;
            int inset = dp(16.0f);
            View overlay = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(0x66FFFFFF);
                    paint.setStrokeWidth(Math.max(2, dp(2.0f)));
                    // The lines cross at the centre of the area inside the 16dp margins, which is
                    // the screen centre.
                    float centerX = inset + Math.max(0, width - inset * 2) / 2.0f;
                    float centerY = inset + Math.max(0, height - inset * 2) / 2.0f;
                    canvas.drawLine(centerX, 0.0f, centerX, getHeight(), paint);
                    canvas.drawLine(0.0f, centerY, getWidth(), centerY, paint);
                }
            };
            overlay.setWillNotDraw(false);
            overlay.setBackgroundColor(0);
            overlay.setClickable(false);
            overlay.setFocusable(false);
            // Full-screen, not touchable and not focusable, so touches and keys pass through to
            // the panels below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 0;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(overlay, params);
            crosshairView = overlay;
        } catch (Throwable e) {
            crosshairView = null;
            windowManager = null;
        }
    }

    /**
     * Sorts an item into 1 temperature, 2 fan, 3 volume or 4 other: known action keys first, then
     * keywords in the title; a null item is 4.
     */
    private static int classifyControl(FunctionCatalog.Binding item) {
        if (item == null) return 4;
        String key = item.action == null ? "" : item.action;
        if ("HVAC_TEMP".equals(key) || "HVAC_TEMP_UP".equals(key) || "HVAC_TEMP_DOWN".equals(key)) return 1;
        if ("HVAC_FAN".equals(key) || "HVAC_FAN_UP".equals(key) || "HVAC_FAN_DOWN".equals(key)) return 2;
        if ("VOLUME".equals(key) || "VOLUME_UP".equals(key)
                || "VOLUME_DOWN".equals(key) || "MUTE".equals(key)) return 3;
        String label = item.title == null ? "" : item.title;
        if (label.contains("温度")) return 1;
        if (label.contains("风量") || label.contains("风速")
                || label.contains("风力") || label.contains("风扇")) return 2;
        // Air-conditioning titles with a level word count as fan unless they name air direction or
        // mode.
        if (label.contains("空调") && label.contains("档")
                && !label.contains("风向") && !label.contains("模式")) return 2;
        return label.contains("音量") ? 3 : 4;
    }

    /**
     * Applies one selector state. It resolves the display and every stored setting, and resets
     * both windows if any input that shaped them changed. It then creates the presentation for a
     * secondary display, decides which windows are wanted, builds what is missing and dismisses
     * the rest. Throws if no display is found; apply handles the cleanup.
     */
    private void rebuild(String key, List<FunctionCatalog.Binding> actions, int index, String current,
                         FunctionCatalog.Binding item, boolean editing, int category,
                         PanelMode requestedMode, String requestedTarget) {
        PanelMode mode = editing && requestedMode != null ? requestedMode : PanelMode.AUTO;
        String target = editing ? requestedTarget : null;
        // Uses the configured selector display, falling back to the default display.
        Display display = DisplayHelper.findDisplayById(context, settings.getSelectorDisplayId());
        if (display == null) {
            display = DisplayHelper.findDisplayById(context, Display.DEFAULT_DISPLAY);
        }
        if (display == null) {
            throw new IllegalStateException("未找到显示屏");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Configuration configuration = context.getResources().getConfiguration();
        String layoutKey = settings.getBgMode();
        int newDisplayId = display.getDisplayId();
        // A new themed display context is made only when the display, its metrics, the
        // configuration or the background mode changed; otherwise the cached one is reused.
        boolean modeChange = displayContext == null
                || lastDisplayId != newDisplayId
                || lastScreenWidth != metrics.widthPixels
                || lastScreenHeight != metrics.heightPixels
                || lastDensity != metrics.density
                || lastConfiguration == null
                || !lastConfiguration.equals(configuration)
                || !layoutKey.equals(this.lastKey);
        Context themed = modeChange
                ? ThemeColors.themedContext(context.createDisplayContext(display))
                : displayContext;
        if (modeChange) {
            lastConfiguration = new Configuration(configuration);
            lastKey = layoutKey;
            lastDisplayId = newDisplayId;
            lastScreenWidth = metrics.widthPixels;
            lastScreenHeight = metrics.heightPixels;
            lastDensity = metrics.density;
        }
        // Dark theme follows the night bit of the themed context, not of the application context.
        boolean dark = (themed.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int statusIdentifier = themed.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        int statusHeight = statusIdentifier == 0 ? 0 : themed.getResources().getDimensionPixelSize(statusIdentifier);
        int horizontal = metrics.widthPixels;
        // The status bar height is subtracted only on the default display; the result is at least
        // 1.
        int vertical = Math.max(1, metrics.heightPixels
                - (display.getDisplayId() != Display.DEFAULT_DISPLAY ? 0 : statusHeight));
        String selectedLayout = settings.getLayoutFor(key);
        boolean adjustedLayout = ThemePackageManager.isEntitled(context, settings, key);
        // Cards preview mode, or an entitled key with the adjusted overlay setting, switches the
        // bar to the cards layout.
        boolean drivePanel = mode == PanelMode.CARDS
                || (adjustedLayout && settings.isMenuOverlayAdjusted(key));
        String mainTheme = drivePanel ? "cards" : selectedLayout;
        // The stacked grid applies only to the centre layout with the overlay-shown setting.
        boolean stacked = !drivePanel && "center".equals(selectedLayout)
                && settings.isMenuOverlayShown(key);
        // Because && binds tighter than ||, DRIVE mode alone enables drive; AUTO and CONTROL also
        // need an applied package and the drive-model setting.
        boolean driveAllowed = mode == PanelMode.DRIVE
                || (mode == PanelMode.AUTO || mode == PanelMode.CONTROL)
                && ThemePackageManager.isApplied(context, settings, key)
                && settings.isOverlayDriveModel(key);
        // Preview modes take the style from the requested target; other modes read it from
        // settings.
        String themeChange = mode == PanelMode.CARDS
                ? DeviceRepository.normalizeClassicSkin(target)
                : settings.getMenuOverlayCardStyle(key);
        String panelBackground = mode == PanelMode.ADJUST
                ? DeviceRepository.normalizeSkin(target)
                : settings.getMenuOverlayStyle(key);
        boolean catIndex = settings.isDarkMode(context, key, panelBackground);
        ThemePackage themeInfo = null;
        if (mode == PanelMode.AUTO || mode == PanelMode.CONTROL) {
            themeInfo = ThemePackageManager.getInstance(context).resolvePackage(settings, key);
        }
        // A resolved package that has a "drive0" asset supplies the drive images; otherwise the
        // DRIVE preview target or the stored drive skin is used.
        String newCardTheme = themeInfo != null && themeInfo.findAssetByRole("drive0") != null
                ? "package:" + themeInfo.packageId
                : (mode == PanelMode.DRIVE
                ? DeviceRepository.normalizeBrandCode(target)
                : settings.getDriveSkin(key));
        String driveSkin = themeInfo == null ? "" : themeInfo.packageId;
        // A different resolved package tears down the visible windows before cardPackage changes.
        if (hasVisiblePanel() && !driveSkin.equals(cardPackage)) {
            reset();
        }
        cardPackage = driveSkin;
        // Any change to the values the windows were built with forces a full reset so they are
        // rebuilt below.
        if (hasVisiblePanel()
                && (!this.packageName.equals(key)
                || this.displayId != display.getDisplayId()
                || darkTheme != dark
                || screenWidth != horizontal
                || this.screenHeight != vertical
                || !this.layoutStyle.equals(mainTheme)
                || stackedLayout != stacked
                || cardsMode != drivePanel
                || driveEnabled != driveAllowed
                || !this.cardTheme.equals(newCardTheme)
                || !this.cardStyle.equals(themeChange)
                || !this.skinName.equals(panelBackground)
                || themeFlag != catIndex)) {
            reset();
        }
        // Entering or leaving edit mode, or switching preview mode or target, also rebuilds
        // everything.
        boolean titleLock = this.editMode != editing
                || this.panelMode != mode
                || !Objects.equals(this.targetPackage, target);
        if (titleLock && hasVisiblePanel()) {
            reset();
        }
        this.editMode = editing;
        panelMode = mode;
        this.targetPackage = target;
        this.packageName = key;
        displayId = display.getDisplayId();
        displayContext = themed;
        darkTheme = dark;
        density = metrics.density;
        screenWidth = horizontal;
        this.screenHeight = vertical;
        this.layoutStyle = mainTheme;
        stackedLayout = stacked;
        cardsMode = drivePanel;
        driveEnabled = driveAllowed;
        this.cardTheme = newCardTheme;
        this.cardStyle = themeChange;
        this.skinName = panelBackground;
        this.themeFlag = catIndex;
        this.flags = category;
        // The dial is used for ADJUST previews, or in AUTO and CONTROL when the adjusted overlay
        // is set and the skin assigned just above has the adjust option.
        useDial = mode == PanelMode.ADJUST
                || (mode == PanelMode.AUTO || mode == PanelMode.CONTROL)
                && settings.isMenuOverlayAdjusted(key)
                && EntitlementManager.getInstance(context).hasAdjustOption(skinName);
        this.description = current == null ? "" : current;
        this.currentItem = item;
        // A secondary display gets one transparent, non-touchable Presentation whose root hosts
        // both panels; removing the display hides the overlays.
        if (displayId != Display.DEFAULT_DISPLAY && presentation == null) {
            presentation = new Presentation(context, display,
                    R.style.SelectorPresentation) {
                @Override public void onDisplayRemoved() {
                    super.onDisplayRemoved();
                    hide();
                }
            };
            Window window = presentation.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            presentationRoot = new FrameLayout(displayContext);
            presentation.setContentView(presentationRoot);
            presentation.show();
            // Sized to the usable area; the layout listener updates screenWidth and screenHeight
            // if the actual root size differs.
            window.setLayout(horizontal, vertical);
            presentationRoot.addOnLayoutChangeListener(this::onPresentationLayoutChanged);
        }
        // The value panel is wanted only for an item, and only while hold-hint, edit mode or the
        // auto-start setting is on.
        boolean titleShown = item != null
                && (holdHint || editing || settings.isAutoStart());
        boolean barShown = titleShown
                && (isCardsLayout() || isDriveItem(item) || useDial);
        // The menu bar shows unless hold-hint or CONTROL mode is active, a card, drive or dial
        // panel is shown, or the value panel is up in a dock layout.
        boolean modeLock = !holdHint && mode != PanelMode.CONTROL
                && (!titleShown || !isCustomLayout()) && !barShown;
        // Restarts the three-second hint only for a new panel, a new item or a mode change, not
        // for every apply.
        if (titleShown && (panel == null
                || !item.id.equals(currentItemId) || titleLock)) {
            hideDeadline = SystemClock.uptimeMillis() + 3000L;
        }
        if (titleShown && panel != null) {
            boolean cardItem = driveEnabled && ThemePreviewLoader.isDriveMode(item);
            boolean barShowing = overlayImage != null;
            boolean notification = useDial && !cardItem;
            int dropIndicator;
            if (cardItem) {
                dropIndicator = 0;
            } else if (notification) {
                dropIndicator = ThemeDetailView.kindOf(item);
            } else {
                dropIndicator = classifyControl(item);
            }
            // An existing panel is thrown away when the new item needs a different shape: drive
            // images present or not, dial present or not, another dial skin, or another dial or
            // card control kind.
            boolean typeChange = cardItem != barShowing
                    || notification != (dial != null)
                    || notification && !skinName.equals(dialSkin)
                    || notification && dropIndicator != controlType
                    || !cardItem && !notification && isCardsLayout()
                    && dropIndicator != controlType;
            if (typeChange) {
                panel.dismissAll();
                panel = null;
                currentItemId = "";
            }
        }
        // The bar is built once and then only re-rendered; when it is not wanted, its window and
        // views are dropped but the menu data is still stored.
        if (modeLock) {
            if (barPanel == null) {
                BarMenu(display);
            }
            renderMenu(actions, index, current);
            barPanel.show();
        } else {
            if (barPanel != null) {
                if (carousel != null) {
                    ThemeCardRenderer.stopAnimation();
                }
                barPanel.dismissAll();
                barPanel = null;
                carousel = null;
                prevView = null;
                nextView = null;
                titleView = null;
                topIcon = null;
                gridLayout = null;
            }
            menuItems = actions;
            selectedIndex = index;
        }
        // The panel is built on demand, filled by showDial, then shown and sized; without an item
        // it is dismissed and the item id cleared, so the next item counts as new.
        if (titleShown) {
            if (panel == null) {
                buildPanel(display, item);
            }
            showDial(item, current);
            updateHintVisibility(item);
            panel.show();
            refreshSize();
        } else if (panel != null) {
            panel.dismissAll();
            currentItemId = "";
        }
    }

    private boolean isFocusLayout() {
        return "focus".equals(layoutStyle);
    }

    private boolean isSideLayout() {
        return "side".equals(layoutStyle);
    }

    /**
     * "bar" addresses the menu window; "panel" or any ThemeDetailView panel key addresses the
     * value window; other keys give null.
     */
    private FloatingPanel findPanel(String key) {
        if ("bar".equals(key)) {
            return barPanel;
        }
        if (!ThemeDetailView.isPanelKey(key) && !"panel".equals(key)) {
            return null;
        }
        return panel;
    }

    /**
     * Highlights the step matching the reading, using the same exact-then-substring matching as
     * indexOfStep but without the digit fallback; no match selects the first step.
     */
    private void selectStep(String targetValue) {
        if (cardRow == null || stepLabels.length == 0) return;
        String target = targetValue == null ? "" : targetValue.trim();
        int selected = -1;
        for (int i = 0; i < stepLabels.length; i++) {
            if (target.equals(stepLabels[i])) {
                selected = i;
                break;
            }
        }
        if (selected < 0) {
            for (int i = 0; i < stepLabels.length; i++) {
                if (target.length() <= 0) continue;
                if (target.contains(stepLabels[i]) || stepLabels[i].contains(target)) {
                    selected = i;
                    break;
                }
            }
        }
        if (selected < 0) selected = 0;
        selectedStepIndex = selected;
        boolean cardStyle = isCardsLayout() || isDriveItem(currentItem);
        boolean driveSelector = cardStyle && driveEnabled
                && currentItem != null && ThemePreviewLoader.isDriveMode(currentItem);
        for (int i = 0; i < cardRow.getChildCount(); i++) {
            View child = cardRow.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            boolean isSelected = i == selected;
            // Card style marks the selected step with a gradient; classic style uses the accent
            // colour. Unselected steps are transparent in card style and white with a thin border
            // otherwise.
            if (isSelected && cardStyle) {
                GradientDrawable activeGradient = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{-11549705, -14776091});
                activeGradient.setCornerRadius(dp(driveSelector ? 16.0f : 14.0f));
                child.setBackground(activeGradient);
                ((TextView) child).setTextColor(Color.WHITE);
            } else {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(driveSelector ? 16.0f : (cardStyle ? 14.0f : 10.0f)));
                if (isSelected) {
                    bg.setColor(accentColor());
                    ((TextView) child).setTextColor(Color.WHITE);
                } else if (cardStyle) {
                    bg.setColor(0x00000000);
                    ((TextView) child).setTextColor(driveSelector ? -15260115 : -11377041);
                } else {
                    bg.setColor(Color.WHITE);
                    bg.setStroke(dp(1.0f), -2038037);
                    ((TextView) child).setTextColor(-15260115);
                }
                child.setBackground(bg);
            }
        }
        // For drive items, also switches the drive image to the frame for the selected step's
        // text.
        if (overlayImage == null || !driveEnabled
                || currentItem == null || !ThemePreviewLoader.isDriveMode(currentItem)) {
            return;
        }
        String selectedText = target.length() <= 0 ? stepLabels[selected] : target;
        ThemePreviewLoader.loadModelImage(overlayImage, coverImage, displayContext, cardTheme,
                ThemePreviewLoader.resolveDriveModeIndex(currentItem, selectedText));
    }

    /**
     * Single line with end ellipsis, theme text colour and vertical centring; callers override
     * gravity and colour as needed.
     */
    private TextView createLabel(int textSize, boolean bold) {
        TextView label = new TextView(displayContext);
        label.setTextSize(textSize);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(darkTheme ? -919816 : -15260115);
        if (bold) {
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return label;
    }

    private boolean isCenterStacked() {
        return stackedLayout && "center".equals(layoutStyle);
    }

    private GradientDrawable roundedPanelBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(-525829);
        background.setCornerRadius(dp(22.0f));
        return background;
    }

    /**
     * Re-snaps the cards after the carousel's size changed, unless an animation owns them or the
     * new size is empty.
     */
    private void onTrackLayoutChanged(View view, int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (menuItems == null
                || ThemeCardRenderer.isAnimating()
                || right <= left
                || bottom <= top) {
            return;
        }
        ThemeCardRenderer.snapTo(carousel, cardStyle, menuItems, selectedIndex, density);
    }

    /**
     * Edit mode keeps the hint visible even when the delayed hide fires.
     */
    private void hideHint() {
        if (hintView != null && !editMode) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Array slot 0 holds the bar view and slot 1 the panel view, each null unless overlays are
     * visible and that window is shown.
     */
    private int[] getGestureBounds() {
        View[] views = new View[2];
        boolean visible = overlayVisible;
        views[0] = visible && barPanel != null && barPanel.shown ? barPanel.view : null;
        View panelView = null;
        if (visible && panel != null && panel.shown) {
            panelView = panel.view;
        }
        views[1] = panelView;
        return DisplayCoordinator.collectDisplayIds(views);
    }

    /**
     * Positions the progress indicator from lastSource. Posts for a replaced track, a hidden panel
     * or an unmeasured track are dropped. Thumb style moves the thumb by its left margin: track
     * 600, thumb 36 and 8dp insets at density 1 leave 548, so level 500 puts it at 8 + 274 = 282.
     * Fill style sets the fill width to that fraction, at least 10dp.
     */
    private void layoutProgressThumb(FrameLayout track, View fill, boolean thumbStyle) {
        if (track != progressTrack || panel == null || !panel.shown || fill == null) return;
        int trackWidth = track.getWidth();
        if (trackWidth <= 0) return;
        // Progress is reported on a 0..1000 scale.
        float fraction = BasisPointMath.clamp(lastSource, 0, 1000) / 1000f;
        if (thumbStyle) {
            int thumbWidth = fill.getWidth() > 0 ? fill.getWidth()
                    : (controlType == 2 ? dp(14.0f) : dp(36.0f));
            int inset = dp(8.0f);
            int thumbAvailable = Math.max(0, trackWidth - thumbWidth - inset * 2);
            int offset = inset + Math.round(thumbAvailable * fraction);
            FrameLayout.LayoutParams thumbParams = (FrameLayout.LayoutParams) fill.getLayoutParams();
            thumbParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            thumbParams.leftMargin = offset;
            thumbParams.width = thumbWidth;
            thumbParams.height = controlType == 2 ? dp(36.0f) : thumbWidth;
            fill.setLayoutParams(thumbParams);
            return;
        }
        ViewGroup.LayoutParams params = fill.getLayoutParams();
        params.width = Math.min(trackWidth, Math.max(dp(10.0f), Math.round(trackWidth * fraction)));
        fill.setLayoutParams(params);
    }

    /**
     * Adopts the presentation root's real size when it differs from the computed screen size and
     * reloads both panels' positions for it.
     */
    private void onPresentationLayoutChanged(View view, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right <= left || bottom <= top) return;
        if (screenWidth != right - left || screenHeight != bottom - top) {
            screenWidth = right - left;
            screenHeight = bottom - top;
            relayout();
        }
    }

    /**
     * Despite the name, true gives a width bound and false a height bound: 35% of the dial's
     * preferred size capped to the screen, at least 148dp wide or 72dp high. At density 1 with max
     * width 1888 and a 1480dp preferred width, the result is round(1480 * 0.35) = 518.
     */
    private int computeDialHeight(boolean horizontal) {
        int maxSize = horizontal ? getMaxWidth() : getMaxHeight();
        float base = horizontal ? getMaxBarWidth() : (dial == null ? 260.0f : dial.preferredHeight());
        int ratio = Math.round(Math.min(dp(base), maxSize) * 0.35f);
        if (ratio >= maxSize) ratio = Math.round(maxSize * 0.72f);
        int minimum = dp(horizontal ? 148.0f : 72.0f);
        return Math.min(maxSize, Math.max(minimum, ratio));
    }

    /**
     * Leaves a 16dp margin at each edge; at least 96dp even on tiny screens.
     */
    private int getMaxHeight() {
        return Math.max(dp(96.0f), screenHeight - dp(32.0f));
    }

    /**
     * Same 16dp margins horizontally, at least 160dp.
     */
    private int getMaxWidth() {
        return Math.max(dp(160.0f), screenWidth - dp(32.0f));
    }

    /**
     * Height counterpart of getPreferredWidth: dial panels use computeDialHeight(false), drive
     * 620dp, cards 280dp, other panels 140 or 96dp, and the bar a per-layout value.
     */
    private int getPreferredHeight(String key) {
        if (ThemeDetailView.isPanelKey(key)) {
            if (dial != null) return computeDialHeight(false);
            if (isCardsLayout() || isDriveItem(currentItem)) {
                return dp(isDriveItem(currentItem) ? 620.0f : 280.0f);
            }
            return dp(compact ? 140.0f : 96.0f);
        }
        if (isCardsLayout()) return dp(440.0f);
        if (isSideLayout()) return dp(180.0f);
        if (isCornerLayout()) return dp(160.0f);
        if (isBottomLayout()) return dp(112.0f);
        if (isFocusLayout()) return dp(200.0f);
        if (stackedLayout) return dp(120.0f);
        return dp(96.0f);
    }

    // Positions are given in basis points of the free space on screen.
    boolean moveTo(String key, int xBp, int yBp, boolean v) {
        // Only a shown window can move. When v is set and saving fails, the stored position is
        // reloaded and false returned.
        FloatingPanel target = findPanel(key);
        if (target == null || !target.shown || !hasVisiblePanel()) return false;
        target.params.x = BasisPointMath.fromBasisPoints(xBp, dp(16.0f), target.getMaxX());
        target.params.y = BasisPointMath.fromBasisPoints(yBp, dp(16.0f), target.getMaxY());
        if (v && !settings.saveMenuOverlayPosition(packageName, displayId, target.key, xBp, yBp, target.styleKey)) {
            target.loadPosition();
            return false;
        }
        target.applyLayout();
        return true;
    }

    /**
     * Separate from hasVisiblePanel, which is also true when only the bar is shown.
     */
    boolean hasVisiblePanelFor() {
        return panel != null && panel.shown && hasVisiblePanel();
    }

    /**
     * Recomputes both backgrounds from the current opacity and theme colours; dial panels keep the
     * background the dial draws.
     */
    void refreshBackgrounds() {
        if (barPanel != null && barPanel.view != null) {
            Drawable background;
            if (isCardsLayout()) {
                background = new ColorDrawable(0);
            } else {
                int color;
                if (isFocusLayout()) {
                    color = cardBackgroundColor();
                } else if (!"center".equals(layoutStyle)) {
                    color = panelBackgroundColor(true);
                } else {
                    color = panelBackgroundColor(false);
                }
                background = roundedBackground(color, 0);
            }
            barPanel.view.setBackground(background);
        }
        if (panel != null && panel.view != null && dial == null) {
            GradientDrawable background;
            if (isCardsLayout() || isDriveItem(currentItem)) {
                background = roundedPanelBackground();
            } else {
                background = roundedBackground(!compact && "center".equals(layoutStyle)
                        ? panelBackgroundColor(false) : panelBackgroundColor(true), 0);
            }
            panel.view.setBackground(background);
        }
    }

    /**
     * Records the bounds of each shown window so restoreSnapshot can return to them, then shows
     * the centre guide lines.
     */
    void startPreview() {
        savedBounds.clear();
        savedKeys.clear();
        FloatingPanel[] panels = {barPanel, panel};
        for (int i = 0; i < 2; i++) {
            FloatingPanel candidate = panels[i];
            if (candidate != null && candidate.shown) {
                savedKeys.add(candidate.key);
                WindowManager.LayoutParams params = candidate.params;
                savedBounds.add(new int[]{params.x, params.y, params.width, params.height});
            }
        }
        relayoutPanelBounds(true);
    }

    /**
     * Posts to the bar view so bounds are read after pending layout; without a shown bar it
     * reports at once.
     */
    void postReportBounds() {
        if (barPanel != null && barPanel.shown) {
            View view = barPanel.view;
            if (view != null) {
                view.post(this::reportBounds);
                return;
            }
        }
        reportBounds();
    }

    /**
     * Reloads stored positions for the new screen size; hidden windows are left alone.
     */
    void relayout() {
        if (barPanel != null && barPanel.shown) {
            barPanel.loadPosition();
        }
        if (panel != null && panel.shown) {
            panel.loadPosition();
        }
    }

    /**
     * Restores and saves every snapshotted window that is still shown; the result is false if any
     * save failed. Then removes the guide lines, drops the snapshot and reports the new bounds.
     */
    boolean restoreSnapshot() {
        boolean saved = true;
        for (int i = 0; i < savedBounds.size(); i++) {
            FloatingPanel target = findPanel(savedKeys.get(i));
            if (target != null && target.shown) {
                int[] bounds = savedBounds.get(i);
                WindowManager.LayoutParams params = target.params;
                params.x = bounds[0];
                params.y = bounds[1];
                params.width = bounds[2];
                params.height = bounds[3];
                saved &= target.saveToPrefs(true);
                target.applyLayout();
            }
        }
        relayoutPanelBounds(false);
        savedBounds.clear();
        savedKeys.clear();
        reportBounds();
        return saved;
    }

    /**
     * Edit mode only: clears each shown window's stored entry and reloads it, which falls back to
     * the layout defaults.
     */
    boolean resetPositions() {
        if (editMode && hasVisiblePanel()) {
            FloatingPanel[] panels = {barPanel, panel};
            boolean cleared = true;
            for (int i = 0; i < 2; i++) {
                FloatingPanel candidate = panels[i];
                if (candidate != null && candidate.shown) {
                    cleared &= settings.clearOverlayEntry(packageName, displayId, candidate.key, candidate.styleKey);
                    candidate.loadPosition();
                }
            }
            return cleared;
        }
        return false;
    }

    /**
     * Applies a size and position given in basis points; the size is clamped between the preferred
     * minimum and the screen maximum before the position is derived from the resulting free space.
     */
    boolean setBounds(String key, int widthBp, int heightBp, int xBp, int yBp, boolean save) {
        FloatingPanel target = findPanel(key);
        if (target != null && target.shown && hasVisiblePanel()) {
            target.params.width = BasisPointMath.clamp(BasisPointMath.fromBasisPoints(widthBp, 0, getMaxWidth()),
                    getPreferredWidth(target.key), getMaxWidth());
            target.params.height = BasisPointMath.clamp(BasisPointMath.fromBasisPoints(heightBp, 0, getMaxHeight()),
                    getPreferredHeight(target.key), getMaxHeight());
            target.params.x = BasisPointMath.fromBasisPoints(xBp, dp(16.0f), target.getMaxX());
            target.params.y = BasisPointMath.fromBasisPoints(yBp, dp(16.0f), target.getMaxY());
            if (save && !target.saveToPrefs(true)) {
                target.loadPosition();
                return false;
            }
            target.applyLayout();
            return true;
        }
        return false;
    }

    /**
     * Centres on the free space inside the margins: at density 1 a 1920-wide screen and a
     * 1260-wide panel give maxX 628, so x = 314 + 16 = 330 and the panel centre sits at 960.
     */
    boolean centerPanels(boolean horizontal, boolean vertical) {
        if (editMode && hasVisiblePanel()) {
            FloatingPanel[] panels = {barPanel, panel};
            boolean saved = true;
            for (int i = 0; i < 2; i++) {
                FloatingPanel candidate = panels[i];
                if (candidate != null && candidate.shown) {
                    int inset = dp(16.0f);
                    if (horizontal) {
                        candidate.params.x = Math.max(0, candidate.getMaxX()) / 2 + inset;
                    }
                    if (vertical) {
                        candidate.params.y = inset + Math.max(0, candidate.getMaxY()) / 2;
                    }
                    saved &= candidate.saveToPrefs(true);
                    candidate.applyLayout();
                }
            }
            reportBounds();
            return saved;
        }
        return false;
    }

    void setHoldHint(boolean holdHint) {
        this.holdHint = holdHint;
    }

    int getDisplayId() {
        return displayId;
    }

    /**
     * Drops the preview snapshot without restoring it, so the current bounds are kept.
     */
    void clearSaved() {
        relayoutPanelBounds(false);
        savedBounds.clear();
        savedKeys.clear();
    }

    /**
     * Plain apply with no preview mode or target.
     */
    void apply(String key, List<FunctionCatalog.Binding> actions, int index, String current,
               FunctionCatalog.Binding item, boolean editing, int category) {
        apply(key, actions, index, current, item, editing, category, PanelMode.AUTO, null);
    }

    /**
     * Routes a reading to whichever panel shape is shown; nothing happens while the panel is
     * hidden. Placeholder text never replaces the cached reading. Card fan panels show the step
     * number, card step rows highlight a button, and everything else shows the text and moves the
     * thumb.
     */
    void updateValue(String value, int level) {
        if (panel == null || !panel.shown) {
            return;
        }
        if (dial != null) {
            if (value != null && value.length() > 0 && !"读取中".equals(value) && !"--".equals(value)) {
                currentValueText = value;
            }
            lastSource = level;
            dial.setValue(value, level);
            if (holdHint) {
                dial.showKeyStatus(value);
            }
            return;
        }
        if (value != null && value.length() > 0 && !"读取中".equals(value) && !"--".equals(value)) {
            currentValueText = value;
        }
        // A fan in card mode without a visible button row turns the reading into a 1-based step
        // number and a matching level.
        if (isCardsLayout() && controlType == 2 && stepLabels != null && stepLabels.length > 0
                && value != null && value.length() > 0 && !"读取中".equals(value) && !"--".equals(value)
                && (cardRow == null || cardRow.getVisibility() != View.VISIBLE)) {
            int stepIndex = indexOfStep(value);
            String stepText = String.valueOf(stepIndex + 1);
            valueView.setText(stepText);
            valueView.setContentDescription("当前值：" + stepText);
            currentValueText = stepText;
            lastSource = stepLabels.length <= 1 ? 500 : Math.round(stepIndex * 1000f / (stepLabels.length - 1));
            if (thumbView != null) thumbView.setVisibility(View.VISIBLE);
            postProgressUpdate();
            return;
        }
        valueView.setText(value != null ? value : "--");
        valueView.setContentDescription("当前值：" + valueView.getText());
        lastSource = level;
        if (isCardsLayout() && cardRow != null && cardRow.getVisibility() == View.VISIBLE) {
            selectStep(value);
            if (thumbView != null) thumbView.setVisibility(View.INVISIBLE);
            return;
        }
        // A negative level hides the thumb, meaning there is no position to show.
        thumbView.setVisibility(level < 0 ? View.INVISIBLE : View.VISIBLE);
        postProgressUpdate();
        // Drive panels also update the image for the reported step.
        if (isDriveItem(currentItem) && overlayImage != null) {
            selectStep(value);
        }
    }

    /**
     * Wraps rebuild so overlayVisible and gestureExclusion are brought up to date whether rebuild
     * finishes or throws; a thrown error is passed on after overlayVisible is cleared.
     */
    void apply(String key, List<FunctionCatalog.Binding> actions, int index, String current,
               FunctionCatalog.Binding item, boolean editing, int category,
               PanelMode panelMode, String targetPackage) {
        updating = true;
        try {
            rebuild(key, actions, index, current, item, editing, category, panelMode, targetPackage);
        } catch (Throwable t) {
            updating = false;
            overlayVisible = false;
            gestureExclusion.updateDisplays();
            throw t;
        }
        updating = false;
        overlayVisible = hasVisiblePanel();
        gestureExclusion.updateDisplays();
    }

    /**
     * Stops gesture exclusion first, then tears down every window.
     */
    void close() {
        gestureExclusion.close();
        reset();
    }

    /**
     * Returns 13 values for an editor, in order: screen width and height, x, y, width, height, the
     * 16dp margin, max x, max y, preferred width and height, max width and height; null if that
     * window is not shown.
     */
    float[] getLayoutMetrics(String key) {
        FloatingPanel target = findPanel(key);
        if (target != null && target.shown && hasVisiblePanel()) {
            float[] metrics = new float[13];
            metrics[0] = screenWidth;
            metrics[1] = screenHeight;
            WindowManager.LayoutParams params = target.params;
            metrics[2] = params.x;
            metrics[3] = params.y;
            metrics[4] = params.width;
            metrics[5] = params.height;
            metrics[6] = dp(16.0f);
            metrics[7] = target.getMaxX();
            metrics[8] = target.getMaxY();
            metrics[9] = getPreferredWidth(target.key);
            metrics[10] = getPreferredHeight(target.key);
            metrics[11] = getMaxWidth();
            metrics[12] = getMaxHeight();
            return metrics;
        }
        return null;
    }

    /**
     * Removes every window, the guide lines and the presentation, and returns all layout state to
     * its defaults, so the next rebuild starts from nothing.
     */
    void reset() {
        overlayVisible = false;
        // Inside apply the exclusion is refreshed afterwards, so it is only stopped here for a
        // reset from outside.
        if (!updating) {
            gestureExclusion.stop();
        }
        relayoutPanelBounds(false);
        savedBounds.clear();
        savedKeys.clear();
        mainHandler.removeCallbacks(hideRunnable);
        hideDeadline = 0L;
        editMode = false;
        panelMode = PanelMode.AUTO;
        targetPackage = null;
        ThemeCardRenderer.stopAnimation();
        if (overlayImage != null) {
            ThemePreviewLoader.stopAnimations(overlayImage);
        }
        if (coverImage != null) {
            ThemePreviewLoader.stopAnimations(coverImage);
        }
        if (barPanel != null) {
            barPanel.dismissAll();
        }
        if (panel != null) {
            panel.dismissAll();
        }
        barPanel = null;
        panel = null;
        currentItemId = "";
        hintView = null;
        compact = false;
        topIcon = null;
        gridLayout = null;
        carousel = null;
        prevView = null;
        nextView = null;
        titleView = null;
        stackedLayout = false;
        cardsMode = false;
        driveEnabled = false;
        cardTheme = "lynk08";
        useDial = false;
        skinName = "night_pro";
        dialSkin = "";
        cardStyle = "classic";
        overlayImage = null;
        coverImage = null;
        spacerView = null;
        cardRow = null;
        loText = null;
        hiText = null;
        dotRow = null;
        controlType = 0;
        dial = null;
        stepLabels = new String[0];
        selectedStepIndex = -1;
        currentValueText = "";
        menuItems = null;
        currentItem = null;
        selectedIndex = -1;
        Dialog toDismiss = presentation;
        if (toDismiss != null) {
            presentation = null;
            toDismiss.dismiss();
        }
        presentationRoot = null;
        // A null display context makes the next rebuild create a new themed context.
        displayContext = null;
        lastConfiguration = null;
    }

    boolean hasVisiblePanel() {
        return (barPanel != null && barPanel.shown) || (panel != null && panel.shown);
    }

    /**
     * True for the whole touch from down to release, not only after the long press.
     */
    boolean isDragging() {
        return longPressActive;
    }

    /** The selector's value panel (StatusUpdateTask, ChoiceUpdateTask): a value and its 0..1000 level. */
    void showStatus(String text, int permille) {
        updateValue(text, permille);
    }

    /**
     * Writes into the dial's value view when a dial is shown, else into the plain value view.
     */
    void showNumericValue(Double value) {
        ValueTextBinder.bind(dial == null ? valueView : dial.value, value);
    }

    /**
     * One overlay window: its view, its window params, and the move and resize gesture on it. key
     * names the window ("bar" or a panel key); styleKey and layoutKey select where its position
     * and size are stored and which defaults apply.
     */
    private final class FloatingPanel {
        final WindowManager windowManager;
        final WindowManager.LayoutParams params;
        final View view;
        final String key;
        final String styleKey;
        final String layoutKey;
        final Runnable longPressTask;
        int minWidth;
        int minHeight;
        boolean shown;
        /**
         * armed is set on touch-down and cleared once the finger moves past touch slop; moving is
         * set by the long press and makes later moves drag or resize.
         */
        boolean armed;
        boolean moving;
        float downRawX;
        float downRawY;
        /**
         * Window bounds at touch-down; dragTo measures from them and cancel restores them.
         */
        int startX;
        int startY;
        int startWidth;
        int startHeight;
        int dragEdges;

        /**
         * Themed windows (card bar, dial, drive panel) need a storage entry for their style key
         * and throw if it cannot be created. The window starts at least 100dp wide, and its stored
         * size and position are loaded at once.
         */
        FloatingPanel(View view, String key, int minWidth, int minHeight, Display display) {
            longPressTask = this::onLongPress;
            this.view = view;
            this.key = key;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            gestureExclusion.watchView(view);
            String themeType;
            if ("bar".equals(key) && isCardsLayout()) {
                themeType = "card";
            } else if (!"bar".equals(key) && dial != null) {
                themeType = "adjust";
            } else if (!"bar".equals(key) && isDriveItem(currentItem)) {
                themeType = "drive";
            } else themeType = null;
            String theme = "card".equals(themeType)
                    ? (cardPackage.isEmpty()
                    ? cardStyle : "package:" + cardPackage)
                    : "adjust".equals(themeType) ? skinName : cardTheme;
            styleKey = themeType == null ? layoutStyle
                    : settings.buildThemeKey(themeType, theme);
            layoutKey = themeType == null ? layoutStyle
                    : "adjust".equals(themeType) ? "center" : "cards";
            if (themeType != null && !settings.ensureOverlayEntry(
                    packageName, displayId, key, styleKey, layoutStyle
            )) {
                throw new IllegalStateException("样式位置读取失败，请重试");
            }
            params = new WindowManager.LayoutParams(
                    Math.max(dp(100.0f), minWidth),
                    minHeight,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            loadPosition();
            String panelType = "bar".equals(key) ? "功能条" : "调节条";
            view.setContentDescription(panelType + "，长按中间移动，边缘拉宽拉高");
            view.setOnTouchListener(this::onTouch);
        }

        /**
         * Excludes left and right strips, each up to 88dp or a third of the width, from system
         * edge gestures so edge drags resize the panel.
         */
        private void updateExclusionRects() {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            if (viewWidth <= 0 || viewHeight <= 0) return;
            int edgeWidth = Math.min(dp(88.0f), viewWidth / 3);
            ArrayList<Rect> rects = new ArrayList<>();
            rects.add(new Rect(0, 0, edgeWidth, viewHeight));
            rects.add(new Rect(viewWidth - edgeWidth, 0, viewWidth, viewHeight));
            view.setSystemGestureExclusionRects(rects);
        }

        private void onLongPress() {
            beginMoveMode();
        }

        private boolean onTouch(View view, MotionEvent event) {
            return handleTouch(event);
        }

        /**
         * Moves the window when no edge was hit; otherwise resizes from the touched edges. Left
         * and top resizes keep the opposite edge fixed after clamping: start x 300, width 500,
         * dragged +400 wants width 100, is clamped to a 400 minimum, so x becomes 800 - 400 = 400.
         */
        void dragTo(float rawX, float rawY) {
            int dx = Math.round(rawX - downRawX);
            int dy = Math.round(rawY - downRawY);
            if (dragEdges == 0) {
                params.x = BasisPointMath.clamp(
                        startX + dx,
                        dp(16.0f),
                        dp(16.0f) + getMaxX()
                );
                params.y = BasisPointMath.clamp(
                        startY + dy,
                        dp(16.0f),
                        dp(16.0f) + getMaxY()
                );
                return;
            }
            int newWidth = startWidth;
            int newHeight = startHeight;
            int newX = startX;
            int newY = startY;
            if ((dragEdges & EDGE_LEFT) != 0) {
                newWidth = startWidth - dx;
                newX = startX + dx;
            }
            if ((dragEdges & EDGE_RIGHT) != 0) newWidth = startWidth + dx;
            if ((dragEdges & EDGE_TOP) != 0) {
                newHeight = startHeight - dy;
                newY = startY + dy;
            }
            if ((dragEdges & EDGE_BOTTOM) != 0) newHeight = startHeight + dy;
            int retainedRight = startX + startWidth;
            int retainedBottom = startY + startHeight;
            int minWidth = getPreferredWidth(key);
            int minHeight = getPreferredHeight(key);
            int width = BasisPointMath.clamp(newWidth, minWidth, getMaxWidth());
            int height = BasisPointMath.clamp(newHeight, minHeight, getMaxHeight());
            if ((dragEdges & EDGE_LEFT) != 0) newX = retainedRight - width;
            if ((dragEdges & EDGE_TOP) != 0) newY = retainedBottom - height;
            params.width = width;
            params.height = height;
            // Keeps the window inside the 16dp margins for its new width and height.
            params.x = BasisPointMath.clamp(
                    newX, dp(16.0f),
                    dp(16.0f) + Math.max(0, screenWidth - dp(32.0f) - width)
            );
            params.y = BasisPointMath.clamp(
                    newY, dp(16.0f),
                    dp(16.0f) + Math.max(0, screenHeight - dp(32.0f) - height)
            );
        }

        /**
         * Reloads the stored bounds, then adds the view to the presentation root or as its own
         * window; calling it again while shown does nothing.
         */
        void show() {
            if (shown) return;
            loadPosition();
            if (presentationRoot != null) {
                presentationRoot.addView(
                        view,
                        buildLayoutParams()
                );
            } else {
                windowManager.addView(view, params);
            }
            shown = true;
            scheduleExclusion();
            // In edit mode on the main display the overlay window is raised through
            // ThemeApplier.raiseOverlayWindow.
            if (editMode && presentationRoot == null) {
                ThemeApplier.raiseOverlayWindow();
            }
        }

        /**
         * Cancels any gesture and removes the view; shown is cleared even if removal throws, and
         * the exception still propagates.
         */
        void dismissAll() {
            cancelGesture();
            try {
                if (shown) {
                    if (view.getParent() instanceof FrameLayout
                            && presentationRoot != null) {
                        presentationRoot.removeView(view);
                    } else {
                        windowManager.removeView(view);
                    }
                }
            } finally {
                shown = false;
            }
        }

        /**
         * Window category used to look up default positions, independent of the style key.
         */
        String getStyleKey() {
            return "bar".equals(key) ? "bar" : "panel";
        }

        /**
         * Edge zone size: min(max(72dp, short side / 5), max(36dp, short side / 3)). At density 1,
         * a 400x200 panel gives min(72, 66) = 66 pixels, so touches within 66px of an edge resize
         * it.
         */
        private int edgeAt(MotionEvent event) {
            int width = view.getWidth() > 0 ? view.getWidth() : params.width;
            int height = view.getHeight() > 0 ? view.getHeight() : params.height;
            int preferred = Math.max(dp(72.0f), Math.min(width, height) / 5);
            int maximum = Math.max(dp(36.0f), Math.min(width, height) / 3);
            int threshold = Math.min(preferred, maximum);
            int edges = 0;
            float x = event.getX();
            float y = event.getY();
            if (x <= threshold) edges |= EDGE_LEFT;
            if (x >= width - threshold) edges |= EDGE_RIGHT;
            if (y <= threshold) edges |= EDGE_TOP;
            if (y >= height - threshold) edges |= EDGE_BOTTOM;
            return edges;
        }

        /**
         * Exclusion rects exist only from Android Q and only for the dial panel; they are posted
         * so the view has its size.
         */
        void scheduleExclusion() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || dial == null || panel != this) return;
            view.post(this::updateExclusionRects);
        }

        /**
         * Also ends the dragging callback, but only if a drag was reported as active.
         */
        void cancelGesture() {
            mainHandler.removeCallbacks(longPressTask);
            armed = false;
            moving = false;
            dragEdges = 0;
            view.setAlpha(1.0f);
            view.setForeground(null);
            if (longPressActive) {
                longPressActive = false;
                callback.onDraggingChanged(false);
            }
        }

        /**
         * Stores position as basis points of the free space beyond the margin, and size as basis
         * points of the maximum size; the size is only written when the position save succeeded.
         */
        boolean saveToPrefs(boolean saveSize) {
            boolean saved = settings.saveMenuOverlayPosition(
                    packageName, displayId, key,
                    BasisPointMath.toBasisPoints(params.x, dp(16.0f), getMaxX()),
                    BasisPointMath.toBasisPoints(params.y, dp(16.0f), getMaxY()),
                    styleKey
            );
            if (saveSize) {
                saved = saved && settings.saveOverlaySize(
                        packageName, displayId, key,
                        BasisPointMath.toBasisPoints(params.width, 0, getMaxWidth()),
                        BasisPointMath.toBasisPoints(params.height, 0, getMaxHeight()),
                        styleKey
                );
            }
            return saved;
        }

        /**
         * In a presentation the window params are carried as a top-left layout with margins for x
         * and y.
         */
        FrameLayout.LayoutParams buildLayoutParams() {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    params.width, params.height, Gravity.TOP | Gravity.LEFT
            );
            layout.leftMargin = params.x;
            layout.topMargin = params.y;
            return layout;
        }

        /**
         * A stored size, converted from basis points, is used if present, else the minimum; both
         * are clamped between the preferred and maximum sizes. Position defaults come from
         * DeviceRepository for this layout key and window category.
         */
        void loadPosition() {
            int width = settings.readMenuOverlaySize(
                    packageName, displayId, key, "w", -1, styleKey
            );
            int height = settings.readMenuOverlaySize(
                    packageName, displayId, key, "h", -1, styleKey
            );
            int storedWidth = width < 0
                    ? minWidth : BasisPointMath.fromBasisPoints(width, 0, getMaxWidth());
            int storedHeight = height < 0
                    ? minHeight : BasisPointMath.fromBasisPoints(height, 0, getMaxHeight());
            params.width = BasisPointMath.clamp(storedWidth, getPreferredWidth(key), getMaxWidth());
            params.height = BasisPointMath.clamp(storedHeight, getPreferredHeight(key), getMaxHeight());
            int storedX = settings.getOverlayPosition(
                    packageName, displayId, key, "x",
                    DeviceRepository.getIdleDelayMs(layoutKey, getStyleKey()), styleKey
            );
            params.x = BasisPointMath.fromBasisPoints(storedX, dp(16.0f), getMaxX());
            int defaultY = DeviceRepository.getDisplayDurationMs(layoutKey, getStyleKey());
            // Without a default y, a fallback is computed in pixels and converted back to basis
            // points, never below 2700.
            if (defaultY < 0) {
                int fallback = BasisPointMath.fromBasisPoints(
                        1100, dp(16.0f),
                        Math.max(0, screenHeight - dp(32.0f) - dp(112.0f))
                ) + dp(128.0f);
                defaultY = Math.max(2700, BasisPointMath.toBasisPoints(fallback, dp(16.0f), getMaxY()));
            }
            int storedY = settings.getOverlayPosition(
                    packageName, displayId, key, "y", defaultY, styleKey
            );
            params.y = BasisPointMath.fromBasisPoints(storedY, dp(16.0f), getMaxY());
            applyLayout();
        }

        /**
         * Runs when the long-press timeout expires; it only starts if the touch is still armed and
         * the window shown. The toast depends on move versus resize and on whether an edit preview
         * snapshot exists.
         */
        void beginMoveMode() {
            if (!armed || !shown) return;
            moving = true;
            view.setAlpha(0.86f);
            int strokeColor = dial != null ? dial.accentColor() : accentColor();
            view.setForeground(roundedBackground(0, strokeColor));
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            Toast.makeText(
                    displayContext,
                    dragEdges == 0
                            ? (savedBounds.isEmpty()
                            ? "移动中 · 松手保存位置"
                            : "移动中 · 预览位置，点保存确认")
                            : (savedBounds.isEmpty()
                            ? "拉宽拉高中 · 松手保存大小"
                            : "拉宽拉高中 · 预览尺寸，点保存确认"),
                    Toast.LENGTH_SHORT
            ).show();
            reportBounds();
        }

        /**
         * Other displays consume touches without acting on them. Down records the start and arms
         * the long press; moving past touch slop first disarms it; cancel or a second finger
         * restores the start bounds; release saves after a drag, otherwise shows a usage hint.
         */
        boolean handleTouch(MotionEvent event) {
            if (displayId != Display.DEFAULT_DISPLAY) return true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    armed = true;
                    moving = false;
                    dragEdges = edgeAt(event);
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    startWidth = params.width;
                    startHeight = params.height;
                    longPressActive = true;
                    callback.onDraggingChanged(true);
                    mainHandler.postDelayed(
                            longPressTask,
                            ViewConfiguration.getLongPressTimeout()
                    );
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!moving
                            && (Math.abs(event.getRawX() - downRawX)
                            > ViewConfiguration.get(displayContext).getScaledTouchSlop()
                            || Math.abs(event.getRawY() - downRawY)
                            > ViewConfiguration.get(displayContext).getScaledTouchSlop())) {
                        armed = false;
                        mainHandler.removeCallbacks(longPressTask);
                    }
                    if (moving) {
                        dragTo(event.getRawX(), event.getRawY());
                        applyLayout();
                        reportBounds();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    params.x = startX;
                    params.y = startY;
                    params.width = startWidth;
                    params.height = startHeight;
                    applyLayout();
                    cancelGesture();
                    break;
                case MotionEvent.ACTION_UP:
                    if (moving) {
                        if (!saveToPrefs(true)) {
                            loadPosition();
                            Toast.makeText(
                                    displayContext,
                                    "保存失败，请重试",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                displayContext,
                                dial != null
                                        ? "长按面板中间可移动，按住边缘拉伸"
                                        : "长按中间移动，按住边缘拉宽拉高",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    cancelGesture();
                    break;
            }
            return true;
        }

        /**
         * Free horizontal space beyond the margins for the current width, never negative.
         */
        int getMaxX() {
            return Math.max(0, screenWidth - dp(32.0f) - params.width);
        }

        int getMaxY() {
            return Math.max(0, screenHeight - dp(32.0f) - params.height);
        }

        /**
         * Re-renders the content for the new size first, so text and grid fit when the window is
         * resized; then pushes the params to the window or presentation child.
         */
        void applyLayout() {
            if (barPanel == this && menuItems != null) {
                renderMenu(menuItems, selectedIndex, description);
            } else if (panel == this) {
                updateDialText();
            }
            if (!shown) return;
            if (presentationRoot != null) {
                view.setLayoutParams(buildLayoutParams());
            } else {
                windowManager.updateViewLayout(view, params);
            }
            scheduleExclusion();
        }
    }
}
