// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 has no scrobble service): start, pause and stop watching a movie or an episode.
package com.dravonex.trakt5.services;

import com.dravonex.trakt5.entities.BaseScrobbleResponse;
import com.dravonex.trakt5.entities.EpisodeScrobble;
import com.dravonex.trakt5.entities.MovieScrobble;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface Scrobble {
    @POST("scrobble/start")
    Call<BaseScrobbleResponse> start(@Body MovieScrobble scrobble);

    @POST("scrobble/start")
    Call<BaseScrobbleResponse> start(@Body EpisodeScrobble scrobble);

    @POST("scrobble/pause")
    Call<BaseScrobbleResponse> pause(@Body MovieScrobble scrobble);

    @POST("scrobble/pause")
    Call<BaseScrobbleResponse> pause(@Body EpisodeScrobble scrobble);

    @POST("scrobble/stop")
    Call<BaseScrobbleResponse> stop(@Body MovieScrobble scrobble);

    @POST("scrobble/stop")
    Call<BaseScrobbleResponse> stop(@Body EpisodeScrobble scrobble);
}
