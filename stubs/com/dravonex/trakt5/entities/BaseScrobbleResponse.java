// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 has no scrobbling): the answer to a scrobble: the action taken and the progress in percent.
package com.dravonex.trakt5.entities;

public class BaseScrobbleResponse {
    public String action;
    public float progress;
}
