/*
 * Builds and runs a full-screen overlay that is inflated once, attached to the activity's content
 * view and kept hidden until showStage is called. Each refresh empties its containers and rebuilds
 * one of four layouts: the library page when libraryOpen is set, otherwise a scheme grid with a
 * bottom dock when isFeatureEnabled is true, a showcase when a device exists, or a module row with
 * three panels. Filters, modes and scroll offsets live in fields tied to the getDeviceKey value,
 * are cleared when that key changes, and round-trip through saveState and restoreState. Scroll
 * offsets are read before each teardown and applied again by one-shot pre-draw listeners once the
 * new views are laid out, while search and refresh work is debounced through Runnables posted on
 * the root view.
 */
package com.lanvevio.jiplus;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stage home dashboard: module row, device and automation panels and the device/function library. */
final class BridgeHandle {
  /**
   * Bundle keys used by saveState and restoreState. STATE_VEHICLE stores the device key that the
   * other values belong to, so restoreState can ignore a Bundle saved under a different key.
   */
  private static final String STATE_VEHICLE = "stageLibraryVehicle";
  private static final String STATE_LIBRARY_OPEN = "stageLibraryOpen";
  private static final String STATE_DEVICES_MODE = "stageLibraryDevices";
  private static final String STATE_QUERY = "stageLibraryQuery";
  private static final String STATE_CATEGORY = "stageLibraryCategory";
  private static final String STATE_INPUT = "stageLibraryInput";
  private static final String STATE_FUNCTION_Y = "stageFunctionY";
  private static final String STATE_DEVICE_Y = "stageDeviceY";
  private static final String STATE_CATEGORY_X = "stageCategoryX";
  private static final String STATE_INPUT_X = "stageInputX";

  /**
   * Owning activity; data lookups, page navigation, resources and the content view this stage
   * attaches to all come from it.
   */
  private final MainActivity a;
  /**
   * Repository built for this activity and handed to CategoryResolver to group, order and name
   * functions by category.
   */
  private final DeviceRepository stageStore;
  /**
   * Inflated stage root, a FrameLayout that covers the activity content; its visibility is the
   * stage's visibility, and its handler carries the debounced runnables.
   */
  private final View root;
  private final LinearLayout moduleRow;
  private final LinearLayout showcase;
  private final View boardView;
  private final View spacerView;
  private final LinearLayout dock;
  private final LinearLayout leftColumn;
  private final LinearLayout rightColumn;
  private final TextView sloganView;
  private final TextView statusView;
  /**
   * Debounced filter pass, posted 180 ms after each keystroke. refresh, hide and the explicit
   * search paths remove it first, so a queued pass does not run after the page is rebuilt or
   * hidden.
   */
  private final Runnable searchRunnable = this::refreshSearch;
  /**
   * Runnable posted by scheduleRefresh; refreshIfVisible checks visibility and mode again when it
   * finally runs.
   */
  private final Runnable refreshRunnable = this::refreshIfVisible;
  /**
   * Chips keyed by the filter value they select, with "" meaning all. Both maps are cleared when
   * the library page is rebuilt and restyled by selectChip after each filter pass; LinkedHashMap
   * keeps the on-screen order.
   */
  private final Map<String, TextView> categoryChips = new LinkedHashMap<>();
  private final Map<String, TextView> inputChips = new LinkedHashMap<>();
  /**
   * Views waiting for a scroll restore, mapped to {x, y}. While a view is listed its current
   * offset is a stale pre-layout value, so canRecordScroll refuses to read it; refresh clears the
   * map because the listed views are being thrown away.
   */
  private final Map<View, int[]> scrollRestoreMap = new LinkedHashMap<>();
  /**
   * Backdrop style plus a day or night suffix that was last applied; applyPhoto skips reloading
   * the image when the new key matches.
   */
  private String lastPhotoKey;
  private boolean libraryOpen;
  /**
   * Mode the current libraryScroll was built for. devicesMode may already be switched when refresh
   * calls saveScrollPositions, so this field decides whether the outgoing offset goes to
   * deviceScrollY or functionScrollY.
   */
  private boolean libraryShowsDevices;
  /**
   * Chooses devices (true) or functions for both the library page and the dock strip; saved in the
   * Bundle.
   */
  private boolean devicesMode = true;
  /**
   * Set when the first async device load starts and never cleared, so loadDevicesIfNeeded requests
   * at most one load for this instance.
   */
  private boolean devicesLoaded;
  /**
   * Tab chosen in the scheme header's segmented control. It is not written to the Bundle, so after
   * recreation the first tab shows again.
   */
  private boolean keySchemeSelected;
  /**
   * Device key the remembered filters and offsets belong to. It starts empty, so the first refresh
   * adopts getDeviceKey through resetIfVehicleChanged unless restoreState has already set it.
   */
  private String vehicleId = "";
  private String searchQuery = "";
  private String selectedCategory = "";
  private String selectedInput = "";
  /**
   * Last recorded scroll offsets, one per scrollable area. functionScrollY and deviceScrollY
   * belong to the library page in each mode, devicePanelScrollY and automationScrollY to the two
   * home panels, and the X values to the two chip rows.
   */
  private int functionScrollY;
  private int deviceScrollY;
  private int devicePanelScrollY;
  private int automationScrollY;
  private int categoryScrollX;
  private int inputScrollX;
  /**
   * Views from the current build whose offsets saveScrollPositions reads. refresh nulls them after
   * reading, and the builders assign them again; the views not built in a given layout stay null
   * and are skipped.
   */
  private ScrollView libraryScroll;
  private LinearLayout libraryCards;
  private HorizontalScrollView categoryScroll;
  private HorizontalScrollView inputScroll;
  private ScrollView deviceScroll;
  private ScrollView automationScroll;
  private TextView librarySummary;
  private TextView libraryHint;
  private EditText searchInput;

