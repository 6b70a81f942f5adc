// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): builds the client
// configuration. The API and OAuth addresses are Box's unless the system properties "box.api.url",
// "box.oauth.url" and "box.authorize.url" point elsewhere.
package com.box.boxjavalibv2;

public class BoxConfigBuilder {
    public IBoxConfig build() {
        final String apiUrl = System.getProperty("box.api.url", "https://api.box.com/2.0");
        final String oauthUrl = System.getProperty("box.oauth.url", "https://api.box.com/oauth2");
        final String authorizeUrl = System.getProperty("box.authorize.url", "https://account.box.com/api/oauth2/authorize");
        return new IBoxConfig() {
            @Override
            public String getApiUrl() {
                return apiUrl;
            }

            @Override
            public String getOAuthUrl() {
                return oauthUrl;
            }

            @Override
            public String getAuthorizeUrl() {
                return authorizeUrl;
            }
        };
    }
}
