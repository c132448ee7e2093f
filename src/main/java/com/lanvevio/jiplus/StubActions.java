/*
 * Helpers over a SceneHost. showAndRun shows a toast and then runs the action on the calling
 * thread. scheduleStep forwards to scheduleAction and ignores task. isDisabled always returns
 * false and canRun always returns true. completeSuccess reports true without using label or
 * detail. applySteps and applyResult do nothing.
 */
package com.lanvevio.jiplus;

import java.util.List;

public final class StubActions {

    public static void showAndRun(SceneRunner.SceneHost host, String label, Runnable action) {
        host.showToast(label);
        action.run();
    }

    public static void scheduleStep(
        SceneRunner.SceneHost host,
        String task,
        String label,
        Runnable step
    ) {
        host.scheduleAction(label, step);
    }

    public static boolean isDisabled(SceneRunner.SceneHost host) {
        return false;
    }

    public static boolean canRun(SceneRunner.SceneHost host, String raw) {
        return true;
    }

    public static void completeSuccess(
        SceneRunner.SceneHost host,
        String label,
        String detail,
        SceneRunner.ResultCallback callback
    ) {
        callback.onResult(true);
    }

    public static void applySteps(
        SceneRunner.SceneHost host,
        List<?> steps
    ) {}

    public static void applyResult(
        SceneRunner.SceneHost host,
        String label,
        boolean enabled
    ) {}
}
