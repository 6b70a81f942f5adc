/*
 * Exposes IRemoteService to clients that bind with BIND_SERVICE and forwards their volume requests
 * to AndroidUpnpService. On such a bind it also binds to the UPnP service and keeps the reference
 * delivered by the connection callback; volumeChange answers false while the flag is off or that
 * reference is unset. Unbinding with the same action drops the connection.
 */
package com.evvera.android.bubbleupnp.xmod;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.utils.AppUtils;

import java.util.logging.Logger;

public class RemoteService extends Service {
    private static final Logger log = Logger.getLogger(RemoteService.class.getName());
    AndroidUpnpService _upnpService;

    private boolean volumeChange(boolean inc) {
        if (!AndroidUpnpService.isFlagEnabled()) {
            log.info("volumeChange: service not running");
            return false;
        }
        // Read once into a local so the null check and the call use the same reference even if the
        // connection callback clears the field on another thread.
        AndroidUpnpService upnpService = _upnpService;
        if (upnpService != null)
            return upnpService.handleAudioCastVolumeChange(inc);
        log.warning("volumeChange: upnp service not bound ?");
        return false;
    }

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        public boolean volumeDec() {
            log.info("volumeDec");
            return volumeChange(false);
        }

        public boolean volumeInc() {
            log.info("volumeInc");
            return volumeChange(true);
        }
    };

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            _upnpService = ((AndroidUpnpService.LocalBinder) service).getService();
            log.info("UPnP Service connected");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            _upnpService = null;
            log.info("UPnP Service disconnected");
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind");

        if (AudioCastConstants.BIND_SERVICE_ACTION.equals(intent.getAction())) {
            // The bind is asynchronous, so _upnpService stays null until onServiceConnected runs
            // and earlier volume calls return false; flags 0 means this bind does not create the
            // UPnP service.
            if (AndroidUpnpService.isFlagEnabled() && _upnpService == null) {
                if (bindService(new Intent(RemoteService.this, AndroidUpnpService.class), _serviceConnection, 0))
                    log.info("onBind: bind to upnp service successful");
                else
                    log.warning("onBind: bind to upnp service failed");
            }
            return mBinder;
        }

        // Any other action gets no binder, so that client cannot call the interface.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.info("onUnbind");
        if (AudioCastConstants.BIND_SERVICE_ACTION.equals(intent.getAction())) {
            AppUtils.unbindServiceSafely(this, _serviceConnection);
            _upnpService = null;
        }

        // Returning false means onRebind will not be called.
        return false;
    }

}
