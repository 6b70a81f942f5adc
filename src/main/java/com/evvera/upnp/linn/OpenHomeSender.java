package com.evvera.upnp.linn;

import java.util.logging.Logger;

import com.evvera.upnp.linn.davaar.DavaarStatusService;
import s.c.a.i.t.o_2;
import s.c.a.i.x.y;

/**
 * Wraps a device that exposes the OpenHome Sender service.
 */
public class OpenHomeSender
{
    private final static Logger log = Logger.getLogger(OpenHomeSender.class.getName());

	protected s.c.a.i.t.c device;
    protected DavaarStatusService senderService;
    
    public interface Callback2 {
        void onComplete();
    };
	

	/**
	 * Devices without Sender version 1 are rejected. cb is handed to the status service.
	 */
	public OpenHomeSender(s.c.a.h.b controlPoint, s.c.a.i.t.c _device, Callback2 cb) throws Exception {
		device = _device;
        o_2 senderSvc = device.k(new y("av-openhome-org", "Sender", 1));
        if (senderSvc == null) {
            throw new Exception("Not an OpenHome Sender device");
        }
		senderService = new DavaarStatusService(controlPoint, senderSvc, cb);
        log.info("Found Sender service");
	}
	
	public s.c.a.i.t.c getDevice() { return device; }
	public DavaarStatusService getSenderService() { return senderService; }	
}
