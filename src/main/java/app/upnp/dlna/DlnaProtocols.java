/*
 * Builds a static table that maps content-format strings to DLNA protocol-info entries, for use by
 * getProtocolInfo. The static initializer fills it with image, 16-bit LPCM, compressed audio and
 * video profiles, and every entry carries the same flags and operations attributes.
 * getProtocolInfo looks a format up, and on a miss it adds a profile-less HTTP GET entry so that
 * later lookups find it; for Xbox 360 requests it returns a copy with "*" as the additional info.
 * The other static helpers log a device's description fields and rewrite resource, subtitle and
 * album-art URLs in DIDL objects to point at a given host and port.
 */
package app.upnp.dlna;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.AudioUtils;
import app.audio.UrlEncoder;
import app.audio.CommonUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAFlags;
import org.jupnp.support.model.dlna.DLNAFlagsAttribute;
import org.jupnp.support.model.dlna.DLNAOperations;
import org.jupnp.support.model.dlna.DLNAOperationsAttribute;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.Item;

public class DlnaProtocols {
    private static final Logger logger = Logger.getLogger(DlnaProtocols.class.getName());

    /**
     * Keyed by the exact format string, and lookups are case-sensitive. A later registration under
     * the same key replaces the earlier entry, and entries are also added from getProtocolInfo
     * after class initialization.
     */
    protected static Map<String, DLNAProtocolInfo> protocolInfos = new HashMap<String, DLNAProtocolInfo>();
    /**
     * Passed to every entry that register builds, so both attributes must be stored before the
     * first registration below runs.
     */
    private static final EnumMap<DLNAAttribute.Type, DLNAAttribute<?>> attributesByType =
            new EnumMap<DLNAAttribute.Type, DLNAAttribute<?>>(DLNAAttribute.Type.class);

    static {
        org.jupnp.util.MimeType.valueOf("audio/L16");
        org.jupnp.util.MimeType.valueOf("audio/wav");

        // Every entry built here advertises streaming transfer, connection stall, background
        // transfer and DLNA 1.5.
        attributesByType.put(DLNAAttribute.Type.DLNA_ORG_FLAGS, new DLNAFlagsAttribute(
                DLNAFlags.STREAMING_TRANSFER_MODE,
                DLNAFlags.CONNECTION_STALL,
                DLNAFlags.BACKGROUND_TRANSFERT_MODE,
                DLNAFlags.DLNA_V15
        ));

        // Advertises byte-range seeking as the supported operation on every entry.
        attributesByType.put(DLNAAttribute.Type.DLNA_ORG_OP, new DLNAOperationsAttribute(DLNAOperations.RANGE));

        // pictures
        registerProfile(DLNAProfiles.JPEG_LRG);
        registerProfile(DLNAProfiles.PNG_LRG);

        // Each 16-bit PCM MIME type is registered both as given and lowercased because lookups are
        // case-sensitive. If the type is already lowercase, the second call simply replaces the
        // entry with an equivalent one.
        for (String pcmMimeType : AudioUtils.getPcmMimeTypes(16)) {
            registerWithFormat(pcmMimeType, DLNAProfiles.LPCM);
            registerWithFormat(pcmMimeType.toLowerCase(Locale.ROOT), DLNAProfiles.LPCM);
        }

        registerProfile(DLNAProfiles.THREE_GPP);
        registerProfile(DLNAProfiles.MP3);
        registerProfile(DLNAProfiles.AAC_ISO);
        // Alias key: the entry built from the AAC_ISO profile is stored under "audio/aacp" so that
        // a lookup on that string finds it.
        register("audio/aacp", DLNAProfiles.AAC_ISO);
        registerProfile(DLNAProfiles.WMABASE);
        register("video/3gpp", DLNAProfiles.MPEG4_P2_MP4_SP_AAC);

        // video
        registerProfile(DLNAProfiles.AVI);
        registerProfile(DLNAProfiles.AVI_XMS);
        registerProfile(DLNAProfiles.DIVX);

        registerProfile(DLNAProfiles.AVC_MP4_BL_L3L_SD_AAC);
        registerProfile(DLNAProfiles.MPEG1);

        registerProfile(DLNAProfiles.WMVMED_FULL);
    }

    /**
     * With a null profile, builds an HTTP GET entry with network "*" and the given format;
     * otherwise builds the entry from the profile. In both cases it is stored under the given key,
     * replacing any earlier entry, and returned.
     */
    private static DLNAProtocolInfo register(String format, DLNAProfiles profile) {
        DLNAProtocolInfo pi;

        if (profile == null)
            pi = new DLNAProtocolInfo(Protocol.HTTP_GET, "*", format, attributesByType);
        else
            pi = new DLNAProtocolInfo(profile, attributesByType);

        protocolInfos.put(format, pi);
        return pi;
    }

    private static void registerProfile(DLNAProfiles profile) {
        register(profile.getContentFormat(), profile);
    }

