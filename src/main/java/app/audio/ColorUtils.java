package app.audio;

import java.util.logging.Logger;

public class ColorUtils {
  private static final Logger LOGGER = Logger.getLogger(ColorUtils.class.getName());

  /**
   * @param argb color (0xAARRGGBB)
   * @param fraction float from 0 dark to 1 bright
   * @return scaled color with (255,255,255) representing a brightness of 1
   */
  public static int scaleBrightness(int argb, float fraction) {
    // The input alpha is discarded, so the result is always opaque. Example: 0xFF804020 with 0.5
    // gives 0xFF402010. A fraction above 1 can push a channel past 255 into the bits of the next
    // channel.
    int alpha = 0xff000000; // set alpha to 100%
    int b = (int) ((argb & 255) * fraction); // blue channel
    int g = (int) (((argb & 0xff00) >> 8) * fraction); // green channel
    int r = (int) (((argb & 0xff0000) >> 16) * fraction); // red channel
    return alpha | (r << 16) | (g << 8) | b;
  }

  /**
   * Only alpha values from 0 to 255 fit in the top byte.
   */
  public static int withAlpha(int argb, int alpha) {
    return (argb & 0xffffff) | (alpha << 24);
  }

  /**
   * Converts an RGB color to HSL.
   *
   * @param rgb color (0xRRGGBB)
   * @param hsl int[3]
   *     <ul>
   *       <li>hsl[0]: Hue (0 to 359)
   *       <li>hsl[1]: Saturation (0 to 100)
   *       <li>hsl[2]: Lightness (0 to 100)
   *     </ul>
   */
  public static void rgbToHsl(int rgb, int[] hsl) {
    // Bits above the low 24 are masked off, so any alpha is ignored.
    float r = ((int) ((rgb & 0x00ff0000) >> 16)) / 255.0f;
    float g = ((int) ((rgb & 0x0000ff00) >> 8)) / 255.0f;
    float b = ((int) (rgb & 0x000000ff)) / 255.0f;

    float min, max, delta;

    if (r > g) {
      min = g;
      max = r;
    } else {
      min = r;
      max = g;
    }
    if (b > max) {
      max = b;
    }
    if (b < min) {
      min = b;
    }

    float h, s, l;

    delta = max - min;

    l = max + min;
    h = 0;
    s = 0;

    l /= 2; // lightness

    // Gray input, where delta is 0, keeps hue and saturation at 0 and avoids a division by zero
    // below.
    if (delta != 0) {

      // saturation
      if (l < 0.5) {
        s = delta / (max + min);
      } else {
        s = delta / (2 - max - min);
      }

      // hue
      float deltaR = (((max - r) / 6) + (delta / 2)) / delta;
      float deltaG = (((max - g) / 6) + (delta / 2)) / delta;
      float deltaB = (((max - b) / 6) + (delta / 2)) / delta;

      if (r == max) {
        h = deltaB - deltaG;
      } else if (g == max) {
        h = (1.0f / 3) + deltaR - deltaB;
      } else if (b == max) {
        h = (2.0f / 3) + deltaG - deltaR;
      }
      if (h < 0) {
        h += 1;
      }
      if (h > 1) {
        h -= 1;
      }
    }

    // Values are truncated, not rounded. Example: pure red 0xFF0000 gives {0, 100, 50}.
    hsl[0] = (int) (h * 360);
    hsl[1] = (int) (s * 100);
    hsl[2] = (int) (l * 100);
  }

  public static String toHex(int rgb) {
    // There is no zero-padding and alpha bits are kept: 0x00FF00 gives "#ff00", and 0xFF102030
    // gives "#ff102030".
    return "#" + Integer.toHexString(rgb);
  }
}
