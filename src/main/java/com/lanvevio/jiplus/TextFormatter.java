/*
 * Translates English spec identifiers and reported values into the Chinese text shown in the UI.
 * Five static lookup tables are filled once by the static initializer and only read afterwards.
 * typeLabel, propertyLabel and actionLabel each reduce a JSON node's "type" through
 * MeshDeviceModel.getSpecType and look the result up in their own table. When that fails they fall
 * back to the node's description or a spaced-out short type. unitSymbol and normalizeValue work on
 * plain strings and lowercase them first, and stateText turns a boolean into wording chosen by
 * property type.
 */
package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** 英文协议枚举到中文 UI 文本的集中映射。 */
final class TextFormatter {

    /**
     * Keys are short type names compared exactly, since lookupLabel does not lowercase them; a key
     * missing here makes typeLabel fall back to the node's description or the short type itself.
     */
    private static final Map<String, String> typeNames = new HashMap<>();
    /**
     * Several keys share one label, for example "on" and "switch-status" both show 开关, so a label
     * cannot be mapped back to a single key.
     */
    private static final Map<String, String> propertyNames = new HashMap<>();
    private static final Map<String, String> actionNames = new HashMap<>();
    private static final Map<String, String> unitNames = new HashMap<>();
    private static final Map<String, String> valueNames = new HashMap<>();

