/*
 * Holds a fixed catalog of on-device sound files as five parallel arrays, in which one index
 * describes one sound across all of them: file path, display title, category label, service name
 * text and an integer. isPlayable is the only logic; it decides by index whether an entry can be
 * offered, using bounds and whether a service name is present. Because entries are matched purely
 * by position, any insertion, removal or reordering must be made in every array at once. Otherwise
 * titles, categories, services and integers attach to the wrong file.
 */
package com.lanvevio.jiplus;

/**
 * Contains only static data and one static check, so no instance state exists.
 */
final class SoundCatalog {
    /**
     * Lists absolute file paths, 51 entries. The index into this array is the key shared by the
     * other four arrays.
     */
    static final String[] soundPaths = {"/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Vehicle_Locked_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Vehicle_Locked_Single-13dB.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Vehicle_Charging_Single-13dB.wav", "/etc/cp_bootanimation/audio.wav", "/usr/avas/sound_type_1/ClassicSound_30W.wav", "/usr/avas/sound_type_1/ClassicSound_5W.wav", "/usr/avas/sound_type_1/bDM_01_01.wav", "/usr/avas/sound_type_1/bDM_01_02.wav", "/usr/avas/sound_type_2/bDM_01_01.wav", "/usr/avas/sound_type_2/bDM_01_02.wav", "/usr/avas/sound_type_2/yinheyinfu.wav", "/usr/avas/sound_type_3/bDM_01_01.wav", "/usr/avas/sound_type_3/bDM_01_02.wav", "/usr/avas/sound_type_3/space.wav", "/usr/bin/cluster_service/wav/E1_Boot_NaturalTech.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_01_1_Fault_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_02_1_Collision_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_08_1_Seatbelt_Alert_Chime_Fast_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_08_1_Seatbelt_Alert_Chime_Slow_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_09_1_FRadar_Slow.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_09_2_FRadar_Normal.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_09_3_FRadar_Continue.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_09_4_RRadar_Slow.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_09_5_RRadar_Normal.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_09_6_RRadar_Continue.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_10_1_DoorOpen_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_11_1_Speed_Over_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_12_1_Turn_light_Alert_Chime_Tick_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_12_1_Turn_light_Alert_Chime_Tick_Tock.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_12_1_Turn_light_Alert_Chime_Tock_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Drive_Gear_Activation_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Function_Enabled_Failed_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Function_Enabled_Successful_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Function_Exited_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Level_One_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Level_Three_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Level_Two_Alert_Chime_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Parking_Gear_Activation_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Reverse_Gear_Activation_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Traffic_Light_Warning_Single.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Usagemode_Driving_Welcome.wav", "/usr/share/chime-contents/V3_Geely_DNA_DHU/V3_Vehicle_Charging_Single.wav", "/usr/share/sounds/alsa/Front_Center.wav", "/usr/share/sounds/alsa/Front_Left.wav", "/usr/share/sounds/alsa/Front_Right.wav", "/usr/share/sounds/alsa/Noise.wav", "/usr/share/sounds/alsa/Rear_Center.wav", "/usr/share/sounds/alsa/Rear_Left.wav", "/usr/share/sounds/alsa/Rear_Right.wav", "/usr/share/sounds/alsa/Side_Left.wav", "/usr/share/sounds/alsa/Side_Right.wav"};
    /**
     * Gives display titles in the same order as soundPaths. Only the title tells apart entries
     * whose file names repeat: indexes 6, 8 and 11 all point at bDM_01_01.wav, each in a different
     * directory.
     */
    static final String[] soundTitles = {"锁车提示 · 普通版", "锁车提示 · 轻音版", "充电提示 · 轻音版", "CP 启动动画音频 · 默认", "经典风格 · 30W 主轨", "经典风格 · 5W 主轨", "经典风格 · 30W 辅助轨", "经典风格 · 5W 辅助轨", "银河音符 · 30W 辅助轨", "银河音符 · 5W 辅助轨", "银河音符 · 主轨", "太空风格 · 30W 辅助轨", "太空风格 · 5W 辅助轨", "太空风格 · 主轨", "E1 启动音乐素材（实际调用待确认） · 默认", "通用故障提示 · 默认", "碰撞警告 · 默认", "安全带提醒 · 快速", "安全带提醒 · 慢速", "前雷达 · 慢速", "前雷达 · 常规", "前雷达 · 持续", "后雷达 · 慢速", "后雷达 · 常规", "后雷达 · 持续", "车门未关提示 · 默认", "超速提示 · 默认", "转向提示 · Tick", "转向合成素材 · 调用待确认", "转向提示 · Tock", "D 挡提示 · 默认", "通用功能启用失败 · 默认", "通用功能启用成功 · 默认", "通用功能退出 · 默认", "一级通用提醒 · 默认", "三级通用提醒 · 默认", "二级通用提醒 · 默认", "P 挡提示 · 默认", "R 挡提示 · 默认", "交通灯提醒 · 默认", "驾驶模式欢迎音 · 默认", "充电提示 · 普通版·调用待确认", "ALSA 测试 · Front_Center.wav · 默认", "ALSA 测试 · Front_Left.wav · 默认", "ALSA 测试 · Front_Right.wav · 默认", "ALSA 测试 · Noise.wav · 默认", "ALSA 测试 · Rear_Center.wav · 默认", "ALSA 测试 · Rear_Left.wav · 默认", "ALSA 测试 · Rear_Right.wav · 默认", "ALSA 测试 · Side_Left.wav · 默认", "ALSA 测试 · Side_Right.wav · 默认"};
    /**
     * Gives one category label per entry, 51 in all. Repeated labels group runs of entries, such
     * as the six radar sounds at indexes 19 to 24.
     */
    static final String[] soundCategories = {"常用", "常用", "常用", "参考", "低速", "低速", "低速", "低速", "低速", "低速", "低速", "低速", "低速", "低速", "参考", "警报", "警报", "警报", "警报", "雷达", "雷达", "雷达", "雷达", "雷达", "雷达", "警报", "警报", "常用", "参考", "常用", "常用", "常用", "常用", "常用", "警报", "警报", "警报", "常用", "常用", "常用", "常用", "常用", "诊断", "诊断", "诊断", "诊断", "诊断", "诊断", "诊断", "诊断", "诊断"};
    /**
     * Gives service names per entry. An empty string marks an entry that isPlayable rejects, as at
     * indexes 3, 14, 28 and 41 to 50. Index 37 holds two service names in one string, separated by
     * a single space.
     */
    static final String[] soundServices = {"outdoor-audioplay.service", "outdoor-audioplay.service", "outdoor-audioplay.service", "", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "app_1.8.service", "", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service outdoor-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "cluster-cmw-audioplay.service", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Gives one integer per entry, 51 in all, aligned with soundPaths by index. Values range from
     * 0 to 58.
     */
    static final int[] soundPriorities = {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 58, 20, 1, 1, 4, 4, 3, 4, 3, 3, 6, 7, 3, 0, 3, 1, 22, 3, 8, 41, 13, 32, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Checks the index against soundPaths but reads soundServices, which relies on all arrays
     * having equal length. For example, 0 gives true, 3 gives false because its service is empty,
     * and -1 or 51 give false before any array is accessed.
     */
    static boolean isPlayable(int idx) {
        return idx >= 0 && idx < soundPaths.length && !soundServices[idx].isEmpty();
    }
}
