/*
 * Identifies a video file on Trakt. A web service first parses the file path into a title, type,
 * year, season and episode, and Trakt searches then pick a movie or episode from those fields.
 * getVideoTraktInfo drives the flow: guessIt, then one or two Trakt searches and sometimes an
 * episode summary. It checks the cancel token after each network call and turns I/O and cancel
 * failures into VideoTraktInfoException codes. logTraktSearchNoResult reports unmatched paths back
 * to the same web service, but only after setLogIdFailures(true). Static helpers compare movies,
 * shows and episodes by their Trakt ids.
 */
package com.dravonex.trakt5;

import com.dravonex.trakt5.entities.BaseEntity;
import app.audio.HttpUtils;
import com.dravonex.trakt5.entities.BaseIds;
import com.dravonex.trakt5.entities.Episode;
import com.dravonex.trakt5.entities.Movie;
import com.dravonex.trakt5.entities.SearchResult;
import com.dravonex.trakt5.entities.Show;
import com.dravonex.trakt5.enums.Extended;
import com.dravonex.trakt5.enums.Type;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CancelToken;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import org.apache.commons.lang3.StringUtils;
import app.audio.UrlEncoder;

import retrofit2.Response;

public class TraktUtils {

    private final static Logger log = Logger.getLogger(CancelToken.class.getName());

