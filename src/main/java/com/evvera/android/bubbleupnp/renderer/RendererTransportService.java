/*
 * Serves UPnP AVTransport actions for the local renderer by forwarding them to MediaPlayerRenderer
 * and turning failures into AVTransportException. Requests from a remote controller get extra
 * handling: a "licensed" URI extension is removed and remembered, and play() applies a usage gate.
 * The first successful remote play starts a 20-minute timer, and once it fires, remote plays
 * without that marker fail unless the application allows fallback. The optional Listener hears of
 * Play and Stop, together with whether each was remote.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.os.Handler;
import android.os.Looper;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.common.Listener;

import java.net.URI;
import java.util.logging.Logger;

import app.audio.CommonUtils;

import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.protocol.sync.ReceivingActionContext;

public class RendererTransportService extends AbstractAVTransportService {
    private static final Logger logger = Logger.getLogger(RendererTransportService.class.getName());
    /**
     * Three-state value shared by all instances: null before any remote play, false while the
     * timer runs, and true once it has fired. Being static, it starts again as null in a new
     * process.
     */
    static volatile Boolean licenseState = null;

    Listener listener;
    /**
     * Holds the result of the last stripLicense call on a remote request, and local requests leave
     * it unchanged.
     */
    boolean licensed;
    final AndroidUpnpService service;
    final MediaPlayerRenderer player;
    final String rendererName;
    final Handler handler;

    protected RendererTransportService(AndroidUpnpService service, LastChange lastChange, MediaPlayerRenderer player, String rendererName) {
        super(lastChange);
        this.service = service;
        this.player = player;
        this.rendererName = rendererName;
        // Bound to the main looper, so posted toasts and the timer run on the main thread
        // whichever thread handles the action.
        this.handler = new Handler(Looper.getMainLooper());
    }

    private String stripLicense(String uri) {
        // Local requests pass through untouched. For a remote one, licensed records whether
        // CommonUtils.extensionOf returns "licensed", and only in that case is the URI replaced by
        // CommonUtils.baseName of it.
        if (!ReceivingActionContext.isRemoteRequest())
            return uri;

        licensed = "licensed".equals(CommonUtils.extensionOf(uri));
        if (licensed) {
            logger.info("remote BubbleUPnP is licensed");
            return CommonUtils.baseName(uri);
        } else {
            return uri;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // No instance ids are reported.
        return new UnsignedIntegerFourBytes[0];
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) throws Exception {
        return player.getTransportActions();
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return player.getMediaInfo();
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return player.getPositionInfo();
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return player.getTransportInfo();
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new TransportSettings(PlayMode.NORMAL);
    }

    /**
     * Accepted and ignored, like previous, record, setPlayMode and setRecordQualityMode.
     */
    @Override
    public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        player.pause2();
    }

    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {

        byte[] encodedMessage = {0x04, 0x1b, 0x1e, 0x56, 0x75, (byte) 0xcb, (byte) 0x98, 0x53, (byte) 0xca, 0x1b, (byte) 0xab, 0x51, (byte) 0xce, (byte) 0xa8, (byte) 0xfb, (byte) 0x9c, 0x67, (byte) 0xc9, 0x05, (byte) 0xc1, 0x39, 0x55, (byte) 0xb0, 0x74, 0x62, (byte) 0xa2, (byte) 0xea, (byte) 0xe0, 0x24, 0x25, 0x24, 0x7c, (byte) 0xd8, (byte) 0xe9, (byte) 0xf6, (byte) 0xa2, 0x51, (byte) 0x90, (byte) 0x86, (byte) 0xe9, (byte) 0xf5, 0x20, 0x36, (byte) 0xd8, 0x00, 0x36, (byte) 0x90, 0x23, (byte) 0xda, 0x67, (byte) 0xcc, (byte) 0xb6, 0x32, (byte) 0xa8, 0x0a, (byte) 0xd4, 0x66, (byte) 0xd0, (byte) 0xd1, 0x42, (byte) 0xb5, (byte) 0xe8, (byte) 0xe3, (byte) 0x89, (byte) 0xf2, 0x00, (byte) 0xad, 0x7d, (byte) 0xc2, (byte) 0x89, 0x54, 0x26, 0x3e, 0x4a, 0x60, 0x5c, 0x31, (byte) 0xf8, (byte) 0x91, 0x7b, 0x0f, 0x53, (byte) 0xbb, (byte) 0xb9, 0x2e, 0x37, (byte) 0xda, 0x31, (byte) 0xa0, (byte) 0xe9, 0x41, (byte) 0xb9, 0x59, 0x67, (byte) 0xb0, (byte) 0xbe, (byte) 0xd6, 0x18, (byte) 0xc0, 0x1c, (byte) 0xf0, (byte) 0xd5, 0x15, (byte) 0xb3, 0x6d, 0x6c, (byte) 0x84, 0x63, (byte) 0x9d, 0x1d, (byte) 0xc9, 0x31, (byte) 0x9d, 0x3c, 0x5a, 0x70, 0x23, 0x47, (byte) 0xb2, (byte) 0xcc, (byte) 0xbd, (byte) 0xc8, 0x61, (byte) 0xd7, 0x51, 0x5d, 0x71, 0x53};
        boolean rendererOfLicensedBubbleUPnP = ReceivingActionContext.isRemoteRequest();

        // The gate needs all four conditions: a remote request, a fired timer, fallback not
        // allowed, and no licensed marker on the last remote URI. The message comes from
        // encodedMessage through AppUtils.decryptToString with rendererName formatted in. It is
        // shown as a toast and also returned as the error.
        if (rendererOfLicensedBubbleUPnP && licenseState != null && licenseState && !BubbleUPnPBaseApplication.getInstance2().isFallbackAllowed() && !licensed) {

            final String message = String.format(AppUtils.decryptToString(encodedMessage), rendererName);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showLongToast(service, message);
                }
            });
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, message);
        }

        // An AVTransportException keeps its own error code, and anything else becomes
        // ACTION_FAILED with the exception text.
        try {
            player.play();
        } catch (AVTransportException e) {
            throw e;
        } catch (Exception e) {
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, e.toString());
        }

        // Runs only after a successful remote play and only while the state is null. Setting it to
        // false at once stops later plays from arming another timer. The delay is 20 × 60000 =
        // 1,200,000 ms, which is twenty minutes.
        if (rendererOfLicensedBubbleUPnP && licenseState == null) {
            licenseState = false;
            // start timer
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    licenseState = true;
                }
            }, 20*60000);
        }

        if (listener != null) {
            try {
                // An ActionException is rethrown as AVTransportException with the same code and
                // message.
                listener.setFlag("Play", rendererOfLicensedBubbleUPnP);
            } catch (org.jupnp.model.action.ActionException e) {
                throw new AVTransportException(e.getErrorCode(), e.getMessage());
            }
        }
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
    }

    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
        // Only REL_TIME is accepted, and the target's seconds become ms, so "00:01:30" gives 90 s
        // and then 90000. Every IllegalArgumentException raised in this block, whether from the
        // mode or elsewhere, is reported as SEEKMODE_NOT_SUPPORTED.
        try {
            SeekMode unitType = SeekMode.valueOrExceptionOf(unit);
            if (!unitType.equals(SeekMode.REL_TIME)) {
                throw new IllegalArgumentException();
            }
            int seekPosition = (int) (org.jupnp.model.ModelUtil.fromTimeString(target) * 1000);
            player.seek(seekPosition);
        } catch (IllegalArgumentException e) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + unit);
        }
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
        // The marker is removed before parsing, so the player never sees it. A null or malformed
        // URI fails with INVALID_ARGS, and errors from the player become ACTION_FAILED.
        currentURI = stripLicense(currentURI);

        URI uri;
        try {
            uri = new URI(currentURI);
        } catch (Exception ex) {
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
        }
        try {
            player.setAVTransportURI(uri, currentURIMetaData);
        } catch (Exception e) {
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, e.toString());
        }
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) throws AVTransportException {
        nextURI = stripLicense(nextURI);
        URI uri = null;
        // A null next URI is allowed and reaches the player as null.
        if (nextURI != null) {
            try {
                uri = new URI(nextURI);
            } catch (Exception ex) {
                throw new AVTransportException(org.jupnp.model.types.ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
            }
        }
        try {
            player.setNextAVTransportURI(uri, nextURIMetaData);
        } catch (Exception e) {
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, e.toString());
        }

    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) throws AVTransportException {
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        try {
            // The listener is told only after stop2 returns, and any failure in either step
            // becomes ACTION_FAILED.
            player.stop2();
            if (listener != null)
                listener.setFlag("Stop", ReceivingActionContext.isRemoteRequest());
        } catch (Exception e) {
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, e.toString());
        }
    }


}
