// Stand-in for the maker's helper library (com.beyondz.android.library): an encode/decode pair for
// values kept in preferences, here Base64 of the UTF-8 bytes (not the original scheme).
package com.beyondz.android.library;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class BZNetwork {
    private BZNetwork() {
    }

    public static String encodeString(String string) {
        return Base64.encodeToString(string.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Text that is not Base64 comes back unchanged. */
    public static String decodeString(String string) {
        try {
            return new String(Base64.decode(string, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return string;
        }
    }
}
