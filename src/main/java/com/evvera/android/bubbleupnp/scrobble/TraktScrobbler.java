/*
 * Sends start, pause and stop scrobble requests for video items to a Trakt API client. Each
 * request runs in order on one background thread. startScrobble looks up the item's title as a
 * movie or episode entity and caches it, and later pause and stop calls reuse that cached entity.
 * Scrobble and pause responses are posted to a Handler, which removes or updates the matching
 * entry in an optional progress list supplied from outside. After shutdownExecutor, every request
 * method returns without doing anything.
 */
package com.evvera.android.bubbleupnp.scrobble;

import android.os.Handler;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.TraktPrefsActivity;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.dravonex.trakt5.TraktUtils;
import com.dravonex.trakt5.TraktV2;
import com.dravonex.trakt5.entities.BaseEntity;
import com.dravonex.trakt5.entities.BaseScrobbleResponse;
import com.dravonex.trakt5.entities.Episode;
import com.dravonex.trakt5.entities.EpisodeScrobble;
import com.dravonex.trakt5.entities.Movie;
import com.dravonex.trakt5.entities.MovieScrobble;
import com.dravonex.trakt5.entities.ProgressedEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import retrofit2.Call;
import retrofit2.Response;

public class TraktScrobbler {
    private static final Logger logger = Logger.getLogger(TraktScrobbler.class.getName());

    /**
     * A single thread runs requests one at a time in the order they were submitted.
     * shutdownExecutor sets this to null, and each request method checks for that.
     */
    private ExecutorService executor;
	private TraktV2 trakt;
	/**
	 * The item the current entity was last looked up for. It is compared by reference, so a
	 * different object with the same title triggers a new lookup.
	 */
	private DIDLItem currentItem;
	private BaseEntity currentEntity;  // either Movie or EpisodeShow

    /**
     * Created on the constructing thread, so the posted progress-list updates run on that thread's
     * looper.
     */
    Handler handler = new Handler();
    /**
     * Stays null until setProgressList is called; while it is null, the handler-side update
     * returns early.
     */
    ArrayList<ProgressedEntity> progressList;

