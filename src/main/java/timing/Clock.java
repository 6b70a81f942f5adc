package timing;

import lib.core.common.util.OSUtilsBase;

/**
 * The clock for timeouts and time spans: milliseconds that keep counting through deep sleep (on
 * Android, SystemClock.elapsedRealtime) and never jump with the wall clock.
 */
public class Clock {

	public static long now() {
		return OSUtilsBase.getInstance().elapsedRealtimeMillis();
	}
}
