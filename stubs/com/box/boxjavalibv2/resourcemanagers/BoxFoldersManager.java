// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): folder listings.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;

public class BoxFoldersManager extends BoxResourceManager {
    public BoxFoldersManager(BoxRESTClient restClient, IBoxConfig config, OAuthAuthorization auth) {
        super(restClient, config, auth);
    }

    public BoxCollection getFolderItems(String folderId, BoxPagingRequestObject request) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return toCollection(getJson("/folders/" + folderId + "/items", request));
    }
}
