/*
 * Reads both values from resources on each call, so they follow the current configuration's
 * qualifiers. Nothing is cached.
 */
package com.valtavio.roro;

import android.content.Context;

/**
 * Grid settings read from the app's resources.
 */
final class LayoutUtils {

  private LayoutUtils() {
  }

  /**
   * Whether grids fit their span count to their width.
   */
  static boolean isAdaptiveGrid(Context context) {
    return context.getResources().getBoolean(R.bool.adaptive_grid);
  }

  /**
   * The width, in px, that a grid's requested span count is meant for.
   */
  static int getReferenceWidth(Context context) {
    return context.getResources().getInteger(R.integer.reference_width);
  }
}
