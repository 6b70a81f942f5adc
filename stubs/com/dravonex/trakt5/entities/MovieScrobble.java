// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 has no scrobbling): the body of a scrobble call for a movie, with the progress in percent.
package com.dravonex.trakt5.entities;

public class MovieScrobble {
    public final Movie movie;
    public final float progress;

    private MovieScrobble(Builder builder) {
        movie = builder.movie;
        progress = builder.progress;
    }

    public static class Builder {
        private final Movie movie;
        private final float progress;

        public Builder(Movie movie, float progress) {
            this.movie = movie;
            this.progress = progress;
        }

        public MovieScrobble build() {
            return new MovieScrobble(this);
        }
    }
}
