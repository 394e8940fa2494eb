/*
 * Fixes the rules for three-player play: 17 cards per hand, 3 bottom cards and 54 in total.
 * isValidHand checks a per-rank count array against the deck's counts and the allowed hand sizes.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.Arrays;

final class AndroidGameProfile {
static final String GAME = "斗地主";
static final String VARIANT = "默认";
static final String IDENTITY = "dou_dizhu/three_player";
static final int PLAYERS = 3;
static final int HAND_CARDS = 17;
static final int BOTTOM_CARDS = 3;
static final int TOTAL_CARDS = 54;

/**
 * Gives per-rank card counts: two ranks with one card each and thirteen with four, so 1 + 1 + 13 ×
 * 4 = 54.
 */
static final int[] DECK = {1,1,4,4,4,4,4,4,4,4,4,4,4,4,4};

private AndroidGameProfile() {}

static boolean isValidHand(int[] ranks) {
if (ranks == null || ranks.length != DECK.length) return false;
int count = 0;
for (int rank = 0; rank < ranks.length; rank++) {
if (ranks[rank] < 0 || ranks[rank] > DECK[rank]) return false;
count += ranks[rank];
}
// Allows 17 cards for a plain hand or 20 for a hand that also took the bottom cards.
return count == HAND_CARDS || count == HAND_CARDS + BOTTOM_CARDS;
}

/**
 * Returns a fresh copy, so callers can decrement counts without changing DECK.
 */
static int[] newDeck() {
return Arrays.copyOf(DECK, DECK.length);
}
}
