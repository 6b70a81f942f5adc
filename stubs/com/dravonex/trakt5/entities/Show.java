// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): a show.
package com.dravonex.trakt5.entities;

public class Show extends BaseEntity {
    public ShowIds ids;

    @Override
    public String makeTraktURL() {
        return ids == null || ids.slug == null ? null : "https://trakt.tv/shows/" + ids.slug;
    }

    @Override
    public String makeTmdbURL() {
        return ids == null || ids.tmdb == null ? null : "https://www.themoviedb.org/tv/" + ids.tmdb;
    }

    @Override
    public String makeImdbURL() {
        return imdbURL(ids);
    }
}
