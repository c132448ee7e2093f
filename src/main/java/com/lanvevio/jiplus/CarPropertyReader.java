/*
 * Takes one reading of gear selection and vehicle speed through the Android car API. readSnapshot
 * connects, keeps the Car in a field and reads both properties; disconnectCar later releases that
 * connection, so callers pair the two even when readSnapshot throws.
 */
package com.lanvevio.jiplus;

import android.car.Car;
import android.car.VehiclePropertyIds;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import android.content.Context;

import java.io.IOException;

/**
 * Reads the gear and the vehicle speed from the car's property service in one snapshot. Call
 * disconnectCar when done.
 */
final class CarPropertyReader {
    /** Gear (4 is park), speed, and the older of the two readings' elapsed-realtime stamps. */
    static final class PropertyReading {
        final Integer intValue;
        final Double doubleValue;
        final long timestampNanos;

        PropertyReading(Integer intValue, Double doubleValue, long timestampNanos) {
            this.intValue = intValue;
            this.doubleValue = doubleValue;
            this.timestampNanos = timestampNanos;
        }
    }

    private final Context context;
    private Car car;

    CarPropertyReader(Context context) {
        // The application context is kept, so the reader does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    PropertyReading readSnapshot() throws IOException {
        try {
            car = Car.createCar(context);
            CarPropertyManager manager = car == null ? null
                    : (CarPropertyManager) car.getCarManager(Car.PROPERTY_SERVICE);
            if (manager == null) throw new IOException("车辆服务不可用");
            CarPropertyValue<Integer> gear =
                    manager.getProperty(Integer.class, VehiclePropertyIds.GEAR_SELECTION, 0);
            CarPropertyValue<Float> speed =
                    manager.getProperty(Float.class, VehiclePropertyIds.PERF_VEHICLE_SPEED, 0);
            if (gear == null || speed == null) throw new IOException("车辆状态不可读");
            // The older timestamp is kept, so the snapshot counts as old as its staler value.
            return new PropertyReading(gear.getValue(),
                    speed.getValue() == null ? null : speed.getValue().doubleValue(),
                    Math.min(gear.getTimestamp(), speed.getTimestamp()));
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Throwable is caught so any failure from the car library reaches callers as
            // IOException with the same message as a missing service.
            throw new IOException("车辆服务不可用", t);
        }
    }

    void disconnectCar() {
        Car current = car;
        // The field is cleared before disconnecting, so a second call finds null and does nothing.
        car = null;
        if (current != null) current.disconnect();
    }
}
