// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): HTTP methods of requests.
package com.onedrive.sdk.http;

public enum HttpMethod {
    GET,
    POST,
    PATCH,
    DELETE,
    PUT
}
