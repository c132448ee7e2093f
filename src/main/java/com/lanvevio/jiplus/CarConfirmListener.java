/*
 * Receives the three outcomes of checking an audio route for sound outside the car. Confirmation
 * opens the sound source dialog for the entry. While the check is waiting, a short toast names the
 * output. Failure disables the entry's audio device and passes on the reason.
 */
package com.lanvevio.jiplus;

import android.widget.Toast;

class CarConfirmListener {
        final MainActivity activity;
        final AudioRouteManager.AudioRoute audioDevice;
        final ActionNames.AudioEntry entry;
        final String name;

        CarConfirmListener(MainActivity activity, AudioRouteManager.AudioRoute audioDevice, ActionNames.AudioEntry entry, String name) {
            this.activity = activity;
            this.audioDevice = audioDevice;
            this.entry = entry;
            this.name = name;
        }

        public void onConfirmed() {
            activity.showSoundSourceDialog(entry, name, audioDevice);
        }

        public void onWaiting() {
            Toast.makeText(activity, AudioRouteManager.describeOutput(audioDevice) + " · 正在确认车外出声", Toast.LENGTH_SHORT).show();
        }

        public void onFailed(String reason) {
            activity.disableAudioDevice(entry, reason);
        }
    }
