/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.lanvevio.jiplus;

public final class VehicleHolder {
}
