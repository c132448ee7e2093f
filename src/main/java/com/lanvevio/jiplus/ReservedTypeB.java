/*
 * Declares another empty public final class without any members.
 */
package com.lanvevio.jiplus;

public final class ReservedTypeB {}
