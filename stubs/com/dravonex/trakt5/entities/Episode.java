// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): an episode. Its trakt and TMDB pages need its show, so only the IMDb page is
// known here.
package com.dravonex.trakt5.entities;

import org.joda.time.DateTime;

public class Episode extends BaseEntity {
    public Integer season;
    public Integer number;
    public EpisodeIds ids;
    public Integer number_abs;
    public DateTime first_aired;

    @Override
    public String makeImdbURL() {
        return imdbURL(ids);
    }
}
