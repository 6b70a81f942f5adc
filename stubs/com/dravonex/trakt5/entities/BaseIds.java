// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): the trakt, IMDb and TMDB ids, from trakt-java's BaseIds.
package com.dravonex.trakt5.entities;

public abstract class BaseIds extends com.uwetrottmann.trakt5.entities.BaseIds {
}
