// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): token revocation.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoxOAuthManager extends BoxResourceManager {
    public BoxOAuthManager(BoxRESTClient restClient, IBoxConfig config, OAuthAuthorization auth) {
        super(restClient, config, auth);
    }

    public void revokeOAuth(String token, String clientId, String clientSecret) throws BoxServerException, BoxRestException, AuthFatalFailureException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("token", token);
        BoxRESTClient.Response response = restClient.execute("POST", config.getOAuthUrl() + "/revoke", null, form, null);
        String body = response.text();
        if (response.status >= 400)
            throw error(response.status, body, false);
    }
}
