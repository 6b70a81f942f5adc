/*
 * Drives a standard UPnP AV media renderer as a playback target. The constructor reads the
 * device's RenderingControl, AVTransport and ConnectionManager services and throws for device
 * types it excludes or that lack RenderingControl. It also derives a 0..100 volume scale and a set
 * of supported mime types from the advertised ProtocolInfo. The class serves as its own playlist
 * editor and player, with a local PlayQueue and a single Playlist source. playItemWithOptions may
 * stop the renderer, sends the URI through doSetAVTransportURI and setAVTransportUri, then sends
 * Play and waits for Playing. Playlist, repeat and shuffle changes, and locally reported volume
 * and mute changes, run on one shared ThreadExecutor.
 */
package app.upnp.avrenderer;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;
import app.audio.ThreadExecutor;
import app.audio.TimeUtils;
import timing.Clock;
import app.upnp.dlna.action.UpnpAction.InterruptedActionException;
import app.album.PlayQueue;

import com.evvera.upnp.av.service.AVTransportService;
import com.evvera.upnp.av.service.ConnectionManagerService;
import com.evvera.upnp.av.service.RenderingControlService;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.NameValuePair;
import com.evvera.upnp.common.Tracker;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.PlaylistEditor;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.ServiceType;

public class UPnPAVRenderer extends AbstractRenderer implements PlaylistEditor, Player {

    private static final Logger LOGGER = Logger.getLogger(UPnPAVRenderer.class.getName());

    /**
     * When set, setAVTransportUri may append a suffix to outgoing URIs for matching remote
     * renderers. It is static, so the setting applies to every instance at once.
     */
    public static boolean licensedMode;

    public static int defaultPlayDelayMs = 5 * 1000;
    /**
     * Pause between SetAVTransportURI and Play that playItemWithOptions uses for one model family,
     * 5 * 1000 = 5000 ms by default. It is static and mutable, so a change applies to all
     * instances.
     */
    public static int xbox360PlayDelayMs = 5 * 1000;

    /**
     * Maps AVTransport TransportState strings to TransportState2. STOPPED and NO_MEDIA_PRESENT
     * both map to Stopped, and stateFromName returns null for any name not listed here.
     */
    static Map<String, TransportState2> transportStates = new HashMap<>();

    static {
        transportStates.put("STOPPED", TransportState2.Stopped);
        transportStates.put("PLAYING", TransportState2.Playing);
        transportStates.put("PAUSED_PLAYBACK", TransportState2.Paused);
        transportStates.put("TRANSITIONING", TransportState2.Transitioning);
        transportStates.put("NO_MEDIA_PRESENT", TransportState2.Stopped);
        transportStates.put("RECORDING", TransportState2.Recording);
        transportStates.put("PAUSED_RECORDING", TransportState2.PausedRecording);
    }

    /**
     * Local play queue, replaced whole by setPlaylist and changed by the editor methods, some of
     * which run on playbackExecutor.
     */
    private PlayQueue playlist = new PlayQueue();
    private RenderingControlService renderingControlService;
    private ConnectionManagerService connectionManagerService;

    /**
     * Ratio of the device's advertised volume maximum to 100. It stays 1.0 unless that maximum
     * exceeds 100, and rawVolumeMax derives the raw scale from it.
     */
    private double volumeMultiplier = 1.0;
    private AVTransportService avTransportService;
    private boolean subtitlesEnabled = true;
    /**
     * The constructor sets this to -1 for some models and whenever a DSD mime type is supported.
     * getMaxSamplerate exposes it.
     */
    private int maxSamplerate = AbstractRenderer.DEFAULT_MAX_SAMPLERATE;
    private boolean supports24BitEnabled = true;
    private boolean multichannelEnabled = true;
    /**
     * Maps the raw content format of each parsed ProtocolInfo entry to the whole entry string, and
     * a later entry with the same format replaces an earlier one. doSetAVTransportURI passes it as
     * extraAttributes in its protocolInfo retry.
     */
    private Map<String, String> protocolInfoByFormat = new HashMap<>();
    private SourceList sourceList;
    /**
     * Controls includeLanguage in DIDL serialization, and whether setAVTransportEventing forces
     * eventing off for local devices.
     */
    private boolean useExtendedMetadata;
    /**
     * One executor that serializes playlist changes and posts locally generated volume and mute
     * callbacks.
     */
    private ThreadExecutor playbackExecutor = ThreadExecutor.create();

    /**
     * One-shot flag. setGaplessTransportStateChange sets it, isGaplessTransportStateChange reads
     * and clears it, and setActive resets it.
     */
    boolean gaplessTransportStateChange = false;
    /**
     * Clock.now() value recorded at the start of every SetAVTransportURI or SetNextAVTransportURI
     * attempt, retries included.
     */
    private long lastSetUriTime;
    /**
     * Defaults to 30; this class only stores and returns it.
     */
    private long volumeOverride = 30;
    /**
     * Optional. When set, it can replace both the URI and the metadata before they are sent.
     */
    AbstractRenderer.StreamUrlResolver uriRewriter;

    public static TransportState2 stateFromName(String name) {
        return transportStates.get(name);
    }

