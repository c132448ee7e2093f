/*
 * Main-handler step that passes a source-state change to its listener only while the event's
 * binder is still current; unlike property events, it does not check the subscription pause.
 */
package com.lanvevio.jiplus;

class SourceStateListenerTask implements Runnable {
    final SourceStateTask task;
    final EvccClient.SourceStateListener listener;
    SourceStateListenerTask(SourceStateTask task, EvccClient.SourceStateListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void run() {
      if (task.callback.client.isCurrentBinder(task.callback.binder)) {
        listener.onSourceStateChanged(task.state, task.sequence);
      }
    }
  }
