// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the Android client.
package com.box.boxandroidlibv2;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

public class BoxAndroidClient extends BoxClient {
    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, BoxJSONParser parser, IBoxConfig config) {
        super(clientId, clientSecret, hub, parser, config);
    }

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, BoxJSONParser parser, IBoxConfig config, BoxConnectionManagerBuilder.BoxConnectionManager connectionManager) {
        super(clientId, clientSecret, hub, parser, config, connectionManager);
    }
}
