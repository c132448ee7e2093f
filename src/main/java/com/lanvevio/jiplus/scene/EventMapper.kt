/*
 * Turns raw vehicle property readings (property id, area id, raw value) into scene mappings, or
 * null when a reading means nothing. mapEvent reduces the raw value to a string and then checks it
 * in a fixed order. Door, seat and bypass ids go to a shared VehicleEventTracker. Other ids go
 * through a chain of special-case builders, then through the mappings table, matching the exact
 * area first and area 0 second. State shared across calls is the tracker, the set of active
 * navigation ids and the charging flag. Table hits set the charging flag, and
 * createChargeFullEvent reads it, so battery-percentage readings produce nothing until a charging
 * row has matched. The query methods derive subscription key sets and event key strings from the
 * same table, the tracker and sceneRules.
 */
package com.lanvevio.jiplus.scene

import com.lanvevio.jiplus.eva.EvaVehicleSemanticCapability
import com.lanvevio.jiplus.eva.EvaVehicleSemanticSourceDefinition

/**
 * 车载事件映射引擎。
 *
 * 判定逻辑细节：
 * - 门/座椅信号 → 委托 [VehicleEventTracker.process]
 * - 其他信号 → 按 ID 特殊处理 或 通用 [VehicleSignalEvaMapping] 匹配
 * - 充电状态 → 通用匹配命中后更新 [charging] 标记
 */
object EventMapper {

    //region 常量定义
    private const val SEAT_HEAT_ID = 356517131
    private const val SEAT_VENT_ID = 356517139
    private const val SEAT_MASSAGE_SWITCH_ID = 622883040
    private const val SEAT_MASSAGE_ID = 622882957
    private const val SEAT_MASSAGE_LEVEL_ID = 624980106
    private const val SEAT_MASSAGE_LEVEL_ALT_ID = 624980189
    private const val SEAT_MASSAGE_PROGRAM_ID = 624980110
    private const val SEAT_MASSAGE_PROGRAM_ALT_ID = 624980193
    private const val HVAC_ID = 354419984
    private const val AUTO_HVAC_ID = 354419978
    private const val AUTO_HVAC_ALT_ID = 354419973
    private const val UNUSED_ID = 320865540
    private const val SEATBELT_ID = 624981055
    private const val SPEED_ID = 291504647
    private const val SPEED_ALT_ID = 291504648
    /**
     * Not private, unlike most ids here. createSpeedEvent treats only this id as already being in
     * km/h.
     */
    const val SPEED_KMH_ID = 557849089
    private const val BYPASS_ID = 641758088
    private const val WINDOW_ID = 373295872
    private const val WINDOW_OPENING_ID = 322964416
    private const val SENTRY_SWITCH_ID = 738396160
    private const val SENTRY_ALERT_ID = 738397440
    private const val NAP_ID = 788726784
    private const val CHARGE_LID_ID = 287310602
    private const val CHARGE_GUN_ID = 557871791
    private const val CHARGE_STATE_ID = 557875291
    private const val CHARGE_CONNECT_ID = 557875293
    private const val CHARGE_GUN_STATE_ID = 557871576
    private const val CHARGE_PROGRESS_ID = 557871843
    private const val DRIVE_MODE_ID = 557871372
    private const val DRIVE_MODE_ALT_ID = 557871276
    private const val STEERING_HEAT_ID = 289407245
    private const val AIR_FRESHENER_ID = 557936809
    private const val DOW_ID = 662729974
    private const val ADAS_DOW_ID = 561018232
    private const val RCTA_LEFT_ID = 555775030
    private const val RCTA_RIGHT_ID = 555775031
    private const val APA_PARKING_ID = 557937756
    private const val APA_MODE_ID = 557875366
    private const val APA_ACTIVATE_ID = 555775040
    private const val PHONE_ID = 561017980
    private const val PHONE_ALT_ID = 561017773
    private const val RESERVED_ID = 555774368
    private const val ACC_ID = 555774370
    private const val FRONT_RADAR_ID = 557875328
    private const val FRONT_RADAR_ALT_ID = 557875329
    private const val REVERSE_RADAR_ID = 289408001
    private const val REVERSE_RADAR_ALT_ID = 289408000
    private const val REVERSE_AUX_ID_A = 557875278
    private const val REVERSE_AUX_ID_B = 557875279
    /**
     * Used only as a candidate in the "reverse" semantic rule; no table row or builder reads it.
     */
    const val REVERSE_GEAR_ID = 561024570
    private const val CABIN_TEMP_ID = 559968766
    private const val CABIN_TEMP_ALT_ID = 559969570
    private const val FATIGUE_CODE_A = 537659648
    private const val FATIGUE_CODE_B = 671876352

    /**
     * Area ids for seats and windows. allKeys repeats the literals 1, 4, 16 and 64 for
     * WINDOW_OPENING_ID, so changing these values means updating that list too.
     */
    private const val DRIVER_SEAT_INDEX = 1
    private const val PASSENGER_SEAT_INDEX = 4
    private const val LEFT_REAR_SEAT_INDEX = 16
    private const val RIGHT_REAR_SEAT_INDEX = 64
    private const val MAIN_SEAT_INDEX = 1

    /**
     * Bounds as the builders apply them: 30.0 and above is hot and 10.0 and below is cold, both
     * inclusive, while speed must be strictly above 130.0 km/h.
     */
    private const val HOT_TEMP_C = 30.0
    private const val COLD_TEMP_C = 10.0
    private const val SPEED_LIMIT_KMH = 130.0
    /**
     * These strings come back from sceneKey, keyFor and defaultKey and appear as systemEventKeys
     * in sceneRules. isSystemOnly lowercases its input before comparing, so they should stay
     * lowercase.
     */
    const val FATIGUE_WARNING_KEY = "eva_fatigue_warning"
    const val DISTRACTION_WARNING_KEY = "eva_distraction_warning"
    const val SENTRY_ON_KEY = "eva_sentry_on"
    const val SENTRY_OFF_KEY = "eva_sentry_off"
    const val NAP_ON_KEY = "eva_nap_on"
    const val NAP_OFF_KEY = "eva_nap_off"
    const val PHONE_INCOMING_KEY = "eva_phone_incoming"
    const val PHONE_CONNECTED_KEY = "eva_phone_connected"
    const val APA_PARKING_KEY = "eva_apa_parking"
    const val NAVIGATION_START_KEY = "eva_navigation_start"
    const val ACTIVE_ASSIST_KEY = "eva_active_assist"
    const val RCTA_WARNING_KEY = "eva_rcta_warning"
    const val DOW_WARNING_KEY = "eva_dow_warning"
    const val MEDIA_PLAYING_KEY = "eva_media_playing"
    const val MEDIA_STOPPED_KEY = "eva_media_stopped"

    private const val ZERO_VALUE = 0
    private const val ONE_VALUE = 1
    private const val TWO_VALUE = 2
    private const val SECOND_LEVEL = 2
    private const val THIRD_LEVEL = 3
    /**
     * Level codes read by createFatigueEvent: 3 gives distraction, 4 gives light fatigue and 5
     * gives heavy fatigue. Any other level gives no event.
     */
    private const val DISTRACTION_LEVEL = 3
    private const val LIGHT_FATIGUE_LEVEL = 4
    private const val HEAVY_FATIGUE_LEVEL = 5
    //endregion

