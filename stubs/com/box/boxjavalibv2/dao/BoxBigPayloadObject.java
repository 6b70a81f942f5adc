// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a downloaded content, read as
// a stream.
package com.box.boxjavalibv2.dao;

import java.io.InputStream;

public class BoxBigPayloadObject {
    private final InputStream content;

    public BoxBigPayloadObject(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
