/*
 * Recognises a row of cards in a fixed inset position for one game setup: classic landlord with
 * one deck, 17-card hands and 3 bottom cards. candidate locates the row by its vertical band and
 * mean horizontal position. valid then checks that the row's sizes, alignment and spacing agree
 * with a supplied height model.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ThreePlayerInsetRow {
  /** Returns 2 or 0 depending on the mean horizontal position of the row, or -1. */
  static int candidate(GameConfiguration configuration, List<AndroidDetection> detections) {
    // Any other setup, or an empty list, gives -1.
    if (!configuration.classicLandlord() || configuration.decks != 1
        || configuration.hand != 17 || configuration.bottom != 3
        || detections.isEmpty()) return -1;
    float meanX = 0f;
    for (AndroidDetection detection : detections) {
      // A single non-card or any detection outside the 0.21 to 0.30 band rejects the whole row.
      if (!detection.isCard() || detection.centerY < 0.21f || detection.centerY > 0.30f) {
        return -1;
      }
      meanX += detection.centerX;
    }
    meanX /= detections.size();
    // A mean of 0.60 to 0.68 selects side 2, and 0.32 to 0.40 selects side 0.
    int side = meanX >= 0.60f && meanX <= 0.68f ? 2
        : meanX >= 0.32f && meanX <= 0.40f ? 0 : -1;
    if (side < 0) return -1;
    for (AndroidDetection detection : detections) {
      // The axis is mirrored for side 0, so both sides share the 0.59 to 0.80 window; side 0
      // accepts centerX from 0.20 to 0.41.
      float axis = side == 2 ? detection.centerX : 1f - detection.centerX;
      if (axis < 0.59f || axis > 0.80f) return -1;
    }
    return side;
  }

  static boolean valid(List<AndroidDetection> detections, float[] heightModel) {
    // heightModel[0] and [1] scale the width and height limits, and the third entry must be at
    // least 0.65.
    if (heightModel == null || heightModel.length < 3 || heightModel[2] < 0.65f
        || detections.size() > 20) return false;
    List<AndroidDetection> ordered = new ArrayList<>(detections);
    ordered.sort(Comparator.comparingDouble(detection -> detection.centerX));
    float minimumHeight = 1f;
    float maximumHeight = 0f;
    float minimumWidth = 1f;
    float maximumWidth = 0f;
    float minimumY = 1f;
    float maximumY = 0f;
    for (AndroidDetection detection : ordered) {
      // Each card must be a rank with a known suit, of finite size within the model fractions. Its
      // confidence must reach 0.85 when alone, or 0.75 otherwise.
      if (detection.classId > 12 || detection.unknownSuit
          || detection.confidence < (ordered.size() == 1 ? 0.85f : 0.75f)
          || !Float.isFinite(detection.width) || !Float.isFinite(detection.height)
          || detection.width < heightModel[0] * 0.30f
          || detection.width > heightModel[0] * 0.70f
          || detection.height < heightModel[1] * 0.33f
          || detection.height > heightModel[1] * 0.65f) return false;
      minimumHeight = Math.min(minimumHeight, detection.height);
      maximumHeight = Math.max(maximumHeight, detection.height);
      minimumWidth = Math.min(minimumWidth, detection.width);
      maximumWidth = Math.max(maximumWidth, detection.width);
      minimumY = Math.min(minimumY, detection.centerY);
      maximumY = Math.max(maximumY, detection.centerY);
    }
    // Sizes must be similar across the row, and the vertical spread must stay within a quarter of
    // the smallest height.
    if (maximumHeight > minimumHeight * 1.35f || maximumWidth > minimumWidth * 1.75f
        || maximumY - minimumY > minimumHeight * 0.25f) return false;
    float minimumGap = 1f;
    float maximumGap = 0f;
    // Gaps are measured between neighbours after sorting by centerX.
    for (int index = 1; index < ordered.size(); index++) {
      float gap = ordered.get(index).centerX - ordered.get(index - 1).centerX;
      if (gap < minimumWidth * 0.65f || gap > maximumWidth * 2.80f) return false;
      minimumGap = Math.min(minimumGap, gap);
      maximumGap = Math.max(maximumGap, gap);
    }
    // Evenness is checked only from three cards on; for example gaps of 0.04 and 0.06 pass, since
    // 0.06 <= 0.064.
    return ordered.size() < 3 || maximumGap <= minimumGap * 1.60f;
  }

}
