// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the client has no usable
// authorization (none given, or the refresh was refused).
package com.box.boxjavalibv2.exceptions;

public class AuthFatalFailureException extends Exception {
    public AuthFatalFailureException(String message) {
        super(message);
    }
}
