package com.zaltetia.tiantiancardcounter;

import java.io.IOException;
import java.net.URL;

/**
 * Picks the URLs an update package is fetched from: the primary first, then the CDN copy when the
 * offer names a different one. A URL that does not parse rejects the offer.
 */
final class UpdateDownloadPolicy {
    static String[] sources(String primary, String legacy, String sha256, String primaryHint,
                            String legacyHint) throws IOException {
        new URL(primary);
        if (legacy.isEmpty() || legacy.equals(primary)) return new String[]{primary};
        new URL(legacy);
        return new String[]{primary, legacy};
    }
}
