package com.zaltetia.tiantiancardcounter;

/** Rank names in the tracker's count order: the jokers, then 2 down to 3. */
final class CardCounterEngine {
    static final String[] RANKS = {"大王", "小王", "2", "A", "K", "Q", "J", "10", "9", "8", "7", "6",
            "5", "4", "3"};

    private CardCounterEngine() {}
}
