/*
 * Static rules gate install-referrer work: a retry limit, a consent check and a referrer filter.
 * The filter keeps only known campaign fields and notes whether a valid click id was present.
 */
package com.zaltetia.tiantiancardcounter;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Install-referrer consent, sanitizing, and retry limits.
 */
final class PlayAttributionPolicy {
    static final String VERSION = "2026-12-08";
    static final int MAX_ATTEMPTS = 3;

    /** Limits install-referrer retries to a few attempts at least a minute apart. */
    static boolean shouldAttempt(int attempts, long lastAttemptAt, long now) {
        // A last-attempt time of zero means no attempt yet. For example, two attempts with the
        // last at 1000 and now at 61000 allow one more, while three attempts never do.
        return attempts < MAX_ATTEMPTS && (lastAttemptAt == 0 || now - lastAttemptAt >= 60_000);
    }

    static boolean allowed(boolean collectionEnabled, boolean editionSuppressed, boolean userReady) {
        return collectionEnabled && !editionSuppressed && userReady;
    }

    /** Keeps only the expected UTM fields and a gclid presence flag; duplicates or oversized input yield "". */
    static String sanitize(String referrer) {
        if (referrer == null || referrer.length() > 2048) return "";
        try {
            StringBuilder out = new StringBuilder();
            Set<String> seen = new HashSet<>();
            // The limit of -1 keeps trailing empty parts, so they count toward the 32-part cap.
            String[] parts = referrer.split("&", -1);
            if (parts.length > 32) return "";
            for (String part : parts) {
                String[] pair = part.split("=", 2);
                String key = URLDecoder.decode(pair[0], "UTF-8");
                if (!key.equals("utm_source") && !key.equals("utm_medium")
                        && !key.equals("utm_campaign") && !key.equals("gclid")) continue;
                // The key is marked seen before its value is checked, so a repeated key rejects
                // the whole referrer even if its first value was dropped.
                if (!seen.add(key)) return "";
                String value = URLDecoder.decode(pair.length == 2 ? pair[1] : "", "UTF-8");
                if (key.equals("gclid")) {
                    // Only the presence of a click id is kept, never its value.
                    if (!value.matches("[a-zA-Z0-9_-]{8,512}")) continue;
                    key = "gclid_present";
                    value = "1";
                } else if (value.length() > 120 || !value.matches("[\\p{L}\\p{N} _.,:+/()-]+")) continue;
                if (out.length() > 0) out.append('&');
                out.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            return out.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
