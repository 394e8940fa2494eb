package com.zaltetia.tiantiancardcounter;

/** Remembers safe edges in natural orientation so they can be mapped onto later rotations. */
final class LegacyDisplaySafety {
    /**
     * Both methods are synchronized because they read and replace the same fields.
     */
    static final LegacyDisplaySafety SHARED=new LegacyDisplaySafety();private int[]naturalEdges;
    private int naturalWidth,naturalHeight;
    synchronized void remember(int width,int height,int rotation,int safeLeft,int safeTop,int safeRight,int safeBottom){
        naturalWidth=rotation%2==0?width:height;naturalHeight=rotation%2==0?height:width;naturalEdges=new int[4];
        int[]values={safeLeft,safeTop,safeRight,safeBottom};
        // Edges are ordered left, top, right, bottom and shifted by rotation. safeLeft 40 at
        // rotation 1 is stored as the natural top.
        for(int screenEdge=0;screenEdge<4;++screenEdge)naturalEdges[(screenEdge+rotation)%4]=Math.max(0,values[screenEdge]);
    }
    /** Falls back to the configured top edge when no measurement for this natural size is remembered. */
    synchronized int[]edges(int width,int height,int rotation,int configuredEdge){
        int nextNaturalWidth=rotation%2==0?width:height,nextNaturalHeight=rotation%2==0?height:width;
        int[]natural=naturalEdges!=null&&nextNaturalWidth==naturalWidth&&nextNaturalHeight==naturalHeight
            ? naturalEdges:new int[]{0,Math.max(0,configuredEdge),0,0};
        // This reverses the shift in remember, so the same rotation returns the same edges.
        int[]result=new int[4];for(int screenEdge=0;screenEdge<4;++screenEdge)
            result[screenEdge]=natural[(screenEdge+rotation)%4];
        return result;
    }
}
