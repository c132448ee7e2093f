/*
 * Declares a final class with an empty body and no behaviour of its own.
 */
package com.lanvevio.jiplus;

public final class AvatarPlaceholder {}
