// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): a movie's ids.
package com.dravonex.trakt5.entities;

public class MovieIds extends BaseIds {
    public String slug;
}
