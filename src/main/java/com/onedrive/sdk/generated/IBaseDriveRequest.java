/*
 * Declares the request operations on a Drive resource. Each operation has a blocking form that
 * returns the result or throws ClientException, and a form that reports to an ICallback instead.
 * update and create are deprecated, and patch and post take the same arguments. expand, select and
 * top return the request itself so query options can be set before sending.
 */
package com.onedrive.sdk.generated;

import java.net.URL;
import java.util.List;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.http.HttpMethod;
import com.onedrive.sdk.http.IHttpRequest;
import com.onedrive.sdk.options.HeaderOption;
import com.onedrive.sdk.options.Option;

public interface IBaseDriveRequest extends IHttpRequest {
    void delete() throws ClientException;

    void delete(final ICallback<Void> callback);

    Drive get() throws ClientException;

    void get(final ICallback<Drive> callback);


    @Deprecated
    Drive update(final Drive sourceDriveItem) throws ClientException;

    @Deprecated
    void update(final Drive sourceDriveItem, final ICallback<Drive> callback);

    Drive patch(final Drive sourceDriveItem) throws ClientException;

    void patch(final Drive sourceDriveItem, final ICallback<Drive> callback);

    @Deprecated
    Drive create(final Drive newDriveItem) throws ClientException;

    @Deprecated
    void create(final Drive newDriveItem, final ICallback<Drive> callback);

    Drive post(final Drive newDriveItem) throws ClientException;

    void post(final Drive newDriveItem, final ICallback<Drive> callback);

    /**
     * Returning the request interface lets these calls chain, for example
     * select(value).top(10).get().
     */
    IBaseDriveRequest expand(final String value);

    IBaseDriveRequest select(final String value);

    IBaseDriveRequest top(final int value);

    @Override
    HttpMethod getHttpMethod();

    List<Option> getOptions();

    @Override
    List<HeaderOption> getHeaders();

    @Override
    void addHeader(String name, String value);

    @Override
    URL getRequestUrl();
}
