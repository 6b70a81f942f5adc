// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): one search hit.
package com.dravonex.trakt5.entities;

public class SearchResult {
    public Movie movie;
    public Show show;
    public Episode episode;
}
