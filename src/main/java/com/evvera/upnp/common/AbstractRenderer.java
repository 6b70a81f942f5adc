/*
 * Keeps a client-side model of one UPnP media renderer. It caches the last known transport, mute,
 * volume, repeat, shuffle, standby, time and track state, receives change events through its own
 * PlayerListener methods, stores each value and forwards it to the registered listeners. A newly
 * added listener first gets the cached state from notifyListenerState, so it does not have to wait
 * for the next event. Track time is polled by a TimeTask, which the inner TimePlaylistListener
 * starts only when the subclass supports time queries, playback is active and some listener wants
 * time updates. setActive subscribes the services and setInactive unsubscribes them and resets the
 * cache. findBestResource picks the DIDL resource to send from the renderer's supported mime
 * types, and the is... predicates identify makes and models from the device description.
 */
package com.evvera.upnp.common;

import com.evvera.upnp.linn.PlaylistEditor;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.audio.BitFlags;
import app.audio.PeriodicTask;
import app.audio.ThreadExecutor;
import app.album.PlayQueue;
import app.upnp.dlna.action.UpnpAction.InterruptedActionException;

import org.jupnp.support.model.TransportAction;

import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;

/**
 * Subclasses supply the playlist, radio and source controls, the volume, mute and standby actions
 * and the track-time query; this base class owns the listener list, the cached state and the
 * service subscriptions.
 */
public abstract class AbstractRenderer implements PlayerListener {

    public static class Placeholder {}

    /**
     * Holds at most one TimeTask at a time. _timePlaylistListener is the renderer's only instance,
     * so all listeners of one renderer share a single poller.
     */
    private class TimePlaylistListener extends PlayQueue.PlayQueueListener {
        private TimeTask timeTask;

        /**
         * Starts as Undefined, so startTimeTask returns early until onStateChanged has reported a
         * playing, transitioning or paused state.
         */
        Player.TransportState2 playbackState = Player.TransportState2.Undefined;

        @Override
        public void onStateChanged(Player.TransportState2 state) {
            playbackState = state;

            // Any state other than these four and Stopped, such as Undefined, leaves a running
            // task untouched.
            if (state == Player.TransportState2.Playing || state == Player.TransportState2.Transitioning || state == Player.TransportState2.Paused) {
                startTimeTask();
            } else if (state == Player.TransportState2.Stopped) {
                stopTimeTask();
            }
        }

        /**
         * Only retunes a task that already exists. The interval for the next task comes from
         * _timeTaskPollingIntervalMs, which setTimeTaskPollingIntervalMs keeps up to date.
         */
        public void setPollingInterval(int intervalMs){
            if (timeTask == null) return;

            timeTask.setIntervalMillis(intervalMs);
        }

        /**
         * The guards run in order: the subclass must support time queries, no task may be running,
         * playback must be active, and at least one listener must want time. Failing any of them
         * returns without side effects.
         */
        public void startTimeTask() {
            if (!hasGetTrackTime())
                return;

            // Prevents a second poller when addListener and onStateChanged both call in while
            // playback is active.
            if (timeTask != null && timeTask.isRunning()) {
                log.fine("TimeTask already launched!");
                return;
            }

            if (!(playbackState == Player.TransportState2.Playing || playbackState == Player.TransportState2.Transitioning || playbackState == Player.TransportState2.Paused))
                return;

            // The loop breaks at the first listener with flag bit 1 set, so wantNotify ends true
            // if any listener has it and false for an empty list.
            boolean wantNotify = false;
            for (PlayerListener listener : _listeners) {
                wantNotify = BitFlags.isBitSet(listener.getFlags(), 1);
                if (wantNotify)
                    break;
            }

            if (!wantNotify)
                return;
            // A failure is only logged. startTimeTask skips a new task only while the old one is
            // running, so the next state change or addListener call can try again.
            try {
                timeTask = new TimeTask(_timeTaskPollingIntervalMs);
                timeTask.startTask();
            } catch (Exception e) {
                log.warning("can't instantiate TimeTask: " + e);
            }
        }

        public void stopTimeTask() {
            if (timeTask == null)
                return;

            // Nulling the reference lets the next startTimeTask build a fresh task with the
            // current polling interval.
            timeTask.stopTask();
            timeTask = null;
        }
    }

    /**
     * Result of getTrackTime. TimeTask forwards only seconds and duration, and fieldNames lists
     * the three fields by name.
     */
    public static class Time {
        public static final String []fieldNames={"trackCount", "duration", "seconds"};

