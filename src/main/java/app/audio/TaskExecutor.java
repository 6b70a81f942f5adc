package app.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a single thread of its own.
 */
public class TaskExecutor {

	private volatile Thread thread;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread t = new Thread(runnable, "TaskExecutor");
		t.setDaemon(true);
		thread = t;
		return t;
	});

	public void execute(Runnable task) {
		executor.execute(task);
	}

	public boolean isOnExecutorThread() {
		return Thread.currentThread() == thread;
	}
}
