// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the options of a request.
package com.box.restclientv2.requestsbase;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoxDefaultRequestObject {
    private final BoxRequestExtras extras = new BoxRequestExtras();
    protected final Map<String, String> queryParameters = new LinkedHashMap<>();

    public BoxRequestExtras getRequestExtras() {
        return extras;
    }

    /** The query parameters, the fields asked for included. */
    public Map<String, String> getQueryParameters() {
        Map<String, String> parameters = new LinkedHashMap<>(queryParameters);
        if (!extras.fields.isEmpty())
            parameters.put("fields", String.join(",", extras.fields));
        return parameters;
    }
}
