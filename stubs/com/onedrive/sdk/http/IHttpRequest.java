// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): a request to the API.
package com.onedrive.sdk.http;

import com.onedrive.sdk.options.HeaderOption;

import java.net.URL;
import java.util.List;

public interface IHttpRequest {
    URL getRequestUrl();

    HttpMethod getHttpMethod();

    List<HeaderOption> getHeaders();

    void addHeader(String name, String value);
}
