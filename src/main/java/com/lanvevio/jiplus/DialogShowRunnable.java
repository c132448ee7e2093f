/*
 * Registers the dialog held by the owning refresh runnable with ViewFactory; it is posted only
 * once that dialog exists.
 */
package com.lanvevio.jiplus;

class DialogShowRunnable implements Runnable {
    final ProfileRefreshRunnable owner;

    DialogShowRunnable(ProfileRefreshRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ViewFactory.registerDialog(owner.activity, owner.dialogHolder[0]);
    }

}
