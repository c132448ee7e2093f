/*
 * Deferred step of MenuRefreshTask that registers that task's current dialog with ViewFactory for
 * its activity.
 */
package com.lanvevio.jiplus;

final class PostRefreshTask implements Runnable {

    final MenuRefreshTask refreshTask;

    PostRefreshTask(MenuRefreshTask menuRefreshTask) {
        this.refreshTask = menuRefreshTask;
    }

    @Override
    public void run() {
        MenuRefreshTask menuRefreshTask = this.refreshTask;
        ViewFactory.registerDialog(menuRefreshTask.activity, menuRefreshTask.dialogHolder[0]);
    }
}
