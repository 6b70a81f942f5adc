/* Stand-in for ACRA's HttpSender: only the method and body types a configuration names. */
package org.acra.sender;

public final class HttpSender {
    public enum Method { POST, PUT }

    public enum Type { FORM, JSON }

    private HttpSender() {
    }
}
