/*
 * Supplies the base class's clocks from SystemClock: uptime excludes deep sleep, while elapsed
 * realtime includes it.
 */
package com.evvera.android.utils;

import android.os.SystemClock;

import lib.core.common.util.OSUtilsBase;

public class OSUtils extends OSUtilsBase
{
	public OSUtils()
	{
	}
	
	@Override
	public long uptimeMillis()
	{
		return SystemClock.uptimeMillis();
	}

	@Override
	public long elapsedRealtimeMillis()
	{
		return SystemClock.elapsedRealtime();
	}
}
