/*
 * Robolectric shadow that returns fixed Visualizer limits: a capture size of 128 to 1024 and a
 * maximum capture rate of 20000 mHz, or 20 per second, for PlaybackTest's effects test.
 */
package com.norridex.sxmusic;

import android.media.audiofx.Visualizer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** A device's Visualizer capture limits, which Robolectric's Visualizer leaves unset. */
@Implements(Visualizer.class)
public class ShadowCaptureVisualizer extends ShadowVisualizer {
  @Implementation
  protected static int[] getCaptureSizeRange() {
    return new int[] {128, 1024};
  }

  @Implementation
  protected static int getMaxCaptureRate() {
    return 20000;
  }
}
