/*
 * Main-handler step that gives a variable event to its listener only while the event's binder is
 * still current, since the binder may have changed while the task was queued.
 */
package com.lanvevio.jiplus;

class VariableListenerTask implements Runnable {
    final EvccClient.VariableEventListener listener;
    final VariableEventTask task;
    VariableListenerTask(VariableEventTask task, EvccClient.VariableEventListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void run() {
      if (task.callback.client.isCurrentBinder(task.callback.binder)) {
        listener.onVariableEvent(task.record, task.sequence, task.name);
      }
    }
  }
