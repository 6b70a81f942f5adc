// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): a movie.
package com.dravonex.trakt5.entities;

public class Movie extends BaseEntity {
    public Integer year;
    public MovieIds ids;

    @Override
    public String makeTraktURL() {
        return ids == null || ids.slug == null ? null : "https://trakt.tv/movies/" + ids.slug;
    }

    @Override
    public String makeTmdbURL() {
        return ids == null || ids.tmdb == null ? null : "https://www.themoviedb.org/movie/" + ids.tmdb;
    }

    @Override
    public String makeImdbURL() {
        return imdbURL(ids);
    }
}
