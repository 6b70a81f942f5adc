// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): where the client sends its
// API and OAuth requests.
package com.box.boxjavalibv2;

public interface IBoxConfig {
    String getApiUrl();

    String getOAuthUrl();

    String getAuthorizeUrl();
}
