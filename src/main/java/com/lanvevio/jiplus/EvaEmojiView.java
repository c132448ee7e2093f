/*
 * OrbView subclass that labels itself for accessibility and forwards the mode and speaking flag
 * unchanged to setPreviewAvatar.
 */
package com.lanvevio.jiplus;

import android.content.Context;

/** Avatar view showing the EVA expression. */
final class EvaEmojiView extends OrbView {
    EvaEmojiView(Context context) {
        super(context);
        setContentDescription("EVA 表情");
    }

    void setExpressionState(int mode, boolean speaking) {
        setPreviewAvatar(mode, speaking);
    }
}
