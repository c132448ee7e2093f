/*
 * Polls four vehicle properties through android.car.Car by reflection and reports edge transitions
 * to a listener. start() posts the first poll after 1.5 s, and each poll reschedules itself every
 * 2 s on the given Handler until stop(). Every property keeps its own last value, a has-last flag
 * and an unsupported flag. The first successful read only sets a baseline, and a property whose
 * read returns null is never polled again by this instance. All events share one 30 s cooldown,
 * and stop() drops the car connection so the next poll reconnects.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Polls vehicle properties (ignition, gear, parking brake, doors) through the
 * car service and reports when one of them signals that the driver is back in the cabin.
 */
public final class CabinWatcher {
    public interface CabinListener {
        void onCabinEvent(String reason);
    }

    private static final String LOG_TAG = "StartXKeepAlive";

    private static final long POLL_DELAY_MS = 2000L;
    private static final long EVENT_COOLDOWN_MS = 30000L;

    private static final int PROP_LIGHT_STATE = 289408009;
    private static final int PROP_LIGHT_STATE_ALT = 289408000;
    private static final int DOOR_LOCK_PROP = 287310850;
    private static final int DOOR_OPEN_PROP = 373295872;
    /**
     * Door state is read for each of these areas and the results are OR'd together.
     */
    private static final int[] PROBE_AREAS = new int[]{1, 4, 16, 64};

    private static final int STATE_CODE_TWO = 2;
    private static final int STATE_CODE_THREE = 3;
    private static final int STATE_CODE_FOUR = 4;
    private static final int STATE_CODE_FIVE = 5;
    /**
     * Same value as STATE_CODE_FOUR, but used only for the alternate property's transition test.
     */
    private static final int STATE_CODE_FOUR_ALT = 4;

    private final Context appContext;
    private final Handler handler;
    private final CabinListener listener;

    /**
     * carInstance and carManager are set together by getCarManager and cleared by stop() or by a
     * failed connection.
     */
    private Object carInstance;
    private Object carManager;
    private long lastConnectAttempt;
    /**
     * Unsupported flags are only ever set to true; stop() does not clear them, so an unsupported
     * property stays off for this instance's lifetime.
     */
    private boolean lightUnsupported;
    private boolean lockUnsupported;
    private boolean running;

    /**
     * These flags make the first read a baseline only, so the initial lastLightState and lastLock
     * defaults cannot trigger an event.
     */
    private boolean hasLastLight;
    private boolean hasLastLightAlt;
    private boolean hasLastLock;
    private boolean hasLastDoorOpen;
    private boolean doorOpenUnsupported;

    private int lastLightState = STATE_CODE_TWO;
    private int lastLightStateAlt = STATE_CODE_FOUR_ALT;
    private boolean lastLock = true;
    private boolean lastDoorOpen;
    private long lastEventTime;
    private boolean lightAltUnsupported;

