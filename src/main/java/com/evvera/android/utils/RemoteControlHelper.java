/*
 * Registers and unregisters a remote control client on AudioManager through reflection, so the
 * class loads even where the API is missing. The static block looks up both methods once, for the
 * class that RemoteControlClientCompat reports; if any lookup fails, available stays false and
 * both calls do nothing.
 */
package com.evvera.android.utils;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper
{
  private static Method registerMethod;
  private static Method unregisterMethod;
  /**
   * False unless both methods were found.
   */
  private static boolean available;

  static
  {
    try
    {
      Class<?> remoteControlClientClass = RemoteControlClientCompat.getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());
      registerMethod = AudioManager.class.getMethod("registerRemoteControlClient",remoteControlClientClass);
      unregisterMethod = AudioManager.class.getMethod("unregisterRemoteControlClient",remoteControlClientClass);
      available = true;
    }
    catch (ClassNotFoundException e)
    {
      // remote control client API not available
    }
    catch (NoSuchMethodException e)
    {
      // remote control client API not available
    }
    catch (IllegalArgumentException e)
    {
      // remote control client API not available
    }
    catch (SecurityException e)
    {
      // remote control client API not available
    }
  }
  public static void registerClient(AudioManager manager, RemoteControlClientCompat client)
  {
    if (!available) return;

    try
    {
      // Passes the wrapped platform object, not the compat wrapper; reflection errors are logged
      // and swallowed.
      registerMethod.invoke(manager, new Object[] { client.getActualRemoteControlClientObject() });
    }
    catch (Exception e)
    {
      Log.e("RemoteControlHelper", e.getMessage(), e);
    }
  }
  
  public static void unregisterClient(AudioManager manager, RemoteControlClientCompat client)
  {
    if (!available) return;

    try
    {
      unregisterMethod.invoke(manager, new Object[] { client.getActualRemoteControlClientObject() });
    }
    catch (Exception e)
    {
      Log.e("RemoteControlHelper", e.getMessage(), e);
    }
  }
}
