// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): text search, in the fork's form (type, query, field, page, limit).
package com.dravonex.trakt5.services;

import com.dravonex.trakt5.entities.SearchResult;
import com.dravonex.trakt5.enums.Type;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Search {
    @GET("search/{type}")
    Call<List<SearchResult>> textQuery(@Path("type") Type type, @Query("query") String query,
                                       @Query("fields") String field, @Query("page") Integer page,
                                       @Query("limit") Integer limit);
}
