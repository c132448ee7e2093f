/*
 * Tests LicenseManager's activation flows against the server object that setUp points the
 * application at and tearDown closes. Input checks must stop a request before it is sent, so
 * server.requests() stays empty. When a request does go out, the refusal text shown to the user
 * must match what the server answered. Exchanges and phone sessions report back from a worker
 * thread, so await and the owner-page test sleep and idle the Robolectric main looper until the
 * callback has run. VinChecker normalisation, the timing of LicenseManager's automatic VIN
 * confirmation and the owner page's hand-off to MainActivity are covered too.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import example.license.LicenseStandIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The activation gate against the licence stand-in, the VIN rules and the owner access page. */
@RunWith(RobolectricTestRunner.class)
public class CoreGateTest {
    /**
     * A valid 17-character VIN that normalizeVin returns unchanged and setManualVin accepts.
     */
    private static final String VIN = "LB37622Z8MX123456";
    private Application app;
    private LicenseStandIn server;

    @Before public void setUp() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        server = new LicenseStandIn();
        // Each test gets a fresh server at the base URL that LicenseApi reads, as
        // licenceRequestsGoToTheSetting checks.
        server.point(app);
    }

    @After public void tearDown() {
        server.close();
    }

    /** A licence manager whose VIN was confirmed by hand, as the activation page leaves it. */
    private LicenseManager withManualVin() {
        LicenseManager manager = new LicenseManager(app);
        // setManualVin returns null when it accepts a VIN and an error message when it refuses
        // one, as vinRules shows.
        manager.probeVin(null);
        assertNull(manager.setManualVin(VIN));
        return manager;
    }

    /** Runs the main looper until the worker thread has posted its answer. */
    private static String await(String[] box) throws InterruptedException {
        // The 10-second cap makes a hung worker fail the test with null instead of blocking it.
        // Each pass sleeps 20 ms and then runs the tasks posted to the main looper, which is where
        // the callback fills box[0].
        long end = System.currentTimeMillis() + 10_000L;
        while (box[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return box[0];
    }

    @Test public void licenceRequestsGoToTheSetting() {
        assertEquals(server.baseUrl(), LicenseApi.licenseBaseUrl(app));
        // A fresh installation has no licence.
        assertFalse(LicenseManager.isLicensed(app));
    }

    @Test public void emptyOrWrongCardCodeIsRefusedBeforeItIsSent() {
        LicenseManager manager = withManualVin();
        List<String> messages = new ArrayList<>();
        // The four codes are empty, blank, one without the JL prefix, and a JL code with spaces.
        // Each is answered at once with the same message, so nothing is queued and the manager is
        // not busy afterwards.
        manager.startExchange("", messages::add);
        manager.startExchange("   ", messages::add);
        manager.startExchange("ABC-123", messages::add);
        manager.startExchange("JL 12 34", messages::add);
        assertEquals(4, messages.size());
        for (String message : messages) assertEquals("请粘贴完整卡密（JL 开头）", message);
        assertTrue(server.requests().isEmpty());
        assertFalse(manager.isBusy());
    }

    @Test public void cardCodeWithoutVinIsRefusedBeforeItIsSent() {
        // With no probe and no manual VIN the manager has no VIN, so even a well-formed code is
        // refused locally with a message that names the VIN.
        LicenseManager manager = new LicenseManager(app);
        List<String> messages = new ArrayList<>();
        manager.startExchange("JL-TEST-0001", messages::add);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("VIN"));
        assertTrue(server.requests().isEmpty());
    }

    @Test public void cardCodeReachesTheServerAndShowsItsRefusal() throws Exception {
        LicenseManager manager = withManualVin();
        String[] box = new String[1];
        manager.startExchange("JL-TEST-0001", message -> box[0] = message);
        String shown = await(box);
        assertNotNull(shown);
        assertFalse(server.requests().isEmpty());
        LicenseStandIn.Request last = server.requests().get(server.requests().size() - 1);
        // The server may refuse at the key challenge before the redeem step is reached. Either way
        // the text shown must name the step that failed.
        if ("redeem".equals(last.action)) {
            assertEquals("JL-TEST-0001", last.body.getString("code"));
            assertEquals(VIN, last.body.getString("vin"));
            assertEquals("卡密 JL-TEST-0001 无效或已被使用", shown);
        } else {
            assertEquals("key-challenge", last.action);
            assertEquals("本安装没有有效授权（key-challenge）", shown);
        }
        assertFalse(manager.hasLicense());
        assertFalse(manager.isActive());
    }

    @Test public void phoneQrReachesTheServerAndShowsItsRefusal() throws Exception {
        LicenseManager manager = withManualVin();
        String[] box = new String[1];
        // The starting value "unset" shows that the callback really wrote a null session rather
        // than never running.
        String[] session = {"unset"};
        manager.startPhoneSession((error, phoneSession, url, expiresAt) -> {
            session[0] = phoneSession;
            box[0] = error;
        });
        String shown = await(box);
        assertNull(session[0]);
        LicenseStandIn.Request last = server.requests().get(server.requests().size() - 1);
        // The error text must name either the last request's action or the VIN.
        assertTrue(shown, shown.contains(last.action) || shown.contains(VIN));
        // Claiming needs a well-formed session, so a broken one never reaches the server.
        int before = server.requests().size();
        List<String> messages = new ArrayList<>();
        manager.startPhoneClaim("not-a-session", messages::add);
        assertEquals("激活会话无效，请重新生成二维码", messages.get(0));
        assertEquals(before, server.requests().size());
    }

    @Test public void vinRules() {
        // normalizeVin trims and upper-cases its input. It returns "" for 16 characters, for the
        // letter O, for all zeros and for null.
        assertEquals(VIN, VinChecker.normalizeVin(" lb37622z8mx123456 "));
        assertEquals("", VinChecker.normalizeVin("LB37622Z8MX12345"));
        assertEquals("", VinChecker.normalizeVin("LB37622Z8MX12345O"));
        assertEquals("", VinChecker.normalizeVin("00000000000000000"));
        assertEquals("", VinChecker.normalizeVin(null));
        LicenseManager manager = new LicenseManager(app);
        manager.probeVin(null);
        assertEquals("请输入本车完整的 17 位 VIN（不含 I、O、Q），不要填写空值或 0",
                manager.setManualVin("LB37622Z8MX12345I"));
        // An automatic read is taken only when the same VIN reads again two seconds later.
        long now = SystemClock.elapsedRealtime();
        // The first read only starts a candidate. A different VIN at 2500 ms replaces it, and the
        // same VIN again at 4600 ms, 2100 ms later, is confirmed.
        manager.updateAutoVin(VIN, now);
        assertEquals("", manager.getAutoVin());
        manager.updateAutoVin("LSVAU2A37N2123457", now + 2500);
        assertEquals("", manager.getAutoVin());
        manager.updateAutoVin("LSVAU2A37N2123457", now + 4600);
        assertEquals("LSVAU2A37N2123457", manager.getAutoVin());
        // Once a read is confirmed, a differing hand-entered VIN is refused.
        assertFalse(manager.canEditVin());
    }

    @Test public void ownerPageRefusesAndStillHandsOffToRecoveryPages() throws Exception {
        // setup() runs the activity through to resumed, which starts the owner check that the loop
        // below waits on.
        OwnerAccessActivity page = Robolectric.buildActivity(OwnerAccessActivity.class).setup().get();
        assertFalse(OwnerCheck.isAccessAllowed(page));
        // The 10-second cap ends the wait even if the check never finishes.
        long end = System.currentTimeMillis() + 10_000L;
        // The result reaches the page after the flag clears, so both are waited for.
        while ((OwnerCheck.getInstance(page).isRequesting()
                || Views.find(page.getWindow().getDecorView(), OwnerCheck.getInstance(page).getStatus()) == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The page shows the finished check's status, through its 300 ms poll or the check's result.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(page.isFinishing());
        assertNotNull(Views.find(page.getWindow().getDecorView(), OwnerCheck.getInstance(page).getStatus()));
        assertFalse(OwnerCheck.getInstance(page).isUsable());
        View settings = Views.find(page.getWindow().getDecorView(), "设置与授权");
        // The settings button must hand off even though access was refused. It starts MainActivity
        // with TARGET_SETTINGS as the restricted target and then finishes the page.
        settings.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(OwnerAccessActivity.TARGET_SETTINGS,
                next.getStringExtra(OwnerAccessActivity.EXTRA_OWNER_RESTRICTED_TARGET));
        assertTrue(page.isFinishing());
    }
}
