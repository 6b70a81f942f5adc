/*
 * Wraps the Qobuz JSON web API through Retrofit 1 and Gson. The constructor runs
 * createRestAdapters, which builds the Qobuz and Qobuz2 proxies. Their request interceptors add
 * the app id, and on the first proxy also the user token this client holds. login hashes the
 * password, checks the account's streaming rights and stores the token, user, device and
 * credential ids that later calls and stream reports read. Paged lists go through getItems, which
 * asks a fetch method for each next offset until it reaches the total, an empty page or maxItems.
 * The nested static classes are Gson targets whose field names follow the JSON keys.
 */
package com.evvera.qobuz;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.UrlUtils;
import com.google.gson.JsonSyntaxException;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

import org.apache.commons.lang3.StringUtils;

public class QobuzClient {
    private static final Logger log = Logger.getLogger(QobuzClient.class.getName());

    /**
     * Both constants take the qobuz.api.url system property when it is set; only when it is not
     * set do they differ, and then only in scheme.
     */
    private static final String API_URL_HTTP = System.getProperty("qobuz.api.url", "http://www.qobuz.com/api.json/0.2");
    private static final String API_URL_HTTPS = System.getProperty("qobuz.api.url", "https://www.qobuz.com/api.json/0.2");

    /**
     * Initial values of _appId and _appSecret; isDefaultAppId compares the current id with
     * DEFAULT_APP_ID.
     */
    public static final String DEFAULT_APP_ID = "YOUR_APP_ID";
    public static final String DEFAULT_APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Static, so it is shared by every instance, and createRestAdapters reads it only once, so
     * setUseHttp must run before a client is constructed to affect that client.
     */
    private static String API_URL = API_URL_HTTPS;

    /**
     * These are the format_id values passed to getFileUrl and to the streaming reports;
     * isLosslessQuality treats every value except QUALITY_MP3 as lossless.
     */
    public static final String QUALITY_MP3 =            "5";
    public static final String QUALITY_FLAC =           "6";
    public static final String QUALITY_FLAC_24_96 =   "7";
    public static final String QUALITY_FLAC_24_192 =  "27";

    /**
     * Both proxies send this as the X-App-Id header and read it at request time, so setAppId
     * affects later calls; the secret is only mixed into the getFileUrl signatures.
     */
    private String _appId = DEFAULT_APP_ID;
    private String _appSecret = DEFAULT_APP_SECRET;
    
    /**
     * Kept in plain form so the no-argument login can log in again; canLogin needs both to be set.
     */
    String username;
    String password;

    /**
     * Caps how many items getItems gathers; it is checked only between pages, so a list can exceed
     * it by up to one page.
     */
    private int maxItems = Integer.MAX_VALUE;
    
	/**
	 * Thrown by login when the account allows neither lossy nor lossless streaming.
	 */
	public static class QobuzNoStreamingRights extends Exception {
		public QobuzNoStreamingRights(String message) {
            super(message);
        }
	}
	
	/**
	 * Gson target for the getFileUrl response; getFileUrl restores the defaults when the response
	 * sets sampling_rate or bit_depth to null, so callers can unbox them.
	 */
	public static class StreamUrl {
        public String url;
        public String format_id;
        public String track_id;

        // returned from /track/getFileUrl
        public Float sampling_rate = 44.100F;
        public Integer bit_depth = 16;
        public boolean sample = false;
    }
	
	/**
	 * Streaming rights of the account; login substitutes lossy-only rights when the response has
	 * none, and refuses an account that has neither lossless_streaming nor lossy_streaming.
	 */
	public static class QobuzUserCredentialsParameters {
		public boolean lossless_streaming;
		public boolean lossy_streaming;
		public boolean mobile_streaming;
		public boolean hires_streaming;
		public boolean hires_purchases_streaming;
	}
	
	public static class QobuzUserCredentials {
        String id;
        public QobuzUserCredentialsParameters parameters;
    }

    public static class QobuzUserDevice {
        public String id;
    }

    public static class QobuzUser {
        public String id;
        public QobuzUserCredentials credential;
        public QobuzUserDevice device;
    }
	
	/**
	 * Gson target of /user/login; login fails unless both user and user.credential are present.
	 */
	public static class Login {
        public String user_auth_token;
        public QobuzUser user;
    }

	/**
	 * One page of a list response: limit is the page size the server used, offset is where the
	 * page starts, and total is the full list size. getItems adds limit to the offset to ask for
	 * the next page.
	 */
	public static class PagedRequest<T> {
        public int limit;
        public int offset;
        public int total;
        public  List<T> items = Collections.emptyList();
	}

    /**
     * Base of the list responses whose page sits under a type-specific JSON key; each subclass
     * exposes its own field through getPage.
     */
    public static abstract class QobuzPagedContainer<T> {
        abstract PagedRequest<T> getPage();

        /**
         * Falls back to an empty page (no items, limit and total both 0) when the response left
         * the field null, so getItems ends its loop after that page.
         */
        private PagedRequest<T> get() {
            PagedRequest<T> page = getPage();
            if(page == null) {
                page = new PagedRequest<T>();
            }
            return page;
        }

        public List<T> getItems() {
            return get().items;
        }

        int getLimit() {
            return get().limit;
        }

        int getTotal() {
            return get().total;
        }
    }

    /**
     * The field name must match the JSON key of the response (here albums), because Gson maps by
     * field name; the same holds for the sibling containers.
     */
    public static class QobuzAlbums extends QobuzPagedContainer<QobuzAlbum> {
        private PagedRequest<QobuzAlbum> albums = new PagedRequest<QobuzAlbum>();

