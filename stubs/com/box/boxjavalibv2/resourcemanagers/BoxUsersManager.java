// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the signed-in user.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;

public class BoxUsersManager extends BoxResourceManager {
    public BoxUsersManager(BoxRESTClient restClient, IBoxConfig config, OAuthAuthorization auth) {
        super(restClient, config, auth);
    }

    public BoxUser getCurrentUser(BoxDefaultRequestObject request) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return new BoxUser(getJson("/users/me", request).optString("login", null));
    }
}
