// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a request could not be sent
// or its answer not be read.
package com.box.restclientv2.exceptions;

public class BoxRestException extends Exception {
    public BoxRestException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
