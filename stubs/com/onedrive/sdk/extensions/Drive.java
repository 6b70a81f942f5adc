// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a drive.
package com.onedrive.sdk.extensions;

public class Drive {
    public String id;
}
