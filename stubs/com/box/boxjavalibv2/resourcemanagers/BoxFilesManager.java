// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): file thumbnails.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.dao.BoxBigPayloadObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxImageRequestObject;
import com.box.restclientv2.BoxRESTClient;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.IOException;

public class BoxFilesManager extends BoxResourceManager {
    public BoxFilesManager(BoxRESTClient restClient, IBoxConfig config, OAuthAuthorization auth) {
        super(restClient, config, auth);
    }

    /** The thumbnail in the given format (such as "png"); Box answers 202 while it is not ready. */
    public BoxBigPayloadObject getThumbnail(String fileId, String extension, BoxImageRequestObject request) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        BoxRESTClient.Response response = get("/files/" + fileId + "/thumbnail." + extension, request.getQueryParameters());
        if (response.status != 200)
            throw error(response.status, "thumbnail not available", false);
        try {
            return new BoxBigPayloadObject(response.body());
        } catch (IOException e) {
            throw new BoxRestException(e);
        }
    }
}
