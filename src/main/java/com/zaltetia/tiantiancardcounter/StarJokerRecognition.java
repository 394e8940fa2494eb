/*
 * Reassigns star-joker cards in a detection result when the configuration enables star jokers.
 * Class 13 always becomes class 14. A rank detection (classes 0 to 12) in the upper band of the
 * frame gets a crop read below it through Pixels, and classify labels that crop as a star, an
 * ordinary suit or unknown. A star turns the card into class 14, and an unknown result sets
 * unknownSuit. The crop, queue, mask, seen and component buffers are instance scratch state shared
 * by every inspect call, and ensureCapacity grows them before each classify.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class StarJokerRecognition {
  /**
   * Side of the square grid that holds both the star template and the resampled component.
   */
  private static final int SIZE = 32;
  /**
   * Largest crop area in pixels; inspect skips any region bigger than this, so the buffers never
   * have to exceed it.
   */
  private static final int MAX_PIXELS = 240 * 100;
  private static final boolean[] TEMPLATE = template();
  private int[] crop;
  private int[] queue;
  private byte[] mask;
  private boolean[] seen;
  private boolean[] component;

  /**
   * Grows by doubling from 1024, to at least the requested size and capped at MAX_PIXELS; for
   * example a length of 1024 and a request of 1500 gives max(1500, 2048) = 2048. All five arrays
   * are replaced together, so they share one length and old contents are discarded.
   */
  private void ensureCapacity(int pixels) {
    if (crop != null && crop.length >= pixels) {
      return;
    }
    int newSize = Math.min(MAX_PIXELS, Math.max(pixels, crop == null ? 1024 : crop.length * 2));
    crop = new int[newSize];
    queue = new int[newSize];
    mask = new byte[newSize];
    seen = new boolean[newSize];
    component = new boolean[newSize];
  }

  AndroidInferenceResult inspect(
      GameConfiguration configuration,
      AndroidInferenceResult result,
      int width,
      int height,
      Pixels pixels) {
    // A null result, or star jokers switched off, returns the same object untouched; otherwise a
    // new result is built through withCards(updated, 0L).
    if (result == null || !configuration.starJokers()) return result;
    List<AndroidDetection> updated = new ArrayList<>();
    for (AndroidDetection detection : result.cards) {
      // Class 13 is mapped to 14 with no pixel check and with the suit marked known.
      if (detection.classId == 13) {
        updated.add(copy(detection, 14, false));
        continue;
      }
      // Non-rank classes, and detections outside the vertical band 0.08 to 0.57 of the frame
      // height, pass through as the same object.
      if (detection.classId < 0 || detection.classId > 12
          || detection.centerY < 0.08f || detection.centerY > 0.57f) {
        updated.add(detection);
        continue;
      }
      Suit suit = Suit.UNKNOWN;
      float cardX = detection.centerX * width;
      float cardY = detection.centerY * height;
      float cardWidth = detection.width * width;
      float cardHeight = detection.height * height;
      // Region below the detected rank, where the suit symbol is expected.
      int left = (int) Math.floor(cardX - 0.57f * cardWidth);
      // The region spans 1.14 card widths and runs from 0.40 to 1.28 card heights below the
      // centre; a 20x30 card at (100, 50) gives left 88, right 112, top 62, bottom 89, an area of
      // 648.
      int top = (int) Math.floor(cardY + 0.40f * cardHeight);
      int right = (int) Math.ceil(cardX + 0.57f * cardWidth);
      int bottom = (int) Math.ceil(cardY + 1.28f * cardHeight);
      // The negated >= tests also reject NaN sizes and confidence. A skipped card keeps its class
      // and, because suit is still UNKNOWN here, is flagged as an unknown suit.
      if (!(detection.confidence >= 0.70f) || !(cardWidth >= 6f) || !(cardHeight >= 10f)
          || left < 0 || top < 0 || right > width || bottom > height
          || (right - left) * (bottom - top) > MAX_PIXELS
          || result.excludes(left / (float) width, top / (float) height,
              right / (float) width, bottom / (float) height)) {
        updated.add(copy(detection, detection.classId, suit == Suit.UNKNOWN));
        continue;
      }
      // Must run before read, which writes the crop into the shared buffer.
      ensureCapacity((right - left) * (bottom - top));
      pixels.read(left, top, right - left, bottom - top, crop);
      // The expected centre is passed relative to the crop origin, while the card size stays in
      // pixels.
      suit = classify(crop, right - left, bottom - top, cardX - left, cardY - top, cardWidth, cardHeight);
      updated.add(copy(detection, suit == Suit.STAR ? 14 : detection.classId, suit == Suit.UNKNOWN));
    }
    return result.withCards(updated, 0L);
  }

  /**
   * Static variant with no pixel check: if any class 13 is present, each one becomes 14 and keeps
   * its own unknownSuit flag; with none, the same result object is returned.
   */
  static AndroidInferenceResult poolKnownJokers(AndroidInferenceResult result) {
    boolean hasJoker = false;
    for (AndroidDetection detection : result.cards) hasJoker |= detection.classId == 13;
    if (!hasJoker) return result;
    List<AndroidDetection> updated = new ArrayList<>();
    for (AndroidDetection detection : result.cards) {
      updated.add(detection.classId == 13
          ? copy(detection, 14, detection.unknownSuit)
          : detection);
    }
    return result.withCards(updated, 0L);
  }

  /**
   * Keeps the original label even when the class id changes.
   */
  private static AndroidDetection copy(AndroidDetection detection, int classId, boolean unknownSuit) {
    return new AndroidDetection(
        classId,
        detection.label,
        detection.confidence,
        detection.centerX,
        detection.centerY,
        detection.width,
        detection.height,
        unknownSuit);
  }

  private Suit classify(
      int[] pixels,
      int width,
      int height,
      float expectedX,
      float expectedY,
      float expectedWidth,
      float expectedHeight) {
    int total = width * height;
    // Only the first total entries are cleared, because the buffers may be longer and are reused
    // between calls.
    Arrays.fill(seen, 0, total, false);
    int redCount = 0;
    for (int index = 0; index < total; index++) {
      int color = pixels[index];
      int red = (color >> 16) & 255;
      int green = (color >> 8) & 255;
      int blue = color & 255;
      // Warm red ink; for example red 200, green 120, blue 60 passes, since 120 < 176, 60 < 78 and
      // 200 - 60 > 65.
      boolean reddish = red >= 145 && green >= 65
          && green < red * 0.88f && blue < green * 0.65f && red - blue > 65;
      if (reddish) {
        mask[index] = 1;
        redCount++;
      } else {
        int maximum = Math.max(red, Math.max(green, blue));
        // Mask value 2 marks dark pixels, or strongly red-dominant ones that missed the reddish
        // test; 0 is background and is never flood-filled.
        boolean separatedDarkInk = maximum < 125
            || (red > 100 && red > green * 1.45f && red > blue * 1.35f);
        mask[index] = separatedDarkInk ? (byte) 2 : (byte) 0;
      }
    }
    int starComponents = 0;
    int nonRedMatches = 0;
    // Breadth-first flood fill of 8-connected pixels that share the same mask kind. Each pixel is
    // enqueued at most once, so tail stays within total.
    for (int start = 0; start < total; start++) {
      byte kind = mask[start];
      if (kind == 0 || seen[start]) continue;
      int head = 0;
      int tail = 0;
      // After the fill, queue[0..area) lists exactly this component's pixels, which the
      // rasterising step below reads back.
      queue[tail++] = start;
      seen[start] = true;
      int area = 0;
      int left = width;
      int right = 0;
      int top = height;
      int bottom = 0;
      long sumX = 0L;
      long sumY = 0L;
      while (head < tail) {
        int current = queue[head++];
        int x = current % width;
        int y = current / width;
        area++;
        left = Math.min(left, x);
        right = Math.max(right, x);
        top = Math.min(top, y);
        bottom = Math.max(bottom, y);
        sumX += x;
        sumY += y;
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int next = x + dx;
            int nextY = y + dy;
            if (next < 0 || nextY < 0 || next >= width || nextY >= height) continue;
            int index = nextY * width + next;
            if (!seen[index] && mask[index] == kind) {
              seen[index] = true;
              queue[tail++] = index;
            }
          }
        }
      }
      int componentWidth = right - left + 1;
      int componentHeight = bottom - top + 1;
      float centerX = (float) sumX / area;
      float centerY = (float) sumY / area;
      // A component counts only if it has at least 12 pixels and does not touch the crop border.
      // Its box must be 30 to 95 percent of the card width and 26 to 70 percent of its height. Its
      // centroid must lie within a quarter width of the card centre, 0.57 to 1.10 heights below
      // it.
      boolean valid = area >= 12
          && left != 0 && top != 0 && right != width - 1 && bottom != height - 1
          && componentWidth >= 0.30f * expectedWidth
          && componentWidth <= 0.95f * expectedWidth
          && componentHeight >= 0.26f * expectedHeight
          && componentHeight <= 0.70f * expectedHeight
          && Math.abs(centerX - expectedX) <= 0.25f * expectedWidth
          && centerY - expectedY >= 0.57f * expectedHeight
          && centerY - expectedY <= 1.10f * expectedHeight;
      if (!valid) continue;
      // A dark component in a plausible place is only counted; it gets no shape test.
      if (kind == 2) {
        nonRedMatches++;
        continue;
      }
      float fill = area / (float) (componentWidth * componentHeight);
      // The filled share of the bounding box must fall between 0.34 and 0.64.
      if (fill < 0.34f || fill > 0.64f) continue;
      Arrays.fill(component, 0, componentWidth * componentHeight, false);
      for (int index = 0; index < area; index++) {
        int current = queue[index];
        int x = current % width;
        int y = current / width;
        component[(y - top) * componentWidth + (x - left)] = true;
      }
      int matches = 0;
      int samples = 0;
      // Nearest-neighbour resampling onto the 32x32 grid; sourceX peaks at 31*w/32, always below
      // w. A component counts as a star when the overlap divided by the union of the two masks
      // reaches 0.75.
      for (int gridY = 0; gridY < SIZE; gridY++) {
        for (int gridX = 0; gridX < SIZE; gridX++) {
          int sourceX = gridX * componentWidth / SIZE;
          int sourceY = gridY * componentHeight / SIZE;
          boolean binary = component[sourceY * componentWidth + sourceX];
          boolean template = TEMPLATE[gridY * SIZE + gridX];
          if (binary && template) matches++;
          if (binary || template) samples++;
        }
      }
      if (samples > 0 && matches / (float) samples >= 0.75f) {
        starComponents++;
      }
    }
    // A star needs exactly one star-shaped red component and no dark match. An ordinary suit needs
    // no star, fewer than 3 reddish pixels and some dark match. Anything else is unknown.
    if (starComponents == 1 && nonRedMatches == 0) return Suit.STAR;
    if (starComponents == 0 && redCount < 3 && nonRedMatches != 0) return Suit.ORDINARY;
    return Suit.UNKNOWN;
  }

  /** Rasterizes a filled five-pointed star, outline included, into a SIZE x SIZE grid. */
  private static boolean[] template() {
    // Ten vertices alternate between outer radius 1 and inner radius 0.45, every 36 degrees,
    // starting at the top.
    double[] x = new double[10];
    double[] y = new double[10];
    double minimumX = 2.0;
    double maximumX = -2.0;
    double minimumY = 2.0;
    double maximumY = -2.0;
    for (int vertex = 0; vertex < 10; vertex++) {
      double angle = -Math.PI / 2.0 + vertex * Math.PI / 5.0;
      double radius = vertex % 2 == 0 ? 1.0 : 0.45;
      x[vertex] = Math.cos(angle) * radius;
      y[vertex] = Math.sin(angle) * radius;
      minimumX = Math.min(minimumX, x[vertex]);
      maximumX = Math.max(maximumX, x[vertex]);
      minimumY = Math.min(minimumY, y[vertex]);
      maximumY = Math.max(maximumY, y[vertex]);
    }
    for (int vertex = 0; vertex < 10; vertex++) {
      // Scales the bounding box onto 0..31 and snaps each vertex to whole cells.
      x[vertex] = Math.round((x[vertex] - minimumX) / (maximumX - minimumX) * (SIZE - 1));
      y[vertex] = Math.round((y[vertex] - minimumY) / (maximumY - minimumY) * (SIZE - 1));
    }
    boolean[] result = new boolean[SIZE * SIZE];
    for (int yy = 0; yy < SIZE; yy++) {
      for (int xx = 0; xx < SIZE; xx++) {
        boolean inside = false;
        double distance = Double.MAX_VALUE;
        // Even-odd ray casting decides whether the cell is inside, and the same loop tracks its
        // distance to the nearest edge.
        for (int vertex = 0, previous = 9; vertex < 10; previous = vertex++) {
          if ((y[vertex] > yy) != (y[previous] > yy)
              && xx < (x[previous] - x[vertex]) * (yy - y[vertex])
              / (y[previous] - y[vertex]) + x[vertex]) {
            inside = !inside;
          }
          double deltaX = x[previous] - x[vertex];
          double deltaY = y[previous] - y[vertex];
          double hypotenuse = deltaX * deltaX + deltaY * deltaY;
          // The projection onto the edge is clamped to the segment; a zero-length edge falls back
          // to its vertex.
          double progress = hypotenuse == 0.0
              ? 0.0
              : Math.max(0.0, Math.min(1.0, ((xx - x[vertex]) * deltaX
                  + (yy - y[vertex]) * deltaY) / hypotenuse));
          distance = Math.min(distance, Math.hypot(
              xx - x[vertex] - progress * deltaX,
              yy - y[vertex] - progress * deltaY));
        }
        // Cells within half a cell of the outline count too, so thin tips survive rasterisation.
        result[yy * SIZE + xx] = inside || distance <= 0.5;
      }
    }
    return result;
  }

  interface Pixels {
    /**
     * Must fill output row-major with width*height packed RGB ints, as classify indexes y*width+x.
     */
    void read(int x, int y, int width, int height, int[] output);
  }

  enum Suit { ORDINARY, STAR, UNKNOWN }
}
