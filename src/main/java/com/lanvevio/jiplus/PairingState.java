/*
 * Tracks one lamp pairing attempt as a small state machine, together with the texts shown for it.
 * startConnecting begins an attempt and updateState moves it between the busy stages. fail or a
 * success state ends it, and describeStatus renders the current state for the page.
 */
package com.lanvevio.jiplus;

final class PairingState {
    enum Status {
        IDLE,
        CONNECTING,
        IDENTIFYING,
        FINISHING,
        SUCCEEDED,
        FAILED
    }

    private long startMillis;
    PairingState.Status state = PairingState.Status.IDLE;
    String lampName = "";
    String cause = "";
    String advice = "";
    String message = "";

    /**
     * Ignored unless busy, so once an attempt is idle, failed or succeeded, only startConnecting
     * can begin a new one.
     */
    void updateState(PairingState.Status value) {
        if (isBusy()) {
            state = value;
        }
    }

    boolean isBusy() {
        return state == PairingState.Status.CONNECTING
                || state == PairingState.Status.IDENTIFYING
                || state == PairingState.Status.FINISHING;
    }

    void reset() {
        state = PairingState.Status.IDLE;
        message = "";
        advice = "";
        cause = "";
        lampName = "";
    }

    String describeStatus(long nowMillis) {
        if (state == PairingState.Status.FAILED) {
            return message + "时未完成：" + cause + "\n" + advice + "\n灯具：" + lampName;
        }
        if (isBusy()) {
            return "已等待 " + elapsedSeconds(nowMillis)
                    + " 秒 \u00b7 最长等待 18 秒\n请保持灯具开机、靠近车机；关闭此页面会取消本次配对。";
        }
        if (state == PairingState.Status.SUCCEEDED) {
            return "灯具已加入我的设备";
        }
        return "";
    }

    /**
     * Gives whole seconds since startConnecting, truncated and never negative; 2500 ms elapsed
     * gives 2.
     */
    long elapsedSeconds(long nowMillis) {
        return Math.max(0L, (nowMillis - startMillis) / 1000L);
    }

    /**
     * The label is read before state becomes FAILED, so message names the stage that failed; a
     * failure while identifying keeps 正在识别灯具.
     */
    void fail(String title, String body) {
        message = stateLabel();
        cause = title;
        advice = body;
        state = PairingState.Status.FAILED;
    }

    void startConnecting(String name, long nowMillis) {
        lampName = name;
        startMillis = nowMillis;
        message = "";
        advice = "";
        cause = "";
        state = PairingState.Status.CONNECTING;
    }

    String stateLabel() {
        switch (state) {
            case CONNECTING: return "正在连接灯具";
            case IDENTIFYING: return "正在识别灯具";
            case FINISHING: return "正在完成配对";
            case SUCCEEDED: return "配对成功";
            case FAILED: return "配对失败";
            default: return "";
        }
    }

}