        @Override
        PagedRequest<QobuzAlbum> getPage() { return albums; }
    }
    
    public static class QobuzArtists extends QobuzPagedContainer<QobuzArtist> {
        private PagedRequest<QobuzArtist> artists = new PagedRequest<QobuzArtist>();

        @Override
        PagedRequest<QobuzArtist> getPage() { return artists; }
    }
    
    public static class QobuzTracks extends QobuzPagedContainer<QobuzTrack> {
        private PagedRequest<QobuzTrack> tracks = new PagedRequest<QobuzTrack>();

        @Override
        PagedRequest<QobuzTrack> getPage() { return tracks; }
    }

    public static class QobuzPlaylists extends QobuzPagedContainer<QobuzPlaylist> {
        private PagedRequest<QobuzPlaylist> playlists = new PagedRequest<QobuzPlaylist>();

        @Override
        PagedRequest<QobuzPlaylist> getPage() { return playlists; }
    }

	/** The kinds of featured albums album/getFeatured lists, in the order of the Discover titles. */
	public static class GetFeaturedParameters {
		/**
		 * Builds a new array on each call, so a caller may change the result freely.
		 */
		public static String[] getTypes() {
			return new String[] {"new-releases", "recent-releases", "press-awards", "editor-picks", "best-sellers",
					"most-streamed", "most-featured", "ideal-discography", "qobuzissims"};
		}
	}

	/**
	 * Gson target of an error body; only the message key is read.
	 */
	public static class QobuzRestError {
		public String message;
	}
	
	public static class QobuzGenre {
		public String id;
        public String name;
    }
	
	public static class QobuzGenres extends QobuzPagedContainer<QobuzGenre> {
		private PagedRequest<QobuzGenre> genres = new PagedRequest<QobuzGenre>();

		@Override
		PagedRequest<QobuzGenre> getPage() { return genres; }
	}

    /**
     * Retrofit 1 interface, served by the adapter that adds the user token. The paged endpoints
     * fix the page size in the path and take the offset. The search endpoints ask for 100 results
     * in one page and are never paged further.
     */
    public interface Qobuz {
        @GET("/favorite/getUserFavorites?type=albums&limit=500")
        QobuzAlbums getFavoriteAlbums(@Query("offset") int offset);

        @GET("/favorite/getUserFavorites?type=artists&limit=500")
        QobuzArtists getFavoriteArtists(@Query("offset") int offset);

        @GET("/favorite/getUserFavorites?type=tracks&limit=500")
        QobuzTracks getFavoriteTracks(@Query("offset") int offset);

        /**
         * Used by getArtistAlbums and, through it, by getAllArtistAppearances.
         */
        @GET("/artist/get?extra=albums&limit=500")
        QobuzAlbums getArtistAlbums(@Query("artist_id") String artistId,
                                    @Query("offset") int offset);

        /**
         * Carries no limit in its path, so getItems steps by whatever limit the response reports.
         */
        @GET("/artist/getSimilarArtists")
        QobuzArtists getArtistSimilar(@Query("artist_id") String artistId,
                                      @Query("offset") int offset);

        // Obtain users' purchased albums.
        @GET("/purchase/getUserPurchases?limit=500")
        QobuzAlbums getUserAlbumPurchases(@Query("offset") int offset);

        // Obtain users' purchased tracks.
        @GET("/purchase/getUserPurchases?limit=500")
        QobuzTracks getUserTrackPurchases(@Query("offset") int offset);

        // Obtain users' purchased tracks (just IDs).
        @GET("/purchase/getUserPurchasesIds")
        QobuzTracks getUserTrackPurchasesIds();

        // Obtains information about a playlist.
        @GET("/playlist/get?extra=tracks&limit=500")
        QobuzTracks getPlaylistTracks(@Query("playlist_id") String playlistId,
                                      @Query("offset") int offset);

        // Returns a list of featured albums.
        @GET("/album/getFeatured?limit=500")
        QobuzAlbums getFeaturedAlbums(@Query("genre_id") String genreId,
                                      @Query("type") String type,
                                      @Query("offset") int offset);

        /**
         * A single request; it is not paged through getItems.
         */
        @GET("/genre/list")
        QobuzGenres getGenres();

        /**
         * A signed request: getFileUrl computes request_sig from the format, the track id,
         * request_ts and the app secret.
         */
        @GET("/track/getFileUrl")
        StreamUrl getFileUrl(@Query("track_id") String track_id,
                             @Query("request_ts") long requestTs,
                             @Query("request_sig") String requestSig,
                             @Query("format_id") String format_id);

        /**
         * The password argument receives the MD5 of the plain password, which login computes.
         */
        @GET("/user/login")
        Login login(@Query("username") String username,
                    @Query("password") String password,
                    @Query("device_manufacturer_id") String device_manufacturer_id);

        /**
         * The favorite calls return Void, so only a thrown RetrofitError signals failure.
         */
        @GET("/favorite/create")
        Void addFavoriteAlbum(@Query("album_ids") String albumId);

        @GET("/favorite/delete")
        Void deleteFavoriteAlbum(@Query("album_ids") String albumId);

        @GET("/favorite/create")
        Void addFavoriteTrack(@Query("track_ids") String trackId);
        
        @GET("/favorite/delete")
        Void deleteFavoriteTrack(@Query("track_ids") String trackId);

        @GET("/favorite/create")
        Void addFavoriteArtist(@Query("artist_ids") String artistId);

        @GET("/favorite/delete")
        Void deleteFavoriteArtist(@Query("artist_ids") String artistId);

