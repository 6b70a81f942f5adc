/*
 * Serves one fixed UPnP media server behind Basic authentication on every path, including the
 * descriptor and SCPD, with a content directory that holds only a root folder.
 */
package servicestandin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the remote media server the app reaches over the internet (it can't be had here):
 * HTTP on loopback behind a login (Basic authentication), answering the connection test
 * (/res/connectiontest) and the XML-RPC server-info call (/xmlrpc, upnpbridge.getServerInfo) with
 * the capabilities it is given. Its network holds one UPnP media server, published to a link
 * (PUT /link/{id} answers the device's descriptor path): a content directory whose root folder
 * lists the tracks it is given (Browse over SOAP). Address: {@link #getBaseUrl()}.
 */
public class RemoteMediaServer extends JsonService {
    final String login, password;
    public final Map<String, Object> serverInfo = new LinkedHashMap<>();

    public RemoteMediaServer(String login, String password, int protocol) {
        this.login = login;
        this.password = password;
        serverInfo.put("protocol", protocol);
        serverInfo.put("versionCode", 80);
        serverInfo.put("isAudioTranscodingAvailable", true);
        serverInfo.put("isVideoTranscodingAvailable2", true);
        serverInfo.put("isChromecastAvailable", true);
        serverInfo.put("chromecastTranscodeSupportString", "Audio: yes, Video: yes");
    }

    @Override
    protected Object answer(Request r) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.header("Authorization")))
            return new Raw(401, "text/plain", "Unauthorized", null).header("WWW-Authenticate", "Basic realm=\"media server\"");
        if (r.path.equals("/res/connectiontest")) return new Raw(200, "text/plain", "OK", null);
        if (r.method.equals("PUT") && r.path.startsWith("/link/")) return new Raw(200, "text/plain", DEVICE + "/desc.xml", null);
        if (r.path.equals(DEVICE + "/desc.xml")) return new Raw(200, "text/xml", DESCRIPTOR, null);
        if (r.path.equals(DEVICE + "/cd.xml")) return new Raw(200, "text/xml", SCPD, null);
        if (r.path.equals(DEVICE + "/cd/control")) return browse(r.body);
        if (r.path.equals("/xmlrpc") && r.body.contains("<methodName>upnpbridge.getServerInfo</methodName>")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>");
            for (Map.Entry<String, Object> e : serverInfo.entrySet()) {
                Object v = e.getValue();
                String value = v instanceof Integer ? "<i4>" + v + "</i4>" : v instanceof Boolean ? "<boolean>" + ((Boolean) v ? 1 : 0) + "</boolean>"
                        : "<string>" + v + "</string>";
                sb.append("<member><name>").append(e.getKey()).append("</name><value>").append(value).append("</value></member>");
            }
            return new Raw(200, "text/xml", sb.append("</struct></value></param></params></methodResponse>").toString(), null);
        }
        return null;
    }

    /** Titles and addresses of the tracks in the media server's root folder. */
    public final Map<String, String> tracks = new LinkedHashMap<>();

    static final String DEVICE = "/dev/remote-media-server";

    /**
     * The eventSubURL is advertised, but answer has no case for it, whereas a UPnP device accepts
     * SUBSCRIBE requests there.
     */
    static final String DESCRIPTOR = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Remote media server</friendlyName>"
            + "<manufacturer>stand-in</manufacturer><modelName>Remote media server</modelName><UDN>uuid:5e0d7f0a-0000-4000-8000-000000000001</UDN>"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><SCPDURL>" + DEVICE + "/cd.xml</SCPDURL>"
            + "<controlURL>" + DEVICE + "/cd/control</controlURL><eventSubURL>" + DEVICE + "/cd/event</eventSubURL></service></serviceList></device></root>";

    static String arg(String name, String direction, String variable) {
        return "<argument><name>" + name + "</name><direction>" + direction + "</direction><relatedStateVariable>" + variable + "</relatedStateVariable></argument>";
    }

    static String var(String name, String type) {
        return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
    }

    /**
     * Browse is the only action listed or answered, while the UPnP ContentDirectory:1 service also
     * requires GetSearchCapabilities, GetSortCapabilities and GetSystemUpdateID.
     */
    static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<actionList><action><name>Browse</name><argumentList>" + arg("ObjectID", "in", "A_ARG_TYPE_ObjectID")
            + arg("BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag") + arg("Filter", "in", "A_ARG_TYPE_Filter") + arg("StartingIndex", "in", "A_ARG_TYPE_Index")
            + arg("RequestedCount", "in", "A_ARG_TYPE_Count") + arg("SortCriteria", "in", "A_ARG_TYPE_SortCriteria") + arg("Result", "out", "A_ARG_TYPE_Result")
            + arg("NumberReturned", "out", "A_ARG_TYPE_Count") + arg("TotalMatches", "out", "A_ARG_TYPE_Count") + arg("UpdateID", "out", "A_ARG_TYPE_UpdateID")
            + "</argumentList></action></actionList><serviceStateTable>" + var("A_ARG_TYPE_ObjectID", "string") + var("A_ARG_TYPE_BrowseFlag", "string")
            + var("A_ARG_TYPE_Filter", "string") + var("A_ARG_TYPE_Index", "ui4") + var("A_ARG_TYPE_Count", "ui4") + var("A_ARG_TYPE_SortCriteria", "string")
            + var("A_ARG_TYPE_Result", "string") + var("A_ARG_TYPE_UpdateID", "ui4") + "</serviceStateTable></scpd>";

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The root folder (its metadata, or its tracks); other objects are not found. */
    Raw browse(String body) {
        if (!body.contains("<ObjectID>0</ObjectID>"))
            return new Raw(500, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                    + "<errorCode>701</errorCode><errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>", null);
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        int n = 0;
        // Filter, SortCriteria, StartingIndex and RequestedCount are ignored and UpdateID is fixed
        // at 1, so every track comes back in one reply, whereas a UPnP ContentDirectory returns
        // only the requested slice.
        if (body.contains("BrowseMetadata")) {
            didl.append("<container id=\"0\" parentID=\"-1\" restricted=\"1\" childCount=\"").append(tracks.size())
                    .append("\"><dc:title>Root</dc:title><upnp:class>object.container</upnp:class></container>");
            n = 1;
        } else {
            for (Map.Entry<String, String> t : tracks.entrySet())
                didl.append("<item id=\"").append(++n).append("\" parentID=\"0\" restricted=\"1\"><dc:title>").append(xml(t.getKey()))
                        .append("</dc:title><upnp:album>Remote album</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class>")
                        .append("<res protocolInfo=\"http-get:*:audio/mpeg:*\">").append(xml(t.getValue())).append("</res></item>");
        }
        return new Raw(200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                + "<Result>" + xml(didl.append("</DIDL-Lite>").toString()) + "</Result><NumberReturned>" + n + "</NumberReturned><TotalMatches>" + n
                + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>", null);
    }
}
