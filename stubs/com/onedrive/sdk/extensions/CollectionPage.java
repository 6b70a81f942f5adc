// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): one page of a listing.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.generated.IBaseItemCollectionPage;
import com.onedrive.sdk.generated.IBaseSearchCollectionPage;

import java.util.List;

public class CollectionPage implements IBaseItemCollectionPage, IBaseSearchCollectionPage {
    private final List<Item> items;
    private final CollectionRequestBuilder nextPage;

    CollectionPage(List<Item> items, CollectionRequestBuilder nextPage) {
        this.items = items;
        this.nextPage = nextPage;
    }

    @Override
    public List<Item> getCurrentPage() {
        return items;
    }

    @Override
    public CollectionRequestBuilder getNextPage() {
        return nextPage;
    }
}
