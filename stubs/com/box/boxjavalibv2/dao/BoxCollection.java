// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): one page of a listing and the
// total count of the listing.
package com.box.boxjavalibv2.dao;

import java.util.List;

public class BoxCollection {
    private final List<BoxTypedObject> entries;
    private final int totalCount;

    public BoxCollection(List<BoxTypedObject> entries, int totalCount) {
        this.entries = entries;
        this.totalCount = totalCount;
    }

    public List<BoxTypedObject> getEntries() {
        return entries;
    }

    public Integer getTotalCount() {
        return totalCount;
    }
}
