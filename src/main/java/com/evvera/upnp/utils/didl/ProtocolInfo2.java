/*
 * Parses a protocolInfo string of four colon-separated fields. The third field is exposed as the
 * content format and the fourth as info or as a parameter map, and toString rebuilds the string.
 * All getters and setters share one four-element array.
 */
package com.evvera.upnp.utils.didl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.audio.CommonUtils;
import org.apache.commons.lang3.StringUtils;

public class ProtocolInfo2 {

    /**
     * StringUtils.split skips empty tokens; fewer than four tokens throws, and tokens past the
     * fourth are dropped. "http-get:*:audio/mpeg;x=1:*" gives the content format "audio/mpeg".
     */
    public ProtocolInfo2(String protocolInfo) throws ProtocolInfoException {
        parts = StringUtils.split(protocolInfo, ':');
        if (parts == null || parts.length < 4)
            throw new ProtocolInfoException(protocolInfo);

        if (parts.length == 4) {
            parts = parts;
        } else {
            String[] newParts = new String[4];
            for (int i = 0; i < 4; i++) {
                newParts[i] = parts[i];
            }
            parts = newParts;
        }

        contentFormat = parts[2];
        int separatorPos = parts[2].indexOf(";");
        if (separatorPos != -1)
            contentFormat = parts[2].substring(0, separatorPos);
    }

    private String[] parts;
    /**
     * Set only in the constructor.
     */
    private String contentFormat;

    public String getInfo() {
        return parts[3];
    }

    /**
     * Pieces that do not split into exactly two tokens on '=' are skipped, so "*" gives an empty
     * map. A repeated key keeps its first position and its last value.
     */
    public Map<String, String> getParameters() {
        String info = getInfo();
        Map<String, String> parameters = new LinkedHashMap<String, String>();

        for (String part : StringUtils.split(info, ';')) {
            String[] param2 = StringUtils.split(part, '=');
            if (param2.length != 2) {
                continue;
            }
            parameters.put(param2[0], param2[1]);
        }
        return parameters;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    public String getRawContentFormat() {
        return parts[2];
    }

    public void setInfo(String s) {
        parts[3] = s;
    }

    /**
     * An empty map writes "*"; otherwise the key=value pairs are joined with semicolons in the
     * map's iteration order.
     */
    public void setParameters(Map<String, String> params) {
        if (params.isEmpty()) {
            setInfo("*");
            return;
        }

        List<String> paramStrings = new ArrayList<String>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramStrings.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
        }

        setInfo(CommonUtils.join(paramStrings, ";"));
    }

    public void setRawContentFormat(String contentFormat) {
        parts[2] = contentFormat;
    }

    @Override
    public String toString() {
        return StringUtils.join(parts, ":");
    }
}
