// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a file or folder, with its name.
package com.box.boxjavalibv2.dao;

public class BoxItem extends BoxTypedObject {
    private final String name;

    public BoxItem(String id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
