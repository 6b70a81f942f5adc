package servicestandin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the remote media server the app reaches over the internet (it can't be had here):
 * HTTP on loopback behind a login (Basic authentication), answering the connection test
 * (/res/connectiontest) and the XML-RPC server-info call (/xmlrpc, upnpbridge.getServerInfo) with
 * the capabilities it is given. Address: {@link #getBaseUrl()}.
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
}