        /**
         * Paged by getUserPlaylists through fetchUserPlaylists.
         */
        @GET("/playlist/getUserPlaylists?limit=500")
        QobuzPlaylists getUserPlaylists(@Query("offset") int offset);

        // Search the Qobuz catalog for albums by Keyword.
        @GET("/album/search?limit=100" )
        QobuzAlbums searchAlbums(@Query("query") String query);

        // Search the Qobuz catalog for an Artist by Keyword.
        @GET("/artist/search?limit=100" )
        QobuzArtists searchArtists(@Query("query") String query);

        // Search the Qobuz catalog for tracks.
        @GET("/track/search?limit=100" )
        QobuzTracks searchTracks(@Query("query") String query);

        // Obtains information about an album.
        @GET("/album/get")
        QobuzAlbum getAlbum(@Query("album_id") String albumId);

        // Obtains information about a track.
        @GET("/track/get")
        QobuzTrack getTrack(@Query("track_id") String trackId);

        // Returns a list of featured playlists.
        @GET("/playlist/getFeatured?limit=500")
        QobuzPlaylists getFeaturedPlaylists(@Query("genre_ids") String genreId,
                                            @Query("type") String type ,
                                            @Query("offset") int offset);

        /**
         * events carries the one-element JSON array built by QobuzReportStreamingParams.toEvents.
         */
        @POST("/track/reportStreamingStart")
        public Void reportStreamingStart(@Query("events") String events);

        @POST("/track/reportStreamingEnd")
        public Void reportStreamingEnd(@Query("events") String events);
    }

    /**
     * Served by a second adapter that sends only X-App-Id and no user token; its signature leaves
     * out format_id.
     */
    public interface Qobuz2 {
        // Get file.
        @GET("/track/getFileUrl")
        StreamUrl getFileExtractUrl(@Query("track_id") String track_id,
                                    @Query("request_ts") long requestTs,
                                    @Query("request_sig") String requestSig);
    }

    /**
     * createRestAdapters sets both in the constructor, and they point at the API_URL of that
     * moment.
     */
    public Qobuz qobuz;
    public Qobuz2 qobuz2;
    /**
     * Only stored, logged by setLinnStatus and cleared by clearCredentials.
     */
    String linnStatus;

    /**
     * Set by login; getFileUrl reads it without a null check, so a successful login must come
     * first.
     */
    QobuzUserCredentialsParameters userCredentialParameters;
	/**
	 * Lazy cache of purchased track ids, filled by fetchTrackPurchasesOnce. Null means not loaded
	 * yet, and clearCredentials resets it.
	 */
	Map<String, Boolean> trackPurchasesIds;
	/**
	 * The first adapter's interceptor reads this on each request, so setting it through login or
	 * setUserAuthToken changes the header of every later call.
	 */
	String userAuthToken;
    String credentialId;
    String userId;
    /**
     * Sent with login. deviceId comes back from login, and while it is null both report methods
     * skip reporting.
     */
    String deviceManufacturerId;
    String deviceId;

    public QobuzClient() {
        createRestAdapters();
    }

    /**
     * Each fetch helper wraps one paged endpoint and returns a raw QobuzPagedContainer for the
     * PagedApiCall adapters in the public list getters.
     */
    private QobuzPagedContainer fetchArtistAlbums(String artistId, int offset) {
        return qobuz.getArtistAlbums(artistId, offset);
    }

    private QobuzPagedContainer fetchArtistSimilar(String artistId, int offset) {
        return qobuz.getArtistSimilar(artistId, offset);
    }

    /**
     * The two adapters differ in HTTP client and headers. The first sets UrlConnectionClient
     * explicitly and adds the user token when present; the second keeps Retrofit's default client
     * and sends only the app id.
     */
    private void createRestAdapters() {
        log.info("Qobuz: using " + API_URL);

        RestAdapter adapter = new RestAdapter.Builder()
                        .setClient(new retrofit.client.UrlConnectionClient())
                        .setEndpoint(API_URL)
                        .setRequestInterceptor(new RequestInterceptor() {
                                    @Override
                                    public void intercept(RequestFacade request) {
                                        request.addHeader("X-App-Id", _appId);

                                        // A null or empty token sends no header, so calls made
                                        // before login or setUserAuthToken go out without it.
                                        if (!StringUtils.isEmpty(QobuzClient.this.userAuthToken)) {
                                            request.addHeader("X-User-Auth-Token", QobuzClient.this.userAuthToken);
                                        }
                                    }
                                }
                        ).build();
        qobuz = adapter.create(Qobuz.class);

        adapter = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setRequestInterceptor(new RequestInterceptor() {
                            @Override
                            public void intercept(RequestFacade request) {
                                request.addHeader("X-App-Id", _appId);
                            }
                        }
                ).build();
        qobuz2 = adapter.create(Qobuz2.class);
    }

    private QobuzPagedContainer fetchFavoriteAlbums(int offset) {
        return qobuz.getFavoriteAlbums(offset);
    }

    /**
     * Reads the message key of a JSON error body; malformed JSON is logged, and the raw text is
     * returned as the message instead.
     */
    public static String extractUserError(String json) {
        try {
            QobuzRestError e;
            e = new com.google.gson.Gson().fromJson(json, QobuzRestError.class);
            return e.message;
        } catch (JsonSyntaxException e) {
            log.warning("bad JSON: " + e);
        }
        return json;
    }

    public static String extractUserError(final RetrofitError error) {
        return extractUserError(error, false);
    }

