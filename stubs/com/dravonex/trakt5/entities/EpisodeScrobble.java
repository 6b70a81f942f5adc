// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 has no scrobbling): the body of a scrobble call for a episode, with the progress in percent.
package com.dravonex.trakt5.entities;

public class EpisodeScrobble {
    public final Episode episode;
    public final float progress;

    private EpisodeScrobble(Builder builder) {
        episode = builder.episode;
        progress = builder.progress;
    }

    public static class Builder {
        private final Episode episode;
        private final float progress;

        public Builder(Episode episode, float progress) {
            this.episode = episode;
            this.progress = progress;
        }

        public EpisodeScrobble build() {
            return new EpisodeScrobble(this);
        }
    }
}
