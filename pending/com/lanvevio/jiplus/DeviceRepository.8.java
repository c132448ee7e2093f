package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备中心配置仓库。所有跟"接控设备 / 模型/车型 / 功能项 / 界面配置"
 * 相关的 SharedPreferences 读写都集中在这里。
 */
public final class DeviceRepository {
    private final SharedPreferences prefs;
    private final Context context;

    public static final class DeviceInfo {
        public String mac;
        public String deviceId;
        public String name;
        public String kind;
        public String firmware;
        public String brand;

        /**
         * All fields are normalized here. kind defaults to "knob", and the brand default is
         * derived from the trimmed name and the kind. deviceId is always derived from the
         * normalized mac, never passed in.
         */
        public DeviceInfo(String mac, String name, String kind, String firmware, String brand) {
            this.mac = DeviceRepository.normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            this.kind = kind == null || kind.length() == 0 ? "knob" : kind;
            this.firmware = firmware == null ? "" : firmware.trim();
            this.brand = brand == null || brand.length() == 0 ? defaultSkinFor(this.name, this.kind) : brand;
            this.deviceId = DeviceRepository.toBleName(this.mac);
        }
    }

    public static final String SELECTOR_KEY = "SELECTOR";
    public static final String CENTER_LAYOUT = "center";
    public static final String CORNER_LAYOUT = "corner";
    public static final String GLOW_LAYOUT = "glow";
    public static final String DIRECT_MODE = "direct";
    public static final String AUTO_MODE = "auto";
    public static final String ALWAYS_MODE = "always";
    public static final String BREATH_MODE = "breath";
    public static final String LEFT_GESTURE = "left";
    public static final String RIGHT = "right";
    public static final String ENTER_GESTURE = "enter";
    public static final String SOFT_STYLE = "soft";
    public static final String STICKER = "sticker";
    public static final String GRADIENT_STYLE = "gradient";
    public static final String ASSISTANT_STYLE = "assistant";
    public static final String NAVIGATION_STYLE = "navigation";
    public static final String BOTTOM_POSITION = "bottom";
    public static final String SYSTEM_TOAST_STYLE = "system_toast";
    public static final String TOAST_KEY2 = "toast";
    public static final String DARK_MODE = "dark";
    public static final String LIGHT_MODE = "light";
    public static final String NEXT_KEY = "NEXT";
    public static final String BOLD = "bold";
    public static final String SIZE_SLIM = "slim";
    public static final String MI_BRAND2 = "mi";
    public static final String GEELY_BRAND = "geely";
    public static final String MANUAL_MODE = "manual";
    public static final String EASY_MODE = "easy";
    public static final String ROTATE_MODE = "rotate";
    public static final String VAR_PREFIX = "var:";
    public static final String LYNK_BRAND = "lynk";
    public static final String BRAND_LYNK08 = "lynk08";
    public static final String carbonStyle = "carbon";
    public static final String nationalLynkZ20 = "national_lynk_z20";
    public static final String PORSCHE_918_SKIN = "porsche_918";
    public static final String BUGATTI_MUSE_SKIN = "bugatti_muse";
    public static final String BUGATTI_ROUGE_SKIN = "bugatti_rouge";
    public static final String BUGATTI_SHOW_SKIN = "bugatti_show";
    public static final String MCLAREN_P1_SKIN = "mclaren_p1";
    public static final String CREAM_PRO_SKIN = "cream_pro";
    public static final String NEON_PRO_SKIN = "neon_pro";
    public static final String MATCHA_BREEZE_SKIN = "matcha_breeze";
    public static final String GLASS_DARK_SKIN = "glass_dark";
    public static final String LUXE_SKIN = "luxe";
    public static final String MIST_SKIN = "mist";
    public static final String MINT_SKIN = "mint";
    public static final String SAKURA_SKIN = "sakura";
    public static final String PEACH_SKIN = "peach";
    public static final String BLUE_THEME = "blue";
    public static final String GOLD_THEME = "gold";
    public static final String ORANGE_THEME = "orange";
    public static final String PINK_THEME = "pink";
    public static final String BRAND_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String SIDANDE_POWER_KEY = "SIDANDE_POWER";
    public static final String SURCAM_START_KEY = "SURCAM_START";
    public static final String SURCAM_RAIN_OFF_KEY = "SURCAM_RAIN_OFF";
    public static final String SURCAM_REAR_SHOW_KEY = "SURCAM_REAR_SHOW";
    public static final String FOG_STROBE_KEY = "FOG_STROBE";
    public static final String FOCUS_STYLE_IDS[] = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String STROKE_WEIGHTS[] = {SIZE_SLIM, "standard", BOLD};
    public static final String BAR_WIDTH_LABELS[] =
            {"\u7ec6\u4e00\u70b9", "\u9002\u4e2d", "Flyme \u7c97\u84dd"};
    public static final String CARD_STYLE_IDS[] = {"flat", "outline", "glow", "glass", "gradient", "soft"};
    /**
     * getThemeLabel2 indexes this array in step with CARD_STYLE_IDS, so both arrays must keep the
     * same length and order.
     */
    public static final String CARD_STYLE_LABELS[] = {
            "\u6241\u5e73\u786c\u6717", "\u6de1\u63cf\u8fb9", "\u9009\u4e2d\u63d0\u4eae",
            "\u73bb\u7483\u78e8\u7802", "\u6e10\u53d8\u9ad8\u7ea7", "\u67d4\u548c\u80f6\u56ca"
    };

