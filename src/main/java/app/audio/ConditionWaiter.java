/*
 * Polls a condition defined by a subclass every 100 ms until it holds or the timeout passes, and
 * logs the start and the outcome with its description.
 */
package app.audio;

import java.util.logging.Logger;
import timing.Clock;

public abstract class ConditionWaiter {
  protected static final Logger LOGGER = Logger.getLogger(ConditionWaiter.class.getName());

  String description;

  public ConditionWaiter(String description) {
    this.description = description;
  }

  protected abstract boolean isSatisfied();

  /**
   * The condition is tested before the deadline check, so it is checked at least once even when
   * timeoutms is 0.
   */
  public boolean awaitCondition(int timeoutms) throws InterruptedException {
    LOGGER.info(String.format("waiting for %s...", description));
    long start = Clock.now();
    do {
      if (isSatisfied()) {
        LOGGER.info(String.format("waiting for %s successful", description));
        return true;
      }
      Thread.sleep(100);
    } while (Clock.now() - start < timeoutms);
    LOGGER.info(String.format("waiting for %s timeouted", description));
    return false;
  }
}
