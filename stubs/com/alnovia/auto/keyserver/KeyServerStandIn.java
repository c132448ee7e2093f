// Stand-in for the car's key server (com.alnovia.auto.keyserver, IKeyServerInterface): keeps the registered callbacks and delivers the key events a run feeds it.
package com.alnovia.auto.keyserver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.alnovia.auto.keyserver.export.IKeyServerCallBack;
import com.alnovia.auto.keyserver.export.IKeyServerInterface;
import com.alnovia.auto.keyserver.export.model.EventConfigBean;
import com.alnovia.auto.keyserver.export.model.EventResponse;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public final class KeyServerStandIn extends IKeyServerInterface.Stub {
    public static final String PACKAGE = "com.alnovia.auto.keyserver";
    public static final String ACTION = "android.intent.action.keyserver_request_event";
    public static final ComponentName SERVICE =
            new ComponentName(PACKAGE, PACKAGE + ".service.FlymeAutoKeyService");

    private final List<IKeyServerCallBack> callbacks = new ArrayList<>();
    private final List<Integer> registeredTypes = new ArrayList<>();

    /** Installs the key server package and makes binding its service return this stand-in. */
    public static KeyServerStandIn install(Application app) {
        KeyServerStandIn server = new KeyServerStandIn();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(SERVICE), SERVICE, server);
        return server;
    }

    @Override
    public synchronized void registerKnobKeyEvent(EventConfigBean config, IKeyServerCallBack callback) {
        if (callback == null) return;
        for (IKeyServerCallBack known : callbacks) if (known.asBinder() == callback.asBinder()) return;
        callbacks.add(callback);
        registeredTypes.add(config == null ? 0 : config.type);
    }

    @Override
    public synchronized void unRegisterKnobKeyEvent(EventConfigBean config, IKeyServerCallBack callback) {
        for (int i = 0; i < callbacks.size(); i++) {
            if (callback != null && callbacks.get(i).asBinder() == callback.asBinder()) {
                callbacks.remove(i);
                registeredTypes.remove(i);
                return;
            }
        }
    }

    public synchronized int registeredCount() {
        return callbacks.size();
    }

    /** Delivers one key event (keycode, action 0 down / 1 up, step) to every registered callback. */
    public void feed(int keycode, int action, int step) throws RemoteException {
        List<IKeyServerCallBack> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks);
        }
        for (IKeyServerCallBack callback : targets) {
            EventResponse response = new EventResponse();
            response.keycode = keycode;
            response.action = action;
            response.step = step;
            callback.onEvent(response);
        }
    }

    /** A press and release of one key. */
    public void click(int keycode) throws RemoteException {
        feed(keycode, 0, 1);
        feed(keycode, 1, 1);
    }
}
