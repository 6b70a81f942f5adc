// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a request for one page of a
// listing.
package com.box.boxjavalibv2.requests.requestobjects;

import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;

public class BoxPagingRequestObject extends BoxDefaultRequestObject {
    public static BoxPagingRequestObject pagingRequestObject(int limit, int offset) {
        BoxPagingRequestObject request = new BoxPagingRequestObject();
        request.queryParameters.put("limit", Integer.toString(limit));
        request.queryParameters.put("offset", Integer.toString(offset));
        return request;
    }
}