	public TraktScrobbler() {
        executor = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("TraktScrobbler"));
		trakt = TraktPrefsActivity.getTraktApi();
	}

    /**
     * Only "scrobble" and "pause" actions touch the progress list; other actions, such as start,
     * are only logged. The entity is captured before posting, so the handler matches against the
     * entity that was current when this response arrived.
     */
    private void handleResponse(String action, Response<?> response) {
        BaseScrobbleResponse scrobbleResponse = (BaseScrobbleResponse)response.body();
        logScrobble(action, String.format(Locale.ROOT, "action: %s, progress: %f", scrobbleResponse.action, scrobbleResponse.progress));

        if (!("scrobble".equals(scrobbleResponse.action) || "pause".equals(scrobbleResponse.action))) {
            return;
        }

        // the progress list is accessed on the handler's thread
        final BaseEntity current = currentEntity;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // remove the matching entry after a scrobble, update its progress after a pause
                if (progressList == null) {
                    return;
                }
                // Walks backwards so that removing index i does not shift entries still to be
                // visited. It stops at the first match, so only the last matching entry changes.
                for (int i = progressList.size() - 1; i >= 0; i--) {
                    ProgressedEntity entry = progressList.get(i);

                    boolean item_matches;

                    item_matches = false;
                    // Any other entity type leaves item_matches false, so no entry is changed.
                    if (current instanceof Movie) {
                        item_matches = TraktUtils.isSameTraktMovie((Movie) current, entry.movie);
                    } else
                    if (current instanceof TraktUtils.TraktEpisodeShow)
                    {
                        TraktUtils.TraktEpisodeShow episodeShow = (TraktUtils.TraktEpisodeShow) current;
                        item_matches = TraktUtils.isSameTraktEpisode(episodeShow.show, episodeShow, entry.show, entry.episode);
                    }

                    if (!item_matches) {
                        continue;
                    }

                    if ("scrobble".equals(scrobbleResponse.action)) {
                        progressList.remove(i);
                        logger.info("Trakt resume: removed entry from progress list after scrobble");
                    } else if ("pause".equals(scrobbleResponse.action)) {
                        logger.info("Trakt resume: updated progress entry in progressed list");
                        entry.progress = scrobbleResponse.progress;
                    }
                    break;
                }
            }
        });
    }

	/**
	 * Turns a missing or failed lookup into an IOException, so it is logged the same way as
	 * request failures.
	 */
	private void ensureEntity() throws IOException {
		if (currentEntity == null) {
			throw new IOException("null entity");
		}
	}

	public boolean isAuthorized() {
		return trakt.hasAccessToken();
	}

	/**
	 * Reads currentEntity at logging time, so the title logged is the entity current at that
	 * moment.
	 */
	public void logScrobble(String api, String text) {
		logger.info(String.format("trakt scrobble: %s: %s: %s", api, currentEntity == null ? "null" : currentEntity.title, text));		
	}

	public void pauseScrobble(final float progress) {
		if (executor == null) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ensureEntity();
					Call<BaseScrobbleResponse> call;

					// Any entity that is not a Movie is cast to Episode, so the entity must be one
					// of those two kinds.
					if (currentEntity instanceof Movie) {
						call = trakt.scrobble().pause(new MovieScrobble.Builder((Movie)currentEntity, progress).build());
					} else {
						call = trakt.scrobble().pause(new EpisodeScrobble.Builder((Episode)currentEntity, progress).build());
					}
					handleResponse("pause", TraktUtils.throwOnResponseFailure(call.execute()));

				} catch (IOException e) {
					logScrobble("pause", "request failed: " + org.seamless.util.Exceptions.getMessage(e));
				}
			}});
	}

    public void setProgressList(ArrayList<ProgressedEntity> progressList) {
        this.progressList = progressList;
    }

    /**
     * shutdown lets already queued requests finish but accepts no new ones. Nulling the field
     * makes later calls do nothing instead of being rejected.
     */
    public void shutdownExecutor() {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        executor = null;
    }

    public void startScrobble(final DIDLItem item, final float progress) {
		if (executor == null) {
			return;
		}
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				TraktUtils traktUtils = BubbleUpnpApp.getInstance2().getTraktUtils();
				// The lookup runs only when the item changes. On failure the entity is cleared and
				// the error reported, and the same item is not looked up again. Its start, pause
				// and stop requests then fail in ensureEntity until a different item is started.
				if (item != currentItem) {
					currentItem = item;
					try {
						currentEntity = traktUtils.getVideoTraktInfo(item.getTitle(), true, true, null);
					} catch (TraktUtils.VideoTraktInfoException e) {
						currentEntity = null;
						AppUtils.reportTraktError(e, false);
					}
				}
				try {
					ensureEntity();
					Call<BaseScrobbleResponse> call;
					if (currentEntity instanceof Movie) {
						call = trakt.scrobble().start(new MovieScrobble.Builder((Movie)currentEntity, progress).build());
					} else {
						call = trakt.scrobble().start(new EpisodeScrobble.Builder((Episode)currentEntity, progress).build());
					}
					handleResponse("start", TraktUtils.throwOnResponseFailure(call.execute()));

				} catch (IOException e) {
					logScrobble("start", "request failed: " + org.seamless.util.Exceptions.getMessage(e));

				}
		}});
	}
	
	/**
	 * Always enables the fallback for a 409 conflict.
	 */
	public void stopScrobble(final float progress) {
        stopScrobbleWithFallback(progress, true);
	}

    // on a 409 conflict, optionally falls back to a pause
    public void stopScrobbleWithFallback(final float progress, final boolean pauseWithZeroOnConflict) {
        if (executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureEntity();
                    Call<BaseScrobbleResponse> call;
                    if (currentEntity instanceof Movie) {
                        call = trakt.scrobble().stop(new MovieScrobble.Builder((Movie)currentEntity, progress).build());
                    } else {
                        call = trakt.scrobble().stop(new EpisodeScrobble.Builder((Episode)currentEntity, progress).build());
                    }

                    Response<BaseScrobbleResponse> response;
                    response = call.execute();
                    // On a 409 with the fallback enabled, a pause is queued instead of handling
                    // the response. Progress above 80 is sent as 0: for example, 95.0 becomes 0.0
                    // while 40.0 stays 40.0. The pause goes to the same single-thread executor, so
                    // it runs after this task ends.
                    if (pauseWithZeroOnConflict && response.code() == 409) {
                        float progress_override = progress > 80.0f ? 0.0f : progress;
                        logScrobble("stop", "request failed with code 409: fallback to pause with progress=" + progress_override);
                        pauseScrobble(progress_override);
                    } else {
                        handleResponse("stop", TraktUtils.throwOnResponseFailure(response));
                    }

                } catch (IOException e) {
                    logScrobble("stop", "request failed: " + org.seamless.util.Exceptions.getMessage(e));
                }
        }});
	}
}
