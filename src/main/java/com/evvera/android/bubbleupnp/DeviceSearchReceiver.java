/*
 * Relays in-process device search start and stop broadcasts to two abstract hooks. Building an
 * instance registers it with the application's LocalBroadcastManager at once, so a subclass gets
 * events from construction until unregister() is called.
 */
package com.evvera.android.bubbleupnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

abstract class DeviceSearchReceiver extends BroadcastReceiver {
	
	DeviceSearchReceiver() {
        IntentFilter i = new IntentFilter("ACTION_DEVICE_SEARCH_STARTED");
        i.addAction("ACTION_DEVICE_SEARCH_STOPPED");
        
        LocalBroadcastManager.getInstance(BubbleUPnPBaseApplication.getInstance2()).registerReceiver(this, i);
	}
	
    public void unregister() 
    {
    	LocalBroadcastManager.getInstance(BubbleUPnPBaseApplication.getInstance2()).unregisterReceiver(this);
    }
    
    protected abstract void onSearchStarted();
    protected abstract void onSearchStopped();
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        // Any other action is ignored.
        if ("ACTION_DEVICE_SEARCH_STARTED".equals(action)) {
            onSearchStarted();
        } else if ("ACTION_DEVICE_SEARCH_STOPPED".equals(action)) {
            onSearchStopped();
        }		
	}
}
