/*
 * Returns a new expiry only when the server reports the same non-empty token and a numeric expiry
 * later than the local one; otherwise it returns 0.
 */
package com.zaltetia.tiantiancardcounter;

/** Pure logic for account session extension. */
final class SessionRenewal {
    static long extendedExpiry(String localToken, String serverToken,
                               long locallyExtendedExpiry, String serverExpiry) {
        if (localToken == null || localToken.isEmpty()
                || !localToken.equals(serverToken) || serverExpiry == null) return 0;
        try {
            long parsed = Long.parseLong(serverExpiry);
            // Local 1000 with server "1200" gives 1200; "900" or a non-number gives 0.
            return parsed > locallyExtendedExpiry ? parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