    List<String> loadCategoryOrder(String type) {
        try {
            // The type becomes part of a preference key, so anything outside 1 to 80 characters of
            // letters, digits, dot, underscore or hyphen yields an empty list.
            if (type == null || !type.matches("[A-Za-z0-9._-]{1,80}")) {
                return new ArrayList<>();
            }
            JSONArray order = new JSONArray(prefs.getString("menu_category_order/" + type, "[]"));
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                String key = order.optString(i, "").trim();
                // Blank entries and later duplicates are dropped, keeping the first position of
                // each key. Malformed stored JSON yields an empty list.
                if (!key.isEmpty() && !values.contains(key)) values.add(key);
            }
            return values;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    public int computeDeviceKey(String mac) {
        DeviceInfo profile = findProfile(mac);
        // A simulated device's display name wins over the stored profile name. Without a profile,
        // kind "knob" and brand "lynk" are used.
        SimulatedDevices.DeviceModel empty = SimulatedDevices.findDevice(mac);
        String resolvedKind = profile == null ? "knob" : profile.kind;
        String resolvedBrand = profile == null ? "lynk" : profile.brand;
        String resolvedName = empty != null ? empty.displayName : profile == null ? "" : profile.name;
        return resolveIconRes(getDeviceIcon(mac), resolvedKind, resolvedBrand,
                resolveBrand(mac), resolvedName);
    }

    public void setBatteryOptPrompted(boolean prompted) {
        prefs.edit().putBoolean("battery_opt_prompted", prompted).apply();
    }

    public void setMapLongGesture(String value) {
        setMapGesture("long", "map_long", value);
    }

    /**
     * Rejects the whole request before any write if a visible key does not match a binding
     * selected for the car. It also fails when the device suffix is empty or no function override
     * exists yet. A null visible list hides every selected item.
     */
    public boolean saveMenuVisibility(String mac, List<ControlBindingStore.Binding> items,
                                      List<String> visible) {
        if (deviceSuffix(mac).isEmpty() || items == null) return false;
        if (visible == null) visible = Collections.emptyList();
        for (String key : visible) {
            boolean known = false;
            for (ControlBindingStore.Binding item : items) {
                if (item != null && item.key.equals(key) && EvccPropertyHelper.isSelectedForCar(item)) {
                    known = true;
                }
            }
            if (!known) return false;
        }
        if (!hasFunctionOverride(mac)) return false;
        resolveEnabledItems(mac, items);
        JSONObject overrides = readFunctionOverrides(mac);
        if (overrides == null) overrides = new JSONObject();
        List<String> order = getSelectorFunctions(mac);
        try {
            for (ControlBindingStore.Binding item : items) {
                if (!EvccPropertyHelper.isSelectedForCar(item)) continue;
                boolean show = visible.contains(item.key);
                overrides.put(item.key, show);
                // Each selected item is removed from the order and re-added at the end if shown.
                // Shown items therefore end up last, in the iteration order of items, and hidden
                // items leave the order.
                order.remove(item.key);
                if (show) order.add(item.key);
            }
            return saveFunctionOverrides(mac, overrides, order);
        } catch (Exception ignored) {
            return false;
        }
    }

    public void applyHorizontalLayout(int count) {
        String style = getSelectorStyle();
        boolean rail = "rail".equals(style);
        setOrientation("horizontal");
        if (rail) {
            setColumns(2);
            // Rail rows are ceil(count / 2) clamped to 3..5. Count 0 is treated as 1, giving 3
            // rows, and count 9 gives 5.
            setRows(Math.max(3, Math.min(5, (Math.max(1, count) + 1) / 2)));
            setWidth(520);
            if (getDefaultHeight() < 640) setHeight(720);
            return;
        }
        // Non-rail horizontal values are only raised toward minimums and never shrunk, except that
        // more than 3 rows collapses to 1.
        if (getCols() < 3) setColumns(Math.min(12, Math.max(3, count)));
        if (getSelectorRows() > 3) setRows(1);
        if (getWidth() < 900) setWidth(1100);
        if (getDefaultHeight() < 96) setHeight(110);
    }

    public int getDwellAutoLockSeconds(String mac) {
        return RangeUtil.clampDwellSeconds(prefs.getInt(
                "dwell_auto_lock_seconds" + deviceSuffix(mac), 2));
    }

    synchronized JSONObject getDeviceConfig(String mac) {
        try {
            JSONObject all = getMenuOverlayCursor();
            JSONObject value = all.optJSONObject(normalizeKey(mac));
            // Returns a copy re-parsed from text, so edits by the caller do not change the object
            // getMenuOverlayCursor returned. An unknown mac yields an empty object.
            return value == null ? new JSONObject() : new JSONObject(value.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Moves an overlay's position and size from the key built with defaultSkin to the key built
     * with skin. If both canonical entries already exist, it returns true and writes nothing. Any
     * canonical entry it cannot fill is stored as an empty object, so the next call returns early.
     * The result is that of commit(), so false means the write did not persist.
     */
    boolean ensureOverlayEntry(String mac, int slot, String panel, String skin, String defaultSkin) {
        try {
            JSONObject positions = new JSONObject(prefs.getString("menu_overlay_positions", "{}"));
            JSONObject sizes = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
            String canonical = overlayKey(mac, slot, panel, skin);
            if (positions.has(canonical) && sizes.has(canonical)) return true;

            String legacy = overlayKey(mac, slot, panel, defaultSkin);
            // The first run stamps the current vehicle profile id. Legacy entries are copied only
            // while the vehicle profile id still equals that stamp, so values saved under another
            // vehicle are never carried over.
            if (!positions.has("theme.v2:legacy-vehicle")) {
                positions.put("theme.v2:legacy-vehicle", getVehicleProfileId());
            }
            boolean legacyVehicle = getVehicleProfileId().equals(positions.optString("theme.v2:legacy-vehicle"));
            JSONObject position = legacyVehicle ? positions.optJSONObject(legacy) : null;
            // Only the center layout falls back to the older key built without a skin.
            if (legacyVehicle && position == null && CENTER_LAYOUT.equals(defaultSkin)) {
                position = positions.optJSONObject(buildKey(mac, slot, panel));
            }
            JSONObject size = legacyVehicle ? sizes.optJSONObject(legacy) : null;
            if (!positions.has(canonical)) {
                positions.put(canonical, position == null ? new JSONObject() : position);
            }
            if (!sizes.has(canonical)) {
                sizes.put(canonical, size == null ? new JSONObject() : size);
            }
            return prefs.edit()
                    .putString("menu_overlay_positions", positions.toString())
                    .putString("menu_overlay_sizes", sizes.toString())
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public String getSelectorActiveFunction() {
        return prefs.getString("selector_active_function", "");
    }

    public void setBackgroundMode(String mode) {
        // Unknown values are stored as auto.
        if (!AUTO_MODE.equals(mode) && !LIGHT_MODE.equals(mode) && !DARK_MODE.equals(mode)) {
            mode = AUTO_MODE;
        }
        prefs.edit().putString("bg_mode", mode).apply();
    }

    public void setMapRightGesture(String value) {
        setMapGesture("right", "map_right", value);
    }

    public void setHeight(int height) {
        // Height is clamped to 52..1000.
        putScopedInt("h", Math.max(52, Math.min(1000, height)));
    }

    /**
     * A device not yet known is enabled and gets its binding revision bumped before the profile
     * list is written. An existing entry with the same normalized mac is replaced in place,
     * keeping list order.
     */
    public void saveDeviceProfile(String mac, String name, String kind, String firmware, String brand) {
        String normalized = normalizeKey(mac);
        if (normalized.isEmpty()) return;
        boolean isNewProfile = !hasDevice(normalized);
        if (isNewProfile) {
            prefs.edit()
                    .putBoolean("device_enabled" + deviceSuffix(normalized), true)
                    .putLong("binding_revision" + deviceSuffix(normalized), getBindingRevision(normalized) + 1)
                    .apply();
        }
        List<DeviceInfo> list = loadProfiles();
        DeviceInfo incoming = new DeviceInfo(normalized, name, kind, firmware, brand);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).mac.equals(normalized)) {
                list.set(i, incoming);
                found = true;
                break;
            }
        }
        if (!found) list.add(incoming);
        JSONArray array = new JSONArray();
        for (DeviceInfo info : list) {
            try {
                array.put(new JSONObject()
                        .put("mac", info.mac)
                        .put("deviceId", info.deviceId)
                        .put("name", info.name)
                        .put("kind", info.kind)
                        .put("fw", info.firmware)
                        .put("brand", info.brand));
            } catch (Throwable ignored) {
            }
        }
        prefs.edit().putString("device_profiles", array.toString()).apply();
        // 新加入的设备在未有显式配置时默认开启 GATT 增强、关闭自动断开。
        if (!found && isKnobNavigable(normalized)) {
            String suffix = deviceSuffix(normalized);
            SharedPreferences.Editor seed = prefs.edit();
            if (!prefs.contains("gatt_enhance" + suffix)) {
                seed.putBoolean("gatt_enhance" + suffix, true);
            }
            if (!prefs.contains("gatt_auto_disconnect" + suffix)) {
                seed.putBoolean("gatt_auto_disconnect" + suffix, false);
            }
            seed.apply();
        }
        initDevicePrefs(normalized);
    }

    boolean setDayNightForAll(java.util.List<String> macs, String mode) {
        if (macs == null || macs.isEmpty()) return false;
        boolean ok = true;
        // Uses &= so every mac is tried even after a failure. Each call commits separately, so a
        // false result can still leave some devices updated.
        for (String mac : macs) ok &= setAdjustDayNight(mac, mode);
        return ok;
    }

    public int getItemHeight(ControlBindingStore.Binding item) {
        // A non-positive height means none is set and falls back to the default. Set values are
        // clamped to 48..120.
        int value = ControlBindingStore.heightOf(item);
        if (value <= 0) return getDefaultItemHeight();
        return Math.max(48, Math.min(120, value));
    }

    public int getProfileCode(String mac, String type) {
        // The profile and simulated device are looked up by type, while mac is passed on as the
        // icon argument. A simulated device's display name takes precedence over the profile name.
        DeviceInfo info = findProfile(type);
        SimulatedDevices.DeviceModel empty = SimulatedDevices.findDevice(type);
        String kind = info == null ? getKind() : info.kind;
        String brand = info == null ? getBrand() : info.brand;
        String name = empty != null ? empty.displayName : info == null ? getDeviceName() : info.name;
        return resolveIconRes(mac, kind, brand, resolveBrand(type), name);
    }

    public String getActiveFunction(String mac) {
        String suffix = deviceSuffix(mac);
        // Without a device suffix, or without a per-device value, the global active function is
        // used.
        return suffix.isEmpty() ? getSelectorActiveFunction()
                : prefs.getString("selector_active_function" + suffix, getSelectorActiveFunction());
    }

    public void setBluetoothAutoRecovery(boolean enabled) {
        prefs.edit().putBoolean("bluetooth_auto_recovery", enabled).apply();
    }

    public void setMapStickerGesture(String value) {
        setMapGesture("sticker", "map_sticker", value);
    }

    public void setOrientation(String value) {
        // Anything other than "vertical" is stored as horizontal.
        putScopedString("orient", "vertical".equals(value) ? "vertical" : "horizontal");
    }

    public boolean isLegacyControlMode(String mac) {
        // Checked in order: the per-device mode, then the global mode, then "legacy".
        String controlMode = prefs.getString("device_control_mode"
                + deviceSuffix(mac), prefs.getString("device_control_mode", "legacy"));
        return "legacy".equals(controlMode);
    }

    boolean setAdjustStyleForAll(java.util.List<String> macs, String skin) {
        if (macs == null || macs.isEmpty() || !isProStyle(skin)) return false;
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust_style", "{}"));
            JSONObject enabled = new JSONObject(prefs.getString("menu_overlay_adjust", "{}"));
            for (String mac : macs) {
                String key = normalizeKey(mac);
                // An empty key aborts the batch before anything is stored. Each listed device also
                // gets adjustment switched on alongside the style.
                if (key.isEmpty()) return false;
                all.put(key, normalizeSkin(skin));
                enabled.put(key, true);
            }
            return prefs.edit().putString("menu_overlay_adjust_style", all.toString())
                    .putString("menu_overlay_adjust", enabled.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    String getLayoutMode(String mac) {
        if (getOverlayCards3d(mac)) {
            // "cards" is returned only when 3D cards are on and ThemePackageManager reports
            // entitlement. Otherwise the stored layout is used.
            return ThemePackageManager.isEntitled(context, this, mac) ? "cards" : getLayoutFor(mac);
        }
        return getLayoutFor(mac);
    }

    boolean isOverlayDriveModel(String mac) {
        try {
            return new JSONObject(prefs.getString("menu_overlay_drive_model", "{}"))
                    .optBoolean(normalizeKey(mac), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public int getAlphaValue() {
        return loadClampedInt("alpha", defaultAlpha(getSelectorStyle()), 0, 100);
    }

    /**
     * The global brand is written first and then read back through getBrand(), so the current
     * device profile is re-saved with the stored value. Null becomes "lynk".
     */
    public void setBrand(String brand) {
        prefs.edit().putString("brand", brand == null ? "lynk" : brand).apply();
        DeviceInfo current = findProfile(getCurrentMac());
        if (current != null) {
            saveDeviceProfile(current.mac, current.name, current.kind, current.firmware, getBrand());
        }
    }

    boolean setAdjustEnabled(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) return false;
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust", "{}"));
            if (enabled) all.put(key, true);
            else all.remove(key);
            return prefs.edit().putString("menu_overlay_adjust", all.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setPlate(String value) {
        putScopedString("plate", normalizePlate(value));
    }

    public void applyVerticalLayout(int count) {
        String style = getSelectorStyle();
        boolean rail = "rail".equals(style);
        setOrientation("vertical");
        if (rail) {
            setColumns(1);
            // The vertical rail uses one row per item, clamped to 6..8.
            setRows(Math.max(6, Math.min(8, Math.max(1, count))));
            setWidth(300);
            if (getDefaultHeight() < 640) setHeight(720);
            return;
        }
        if (getCols() > 2) setColumns(1);
        // Rows become max(current rows, count) limited to 1..12. setRows caps bar and dock styles
        // at 3.
        setRows(Math.max(1, Math.min(12, Math.max(getSelectorRows(), Math.max(1, count)))));
        // Width is reduced only above 720 and then set to at most 420.
        if (getWidth() > 720) setWidth(Math.min(420, getWidth()));
        if (getDefaultHeight() < 96) setHeight(110);
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", true);
    }

    /**
     * Sum of three per-device counters. Increasing any one of them changes the result, so callers
     * can compare it to detect a change.
     */
    public long getCombinedRevision(String mac) {
        return getBindingRevision(mac) + getDeviceEnabledRevision(mac)
                + prefs.getLong("knob_nav_revision" + deviceSuffix(mac), 0L);
    }

    String getDriveSkin(String mac) {
        try {
            return normalizeBrandCode(new JSONObject(prefs.getString("menu_overlay_drive_skin", "{}"))
                    .optString(normalizeKey(mac), BRAND_LYNK08));
        } catch (Exception ignored) { return BRAND_LYNK08; }
    }

    public boolean isSelectorAutoConfirm(String mac) {
        String suffix = deviceSuffix(mac);
        // Always false when the mac gives no device suffix.
        return !suffix.isEmpty() && prefs.getBoolean("selector_auto_confirm" + suffix, false);
    }

    public void setCloudUrl(String value) {
        prefs.edit().putString("cloud_url", value == null ? "" : value.trim()).apply();
    }

    boolean setAdjustDayNight(String mac, String mode) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) return false;
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust_daynight", "{}"));
            // Any mode other than auto, light or dark removes the device entry instead of storing
            // it.
            if (mode != null && !mode.isEmpty() && (AUTO_MODE.equals(mode)
                    || LIGHT_MODE.equals(mode) || DARK_MODE.equals(mode))) all.put(key, mode);
            else all.remove(key);
            return prefs.edit().putString("menu_overlay_adjust_daynight", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setReturnGesture(String mac, String gesture) {
        // Anything other than "long" is stored as "double".
        prefs.edit().putString("selector_return_gesture" + deviceSuffix(mac),
                "long".equals(gesture) ? "long" : "double").apply();
    }

    public String getVehicleMake() {
        return prefs.getString("vehicle_make", "");
    }

    public boolean isAutoStart() {
        return prefs.getBoolean("auto_start", true);
    }

    public long getEnabledRevision() {
        return prefs.getLong("enabled_revision", 0);
    }

    void bumpBindingRevision2(String mac) {
        // Only known devices get a revision bump. Unknown macs are ignored.
        if (!hasDevice(mac)) return;
        prefs.edit().putLong("binding_revision" + deviceSuffix(mac),
                getBindingRevision(mac) + 1).apply();
    }

    String getLayoutFor(String mac) {
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_layouts", "{}"));
            return normalizePosition(all.optString(normalizeKey(mac), CENTER_LAYOUT));
        } catch (Exception ignored) {
            return CENTER_LAYOUT;
        }
    }

    public String getChipTheme() {
        return normalizeFaceStyle(prefs.getString("selector_chip_theme", "flat"));
    }

    public void setControlBarStyle(String value) {
        prefs.edit().putString("control_bar_style", normalizeSize(value)).apply();
    }

    boolean setAdjustStyle(String mac, String style) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) return false;
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust_style", "{}"));
            all.put(key, normalizeSkin(style));
            return prefs.edit().putString("menu_overlay_adjust_style", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setRows(int count) {
        String style = getSelectorStyle();
        // Bar and dock styles allow at most 3 rows and all others 12. ensureCapacity uses the same
        // limit.
        int max = "bar".equals(style) || "dock".equals(style) ? 3 : 12;
        putScopedInt("rows", Math.max(1, Math.min(max, count)));
    }

    public String getVehicleModel() {
        return prefs.getString("vehicle_model", "");
    }

    public boolean isBatteryOptPrompted() {
        return prefs.getBoolean("battery_opt_prompted", false);
    }

    public DeviceEntry getFirstDevice(String mac) {
        List<DeviceEntry> items = findScenesFor(mac);
        return items.isEmpty() ? createScene(getActionLabel(mac), mac) : items.get(0);
    }

    public String resolveBrand(String mac) {
        // Checked in order: Ulanzi name, then simulated model key, then the stored peripheral
        // preset. It returns an empty string when there is no context or the lookup throws.
        if (DeviceConstants.isUlanziName(mac)) return "ulanzi_d100h";
        SimulatedDevices.DeviceModel model = SimulatedDevices.findDevice(mac);
        if (model != null) return model.modelKey == null ? "" : model.modelKey;
        if (context == null) return "";
        try {
            return new PeripheralProtocolStore(context).getPreset(mac);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public String getThemeLabel2() {
        String style = getChipTheme();
        for (int i = 0; i < CARD_STYLE_IDS.length; i++) {
            if (CARD_STYLE_IDS[i].equals(style)) return CARD_STYLE_LABELS[i];
        }
        // Unknown or unmatched styles show the first label.
        return CARD_STYLE_LABELS[0];
    }

    public void setControlMode(String mac, String mode) {
        String normalizedMode = "direct".equals(mode) ? "direct"
                : "functions".equals(mode) ? "functions" : "legacy";
        // Every mode change also clears the per-device function lock.
        prefs.edit()
                .putString("device_control_mode" + deviceSuffix(mac), normalizedMode)
                .putBoolean("selector_function_locked" + deviceSuffix(mac), false)
                .apply();
    }

    boolean saveBrowseDirection(String mac, boolean forward, int direction) {
        String key = normalizeKey(mac);
        // Direction must be exactly -1 or 1. The value is merged into the device's object under
        // the clockwise or counterclockwise field, leaving the other field intact.
        if (key.isEmpty() || (direction != -1 && direction != 1)) return false;
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_card_browse_direction", "{}"));
            JSONObject value = all.optJSONObject(key);
            if (value == null) value = new JSONObject();
            value.put(forward ? "clockwise" : "counterclockwise", direction);
            all.put(key, value);
            return prefs.edit().putString("menu_card_browse_direction", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setScale(int scale) {
        // Scale is clamped to 70..150.
        putScopedInt("scale", Math.max(70, Math.min(150, scale)));
    }

    public boolean isVehicleProfileConfirmed() {
        return prefs.getBoolean("vehicle_profile_confirmed", false);
    }

    public String getBgMode() {
        return prefs.getString("bg_mode", AUTO_MODE);
    }

    /**
     * Grows the grid so count items fit and returns true when it changed the layout. It returns
     * false for count <= 0, for focus-like or circular styles, and when columns * rows already
     * hold count.
     */
    public boolean ensureCapacity(int count) {
        if (count <= 0) return false;
        String style = getSelectorStyle();
        if (isFocusLikePosition(style) || isCircularPosition(style)) return false;
        // Rail only grows rows, and only when horizontal, capped at 8. It still returns true for a
        // vertical rail even though nothing was changed.
        if ("rail".equals(style)) {
            int railColumns = getCols();
            int railRows = getSelectorRows();
            if (count <= railColumns * railRows) return false;
            if (isHorizontalLayout()) {
                setRows(Math.min(8, Math.max(railRows, (count + Math.max(1, railColumns) - 1) / Math.max(1, railColumns))));
            }
            return true;
        }
        int columns = getCols();
        int rowsValue = getSelectorRows();
        int currentCapacity = columns * rowsValue;
        if (count <= currentCapacity) return false;
        boolean horizontal = !"vertical".equals(getOrientation());
        int maxRows = "bar".equals(style) || "dock".equals(style) ? 3 : 12;
        if (horizontal) {
            // Ceiling division, e.g. count 10 with 3 columns gives 4 rows. For bar or dock rows
            // stop at 3, and columns grow instead: 20 items with 4 columns gives 3 rows and 7
            // columns.
            int neededRows = (count + columns - 1) / columns;
            if (neededRows > maxRows) {
                setRows(maxRows);
                setColumns(Math.min(12, Math.max(columns, (count + maxRows - 1) / maxRows)));
            } else setRows(neededRows);
        } else {
            // Vertical grids grow columns up to 12, then rows: 30 items with 2 rows gives 12
            // columns and max(2, ceil(30/12)) = 3 rows.
            int neededColumns = (count + rowsValue - 1) / rowsValue;
            if (neededColumns > 12) {
                setColumns(12);
                setRows(Math.min(maxRows, Math.max(rowsValue, (count + 11) / 12)));
            } else setColumns(neededColumns);
        }
        if (getDefaultHeight() < 96 && !"rail".equals(style)) setHeight(96);
        return true;
    }

    public boolean hasCustomKind(String mac) {
        DeviceInfo info = findProfile(mac);
        return info != null && !"knob".equals(info.kind);
    }

    public int getCols() {
        return loadClampedInt("cols", railSlotCount(getSelectorStyle()), 1, 12);
    }

    boolean saveOverlaySizes(Map<String, String> skinsByMac, int slot, int widthPercent, int heightPercent) {
        if (skinsByMac == null || skinsByMac.isEmpty() || slot < 0
                || widthPercent <= 0 || heightPercent <= 0) return false;
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
            for (Map.Entry<String, String> entry : skinsByMac.entrySet()) {
                String skin = entry.getValue();
                // theme.v2 skins store the same size under all eight panel regions, while other
                // skins use a single "panel" region. Both values are clamped to 0..10000.
                String[] regions = skin != null && skin.startsWith("theme.v2:")
                        ? new String[]{"panel_temp", "panel_fan", "panel_volume", "panel_power",
                                "panel_toggle", "panel_seat", "panel_chips", "panel_generic"}
                        : new String[]{"panel"};
                for (String region : regions) {
                    all.put(overlayKey(entry.getKey(), slot, region, skin),
                            new JSONObject()
                                    .put("w", BasisPointMath.clamp(widthPercent, 0, 10000))
                                    .put("h", BasisPointMath.clamp(heightPercent, 0, 10000)));
                }
            }
            // Any JSON failure aborts the batch, so either all entries are written or none.
            return prefs.edit().putString("menu_overlay_sizes", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

}
