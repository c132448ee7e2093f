/*
 * Describes an automation trigger tied to one gesture on one device, read from and written to JSON
 * with the same five keys. fromJson rejects unknown keys and out-of-range values. validationError
 * checks the binding against the device's current configuration in DeviceRepository and returns an
 * empty string when it is usable. isAvailable adds checks for enabled state, active device and
 * emulator. buildKey joins revisions, availability and the configuration JSON, so a change in any
 * of them gives a different key.
 */
package com.lanvevio.jiplus;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** 设备内触发源：MAC + 手势。 */
final class DeviceEventBinding {
    static final String INPUT_VERSION = "device-input-v1";
    String mac = "";
    String name = "";
    String gesture = "";
    String setId = "";
    boolean menu;

    /**
     * Any key outside the five known ones fails parsing, and getString/getBoolean throw if one of
     * them is missing.
     */
    static DeviceEventBinding fromJson(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!Arrays.asList("mac", "name", "gesture", "setId", "menu").contains(key)) throw new JSONException("设备事件参数无效");
        }
        DeviceEventBinding d = new DeviceEventBinding();
        d.mac = json.getString("mac"); d.name = json.getString("name"); d.gesture = json.getString("gesture"); d.setId = json.getString("setId"); d.menu = json.getBoolean("menu");
        // A menu shortcut must have an empty setId; mac must be 1–80 characters, and name and
        // setId at most 100.
        if (d.mac.isEmpty() || d.mac.length()>80 || d.name.length()>100 || d.setId.length()>100 || !validGesture(d.gesture) || (d.menu && !d.setId.isEmpty())) throw new JSONException("设备事件参数无效");
        return d;
    }

    boolean isAvailable(DeviceRepository session, String scene) {
        if (!session.isEnabled() || !session.isActiveDevice(mac) || !validationError(session,scene).isEmpty()) return false;
        // Simulated device ids count only when running on an emulator.
        if (SimulatedDevices.isSimulatedId(mac) && !SimulatedDevices.isEmulator()) return false;
        // For a direct gesture with a configuration set in this scene, the binding is available
        // only while its setId is the one currently selected; menu bindings and scenes without a
        // set skip this check.
        ActionUtil.GestureScene set = menu ? null : session.getDeviceOperation(mac).directSet(scene, ActionUtil.buttonGroup(gesture));
        return set == null || setId.equals(session.getDirectSetSelected(mac, scene, ActionUtil.buttonGroup(gesture), set));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("mac",mac).put("name",name).put("gesture",gesture).put("setId",setId).put("menu",menu);
    }

    String label() { return name+" · "+DeviceRepository.getActionLabel(gesture)+(menu?" · 菜单快捷":""); }
    /**
     * Appends the configuration set's name when setId is found in the current direct set;
     * otherwise it falls back to label().
     */
    String labelWithSetting(DeviceRepository s, String scene) {
        ActionUtil.GestureScene set = s.getDeviceOperation(mac).directSet(scene, ActionUtil.buttonGroup(gesture));
        if (menu || set == null) return label();
        for (ActionUtil.ActionSet g : set.sets) if (g.setId.equals(setId)) return label()+" · "+g.name;
        return label();
    }

    /**
     * Returns "" when usable, otherwise the first problem found. The order is: device missing,
     * gesture unsupported, unreadable config, rule conflict, menu/direct mode mismatch, and
     * finally a stale setId.
     */
    String validationError(DeviceRepository s, String scene) {
        if (!s.hasDevice(mac)) return "请先在我的设备添加“"+name+"”";
        if (!ButtonActions.resolveActions(s,mac,s.resolveBrand(mac)).contains(gesture)) return "设备已不支持这个手势，请重新选择";
        ActionConfig config = s.getDeviceOperation(mac);
        if (!config.valid) return "设备配置暂时无法读取";
        String configConflict = RuleDraftManager.conflictMessage(s, config, mac, scene, gesture, s.getTemporaryMenuWake(mac));
        if (!configConflict.isEmpty()) return configConflict;
        // A non-empty temporary menu wake counts as direct access even when the mode is not
        // "direct".
        boolean menuOnly = "menu".equals(config.mode), directUnlocked = "direct".equals(config.mode) || !s.getTemporaryMenuWake(mac).isEmpty();
        // A menu binding stays valid only in pure menu mode, with no direct access and a numeric
        // gesture type; a direct binding needs direct access whenever the config has content.
        if (menu) { if (directUnlocked || !menuOnly || !ActionConfig.isNumericType(gesture)) return "菜单快捷方式已改变，请重新选择事件"; }
        else if (config.hasContent() && !directUnlocked) return "请先在设备设置选择手势直达，或选择菜单快捷手势";
        ActionUtil.GestureScene set = menu ? null : config.directSet(scene, ActionUtil.buttonGroup(gesture));
        // With no direct set, only an empty setId is valid.
        if (set == null) return setId.isEmpty() ? "" : "配置套已改变，请重新选择事件";
        boolean found=false; for (ActionUtil.ActionSet g:set.sets) found |= g.setId.equals(setId); return found?"":"配置套已改变，请重新选择事件";
    }
    String buildKey(DeviceRepository session, String scene) {
        return mac+"/"+session.getCombinedRevision(mac)+"/"+session.getEnabledRevision()+"/"+isAvailable(session,scene)+"/"+session.getDeviceOperation(mac).toJson();
    }
    /**
     * Accepts six fixed names or "mi_N_action" with N from 1 to 9, e.g. "mi_3_rotate" passes while
     * "mi_0_click" fails.
     */
    private static boolean validGesture(String value){return value.equals("click")||value.equals("double")||value.equals("long")||value.equals("left")||value.equals("right")||value.equals("sticker")||value.matches("mi_[1-9]_(click|double|long|rotate)");}
}