    /**
     * Turns a RetrofitError into text for the user, trying per-kind extraction first and then
     * generic fallbacks.
     */
    public static String extractUserError(final RetrofitError error, boolean gotJSONError) {
        String userError = null;

        switch (error.getKind()) {
            case HTTP:
                try {
                    // With gotJSONError, an HTTP error yields the raw body text, and a response or
                    // body that is absent leaves userError null for the fallbacks.
                    if (gotJSONError) {
                        Response response = error.getResponse();
                        if (response == null || response.getBody() == null) {
                            break;
                        }
                        userError = new String(((TypedByteArray) response.getBody()).getBytes());
                        break;
                    }

                    // Without gotJSONError, the body is parsed into QobuzRestError. A
                    // RuntimeException here or above, such as a body that is not a TypedByteArray,
                    // is swallowed so the fallbacks apply.
                    QobuzRestError e = (QobuzRestError) error.getBodyAs(QobuzRestError.class);
                    if (e != null) {
                        userError = e.message;
                    }
                } catch (RuntimeException e2) {
                }
                break;

            // Network errors get a fixed prefix plus the cause's message, e.g. "Network problem:
            // timeout"; without a cause message, the bare prefix stays.
            case NETWORK:
                userError = "Network problem";
                if (error.getCause() != null && error.getCause().getMessage() != null) {
                    userError = userError + ": " + error.getCause().getMessage();
                    break;
                }
                break;
        }

        // Other kinds, and any case still null here, fall back to the error's own message and then
        // to its toString.
        if (userError == null) {
            userError = error.getMessage();
        }
        if (userError == null) {
            userError = error.toString();
        }
        return userError;
    }

    /**
     * Loads the purchased track ids on first use with one request that is not paged, and skips ids
     * that are null or empty. The map is assigned before the request, so if the request throws,
     * the empty map stays cached and no reload happens until clearCredentials.
     */
    private void fetchTrackPurchasesOnce() {
        if (trackPurchasesIds == null) {
            trackPurchasesIds = new HashMap<String, Boolean>();

            QobuzTracks items = qobuz.getUserTrackPurchasesIds();

            for (QobuzTrack t : items.getItems()) {
                if (!StringUtils.isEmpty(t.id)) {
                    trackPurchasesIds.put(t.id, true);
                }
            }
        }
    }
    
    private QobuzPagedContainer fetchFavoriteArtists(int offset) {
        return qobuz.getFavoriteArtists(offset);
    }

    /**
     * Signs with the MD5 of "trackgetFileUrltrack_id" + trackId + requestTs + secret; e.g. track
     * 42 at second 1000 hashes "trackgetFileUrltrack_id421000" followed by the secret. The call
     * goes through qobuz2, so no user token is sent.
     */
    private StreamUrl getFileExtractUrl(String trackId) throws IOException {
        long requestTs = System.currentTimeMillis() / 1000L;
        String md5 = CommonUtils.md5OfUtf8(String.format("trackgetFileUrltrack_id%s%s%s", trackId, requestTs, _appSecret));

        return qobuz2.getFileExtractUrl(trackId, requestTs, md5);
    }

    /**
     * One page fetch for getItems: given an offset, it returns the container for the page that
     * starts there.
     */
    interface PagedApiCall<T> {
        public QobuzPagedContainer<T> call(int offset);
    };

    /**
     * Gathers a whole list page by page and stops when the next offset reaches the total, a page
     * is empty, the list reaches maxItems, or a page has null items. E.g. with limit 500 and total
     * 1200, it asks for offsets 0, 500 and 1000, and offset 1500 then ends the loop. The list is
     * not trimmed to maxItems.
     */
    private <T> List<T> getItems(PagedApiCall<T> call) {
        List<T> items = new ArrayList<T>();

        int offset = 0;
        QobuzPagedContainer<T> result;

        do {
            result = call.call(offset);
            // A page whose items key was a JSON null ends paging with what has been gathered so
            // far.
            if (result.getItems() == null) {
                break;
            }
            items.addAll(result.getItems());
            offset += result.getLimit();

        } while (offset < result.getTotal() && !result.getItems().isEmpty() && items.size() < maxItems);

        return items;
    }

    private QobuzPagedContainer fetchFavoriteTracks(int offset) {
        return qobuz.getFavoriteTracks(offset);
    }

    /**
     * Every value other than QUALITY_MP3 counts as lossless, including values that are not among
     * the constants.
     */
    public static boolean isLosslessQuality(String fileFormat) {
        return !fileFormat.equals(QUALITY_MP3);
    }

    private QobuzPagedContainer fetchFeaturedAlbums(String genreId, String type, int offset) {
        return qobuz.getFeaturedAlbums(genreId, type, offset);
    }

