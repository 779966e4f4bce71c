/*
 * a == b covers two nulls and the same object, so equals is only called on a non-null a.
 */
package com.tormetro.newalbum;

/**
 * Null-safe comparison of two objects.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
