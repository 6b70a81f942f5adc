// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): converts Box objects (such as
// the OAuth data) to and from JSON, handing the work on to Gson.
package com.box.boxjavalibv2.jsonparsing;

import com.box.boxjavalibv2.exceptions.BoxJSONException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

public class BoxJSONParser {
    private final Gson gson = new Gson();

    public <T> T parseIntoBoxObject(String json, Class<T> type) throws BoxJSONException, IOException {
        try {
            T result = gson.fromJson(json, type);
            if (result == null)
                throw new BoxJSONException("empty JSON");
            return result;
        } catch (JsonParseException e) {
            throw new BoxJSONException(e.getMessage());
        }
    }

    public String convertBoxObjectToJSONString(Object object) throws BoxJSONException, IOException {
        try {
            return gson.toJson(object);
        } catch (JsonParseException e) {
            throw new BoxJSONException(e.getMessage());
        }
    }
}
