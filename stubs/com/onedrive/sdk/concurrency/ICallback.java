// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): the outcome of an
// asynchronous call.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
