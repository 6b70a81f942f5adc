// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): the client, built once the user
// is signed in. The API address is OneDrive's unless the system property "onedrive.api.url" points
// elsewhere.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;
    private final String apiUrl = System.getProperty("onedrive.api.url", "https://api.onedrive.com/v1.0");

    OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(apiUrl + "/drive", config.getHttpProvider());
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** Signs in (silently when a refresh token is stored) and answers the client. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            final IClientConfig config = this.config;
            final IExecutors executors = config.getExecutors();
            final IAuthenticator authenticator = config.getAuthenticator();
            authenticator.init(executors, config.getHttpProvider(), activity, config.getLogger());
            executors.performOnBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (authenticator.loginSilent() == null)
                            authenticator.login(null);
                        executors.performOnForeground((IOneDriveClient) new OneDriveClient(config), callback);
                    } catch (ClientException e) {
                        executors.performOnForeground(e, callback);
                    }
                }
            });
        }
    }
}
