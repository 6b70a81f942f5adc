// Stand-in for android-xmlrpc (org.xmlrpc.android, served by no registry): a failed XML-RPC call
// (transport error, HTTP error, fault answer or unreadable answer).
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }
}
