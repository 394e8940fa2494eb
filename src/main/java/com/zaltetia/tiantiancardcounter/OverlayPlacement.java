package com.zaltetia.tiantiancardcounter;

/** The overlay's four corners, 0 to 3: bit 2 is the right edge and bit 1 the bottom edge. */
final class OverlayPlacement {
    static boolean valid(int corner) {
        return corner >= 0 && corner <= 3;
    }
}
