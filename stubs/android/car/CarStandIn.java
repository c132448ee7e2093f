// Stand-in for the car's android.car.Car service: a Robolectric shadow whose property service holds values in memory.
package android.car;

import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the app reaches by reflection: Car.createCar, connect, getCarManager("property") and the
 * property manager's typed getters and setters. A property nobody set is absent: its typed getters
 * throw, as the car service does for an unsupported property. Active with
 * {@code @Config(shadows = CarStandIn.class)}.
 */
@Implements(value = Car.class, isInAndroidSdk = false)
public class CarStandIn {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private boolean connected;

    @Implementation
    protected static Car createCar(Context context) {
        return Shadow.newInstanceOf(Car.class);
    }

    @Implementation
    protected static Car createCar(Context context, Handler handler) {
        return Shadow.newInstanceOf(Car.class);
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void connect() {
        connected = true;
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected Object getCarManager(String serviceName) {
        return Car.PROPERTY_SERVICE.equals(serviceName) ? new PropertyManager() : null;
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

    /** A property value as CarPropertyManager.getProperty returns it. */
    public static final class PropertyValue {
        private final Object value;

        PropertyValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public static final class PropertyManager {
        private static Object require(int propertyId, int areaId, Class<?> type) {
            Object value = VALUES.get(propertyId + "/" + areaId);
            if (!type.isInstance(value)) throw new IllegalArgumentException("property " + propertyId + " not available");
            return value;
        }

        public PropertyValue getProperty(int propertyId, int areaId) {
            Object value = VALUES.get(propertyId + "/" + areaId);
            return value == null ? null : new PropertyValue(value);
        }

        public int getIntProperty(int propertyId, int areaId) {
            return (Integer) require(propertyId, areaId, Integer.class);
        }

        public float getFloatProperty(int propertyId, int areaId) {
            return (Float) require(propertyId, areaId, Float.class);
        }

        public boolean getBooleanProperty(int propertyId, int areaId) {
            return (Boolean) require(propertyId, areaId, Boolean.class);
        }

        public void setIntProperty(int propertyId, int areaId, int value) {
            setProperty(propertyId, areaId, value);
        }

        public void setFloatProperty(int propertyId, int areaId, float value) {
            setProperty(propertyId, areaId, value);
        }

        public void setBooleanProperty(int propertyId, int areaId, boolean value) {
            setProperty(propertyId, areaId, value);
        }
    }
}
