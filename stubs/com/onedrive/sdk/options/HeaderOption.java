// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a request header.
package com.onedrive.sdk.options;

public class HeaderOption extends Option {
    public HeaderOption(String name, String value) {
        super(name, value);
    }
}
