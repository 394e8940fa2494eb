package com.zaltetia.tiantiancardcounter;

import java.util.Arrays;

/**
 * Placeholder badge art: the real badge templates are not part of this source. One 12x24 template
 * of a single solid red, which WakengBadgeRecognition.matches compares against.
 */
final class WakengBadgeTemplates {
    static final int[][] RGB = {solid(0xE53935)};

    private WakengBadgeTemplates() {}

    private static int[] solid(int rgb) {
        int[] template = new int[12 * 24];
        Arrays.fill(template, rgb);
        return template;
    }
}
