/*
 * Exposes a playback state as a synthetic property with source JILISTEN. queryState asks the
 * player once over an AutomationSession, and buildRecord turns the reply bundle into an
 * EvccPropertyRecord whose value indexes STATE_LABELS. The validate methods restrict stored
 * properties, conditions and triggers on this source to one fixed shape. isRecordFresh accepts
 * readings up to 8 s old.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import org.json.JSONException;

final class JiListenPlaybackState {
    static final String SOURCE_ID = "JILISTEN";
    /**
     * Positions matter: buildRecord, the i=label entries from createDescriptor and the [0-5] check
     * in validateCondition all index these six labels.
     */
    static final String[] STATE_LABELS = {"已暂停", "正在播放", "歌单自然播完", "播放失败", "正在加载", "尚未选歌"};

    private static void finishQuery(AutomationSession client,
                                    AutomationSession.ResultCallback callback,
                                    Bundle bundle, String localError) {
        // The session is closed before the callback runs, so each query uses its client once.
        client.close();
        callback.onResult(bundle, localError);
    }

    static void queryState(Context context, AutomationSession.ResultCallback callback) {
        // Sends succeed only while LicenseManager reports a license; null gives no unsupported
        // handler.
        AutomationSession client = new AutomationSession(context,
                () -> isDeviceAvailable(context), null);
        client.send("state", null, (bundle, error) -> finishQuery(client, callback, bundle, error));
    }

    static EvccPropertyRecord buildRecord(AutomationStore.PropertyRef target, Bundle bundle, String localError) {
        int state = readPlaybackState(bundle);
        long now = SystemClock.elapsedRealtime();
        EvccPropertyDescriptor descriptor = new EvccPropertyDescriptor(SOURCE_ID, 1L, "playback", null,
                "", target.name, "吉听当前播放状态", "音乐", "", 0, "", "DOUBLE",
                "R", "ON_DEMAND", createDescriptor().extraValues, "", 1L);
        // The value is null on a local error or a state outside 0..5, including -1 from
        // readPlaybackState. The record is then ERROR, with a default hint unless localError
        // supplies the message.
        EvccValue value = localError != null || state < 0 || state >= STATE_LABELS.length
                ? null : new EvccValue("DOUBLE", null, null, (double) state, null, String.valueOf(state),
                        STATE_LABELS[state], true, "AVAILABLE", now);
        return new EvccPropertyRecord("", target.toSelector(), SOURCE_ID, descriptor, value,
                value == null ? "ERROR" : "OK",
                localError == null ? value == null ? "请打开吉听检查播放状态" : "" : localError,
                null);
    }

    static void validateProperty(AutomationStore.PropertyRef property) throws JSONException {
        if (!isOwnProperty(property)) return;
        // Only the shape createDescriptor builds passes; extraValues is then overwritten so the
        // labels match STATE_LABELS.
        if (property.id != 1 || property.area != 0 || property.nativeStatus
                || property.compareDisplay || !property.descriptorType
                || !"DOUBLE".equals(property.dataType) || !property.displayUnit.isEmpty()) {
            throw new JSONException("吉听状态配置无效，请重新选择");
        }
        property.extraValues = createDescriptor().extraValues;
    }

    private static boolean isDeviceAvailable(Context context) {
        return LicenseManager.isLicensed(context);
    }

    static int readPlaybackState(Bundle bundle) {
        // Returns -1 unless state_version is at least 1 and the bundle reports accessible,
        // can_play and ready but not bluetooth. A missing playback_state key also yields -1.
        return bundle != null && bundle.getInt("state_version") >= 1
                && bundle.getBoolean("accessible") && bundle.getBoolean("can_play")
                && bundle.getBoolean("ready") && !bundle.getBoolean("bluetooth")
                ? bundle.getInt("playback_state", -1) : -1;
    }

    static AutomationStore.PropertyRef createDescriptor() {
        AutomationStore.PropertyRef value = new AutomationStore.PropertyRef();
        value.source = SOURCE_ID;
        value.id = 1;
        value.area = 0;
        value.displayName = "吉听播放状态";
        value.name = "吉听播放状态";
        value.dataType = "DOUBLE";
        value.descriptorType = true;
        for (int i = 0; i < STATE_LABELS.length; i++) value.extraValues.add(i + "=" + STATE_LABELS[i]);
        return value;
    }

    static boolean isOwnProperty(AutomationStore.PropertyRef target) {
        return target != null && SOURCE_ID.equals(target.source);
    }

    static boolean isRecordFresh(EvccPropertyRecord record) {
        return record != null && record.value != null
                && SystemClock.elapsedRealtime() >= record.value.observedAt
                && SystemClock.elapsedRealtime() - record.value.observedAt
                <= 8000L;
    }

    static boolean isOwnTrigger(AutomationStore.Rule rule) {
        return rule != null && isOwnProperty(rule.target);
    }

    static void validateCondition(AutomationStore.ExtraCondition target) throws JSONException {
        if (!isOwnProperty(target.property)) return;
        validateProperty(target.property);
        // Only eq or neq against one state digit from 0 to 5 passes, with no hold and no second
        // value.
        if (target.holdMs != 0 || (!"eq".equals(target.operator) && !"neq".equals(target.operator))
                || !target.value.matches("[0-5]") || !target.value2.isEmpty()) {
            throw new JSONException("吉听状态请选择等于或不等于指定播放状态");
        }
    }

    static void validateTrigger(AutomationStore.Rule rule) throws JSONException {
        if (!isOwnTrigger(rule)) return;
        AutomationStore.ExtraCondition condition = new AutomationStore.ExtraCondition(rule.target,
                rule.operator, rule.value, rule.value2, rule.valueLabel);
        validateCondition(condition);
        // A trigger must also be a changed trigger comparing with eq, with no hold, no from or to
        // values, no onEveryChange, at least 30000 ms cooldown and the ignore policy.
        if (!"changed".equals(rule.type) || !rule.compareChangedValue || !"eq".equals(rule.operator)
                || rule.holdMs != 0 || rule.onEveryChange || !rule.fromValue.isEmpty()
                || !rule.toValue.isEmpty()
                || rule.cooldownMs < 30000L
                || !"ignore".equals(rule.executionPolicy)) {
            throw new JSONException("吉听状态变化使用至少 30 秒不重复间隔，运行中忽略重复触发");
        }
    }
}
