// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): an object of the Box API with
// its type and id.
package com.box.boxjavalibv2.dao;

public class BoxTypedObject {
    private final String id;

    public BoxTypedObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
