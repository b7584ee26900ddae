/*
 * Computes Material elevation overlays. The constructor caches the theme's overlay flag, overlay
 * color, surface color and screen density, and applyOverlay tints only the surface color, using an
 * alpha that grows logarithmically with elevation.
 */
package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayHelper {

  private final boolean overlayEnabled;
  private final int overlayColor;
  private final int surfaceColor;
  private final float density;

  public ElevationOverlayHelper(Context context) {
    this.overlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
    this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
    this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
    this.density = context.getResources().getDisplayMetrics().density;
  }

  /**
   * Elevation is in pixels and is converted to dp; zero or negative values give 0. For example,
   * density 2 and elevation 8 give 4dp, log1p(4) is about 1.609, so (4.5 * 1.609 + 2) / 100 is
   * about 0.092; the result is capped at 1.
   */
  public float computeOverlayAlpha(float elevation) {
    float safeDensity = density;
    if (safeDensity <= 0 || elevation <= 0) {
      return 0.0F;
    }

    float dp = elevation / safeDensity;
    return Math.min(((4.5F * (float) Math.log1p(dp) + 2.0F) / 100.0F), 1.0F);
  }

  /**
   * Blends on an opaque copy, then restores the input's original alpha.
   */
  public int blendOverlay(int color, float elevation) {
    float overlayAlpha = computeOverlayAlpha(elevation);
    int colorAlpha = Color.alpha(color);
    int opaqueColor = ColorUtils.setAlphaComponent(color, 255);
    int blendedColor = MaterialColors.layer(opaqueColor, overlayColor, overlayAlpha);
    return ColorUtils.setAlphaComponent(blendedColor, colorAlpha);
  }

  public int applyOverlay(int color, float elevation) {
    if (overlayEnabled && isSurfaceColor(color)) {
      return blendOverlay(color, elevation);
    }
    return color;
  }

  /**
   * Compares with alpha forced to 255, so only the RGB of the input decides the match.
   */
  private boolean isSurfaceColor(int color) {
    return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
  }

  public boolean isEnabled() {
    return overlayEnabled;
  }
}
