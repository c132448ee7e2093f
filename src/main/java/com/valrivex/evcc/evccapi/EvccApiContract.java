/*
 * Holds the fixed names, version number and status strings that client and service share for
 * version 1 of the API; the private constructor keeps it from being instantiated.
 */
package com.valrivex.evcc.evccapi;

/**
 * Constants of the v1 evcc API contract.
 */
public final class EvccApiContract {

    public static final int API_MAJOR = 1;
    public static final String EVCC_PACKAGE = "com.valrivex.evcc";
    public static final String ACTION_BIND = "com.valrivex.evcc.evccapi.BIND";
    public static final String ACTION_OPEN_SETTINGS = "com.valrivex.evcc.evccapi.OPEN_SETTINGS";
    public static final String ACCESS_PERMISSION = "com.valrivex.evcc.permission.ACCESS_EVCC_API";

    /**
     * OK and ACCEPTED are the two statuses that EvccOperationResult.isSuccess counts as success.
     */
    public static final String AVAILABLE = "AVAILABLE";
    public static final String AUTO = "AUTO";
    public static final String OK = "OK";
    public static final String ACCEPTED = "ACCEPTED";

    private EvccApiContract() {
    }
}
