// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): episode summaries.
package com.dravonex.trakt5.services;

import com.dravonex.trakt5.entities.Episode;
import com.dravonex.trakt5.enums.Extended;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Episodes {
    @GET("shows/{id}/seasons/{season}/episodes/{episode}")
    Call<Episode> summary(@Path("id") String showId, @Path("season") int season,
                          @Path("episode") int episode, @Query(value = "extended", encoded = true) Extended extended);
}
