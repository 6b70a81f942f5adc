/*
 * Wraps a UPnP device exposing the OpenHome Sender v1 service. The constructor throws unless that
 * service exists, then builds a DavaarStatusService from it with the caller's callback. Getters
 * expose the device and that status service.
 */
package com.evvera.upnp.linn;

import java.util.logging.Logger;

import com.evvera.upnp.linn.davaar.DavaarStatusService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;

public class OpenHomeSender
{
    private final static Logger log = Logger.getLogger(OpenHomeSender.class.getName());

	protected org.jupnp.model.meta.Device device;
    protected DavaarStatusService senderService;
    
    /**
     * Passed unchanged to the status service, which decides when onComplete is invoked.
     */
    public interface Callback2 {
        void onComplete();
    };
	

	public OpenHomeSender(org.jupnp.controlpoint.ControlPoint controlPoint, org.jupnp.model.meta.Device _device, Callback2 cb) throws Exception {
		device = _device;
        Service senderSvc = device.findService(new ServiceType("av-openhome-org", "Sender", 1));
        if (senderSvc == null) {
            throw new Exception("Not an OpenHome Sender device");
        }
		senderService = new DavaarStatusService(controlPoint, senderSvc, cb);
        log.info("Found Sender service");
	}
	
	public org.jupnp.model.meta.Device getDevice() { return device; }
	public DavaarStatusService getSenderService() { return senderService; }	
}
