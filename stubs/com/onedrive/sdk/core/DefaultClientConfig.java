// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): the default configuration
// around an authenticator.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.DefaultExecutors;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.DefaultHttpProvider;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.DefaultLogger;
import com.onedrive.sdk.logger.ILogger;

public abstract class DefaultClientConfig implements IClientConfig {
    public static IClientConfig createWithAuthenticator(final IAuthenticator authenticator) {
        final IExecutors executors = new DefaultExecutors();
        final ILogger logger = new DefaultLogger();
        final IHttpProvider httpProvider = new DefaultHttpProvider(authenticator, logger);
        return new DefaultClientConfig() {
            @Override
            public IAuthenticator getAuthenticator() {
                return authenticator;
            }

            @Override
            public IExecutors getExecutors() {
                return executors;
            }

            @Override
            public IHttpProvider getHttpProvider() {
                return httpProvider;
            }

            @Override
            public ILogger getLogger() {
                return logger;
            }
        };
    }
}