    /**
     * Sends a URI to AVTransport as either the current item or the next one. The timestamp is
     * taken before anything that can throw, so failed attempts are recorded too. The rewriter runs
     * before the suffix check, so any suffix is appended to the rewritten URI.
     */
    private void setAVTransportUri(String uri, String metadata, boolean next) throws org.jupnp.model.action.ActionException {
        lastSetUriTime = Clock.now();
        LOGGER.info(String.format("%s(%s, %s)", next ? "SetNextAVTransportURI" : "SetAVTransportURI", uri, metadata));

        if (this.uriRewriter != null) {
            NameValuePair p = this.uriRewriter.resolveUrl(uri, metadata);
            // A null pair from the rewriter leaves both uri and metadata as they were.
            if (p != null) {
                uri = p.key;
                metadata = p.value;
                LOGGER.info(String.format("(rewrite) %s(%s, %s)", next ? "SetNextAVTransportURI" : "SetAVTransportURI", uri, metadata));
            }
        }

        // The suffix is added only when four conditions hold: the static licensedMode is on, the
        // device is a RemoteDevice, the model check matches, and the model number compares as
        // newer than a fixed threshold. A null model number skips it.
        if (licensedMode && _device instanceof RemoteDevice && isBubbleUPnPRenderer()) {
            String v = _device.getDetails().getModelDetails().getModelNumber();
            if (v != null && CommonUtils.isVersionNewer(v, "3.4.6")) {
                uri += ".licensed";
            }
        }

        // Both calls pass any ActionException up to doSetAVTransportURI, which decides on retries.
        if (next) {
            avTransportService.setNextAVTransportURI(uri, metadata);
        } else {
            avTransportService.setAVTransportURI(uri, metadata);
        }
    }

    /**
     * Polls the state every 10 ms instead of waiting for an event, for at most maxDelaymsec / 10
     * polls, so 5000 gives 500 polls, about five seconds. Returns true once the state matches,
     * even on the first check, and false on timeout. An interruption is rethrown as
     * InterruptedActionException, so callers abort instead of carrying on.
     */
    private boolean waitForTransportState(TransportState2 state, int maxDelaymsec) throws org.jupnp.model.action.ActionException {
        int trylimit = maxDelaymsec / 10;
        int trycount = 0;

        // _playbackControls is this instance (set in the constructor), so the state read here is
        // this renderer's own PlayQueue state.
        while (_playbackControls.getPlaylist().getState() != state) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new InterruptedActionException(String.format("waitForTransportState: waiting for %s interrupted", state));
            }

