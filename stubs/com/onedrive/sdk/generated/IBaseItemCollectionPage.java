// Stand-in for the OneDrive SDK for Android 1.x (served by no registry), whose generated package the
// code names com.onedrive.sdk.generated: one page of children of an item, and the request for the next page (null
// on the last one).
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.CollectionRequestBuilder;
import com.onedrive.sdk.extensions.Item;

import java.util.List;

public interface IBaseItemCollectionPage {
    List<Item> getCurrentPage();

    CollectionRequestBuilder getNextPage();
}
