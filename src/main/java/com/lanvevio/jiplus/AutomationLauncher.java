/*
 * Checks a stored automation action and runs it through an AutomationSession. checkAvailability
 * returns an empty string when the action parses and the signature check passes, and a message
 * otherwise. startAutomation asks the peer for its state, requires automation_version 1, then
 * sends the parsed operation and value.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Bundle;

import java.util.function.BooleanSupplier;

final class AutomationLauncher {
    static String checkAvailability(Context c, String s) {
        try {
            AutomationAction.parse(s);
        } catch (Exception e) {
            return "吉听动作配置无效，请重新选择";
        }
        return SignatureVerifier.isSignatureValid(c) ? "" : "请先安装官方吉听并完成激活";
    }

    static void startAutomation(Context c, String s, TriggerManager.TriggerTask t, BooleanSupplier v, AutomationSession.ResultCallback k) {
        AutomationAction a;
        try {
            a = AutomationAction.parse(s);
        } catch (Exception e) {
            k.onResult(null, "吉听动作配置无效");
            return;
        }
        AutomationSession session = new AutomationSession(c, v, null);
        // The task's completion hook closes the session if no final result arrives; done
        // unregisters that hook before closing the session itself.
        Runnable close = session::close;
        t.onDone(close);
        AutomationSession.ResultCallback done = (b, e) -> {
            t.removeCompletion(close);
            session.close();
            if (BoolUtils.evaluate(v)) k.onResult(b, e);
        };
        session.send("state", new Bundle(), (r, e) -> {
            // A state reply that arrives after v turns false is dropped without calling done, so
            // closing is left to the task's completion hook.
            if (!BoolUtils.evaluate(v)) return;
            if (e != null) {
                done.onResult(r, e);
                return;
            }
            if (r.getInt("automation_version", 0) != 1) {
                done.onResult(r, "请更新吉听到支持自动执行联动的版本");
                return;
            }
            Bundle b = new Bundle();
            b.putString("operation", a.operation);
            b.putString("value", a.value);
            session.send("automation", b, done);
        });
    }
}
