/*
 * Adapts the source service to a product service. Source selection and standby are sent as
 * blocking SetSourceIndex and SetStandby actions. After the inherited source loading, the Product
 * action supplies the product kind and label.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.SourceService;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DavaarProductService extends SourceService
{
	/**
	 * Output of the Product action, filled reflectively from ProductResult.class.
	 */
	public static class ProductResult
	{
    	public static final String fieldNames[] = 
    	{ 
    		"room",
            "name",
            "info",
            "url",
            "imageUrl"
        };

        public String room;
        public String name;
        public String info;
        public String url;
        public String imageUrl;
	}
	
	public DavaarProductService(ControlPoint controlPoint, Service service, LinnDS listener)
	{
		super(controlPoint, service, listener);
	}
	
	@Override
	protected String volumeUp() 
	{
		return "SourceIndex";
	}
	
	@Override
	protected String getStandbyKey() 
	{
		return "Standby";
	}

	@Override
	public void loadSources() throws ActionException
	{
		// The parent's loading runs first, and the Product call follows it. If either throws,
		// productKind and productLabel are left unchanged.
		super.loadSources();
		
		ProductResult product = getProduct();
		// name feeds productKind, and room feeds productLabel.
		productKind = product.name;
		productLabel = product.room;
	}
	
	@Override
	public void selectSourceIndex(long value) throws ActionException
	{
        app.upnp.dlna.action.UpnpAction setAction = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SetSourceIndex");
        // The index is sent as a decimal string, for example 2 becomes "2".
        setAction.addArgument("Value", "" + value);
        setAction.awaitResult();
	}
	
    @Override
	public void setStandby(boolean value) throws ActionException
    {
        app.upnp.dlna.action.UpnpAction setAction = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SetStandby");
        setAction.addArgument("Value", value);
        setAction.awaitResult();
    }	
	
	public ProductResult getProduct() throws ActionException
	{
		app.upnp.dlna.action.ReflectiveOutputAction<ProductResult> action = new app.upnp.dlna.action.ReflectiveOutputAction<ProductResult>(controlPoint, service, "Product", ProductResult.class);
		return action.getReturnValue();
	}
}
