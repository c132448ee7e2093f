/*
 * Sorts SceneType values into categories using a name prefix, fixed membership lists and a lookup
 * in SceneDeliveryRegistry. Alertable scenes are built on the music test, by excluding DEFAULT,
 * music scenes and VEHICLE_WINDOW. Each check is independent, so one scene can fall into several
 * categories: PHONE_INCOMING_CALL is both a prompt scene and a phone scene.
 */
package com.lanvevio.jiplus.scene

object SceneClassifier {
    fun isMusicScene(sceneType: SceneType): Boolean {
        // Matching on the name prefix means any constant whose name starts with MUSIC_ counts as
        // music without any change here, and renaming a constant can change its category.
        return sceneType.name.startsWith("MUSIC_") || sceneType == SceneType.VR_DANCE
    }

    fun isPromptScene(sceneType: SceneType): Boolean {
        // Membership is an explicit list, so any constant not named here returns false, including
        // every MUSIC_ scene and VR_DANCE.
        return when (sceneType) {
            SceneType.WELCOME_DRIVER,
            SceneType.WELCOME_PASSENGER,
            SceneType.FAREWELL_DRIVER,
            SceneType.FAREWELL_PASSENGER,
            SceneType.TIME_GREETING_MORNING_DRIVER,
            SceneType.TIME_GREETING_MORNING_PASSENGER,
            SceneType.TIME_GREETING_AFTERNOON_DRIVER,
            SceneType.TIME_GREETING_AFTERNOON_PASSENGER,
            SceneType.TIME_GREETING_EVENING_DRIVER,
            SceneType.TIME_GREETING_EVENING_PASSENGER,
            SceneType.WEEKEND_GREETING,
            SceneType.FESTIVAL_BIRTHDAY,
            SceneType.FESTIVAL_MID_AUTUMN,
            SceneType.FESTIVAL_DRAGON_DAY,
            SceneType.FESTIVAL_SPRING_FESTIVAL,
            SceneType.SEATBELT_DRIVER_UNFASTENED,
            SceneType.SEATBELT_PASSENGER_UNFASTENED,
            SceneType.OVERSPEED_WARNING,
            SceneType.FATIGUE_WARNING,
            SceneType.DISTRACTION_WARNING,
            SceneType.DOW_WARNING,
            SceneType.RCTA_WARNING,
            SceneType.FRNT_RADAR,
            SceneType.GEAR_R,
            SceneType.VEHICLE_HVAC,
            SceneType.VEHICLE_SEAT,
            SceneType.VEHICLE_SEAT_VENTILATION,
            SceneType.VEHICLE_NAVIGATION,
            SceneType.CHARGING_START,
            SceneType.CHARGING_IN_PROGRESS,
            SceneType.CHARGING_IN_PROGRESS_END,
            SceneType.CHARGING_END,
            SceneType.ACC,
            SceneType.DRIVER_SNOW,
            SceneType.DRIVER_DYNAMIC,
            SceneType.DRIVER_NORMAL,
            SceneType.DRIVER_ADAPTIVE,
            SceneType.DRIVER_ECO,
            SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH,
            SceneType.VOICE_DRIVER_START,
            SceneType.VOICE_DRIVER_LISTENING,
            SceneType.VOICE_DRIVER_END,
            SceneType.VOICE_PASSENGER_START,
            SceneType.VOICE_PASSENGER_LISTENING,
            SceneType.VOICE_PASSENGER_END,
            SceneType.PHONE_INCOMING_CALL,
            SceneType.PHONE_CALL_CONNECTED,
            SceneType.EM_HAPPY,
            SceneType.EM_CUTE,
            SceneType.EM_SHY,
            SceneType.EM_EAT,
            SceneType.LANE_DEPARTURE_WARNING -> true
            else -> false
        }
    }

    /**
     * Returns the logical inverse of its argument; it does not look at any scene.
     */
    fun negate(value: Boolean): Boolean {
        return !value
    }

    fun isAlertable(sceneType: SceneType): Boolean {
        // Works by exclusion, so a new SceneType is alertable by default unless it is DEFAULT,
        // VEHICLE_WINDOW or a music scene.
        return sceneType != SceneType.DEFAULT && !isMusicScene(sceneType) && sceneType != SceneType.VEHICLE_WINDOW
    }

    /**
     * True only for the incoming-call and call-connected scenes.
     */
    fun isPhoneScene(sceneType: SceneType): Boolean {
        return sceneType == SceneType.PHONE_INCOMING_CALL ||
            sceneType == SceneType.PHONE_CALL_CONNECTED
    }

    fun isDelegatedScene(sceneType: SceneType): Boolean {
        // Holds no list of its own; the result is whatever SceneDeliveryRegistry.isPersistent
        // reports.
        return SceneDeliveryRegistry.isPersistent(sceneType)
    }
}
