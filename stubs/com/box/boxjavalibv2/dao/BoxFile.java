// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a file, with its size in bytes
// (null when not asked for).
package com.box.boxjavalibv2.dao;

public class BoxFile extends BoxItem {
    private final Double size;

    public BoxFile(String id, String name, Double size) {
        super(id, name);
        this.size = size;
    }

    public Double getSize() {
        return size;
    }
}
