/*
 * Offers a notifyEvent hook whose body does nothing with the listener or text it receives.
 */
package com.lanvevio.jiplus;

public final class EventNotifier {
  public static void notifyEvent(TtsFileSynthesizer.SynthesisListener listener, String text) {}
}
