// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a Box API client for one
// account, with its OAuth tokens.
package com.box.boxjavalibv2;

import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;
import com.box.boxjavalibv2.resourcemanagers.BoxFilesManager;
import com.box.boxjavalibv2.resourcemanagers.BoxFoldersManager;
import com.box.boxjavalibv2.resourcemanagers.BoxOAuthManager;
import com.box.boxjavalibv2.resourcemanagers.BoxSearchManager;
import com.box.boxjavalibv2.resourcemanagers.BoxUsersManager;
import com.box.restclientv2.BoxRESTClient;

public class BoxClient {
    private final BoxJSONParser parser;
    private final BoxRESTClient restClient;
    private final IBoxConfig config;
    private final OAuthAuthorization auth;

    public BoxClient(String clientId, String clientSecret, IBoxResourceHub hub, BoxJSONParser parser, IBoxConfig config) {
        this(clientId, clientSecret, hub, parser, config, null);
    }

    /**
     * The hub argument is neither stored nor used in this stub, unlike the SDK client, which keeps
     * it and hands it with the parser to the resource managers it creates.
     */
    public BoxClient(String clientId, String clientSecret, IBoxResourceHub hub, BoxJSONParser parser, IBoxConfig config, BoxConnectionManagerBuilder.BoxConnectionManager connectionManager) {
        this.parser = parser != null ? parser : new BoxJSONParser();
        this.config = config != null ? config : new BoxConfigBuilder().build();
        if (connectionManager == null)
            connectionManager = new BoxConnectionManagerBuilder().build();
        restClient = new BoxRESTClient(connectionManager.connectTimeoutMillis, connectionManager.readTimeoutMillis);
        auth = new OAuthAuthorization(restClient, this.config, clientId, clientSecret);
    }

    public void addOAuthRefreshListener(OAuthRefreshListener listener) {
        auth.addRefreshListener(listener);
    }

    public synchronized void authenticate(IAuthData authData) {
        auth.setAuthData(authData);
    }

    public IAuthData getAuthData() throws AuthFatalFailureException {
        return auth.getAuthData();
    }

    public OAuthAuthorization getAuth() {
        return auth;
    }

    public BoxJSONParser getJSONParser() {
        return parser;
    }

    public BoxFoldersManager getFoldersManager() {
        return new BoxFoldersManager(restClient, config, auth);
    }

    public BoxSearchManager getSearchManager() {
        return new BoxSearchManager(restClient, config, auth);
    }

    public BoxFilesManager getFilesManager() {
        return new BoxFilesManager(restClient, config, auth);
    }

    public BoxUsersManager getUsersManager() {
        return new BoxUsersManager(restClient, config, auth);
    }

    public BoxOAuthManager getOAuthManager() {
        return new BoxOAuthManager(restClient, config, auth);
    }
}
