package com.lanvevio.jiplus;

import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.function.BooleanSupplier;

/**
 * The state one automatic sound restore was started under. It holds while every captured value
 * still matches (LabSoundRecoveryService.checkRecoveryValid), and is checked again just before
 * each write.
 */
final class RestoreRequest implements BooleanSupplier {
    private final LabSoundRecoveryService service;
    private final long generation;
    private final PowerManager power;
    private final String car;
    private final SharedPreferences prefs;
    private final String prefix;
    private final String pin;
    private final String profile;
    private final String address;

    RestoreRequest(LabSoundRecoveryService service, long generation, PowerManager power, String car,
                   SharedPreferences prefs, String prefix, String pin, String profile, String address) {
        this.service = service;
        this.generation = generation;
        this.power = power;
        this.car = car;
        this.prefs = prefs;
        this.prefix = prefix;
        this.pin = pin;
        this.profile = profile;
        this.address = address;
    }

    @Override
    public boolean getAsBoolean() {
        return LabSoundRecoveryService.checkRecoveryValid(service, generation, power, car, prefs,
                prefix, pin, profile, address);
    }
}
