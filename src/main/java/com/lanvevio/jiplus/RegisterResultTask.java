/*
 * Runs on the main thread after a RegisterTask finishes. If its session is still current, it
 * either fails the session with the error name, or cancels the timeout, marks the session
 * registered and schedules the next registration in 5 s.
 */
package com.lanvevio.jiplus;

class RegisterResultTask implements Runnable {
    final String error;
    final RegisterTask task;

    RegisterResultTask(RegisterTask task, String error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // Cleared before the staleness check, so a stale session's flag is reset too.
        task.session.registering = false;
        if (task.owner.session != task.session) {
            return;
        }
        if (error != null) {
            task.owner.handleFailure(task.session, error);
            return;
        }
        task.owner.mainHandler.removeCallbacks(task.session.registerTimeout);
        if (!task.session.registered) {
            // The status message appears only for the first successful registration.
            task.owner.callback.onStatus("万能旋钮：已注册，等待实际按键验证");
        }
        task.session.registered = true;
        task.owner.mainHandler.postDelayed(
                task.session.immediateRegister,
                5000L);
    }
}
