/*
 * Stand-in for the maker's common utilities library, which no registry serves.
 */
package com.e1c.g5rt.utils.common;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public final class G5Preconditions {

    public static void checkArgumentNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument can not be null.");
        }
    }

    public static void checkIsNotNullOrEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    private G5Preconditions() {
    }
}
