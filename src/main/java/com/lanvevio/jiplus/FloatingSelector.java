package com.lanvevio.jiplus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The floating selector: an overlay card on the head unit that shows the function a knob or button
 * is on, its current value read back from the car, and a dial of choices (functions, menu items or
 * option values) that rotation moves through. KnobService drives it; the read-back callbacks
 * (StatusUpdateCallback, ChoiceUpdateCallback, ViewTextUpdater, AltTextUpdater) post their results
 * to its main handler, and DialCellsLayoutTask lays the dial out once the orbit has a size. The
 * value panel is PickerKinds' panel; the dial is drawn in the selector style chosen in the settings.
 */
final class FloatingSelector {
    interface ExitCallback { void onExit(); }
    interface HideListener { void onHide(); }

    private static final String TAG = "StartXSelector";
    private static final long DEFAULT_DURATION_MS = 4000L;

    final Context appContext;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final FunctionCatalog catalog;
    private final StickerLog.LogSink log;
    /** A bar selector shows a single function with its value and no dial. */
    private final boolean barMode;
    private final WindowManager windowManager;
    private CarFeatureController executor;

    // Views: built on first show and kept until destroy.
    View overlayView;
    FrameLayout dialContainer;
    FrameLayout dialOrbit;
    DialView dialView;
    /** The arc or ring drawn for those selector styles, in place of dialView. */
    RingGaugeView ringView;
    private String drawnStyle;
    private DeviceRepository settings;
    TextView titleText;
    TextView statusText;
    TextView choiceText;
    View valueIndicator;
    PickerKinds panel;
    private boolean windowAdded;

    // What is shown.
    FunctionCatalog.Binding currentBinding;
    private final List<FunctionCatalog.Binding> functions = new ArrayList<>();
    /** The function of each dial row (null for option values), parallel to the cells laid out. */
    private final List<FunctionCatalog.Binding> cellBindings = new ArrayList<>();
    private FunctionCatalog.Binding selectedBinding;
    private KeyValueList choices;
    int selectedIndex = -1;
    String currentValueText = "";
    Double lastValue;
    boolean strictStatus;
    long tick;
    int viewSeq;
    int layoutSeq;
    int dialSize;
    int dialLayoutState;
    int dialVariant;
    int dialSelection = -1;
    final GenerationGuard choiceGuard = new GenerationGuard();
    final ValueTracker valueTracker = new ValueTracker();
    final PermilleScaler levelMapper = new PermilleScaler();
    FunctionRuleStore ruleStore;

    // Which device the selector serves.
    private String mac = "";
    private String displayedMac = "";
    private String target = "";
    String deviceName = "";
    private String kind = "";
    private String brand = "";
    private int deviceKey;
    private int index;
    private int battery = -1;
    private int level = -1;
    String sourceId = "";
    boolean autoRun;
    boolean autoRelay;

    // Menu and interaction state.
    private MenuNavigator menuState;
    private boolean menuVisible;
    private boolean tempMenu;
    private boolean locked;
    private boolean lockedMenu;
    /** The function lockTo locked the card to, whose turns adjust it; null when none. */
    private FunctionCatalog.Binding lockedBinding;
    private boolean editing;
    private boolean adjusting;
    private boolean minimized;
    private boolean pending;
    private boolean playing;
    private int mode = 1;
    private String title = "";
    private String pendingText = "";
    private String statusMessage = "";
    private String lastToast = "";
    private long durationMs = DEFAULT_DURATION_MS;
    private long dwellTimeoutMs;
    private ExitCallback exitCallback;
    private HideListener hideListener;
    private Runnable onDismiss;
    private Object callback;
    private final Runnable autoDismiss = new Runnable() {
        @Override public void run() {
            ExitCallback exit = exitCallback;
            hide();
            if (exit != null) exit.onExit();
        }
    };
    private final Runnable dwellTask = new Runnable() {
        @Override public void run() {
            if (isShowing() && !locked) applyLock();
        }
    };

    FloatingSelector(Context context, FunctionCatalog catalog, StickerLog.LogSink log) {
        this(context, catalog, log, false);
    }

