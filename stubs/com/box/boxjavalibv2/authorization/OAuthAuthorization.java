// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the OAuth tokens of a client,
// the Authorization header made from them, and their refresh at the OAuth token endpoint.
package com.box.boxjavalibv2.authorization;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OAuthAuthorization {
    private final BoxRESTClient restClient;
    private final IBoxConfig config;
    private final String clientId;
    private final String clientSecret;
    private final List<OAuthRefreshListener> listeners = new CopyOnWriteArrayList<>();
    private IAuthData authData;

    public OAuthAuthorization(BoxRESTClient restClient, IBoxConfig config, String clientId, String clientSecret) {
        this.restClient = restClient;
        this.config = config;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public synchronized void setAuthData(IAuthData authData) {
        this.authData = authData;
    }

    public synchronized IAuthData getAuthData() throws AuthFatalFailureException {
        if (authData == null || authData.getAccessToken() == null)
            throw new AuthFatalFailureException("Box: not authenticated");
        return authData;
    }

    public void addRefreshListener(OAuthRefreshListener listener) {
        listeners.add(listener);
    }

    public String getAuthString() throws AuthFatalFailureException {
        return "Bearer " + getAuthData().getAccessToken();
    }

    /** Trades the refresh token for new tokens and tells the listeners. */
    public void refresh() throws AuthFatalFailureException {
        String refreshToken = getAuthData().getRefreshToken();
        if (refreshToken == null)
            throw new AuthFatalFailureException("Box: no refresh token");
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        IAuthData refreshed;
        try {
            BoxRESTClient.Response response = restClient.execute("POST", config.getOAuthUrl() + "/token", null, form, null);
            String body = response.text();
            if (response.status != 200)
                throw new AuthFatalFailureException(body);
            refreshed = BoxAndroidOAuthData.fromJson(body);
        } catch (BoxRestException e) {
            throw new AuthFatalFailureException("Box: token refresh failed: " + e.getMessage());
        } catch (org.json.JSONException e) {
            throw new AuthFatalFailureException("Box: bad token answer: " + e.getMessage());
        }
        setAuthData(refreshed);
        for (OAuthRefreshListener listener : listeners)
            listener.onRefresh(refreshed);
    }
}
