// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a folder.
package com.box.boxjavalibv2.dao;

public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String name) {
        super(id, name);
    }
}
