/*
 * Writes this value into slot 0 of the grid's shared selected array, then runs the action in
 * onPicked[0], so that action runs after the new value is stored.
 */
package com.lanvevio.jiplus;

import android.view.View;

    class SceneGridRefresherSelect implements View.OnClickListener {
        final MainActivity$SceneGridRefresher grid;
        final String value;

        SceneGridRefresherSelect(MainActivity$SceneGridRefresher grid, String value) {
            this.grid = grid;
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            grid.selected[0] = value;
            grid.onPicked[0].run();
        }
    }
