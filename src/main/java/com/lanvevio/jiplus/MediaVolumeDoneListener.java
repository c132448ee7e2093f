/*
 * Adapts knob listener callbacks to KnobCommandHandler. The constructor captures a handler, two
 * flag arrays, a callback, a name array and a completion action, storing the array references
 * without copying them. onResult passes all of them, with the two result strings, to the static
 * forwardMediaVolumeDone. onReport defers to KnobEventDefaults.
 */
package com.lanvevio.jiplus;

public final class MediaVolumeDoneListener implements EvccClient.KnobListener {
    public final KnobCommandHandler service;

    public final boolean[] flagsFirst;

    public final boolean[] flagsSecond;

    public final Callbacks.StringConsumer callback;

    public final String[] names;

    public final Runnable onDone;

    public MediaVolumeDoneListener(KnobCommandHandler service, boolean[] flagsFirst, boolean[] flagsSecond, Callbacks.StringConsumer callback, String[] names, Runnable onDone) {
        this.service = service;
        this.flagsFirst = flagsFirst;
        this.flagsSecond = flagsSecond;
        this.callback = callback;
        this.names = names;
        this.onDone = onDone;
    }

    @Override
    public final void onResult(String first, String second) {
        KnobCommandHandler.forwardMediaVolumeDone(this.service, this.flagsFirst, this.flagsSecond, this.callback, this.names, this.onDone, first, second);
    }

    @Override
    public void onReport(String first, String second) {
        KnobEventDefaults.report(this, first, second);
    }
}
