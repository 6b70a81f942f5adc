/*
 * Runs work on an executor thread chosen by a subclass. execute runs work inline or submits it
 * without waiting. executeAndWait blocks on a one-count latch that the subclass's dispatch must
 * count down.
 */
package app.audio;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public abstract class ThreadExecutor {

	private static final Logger logger = Logger.getLogger(ThreadExecutor.class.getName());

	/**
	 * Set by each executeAndWait caller so that interrupt can wake that caller. With several
	 * callers, the latest one wins.
	 */
	Thread thread;

	protected abstract boolean canRunDirectly();
	protected abstract void dispatch(Runnable runnable, CountDownLatch latch);

	public static ThreadExecutor create() throws RuntimeException {
		// The implementation is loaded by name through reflection, and any failure is rethrown as
		// a RuntimeException.
		String class_name = CommonUtils.IS_ANDROID? "com.evvera.android.utils.ThreadExecutorImpl" : SimpleThreadExecutor.class.getName();

		try {
			return (ThreadExecutor) Class.forName(class_name).newInstance();
		} catch (Exception e) {
			logger.severe("cannot instantiate thread executor");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void interrupt() {
		if (thread == null) {
			return;
		}

		thread.interrupt();
	}

	public void execute(Runnable runnable) {
		if (canRunDirectly()) {
			runnable.run();
			return;
		}

		submit(runnable);
	}

	public void executeAndWait(Runnable runnable) throws InterruptedException {
		thread = Thread.currentThread();

		if (canRunDirectly()) {
			runnable.run();
			return;
		}

		CountDownLatch latch = new CountDownLatch(1);
		dispatch(runnable, latch);
		latch.await();
	}

	public void submit(Runnable runnable) {
		dispatch(runnable, null);
	}
}
