// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a signed-in client.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    DriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();
}
