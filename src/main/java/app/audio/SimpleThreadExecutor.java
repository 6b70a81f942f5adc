/*
 * A ThreadExecutor backed by one static TaskExecutor shared by every instance. Each dispatched
 * runnable is wrapped so that the latch given by executeAndWait is counted down. When the caller
 * is already on the executor's thread, canRunDirectly lets the work run inline instead of blocking
 * on the latch.
 */
package app.audio;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public class SimpleThreadExecutor extends ThreadExecutor {

	private static final TaskExecutor executor = new TaskExecutor();

	private static class LatchedRunnable implements Runnable {

		private Runnable task;
		CountDownLatch latch;

		public LatchedRunnable(Runnable task, CountDownLatch latch) {
			this.task = task;
			this.latch = latch;
		}

		@Override
		public void run() {
			// countDown happens after task.run() returns or throws. A null latch, as sent by
			// submit, skips it.
			try {
				task.run();
			} finally {
				if (latch != null) {
					latch.countDown();
				}
			}
		}
	}

	private static Logger logger = Logger.getLogger(SimpleThreadExecutor.class.getName());

	public SimpleThreadExecutor() {
	}

	@Override
	protected boolean canRunDirectly() {
		return executor.isOnExecutorThread();
	}

	@Override
	protected void dispatch(Runnable runnable, CountDownLatch latch) {
		executor.execute(new LatchedRunnable(runnable, latch));
	}
}
