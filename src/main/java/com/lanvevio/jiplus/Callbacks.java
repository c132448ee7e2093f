package com.lanvevio.jiplus;

/**
 * This class only groups single-method callback interfaces and cannot be instantiated.
 */
final class Callbacks {
    /** Callback único para consumer de String. */
    interface StringConsumer {
        void accept(String value);
    }

    /** Callback único para consultar estado booleano. */
    interface BoolSupplier {
        boolean getAsBoolean();
    }

    private Callbacks() {
    }
}
