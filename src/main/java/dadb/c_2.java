/*
 * Declares a public final class with no fields, methods or constructors.
 */
package dadb;

public final class c_2 {
}