    //region 映射规则
    /** 固定映射规则列表 */
    val mappings: List<VehicleSignalEvaMapping> = buildList {
        // mapEvent passes every charging row hit to updateCharging, so these rows also switch the
        // charging flag on or off.
        addMapping(CHARGE_LID_ID, ZERO_VALUE, "true", "充电口盖打开", SceneType.CHARGING_START)
        addMapping(CHARGE_LID_ID, ZERO_VALUE, "1", "充电口盖打开", SceneType.CHARGING_START)

        addMapping(CHARGE_GUN_ID, ZERO_VALUE, "1", "充电枪已插入", SceneType.CHARGING_START)
        addMapping(CHARGE_GUN_ID, ZERO_VALUE, "2", "充电枪锁止/充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_ID, ZERO_VALUE, "0", "充电枪拔出", SceneType.CHARGING_END)

        addMapping(CHARGE_STATE_ID, ZERO_VALUE, "1", "充电等待中", SceneType.CHARGING_START)
        addMapping(CHARGE_STATE_ID, ZERO_VALUE, "2", "充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_STATE_ID, ZERO_VALUE, "3", "充电完成", SceneType.CHARGING_END)
        addMapping(CHARGE_STATE_ID, ZERO_VALUE, "0", "未充电", SceneType.CHARGING_END)

        addMapping(CHARGE_CONNECT_ID, ZERO_VALUE, "1", "充电已连接", SceneType.CHARGING_START)
        addMapping(CHARGE_CONNECT_ID, ZERO_VALUE, "2", "充电连接中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_CONNECT_ID, ZERO_VALUE, "0", "充电已断开", SceneType.CHARGING_END)

        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "1", "充电枪已插入", SceneType.CHARGING_START)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "2", "充电枪锁止/充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "3", "充电完成", SceneType.CHARGING_END)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "8", "充电加热中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "9", "充电枪已连接", SceneType.CHARGING_START)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "10", "充电枪拔出", SceneType.CHARGING_END)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "11", "充电暂停", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "13", "慢充已连接", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "14", "快充已连接", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "15", "充电等待中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "0", "充电枪状态未知", SceneType.CHARGING_END)
        addMapping(CHARGE_GUN_STATE_ID, ZERO_VALUE, "17", "充电枪未连接", SceneType.CHARGING_END)

        // For this id, "1" counts as not charging and ends the session, unlike the other charging
        // ids where "1" starts it.
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "1", "未充电", SceneType.CHARGING_END)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "2", "交流充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "3", "充电结束", SceneType.CHARGING_END)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "4", "充电完成", SceneType.CHARGING_END)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "5", "充电加热中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "6", "预约充电中", SceneType.CHARGING_START)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "15", "直流充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "24", "超充中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "25", "交流充电暂停", SceneType.CHARGING_IN_PROGRESS)
        // This is the only table row with CHARGING_IN_PROGRESS_END. updateCharging treats it as
        // still charging, so it keeps the flag true.
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "26", "直流充电收尾中", SceneType.CHARGING_IN_PROGRESS_END)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "28", "Boost 充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "30", "无线充电中", SceneType.CHARGING_IN_PROGRESS)
        addMapping(CHARGE_PROGRESS_ID, ZERO_VALUE, "0", "未充电", SceneType.CHARGING_END)

        // Trace for area 5, value "1": the first lookup pass finds the area-5 row at 156. For area
        // 9, value "1", the second pass falls back to this area-0 row. The value "0" has no row
        // here, so it gives null.
        addMapping(HVAC_ID, ZERO_VALUE, "1", "空调打开", SceneType.VEHICLE_HVAC)
        addMapping(HVAC_ID, ZERO_VALUE, "true", "空调打开", SceneType.VEHICLE_HVAC)
        addMapping(HVAC_ID, 5, "1", "前排空调打开", SceneType.VEHICLE_HVAC)
        addMapping(HVAC_ID, 117, "1", "全车空调打开", SceneType.VEHICLE_HVAC)

        addMapping(AUTO_HVAC_ID, ZERO_VALUE, "1", "自动空调打开", SceneType.VEHICLE_HVAC)
        addMapping(AUTO_HVAC_ID, ZERO_VALUE, "true", "自动空调打开", SceneType.VEHICLE_HVAC)

        // valuesEqual treats "false" and "0" as equal, both being false in parseBoolean. So a
        // "false" reading at area 1 also produces this row.
        addMapping(WINDOW_ID, DRIVER_SEAT_INDEX, "0", "主驾门位置开", SceneType.VEHICLE_WINDOW)
        addMapping(WINDOW_ID, PASSENGER_SEAT_INDEX, "0", "副驾门位置开", SceneType.VEHICLE_WINDOW)

        // Two seats times six rows gives 12 rows. mapEvent reaches them only for ids that
        // VehicleEventTracker.isSeatCode does not claim, because it returns early for claimed ids.
        for (seat in listOf(DRIVER_SEAT_INDEX, PASSENGER_SEAT_INDEX)) {
            val seatName = if (seat == DRIVER_SEAT_INDEX) "主驾" else "副驾"
            addMapping(SEAT_HEAT_ID, seat, "1", "${seatName}座椅加热1档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_HEAT_ID, seat, "2", "${seatName}座椅加热2档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_HEAT_ID, seat, "3", "${seatName}座椅加热3档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_VENT_ID, seat, "1", "${seatName}座椅通风1档", SceneType.VEHICLE_SEAT_VENTILATION)
            addMapping(SEAT_VENT_ID, seat, "2", "${seatName}座椅通风2档", SceneType.VEHICLE_SEAT_VENTILATION)
            addMapping(SEAT_VENT_ID, seat, "3", "${seatName}座椅通风3档", SceneType.VEHICLE_SEAT_VENTILATION)
        }

        // Each of the four seats gets 10 switch/level rows plus 14 program rows, 96 rows in all.
        for (seat in listOf(DRIVER_SEAT_INDEX, PASSENGER_SEAT_INDEX, LEFT_REAR_SEAT_INDEX, RIGHT_REAR_SEAT_INDEX)) {
            val seatName = when (seat) { DRIVER_SEAT_INDEX -> "主驾"; PASSENGER_SEAT_INDEX -> "副驾"; LEFT_REAR_SEAT_INDEX -> "左后"; else -> "右后" }
            addMapping(SEAT_MASSAGE_ID, seat, "1", "${seatName}座椅按摩开启", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_ID, seat, "true", "${seatName}座椅按摩开启", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_SWITCH_ID, seat, "1", "${seatName}座椅按摩开启", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_SWITCH_ID, seat, "true", "${seatName}座椅按摩开启", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_LEVEL_ID, seat, "1", "${seatName}座椅按摩1档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_LEVEL_ID, seat, "2", "${seatName}座椅按摩2档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_LEVEL_ID, seat, "3", "${seatName}座椅按摩3档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_LEVEL_ALT_ID, seat, "1", "${seatName}座椅按摩1档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_LEVEL_ALT_ID, seat, "2", "${seatName}座椅按摩2档", SceneType.VEHICLE_SEAT)
            addMapping(SEAT_MASSAGE_LEVEL_ALT_ID, seat, "3", "${seatName}座椅按摩3档", SceneType.VEHICLE_SEAT)
            // Program numbers are stored as strings, but valuesEqual also compares them as
            // numbers, so a reading of "7.0" matches program 7.
            for (i in 1..7) {
                addMapping(SEAT_MASSAGE_PROGRAM_ID, seat, i.toString(), "${seatName}座椅按摩程序$i", SceneType.VEHICLE_SEAT)
                addMapping(SEAT_MASSAGE_PROGRAM_ALT_ID, seat, i.toString(), "${seatName}座椅按摩程序$i", SceneType.VEHICLE_SEAT)
            }
        }

        // Seatbelt rows exist only for areas 1 and 4, with no area-0 row, so readings from any
        // other area fall through to null.
        addMapping(SEATBELT_ID, DRIVER_SEAT_INDEX, "0", "主驾安全带未系", SceneType.SEATBELT_DRIVER_UNFASTENED)
        addMapping(SEATBELT_ID, DRIVER_SEAT_INDEX, "false", "主驾安全带未系", SceneType.SEATBELT_DRIVER_UNFASTENED)
        addMapping(SEATBELT_ID, DRIVER_SEAT_INDEX, "1", "主驾安全带已系", SceneType.SEATBELT_DRIVER_FASTENED)
        addMapping(SEATBELT_ID, DRIVER_SEAT_INDEX, "true", "主驾安全带已系", SceneType.SEATBELT_DRIVER_FASTENED)
        addMapping(SEATBELT_ID, PASSENGER_SEAT_INDEX, "0", "副驾安全带未系", SceneType.SEATBELT_PASSENGER_UNFASTENED)
        addMapping(SEATBELT_ID, PASSENGER_SEAT_INDEX, "false", "副驾安全带未系", SceneType.SEATBELT_PASSENGER_UNFASTENED)
        addMapping(SEATBELT_ID, PASSENGER_SEAT_INDEX, "1", "副驾安全带已系", SceneType.SEATBELT_PASSENGER_FASTENED)
        addMapping(SEATBELT_ID, PASSENGER_SEAT_INDEX, "true", "副驾安全带已系", SceneType.SEATBELT_PASSENGER_FASTENED)

        // Values not listed, such as "5" for DRIVE_MODE_ID, match no row and give null.
        addMapping(DRIVE_MODE_ID, ZERO_VALUE, "0", "节能驾驶模式", SceneType.DRIVER_NORMAL)
        addMapping(DRIVE_MODE_ID, ZERO_VALUE, "1", "其他驾驶模式", SceneType.DRIVER_ECO)
        addMapping(DRIVE_MODE_ID, ZERO_VALUE, "2", "运动驾驶模式", SceneType.DRIVER_DYNAMIC)
        addMapping(DRIVE_MODE_ID, ZERO_VALUE, "3", "舒适驾驶模式", SceneType.DRIVER_ADAPTIVE)
        addMapping(DRIVE_MODE_ID, ZERO_VALUE, "4", "雪地驾驶模式", SceneType.DRIVER_SNOW)
        addMapping(DRIVE_MODE_ALT_ID, ZERO_VALUE, "0", "节能驾驶模式", SceneType.DRIVER_NORMAL)
        addMapping(DRIVE_MODE_ALT_ID, ZERO_VALUE, "16", "舒适驾驶模式", SceneType.DRIVER_ADAPTIVE)
        addMapping(DRIVE_MODE_ALT_ID, ZERO_VALUE, "2", "运动驾驶模式", SceneType.DRIVER_DYNAMIC)
        addMapping(DRIVE_MODE_ALT_ID, ZERO_VALUE, "20", "运动+驾驶模式", SceneType.DRIVER_DYNAMIC)
        addMapping(DRIVE_MODE_ALT_ID, ZERO_VALUE, "8", "雪地驾驶模式", SceneType.DRIVER_SNOW)
        addMapping(DRIVE_MODE_ALT_ID, ZERO_VALUE, "23", "其他驾驶模式", SceneType.DRIVER_ECO)

        addMapping(STEERING_HEAT_ID, ZERO_VALUE, "1", "方向盘加热打开", SceneType.DRIVER_WHEELHEAT)
        addMapping(STEERING_HEAT_ID, ZERO_VALUE, "true", "方向盘加热打开", SceneType.DRIVER_WHEELHEAT)
        addMapping(STEERING_HEAT_ID, ZERO_VALUE, "2", "方向盘加热中档", SceneType.DRIVER_WHEELHEAT)
        addMapping(STEERING_HEAT_ID, ZERO_VALUE, "3", "方向盘加热高档", SceneType.DRIVER_WHEELHEAT)

        addMapping(AIR_FRESHENER_ID, ZERO_VALUE, "1", "香氛开启", SceneType.AIR)
        addMapping(AIR_FRESHENER_ID, ZERO_VALUE, "2", "香氛类型2", SceneType.AIR)
        addMapping(AIR_FRESHENER_ID, ZERO_VALUE, "3", "香氛类型3", SceneType.AIR)

        addMapping(DOW_ID, ZERO_VALUE, "1", "开门预警激活", SceneType.DOW_WARNING)
        addMapping(DOW_ID, ZERO_VALUE, "true", "开门预警激活", SceneType.DOW_WARNING)
        addMapping(DOW_ID, ZERO_VALUE, "2", "开门预警报警", SceneType.DOW_WARNING)
        addMapping(ADAS_DOW_ID, ZERO_VALUE, "1", "ADAS 开门预警", SceneType.DOW_WARNING)
        addMapping(ADAS_DOW_ID, ZERO_VALUE, "2", "ADAS 开门预警", SceneType.DOW_WARNING)
        addMapping(ADAS_DOW_ID, ZERO_VALUE, "true", "ADAS 开门预警", SceneType.DOW_WARNING)

        addMapping(RCTA_LEFT_ID, ZERO_VALUE, "1", "RCTA 左侧预警", SceneType.RCTA_WARNING)
        addMapping(RCTA_LEFT_ID, ZERO_VALUE, "true", "RCTA 左侧预警", SceneType.RCTA_WARNING)
        addMapping(RCTA_RIGHT_ID, ZERO_VALUE, "1", "RCTA 右侧预警", SceneType.RCTA_WARNING)
        addMapping(RCTA_RIGHT_ID, ZERO_VALUE, "true", "RCTA 右侧预警", SceneType.RCTA_WARNING)

        // Three ids times six values gives 18 rows. At area 0, createApaEvent already catches any
        // positive or truthy value first. So these rows are reached through the area-0 fallback
        // only for readings from other areas.
        for (value in listOf("1", "2", "3", "4", "5", "true")) {
            addMapping(APA_PARKING_ID, ZERO_VALUE, value, "APA 泊车进行中", SceneType.GEAR_R)
            addMapping(APA_MODE_ID, ZERO_VALUE, value, "APA 模式激活", SceneType.GEAR_R)
            addMapping(APA_ACTIVATE_ID, ZERO_VALUE, value, "APA 激活", SceneType.GEAR_R)
        }

        // createPhoneEvent deliberately skips plain 0/1/2 values, so those readings land on these
        // rows. This includes readings from non-zero areas, through the area-0 fallback.
        addMapping(PHONE_ID, ZERO_VALUE, "1", "蓝牙来电", SceneType.PHONE_INCOMING_CALL)
        addMapping(PHONE_ID, ZERO_VALUE, "2", "蓝牙通话中", SceneType.PHONE_CALL_CONNECTED)
        addMapping(PHONE_ID, ZERO_VALUE, "0", "蓝牙通话结束", SceneType.DEFAULT)
        addMapping(PHONE_ALT_ID, ZERO_VALUE, "1", "蓝牙来电", SceneType.PHONE_INCOMING_CALL)
        addMapping(PHONE_ALT_ID, ZERO_VALUE, "2", "蓝牙通话中", SceneType.PHONE_CALL_CONNECTED)
        addMapping(PHONE_ALT_ID, ZERO_VALUE, "0", "蓝牙通话结束", SceneType.DEFAULT)

        // Rows mapped to DEFAULT are what defaultKey turns into SENTRY_OFF_KEY. The "2" and "3"
        // rows produce the sentry-on scene.
        addMapping(SENTRY_SWITCH_ID, ZERO_VALUE, "2", "哨兵模式开启(一次)", SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH)
        addMapping(SENTRY_SWITCH_ID, ZERO_VALUE, "3", "哨兵模式开启(始终)", SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH)
        addMapping(SENTRY_SWITCH_ID, ZERO_VALUE, "1", "哨兵模式关闭", SceneType.DEFAULT)
        addMapping(SENTRY_SWITCH_ID, ZERO_VALUE, "0", "哨兵模式关闭", SceneType.DEFAULT)
        addMapping(SENTRY_SWITCH_ID, ZERO_VALUE, "false", "哨兵模式关闭", SceneType.DEFAULT)
        addMapping(SENTRY_ALERT_ID, ZERO_VALUE, "1", "哨兵预警激活", SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH)
        addMapping(SENTRY_ALERT_ID, ZERO_VALUE, "true", "哨兵预警激活", SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH)
        addMapping(SENTRY_ALERT_ID, ZERO_VALUE, "0", "哨兵预警解除", SceneType.DEFAULT)
        addMapping(SENTRY_ALERT_ID, ZERO_VALUE, "false", "哨兵预警解除", SceneType.DEFAULT)

        // A DEFAULT result from NAP_ID becomes NAP_OFF_KEY in defaultKey, and SCENEFUNCNAP becomes
        // NAP_ON_KEY in sceneKey.
        addMapping(NAP_ID, ZERO_VALUE, "1", "小憩模式开启", SceneType.SCENEFUNCNAP)
        addMapping(NAP_ID, ZERO_VALUE, "true", "小憩模式开启", SceneType.SCENEFUNCNAP)
        addMapping(NAP_ID, ZERO_VALUE, "0", "小憩模式关闭", SceneType.DEFAULT)
        addMapping(NAP_ID, ZERO_VALUE, "false", "小憩模式关闭", SceneType.DEFAULT)
    }

    /** 默认查询 Key 集合 */
    val eventKeys = setOf(
        FATIGUE_WARNING_KEY, DISTRACTION_WARNING_KEY,
        SENTRY_ON_KEY, NAP_ON_KEY,
        PHONE_INCOMING_KEY, PHONE_CONNECTED_KEY,
        APA_PARKING_KEY, NAVIGATION_START_KEY,
        ACTIVE_ASSIST_KEY, RCTA_WARNING_KEY, DOW_WARNING_KEY
    )

    /**
     * createChargeFullEvent reads values for these ids as a percentage, but only while charging is
     * true. defaultPairs also lists them at area 0.
     */
    private val chargingIds = setOf(557875272, 557875287, 559969016)
    /**
     * Single tracker shared by resolveCached and by the pending-event, compensation and door-state
     * methods; reset() clears it.
     */
    private val cache = VehicleEventTracker()
    private val activeNavIds = mutableSetOf<Int>()

    /** 语义信号源定义 */
    private val sceneRules: List<EvaVehicleSemanticSourceDefinition> = listOf(
        EvaVehicleSemanticSourceDefinition(
            semanticId = "reverse",
            sceneTypes = setOf(SceneType.GEAR_R),
            candidatePropertyIds = setOf(REVERSE_RADAR_ID, REVERSE_RADAR_ALT_ID, REVERSE_AUX_ID_A, REVERSE_AUX_ID_B, REVERSE_GEAR_ID),
            baselineProbePropertyIds = setOf(REVERSE_RADAR_ID)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "dms",
            sceneTypes = setOf(SceneType.FATIGUE_WARNING, SceneType.DISTRACTION_WARNING),
            candidatePropertyIds = setOf(FATIGUE_CODE_A, FATIGUE_CODE_B),
            systemEventKeys = setOf(FATIGUE_WARNING_KEY, DISTRACTION_WARNING_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "rcta",
            sceneTypes = setOf(SceneType.RCTA_WARNING),
            candidatePropertyIds = setOf(RCTA_LEFT_ID, RCTA_RIGHT_ID),
            systemEventKeys = setOf(RCTA_WARNING_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "dow",
            sceneTypes = setOf(SceneType.DOW_WARNING),
            candidatePropertyIds = setOf(DOW_ID, ADAS_DOW_ID),
            systemEventKeys = setOf(DOW_WARNING_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "navigation",
            sceneTypes = setOf(SceneType.VEHICLE_NAVIGATION),
            candidatePropertyIds = setOf(561017982, 561017983, 561017984, 561017775, 561017776, 561017777, 561018274, 561018275, 561018276, 561018277, 561018278),
            systemEventKeys = setOf(NAVIGATION_START_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "sentry",
            sceneTypes = setOf(SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH),
            candidatePropertyIds = setOf(SENTRY_SWITCH_ID, SENTRY_ALERT_ID),
            systemEventKeys = setOf(SENTRY_ON_KEY, SENTRY_OFF_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "nap",
            sceneTypes = setOf(SceneType.SCENEFUNCNAP),
            candidatePropertyIds = setOf(NAP_ID),
            systemEventKeys = setOf(NAP_ON_KEY, NAP_OFF_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "phone",
            sceneTypes = setOf(SceneType.PHONE_INCOMING_CALL, SceneType.PHONE_CALL_CONNECTED),
            candidatePropertyIds = setOf(PHONE_ID, PHONE_ALT_ID),
            systemEventKeys = setOf(PHONE_INCOMING_KEY, PHONE_CONNECTED_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "apa",
            sceneTypes = setOf(SceneType.GEAR_R),
            candidatePropertyIds = setOf(APA_PARKING_ID, APA_MODE_ID, APA_ACTIVATE_ID),
            systemEventKeys = setOf(APA_PARKING_KEY)
        ),
        EvaVehicleSemanticSourceDefinition(
            semanticId = "active_assist",
            sceneTypes = setOf(SceneType.ACC),
            candidatePropertyIds = setOf(ACC_ID),
            referenceSignalIds = emptySet(),
            preferReferenceSignals = true,
            systemEventKeys = setOf(ACTIVE_ASSIST_KEY)
        )
    )
    //endregion

    //region 内部映射工具
    private fun MutableList<VehicleSignalEvaMapping>.addMapping(id: Int, area: Int, value: String, description: String, sceneType: SceneType) {
        // Fixes the argument order for VehicleSignalEvaMapping, so each table row reads as id,
        // area, value, description, scene.
        add(VehicleSignalEvaMapping(id, area, value, description, sceneType))
    }

    /** APA 泊车 ID 判定逻辑 */
    private fun createApaEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        // APA readings count only at area 0; other areas fall through to the table's area-0
        // fallback rows.
        if (areaId != ZERO_VALUE) return null
        val desc = when (propertyId) {
            APA_ACTIVATE_ID -> "APA 激活"
            APA_MODE_ID -> "APA 模式激活"
            APA_PARKING_ID -> "APA 泊车进行中"
            else -> return null
        }
        // A reading passes if parseBoolean gives true or if it is a number above zero. "on" and
        // "2.5" pass, while "0", "-1" and "off" return null. The result keeps the original value
        // string.
        val bool = parseBoolean(value)
        val num = value.toDoubleOrNull()
        if (bool != true && (num == null || !(num > 0.0))) return null
        return VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, desc, SceneType.GEAR_R)
    }

    /** 车内温度检查：高温/低温场景 */
    private fun createTempEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        // Only area-0 cabin temperature readings are considered, and non-numeric text gives null.
        if (propertyId !in setOf(CABIN_TEMP_ID, CABIN_TEMP_ALT_ID) || areaId != ZERO_VALUE) return null
        val temp = value.toDoubleOrNull() ?: return null
        // "35" gives the hot scene and "10" gives the cold scene, because both bounds are
        // inclusive. "20" returns null here, and because the table has no rows for these ids,
        // mapEvent also returns null.
        if (temp >= HOT_TEMP_C) return VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "车内高温 ${temp}℃", SceneType.VEHICLE_TEMP_HOT)
        if (temp <= COLD_TEMP_C) return VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "车内低温 ${temp}℃", SceneType.VEHICLE_TEMP_COLD)
        return null
    }

    /** 充电电量超 90% → 充电收尾 */
    private fun createChargeFullEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        // Without an earlier table hit setting charging to true, every reading for these ids is
        // ignored.
        if (propertyId !in chargingIds || !charging) return null
        val pct = value.toDoubleOrNull() ?: return null
        // "90" is not above 90 and gives null, while "90.5" gives the end-phase scene. The mapping
        // is returned directly, without updateCharging, so the flag stays true.
        if (pct > 90.0) return VehicleSignalEvaMapping(propertyId, areaId, value, "电量超过 90%，充电收尾", SceneType.CHARGING_IN_PROGRESS_END)
        return null
    }

    /** 疲劳/分心警告 */
    private fun createFatigueEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        if (areaId != ZERO_VALUE || propertyId !in setOf(FATIGUE_CODE_A, FATIGUE_CODE_B)) return null
        // The value is truncated after parsing as a double, so "4.9" becomes level 4 and gives
        // light fatigue.
        val level = value.toDoubleOrNull()?.toInt() ?: return null
        return when (level) {
            LIGHT_FATIGUE_LEVEL -> VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "轻度疲劳提醒", SceneType.FATIGUE_WARNING)
            HEAVY_FATIGUE_LEVEL -> VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "重度疲劳提醒", SceneType.FATIGUE_WARNING)
            DISTRACTION_LEVEL -> VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "分心驾驶提醒", SceneType.DISTRACTION_WARNING)
            else -> null
        }
    }

    /** 前向雷达 */
    private fun createRadarEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        if (areaId != ZERO_VALUE || propertyId !in setOf(FRONT_RADAR_ID, FRONT_RADAR_ALT_ID)) return null
        val distance = value.toDoubleOrNull() ?: return null
        // Zero or negative distances give no event. The description truncates, so "12.7" is shown
        // as 12.
        if (distance <= 0.0) return null
        return VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "前向雷达距离 ${distance.toInt()}", SceneType.FRNT_RADAR)
    }

    /** 导航启停（激活 ID 集合追踪，仅在首个 ID 激活时触发） */
    @Synchronized
    private fun createNavigationEvent(propertyId: Int, areaId: Int, value: String, rawValue: Any?): VehicleSignalEvaMapping? {
        // These ids have no table rows, so a reading that does not start navigation makes mapEvent
        // return null.
        if (areaId != ZERO_VALUE || propertyId !in navigationIds) return null
        val active = isTruthy(value, rawValue)
        // wasActive must be read before the set changes. Trace: a first id going truthy on an
        // empty set fires; a second id going truthy does not. Only after every id has gone falsy
        // can the next activation fire again. A repeated truthy reading for the same id never
        // fires.
        val wasActive = activeNavIds.isNotEmpty()
        if (active) activeNavIds.add(propertyId) else activeNavIds.remove(propertyId)
        if (active && !wasActive) return VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "导航开始/算路", SceneType.VEHICLE_NAVIGATION)
        return null
    }

    /**
     * 电话状态判定。
     * 支持多格式输入：
     * 1. 直接字符串 "0"/"1"/"2"
     * 2. Number → 取整
     * 3. ByteArray 单字节
     * 4. 文本格式 "status=1"
     */
    private fun createPhoneEvent(propertyId: Int, areaId: Int, value: String, rawValue: Any?): VehicleSignalEvaMapping? {
        // Only area-0 readings are handled, the same as for the other special-case builders.
        if (areaId != ZERO_VALUE || propertyId !in setOf(PHONE_ID, PHONE_ALT_ID)) return null
        // Plain 0/1/2 are left to the table rows. valuesEqual also treats "true" as equal to "1"
        // and "false" as equal to "0", so those readings are skipped too.
        if (valuesEqual("0", value) || valuesEqual("1", value) || valuesEqual("2", value)) return null
        // This handles the other formats. A Number raw value of 2.5 becomes "2.5", which fails the
        // direct parse, and the Number branch truncates it to 2, giving call connected. The text
        // "status=1" gives incoming call through the regex.
        val status = parsePhoneStatus(value, rawValue) ?: return null
        return when (status) {
            0 -> VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "蓝牙通话结束", SceneType.DEFAULT)
            1 -> VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "蓝牙来电", SceneType.PHONE_INCOMING_CALL)
            2 -> VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "蓝牙通话中", SceneType.PHONE_CALL_CONNECTED)
            else -> null
        }
    }

    /**
     * 车速检查。
     * SPEED_ID / SPEED_ALT_ID（PERF_VEHICLE_SPEED 及其显示值）以 m/s 上报，乘以 3.6 转为 km/h；
     * SPEED_KMH_ID (557849089) 已是 km/h，原样使用。
     */
    private fun createSpeedEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        if (areaId != ZERO_VALUE || propertyId !in setOf(SPEED_ID, SPEED_ALT_ID, SPEED_KMH_ID)) return null
        var speed = value.toDoubleOrNull() ?: return null
        // The two m/s ids are rescaled, so 40 m/s becomes 144 and counts as overspeed. The km/h id
        // is read as is: 50 stays 50 and is not overspeed.
        if (propertyId != SPEED_KMH_ID) speed *= 3.6
        // The limit is strict, so exactly 130 km/h returns null. 36.2 m/s scales to 130.32 and
        // gives the description "超速 130 km/h", while the mapping keeps the raw "36.2".
        if (speed <= SPEED_LIMIT_KMH) return null
        return VehicleSignalEvaMapping(propertyId, ZERO_VALUE, value, "超速 ${speed.toInt()} km/h", SceneType.OVERSPEED_WARNING)
    }

    /** 门/座椅信号 → 委托 VehicleEventTracker 处理 */
    @Synchronized
    private fun resolveCached(propertyId: Int, areaId: Int, rawValue: Any?): VehicleSignalEvaMapping? {
        // Ids that isSupportedId rejects get null here, and mapEvent goes on to its other checks.
        if (!isSupportedId(propertyId)) return null
        return cache.process(propertyId, areaId, rawValue)
    }

    /**
     * 车窗（车窗开度）检查。
     * 范围 0 (全开) - 100 (全关)。
     */
    private fun createWindowEvent(propertyId: Int, areaId: Int, value: String): VehicleSignalEvaMapping? {
        // Window opening counts only for the four seat areas. Other areas and other ids return
        // null, and the table has no rows for this id.
        if (propertyId != WINDOW_OPENING_ID || areaId !in setOf(DRIVER_SEAT_INDEX, PASSENGER_SEAT_INDEX, LEFT_REAR_SEAT_INDEX, RIGHT_REAR_SEAT_INDEX)) return null
        val pct = value.toDoubleOrNull() ?: return null
        // 车窗开度：0=全开, 100=全关, 中间为实际开度百分比
        if (pct !in 0.0..100.0) return null
        val location = when (areaId) { DRIVER_SEAT_INDEX -> "主驾"; PASSENGER_SEAT_INDEX -> "副驾"; LEFT_REAR_SEAT_INDEX -> "左后"; else -> "右后" }
        // "0" is reported as fully open and "100" as fully closed. "37.5" is shown as 37.5%, and
        // "40.0" is shown as 40% through formatNumber.
        val desc = when {
            pct == 0.0 -> "${location}车窗全开"
            pct >= 100.0 -> "${location}车窗全关"
            else -> "${location}车窗开度 ${formatNumber(pct)}%"
        }
        return VehicleSignalEvaMapping(propertyId, areaId, value, desc, SceneType.VEHICLE_WINDOW)
    }
    //endregion

    //region 充电状态管理
    @Volatile private var charging = false

    /**
     * Called only for table hits in mapEvent. Start, in-progress and end-phase scenes set the
     * flag, CHARGING_END clears it, and every other scene leaves it unchanged.
     */
    private fun updateCharging(mapping: VehicleSignalEvaMapping) {
        charging = when (mapping.sceneType) {
            SceneType.CHARGING_START, SceneType.CHARGING_IN_PROGRESS, SceneType.CHARGING_IN_PROGRESS_END -> true
            SceneType.CHARGING_END -> false
            else -> charging
        }
    }
    //endregion

    //region 值比较与格式化工具
    private fun valuesEqual(expected: String, actual: String): Boolean {
        // Comparison runs in this order: case-insensitive text, then both values as booleans, then
        // both as numbers. "TRUE" matches "true", "on" matches "1", "2" matches "2.0", and "2"
        // does not match "true".
        if (expected.equals(actual, ignoreCase = true)) return true
        val expectedBool = parseBoolean(expected)
        val actualBool = parseBoolean(actual)
        // Used only when both sides parse as booleans. For "2" versus "true", "2" is not a
        // boolean, so the numeric check runs, and it fails because "true" is not a number.
        if (expectedBool != null && actualBool != null) return expectedBool == actualBool
        val expectedNum = expected.toDoubleOrNull()
        val actualNum = actual.toDoubleOrNull()
        return expectedNum != null && actualNum != null && expectedNum == actualNum
    }

    private fun parseBoolean(text: String): Boolean? {
        // Input is trimmed and lowercased, so " Open " counts as true; text outside both lists
        // gives null.
        return when (text.trim().lowercase()) {
            "true", "1", "on", "open", "opened", "yes", "打开" -> true
            "false", "0", "off", "close", "closed", "no", "关闭" -> false
            else -> null
        }
    }

    private fun parsePhoneStatus(text: String, rawValue: Any?): Int? {
        // Checks are tried in this order: the trimmed text as an integer 0 to 2, then a Number raw
        // value truncated, then a one-byte ByteArray read as unsigned, then a key=value pattern.
        // Anything else gives null.
        val direct = text.trim().toIntOrNull()
        if (direct in 0..2) return direct
        when (rawValue) {
            is Number -> rawValue.toInt().takeIf { it in 0..2 }?.let { return it }
            is ByteArray -> rawValue.singleOrNull()?.toInt()?.and(0xff)?.takeIf { it in 0..2 }?.let { return it }
        }
        // "callStatus: 1" gives 1. "status=12" fails, because the word boundary after the digit is
        // not satisfied.
        return Regex("""(?i)(?:status|callStatus|phoneStatus)\s*[=:]\s*([012])\b""")
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
    }

    private fun isTruthy(text: String, rawValue: Any?): Boolean {
        // For a ByteArray, any non-zero byte counts as active and the text is ignored.
        if (rawValue is ByteArray) return rawValue.any { it != 0.toByte() }
        val trimmed = text.trim()
        // Empty, "0", "null", "[]", "{}" and "false" are inactive. Numbers are active when
        // non-zero, so "0.0" is inactive. Any other text, such as "abc", counts as active.
        if (trimmed.isEmpty() || trimmed == "0" || trimmed.equals("null", ignoreCase = true) || trimmed == "[]" || trimmed == "{}" || trimmed.equals("false", ignoreCase = true)) return false
        val numeric = trimmed.toDoubleOrNull()
        return if (numeric != null) numeric != 0.0 else true
    }

    /**
     * Whole numbers lose their fraction, so 40.0 becomes "40" and 37.5 stays "37.5".
     */
    private fun formatNumber(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

    /**
     * Decides which ids belong to the tracker. mapEvent repeats this same test after
     * resolveCached, so a tracker id never reaches the special-case builders or the table, even
     * when the tracker returns null.
     */
    private fun isSupportedId(propertyId: Int): Boolean = propertyId == BYPASS_ID || VehicleEventTracker.isSeatCode(propertyId) || VehicleEventTracker.isDoorCode(propertyId)

    /**
     * Null becomes "", which mapEvent rejects. true becomes "1", so it matches "1" rows. 3.0
     * becomes "3" and 2.5 becomes "2.5". Other values are trimmed text.
     */
    private fun toStringValue(value: Any?): String = when (value) {
        null -> ""
        is Boolean -> if (value) "1" else "0"
        is Number -> value.toDouble().let { num -> if (num % 1.0 == 0.0) num.toLong().toString() else value.toString() }
        else -> value.toString().trim()
    }


    /** 导航 ID 集合，用于导航启停逻辑追踪 */
    private val navigationIds = setOf(
        561017982,
        561017983,
        561017984,
        561017775,
        561017776,
        561017777,
        561018274,
        561018275,
        561018276,
        561018277,
        561018278
    )
    //endregion

    //region 公共 API
    /** 获取下一个待通知事件 */
    @Synchronized
    fun nextPendingEvent(): VehicleSignalEvaMapping? {
        // The polled compensation event is consumed even when an already stored pending mapping is
        // returned. A newly built mapping is stored as pending for later calls.
        val event = cache.pollCompensation() ?: return null
        return cache.getPendingMapping() ?: EventFactory.createEvent(event).also { cache.setPendingMapping(it) }
    }

    /** 移除指定属性 ID 的待处理事件 */
    @Synchronized
    fun removeCached(propertyId: Int) = cache.clearPending(propertyId)

    /** 重置所有内部状态 */
    @Synchronized
    fun reset() {
        // All three pieces of state are cleared together. The next navigation activation fires
        // again, and charge-full events stay off until a charging row matches.
        cache.reset()
        activeNavIds.clear()
        charging = false
    }

    /**
     * 核心处理：将原始属性值转换为场景事件。
     * 判定优先级：
     * 1. 门/座椅信号 → 走 [VehicleEventTracker] 状态机
     * 2. 特殊 ID → 逐个条件匹配（充电收尾、APA、导航、电话、DMS、车窗等）
     * 3. 通用 VehicleSignalEvaMapping → 按 (propertyId, areaId, value) 精确匹配
     * 4. 仅匹配 areaId=0 的通用映射
     */
    fun mapEvent(propertyId: Int, areaId: Int, rawValue: Any?): VehicleSignalEvaMapping? {
        // Null, empty and whitespace-only readings stop here, before any state changes.
        val value = toStringValue(rawValue)
        if (value.isBlank()) return null
        // The tracker result goes through EventFactory. The special-case builders below return
        // their mappings unchanged.
        resolveCached(propertyId, areaId, rawValue)?.let { return EventFactory.createEvent(it) }
        // Ends processing for tracker-owned ids when the tracker gave nothing, so table rows for
        // such ids are never reached.
        if (propertyId == BYPASS_ID || VehicleEventTracker.isSeatCode(propertyId) || VehicleEventTracker.isDoorCode(propertyId)) return null
        // Builders run in this order and the first non-null result wins. Each one checks its own
        // ids, so a reading reaches the table only after all of them have declined.
        createChargeFullEvent(propertyId, areaId, value)?.let { return it }
        createSpeedEvent(propertyId, areaId, value)?.let { return it }
        createTempEvent(propertyId, areaId, value)?.let { return it }
        createWindowEvent(propertyId, areaId, value)?.let { return it }
        createApaEvent(propertyId, areaId, value)?.let { return it }
        // Runs for every reading that gets this far, and may change activeNavIds even when it
        // returns null.
        createNavigationEvent(propertyId, areaId, value, rawValue)?.let { return it }
        createPhoneEvent(propertyId, areaId, value, rawValue)?.let { return it }
        createFatigueEvent(propertyId, areaId, value)?.let { return it }
        createRadarEvent(propertyId, areaId, value)?.let { return it }
        // First pass: the exact area. Second pass: area 0 as a catch-all for readings from other
        // areas.
        val direct = mappings.firstOrNull { it.propertyId == propertyId && it.areaId == areaId && valuesEqual(it.value, value) }
        // 如果精确匹配失败，尝试匹配 areaId=0 的通用映射
            ?: mappings.firstOrNull { it.propertyId == propertyId && it.areaId == ZERO_VALUE && valuesEqual(it.value, value) }
        if (direct != null) {
            // Only table hits update the charging flag.
            return EventFactory.createEvent(direct)?.also { updateCharging(it) }
        }
        return null
    }

    /**
     * Delegates to DefinitionAnalyzer using this object's sceneRules and the caller's available
     * ids.
     */
    fun rulesFor(availablePropertyIds: Set<Int>): List<EvaVehicleSemanticCapability> = DefinitionAnalyzer.buildStatuses(sceneRules, availablePropertyIds)

    //region 查询 API
    fun allKeys(): Set<Pair<Int, Int>> = buildSet {
        // Duplicate pairs collapse because the result is a set, and ids already in the table need
        // no separate entry.
        mappings.forEach { add(it.propertyId to it.areaId) }
        // Pairs BYPASS_ID with each registry id in the area position.
        CodeRegistry.INSTANCE.validIds().forEach { add(BYPASS_ID to it) }
        addAll(VehicleEventTracker.getSeatSignalPairs())
        addAll(VehicleEventTracker.getDoorCodePairs())
        // These literals are SPEED_ID, SPEED_ALT_ID, SPEED_KMH_ID, CABIN_TEMP_ID and
        // CABIN_TEMP_ALT_ID at area 0. They have no table rows, so they must be listed here to be
        // subscribed.
        add(291504647 to ZERO_VALUE)
        add(291504648 to ZERO_VALUE)
        add(557849089 to ZERO_VALUE)
        add(559968766 to ZERO_VALUE)
        add(559969570 to ZERO_VALUE)
        // Same four areas that createWindowEvent accepts.
        add(WINDOW_OPENING_ID to 1)
        add(WINDOW_OPENING_ID to 4)
        add(WINDOW_OPENING_ID to 16)
        add(WINDOW_OPENING_ID to 64)
        // 导航
        add(561017982 to ZERO_VALUE); add(561017983 to ZERO_VALUE); add(561017984 to ZERO_VALUE)
        add(561017775 to ZERO_VALUE); add(561017776 to ZERO_VALUE); add(561017777 to ZERO_VALUE)
        add(561018274 to ZERO_VALUE); add(561018275 to ZERO_VALUE)
        add(561018276 to ZERO_VALUE); add(561018277 to ZERO_VALUE); add(561018278 to ZERO_VALUE)
        // 电话
        add(561017980 to ZERO_VALUE); add(561017773 to ZERO_VALUE)
        // APA
        add(APA_PARKING_ID to ZERO_VALUE); add(APA_MODE_ID to ZERO_VALUE); add(APA_ACTIVATE_ID to ZERO_VALUE)
        // DMS
        add(FATIGUE_CODE_A to ZERO_VALUE); add(FATIGUE_CODE_B to ZERO_VALUE)
        // 哨兵/小憩
        add(SENTRY_SWITCH_ID to ZERO_VALUE); add(SENTRY_ALERT_ID to ZERO_VALUE); add(NAP_ID to ZERO_VALUE)
        // 雷达
        add(FRONT_RADAR_ID to ZERO_VALUE); add(FRONT_RADAR_ALT_ID to ZERO_VALUE)
    }

    /**
     * 从 [allKeys] 中排除语义源定义给出的排除 ID；
     * 指定了可用 ID 时，仅保留可用 ID 或 [activeIds] 中的属性。
     */
    fun subscriptionKeys(availablePropertyIds: Set<Int>): Set<Pair<Int, Int>> {
        // An empty availability set applies only the exclusion and keeps every other key.
        if (availablePropertyIds.isEmpty()) {
            val excludedIds = DefinitionAnalyzer.collectReferenceIds(sceneRules)
            return allKeys().filterTo(LinkedHashSet()) { it.first !in excludedIds }
        }
        // Otherwise a key survives when it is not excluded and its id is either available or
        // listed by a semantic rule.
        val requiredIds = activeIds
        val excludedIds = DefinitionAnalyzer.collectReferenceIds(sceneRules)
        return allKeys().filterTo(LinkedHashSet()) { (id, _) ->
            id !in excludedIds && (id in availablePropertyIds || id in requiredIds)
        }
    }

    /**
     * Only the "on" side of sentry and nap is produced here; their off keys come from defaultKey.
     */
    fun sceneKey(sceneType: SceneType): String? = when (sceneType) {
        SceneType.FATIGUE_WARNING -> FATIGUE_WARNING_KEY
        SceneType.DISTRACTION_WARNING -> DISTRACTION_WARNING_KEY
        SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH -> SENTRY_ON_KEY
        SceneType.SCENEFUNCNAP -> NAP_ON_KEY
        SceneType.PHONE_INCOMING_CALL -> PHONE_INCOMING_KEY
        SceneType.PHONE_CALL_CONNECTED -> PHONE_CONNECTED_KEY
        SceneType.VEHICLE_NAVIGATION -> NAVIGATION_START_KEY
        SceneType.ACC -> ACTIVE_ASSIST_KEY
        SceneType.RCTA_WARNING -> RCTA_WARNING_KEY
        SceneType.DOW_WARNING -> DOW_WARNING_KEY
        else -> null
    }

    /**
     * APA ids with GEAR_R map to the APA key. Other GEAR_R mappings get null, because sceneKey has
     * no GEAR_R case. DEFAULT mappings try defaultKey before sceneKey.
     */
    fun keyFor(mapping: VehicleSignalEvaMapping): String? = when {
        isApaId(mapping.propertyId) && mapping.sceneType == SceneType.GEAR_R -> APA_PARKING_KEY
        else -> defaultKey(mapping) ?: sceneKey(mapping.sceneType)
    }

    /**
     * Runs the full mapEvent, so calling it can change the charging flag, the navigation set and
     * the tracker.
     */
    fun keyForValue(propertyId: Int, areaId: Int, rawValue: Any?): String? = mapEvent(propertyId, areaId, rawValue)?.let { keyFor(it) }

    /**
     * Only DEFAULT scenes from sentry or nap ids get a key; a phone DEFAULT returns null.
     */
    fun defaultKey(mapping: VehicleSignalEvaMapping): String? {
        if (mapping.sceneType != SceneType.DEFAULT) return null
        return when (mapping.propertyId) {
            SENTRY_SWITCH_ID, SENTRY_ALERT_ID -> SENTRY_OFF_KEY
            NAP_ID -> NAP_OFF_KEY
            else -> null
        }
    }

    /**
     * Builds a new list on each access: the six charging ids plus chargingIds, all at area 0.
     */
    val defaultPairs: List<Pair<Int, Int>>
        get() = listOf(
            CHARGE_PROGRESS_ID to 0, CHARGE_GUN_STATE_ID to 0,
            CHARGE_LID_ID to 0, CHARGE_GUN_ID to 0,
            CHARGE_STATE_ID to 0, CHARGE_CONNECT_ID to 0
        ) + chargingIds.map { it to 0 }

    val chargeGunStateId: Int get() = CHARGE_GUN_STATE_ID

    /**
     * Recomputed on each access from sceneRules.
     */
    val activeIds: Set<Int> get() = DefinitionAnalyzer.collectPropertyIds(sceneRules)

    /**
     * Reads the tracker's power-on state; null is passed through as returned.
     */
    val cachedFlag: Boolean? get() = cache.getPowerOn()

    fun isSystemOnly(eventKey: String, availablePropertyIds: Set<Int>): Boolean {
        // The input key is trimmed and lowercased. Rule keys are compared ignoring case.
        val normalized = eventKey.trim().lowercase()
        val matched = rulesFor(availablePropertyIds).firstOrNull { rule -> rule.systemEventKeys.any { it.equals(normalized, true) } }
        // A key that no rule claims counts as system-only; otherwise the matched rule's mode
        // decides.
        return matched == null || matched.mode == SignalSource.SYSTEM_EVENT_ONLY
    }

    @Synchronized
    fun peekNext(): VehicleSignalEvaMapping? {
        // Unlike nextPendingEvent, this uses nextCompensation. A stored pending mapping is
        // returned as a copy carrying the compensation event's area id.
        val event = cache.nextCompensation() ?: return null
        return cache.getPendingMapping()?.copy(areaId = event.areaId)
            ?: EventFactory.createEvent(event).also { cache.setPendingMapping(it) }
    }

    fun isApaId(propertyId: Int): Boolean = propertyId == APA_PARKING_ID || propertyId == APA_MODE_ID || propertyId == APA_ACTIVATE_ID

    /**
     * The end phase counts as an end here, although updateCharging keeps charging true for it.
     */
    fun isChargeEnd(sceneType: SceneType): Boolean = sceneType == SceneType.CHARGING_END || sceneType == SceneType.CHARGING_IN_PROGRESS_END

    /** 充电激活状态码集合 */
    private val chargeActiveValues = setOf("1", "2", "8", "9", "11", "13", "14", "15")

    /**
     * Integral numbers are normalized first, so "8.0" becomes "8" and is accepted. "10" and "true"
     * are rejected. The accepted codes are exactly the CHARGE_GUN_STATE_ID table values that map
     * to start or in-progress scenes.
     */
    fun isActiveCode(value: String): Boolean {
        val normalized = value.trim().lowercase().let { it.toDoubleOrNull()?.let { n -> if (n % 1.0 == 0.0) n.toLong().toString() else it } ?: it }
        return normalized in chargeActiveValues
    }

    /**
     * Reports the tracker's isInitialized state, which flushCache sets through markInitialized.
     */
    @Synchronized fun hasPending(): Boolean = cache.isInitialized()

    /**
     * Returns the tracker's stored state for this door id; null is passed through.
     */
    fun getCachedValue(propertyId: Int): Boolean? = cache.getDoorState(propertyId)

    /**
     * Covers both drive-mode ids used in the table.
     */
    fun isDriverModeId(propertyId: Int): Boolean = propertyId == DRIVE_MODE_ID || propertyId == DRIVE_MODE_ALT_ID

    /**
     * Lists every scene the drive-mode table rows can produce.
     */
    fun isDriverMode(sceneType: SceneType): Boolean = sceneType == SceneType.DRIVER_NORMAL || sceneType == SceneType.DRIVER_ECO ||
            sceneType == SceneType.DRIVER_DYNAMIC || sceneType == SceneType.DRIVER_ADAPTIVE ||
            sceneType == SceneType.DRIVER_SNOW

    /**
     * Delegates to the tracker's isNotified for this id.
     */
    fun hasCached(propertyId: Int): Boolean = cache.isNotified(propertyId)

    /**
     * Delegates to the tracker's isSignalOn for this id.
     */
    fun hasCachedId(propertyId: Int): Boolean = cache.isSignalOn(propertyId)

    /**
     * Excludes the start and end-phase scenes.
     */
    fun isChargingInProgress(sceneType: SceneType): Boolean = sceneType == SceneType.CHARGING_IN_PROGRESS

    /**
     * Same pair of ids that createPhoneEvent and the phone table rows use.
     */
    fun isPhoneId(propertyId: Int): Boolean = propertyId == PHONE_ID || propertyId == PHONE_ALT_ID

    @Synchronized fun flushCache() {
        // This is what later makes hasPending return true.
        cache.markInitialized()
    }

    /**
     * Delegates to the tracker's reapplySignals; the charging flag and navigation set are left
     * unchanged.
     */
    @Synchronized fun clearCache() { cache.reapplySignals() }
    //endregion
}
//endregion
