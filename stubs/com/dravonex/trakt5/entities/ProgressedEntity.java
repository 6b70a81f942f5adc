// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 has no scrobbling): a movie or an episode (with its show) watched up to progress percent.
package com.dravonex.trakt5.entities;

public class ProgressedEntity {
    public Movie movie;
    public Show show;
    public Episode episode;
    public float progress;
}
