// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): search.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoxSearchManager extends BoxResourceManager {
    public BoxSearchManager(BoxRESTClient restClient, IBoxConfig config, OAuthAuthorization auth) {
        super(restClient, config, auth);
    }

    public BoxCollection search(String query, BoxPagingRequestObject request) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("query", query);
        parameters.putAll(request.getQueryParameters());
        String body = get("/search", parameters).text();
        try {
            return toCollection(new org.json.JSONObject(body));
        } catch (org.json.JSONException e) {
            throw error(200, body, false);
        }
    }
}
