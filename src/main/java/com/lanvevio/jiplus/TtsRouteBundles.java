/*
 * Bundles from any other package pass through unchanged; for the adapter's bundles, the numeric
 * TTS type is replaced by a name.
 */
package com.lanvevio.jiplus;

import android.os.Bundle;

/** Redirects TTS bundles from the speech adapter package to the voice prompt service. */
final class TtsRouteBundles {
    static final String ADAPTER_PACKAGE = "com.aispeech.lyra.adapter";
    static final String VOICE_PROMPT_PACKAGE = "com.geely.voicepromptservice";

    private TtsRouteBundles() {}

    /**
     * Overwrites the packageName and ttsType keys in the caller's own bundle.
     */
    static void redirectToVoicePrompt(Bundle bundle, String packageName, int ttsType) {
        if (!ADAPTER_PACKAGE.equals(packageName)) return;
        bundle.putString("packageName", VOICE_PROMPT_PACKAGE);
        bundle.putString("ttsType", ttsTypeName(ttsType));
    }

    /**
     * Only 1 and 12 have their own names; any other value, such as 0 or 5, maps to ASSISTANT.
     */
    static String ttsTypeName(int ttsType) {
        if (ttsType == 1) return "MEDIA";
        if (ttsType == 12) return "NAVIGATION";
        return "ASSISTANT";
    }
}
