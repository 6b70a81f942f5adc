package app.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads a process's error output (where ffmpeg and the extractor log) to its end, so the process
 * never blocks on a full pipe; run it on an executor while the caller reads the standard output.
 */
public class ProcessOutputReader implements Callable<String> {

	private static final long AWAIT_TIMEOUT_MS = 5000;

	private final Process process;

	public ProcessOutputReader(Process process) {
		this.process = process;
	}

	@Override
	public String call() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getErrorStream()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The output read, once the process has closed it (waiting at most 5 s); a failure to read is
	 * given as its message.
	 */
	public static String awaitOutput(Future<String> output) throws InterruptedException {
		try {
			return output.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			return "cannot read process output: " + e.getCause();
		} catch (TimeoutException e) {
			return "process output not complete after " + AWAIT_TIMEOUT_MS + " ms";
		}
	}
}
