/*
 * Adapts a consumer to the rule-result listener: accept passes id and status to
 * VehicleTools.sendVolumeResult, and forward reports them to EventSink with this bridge as the
 * source.
 */
package com.lanvevio.jiplus;

import java.util.function.Consumer;

public final class ConsumerBridge implements EvccClient.RuleResultListener{public final Consumer consumer;public ConsumerBridge(Consumer consumer){this.consumer=consumer;}@Override public final void onResult(String id,String status){VehicleTools.sendVolumeResult(consumer,id,status);}@Override public void onFailure(String ruleId,String status){EventSink.report(this,ruleId,status);}}