    public CabinWatcher(Context context, Handler handler, CabinListener listener) {
        this.appContext = context.getApplicationContext();
        this.handler = handler;
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(pollTask, 1500L);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(pollTask);
        // carManager is cleared so that a later start() connects again through getCarManager.
        disconnectCar();
        carManager = null;
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            pollOnce();
        }
    };

    private void pollOnce() {
        if (!running) {
            return;
        }
        try {
            // Any Throwable is logged and swallowed so one failing poll does not stop
            // rescheduling.
            pollCabinState();
        } catch (Throwable t) {
            Log.w(LOG_TAG, "cabin poll: " + t.getMessage());
        }
        // running is checked again because the listener may call stop() during this poll.
        if (running) {
            handler.postDelayed(pollTask, POLL_DELAY_MS);
        }
    }

    private void pollCabinState() {
        Object mgr = getCarManager();
        if (mgr == null) {
            return;
        }
        if (!lightUnsupported) {
            Integer lightState = readIntProperty(mgr, PROP_LIGHT_STATE, 0);
            if (lightState == null) {
                lightUnsupported = true;
            } else if (hasLastLight
                    && isLowState(lastLightState)
                    && isHighState(lightState)) {
                emitEvent("点火");
                lastLightState = lightState;
                hasLastLight = true;
            } else {
                lastLightState = lightState;
                hasLastLight = true;
            }
        }
        if (!lightAltUnsupported) {
            Integer lightState = readIntProperty(mgr, PROP_LIGHT_STATE_ALT, 0);
            if (lightState == null) {
                lightAltUnsupported = true;
            } else if (hasLastLightAlt
                    && lastLightStateAlt == STATE_CODE_FOUR_ALT
                    && lightState != STATE_CODE_FOUR_ALT
                    && lightState != 0) {
                emitEvent("出P档");
                lastLightStateAlt = lightState;
                hasLastLightAlt = true;
            } else {
                lastLightStateAlt = lightState;
                hasLastLightAlt = true;
            }
        }
        if (!lockUnsupported) {
            Boolean locked = readBooleanProperty(mgr, DOOR_LOCK_PROP, 0);
            if (locked == null) {
                lockUnsupported = true;
            } else {
                boolean isLocked = locked;
                // Only a change from locked to unlocked emits.
                if (hasLastLock && lastLock && !isLocked) {
                    emitEvent("松手刹");
                }
                lastLock = isLocked;
                hasLastLock = true;
            }
        }
        if (!doorOpenUnsupported) {
            Boolean doorOpen = readDoorOpenState(mgr);
            if (doorOpen == null) {
                doorOpenUnsupported = true;
            } else {
                boolean open = doorOpen;
                // Only a change from closed to open emits.
                if (hasLastDoorOpen && !lastDoorOpen && open) {
                    emitEvent("车门打开");
                }
                lastDoorOpen = open;
                hasLastDoorOpen = true;
            }
        }
    }

    private Boolean readDoorOpenState(Object mgr) {
        // Returns null only when every area read fails. For example, area 1 gives 0, area 4 fails
        // and area 16 gives 2, which returns true.
        boolean anySuccess = false;
        boolean open = false;
        for (int area : PROBE_AREAS) {
            Integer doorState = readIntProperty(mgr, DOOR_OPEN_PROP, area);
            if (doorState != null) {
                anySuccess = true;
                open = open || doorState > 0;
            }
        }
        return anySuccess ? open : null;
    }

    private static boolean isLowState(int lightState) {
        return lightState == STATE_CODE_TWO
                || lightState == 1
                || lightState == 0;
    }

    private static boolean isHighState(int lightState) {
        return lightState == STATE_CODE_THREE
                || lightState == STATE_CODE_FOUR
                || lightState == STATE_CODE_FIVE;
    }

    private void emitEvent(String reason) {
        long now = System.currentTimeMillis();
        // Throttles all reasons together. For example, an event at 10,000 ms followed by one at
        // 25,000 ms is dropped because the gap is under 30,000. lastEventTime starts at 0, so the
        // first event passes.
        if (now - lastEventTime < EVENT_COOLDOWN_MS) {
            return;
        }
        lastEventTime = now;
        Log.i(LOG_TAG, "cabin return: " + reason);
        CabinListener l = listener;
        if (l != null) {
            l.onCabinEvent(reason);
        }
    }

    private Boolean readBooleanProperty(Object mgr, int propId, int areaId) {
        Object value = readRawProperty(mgr, propId, areaId);
        // Numbers count as true when nonzero; any other type, including null, counts as
        // unsupported.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return null;
    }

    private Integer readIntProperty(Object mgr, int propId, int areaId) {
        Object value = readRawProperty(mgr, propId, areaId);
        // A Boolean from the getBooleanProperty fallback is not a Number, so it reads as null
        // here.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return null;
    }

    private Object readRawProperty(Object mgr, int propId, int areaId) {
        Class<?> clazz = mgr.getClass();
        try {
            // The reads go through a fallback chain: getProperty(prop, area) with an optional
            // getValue() unwrap, then getIntProperty, then getBooleanProperty. A null or failing
            // getProperty result moves on to the next method.
            Method getProperty = clazz.getMethod("getProperty", int.class, int.class);
            Object value = getProperty.invoke(mgr, propId, areaId);
            if (value != null) {
                Class<?> valueCl = value.getClass();
                try {
                    Method getValue = valueCl.getMethod("getValue");
                    return getValue.invoke(value);
                } catch (NoSuchMethodException noGetValue) {
                    return value;
                }
            }
        } catch (Throwable ignored) {
        }
        Class<?> carCl = mgr.getClass();
        try {
            Method getInt = carCl.getMethod("getIntProperty", int.class, int.class);
            return getInt.invoke(mgr, propId, areaId);
        } catch (Throwable t) {
        }
        Class<?> managerClass = mgr.getClass();
        try {
            Method getBool = managerClass.getMethod("getBooleanProperty", int.class, int.class);
            return getBool.invoke(mgr, propId, areaId);
        } catch (Throwable t) {
            return null;
        }
    }

    private Object getCarManager() {
        if (carManager != null) {
            return carManager;
        }
        long now = System.currentTimeMillis();
        // Failed connection attempts are spaced at least 8 s apart, and until then each poll
        // returns early without reading.
        if (now - lastConnectAttempt < 8000L) {
            return null;
        }
        lastConnectAttempt = now;
        try {
            Class<?> carClass = Class.forName("android.car.Car");
            try {
                Method createCar = carClass.getMethod("createCar", Context.class);
                carInstance = createCar.invoke(null, appContext);
            } catch (Throwable carErr) {
                carInstance = null;
            }
            if (carInstance == null) {
                return null;
            }
            try {
                Method isConnected = carClass.getMethod("isConnected");
                Object connected = isConnected.invoke(carInstance);
                // connect() is also called when isConnected returns something that is not a
                // Boolean.
                if (!(connected instanceof Boolean) || !((Boolean) connected)) {
                    Method connect = carClass.getMethod("connect");
                    connect.invoke(carInstance);
                }
            } catch (NoSuchMethodException e) {
                try {
                    Method connect = carClass.getMethod("connect");
                    connect.invoke(carInstance);
                } catch (Throwable ignored) {
                }
            }
            // "property" is used unless Car exposes a String PROPERTY_SERVICE field.
            String serviceName = "property";
            try {
                Object svc = carClass.getField("PROPERTY_SERVICE").get(null);
                if (svc instanceof String) {
                    serviceName = (String) svc;
                }
            } catch (Throwable ignored) {
            }
            Method getCarManager = carClass.getMethod("getCarManager", String.class);
            carManager = getCarManager.invoke(carInstance, serviceName);
            // A null manager also drops the Car instance, so the next attempt after the 8 s gap
            // starts from createCar.
            if (carManager == null) {
                disconnectCar();
            }
            return carManager;
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Car unavailable for cabin watch: " + t.getMessage());
            carManager = null;
            disconnectCar();
            return null;
        }
    }

    private void disconnectCar() {
        CarFeatureController.disconnectCar(carInstance);
        carInstance = null;
    }
}
