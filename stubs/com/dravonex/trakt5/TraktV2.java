// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): the client. It hands the HTTP work (OkHttp client with the trakt headers, Gson
// with trakt's date format) on to trakt-java and adds the fork's services. The API address is
// trakt-java's unless the system property "trakt.api.url" points elsewhere.
package com.dravonex.trakt5;

import com.dravonex.trakt5.services.Episodes;
import com.dravonex.trakt5.services.Scrobble;
import com.dravonex.trakt5.services.Search;

import retrofit2.Retrofit;

public class TraktV2 {
    public static final String API_URL_PROPERTY = "trakt.api.url";

    private final Client client;

    /** trakt-java's client, with the API address taken from the setting. */
    private static class Client extends com.uwetrottmann.trakt5.TraktV2 {
        Client(String apiKey, String clientSecret, String redirectUri) {
            super(apiKey, clientSecret, redirectUri);
        }

        @Override
        protected Retrofit.Builder retrofitBuilder() {
            return super.retrofitBuilder().baseUrl(System.getProperty(API_URL_PROPERTY, API_URL));
        }

        Retrofit services() {
            return retrofit();
        }
    }

    public TraktV2(String apiKey, String clientSecret, String redirectUri) {
        client = new Client(apiKey, clientSecret, redirectUri);
    }

    public TraktV2 accessToken(String accessToken) {
        client.accessToken(accessToken);
        return this;
    }

    public boolean hasAccessToken() {
        String token = client.accessToken();
        return token != null && !token.isEmpty();
    }

    public Search search() {
        return client.services().create(Search.class);
    }

    public Episodes episodes() {
        return client.services().create(Episodes.class);
    }

    public Scrobble scrobble() {
        return client.services().create(Scrobble.class);
    }
}
