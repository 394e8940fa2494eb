/*
 * Settles which seat, 0 to 2, is landlord within a round from timed per-frame observations; a new
 * round id or endRound resets all state. A candidate is accepted at once when the own count is 20.
 * Otherwise it needs three matching frames, each within 1.5 s of the last, spread over at least
 * 400 ms. Contradicting evidence sets conflict, and while conflict holds the resolver reports
 * null. Timestamps must increase, and an older or equal one returns the current answer unchanged.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.HashSet;
import java.util.Set;

final class AndroidLandlordResolver {
private int round = -1;
private Integer seat;
private Integer pending;
private int streak;
private long sinceMs;
private long lastTimeMs = Long.MIN_VALUE;
private boolean conflict;

/**
 * Needs confidence of at least 0.85 and y within 0.12..0.95. Below y 0.65 is seat 1; otherwise x
 * under 0.35 is seat 0 and x over 0.65 is seat 2. For example, (0.8, 0.3, 0.9) gives seat 2, and a
 * centered marker gives null.
 */
static Integer markerSeat(final float centerX, final float centerY, final float confidence) {
if (!Float.isFinite(centerX) || !Float.isFinite(centerY)
|| !Float.isFinite(confidence) || confidence < 0.85f) return null;
if (centerX < 0f || centerX > 1f || centerY < 0.12f || centerY > 0.95f) return null;
if (centerY > 0.65f) return 1;
if (centerX < 0.35f) return 0;
if (centerX > 0.65f) return 2;
return null;
}

/**
 * The classic one-deck table: markers from 0.50 confidence, with the own seat 1 only at its avatar
 * in the lower left (x 0.04..0.30, y 0.75..0.95); the opponents' sides as markerSeat maps them.
 */
static Integer classicMarkerSeat(final float centerX, final float centerY, final float confidence) {
if (!Float.isFinite(centerX) || !Float.isFinite(centerY)
|| !Float.isFinite(confidence) || confidence < 0.50f) return null;
if (centerX < 0f || centerX > 1f || centerY < 0.12f || centerY > 0.95f) return null;
if (centerY > 0.65f) return centerX >= 0.04f && centerX <= 0.30f && centerY >= 0.75f ? 1 : null;
if (centerX < 0.35f) return 0;
if (centerX > 0.65f) return 2;
return null;
}

Integer update(
final int roundId,
final int cardCount,
final Integer markerSeat,
final int[] contradictions,
long nowMs) {
if (round != roundId) reset(roundId);
if (nowMs <= lastTimeMs) return conflict ? null : seat;
final long elapsed = lastTimeMs == Long.MIN_VALUE ? 0L : nowMs - lastTimeMs;
lastTimeMs = nowMs;

final Set<Integer> explicit = new HashSet<>();
if (contradictions != null) {
for (int contradiction : contradictions) {
if (contradiction >= 0 && contradiction <= 2) explicit.add(contradiction);
}
}
final Integer candidate;
// Twenty cards means the own hand includes the bottom cards, so seat 1 is the candidate and is
// accepted without a streak.
if (cardCount == 20) {
candidate = 1;
} else if (cardCount == 17) {
// Two or more distinct seats among contradictions, or seat 1 alone, mark a conflict; a single
// opponent seat becomes the candidate.
if (explicit.size() > 1) {
conflict = true;
pending = null;
streak = 0;
return null;
}
if (!explicit.isEmpty()) {
int conflicting = explicit.iterator().next();
if (conflicting == 1) { conflict = true; pending = null; streak = 0; return null; }
candidate = conflicting;
} else if (!conflict && seat != null) {
candidate = seat;
} else {
candidate = !conflict && validOpponent(markerSeat) ? markerSeat : null;
}
} else {
// Any other card count breaks the streak but keeps the current answer.
pending = null;
streak = 0;
return conflict ? null : seat;
}

if (candidate == null) {
pending = null; streak = 0; return conflict ? null : seat;
}
// A candidate that differs from an accepted seat raises conflict until that candidate is itself
// verified.
if (seat != null && !seat.equals(candidate)) conflict = true;
// A gap over 1500 ms, or a different candidate, restarts the streak at this frame.
if (pending != null && pending.equals(candidate) && elapsed <= 1500L) {
streak++;
} else {
pending = candidate; streak = 1; sinceMs = nowMs;
}
// For example, matching frames at 0, 200 and 450 ms verify the seat because 450 − 0 ≥ 400. Frames
// at 0, 200 and 350 do not, but a fourth at 500 does.
final boolean verified = cardCount == 20 || (streak >= 3 && nowMs - sinceMs >= 400L);
if (verified) { seat = candidate; conflict = false; }
return conflict ? null : seat;
}

Integer seat() { return conflict ? null : seat; }
boolean conflict() { return conflict; }
void endRound(final int roundId) { reset(roundId); }

private void reset(final int roundId) {
round = roundId; pending = null; streak = 0; sinceMs = 0L; lastTimeMs = Long.MIN_VALUE;
seat = null; conflict = false;
}

private static boolean validOpponent(final Integer candidate) {
return candidate != null && (candidate == 0 || candidate == 2);
}
}
