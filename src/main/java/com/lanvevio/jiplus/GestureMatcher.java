/*
 * Decides whether an input event fires a configured gesture. matchesGesture maps each gesture name
 * to a key code or to rotation keys, and routes sticker or "mi"-source events only to the sticker
 * gesture. shouldTrigger adds the enabled and editing gates before matching, then confines click
 * gestures to the selector.
 */
package com.lanvevio.jiplus;

/** 判断手势是否匹配设置项。 */
public final class GestureMatcher {
	static final String SOURCE_MI = "mi";
	static final String SELECTOR_KEY = "SELECTOR";
	static final String GESTURE_STICKER = "sticker";
	static final String GESTURE_CLICK = "click";
	static final String GESTURE_DOUBLE = "double";
	static final String GESTURE_LONG = "long";
	static final String GESTURE_ROTATE = "rotate";

	private GestureMatcher() {
	}

	private static boolean isNonClickGesture(String gesture) {
		return gesture != null && gesture.length() > 0
				&& !GESTURE_CLICK.equals(gesture);
	}

	public static boolean matchesGesture(String gesture, int keyCode,
			boolean stickerGesture, String remoteSource) {
		// A null or empty gesture never matches.
		if (gesture == null || gesture.length() == 0) return false;
		if (GESTURE_STICKER.equals(gesture)) {
			return stickerGesture || SOURCE_MI.equals(remoteSource);
		}
		// Sticker or "mi"-source input can match no gesture other than sticker.
		if (stickerGesture || SOURCE_MI.equals(remoteSource)) return false;
		if (GESTURE_CLICK.equals(gesture)) {
			return keyCode == 49;
		}
		if (GESTURE_DOUBLE.equals(gesture)) {
			return keyCode == 50;
		}
		if (GESTURE_LONG.equals(gesture)) {
			return keyCode == 52;
		}
		if (GESTURE_ROTATE.equals(gesture)) {
			return ModelCodeChecker.isRotationKey(keyCode);
		}
		// Unknown gesture names never match.
		return false;
	}

	/** 手势是否应触发当前设置项。 */
	public static boolean shouldTrigger(boolean enabled, boolean editing,
			boolean editingIsSelector, String gesture, int keyCode,
			boolean stickerGesture, String remoteSource, String key) {
		// Disabled or editing state blocks every gesture before any key matching.
		if (!enabled || editing) return false;
		if (!matchesGesture(gesture, keyCode, stickerGesture, remoteSource)) {
			return false;
		}
		// 单击手势仅在 editingIsSelector 为真或 key 为 SELECTOR 时触发。
		if (!editingIsSelector && !isNonClickGesture(gesture)) {
			// Empty gestures were already rejected, so this branch is reached only for click. For
			// example, with editingIsSelector false, click fires for key "SELECTOR" but not for
			// any other key.
			return SELECTOR_KEY.equals(key);
		}
		return true;
	}
}
