package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The program's start in its host, Robolectric: the application from the manifest, the launcher
 * activity that the package manager resolves, the services the app asks to start, then the screen
 * written to target/start.png and its visible texts printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The EVCC stand-in of the last launch. */
    static com.valrivex.evcc.EvccStandIn evcc;

    /** Starts the launcher activity of this package and the services it asked for. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The car's EVCC service, as the host's part, before the app binds it.
        evcc = com.valrivex.evcc.EvccStandIn.install(app).seedCar();
        // The device's AndroidKeyStore (the account store's AES key, the owner and install keys).
        new KeyStoreStandIn();
        // The host's media provider, where the app's Download/JiPlus files go.
        com.android.providers.media.MediaStoreStandIn.install(app);
        bindLocalServices(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        startRequestedServices(app);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The start, then a BLE knob stand-in that is advertising added as a user does: 添加设备 -> 蓝牙旋钮 / 按键 (the scan runs twice), then the knob it found. */
    static MainActivity launchAndAddKnob() throws Exception {
        MainActivity activity = (MainActivity) launch();
        for (int pass = 0; pass < 2; pass++) {
            activity.addDevice();
            ShadowLooper.idleMainLooper();
            ((ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ((ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The app's own services, created once as the host does: binds and starts reach the same one. */
    static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> SERVICES =
            new java.util.HashMap<>();

    /** The knob service that the launcher binds, created before the launch so its binder is handed on. */
    static void bindLocalServices(Application app) {
        SERVICES.clear();
        Intent intent = new Intent(app, KnobService.class);
        org.robolectric.android.controller.ServiceController<KnobService> knob =
                Robolectric.buildService(KnobService.class, intent).create();
        SERVICES.put(KnobService.class.getName(), knob);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), knob.get().onBind(intent));
    }

    static void startRequestedServices(Application app) throws Exception {
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null) continue;
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (!android.app.Service.class.isAssignableFrom(service)) continue;
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) service;
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller =
                    SERVICES.get(service.getName());
            if (controller == null) {
                controller = Robolectric.buildService(type, started).create();
                SERVICES.put(service.getName(), controller);
            }
            controller.withIntent(started).startCommand(0, 1);
        }
    }

    static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    static void writeScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch();
        File png = new File("target/start.png");
        writeScreen(activity, png);
        List<String> texts = new java.util.ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + png.getAbsolutePath());
        for (String text : texts) System.out.println("text: " + text);
    }
}
