// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): the common fields come from trakt-java's BaseEntity; the fork adds the web page
// addresses of an entity, null where its ids don't give one.
package com.dravonex.trakt5.entities;

public abstract class BaseEntity extends com.uwetrottmann.trakt5.entities.BaseEntity {
    public String makeTraktURL() {
        return null;
    }

    public String makeTmdbURL() {
        return null;
    }

    public String makeImdbURL() {
        return null;
    }

    static String imdbURL(BaseIds ids) {
        return ids == null || ids.imdb == null ? null : "https://www.imdb.com/title/" + ids.imdb;
    }
}
