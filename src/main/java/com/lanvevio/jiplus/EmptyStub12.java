/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.lanvevio.jiplus;

public final class EmptyStub12 {}
