/*
 * Holds the limits for camera frames and checks the frame bytes and dimensions against them.
 */
package com.lanvevio.jiplus.eva.ai

/** Checks a camera frame's JPEG markers, byte size and dimensions. */
object ImageValidator {
    const val MAX_SIDE = 1280
    const val MAX_PIXELS = 1_228_800L
    const val MAX_BYTES = 1_048_576
    const val MAX_WAIT_MILLIS = 8_000L

    /**
     * The size test runs first, so the marker checks never index an array shorter than 4 bytes.
     */
    fun isJpeg(bytes: ByteArray) = bytes.size in 4..MAX_BYTES &&
        bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
        bytes[bytes.lastIndex - 1] == 0xFF.toByte() && bytes.last() == 0xD9.toByte()

    /**
     * The pixel cap is stricter than the side cap: 1280×1280 gives 1,638,400 pixels and fails,
     * although each side passes.
     */
    fun isAllowedSize(width: Int, height: Int) =
        width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE &&
            width.toLong() * height <= MAX_PIXELS
}