            if (++trycount == trylimit) {
                LOGGER.warning(String.format("waitForTransportState: waiting for %s timeouted", state));
                return false;
            }
        }
        LOGGER.info(String.format("waitForTransportState: got transport state: %s", state));
        return true;
    }

    /**
     * Throws for excluded root device types and for devices without RenderingControl version 1, so
     * a constructed instance always has renderingControlService set. AVTransport and
     * ConnectionManager are optional; without AVTransport the transport methods return early. A
     * failure while reading ProtocolInfo is logged and does not abort construction.
     */
    public UPnPAVRenderer(org.jupnp.controlpoint.ControlPoint controlPoint, org.jupnp.model.meta.Device device, Tracker tracker) throws Exception {
        super(device);

        if (device.getType().implementsVersion(org.jupnp.model.types.VendorTypes.ZONE_PLAYER)) {
            throw new Exception("excluding Sonos ZonePlayer root device");
        }

        if (device.getType().implementsVersion(org.jupnp.model.types.VendorTypes.HOME_AUTOMATION_GATEWAY)) {
            throw new Exception("excluding HomeAutomationGateway root device");
        }

        if (device.getType().implementsVersion(org.jupnp.model.types.VendorTypes.DENON_AIOS_DEVICE)) {
            throw new Exception("excluding Denon AIOS root device");
        }

        String shortName = getDisplayName();

        Service rcService = device.findService(new ServiceType("schemas-upnp-org", "RenderingControl", 1));
        if (rcService == null) {
            LOGGER.fine(shortName + ": no RenderingControl service found");
            throw new Exception(shortName + ": not an UPnP AV Renderer");
        }

        renderingControlService = new RenderingControlService(controlPoint, rcService, this);
        _services.add(renderingControlService);

        // A negative minimum becomes 0 and a negative maximum becomes 100. Without a range, or
        // without a Volume variable, the inherited _volumeMin and _volumeMax stay as they are.
        StateVariable volumeStateVariable = rcService.getStateVariable("Volume");
        if (volumeStateVariable != null) {
            StateVariableAllowedValueRange valueRange = volumeStateVariable.getTypeDetails().getAllowedValueRange();
            if (valueRange != null) {
                // For one model the reported maximum is overwritten with 65535 before it is read,
                // so the multiplier branch below applies.
                if (isTEACWAP5000WithBuggyVolume()) {
                    LOGGER.warning("enabling TEAC WAP-5000 workaround for volume max bug");
                    org.jupnp.model.meta.StateVariableAllowedValueRanges.setMaximum(valueRange, 65535L);
                }

                _volumeMin = (int) valueRange.getMinimum();
                if (_volumeMin < 0) {
                    LOGGER.warning(String.format("%s: bogus volume min (%s): forcing 0", shortName, _volumeMin));
                    _volumeMin = 0;
                }

                _volumeMax = (int) valueRange.getMaximum();
                if (_volumeMax < 0) {
                    LOGGER.warning(String.format("%s: bogus volume max (%s): forcing 100", shortName, _volumeMax));
                    _volumeMax = 100;
                }

                // A maximum above 100 is folded into volumeMultiplier and capped, so callers see a
                // 0..100 scale. For example, a maximum of 65535 gives multiplier 655.35 and
                // _volumeMax 100, and setVolume and onVolumeChange then convert between the two
                // scales.
                if (_volumeMax > 100) {
                    volumeMultiplier = (double) _volumeMax / 100;
                    _volumeMax = 100;
                    LOGGER.warning(String.format("%s: volume multiplier: %s", shortName, volumeMultiplier));
                }
            } else {
                LOGGER.warning(String.format("%s: Volume state variable has no range, using default", shortName));
            }

            LOGGER.info(String.format(Locale.ROOT, "%s: volume range: %d..%d", shortName, _volumeMin, _volumeMax));
        } else {
            LOGGER.warning(String.format("%s: Volume state variable not found", shortName));
        }

        // Without AVTransport, hasPlaylist and hasSetNextAVTransportURI return false, and pause,
        // seek, stop and playItemWithOptions return without acting.
        Service avtService = device.findService(new ServiceType("schemas-upnp-org", "AVTransport", 1));
        if (avtService != null) {
            avTransportService = new AVTransportService(controlPoint, avtService, this);
            _services.add(avTransportService);
            LOGGER.info(String.format("%s: supports SetNextAVTransportURI: %s", shortName, avTransportService.isGaplessSupported()));
        } else {
            LOGGER.fine(shortName + ": no AVTransport service found");
        }

        Service connectionManagerService = device.findService(new ServiceType("schemas-upnp-org", "ConnectionManager", 1));
        if (connectionManagerService != null) {
            this.connectionManagerService = new ConnectionManagerService(controlPoint, connectionManagerService, this);
            _services.add(this.connectionManagerService);
        } else {
            LOGGER.fine(shortName + ": no ConnectionManager service found");
        }

        // One model family is rejected by throwing when it has no AVTransport service.
        if (isXbox360() && avTransportService == null) {
            LOGGER.warning("discarding unusuable Xbox 360");
            throw new Exception("discarding unusuable Xbox 360");
        }

        // The renderer exposes a single Playlist source, and setActive announces it to listeners.
        _source = new Source("Playlist", "Playlist", "1", 0);

        sourceList = new SourceList();
        sourceList.addSource(_source);

        // Points the inherited playback controls at this object, so waitForTransportState and
        // playItemWithOptions read this instance's playlist state.
        _playbackControls = this;

        // Disabling RenderingControl eventing for these models makes setVolume and setMute report
        // their changes locally.
        if (isWDTV() || isBose()) {
            renderingControlService.setEnabled(false);
            LOGGER.info(String.format("%s: disabled RenderingControl eventing", shortName));
        }

        if (this.connectionManagerService != null) {
            try {
                ConnectionManagerService.ProtocolInfo protocolInfo = this.connectionManagerService.getProtocolInfo();

                // A null sink list falls back to the source list. If both are null, the whole
                // mime-type derivation below is skipped.
                if (protocolInfo.sink == null) {
                    String warnMsg = shortName + ": cannot get ProtocolInfo: null sink value, source value: " + (protocolInfo.source == null ? "null" : protocolInfo.source);
                    LOGGER.warning(warnMsg);
                    protocolInfo.sink = protocolInfo.source;
                }

                if (protocolInfo.sink != null) {
                    _protocolInfo = protocolInfo.sink;

                    LOGGER.info(shortName + ": protocolInfo: " + _protocolInfo);

                    // Replaces a misspelled matroska type with the normal video/x-matroska
                    // spelling.
                    _protocolInfo = org.apache.commons.lang3.StringUtils.replace(_protocolInfo, "video/x-matroxka", "video/x-matroska");

                    // Model-specific extra ProtocolInfo entries; only the first matching branch
                    // applies. Each is added with a leading comma, and StringUtils.split below
                    // treats adjacent commas as one, so no empty token results.
                    if (isWDTV()) {
                        _protocolInfo += ",http-get:*:video/quicktime:*,http-get:*:audio/wav:*,http-get:*:audio/x-flac:*,http-get:*:audio/mp4:*,http-get:*:video/x-matroska:*";
                    } else if (isCambridgeAudio() || isYamaha() || isBeoPlay() || isBAndW() || isNAD()) {
                        _protocolInfo += ",http-get:*:audio/x-flac:*,http-get:*:audio/wav:*";
                    } else if (isXBMCOrKodi()) {
                        _protocolInfo += ",http-get:*:video/vnd.rn-realvideo:*,http-get:*:application/vnd.rn-realmedia-vbr:*";
                        if (isKodi()) {
                            _protocolInfo += ",http-get:*:application/vnd.apple.mpegurl:*";
                        }
                    } else if (isXboxOne()) {
                        _protocolInfo += ",http-get:*:video/x-matroska:*";
                    } else if (isPure() || isTwonky()) {
                        _protocolInfo += ",http-get:*:audio/wav:*";
                    } else if (isDenon()) {
                        _protocolInfo += ",http-get:*:audio/mp4:*,http-get:*:audio/x-flac:*";
                    } else if (isOnkyo()) {
                        // This branch adds the comma only when it is missing, so the entry is
                        // never preceded by two commas.
                        if (!_protocolInfo.endsWith(",")) {
                            _protocolInfo += ",";
                        }
                        _protocolInfo += "http-get:*:audio/x-flac:*";
                    } else if (isPhilipsNP()) {
                        _protocolInfo += ",http-get:*:audio/x-scpls:*";
                    }

                    if (isGmediarender()) {
                        String msg = shortName + ": discarding non working mime-type on this renderer: audio/L16, audio/*";
                        LOGGER.warning(msg);
                        _protocolInfo = org.apache.commons.lang3.StringUtils.replace(_protocolInfo, "http-get:*:audio/L16;rate=44100;channels=2:*,", "");
                        _protocolInfo = org.apache.commons.lang3.StringUtils.replace(_protocolInfo, "http-get:*:audio/*:*,", "");
                    }

                    if (isHiByMusicRenderer()) {
                        _protocolInfo += ",http-get:*:audio/x-dsf:*,http-get:*:audio/x-flac:*";
                        LOGGER.warning(shortName + ": added missing DSD mime-types and FLAC");
                    }

                    // These models get maxSamplerate -1, the same value set below when DSD types
                    // are supported.
                    if (isFoobar2000() || isJRMC() || isKodi() || isBubbleUPnPRenderer()) {
                        maxSamplerate = -1;
                    }

                    String[] tokens = org.apache.commons.lang3.StringUtils.split(_protocolInfo, ',');

                    for (String token : tokens) {
                        token = token.trim();

                        try {
                            ProtocolInfo2 pi2 = new ProtocolInfo2(token);
                            final String mimeType = pi2.getContentFormat().toLowerCase(Locale.ROOT);
                            if (mimeType.equals("audio/*") && !isCambridgeAudio()) {
                                this._supportedMimeTypes.addAll(AudioFormats.getMimeTypes());
                            } else {
                                this._supportedMimeTypes.add(mimeType);
                            }
                            // Keyed by the raw content format, not the lowercased one, with the
                            // whole trimmed entry as the value.
                            protocolInfoByFormat.put(pi2.getRawContentFormat(), token);
                        } catch (ProtocolInfoException e) {
                            LOGGER.warning(shortName + ": skipping invalid ProtocolInfo: " + token);
                        }
                    }

                    _originalSupportedMimeTypes = _supportedMimeTypes;

                    // Types inferred before normalization: audio/mp4 from video/mp4, and
                    // audio/x-dsf plus audio/x-dff from audio/dsd or audio/x-dsd.
                    if (_supportedMimeTypes.contains("video/mp4") && !_supportedMimeTypes.contains("audio/mp4")) {
                        LOGGER.info(shortName + ": adding missing audio/mp4 due to video/mp4 presence");
                        _supportedMimeTypes.add("audio/mp4");
                    }

                    if (_supportedMimeTypes.contains("audio/dsd") || _supportedMimeTypes.contains("audio/x-dsd")) {
                        LOGGER.info(shortName + ": adding audio/x-dsf and audio/x-dff due to audio/x-dsd presence");
                        _supportedMimeTypes.add("audio/x-dsf");
                        _supportedMimeTypes.add("audio/x-dff");
                    }

                    _supportedMimeTypes = MimeTypeUtils.normalize(_supportedMimeTypes);

                    // After normalization, any DSD type sets maxSamplerate to -1 and enables
                    // 24-bit support.
                    if (_supportedMimeTypes.contains("audio/x-dsd") ||
                            _supportedMimeTypes.contains("audio/x-dsf") ||
                            _supportedMimeTypes.contains("audio/x-dff")) {
                        maxSamplerate = -1;
                        supports24BitEnabled = true;
                    }

                    LOGGER.info(String.format(Locale.ROOT, "%s: max samplerate: %s, supports 24-bit: %s, supports multichannel: %s",
                            shortName, maxSamplerate, supports24BitEnabled, multichannelEnabled));
                }
                LOGGER.info(shortName + ": supported mime-types: " + _supportedMimeTypes);
            } catch (Exception e) {
                LOGGER.warning(shortName + ": cannot get ProtocolInfo: " + e);
            }
        }

        LOGGER.info(String.format("%s: hasSetNextPlayItem: %s, supportsSetNextPlayItem: %s", shortName, hasSetNextAVTransportURI(), supportsSetNextPlayItem()));
    }

    @Override
    public void onCredentialStatusChanged(String serviceName, DavaarCredentialsService.Status status) {
    }

    @Override
    public Future addItems(List<DIDLItem> items, ItemTask listener) {

        // Appends to the local queue only. A given listener receives the first inserted item and
        // runs synchronously on the caller's thread, and gets no call when nothing was inserted.
        // Returns null rather than a Future, as addItemsAfter does.
        List<DIDLItem> insertedItems = playlist.appendItems(items);

        if (listener != null && !insertedItems.isEmpty()) {
            listener.setItem(insertedItems.get(0));
            listener.run();
        }
        return null;
    }

    @Override
    public Future addItemsAfter(List<DIDLItem> items, int position) {
        playlist.insertItemsAfter(items, position);
        return null;
    }

    /**
     * Sends an item's URI and DIDL metadata, falling back step by step when the renderer refuses.
     * A locked transport fails at once with advice. Argument, format or mime-type errors first
     * retry with date and description added. Any remaining failure retries with the renderer's own
     * ProtocolInfo strings, and the last attempt sends empty metadata. Options passed in are
     * modified in place.
     */
    public void doSetAVTransportURI(DIDLItem item, String uri, DIDLLite.SerializeOptions options, boolean next) throws org.jupnp.model.action.ActionException {
        org.jupnp.model.action.ActionException ae = null;

        if (options == null) {
            options = createDidlOptions();
        }

        // These flags are forced whatever the caller or createDidlOptions set.
        options.includeDate = isXBMCOrKodi();

        options.includeClass = false;

        options.includeLanguage = isBubbleUPnPRenderer() || useExtendedMetadata;

        options.includeIcon = isMelcoMusicPlayer();

        String metadata;
        // If the metadata cannot be built, the URI is still sent, with an empty metadata string.
        try {
            metadata = item.toDIDLAVTransportURI(uri, options);
        } catch (Exception e) {
            LOGGER.warning("doSetAVTransportURI: could not parse metadata: " + e);
            metadata = "";
        }

        try {
            setAVTransportUri(uri, metadata, next);
        } catch (org.jupnp.model.action.ActionException e) {
            ae = e;
        }

        if (ae != null) {

            // A transport-locked error skips every retry. The new ActionException carries
            // ACTION_FAILED, the standard TRANSPORT_LOCKED description and model-specific advice.
            if (ae.getErrorCode() == org.jupnp.model.types.ErrorCode.TRANSPORT_LOCKED.getCode()) {
                LOGGER.warning(String.format("doSetAVTransportURI: SetAVTransportURI failed (%s)", ae));

                String remediation;
                if (isOnkyo()) {
                    remediation = "on your Onkyo front panel, enter in the DLNA menu of the NET mode";
                } else if (isSamsungTV()) {
                    remediation = "try to reboot your TV (replug power cable)";
                } else {
                    remediation = "the renderer does not accept remote control. Maybe it must be in set to a specific mode in its settings, or rebooted";
                }

                throw new org.jupnp.model.action.ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, String.format("%s: %s", org.jupnp.model.types.ErrorCode.TRANSPORT_LOCKED.getDescription(), remediation));
            }

            boolean retryOk = false;
            // Only these three error codes get the first retry; any other code goes straight to
            // the protocolInfo retry. A failing first retry is caught, so it also falls through to
            // that next step.
            if (ae.getErrorCode() == org.jupnp.model.types.ErrorCode.INVALID_ARGS.getCode() ||
                    ae.getErrorCode() == org.jupnp.support.avtransport.AVTransportErrorCode.PLAYBACK_FORMAT_NOT_SUPPORTED.getCode() ||
                    ae.getErrorCode() == org.jupnp.model.types.ErrorCode.ILLEGAL_MIME_TYPE.getCode()) {

                options.includeDate = true;
                options.includeDescription = true;
                try {
                    metadata = item.toDIDLAVTransportURI(uri, options);
                    LOGGER.warning(String.format("doSetAVTransportURI: failed (%s), retrying without 4th protocolInfo field", ae));
                    setAVTransportUri(uri, metadata, next);
                    retryOk = true;
                } catch (Exception ex) {
                    LOGGER.warning(String.format("doSetAVTransportURI: without 4th protocolInfo field failed (%s)", ex));
                    retryOk = false;
                }
            }

            // retry with the renderer's own protocolInfo strings, then without metadata
            if (!retryOk) {
                try {
                    // Starts from fresh options, so the flags forced for the first attempt and for
                    // the first retry do not carry over.
                    options = createDidlOptions();
                    options.includeRestricted = true;
                    options.extraAttributes = protocolInfoByFormat;
                    metadata = item.toDIDLAVTransportURI(uri, options);

                    LOGGER.warning(String.format("doSetAVTransportURI: failed (%s), retrying using exact renderer protocolInfo matching", ae));

                    setAVTransportUri(uri, metadata, next);
                } catch (Exception ex) {
                    LOGGER.warning(String.format("doSetAVTransportURI: using exact renderer protocolInfo matching failed (%s), retrying without metadata", ex));
                    try {
                        // Empty metadata is the final fallback. If that also fails, one model gets
                        // a specific ACTION_FAILED message; otherwise the first error, ae, is
                        // rethrown so the caller sees why the original metadata was refused.
                        setAVTransportUri(uri, "", next);
                    } catch (org.jupnp.model.action.ActionException e) {
                        if (e.getErrorCode() == org.jupnp.model.types.ErrorCode.ACTION_FAILED.getCode() && isYamaha()) {
                            throw new org.jupnp.model.action.ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, "Set the input source of your Yamaha to SERVER");
                        }
                        // throw original exception instead
                        throw ae;
                    }
                }
            }
        }
    }

    /**
     * True only when AVTransport exists and reports gapless support. supportsSetNextPlayItem
     * narrows this further by model.
     */
    public boolean hasSetNextAVTransportURI() {
        return avTransportService != null && avTransportService.isGaplessSupported();
    }

    public boolean isRestrictedRenderer() {
        return isXbox360() || isXboxOne() || isGmediarender();
    }

    /**
     * Returns one of three values: null when there is no ConnectionManager to probe, true when
     * GetProtocolInfo succeeds, and false when it throws anything.
     */
    @Override
    public Boolean checkIsAlive() {
        if (connectionManagerService == null) {
            LOGGER.warning("checkIsAlive: no conn service");
            return null;
        }

        try {
            connectionManagerService.getProtocolInfo();
            return true;
        } catch (Exception e) {
            LOGGER.warning("checkIsAlive: " + e);
        }

        return false;
    }

    @Override
    public void clear() {
        try {
            // Runs on playbackExecutor and waits until done, so the clear is ordered with other
            // queued playlist work.
            this.playbackExecutor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    playlist.clear();
                }
            });
        } catch (InterruptedException e) {
        }
    }

    /**
     * Baseline DIDL options: the title is left out, and resources are included but filtered
     * against the mime types recorded from ProtocolInfo. Searchable follows subtitlesEnabled,
     * while artist and album are included only for particular models. doSetAVTransportURI
     * overrides several of these flags afterwards.
     */
    public DIDLLite.SerializeOptions createDidlOptions() {
        DIDLLite.SerializeOptions options = new DIDLLite.SerializeOptions();

        options.includeArtist = isSamsungTV();

        options.includeAlbum = isXbox360();

        options.includeResources = true;
        options.filterProperties = _originalSupportedMimeTypes;

        options.includeTitle = false;
        options.includeSearchable = subtitlesEnabled;

        return options;
    }

    public boolean isSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    public long getLastSetUriTime() {
        return lastSetUriTime;
    }

    /**
     * Returns null without AVTransport. getTrackTime instead calls requestPositionInfo directly.
     */
    public AVTransportService.PositionInfo getPositionInfo() {
        if (avTransportService == null) {
            return null;
        }
        return avTransportService.getPositionInfo();
    }

    /** This app's renderer on another device: it plays video in a player app of its own. */
    public boolean isEmbeddedPlayer() {
        return isBubbleUPnPRenderer();
    }

    @Override
    public String getIpAddress() {
        return _ipAddress;
    }

    @Override
    public int getMaxSamplerate() {
        return maxSamplerate;
    }

    @Override
    public String getPlayURL() {
        return null;
    }

    @Override
    public PlayQueue getPlaylist() {
        return playlist;
    }

    @Override
    public PlaylistEditor getPlaylistControls() {
        return this;
    }

    @Override
    public Player getPlaylistPlaybackControls() {
        return this;
    }

    @Override
    public Player getRadioPlaybackControls() {
        return null;
    }

    @Override
    public SourceList getSources() {
        return sourceList;
    }

    /**
     * Builds elapsed and total time from GetPositionInfo and requires avTransportService to be
     * set. Returns null in three cases: RelTime is NOT_IMPLEMENTED, RelTime cannot be parsed, or
     * neither the renderer nor the current item gives a usable duration.
     */
    @Override
    protected Time getTrackTime() throws org.jupnp.model.action.ActionException {
        AVTransportService.PositionInfo positionInfo = avTransportService.requestPositionInfo(6000);

        if ("NOT_IMPLEMENTED".equals(positionInfo.relTime)) {
            LOGGER.warning(getDisplayName() + ": GetPositionInfo: RelTime not implemented");
            return null;
        }

        Time time = new Time();
        // A null RelTime becomes -1, the same value treated below as a failed parse.
        time.seconds = positionInfo.relTime == null ? -1 : TimeUtils.parseTime(positionInfo.relTime);

        if (time.seconds == -1) {
            LOGGER.warning(getDisplayName() + ": GetPositionInfo: cannot parse RelTime: " + positionInfo.relTime);
            return null;
        }

        DIDLItem currentItem = playlist.getSelectedItem();

        Long itemDuration = currentItem == null || currentItem == DIDLItem.NullItem ? null : currentItem.getDuration();

        // For one model family the item's own duration wins whenever it is known and nonzero.
        if (isXbox360() && itemDuration != null && itemDuration != 0) {
            time.duration = itemDuration;
        } else {
            // Otherwise the renderer's TrackDuration is used, with a missing value counting as 0.
            // For example, 30:00:00 parses to 108000 seconds, which is above 86400, so it becomes
            // 0. The item's duration is then used, or null is returned when the item has none.
            time.duration = positionInfo.trackDuration == null ? 0 : TimeUtils.parseTime(positionInfo.trackDuration);
            // durations longer than a day are treated as unknown
            if (time.duration > 86400) {
                time.duration = 0;
            }

            if (time.duration == -1 || time.duration == 0) {
                if (itemDuration == null) {
                    return null;
                }
                time.duration = currentItem.getDuration();
            }
        }

        return time;
    }

    @Override
    public String getTypeString() {
        return "UPnPAV";
    }

    public AVTransportService getAVTransportService() {
        return avTransportService;
    }

    @Override
    protected boolean hasGetTrackTime() {
        return true;
    }

    @Override
    public boolean hasPlaylist() {
        return avTransportService != null;
    }

    @Override
    public boolean hasStandby() {
        return false;
    }

    @Override
    public void onPlayingItemMetatextChange(DIDLItem item) {
    }

    @Override
    public void onSourceChange(Source source, Player player) {
    }

    @Override
    public boolean isGaplessTransportStateChange() {
        // Read-and-clear, so one gapless transition is reported only to the first caller after it
        // was set.
        boolean gaplessTransportStateChange = this.gaplessTransportStateChange;
        this.gaplessTransportStateChange = false;
        LOGGER.info("isGaplessTransportStateChange: " + gaplessTransportStateChange);
        return gaplessTransportStateChange;
    }

    @Override
    public void onStandbyChange(boolean standby) {
    }

    public long getVolumeOverride() {
        return volumeOverride;
    }

    @Override
    public void onVolumeChange(long volume) {
        // Converts a raw device volume to the 0..100 scale before the base class handles it. With
        // raw max 65535, raw 32768 gives 32768 * 100 / 65535 = 50 after integer division.
        volume = volume * 100 / rawVolumeMax();
        super.onVolumeChange(volume);
    }

    @Override
    public void pause() throws org.jupnp.model.action.ActionException {
        if (avTransportService == null) {
            return;
        }
        avTransportService.pause();
    }

    @Override
    public void playItem(DIDLItem item, String uri, boolean locked) throws org.jupnp.model.action.ActionException {
        playItemWithOptions(item, uri, locked, true, null);
    }

    /**
     * Plays an item as the current track and returns at once without AVTransport. An unlocked call
     * while Paused only resumes and ignores item and uri. Otherwise the steps run in order: an
     * optional Stop, the URI through doSetAVTransportURI, play mode NORMAL, a model-dependent
     * delay, then Play. Audio or video items then wait up to five seconds for Playing.
     */
    public void playItemWithOptions(DIDLItem item, String uri, boolean locked, boolean stopFirst,
                                    DIDLLite.SerializeOptions options) throws org.jupnp.model.action.ActionException {
        if (avTransportService == null) {
            return;
        }

        LOGGER.info("UPnPAVRenderer.playItem: enter: " + item.getTitle());

        if (!locked && _playbackControls.getPlaylist().getState() == TransportState2.Paused) {
            LOGGER.info("UPnPAVRenderer.playItem: unpausing renderer");
            avTransportService.play();
            return;
        }

        LOGGER.info("UPnPAVRenderer.playItem: playing resource: " + uri);

        // For some models stopFirst is cleared, so this method never sends Stop to them.
        if (stopFirst && (isIRIVER() || isBose())) {
            LOGGER.warning("Stop() disabled on IRIVER/Bose renderer");
            stopFirst = false;
        }


        // Stop is sent for audio or video items, or when the renderer is Playing or Paused. One
        // model family is exempt from the Playing case and another from the Paused case.
        if (stopFirst &&
                (item.isAudioOrVideo() ||
                        (_playbackControls.getPlaylist().getState() == TransportState2.Playing && !isXBMCOrKodi()) ||
                        (_playbackControls.getPlaylist().getState() == TransportState2.Paused && !isJRMC()))) {

            // Image items skip Stop only on the renderers matched by these two model checks.
            if ((item.getUpnpClassId() != DIDLItem.ITEM_IMAGE) || (!isBubbleUPnPRenderer() && !isXboxOne())) {
                try {
                    // stop() itself waits up to five seconds for Stopped before the new URI is
                    // sent. A failing Stop is logged, with its error code when that is not -1, and
                    // playback continues.
                    stop();
                } catch (org.jupnp.model.action.ActionException e2) {
                    String msg = e2.getMessage();
                    if (e2.getErrorCode() != -1) {
                        msg += String.format(Locale.ROOT, " (code: %d)", e2.getErrorCode());
                    }
                    LOGGER.warning("UPnPAVRenderer.playItem: Stop action failed: " + msg);
                }
            }
        }

        doSetAVTransportURI(item, uri, options, false);

        int playDelay;

        // Delay before Play: 0 for one model, the static play-delay field (5000 ms by default) for
        // another family, 1000 ms for a third, and 100 ms for all others.
        if (isBubbleUPnPRenderer()) {
            playDelay = 0;
        } else if (isXbox360()) {
            playDelay = xbox360PlayDelayMs;
        } else if (isSonyBluRayPlayer()) {
            playDelay = 1000;
        } else {
            playDelay = 100;
        }

        // SetPlayMode NORMAL is skipped for one model, and a failure on other models is only
        // logged.
        if (!isBose()) {
            try {
                avTransportService.setPlayMode("NORMAL");
            } catch (org.jupnp.model.action.ActionException e) {
                LOGGER.warning("UPnPAVRenderer.playItem: SetPlayModeAction failed: " + e);
            }
        }

        if (playDelay > 0) {
            LOGGER.info(String.format("UPnPAVRenderer.playItem: waiting %s ms...", playDelay));
            try {
                Thread.sleep(playDelay);
            } catch (InterruptedException e) {
                throw new InterruptedActionException("UPnPAVRenderer.playItem: delay interrupted");
            }
        }

        avTransportService.play();

        // For one model, when volume is above 0, the volume is raised one step and set back, 200
        // ms apart, after Play. An ActionException here is only logged.
        if (_volume > 0 && isFreePlayer()) {
            // nudge the volume up and back to its current value
            int newVolume = (int) _volume;
            try {
                Thread.sleep(200);
                setVolume(newVolume + 1);
                Thread.sleep(200);
                setVolume(newVolume);
            } catch (org.jupnp.model.action.ActionException e) {
                LOGGER.warning("failed to set volume: " + e);
            } catch (InterruptedException e) {
                throw new InterruptedActionException("UPnPAVRenderer.playItem: delay interrupted");
            }
        }

        // Only audio and video wait for Playing. A timeout is logged by waitForTransportState and
        // this method still returns normally.
        if (item.isAudioOrVideo()) {
            waitForTransportState(TransportState2.Playing, 5 * 1000);
        }

        LOGGER.info("UPnPAVRenderer.playItem: exit");
    }

    /**
     * Requested eventing can be overridden. For org.jupnp.model.meta.LocalDevice devices it is off with
     * useExtendedMetadata and on otherwise. isWDTV() is checked last and always wins with off.
     */
    public void setAVTransportEventing(boolean enabled) {
        if (avTransportService == null) {
            return;
        }

        String shortName = _device.getDetails().getFriendlyName();

        if (_device instanceof org.jupnp.model.meta.LocalDevice) {
            if (useExtendedMetadata) {
                LOGGER.info(String.format("%s: force disable AVTransport eventing (OpenHome local renderer)", shortName));
                enabled = false;
            } else {
                LOGGER.info(String.format("%s: force enable AVTransport eventing (local renderer)", shortName));
                enabled = true;
            }
        }

        if (isWDTV()) {
            LOGGER.info(String.format("%s: force disable AVTransport eventing (WDTV Live)", shortName));
            enabled = false;
        }

        // Acts only when the effective setting differs. While active, the subscription is dropped
        // before the flag changes and renewed after it, so the live subscription matches the new
        // setting.
        if (avTransportService.isEnabled() != enabled) {
            if (_isActive) {
                avTransportService.unsubscribe();
            }

            avTransportService.setEnabled(enabled);

            if (_isActive) {
                avTransportService.subscribe();
            }
        }
        LOGGER.info(String.format("%s: AVTransport eventing enabled: %s", shortName, enabled));
    }

    @Override
    public boolean moveItem(int fromIndex, int toIndex) {

        // Always returns true, whatever PlayQueue.moveItem does with the indexes.
        playlist.moveItem(fromIndex, toIndex);
        return true;
    }

    @Override
    public void notifyLongOperation(int operation, boolean finished, Object result) {
        // Operation code 0 is dropped and never reaches the base class.
        if (operation == 0) {
            return;
        }

        super.notifyLongOperation(operation, finished, result);
    }

    public void setSubtitlesEnabled(boolean enabled) {
        LOGGER.info(String.format("%s: enable subtitles: %s", getDisplayName(), enabled));
        subtitlesEnabled = enabled;
    }

    public void setGaplessTransportStateChange(boolean gaplessTransportStateChange) {
        LOGGER.info("setGaplessTransportStateChange: " + gaplessTransportStateChange);
        this.gaplessTransportStateChange = gaplessTransportStateChange;
    }

    @Override
    public void setMute(final boolean mute) throws org.jupnp.model.action.ActionException {
        // The renderer is told first. When RenderingControl eventing is off, onMuteChange is
        // posted to playbackExecutor without waiting, so listeners still see the change.
        renderingControlService.setMute(mute);
        if (!renderingControlService.isEnabled()) {
            playbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onMuteChange(mute);
                }
            });
        }
    }

    @Override
    public void setNextPlayItem(DIDLItem nextItem, String uri) throws org.jupnp.model.action.ActionException {
        // Does nothing unless gapless next-URI is supported for this model. A null item clears the
        // next URI by sending null URI and metadata. Otherwise the URI takes the same retry path
        // as playback, with default options.
        if (!supportsSetNextPlayItem()) {
            return;
        }

        if (nextItem == null) {
            LOGGER.info("setNextPlayItem enter: null");
            avTransportService.setNextAVTransportURI(null, null);
            return;
        }

        doSetAVTransportURI(nextItem, uri, null, true);
    }

    @Override
    public void playNext() throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void playPrev() throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void removeItems(List<DIDLItem> items) {
        playlist.removeItems(items);
    }

    @Override
    public void setPlaylist(PlayQueue playlist) {
        this.playlist = playlist;
    }

    @Override
    public void setSource(Source source) {
    }

    @Override
    public void setStandby(boolean activate) {
    }

    public void setUriRewriter(AbstractRenderer.StreamUrlResolver uriRewriter) {
        this.uriRewriter = uriRewriter;
    }

    public void setUseExtendedMetadata(boolean useExtendedMetadata) {
        this.useExtendedMetadata = useExtendedMetadata;
    }

    public void setIpAddress(String ipAddress) {
        this._ipAddress = ipAddress;
        LOGGER.info(String.format("%s: ip address: %s", getDisplayName(), _ipAddress));
    }

    @Override
    public void seek(long pos) throws org.jupnp.model.action.ActionException {
        if (avTransportService == null) {
            return;
        }

        avTransportService.seek(pos);
    }

    /**
     * Once the base class accepts activation, this clears any stale gapless flag, attaches the
     * timing listener to the current queue and tells every listener the playlist source is
     * selected. Returns false without these steps when the base class refuses.
     */
    @Override
    public boolean setActive(boolean active) {
        if (!super.setActive(active)) {
            return false;
        }

        gaplessTransportStateChange = false;

        getPlaylistPlaybackControls();
        getPlaylist().addListener(_timePlaylistListener);

        for (PlayerListener listener : _listeners) {
            listener.onSourceChange(sourceList.getPlaylistSource(), this);
        }

        return true;
    }

    /**
     * Mirrors setActive by detaching the timing listener from the current queue.
     */
    @Override
    public boolean setInactive() {
        if (!super.setInactive()) {
            return false;
        }
        getPlaylistPlaybackControls();
        getPlaylist().removeListener(_timePlaylistListener);

        return true;
    }

    /**
     * Runs on playbackExecutor and waits, notifying listeners before the queue's repeat flag
     * changes. An interruption becomes InterruptedActionException.
     */
    @Override
    public void setRepeat(final boolean repeat) throws org.jupnp.model.action.ActionException {
        try {
            this.playbackExecutor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    onRepeatChange(repeat);
                    playlist.setRepeat(repeat);
                }
            });
        } catch (InterruptedException e) {
            throw new InterruptedActionException("setRepeat");
        }
    }

    /**
     * Same pattern as setRepeat, for the shuffle flag.
     */
    @Override
    public void setShuffle(final boolean shuffle) throws org.jupnp.model.action.ActionException {
        try {
            this.playbackExecutor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    onShuffleChange(shuffle);
                    playlist.setShuffle(shuffle);
                }
            });
        } catch (InterruptedException e) {
            throw new InterruptedActionException("setShuffle");
        }
    }

    @Override
    public void setVolume(final int value) throws org.jupnp.model.action.ActionException {
        // Rounds up, so the raw value maps back to the same UI value in onVolumeChange.
        final int scaledValue = (int) ((value * rawVolumeMax() + 99) / 100);
        LOGGER.info(String.format(Locale.ROOT, "%s: setVolume: %d", getDisplayName(), scaledValue));
        renderingControlService.setVolume(scaledValue);

        // Reported locally only when RenderingControl eventing is off. The callback gets the raw
        // value, which onVolumeChange converts back to 0..100.
        if (!renderingControlService.isEnabled()) {
            playbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onVolumeChange(scaledValue);
                }
            });
        }

    }

    @Override
    public void stop() throws org.jupnp.model.action.ActionException {
        if (avTransportService == null) {
            return;
        }

        // After Stop, blocks for up to five seconds (500 polls) until the queue reports Stopped.
        // The outcome of the wait is not returned.
        avTransportService.stopTransport();

        waitForTransportState(TransportState2.Stopped, 5 * 1000);
    }

    @Override
    public boolean supports24Bit() {
        return supports24BitEnabled;
    }

    @Override
    public boolean supportsMultichannel() {
        return multichannelEnabled;
    }

    @Override
    public boolean supportsSetNextPlayItem() {
        // Gapless next-URI needs service support and a model not in this exclusion list; otherwise
        // setNextPlayItem returns early.
        return hasSetNextAVTransportURI() &&
                !isXBMCOrKodi() &&
                !isXbox360() &&
                !isXboxOne() &&
                !isRoku() &&
                !isMediaMagicRenderer() &&
                !isSamsungTV() &&
                !isPioneer() &&
                !isOnkyo() &&
                !isWMP() &&
                !isLibratone() &&
                !isMissionAero() &&
                !isBose() &&
                !isTEAC();
    }

    @Override
    public boolean supportsShoutcast() {
        // Adds three model checks to the base class answer.
        return super.supportsShoutcast() ||
                isFoobar2000() ||
                isXBMCOrKodi() ||
                isPhilipsNP();
    }

    public void setVolumeOverride(long volumeOverride) {
        LOGGER.info(String.format(Locale.ROOT, "%s: setVolumeOverride: %d", getDisplayName(), volumeOverride));
        this.volumeOverride = volumeOverride;
    }

    @Override
    public int volumeDec() throws org.jupnp.model.action.ActionException {
        // Steps down on the 0..100 scale, clamped at 0, and setVolume then converts to the raw
        // scale.
        int newVolume = Math.max((int) _volume - 1, 0);
        setVolume(newVolume);
        return newVolume;
    }

    @Override
    public int volumeInc() throws org.jupnp.model.action.ActionException {
        // Clamped at _volumeMax, which the constructor keeps at 100 or below. For example, at 100
        // the value stays 100 and is sent again.
        int newVolume = Math.min((int) _volume + 1, _volumeMax);
        setVolume(newVolume);
        return newVolume;
    }

    public boolean isSamsung() {
        return isSamsungTV();
    }

    private long rawVolumeMax() {
        // Math.round absorbs floating error, so 655.35 * 100 gives 65535 and 1.0 * 100 gives 100.
        return Math.round(volumeMultiplier * 100);
    }
}
