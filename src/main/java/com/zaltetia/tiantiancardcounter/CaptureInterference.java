/*
 * Detects a capture that has gone black: each call samples a 16 by 12 pixel grid and reports
 * blocked only after near-total blackness persists over calls no more than 1.5 seconds apart for
 * 1.5 seconds.
 */
package com.zaltetia.tiantiancardcounter;

final class CaptureInterference {
  interface Pixels { int at(int x, int y); }

  private long lastTime = -1;
  private long blackSince = -1;

  /** True once nearly all sampled pixels have stayed black for at least 1.5 seconds. */
  boolean blocked(Pixels pixels, int width, int height, long now) {
    int black = 0;
    int samples = 0;
    for (int y = 0; y < 12; ++y) {
      for (int x = 0; x < 16; ++x) {
        // Sample points span the middle 84% of the width and 72% of the height.
        int px = pixels.at(
          Math.min(width - 1, (int) (width * (0.08 + 0.84 * (x + 0.5) / 16))),
          Math.min(height - 1, (int) (height * (0.16 + 0.72 * (y + 0.5) / 12)))
        );
        if (Math.max((px >> 16) & 255, Math.max((px >> 8) & 255, px & 255)) <= 10) black += 1;
        samples += 1;
      }
    }
    // A gap over 1500 ms or a clock going backwards restarts the black timer.
    if (lastTime < 0 || now - lastTime > 1500 || now < lastTime) blackSince = -1;
    lastTime = now;
    // With 192 samples the bound is 190.08, so at least 191 must be black.
    if (black < samples * 0.99) {
      blackSince = -1;
      return false;
    }
    if (blackSince < 0) blackSince = now;
    return now - blackSince >= 1500;
  }

  void reset() {
    blackSince = -1;
    lastTime = -1;
  }
}
