/*
 * Formats and parses durations in seconds as colon-separated strings, pads numbers to two digits
 * and hashes text to MD5 hex with an MD5 library. The static block makes that library's native
 * setup call once when the class loads, before any md5 call.
 */
package app.audio;

import com.twmacinta.util.MD5;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class TimeUtils {

  static {
    MD5.initNativeLibrary(false);
  }

  public static String formatDuration(long duration) {
    return formatTime(duration, false /* forceHours */, false /* forceTwoDigitMinutes */);
  }

  /**
   * @param time is the time that is to be formatted
   * @param forceHours See if you want the hours to always be included
   * @param forceTwoDigitMinutes See if you want the minutes to always be two digits.
   */
  public static String formatTime(long time, boolean forceHours, boolean forceTwoDigitMinutes) {
    // Example: 3725 with no flags gives 1:02:05, because printing hours forces two-digit minutes.
    // 65 gives 1:05. A negative time gets a leading "-" and is then formatted as positive.
    StringBuilder buf = new StringBuilder();
    if (time < 0) {
      buf.append("-");
      time = -time;
    }
    long hours = time / 3600;
    if (hours != 0 || forceHours) {
      buf.append(hours);
      buf.append(":");
      time = time % 3600;
      forceTwoDigitMinutes = true;
    }
    long minutes = time / 60;
    if (minutes < 10 && forceTwoDigitMinutes) {
      buf.append("0");
    }
    buf.append(minutes);
    buf.append(":");
    long seconds = time % 60;
    if (seconds < 10) {
      buf.append("0");
    }
    buf.append(seconds);
    return buf.toString();
  }

  /**
   * Example: 3723456 gives 1:02:03.456, with hours and two-digit minutes always shown.
   */
  public static String formatTimeMillis(long time) {
    return String.format(
        Locale.ROOT,
        "%s.%03d",
        formatTime(time / 1000, true /* forceHours */, true /* forceTwoDigitMinutes */),
        time % 1000);
  }

  public static String padTwoDigits(long value) {
    StringBuilder buf = new StringBuilder();
    if (value < 10) {
      buf.append("0");
    }
    buf.append(value);
    return buf.toString();
  }

  /**
   * Falls back to an empty string when the encoding exception is thrown.
   */
  public static String md5(String text) {
    MD5 md5 = new MD5();
    try {
      md5.Update(text, "UTF-8");
      return md5.asHex();
    } catch (UnsupportedEncodingException e) {
    }
    return "";
  }

  /**
   * Needs exactly three colon fields and drops any fractional seconds. Example: "01:02:03.5" gives
   * 3600 + 120 + 3 = 3723. A leading '-' or another field count returns -1, and a non-numeric
   * field throws NumberFormatException.
   */
  public static long parseTime(String timeString) {
    if (timeString.startsWith("-")) {
      return -1;
    }
    String[] elem = org.apache.commons.lang3.StringUtils.split(timeString, ':');
    if (elem.length != 3) {
      return -1;
    }
    // remove millis part
    int i = elem[2].indexOf(".");
    if (i != -1) {
      elem[2] = elem[2].substring(0, i);
    }
    return 3600 * Long.parseLong(elem[0])
        + 60 * Long.parseLong(elem[1])
        + Long.parseLong(elem[2]);
  }
}
