// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): signs in with a Microsoft
// account through the MSA sign-in stand-in (com.microsoft.services.msa).
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.microsoft.services.msa.LiveAuthClient;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

import java.io.IOException;
import java.util.Arrays;

public abstract class MSAAuthenticator implements IAuthenticator {
    private IExecutors executors;
    private Activity activity;
    private ILogger logger;
    private LiveAuthClient liveClient;
    private String accessToken;

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public synchronized void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        this.executors = executors;
        this.activity = activity;
        this.logger = logger;
        liveClient = new LiveAuthClient(activity.getApplicationContext(), getClientId(), Arrays.asList(getScopes()));
    }

    @Override
    public String loginSilent() throws ClientException {
        try {
            String token = client().loginSilent();
            synchronized (this) {
                accessToken = token;
            }
            return token;
        } catch (IOException e) {
            throw failure("OneDrive: silent sign-in failed", e, OneDriveErrorCodes.AuthenticationFailure);
        }
    }

    /**
     * emailAddressHint is ignored here, and the sign-in page opens with no address filled in. The
     * library passes this hint on to the interactive sign-in.
     */
    @Override
    public String login(String emailAddressHint) throws ClientException {
        try {
            String token = client().login(activity);
            if (token == null)
                throw failure("OneDrive: sign-in cancelled", null, OneDriveErrorCodes.AuthenticationCancelled);
            synchronized (this) {
                accessToken = token;
            }
            return token;
        } catch (IOException e) {
            throw failure("OneDrive: sign-in failed: " + e.getMessage(), e, OneDriveErrorCodes.AuthenticationFailure);
        }
    }

    @Override
    public void logout(final ICallback<Void> callback) {
        executors.performOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    client().logout();
                    synchronized (MSAAuthenticator.this) {
                        accessToken = null;
                    }
                    executors.performOnForeground((Void) null, callback);
                } catch (IOException e) {
                    executors.performOnForeground(failure("OneDrive: sign-out failed", e, OneDriveErrorCodes.GeneralException), callback);
                }
            }
        });
    }

    @Override
    public synchronized String getAccessToken() {
        return accessToken;
    }

    private synchronized LiveAuthClient client() {
        if (liveClient == null)
            throw new ClientException("OneDrive: authenticator not initialized", null, OneDriveErrorCodes.AuthenticationFailure);
        return liveClient;
    }

    private ClientException failure(String message, Throwable cause, OneDriveErrorCodes code) {
        if (logger != null && cause != null)
            logger.logError(message, cause);
        return new ClientException(message, cause, code);
    }
}
