package com.zaltetia.tiantiancardcounter;

final class OverlayPanelSize {
    static final float SCALE = 0.90f;

    static int[] calculate(
            int maximumWidth,
            int usableWidth,
            int usableHeight,
            boolean prediction) {
        // Example: max 1040, usable 900 → width 900. Without prediction, height is
        // round(900/9.2)=98, scaled to 810×88.
        float width = Math.max(1, Math.min(maximumWidth, usableWidth));
        // Height follows the width at a fixed ratio, taller when the prediction row is shown: that
        // row takes the bottom 19%, so the rest keeps about the height it has without it.
        float widthRatio = prediction ? 7.4707f : 9.2f;
        int height = Math.max(1, Math.min(Math.round(width / widthRatio), usableHeight));
        return new int[]{
                Math.max(1, Math.round(width * SCALE)),
                Math.max(1, Math.round(height * SCALE))
        };
    }
}
