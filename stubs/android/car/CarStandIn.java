// Stand-in for the car's android.car.Car service: a Robolectric shadow whose property service (a CarPropertyManager) holds values in memory.
package android.car;

import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the app reaches by reflection: Car.createCar, connect, getCarManager("property") and the
 * property manager's typed getters and setters (a CarPropertyManager, as the app casts it). A
 * property nobody set is absent: its typed getters throw, as the car service does for an
 * unsupported property. A read is stamped with the elapsed-realtime of the read, as the car's
 * live sampling does. Active with
 * {@code @Config(shadows = CarStandIn.class)}.
 */
@Implements(value = Car.class, isInAndroidSdk = false)
public class CarStandIn {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    @RealObject private Car car;
    private Context context;
    private boolean connected;

    @Implementation
    protected static Car createCar(Context context) {
        Car car = Shadow.newInstanceOf(Car.class);
        ((CarStandIn) Shadow.extract(car)).context = context;
        return car;
    }

    @Implementation
    protected static Car createCar(Context context, Handler handler) {
        // The handler is dropped. Android's Car.createCar(Context, Handler) delivers events on
        // that handler, but this stub's getEventHandler returns a new main-looper handler.
        return createCar(context);
    }

    @Implementation
    protected Context getContext() {
        return context;
    }

    @Implementation
    protected Handler getEventHandler() {
        return new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void connect() {
        // This only sets a flag. Android's connect binds the car service and throws
        // IllegalStateException when already connected, which this stub never does.
        connected = true;
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected Object getCarManager(String serviceName) {
        // Any name but the property service gives null here, whereas Android's Car returns a
        // manager for each service it supports.
        return Car.PROPERTY_SERVICE.equals(serviceName) ? new PropertyManager(car) : null;
    }

    /** Sets a property as the car would report it; null removes it. */
    public static void setProperty(int propertyId, int areaId, Object value) {
        if (value == null) VALUES.remove(propertyId + "/" + areaId);
        else VALUES.put(propertyId + "/" + areaId, value);
    }

    public static Object propertyValue(int propertyId, int areaId) {
        return VALUES.get(propertyId + "/" + areaId);
    }

    public static void clearProperties() {
        VALUES.clear();
    }

    public static final class PropertyManager extends CarPropertyManager {
        PropertyManager(Car car) {
            super(car, null);
        }

        private static Object require(int propertyId, int areaId, Class<?> type) {
            Object value = VALUES.get(propertyId + "/" + areaId);
            if (!type.isInstance(value)) throw new IllegalArgumentException("property " + propertyId + " not available");
            return value;
        }

        @Override
        public <E> CarPropertyValue<E> getProperty(int propertyId, int areaId) {
            @SuppressWarnings("unchecked")
            E value = (E) VALUES.get(propertyId + "/" + areaId);
            return value == null ? null : new CarPropertyValue<>(propertyId, areaId,
                    CarPropertyValue.STATUS_AVAILABLE, SystemClock.elapsedRealtimeNanos(), value);
        }

        @Override
        public <E> CarPropertyValue<E> getProperty(Class<E> type, int propertyId, int areaId) {
            return new CarPropertyValue<>(propertyId, areaId, CarPropertyValue.STATUS_AVAILABLE,
                    SystemClock.elapsedRealtimeNanos(), type.cast(require(propertyId, areaId, type)));
        }

        @Override
        public <E> void setProperty(Class<E> type, int propertyId, int areaId, E value) {
            // This stores the value at once. Android's setProperty sends it to the vehicle
            // asynchronously, so a read right afterwards may still return the old value.
            CarStandIn.setProperty(propertyId, areaId, value);
        }

        @Override
        public int getIntProperty(int propertyId, int areaId) {
            return (Integer) require(propertyId, areaId, Integer.class);
        }

        @Override
        public float getFloatProperty(int propertyId, int areaId) {
            return (Float) require(propertyId, areaId, Float.class);
        }

        @Override
        public boolean getBooleanProperty(int propertyId, int areaId) {
            return (Boolean) require(propertyId, areaId, Boolean.class);
        }

        @Override
        public void setIntProperty(int propertyId, int areaId, int value) {
            CarStandIn.setProperty(propertyId, areaId, value);
        }

        @Override
        public void setFloatProperty(int propertyId, int areaId, float value) {
            CarStandIn.setProperty(propertyId, areaId, value);
        }

        @Override
        public void setBooleanProperty(int propertyId, int areaId, boolean value) {
            CarStandIn.setProperty(propertyId, areaId, value);
        }
    }
}
