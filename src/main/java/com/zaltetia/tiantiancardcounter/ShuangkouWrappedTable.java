/*
 * Finds a two-row card arrangement among detection rows: an upper row of 6 to 10 cards, and a
 * lower row of no more cards set just below it at the same starting x. The pair lies either in the
 * centre band (side 0) or inside seat 1 or seat 3. inspect sorts rows by x and takes the median y,
 * height and spacing, then pairs rows that fit the bands. Visibility carries the last pair through
 * frames where none is found, and sameLayout compares two card lists by class and position.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ShuangkouWrappedTable {
  static Candidate inspect(List<List<AndroidDetection>> rows, float[] aspect) {
    return inspect(rows, aspect, 0);
  }

  /**
   * Returns the first pairing found. If a second pairing appears, that second pair is returned at
   * once with complete forced false. Returns null when aspect is null or nothing pairs.
   */
  static Candidate inspect(List<List<AndroidDetection>> rows, float[] aspect, int side) {
    if (aspect == null) return null;
    Candidate fallback = null;
    for (List<AndroidDetection> recipient : rows) {
      // Side 0 uses the centred-table geometry check; sides 1 and 3 require every card inside that
      // seat's area.
      if (recipient.size() < 6 || recipient.size() > 10
          || (side == 0
              ? !ShuangkouCenteredTable.geometry(recipient, aspect)
              : !sideRow(recipient, aspect, side))) {
        continue;
      }
      List<AndroidDetection> d = ordered(recipient);
      // median takes index size/2 of the sorted values, so for six cards it is the
      // fourth-smallest.
      float y = median(d, false);
      float h = median(d, true);
      float step = spacing(d);
      // The centre row needs y in 0.1..0.17 and a side row 0.23..0.38; the step must lie in
      // 0.012..0.04 either way.
      if (y < (side == 0 ? 0.1f : 0.23f) || y > (side == 0 ? 0.17f : 0.38f) || step < 0.012f
          || step > 0.04f) {
        continue;
      }
      for (List<AndroidDetection> painted : rows) {
        if (painted == recipient || painted.isEmpty() || painted.size() > d.size()) continue;
        List<AndroidDetection> p = ordered(painted);
        float painterY = median(p, false);
        // Example: with y 0.13 and h 0.05, the gap rule allows a lower row at 0.1925..0.225; the
        // centre band 0.2..0.32 then narrows this to 0.2..0.225.
        float dyBand = painterY - y;
        if (painterY < (side == 0 ? 0.2f : 0.3f) || painterY > (side == 0 ? 0.32f : 0.48f)
            || dyBand < 1.25f * h || dyBand > 1.9f * h
            || Math.abs(p.get(0).centerX - d.get(0).centerX) > 0.25f * step) {
          continue;
        }
        // Every lower-row card must lie in the centre box (x 0.20..0.80, y 0.19..0.33) or in the
        // seat area.
        boolean owned = true;
        for (AndroidDetection card : p) {
          owned &=
              side == 0
                  ? card.centerX >= 0.20f && card.centerX <= 0.80f
                      && card.centerY >= 0.19f && card.centerY <= 0.33f
                  : inSide(card, side);
        }
        if (!owned) continue;
        List<AndroidDetection> all = new ArrayList<>(d);
        all.addAll(p);
        // The order matters: legalRun indexes counts by classId and runs only after both regular
        // calls have confirmed every classId is in 0..12.
        boolean complete = all.size() >= 9 && all.size() <= 20 && regular(d, y, h, step, aspect)
            && Math.abs(p.get(0).centerX - d.get(0).centerX) <= 0.12f * step
            && regular(p, painterY, h, step, aspect) && legalRun(all);
        // A card from any third row inside this box clears complete. The box runs from half a step
        // beyond each end of the upper row, and from y - h to 1.3h below the lower row.
        for (List<AndroidDetection> other : rows) {
          if (other == recipient || other == painted) continue;
          for (AndroidDetection card : other) {
            // On a side seat any other detection inside that seat's area breaks completeness.
            if ((side != 0 && inSide(card, side))
                || (card.centerX >= d.get(0).centerX - 0.5f * step
                    && card.centerX <= d.get(d.size() - 1).centerX + 0.5f * step
                    && card.centerY >= y - h && card.centerY <= painterY + 1.3f * h)) complete = false;
          }
        }
        // A second pairing is ambiguous, so it is returned as incomplete.
        if (fallback != null) return new Candidate(all, false);
        fallback = new Candidate(all, complete);
      }
    }
    return fallback;
  }

  /**
   * Position 1 covers x 0.04..0.31 and position 3 covers x 0.69..0.97; any other position matches
   * nothing.
   */
  private static boolean inSide(AndroidDetection card, int position) {
    return card.centerY >= 0.23f && card.centerY <= 0.48f
        && ((position == 1 && card.centerX >= 0.04f && card.centerX <= 0.31f)
            || (position == 3 && card.centerX >= 0.69f && card.centerX <= 0.97f));
  }

  private static boolean sideRow(List<AndroidDetection> row, float[] aspect, int position) {
    if (!ShuangkouTableLayout.rowGeometry(row, aspect)) return false;
    for (AndroidDetection card : row) if (!inSide(card, position)) return false;
    return true;
  }

  /**
   * The row must be sorted by x, because card i is expected at x0 + i*step within 0.2 step. Each
   * card must also sit within 0.15h of y, be 0.8..1.2h tall, and have both sides within 0.55..1.25
   * of aspect. Confidence must be at least 0.80, the suit known and classId in 0..12.
   */
  private static boolean regular(List<AndroidDetection> row, float y, float h, float step, float[] aspect) {
    float x = row.get(0).centerX;
    for (int i = 0; i < row.size(); ++i) {
      AndroidDetection card = row.get(i);
      if (card.classId < 0 || card.classId > 12 || card.unknownSuit || card.confidence < 0.80f
          || Math.abs(card.centerY - y) > 0.15f * h || Math.abs(card.centerX - x - i * step) > 0.2f * step
          || card.height < 0.8f * h || card.height > 1.2f * h
          || card.width < aspect[0] * 0.55f || card.width > aspect[0] * 1.25f
          || card.height < aspect[1] * 0.55f || card.height > aspect[1] * 1.25f) return false;
    }
    return true;
  }

  /**
   * Every present rank must have the same count, and the ranks must be consecutive and none above
   * 11. Singles need 5 ranks, pairs 3 and triples 2. Example: ranks 3,4,5 twice each give run 3,
   * span 3 and multiplicity 2, so the result is true.
   */
  private static boolean legalRun(List<AndroidDetection> hand) {
    int[] counts = new int[15];
    for (AndroidDetection card : hand) ++counts[card.classId];
    int minimum = -1, maximum = -1, run = 0, multiplicity = 0;
    for (int rank = 0; rank < counts.length; ++rank) {
      if (counts[rank] == 0) continue;
      if (rank > 11) return false;
      if (minimum < 0) {
        minimum = rank;
        multiplicity = counts[rank];
      }
      if (counts[rank] != multiplicity) return false;
      ++run;
      maximum = rank;
    }
    return maximum - minimum + 1 == run
        && ((multiplicity == 1 && run >= 5)
            || (multiplicity == 2 && run >= 3)
            || (multiplicity == 3 && run >= 2));
  }

  private static List<AndroidDetection> ordered(List<AndroidDetection> row) {
    List<AndroidDetection> ordered = new ArrayList<>(row);
    ordered.sort(Comparator.comparingDouble(card -> card.centerX));
    return ordered;
  }

  private static float median(List<AndroidDetection> row, boolean height) {
    List<Float> values = new ArrayList<>();
    for (AndroidDetection card : row) values.add(height ? card.height : card.centerY);
    Collections.sort(values);
    return values.get(values.size() / 2);
  }

  private static float spacing(List<AndroidDetection> row) {
    List<Float> values = new ArrayList<>();
    for (int i = 1; i < row.size(); ++i) values.add(row.get(i).centerX - row.get(i - 1).centerX);
    Collections.sort(values);
    return values.get(values.size() / 2);
  }

  private static boolean matches(AndroidDetection left, AndroidDetection right) {
    return left.classId == right.classId
        && Math.abs(left.centerX - right.centerX) <= Math.min(left.width, right.width) * 0.20f
        && Math.abs(left.centerY - right.centerY) <= Math.min(left.height, right.height) * 0.20f;
  }

  /**
   * Greedy one-to-one matching: each card of second claims the first unused matching card of
   * first.
   */
  static boolean sameLayout(List<AndroidDetection> first, List<AndroidDetection> second) {
    if (first == null || second == null || first.size() != second.size()) return false;
    boolean[] used = new boolean[first.size()];
    for (AndroidDetection current : second) {
      int match = -1;
      for (int i = 0; i < first.size(); ++i) {
        if (!used[i] && matches(current, first.get(i))) {
          match = i;
          break;
        }
      }
      if (match < 0) return false;
      used[match] = true;
    }
    return true;
  }

  /** Recipient and painter rows found together. */
  static final class Candidate {
    final List<AndroidDetection> all;
    final boolean complete;

    Candidate(List<AndroidDetection> all, boolean complete) {
      this.all = all;
      this.complete = complete;
    }

    /**
     * Each box is built from the card's centre and half sizes as left, top, right, bottom.
     */
    boolean visible(AndroidInferenceResult result) {
      for (AndroidDetection card : all) {
        if (result.excludes(
            card.centerX - card.width / 2,
            card.centerY - card.height / 2,
            card.centerX + card.width / 2,
            card.centerY + card.height / 2)) return false;
      }
      return true;
    }
  }

  /** Keeps the last candidate while its area still shows only matching cards. */
  static final class Visibility {
    private Candidate previous;
    private int empty;

    void reset() {
      previous = null;
      empty = 0;
    }

    /**
     * Returns true while a retained candidate should stand in for a frame without one. A fresh
     * candidate replaces it and returns false.
     */
    boolean partial(Candidate current, List<AndroidDetection> raw) {
      if (current != null) {
        previous = current;
        empty = 0;
        return false;
      }
      Candidate retained = previous;
      if (retained == null) return false;
      // The area extends a full width and height beyond each retained card centre.
      float left = 1f, right = 0f, top = 1f, bottom = 0f;
      for (AndroidDetection card : retained.all) {
        left = Math.min(left, card.centerX - card.width);
        right = Math.max(right, card.centerX + card.width);
        top = Math.min(top, card.centerY - card.height);
        bottom = Math.max(bottom, card.centerY + card.height);
      }
      boolean recipientVisible = false;
      for (AndroidDetection card : raw) {
        if (!card.isCard()
            || card.centerX < left || card.centerX > right
            || card.centerY < top || card.centerY > bottom) continue;
        boolean admittedPainterEvidence = false;
        for (AndroidDetection known : previous.all) {
          admittedPainterEvidence |= matches(card, known);
        }
        // A confident, known-suit card in the area that matches no retained card drops the
        // retained candidate immediately.
        if (!admittedPainterEvidence && card.confidence >= 0.80f && !card.unknownSuit) {
          reset();
          return false;
        }
        recipientVisible = true;
      }
      if (recipientVisible) {
        empty = 0;
        return true;
      }
      // One empty frame is tolerated; a second consecutive one drops the candidate.
      if (++empty >= 2) {
        reset();
        return false;
      }
      return true;
    }
  }
}
