/*
 * Work-handler step for a variable event. It drops the event when the client's sequence check
 * fails for the binder, and otherwise posts VariableListenerTask to the main handler if a listener
 * is set when the task runs. Paused subscriptions do not stop it.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccVariableRecord;

class VariableEventTask implements Runnable {
    final SessionCallback callback;
    final EvccVariableRecord record;
    final String name;
    final long sequence;
    VariableEventTask(SessionCallback callback, long sequence, EvccVariableRecord record, String name) {
        this.callback = callback;
        this.sequence = sequence;
        this.record = record;
        this.name = name;
    }

    @Override
    public void run() {
        if (!callback.client.checkEventSequence(callback.binder, sequence)) {
        return;
      }
        EvccClient.VariableEventListener l = callback.client.variableEventListener;
        if (l != null) {
          callback.client.mainHandler.post(new VariableListenerTask(VariableEventTask.this, l));
        }
    }
  }