    static {
        typeNames.put("light", "灯光");
        typeNames.put("switch", "开关");
        typeNames.put("outlet", "插座");
        typeNames.put("air-conditioner", "空调");
        typeNames.put("air-purifier", "空气净化");
        typeNames.put("air-fresh", "新风");
        typeNames.put("fan", "风扇");
        typeNames.put("fan-control", "风速");
        typeNames.put("heater", "取暖");
        typeNames.put("bath-heater", "浴霸");
        typeNames.put("water-heater", "热水器");
        typeNames.put("humidifier", "加湿");
        typeNames.put("dehumidifier", "除湿");
        typeNames.put("hood", "烟机");
        typeNames.put("washer", "洗衣机");
        typeNames.put("dishwasher", "洗碗机");
        typeNames.put("clothes-dryer", "干衣机");
        typeNames.put("dryer", "烘干");
        typeNames.put("fridge", "冰箱");
        typeNames.put("vacuum", "扫地机");
        typeNames.put("airer", "晾衣架");
        typeNames.put("curtain", "窗帘");
        typeNames.put("roller-shutter", "卷帘");
        typeNames.put("motor-control", "电机");
        typeNames.put("environment", "环境");
        typeNames.put("indicator-light", "指示灯");
        typeNames.put("battery", "电池");
        typeNames.put("alarm", "报警");
        typeNames.put("device-information", "设备信息");
        typeNames.put("speaker", "扬声器");
        typeNames.put("microphone", "麦克风");
        typeNames.put("play-control", "播放控制");
        typeNames.put("intelligent-speaker", "智能音箱");
        typeNames.put("clock", "闹钟");
        typeNames.put("countdown", "倒计时");
        typeNames.put("electricity", "用电");
        typeNames.put("maintenance", "维护");
        typeNames.put("enhance", "增强");
        typeNames.put("temperature-humidity-sensor", "温湿度");
        typeNames.put("motion-sensor", "人体感应");
        typeNames.put("occupancy-sensor", "人体存在");
        typeNames.put("illumination-sensor", "光照");
        typeNames.put("water-purifier", "净水");
        typeNames.put("cooker", "电饭煲");
        typeNames.put("kettle", "电水壶");
        typeNames.put("coffee-machine", "咖啡机");
        typeNames.put("pressure-cooker", "压力锅");
        typeNames.put("induction-cooker", "电磁炉");
        typeNames.put("microwave-oven", "微波炉");
        typeNames.put("oven", "烤箱");
        typeNames.put("steamer", "蒸箱");
        typeNames.put("air-fryer", "空气炸锅");
        typeNames.put("smart-stove", "灶具");
        typeNames.put("integrated-stove", "集成灶");
        typeNames.put("water-dispenser", "饮水机");
        typeNames.put("thermostat", "温控");
        typeNames.put("projector", "投影仪");
        typeNames.put("television", "电视");
        typeNames.put("tv-box", "机顶盒");
        typeNames.put("camera", "摄像机");
        typeNames.put("physical-controls-locked", "实体按键锁");
        typeNames.put("reminder", "提醒");
        typeNames.put("air-monitor", "空气质量");
        typeNames.put("relay", "继电器");

        propertyNames.put("on", "开关");
        propertyNames.put("switch-status", "开关");
        propertyNames.put("power", "电源");
        propertyNames.put("power-state", "电源");
        propertyNames.put("brightness", "亮度");
        propertyNames.put("color-temperature", "色温");
        propertyNames.put("color", "颜色");
        propertyNames.put("mode", "模式");
        propertyNames.put("target-temperature", "目标温度");
        propertyNames.put("temperature", "温度");
        propertyNames.put("target-water-temperature", "目标水温");
        propertyNames.put("relative-humidity", "湿度");
        propertyNames.put("humidity", "湿度");
        propertyNames.put("fan-level", "风速");
        propertyNames.put("fan-percent", "风速");
        propertyNames.put("vertical-swing", "上下摆风");
        propertyNames.put("horizontal-swing", "左右摆风");
        propertyNames.put("swing", "摆风");
        propertyNames.put("volume", "音量");
        propertyNames.put("mute", "静音");
        propertyNames.put("playing-state", "播放状态");
        propertyNames.put("motion-state", "有人移动");
        propertyNames.put("occupancy", "有人");
        propertyNames.put("illumination", "光照");
        propertyNames.put("no-motion-duration", "无人判定时长");
        propertyNames.put("battery-level", "电量");
        // Keys containing dots such as "pm2.5" must match the short type exactly; the "-density"
        // variants further down show the same label.
        propertyNames.put("pm2.5", "PM2.5");
        propertyNames.put("pm10", "PM10");
        propertyNames.put("air-quality", "空气质量");
        propertyNames.put("eco", "节能");
        // The same key can mean different things per table: as a property "heater" shows 辅热 while
        // typeNames shows 取暖, and "electricity" is 功率 here but 用电 as a type.
        propertyNames.put("heater", "辅热");
        propertyNames.put("dryer", "干燥");
        propertyNames.put("sleep-mode", "睡眠模式");
        propertyNames.put("sleep", "休眠");
        propertyNames.put("alarm", "报警");
        propertyNames.put("electricity", "功率");
        propertyNames.put("elec-count", "用电量");
        propertyNames.put("running-duration", "运行时长");
        propertyNames.put("filter-life-level", "滤芯剩余");
        propertyNames.put("filter-used-time", "滤芯已用");
        propertyNames.put("water-level", "水位");
        propertyNames.put("status", "状态");
        propertyNames.put("working", "工作状态");
        propertyNames.put("fault", "故障");
        propertyNames.put("error", "故障");
        propertyNames.put("clean", "清洁");
        propertyNames.put("examine", "自检");
        propertyNames.put("timer", "定时");
        propertyNames.put("countdown", "倒计时");
        propertyNames.put("channel", "频道");
        propertyNames.put("input-source", "输入源");
        propertyNames.put("child-lock", "童锁");
        propertyNames.put("screen-brightness", "屏幕亮度");
        propertyNames.put("motor-control", "电机");
        propertyNames.put("motor-reverse", "反转");
        propertyNames.put("current-position", "当前位置");
        propertyNames.put("target-position", "目标位置");
        propertyNames.put("manufacturer", "厂商");
        propertyNames.put("model", "型号");
        propertyNames.put("serial-number", "序列号");
        propertyNames.put("firmware-revision", "固件版本");
        propertyNames.put("silent-execution", "静默执行");
        propertyNames.put("text-content", "文本内容");
        propertyNames.put("audio-id", "音频 ID");
        propertyNames.put("temperature-humidity", "温湿度");
        propertyNames.put("occupancy-status", "有人状态");
        propertyNames.put("no-one-determine-time", "无人判定时长");
        propertyNames.put("has-someone-duration", "有人持续时长");
        propertyNames.put("someone-duration", "有人持续时长");
        propertyNames.put("no-one-duration", "无人持续时长");
        propertyNames.put("detect-distance", "探测距离");
        propertyNames.put("detection-distance", "探测距离");
        propertyNames.put("current-distance", "当前距离");
        propertyNames.put("sensitivity", "灵敏度");
        propertyNames.put("trigger-indicator", "触发指示");
        propertyNames.put("light-intensity", "光照强度");
        // Two spellings of carbon dioxide are listed so either short type shows the same label.
        propertyNames.put("carbon-dioxide", "CO₂");
        propertyNames.put("co2", "CO₂");
        propertyNames.put("tvoc", "TVOC");
        propertyNames.put("formaldehyde", "甲醛");
        propertyNames.put("signal-quality", "信号质量");
        propertyNames.put("air-quality-index", "空气质量指数");
        propertyNames.put("charging-state", "充电状态");
        propertyNames.put("door-state", "门状态");
        propertyNames.put("contact-state", "开合状态");
        propertyNames.put("water-shortage", "缺水");
        propertyNames.put("fault-code", "故障码");
        propertyNames.put("target-humidity", "目标湿度");
        propertyNames.put("fan-speed", "风速");
        propertyNames.put("speed-level", "风速");
        propertyNames.put("pm2.5-density", "PM2.5");
        propertyNames.put("pm10-density", "PM10");

        // Action keys overlap value keys such as "open", "close", "stop" and "pause"; the tables
        // are separate, so each is only reached through its own method.
        actionNames.put("play", "播放");
        actionNames.put("pause", "暂停");
        actionNames.put("next", "下一首");
        actionNames.put("previous", "上一首");
        actionNames.put("stop-alarm", "停止闹钟");
        actionNames.put("play-radio", "播放电台");
        actionNames.put("open", "打开");
        actionNames.put("close", "关闭");
        actionNames.put("stop", "停止");
        actionNames.put("start", "启动");
        actionNames.put("continue", "继续");
        actionNames.put("toggle", "切换");
        actionNames.put("wake-up", "唤醒");
        actionNames.put("play-text", "播报文本");
        actionNames.put("execute-text-directive", "执行文本指令");
        actionNames.put("self-check", "自检");
        actionNames.put("reset-filter-life", "重置滤芯");
        actionNames.put("stop-working", "停止工作");
        actionNames.put("start-sweep", "开始清扫");
        actionNames.put("stop-sweeping", "停止清扫");
        actionNames.put("start-charge", "开始充电");
        actionNames.put("stop-charge", "停止充电");
        actionNames.put("start-charge-and-sweep", "清扫并充电");
        actionNames.put("pause-sweeping", "暂停清扫");
        actionNames.put("continue-sweeping", "继续清扫");
        actionNames.put("identify", "查找设备");
        actionNames.put("reset", "重置");

        // Unit keys are lowercase because unitSymbol lowercases its input before lookup; a unit
        // not listed is returned as given, in its original case.
        unitNames.put("celsius", "℃");
        unitNames.put("kelvin", "K");
        unitNames.put("percentage", "%");
        unitNames.put("lux", "lx");
        unitNames.put("ppm", "ppm");
        unitNames.put("mg/m3", "mg/m³");
        unitNames.put("ug/m3", "µg/m³");
        unitNames.put("microgram-per-cubic-meter", "µg/m³");
        unitNames.put("volt", "V");
        unitNames.put("watt", "W");
        unitNames.put("kilowatt-hour", "kWh");
        unitNames.put("wh", "Wh");
        // Singular and plural spellings are both listed because lookup is by exact lowercase key
        // with no stemming.
        unitNames.put("millisecond", "毫秒");
        unitNames.put("milliseconds", "毫秒");
        unitNames.put("second", "秒");
        unitNames.put("seconds", "秒");
        unitNames.put("minute", "分钟");
        unitNames.put("minutes", "分钟");
        unitNames.put("hour", "小时");
        unitNames.put("hours", "小时");
        unitNames.put("day", "天");
        unitNames.put("days", "天");
        unitNames.put("arcdegrees", "°");
        unitNames.put("liter", "L");
        unitNames.put("m3", "m³");
        unitNames.put("cfm", "CFM");
        unitNames.put("pa", "Pa");
        unitNames.put("bar", "bar");
        unitNames.put("dbm", "dBm");
        unitNames.put("mah", "mAh");
        // "none" maps to an empty string so a unit-less value prints with no suffix, whereas
        // valueNames maps "none" to 无.
        unitNames.put("none", "");

        // Value keys are lowercase and may contain single inner spaces; normalizeValue trims and
        // lowercases but does not collapse inner whitespace, so "No  one" with two spaces is not
        // found.
        valueNames.put("no one", "无人");
        valueNames.put("someone", "有人");
        valueNames.put("has someone", "有人");
        valueNames.put("no motion", "无移动");
        valueNames.put("move", "有移动");
        valueNames.put("motion", "有移动");
        valueNames.put("open", "打开");
        valueNames.put("opening", "正在打开");
        valueNames.put("close", "关闭");
        valueNames.put("closing", "正在关闭");
        valueNames.put("pause", "暂停");
        valueNames.put("paused", "已暂停");
        valueNames.put("stop", "停止");
        valueNames.put("stopped", "已停止");
        valueNames.put("obstacle stop", "遇阻停止");
        // These only affect string values; booleans go through stateText, which uses 开启 and 关闭
        // instead.
        valueNames.put("on", "开");
        valueNames.put("off", "关");
        valueNames.put("idle", "待机");
        valueNames.put("auto", "自动");
        valueNames.put("automatic", "自动");
        valueNames.put("cool", "制冷");
        valueNames.put("heat", "制热");
        valueNames.put("dry", "除湿");
        valueNames.put("fan", "送风");
        valueNames.put("charging", "充电中");
        valueNames.put("not charging", "未充电");
        // Named levels live here; numeric "level N" strings are handled by the pattern in
        // normalizeValue instead.
        valueNames.put("low", "低");
        valueNames.put("medium", "中");
        valueNames.put("middle", "中");
        valueNames.put("high", "高");
        valueNames.put("normal", "标准");
        valueNames.put("silent", "静音");
        valueNames.put("strong", "强力");
        valueNames.put("sleep", "睡眠");
        valueNames.put("warm", "暖光");
        valueNames.put("cold", "冷光");
        valueNames.put("none", "无");
    }

