// Stand-in for the maker's helper library (com.beyondz.android.library): string helpers.
package com.beyondz.android.library;

public final class BZUtils {
    private BZUtils() {
    }

    public static boolean isNullOrEmptyString(String string) {
        return string == null || string.length() == 0;
    }
}
