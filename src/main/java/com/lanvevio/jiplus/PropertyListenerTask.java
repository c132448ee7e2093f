/*
 * Main-handler step that delivers a property event only if its binder is still current and
 * subscriptions are not paused, since either may have changed while the task waited in the queue.
 */
package com.lanvevio.jiplus;

class PropertyListenerTask implements Runnable {
    final EvccClient.PropertyEventListener listener;
    final PropertyEventTask task;
    PropertyListenerTask(PropertyEventTask task, EvccClient.PropertyEventListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void run() {
      if (task.callback.client.isCurrentBinder(task.callback.binder)
          && !task.callback.client.subscriptionManager.isPaused()) {
        listener.onPropertyEvent(task.record, task.sequence, task.name);
      }
    }
  }
