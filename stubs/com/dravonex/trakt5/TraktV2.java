// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): the client. It hands the HTTP work (OkHttp client with the trakt headers, Gson
// with trakt's date format) on to trakt-java and adds the fork's services. The API address is
// trakt-java's unless the system property "trakt.api.url" points elsewhere.
package com.dravonex.trakt5;

import com.dravonex.trakt5.services.Episodes;
import com.dravonex.trakt5.services.Scrobble;
import com.dravonex.trakt5.services.Search;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

public class TraktV2 {
    private static final String API_URL_PROPERTY = "trakt.api.url";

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

        /** trakt-java adds the trakt headers for its own host only: this adds them for another. */
        @Override
        protected void setOkHttpClientDefaults(OkHttpClient.Builder builder) {
            super.setOkHttpClientDefaults(builder);
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                // the token call names trakt's site: it goes to the set API address too
                String base = System.getProperty(API_URL_PROPERTY);
                if (base != null && request.url().host().equals(okhttp3.HttpUrl.get(SITE_URL).host()))
                    request = request.newBuilder().url(okhttp3.HttpUrl.get(base).resolve(request.url().encodedPath().substring(1))).build();
                if (API_HOST.equals(request.url().host()))
                    return chain.proceed(request);
                Request.Builder headers = request.newBuilder()
                        .header(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                        .header(HEADER_TRAKT_API_KEY, apiKey())
                        .header(HEADER_TRAKT_API_VERSION, API_VERSION);
                if (accessToken() != null && !accessToken().isEmpty())
                    headers.header(HEADER_AUTHORIZATION, "Bearer " + accessToken());
                return chain.proceed(headers.build());
            });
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

    /** The OAuth code grant: the access token for the code the sign-in page handed back. */
    public retrofit2.Response<com.uwetrottmann.trakt5.entities.AccessToken> exchangeCodeForAccessToken(String code)
            throws java.io.IOException {
        return client.exchangeCodeForAccessToken(code);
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