    FloatingSelector(Context context, FunctionCatalog catalog, StickerLog.LogSink log, boolean barMode) {
        this.appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.catalog = catalog;
        this.log = log;
        this.barMode = barMode;
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    // ---- value formatting shared with the read-back tasks ----

    /** Parses a read value; text that is not a finite number gives null. */
    static Double parseValue(String value) {
        if (value == null) return null;
        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isNaN(parsed) || Double.isInfinite(parsed) ? null : parsed;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Option bindings show the mapped label; numbers drop a trailing ".0"; anything else as read. */
    static String formatValue(FunctionCatalog.Binding binding, String raw, Double parsed) {
        if (raw == null || raw.trim().isEmpty()) return "";
        String value = raw.trim();
        if (binding != null && binding.mapping != null && !binding.mapping.isEmpty()) {
            KeyValueList options = KeyValueList.parse(binding.mapping);
            int at = options.indexOfValue(value);
            if (at >= 0) return options.values[at];
        }
        if (parsed != null) {
            double number = parsed;
            return number == Math.rint(number) && Math.abs(number) < 1e15
                    ? String.valueOf((long) number) : String.valueOf(number);
        }
        return value;
    }

    static String formatTypedValue(FunctionCatalog.Binding binding, String raw, Double parsed) {
        return formatValue(binding, raw, parsed);
    }

    /** Sliders are tracked: a short gap in readings keeps the last value instead of blanking it. */
    static boolean isTracked(FunctionCatalog.Binding binding) {
        return binding != null && FunctionCatalog.TYPE_SLIDER.equals(FunctionCatalog.controlType(binding));
    }

    /**
     * The dial is rebuilt when the number of cells, its size (beyond 2 px), the variant or a
     * previous incomplete layout changed; otherwise the existing cells are updated in place.
     */
    static boolean needsFullLayout(int cellCount, int childCount, int size, int lastSize, int layoutState,
                                   int variant, int lastVariant) {
        return layoutState != 1 || cellCount != childCount || Math.abs(size - lastSize) > 2 || variant != lastVariant;
    }

    int dp(int value) {
        return Math.round(value * appContext.getResources().getDisplayMetrics().density);
    }

    // ---- window ----

    private void ensureViews() {
        if (overlayView != null) return;
        LinearLayout card = new LinearLayout(appContext);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0181C22);
        background.setCornerRadius(dp(18));
        card.setBackground(background);
        titleText = text(18, Color.WHITE);
        statusText = text(14, 0xFFB8C4D0);
        choiceText = text(13, 0xFF8FD0FF);
        card.addView(titleText);
        card.addView(statusText);
        card.addView(choiceText);
        dialContainer = new FrameLayout(appContext);
        dialOrbit = new FrameLayout(appContext);
        dialContainer.addView(dialOrbit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(dialContainer, new LinearLayout.LayoutParams(dp(240), dp(240)));
        dialContainer.setVisibility(barMode ? View.GONE : View.VISIBLE);
        valueIndicator = new View(appContext);
        valueIndicator.setBackgroundColor(0xFF3FA9F5);
        card.addView(valueIndicator, new LinearLayout.LayoutParams(dp(120), dp(3)));
        settings = new DeviceRepository(appContext);
        // Only the value panel shows: the card above is the selector's bar.
        panel = new PickerKinds(appContext, settings, new PickerKinds.OverlayCallback() {
            @Override public void onDraggingChanged(boolean dragging) { }
            @Override public void onBoundsReported(int left, int top, int right, int bottom) { }
        });
        panel.setHoldHint(true);
        overlayView = card;
        applyStyle();
    }

    /**
     * Draws the selector style chosen in the settings behind the dial cells: RingGaugeView for arc
     * (its focus arc at the bottom) and ring (at the top), DialView for the others.
     */
    private void applyStyle() {
        String style = settings.getSelectorStyle();
        if (style.equals(drawnStyle)) return;
        drawnStyle = style;
        if (ringView != null) dialContainer.removeView(ringView);
        if (dialView != null) dialContainer.removeView(dialView);
        ringView = null;
        dialView = null;
        if (DeviceRepository.isCircularPosition(style)) {
            ringView = new RingGaugeView(appContext);
            ringView.setFocusBottom(DeviceRepository.ARC_LAYOUT.equals(style));
            dialContainer.addView(ringView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            dialView = new DialView(appContext);
            dialContainer.addView(dialView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Shows PickerKinds' value panel for the current function, with the value and level last shown. */
    private void showPanel() {
        if (panel == null || currentBinding == null) return;
        try {
            panel.apply(getSelectedKey(), functions, Math.max(0, functions.indexOf(currentBinding)),
                    currentValueText, currentBinding, false, 0);
            panel.showStatus(statusText.getText().toString(), levelMapper.computePermille(currentBinding, lastValue));
        } catch (RuntimeException e) {
            // Without the overlay permission or a display the panel stays hidden.
            Log.w(TAG, "value panel not shown", e);
        }
    }

    private TextView text(int sp, int color) {
        TextView view = new TextView(appContext);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void attachWindow() {
        ensureViews();
        if (windowAdded || windowManager == null) return;
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        try {
            windowManager.addView(overlayView, params);
            windowAdded = true;
        } catch (RuntimeException e) {
            // Without the overlay permission the selector keeps its state but shows nothing.
            Log.w(TAG, "overlay not shown", e);
            write("悬浮选择器无法显示：" + e.getMessage());
        }
    }

    private void detachWindow() {
        mainHandler.removeCallbacks(autoDismiss);
        mainHandler.removeCallbacks(dwellTask);
        if (!windowAdded) return;
        windowAdded = false;
        try {
            windowManager.removeViewImmediate(overlayView);
        } catch (RuntimeException ignored) {
        }
        HideListener listener = hideListener;
        if (listener != null) listener.onHide();
        Runnable dismissed = onDismiss;
        if (dismissed != null) dismissed.run();
    }

    private void write(String message) {
        if (log != null) log.write(message);
    }

    private void show() {
        attachWindow();
        if (overlayView != null) overlayView.setVisibility(View.VISIBLE);
        minimized = false;
        scheduleDismiss();
    }

    private void scheduleDismiss() {
        mainHandler.removeCallbacks(autoDismiss);
        if (!locked && durationMs > 0) mainHandler.postDelayed(autoDismiss, durationMs);
    }

    boolean isShowing() { return windowAdded && overlayView != null && overlayView.getVisibility() == View.VISIBLE; }
    boolean isDisplaying() { return isShowing(); }
    boolean isAttached() { return windowAdded; }
    boolean isWindowReady() { return windowManager != null; }
    boolean isReady() { return windowManager != null && catalog != null; }
    boolean isActive() { return isShowing() || pending; }
    boolean isInteractive() { return isShowing() && !minimized && !editing; }
    boolean isExpanded() { return isShowing() && !minimized; }
    boolean isMinimized() { return minimized; }
    boolean isEdgeVisible() { return isShowing() && !barMode; }
    boolean isPanelActive() { return panel != null && panel.hasVisiblePanelFor() && isShowing(); }
    View getFocusView() { return overlayView; }

    void open(int durationMillis) {
        setAutoDismissMillis(durationMillis);
        show();
        refresh();
    }

    void hide() {
        // A temporary menu ends with its showing, and its menu mode with it.
        if (tempMenu) menuVisible = false;
        tempMenu = false;
        pending = false;
        if (panel != null) panel.reset();
        detachWindow();
    }

    void hideSelector() { hide(); }
    void dismissSelector() { hide(); }
    /** A fresh press sequence closes the selector (armPendingPress); a locked function's panel stays until unlocked. */
    void closeSelector() { if (!locked) hide(); }
    void hideAll() { hide(); }
    void close() { hide(); }
    void dismiss() { hide(); }

    void closeAll() {
        menuState = null;
        menuVisible = false;
        hide();
    }

    /** Leaves the selector empty and hidden; the device identity stays. */
    void reset() {
        clearAll();
        hide();
    }

    void destroy() {
        exitCallback = null;
        hideListener = null;
        onDismiss = null;
        hide();
        if (panel != null) panel.close();
        mainHandler.removeCallbacksAndMessages(null);
        overlayView = null;
    }

    void rebuild() {
        viewSeq++;
        layoutSeq++;
        dialLayoutState = 0;
        if (overlayView != null) applyStyle();
        refresh();
    }

    /** Redraws texts and dial from the state and reads the current value back from the car. */
    void refresh() {
        if (overlayView == null) return;
        titleText.setText(title.isEmpty() && currentBinding != null ? VehicleLabels.functionLabel(currentBinding) : title);
        statusText.setText(statusMessage.isEmpty() ? currentValueText : statusMessage);
        choiceText.setVisibility(choices == null ? View.GONE : View.VISIBLE);
        refreshChoices();
        readStatus();
    }

    void apply() { commitState(); }

    /** Confirms what is selected: the pending choice becomes the current value. */
    void commitState() {
        pending = false;
        if (choices != null && selectedIndex >= 0) currentValueText = choices.values[selectedIndex];
        pendingText = "";
        refresh();
    }

    // ---- executor and read-back ----

    void bindExecutor(CarFeatureController executor) { this.executor = executor; }
    void attachController(CarFeatureController controller) { this.executor = controller; }

    private void readStatus() {
        FunctionCatalog.Binding binding = currentBinding;
        CarFeatureController reader = executor;
        if (binding == null || reader == null) return;
        long readTick = ++tick;
        String session = CarModels.getCurrent().id;
        reader.readFeatureValue(binding, new StatusUpdateCallback(this, binding, readTick, session));
        if (choices != null) {
            long generation = choiceGuard.nextGeneration();
            reader.readFeatureValue(binding, new ChoiceUpdateCallback(this, binding, session, generation));
        }
    }

    /** Called by the read-back tasks once a read for binding has been shown. */
    void onStatusRead(FunctionCatalog.Binding binding) {
        if (binding == currentBinding && isShowing()) scheduleDismiss();
    }

    void refreshTracker() {
        if (valueIndicator != null) valueIndicator.setAlpha(valueTracker.isHolding() ? 0.5f : 1f);
    }

    /** Moves the value indicator and the panel level to the value shown. */
    void applyValue(FunctionCatalog.Binding binding, Double value) {
        if (binding != currentBinding) return;
        lastValue = value;
        int permille = levelMapper.computePermille(binding, value);
        if (valueIndicator != null && permille >= 0) valueIndicator.setScaleX(Math.max(0.05f, permille / 1000f));
        if (isPanelActive()) panel.showStatus(statusText.getText().toString(), permille);
    }

    // ---- choices ----

    int indexOfValue(String value) {
        return choices == null ? -1 : choices.indexOfValue(value);
    }

    String selectedLabel() {
        if (choices != null && selectedIndex >= 0 && selectedIndex < choices.keys.length) return choices.values[selectedIndex];
        if (selectedBinding != null) return VehicleLabels.functionLabel(selectedBinding);
        return "";
    }

    void refreshChoices() {
        if (overlayView == null) return;
        List<String> cells = new ArrayList<>();
        cellBindings.clear();
        int selection;
        if (choices != null) {
            for (int i = 0; i < choices.keys.length; i++) cells.add(choices.values[i]);
            selection = selectedIndex;
            choiceText.setText(selectedIndex >= 0 ? "已选：" + selectedLabel() : currentValueText);
        } else if (menuState != null && menuVisible) {
            List<FunctionCatalog.Binding> items = menuState.buildItems();
            // The selected category, or the selected item (the back entry too), by its key.
            String current = menuState.getSelectionKey();
            selection = -1;
            for (FunctionCatalog.Binding item : items) {
                if (item.id.equals(current)) selection = cells.size();
                cells.add(VehicleLabels.functionLabel(item));
            }
            cellBindings.addAll(items);
        } else {
            for (FunctionCatalog.Binding item : functions) cells.add(VehicleLabels.functionLabel(item));
            cellBindings.addAll(functions);
            selection = selectedBinding == null ? -1 : functions.indexOf(selectedBinding);
        }
        layoutDialCells(cells, selection, dialSize, barMode ? 1 : 0, viewSeq, ++layoutSeq, 0);
    }

    // ---- dial ----

    void layoutDialCells(List cells, int selection, int expectedWidth, int variant, int seq, int layoutSequence, int attempt) {
        mainHandler.post(new DialCellsLayoutTask(this, seq, layoutSequence, expectedWidth, attempt, cells, selection, variant));
    }

    void clearDial() {
        if (dialOrbit != null) dialOrbit.removeAllViews();
        dialLayoutState = 0;
        dialSelection = -1;
    }

    /**
     * Places one row per entry evenly on a circle, starting at the top (in arc and ring style at the
     * lit sector, with the selected row there): its label and, on a second line, its function's
     * current value.
     */
    void buildDialCells(List cells, int selection, int variant) {
        if (dialOrbit == null) return;
        dialOrbit.removeAllViews();
        for (int i = 0; i < cells.size(); i++) {
            LinearLayout row = new LinearLayout(appContext);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER);
            TextView cell = text(variant == 1 ? 12 : 14, Color.WHITE);
            cell.setText(String.valueOf(cells.get(i)));
            row.addView(cell);
            row.addView(text(variant == 1 ? 10 : 11, 0xFFB8C4D0));
            dialOrbit.addView(row, new FrameLayout.LayoutParams(dp(72), dp(44)));
            readRowValue(row, i < cellBindings.size() ? cellBindings.get(i) : null);
        }
        positionCells(selection);
        if (ringView != null) ringView.setArcState(0f, 1f, 0f, 0f);
    }

    void updateDialCells(List cells, int selection, int variant) {
        if (dialOrbit == null) return;
        for (int i = 0; i < cells.size() && i < dialOrbit.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) dialOrbit.getChildAt(i);
            ((TextView) row.getChildAt(0)).setText(String.valueOf(cells.get(i)));
            FunctionCatalog.Binding binding = i < cellBindings.size() ? cellBindings.get(i) : null;
            if (row.getTag() != binding) readRowValue(row, binding);
        }
        positionCells(selection);
    }

    /**
     * The ring's focus arc comes in from the side the selection left, the shortest way round,
     * while the previous arc fades out.
     */
    void moveDialSelection(List cells, int from, int to, int variant) {
        updateDialCells(cells, to, variant);
        dialSelection = to;
        RingGaugeView ring = ringView;
        if (ring == null) return;
        int step = RingGaugeView.shortestStep(from, to, cells.size());
        ValueAnimator move = ValueAnimator.ofFloat(0f, 1f).setDuration(180L);
        move.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            float focus = -step * RingGaugeView.animatedOffset(1, progress);
            ring.setArcState(focus, RingGaugeView.proximity(focus),
                    focus + step * RingGaugeView.SWEEP_DEGREES, 1f - progress);
        });
        move.start();
    }

    /**
     * Reads the row's function value for its second line (hidden until a value comes): menu rows
     * through AltTextUpdater, function rows through ViewTextUpdater, both dropped once the rows are
     * rebuilt.
     */
    private void readRowValue(ViewGroup row, FunctionCatalog.Binding binding) {
        row.setTag(binding);
        TextView valueLine = (TextView) row.getChildAt(1);
        valueLine.setVisibility(View.GONE);
        CarFeatureController reader = executor;
        if (binding == null || reader == null) return;
        reader.readFeatureValue(binding, menuVisible && menuState != null
                ? new AltTextUpdater(this, viewSeq, valueLine, binding)
                : new ViewTextUpdater(this, viewSeq, valueLine, binding));
    }

    private void positionCells(int selection) {
        int count = dialOrbit.getChildCount();
        int size = Math.min(dialOrbit.getWidth(), dialOrbit.getHeight());
        float radius = Math.max(0, size / 2f - dp(20));
        // Arc and ring turn the cells so the selected one sits in RingGaugeView's lit sector.
        int turn = ringView == null ? 0 : Math.max(0, selection);
        double focus = DeviceRepository.ARC_LAYOUT.equals(drawnStyle) ? Math.PI / 2 : -Math.PI / 2;
        for (int i = 0; i < count; i++) {
            View cell = dialOrbit.getChildAt(i);
            double angle = 2 * Math.PI * (i - turn) / Math.max(1, count) + focus;
            cell.setTranslationX((float) (size / 2f + radius * Math.cos(angle) - dp(36)));
            cell.setTranslationY((float) (size / 2f + radius * Math.sin(angle) - dp(22)));
            cell.setAlpha(i == selection ? 1f : 0.55f);
            cell.setScaleX(i == selection ? 1.2f : 1f);
            cell.setScaleY(i == selection ? 1.2f : 1f);
        }
        if (dialView != null) dialView.setSelection(selection, count);
    }

    // ---- functions ----

    /** Shows the function wheel: the device's functions with selectedId highlighted. */
    void showFunctionWheel(List<FunctionCatalog.Binding> window, String selectedId, FunctionCatalog.Binding rotationTarget) {
        functions.clear();
        if (window != null) functions.addAll(window);
        selectedBinding = null;
        for (FunctionCatalog.Binding item : functions) if (item.id.equals(selectedId)) selectedBinding = item;
        if (selectedBinding == null && !functions.isEmpty()) selectedBinding = functions.get(0);
        menuVisible = false;
        // The function lockTo holds keeps its options, so its turns go on stepping them.
        if (!isLockedTo(rotationTarget)) choices = null;
        currentBinding = rotationTarget != null ? rotationTarget : selectedBinding;
        title = "";
        ensureViews();
        rebuild();
        show();
    }

    /** Selects the function at a 1-based position of the wheel. */
    FunctionCatalog.Binding selectFunction(int position) {
        if (functions.isEmpty()) return null;
        int at = Math.floorMod(position - 1, functions.size());
        selectBinding(functions.get(at));
        return selectedBinding;
    }

    void selectBinding(FunctionCatalog.Binding binding) {
        selectedBinding = binding;
        if (binding != null) currentBinding = binding;
        if (dwellTimeoutMs > 0) {
            mainHandler.removeCallbacks(dwellTask);
            mainHandler.postDelayed(dwellTask, dwellTimeoutMs);
        }
        refresh();
        scheduleDismiss();
    }

    void showFunction(FunctionCatalog.Binding binding) {
        showFunction(binding, mac, 0);
    }

    /** Shows one function for a device: its title, its value and, for options, the choices. */
    void showFunction(FunctionCatalog.Binding binding, String forMac, int variant) {
        if (binding == null) return;
        if (forMac != null && !forMac.isEmpty()) mac = forMac;
        // The value read from the car for the function already shown stays, so a first step starts from it.
        if (binding != currentBinding) lastValue = null;
        currentBinding = binding;
        selectedBinding = binding;
        dialVariant = variant;
        choices = binding.mapping == null || binding.mapping.isEmpty() ? null : KeyValueList.parse(binding.mapping);
        selectedIndex = lastValue == null ? -1 : indexOfValue(String.valueOf(lastValue));
        currentValueText = "";
        statusMessage = "";
        title = VehicleLabels.functionLabel(binding);
        ensureViews();
        rebuild();
        show();
    }

    /** Selects a function and confirms it at once. */
    void applySelection(FunctionCatalog.Binding binding) {
        if (binding == null) return;
        selectBinding(binding);
        commitState();
    }

    /** Shows a preview of the selector for a device in a panel mode, as the theme pages ask. */
    void sendInput(String key, PickerKinds.PanelMode panelMode, String label, int variant) {
        setMac(key);
        ensureViews();
        title = label == null ? "" : label;
        dialVariant = variant;
        // The preview's bar and value panel are the service's own PickerKinds (showOverlayLayout).
        panel.reset();
        rebuild();
        show();
    }

    void showBarBinding(FunctionCatalog.Binding binding) { showFunction(binding, mac, 1); }
    void showDialBinding(FunctionCatalog.Binding binding) { showFunction(binding, mac, 0); }

    FunctionCatalog.Binding currentBinding() { return currentBinding; }
    FunctionCatalog.Binding getCurrentBinding() { return currentBinding; }
    FunctionCatalog.Binding getCurrentEntry() { return currentBinding; }
    FunctionCatalog.Binding getCurrentFeature() { return currentBinding; }
    FunctionCatalog.Binding getSelectedBinding() { return selectedBinding; }
    FunctionCatalog.Binding selectedEntry() { return selectedBinding; }
    FunctionCatalog.Binding selectedFunction() { return selectedBinding; }
    FunctionCatalog.Binding pendingFunction() { return pending ? selectedBinding : null; }

    String currentKey() { return getSelectedKey(); }
    String currentKeyId() { return currentKey(); }
    String getActiveFunction() { return selectedBinding == null ? "" : selectedBinding.id; }
    String getSelectedValue() {
        return choices != null && selectedIndex >= 0 && selectedIndex < choices.keys.length ? choices.keys[selectedIndex] : "";
    }
    String getSelectedLabel() { return selectedLabel(); }
    String getTitle() { return title.isEmpty() && currentBinding != null ? VehicleLabels.functionLabel(currentBinding) : title; }
    String getMode() { return choices != null ? "options" : menuVisible ? "menu" : "functions"; }
    String getSourceLabel() { return deviceName; }
    String keyLabelFor(FunctionCatalog.Binding binding) { return binding == null ? "" : VehicleLabels.functionLabel(binding); }
    String currentScope() { return menuState != null && menuVisible ? menuState.category : ""; }

    void clearSelection() {
        selectedBinding = null;
        selectedIndex = -1;
        refresh();
    }

    void clearPending() {
        pending = false;
        pendingText = "";
    }

    /** Drops a pending choice and any read still in flight. */
    void cancelPending() {
        clearPending();
        choiceGuard.advanceAndClear();
        tick++;
    }

    void clearAll() {
        functions.clear();
        selectedBinding = null;
        currentBinding = null;
        choices = null;
        selectedIndex = -1;
        menuState = null;
        menuVisible = false;
        currentValueText = "";
        statusMessage = "";
        title = "";
        lastValue = null;
        cancelPending();
        clearDial();
    }

    /** Makes the device with this key the one the selector serves. */
    void select(String key) { setMac(key); }

    void setIndex(int value) {
        index = value;
        if (choices != null && value >= 0 && value < choices.keys.length) {
            selectedIndex = value;
            refreshChoices();
        }
    }

    void updateFunctionState(FunctionCatalog.Binding binding, String value) {
        if (binding != currentBinding) return;
        currentValueText = formatValue(binding, value, parseValue(value));
        selectedIndex = indexOfValue(value);
        refresh();
    }

    /**
     * Shows the outcome of a write: the value read back, or the status when nothing was read; a
     * showing card shows it on its value panel (the adjustment bar) too.
     */
    void showResult(FunctionCatalog.Binding binding, String result, String status) {
        if (binding != currentBinding) return;
        String text = result == null || result.isEmpty() ? status : formatValue(binding, result, parseValue(result));
        currentValueText = text == null ? "" : text;
        statusMessage = "";
        pending = false;
        refresh();
        if (isShowing()) showPanel();
    }

    // ---- menu ----

    void showMenu(MenuNavigator navigator) {
        // The function the menu's turns adjust (lockTo) stays on the card until it is released.
        if (navigator != null && isLockedTo(navigator.currentItem())) return;
        menuState = navigator;
        menuVisible = navigator != null;
        choices = null;
        currentBinding = navigator == null ? null : navigator.currentItem();
        title = navigator == null ? "" : navigator.hintText();
        ensureViews();
        rebuild();
        show();
    }

    void applyState(MenuNavigator navigator) { showMenu(navigator); }
    void setActiveState(MenuNavigator navigator) { showMenu(navigator); }
    void restoreSelection(MenuNavigator navigator) { showMenu(navigator); }

    void applyMenuState(MenuNavigator navigator, long overlayDurationMs) {
        durationMs = overlayDurationMs;
        showMenu(navigator);
    }

    /** Locks the menu on screen: it stays until unlocked, whatever the duration. */
    void lockMenu(MenuNavigator navigator) {
        lockedMenu = true;
        locked = true;
        showMenu(navigator);
    }

    boolean prepareMenu() {
        if (!isReady()) return false;
        ensureViews();
        tempMenu = true;
        return true;
    }

    void resetMenu() {
        if (menuState != null) menuState.resetToCategories();
        tempMenu = false;
        lockedMenu = false;
        refresh();
    }

    /** Ends menu mode (a temporary menu keeps it until it exits); the dial keeps the menu's rows, the selected one marked, until the next showing. */
    void setMenuVisible(boolean visible) {
        menuVisible = (visible || tempMenu) && menuState != null;
    }

    boolean isMenuMode() { return menuVisible; }
    boolean isTempMenu() { return tempMenu && menuVisible; }
    boolean isSelectorMode() { return !menuVisible && choices == null; }

    void exitTempMenu() {
        tempMenu = false;
        menuVisible = false;
        refresh();
    }

    // ---- adjust panel: a rotation adjusts the function the panel is locked to ----

    /** Locks the panel to one function; its options, if any, become the choice list. */
    void lockTo(FunctionCatalog.Binding binding) {
        showFunction(binding);
        applyLock();
        lockedBinding = binding;
        showPanel();
    }

    /** True while lockTo holds this function (by id): a further turn adjusts it without locking again. */
    boolean isLockedTo(FunctionCatalog.Binding binding) {
        return lockedBinding != null && binding != null && lockedBinding.id.equals(binding.id);
    }

    /** Moves the option selection by delta, wrapping at both ends, and returns the label now selected. */
    String stepOption(int delta) {
        if (choices == null || choices.keys.length == 0) return "";
        int count = choices.keys.length;
        selectedIndex = ((Math.max(selectedIndex, 0) + delta) % count + count) % count;
        // A read made before this step no longer moves the selection; a later one only when it confirms it.
        choiceGuard.advanceAndMark();
        refreshChoices();
        return choices.values[selectedIndex];
    }

    /** Shows the value expected after delta steps from the last value read. */
    void applyDelta(int delta) {
        if (currentBinding != null && lastValue != null) {
            double expected = lastValue + delta * FunctionCatalog.stepValue(currentBinding);
            applyValue(currentBinding, expected);
            if (isPanelActive()) panel.showNumericValue(expected);
        }
    }

    /** The previewed value of the locked function, formatted; "" before any value was read. */
    String previewValue(FunctionCatalog.Binding binding) {
        return binding != currentBinding || lastValue == null ? "" : formatValue(binding, String.valueOf(lastValue), lastValue);
    }

    void setFunctions(List<FunctionCatalog.Binding> list) {
        functions.clear();
        if (list != null) functions.addAll(list);
        refreshChoices();
    }

    String getAddress() { return mac; }
    /** The 1-based position of the selected function in the list, or 0 with none selected. */
    int selectedPosition() { return selectedBinding == null ? 0 : functions.indexOf(selectedBinding) + 1; }
    void scheduleAutoHide() { scheduleDismiss(); }
    void showMessage(String text, boolean longToast) { showToast(text, longToast); }

    // ---- locking and timing ----

    void applyLock() {
        locked = true;
        mainHandler.removeCallbacks(autoDismiss);
        showToast("已锁定：" + getTitle(), false);
    }

    void unlock() {
        locked = false;
        lockedMenu = false;
        lockedBinding = null;
        if (panel != null) panel.reset();
        scheduleDismiss();
    }

    boolean isLocked() { return locked; }
    /** The knob's own locks (lockTo's function, the menu's dwell lock) let its later turns reach the locked function. */
    boolean isDeviceLocked() { return locked && lockedBinding == null && !lockedMenu && !mac.isEmpty(); }
    boolean isBusy() { return pending || adjusting; }
    boolean isPendingReady() { return !pending && currentBinding != null; }
    boolean hasControl() { return currentBinding != null && !editing; }
    boolean isEnabled() { return catalog != null; }
    boolean isPlaying() { return playing; }

    void setEditing(boolean value) { editing = value; }
    void setAdjusting(boolean value) { adjusting = value; }

    void setDwellTimeout(long delayMs) {
        dwellTimeoutMs = Math.max(0L, delayMs);
        mainHandler.removeCallbacks(dwellTask);
        if (dwellTimeoutMs > 0 && isShowing()) mainHandler.postDelayed(dwellTask, dwellTimeoutMs);
    }

    void setSelectorDuration(int durationMillis) { setAutoDismissMillis(durationMillis); }

    void setAutoDismissMillis(int durationMillis) {
        durationMs = durationMillis <= 0 ? DEFAULT_DURATION_MS : durationMillis;
        if (isShowing()) scheduleDismiss();
    }

    void setMode(int value, boolean applyNow) {
        mode = value;
        if (applyNow) refresh();
    }

    void stopPlayback() { playing = false; }

    void resumeFlow() {
        playing = false;
        pending = false;
        if (currentBinding != null) show();
    }

    // ---- messages ----

    void announce(String key) {
        statusMessage = key == null ? "" : key;
        refresh();
    }

    void showToast(String text, boolean longToast) {
        lastToast = text == null ? "" : text;
        write(lastToast);
        final String message = lastToast;
        mainHandler.post(() -> Toast.makeText(appContext, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /** Voice announcements go through the service log; the text is also shown on the card. */
    void speak(String message, boolean force) {
        if (message == null || message.isEmpty()) return;
        if (force || !isShowing()) write(message);
        statusMessage = message;
        if (overlayView != null) statusText.setText(message);
    }

    void updateLabel(String label) {
        title = label == null ? "" : label;
        if (overlayView != null) titleText.setText(title);
    }

    void showEmptyState(int durationMillis) {
        clearAll();
        title = "未绑定功能";
        setAutoDismissMillis(durationMillis);
        show();
        refresh();
    }

    void showArtwork(String artwork, boolean animate) {
        if (artwork == null || artwork.isEmpty()) return;
        statusMessage = artwork;
        if (overlayView != null) statusText.setText(artwork);
    }

    String getStatusText() { return statusText == null ? currentValueText : statusText.getText().toString(); }
    String getScreenStatus() { return isShowing() ? "显示中：" + getTitle() : "未显示"; }
    String getPendingText() { return pendingText; }

    /** Hands out the deferred status message once. */
    String takeStatusMessage() {
        String message = statusMessage;
        statusMessage = "";
        return message;
    }

    // ---- device identity ----

    void setMac(String value) { mac = value == null ? "" : value; }
    void bindMac(String value) { setMac(value); }
    void setCurrentMac(String value) { setMac(value); }
    void setTarget(String value) { target = value == null ? "" : value; }
    void setDisplayId(String value) { displayedMac = value == null ? "" : value; }

    String getMac() { return mac; }
    String currentMac() { return mac; }
    String ownerMac() { return mac; }
    String getCurrentMac() { return mac; }
    String getDeviceMac() { return mac; }
    String getCurrentId() { return mac; }
    String getBoundId() { return mac; }
    String getCurrentKey() { return mac; }
    String getDisplayedMac() { return displayedMac.isEmpty() ? mac : displayedMac; }
    String getSelectedKey() { return DeviceRepository.normalizeKey(mac); }
    String getSessionKey() { return getSelectedKey(); }
    String getSelectorKey() { return getSelectedKey(); }

    void setIdentity(String kind, String brand, String name, int key) {
        this.kind = kind == null ? "" : kind;
        this.brand = brand == null ? "" : brand;
        this.deviceName = name == null ? "" : name;
        this.deviceKey = key;
    }

    void setState(String kind, String brand, String name, int key) { setIdentity(kind, brand, name, key); }

    void setDeviceInfo(String name, String kind, String icon, String subtitle) {
        this.deviceName = name == null ? "" : name;
        this.kind = kind == null ? "" : kind;
        if (overlayView != null && subtitle != null && !subtitle.isEmpty()) choiceText.setText(subtitle);
    }

    void setBattery(int value) { battery = value; }
    void setLevel(int value) { level = value; }

    void showBattery(int value) {
        battery = value;
        if (value >= 0) showToast(deviceName + " 电量 " + value + "%", false);
    }

    void savePairedDevice() {
        write("已记录配对设备：" + deviceName + " " + mac);
    }

    // ---- callbacks ----

    void setExitCallback(ExitCallback callback) { exitCallback = callback; }
    void setHideListener(HideListener listener) { hideListener = listener; }
    void setOnDismiss(Runnable runnable) { onDismiss = runnable; }
    void setCallback(Object value) { callback = value; }

    /** Keeps the last value seen for a tracked binding through short gaps in the readings. */
    static final class ValueTracker {
        private final ThrottledValue held = new ThrottledValue();
        private boolean holding;

        Double update(Double reading, long now) {
            if (reading != null) {
                held.store(reading, now);
                holding = false;
                return reading;
            }
            Double kept = held.valueOrFallback(null, now);
            holding = kept != null;
            return kept;
        }

        boolean isHolding() { return holding; }
    }

    /** Ring behind the dial cells with a marker on the selected cell. */
    static final class DialView extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private int selection = -1;
        private int count;

        DialView(Context context) {
            super(context);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
        }

        void setSelection(int selection, int count) {
            this.selection = selection;
            this.count = count;
            invalidate();
        }

        void refresh() { invalidate(); }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            float size = Math.min(getWidth(), getHeight());
            float radius = size / 2f - 20f * getResources().getDisplayMetrics().density;
            if (radius <= 0) return;
            paint.setStrokeWidth(3f);
            paint.setColor(0x553FA9F5);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            if (selection < 0 || count <= 0) return;
            double angle = 2 * Math.PI * selection / count - Math.PI / 2;
            paint.setColor(0xFF3FA9F5);
            paint.setStrokeWidth(8f);
            canvas.drawPoint((float) (getWidth() / 2f + radius * Math.cos(angle)),
                    (float) (getHeight() / 2f + radius * Math.sin(angle)), paint);
        }
    }
}
