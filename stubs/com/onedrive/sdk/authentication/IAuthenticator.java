// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): signs the user in and out.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IAuthenticator {
    void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger);

    /** Signs in with the stored refresh token; the access token, or null without one. */
    String loginSilent() throws ClientException;

    /** Signs in interactively (blocks: not on the main thread); the access token. */
    String login(String emailAddressHint) throws ClientException;

    void logout(ICallback<Void> callback);

    String getAccessToken();
}
