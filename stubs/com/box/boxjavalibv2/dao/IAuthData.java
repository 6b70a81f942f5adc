// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): OAuth tokens.
package com.box.boxjavalibv2.dao;

public interface IAuthData {
    String getAccessToken();

    String getRefreshToken();
}
