/*
 * Builds the outside-audio routes for the current car model, turns them into display text, and
 * stores the user's chosen route in a private SharedPreferences file. Routes come from
 * buildRoutes, which picks channels first by device model and then by car model id. The
 * availability, save, load and single-route helpers all rebuild that list on each call. A route is
 * identified only by its key() string, so a stored choice matches only while the car id, the
 * cached system version, the channel and the sub-channel stay the same. Say routes are built apart
 * from this list and are added only by buildRoutesWithSay.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class AudioRouteManager {
    /**
     * Preference file that holds both the per-route boolean flags and the per-car "selected|"
     * pointers written by saveSelectedRoute.
     */
    private static final String PREFS_NAME = "outside_audio_routes";
    /**
     * Part of both key() and routeKey(), so changing it makes every stored selection stop matching
     * the rebuilt routes.
     */
    static final int FORMAT_VERSION = 1;

    private AudioRouteManager() {}

    /**
     * One playback option: a car identity plus a channel and sub-channel, or a Say route when
     * usesSay is set. Null text fields become empty strings, so key() never contains "null".
     */
    static final class AudioRoute {
        final String carId;
        final String carName;
        final int channel;
        final int subChannel;
        final String label;
        final boolean usesSay;

        AudioRoute(String carId, String carName, int channel, int subChannel, String label) {
            this(carId, carName, channel, subChannel, label, false);
        }

        AudioRoute(String carId, String carName, int channel, int subChannel, String label, boolean usesSay) {
            this.carId = carId == null ? "" : carId;
            this.carName = carName == null ? "" : carName;
            this.channel = channel;
            this.subChannel = subChannel;
            this.label = label == null ? "" : label;
            this.usesSay = usesSay;
        }

        /**
         * Identity used for preference lookups and for matching a saved route against rebuilt
         * ones. For example, car "lynk-08", name "X", channel 72 and sub-channel 56 give
         * "lynk-08|X|v1|72|56", and a Say route adds "|say-pcm-v1". The label is not part of the
         * key.
         */
        String key() {
            return carId + "|" + carName + "|v" + FORMAT_VERSION + "|" + channel + "|" + subChannel + (usesSay ? "|say-pcm-v1" : "");
        }

        boolean hasSubChannel() { return subChannel > 0; }
    }

    /**
     * Returns an empty list when the current car id is blank. Otherwise it returns one route, or
     * two routes (channels 9 and 29) for geely-galaxy-l6-2024. Device-model checks run before the
     * car id checks, so on those head units the car id only fills carId and carName.
     */
    static List<AudioRoute> buildRoutes(Context context) {
        String key = CarModels.getCurrent().id;
        // carName is the trimmed systemVersion from the cached catalog, so the same car with a
        // different cached version produces different keys.
        String carName = readSystemVersion(context, key);
        ArrayList<AudioRoute> routes = new ArrayList<>();
        if (key == null || key.trim().isEmpty()) return routes;
        if ("se1000_dx11_slave".equals(Build.MODEL)) {
            routes.add(new AudioRoute(key, carName, 72, 56, "Hey 领克08车机配置"));
        } else if ("se1000_ds11_slave".equals(Build.MODEL)) {
            routes.add(new AudioRoute(key, carName, 72, 55, "Hey 领克07车机配置"));
        } else if ("G733".equals(Build.MODEL) || "G636".equals(Build.MODEL)) {
            routes.add(new AudioRoute(key, carName, 15, 0, "Hey 车机配置"));
        } else if ("E245".equals(Build.MODEL) || "P181-E04".equals(Build.MODEL)) {
            routes.add(new AudioRoute(key, carName, 73, 0, "Hey 车机配置"));
        } else if ("lynk-08".equals(key)) {
            routes.add(new AudioRoute(key, carName, 72, 56, "EVCC 领克08外放规则"));
        } else if ("lynk-07".equals(key)) {
            routes.add(new AudioRoute(key, carName, 72, 55, "EVCC 领克07功放配置"));
        } else if ("geely-galaxy-e5-2024".equals(key)) {
            routes.add(new AudioRoute(key, carName, 73, 0, "EVCC 银河E5外放规则"));
        } else if ("geely-galaxy-l6-2024".equals(key)) {
            routes.add(new AudioRoute(key, carName, 9, 0, "银河L6通道9"));
            routes.add(new AudioRoute(key, carName, 29, 0, "银河L6通道29"));
        } else if ("geely-galaxy-l7".equals(key) || "geely-galaxy-l6-g733".equals(key)) {
            routes.add(new AudioRoute(key, carName, 15, 0, "已登记车型外放配置"));
        } else {
            // Any other car id falls back to channel 73 labelled "默认方案"; describeRoute recognises
            // this route by that label.
            routes.add(new AudioRoute(key, carName, 73, 0, "默认方案"));
        }
        return routes;
    }

    /**
     * The Say route always uses channel 1, sub-channel 0 and usesSay=true. It is built even for an
     * empty car id, so callers check the id themselves.
     */
    static AudioRoute buildSayRoute(Context context) {
        String key = CarModels.getCurrent().id;
        return new AudioRoute(key, readSystemVersion(context, key), 1, 0, "Say 本机推流", true);
    }

    static List<AudioRoute> buildRoutesWithSay(Context context) {
        ArrayList<AudioRoute> routes = new ArrayList<>(buildRoutes(context));
        if (!CarModels.getCurrent().id.isEmpty()) routes.add(buildSayRoute(context));
        return routes;
    }

    /**
     * The suffix separates three cases: the fallback route (matched by its label), the two L6
     * channels the user picks by hand, and routes matched by car model.
     */
    static String describeRoute(AudioRoute route) {
        if (route.usesSay) {
            return "当前车型：" + CarModels.findModel(route.carId).displayName + " · 通过 Say 车外播放";
        }
        StringBuilder text = new StringBuilder();
        text.append("当前车型：").append(CarModels.findModel(route.carId).displayName);
        text.append(" · 车外通道 ").append(route.channel);
        if ("默认方案".equals(route.label)) text.append("（默认方案，需试听确认）");
        else if ("geely-galaxy-l6-2024".equals(route.carId) && (route.channel == 9 || route.channel == 29)) {
            text.append("（手动选择）");
        } else {
            text.append("（按车型匹配）");
        }
        return text.toString();
    }

    /**
     * When there is no single route but the list is not empty, the car has several routes (the L6
     * case), so the text for choosing a channel by hand is shown. An empty list means the car is
     * not supported.
     */
    static String describeCurrentRoute(Context context) {
        AudioRoute route = findSingleRoute(context);
        if (route == null && hasRoutes(context)) {
            return "当前车型：" + CarModels.getCurrent().displayName
                    + " · 自选通道 9 / 29";
        }
        return route == null
                ? "当前车型暂不支持，后续待研究" : describeRoute(route);
    }

    static String describeOutput(AudioRoute route) {
        return route.usesSay ? "通过 Say 车外播放" : "车机直接输出 · 通道 " + route.channel;
    }

    /**
     * A Say route must have a non-empty car id and match the rebuilt Say route's key. Any other
     * route must match a key in the current buildRoutes list, so a route saved under an older
     * system version or channel table is rejected.
     */
    static boolean isRouteAvailable(Context context, AudioRoute selected) {
        if (selected == null) return false;
        if (selected.usesSay) {
            return !selected.carId.isEmpty() && buildSayRoute(context).key().equals(selected.key());
        }
        for (AudioRoute route : buildRoutes(context)) {
            if (route.key().equals(selected.key())) return true;
        }
        return false;
    }

    /**
     * Unavailable routes are dropped with no message. Each save sets a true flag under the route's
     * key, and for non-Say routes it also overwrites the per-car pointer that loadSelectedRoute
     * checks first. Flags from earlier saves are not cleared, and apply() writes asynchronously.
     */
    static void saveSelectedRoute(Context context, AudioRoute selected) {
        if (!isRouteAvailable(context, selected)) return;
        boolean usesSay = selected.usesSay;
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (!usesSay) editor.putString(routeKey(selected), selected.key());
        editor.putBoolean(selected.key(), true).apply();
    }

    /**
     * Walks the current routes in order. A flagged route that the pointer names is returned at
     * once; otherwise the result is the only flagged route, or null when none or several are
     * flagged. Only buildRoutes is scanned, so a Say selection is never returned here.
     */
    static AudioRoute loadSelectedRoute(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        AudioRoute found = null;
        int selectedCount = 0;
        for (AudioRoute route : buildRoutes(context)) {
            if (!prefs.getBoolean(route.key(), false)) continue;
            if (route.key().equals(prefs.getString(routeKey(route), ""))) return route;
            found = route;
            selectedCount++;
        }
        return selectedCount == 1 ? found : null;
    }

    /**
     * Returns null both when there are no routes and when there are several.
     */
    static AudioRoute findSingleRoute(Context context) {
        List<AudioRoute> routes = buildRoutes(context);
        return routes.size() == 1 ? routes.get(0) : null;
    }

    static boolean hasRoutes(Context context) { return !buildRoutes(context).isEmpty(); }

    static String getSetupHint() {
        return "请在同一台车机安装支持本机推流的最新版 Say，完成激活后开启“音频播放 → 外部音频 → 实时推流 → 后台接收”。无需填写连接参数。";
    }

    static String getUnsupportedNote() {
        return "当前车型：" + CarModels.getCurrent().displayName
                + "\n车外音频与喊话暂不支持，后续待研究。";
    }

    /**
     * Any failure in the catalog lookup, and a missing field, both give an empty string.
     */
    static String readSystemVersion(Context context, String key) {
        try {
            JSONObject config = CloudCatalog.loadCachedCatalog(context, key);
            return config != null ? config.optString("systemVersion", "").trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * Keeps one pointer per car id and system version, independent of channel, so saving another
     * route of the same car replaces it.
     */
    private static String routeKey(AudioRoute route) {
        return "selected|" + route.carId + "|" + route.carName + "|v" + FORMAT_VERSION;
    }
}
