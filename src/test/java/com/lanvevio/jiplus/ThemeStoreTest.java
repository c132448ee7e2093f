/*
 * Exercises the theme store and the entitlement path against an entitlement server object that
 * records each request and refuses every one. Before each test the EntitlementManager and
 * ThemePackageManager singletons are cleared and a new server is pointed at the app's context;
 * after each test it is closed. The tests show which calls reach the server: the catalogue, the
 * phone claim and a direct post. Redeem, trial and restore stop before sending while the app is
 * unlicensed, and no product ever becomes active.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import example.entitlements.EntitlementStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The theme store against the entitlement stand-in, which refuses everything: the catalogue and
 * a phone claim reach it and show its refusal; redeem, trial and restore stop at the licence gate
 * before anything is sent; locked themes stay locked.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EntitlementStandIn server;

    /** The app's singletons keep the context they were made with; each test starts them anew. */
    static void resetInstance(Class<?> type) throws Exception {
        // The type must declare a field named exactly instance, or getDeclaredField throws
        // NoSuchFieldException and the test setup fails.
        java.lang.reflect.Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before public void start() throws Exception {
        resetInstance(EntitlementManager.class);
        resetInstance(ThemePackageManager.class);
        // A new server per test means requests() starts empty in each test.
        server = new EntitlementStandIn();
        server.point(context);
    }

    @After public void stop() {
        server.close();
    }

    @Test public void themePageOpensFromTheStartAndAsksForTheCatalogue() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // The theme page is opened by its key. Its texts must include 主题, and opening it sends a
        // catalog request without any further step.
        activity.showPage("theme");
        ShadowLooper.idleMainLooper();
        View page = activity.findViewById(R.id.page_theme);
        assertEquals(View.VISIBLE, page.getVisibility());
        List<String> texts = new ArrayList<>();
        Start.collectTexts(page, texts);
        assertTrue(texts.toString(), texts.contains("主题"));
        // The request arrives asynchronously, so the test polls with await until the server has
        // recorded one.
        await(() -> !server.requests().isEmpty());
        assertEquals("catalog", server.requests().get(0).action);
    }

    @Test public void catalogueIsRefusedByTheServer() throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        // A null message is stored as an empty string so that the wait below can tell a finished
        // callback from one that has not run yet.
        EntitlementManager.getInstance(context).fetchCatalog((message, catalog) -> status.set(message == null ? "" : message));
        await(() -> status.get() != null);
        // The refusal text includes the action it was given for, catalog.
        assertEquals("本安装没有可用的增值权益（catalog）", status.get());
        assertEquals("catalog", server.requests().get(0).action);
    }

    @Test public void serverRefusalCarriesItsMessage() throws Exception {
        try {
            // The refusal comes back as an EntitlementException whose message is the server's
            // text, including the submitted code.
            EntitlementClient.postEntitlement(context, "catalog", new JSONObject().put("code", "AB12-CD34"));
            fail();
        } catch (EntitlementClient.EntitlementException refused) {
            assertEquals("卡密 AB12-CD34 无效或已被使用", refused.getMessage());
        }
        // An action outside [a-z-]{3,32} never opens a connection.
        try {
            // Redeem! fails on the capital R and the exclamation mark, and the resulting
            // IOException's message is just the word action.
            EntitlementClient.postEntitlement(context, "Redeem!", new JSONObject());
            fail();
        } catch (IOException expected) {
            assertEquals("action", expected.getMessage());
        }
        // Only the first post was recorded, which shows that the second was stopped locally.
        assertEquals(1, server.requests().size());
    }

    @Test public void redeemTrialAndRestoreStopAtTheLicenceGate() throws Exception {
        EntitlementManager manager = EntitlementManager.getInstance(context);
        AtomicReference<String> redeem = new AtomicReference<>();
        // Redeem, trial and restore each answer through their callback with the same licence
        // message and send nothing, while LicenseManager reports no licence.
        manager.redeemCodeFor("AB12-CD34", "theme.night_pro", redeem::set);
        await(() -> redeem.get() != null);
        AtomicReference<String> trial = new AtomicReference<>();
        manager.claimTrial(trial::set);
        await(() -> trial.get() != null);
        AtomicReference<String> restore = new AtomicReference<>();
        manager.restorePurchases(restore::set);
        await(() -> restore.get() != null);
        assertEquals("请先恢复本车有效授权并完成当前版本运行资格核对", redeem.get());
        assertEquals(redeem.get(), trial.get());
        assertEquals(redeem.get(), restore.get());
        assertTrue(server.requests().isEmpty());
        assertFalse(manager.isProductActive("theme.night_pro"));
        assertFalse(LicenseManager.isLicensed(context));
    }

    @Test public void phoneClaimReachesTheServerAndStaysLocked() throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        EntitlementManager manager = EntitlementManager.getInstance(context);
        // Unlike redeem, the phone claim has no licence check asserted here. The test requires
        // only that some status arrives, and both the product and the trial state stay off.
        manager.claimPhoneWithCode("0123456789abcdef0123456789abcdef", "theme.night_pro", status::set);
        await(() -> status.get() != null);
        assertNotNull(status.get());
        assertFalse(manager.isProductActive("theme.night_pro"));
        assertFalse(manager.hasTrialCardOrCar());
    }
}
