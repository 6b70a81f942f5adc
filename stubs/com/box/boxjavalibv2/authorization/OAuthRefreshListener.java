// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): told when the client got new
// tokens.
package com.box.boxjavalibv2.authorization;

import com.box.boxjavalibv2.dao.IAuthData;

public interface OAuthRefreshListener {
    void onRefresh(IAuthData newAuthData);
}