  /**
   * Inflates the stage layout without a parent, wires the title (tap refreshes devices, long press
   * stops media) and the three header actions, and overlays the robot button at the top centre.
   * Nothing inside the containers is built here; that waits for refresh.
   */
  BridgeHandle(MainActivity activity) {
    a = activity;
    stageStore = new DeviceRepository(activity);
    root = activity.getLayoutInflater().inflate(R.layout.stage_home, null, false);
    moduleRow = root.findViewById(R.id.stage_modules);
    showcase = root.findViewById(R.id.stage_showcase);
    boardView = root.findViewById(R.id.stage_board);
    spacerView = root.findViewById(R.id.stage_spacer);
    dock = root.findViewById(R.id.stage_dock);
    leftColumn = root.findViewById(R.id.stage_left);
    rightColumn = root.findViewById(R.id.stage_right);
    sloganView = root.findViewById(R.id.stage_slogan);
    statusView = root.findViewById(R.id.stage_status);
    View title = root.findViewById(R.id.stage_title);
    title.setOnClickListener(v -> activity.refreshDevices());
    title.setOnLongClickListener(v -> {
      activity.stopMedia();
      return true;
    });
    root.findViewById(R.id.stage_action_functions).setOnClickListener(v -> activity.showPage("functions"));
    root.findViewById(R.id.stage_action_devices).setOnClickListener(v -> activity.showPage("devices"));
    root.findViewById(R.id.stage_action_settings).setOnClickListener(v -> activity.showPage("settings"));
    OrbView robot = HomeLayout.createRobotButton(activity);
    // Robot button is 156 by 116 scaled units, pinned to the top centre with a 6dp top margin so
    // it sits above the header row rather than inside a container that refresh empties.
    FrameLayout.LayoutParams robotParams = new FrameLayout.LayoutParams(
        PageModeViews.scaleSize(activity, 156), PageModeViews.scaleSize(activity, 116),
        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    robotParams.topMargin = ViewFactory.dpToPx(activity, 6);
    ((FrameLayout) root).addView(robot, robotParams);
    // Initial tint only; refreshHeader tints these icons again with the current day or night
    // colour on each refresh.
    tintIcon(R.id.stage_action_functions);
    tintIcon(R.id.stage_action_devices);
    tintIcon(R.id.stage_action_settings);
    ((ViewGroup) activity.findViewById(android.R.id.content))
        .addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Starts hidden, so isShown is false and scheduleRefresh queues nothing until showStage runs.
    root.setVisibility(View.GONE);
  }

  /**
   * A null Bundle, or one saved under another device key, leaves the defaults untouched.
   * devicePanelScrollY, automationScrollY and keySchemeSelected are not part of the Bundle and
   * keep their current values.
   */
  void restoreState(Bundle state) {
    if (state == null) {
      return;
    }
    // getString returns null for a missing key, which equals never matches, so a Bundle from
    // before any saveState is skipped as well.
    if (!a.getDeviceKey().equals(state.getString(STATE_VEHICLE))) {
      return;
    }
    // Adopting the key before refresh keeps resetIfVehicleChanged from wiping the values read
    // below.
    vehicleId = a.getDeviceKey();
    searchQuery = state.getString(STATE_QUERY, "");
    selectedCategory = state.getString(STATE_CATEGORY, "");
    selectedInput = state.getString(STATE_INPUT, "");
    functionScrollY = state.getInt(STATE_FUNCTION_Y, 0);
    deviceScrollY = state.getInt(STATE_DEVICE_Y, 0);
    categoryScrollX = state.getInt(STATE_CATEGORY_X, 0);
    inputScrollX = state.getInt(STATE_INPUT_X, 0);
    libraryOpen = state.getBoolean(STATE_LIBRARY_OPEN, false);
    devicesMode = state.getBoolean(STATE_DEVICES_MODE, true);
    // Rebuilds with the restored values but does not show the stage; the caller decides
    // visibility.
    refresh();
  }

  /**
   * Reads live scroll offsets first, so the Bundle holds where the user is now rather than the
   * offsets recorded at the last rebuild.
   */
  void saveState(Bundle state) {
    saveScrollPositions();
    state.putString(STATE_VEHICLE, vehicleId);
    state.putBoolean(STATE_LIBRARY_OPEN, libraryOpen);
    state.putBoolean(STATE_DEVICES_MODE, devicesMode);
    state.putString(STATE_QUERY, searchQuery);
    state.putString(STATE_CATEGORY, selectedCategory);
    state.putString(STATE_INPUT, selectedInput);
    state.putInt(STATE_FUNCTION_Y, functionScrollY);
    state.putInt(STATE_DEVICE_Y, deviceScrollY);
    state.putInt(STATE_CATEGORY_X, categoryScrollX);
    state.putInt(STATE_INPUT_X, inputScrollX);
  }

  /**
   * Copies the padding of the home header's parent onto the stage content, with floors of 28dp on
   * both sides, 14dp on top and 16dp at the bottom. For example, a shell with 20dp left padding
   * gives 28dp while 40dp stays 40dp. Nothing changes when either view is missing or the header's
   * parent is not a View.
   */
  private void syncPadding() {
    View header = a.findViewById(R.id.home_header);
    View content = root.findViewById(R.id.stage_content);
    if (header == null || content == null || !(header.getParent() instanceof View)) {
      return;
    }
    View shell = (View) header.getParent();
    int left = Math.max(shell.getPaddingLeft(), dp(28));
    int right = Math.max(shell.getPaddingRight(), dp(28));
    int top = Math.max(shell.getPaddingTop(), dp(14));
    int bottom = Math.max(shell.getPaddingBottom(), dp(16));
    content.setPadding(left, top, right, bottom);
  }

  /**
   * Full rebuild. Order matters: offsets are read from the old views before their references are
   * nulled and the containers emptied, and resetIfVehicleChanged runs before any building so a new
   * device key starts from cleared filters and offsets.
   */
  void refresh() {
    saveScrollPositions();
    // A queued filter pass would target the library views that are about to be dropped.
    root.removeCallbacks(searchRunnable);
    resetIfVehicleChanged();
    // Pending restores belong to discarded views. Their pre-draw listeners then find no entry and
    // only unregister themselves.
    scrollRestoreMap.clear();
    libraryScroll = null;
    libraryCards = null;
    inputScroll = null;
    categoryScroll = null;
    deviceScroll = null;
    automationScroll = null;
    // Day or night is read once here and passed to the header and backdrop; the builders call
    // isNightMode again for their own colours.
    boolean night = isNightMode();
    root.setBackgroundColor(DrawableFactory.getBackdropColor(night));
    applyPhoto(night);
    refreshHeader(night);
    // Library page takes over the whole stage: the home-only containers are hidden and emptied and
    // showcase becomes the single host.
    if (libraryOpen) {
      moduleRow.setVisibility(View.GONE);
      boardView.setVisibility(View.GONE);
      spacerView.setVisibility(View.GONE);
      dock.setVisibility(View.GONE);
      showcase.setVisibility(View.VISIBLE);
      moduleRow.removeAllViews();
      showcase.removeAllViews();
      leftColumn.removeAllViews();
      rightColumn.removeAllViews();
      dock.removeAllViews();
      buildLibraryPage();
      return;
    }
    // The feature flag wins over device presence. With hasFeature false and hasDevice true only
    // the showcase is visible; with both false the module row, the board and the two columns are
    // shown.
    boolean hasFeature = a.isFeatureEnabled();
    boolean hasDevice = a.hasDevice();
    moduleRow.setVisibility(!hasFeature && !hasDevice ? View.VISIBLE : View.GONE);
    boardView.setVisibility(!hasFeature && !hasDevice ? View.VISIBLE : View.GONE);
    spacerView.setVisibility(View.GONE);
    dock.setVisibility(hasFeature ? View.VISIBLE : View.GONE);
    showcase.setVisibility(hasDevice || hasFeature ? View.VISIBLE : View.GONE);
    // Containers are emptied after their visibility is set and before the chosen builder refills
    // them; the views they held are dropped.
    moduleRow.removeAllViews();
    showcase.removeAllViews();
    leftColumn.removeAllViews();
    rightColumn.removeAllViews();
    dock.removeAllViews();
    if (hasFeature) {
      buildSchemeLayout();
      buildDock();
    } else if (hasDevice) {
      buildShowcaseLayout();
    } else {
      buildModuleRow();
      // The left column is split by weight 1.08 to 0.92, so the device panel takes about 54% of
      // its height and the automation panel about 46%, less the 14dp gap.
      LinearLayout.LayoutParams devices = new LinearLayout.LayoutParams(-1, 0, 1.08f);
      leftColumn.addView(buildDevicePanel(), devices);
      LinearLayout.LayoutParams rules = new LinearLayout.LayoutParams(-1, 0, 0.92f);
      rules.topMargin = dp(14);
      leftColumn.addView(buildAutomationPanel(), rules);
      rightColumn.addView(buildDevicesPanel(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  /**
   * Coalesces bursts. Any queued refresh is dropped before posting, so several calls in one frame
   * give a single rebuild on the next animation frame. Nothing is queued while the stage is not
   * shown. The stage holds the library on every home style, the classic one included, so the
   * style (hasFeature, which picks the stage dialogs' layouts) does not gate the refresh.
   */
  void scheduleRefresh() {
    // The check and the removal both use the root view, so a refresh posted by an earlier call is
    // replaced rather than queued twice.
    if (root.isShown()) {
      root.removeCallbacks(refreshRunnable);
      root.postOnAnimation(refreshRunnable);
    }
  }

  /**
   * Mode is set before refresh so the library is built in the requested mode; refresh also records
   * the outgoing page's offsets before the page is replaced.
   */
  void openLibrary(boolean showDevices) {
    libraryOpen = true;
    devicesMode = showDevices;
    refresh();
    showStage();
  }

  /**
   * Returns from the library to whichever home layout the feature and device flags select; filters
   * and offsets are kept for the next visit.
   */
  void showHome() {
    libraryOpen = false;
    refresh();
    showStage();
  }

  /**
   * Padding is read from the header shell each time the stage is shown rather than once in the
   * constructor.
   */
  void showStage() {
    syncPadding();
    root.setVisibility(View.VISIBLE);
    root.bringToFront();
  }

  /**
   * Offsets are saved while the views are still attached, because canRecordScroll needs them
   * attached and laid out. Both pending runnables are then dropped so nothing rebuilds a hidden
   * stage.
   */
  void hide() {
    saveScrollPositions();
    root.removeCallbacks(searchRunnable);
    root.removeCallbacks(refreshRunnable);
    root.setVisibility(View.GONE);
  }

  public static void noOp() {
    noOpInit();
  }

  /**
   * Switching mode rebuilds the page; libraryShowsDevices still names the old mode, so the
   * outgoing scroll offset is saved under it.
   */
  private void showFunctions() {
    devicesMode = false;
    refresh();
  }

  private void showDevices() {
    devicesMode = true;
    refresh();
  }

  /**
   * Restyles the inflated header on each refresh. The connection text is copied from the
   * activity's nav_status view and falls back to a fixed placeholder when that view is missing or
   * empty.
   */
  private void refreshHeader(boolean night) {
    TextView status = a.findViewById(R.id.nav_status);
    CharSequence connection = status == null ? "" : status.getText();
    String connectionText = connection == null || connection.length() == 0
        ? "未连接" : connection.toString();
    TextView title = root.findViewById(R.id.stage_title);
    View divider = root.findViewById(R.id.stage_divider);
    int textColor = night ? 0xfff7f9fc : primaryTextColor();
    if (title != null) {
      title.setTextColor(textColor);
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, PageModeViews.scaleFont(a, 32));
    }
    sloganView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PageModeViews.scaleFont(a, 18));
    statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PageModeViews.scaleFont(a, 14));
    if (divider != null) {
      divider.setBackgroundColor(night ? 0x66ffffff : 0x668b919a);
    }
    boolean hasDevice = a.hasDevice();
    // In day mode with no device the connection text gets its own pill under the slogan; in every
    // other case it is appended to the slogan and the pill is hidden.
    if (!night && !hasDevice) {
      sloganView.setText("设备在手，一屏到达");
      sloganView.setTextColor(secondaryTextColor());
      statusView.setText(connectionText);
      statusView.setVisibility(View.VISIBLE);
    } else {
      sloganView.setText("设备在手，一屏到达  ·  " + connectionText);
      sloganView.setTextColor(night ? 0xffe7edf5 : secondaryTextColor());
      statusView.setVisibility(View.GONE);
    }

    int[] actionIds = {
        R.id.stage_action_functions,
        R.id.stage_action_devices,
        R.id.stage_action_settings
    };
    // Header actions are sized in scaled units; the card drawable uses half the size as radius, so
    // each button is a circle.
    int buttonSize = PageModeViews.scaleSize(a, 96);
    int buttonGap = PageModeViews.scaleGap(a, 16);
    for (int i = 0; i < actionIds.length; i++) {
      ImageView action = root.findViewById(actionIds[i]);
      ViewGroup.LayoutParams params = action.getLayoutParams();
      params.width = buttonSize;
      params.height = buttonSize;
      if (params instanceof LinearLayout.LayoutParams) {
        ((LinearLayout.LayoutParams) params).setMarginStart(buttonGap);
      }
      action.setLayoutParams(params);
      action.setBackground(DrawableFactory.createCardDrawable(a, buttonSize / 2f, night));
      action.setColorFilter(primaryTextColor(), PorterDuff.Mode.SRC_IN);
      // Inner padding is 30% of the button, e.g. a 96px button gets Math.round(28.8) = 29px on
      // each side, leaving a 38px icon area.
      int padding = Math.round(buttonSize * 0.30f);
      action.setPadding(padding, padding, padding, padding);
      action.setElevation(0f);
    }
    statusView.setBackground(DrawableFactory.createFlatRoundDrawable(dp(16), night));
  }

  /**
   * Four equal-weight tiles 136 scaled units tall, separated by scaled 16-unit gaps; only the
   * first is highlighted, and each runs its action on click.
   */
  private void buildModuleRow() {
    ModuleSpec[] specs = {
        new ModuleSpec("功能中心", "车控与常用功能", R.drawable.ic_layers, true,
            () -> openFunctionCenter()),
        new ModuleSpec("自动执行", "到点或到状态就做", R.drawable.ic_auto, false,
            () -> a.showPage("automation")),
        new ModuleSpec("广场", "推荐与玩法", R.drawable.ic_home, false, () -> a.showPage("plaza")),
        new ModuleSpec("主题", "调节条与车模", R.drawable.ic_favorite, false,
            () -> a.showPage("theme"))
    };
    for (int i = 0; i < specs.length; i++) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
          PageModeViews.scaleSize(a, 136), 1f);
      if (i > 0) {
        params.setMarginStart(PageModeViews.scaleGap(a, 16));
      }
      moduleRow.addView(buildModuleButton(specs[i]), params);
    }
  }

  /**
   * Background fallback: a themed layered card (key 5 for highlighted, 1 otherwise), then for a
   * highlighted tile a plain accent rounded drawable, then a day or night resource. Highlighted
   * tiles also switch icon, title, subtitle and chevron to the on-accent colour.
   */
  private View buildModuleButton(ModuleSpec spec) {
    LinearLayout button = new LinearLayout(a);
    button.setOrientation(LinearLayout.HORIZONTAL);
    button.setGravity(Gravity.CENTER_VERTICAL);
    int titleColor = spec.highlighted
        ? ThemeColors.getOnAccentColor(a)
        : primaryTextColor();
    int subtitleColor = spec.highlighted
        ? ThemeColors.getOnAccentColor(a)
        : secondaryTextColor();
    Drawable skin = themeDrawable(spec.highlighted ? 5 : 1, dp(22));
    if (skin != null) {
      button.setBackground(skin);
    } else if (spec.highlighted) {
      button.setBackground(roundedCardDrawable(22));
    } else {
      button.setBackgroundResource(isNightMode()
          ? R.drawable.bg_stage_night_card : R.drawable.bg_stage_module);
    }
    button.setPadding(dp(18), dp(12), dp(16), dp(12));

    ImageView icon = buildIconView(spec.iconRes, dp(28));
    if (spec.highlighted) {
      icon.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
    }
    button.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(14), 0, dp(8), 0);
    TextView title = buildText(spec.title, 22, titleColor, true);
    text.addView(title);
    TextView subtitle = buildText(spec.subtitle, 15, subtitleColor, false);
    text.addView(subtitle);
    button.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

