// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the common part of the API
// calls: the Authorization header, one token refresh on 401, the error answers.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxServerError;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoxResourceManager {
    protected final BoxRESTClient restClient;
    protected final IBoxConfig config;
    protected final OAuthAuthorization auth;

    public BoxResourceManager(BoxRESTClient restClient, IBoxConfig config, OAuthAuthorization auth) {
        this.restClient = restClient;
        this.config = config;
        this.auth = auth;
    }

    /** GET on the API; the answer when its status is below 400. */
    protected BoxRESTClient.Response get(String path, Map<String, String> query) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        BoxRESTClient.Response response = restClient.execute("GET", config.getApiUrl() + path, query, null, auth.getAuthString());
        if (response.status == 401) {
            response.text();
            auth.refresh();
            response = restClient.execute("GET", config.getApiUrl() + path, query, null, auth.getAuthString());
        }
        if (response.status >= 400)
            throw error(response.status, response.text(), true);
        return response;
    }

    protected JSONObject getJson(String path, BoxDefaultRequestObject request) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        String body = get(path, request == null ? null : request.getQueryParameters()).text();
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw error(200, body, false);
        }
    }

    /** For API errors the message is the "message" of the JSON answer, else the whole answer. */
    protected static BoxServerException error(int status, String body, boolean apiError) {
        String message = body;
        if (apiError) {
            try {
                message = new JSONObject(body).optString("message", body);
            } catch (JSONException e) {
                // not JSON: the body itself
            }
        }
        return new BoxServerException(new BoxServerError(status, message));
    }

    protected static BoxCollection toCollection(JSONObject page) throws BoxServerException {
        try {
            List<BoxTypedObject> entries = new ArrayList<>();
            JSONArray items = page.getJSONArray("entries");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String type = item.optString("type");
                String id = item.getString("id");
                if ("file".equals(type))
                    entries.add(new BoxFile(id, item.optString("name", null), item.has("size") ? item.getDouble("size") : null));
                else if ("folder".equals(type))
                    entries.add(new BoxFolder(id, item.optString("name", null)));
                else
                    entries.add(new BoxTypedObject(id));
            }
            return new BoxCollection(entries, page.optInt("total_count", entries.size()));
        } catch (JSONException e) {
            throw error(200, page.toString(), false);
        }
    }
}
