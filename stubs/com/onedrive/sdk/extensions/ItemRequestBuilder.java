// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): one drive item.
package com.onedrive.sdk.extensions;

import android.net.Uri;

import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.generated.IBaseItemRequestBuilder;

public class ItemRequestBuilder implements IBaseItemRequestBuilder {
    private final String url;
    private final IHttpProvider httpProvider;

    ItemRequestBuilder(String url, IHttpProvider httpProvider) {
        this.url = url;
        this.httpProvider = httpProvider;
    }

    @Override
    public CollectionRequestBuilder getChildren() {
        return new CollectionRequestBuilder(url + "/children", httpProvider);
    }

    @Override
    public CollectionRequestBuilder getSearch(String query) {
        return new CollectionRequestBuilder(Uri.parse(url + "/view.search").buildUpon().appendQueryParameter("q", query).build().toString(), httpProvider);
    }
}