    /**
     * Sends the MD5 of the password rather than the plain text, along with deviceManufacturerId.
     * userCredentialParameters is written before the rights check. The token, the ids and the
     * stored username and password are written only after the check passes, so a refused login
     * keeps the previous ones.
     */
    private synchronized void login(String username, String password, boolean allowRetryHttp) throws QobuzNoStreamingRights, RetrofitError, RuntimeException {
    	Login credentials;
        try {
            credentials = qobuz.login(username, CommonUtils.md5OfUtf8(password), deviceManufacturerId);
        } catch(RetrofitError e) {
            throw e;
        } catch (IOException e) {
            // The MD5 helper declares IOException; here it surfaces as an unchecked error.
            throw new RuntimeException("could not compute MD5");
        }

        // A response without a user or a credential cannot supply the ids below, so login fails
        // outright.
        if (credentials.user == null || credentials.user.credential == null) {
            throw new RuntimeException("could not get user credential parameters");
        }

        userCredentialParameters = credentials.user.credential.parameters;
        // When the response has no parameters, the account is treated as lossy-only, which passes
        // the rights check below.
        if (userCredentialParameters == null) {
            userCredentialParameters = new QobuzUserCredentialsParameters();
            userCredentialParameters.lossless_streaming = false;
            userCredentialParameters.lossy_streaming = true;
            userCredentialParameters.mobile_streaming = false;
            userCredentialParameters.hires_purchases_streaming = false;
            userCredentialParameters.hires_streaming = false;
        }

        if (!userCredentialParameters.lossless_streaming && !userCredentialParameters.lossy_streaming) {
            throw new QobuzNoStreamingRights("Your Qobuz account does not allow lossy nor lossless streaming");
        }

        // From here on, the interceptor adds this token to every request on the first proxy.
        this.userAuthToken = credentials.user_auth_token;
        this.userId = credentials.user.id;

        this.username = username;
        this.password = password;

        // When the response has no device, deviceId keeps its previous value.
        if (credentials.user.device != null) {
            this.deviceId = credentials.user.device.id;
        }
        this.credentialId = credentials.user.credential.id;

        // Non-empty ids and the token are logged as "present" instead of their values; null or
        // empty ones are logged as they are.
        log.info(String.format(Locale.ROOT, "Qobuz login: device id: %s, username: %s, user id: %s, userAuthToken: %s, lossless: %s, lossy: %s, hires streaming: %s, hires purchases streaming: %s, mobile: %s",
                StringUtils.isEmpty(deviceId) ? deviceId : "present",
                StringUtils.isEmpty(username) ? username : "present",
                StringUtils.isEmpty(userId) ? userId : "present",
                StringUtils.isEmpty(userAuthToken) ? userAuthToken : "present",
                userCredentialParameters.lossless_streaming,
                userCredentialParameters.lossy_streaming,
                userCredentialParameters.hires_streaming,
                userCredentialParameters.hires_purchases_streaming,
                userCredentialParameters.mobile_streaming
                ));
    }
    
    private QobuzPagedContainer fetchFeaturedPlaylists(String genreId, String type,  int offset) {
        return qobuz.getFeaturedPlaylists(genreId, type, offset);
    }

    private QobuzPagedContainer fetchPlaylistTracks(String playlistId, int offset) {
        return qobuz.getPlaylistTracks(playlistId, offset);
    }

    private QobuzPagedContainer fetchUserAlbumPurchases(int offset) {
        return qobuz.getUserAlbumPurchases(offset);
    }

    private QobuzPagedContainer fetchUserPlaylists(int offset) {
        return qobuz.getUserPlaylists(offset);
    }

    /**
     * Switches the shared base URL to the http form for adapters built afterwards; existing
     * clients keep their URL.
     */
    public static void setUseHttp() {
        API_URL = API_URL_HTTP;
    }

    private QobuzPagedContainer fetchUserTrackPurchases(int offset) {
        return qobuz.getUserTrackPurchases(offset);
    }
    
    /**
     * True only when both a username and a password are stored; the token plays no part.
     */
    public synchronized boolean canLogin() {
    	return username != null && password != null;
    }
    
    /**
     * Clears the username but not the password, which is enough for canLogin to return false. The
     * user, device and credential ids stay, so stream reports still find a deviceId. Resetting
     * trackPurchasesIds makes the next use reload the purchases.
     */
    public synchronized void clearCredentials() {
        username = null;
        userAuthToken = null;
        linnStatus = null;
        userCredentialParameters = null;
        trackPurchasesIds = null;
    }

    public String getAppId() {
        return _appId;
    }

    /**
     * Like the other one-line list getters, this wraps a fetch helper in a PagedApiCall so
     * getItems can page through it.
     */
    public List<QobuzAlbum> getArtistAlbums(final String artistId) { return getItems(new PagedApiCall<QobuzAlbum>() { public QobuzPagedContainer<QobuzAlbum> call(int offset) { return fetchArtistAlbums(artistId, offset); } }); }

    public List<QobuzArtist> getArtistSimilar(final String artistId) { return getItems(new PagedApiCall<QobuzArtist>() { public QobuzPagedContainer<QobuzArtist> call(int offset) { return fetchArtistSimilar(artistId, offset); } }); }
    
    public List<QobuzAlbum> getFavoriteAlbums() { return getItems(new PagedApiCall<QobuzAlbum>() { public QobuzPagedContainer<QobuzAlbum> call(int offset) { return fetchFavoriteAlbums(offset); } }); }
    
    /**
     * Sorts with the newest favourite first because the comparator swaps lhs and rhs. E.g. lhs 200
     * against rhs 100 gives l 100 < r 200, which returns -1 and puts 200 first.
     */
    public List<QobuzArtist> getFavoriteArtists() {
    	List<QobuzArtist> artists = getItems(new PagedApiCall<QobuzArtist>() { public QobuzPagedContainer<QobuzArtist> call(int offset) { return fetchFavoriteArtists(offset); } });
        Collections.sort(artists, new Comparator<QobuzArtist>() {
            @Override
            public int compare(QobuzArtist lhs, QobuzArtist rhs) {
                long l = rhs.favorited_at;
                long r = lhs.favorited_at;
                return (l < r) ? -1 : ((l == r) ? 0 : 1);
            }
        });
		return artists;
    }

    public List<QobuzTrack> getFavoriteTracks() { return getItems(new PagedApiCall<QobuzTrack>() { public QobuzPagedContainer<QobuzTrack> call(int offset) { return fetchFavoriteTracks(offset); } }); }

