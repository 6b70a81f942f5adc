// Stand-in for the OneDrive SDK for Android 1.x (served by no registry), whose generated package the
// code names com.onedrive.sdk.generated: an item of the drive, to list its children or search below
// it.
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.CollectionRequestBuilder;

public interface IBaseItemRequestBuilder {
    CollectionRequestBuilder getChildren();

    CollectionRequestBuilder getSearch(String query);
}
