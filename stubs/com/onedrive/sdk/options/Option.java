// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a name and value sent with a
// request.
package com.onedrive.sdk.options;

public class Option {
    private final String name;
    private final String value;

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
