/*
 * Looks for a badge in two fixed regions of a landscape frame when the configuration is a
 * three-player, one-deck "挖坑" game, and stores which seats show it as a bitmask on the inference
 * result. inspect rescans at most every 750 ms, maps each region from a 480x216 reference layout
 * onto the real image, and samples a 32x42 grid that matches compares against templates. matches
 * slides each template over three scales and 9x9 offsets and accepts the first placement whose
 * summed RGB difference stays within the limit. The grid array is shared by both seats and across
 * calls.
 */
package com.zaltetia.tiantiancardcounter;

final class WakengBadgeRecognition {

    interface Pixels {
        int get(int x, int y);
    }

    private static final int WIDTH = 32;
    private static final int HEIGHT = 42;
    /**
     * Limit on summed per-channel differences over the 288 template pixels, about 57 per pixel on
     * average.
     */
    private static final int MAX_DIFFERENCE = 16524;
    /**
     * Seat numbers become bit positions: seat 0 sets bit value 1, seat 2 sets 4.
     */
    private static final int[] SEATS = {0, 2};
    private static final float[] SCALES = {0.85f, 1f, 1.15f};
    private static final long MILLIS = 750L;
    private final int[] grid = new int[WIDTH * HEIGHT];
    /**
     * Long.MIN_VALUE means no scan yet, so the first enabled call always scans.
     */
    private long last = Long.MIN_VALUE;

    static boolean enabled(GameConfiguration configuration) {
        return "挖坑".equals(configuration.game) && configuration.players == 3
                && configuration.decks == 1 && configuration.hand == 16
                && configuration.bottom == 4;
    }

    AndroidInferenceResult inspect(GameConfiguration configuration, AndroidInferenceResult result,
                                   int imageWidth, int imageHeight, long now, Pixels pixels) {
        // Rescan at most every MILLIS, unless the clock went backwards.
        if (!enabled(configuration) || imageWidth <= imageHeight || imageHeight <= 0
                || last != Long.MIN_VALUE && now >= last && now - last < MILLIS) {
            return result;
        }
        last = now;
        int mask = 0;
        for (int seat : SEATS) {
            // Reference columns out of 480: seat 0 spans 46 to 78, seat 2 spans 402 to 434.
            int center = seat == 0 ? 62 : 418;
            int left = center - 16;
            int right = center + 16;
            // The vertical fractions are 58/216 and 100/216, the same 42 rows sampled below.
            if (result.excludes(left / 480f, 0.2685185f, right / 480f, 0.46296296f)) {
                continue;
            }
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    // Samples pixel centres: in a 1920-wide frame, seat 0's first column maps to
                    // 1920*46.5/480 = 186.
                    int px = Math.min(imageWidth - 1, (int) (imageWidth
                            * (left + x + .5) / 480d));
                    int py = Math.min(imageHeight - 1, (int) (imageHeight
                            * (58 + y + .5) / 216d));
                    grid[y * WIDTH + x] = pixels.get(px, py);
                }
            }
            if (matches(grid)) {
                mask |= 1 << seat;
            }
        }
        // An all-zero mask is still applied when nothing matches or both regions are excluded.
        return result.withWakengBadges(mask);
    }

    static boolean matches(int[] grid) {
        if (grid.length != WIDTH * HEIGHT) return false;
        for (int[] template : WakengBadgeTemplates.RGB) {
            for (float scale : SCALES) {
                for (int oy = -4; oy <= 4; oy++) {
                    for (int ox = -4; ox <= 4; ox++) {
                        int total = 0;
                        for (int y = 0; y < 24; y++) {
                            for (int x = 0; x < 12; x++) {
                                // Templates are 12x24, centred at column 16+ox and row 21+oy; at
                                // the extreme scale 1.15 and offset ±4, columns span 5 to 26 and
                                // rows 3 to 38, inside the 32x42 grid.
                                int source = 16 + ox + (int) Math.floor((x + .5 - 6d) * scale);
                                int targetY = 21 + oy + (int) Math.floor((y + .5 - 12d) * scale);
                                int pixel = grid[targetY * WIDTH + source];
                                int sample = template[y * 12 + x];
                                total += Math.abs(((pixel >> 16) & 255) - ((sample >> 16) & 255))
                                        + Math.abs(((pixel >> 8) & 255)
                                        - ((sample >> 8) & 255))
                                        + Math.abs((pixel & 255) - (sample & 255));
                                // Stops summing a placement as soon as it exceeds the limit.
                                if (total > MAX_DIFFERENCE) break;
                            }
                            if (total > MAX_DIFFERENCE) break;
                        }
                        if (total <= MAX_DIFFERENCE) return true;
                    }
                }
            }
        }
        return false;
    }
}
