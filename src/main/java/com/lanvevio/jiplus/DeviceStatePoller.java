/*
 * Reads device properties for a list of rules on a handler and turns each reading into a per-rule
 * status through a StateDebouncer, reported via Callback. A generation counter, bumped by stop,
 * setDevices and every reset, makes late replies and timeouts from earlier rounds return early.
 * poll runs at most one fetch at a time and is throttled by nextRetryAt: 15 s after a round, 2 s
 * while a change awaits confirmation, or backoff after failures. The static helpers validate
 * change-trigger rules.
 */
package com.lanvevio.jiplus;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

final class DeviceStatePoller {
    interface Callback { boolean isConnected(); void sendStatus(String ruleId,String status); void onDeviceReset(String ruleId); }
    /**
     * pending blocks overlapping fetches, nextRetryAt is the earliest time poll may fetch again,
     * and active makes the disconnect message go out once per transition rather than on every
     * poll.
     */
    private final DeviceSession protocolClient;private final Handler handler;private final Callback callback;private final StateDebouncer stateCache=new StateDebouncer();private final List<AutomationStore.Rule>devices=new ArrayList<>();private long generation;private boolean active;private boolean pending;private boolean stopped;private int retryCount;private long nextRetryAt;
    DeviceStatePoller(DeviceSession protocolClient,Handler handler,Callback callback){this.protocolClient=protocolClient;this.handler=handler;this.callback=callback;}
    void stop(){stopped=true;generation++;devices.clear();stateCache.clearSnapshots();}
    /**
     * Drops debouncer state for rule ids no longer listed, then resets so every rule shows the
     * waiting message.
     */
    void setDevices(List<AutomationStore.Rule>next){devices.clear();devices.addAll(next);Set<String>ids=new HashSet<>();for(AutomationStore.Rule device:devices)ids.add(device.ruleId);stateCache.pruneKeys(ids);resetWithMessage("等待米家当前状态");}
    /**
     * Zeroing nextRetryAt and retryCount lets the next poll fetch at once, and the new generation
     * voids any reply in flight.
     */
    void resetWithMessage(String message){generation++;nextRetryAt=0;retryCount=0;stateCache.clearSnapshots();for(AutomationStore.Rule device:devices)callback.sendStatus(device.ruleId,message);}
    /**
     * Rules are keyed by target.mijia, so rules sharing a property cause one read; more than 16
     * keys aborts the round. The 8 s timeout and the reply both check the captured generation, and
     * the reply also checks the session id. values are used by index only when their count equals
     * requestedProperties. If no record is fresh, scheduleRetry applies; otherwise each rule is
     * evaluated, and with compareChangedValue false any reading counts as a match.
     */
    void poll(){if(stopped||devices.isEmpty())return;if(!callback.isConnected()||!protocolClient.hasSession()){if(active)resetWithMessage("等待米家登录或吉+恢复运行");active=false;return;}active=true;if(pending||EnergyCheck.nowMillis()<nextRetryAt)return;Map<String,AutomationStore.PropertyRef>requestMap=new LinkedHashMap<>();for(AutomationStore.Rule device:devices){if(protocolClient.shouldSkipStatus(device.target)){stateCache.removeSnapshot(device.ruleId);callback.sendStatus(device.ruleId,"吉+刚控制过此米家设备，暂不触发，稍后重新记住状态");continue;}requestMap.put(device.target.mijia,device.target);}nextRetryAt=EnergyCheck.nowMillis()+15000;if(requestMap.isEmpty())return;if(requestMap.size()>16){stateCache.clearSnapshots();for(AutomationStore.Rule device:devices)callback.sendStatus(device.ruleId,"米家变化触发最多同时检查 16 项状态，请减少已开启场景");return;}pending=true;long requestGeneration=generation;int session=protocolClient.sessionId();final boolean[]timedOut={false};Runnable timeoutRunnable=()->{timedOut[0]=true;if(stopped||requestGeneration!=generation)return;scheduleRetry("米家读取超时，稍后重试；恢复后重新记住状态");};handler.postDelayed(timeoutRunnable,8000);List<AutomationStore.PropertyRef>requestedProperties=new ArrayList<>(requestMap.values());protocolClient.fetchStatusAsync(requestedProperties,(values,failureMessage)->{handler.removeCallbacks(timeoutRunnable);pending=false;if(stopped||requestGeneration!=generation||!protocolClient.isCurrentSession(session)||!callback.isConnected()||!protocolClient.hasSession()||timedOut[0])return;Map<String,com.valrivex.evcc.evccapi.EvccPropertyRecord>records=new HashMap<>();boolean anyFresh=false;for(int i=0;i<requestedProperties.size();i++){com.valrivex.evcc.evccapi.EvccPropertyRecord record=failureMessage==null&&values!=null&&values.size()==requestedProperties.size()?values.get(i):null;if(EnergyCheck.isRecordFresh(requestedProperties.get(i),record)){records.put(requestedProperties.get(i).mijia,record);anyFresh=true;}}if(!anyFresh){scheduleRetry(failureMessage==null?"米家状态不可读，恢复后重新记住当前状态":failureMessage);return;}retryCount=0;nextRetryAt=EnergyCheck.nowMillis()+15000;for(AutomationStore.Rule device:new ArrayList<>(devices)){if(requestGeneration!=generation||!protocolClient.isCurrentSession(session)||!callback.isConnected())return;com.valrivex.evcc.evccapi.EvccPropertyRecord record=records.get(device.target.mijia);boolean match=!device.compareChangedValue||ConditionEvaluator.evaluateRecord(new AutomationStore.ExtraCondition(device.target,device.operator,device.value,device.value2,device.valueLabel),record)==1;String event=stateCache.evaluateState(device.ruleId,record==null?null:record.value.rawValue,match,EnergyCheck.nowMillis(),device.cooldownMs,protocolClient.shouldSkipStatus(device.target));callback.sendStatus(device.ruleId,event);if("米家状态有变化，等待下次确认".equals(event))nextRetryAt=Math.min(nextRetryAt,EnergyCheck.nowMillis()+2000);if("米家状态变化已连续确认".equals(event))callback.onDeviceReset(device.ruleId);}});}
    // Exponential backoff: 5s, 10s, 20s ... capped at 60s.
    private void scheduleRetry(String status){stateCache.clearSnapshots();retryCount=Math.min(5,retryCount+1);long delay=Math.min(60000L,5000L*(1L<<(retryCount-1)));nextRetryAt=EnergyCheck.nowMillis()+delay;for(AutomationStore.Rule device:devices)callback.sendStatus(device.ruleId,status+" · "+(delay/1000)+" 秒后自动重试");}
    /**
     * Rules failing this check make validateChangeTrigger return without any checks.
     */
    static boolean isDeviceReadable(AutomationStore.Rule rule){return rule!=null&&EnergyCheck.isMiotConfig(rule.target);}
    /**
     * A readable rule must be a plain changed trigger with no hold, no from or to values, no
     * onEveryChange, a cooldown of at least 30000 ms and the ignore policy. Its value comparison
     * is validated only when compareChangedValue is set.
     */
    static void validateChangeTrigger(AutomationStore.Rule rule) throws JSONException{if(!isDeviceReadable(rule))return;EnergyCheck.loadOptions(rule.target);if(!"changed".equals(rule.type)||rule.holdMs!=0||!rule.fromValue.isEmpty()||!rule.toValue.isEmpty()||rule.onEveryChange||rule.cooldownMs<30000||!"ignore".equals(rule.executionPolicy))throw new JSONException("米家变化触发使用两次读值确认、不重复间隔至少 30 秒，运行中忽略重复触发");if(rule.compareChangedValue)EnergyCheck.validateCondition(new AutomationStore.ExtraCondition(rule.target,rule.operator,rule.value,rule.value2,rule.valueLabel));}
}