    /**
     * Registers the profile-built entry, then overwrites it with a copy that has the same
     * protocol, network and attributes but the caller's format string, so the lookup key and the
     * advertised content format match exactly.
     */
    private static DLNAProtocolInfo registerWithFormat(String format, DLNAProfiles profile) {
        DLNAProtocolInfo pi = register(format, profile);

        // replace the registered entry with one that keeps the given format string
        DLNAProtocolInfo piWithFormat = new DLNAProtocolInfo(pi.getProtocol(), pi.getNetwork(), format, pi.getAttributes());
        protocolInfos.put(format, piWithFormat);

        return piWithFormat;
    }

    /**
     * A miss is registered as a fallback, so each unknown format is built only once. The Xbox 360
     * branch returns a new object on every call and leaves the cached entry unchanged.
     */
    public static DLNAProtocolInfo getProtocolInfo(String format) throws IllegalArgumentException {
        DLNAProtocolInfo pi = protocolInfos.get(format);

        if (pi == null) {
            // when profile is unknown, we create a protocolInfo with no profile as a fallback
            pi = register(format, null);
        }

        if (org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request()) {
            return new DLNAProtocolInfo(pi.getProtocol(), pi.getNetwork(), pi.getContentFormat(), "*");
        }

        return pi;
    }

    /**
     * Collects the device's manufacturer, model, presentation, serial and UDN fields into one
     * multi-line info message.
     */
    public static void logDeviceInfo(org.jupnp.model.meta.Device device) {
        StringBuilder sb = new StringBuilder();

        CommonUtils.appendFormatted(sb, "\n\n\tManufacturer: %s\n", device.getDetails().getManufacturerDetails().getManufacturer());
        CommonUtils.appendFormatted(sb, "\tManufacturer URL: %s\n", device.getDetails().getManufacturerDetails().getManufacturerURI());
        CommonUtils.appendFormatted(sb, "\tModel name: %s\n", device.getDetails().getModelDetails().getModelName());
        CommonUtils.appendFormatted(sb, "\tModel description: %s\n", device.getDetails().getModelDetails().getModelDescription());
        CommonUtils.appendFormatted(sb, "\tModel number: %s\n", device.getDetails().getModelDetails().getModelNumber());
        CommonUtils.appendFormatted(sb, "\tModel URL: %s\n", device.getDetails().getModelDetails().getModelURI());
        CommonUtils.appendFormatted(sb, "\tPresentation URL: %s\n", device.getDetails().getPresentationURI());
        CommonUtils.appendFormatted(sb, "\tSerial number: %s\n", device.getDetails().getSerialNumber());
        CommonUtils.appendFormatted(sb, "\tUDN: %s\n", device.getIdentity().getUdn().getIdentifierString());

        logger.info(sb.toString());
    }

    public static List<DIDLObject> replaceHostPortInResources(List<DIDLObject> objects, String host, int port) {
        for (DIDLObject upnpObject : objects) {
            if (upnpObject instanceof Item) {
                Item item = (Item) upnpObject;
                for (Res res : item.getResources()) {
                    URL resourceUrl;
                    try {
                        resourceUrl = new URL(res.getValue());
                        URL ourSideURL = new URL(resourceUrl.getProtocol(), host == null ? resourceUrl.getHost() : host, port, resourceUrl.getFile());
                        res.setValue(ourSideURL.toString());
                    } catch (MalformedURLException e) {
                        logger.warning("replaceHostPortInResources: invalid URL: " + e);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Convenience form that always passes true for replace_host_and_port.
     */
    public static void replaceHostPort(com.evvera.upnp.utils.didl.DIDLObject obj, String host, int port) {
        replaceHostPortInObject(obj, host, port, true);
    }

    /**
     * For DIDLItem objects, rewrites every resource URI and the subtitle URI. For any object,
     * rewrites the album-art URI and the album-art thumbnail URI, all through
     * UrlEncoder.replaceHostPort with the same flag.
     */
    public static void replaceHostPortInObject(com.evvera.upnp.utils.didl.DIDLObject obj, String host, int port, boolean replace_host_and_port) {
        if (obj instanceof DIDLItem) {
            DIDLItem didlItem = (DIDLItem) obj;
            for (com.evvera.upnp.utils.didl.Resource resource : didlItem.getResources()) {
                resource.setURI(UrlEncoder.replaceHostPort(resource.getURI(), host, port, replace_host_and_port));
            }

            didlItem.setSubtitleURI(UrlEncoder.replaceHostPort(didlItem.getSubtitleURI(), host, port, replace_host_and_port));
        }

        obj.setAlbumArtURI(UrlEncoder.replaceHostPort(obj.getAlbumArtURI(), host, port, replace_host_and_port));

        obj.setAlbumArtURIThumbnail(UrlEncoder.replaceHostPort(obj.getAlbumArtURIThumbnail(), host, port, replace_host_and_port));
    }
}
