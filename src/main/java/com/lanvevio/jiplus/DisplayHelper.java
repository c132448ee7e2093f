/*
 * Lists the device's displays through DisplayManager sorted by id, and builds labelled selector
 * entries from them. It matches secondary displays against a vehicle profile's cluster sizes via
 * CarScreenConfig. The read helpers wrap each Display getter so that a call which throws yields an
 * empty string or 0 rather than an exception. resolveTargetDisplay keeps a manual choice that is
 * still present. Otherwise it stores and returns the only matching display, or stores 0 and
 * returns a negative error code.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class DisplayHelper {
    public static final String TAG = "StartXDisplay";
    /**
     * Negative codes that resolveTargetDisplay returns in place of a display id: no match, more
     * than one match, or a null argument or unsupported vehicle profile.
     */
    public static final int ERROR_NOT_FOUND = -1;
    public static final int ERROR_AMBIGUOUS = -2;
    public static final int ERROR_INVALID_ARGS = -3;

    /**
     * Compared with the value readType obtains by reflection; isVirtualDisplay also treats a name
     * containing "virtual" as virtual.
     */
    private static final int VIRTUAL_TYPE = 5;

    /**
     * One selector entry; title comes from describeDisplay. The placeholder for a selected display
     * that is not currently listed has connected false and width and height 0.
     */
    public static final class DisplayInfo {
        public final int displayId;
        public final String label;
        public final String title;
        public final String summary;
        public final boolean connected;
        public final int width;
        public final int height;
        public final boolean presentable;
        public final boolean candidate;

        public DisplayInfo(int displayId, String label, String title, String summary,
                           boolean connected, int width, int height,
                           boolean presentable, boolean candidate) {
            this.displayId = displayId;
            this.label = label;
            this.title = title;
            this.summary = summary;
            this.connected = connected;
            this.width = width;
            this.height = height;
            this.presentable = presentable;
            this.candidate = candidate;
        }
    }

    private DisplayHelper() {
    }

    /**
     * Any failure (null context, no service, a throwing or empty getDisplays) yields an empty
     * array, so callers can loop without null checks.
     */
    public static Display[] listDisplays(Context context) {
        DisplayManager displayManager = getDisplayManager(context);
        if (displayManager == null) {
            return new Display[0];
        }

        Display[] displays;
        try {
            displays = displayManager.getDisplays();
        } catch (Throwable throwable) {
            Log.w(TAG, "getDisplays failed", throwable);
            return new Display[0];
        }

        if (displays == null || displays.length == 0) {
            return new Display[0];
        }

        // Sorts a copy by ascending display id, e.g. ids 2, 0, 1 come back as 0, 1, 2, so the
        // selector lists displays in a fixed order.
        Display[] ordered = Arrays.copyOf(displays, displays.length);
        Arrays.sort(ordered, new Comparator<Display>() {
            @Override
            public int compare(Display left, Display right) {
                return left.getDisplayId() - right.getDisplayId();
            }
        });
        return ordered;
    }

    /**
     * Virtual displays are dropped unless they are the selected one. If the selected id is not
     * among the listed displays, a disconnected placeholder is appended after the sorted entries;
     * e.g. displays 0 and 2 with selected 5 give entries 0, 2, then 5 with connected false.
     */
    public static DisplayInfo[] listDisplayInfos(Context context, int selectedDisplayId) {
        ArrayList<DisplayInfo> entries = new ArrayList<DisplayInfo>();
        Display[] displays = listDisplays(context);
        boolean foundSelected = false;
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            int displayId = display.getDisplayId();
            if (isVirtualDisplay(display) && displayId != selectedDisplayId) {
                continue;
            }
            entries.add(buildInfo(context, display, true));
            if (displayId == selectedDisplayId) {
                foundSelected = true;
            }
        }

        if (!foundSelected) {
            // Empty name, zero flags and zero size mean the label depends on the id alone: the
            // main-screen label for 0, the generic screen label otherwise.
            String label = describeKind(selectedDisplayId, "", 0, 0, 0);
            entries.add(new DisplayInfo(
                    selectedDisplayId,
                    label,
                    label + " · display " + selectedDisplayId + "（当前未连接）",
                    describeState(selectedDisplayId, false),
                    false,
                    0,
                    0,
                    false,
                    false
            ));
        }

        if (entries.isEmpty()) {
            entries.add(new DisplayInfo(
                    0,
                    "中控主屏",
                    "中控主屏 · display 0",
                    describeState(0, true),
                    true,
                    0,
                    0,
                    false,
                    false
            ));
        }
        return entries.toArray(new DisplayInfo[entries.size()]);
    }

    /**
     * An unsupported profile returns an empty array without querying displays; otherwise the
     * result keeps listDisplays' id order.
     */
    public static Display[] findMatchingDisplays(Context context, String vehicleModel) {
        if (!CarScreenConfig.isSupportedProfile(vehicleModel)) {
            return new Display[0];
        }

        ArrayList<Display> matches = new ArrayList<Display>();
        Display[] displays = listDisplays(context);
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            DisplaySize size = readSize(display);
            if (display.getDisplayId() == 0) {
                continue;
            }
            if (isVirtualDisplay(display)) {
                continue;
            }
            if (!isPresentationDisplay(context, display)) {
                continue;
            }
            if (CarScreenConfig.matchesClusterSize(vehicleModel, size.width, size.height)) {
                matches.add(display);
            }
        }
        return matches.toArray(new Display[matches.size()]);
    }

    public static Display findDisplayById(Context context, int displayId) {
        Display[] displays = listDisplays(context);
        for (int i = 0; i < displays.length; i++) {
            if (displays[i].getDisplayId() == displayId) {
                return displays[i];
            }
        }
        return null;
    }

    /**
     * A manual choice wins only while that display is still listed; otherwise auto-detection runs
     * and overwrites the stored id. Example: manual id 3 is gone and two displays match, so 0 is
     * stored and ERROR_AMBIGUOUS (-2) is returned.
     */
    public static int resolveTargetDisplay(Context context, DeviceRepository repository) {
        if (context == null || repository == null
                || !CarScreenConfig.isSupportedProfile(repository.getVehicleProfileId())) {
            return ERROR_INVALID_ARGS;
        }

        int savedDisplayId = repository.getSelectorDisplayId();
        if (repository.isSelectorDisplayManual() && findDisplayById(context, savedDisplayId) != null) {
            return savedDisplayId;
        }

        Display[] matches = findMatchingDisplays(context, repository.getVehicleProfileId());
        if (matches.length == 1) {
            int displayId = matches[0].getDisplayId();
            repository.setSelectorDisplayId(displayId);
            return displayId;
        }

        // With zero or several matches the stored id falls back to the main display 0 before the
        // error code is returned.
        repository.setSelectorDisplayId(0);
        return matches.length == 0 ? ERROR_NOT_FOUND : ERROR_AMBIGUOUS;
    }

    public static boolean isMainDisplayId(int displayId) {
        return displayId == 0;
    }

    /**
     * Checks run in a fixed priority: id 0, then name keywords (virtual, HUD, cluster), then flags
     * and size. So id 3 named "HUD_Cluster" gets the HUD label. Without a keyword, a presentation
     * display 1920×720 gets the combined cluster/HUD label; 1920×600 gets the presentation label.
     */
    public static String describeKind(int displayId, String name, int flags,
                                      int width, int height) {
        if (displayId == 0) {
            return "中控主屏";
        }

        String text = name == null ? "" : name.toLowerCase();
        if (text.contains("virtual")) {
            return "虚拟屏";
        }
        if (text.contains("hud") || text.contains("抬头")) {
            return "HUD 候选屏";
        }
        if (text.contains("cluster") || text.contains("instrument") || text.contains("仪表")) {
            return "仪表候选屏";
        }

        boolean presentable = (flags & Display.FLAG_PRESENTATION) != 0;
        if (presentable && width == 1920 && (height == 532 || height == 720
                || height == 1080 || height == 1620)) {
            return "仪表/HUD 候选屏";
        }
        if (presentable) {
            return "投屏屏";
        }
        return "屏幕";
    }

    public static String describeState(int displayId, boolean connected) {
        if (!connected) {
            return "当前未连接";
        }
        if (displayId == 0) {
            return "显示在中控屏，可长按拖动位置";
        }
        return "副屏身份需按实时名称和尺寸确认；通过中控调整位置";
    }

    /**
     * A null display is described as the main screen. The size suffix is added only when a
     * positive width was read, so an unreadable size leaves just the kind and id.
     */
    public static String describeDisplay(Display display) {
        if (display == null) {
            return "中控主屏 · display 0";
        }
        DisplaySize size = readSize(display);
        String kind = describeKind(display.getDisplayId(),
                readName(display), readFlags(display), size.width, size.height);
        return kind + " · display " + display.getDisplayId()
                + (size.width > 0 ? " · " + size.width + "×" + size.height : "");
    }

    /**
     * For an id not currently listed, returns the id-only kind label with the not-connected
     * suffix, the same title listDisplayInfos gives its placeholder.
     */
    public static String describeDisplayId(Context context, int displayId) {
        Display display = findDisplayById(context, displayId);
        if (display != null) {
            return describeDisplay(display);
        }
        return describeKind(displayId, "", 0, 0, 0)
                + " · display " + displayId + "（当前未连接）";
    }

    public static void logDisplays(Context context) {
        Display[] displays = listDisplays(context);
        if (displays.length == 0) {
            Log.w(TAG, "DisplayManager 未返回任何屏幕");
            return;
        }
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            DisplaySize size = readSize(display);
            Log.i(TAG, "可用 display: id=" + display.getDisplayId()
                    + " name=" + readName(display)
                    + " type=" + readType(display)
                    + " flags=" + readFlags(display)
                    + " size=" + size.width + "x" + size.height);
        }
    }

    /**
     * A candidate gets the cluster label even if describeKind would say otherwise. The size match
     * uses the profile from CarModels.getCurrent(), not a passed-in one. Unlike
     * findMatchingDisplays, id 0 is not excluded here.
     */
    private static DisplayInfo buildInfo(Context context, Display display, boolean connected) {
        int displayId = display.getDisplayId();
        DisplaySize size = readSize(display);
        String name = readName(display);
        int flags = readFlags(display);
        // Presentability here also counts the presentation category, while describeKind tests only
        // the flag. A display listed in that category without the flag can therefore be
        // presentable yet carry the generic label.
        boolean presentable = isPresentationDisplay(context, display);
        boolean candidate = presentable && !isVirtualDisplay(display)
                && CarScreenConfig.matchesClusterSize(CarModels.getCurrent().id,
                size.width, size.height);
        String label = candidate ? "仪表候选屏"
                : describeKind(displayId, name, flags, size.width, size.height);
        String summary = candidate
                ? "匹配当前车型 " + size.width + "×" + size.height + " 仪表；如同时出现多块请确认不是 HUD"
                : describeState(displayId, connected);
        return new DisplayInfo(displayId, label, describeDisplay(display), summary,
                connected, size.width, size.height, presentable, candidate);
    }

    /**
     * Checks FLAG_PRESENTATION first and, only if it is unset, looks for the id in the
     * presentation-category list; an exception there counts as not presentable.
     */
    private static boolean isPresentationDisplay(Context context, Display display) {
        if (display == null) {
            return false;
        }
        if ((readFlags(display) & Display.FLAG_PRESENTATION) != 0) {
            return true;
        }

        DisplayManager displayManager = getDisplayManager(context);
        if (displayManager == null) {
            return false;
        }

        try {
            Display[] presentationDisplays = displayManager.getDisplays(
                    DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (presentationDisplays != null) {
                for (int i = 0; i < presentationDisplays.length; i++) {
                    if (presentationDisplays[i].getDisplayId() == display.getDisplayId()) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isVirtualDisplay(Display display) {
        // readType gives 0 when the type can't be read, so such a display is judged by its name
        // alone.
        String name = readName(display).toLowerCase();
        return readType(display) == VIRTUAL_TYPE || name.contains("virtual");
    }

    /**
     * Returns null for a null context or if the lookup throws; listDisplays then returns an empty
     * array and isPresentationDisplay falls back to the flag test.
     */
    public static DisplayManager getDisplayManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A failed read gives 0, which counts as no FLAG_PRESENTATION.
     */
    private static int readFlags(Display display) {
        try {
            return display.getFlags();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static String readName(Display display) {
        try {
            String name = display.getName();
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Display.getType() is hidden, so it is read through reflection.
    private static int readType(Display display) {
        // The method is looked up on every call; any failure or non-Integer result gives 0.
        try {
            Method getType = Display.class.getDeclaredMethod("getType");
            getType.setAccessible(true);
            Object value = getType.invoke(display);
            if (value instanceof Integer) {
                return ((Integer) value).intValue();
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Real metrics are tried first; if either dimension is not positive, the deprecated getWidth
     * and getHeight are read instead. If both reads fail, width and height stay 0.
     */
    private static DisplaySize readSize(Display display) {
        DisplaySize size = new DisplaySize();
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            size.width = metrics.widthPixels;
            size.height = metrics.heightPixels;
        } catch (Throwable ignored) {
        }
        if (size.width <= 0 || size.height <= 0) {
            try {
                //noinspection deprecation
                size.width = display.getWidth();
                //noinspection deprecation
                size.height = display.getHeight();
            } catch (Throwable ignored) {
            }
        }
        return size;
    }

    private static final class DisplaySize {
        int width;
        int height;
    }
}
