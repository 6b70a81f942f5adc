// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): the user's drive.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.generated.IBaseItemRequestBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DriveRequestBuilder {
    private final String url;
    private final IHttpProvider httpProvider;

    DriveRequestBuilder(String url, IHttpProvider httpProvider) {
        this.url = url;
        this.httpProvider = httpProvider;
    }

    public IBaseItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(url + "/root", httpProvider);
    }

    public IBaseItemRequestBuilder getItems(String id) {
        try {
            return new ItemRequestBuilder(url + "/items/" + URLEncoder.encode(id, "UTF-8"), httpProvider);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
