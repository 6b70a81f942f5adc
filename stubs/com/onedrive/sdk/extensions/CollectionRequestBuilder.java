// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a listing of items (children or
// search results), from its first page or a next-page link.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.http.IHttpProvider;

public class CollectionRequestBuilder {
    private final String url;
    private final IHttpProvider httpProvider;

    CollectionRequestBuilder(String url, IHttpProvider httpProvider) {
        this.url = url;
        this.httpProvider = httpProvider;
    }

    public CollectionRequest buildRequest() {
        return new CollectionRequest(url, httpProvider);
    }
}
