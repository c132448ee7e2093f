/*
 * Lists the scene types, each with a numeric code and a human-readable label. Codes run from 0 to
 * 33 and then from 100 upward, and they are not always in declaration order. fromName resolves
 * either a name or a code back to an entry.
 */
package com.lanvevio.jiplus.scene

/**
 * Codes are unique across entries, so lookup by code finds at most one match.
 */
enum class SceneType(val code: Int, val label: String) {
    DEFAULT(0, "默认场景"),
    WELCOME_DRIVER(1, "主驾欢迎"),
    WELCOME_PASSENGER(2, "副驾欢迎"),
    FAREWELL_DRIVER(3, "主驾道别"),
    FAREWELL_PASSENGER(4, "副驾道别"),
    MUSIC_DANCE_START(5, "音乐跳舞开始"),
    MUSIC_DANCE_PLAYING(6, "音乐跳舞中"),
    MUSIC_DANCE_END(7, "音乐跳舞结束"),
    VEHICLE_HVAC(8, "空调场景"),
    VOICE_DRIVER_START(9, "主驾聆听开始"),
    VOICE_DRIVER_LISTENING(10, "主驾聆听中"),
    VOICE_DRIVER_END(11, "主驾聆听结束"),
    VOICE_PASSENGER_START(12, "副驾聆听开始"),
    VOICE_PASSENGER_LISTENING(13, "副驾聆听中"),
    VOICE_PASSENGER_END(14, "副驾聆听结束"),
    VEHICLE_NAVIGATION(15, "导航场景"),
    VEHICLE_WINDOW(16, "车窗场景"),
    VEHICLE_SEAT(17, "座椅场景"),
    VEHICLE_SEAT_VENTILATION(18, "座椅通风场景"),
    VEHICLE_TEMP_HOT(19, "车内高温场景"),
    VEHICLE_TEMP_COLD(20, "车内低温场景"),
    CHARGING_START(21, "充电开始"),
    CHARGING_IN_PROGRESS(22, "充电中"),
    CHARGING_IN_PROGRESS_END(23, "充电中结束"),
    CHARGING_END(24, "充电结束"),
    SEATBELT_DRIVER_UNFASTENED(25, "主驾安全带未系"),
    SEATBELT_PASSENGER_UNFASTENED(26, "副驾安全带未系"),
    OVERSPEED_WARNING(27, "超速提醒"),
    WEEKEND_GREETING(28, "周末问候"),
    FATIGUE_WARNING(29, "疲劳提醒"),
    MUSIC_SAXOPHONE_START(30, "音乐吹萨克斯开始"),
    MUSIC_SAXOPHONE_PLAYING(31, "音乐吹萨克斯中"),
    MUSIC_SAXOPHONE_END(32, "音乐吹萨克斯结束"),
    DISTRACTION_WARNING(33, "分心提醒"),
    /**
     * Codes jump from 33 to 100, so values 34 to 99 resolve to no scene.
     */
    TIME_GREETING_MORNING_DRIVER(100, "主驾早安问候"),
    TIME_GREETING_MORNING_PASSENGER(101, "副驾早安问候"),
    TIME_GREETING_AFTERNOON_DRIVER(102, "主驾午安问候"),
    TIME_GREETING_AFTERNOON_PASSENGER(103, "副驾午安问候"),
    TIME_GREETING_EVENING_DRIVER(104, "主驾晚安问候"),
    TIME_GREETING_EVENING_PASSENGER(105, "副驾晚安问候"),
    GEAR_R(106, "倒车场景"),
    DRIVER_SNOW(107, "雪地模式"),
    DRIVER_DYNAMIC(108, "运动模式"),
    DRIVER_NORMAL(109, "节能模式"),
    DRIVER_ADAPTIVE(110, "舒适模式"),
    DRIVER_WHEELHEAT(111, "方向盘加热"),
    AIR(112, "香氛"),
    SCENEFUNCNAP(113, "小憩模式"),
    SETTING_FUNC_VEHICLE_SENTRY_SWITCH(114, "哨兵模式"),
    MUSIC_LISTEN_START(115, "听歌开始"),
    MUSIC_LISTEN_PLAYING(116, "听歌中"),
    MUSIC_LISTEN_END(117, "听歌结束"),
    MUSIC_DRUM_START(118, "打鼓开始"),
    MUSIC_DRUM_PLAYING(119, "打鼓中"),
    MUSIC_DRUM_END(120, "打鼓结束"),
    MUSIC_SING_START(121, "唱歌开始"),
    MUSIC_SING_PLAYING(122, "唱歌中"),
    MUSIC_SING_END(123, "唱歌结束"),
    FRNT_RADAR(124, "前向雷达报警"),
    EM_HAPPY(125, "开心"),
    EM_CUTE(126, "卖萌"),
    EM_SHY(127, "害羞"),
    PHONE_INCOMING_CALL(128, "来电场景"),
    PHONE_CALL_CONNECTED(129, "通话中场景"),
    RCTA_WARNING(130, "BSD 盲区预警"),
    DOW_WARNING(131, "BSD 开门预警"),
    ACC(132, "智驾巡航"),
    FESTIVAL_BIRTHDAY(133, "生日祝福"),
    FESTIVAL_MID_AUTUMN(134, "中秋祝福"),
    FESTIVAL_DRAGON_DAY(135, "端午祝福"),
    FESTIVAL_SPRING_FESTIVAL(136, "春节祝福"),
    VR_DANCE(137, "语音跳舞"),
    DRIVER_ECO(138, "其他驾驶模式"),
    SEATBELT_DRIVER_FASTENED(139, "主驾安全带已系"),
    SEATBELT_PASSENGER_FASTENED(140, "副驾安全带已系"),
    IDLE_BLINK(141, "待机眨眼"),
    IDLE_FACE_05(142, "待机表情5"),
    IDLE_FACE_22(143, "待机表情22"),
    IDLE_FACE_23(144, "待机表情23"),
    IDLE_FACE_24(145, "待机表情24"),
    IDLE_FACE_25(146, "待机表情25"),
    IDLE_FACE_47(147, "待机表情47"),
    IDLE_NAP_FACE(148, "待机小憩脸"),
    IDLE_RADAR_FACE(149, "待机前视脸"),
    IDLE_LOOK_DOWN(150, "待机看下脸"),
    IDLE_FACE_59(151, "待机可爱脸"),
    /**
     * This code and its neighbours are out of order, e.g. 158 is followed by 152, so the
     * declaration position does not predict the code.
     */
    IDLE_FACE_77(158, "待机表情77"),
    IDLE_FACE_78(152, "待机表情78"),
    IDLE_FACE_79(159, "待机表情79"),
    IDLE_FACE_80(153, "待机表情80"),
    IDLE_FACE_81(154, "待机表情81"),
    IDLE_FACE_82(155, "待机表情82"),
    IDLE_FACE_83(156, "待机表情83"),
    IDLE_FACE_84(157, "待机表情84"),
    FESTIVAL_NATIONAL_DAY(160, "国庆祝福"),
    FESTIVAL_LABOR_DAY(161, "劳动节祝福"),
    FESTIVAL_CHRISTMAS(162, "圣诞祝福"),
    FESTIVAL_APRIL_FOOLS(163, "愚人节祝福"),
    FESTIVAL_READING_DAY(164, "读书日祝福"),
    WEATHER_SUNNY(165, "晴天"),
    WEATHER_CLOUDY(166, "多云"),
    WEATHER_OVERCAST(167, "阴天"),
    WEATHER_RAIN(168, "下雨"),
    WEATHER_RAINSTORM(169, "暴雨"),
    LANE_DEPARTURE_WARNING(170, "车道偏离预警"),
    EM_EAT(171, "吃饭");

    companion object {
        // Matches either the enum name (case-insensitive) or the numeric code.
        fun fromName(raw: String?): SceneType? {
            // Null, empty or whitespace-only input returns null before any search.
            val candidate = raw?.trim().orEmpty()
            if (candidate.isEmpty()) return null
            // A numeric string such as "15" is also tried as a code and matches
            // VEHICLE_NAVIGATION.
            val asCode = candidate.toIntOrNull()
            // The search goes in declaration order and stops at the first hit. No enum name is
            // purely numeric, so a name match and a code match cannot conflict.
            return entries.firstOrNull {
                it.name.equals(candidate, ignoreCase = true) ||
                    (asCode != null && it.code == asCode)
            }
        }
    }
}