        public long trackCount;
        public long duration;
        public long seconds;
    }


    /**
     * Polls getTrackTime once per interval and feeds each result to onTimeChange, which updates
     * the cache and notifies the listeners that have flag bit 1 set.
     */
    private class TimeTask extends PeriodicTask {
        private ThreadExecutor executor = ThreadExecutor.create();

        public TimeTask(int pollingInterval) {
            // The task name carries the renderer's friendly name, so log lines show which device
            // is being polled.
            super(String.format("TimeTask: %s", getDisplayName()));
            setIntervalMillis(pollingInterval);
            setMaxFailures(5);
        }

        @Override
        protected boolean doWork() throws Exception {
            try {
                // A null result skips this round without notifying anyone.
                Time track = getTrackTime();
                if (track != null) {
                    // The poll waits for the executor to finish the callback, so one round's
                    // notifications are done before the next poll. The running check skips
                    // delivery once the task has been stopped.
                    executor.executeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            if (running) {
                                onTimeChange(track.seconds, track.duration);
                            }
                        }
                    });
                }
                return false;
            } catch (InterruptedActionException e) {
                // The action layer's interruption is rethrown as a plain InterruptedException for
                // PeriodicTask to handle.
                throw new InterruptedException();
            }
        }

        @Override
        public boolean isReady() {
            return false;
        }
    }

    public static class ResourceNotFoundException extends Exception {
        public ResourceNotFoundException() {
            super("no resource found matching stream url");
        }

        public ResourceNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown by findBestResource only when ex is true and no resource passes the mime filters.
     * Because it extends RendererException, callers handling that type catch it too.
     */
    public static class NoDecoderException extends RendererException {
        public NoDecoderException() {
            super("no compatible decoder found");
        }
    }

    public static class RendererException extends Exception {
        public RendererException(String msg) {
            super(msg);
        }
    }

    public static final int OP_LOADING_PLAYLIST = 0;

    private static final Logger log = Logger.getLogger(AbstractRenderer.class.getName());


	public static int UNLIMITED_SAMPLERATE = -1;
	/**
	 * Sample rate in hertz that getMaxSamplerate returns in this base class.
	 */
	public static int DEFAULT_MAX_SAMPLERATE = 192000;

	/**
	 * Default period for each new TimeTask, until setTimeTaskPollingIntervalMs changes it for this
	 * renderer.
	 */
	public static int DEFAULT_TIME_TASK_POLLING_INTERVAL_MS  = 900;

    protected final org.jupnp.model.meta.Device _device;
    protected String _ipAddress;

    /**
     * Stays null if the static block fails to compile the pattern; isSamsungTV checks for null
     * before using it.
     */
    public static Pattern SAMSUNG_TV_PATTERN;
    protected List<LinnService> _services = new ArrayList<LinnService>();
    protected ArrayList<PlayerListener> _listeners = new ArrayList<PlayerListener>();
    protected boolean _isActive = false;
    protected Source _source;
    protected Player _playbackControls;
    protected TransportAction []_transportActions;
    /**
     * These boxed fields stay null until the first event, so notifyListenerState can tell unknown
     * from false. setInactive puts them back to null.
     */
    protected Boolean _mute = null;
    protected InfoService.Details _details;
    protected DIDLItem _metatext;
    protected Boolean _repeat = null;
    protected Boolean _shuffle = null;
    /**
     * Each of these is computed from the mime list on the first query and then cached, so later
     * changes to _supportedMimeTypes are not reflected.
     */
    private Boolean _supportsVideo;
    private Boolean _supportsAudio;
    private Boolean _supportsImage;
    protected Boolean _standby = null;


    /**
     * findBestResource compares these entries with content formats lower-cased with Locale.ROOT,
     * so an entry only matches if it is stored in lower case.
     */
    protected List<String> _supportedMimeTypes = new ArrayList<String>();
    protected List<String> _originalSupportedMimeTypes = new ArrayList<String>();

    protected String _protocolInfo = "";

    /**
     * -1 means unknown. notifyListenerState skips these values, and setInactive and removeListener
     * restore -1.
     */
    protected long _elapsed = -1;
    protected long _duration = -1;

    protected long _volume = -1;

    /**
     * The on...ListChange handlers store the lists they receive by reference, so setInactive's
     * clear() empties those same list objects.
     */
    protected List<MediaTrack> _subtitles = new ArrayList<>();
    protected List<MediaTrack> _audioTracks = new ArrayList<>();
    protected List<MediaTrack> _videoTracks = new ArrayList<>();

    /**
     * -1 means no index has been reported, and notifyListenerState does not replay it.
     */
    protected int _subtitleIndex = -1;
    protected int _audioTrackIndex = -1;
    protected int _videoTrackIndex = -1;

    /**
     * Default volume range, exposed through getMinVolume and getMaxVolume.
     */
    protected int _volumeMin = 0;
    protected int _volumeMax = 100;

    private int _timeTaskPollingIntervalMs = DEFAULT_TIME_TASK_POLLING_INTERVAL_MS;

    static {
		try {
			// Matches friendly names of two shapes: "TV-" followed by two digits, C and three
			// digits, or "[TV]" followed by two capital letters, two digits, D and three digits.
			// Any text may follow either shape.
			SAMSUNG_TV_PATTERN = Pattern.compile("(^TV-\\d{2}C\\d{3}.*)|(^\\[TV\\][A-Z]{2}\\d{2}D\\d{3}.*)");
		} catch (PatternSyntaxException e) {
			log.warning("failed to compile pattern: " + e);
		}
    }

    protected final TimePlaylistListener _timePlaylistListener = new TimePlaylistListener();

    public AbstractRenderer(org.jupnp.model.meta.Device device) {
        _device = device;

        // _ipAddress is only set for l_2 devices with a non-null descriptorURL whose host fails
        // StringUtils.isEmpty; otherwise getIpAddress returns null.
        if (device instanceof RemoteDevice) {
            RemoteDevice remoteDevice = (RemoteDevice) device;
            URL descriptorURL = remoteDevice.getIdentity().getDescriptorURL();
            if (descriptorURL != null && !org.apache.commons.lang3.StringUtils.isEmpty(descriptorURL.getHost()))
                _ipAddress = descriptorURL.getHost();
        }
    }

	/**
	 * Rejects a listener whose flags are zero and returns false. A listener already in the list is
	 * not added again, but it still gets the state replay and a true result. The time task is
	 * started, if its guards allow, before the replay.
	 */
	public boolean addListener(PlayerListener listener) {
        if (listener.getFlags() == 0)
            return false;

        if (!_listeners.contains(listener))
            _listeners.add(listener);

        _timePlaylistListener.startTimeTask();
        notifyListenerState(listener);
        return true;
    }

    public Boolean checkIsAlive() {
        return null;
    }

    public abstract PlayQueue getPlaylist();

    public abstract PlaylistEditor getPlaylistControls();

    public abstract Player getPlaylistPlaybackControls();

    /**
     * Shorthand for no allowed-mime restriction and no acceptance of unsupported types.
     */
    public Resource findBestResource(DIDLItem item, boolean ex) throws RendererException {
        return findBestResource(item, ex, null);
    }

    public Resource findBestResource(DIDLItem item, boolean ex, List<String> allowedMimeTypes) throws RendererException {
        return findBestResource(item, ex, allowedMimeTypes, false);
    }

    /**
     * Checks run in order: an "oh" URI shortcut, then playable filtering, then a bypass when no
     * supported types are known or when a video item sits on a local device. After that comes a
     * mime filter, and when nothing passes, a fallback chosen by ex and allowedMimeTypes.
     * acceptUnsupportedMimeType skips only the supported-type test; the allowed list still
     * applies.
     */
    public Resource findBestResource(DIDLItem item, boolean ex, List<String> allowedMimeTypes, boolean acceptUnsupportedMimeType) throws RendererException {
        // When the first resource's URI starts with "oh", it is returned with no filtering, even
        // if other resources exist.
        if (!item.getResources().isEmpty() &&
                item.getResources().get(0).getURI().startsWith("oh")) {
            return item.getResources().get(0);
        }

        List<Resource> playableResources = Resource.filterResources(item.getResources());
        if (playableResources.isEmpty())
            throw new RendererException("no streaming URL available. If this item is from WMP, it is a known WMP issue with non-native WMP media types like MKV");

        // no mime-type filtering without known mime-types, or for class id 101 on this device type
        if (_supportedMimeTypes.isEmpty() ||
                item.getUpnpClassId() == DIDLItem.ITEM_VIDEO && _device instanceof org.jupnp.model.meta.LocalDevice)
            return playableResources.get(0);

        // resources keeps what passes both filters, in the item's order. preferredAllowedResource
        // remembers the first resource whose type is on the allowed list, even when the renderer
        // does not list that type.
        List<Resource> resources = new ArrayList<Resource>();
        Resource preferredAllowedResource = null;
        for (Resource resource: playableResources) {
            ProtocolInfo2 pi;
            try {
                // A resource whose protocol info cannot be parsed is skipped entirely and cannot
                // become the preferred fallback either.
                pi = new ProtocolInfo2(resource.getProtocolInfo());
            } catch (ProtocolInfoException e) {
                log.warning("invalid protocol info: " + resource.getProtocolInfo());
                continue;
            }
            // Lower-casing with Locale.ROOT keeps the comparison independent of the default
            // locale.
            String mimeType = pi.getContentFormat().toLowerCase(Locale.ROOT);
            if (!acceptUnsupportedMimeType && !_supportedMimeTypes.contains(mimeType))
                log.info("discarding unsupported mime-type: " + mimeType);
            else if (allowedMimeTypes != null && !allowedMimeTypes.contains(mimeType))
                log.info("discarding disallowed mime-type: " + mimeType);
            else
                resources.add(resource);

            // Example: supported [audio/flac], allowed [audio/mpeg], resources flac then mp3. flac
            // is dropped as disallowed; mp3 is dropped as unsupported but becomes
            // preferredAllowedResource, so the fallback below returns mp3.
            if (preferredAllowedResource == null && allowedMimeTypes != null && allowedMimeTypes.contains(mimeType))
                preferredAllowedResource = resource;
        }


        // With ex true this always throws. Otherwise a null allowed list returns the first
        // playable resource, and a non-null list returns the preferred allowed resource or throws
        // if there is none.
        if (resources.isEmpty()) {
            log.info("no playable resource was found for track '" + item.getTitle() + "' to play on " + getDisplayName());
            if (ex)
                throw new NoDecoderException();

            if (allowedMimeTypes == null) {
                log.warning("mime-type check disabled: returning first resource");
                return playableResources.get(0);
            }

            if (preferredAllowedResource == null)
                throw new RendererException("no default allowed resource found");

            log.warning("mime-type check disabled: returning default allowed resource");
            return preferredAllowedResource;
        }

        log.info(item.getTitle() + ": returning first supported resource");
        // Example: no allowed list, supported [audio/flac], resources mp3 then flac. Only flac
        // passes, so flac is returned even though mp3 comes first.
        return resources.get(0);
    }

    public int getAudioTrackIndex() {
        return _audioTrackIndex;
    }

    public List<MediaTrack> getAudioTracks() {
        return _audioTracks;
    }

    public org.jupnp.model.meta.Device getDevice() {
        return _device;
    }

    /**
     * The device's friendly name. It also serves as toString and as part of the TimeTask name.
     */
    public String getDisplayName() {
        return _device.getDetails().getFriendlyName();
    }

    // all flag bits set
    @Override
    public int getFlags() {
        return 65535;
    }

    public String getIpAddress() {
        return _ipAddress;
    }

    public int getMaxSamplerate() {
        return DEFAULT_MAX_SAMPLERATE;
    }

    public int getMaxVolume() {
        return _volumeMax;
    }

    public int getMinVolume() {
        return _volumeMin;
    }

    public Boolean getMute() {
        return _mute;
    }

    public List<String> getOriginalSupportedMimeType() {
        return _originalSupportedMimeTypes;
    }

    public String getProtocolInfo() {
        return _protocolInfo;
    }

    public abstract Player getRadioPlaybackControls();


    public abstract SourceList getSources();

    public int getSubtitleIndex() {
        return _subtitleIndex;
    }

    public List<MediaTrack> getSubtitles() {
        return _subtitles;
    }

    public List<String> getSupportedMimeType() {
        return _supportedMimeTypes;
    }

    public long getTrackDuration() {
        return _duration;
    }

    public long getTrackElapsed() {
        return _elapsed;
    }

    /**
     * TimeTask calls this on each poll. Returning null skips that round without notifying
     * listeners.
     */
    protected abstract Time getTrackTime() throws org.jupnp.model.action.ActionException;

    public abstract String getTypeString();

    public String getUDN() {
        return _device.getIdentity().getUdn().getIdentifierString();
    }

    public int getVideoTrackIndex() {
        return _videoTrackIndex;
    }

    public List<MediaTrack> getVideoTracks() {
        return _videoTracks;
    }

    public long getVolume() {
        return _volume;
    }

    /**
     * Checked first by startTimeTask; while it returns false, no time polling starts.
     */
    protected abstract boolean hasGetTrackTime();

    public abstract boolean hasPlaylist();

    public abstract boolean hasStandby();

    public boolean hasVolumeControl() {
        return true;
    }

    public boolean isActive()
    {
        return _isActive;
    }

    /**
     * The equals tests below on a constant string are null-safe. The startsWith and contains tests
     * check for null first, and all of them assume the model and manufacturer details objects
     * exist.
     */
    public boolean isArticWirelessSpeaker() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return modelName != null && modelName.equals("Arctic Wireless Speaker");
    }


    public boolean isAwox() {
        return "Awox Media Renderer 2.0".equals(_device.getDetails().getModelDetails().getModelDescription());
    }

    public boolean isBAndW() {
        return "B&W Group Ltd".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isBeoPlay() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return modelName != null && modelName.startsWith("BeoPlay");
    }

    public boolean isBose() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        return manufacturerName != null && manufacturerName.startsWith("Bose");
    }

    public boolean isBoseSoundTouch() {
        return "Bose Corporation".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isBubbleUPnPRenderer() {
        String modelName = _device.getDetails().getModelDetails().getModelName();

        return modelName != null && modelName.equals("Bebin2TV Media Renderer");
    }

    public boolean isCambridgeAudio() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();

        return manufacturerName != null && manufacturerName.contains("Cambridge");
    }

    public boolean isCredentialSupported(String url) {
        return false;
    }

    public boolean isDenon() {
        return "Denon".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isExternalPreamp() {
        return false;
    }

    public boolean isFoobar2000() {
        return "foobar2000 Media Renderer".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isFreePlayer() {
        return "Freebox".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isGaplessTransportStateChange() {
        return false;
    }

    public boolean isGmediarender() {
        return "gmediarender".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isGmediarenderer() {
        return "gmediarender".equals(_device.getDetails().getModelDetails().getModelName());
    }



    public boolean isHiByMusicRenderer() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        // Case-insensitive exact match on the manufacturer name.
        return manufacturerName != null && "hiby music".equals(manufacturerName.toLowerCase(Locale.ROOT));
    }

    public boolean isIRIVER() {
        return "IRIVER Ltd.".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isJRMC() {
        return "JRiver DLNA Renderer".equals(_device.getDetails().getModelDetails().getModelDescription());
    }

    public boolean isKEF() {
        return "KEF".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isKodi() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return modelName != null && modelName.contains("Kodi");
    }

    public boolean isLibratone() {
        return "Libratone".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isLinnDevice() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();

        // Case-insensitive substring test, so any manufacturer name containing "linn" in any case
        // matches.
        return manufacturerName != null && manufacturerName.toLowerCase(Locale.ROOT).contains("linn");
    }

    public boolean isMarantz() {
        return "Marantz".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isMediaMagicRenderer() {
        return "Media-Magic-Renderer".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isMelcoMusicPlayer() {
        return "MELCO Music Player".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isMissionAero() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        String modelName = _device.getDetails().getModelDetails().getModelName();
        // Both manufacturer and model name must match exactly.
        return "MISSION".equals(manufacturerName) && "Aero".equals(modelName);
    }

    public boolean isNAD() {
        return "NAD Electronics".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isOnkyo() {
        return "ONKYO".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isPhilipsNP() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        String modelDescription = _device.getDetails().getModelDetails().getModelDescription();

        // Both the model name prefix and the model description prefix must match.
        return modelName != null && modelName.startsWith("NP") &&
                modelDescription != null && modelDescription.startsWith("Philips Streamium HiFi Player");
    }

    public boolean isPioneer() {

        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();

        return manufacturerName != null && manufacturerName.contains("Pioneer");
    }


    public boolean isPure() {
        return "Pure".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isRoku() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return modelName != null && modelName.contains("Roku");
    }

    /**
     * Three independent tests in order: exact model name or description prefix, then the friendly
     * name against SAMSUNG_TV_PATTERN, then the serial number. Any one of them is enough.
     */
    public boolean isSamsungTV() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        String modelDescription = _device.getDetails().getModelDetails().getModelDescription();

        if ("Samsung DTV DMR".equals(modelName) ||
                modelDescription != null && modelDescription.startsWith("Samsung") ) {
            return true;
        }

        if (SAMSUNG_TV_PATTERN != null) {
            String friendlyName = _device.getDetails().getFriendlyName();
            if (friendlyName != null && SAMSUNG_TV_PATTERN.matcher(friendlyName).matches()) {
                return true;
            }
        }

        if ("20110517DMR".equals(_device.getDetails().getSerialNumber()))
            return true;

        return false;
    }

    public boolean isSimaudioMind() {
        return "MiND".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isSony() {
        return "Sony Corporation".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isSonyBluRayPlayer() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return "Sony Corporation".equals(manufacturerName) &&
                ("Blu-ray Disc Player".equals(modelName) || "BDV".equals(modelName));
    }

    public boolean isTEAC() {
        return "TEAC Corporation".equals(_device.getDetails().getManufacturerDetails().getManufacturer());
    }

    public boolean isTEACWAP5000WithBuggyVolume() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        String modelName = _device.getDetails().getModelDetails().getModelName();
        String modelNumber = _device.getDetails().getModelDetails().getModelNumber();
        return "TEAC(R) Media Systems".equals(manufacturerName) && "WAP-5000".equals(modelName) && "WAP-5000".equals(modelNumber);
    }

	public boolean isTplusA() {
		String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
		return manufacturerName != null && manufacturerName.contains("T+A");
	}

	public boolean isTwonky() {
        // Only remote devices carry a descriptor URL here, so a local device never matches.
        if (_device instanceof RemoteDevice) {
            RemoteDevice remoteDevice = (RemoteDevice) _device;
            URL descriptorURL = remoteDevice.getIdentity().getDescriptorURL();
            if (descriptorURL != null && descriptorURL.toString().endsWith("TMRDeviceDescription.xml"))
                return true;

        }

        return false;
    }

    public boolean isUPMPDCLI() {
        ModelDetails modelInfos = _device.getDetails().getModelDetails();
        // Either the model name or the model description alone is enough.
        return "UpMPD".equals(modelInfos.getModelName()) || "UPnP front-end to MPD".equals(modelInfos.getModelDescription());
	}

    public boolean isVolumio() {
        return "Volumio".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isWDTV() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        String modelName = _device.getDetails().getModelDetails().getModelName();
        // && binds tighter than ||, so a manufacturer match or a model match alone returns true.
        return manufacturerName != null && manufacturerName.contains("Western Digital") ||
                modelName != null && modelName.contains("WD TV");
    }

    public boolean isWMP() {
    	String modelName = _device.getDetails().getModelDetails().getModelName();
    	return modelName != null && modelName.contains("Windows Media Player");
	}

    public boolean isXBMC() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return modelName != null && modelName.contains("XBMC");
    }

    public boolean isXBMCOrKodi() {
        return isXBMC() || isKodi();
    }

    public boolean isXbox360() {
        return "Xbox 360".equals(_device.getDetails().getModelDetails().getModelName());
    }

    public boolean isXboxOne() {
        String modelName = _device.getDetails().getModelDetails().getModelName();
        return modelName != null && modelName.contains("Xbox One");
    }

    public boolean isYamaha() {
        String manufacturerName = _device.getDetails().getManufacturerDetails().getManufacturer();
        // Upper-casing with Locale.US makes the test case-insensitive.
        return manufacturerName != null && manufacturerName.toUpperCase(Locale.US).contains("YAMAHA");
    }

    /**
     * Replays only known values: null fields and -1 values are skipped, and the source is sent
     * only when both _source and _playbackControls are set. Time is sent here without checking the
     * listener's flag bit 1, and the track lists and video index are not replayed.
     */
    public void notifyListenerState(PlayerListener listener) {
        if (_source != null && _playbackControls != null)
            listener.onSourceChange(_source, _playbackControls);
        if (_transportActions != null)
            listener.onTransportActionsChange(_transportActions);
        if (_mute != null)
        	listener.onMuteChange(_mute);
        if (_details != null)
            listener.onPlayingItemDetailsChange(_details);
        if (_metatext != null)
            listener.onPlayingItemMetatextChange(_metatext);
        if (_repeat != null)
            listener.onRepeatChange(_repeat);
        if (_shuffle != null)
            listener.onShuffleChange(_shuffle);
        if (_standby != null)
            listener.onStandbyChange(_standby);
        if (_elapsed != -1 && _duration != -1)
            listener.onTimeChange(_elapsed, _duration);
        if (_volume != -1)
            listener.onVolumeChange(_volume);
        if (_audioTrackIndex != -1)
            listener.onAudioTrackIndexChange(_audioTrackIndex);
        if (_subtitleIndex != -1)
            listener.onSubtitleIndexChange(_subtitleIndex);
    }

    @Override
    public void notifyLongOperation(int operation, boolean starting, Object info) {
    	// Forwarded without caching, so notifyListenerState never replays a long operation.
    	for (PlayerListener listener : _listeners)
    		listener.notifyLongOperation(operation, starting, info);
    }

    @Override
    public void onAudioTrackIndexChange(int index) {
        // Each on...Change handler below stores the value before forwarding it, so a listener
        // added later receives it in the replay.
        _audioTrackIndex = index;
        for (PlayerListener listener : _listeners)
            listener.onAudioTrackIndexChange(index);
    }

    @Override
    public void onAudioTrackListChange(List<MediaTrack> audioTracks) {
        _audioTracks = audioTracks;
        for (PlayerListener listener : _listeners)
            listener.onAudioTrackListChange(audioTracks);
    }

    @Override
    public void onDIDLParseException(BadXmlException ex)  {
		// Forwarded only; nothing is cached.
		for (PlayerListener listener : _listeners)
			listener.onDIDLParseException(ex);
	}

    @Override
	public void onMuteChange(boolean mute) {
        log.info(String.format("%s: AbstractRenderer.onMuteChange: %s", _device.getDetails().getFriendlyName(), mute));
        _mute = mute;
        for (PlayerListener listener : _listeners)
            listener.onMuteChange(mute);
    }

    @Override
    public void onPlayingItemDetailsChange(InfoService.Details details) {
        _details = details;
        for (PlayerListener listener : _listeners)
            listener.onPlayingItemDetailsChange(details);
    }

    @Override
    public void onRepeatChange(boolean repeat) {
        _repeat = repeat;
        for (PlayerListener listener : _listeners)
            listener.onRepeatChange(repeat);
    }

    @Override
    public void onShuffleChange(boolean shuffle) {
        _shuffle = shuffle;
        for (PlayerListener listener : _listeners)
            listener.onShuffleChange(shuffle);
    }

    @Override
    public void onSubtitleIndexChange(int index) {
        _subtitleIndex = index;
        for (PlayerListener listener : _listeners)
            listener.onSubtitleIndexChange(index);
    }

    @Override
    public void onSubtitleListChange(List<MediaTrack> subtitles) {
        _subtitles = subtitles;

        for (PlayerListener listener : _listeners)
            listener.onSubtitleListChange(subtitles);
    }

    // only listeners with flag bit 1 set get time changes
    @Override
    public void onTimeChange(long seconds, long duration) {
        // Cached whatever the listeners' flags, so the replay in notifyListenerState and
        // getTrackElapsed have the latest values.
        _elapsed = seconds;
        _duration = duration;
        for (PlayerListener listener : _listeners) {
            if ((listener.getFlags() & 1) == 1)
                listener.onTimeChange(seconds, duration);
        }
    }

    @Override
    public void onTransportActionsChange(TransportAction [] actions) {
        _transportActions = actions;
        for (PlayerListener listener : _listeners)
            listener.onTransportActionsChange(actions);
    }

    @Override
    public void onVideoTrackListChange(List<MediaTrack> videoTracks) {
        _videoTracks = videoTracks;
        for (PlayerListener listener : _listeners)
            listener.onVideoTrackListChange(videoTracks);
    }

    @Override
    public void onVolumeChange(long volume) {
        log.info(String.format(Locale.ROOT, "%s: AbstractRenderer.onVolumeChange: %d", _device.getDetails().getFriendlyName(), volume));
        _volume = volume;
        for (PlayerListener listener : _listeners)
            listener.onVolumeChange(volume);
    }

    public void removeListener(PlayerListener listener) {
        // After removal, if no remaining listener has flag bit 1 set, the poller stops and the
        // cached time goes back to -1, so a later listener is not replayed a stale position. The
        // check runs even when the listener was not in the list.
        _listeners.remove(listener);
        boolean hasListeners = false;

        for (PlayerListener l : _listeners) {
            if (BitFlags.isBitSet(l.getFlags(), 1)) {
                hasListeners = true;
                break;
            }
        }

        if (!hasListeners) {
            _timePlaylistListener.stopTimeTask();
            _duration = -1;
            _elapsed = -1;
        }
    }

    /**
     * The argument is not read; this only goes from inactive to active. It returns false without
     * subscribing again if already active, otherwise subscribes every service in _services and
     * returns true.
     */
    public boolean setActive(boolean active) {
        if (_isActive) {
            log.warning("renderer " + getDisplayName() + " is already active");
            return false;
        }

        for (LinnService service : _services)
            service.subscribe();
        _isActive = true;
        return true;
    }

    public void setAudioTrackIndex(int value) throws org.jupnp.model.action.ActionException {

    }

    /**
     * After unsubscribing, it returns the cached state to unknown so a later replay sends nothing
     * stale. _source, _playbackControls, the mime lists and the time task are left as they are.
     */
    public boolean setInactive() {
        if (!_isActive) {
            log.warning("renderer " + getDisplayName() + " is not active");
            return false;
        }

        for (LinnService service : _services)
            service.unsubscribe();
        _isActive = false;
        _transportActions = null;
        _mute = null;
        _metatext = null;
        _details = null;
        _repeat = null;
        _shuffle = null;
        _standby = null;
        _elapsed = -1;
        _duration = -1;
        _volume = -1;

        _subtitles.clear();
        _audioTracks.clear();
        _videoTracks.clear();
        _subtitleIndex = -1;
        _audioTrackIndex = -1;
        _videoTrackIndex = -1;

        return true;
    }

    public abstract void setMute(boolean mute) throws org.jupnp.model.action.ActionException;

    public abstract void setSource(Source source) throws org.jupnp.model.action.ActionException;

    public abstract void setStandby(boolean standby) throws org.jupnp.model.action.ActionException;

    public void setSubtitleIndex(int value) throws org.jupnp.model.action.ActionException {

    }

    /**
     * Stored for the next TimeTask and also applied to a running one, if any.
     */
    public void setTimeTaskPollingIntervalMs(int value) {
        _timeTaskPollingIntervalMs = value;

        _timePlaylistListener.setPollingInterval(value);

        log.info(String.format(Locale.ROOT, "%s: time task polling interval: %dms", _device.getDetails().getFriendlyName(), value));
    }

    public void setVideoTrackIndex(int value) throws org.jupnp.model.action.ActionException {

    }

    public abstract void setVolume(int volume) throws org.jupnp.model.action.ActionException;

    public boolean supports24Bit() {
        return true;
    }

    /**
     * True if any supported type begins with "audio". An empty list caches false.
     */
    public boolean supportsAudio() {
        if (_supportsAudio == null) {
            _supportsAudio = false;

            for (String mimeType : _supportedMimeTypes) {
                if (mimeType.startsWith("audio")) {
                    _supportsAudio = true;
                    break;
                }
            }
        }
        return _supportsAudio;
    }

    public boolean supportsImage() {
		if (_supportsImage == null) {
			_supportsImage = false;

            // A gmediarender device always reports no image support, whatever its mime list says,
            // and the result is logged once.
            if (!isGmediarenderer()) {
				for (String mimeType : getSupportedMimeType()) {
					if (mimeType.startsWith("image")) {
						_supportsImage = true;
						break;
					}
				}
			}
            log.info(String.format("%s: supports image: %s", _device.getDetails().getFriendlyName(), _supportsImage));
		}
		return _supportsImage;
	}

	public boolean supportsL24() {
        // Exact match on the lower-case entry; an entry with other casing does not count.
        return _supportedMimeTypes.contains("audio/l24");
    }

    public boolean supportsMultichannel() {
        return true;
    }

    public boolean supportsPCM() {
        // Either of the two types is enough.
        return _supportedMimeTypes.contains("audio/l16") || _supportedMimeTypes.contains("audio/wav");
    }

    public boolean supportsSetNextPlayItem() {
        return false;
    }

    public boolean supportsShoutcast() {
        // Also true for the Arctic Wireless Speaker model, whatever its mime list says.
        return _supportedMimeTypes.contains("audio/x-scpls") || isArticWirelessSpeaker();
    }

    public boolean supportsVideo() {
        if (_supportsVideo == null) {
            _supportsVideo = false;

            for (String mimeType : _supportedMimeTypes) {
                if (mimeType.startsWith("video")) {
                    _supportsVideo = true;
                    break;
                }
            }
        }
        return _supportsVideo;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public abstract int volumeDec() throws org.jupnp.model.action.ActionException;

    public abstract int volumeInc() throws org.jupnp.model.action.ActionException;

    /**
     * Base for resolvers that turn a DIDL item into a NameValuePair for one device, and keeps that
     * device for subclasses.
     */
    public static abstract class ItemResolver {
        protected final org.jupnp.model.meta.Device device;

        public ItemResolver(org.jupnp.model.meta.Device device) {
            this.device = device;
        }

        public abstract NameValuePair resolve(DIDLItem item) throws Exception;
    }

    public static abstract class StreamUrlResolver {
        /**
         * The device argument is not stored.
         */
        public StreamUrlResolver(org.jupnp.model.meta.Device device) {

        }

        public abstract NameValuePair resolveUrl(String streamUrl, String mimeType);
    }
}
