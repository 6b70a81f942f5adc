// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): an error answer: its status
// and message (for OAuth errors the JSON body itself, which carries an "error" field).
package com.box.boxjavalibv2.dao;

public class BoxServerError {
    private final int status;
    private final String message;

    public BoxServerError(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
