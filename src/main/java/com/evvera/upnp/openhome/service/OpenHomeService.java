/*
 * Base class for the OpenHome services. It holds the service manager, the renderer control and a
 * property change support, which it exposes through getPropertyChangeSupport. Subclasses run work
 * through execute, fire state-variable events with firePropertyChange and turn player failures
 * into UPnP action errors with handlePlayerException. They log through helpers that prefix each
 * message with the device's friendly name once the service belongs to a device.
 */
package com.evvera.upnp.openhome.service;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import app.audio.ThreadExecutor;
import upnp.renderer.RendererControl;

import org.jupnp.model.Command;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ErrorCode;

public class OpenHomeService {
	private static Logger log = Logger.getLogger(OpenHomeService.class.getName());

    /**
     * Each instance creates its own executor, which execute uses outside Android.
     */
    ThreadExecutor _executor = ThreadExecutor.create();

	protected final ServiceManager 	_serviceManager;
	protected final PropertyChangeSupport _propertyChangeSupport;
	protected final RendererControl _player;

	public OpenHomeService(ServiceManager serviceManager, RendererControl player) {
		_serviceManager = serviceManager;
		_propertyChangeSupport = new PropertyChangeSupport(this);
		_player = player;
	}

    /**
     * Wraps the command in a Command run by the service manager; any exception is logged as a
     * warning and never reaches the caller. On Android it runs synchronously on the calling
     * thread, and elsewhere asynchronously on the executor.
     */
    protected void execute(final Runnable command) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _serviceManager.execute(new Command() {
                        @Override
                        public void execute(ServiceManager serviceManager) throws Exception {
                            command.run();
                        }
                    });
                } catch (Exception e) {
                    log.warning("error executing command: " + e);

                }
            }
        };

        if (ModelUtil.ANDROID_RUNTIME) {
            runnable.run();
        } else {
            _executor.submit(runnable);
        }
    }

	/**
	 * Old and new values are null, so the event only names the changed variables, and a
	 * comma-separated string names several at once.
	 */
	protected void firePropertyChange(final String propertyNames) {
        getPropertyChangeSupport().firePropertyChange(propertyNames, null, null);
	}

	/**
	 * Returns null while the service has no device.
	 */
	protected String getFriendlyName() {
		Device device = _serviceManager.getService().getDevice();
	    if (device == null) {
	    	return null;
	    }
	    return device.getDetails().getFriendlyName();
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return _propertyChangeSupport;
	}

	/**
	 * Always throws: an ActionException passes through unchanged, and anything else is wrapped as
	 * ACTION_FAILED, keeping its message and cause.
	 */
	protected void handlePlayerException(Exception e) throws ActionException {
		if (e instanceof ActionException)
			throw (ActionException)e;
		throw new ActionException(ErrorCode.ACTION_FAILED, e.getMessage(), e);
	}

	protected void logUnimplementedAction(String actionName) {
		log.warning(prefixMessage(String.format("unimplemented %s service action: %s", getClass().getSimpleName(), actionName)));
	}

	protected void logf(String message) {
        log.fine(prefixMessage(message));
    }

	protected void logi(String message) {
		log.info(prefixMessage(message));
	}

	protected void logw(String message) {
		log.warning(prefixMessage(message));
	}

	/**
	 * With a device named Kitchen, "stopped" becomes "Kitchen: stopped"; with no device, the
	 * message is returned unchanged.
	 */
	protected String prefixMessage(String message) {
	    String deviceFriendlyName = getFriendlyName();
	    if (deviceFriendlyName == null)
	    	return message;
		return String.format("%s: %s", deviceFriendlyName, message);
	}
}
