/*
 * Decides whether a candidate update manifest replaces the current one.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

public final class UpdateChooser {
    public static final class Selection {
        public final UpdateManifest selected;
        public final boolean remote;
        Selection(UpdateManifest selected, boolean remote) { this.selected = selected; this.remote = remote; }
    }

    /**
     * Keeps current when it is on the stable channel, when the candidate is null or invalid, or
     * when a valid current has a higher versionCode. Equal versions pick the candidate, and remote
     * marks that the candidate was chosen. With current null and an invalid candidate, the
     * selection holds null.
     */
    public static Selection choose(UpdateManifest current, UpdateManifest candidate) {
        if ((current != null && "stable".equals(current.channel))
                || candidate == null || !candidate.valid
                || (current != null && current.valid && candidate.versionCode < current.versionCode))
            return new Selection(current, false);
        return new Selection(candidate, true);
    }

    public static UpdateManifest ownerDefault() throws Exception {
        return new UpdateManifest(new JSONObject()
                .put("channel", "owner")
                .put("versionCode", 0), "owner");
    }

    private UpdateChooser() {}
}