    /**
     * Example: if the short type is "fan-control" the result is 风速; if it is an unlisted
     * "smart_lock" and the node has no description, the result is "smart lock".
     */
    static String typeLabel(JSONObject node) { return lookupLabel(typeNames, node); }

    static String propertyLabel(JSONObject node) { return lookupLabel(propertyNames, node); }

    static String actionLabel(JSONObject node) { return lookupLabel(actionNames, node); }

    /**
     * The argument must be non-null because it is lowercased directly. Example: "Celsius" gives ℃,
     * "None" gives an empty string, and "inch" comes back unchanged.
     */
    static String unitSymbol(String unit) {
        return unitNames.getOrDefault(unit.toLowerCase(Locale.ROOT), unit);
    }

    /**
     * Order of preference is table entry, then trimmed non-blank description, then the short type
     * with hyphens and underscores turned into spaces. optString yields an empty string for a
     * missing "type" or "description", so neither absence throws.
     */
    private static String lookupLabel(Map<String, String> table, JSONObject node) {
        String shortType = MeshDeviceModel.getSpecType(node.optString("type"));
        String label = table.get(shortType);
        if (label != null) return label;
        String fallback = node.optString("description").trim();
        return fallback.isEmpty() ? shortType.replace('-', ' ').replace('_', ' ') : fallback;
    }

