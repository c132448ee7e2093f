/*
 * Work-handler step for a source-state event. It drops the event when the client's sequence check
 * fails for the binder, and otherwise posts SourceStateListenerTask to the main handler if a
 * source-state listener is set when the task runs.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccSourceState;

class SourceStateTask implements Runnable {
    final SessionCallback callback;
    final long sequence;
    final EvccSourceState state;
    SourceStateTask(SessionCallback callback, long sequence, EvccSourceState state) {
        this.callback = callback;
        this.sequence = sequence;
        this.state = state;
    }

    @Override
    public void run() {
        if (!callback.client.checkEventSequence(callback.binder, sequence)) {
        return;
      }
        EvccClient.SourceStateListener l = callback.client.sourceStateListener;
        if (l != null) {
          callback.client.mainHandler.post(new SourceStateListenerTask(SourceStateTask.this, l));
        }
    }
  }
