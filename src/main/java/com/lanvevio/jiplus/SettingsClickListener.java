package com.lanvevio.jiplus;

import android.view.View;
import android.widget.EditText;

import java.util.LinkedHashMap;

// Click listener that captures a GeoFenceEditor, an option map and three EditText fields.
// Delegates to GeoFenceEditor.openSavedPointChooser(panel, options, snInput, hostInput, portInput, view).
public final class SettingsClickListener implements View.OnClickListener {
    public final GeoFenceEditor panel;
    public final LinkedHashMap options;
    public final EditText snInput;
    public final EditText hostInput;
    public final EditText portInput;

    public SettingsClickListener(GeoFenceEditor panel, LinkedHashMap options, EditText snInput, EditText hostInput, EditText portInput) {
        this.panel = panel;
        this.options = options;
        this.snInput = snInput;
        this.hostInput = hostInput;
        this.portInput = portInput;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored panel, option map and three inputs through unchanged, adding the
        // clicked view last. The listener keeps no state of its own beyond these references.
        GeoFenceEditor.openSavedPointChooser(this.panel, this.options, this.snInput, this.hostInput, this.portInput, view);
    }
}
