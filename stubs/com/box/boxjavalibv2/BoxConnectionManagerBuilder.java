// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the connection settings of a
// client (timeouts of its HTTP connections).
package com.box.boxjavalibv2;

public class BoxConnectionManagerBuilder {
    public BoxConnectionManager build() {
        return new BoxConnectionManager(15000, 30000);
    }

    public static class BoxConnectionManager {
        final int connectTimeoutMillis;
        final int readTimeoutMillis;

        BoxConnectionManager(int connectTimeoutMillis, int readTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
        }
    }
}
