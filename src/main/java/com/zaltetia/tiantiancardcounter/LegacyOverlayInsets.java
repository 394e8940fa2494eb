/*
 * Builds left, top, right and bottom insets, each the larger of the window inset and the display's
 * unusable width, height or safe edge.
 */
package com.zaltetia.tiantiancardcounter;

/** Merges display-safety insets with window insets by taking the larger value per edge. */
final class LegacyOverlayInsets {
    static int[] calculate(int width,int height,int availableWidth,int availableHeight,int rotation,
                           int displaySafeEdge,int topInset,int leftInset,int rightInset,int bottomInset){
        // Width 2400 with 2280 available gives 120 on the right, or the left at rotation 3; top
        // uses the safe edge only in portrait.
        int horizontal=Math.max(0,width-availableWidth),vertical=Math.max(0,height-availableHeight);
        return new int[]{Math.max(leftInset,rotation==3?horizontal:0),
            Math.max(topInset,height>=width?Math.max(0,displaySafeEdge):0),
            Math.max(rightInset,rotation!=3?horizontal:0),Math.max(bottomInset,vertical)};
    }
}
