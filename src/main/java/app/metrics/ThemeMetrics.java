/*
 * Turns display metrics and theme styles into pixel sizes and colours. The constructor records
 * density and scaledDensity and reads the small, medium and large text sizes, in sp, from the
 * platform text appearances, with 14, 18 and 22 sp as fallbacks. Divider styles map to stroke
 * widths converted by dp() and to ARGB colours.
 */
package app.metrics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.lordevex.blood.pressure.R;

import app.forms.DividerElement;
import reporting.ErrorReporter;

public class ThemeMetrics {

  private final Context context;
  private final float density;
  private final float scaledDensity;
  private final float smallTextSize;
  private final float mediumTextSize;
  private final float largeTextSize;

  /**
   * scaledDensity must be set before readTextSize runs, because readTextSize divides by it.
   */
  ThemeMetrics(Context context) {
    this.context = context;
    density = context.getResources().getDisplayMetrics().density;
    scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

    smallTextSize = readTextSize(context, android.R.style.TextAppearance_Small, 14);
    mediumTextSize = readTextSize(context, android.R.style.TextAppearance_Medium, 18);
    largeTextSize = readTextSize(context, android.R.style.TextAppearance_Large, 22);
  }

  /**
   * Converts the pixel size back to sp; for example, 42 px at a scaledDensity of 3 gives 14 sp. A
   * missing attribute (-1) or any exception, which is reported, yields defaultSp.
   */
  private float readTextSize(Context context, int resid, float defaultSp) {
    float sp;
    try {
      TypedArray sysTextApp = context.obtainStyledAttributes(resid, new int[]{android.R.attr.textSize});
      int px = sysTextApp.getDimensionPixelSize(0, -1);
      sysTextApp.recycle();
      sp = px == -1 ? defaultSp : px / scaledDensity;
    } catch (Exception e) {
      ErrorReporter.report(e);
      sp = defaultSp;
    }
    return sp;
  }

  public float getTextSize(TextSize size) {
    switch (size) {
      case Small:
        return smallTextSize;
      case Medium:
        return mediumTextSize;
      case Large:
        return largeTextSize;
      default:
        return mediumTextSize;
    }
  }

  public int strokeWidthFor(DividerElement.DividerStyle style) {
    switch (style) {
      case MediumGray:
      case MediumColored:
        return dp(2);

      case ThickColored:
        return dp(3);

      case SmallGray:
        return dp(1);

      case TransparentMargin:
        return dp(3);

      case TransparentMarginThick:
        return dp(9);

      // The fallback is one raw pixel, not converted through dp.
      default:
        return 1;
    }
  }

  public static ThemeMetrics create(Context context) {
    return new ThemeMetrics(context);
  }


  /**
   * Truncates, then rounds up only when the fraction exceeds 0.5: at density 1.5, 3 dp gives 4.5,
   * so 4 px, while 2.5 dp gives 3.75, so 4 px.
   */
  public final int dp(float dp) {
    float fpixels = density * dp;
    int pixels = (int) fpixels;
    if (fpixels == 0 && dp > 0) {
      pixels = 1;
    } else if (fpixels - pixels > 0.5) {
      pixels++;
    }
    return pixels;
  }

  public final Context getContext() {
    return context;
  }

  public int colorFor(DividerElement.DividerStyle style) {
    switch (style) {
      case TransparentMargin:
      case TransparentMarginThick:
        // Alpha 0 makes this fully transparent, while 0x33000000 below is black at low alpha.
        return 0x00ffffff;

      case MediumColored:
      case ThickColored:
        return 0xff0099cc;

      case SmallGray:
      case MediumGray:
        return 0x33000000;

    }

    return Color.BLACK;
  }

  /**
   * Converts sp to pixels.
   */
  public float scaleSp(float scale) {
    return scale * scaledDensity;
  }

  public int getPadding() {
    return context.getResources().getDimensionPixelSize(R.dimen.valueview_padding);
  }

  public int getPaddingWide() {
    return context.getResources().getDimensionPixelSize(R.dimen.valueview_padding) * 3;
  }

  public enum TextSize {
    Small, Medium, Large
  }
}
