package app.audio;

/**
 * Work that can be told to stop; it checks isCancelled as it goes.
 */
public interface CancellableTask {
	boolean isCancelled();
}
