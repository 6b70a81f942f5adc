package lib.core.common.util;

/**
 * The platform's clocks. On Android com.evvera.android.utils.OSUtils gives the system's; elsewhere
 * both count from the JVM's monotonic clock.
 */
public abstract class OSUtilsBase {

	private static OSUtilsBase instance;

	/** Milliseconds of running time, not counting deep sleep. */
	public abstract long uptimeMillis();

	/** Milliseconds since boot, deep sleep included. */
	public abstract long elapsedRealtimeMillis();

	public static synchronized OSUtilsBase getInstance() {
		if (instance == null) {
			try {
				instance = (OSUtilsBase) Class.forName("com.evvera.android.utils.OSUtils").getConstructor().newInstance();
			} catch (Throwable e) {
				instance = new OSUtilsBase() {
					@Override
					public long uptimeMillis() {
						return System.nanoTime() / 1000000;
					}

					@Override
					public long elapsedRealtimeMillis() {
						return System.nanoTime() / 1000000;
					}
				};
			}
		}
		return instance;
	}
}
