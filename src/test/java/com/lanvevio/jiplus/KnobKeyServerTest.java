package com.lanvevio.jiplus;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application; import android.os.Looper;
import com.alnovia.auto.keyserver.KeyServerStandIn;
import java.util.*; import org.junit.Test; import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
/** Steering key server bridge: KnobKeyServerBinder binds the key server stand-in and turns its events into knob packets. */
public class KnobKeyServerTest {
  @Test public void keyServerEventsBecomeKnobPackets() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    KeyServerStandIn server = KeyServerStandIn.install(app);
    assertTrue(KnobKeyServerBinder.isServiceAvailable(app));
    List<ModelCodeChecker.AdvFrame> packets = new ArrayList<>();
    KnobKeyServerBinder binder = new KnobKeyServerBinder(app, new KnobKeyServerBinder.KeyEventListener() {
      public void onKeyEvent(ModelCodeChecker.AdvFrame p) { packets.add(p); }
      public void onStatus(String m) { } });
    binder.setEnabled(true);
    // Registration finishes off the test thread, so up to 50 rounds of draining the main looper
    // and sleeping 20 ms wait for it, about one second in all.
    for (int i = 0; i < 50 && server.registeredCount() == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    assertEquals(1, server.registeredCount());
    // One feed of key 260 yields one packet with device code 54, and the feed's last argument, 2,
    // arrives as extra5.
    server.feed(260, 0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, packets.size()); assertEquals(54, packets.get(0).deviceCode); assertEquals(2, packets.get(0).extra5);
    // Two feeds of key 262, differing in their second argument and 300 ms apart, together add a
    // single packet, raising the count from 1 to 2.
    server.feed(262, 0, 1); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); server.feed(262, 1, 1); shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, packets.size());
    binder.destroy();
  }
}
