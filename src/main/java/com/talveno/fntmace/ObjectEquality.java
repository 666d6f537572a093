package com.talveno.fntmace;

/**
 * Null-safe equality of two objects.
 */
public final class ObjectEquality {

    private ObjectEquality() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
