/*
 * Declares an empty public final class with no members or behavior.
 */
package com.lanvevio.jiplus;

public final class UpgradeBackupStub {}
