// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): Box answered with an error
// status.
package com.box.boxjavalibv2.exceptions;

import com.box.boxjavalibv2.dao.BoxServerError;

public class BoxServerException extends Exception {
    private final BoxServerError error;

    public BoxServerException(BoxServerError error) {
        super(String.format("HTTP %d: %s", error.getStatus(), error.getMessage()));
        this.error = error;
    }

    public BoxServerError getError() {
        return error;
    }
}
