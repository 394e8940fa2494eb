/*
 * Extends accepted card detections with raw detections stacked above them in the same column, and
 * also collects fragments above declared cards. extend first measures the gap from each accepted
 * card to the nearest same-class accepted card above it and checks that these gaps agree. It then
 * walks the raw detections it has not accepted from the bottom up, adding each one that sits one
 * gap above a card already in the stack. column is the shared test that two boxes are the same
 * class, aligned and of similar size, one above the other.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StackedHandLayout {
  static List<AndroidDetection> extend(
      List<AndroidDetection> raw, List<AndroidDetection> accepted, boolean near) {
    return extend(raw, accepted, near, false);
  }

  static List<AndroidDetection> extend(
      List<AndroidDetection> raw, List<AndroidDetection> accepted, boolean near, boolean play) {
    List<AndroidDetection> out = new ArrayList<>(accepted);
    Map<AndroidDetection, Float> rungs = play ? new HashMap<>() : null;
    List<Float> steps = new ArrayList<>();
    List<AndroidDetection> bases = new ArrayList<>();
    // base is the nearest same-class accepted card above upper, between 0.35 and 1.8 of upper's
    // height away; the largest centerY among these wins.
    for (AndroidDetection upper : accepted) {
      AndroidDetection base = null;
      for (AndroidDetection candidate : accepted) {
        if (!column(candidate, upper, play ? 0.6f : 0.7f, 0.7f)) continue;
        float gap = upper.centerY - candidate.centerY;
        if (gap >= upper.height * 0.35f && gap <= upper.height * 1.8f && (base == null || candidate.centerY > base.centerY)) {
          base = candidate;
        }
      }
      if (base != null) {
        steps.add(upper.centerY - base.centerY);
        bases.add(base);
        if (play) rungs.put(base, upper.centerY - base.centerY);
      }
    }
    // Needs at least 2 accepted cards when near (otherwise 6) and at least one measured gap.
    if (accepted.size() < (near ? 2 : 6) || bases.isEmpty()) return out;
    // Unless near, at least two bases must stand more than twice the wider width apart
    // horizontally.
    boolean dense = near;
    for (AndroidDetection left : bases) {
      for (AndroidDetection right : bases) {
        dense |= Math.abs(left.centerX - right.centerX) > Math.max(left.width, right.width) * 2f;
      }
    }
    if (!dense) return out;
    Collections.sort(steps);
    // This is the upper median gap. Outside play mode, every gap must lie within 25% of it or
    // nothing is added; in play mode, each base keeps its own gap in rungs.
    float median = steps.get(steps.size() / 2);
    if (!play) {
      for (float value : steps) {
        if (value < median * 0.75f || value > median * 1.25f) return out;
      }
    }
    Set<AndroidDetection> occupied = new HashSet<>(bases);
    List<AndroidDetection> generated = new ArrayList<>();
    List<AndroidDetection> sources = new ArrayList<>(raw);
    // Bottom-up order lets each new detection serve as the base for the next one above it in the
    // same pass.
    sources.sort(Comparator.comparingDouble((AndroidDetection box) -> box.centerY).reversed());
    for (AndroidDetection candidate : sources) {
      if (accepted.contains(candidate) || candidate.centerY >= 0.58f || candidate.centerY < 0.20f)
        continue;
      // occupied is a HashSet, so its iteration order decides which matching base is tried first
      // and, in play mode, whose rung is inherited.
      for (AndroidDetection base : occupied) {
        if (stackStep(candidate, base, play ? rungs.get(base) : median, play, occupied, accepted)) {
          generated.add(candidate);
          if (play) rungs.put(candidate, rungs.get(base));
          break;
        }
      }
      if (generated.contains(candidate)) occupied.add(candidate);
    }
    Set<AndroidDetection> firstRanks = new HashSet<>(bases);
    // A generated detection is kept only if it passes two tests. First, no unrelated raw detection
    // may sit beside it on the same line, between half the smaller and five times the larger width
    // away and within 0.45 of the smaller height vertically. Second, it must still chain to a base
    // or an earlier kept detection, so dropping one can cut off those above it.
    for (AndroidDetection candidate : generated) {
      boolean adjacent = false;
      for (AndroidDetection other : raw) {
        if (other == candidate || accepted.contains(other) || generated.contains(other)) continue;
        float gap = Math.abs(candidate.centerX - other.centerX);
        adjacent |=
            gap > Math.min(candidate.width, other.width) * 0.5f
                && gap <= Math.max(candidate.width, other.width) * 5f
                && Math.abs(candidate.centerY - other.centerY)
                    <= Math.min(candidate.height, other.height) * 0.45f;
      }
      if (adjacent) continue;
      for (AndroidDetection base : firstRanks) {
        if (stackStep(candidate, base, play ? rungs.get(base) : median, play, firstRanks, accepted)) {
          out.add(candidate);
          firstRanks.add(candidate);
          break;
        }
      }
    }
    return out;
  }

  private static boolean stackStep(
      AndroidDetection upper,
      AndroidDetection lower,
      float median,
      boolean play,
      Set<AndroidDetection> rows,
      List<AndroidDetection> accepted) {
    // In play mode upper normally needs confidence 0.70. A classId of 12 or less at 0.65..0.70 is
    // accepted at 0.65 only when at least three same-column cards below it reach 0.70.
    if (!play) return step(upper, lower, median);
    float confidence = upper.classId <= 12 && upper.confidence >= 0.65f && upper.confidence < 0.70f
        ? 0.65f : 0.70f;
    if (confidence == 0.65f) {
      Set<AndroidDetection> all = new HashSet<>(accepted);
      all.addAll(rows);
      int strong = 0;
      for (AndroidDetection support : all) {
        strong += column(upper, support, 0.6f, 0.65f) && support.confidence >= 0.70f ? 1 : 0;
      }
      if (strong < 3) confidence = 0.70f;
    }
    // Example: a median of 0.05 allows a gap from 0.0375 to 0.0625.
    float stackGap = lower.centerY - upper.centerY;
    return column(upper, lower, 0.6f, confidence)
        && lower.confidence >= 0.70f
        && stackGap >= median * 0.75f && stackGap <= median * 1.25f;
  }

  private static boolean step(AndroidDetection upper, AndroidDetection lower, float expected) {
    float gap = lower.centerY - upper.centerY;
    return column(upper, lower) && gap >= expected * 0.75f && gap <= expected * 1.25f;
  }

  private static boolean column(AndroidDetection left, AndroidDetection right) {
    return column(left, right, 0.7f, 0.7f);
  }

  /**
   * left must be above right, both must be cards of the same class, and their centres must be
   * within 45% of the smaller width. The width ratio must be 0.7..1.4 and the height ratio
   * minHeight..1.4. The confidence argument applies to left; right always needs 0.7.
   */
  private static boolean column(AndroidDetection left, AndroidDetection right, float minHeight, float confidence) {
    return left.isCard() && right.isCard()
        && left.classId == right.classId
        && left.confidence >= confidence
        && right.confidence >= 0.7f
        && left.centerY < right.centerY
        && Math.abs(left.centerX - right.centerX) <= Math.min(left.width, right.width) * 0.45f
        && left.width / right.width >= 0.7f && left.width / right.width <= 1.4f
        && left.height / right.height >= minHeight && left.height / right.height <= 1.4f;
  }

  /** Detections lying in the same column above a card of the declaration. */
  static List<AndroidDetection> fragments(
      List<AndroidDetection> raw, List<AndroidDetection> declaration) {
    return fragments(raw, declaration, false);
  }

  /**
   * A raw detection outside the declaration, with centerY under 0.58, is added once if it lies
   * 0.35 to 3 base heights above a declared card in its column. armed lowers the height ratio to
   * 0.6 and the fragment's confidence floor to 0.25.
   */
  static List<AndroidDetection> fragments(
      List<AndroidDetection> raw, List<AndroidDetection> declaration, boolean armed) {
    List<AndroidDetection> out = new ArrayList<>();
    for (AndroidDetection fragment : raw) {
      if (declaration.contains(fragment) || fragment.centerY >= 0.58f) continue;
      for (AndroidDetection base : declaration) {
        if (column(fragment, base, armed ? 0.6f : 0.7f, armed ? 0.25f : 0.7f)) {
          float offset = base.centerY - fragment.centerY;
          if (offset >= base.height * 0.35f && offset <= base.height * 3f) {
            out.add(fragment);
            break;
          }
        }
      }
    }
    return out;
  }

  /**
   * True when two detections of different class have an intersection over union of at least 0.9;
   * two identical boxes give 1.0.
   */
  static boolean conflictingGlyphs(List<AndroidDetection> cards) {
    for (int i = 0; i < cards.size(); ++i) {
      for (int j = i + 1; j < cards.size(); ++j) {
        AndroidDetection a = cards.get(i), b = cards.get(j);
        if (a.classId == b.classId) continue;
        float overlap =
            Math.max(
                    0,
                    Math.min(a.centerX + a.width / 2, b.centerX + b.width / 2)
                        - Math.max(a.centerX - a.width / 2, b.centerX - b.width / 2))
                * Math.max(
                    0,
                    Math.min(a.centerY + a.height / 2, b.centerY + b.height / 2)
                        - Math.max(a.centerY - a.height / 2, b.centerY - b.height / 2));
        float union = a.width * a.height + b.width * b.height - overlap;
        // The union > 0 check avoids dividing by zero for boxes with no area.
        if (union > 0 && overlap / union >= 0.9f) return true;
      }
    }
    return false;
  }
}
