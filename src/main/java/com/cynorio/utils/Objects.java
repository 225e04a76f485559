package com.cynorio.utils;

public class Objects {

    /**
     * Null-safe equality: two nulls are equal, a null never equals a value.
     */
    public static boolean equals(Object first, Object second) {
        // Only first is dereferenced, and only after its null check, so a null first never throws.
        return first == null ? second == null : first.equals(second);
    }
}
