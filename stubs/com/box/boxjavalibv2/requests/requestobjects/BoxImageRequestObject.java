// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a request for a thumbnail of
// at least a given size.
package com.box.boxjavalibv2.requests.requestobjects;

import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;

public class BoxImageRequestObject extends BoxDefaultRequestObject {
    public static BoxImageRequestObject previewRequestObject() {
        return new BoxImageRequestObject();
    }

    public BoxImageRequestObject setMinHeight(int height) {
        queryParameters.put("min_height", Integer.toString(height));
        return this;
    }

    public BoxImageRequestObject setMinWidth(int width) {
        queryParameters.put("min_width", Integer.toString(width));
        return this;
    }
}
