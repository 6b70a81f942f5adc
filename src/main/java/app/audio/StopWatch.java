/*
 * Measures the time since construction or the last restart from Clock.now differences and logs it
 * with a label and an "ms" suffix.
 */
package app.audio;

import java.util.Locale;
import java.util.logging.Logger;
import timing.Clock;

public class StopWatch {
  protected static final Logger LOGGER = Logger.getLogger(StopWatch.class.getName());

  long startTime;

  public StopWatch() {
    restart();
  }

  public static void logTime(String action, long millis) {
    LOGGER.info(String.format(Locale.ROOT, "%s took: %d ms", action, millis));
  }

  public long getElapsed() {
    return Clock.now() - startTime;
  }

  public void restart() {
    startTime = Clock.now();
  }

  public void logElapsed(String action) {
    long timespan = getElapsed();
    logTime(action, timespan);
  }
}
