package com.zaltetia.tiantiancardcounter;

/** Reverses the model's fifteen rank counts into the game's count order. */
final class ModelCardRanks {
    private ModelCardRanks() {}

    static int[] toGameCounts(int[] modelCounts) {
        if (modelCounts == null || modelCounts.length != 15)
            throw new IllegalArgumentException("Expected fifteen model card classes");
        int[] gameCounts = new int[15];
        // Reverses the order. Model index 0 lands at game index 14, and model index 14 at game
        // index 0.
        for (int rank = 0; rank < 15; ++rank) gameCounts[14 - rank] = modelCounts[rank];
        return gameCounts;
    }
}
