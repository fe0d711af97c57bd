/*
 * Integer ids for data-binding properties, numbered 0 to 19, that generated bindings use to name
 * which bound property changed. The mapper's InnerBrLookup table maps the same numbers back to
 * these field names, so the two must stay in step.
 */
package dk.melnetix.eReolen;

public class BR {
  /**
   * Zero is reserved for "every property changed", which makes each bound expression refresh at
   * once.
   */
  public static final int _all = 0;

  public static final int brightness = 1;

  public static final int defaultBrightness = 2;

  public static final int enableAnimations = 3;

  public static final int enableAnimationsSupported = 4;

  public static final int fontSizeScaleFactor = 5;

  public static final int fontSizeScaleFactorSupported = 6;

  public static final int forceCompleteRendition = 7;

  public static final int forceCompleteRenditionSupported = 8;

  public static final int lineHeightScaleFactor = 9;

  public static final int lineHeightScaleFactorSupported = 10;

  public static final int options = 11;

  public static final int pageMarginHorizontal = 12;

  public static final int pageMarginHorizontalSupported = 13;

  public static final int pageMarginVertical = 14;

  public static final int pageMarginVerticalSupported = 15;

  public static final int paletteType = 16;

  public static final int paletteTypeSupported = 17;

  public static final int rendererMode = 18;

  public static final int rendererModeSupported = 19;
}