    /** 将设备上报的英文枚举译成界面中文，未收录的原文保留。*/
    static String normalizeValue(String raw) {
        // raw must be non-null. The trimmed text, not the lowercased key, is what comes back when
        // nothing matches, so unknown values keep their case.
        String trimmed = raw.trim();
        String key = trimmed.toLowerCase(Locale.ROOT);
        String known = valueNames.get(key);
        if (known != null) return known;
        // String.matches needs the whole key to fit, so "level 3" and "level3" qualify but "level
        // 3a" does not; table entries win because they are checked first.
        if (key.matches("level\\s*\\d+")) {
            // Removing "level" and any following spaces leaves the digits. Example: "Level 2"
            // gives key "level 2", then "2", then 2档.
            return key.replaceFirst("level\\s*", "") + "档";
        }
        return trimmed;
    }

    /** 把设备布尔状态格式化成中文（开/关、有人、静音等各不相同）。*/
    static String stateText(String propertyType, boolean value) {
        // A null propertyType throws, as switching on a null String does. Any type not listed,
        // such as "on" or "brightness", gets the generic wording; stateText("mute", true) gives
        // 已静音 and stateText("brightness", false) gives 关闭.
        switch (propertyType) {
            case "occupancy":
            case "occupancy-status":
                return value ? "有人" : "无人";
            case "motion-state":
                return value ? "有人移动" : "无人移动";
            case "mute":
                return value ? "已静音" : "未静音";
            case "child-lock":
            // physical-controls-locked is also a key of typeNames; here it is matched as a
            // property type.
            case "physical-controls-locked":
                return value ? "已上锁" : "未上锁";
            case "alarm":
                return value ? "报警中" : "正常";
            case "water-shortage":
                return value ? "缺水" : "水量正常";
            default:
                return value ? "开启" : "关闭";
        }
    }
}
