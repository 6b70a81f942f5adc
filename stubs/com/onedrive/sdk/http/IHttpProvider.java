// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): sends the API requests.
package com.onedrive.sdk.http;

import com.google.gson.JsonObject;
import com.onedrive.sdk.core.ClientException;

public interface IHttpProvider {
    /** GETs url with the signed-in user's token; the JSON answer. */
    JsonObject get(String url) throws ClientException;
}
