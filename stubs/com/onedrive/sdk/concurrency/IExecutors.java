// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): where work runs (background)
// and where callbacks are answered (foreground).
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface IExecutors {
    void performOnBackground(Runnable runnable);

    <Result> void performOnForeground(Result result, ICallback<Result> callback);

    <Result> void performOnForeground(ClientException ex, ICallback<Result> callback);
}
