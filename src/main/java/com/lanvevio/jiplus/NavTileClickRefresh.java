/*
 * Rewrites the tile label from the knob nav settings stored for the key, then calls
 * onDeviceRemoved with that key on the knob service when the service exists.
 */
package com.lanvevio.jiplus;

    class NavTileClickRefresh implements Runnable {
        final NavTileClick click;

        NavTileClickRefresh(NavTileClick click) {
            this.click = click;
        }

        @Override
        public void run() {
            click.label.setText(click.activity.settings.getKnobNav(click.key).describeMode());
            if (click.activity.knobService != null) click.activity.knobService.onDeviceRemoved(click.key);
        }
    }
