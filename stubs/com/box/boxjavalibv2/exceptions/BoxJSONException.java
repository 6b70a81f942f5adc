// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a JSON conversion failed.
package com.box.boxjavalibv2.exceptions;

public class BoxJSONException extends Exception {
    public BoxJSONException(String message) {
        super(message);
    }
}