    TextView chevron = buildChevron(20);
    if (spec.highlighted) {
      chevron.setTextColor(titleColor);
    }
    button.addView(chevron);
    button.setOnClickListener(v -> spec.action.run());
    button.setClickable(true);
    button.setFocusable(true);
    // Title and subtitle are joined so a screen reader reads the whole tile as one item.
    button.setContentDescription(spec.title + "，" + spec.subtitle);
    return button;
  }

  /**
   * Frame with an oval halo centred behind two rounded device images, one anchored at the start
   * and one at the end; children added later draw on top, so the images overlap the halo.
   */
  private View buildDeviceShowcase() {
    FrameLayout showcase = new FrameLayout(a);
    View halo = new View(a);
    GradientDrawable haloBg = new GradientDrawable();
    haloBg.setShape(GradientDrawable.OVAL);
    haloBg.setColor(isNightMode() ? 0xff1c2029 : 0xffe6eaf0);
    halo.setBackground(haloBg);
    showcase.addView(halo, new FrameLayout.LayoutParams(dp(460), dp(300), Gravity.CENTER));

    FrameLayout jiplus = buildRoundedImage(R.drawable.img_dev_jiplus, 160);
    FrameLayout.LayoutParams jiplusParams = new FrameLayout.LayoutParams(
        dp(320), dp(320), Gravity.START | Gravity.CENTER_VERTICAL);
    showcase.addView(jiplus, jiplusParams);

    FrameLayout mi = buildRoundedImage(R.drawable.img_dev_mi_eight, 32);
    FrameLayout.LayoutParams miParams = new FrameLayout.LayoutParams(
        dp(330), dp(240), Gravity.END | Gravity.CENTER_VERTICAL);
    miParams.setMarginEnd(dp(8));
    miParams.topMargin = dp(28);
    showcase.addView(mi, miParams);
    return showcase;
  }

  /**
   * Clips its content to a rounded rectangle. The outline provider reads the view's size when the
   * outline is built, so the corners follow the final layout size; clipToOutline is what trims the
   * CENTER_CROP image at the corners.
   */
  private FrameLayout buildRoundedImage(int imageRes, int radiusDp) {
    FrameLayout frame = new FrameLayout(a);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0x00000000);
    background.setCornerRadius(dp(radiusDp));
    frame.setBackground(background);
    final float radius = dp(radiusDp);
    frame.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
      }
    });
    frame.setClipToOutline(true);

    ImageView image = new ImageView(a);
    image.setImageResource(imageRes);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The image is decorative here; the enclosing card carries the description.
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return frame;
  }

  private void openFunctionCenter() {
    a.showPage("functions");
  }

  /**
   * Device panel with three states: no session shows a login card with the session's error text or
   * a default hint; a session with an empty list starts one async load and shows a loading card;
   * otherwise one row per device with 12dp gaps.
   */
  private View buildDevicePanel() {
    DeviceSession session = DeviceSession.getInstance(a);
    boolean connected = session.hasSession();
    LinearLayout panel = buildPanelLayout();
    panel.addView(buildDeviceEntry(R.drawable.ic_device, "米家互联",
        connected ? "家里的设备，点开后选择操作" : "扫码连接米家，设备会出现在这里",
        "查看全部", () -> openMijiaDevices()));

    ScrollView deviceScroll = createScrollView();
    // Kept in a field so saveScrollPositions can read this panel's offset before the next rebuild.
    this.deviceScroll = deviceScroll;
    deviceScroll.setVerticalScrollBarEnabled(true);
    LinearLayout deviceList = new LinearLayout(a);
    deviceList.setOrientation(LinearLayout.VERTICAL);
    if (!connected) {
      String error = session.getErrorText();
      deviceList.addView(buildActionCard("扫码登录米家",
          error == null || error.length() == 0 ? "用手机米家扫码登录" : error,
          R.drawable.ic_device, false, () -> openDeviceSelector()),
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      List<MeshDeviceModel.DeviceInfo> devices = listDevices(session);
      if (devices.isEmpty()) {
        loadDevicesIfNeeded(session);
        deviceList.addView(buildActionCard("正在读取家庭设备",
            "打开米家互联可刷新列表", R.drawable.ic_device, false,
            () -> openDeviceMenu()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      } else {
        for (int i = 0; i < devices.size(); i++) {
          View row = buildDeviceItem(devices.get(i));
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          if (i > 0) {
            params.topMargin = dp(12);
          }
          deviceList.addView(row, params);
        }
      }
    }
    deviceScroll.addView(deviceList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(deviceScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    // Restores the offset recorded before the last rebuild once the list is laid out.
    restoreScrollOnDraw(deviceScroll, 0, devicePanelScrollY);
    return panel;
  }

  /**
   * Automation panel: a header row, then either an empty-state card or one row per stored rule
   * with 12dp gaps, inside a scroll view whose offset is kept in automationScrollY.
   */
  private View buildAutomationPanel() {
    LinearLayout panel = buildPanelLayout();
    panel.addView(buildDeviceEntry(R.drawable.ic_energy, "自动执行",
        "按时间或设备状态自动执行", "查看全部", () -> openAutomationList()));
    ScrollView list = createScrollView();
    automationScroll = list;
    list.setVerticalScrollBarEnabled(true);
    LinearLayout rows = new LinearLayout(a);
    rows.setOrientation(LinearLayout.VERTICAL);
    List<AutomationStore.Rule> rules = loadAutomations();
    if (rules.isEmpty()) {
      rows.addView(buildActionCard("还没有自动执行", "去添加一条，到点或到状态就做",
          R.drawable.ic_auto, false, () -> openAutomationFromEmptyList()),
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      for (int i = 0; i < rules.size(); i++) {
        View item = buildAutomationRow(rules.get(i));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (i > 0) {
          params.topMargin = dp(12);
        }
        rows.addView(item, params);
      }
    }
    list.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
    restoreScrollOnDraw(list, 0, automationScrollY);
    return panel;
  }

  private void openMijiaDevices() {
    a.showPicker(binding -> {
    });
  }

  private void openDeviceSelector() {
    a.showPicker(binding -> {
    });
  }

  private void openFunctionSelector() {
    a.addFunction();
  }

  private void openAutomationList() {
    a.showPage("automation");
  }

  /**
   * Any exception or null result becomes an empty list, which buildAutomationPanel renders as the
   * empty-state card instead of failing the rebuild.
   */
  private List<AutomationStore.Rule> loadAutomations() {
    try {
      String vehicleId = a.getDeviceKey();
      List<AutomationStore.Rule> rules = new AutomationStore(a).loadOrderedRules(vehicleId);
      return rules == null ? new ArrayList<>() : rules;
    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  private List<MeshDeviceModel.DeviceInfo> listDevices(DeviceSession session) {
    return session.getDevices();
  }

  /**
   * The rebuild reads the list from the session again, so this callback's list and error are not
   * used here. It does nothing if the activity is finishing or the stage root is not VISIBLE.
   */
  private void onDevicesLoaded(List devices, String error) {
    if (a.isFinishing() || root.getVisibility() != View.VISIBLE) {
      return;
    }
    refresh();
  }

  /**
   * Starts a load only when none has been started, a session exists and its list is still empty;
   * the completion rebuilds the stage through onDevicesLoaded.
   */
  private void loadDevicesIfNeeded(DeviceSession session) {
    if (devicesLoaded || !session.hasSession() || !session.getDevices().isEmpty()) {
      return;
    }
    devicesLoaded = true;
    session.loadDevicesAsync((devices, error) -> onDevicesLoaded(devices, error));
  }

  /**
   * Vertical panel with the shared themed or card background and fixed padding; callers add a
   * header first and a weighted scroll view after it.
   */
  private LinearLayout buildPanelLayout() {
    LinearLayout panel = new LinearLayout(a);
    panel.setOrientation(LinearLayout.VERTICAL);
    applyPanelBackground(panel);
    panel.setPadding(dp(16), dp(14), dp(16), dp(16));
    return panel;
  }

  /**
   * A themed layered card (key 0) takes priority; the plain card drawable with a 32dp radius is
   * the fallback.
   */
  private void applyPanelBackground(View view) {
    Drawable skinned = themeDrawable(0, dp(32));
    if (skinned != null) {
      view.setBackground(skinned);
      return;
    }
    view.setBackground(DrawableFactory.createCardDrawable(a, dp(32), isNightMode()));
  }

  /**
   * The selected segment is bold, uses the primary colour and gets a solid rounded background; the
   * unselected one uses the secondary colour and no background. Both have a scaled minimum of 140
   * by 52.
   */
  private TextView buildSegmentButton(String label, boolean selected, Runnable action) {
    TextView item = buildText(label, 19,
        selected ? primaryTextColor() : secondaryTextColor(), selected);
    item.setGravity(Gravity.CENTER);
    int horizontal = PageModeViews.scaleSize(a, 24);
    item.setMinWidth(PageModeViews.scaleSize(a, 140));
    item.setMinHeight(PageModeViews.scaleSize(a, 52));
    item.setPadding(horizontal, 0, horizontal, 0);
    Drawable background = selected ? DrawableFactory.createSolidRoundDrawable(a,
        PageModeViews.scaleSize(a, 21), isNightMode()) : null;
    item.setBackground(background);
    item.setSelected(selected);
    item.setOnClickListener(v -> action.run());
    item.setContentDescription(label);
    return item;
  }

  /**
   * Two-segment control in which exactly one side is selected: the right side is selected whenever
   * the left is not.
   */
  private LinearLayout buildSegmentedControl(String leftLabel, boolean leftSelected,
      Runnable leftAction, String rightLabel, Runnable rightAction) {
    LinearLayout control = new LinearLayout(a);
    control.setOrientation(LinearLayout.HORIZONTAL);
    control.setGravity(Gravity.CENTER_VERTICAL);
    int padding = PageModeViews.scaleSize(a, 5);
    control.setPadding(padding, padding, padding, padding);
    control.setBackground(DrawableFactory.createFlatRoundDrawable(
        PageModeViews.scaleSize(a, 26), isNightMode()));
    control.addView(buildSegmentButton(leftLabel, leftSelected, leftAction));
    LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rightParams.setMarginStart(PageModeViews.scaleGap(a, 4));
    control.addView(buildSegmentButton(rightLabel, !leftSelected, rightAction), rightParams);
    return control;
  }

  /**
   * Devices and functions toggle used by the dock and the library top bar; each side rebuilds
   * through showDevices or showFunctions.
   */
  private LinearLayout buildDeviceSwitch() {
    return buildSegmentedControl("我的设备", devicesMode, this::showDevices,
        "功能", this::showFunctions);
  }

  /**
   * Panel header row: icon, title over subtitle, and a trailing link. Only the link is clickable,
   * and its description joins the action text with the title.
   */
  private View buildDeviceEntry(int iconRes, String title, String subtitle, String action,
      Runnable onClick) {
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, 0, 0, dp(12));

    ImageView icon = buildIconView(iconRes, dp(22));
    row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(8), 0, dp(8), 0);
    text.addView(buildText(title, 20, primaryTextColor(), true));
    text.addView(buildText(subtitle, 13, secondaryTextColor(), false));
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

    TextView link = buildText(action + "  ›", 14, secondaryTextColor(), false);
    link.setOnClickListener(v -> onClick.run());
    link.setContentDescription(action + title);
    row.addView(link);
    return row;
  }

  /**
   * Card with an icon well and title over subtitle, clickable as a whole. A highlighted card uses
   * a themed skin (key 6) or a translucent accent fill; others use the shared card background.
   */
  private View buildActionCard(String title, String subtitle, int iconRes, boolean highlighted,
      Runnable action) {
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setMinimumHeight(dp(108));
    Drawable skin = highlighted ? themeDrawable(6, dp(18)) : null;
    if (skin != null) {
      card.setBackground(skin);
    } else if (highlighted) {
      GradientDrawable accent = roundedCardDrawable(18);
      // Accent color at 20% alpha
      accent.setColor(ThemeColors.getAccentColor(a) & 0xffffff | 0x33000000);
      card.setBackground(accent);
    } else {
      applyCardBackground(card);
    }
    card.setPadding(dp(16), dp(12), dp(16), dp(12));

    FrameLayout imageBox = buildIconFrame(iconRes, dp(56), dp(28));
    card.addView(imageBox, new LinearLayout.LayoutParams(dp(56), dp(56)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(14), 0, 0, 0);
    text.addView(buildText(title, 18, primaryTextColor(), true));
    TextView subtitleView = buildText(subtitle, 14, secondaryTextColor(), false);
    subtitleView.setPadding(0, dp(2), 0, 0);
    text.addView(subtitleView);
    card.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
    card.setOnClickListener(v -> action.run());
    card.setClickable(true);
    card.setFocusable(true);
    card.setContentDescription(title + "，" + subtitle);
    return card;
  }

  /**
   * Automation row: trigger avatar, name, an icon chain of trigger then actions, and a switch.
   * Manual rules count as active when not paused; every other type uses its enabled flag.
   */
  private View buildAutomationRow(AutomationStore.Rule rule) {
    boolean active = "manual".equals(rule.type) ? !rule.devicePaused : rule.enabled;
    String name = rule.name == null || rule.name.length() == 0 ? "未命名" : rule.name;
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(78));
    applyCardBackground(row);
    row.setPadding(dp(12), dp(10), dp(12), dp(10));

    FrameLayout avatar = buildDeviceAvatar(triggerIcon(rule));
    row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(12), 0, dp(8), 0);
    text.addView(buildText(name, 16, primaryTextColor(), true));
    LinearLayout icons = new LinearLayout(a);
    icons.setOrientation(LinearLayout.HORIZONTAL);
    icons.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    iconParams.topMargin = dp(4);
    List<Integer> iconIds = collectTriggerIcons(rule);
    // More than four actions, or any branches, adds a trailing chevron and ellipsis, e.g. five
    // actions show the trigger, three action icons and then the ellipsis.
    boolean more = (rule.actions != null && rule.actions.size() > 4)
        || (rule.branches != null && !rule.branches.isEmpty());
    for (int i = 0; i < iconIds.size(); i++) {
      if (i > 0) {
        icons.addView(buildChevron(14));
      }
      icons.addView(buildIcon(iconIds.get(i)));
    }
    if (more) {
      icons.addView(buildChevron(14));
      icons.addView(buildText("…", 14, secondaryTextColor(), false));
    }
    text.addView(icons, iconParams);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

    Switch statusSwitch = new Switch(a);
    // The checked state is set before the listener is attached, so building the row does not call
    // runRule.
    statusSwitch.setChecked(active);
    int checkedTrack = ThemeColors.getAccentColor(a);
    // Checked track uses the accent colour; the unchecked track is a fixed grey at night and the
    // stage_sub colour by day.
    int uncheckedTrack = isNightMode() ? 0xff5c6778 : a.getResources().getColor(R.color.stage_sub);
    statusSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
    statusSwitch.setTrackTintList(new ColorStateList(new int[][] {
        new int[] {android.R.attr.state_checked},
        new int[] {}
    }, new int[] {checkedTrack, uncheckedTrack}));
    statusSwitch.setContentDescription(active ? "关闭" + name : "开启" + name);
    String ruleId = rule.ruleId;
    // The rule id is captured when the row is built; toggling passes the new state to runRule and
    // does not rebuild the row here.
    statusSwitch.setOnCheckedChangeListener((button, checked) ->
        a.runRule(ruleId, checked));
    row.addView(statusSwitch);
    // Tapping anywhere on the row outside the switch opens the automation page rather than a
    // single rule.
    row.setOnClickListener(v -> a.showPage("automation"));
    row.setContentDescription(name + "，" + (active ? "已开启" : "已暂停"));
    return row;
  }

  private FrameLayout buildDeviceAvatar(int iconRes) {
    return buildIconFrame(iconRes, dp(44), dp(22));
  }

  /**
   * Square icon well with a minimum size of frameSize and the icon centred at iconSize. A themed
   * skin (key 2) is preferred; otherwise a day or night resource is used.
   */
  private FrameLayout buildIconFrame(int iconRes, int frameSize, int iconSize) {
    FrameLayout frame = new FrameLayout(a);
    Drawable skinned = themeDrawable(2, dp(12));
    if (skinned != null) {
      frame.setBackground(skinned);
    } else {
      frame.setBackgroundResource(isNightMode()
          ? R.drawable.bg_stage_well_night : R.drawable.bg_stage_mini);
    }
    frame.setMinimumWidth(frameSize);
    frame.setMinimumHeight(frameSize);
    ImageView icon = buildIconView(iconRes, iconSize);
    frame.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
    return frame;
  }

  /**
   * Small inline icon for the automation chain; 16dp is requested but the attached LayoutParams
   * fix it at 18 by 18dp, and it is hidden from accessibility.
   */
  private ImageView buildIcon(int iconRes) {
    ImageView icon = buildIconView(iconRes, dp(16));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    icon.setLayoutParams(new LinearLayout.LayoutParams(dp(18), dp(18)));
    return icon;
  }

  /**
   * Trigger icon first, then icons for up to three actions. A rule with no actions gets a play
   * icon, so the chain always has at least two icons: zero actions gives [trigger, play] and five
   * give [trigger, a0, a1, a2].
   */
  private List<Integer> collectTriggerIcons(AutomationStore.Rule rule) {
    List<Integer> icons = new ArrayList<>();
    icons.add(triggerIcon(rule));
    List<String> actions = rule.actions == null ? new ArrayList<>() : rule.actions;
    int limit = Math.min(actions.size(), 3);
    for (int i = 0; i < limit; i++) {
      icons.add(iconForAction(actions.get(i)));
    }
    if (icons.size() == 1) {
      icons.add(R.drawable.ic_play);
    }
    return icons;
  }

  /**
   * The rule's type string is tested first; only when it matches none of these does the target's
   * source pick the icon, with the car icon as the final default, including for a null target.
   */
  private int triggerIcon(AutomationStore.Rule rule) {
    if ("ble".equals(rule.type)) return R.drawable.ic_trigger_button;
    if ("daily".equals(rule.type)) return R.drawable.ic_trigger_clock;
    if ("interval".equals(rule.type)) return R.drawable.ic_trigger_interval;
    if ("boot".equals(rule.type)) return R.drawable.ic_power;
    if ("manual".equals(rule.type)) return R.drawable.ic_click;
    if ("sequence-v1".equals(rule.type)) return R.drawable.ic_trigger_sequence;
    AutomationStore.PropertyRef target = rule.target;
    if (target != null && "MIJIA".equals(target.source)) return R.drawable.ic_home;
    if (target != null && "GEO".equals(target.source)) return R.drawable.ic_map;
    return R.drawable.ic_car;
  }

  /**
   * Tests run in order and the first match wins, so an action that passes several checks takes the
   * earliest icon; a null or unmatched action gets the play icon.
   */
  private int iconForAction(String action) {
    if (action == null) {
      return R.drawable.ic_play;
    }
    if (action.startsWith("say") || action.contains("speak")
        || action.startsWith("automation-notice:")) {
      return R.drawable.ic_volume;
    }
    if (ActionDispatcher.isKnownAction(action)) {
      return R.drawable.ic_app;
    }
    if (action.startsWith("automation-wait:")) {
      return R.drawable.ic_trigger_clock;
    }
    if (AutomationAction.hasAutomationPrefix(action)) {
      return R.drawable.ic_music;
    }
    if (AutomationPropertyAction.isPropertyAction(action)) {
      return R.drawable.ic_car;
    }
    return R.drawable.ic_play;
  }

  private TextView buildChevron(int textSize) {
    TextView chevron = buildText("›", textSize, secondaryTextColor(), false);
    chevron.setPadding(dp(4), 0, dp(4), 0);
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return chevron;
  }

  /**
   * fillViewport lets short content stretch to the viewport, which the equal-height scheme rows
   * rely on. The scrollbar starts off and callers turn it on where wanted.
   */
  private ScrollView createScrollView() {
    ScrollView scrollView = new ScrollView(a);
    scrollView.setFillViewport(true);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    return scrollView;
  }

  private void openDeviceMenu() {
    a.showPicker(binding -> {
    });
  }

  /**
   * A device row opens its properties, read and written; an action it saves goes to the function
   * centre, and its diagnosis shows the device's capability report.
   */
  private void openMijiaDevice(MeshDeviceModel.DeviceInfo device) {
    DeviceSession session = DeviceSession.getInstance(a);
    new DevicePropertyDialog(a, session, device, CarModels.getCurrent().id, a::isAlive, item -> {
      // The user id is read when the action is saved; if that throws, the action is saved with an
      // empty owner instead of being dropped.
      String owner;
      try {
        owner = session.getUserId();
      } catch (Exception e) {
        owner = "";
      }
      a.addMijiaAction(DeviceSession.buildActionEntry(a.functionStore, device, item, owner, "mijia"));
    }, () -> session.diagnoseAsync(device, (report, error) -> {
      // The diagnosis result may arrive after the activity is gone, hence the isAlive check; the
      // error text is shown when there is no report.
      if (a.isAlive()) a.showInfo("设备能力诊断", report == null ? error : report);
    })).show();
  }

  /**
   * Device row whose detail line reads room, category and online state joined by middle dots; a
   * missing room or name gets a fixed placeholder, and a tap opens the property dialog.
   */
  private View buildDeviceItem(MeshDeviceModel.DeviceInfo device) {
    String subtitle = device.roomName == null || device.roomName.length() == 0
        ? "未分房间" : device.roomName;
    String detail = subtitle + " · " + device.getCategoryLabel() + " · "
        + (device.online ? "在线" : "离线");
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(78));
    applyCardBackground(row);
    row.setPadding(dp(12), dp(10), dp(12), dp(10));

    FrameLayout avatar = buildIconFrame(MijiaDevicePicker.iconForType(device.getCategory()),
        dp(52), dp(28));
    // getChildAt(0) is the icon buildIconFrame added, since the frame holds a single child;
    // IconBinder then binds this device onto that icon view.
    ImageView deviceIcon = (ImageView) avatar.getChildAt(0);
    if (deviceIcon != null) {
      IconBinder.bind(deviceIcon, device);
    }
    row.addView(avatar, new LinearLayout.LayoutParams(dp(52), dp(52)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(12), 0, dp(8), 0);
    String title = device.name == null || device.name.length() == 0
        ? "未命名设备" : device.name;
    text.addView(buildText(title, 16, primaryTextColor(), true));
    TextView detailView = buildText(detail, 13, secondaryTextColor(), false);
    detailView.setPadding(0, dp(2), 0, 0);
    text.addView(detailView);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
    row.addView(buildChevron(16));
    row.setOnClickListener(v -> openMijiaDevice(device));
    row.setClickable(true);
    row.setFocusable(true);
    row.setContentDescription(title + "，" + detail);
    return row;
  }

  /**
   * Right-hand panel listing paired devices. In day mode without a styled card the panel
   * background is replaced by a light fill at about 95% alpha (0xf2) with a 26dp radius.
   */
  private View buildDevicesPanel() {
    LinearLayout panel = buildPanelLayout();
    if (!isNightMode() && !DrawableFactory.usesStyledCard(a)) {
      GradientDrawable background = new GradientDrawable();
      background.setColor(0xf2f3f6fb);
      background.setCornerRadius(dp(26));
      panel.setBackground(background);
    }
    List<DeviceRepository.DeviceInfo> devices = a.getDeviceEntries();
    panel.addView(buildDeviceHeader(devices.size()));
    ScrollView deviceList = createScrollView();
    LinearLayout rows = new LinearLayout(a);
    rows.setOrientation(LinearLayout.VERTICAL);
    if (devices.isEmpty()) {
      rows.addView(buildActionCard("添加设备", "去绑定旋钮或按键", R.drawable.ic_plus, false,
          this::openDevicesFromEmpty));
    } else {
      List<View> deviceItems = new ArrayList<>();
      for (DeviceRepository.DeviceInfo device : devices) {
        deviceItems.add(buildDeviceRow(device));
      }
      // Two columns, 14dp gap, rows sized to content and tagged "device-row"; an odd count leaves
      // a spacer beside the last card so it keeps half width.
      fillRows(rows, deviceItems, 2, dp(14), false, "device-row");
    }
    deviceList.addView(rows);
    panel.addView(deviceList, new LinearLayout.LayoutParams(-1, 0, 1f));
    return panel;
  }

  private void openDevicesFromEmpty() {
    a.showPage("devices");
  }

  /**
   * Title, device count and a trailing link to the devices page; the count text takes the weight
   * so the link stays at the end.
   */
  private View buildDeviceHeader(int count) {
    LinearLayout header = new LinearLayout(a);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(0, 0, 0, dp(12));
    ImageView icon = buildIconView(R.drawable.ic_device, dp(26));
    header.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
    TextView title = buildText("我的设备", 22, primaryTextColor(), true);
    title.setPadding(dp(10), 0, 0, 0);
    header.addView(title);
    TextView subtitle = buildText(count + " 个设备", 16, secondaryTextColor(), false);
    subtitle.setPadding(dp(10), 0, 0, 0);
    header.addView(subtitle, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView manage = buildText("管理设备  ›", 16, secondaryTextColor(), false);
    manage.setOnClickListener(v -> openDevicesFromSearch(v));
    manage.setContentDescription("管理设备");
    header.addView(manage);
    return header;
  }

  /**
   * Wide device row with a 96dp rounded image and a title of up to two lines; tapping opens that
   * device through the activity by its mac.
   */
  private View buildDeviceRow(DeviceRepository.DeviceInfo device) {
    String title = a.getDeviceLabel(device.mac);
    String subtitle = a.deviceTypeLabel(device.mac, device);
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(132));
    row.setBackground(cardBackground());
    row.setPadding(dp(16), dp(14), dp(18), dp(14));
    FrameLayout image = buildRoundedImage(DeviceRepository.resolveDeviceIcon(
        device.kind, device.brand, "", device.name), 22);
    row.addView(image, new LinearLayout.LayoutParams(dp(96), dp(96)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(16), 0, 0, 0);
    TextView titleView = buildText(title, 18, primaryTextColor(), true);
    titleView.setMaxLines(2);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(titleView);
    TextView subtitleView = buildText(subtitle, 15, secondaryTextColor(), false);
    subtitleView.setPadding(0, dp(3), 0, 0);
    text.addView(subtitleView);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
    row.setOnClickListener(v -> openDeviceFromCard(device, v));
    row.setClickable(true);
    row.setFocusable(true);
    row.setContentDescription(title + "，" + subtitle);
    return row;
  }

  /**
   * Function card: a centred icon well with a top-end menu button, a title of up to two lines, and
   * a subtitle that falls back from the item's title to its capability description to a fixed
   * label. A null item also lands on the fixed label.
   */
  private View buildFunctionCard(FunctionCatalog.Binding item) {
    String name = a.getItemName(item);
    String subtitle = item != null && item.title != null && item.title.length() > 0
        ? item.title : item != null && item.capabilityDescription != null && item.capabilityDescription.length() > 0
        ? item.capabilityDescription : "功能";
    LinearLayout card = buildClickableCard(() -> openFunctionDetail(item), name);
    // The activity attaches the long-press behaviour, which the library hint describes as
    // reordering; the card's own click opens the function.
    a.bindItemLongPress(card, item);
    card.setBackground(cardBackground());
    int iconSize = PageModeViews.scaleSize(a, 56);
    FrameLayout iconBg = new FrameLayout(a);
    iconBg.setBackgroundResource(IconResolver.getBgResForItem(item));
    ImageView icon = new ImageView(a);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    IconResolver.bindItemIcon(icon, item);
    int innerIconSize = PageModeViews.scaleSize(a, 32);
    iconBg.addView(icon, new FrameLayout.LayoutParams(innerIconSize, innerIconSize, Gravity.CENTER));
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconSize, iconSize);
    imageParams.gravity = Gravity.CENTER_HORIZONTAL;

    // Wrap icon bg in a frame so the "⋮" button can overlay top-right
    FrameLayout iconFrame = new FrameLayout(a);
    iconFrame.addView(iconBg, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));

    TextView moreBtn = buildText("⋮", 26, primaryTextColor(), true);
    moreBtn.setGravity(Gravity.CENTER);
    moreBtn.setMinWidth(PageModeViews.scaleSize(a, 48));
    Drawable moreBg = themeDrawable(2, dp(12));
    if (moreBg != null) moreBtn.setBackground(moreBg);
    else moreBtn.setBackgroundResource(R.drawable.bg_card_inner);
    moreBtn.setContentDescription("管理 " + name);
    moreBtn.setOnClickListener(v -> openFunctionMenu(item, v));
    FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(
        PageModeViews.scaleSize(a, 48), PageModeViews.scaleSize(a, 48), Gravity.TOP | Gravity.END);
    iconFrame.addView(moreBtn, moreParams);

    card.addView(iconFrame, new LinearLayout.LayoutParams(-1, iconSize));
    TextView title = buildText(name, 15, primaryTextColor(), true);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setGravity(Gravity.CENTER);
    // A minimum height of two lines of scaled text keeps one-line and two-line titles aligned
    // across a grid row.
    title.setMinHeight(PageModeViews.scaleFontPx(a, 44));
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = PageModeViews.scaleGap(a, 8);
    card.addView(title, titleParams);
    TextView subTitle = buildText(subtitle, 13, secondaryTextColor(), false);
    subTitle.setPadding(0, PageModeViews.scaleGap(a, 4), 0, 0);
    subTitle.setGravity(Gravity.CENTER);
    card.addView(subTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return card;
  }

  private void openFunctionDetail(FunctionCatalog.Binding item) {
    a.openFunction(item);
  }

  private void openFunctionMenu(FunctionCatalog.Binding item, View view) {
    a.showFunctionMenu(item);
  }

  /**
   * Scheme page for the feature style: a large title and a segmented control choosing between two
   * catalogues, then a scrolling grid of preset cards whose column count comes from fitColumns.
   */
  private void buildSchemeLayout() {
    LinearLayout header = new LinearLayout(a);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout copy = new LinearLayout(a);
    copy.setOrientation(LinearLayout.VERTICAL);
    TextView title = buildText(keySchemeSelected ? "按键推荐方案" : "旋钮推荐方案", 44, primaryTextColor(), true);
    title.setLetterSpacing(0.06f);
    title.setIncludeFontPadding(false);
    copy.addView(title);
    TextView subtitle = buildText(keySchemeSelected
        ? "精选八套按键方案 · 单键、灵动贴与八键一键匹配"
        : "精选十一套方案 · 一键匹配本车，先预览再应用", 20, secondaryTextColor(), false);
    subtitle.setLetterSpacing(0.03f);
    LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    subParams.topMargin = PageModeViews.scaleSize(a, 10);
    copy.addView(subtitle, subParams);
    header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
    LinearLayout control = buildSegmentedControl("旋钮方案", !keySchemeSelected,
        this::selectButtonScheme, "按键方案", this::selectKeyScheme);
    header.addView(control);
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    headerParams.topMargin = PageModeViews.scaleSize(a, 18);
    showcase.addView(header, headerParams);

    // The selected tab picks getPresets, the default tab picks getDirectItems.
    List<CardFactory.ItemInfo> presets = keySchemeSelected
        ? CardFactory.getPresets() : CardFactory.getDirectItems();
    List<View> presetCards = new ArrayList<>();
    // Copied into a local so each card's lambda keeps the tab it was built under; it is true on
    // the default tab and is passed to showPresetPicker as the direct flag.
    boolean keyPreset = !keySchemeSelected;
    for (CardFactory.ItemInfo item : presets) {
      presetCards.add(CardFactory.createTitledCard(a, item, () -> onSchemeChosen(keyPreset, item)));
    }
    int presetGap = PageModeViews.scaleGap(a, 20);
    LinearLayout scheme = new LinearLayout(a);
    scheme.setOrientation(LinearLayout.VERTICAL);
    // Target of three or four columns, reduced by fitColumns to what the width holds; equalHeight
    // makes every row share the viewport height by weight.
    fillRows(scheme, presetCards, fitColumns(keySchemeSelected ? 3 : 4, presetGap), presetGap, true, null);
    ScrollView schemeScroll = createScrollView();
    schemeScroll.setClipToPadding(false);
    // The grid is added at full height inside a fillViewport scroll, so the weighted rows split
    // the visible height when they fit.
    schemeScroll.addView(scheme, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams schemeParams = new LinearLayout.LayoutParams(-1, 0, 1f);
    schemeParams.topMargin = PageModeViews.scaleSize(a, 28);
    schemeParams.bottomMargin = PageModeViews.scaleGap(a, 26);
    showcase.addView(schemeScroll, schemeParams);
  }

  private void selectButtonScheme() {
    keySchemeSelected = false;
    refresh();
  }

  private void selectKeyScheme() {
    keySchemeSelected = true;
    refresh();
  }

  private void onSchemeChosen(boolean direct, CardFactory.ItemInfo item) {
    a.showPresetPicker(direct, item.id);
  }

  /**
   * The dock LinearLayout is reused on every refresh, so its orientation, gravity, background,
   * padding and minimum height are reset before the new content is added.
   */
  private void buildDock() {
    dock.setOrientation(LinearLayout.VERTICAL);
    dock.setGravity(Gravity.NO_GRAVITY);
    dock.setBackground(null);
    dock.setPadding(0, 0, 0, 0);
    dock.setMinimumHeight(0);

    LinearLayout tabs = new LinearLayout(a);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    tabs.setGravity(Gravity.CENTER_VERTICAL);
    tabs.addView(buildDeviceSwitch());
    // Zero-width weighted spacer pushes the link to the end of the tab row.
    tabs.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
    TextView manage = buildText(devicesMode ? "全部设备  ›" : "全部功能  ›", 18,
        secondaryTextColor(), false);
    manage.setGravity(Gravity.CENTER);
    manage.setMinHeight(PageModeViews.scaleSize(a, 52));
    manage.setPadding(PageModeViews.scaleSize(a, 12), 0, 0, 0);
    // The link opens the devices or functions page depending on the mode at click time.
    manage.setOnClickListener(v -> openDevicesOrFunctions(v));
    tabs.addView(manage);
    dock.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    HorizontalScrollView stripScroll = new HorizontalScrollView(a);
    stripScroll.setFillViewport(true);
    stripScroll.setHorizontalScrollBarEnabled(false);
    stripScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    stripScroll.setClipToPadding(false);
    LinearLayout strip = new LinearLayout(a);
    strip.setOrientation(LinearLayout.HORIZONTAL);
    strip.setGravity(Gravity.CENTER_VERTICAL);
    if (devicesMode) {
      fillDeviceStrip(strip);
    } else {
      fillFunctionStrip(strip);
    }
    stripScroll.addView(strip, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The strip is 242 scaled units tall, and the cards take full height from cardLayoutParams, so
    // every card in the strip has the same height.
    LinearLayout.LayoutParams stripParams = new LinearLayout.LayoutParams(
        -1, PageModeViews.scaleSize(a, 242));
    stripParams.topMargin = PageModeViews.scaleGap(a, 16);
    dock.addView(stripScroll, stripParams);
  }

  private void openDevicesOrFunctions(View view) {
    a.showPage(devicesMode ? "devices" : "functions");
  }

  private void openAutomationFromShowcase() {
    a.showPage("automation");
  }

  private void openAutomationFromDock() {
    a.showPage("automation");
  }

  private void openPlazaFromDock() {
    a.showPage("plaza");
  }

  private void openThemesFromDock() {
    a.showPage("theme");
  }

  /**
   * Three navigation tiles come first at the wider primary width, then one function card per entry
   * of getRuleList at the narrower width, each with a 14-unit start gap.
   */
  private void fillFunctionStrip(LinearLayout strip) {
    ModuleSpec[] modules = {
        new ModuleSpec("自动执行", "到点或到状态就做", R.drawable.ic_auto, false,
            this::openAutomationFromDock),
        new ModuleSpec("广场", "推荐与玩法", R.drawable.ic_home, false,
            this::openPlazaFromDock),
        new ModuleSpec("主题", "调节条与车模", R.drawable.ic_favorite, false,
            this::openThemesFromDock)
    };
    for (int i = 0; i < modules.length; i++) {
      ModuleSpec module = modules[i];
      View tile = buildModuleTile(module.title, module.subtitle, module.iconRes, module.action);
      LinearLayout.LayoutParams params = cardLayoutParams(true);
      if (i > 0) {
        params.setMarginStart(PageModeViews.scaleGap(a, 14));
      }
      strip.addView(tile, params);
    }

    for (FunctionCatalog.Binding item : a.getRuleList()) {
      LinearLayout.LayoutParams params = cardLayoutParams(false);
      params.setMarginStart(PageModeViews.scaleGap(a, 14));
      strip.addView(buildFunctionCard(item), params);
    }
  }

  /**
   * Centred tile with icon, title and subtitle built on the shared clickable card; the description
   * joins title and subtitle.
   */
  private View buildModuleTile(String title, String subtitle, int iconRes, Runnable action) {
    LinearLayout tile = buildClickableCard(action, title + "，" + subtitle);
    tile.setGravity(Gravity.CENTER);
    tile.addView(buildIconView(iconRes, dp(36)), new LinearLayout.LayoutParams(dp(40), dp(40)));
    TextView titleView = buildText(title, 19, primaryTextColor(), true);
    titleView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dp(14);
    tile.addView(titleView, titleParams);
    TextView subtitleView = buildText(subtitle, 15, secondaryTextColor(), false);
    subtitleView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    subtitleParams.topMargin = dp(6);
    tile.addView(subtitleView, subtitleParams);
    return tile;
  }

  /**
   * The add card always comes first, so every device card gets a start gap; null entries are
   * skipped.
   */
  private void fillDeviceStrip(LinearLayout strip) {
    strip.addView(buildAddDeviceCard(), cardLayoutParams(false));
    List<DeviceRepository.DeviceInfo> devices = a.getDeviceEntries();
    for (int i = 0; i < devices.size(); i++) {
      DeviceRepository.DeviceInfo device = devices.get(i);
      if (device == null) {
        continue;
      }
      View card = buildDeviceTile(a.getDeviceLabel(device.mac), a.deviceTypeLabel(device.mac, device),
          DeviceRepository.resolveDeviceIcon(device.kind, device.brand, "", device.name),
          () -> openDeviceFromStrip(device));
      LinearLayout.LayoutParams params = cardLayoutParams(false);
      params.setMarginStart(PageModeViews.scaleGap(a, 14));
      strip.addView(card, params);
    }
  }

  private void openDeviceFromStrip(DeviceRepository.DeviceInfo device) {
    a.openDevice(device.mac);
  }

  /**
   * Primary cards are 252 scaled units wide, others 204; the height is MATCH_PARENT so cards fill
   * the strip.
   */
  private LinearLayout.LayoutParams cardLayoutParams(boolean primaryCard) {
    return new LinearLayout.LayoutParams(PageModeViews.scaleSize(a, primaryCard ? 252 : 204), -1);
  }

  /**
   * Showcase header: title, subtitle and a short accent bar on the left, with the device
   * illustration fixed at 680 by 320dp on the right.
   */
  private View buildShowcaseHeader() {
    LinearLayout header = new LinearLayout(a);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout copy = new LinearLayout(a);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.setPadding(dp(8), 0, dp(12), 0);
    TextView title = buildText("车载旋钮 · 按键生态", 44, primaryTextColor(), true);
    title.setMaxLines(1);
    copy.addView(title);
    TextView subtitle = buildText("更懂车机的智能外设平台", 18, secondaryTextColor(), false);
    subtitle.setPadding(0, dp(10), 0, 0);
    copy.addView(subtitle);
    View rule = new View(a);
    GradientDrawable ruleBackground = new GradientDrawable();
    ruleBackground.setCornerRadius(dp(3));
    ruleBackground.setColor(ThemeColors.getAccentColor(a));
    rule.setBackground(ruleBackground);
    LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(64), dp(5));
    ruleParams.topMargin = dp(18);
    copy.addView(rule, ruleParams);
    header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));

    header.addView(buildDeviceShowcase(), new LinearLayout.LayoutParams(dp(680), dp(320)));
    return header;
  }

  /**
   * Showcase layout for a paired device without the feature style: header, four navigation cards
   * in equal widths, then a device section inside one vertical scroll.
   */
  private void buildShowcaseLayout() {
    ScrollView showcaseScroll = new ScrollView(a);
    showcaseScroll.setFillViewport(true);
    LinearLayout content = new LinearLayout(a);
    content.setOrientation(LinearLayout.VERTICAL);
    showcaseScroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    showcase.addView(showcaseScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    content.addView(buildShowcaseHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout features = new LinearLayout(a);
    features.setOrientation(LinearLayout.HORIZONTAL);
    ShowcaseSpec[] specs = {
        new ShowcaseSpec("我的设备", "已配对与管理的设备", R.drawable.ic_layers,
            ThemeColors.getAccentColor(a), true, this::openDevicesFromShowcase),
        new ShowcaseSpec("功能中心", "按键功能与场景配置", R.drawable.ic_stage_grid, 0xff7c6cff,
            false, this::openFunctionsFromShowcase),
        new ShowcaseSpec("自动执行", "上车即用 · 省心智能", R.drawable.ic_energy, 0xffff9a32,
            false, this::openAutomationFromShowcase),
        new ShowcaseSpec("主题商店", "个性风格与视觉主题", R.drawable.ic_stage_brush, 0xffe85a9b,
            false, this::openThemesFromShowcase)
    };
    for (int i = 0; i < specs.length; i++) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(118), 1f);
      if (i > 0) {
        params.setMarginStart(dp(14));
      }
      features.addView(buildShowcaseCard(specs[i]), params);
    }
    LinearLayout.LayoutParams featureParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    featureParams.topMargin = dp(18);
    content.addView(features, featureParams);
    // Weighted empty view inside a fillViewport scroll pushes the device section to the bottom
    // when the content is shorter than the screen.
    content.addView(new View(a), new LinearLayout.LayoutParams(-1, 0, 1f));
    // The count includes every entry returned by getDeviceEntries.
    content.addView(buildDeviceSectionHeader(a.getDeviceEntries().size()));

    HorizontalScrollView deviceScroll = new HorizontalScrollView(a);
    deviceScroll.setHorizontalScrollBarEnabled(false);
    deviceScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    LinearLayout deviceRow = new LinearLayout(a);
    deviceRow.setOrientation(LinearLayout.HORIZONTAL);
    deviceRow.setPadding(0, dp(4), dp(8), dp(8));
    fillDeviceRow(deviceRow);
    deviceScroll.addView(deviceRow, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams devicesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    devicesParams.topMargin = dp(8);
    content.addView(deviceScroll, devicesParams);
  }

  private void openDevicesFromShowcase() {
    a.showPage("devices");
  }

  private void openFunctionsFromShowcase() {
    a.showPage("functions");
  }

  private void openThemesFromShowcase() {
    a.showPage("theme");
  }

  /**
   * Navigation card with a tinted badge. The highlighted card uses a stronger stroke in the accent
   * colour. A themed skin replaces the computed background whenever one exists.
   */
  private View buildShowcaseCard(ShowcaseSpec spec) {
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(22));
    if (spec.highlighted) {
      int accent = ThemeColors.getAccentColor(a);
      // At night the accent RGB is ORed with 0x111111 under 0x33 alpha, e.g. accent 0xff3a7bff
      // gives 0x333b7bff; by day a fixed pale fill is used.
      background.setColor(isNightMode() ? 0x33111111 | (accent & 0x00ffffff) : 0xfff3f8ff);
      background.setStroke(dp(2), accent);
    } else {
      background.setColor(isNightMode() ? 0xcc152033 : 0xf7ffffff);
      background.setStroke(dp(1), isNightMode() ? 0x22ffffff : 0x14000000);
    }
    Drawable skin = themeDrawable(spec.highlighted ? 6 : 1, dp(22));
    card.setBackground(skin != null ? skin : background);
    card.setPadding(dp(16), dp(14), dp(14), dp(14));

    FrameLayout badge = buildBadge(spec.iconRes, spec.tint);
    card.addView(badge, new LinearLayout.LayoutParams(dp(52), dp(52)));

    LinearLayout text = new LinearLayout(a);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(14), 0, dp(8), 0);
    text.addView(buildText(spec.title, 20, primaryTextColor(), true));
    TextView subtitle = buildText(spec.subtitle, 14, secondaryTextColor(), false);
    subtitle.setPadding(0, dp(3), 0, 0);
    text.addView(subtitle);
    card.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

    card.addView(buildChevron(22));
    card.setOnClickListener(v -> spec.action.run());
    card.setClickable(true);
    card.setFocusable(true);
    card.setContentDescription(spec.title + "，" + spec.subtitle);
    return card;
  }

  /**
   * Rounded badge filled with the spec's tint and a white icon centred at 26dp.
   */
  private FrameLayout buildBadge(int iconRes, int tint) {
    FrameLayout badge = new FrameLayout(a);
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(16));
    background.setColor(tint);
    badge.setBackground(background);
    ImageView icon = buildIconView(iconRes, dp(26));
    icon.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
    badge.addView(icon, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
    return badge;
  }

  /**
   * Section header with an accent marker bar, title, count and a trailing link to the devices
   * page.
   */
  private View buildDeviceSectionHeader(int count) {
    LinearLayout header = new LinearLayout(a);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(4), dp(16), dp(4), 0);
    View marker = new View(a);
    GradientDrawable markerBg = new GradientDrawable();
    markerBg.setCornerRadius(dp(2));
    markerBg.setColor(ThemeColors.getAccentColor(a));
    marker.setBackground(markerBg);
    header.addView(marker, new LinearLayout.LayoutParams(dp(4), dp(18)));
    TextView title = buildText("我的设备", 20, primaryTextColor(), true);
    title.setPadding(dp(10), 0, 0, 0);
    header.addView(title);
    TextView subtitle = buildText("共 " + count + " 个", 16, secondaryTextColor(), false);
    subtitle.setPadding(dp(12), 0, 0, 0);
    header.addView(subtitle, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView manage = buildText("管理设备  ›", 16, secondaryTextColor(), false);
    manage.setOnClickListener(v -> openDevicesFromSection(v));
    manage.setContentDescription("管理设备");
    header.addView(manage);
    return header;
  }

  private void openDevicesFromSection(View view) {
    a.showPage("devices");
  }

  /**
   * An empty list shows a single add card; otherwise each device gets a fixed 196-unit card whose
   * status comes from isSupported for its mac.
   */
  private void fillDeviceRow(LinearLayout row) {
    List<DeviceRepository.DeviceInfo> devices = a.getDeviceEntries();
    if (devices.isEmpty()) {
      row.addView(buildDeviceCard("添加设备", "去绑定旋钮或按键",
          R.drawable.ic_plus, false, this::openDevicesFromRow));
      return;
    }
    for (int i = 0; i < devices.size(); i++) {
      DeviceRepository.DeviceInfo device = devices.get(i);
      String name = a.getDeviceLabel(device.mac);
      String kind = a.deviceTypeLabel(device.mac, device);
      View card = buildDeviceCard(name, kind, a.getDeviceIcon(device.mac),
          a.isSupported(device.mac), () -> openDeviceFromLibrary(device));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PageModeViews.scaleSize(a, 196), -2);
      if (i > 0) {
        params.setMarginStart(PageModeViews.scaleGap(a, 16));
      }
      row.addView(card, params);
    }
  }

  /**
   * Vertical device card: rounded image, title of up to two lines, subtitle and a status dot.
   * Green marks connected, grey otherwise, and the status text uses the same colour as the dot.
   */
  private View buildDeviceCard(String title, String subtitle, int iconRes,
      boolean connected, Runnable openDevice) {
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(22));
    background.setColor(isNightMode() ? 0xcc141c2c : 0xf7ffffff);
    background.setStroke(dp(1), isNightMode() ? 0x18ffffff : 0x12000000);
    Drawable skin = themeDrawable(1, dp(22));
    card.setBackground(skin != null ? skin : background);
    card.setPadding(PageModeViews.scaleSize(a, 16), PageModeViews.scaleSize(a, 18),
        PageModeViews.scaleSize(a, 16), PageModeViews.scaleSize(a, 16));

    int imageSize = PageModeViews.scaleSize(a, 120);
    card.addView(buildRoundedImage(iconRes, 26), new LinearLayout.LayoutParams(imageSize, imageSize));

    TextView titleView = buildText(title, 16, primaryTextColor(), true);
    titleView.setGravity(Gravity.CENTER);
    titleView.setMaxLines(2);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = PageModeViews.scaleGap(a, 10);
    // A minimum title height keeps cards with one-line and two-line names the same height in the
    // row.
    titleView.setMinHeight(PageModeViews.scaleFontPx(a, 48));
    card.addView(titleView, titleParams);

    TextView subtitleView = buildText(subtitle, 14, secondaryTextColor(), false);
    subtitleView.setGravity(Gravity.CENTER);
    subtitleView.setPadding(0, dp(2), 0, 0);
    card.addView(subtitleView);

    LinearLayout status = new LinearLayout(a);
    status.setOrientation(LinearLayout.HORIZONTAL);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(8), 0, 0);
    View dot = new View(a);
    GradientDrawable dotBackground = new GradientDrawable();
    dotBackground.setShape(GradientDrawable.OVAL);
    int dotColor = connected ? 0xff3ddc84 : (isNightMode() ? 0xff6b7585 : 0xff9aa3ae);
    dotBackground.setColor(dotColor);
    dot.setBackground(dotBackground);
    status.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));
    TextView statusText = buildText(connected ? "已连接" : "未连接", 13, dotColor, false);
    statusText.setPadding(dp(6), 0, 0, 0);
    status.addView(statusText);
    card.addView(status);

    card.setOnClickListener(v -> openDevice.run());
    card.setClickable(true);
    card.setFocusable(true);
    card.setContentDescription(title + "，" + subtitle + "，" + (connected ? "已连接" : "未连接"));
    return card;
  }

  /**
   * The add card in the showcase row is the same tile used in the strip and the library grid.
   */
  private View buildAddDeviceCard() {
    return buildAddDeviceTile();
  }

  private void openDevicesFromRow() {
    a.showPage("devices");
  }

  private void openDeviceFromCard(DeviceRepository.DeviceInfo device, View view) {
    a.openDevice(device.mac);
  }

  private void openDevicesFromSearch(View view) {
    a.showPage("devices");
  }

  private void openAutomationFromEmptyList() {
    a.showPage("automation");
  }

  /**
   * Builds the library page in the current mode: a top bar with back and mode switch, then a
   * scroll holding the controls, summary and card container. Device mode fills a four-column grid
   * directly; function mode delegates the cards to applyLibraryFilter.
   */
  private void buildLibraryPage() {
    // Offset chosen before building, so the mode being shown gets back the position it had.
    int scrollY = devicesMode ? deviceScrollY : functionScrollY;
    LinearLayout content = new LinearLayout(a);
    content.setOrientation(LinearLayout.VERTICAL);

    LinearLayout topBar = new LinearLayout(a);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = buildText("‹  返回", 18, primaryTextColor(), true);
    back.setGravity(Gravity.CENTER);
    back.setMinWidth(PageModeViews.scaleSize(a, 96));
    back.setMinHeight(PageModeViews.scaleSize(a, 52));
    back.setOnClickListener(v -> onBackPressed(v));
    back.setContentDescription("返回舞台首页");
    topBar.addView(back);
    LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    switchParams.setMarginStart(PageModeViews.scaleGap(a, 18));
    topBar.addView(buildDeviceSwitch(), switchParams);
    content.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    libraryScroll = createScrollView();
    libraryScroll.setId(R.id.stage_library_scroll);
    libraryScroll.setVerticalScrollBarEnabled(true);
    // Recorded so saveScrollPositions stores this scroll's offset under the mode it was built for.
    libraryShowsDevices = devicesMode;
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(0, PageModeViews.scaleGap(a, 12), 0, PageModeViews.scaleGap(a, 18));
    // Chips are rebuilt below for function mode; in device mode the maps stay empty, so selectChip
    // has nothing to style.
    categoryChips.clear();
    inputChips.clear();
    if (!devicesMode) {
      buildLibraryControls(card);
    }
    librarySummary = buildText("", 15, secondaryTextColor(), false);
    librarySummary.setId(R.id.stage_library_summary);
    LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    summaryParams.topMargin = PageModeViews.scaleGap(a, 12);
    summaryParams.bottomMargin = PageModeViews.scaleGap(a, 10);
    card.addView(librarySummary, summaryParams);
    libraryCards = new LinearLayout(a);
    libraryCards.setId(R.id.stage_library_cards);
    libraryCards.setOrientation(LinearLayout.VERTICAL);
    card.addView(libraryCards, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (!devicesMode) {
      SceneCardBuilder.buildSceneSection(a, card, a.settings, a.sceneCardListener());
    }
    libraryScroll.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    content.addView(libraryScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    // Left null in device mode so applyLibraryFilter skips the hint.
    libraryHint = null;

    if (devicesMode) {
      List<View> deviceCards = new ArrayList<>();
      deviceCards.add(buildAddDeviceTile());
      int deviceCount = 0;
      for (DeviceRepository.DeviceInfo device : a.getDeviceEntries()) {
        if (device == null) {
          continue;
        }
        deviceCount++;
        LinearLayout deviceCard = (LinearLayout) buildDeviceTile(a.getDeviceLabel(device.mac),
            a.deviceTypeLabel(device.mac, device),
            DeviceRepository.resolveDeviceIcon(device.kind, device.brand, "", device.name),
            () -> openDeviceFromLibrary(device));
        deviceCard.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        deviceCards.add(deviceCard);
      }
      // 外设总开关: peripheral listening on or off, then the service re-checks and scans again, as
      // the relay page does (onPowerChanged, then prepareRelay's refreshDevices).
      android.widget.Switch power = ViewFactory.createCardSwitch(a, "外设总开关", a.settings.isEnabled());
      power.setOnCheckedChangeListener((v, on) -> {
        a.settings.setEnabled(on);
        if (a.getService() != null) a.getService().onPowerChanged();
        a.refreshDevices();
      });
      // Index 0 places the power switch above the summary inside the scrolling card.
      card.addView(power, 0);
      // The count covers non-null devices only, not the add tile.
      librarySummary.setText("共 " + deviceCount + " 台");
      // Fixed at four columns, e.g. five devices plus the add tile make six cards: a row of four,
      // then a row of two padded with two spacers.
      fillGrid(libraryCards, deviceCards, 4);
      // This list is appended into the same container after the grid rows.
      DeviceActions.populateDeviceList(a, a.getService(), libraryCards);
    } else {
      LinearLayout footer = new LinearLayout(a);
      footer.setGravity(Gravity.CENTER_VERTICAL);
      footer.setPadding(0, PageModeViews.scaleGap(a, 8), 0, 0);
      libraryHint = buildText("", 15, secondaryTextColor(), false);
      libraryHint.setMaxLines(2);
      footer.addView(libraryHint, new LinearLayout.LayoutParams(0, -2, 1f));
      TextView addFunction = buildChip("＋ 添加功能", true);
      addFunction.setId(R.id.stage_library_add);
      addFunction.setContentDescription("添加本车功能");
      addFunction.setOnClickListener(v -> openFunctionSelector());
      footer.addView(addFunction, new LinearLayout.LayoutParams(
          -2, PageModeViews.scaleSize(a, 56)));
      content.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Builds the function cards now; preserveScroll reads the new scroll, which is still at 0.
      applyLibraryFilter(true);
    }
    // applyLibraryFilter has just set functionScrollY to the new view's 0, so the value captured
    // at entry is put back. The restore below replaces the 0 entry it queued, because
    // restoreScrollOnDraw updates an existing entry instead of adding another listener.
    functionScrollY = devicesMode ? functionScrollY : scrollY;
    deviceScrollY = devicesMode ? scrollY : deviceScrollY;
    restoreScrollOnDraw(libraryScroll, 0, scrollY);
    showcase.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Device tile with a 120-unit rounded image, a title of up to two lines and a one-line subtitle;
   * the caller's Runnable opens the device.
   */
  private View buildDeviceTile(String title, String subtitle, int iconRes, Runnable open) {
    LinearLayout card = buildClickableCard(open, title + "，" + subtitle);
    card.setBackground(cardBackground());
    card.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    int imageSize = PageModeViews.scaleSize(a, 120);
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
    imageParams.gravity = Gravity.CENTER_HORIZONTAL;
    card.addView(buildRoundedImage(iconRes, 20), imageParams);
    TextView titleView = buildText(title, 17, primaryTextColor(), true);
    titleView.setLetterSpacing(0.02f);
    titleView.setMaxLines(2);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    titleView.setLineSpacing(dp(2), 1f);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = PageModeViews.scaleGap(a, 10);
    // A minimum title height keeps tiles aligned; fillGrid also stretches every tile in a row to
    // the tallest one.
    titleView.setMinHeight(PageModeViews.scaleFontPx(a, 50));
    card.addView(titleView, titleParams);
    TextView subtitleView = buildText(subtitle, 15, secondaryTextColor(), false);
    subtitleView.setPadding(0, PageModeViews.scaleGap(a, 2), 0, 0);
    subtitleView.setGravity(Gravity.CENTER);
    subtitleView.setMaxLines(1);
    card.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return card;
  }

  private void openDeviceFromLibrary(DeviceRepository.DeviceInfo device) {
    a.openDevice(device.mac);
  }

  /**
   * Add tile laid out like a device tile, with a plus icon in a tinted well; tapping calls
   * addDevice on the activity.
   */
  private View buildAddDeviceTile() {
    LinearLayout card = buildClickableCard(() -> a.addDevice(), "添加设备，旋钮、按键和灯带");
    card.setBackground(cardBackground());
    card.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    FrameLayout iconBg = new FrameLayout(a);
    GradientDrawable background = new GradientDrawable();
    background.setColor(isNightMode() ? 0xff262b34 : 0xfff1f3f6);
    background.setCornerRadius(dp(20));
    iconBg.setBackground(background);
    int iconSize = PageModeViews.scaleSize(a, 44);
    iconBg.addView(buildIconView(R.drawable.ic_plus, iconSize),
        new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
    int imageSize = PageModeViews.scaleSize(a, 120);
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
    imageParams.gravity = Gravity.CENTER_HORIZONTAL;
    card.addView(iconBg, imageParams);

    TextView title = buildText("添加设备", 15, primaryTextColor(), true);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    title.setMinHeight(PageModeViews.scaleFontPx(a, 44));
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = PageModeViews.scaleGap(a, 10);
    card.addView(title, titleParams);

    TextView subtitle = buildText("旋钮、按键和灯带", 14, secondaryTextColor(), false);
    subtitle.setPadding(0, PageModeViews.scaleGap(a, 2), 0, 0);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setMaxLines(1);
    subtitle.setEllipsize(TextUtils.TruncateAt.END);
    card.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return card;
  }

  private void onBackPressed(View view) {
    showHome();
  }

  /**
   * Search field, clear chip, a scrolling category chip row and an input-type chip row, all added
   * to the library card.
   */
  private void buildLibraryControls(LinearLayout card) {
    LinearLayout searchRow = new LinearLayout(a);
    searchRow.setGravity(Gravity.CENTER_VERTICAL);
    searchInput = ViewFactory.createTextField(a, "搜索已添加的功能名称或分类");
    searchInput.setId(R.id.stage_library_search);
    searchInput.setContentDescription("搜索已添加的功能名称或分类");
    searchInput.setSingleLine(true);
    searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, PageModeViews.scaleFont(a, 18));
    // The text is seeded before the watcher is attached, so seeding does not post a filter pass.
    searchInput.setText(searchQuery);

    searchRow.addView(searchInput, new LinearLayout.LayoutParams(0,
        PageModeViews.scaleSize(a, 56), 1f));
    TextView clear = buildChip("清除筛选", false);
    clear.setContentDescription("清除功能搜索和筛选");
    LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(-2, PageModeViews.scaleSize(a, 56));
    clearParams.setMarginStart(PageModeViews.scaleGap(a, 12));
    searchRow.addView(clear, clearParams);
    clear.setOnClickListener(this::clearSearch);
    card.addView(searchRow);

    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchQuery = s.toString();
        root.removeCallbacks(searchRunnable);
        // Each keystroke cancels the pending pass and posts a new one, so typing three characters
        // quickly gives one filter 180 ms after the last key.
        root.postDelayed(searchRunnable, 180);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));

    LinkedHashMap<String, List<FunctionCatalog.Binding>> byCategory =
        CategoryResolver.groupByName(a.getRuleList(), stageStore);
    LinearLayout categoryRow = buildScrollRow(card, R.id.stage_library_categories);
    buildCategoryChip(categoryRow, categoryChips, "", "全部", this::showAllCategories);
    for (String category : CategoryResolver.orderGroups(byCategory, stageStore, a.getDeviceKey())) {
      TextView chip = buildCategoryChip(categoryRow, categoryChips, category, category,
          () -> selectCategory(category));
      a.bindLongPress(chip, category);
    }
    LinearLayout inputRow = buildScrollRow(card, R.id.stage_library_inputs);
    // The keys "", "button" and "rotary" become selectedInput and go to filterByInputMode.
    buildCategoryChip(inputRow, inputChips, "", "全部适用", this::selectAllInputs);
    buildCategoryChip(inputRow, inputChips, "button", "按键适用", this::selectButtonInput);
    buildCategoryChip(inputRow, inputChips, "rotary", "旋钮适用", this::selectRotaryInput);
  }

  /**
   * Wraps a chip row in a horizontal scroll. The id picks which scroll field and saved X offset it
   * uses; any id other than the category row is treated as the input row.
   */
  private LinearLayout buildScrollRow(LinearLayout card, int id) {
    HorizontalScrollView scroll = new HorizontalScrollView(a);
    scroll.setHorizontalScrollBarEnabled(true);
    LinearLayout row = new LinearLayout(a);
    row.setId(id);
    row.setGravity(Gravity.CENTER_VERTICAL);
    scroll.addView(row);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = PageModeViews.scaleGap(a, 10);
    card.addView(scroll, params);
    if (id == R.id.stage_library_categories) {
      categoryScroll = scroll;
      restoreScrollOnDraw(scroll, categoryScrollX, 0);
    } else {
      inputScroll = scroll;
      restoreScrollOnDraw(scroll, inputScrollX, 0);
    }
    return row;
  }

  /**
   * Chip tagged and keyed with its filter value; only chips after the first in a row get a start
   * margin.
   */
  private TextView buildCategoryChip(LinearLayout parent, Map<String, TextView> target,
      String key, String label, Runnable action) {
    TextView chip = buildChip(label, false);
    chip.setTag(key);
    chip.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, PageModeViews.scaleSize(a, 48));
    if (parent.getChildCount() > 0) {
      params.setMarginStart(PageModeViews.scaleGap(a, 10));
    }
    parent.addView(chip, params);
    target.put(key, chip);
    return chip;
  }

  /**
   * Only the search action is handled; returning false for other actions leaves them to the
   * default handling. The pending pass is cancelled and the filter runs at once, then the keyboard
   * is hidden and the summary, plus 120 scaled units below it, is scrolled into view.
   */
  private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
    if (actionId != EditorInfo.IME_ACTION_SEARCH) {
      return false;
    }
    root.removeCallbacks(searchRunnable);
    refreshSearch();
    InputMethodManager imm = (InputMethodManager) a.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    view.clearFocus();
    librarySummary.requestRectangleOnScreen(new Rect(0, 0, librarySummary.getWidth(),
        librarySummary.getHeight() + PageModeViews.scaleSize(a, 120)), true);
    return true;
  }

  /**
   * setText("") fires the watcher, which posts a pass; removing it straight after and filtering
   * synchronously gives exactly one pass with every filter cleared.
   */
  private void clearSearch(View view) {
    selectedInput = "";
    selectedCategory = "";
    searchQuery = "";
    searchInput.setText("");
    root.removeCallbacks(searchRunnable);
    refreshSearch();
  }

  private void refreshSearch() {
    applyLibraryFilter(false);
  }

  /**
   * Runs only while the stage is shown and in function mode, with either the library open or the
   * feature style on; e.g. an open library in device mode is not rebuilt.
   */
  private void refreshIfVisible() {
    if (root.isShown() && (libraryOpen && !devicesMode
        || a.isFeatureEnabled() && !devicesMode)) {
      refresh();
    }
  }

  private void showAllCategories() {
    selectedCategory = "";
    refreshSearch();
  }

  private void selectCategory(String category) {
    selectedCategory = category;
    refreshSearch();
  }

  private void selectAllInputs() {
    selectedInput = "";
    refreshSearch();
  }

  private void selectButtonInput() {
    selectedInput = "button";
    refreshSearch();
  }

  private void selectRotaryInput() {
    selectedInput = "rotary";
    refreshSearch();
  }

  /**
   * Selected chips get a solid primary-colour fill; others use the card drawable. Both use a 14dp
   * radius.
   */
  private void styleChip(TextView chip, boolean selected) {
    Drawable background;
    if (selected) {
      GradientDrawable selectedBg = new GradientDrawable();
      background = selectedBg;
      selectedBg.setColor(primaryTextColor());
      selectedBg.setCornerRadius(dp(14));
    } else {
      background = DrawableFactory.createCardDrawable(a, dp(14), isNightMode());
    }
    chip.setBackground(background);
  }

  /**
   * Matches chips by key, so "" marks the all chip. Selected text takes the backdrop colour to
   * contrast with the fill.
   */
  private void selectChip(Map<String, TextView> chips, String selected) {
    for (Map.Entry<String, TextView> item : chips.entrySet()) {
      boolean isSelected = selected.equals(item.getKey());
      item.getValue().setSelected(isSelected);
      styleChip(item.getValue(), isSelected);
      item.getValue().setTextColor(isSelected
          ? DrawableFactory.getBackdropColor(isNightMode()) : primaryTextColor());
    }
  }

  /**
   * Runs only for an open function library with its container built. It filters getRuleList by
   * category, input mode and search text, then rebuilds the grid, summary and chip styles.
   */
  private void applyLibraryFilter(boolean preserveScroll) {
    if (!libraryOpen || devicesMode || libraryCards == null) {
      return;
    }
    // Without preserveScroll the new results start at the top.
    int scrollY = preserveScroll && libraryScroll != null ? libraryScroll.getScrollY() : 0;
    List<FunctionCatalog.Binding> allItems = a.getRuleList();
    LinkedHashMap<String, List<FunctionCatalog.Binding>> groups =
        CategoryResolver.groupByName(allItems, stageStore);
    // A category that no longer exists, e.g. after its last function was removed, falls back to
    // showing all.
    if (!groups.containsKey(selectedCategory)) {
      selectedCategory = "";
    }
    List<FunctionCatalog.Binding> base = selectedCategory.isEmpty()
        ? allItems : groups.get(selectedCategory);
    List<FunctionCatalog.Binding> visible = new ArrayList<>();
    // The input-mode filter runs first; the search then matches against the item's name and its
    // category display name.
    for (FunctionCatalog.Binding item : FunctionCatalog.filterByInputMode(base, selectedInput)) {
      if (SearchMatcher.matches(searchQuery, a.getItemName(item),
          CategoryResolver.displayName(item, stageStore))) {
        visible.add(item);
      }
    }

    libraryCards.removeAllViews();
    List<View> functionCards = new ArrayList<>();
    for (FunctionCatalog.Binding item : visible) {
      functionCards.add(buildFunctionCard(item));
    }
    // Two empty messages: none at all, or none matching the filters.
    if (functionCards.isEmpty()) {
      TextView empty = buildText(allItems.isEmpty()
              ? "还没有功能，点下方「添加功能」开始"
              : "没有符合搜索和筛选的功能，可点「清除筛选」查看全部",
          18, secondaryTextColor(), false);
      empty.setMaxLines(3);
      empty.setPadding(0, PageModeViews.scaleSize(a, 24), 0, PageModeViews.scaleSize(a, 24));
      libraryCards.addView(empty);
    } else {
      fillGrid(libraryCards, functionCards, libraryColumns());
    }
    // A whitespace-only query counts as unfiltered. A filtered view reads like three found out of
    // twenty; an unfiltered one shows only the total.
    boolean filtered = !searchQuery.trim().isEmpty() || !selectedCategory.isEmpty()
        || !selectedInput.isEmpty();
    librarySummary.setText(filtered
        ? "找到 " + visible.size() + " 项 · 本车共 " + allItems.size() + " 项"
        : "本车共 " + allItems.size() + " 项");
    if (libraryHint != null) {
      libraryHint.setText("点 ⋮ 管理 · 长按卡片排序");
    }
    selectChip(categoryChips, selectedCategory);
    selectChip(inputChips, selectedInput);
    // Recorded so a rebuild before the next saveScrollPositions keeps this offset.
    functionScrollY = scrollY;
    if (libraryScroll != null) {
      restoreScrollOnDraw(libraryScroll, 0, scrollY);
    }
  }

  /**
   * Columns that fit the showcase width, capped at target. Before layout the screen width minus 56
   * scaled units is used. E.g. 1800px width, 20px gap and 420px cards: (1800 + 20) / (420 + 20) =
   * 4, then capped at the target; the floor is one column.
   */
  private int fitColumns(int target, int gap) {
    int width = showcase.getWidth();
    if (width <= 0) {
      width = Math.round(a.getResources().getConfiguration().screenWidthDp
          * a.getResources().getDisplayMetrics().density) - PageModeViews.scaleSize(a, 56);
    }
    int cardWidth = PageModeViews.scaleSize(a, 420);
    return Math.max(1, Math.min(target, (width + gap) / (cardWidth + gap)));
  }

  /**
   * Same fit as fitColumns for 192-unit cards with a 14-unit gap, capped at four: a 1000px width
   * gives 1014 / 206 = 4 columns and 600px gives 614 / 206 = 2.
   */
  private int libraryColumns() {
    int width = showcase.getWidth();
    if (width <= 0) {
      width = Math.round(a.getResources().getConfiguration().screenWidthDp
          * a.getResources().getDisplayMetrics().density) - PageModeViews.scaleSize(a, 56);
    }
    int gap = PageModeViews.scaleGap(a, 14);
    int cardWidth = PageModeViews.scaleSize(a, 192);
    return Math.max(1, Math.min(4, (width + gap) / (cardWidth + gap)));
  }

  /**
   * Rows of `columns` cards at equal width by weight; columns must be at least 1 because the index
   * is taken modulo it. Each row stretches its cards to its tallest one, and the last row is
   * padded with spacers.
   */
  private void fillGrid(LinearLayout parent, List<View> cards, int columns) {
    int gap = PageModeViews.scaleGap(a, 14);
    LinearLayout row = null;
    for (int i = 0; i < cards.size(); i++) {
      if (i % columns == 0) {
        // Row that stretches all visible cards to the tallest card's height
        row = new LinearLayout(a) {
          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int tallest = 0;
            for (int index = 0; index < getChildCount(); index++) {
              View child = getChildAt(index);
              LinearLayout.LayoutParams params =
                  (LinearLayout.LayoutParams) child.getLayoutParams();
              // Spacers have height 0 in their params and are left out, so they neither set nor
              // receive the row height.
              if (child.getVisibility() != GONE && params.height != 0) {
                tallest = Math.max(tallest, child.getMeasuredHeight());
              }
            }
            if (tallest <= 0) {
              return;
            }
            for (int index = 0; index < getChildCount(); index++) {
              View child = getChildAt(index);
              LinearLayout.LayoutParams params =
                  (LinearLayout.LayoutParams) child.getLayoutParams();
              if (child.getVisibility() != GONE && params.height != 0
                  && child.getMeasuredHeight() != tallest) {
                // Cards shorter than the tallest are measured again at exactly that height,
                // keeping their own measured width.
                child.measure(
                    MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY));
              }
            }
            // The row's height is the tallest card plus its vertical padding.
            setMeasuredDimension(getMeasuredWidth(), tallest + getPaddingTop()
                + getPaddingBottom());
          }
        };
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (i > 0) {
          rowParams.topMargin = gap;
        }
        parent.addView(row, rowParams);
      }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
      if (i % columns != 0) {
        params.setMarginStart(gap);
      }
      row.addView(cards.get(i), params);
    }
    if (row == null) {
      return;
    }
    // Pads the last row to full width, e.g. six cards in four columns leave two spacers so the
    // last two cards keep a quarter width.
    int missing = columns - row.getChildCount();
    for (int index = 0; index < missing; index++) {
      View spacer = new View(a);
      spacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1f);
      params.setMarginStart(gap);
      row.addView(spacer, params);
    }
  }

  /**
   * Grid by index: every row has `columns` slots and empty slots get spacers. With equalHeight,
   * rows share the parent's height by weight and cards fill their row; otherwise rows and cards
   * wrap content.
   */
  private void fillRows(LinearLayout parent, List<View> cards, int columns, int gap,
      boolean equalHeight, String rowTag) {
    for (int row = 0; row < cards.size(); row += columns) {
      LinearLayout rowLayout = new LinearLayout(a);
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);
      if (rowTag != null) {
        rowLayout.setTag(rowTag);
      }
      LinearLayout.LayoutParams rowParams = equalHeight
          ? new LinearLayout.LayoutParams(-1, 0, 1f)
          : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      if (row > 0) {
        rowParams.topMargin = gap;
      }
      int cardHeight = equalHeight ? -1 : -2;
      for (int column = 0; column < columns; column++) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, cardHeight, 1f);
        if (column > 0) {
          params.setMarginStart(gap);
        }
        int index = row + column;
        View cardView;
        if (index < cards.size()) {
          cardView = cards.get(index);
        } else {
          View spacer = new View(a);
          spacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          cardView = spacer;
        }
        rowLayout.addView(cardView, params);
      }
      parent.addView(rowLayout, rowParams);
    }
  }

  /**
   * Vertical, centred, clickable card with the shared background; the description is what a screen
   * reader announces for the whole card.
   */
  private LinearLayout buildClickableCard(Runnable action, String description) {
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    applyCardBackground(card);
    card.setPadding(dp(12), dp(16), dp(12), dp(12));
    card.setOnClickListener(v -> action.run());
    card.setClickable(true);
    card.setFocusable(true);
    card.setContentDescription(description);
    return card;
  }

  /**
   * The selected state uses the backdrop colour for its text and the solid fill from styleChip.
   */
  private TextView buildChip(String text, boolean selected) {
    TextView chip = buildText(text, 17, selected
        ? DrawableFactory.getBackdropColor(isNightMode()) : primaryTextColor(), true);
    chip.setGravity(Gravity.CENTER);
    chip.setPadding(PageModeViews.scaleSize(a, 20), 0, PageModeViews.scaleSize(a, 20), 0);
    chip.setMinHeight(PageModeViews.scaleSize(a, 48));
    styleChip(chip, selected);
    return chip;
  }

  /**
   * One pre-draw listener per view. Later calls before the first draw only replace the target
   * offset, so the last requested position wins.
   */
  private void restoreScrollOnDraw(View view, int x, int y) {
    boolean alreadyRegistered = scrollRestoreMap.containsKey(view);
    scrollRestoreMap.put(view, new int[]{x, y});
    if (alreadyRegistered) {
      return;
    }
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        int[] scroll = scrollRestoreMap.get(view);
        // Waits until the view is shown and laid out; scrolling earlier would be clamped to the
        // still-unmeasured content and end at 0.
        if (scroll != null && (!view.isShown() || !view.isLaidOut())) {
          return true;
        }
        // Removal goes through the stage root's observer, which belongs to the window dispatching
        // this call even after the view is detached, and only when that observer is alive.
        // Removing from a dead observer throws.
        if (root.getViewTreeObserver().isAlive()) {
          root.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        // The listener unregisters itself even when the entry is gone, as after refresh clears the
        // map.
        if (scroll != null) {
          scrollRestoreMap.remove(view);
          view.scrollTo(scroll[0], scroll[1]);
        }
        return true;
      }
    });
  }

  /**
   * An offset is read only from views that are attached, laid out and not waiting for a restore;
   * otherwise it would overwrite the saved value with 0.
   */
  private boolean canRecordScroll(View view) {
    return view != null && view.isAttachedToWindow() && view.isLaidOut()
        && !scrollRestoreMap.containsKey(view);
  }

  /**
   * On a new device key the filters and every scroll offset are cleared, while libraryOpen,
   * devicesMode and keySchemeSelected are kept.
   */
  private void resetIfVehicleChanged() {
    String current = a.getDeviceKey();
    if (current.equals(vehicleId)) {
      return;
    }
    vehicleId = current;
    selectedInput = "";
    selectedCategory = "";
    searchQuery = "";
    inputScrollX = 0;
    categoryScrollX = 0;
    automationScrollY = 0;
    devicePanelScrollY = 0;
    deviceScrollY = 0;
    functionScrollY = 0;
  }

  /**
   * The image is reloaded only when the style or day/night state differs from the last one
   * applied; a null backdrop falls back to the bundled photo.
   */
  private void applyPhoto(boolean night) {
    ImageView photo = root.findViewById(R.id.stage_photo);
    if (photo == null) {
      return;
    }
    String key = DrawableFactory.getBackdropStyle(a) + (night ? ":night" : ":day");
    if (key.equals(lastPhotoKey)) {
      return;
    }
    lastPhotoKey = key;
    Drawable backdrop = DrawableFactory.createBackdropDrawable(a, night);
    if (backdrop != null) {
      photo.setImageDrawable(backdrop);
    } else {
      photo.setImageResource(R.drawable.bg_stage_photo);
    }
  }

  /**
   * Each offset is stored only when canRecordScroll accepts its view; the library offset goes to
   * the mode recorded in libraryShowsDevices.
   */
  private void saveScrollPositions() {
    if (canRecordScroll(libraryScroll)) {
      if (libraryShowsDevices) {
        deviceScrollY = libraryScroll.getScrollY();
      } else {
        functionScrollY = libraryScroll.getScrollY();
      }
    }
    if (canRecordScroll(categoryScroll)) {
      categoryScrollX = categoryScroll.getScrollX();
    }
    if (canRecordScroll(inputScroll)) {
      inputScrollX = inputScroll.getScrollX();
    }
    if (canRecordScroll(deviceScroll)) {
      devicePanelScrollY = deviceScroll.getScrollY();
    }
    if (canRecordScroll(automationScroll)) {
      automationScrollY = automationScroll.getScrollY();
    }
  }

  /**
   * The icon is tinted with the primary text colour; its size comes from the LayoutParams the
   * caller attaches.
   */
  private ImageView buildIconView(int iconRes, int size) {
    ImageView icon = new ImageView(a);
    icon.setImageResource(iconRes);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setColorFilter(primaryTextColor(), PorterDuff.Mode.SRC_IN);
    return icon;
  }

  /**
   * Image tinted with a fixed light colour and hidden from accessibility; like buildIconView, its
   * size is set by the caller's LayoutParams.
   */
  private ImageView buildImage(int iconRes, int size) {
    ImageView image = new ImageView(a);
    image.setImageResource(iconRes);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setColorFilter(0xfff7f9fc, PorterDuff.Mode.SRC_IN);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image;
  }

  /**
   * Single-line, ellipsized text by default; callers that allow wrapping raise maxLines
   * afterwards. The size goes through scaleFont.
   */
  private TextView buildText(String text, int sp, int color, boolean bold) {
    TextView view = new TextView(a);
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, PageModeViews.scaleFont(a, sp));
    view.setMaxLines(1);
    view.setEllipsize(TextUtils.TruncateAt.END);
    if (bold) {
      view.setTypeface(null, Typeface.BOLD);
    }
    return view;
  }

  private void applyCardBackground(View view) {
    view.setBackground(DrawableFactory.createCardDrawable(a, dp(24), isNightMode()));
  }

  /**
   * Solid accent fill with the radius given in dp.
   */
  private GradientDrawable roundedCardDrawable(int rounding) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(ThemeColors.getAccentColor(a));
    background.setCornerRadius(dp(rounding));
    return background;
  }

  /**
   * Callers treat null as no themed skin and fall back to their own background; the key chooses
   * which themed card style is requested.
   */
  private Drawable themeDrawable(int key, float radius) {
    return DrawableFactory.createLayeredCard(a, key, radius, isNightMode());
  }

  private int primaryTextColor() {
    return DrawableFactory.surfaceColor(isNightMode());
  }

  private Drawable cardBackground() {
    return DrawableFactory.createCardDrawable(a, dp(28), isNightMode());
  }

  private int secondaryTextColor() {
    return DrawableFactory.textColor(isNightMode());
  }

  /**
   * Read from the configuration on each call, so colours follow the current mode without any
   * cached state.
   */
  private boolean isNightMode() {
    return (a.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Rounded to whole pixels, e.g. density 1.5 gives dp(14) = 21 and density 2.0 gives 28.
   */
  private int dp(int value) {
    return Math.round(value * a.getResources().getDisplayMetrics().density);
  }

  /**
   * Used only in the constructor; refreshHeader later sets the same tint again with the current
   * mode.
   */
  private void tintIcon(int id) {
    ImageView icon = root.findViewById(id);
    icon.setColorFilter(primaryTextColor(), PorterDuff.Mode.SRC_IN);
  }

  private static void noOpInit() {
  }

  /**
   * Immutable description of a navigation tile; highlighted switches the tile to accent styling
   * and action runs on click.
   */
  private static final class ModuleSpec {
    final String title;
    final String subtitle;
    final int iconRes;
    final boolean highlighted;
    final Runnable action;

    ModuleSpec(String title, String subtitle, int iconRes, boolean highlighted,
        Runnable action) {
      this.title = title;
      this.subtitle = subtitle;
      this.iconRes = iconRes;
      this.highlighted = highlighted;
      this.action = action;
    }
  }

  /**
   * Like ModuleSpec plus a badge tint; highlighted selects the accent stroke and the themed skin
   * key 6.
   */
  private static final class ShowcaseSpec {
    final String title;
    final String subtitle;
    final int iconRes;
    final int tint;
    final boolean highlighted;
    final Runnable action;

    ShowcaseSpec(String title, String subtitle, int iconRes, int tint, boolean highlighted,
        Runnable action) {
      this.title = title;
      this.subtitle = subtitle;
      this.iconRes = iconRes;
      this.tint = tint;
      this.highlighted = highlighted;
      this.action = action;
    }
  }
}
