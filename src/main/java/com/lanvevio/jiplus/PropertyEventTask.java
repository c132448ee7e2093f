/*
 * Runs on the client's work handler for each property event. It drops the event if the client's
 * sequence check fails for this binder or subscriptions are paused, and otherwise hands the record
 * to the property listener on the main handler through PropertyListenerTask. The listener is read
 * when the task runs, not when the event arrived.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

class PropertyEventTask implements Runnable {
    final SessionCallback callback;
    final EvccPropertyRecord record;
    final String name;
    final long sequence;
    PropertyEventTask(SessionCallback callback, long sequence, EvccPropertyRecord record, String name) {
        this.callback = callback;
        this.sequence = sequence;
        this.record = record;
        this.name = name;
    }

    @Override
    public void run() {
        if (callback.client.checkEventSequence(callback.binder, sequence)
          && !callback.client.subscriptionManager.isPaused()) {
        EvccClient.PropertyEventListener l = callback.client.propertyEventListener;
        if (l != null) {
          callback.client.mainHandler.post(new PropertyListenerTask(PropertyEventTask.this, l));
        }
      }
    }
  }
