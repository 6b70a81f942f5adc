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
        k.e.c.d.d.d setAction = new k.e.c.d.d.d(controlPoint, service, "SetMute");
        setAction.h("Value", value);
        setAction.l();
    }	

	@Override
    public void setVolume(long value) throws ActionException
    {
        k.e.c.d.d.d setAction = new k.e.c.d.d.d(controlPoint, service, "SetVolume");
        // Volume is sent as a decimal string, while SetMute takes a boolean.
        setAction.h("Value", "" + value);
        setAction.l();
    }
	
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

        /**
         * Default values, kept until the Characteristics result overwrites them.
         */
        public long volumeMax = 100;
        public long volumeUnity = 80;
        public long volumeSteps = 100;
        public long volumeMilliDbPerStep = 1024;
        public long balanceMax = 15;
        public long fadeMax = 0;
    }	
	
	public Characteristics getCharacteristics() throws Exception
	{
		k.e.c.d.d.b<Characteristics> characteristicsAction = new k.e.c.d.d.b<Characteristics>(controlPoint, service, "Characteristics", Characteristics.class);
		characteristicsAction.o(k.e.c.d.d.d.x);
		return characteristicsAction.p();
	}	
}
