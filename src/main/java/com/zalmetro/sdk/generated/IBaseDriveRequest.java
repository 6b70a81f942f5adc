package com.zalmetro.sdk.generated;

import java.net.URL;
import java.util.List;

import k.v.a.b.ICallback;
import k.v.a.c.ClientException;
import k.v.a.d.p_2;
import k.v.a.e.HttpMethod;
import k.v.a.e.IHttpRequest;
import k.v.a.g.HeaderOption;
import k.v.a.g.b;

/**
 * Each operation has a blocking form that throws ClientException and a form that delivers its
 * outcome to an ICallback instead.
 */
public interface IBaseDriveRequest extends IHttpRequest {
    void delete() throws ClientException;

    void delete(final ICallback<Void> callback);

    p_2 get() throws ClientException;

    void get(final ICallback<p_2> callback);


    @Deprecated
    p_2 update(final p_2 sourceDriveItem) throws ClientException;

    @Deprecated
    void update(final p_2 sourceDriveItem, final ICallback<p_2> callback);

    p_2 patch(final p_2 sourceDriveItem) throws ClientException;

    void patch(final p_2 sourceDriveItem, final ICallback<p_2> callback);

    @Deprecated
    p_2 create(final p_2 newDriveItem) throws ClientException;

    @Deprecated
    void create(final p_2 newDriveItem, final ICallback<p_2> callback);

    p_2 post(final p_2 newDriveItem) throws ClientException;

    void post(final p_2 newDriveItem, final ICallback<p_2> callback);

    /**
     * expand, select and top return a request of the same type, so these query options can be
     * chained before the call.
     */
    IBaseDriveRequest expand(final String value);

    IBaseDriveRequest select(final String value);

    IBaseDriveRequest top(final int value);

    @Override
    HttpMethod getHttpMethod();

    List<b> getOptions();

    @Override
    List<HeaderOption> getHeaders();

    @Override
    void addHeader(String name, String value);

    @Override
    URL getRequestUrl();
}
