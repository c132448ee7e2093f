/*
 * Handles EvccClient rule callbacks. On success, the stored handler, action, consumer and binding
 * are passed to VehicleTools.sendFunctionResult together with the rule id and name. On failure,
 * EventSink is given this forwarder along with the rule id and display name.
 */
package com.lanvevio.jiplus;

import android.os.Handler;

import java.util.function.Consumer;

public final class MessageForwarder implements EvccClient.RuleResultListener {
    public final Handler handler;
    public final Runnable action;
    public final Consumer consumer;
    public final FunctionCatalog.Binding target;

    public MessageForwarder(Handler handler, Runnable action, Consumer consumer, FunctionCatalog.Binding target) {
        this.handler = handler;
        this.action = action;
        this.consumer = consumer;
        this.target = target;
    }

    @Override
    public final void onResult(String ruleId, String name) {
        VehicleTools.sendFunctionResult(handler, action, consumer, target, ruleId, name);
    }

    @Override
    public void onFailure(String ruleId, String displayName) {
        EventSink.report(this, ruleId, displayName);
    }
}
