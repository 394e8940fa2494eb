/*
 * Captures one view of a game: remaining counts per rank, each seat's play history, the bottom
 * cards, landlord state and round status. The constructor copies the caller's arrays and play
 * list, so the caller's later changes do not reach the snapshot. Seat labels, deck, own seat, deck
 * count, hand and bottom sizes and joker options come from a GameConfiguration. The shorter
 * constructors use a default configuration, no initial hand, calibrated as false and no observed
 * plays.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.Arrays;
import java.util.List;

final class AndroidGameSnapshot {
final int[] remaining;
final String[][] histories;
final int[] bottomRanks;
final Integer landlordSeat;
final boolean landlordConflict;
final int roundId;
final String status;
final String[] seatLabels;
final int[] deck;
final int ownSeat;
final int decks;
final int[] initialHand;
final boolean calibrated;
final boolean dualHand;
final boolean starJokers;
final int baseHandSize;
final int bottomCount;
final List<HandPrediction.Play> observedPlays;

AndroidGameSnapshot(final int[] remaining, final String[][] histories,
final int[] bottomRanks, final Integer landlordSeat, final boolean landlordConflict,
final int roundId, final String status) {
this(remaining, histories, bottomRanks, landlordSeat, landlordConflict,
roundId, status, new GameConfiguration());
}

AndroidGameSnapshot(final int[] remaining, final String[][] histories,
final int[] bottomRanks, final Integer landlordSeat, final boolean landlordConflict,
final int roundId, final String status, final GameConfiguration configuration) {
this(remaining, histories, bottomRanks, landlordSeat, landlordConflict,
roundId, status, configuration, null, false, java.util.Collections.emptyList());
}

AndroidGameSnapshot(final int[] remaining, final String[][] histories,
final int[] bottomRanks, final Integer landlordSeat, final boolean landlordConflict,
final int roundId, final String status, final GameConfiguration configuration,
final int[] initialHand, final boolean calibrated,
final List<HandPrediction.Play> observedPlays) {
// A null array becomes all zeros, one slot per rank in DECK, which is 15 slots.
this.remaining = remaining == null ? new int[AndroidGameProfile.DECK.length] : Arrays.copyOf(remaining, remaining.length);
this.histories = copyHistories(histories);
// A null bottom stays null rather than becoming an empty array.
this.bottomRanks = bottomRanks == null ? null : Arrays.copyOf(bottomRanks, bottomRanks.length);
this.landlordSeat = landlordSeat;
this.landlordConflict = landlordConflict;
this.roundId = roundId;
this.status = status == null ? "" : status;
seatLabels = configuration.seatLabels();
deck = configuration.deck();
ownSeat = configuration.ownSeat();
decks = configuration.decks;
dualHand = configuration.dualHandPaoyao();
starJokers = configuration.starJokers();
baseHandSize = configuration.hand;
bottomCount = configuration.bottom;
this.initialHand = initialHand == null ? null : initialHand.clone();
this.calibrated = calibrated;
// observedPlays must not be null, because the ArrayList copy throws a NullPointerException on a
// null list.
this.observedPlays = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(observedPlays));
}

/**
 * A null source gives three empty seat histories, and null entries become empty arrays. Only the
 * arrays are cloned; the strings inside are shared.
 */
private static String[][] copyHistories(final String[][] source) {
if (source == null) return new String[][]{new String[0], new String[0], new String[0]};
final String[][] copy = new String[source.length][];
for (int index = 0; index < source.length; index++) {
copy[index] = source[index] == null ? new String[0] : source[index].clone();
}
return copy;
}
}
