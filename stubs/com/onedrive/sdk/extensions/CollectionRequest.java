// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): the request of one page of a
// listing.
package com.onedrive.sdk.extensions;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;

import java.util.ArrayList;
import java.util.List;

public class CollectionRequest {
    private static final Gson GSON = new Gson();

    private String url;
    private final IHttpProvider httpProvider;

    CollectionRequest(String url, IHttpProvider httpProvider) {
        this.url = url;
        this.httpProvider = httpProvider;
    }

    /** Asks for related data too, such as "thumbnails". */
    public CollectionRequest expand(String value) {
        url = Uri.parse(url).buildUpon().appendQueryParameter("expand", value).build().toString();
        return this;
    }

    public CollectionPage get() throws ClientException {
        JsonObject answer = httpProvider.get(url);
        List<Item> items = new ArrayList<>();
        if (answer.has("value")) {
            for (JsonElement element : answer.getAsJsonArray("value")) {
                Item item = GSON.fromJson(element, Item.class);
                item.setRawObject(element.getAsJsonObject());
                items.add(item);
            }
        }
        JsonElement next = answer.get("@odata.nextLink");
        return new CollectionPage(items, next == null || next.isJsonNull() ? null : new CollectionRequestBuilder(next.getAsString(), httpProvider));
    }
}
