/*
 * Sends volume and mute changes as blocking SetVolume and SetMute actions and reads the device's
 * volume characteristics through the Characteristics action.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.VolumeService2;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DavaarVolumeService extends VolumeService2
{
	public DavaarVolumeService(ControlPoint controlPoint, Service service, LinnDS listener)
	{
		super(controlPoint, service, listener);
	}

	@Override
    public void setMute(boolean value) throws ActionException
    {
        app.upnp.dlna.action.UpnpAction setAction = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SetMute");
        setAction.addArgument("Value", value);
        setAction.awaitResult();
    }	

	@Override
    public void setVolume(long value) throws ActionException
    {
        app.upnp.dlna.action.UpnpAction setAction = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SetVolume");
        // Volume goes out as a decimal string, while SetMute receives the boolean directly.
        setAction.addArgument("Value", "" + value);
        setAction.awaitResult();
    }
	
    /**
     * Output of the Characteristics action; each field keeps its initializer value until the
     * reflective action writes to it.
     */
    public static class Characteristics
    {
        public static final String fieldNames[] = 
        { 
        	"volumeMax",
            "volumeUnity",
            "volumeSteps",
            "volumeMilliDbPerStep",
            "balanceMax",
            "fadeMax"
        };

        public long volumeMax = 100;
        public long volumeUnity = 80;
        public long volumeSteps = 100;
        public long volumeMilliDbPerStep = 1024;
        public long balanceMax = 15;
        public long fadeMax = 0;
    }	
	
	public Characteristics getCharacteristics() throws Exception
	{
		app.upnp.dlna.action.ReflectiveOutputAction<Characteristics> characteristicsAction = new app.upnp.dlna.action.ReflectiveOutputAction<Characteristics>(controlPoint, service, "Characteristics", Characteristics.class);
		// This query uses UpnpAction's short default timeout.
		characteristicsAction.setTimeoutMs(app.upnp.dlna.action.UpnpAction.defaultShortTimeoutMs);
		return characteristicsAction.getReturnValue();
	}	
}