    public List<QobuzAlbum> getFeaturedAlbums(final String genreId, final String type) { return getItems(new PagedApiCall<QobuzAlbum>() { public QobuzPagedContainer<QobuzAlbum> call(int offset) { return fetchFeaturedAlbums(genreId, type, offset); } }); }

    public List<QobuzPlaylist> getFeaturedPlaylists(final String genreId, final String type) { return getItems(new PagedApiCall<QobuzPlaylist>() { public QobuzPagedContainer<QobuzPlaylist> call(int offset) { return fetchFeaturedPlaylists(genreId, type, offset); } }); }

    /**
     * Chooses between two signed requests. Requires a prior login, since it reads
     * userCredentialParameters. Accounts without mobile_streaming load the purchased ids first.
     */
    public StreamUrl getFileUrl(String trackId, String quality) throws IOException {
        StreamUrl streamUrl = null;
        if(!this.userCredentialParameters.mobile_streaming) {
            this.fetchTrackPurchasesOnce();
            // Tracks absent from the purchased ids use the extract endpoint, which sends no
            // format. Purchased tracks, mobile accounts and a null extract result fall through to
            // the format request.
            if (!this.trackPurchasesIds.containsKey(trackId)) {
                streamUrl = this.getFileExtractUrl(trackId);
            }
        }
        if(streamUrl == null) {
            long requestTs = System.currentTimeMillis() / 1000L;
            // Signature over the format and the track: quality 27, track 42 at second 1000 hashes
            // "trackgetFileUrlformat_id27track_id421000" followed by the secret.
            String md5 = CommonUtils.md5OfUtf8(String.format("trackgetFileUrlformat_id%strack_id%s%s%s", quality, trackId, requestTs, _appSecret));
            streamUrl = qobuz.getFileUrl(trackId, requestTs, md5, quality);
        }

        // Gson keeps the field defaults only when the keys are absent; a JSON null replaces them,
        // so they are restored here.
        if (streamUrl.sampling_rate == null) {
            streamUrl.sampling_rate = 44.100F;
        }
        if (streamUrl.bit_depth == null) {
            streamUrl.bit_depth = 16;
        }

        // Only a url that is present is normalized; a null url is returned unchanged.
        if (streamUrl.url != null) {
            streamUrl.url = UrlUtils.normalizeUrl(streamUrl.url);
        }

        return streamUrl;
    }

    /** The artist whose name is the given one (case aside), found by search; null when none is. */
    public QobuzArtist getArtistIdByName(String name) {
        // Uses one search request that is not paged. The first case-insensitive name match wins,
        // and artists without a name are skipped.
        for (QobuzArtist artist : qobuz.searchArtists(name).getItems()) {
            if (artist.name != null && artist.name.equalsIgnoreCase(name)) {
                return artist;
            }
        }
        return null;
    }

