/*
 * Delivers an imported entry on the UI thread.
 */
package com.lanvevio.jiplus;

    class ImportTaskSuccess implements Runnable {
        final ImportTask task;
        final ActionNames.AudioEntry entry;

        ImportTaskSuccess(ImportTask task, ActionNames.AudioEntry entry) {
            this.task = task;
            this.entry = entry;
        }

        @Override
        public void run() {
            MainActivity activity = task.activity;
            // If the activity is finishing or destroyed, the entry just imported is removed by id
            // so that it is not left stored.
            if (activity.isFinishing() || activity.isDestroyed()) new ActionNames(activity).removeById(entry.id);
            else if (task.callback != null) task.callback.onResult(entry);
            else activity.chooseExternalPlayback(entry, task.key);
        }
    }
