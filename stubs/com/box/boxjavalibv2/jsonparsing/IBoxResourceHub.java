// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the resource hub a client may
// be given; this client needs none, its JSON mapping is fixed.
package com.box.boxjavalibv2.jsonparsing;

public interface IBoxResourceHub {
}