    /**
     * Turns any status of 300 or more into HttpResponseException, and otherwise reads the body as
     * UTF-8 text; a response with no entity yields null.
     */
    public class BasicResponseHandlerUTF8 implements ResponseHandler<String> {
        @Override
        public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(),
                        statusLine.getReasonPhrase());
            }

            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        }
    }

    /**
     * Gson target for the guessit JSON, so field names must match the JSON keys as written; season
     * and episode stay strings and are parsed with Integer.valueOf only when an episode is looked
     * up.
     */
    public static class GuessIt {
        public String type;
        public String title;
        public Integer year;
        public String episode_title;
        public String episode;
        public String season;
    }

    /**
     * Episode that also carries its Show, so its URLs can use the show's slug or TMDB id, which a
     * bare Episode does not hold.
     */
    public static class TraktEpisodeShow extends Episode {
        public final Show show;

        public TraktEpisodeShow(Show show, Episode episode) {
            this.show = show;
            // Copy the properties of the Episode.
            this.title = episode.title;
            this.overview = episode.overview;
            this.rating = episode.rating;
            this.votes = episode.votes;
            this.updated_at = episode.updated_at;
            this.images = episode.images;
            this.available_translations = episode.available_translations;
            this.season = episode.season;
            this.number = episode.number;
            this.ids = episode.ids;
            this.number_abs = episode.number_abs;
            this.first_aired = episode.first_aired;
        }

        @Override
        public String makeTraktURL() {
            if (show.ids.slug == null || season == null || number == null) {
                return null;
            }

            return String.format(Locale.ROOT, "%s/shows/%s/seasons/%s/episodes/%s",
                    "https://trakt.tv", show.ids.slug, season, number);
        }

        @Override
        public String makeTmdbURL() {
            if (show.ids.tmdb == null || season == null || number == null) {
                return null;
            }

            return String.format(
                    Locale.ROOT,
                    "https://www.themoviedb.org/tv/%s/season/%s/episode/%s",
                    show.ids.tmdb, season, number);
        }
    }

    /**
     * Codes 1 to 6 tell callers why getVideoTraktInfo failed; the message is a detail that may be
     * null, a short tag such as "movie" or "4", or the unmanaged guessit type.
     */
    public static class VideoTraktInfoException extends Exception {
        public static final int ERROR_NO_MATCH = 1;
        public static final int ERROR_WEB_SERVICE_ERROR = 2;
        public static final int ERROR_INTERNAL = 3;
        public static final int ERROR_UNMANAGED_TYPE = 4;
        public static final int ERROR_IO = 5;
        public static final int ERROR_CANCELLED = 6;
        final int _errorCode;

        public VideoTraktInfoException(int errorCode, String detail) {
            super(detail);
            _errorCode = errorCode;
        }

        public VideoTraktInfoException(int errorCode, String detail, Throwable cause) {
            super(detail, cause);
            _errorCode = errorCode;
        }

        public int getErrorCode() {
            return _errorCode;
        }
    }

    private final TraktV2 _trakt;

    private final HttpClient _httpClient;
    private final String _webServicebaseUrl;

    private final Gson _gson = new Gson();

    /**
     * Starts false, and while false logTraktSearchNoResult sends nothing.
     */
    private boolean _logIdFailures;

    public TraktUtils(TraktV2 trakt, HttpClient httpClient, String webServiceBaseUrl) {
        _trakt = trakt;
        _httpClient = httpClient;
        _webServicebaseUrl = webServiceBaseUrl;
    }

    /**
     * returns true if both episodes have the same season and number in the same show
     */
    public static boolean isSameTraktEpisode(Show showA, Episode episodeA, Show showB, Episode episodeB) {
        // A null season or number on either episode makes the result false even when the shows
        // match; values are compared with intValue because == on two Integer objects would compare
        // references.
        boolean ret;

        ret = isSameTraktShow(showA, showB);
        if (ret) {
            if (episodeA.number != null && episodeB.number != null && episodeA.season != null &&
                    episodeB.season != null) {
                ret = (episodeA.number.intValue() == episodeB.number.intValue()) &&
                        (episodeA.season.intValue() == episodeB.season.intValue());
            } else {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * returns: true if both trakt IDs are non-null and equal
     */
    public static boolean isSameTraktIds(BaseIds l, BaseIds r) {
        // Two entities without a Trakt id are never treated as equal, whatever other ids they
        // hold.
        if (l == null || r == null || l.trakt == null || r.trakt == null) {
            return false;
        }

        return l.trakt.equals(r.trakt);
    }

    /* returns true if the trakt ids match */
    public static boolean isSameTraktMovie(Movie movieA, Movie movieB) {
        if (movieA == null || movieB == null) {
            return false;
        }

        return isSameTraktIds(movieA.ids, movieB.ids);
    }

    public static boolean isSameTraktShow(Show showA, Show showB) {
        if (showA == null || showB == null) {
            return false;
        }

        return isSameTraktIds(showA.ids, showB.ids);
    }

    /* throw an IOException if the response is not successful, else return it */
    public static <T> Response<T> throwOnResponseFailure(Response<T> response) throws IOException {
        // A 404 response becomes IOException "http error (code: 404)", which getVideoTraktInfo
        // reports as ERROR_IO.
        if (!response.isSuccessful()) {
            throw new IOException(String.format(Locale.ROOT, "http error (code: %d)", response.code()));
        }

        return response;
    }

    /**
     * Returns a Movie, an Episode, or a TraktEpisodeShow when a show is matched and includeShows
     * is set. requireConfidence turns a year or season/episode mismatch into ERROR_NO_MATCH
     * instead of falling back to the first search result.
     */
    public BaseEntity getVideoTraktInfo(String filePath,
                                        boolean includeShows,
                                        boolean requireConfidence,
                                        CancelToken cancelToken)
            throws VideoTraktInfoException {
        // A null token is replaced so the throwIfCancelled checks below need no null test.
        if (cancelToken == null) {
            cancelToken = new CancelToken();
        }

        BaseEntity result = null;
        BaseEntity searchResult = null;
        try {
            GuessIt guessIt = guessIt(filePath);

            cancelToken.throwIfCancelled();

            // guessIt returns null on I/O, HTTP status or JSON errors, which are reported here as
            // a web service error.
            if (guessIt == null) {
                throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_WEB_SERVICE_ERROR, null);
            }

            if (StringUtils.isEmpty(guessIt.title)) {
                throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_INTERNAL, "1");
            }

            final boolean mustLookForEpisode;
            boolean foundIt = false;
            Type type = null;
            if ("movie".equals(guessIt.type)) {
                type = Type.MOVIE;
                mustLookForEpisode = false;
            } else if ("episode".equals(guessIt.type)) {
                type = Type.SHOW;
                // An episode guess lacking either season or episode cannot be fetched directly and
                // goes to the episode text search in the else branch.
                mustLookForEpisode = guessIt.season != null && guessIt.episode != null;
            } else {
                throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_UNMANAGED_TYPE,
                        guessIt.type);
            }

            log.info(String.format(Locale.ROOT, "searching trakt for title=%s, type=%s, year=%s", guessIt.title, type, guessIt.year));
            // A movie with a known year fetches ten hits so the loop below can choose one by year;
            // every other case asks for the top hit only.
            Response<List<SearchResult>> response = throwOnResponseFailure(
                    _trakt.search()
                            .textQuery(type, guessIt.title, "title", 1,
                                    (type == Type.MOVIE && guessIt.year != null) ? 10 : 1)
                            .execute());

            cancelToken.throwIfCancelled();

            List<SearchResult> resultList = response.body();
            // Direct path for movies with any hit, or shows whose season and episode are known; an
            // empty list or a show guess without them falls to the else branch.
            if (!resultList.isEmpty() && (type != Type.SHOW || mustLookForEpisode)) {
                if (type == Type.MOVIE) {
                    SearchResult theMovie = null;
                    if (guessIt.year != null) {
                        for (SearchResult v : resultList) {
                            // take the first result with the correct year
                            if (v.movie != null && guessIt.year.equals(v.movie.year)) {
                                log.info("found movie matching year");
                                theMovie = v;
                                break;
                            }
                        }
                        if (theMovie == null && requireConfidence) {
                            throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_NO_MATCH, "movie (no confidence)");
                        }
                    }
                    if (theMovie == null) {
                        // default to using the first result
                        theMovie = resultList.get(0);
                    }
                    if (theMovie.movie == null) throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_INTERNAL, "3");
                    result = theMovie.movie;
                } else if (type == Type.SHOW) {
                    // The first show hit is taken as is, and its slug plus the parsed season and
                    // episode fetch the episode summary. A non-numeric season or episode string
                    // throws NumberFormatException, which the catches below do not handle.
                    SearchResult theShow = resultList.get(0);

                    log.info(String.format("found show title='%s', getting episode season=%s number=%s",
                            theShow.show.title, guessIt.season, guessIt.episode));
                    Response<Episode> episodeResponse = throwOnResponseFailure(
                            _trakt.episodes()
                                    .summary(theShow.show.ids.slug,
                                            Integer.valueOf(guessIt.season),
                                            Integer.valueOf(guessIt.episode),
                                            Extended.DEFAULT_MIN)
                                    .execute());

                    cancelToken.throwIfCancelled();

                    result = episodeResponse.body();
                    // The show is kept so the TraktEpisodeShow wrapper can be built at the end.
                    searchResult = theShow.show;
                }
            } else {
                // An empty movie search ends here; only shows get the fallback episode search.
                if (type == Type.MOVIE) {
                    logTraktSearchNoResult(filePath);
                    throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_NO_MATCH, "movie");
                }

                // TV episode
                log.info(String.format(Locale.ROOT, "searching trakt for episode with title=%s, year=%s, hasSeasonAndEpisode=%s", guessIt.title, guessIt.year, mustLookForEpisode));
                // Up to 500 episode hits are requested when a season and episode must be matched,
                // otherwise only the top one.
                response = throwOnResponseFailure(
                        _trakt.search().textQuery(Type.EPISODE, guessIt.title, null, 1, mustLookForEpisode ? 500 : 1)
                                .execute());

                cancelToken.throwIfCancelled();

                resultList = response.body();

                if (resultList.isEmpty()) {
                    logTraktSearchNoResult(filePath);
                    throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_NO_MATCH, "episode");
                }

                SearchResult theShow = null;

                if (mustLookForEpisode) {
                    log.info("attempting to match season/episode to search results");

                    for (SearchResult v : resultList) {
                        // Takes the first hit whose season and number equal the guessed ones as
                        // integers, so a guessed "02" matches season 2.
                        if (v.episode != null &&
                                v.episode.season != null &&
                                v.episode.season.intValue() == Integer.valueOf(guessIt.season).intValue() &&
                                v.episode.number != null &&
                                v.episode.number.intValue() == Integer.valueOf(guessIt.episode).intValue()) {
                            log.info("found!");
                            foundIt = true;
                            theShow = v;
                            break;
                        }
                    }

                    // Without requireConfidence a failed match falls through to the first hit
                    // below.
                    if (!foundIt && requireConfidence) {
                        throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_NO_MATCH, "episode (no confidence)");
                    }
                }

                // default to using the first result
                if (theShow == null) {
                    log.info("default to using first episode in search results");
                    theShow = resultList.get(0);
                }

                // A hit without an episode cannot be returned, giving internal error "2".
                if (theShow.episode == null) {
                    throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_INTERNAL, "2");
                }
                result = theShow.episode;
                searchResult = theShow.show;
            }

            // Only shows are wrapped; the chosen hit may carry no show, and then wrapping is
            // impossible and internal error "4" is thrown.
            if (type == Type.SHOW && includeShows) {
                if (searchResult == null) {
                    throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_INTERNAL, "4");
                }
                result = new TraktEpisodeShow((Show)searchResult, (Episode)result);
            }
        } catch (IOException e) {
            // Network failures, including non-2xx Trakt responses raised by
            // throwOnResponseFailure, become ERROR_IO with the original exception kept as cause; a
            // cancel becomes ERROR_CANCELLED.
            throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_IO, null, e);
        } catch (CancelToken.CancelledException e) {
            throw new VideoTraktInfoException(VideoTraktInfoException.ERROR_CANCELLED, null, e);
        }

        return result;
    }

    /**
     * Sends the URL-encoded path to the web service's guessit endpoint and parses the trimmed JSON
     * into GuessIt. I/O, HTTP status and JSON errors are logged and yield null instead of being
     * thrown.
     */
    public GuessIt guessIt(String filePath) {
        String url = String.format("%s/guessit?filename=%s",
                _webServicebaseUrl,
                UrlEncoder.encodeUtf8(filePath));

        HttpGet httpGet = new HttpGet(url);

        HttpUtils.setTimeout(httpGet, 10000);
        // The 30000 ms socket timeout is set on this request's own params, after
        // HttpUtils.setTimeout has applied 10000.
        HttpConnectionParams.setSoTimeout(httpGet.getParams(), 30000);

        GuessIt result = null;
        String errorString = null;
        try {
            String responseString = _httpClient.execute(httpGet, new BasicResponseHandlerUTF8());
            responseString = responseString.trim();
            log.info(String.format("guessit(%s): %s", filePath, responseString));
            result = _gson.fromJson(responseString, GuessIt.class);
        } catch (IOException | JsonSyntaxException e) {
            errorString = e.toString();
            log.warning(String.format("guessit(%s): %s", filePath, errorString));
        }

        return result;
    }

    /**
     * Reports a path that found no Trakt match by POSTing it to the web service; the body is
     * ignored and failures are only logged, so a failed report never reaches the caller.
     */
    public void logTraktSearchNoResult(String filePath) {
        if (!_logIdFailures) {
            return;
        }

        String url = String.format("%s/logtraktsearchnoresult?filename=%s",
                _webServicebaseUrl,
                UrlEncoder.encodeUtf8(filePath));

        HttpPost httpPost = new HttpPost(url);

        HttpUtils.setTimeout(httpPost, 10000);
        HttpConnectionParams.setSoTimeout(httpPost.getParams(), 30000);

        try {
            _httpClient.execute(httpPost, new cz.msebera.android.httpclient.impl.client.BasicResponseHandler());
        } catch (IOException e) {
            log.warning("logTraktSearchNoResult failed: " + e);
        }
    }

    public void setLogIdFailures(boolean logIdFailures) {
        _logIdFailures = logIdFailures;
    }
}
