/*
 * Sends mute and volume changes to a Linn DS renderer as single SetMute and SetVolume actions,
 * each waiting for its result.
 */
package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.VolumeService2;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DsVolumeService extends VolumeService2 {

    public DsVolumeService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    public void setMute(boolean mute) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetMute");
        action.addArgument("aMute", mute);
        action.awaitResult();
    }

    @Override
    public void setVolume(long volume) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetVolume");
        // The volume is passed as a decimal string, while mute is passed as a boolean.
        action.addArgument("aVolume", "" + volume);
        action.awaitResult();
    }
}
