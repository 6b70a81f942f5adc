/*
 * Wraps a Linn DS or OpenHome UPnP device as a renderer. The constructor probes for either the
 * "linn-co-uk" service family (generation 3) or the "av-openhome-org" family (generation 4), wraps
 * each service it finds and registers it in _services, with the product service always first.
 * applySource picks which service supplies playback controls for the current source and moves the
 * time listener onto its queue. Volume and mute go through the preamp service of
 * volumeControlRenderer, which starts as this instance but can point at another LinnDS; that
 * renderer's preamp service is subscribed only while this renderer is active. For non-Linn
 * devices, supported MIME types are read from the playlist service's protocol info during
 * construction.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player.PlayerAdapter;
import com.evvera.upnp.linn.Player.TransportState2;
import com.evvera.upnp.linn.cara.DsPlaylistService;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.linn.cara.DsSourceService;
import com.evvera.upnp.linn.cara.DsTimeService;
import com.evvera.upnp.linn.cara.DsTrackListService;
import com.evvera.upnp.linn.cara.DsVolumeService;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarMetadataService;
import com.evvera.upnp.linn.davaar.DavaarPlayerService;
import com.evvera.upnp.linn.davaar.DavaarProductService;
import com.evvera.upnp.linn.davaar.DavaarVolumeService;
import com.evvera.upnp.linn.davaar.PlaylistService2;
import com.evvera.upnp.linn.service.AbstractPlaylistService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.linn.service.SourceService;
import com.evvera.upnp.linn.service.TimeService2;
import com.evvera.upnp.linn.service.TransportService;
import com.evvera.upnp.linn.service.VolumeService2;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.MimeTypeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;

public class LinnDS extends AbstractRenderer
{
    private final static Logger log = Logger.getLogger(LinnDS.class.getName());
    
    /**
     * Maps device transport-state strings to TransportState2, shared by all instances and filled
     * once by the static block. "Buffering" maps to Transitioning; any other unlisted string is
     * handled in parseTransportState.
     */
    static Map<String, TransportState2> transportStates = new HashMap<String, TransportState2>();

    /**
     * 3 when Linn Product v3 was found, 4 for OpenHome Product v1; getImplementationName turns it
     * into a name for Linn devices.
     */
    private int generation;

    private SourceService productService;
    private DavaarPlayerService receiverService;
    private TransportService radioService;    
    private InfoService infoService;
    private TimeService2 timeService;
    private DsTimeService mediaTimeService;
    private AbstractPlaylistService playlistService;
    private VolumeService2 preampService;
    /**
     * Renderer whose preamp service handles volume, mute and standby forwarding. Null means no
     * volume control at all. Change it only through setVolumeControlRenderer, which also moves the
     * event subscription.
     */
    private LinnDS volumeControlRenderer = this;
    private DavaarCredentialsService credentialsService;

    static {
        transportStates.put("Stopped", TransportState2.Stopped);
        transportStates.put("Playing", TransportState2.Playing);
        transportStates.put("Paused", TransportState2.Paused);
        transportStates.put("Buffering", TransportState2.Transitioning);
    }
    
    /**
     * Exact, case-sensitive match on the manufacturer string.
     */
    public boolean isAuralic() {
        return "AURALIC".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isBoulder() {
        String modelName = _device.getDetails().getModelDetails().getModelDescription();
        return modelName != null && modelName.contains("Boulder");
    }

    /**
     * Throws when neither product service exists. It also throws when a playlist service exists
     * without a Time service, unless both MediaTime and Ds are present.
     */
    public LinnDS(org.jupnp.controlpoint.ControlPoint controlPoint, org.jupnp.model.meta.Device device, ItemResolver itemResolver) throws Exception
    {
        super(device);

        // The Linn Product v3 service is probed first, and its presence alone selects the
        // generation-3 branch.
        Service linnProductSvc = device.findService(new ServiceType("linn-co-uk", "Product", 3));
        if (linnProductSvc != null)
            productService = new DsSourceService(controlPoint, linnProductSvc, this);

        DsService ds = null;
        if (productService != null) {
            generation = 3;
            Service dsSvc = device.findService(new ServiceType("linn-co-uk", "Ds", 1));
            if (dsSvc != null) {
                ds = new DsService(controlPoint, dsSvc, this);
                log.info("Found Ds service");
            }
            Service playlistSvc = device.findService(new ServiceType("linn-co-uk", "Playlist", 1));
            if (playlistSvc != null) {
                // ds may still be null here when the device has no Ds service; the check after the
                // branches rejects that case only when Time is also missing.
                playlistService = new DsPlaylistService(controlPoint, playlistSvc, ds, this, itemResolver);
                log.info("Found Playlist service");
            }

            Service infoSvc = device.findService(new ServiceType("linn-co-uk", "Info", 1));
            if (infoSvc != null) {
                infoService = new InfoService(controlPoint, infoSvc, this);
                log.info("Found Info service");
            }

            Service timeSvc = device.findService(new ServiceType("linn-co-uk", "Time", 1));
            if (timeSvc != null) {
                timeService = new TimeService2(controlPoint, timeSvc, this);
                log.info("Found Time service");
            }

            Service mediaTimeSvc = device.findService(new ServiceType("linn-co-uk", "MediaTime", 1));
            if (mediaTimeSvc != null) {
                mediaTimeService = new DsTimeService(controlPoint, mediaTimeSvc, this);
                log.info("Found MediaTime service");
            }

            Service radioSvc = device.findService(new ServiceType("linn-co-uk", "Radio", 1));
            if (radioSvc != null) {
                radioService = new DsTrackListService(controlPoint, radioSvc, this);
                log.info("Found Radio service");
            }

            Service preampSvc = device.findService(new ServiceType("linn-co-uk", "Preamp", 4));
            if (preampSvc != null) {
                preampService = new DsVolumeService(controlPoint, preampSvc, this);
                log.info("Found Preamp service");
            }

        } else {
            // OpenHome branch: the Product service is mandatory here, while all other services are
            // optional.
            Service productSvc = device.findService(new ServiceType("av-openhome-org", "Product", 1));
            if (productSvc == null) {
                log.info("No product service found");
                throw new Exception("Not a supported Linn product");
            }

            generation = 4;
            log.info("found OpenHome device");

            productService = new DavaarProductService(controlPoint, productSvc, this);
            log.info("Found Product service");

            Service playlistSvc = device.findService(new ServiceType("av-openhome-org", "Playlist", 1));
            if (playlistSvc != null) {
                playlistService = new PlaylistService2(controlPoint, playlistSvc, this, itemResolver);
                log.info("Found Playlist service");
            }

            Service infoSvc = device.findService(new ServiceType("av-openhome-org", "Info", 1));
            if (infoSvc != null) {
                infoService = new InfoService(controlPoint, infoSvc, this);
                log.info("Found Info service");
            }

            Service timeSvc = device.findService(new ServiceType("av-openhome-org", "Time", 1));
            if (timeSvc != null) {
                timeService = new TimeService2(controlPoint, timeSvc, this);
                log.info("Found Time service");
            }

            Service radioSvc = device.findService(new ServiceType("av-openhome-org", "Radio", 1));
            if (radioSvc != null) {
                radioService = new DavaarMetadataService(controlPoint, radioSvc, this);
                log.info("Found Radio service");
            }

            Service volumeSvc = device.findService(new ServiceType("av-openhome-org", "Volume", 1));
            // The source name set here is what isPreampMode compares against "Preamp".
            if (volumeSvc == null) {
                productService.setSourceName("Source");
            } else {
                productService.setSourceName("Preamp");                
                preampService = new DavaarVolumeService(controlPoint, volumeSvc, this);
                log.info("Found Volume service");
                // The cast holds because preampService was just assigned a DavaarVolumeService. If
                // the Characteristics action fails, _volumeMax keeps its inherited value.
                try {
                    _volumeMax = (int)((DavaarVolumeService)preampService).getCharacteristics().volumeMax;
                } catch (org.jupnp.model.action.ActionException e) {
                    log.warning("Characteristics action failed: " + e);
                }
            }

            Service pipelineSvc = device.findService(new ServiceType("av-openhome-org", "Receiver", 1));
            if (pipelineSvc != null) {
                receiverService = new DavaarPlayerService(controlPoint, pipelineSvc, this);
                log.info("Found Receiver service");
            }

            Service credentialsSvc = device.findService(new ServiceType("av-openhome-org", "Credentials", 1));
            if (credentialsSvc != null) {
                credentialsService = new DavaarCredentialsService(controlPoint, credentialsSvc, this);
                log.info("Found Credentials service");
            }
        }

        // Sources are loaded before any service is registered, and the product service is always
        // the first entry in _services.
        productService.loadSources();
        _services.add(productService);

        // Without a Time service, getTrackTime combines MediaTime seconds with the playlist's
        // track duration, so both MediaTime and Ds are required. The generation-4 branch never
        // sets either, so an OpenHome playlist device lacking Time is rejected.
        if (playlistService != null) {
            if (timeService == null) {
                if (mediaTimeService == null || ds == null) {
                    throw new Exception("Not a supported Linn product: " + device);
                }
                log.info("device is pre-Cara6");
                ds.setDetailsEnabled(true);
            }
        }
        
        // ds is only ever non-null in the generation-3 branch.
        if (ds != null)
            _services.add(ds);
        
        if (playlistService != null)
            _services.add(playlistService);

        if (radioService != null)
            _services.add(radioService);        

        if (infoService != null)
            _services.add(infoService);

        if (receiverService != null)
        	_services.add(receiverService);
        
        if (credentialsService != null)
            _services.add(credentialsService);

        // MIME types are derived from the protocol info string. For example,
        // "http-get:*:audio/FLAC:*,http-get:*:audio/x-dsd:*" splits into two entries, giving
        // "audio/flac" and "audio/x-dsd". The x-dsd entry then triggers the DSF/DFF additions
        // below. Entries that fail to parse are logged and skipped. If the action fails, the MIME
        // set is left untouched.
        if (!isLinnDevice() && playlistService != null) {
            String loggerPrefix = getDisplayName();
            try {
                _protocolInfo = playlistService.getProtocolInfo();
                String[] commaPieces = StringUtils.split(_protocolInfo, ',');
                for (String cp : commaPieces) {
                    try {
                        String cf = new ProtocolInfo2(cp).getContentFormat().toLowerCase(Locale.ROOT);
                        _supportedMimeTypes.add(cf);
                    }
                    catch (ProtocolInfoException e) {
                        log.warning(loggerPrefix + ": skipping invalid ProtocolInfo: " + cp);
                    }
                }

                _originalSupportedMimeTypes = _supportedMimeTypes;
                // Either DSD spelling adds the DSF and DFF container types before normalisation.
                if (_supportedMimeTypes.contains("audio/dsd") || _supportedMimeTypes.contains("audio/x-dsd")) {
                    log.info(loggerPrefix + ": adding audio/x-dsf and audio/x-dff due to audio/x-dsd presence");
                    _supportedMimeTypes.add("audio/x-dsf");
                    _supportedMimeTypes.add("audio/x-dff");
                }

                _supportedMimeTypes = MimeTypeUtils.normalize(_supportedMimeTypes);
                log.info(loggerPrefix + ": protocolInfo: " + _protocolInfo);
                log.info(loggerPrefix + ": supported mime-types: " + _supportedMimeTypes);

            } catch (org.jupnp.model.action.ActionException e) {
                log.warning(loggerPrefix + ": cannot get ProtocolInfo: " + e);
            }
        }

        log.info(String.format(Locale.ROOT, "%s: volume range: %d..%d", getDisplayName(), _volumeMin, _volumeMax));

    }
    
    /**
     * Looks up, on the volume renderer, a source named after this device's product kind and
     * selects it there, so an external preamp switches to the input this device feeds. It does
     * nothing when the volume renderer is this instance or has no such source. An action failure
     * is only logged.
     */
    private void syncVolumeControlSource() {
        if (volumeControlRenderer == null)
            return;
        
        final Source volumeControlSource = volumeControlRenderer.getSources().findFromName(getSourceName());
        if (volumeControlSource == null || volumeControlRenderer == this)
            return;
        
        try {
            log.info("renderer " + getDisplayName() + ": set active source to " + volumeControlSource.getName() +  " on " + volumeControlRenderer.getDisplayName());                    
            volumeControlRenderer.setSource(volumeControlSource);
        } catch (org.jupnp.model.action.ActionException e) {
            log.warning("could not set volume control device source");
        }
    }


    /**
     * Falls back to Undefined for any unlisted string, including null, since HashMap accepts a
     * null key. For example, "Buffering" gives Transitioning and "Seeking" gives Undefined.
     */
    public static TransportState2 parseTransportState(String linnTransportState) {
        TransportState2 res = transportStates.get(linnTransportState);
        if (res != null)
            return res;

        log.warning("unknown TransportState: " + linnTransportState);
        return TransportState2.Undefined;
    }

    /**
     * Throws ActionException code -1 instead of returning null, so setMute, setVolume, volumeInc
     * and volumeDec fail with an action error when there is no volume control.
     */
    private VolumeService2 getVolumeService() throws org.jupnp.model.action.ActionException {
        if (!hasVolumeControl()) {
            throw new org.jupnp.model.action.ActionException(-1, "unexpected: device has no volume control");
        }

        return volumeControlRenderer.getPreampService();    
    }

    /**
     * Called on activation. It syncs the volume renderer's source first, then routes that preamp
     * service's events to this renderer and subscribes to them.
     */
    private void attachVolumeControl() {
        if (volumeControlRenderer == null)
            return;
        syncVolumeControlSource();

        VolumeService2 volumeService = volumeControlRenderer.getPreampService();
        if (volumeService == null)
            return;
        volumeService.setRenderer(this);
        volumeService.subscribe();    
    }
    
    /**
     * Only unsubscribes; volumeControlRenderer itself stays set.
     */
    private void detachVolumeControl() {
        if (!hasVolumeControl())
            return;
        volumeControlRenderer.getPreampService().unsubscribe();
    }
    
    public Source getSource() { return _source; }

	public DavaarCredentialsService getCredentialsService() {
		return credentialsService;
	}

	/**
	 * Non-Linn devices always report "OpenHome"; generation only distinguishes Linn devices.
	 */
	public String getImplementationName() {
	    if (!isLinnDevice())
	        return "OpenHome";
	    
	    switch(generation) {
	    case 3: return "Cara";
	    case 4: return "Davaar";
	    default: return "Unknown";
	    }
	}

    @Override
    public Boolean checkIsAlive() {
        if (productService instanceof DavaarProductService) {
            try {
                ((DavaarProductService) productService).getProduct();
                return Boolean.TRUE;
            } catch (Exception e) {
                log.warning("checkIsAlive: " + e);
            }
        }
        return Boolean.FALSE;
    }           

    /**
     * The product kind also serves as the name looked up among the volume renderer's sources in
     * syncVolumeControlSource.
     */
    public String getSourceName() {
        if (productService == null)
            return _device.getDetails().getFriendlyName();
            
        return productService.getProductKind();
    }

    public AbstractPlaylistService getPlaylistService() { return playlistService; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LinnDS.class != o.getClass()) return false;

        LinnDS that = (LinnDS) o;

        if (!_device.equals(that._device)) return false;

        return true;
    }
    
    public VolumeService2 getPreampService() { return preampService; }

    public SourceService getProductService() { return productService; }

    @Override
    public String getDisplayName() {
        if (productService == null || !isLinnDevice())
            return _device.getDetails().getFriendlyName();
        
        return productService.getProductLabel() + ":" + productService.getProductKind();
    }

    @Override
    public app.album.PlayQueue getPlaylist() {
        return playlistService == null ? null : playlistService.getPlaylist();
    }

    @Override
    public PlaylistEditor getPlaylistControls() { return playlistService; }

    @Override
    public Player getPlaylistPlaybackControls() {
        return playlistService;
    }

    @Override
    public Player getRadioPlaybackControls() {
        return radioService;
    }

    @Override
    public SourceList getSources() {
        return productService == null ? new SourceList() : productService.getSourceList();
    }

    @Override
    protected Time getTrackTime() throws org.jupnp.model.action.ActionException {
        if (_source == null || !_source.isPlaylist())
            return null;

        Time res = null;

        if (timeService != null) {
            res = timeService.getTime();
        } else {
            res = new Time();

            res.seconds = mediaTimeService.getSeconds();
            res.duration = playlistService.getTrackInfo().duration;
        }


        return res;
    }

    @Override
    public String getTypeString() { return "OpenHome"; }
    
    public DavaarPlayerService getReceiverService() {
		return receiverService;
	}

	@Override
    protected boolean hasGetTrackTime() {
        return true;
    }

    @Override
    public boolean hasPlaylist() {
        return playlistService != null;
    }

    @Override
    public boolean hasStandby() {
        return isLinnDevice();
    }

    @Override
    public boolean hasVolumeControl() {
        return volumeControlRenderer != null && volumeControlRenderer.getPreampService() != null;
    }

    @Override
    public int hashCode() {
        return _device.hashCode();
    }

    public String getRoomName() {
        return productService == null ? "Unknown Room" : productService.getProductLabel();
    }
    

    @Override
    public boolean isCredentialSupported(String credentialId) {
        return credentialsService != null && credentialsService.isCredentialSupported(credentialId);
    }

    @Override
    public boolean isExternalPreamp() { return isPreampMode() && !hasPlaylist(); }

    public LinnDS getVolumeControlRenderer() { return volumeControlRenderer; }

    /**
     * Depends on the "Preamp" source name that the OpenHome branch sets when a Volume service
     * exists.
     */
    public boolean isPreampMode() {
        return productService != null && preampService != null && productService.getSourceName().equals("Preamp"); 
    }

    public boolean isBoulderAmp() {
        URI manufacturerURI =  _device.getDetails().getManufacturerDetails().getManufacturerURI();
        return manufacturerURI != null && manufacturerURI.toString().equals("http://www.boulderamp.com/");
    }

    public boolean isFoobar() { return "foobar2000 Media Renderer (OpenHome)".equals(_device.getDetails().getModelDetails().getModelName()); }

    public boolean isKodi2() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return "Kodi".equals(modelName);
    }

    public boolean isXbmc() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return "XBMC".equals(modelName);
    }

    @Override
    public boolean setActive(boolean caller) {
        if (!super.setActive(caller))
            return false;

        attachVolumeControl();
        return true;
    }

    @Override
    public boolean setInactive() {
        if (_playbackControls != null) {
            _playbackControls.getPlaylist().removeListener(_timePlaylistListener);
        }

        if (!super.setInactive())
            return false;

        _source = null;
        detachVolumeControl();

        return true;
    }

    // Placeholder controls showing the source name for sources without their own playback service
    private static class SourcePlaybackControls extends PlayerAdapter {
        /**
         * A one-item queue whose selected item carries the source's name and type for display.
         */
        app.album.PlayQueue playlist = new app.album.PlayQueue();

        public SourcePlaybackControls(Source source) {
            DIDLItem item = new DIDLItem();
            item.setTitle(source.getName());
            item.setAlbumKey(source.getType());
            item.setAlbumArtURI("http://127.0.0.1/" + source.getType());
            playlist.setSelectedItem(item);
        }

        @Override
        public app.album.PlayQueue getPlaylist() {
            return playlist;
        }
    }

    @Override
    public void onCredentialStatusChanged(String type, DavaarCredentialsService.Status status) {
        if (!isCredentialSupported(type)) {
            return;
        }

        for (PlayerListener listener : _listeners) {
            listener.onCredentialStatusChanged(type, status);
        }
    }

    @Override
    public void onPlayingItemDetailsChange(InfoService.Details details) {
        if (_source == null || ("".equals(details.codec) && details.samplerate == 0) || "None".equals(details.codec)) {
            return;
        }

        super.onPlayingItemDetailsChange(details);
    }

    @Override
    public void onPlayingItemMetatextChange(DIDLItem didlItem) {
        _metatext = didlItem;
        for (PlayerListener listener : _listeners) {
            listener.onPlayingItemMetatextChange(didlItem);
        }
    }


    @Override
    public void onSourceChange(Source source, Player playbackControls) {        
        for (PlayerListener listener : _listeners) {
            listener.onSourceChange(source, playbackControls);
        }
    }

    @Override
    public void onStandbyChange(boolean value) {
        _standby = value;
        if (volumeControlRenderer != null && volumeControlRenderer != this) {
            try {
                volumeControlRenderer.setStandby(value);
            } catch (org.jupnp.model.action.ActionException e) {
                log.warning(e.getMessage());
            }            
        }

        for (PlayerListener listener : _listeners) {
            listener.onStandbyChange(value);
        }
    }
    
    @Override
    public void setMute(boolean mute) throws org.jupnp.model.action.ActionException {
        getVolumeService().setMute(mute);
    }

    @Override
    public void setSource(Source source) throws org.jupnp.model.action.ActionException {
        if (productService == null)
            return;

        productService.selectSource(source);
    }

    @Override
    public void setStandby(boolean standby) throws org.jupnp.model.action.ActionException {
        if (productService == null)
            return;

        productService.setStandby(standby);
    }

    @Override
    public void setVolume(int volume) throws org.jupnp.model.action.ActionException {
        getVolumeService().setVolume(volume);
    }

    @Override
    public boolean supportsShoutcast() {
        return super.supportsShoutcast() || isFoobar() || isKodiOrXbmc();
    }

    public boolean isKodiOrXbmc() {
        return isXbmc() || isKodi2();
    }

    public void selectSource(Source source) {
        applySource(source, true);
    }

    /**
     * The listener comes off the previous controls before they are replaced, and the Info
     * service's playlist is reset. Controls are chosen by source kind: playlist, radio, or
     * receiver (which also feeds its queue to Info). Any other kind, or a missing service, falls
     * back to SourcePlaybackControls. The listener is then added to the new queue, and listeners
     * are notified only when notify is true.
     */
    public void applySource(Source source, boolean notify) {
        if (source == null) {
            log.warning("onSourceChange: null source!");
            return;
        }
        log.info("onSourceChange: " + source.getType());
        _source = source;

        if (_playbackControls != null) {
            _playbackControls.getPlaylist().removeListener(_timePlaylistListener);
        }
        _playbackControls = null;
        if (infoService != null)
            infoService.setPlaylist(null);
        if (_source.isPlaylist()) {
            _playbackControls = playlistService;
        } else if (_source.isRadio()) {
            if (radioService != null)
                _playbackControls = radioService;
        } else if (_source.isReceiver()) {
            if (receiverService != null) {
            	_playbackControls = receiverService;
            	if (infoService != null)
            	    infoService.setPlaylist(receiverService.getPlaylist());
            }
        }

        if (_playbackControls == null) {
            _playbackControls = new SourcePlaybackControls(source);
        }
        _playbackControls.getPlaylist().addListener(_timePlaylistListener);
        if (notify) {            
            onSourceChange(_source, _playbackControls);
        }
    }

    @Override
    public int volumeDec() throws org.jupnp.model.action.ActionException {
        getVolumeService().volumeDown();
        return Math.max((int) _volume - 1, 0);
    }

    @Override
    public int volumeInc() throws org.jupnp.model.action.ActionException {
        getVolumeService().volumeUp();
        return Math.min((int) _volume + 1, _volumeMax);
    }

    /**
     * Selects the product service's playlist source as the default.
     */
    public void selectDefaultSource() throws org.jupnp.model.action.ActionException
    {
        if (productService == null)
            return;

        setSource(productService.getPlaylistSource());
    }

    /**
     * Passing the current renderer is a no-op, and null removes volume control. While active, the
     * old renderer is unsubscribed before the switch. The new one is then attached, which syncs
     * its source and subscribes.
     */
    public void setVolumeControlRenderer(LinnDS newRenderer) {
        if (newRenderer == volumeControlRenderer) {
            return;
        }

        if (_isActive) {
            detachVolumeControl();
        }

        volumeControlRenderer = newRenderer;

        if (_isActive) {
            attachVolumeControl();
        }

        log.info("renderer " + getDisplayName() + ": control volume with " + (volumeControlRenderer == null ? "<none>" : volumeControlRenderer.getDisplayName()));
    }

    /**
     * A track as a URI plus its DIDL-Lite metadata string.
     */
    public static class Track
    {
        public String uri;
        public String metadata;

        /**
         * Null metadata gives an empty item. Unparsable metadata, or DIDL-Lite without items,
         * gives null. Otherwise only the first item is returned.
         */
        public DIDLItem createItem() {
            if (metadata == null) {
                log.warning("found null metadata");
                return DIDLItem.createEmptyItem();
            }

            DIDLLite didlLite;
            try {
                didlLite = DIDLLite.create(metadata);
            } catch (Exception e) {
                log.warning(e + ": could not deserialize metadata: " + metadata);
                return null;
            }

            DIDLItem item = null;
            if (didlLite.getItems().isEmpty()) {
                log.warning("DIDL-Lite contained no item");
            } else {
                item = didlLite.getItems().get(0);
            }

            return item;
        }

        /**
         * Names of the public fields, in declaration order.
         */
        public final static String[] fieldNames = new String[] {
            "uri", "metadata"
        };

    }

}