    /** The tracks the artist performs on, over the artist's albums. */
    public List<QobuzTrack> getAllArtistAppearances(String artistId) {
        // Makes one album/get request per album of the artist and keeps only the tracks whose
        // performer is the artist or has no performer set.
        List<QobuzTrack> tracks = new ArrayList<QobuzTrack>();
        for (QobuzAlbum album : getArtistAlbums(artistId)) {
            for (QobuzTrack track : qobuz.getAlbum(album.id).getTracks().items) {
                if (track.performer == null || artistId.equals(track.performer.id)) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    /**
     * The first album of an album search whose title (or, with filterOnArtistName, artist name)
     * is the query (exactMatch, case aside) or holds it; null when none does.
     */
    public QobuzAlbum searchQobuzAlbum(String query, boolean filterOnArtistName, boolean exactMatch) {
        // Both sides are lowercased with Locale.ROOT. E.g. the query "Blue" without exactMatch
        // matches the title "Songs in Blue" because it holds "blue"; with exactMatch, only a title
        // equal to "blue" in any case matches.
        String q = query.toLowerCase(Locale.ROOT);
        for (QobuzAlbum album : qobuz.searchAlbums(query).getItems()) {
            // With filterOnArtistName, albums without an artist or an artist name are skipped by
            // the null check below.
            String name = filterOnArtistName ? (album.artist == null ? null : album.artist.name) : album.title;
            if (name == null) continue;
            name = name.toLowerCase(Locale.ROOT);
            if (exactMatch ? name.equals(q) : name.contains(q)) {
                return album;
            }
        }
        return null;
    }

    public String getLinnStatus() {
        return linnStatus;
    }

    public List<QobuzTrack> getPlaylistTracks(final String playlistId) { return getItems(new PagedApiCall<QobuzTrack>() { public QobuzPagedContainer<QobuzTrack> call(int offset) { return fetchPlaylistTracks(playlistId, offset); } }); }

    public List<QobuzAlbum> getUserAlbumPurchases() { return getItems(new PagedApiCall<QobuzAlbum>() { public QobuzPagedContainer<QobuzAlbum> call(int offset) { return fetchUserAlbumPurchases(offset); } }); }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public QobuzUserCredentialsParameters getUserCredentialParameters() { return userCredentialParameters; }

    public List<QobuzPlaylist> getUserPlaylists() { return getItems(new PagedApiCall<QobuzPlaylist>() { public QobuzPagedContainer<QobuzPlaylist> call(int offset) { return fetchUserPlaylists(offset); } }); }

    public List<QobuzTrack> getUserTrackPurchases() { return getItems(new PagedApiCall<QobuzTrack>() { public QobuzPagedContainer<QobuzTrack> call(int offset) { return fetchUserTrackPurchases(offset); } }); }

    public String getUsername() {
        return username;
    }
    
    public synchronized boolean hasUserAuthToken() {
    	return userAuthToken != null;
    }
    
    /**
     * Exact, case-sensitive lookup in a fixed list, so "fr" or null give false.
     */
    public boolean isAvailableForCountryCode(String countryCode) {
    	List<String> countryCodes = Arrays.asList(new String[] {"FR", "DE", "GB", "CH", "BE", "NL", "LU", "AT", "IE"});
    	return countryCodes.contains(countryCode);
    }
    
    /**
     * True until setAppId replaces the default value.
     */
    public boolean isDefaultAppId() {
        return DEFAULT_APP_ID.equals(_appId);
    }
    
    /**
     * Logs in again with the stored username and password.
     */
    public void login() throws QobuzNoStreamingRights, RetrofitError, RuntimeException  {
    	login(this.username, this.password);
    }

    public void login(String username, String password) throws QobuzNoStreamingRights, RetrofitError, RuntimeException  {
    	login(username, password, true);
    }

    /**
     * Body of a streaming report, serialized by Gson under these field names. The initializers
     * copy userId, credentialId and deviceId at construction and stamp the date in whole seconds;
     * duration stays 0 unless the four-argument constructor is used.
     */
    private class QobuzReportStreamingParams {
        String user_id = QobuzClient.this.userId;
        long date = System.currentTimeMillis() / 1000L;
        int duration = 0;
        boolean online = true;
        String intent = "streaming";

        String credential_id = QobuzClient.this.credentialId;
        String device_id = QobuzClient.this.deviceId;
        boolean local = false;

        String track_id;
        boolean purchase;
        String format_id;
        boolean sample;

        /**
         * The purchase flag loads the purchased ids with a request on first use, so a failing
         * request throws from here, inside the callers' try blocks.
         */
        QobuzReportStreamingParams(String trackId, String formatId, boolean sample) {
            this.track_id = trackId;

            QobuzClient.this.fetchTrackPurchasesOnce();
            purchase = QobuzClient.this.trackPurchasesIds.containsKey(trackId);

            this.format_id = formatId;
            this.sample = sample;
        }

        QobuzReportStreamingParams(String trackId, String formatId, boolean sample, int duration) {
            this(trackId, formatId, sample);
            this.duration = duration;
        }

        /**
         * Wraps the single JSON object in brackets, giving a one-element array such as [{...}].
         */
        public String toEvents() {
            return String.format("[%s]", new com.google.gson.Gson().toJson(this));
        }
    }


    /**
     * Returns false without reporting when deviceId is null, which it stays unless a login
     * response had a device, or when duration is 0 or less. The params are built inside the try,
     * so a RetrofitError from the purchases lookup or the report is logged and gives false; other
     * exceptions propagate.
     */
    public boolean reportStreamEnd(String trackId, String formatId, boolean sample, int duration) {
        if(deviceId == null) {
            log.warning("Qobuz: reportStreamEnd: no device id, not reporting");
            return false;
        }

        if(duration <= 0) {
            log.warning("Qobuz: reportStreamEnd: invalid duration, not reporting");
            return false;
        }

        log.info(String.format(Locale.ROOT, "Qobuz: reportStreamEnd: trackId: %s, formatId: %s, sample: %s, duration: %d", trackId, formatId, sample, duration));

        try {
            qobuz.reportStreamingEnd(new QobuzReportStreamingParams(trackId, formatId, sample, duration).toEvents());
            return true;
        } catch (RetrofitError e) {
            log.warning("Qobuz: reportStreamEnd failed: " + e);
        }
        return false;
    }

    /**
     * Same deviceId check and error handling as reportStreamEnd, but without a duration, so the
     * report sends duration 0.
     */
    public boolean reportStreamStart(String trackId, String formatId, boolean sample) {
        if(deviceId == null) {
            log.warning("Qobuz: reportStreamStart: no device id, not reporting");
            return false;
        }

        log.info(String.format("Qobuz: reportStreamStart: trackId: %s, formatId: %s, sample: %s", trackId, formatId, sample));

        try {
            qobuz.reportStreamingStart(new QobuzReportStreamingParams(trackId, formatId, sample).toEvents());
            return true;
        } catch (RetrofitError e) {
            log.warning("Qobuz: reportStreamStart failed: " + e);
        }
        return false;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    public  void setAppSecret(String appSecret) {
        _appSecret = appSecret;
    }
    
    public void setDeviceManufacturerId(String deviceManufacturerId) {
        this.deviceManufacturerId = deviceManufacturerId;
    }
    
    public void setLinnStatus(String linnStatus) {
        this.linnStatus = linnStatus;
        log.info("Qobuz: Linn status: " + linnStatus);
    }
    
    /**
     * Applies to later getItems calls; a value of 0 or less still fetches the first page, because
     * the loop checks it only after each page.
     */
    public void setMaxItems(int maxItems) {
    	this.maxItems = maxItems;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Lets a stored token be reused without a login; the interceptor sends it from the next
     * request on, while the log shows only whether it is set.
     */
    public void setUserAuthToken(String userAuthToken) {
    	this.userAuthToken = userAuthToken;
        log.info("Qobuz: user auth token: " + (StringUtils.isEmpty(userAuthToken) ? "unset" : "set"));
    }
    
    public void setUsername(String username) {
    	this.username = username;
        log.info(String.format("Qobuz: username: %s", StringUtils.isEmpty(username) ? "unset" : "set"));
    }

    /**
     * getFavoriteArtists sorts on favorited_at, and both art URL getters return the same picture.
     */
    public static class QobuzArtist {
        public String id;
        public String name;
        public String picture;
        public long favorited_at;

        public String getAlbumArtUrl()          { return picture; }
        public String getThumbnailAlbumArtUrl() { return picture; }
    }
    
    /**
     * Gson target for album responses; tracks holds data only where the response has a tracks key,
     * such as album/get, and stays an empty page otherwise.
     */
    public static class QobuzAlbum {
        public String id;
        public String title;
        public  String description;
        public boolean streamable;
        public QobuzArtist artist;
        public String released_at;
        public int tracks_count;
        public Integer maximum_bit_depth;
        public Double maximum_sampling_rate;
        public boolean hires;
        public boolean hires_streamable;
        public QobuzGenre genre;
        public QobuzLabel label;
        public QobuzImage image;
        public List<QobuzGoodie> goodies;

        private PagedRequest<QobuzTrack> tracks = new PagedRequest<QobuzTrack>();

        /**
         * Shared by all albums; it formats in the JVM's default time zone.
         */
        static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Builds HTML: one link per goodie that has both a name and a URL (original_url is
         * preferred over url), then the description. E.g. a goodie named Booklet at u plus
         * description d gives <a href="u">Booklet</a><br><br>d. Returns null when nothing was
         * added.
         */
        public String getAggregatedDescription() {
            StringBuilder sb = new StringBuilder();

            if(goodies != null) {
                for (QobuzGoodie g : goodies) {
                    String url = g.original_url;
                    if(url == null) {
                        url = g.url;
                    }

                    if(StringUtils.isEmpty(g.name) || StringUtils.isEmpty(url)) {
                        continue;
                    }

                    // This renames the goodie object itself, so later reads of g.name see the new
                    // name too.
                    if(g.file_format_id == 21) {
                        g.name = "Digital booklet";
                    }
                    sb.append(String.format("<a href=\"%s\">%s</a><br><br>", url, g.name));
                }
            }

            if (!StringUtils.isEmpty(this.description)) {
                sb.append(this.description);
            }
            String result = sb.toString();
            return result.isEmpty() ? null : result;
        }

        public String getAlbumArtUrl() {
            if(this.image == null || StringUtils.isEmpty(this.image.large)) {
                return null;
            }
            return UrlUtils.normalizeUrl(this.image.large);
        }

        /**
         * released_at holds seconds, which are multiplied by 1000 for Date; a value that is not a
         * whole number gives null.
         */
        public String getDate() {
            if(this.released_at == null) return null;
            Long l = CommonUtils.parseLongOrNull(this.released_at);
            if(l == null) return null;
            return simpleDateFormat.format(new Date(l * 1000L));
        }

        public String getGenre() {
            return this.genre == null ? null : this.genre.name;
        }

        public String getLabel() {
            return this.label == null ? null : this.label.name;
        }

        public String getThumbnailAlbumArtUrl() {
            if(this.image == null || StringUtils.isEmpty(this.image.small)) {
                return null;
            }
            return UrlUtils.normalizeUrl(this.image.small);
        }

        /**
         * Replaces a null left by a JSON null, so callers such as getAllArtistAppearances can read
         * items directly.
         */
        public PagedRequest<QobuzTrack> getTracks() {
            if(tracks == null) {
                tracks = new PagedRequest<QobuzTrack>();
            }
            return tracks;
        }
    }
    
    public static class QobuzTrackAudioInfo {
        public Double replaygain_track_gain;
        public Double replaygain_track_peak;

        /**
         * True only when both the gain and the peak are present.
         */
        public boolean isValid() {
            return replaygain_track_peak != null && replaygain_track_gain != null;
        }
    }
    
    public static class QobuzTrack {
        public String id;

        public Integer duration;
        public Integer track_number;
        public Integer media_number;
        public String title;
        public String version;

        public String performers;
        public QobuzArtist composer;
        public QobuzArtist performer;
        public QobuzAlbum album;
        public String work;

        public  boolean hires;
        public boolean hires_streamable;
        public Integer maximum_bit_depth;

        /**
         * Stays true when the response has no streamable key.
         */
        public boolean streamable = true;
        public Double maximum_sampling_rate;

        public QobuzTrackAudioInfo audio_info;

        public String getAlbum() { return this.album == null ? null : this.album.title; }

        public String getArtist() { return this.performer == null ? null : this.performer.name; }

        public String getComposer() { return this.composer == null ? null : this.composer.name; }

        /**
         * E.g. title Song and version Live give "Song (Live)"; an empty title gives null even when
         * a version is set.
         */
        public String getTitleWithVersion() {
            if(StringUtils.isEmpty(this.title)) return null;
            return StringUtils.isEmpty(this.version) ? this.title : String.format("%s (%s)", this.title, this.version) ;
        }
    }
    
    public static class QobuzPlaylist {
        public String id;
        public String name;
        public String description;

        public List<String> images300;
        
        /**
         * Returns the first entry of images300, or null when the list is null or empty; no
         * thumbnail is offered, so getThumbnailAlbumArtUrl always returns null.
         */
        public String getAlbumArtUrl() { return (images300 == null || images300.isEmpty()) ? null : images300.get(0); }

        public String getThumbnailAlbumArtUrl() {
            return null;
        }
    }
    
    public static class QobuzLabel {
    	public String name;
    	public String id;
    }
    
    /**
     * Extra material of an album, which getAggregatedDescription renders as links.
     */
    public static class QobuzGoodie {
    	public String name;
    	public int file_format_id;
    	public String url;
    	public String original_url;
    }
    
    public static class QobuzImage {
    	public String small;
    	public String large;
    }
}
