/*
 * A thread that calls doWork in a loop, sleeping intervalMillis between passes, or running once
 * when that is 0. When doWork returns true and isReady holds, the tick runnable goes to the
 * executor, and the loop blocks until onTick has run there. startTask sets running before start so
 * that the loop is entered. stopTask clears running and interrupts any sleep, so the loop ends at
 * its next check.
 */
package app.audio;

import java.util.Locale;
import java.util.logging.Logger;

public abstract class PeriodicTask extends Thread implements CancellableTask {

	private static final Logger logger = Logger.getLogger(PeriodicTask.class.getName());

	private long intervalMillis = 0;
	private int failureCount = 0;
	private int maxFailures = -1;
	protected volatile boolean running = false;
	private boolean suspended = false;
	TickRunnable tick = new TickRunnable();

	private ThreadExecutor executor;

	public PeriodicTask() {
		super();

		// isReady runs during construction, before subclass fields are initialised. If it returns
		// false, no executor is created.
		if (isReady()) {
			executor = ThreadExecutor.create();
		}
	}

	public PeriodicTask(String name) {
		super(name);

		if (isReady()) {
			executor = ThreadExecutor.create();
		}
	}

	protected abstract boolean doWork() throws Exception;

	public boolean isReady() {
		return true;
	}

	protected class TickRunnable implements Runnable {

		@Override
		public void run() {
			// Checked again because the tick runs on the executor's thread, and stopTask may have
			// been called after the tick was handed over.
			if (!running) {
				return;
			}

			onTick();
		}
	}

	public boolean isRunning() {
		return running;
	}

	protected void onTick() {
	}

	/**
	 * Set max consecutive failure count before giving up
	 * <p>
	 * -1 (the default) means never give up
	 */

	public void setMaxFailures(int maxFailures) {
		this.maxFailures = maxFailures;
	}

	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void startTask() {
		running = true;
		start();
		logger.info("started task " + getName());
	}

	public void stopTask() {
		if (!running) {
			return;
		}

		running = false;

		interrupt();
		logger.info("stopping task " + getName());
	}

	@Override
	public boolean isCancelled() {
		return !isRunning();
	}

	@Override
	public void run() {
		while (running) {
			try {
				if (!suspended) {
					if (doWork() && isReady()) {
						executor.executeAndWait(tick);
					}

					// Any pass that completes resets the consecutive-failure count.
					failureCount = 0;
				} else {
					logger.info("freezed task: " + getName() + " task");
				}

				if (intervalMillis == 0) {
					break; // for non periodic tasks
				}

				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				suspended = false;
			} catch (Exception e) {
				logger.warning(String.format("%s: %s", getName(), e));

				// The count starts at 1 here, so maxFailures of -1 or 0 never matches and a periodic
				// task retries forever. A non periodic task would retry with no delay, so it stops instead.
				if (++failureCount == maxFailures) {
					logger.info(String.format(Locale.ROOT, "%s: max failure count reached (%d), stopping task", getName(), maxFailures));
					running = false;
					return;
				}

				if (intervalMillis == 0 && maxFailures < 1) {
					break;
				}

				try {
					Thread.sleep(intervalMillis);
				} catch (InterruptedException e1) {
				}
			}
		}
	}
}
