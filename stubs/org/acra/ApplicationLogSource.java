/* Stand-in for the hook through which ACRA reads the app's own log into the APPLICATION_LOG field. */
package org.acra;

public interface ApplicationLogSource {
    String getApplicationLog();
}
