/*
 * Wraps a music-streaming REST API behind Retrofit proxies, with Gson-mapped model classes, paging
 * helpers and two login flows. createRestAdapters builds five proxies on one endpoint that differ
 * in the query parameters and headers their interceptors add. The interceptors read the mutable
 * userId, countryCode, sessionId, token and OAuth2 token fields at request time, so state set by
 * login or the setters reaches every later call. Public list methods fetch page zero and then let
 * convertPagedRequest or convertFavoritePagedRequest follow getNextPage until the reported total
 * or a per-type cap is reached. Login either posts username and password with the client token or,
 * once setUsingOAuth2 has supplied a client id, uses a PKCE authorization-code flow
 * (getOAuth2LoginUrl, then handleRedirectUriCode) and a refresh grant on each login. Both login
 * paths end by loading the session and the subscription limits that clampAudioQuality uses.
 */
package com.evvera.tidal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.ByteCodec;
import app.audio.UrlUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

import org.apache.commons.lang3.StringUtils;

public class TidalClient {

    /**
     * Gson fills these model classes from response JSON by field name, so renaming a public field
     * silently leaves it null unless the JSON key changes too.
     */
    public static class TidalAlbum {
        public String id;
        public String title;
        public Boolean streamReady;
        public TidalArtist artist;
        public Boolean allowStreaming;
        public Integer numberOfTracks;
        public String audioQuality;
        public String cover;
        public String releaseDate;
        public String type;
        public String description;
        public String genre;

        /**
         * Returns null when cover is empty; otherwise getImageUrl turns the cover id into a
         * 750x750 image path, and the thumbnail below does the same at 160x160.
         */
        public String getAlbumArtUrl() {
            return getImageUrl(cover, 750, 750);
        }

        public String getThumbnailAlbumArtUrl() {
            return getImageUrl(cover, 160, 160);
        }
    }

    public static class TidalArtist {
        public String id;
        public String name;
        public String picture;

        public String getAlbumArtUrl() {
            return getImageUrl(picture, 320, 320);
        }

        public String getThumbnailAlbumArtUrl() {
            return getImageUrl(picture, 160, 160);
        }
    }

    public static class TidalVideo {
        public String id;
        public String title;
        public Integer duration;
        public String releaseDate;
        public String imageId;
        public String image;
        public TidalArtist artist;
        public Boolean streamReady;

        /**
         * Video images use a 3:2 frame, 750x500 large and 160x107 as thumbnail, and are built from
         * imageId rather than the image field.
         */
        public String getAlbumArtUrl() {
            return getImageUrl(imageId, 750, 500);
        }

        public String getThumbnailAlbumArtUrl() {
            return getImageUrl(imageId, 160, 107);
        }
    }

    public static class TidalTrack {
        public String id;
        public String title;
        public Integer trackNumber;
        public Integer volumeNumber;
        public TidalAlbum album;
        public Integer duration;
        public TidalArtist artist;
        public String audioQuality;
        public Double peak;
        public Double replayGain;
        public Boolean streamReady;
        public Boolean allowStreaming;
    }

    /**
     * Album item entries nest the track under item; getAlbumTracks unwraps it and skips entries
     * whose item is null.
     */
    public static class TidalTrackItem {
        TidalTrack item;
    }

    public static class TidalPlaylist {
        public String uuid;
        public String title;
        public String image;
        public String description;

        public String getAlbumArtUrl() {
            return getImageUrl(image, 640, 428);
        }

        public String getThumbnailAlbumArtUrl() {
            return getImageUrl(image, 160, 107);
        }
    }

    /**
     * The two subclasses below bind T so that Gson, resolving the type variable through the
     * generic superclass, can build item as a track or as a video; both mix endpoints share a path
     * and differ only in this return type.
     */
    public static class TidalMyMixesItem<T> {
        public T item;
        public String type;
    }

    public static class TidalMusicMyMixesItem extends TidalMyMixesItem<TidalTrack> {

    }

    public static class TidalVideoMyMixesItem extends TidalMyMixesItem<TidalVideo> {

    }

    /**
     * A marker track that carries only volumeNumber; getAlbumTracks inserts one before each disc's
     * tracks when an album has more than one volume.
     */
    public static class TidalTrackSeparator extends TidalTrack {
        public TidalTrackSeparator(Integer volumeNumber) {
            this.volumeNumber = volumeNumber;
        }
    }

    /**
     * limit, offset and totalNumberOfItems come from each page's response and drive getNextPage.
     */
    public static class BasePagedRequest {
        public Integer limit;
        public Integer offset;
        public Integer totalNumberOfItems;
    }

    public static class PagedRequest<T> extends BasePagedRequest {
        public List<T> items;

        /**
         * The base version returns null, so a plain PagedRequest, as returned by TidalNoSession
         * and TidalRadio, yields only its first page; subclasses override it to call their
         * endpoint again with the advanced offset.
         */
        PagedRequest<T> doNextPageCall(TidalClient client, String... params) {
            return null;
        }

        /**
         * Upper bound on how deep paging goes regardless of the server total; search requests
         * lower it to TidalSearch.maxNumberOfItems.
         */
        public int getMaxTotalNumberOfItems() {
            return 5000;
        }

        /**
         * Advances offset by one page and stops when the new offset reaches the smaller of the
         * total and the cap; with limit 50 and total 120, offsets 50 and 100 are fetched and 150
         * returns null, while a total of 8000 stops at 5000.
         */
        PagedRequest<T> getNextPage(TidalClient client, String... params) {
            offset += limit;
            if (limit <= 0 || offset >= Math.min(totalNumberOfItems, getMaxTotalNumberOfItems()))
                return null;
            return doNextPageCall(client, params);
        }
    }

    /**
     * Same paging scheme as PagedRequest, but items are wrapped with their creation date and the
     * next page comes from the Tidal proxy, whose interceptor supplies {userId}.
     */
    public abstract static class FavoritePagedRequest<T> extends BasePagedRequest {
        public ArrayList<TidalFavoriteItem<T>> items;

        abstract FavoritePagedRequest<T> doNextPageCall(Tidal tidal);

        public int getMaxTotalNumberOfItems() {
            return 5000;
        }

        /**
         * With limit 50 and total 75, the offset-50 page is fetched and the next advance to 100
         * ends paging.
         */
        FavoritePagedRequest<T> getNextPage(Tidal tidal) {
            offset += limit;
            if (offset >= Math.min(totalNumberOfItems, getMaxTotalNumberOfItems())) return null;
            return doNextPageCall(tidal);
        }
    }

    public static class AlbumFavoritePagedRequest extends FavoritePagedRequest<TidalAlbum> {
        /**
         * Each favorite type re-calls its own endpoint with the offset already advanced by
         * getNextPage.
         */
        AlbumFavoritePagedRequest doNextPageCall(Tidal tidal) { return tidal.getFavoriteAlbums(offset); }
    }

    public static class ArtistFavoritePagedRequest extends FavoritePagedRequest<TidalArtist> {
        ArtistFavoritePagedRequest doNextPageCall(Tidal tidal) { return tidal.getFavoriteArtists(offset); }
    }

    public static class TrackFavoritePagedRequest extends FavoritePagedRequest<TidalTrack> {
        TrackFavoritePagedRequest doNextPageCall(Tidal tidal) { return tidal.getFavoriteTracks(offset); }
    }

    public static class PlaylistFavoritePagedRequest extends FavoritePagedRequest<TidalPlaylist> {
        PlaylistFavoritePagedRequest doNextPageCall(Tidal tidal) { return tidal.getFavoritePlaylists(offset); }
    }

    public static class PromotionPagedRequest extends PagedRequest<TidalPromotion> {
        /**
         * params[0] must be the promotion group, which getPromotions passes as the only page
         * parameter.
         */
        PromotionPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getPromotions(params[0], offset);
        }
    }

    public static class AlbumTracksPagedRequest extends PagedRequest<TidalTrackItem> {
        AlbumTracksPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getAlbumTracks(params[0], offset);
        }
    }

    public static class PlaylistTracksPagedRequest extends PagedRequest<TidalTrack> {
        PlaylistTracksPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getPlaylistTracks(params[0], offset);
        }
    }

    public static class MusicMyMixTracksPagedRequest extends PagedRequest<TidalMusicMyMixesItem> {
        MusicMyMixTracksPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getMusicMyMixTracks(params[0], offset);
        }
    }

    public static class VideoMyMixTracksPagedRequest extends PagedRequest<TidalVideoMyMixesItem> {
        VideoMyMixTracksPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getVideoMyMixTracks(params[0], offset);
        }
    }

    public static class PlaylistPagedRequest extends PagedRequest<TidalPlaylist> {
        /**
         * Ignores params because the user's playlists are keyed only by the userId path value
         * added by the interceptor.
         */
        PlaylistPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getPlaylists(offset);
        }
    }

    public static class SearchTracksPagedRequest extends PagedRequest<TidalTrack> {
        /**
         * Search pages go through the tidalSearch proxy and stop at 500 items; with the OAuth2
         * page size of 50 that is at most ten requests.
         */
        SearchTracksPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidalSearch.searchTracks(params[0], offset);
        }

        public int getMaxTotalNumberOfItems() {
            return TidalSearch.maxNumberOfItems;
        }
    }

    public static class SearchAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
        SearchAlbumsPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidalSearch.searchAlbums(params[0], offset);
        }

        public int getMaxTotalNumberOfItems() {
            return TidalSearch.maxNumberOfItems;
        }
    }

    public static class SearchArtistsPagedRequest extends PagedRequest<TidalArtist> {
        SearchArtistsPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidalSearch.searchArtists(params[0], offset);
        }

        public int getMaxTotalNumberOfItems() {
            return TidalSearch.maxNumberOfItems;
        }
    }

    public static class ArtistAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
        ArtistAlbumsPagedRequest doNextPageCall(TidalClient client, String... params) {
            // Needs two parameters in the order artistId, filter, matching what getArtistAlbums
            // passes to convertPagedRequest.
            return client.tidal.getArtistAlbums(params[0], params[1], offset);
        }
    }

    public static class ArtistTopTracksPagedRequest extends PagedRequest<TidalTrack> {
        ArtistTopTracksPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getArtistTopTracks(params[0], offset);
        }
    }

    public static class ArtistVideosPagedRequest extends PagedRequest<TidalVideo> {
        ArtistVideosPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getArtistVideos(params[0], offset);
        }
    }

    public static class ArtistPlaylistsCreatedByPagedRequest extends PagedRequest<TidalPlaylist> {
        ArtistPlaylistsCreatedByPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getArtistPlaylistsCreatedBy(params[0], offset);
        }
    }

    public static class ArtistPlaylistsIncludingPagedRequest extends PagedRequest<TidalPlaylist> {
        ArtistPlaylistsIncludingPagedRequest doNextPageCall(TidalClient client, String... params) {
            return client.tidal.getArtistPlaylistsIncluding(params[0], offset);
        }
    }

    public static class TidalFavoriteItem<T> {
        /**
         * created is the key FAVORITE_ITEM_COMPARATOR sorts on; a null date makes the item compare
         * equal to everything.
         */
        public Date created;
        public T item;
    }

    /**
     * Only subStatus and userMessage are read from an error body; the extractUserError methods
     * return userMessage.
     */
    private static class TidalRestError {
        public int subStatus;
        public String userMessage;
    }

    public static class Session {
        public String sessionId, userId, countryCode, subscriptionType, profileId;
    }

    public static class TidalSubscriptionDetails {
        public String type;
        public boolean premiumAccess;
        public String highestSoundQuality;
    }

    /**
     * retrieveSubscriptionDetails reads status and the top-level highestSoundQuality, not the copy
     * nested in subscription.
     */
    public static class TidalSubscription {
        public String status;
        public TidalSubscriptionDetails subscription;
        public String highestSoundQuality;
    }


    public static class TidalPromotion {
        public String header;
        public String subHeader;
        public String text;
        public String type;
        public String imageURL;

        public String artifactId;
    }

    /**
     * Adds no fields; it gives the featured list its own element type while reusing the genre
     * fields and image URL.
     */
    public static class TidalFeatureCategory extends TidalGenre {

    }

    public static class TidalGenre {
        public String name;
        public String path;
        public String image;   // w460,h306
        public boolean hasTracks;
        public boolean hasVideos;
        public boolean hasAlbums;
        public boolean hasArtists;
        public boolean hasPlaylists;

        public String getAlbumArtUrl() {
            return getImageUrl(image, 460, 306);
        }
    }

    /**
     * Moods use a square 342x342 image built with the same dash-to-slash path scheme as
     * getImageUrl.
     */
    public static class TidalMood extends TidalGenre {
        @Override
        public String getAlbumArtUrl() {
            if (StringUtils.isEmpty(image)) return null;
            return String.format(Locale.US, "%s/%s/%dx%d.jpg",
                    API_IMAGES_URL,
                    StringUtils.replaceChars(image, '-', '/'),
                    342, 342);
        }
    }

    /**
     * Mirrors the nested page layout rows, then modules, then pagedList, then items; Gson fills
     * the inner classes from that JSON.
     */
    public static class TidalMyMixes {

        class Row {
            public List<Module> modules;
        }
        class Module {
            public PagedList pagedList;
        }
        class PagedList {
            public List<TidalMyMixItem> items;
        }
        public List<Row> rows;

        /**
         * Reads only the first module of the first row; returns null if rows, modules or pagedList
         * is missing and an empty list if only items is missing, so callers must handle both.
         */
        public List<TidalMyMixItem> getMixes() {

            if (rows == null || rows.isEmpty()) {
                log.severe("rows is null or empty");
                return null;
            }
            Row row = rows.get(0);
            if (row.modules == null || row.modules.isEmpty()) {
                log.severe("modules is null or empty");
                return null;
            }
            Module module = rows.get(0).modules.get(0);
            if (module.pagedList == null) {
                log.severe("pagedList is null");
                return null;
            }

            List<TidalMyMixItem> mixes = module.pagedList.items;
            if (mixes == null) {
                log.severe("items is null");
                mixes = Collections.emptyList();
            }
            return mixes;
        }
    }

    /**
     * Served by the tidalNoSession proxy, which sends the client token, countryCode and limit 9999
     * but no Authorization or session header; the PagedRequest results have no next-page call, so
     * each returns one page.
     */
    public interface TidalNoSession {
        @GET("/featured")
        List<TidalFeatureCategory> getFeaturedCategories();

        @GET("/featured/{name}/albums")
        PagedRequest<TidalAlbum> getFeaturedAlbums(@Path("name") String name);

        @GET("/featured/{name}/tracks")
        PagedRequest<TidalTrack> getFeaturedTracks(@Path("name") String name);

        @GET("/featured/{name}/playlists")
        PagedRequest<TidalPlaylist> getFeaturedPlaylists(@Path("name") String name);

        @GET("/featured/{name}/videos")
        PagedRequest<TidalVideo> getFeaturedVideos(@Path("name") String name);

        @GET("/genres")
        List<TidalGenre> getGenres();

        @GET("/moods")
        List<TidalMood> getMoods();

        @GET("/moods/{name}/playlists")
        PagedRequest<TidalPlaylist> getMoodPlaylists(@Path("name") String name);

        @GET("/rising/new/albums")
        PagedRequest<TidalAlbum> getRisingAlbums();

        @GET("/rising/new/tracks")
        PagedRequest<TidalTrack> getRisingTracks();

        @GET("/genres/{name}/albums")
        PagedRequest<TidalAlbum> getGenreAlbums(@Path("name") String name);

        @GET("/genres/{name}/artists")
        PagedRequest<TidalArtist> getGenreArtists(@Path("name") String name);

        @GET("/genres/{name}/playlists")
        PagedRequest<TidalPlaylist> getGenrePlaylists(@Path("name") String name);

        @GET("/genres/{name}/tracks")
        PagedRequest<TidalTrack> getGenreTracks(@Path("name") String name);
    }

    /**
     * Radio results are plain PagedRequests, so getArtistRadio and getTrackRadio return only the
     * first page, sized by the radio proxy's limit of 100, or 50 in OAuth2 mode.
     */
    public interface TidalRadio {
        int maxNumberOfItems = 100;

        @GET("/artists/{id}/radio")
        PagedRequest<TidalTrack> getArtistRadio(@Path("id") String artistId);

        @GET("/tracks/{trackId}/radio")
        PagedRequest<TidalTrack> getTrackRadio(@Path("trackId") String trackId);
    }

    public interface TidalSearch {
        /**
         * Cap used by the search paged requests' getMaxTotalNumberOfItems.
         */
        int maxNumberOfItems = 500;

        @GET("/search/albums")
        SearchAlbumsPagedRequest searchAlbums(@Query("query") String query, @Query("offset") int offset);

        @GET("/search/artists")
        SearchArtistsPagedRequest searchArtists(@Query("query") String query, @Query("offset") int offset);

        @GET("/search/tracks")
        SearchTracksPagedRequest searchTracks(@Query("query") String query, @Query("offset") int offset);
    }

    /**
     * Built with limit 0, so its interceptor adds no limit parameter; login uses it for the
     * session and subscription lookups.
     */
    public interface TidalNoLimit {

        @GET("/sessions")
        Session getSession();

        /**
         * {userId} has no matching parameter; MyRequestInterceptor fills it, so userId must be set
         * before this call.
         */
        @GET("/users/{userId}/subscription")
        TidalSubscription getSubscription();

        @POST("/logout")
        Void logout(@Body String sessionId);
    }

    /**
     * Decoded JSON from a playback manifest; getPlaybackUrl takes the first URL and returns null
     * when the list is missing or empty.
     */
    private static class PlaybackInfoManifest {
        List<String> urls;

        public String getPlaybackUrl() {
            return urls != null && !urls.isEmpty() ? urls.get(0) : null;
        }
    }

    private static class PlaybackInfo {
        // base64 encoded
        String manifest;
        String manifestMimeType;
        String audioQuality;

        /**
         * Base64-decodes and parses the manifest only for the two accepted MIME types; any other
         * type, a null manifest or a decode failure gives null, which the stream URL methods turn
         * into an IllegalArgumentException.
         */
        public PlaybackInfoManifest getDecodedManifest() {
            PlaybackInfoManifest decodedManifest = null;

            if (manifest == null) {
                log.warning("tidal: null manifest");
                return null;
            }
            if ("application/vnd.tidal.bts".equals(manifestMimeType) ||
                    "application/vnd.tidal.emu".equals(manifestMimeType)) {
                try {
                    // The catch covers decode failures reported as IOException, including the
                    // checked exception of the charset-named String constructor; Gson parse errors
                    // are unchecked and propagate.
                    String json = new String(ByteCodec.decode(manifest), "UTF-8");
                    decodedManifest = new Gson().fromJson(json, PlaybackInfoManifest.class);
                } catch (IOException ex) {
                    log.warning("failed to decode base64 manifest: " + manifest);
                    return null;
                }
            } else {
                log.warning(String.format(Locale.ROOT, "tidal: unhandled manifest type '%s'", manifestMimeType));
                return null;
            }

            return decodedManifest;
        }
    }

    /**
     * Main proxy: paths with {userId} get it from the interceptor, offsets are passed explicitly,
     * and the interceptor appends limit 50 in OAuth2 mode or 5000 otherwise.
     */
    public interface Tidal {

        String
                ALBUM_FILTER_ALBUMS                 = "ALBUMS",
                ALBUM_FILTER_EPSANDSINGLES          = "EPSANDSINGLES",
                ALBUM_FILTER_COMPILATIONS           = "COMPILATIONS",
                ALBUM_FILTER_ALL                    = "ALL"
            ;

        String
                GROUP_RISING                        = "RISING",
                GROUP_DISCOVERY                     = "DISCOVERY",
                GROUP_NEWS                          = "NEWS"
        ;


        /**
         * Password login posts the credentials as form fields and the client token as a query
         * parameter; login uses this only when not in OAuth2 mode.
         */
        @FormUrlEncoded
        @POST("/login/username")
        Login login(@Query("token") String token, @Field("username") String username, @Field("password") String password);

        @GET("/tracks/{trackId}/streamurl")
        StreamUrl getTrackStreamUrl(@Path("trackId") String trackId, @Query("soundQuality") String soundQuality);

        /**
         * Used only on the OAuth2 path of getTrackStreamUrl; the response carries an encoded
         * manifest instead of a direct URL.
         */
        @GET("/tracks/{trackId}/playbackinfopostpaywall")
        PlaybackInfo getTrackPlaybackInfoPostPaywall(@Path("trackId") String trackId, @Query("audioquality") String audioquality,
                                                     @Query("assetpresentation") String assetpresentation, @Query("playbackmode") String playbackmode);

        @GET("/tracks/{trackId}")
        TidalTrack getTrack(@Path("trackId") String trackId);

        @GET("/videos/{videoId}/streamurl")
        StreamUrl getVideoStreamUrl(@Path("videoId") String videoId);

        @GET("/videos/{videoId}/playbackinfopostpaywall")
        PlaybackInfo getVideoPlaybackInfoPostPaywall(@Path("videoId") String videoId, @Query("videoquality") String videoquality,
                                                @Query("assetpresentation") String assetpresentation, @Query("playbackmode") String playbackmode);

        /**
         * None of the favorites endpoints binds {userId}; the interceptor supplies it.
         */
        @GET("/users/{userId}/favorites/albums")
        AlbumFavoritePagedRequest getFavoriteAlbums(@Query("offset") int offset);

        @GET("/users/{userId}/favorites/artists")
        ArtistFavoritePagedRequest getFavoriteArtists(@Query("offset") int offset);

        @GET("/users/{userId}/favorites/tracks")
        TrackFavoritePagedRequest getFavoriteTracks(@Query("offset") int offset);

        @GET("/users/{userId}/favorites/playlists")
        PlaylistFavoritePagedRequest getFavoritePlaylists(@Query("offset") int offset);


        /**
         * The path already fixes limit=100 and replace=true alongside the limit the interceptor
         * appends.
         */
        @GET("/albums/{id}/items?replace=true&limit=100")
        AlbumTracksPagedRequest getAlbumTracks(@Path("id") String albumId, @Query("offset") int offset);

        @GET("/artists/{id}/albums")
        ArtistAlbumsPagedRequest getArtistAlbums(@Path("id") String artistId, @Query("filter") String filter, @Query("offset") int offset);

        @GET("/artists/{id}/toptracks")
        ArtistTopTracksPagedRequest getArtistTopTracks(@Path("id") String artistId, @Query("offset") int offset);

        @GET("/artists/{id}/videos")
        ArtistVideosPagedRequest getArtistVideos(@Path("id") String artistId, @Query("offset") int offset);

        @GET("/artists/{id}/playlistscreatedby")
        ArtistPlaylistsCreatedByPagedRequest getArtistPlaylistsCreatedBy(@Path("id") String artistId, @Query("offset") int offset);

        @GET("/artists/{id}/playlistsIncluding")
        ArtistPlaylistsIncludingPagedRequest getArtistPlaylistsIncluding(@Path("id") String artistId, @Query("offset") int offset);

        @GET("/playlists/{uuid}/tracks")
        PlaylistTracksPagedRequest getPlaylistTracks(@Path("uuid") String uuid, @Query("offset") int offset);


        @GET("/users/{userId}/playlists")
        PlaylistPagedRequest getPlaylists(@Query("offset") int offset);

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/albums")
        Void addFavoriteAlbum(@Field("albumId") String albumId);

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/artists")
        Void addFavoriteArtist(@Field("artistId") String artistId);

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/tracks")
        Void addFavoriteTrack(@Field("trackId") String trackId);

        @FormUrlEncoded
        @POST("/users/{userId}/favorites/playlists")
        Void addFavoritePlaylist(@Field("uuid") String uuid);

        @DELETE("/users/{userId}/favorites/albums/{albumId}")
        Void deleteFavoriteAlbum(@Path("albumId") String albumId);

        @DELETE("/users/{userId}/favorites/artists/{artistId}")
        Void deleteFavoriteArtist(@Path("artistId") String artistId);

        @DELETE("/users/{userId}/favorites/tracks/{trackId}")
        Void deleteFavoriteTrack(@Path("trackId") String trackId);

        @DELETE("/users/{userId}/favorites/playlists/{uuid}")
        Void deleteFavoritePlaylist(@Path("uuid") String uuid);

        @GET("/sessions/{sessionId}")
        Session getSession(@Path("sessionId") String sessionId);

        @GET("/promotions")
        PromotionPagedRequest getPromotions(@Query("group") String group, @Query("offset") int offset);

        /**
         * Same path as getVideoMyMixTracks; only the declared return type decides whether items
         * parse as tracks or videos.
         */
        @GET("/mixes/{id}/items")
        MusicMyMixTracksPagedRequest getMusicMyMixTracks(@Path("id") String mixId, @Query("offset") int offset);

        @GET("/mixes/{id}/items")
        VideoMyMixTracksPagedRequest getVideoMyMixTracks(@Path("id") String mixId, @Query("offset") int offset);

        /**
         * Locale and device type are fixed in the path rather than taken from the client's
         * settings.
         */
        @GET("/pages/my_collection_my_mixes?locale=en_US&deviceType=BROWSER")
        TidalMyMixes getMyMixes();
    }

    /**
     * Production endpoints can be overridden through system properties read once at class load;
     * staging endpoints are fixed.
     */
    private static final String API_URL_TIDAL_PROD = System.getProperty("tidal.api.url", "https://api.tidal.com/v1");
    private static final String API_URL_TIDAL_STAGING = "https://api.stage.tidal.com/v1";
    
    private static final String LOGIN_ENDPOINT_PROD = System.getProperty("tidal.login.url", "https://login.tidal.com");
    private static final String LOGIN_ENDPOINT_STAGING = "https://login.stage.tidal.com";

    private static final String AUTH_ENDPOINT_PROD = System.getProperty("tidal.auth.url", "https://auth.tidal.com/");
    private static final String AUTH_ENDPOINT_STAGING = "https://auth.stage.tidal.com/";

    private static final String API_IMAGES_URL = "http://resources.tidal.com/images";
    /**
     * Space-separated scopes written with '+' as they appear in form encoding; sent on both token
     * grants.
     */
    private static final String OAUTH2_SCOPE = "r_usr+w_usr+w_sub";

    /**
     * A non-null client id switches the whole client to OAuth2 mode through isUsingOAuth2.
     */
    private String oauth2ClientId;
    private OAuth2Token oauth2Token;
    private String redirectUri;
    private OAuth2TokenApi oauth2TokenApi;

    /**
     * Per-instance endpoints chosen by setUsingOAuth2; proxies capture the endpoint when built, so
     * changing these needs createRestAdapters again.
     */
    private String API_URL_TIDAL = API_URL_TIDAL_PROD;
    private String LOGIN_ENDPOINT = LOGIN_ENDPOINT_PROD;
    private String AUTH_ENDPOINT = AUTH_ENDPOINT_PROD;

    /**
     * Sent as a query parameter when non-empty; login clears it unless it is exactly two
     * characters long.
     */
    String countryCode;
    private TidalRadio tidalRadio;
    private TidalSearch tidalSearch;

    public static final String QUALITY_LOW = "LOW";
    public static final String QUALITY_HIGH = "HIGH";
    public static final String QUALITY_LOSSLESS = "LOSSLESS";
    public static final String QUALITY_HI_RES = "HI_RES";

    /**
     * Ascending order; a quality's index is its rank for compareQuality.
     */
    private static final List<String> qualityOrder = Arrays.asList(QUALITY_LOW, QUALITY_HIGH, QUALITY_LOSSLESS, QUALITY_HI_RES);

    public String getCountryCode() {
        return countryCode;
    }

    // negative => lower, positive => greater
    private static int compareQuality(String q1, String q2) {
        List<String> qualities = qualityOrder;

        // A value not in qualityOrder, including null, gets index -1 and ranks below LOW; for
        // example HIGH (1) against LOSSLESS (2) returns -1.
        int p1 = qualities.indexOf(q1);
        int p2 = qualities.indexOf(q2);
        if (p1 == p2) return 0;
        if (p1 > p2) return 1;
        return -1;
    }

    /**
     * returns suggested quality clamped if necessary
     *
     * @param quality the requested quality
     * @return the supposedly supported quality
     */
    public String clampAudioQuality(String quality) {
        // With highestSoundQuality LOSSLESS, a request for HI_RES ranks 3 against 2 and is
        // replaced; HIGH ranks 1 and passes through unchanged.
        if (compareQuality(quality, highestSoundQuality) > 0) {
            log.info(String.format("clampAudioQuality: %s => %s", quality, highestSoundQuality));
            quality = highestSoundQuality;
        }
        return quality;
    }

    public String getHighestAudioQuality() {
        return highestSoundQuality;
    }

    /**
     * Adds account state to each request of the proxy it is attached to; it reads the outer fields
     * on every call, so values set after the proxy was built still apply.
     */
    class MyRequestInterceptor implements RequestInterceptor {

        final int _limit;

        public MyRequestInterceptor(int limit) {
            _limit = limit;
        }

        @Override
        public void intercept(RequestFacade request) {
            // Fills the {userId} path segment used by user-scoped endpoints; skipped while userId
            // is empty.
            if (!StringUtils.isEmpty(userId)) {
                request.addPathParam("userId", userId);
            }

            if (!StringUtils.isEmpty(countryCode)) {
                request.addQueryParam("countryCode", countryCode);
            }

            // A limit of 0 or less omits the parameter, which is how tidalNoLimit avoids paging
            // limits.
            if (_limit > 0) request.addQueryParam("limit", String.valueOf(_limit));

            // Only OAuth2 mode has a token, so only there is a Bearer header sent; the session
            // header below is added whenever a session id exists.
            if (oauth2Token != null && oauth2Token.access_token != null) {
                request.addHeader("Authorization", "Bearer " + oauth2Token.access_token);
            }

            if (!StringUtils.isEmpty(sessionId)) {
                request.addHeader("X-Tidal-SessionId", sessionId);
            }
        }
    }

    private static final Logger log = Logger.getLogger(TidalClient.class.getName());
    private Tidal tidal;
    String username;
    String password;
    String userId;
    /**
     * Client token passed to the password login call and to every tidalNoSession request.
     */
    private String token;
    /**
     * Sent as client_secret in the OAuth2 refresh grant; the authorization-code grant uses the
     * PKCE verifier instead.
     */
    private String clientUniqueKey;

    String sessionId;
    String linnStatus;
    /**
     * Null until subscription details are loaded; retrieveSubscriptionDetails never leaves it null
     * and never leaves it HI_RES.
     */
    String highestSoundQuality;
    boolean hasSubscription;

    /**
     * Public so callers can reach these proxies directly; they are replaced whenever
     * createRestAdapters runs.
     */
    public TidalNoLimit tidalNoLimit;
    public TidalNoSession tidalNoSession;

    public static class StreamUrl {
        public String url;
        public String soundQuality;
    }

    public static class TidalMyMixItemImage {
        public String url;
    }

    public static class TidalMyMixItemImages {
        /**
         * The field name matches the JSON key for the medium-size image.
         */
        public TidalMyMixItemImage MEDIUM;
    }

    public static class TidalMyMixItem {

        public String id;
        public String title;
        public String subTitle;
        public TidalMyMixItemImages images;
        public String mixType;

        public boolean isVideo() {
            // A null mixType counts as not video; otherwise only the VIDEO prefix is checked.
            return mixType != null && mixType.startsWith("VIDEO");
        }

        public String getImage() {
            // Returns null unless images, MEDIUM and its url are all present; the URL is passed
            // through UrlUtils.normalizeUrl.
            return images != null && images.MEDIUM != null && images.MEDIUM.url != null?
                    UrlUtils.normalizeUrl(images.MEDIUM.url) : null;
        }

        public String getThumbnailAlbumArtUrl() {
            return getImage();
        }

        public String getAlbumArtUrl() {
            return getImage();
        }
    }

    /**
     * Two token grants on one path: the first is the refresh grant with client secret, the second
     * redeems an authorization code with the PKCE verifier.
     */
    private interface OAuth2TokenApi {
        @POST("/v1/oauth2/token")
        @FormUrlEncoded
        OAuth2Token getToken(
                @Field("refresh_token") String refresh_token,
                @Field("client_id") String client_id,
                @Field("client_secret") String client_secret,
                @Field("scope") String scope,
                @Field("grant_type") String grant_type
        );

        @POST("/v1/oauth2/token")
        @FormUrlEncoded
        OAuth2Token getToken(
                @Field("code") String code,
                @Field("client_id") String client_id,
                @Field("scope") String scope,
                @Field("grant_type") String grant_type,
                @Field("redirect_uri") String redirect_uri,
                @Field("code_verifier") String code_verifier
        );
    }

    public static class User {
        public String username;
    }

    public static class OAuth2Token {

        public String access_token;
        public String refresh_token;
        public int expires_in;
        public User user;
    }

    public static class Login {
        String userId;
        String sessionId;
        String countryCode;
    }

    public static String extractUserError(RetrofitError error) {
        return extractUserError(error, false);
    }

    public static String extractUserError(String jsonBody) {
        try {
            // On malformed JSON the raw body is returned so the caller still has something to
            // show.
            TidalRestError restError = new Gson().fromJson(jsonBody, TidalRestError.class);
            return restError.userMessage;
        } catch (JsonParseException e) {
            log.warning("bad JSON: " + e);
            return jsonBody;
        }
    }

    /**
     * Produces a message for display or logs and falls back step by step, so the result is never
     * null.
     */
    public static String extractUserError(RetrofitError error, boolean returnRawErrorMessage) {
        String message = null;
        switch (error.getKind()) {
            case HTTP:
                try {
                    // Raw mode returns the undecoded body text; if the body is not a
                    // TypedByteArray the cast fails and the catch below moves on to the fallbacks.
                    if (returnRawErrorMessage) {
                        if (error.getResponse() != null && error.getResponse().getBody() != null) {
                            message = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        }
                        break;
                    }
                    // Parses the body as a TidalRestError and uses its userMessage; any runtime
                    // failure while reading the body is swallowed so the generic message can be
                    // used.
                    TidalRestError restError = (TidalRestError) error.getBodyAs(TidalRestError.class);
                    message = restError != null ? restError.userMessage : null;
                } catch (RuntimeException ignored) {
                }
                break;

            case NETWORK:
                // For example, a refused connection yields "Network problem: " followed by the
                // cause's message.
                message = "Network problem";
                if (error.getCause() != null && error.getCause().getMessage() != null) {
                    message += ": " + error.getCause().getMessage();
                }
                break;

            default:
                break;
        }
        // Covers conversion and unexpected errors as well as HTTP bodies without a userMessage.
        if (message == null) message = error.getMessage();
        if (message == null) message = error.toString();
        return message;
    }

    public static TidalRestError extractRestError(RetrofitError error)
    {
        // Only HTTP errors carry a response body; network and other failures return null.
        if (error.getKind() != RetrofitError.Kind.HTTP) return null;
        return (TidalRestError) error.getBodyAs(TidalRestError.class);
    }

    /**
     * Starts in password mode with production endpoints; setUsingOAuth2 rebuilds the proxies if
     * OAuth2 or staging is wanted.
     */
    public TidalClient(String token, String uniqueKey) {
        this.token = token;
        this.clientUniqueKey = uniqueKey;
        createRestAdapters();
    }

    /**
     * Orders favorites newest first; when either date is null the pair compares equal and
     * Collections.sort, being stable, keeps their fetched order.
     */
    static Comparator FAVORITE_ITEM_COMPARATOR = new Comparator<TidalFavoriteItem>() {
        @Override
        public int compare(TidalFavoriteItem lhs, TidalFavoriteItem rhs) {
            int cmp = 0;
            if (lhs.created != null && rhs.created != null) {
                // Negating compareTo reverses the natural order, so an item created later sorts
                // before one created earlier.
                cmp = -lhs.created.compareTo(rhs.created);
            }

            return cmp;
        }
    };

    /**
     * Each favorites getter fetches offset 0 and lets convertFavoritePagedRequest follow all
     * remaining pages.
     */
    public List<TidalAlbum> getFavoriteAlbums() {
        AlbumFavoritePagedRequest request = tidal.getFavoriteAlbums(0);
        return convertFavoritePagedRequest(request);
    }

    public List<TidalArtist> getFavoriteArtists() {
        ArtistFavoritePagedRequest request = tidal.getFavoriteArtists(0);
        return convertFavoritePagedRequest(request);
    }

    public List<TidalTrack> getFavoriteTracks() {
        TrackFavoritePagedRequest request = tidal.getFavoriteTracks(0);
        return convertFavoritePagedRequest(request);
    }

    public List<TidalPlaylist> getFavoritePlaylists() {
        PlaylistFavoritePagedRequest request = tidal.getFavoritePlaylists(0);
        return convertFavoritePagedRequest(request);
    }

    public List<TidalPromotion> getPromotions(String group) {
        PromotionPagedRequest request = tidal.getPromotions(group, 0);
        // group is passed again so PromotionPagedRequest can re-issue the same query for later
        // pages.
        return convertPagedRequest(request, group);
    }

    public List<TidalVideo> getArtistVideos(String artistId) {
        ArtistVideosPagedRequest request = tidal.getArtistVideos(artistId, 0);
        return convertPagedRequest(request, artistId);
    }

    public List<TidalTrack> getArtistTopTracks(String artistId) {
        ArtistTopTracksPagedRequest request = tidal.getArtistTopTracks(artistId, 0);
        return convertPagedRequest(request, artistId);
    }

    public List<TidalPlaylist> getArtistPlaylistsCreatedBy(String artistId) {
        ArtistPlaylistsCreatedByPagedRequest request = tidal.getArtistPlaylistsCreatedBy(artistId, 0);
        return convertPagedRequest(request, artistId);
    }

    public List<TidalPlaylist> getArtistPlaylistsIncluding(String artistId) {
        ArtistPlaylistsIncludingPagedRequest request = tidal.getArtistPlaylistsIncluding(artistId, 0);
        return convertPagedRequest(request, artistId);
    }

    public List<TidalTrack> getArtistRadio(String artistId) {
        // Returns only the first page; throws if the response body is empty, because items is read
        // from the result without a check.
        return tidalRadio.getArtistRadio(artistId).items;
    }

    public List<TidalTrack> getTrackRadio(String trackId) {
        return tidalRadio.getTrackRadio(trackId).items;
    }

    public List<TidalAlbum> getArtistAlbums(String artistId, String filter) {
        ArtistAlbumsPagedRequest request = tidal.getArtistAlbums(artistId, filter, 0);
        // Both strings are needed because ArtistAlbumsPagedRequest reads artistId and filter from
        // the page parameters.
        return convertPagedRequest(request, artistId, filter);
    }

    public List<TidalPlaylist> getPlaylists() {
        PlaylistPagedRequest request = tidal.getPlaylists(0);
        return convertPagedRequest(request);
    }

    /**
     * Gathers every favorites page, sorts the wrapped items newest first and returns the unwrapped
     * objects; request must not be null.
     */
    public <T> List<T> convertFavoritePagedRequest(FavoritePagedRequest<T> request) {
        List<T> result = new ArrayList<T>();

        List<TidalFavoriteItem<T>> favoriteItems = new ArrayList<TidalFavoriteItem<T>>();
        do {
            // A page without items ends paging but keeps what earlier pages collected.
            if (request.items == null) break;
            favoriteItems.addAll(request.items);
            request = request.getNextPage(tidal);
        }
        while (request != null);
        Collections.sort(favoriteItems, FAVORITE_ITEM_COMPARATOR);
        for (TidalFavoriteItem<T> item : favoriteItems) {
            result.add(item.item);
        }
        return result;
    }

    /**
     * Flattens all album items into a track list, dropping tracks not ready to stream and grouping
     * the rest by disc in first-seen volume order.
     */
    public List<TidalTrack> getAlbumTracks(String albumId) {
        List<TidalTrack> result = new ArrayList<TidalTrack>();
        Map<Integer, List<TidalTrack>> tracksPerVolume = new LinkedHashMap<Integer, List<TidalTrack>>();

        AlbumTracksPagedRequest request = tidal.getAlbumTracks(albumId, 0);
        List<TidalTrackItem> list = convertPagedRequest(request, albumId);
        for (TidalTrackItem item : list) {
            TidalTrack track = item.item;
            if (track == null) continue;
            // A null streamReady is treated as ready; only an explicit false excludes the track.
            if (track.streamReady != null && !track.streamReady) {
                log.info(String.format("Tidal: excluded track '%s': stream not ready", track.title));
                continue;
            }
            // Tracks without a volume number go straight into result, so they appear ahead of all
            // grouped tracks.
            if (track.volumeNumber == null) {
                log.warning("Tidal: track has no volume: " + track.title);
                result.add(track);
                continue;
            }
            List<TidalTrack> tracks = tracksPerVolume.get(track.volumeNumber);
            if (tracks == null) {
                tracks = new ArrayList<TidalTrack>();
                tracksPerVolume.put(track.volumeNumber, tracks);
            }
            tracks.add(track);
        }

        if (!tracksPerVolume.isEmpty()) {

            for (Map.Entry<Integer, List<TidalTrack>> entry : tracksPerVolume.entrySet()) {

                // Separators appear only for multi-volume albums; volumes 1, 1, 2 give separator
                // 1, two tracks, separator 2, one track, while a single-volume album has no
                // separator.
                if (tracksPerVolume.size() != 1) result.add(new TidalTrackSeparator(entry.getKey()));
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    public List<TidalTrack> getPlaylistTracks(String playlistId) {
        PlaylistTracksPagedRequest request = tidal.getPlaylistTracks(playlistId, 0);
        return convertPagedRequest(request, playlistId);
    }

    public List<TidalMusicMyMixesItem> getMusicMyMixTracks(String mixId) {
        return convertPagedRequest(tidal.getMusicMyMixTracks(mixId, 0), mixId);
    }

    public List<TidalVideoMyMixesItem> getVideoMyMixTracks(String mixId) {
        return convertPagedRequest(tidal.getVideoMyMixTracks(mixId, 0), mixId);
    }

    public List<TidalMyMixItem> getMyMixes() {
        // May return null when the page layout lacks rows, modules or pagedList; see getMixes.
        return tidal.getMyMixes().getMixes();
    }

    /**
     * Collects items from the given page and each following page; pageParams are forwarded
     * unchanged to doNextPageCall, so their order must match what the request subclass reads.
     */
    public <T> List<T> convertPagedRequest(PagedRequest<T> request, String ...pageParams) {
        List<T> result = new ArrayList<T>();
        do {
            if (request.items == null) break;
            result.addAll(request.items);
            request = request.getNextPage(this, pageParams);
        }
        while (request != null);
        return result;
    }

    public List<TidalTrack> searchTracks(String query) {
        SearchTracksPagedRequest request = tidalSearch.searchTracks(query, 0);
        return convertPagedRequest(request, query);
    }

    public List<TidalArtist> searchArtists(String query) {
        SearchArtistsPagedRequest request = tidalSearch.searchArtists(query, 0);
        return convertPagedRequest(request, query);
    }

    public List<TidalAlbum> searchAlbums(String query) {
        SearchAlbumsPagedRequest request = tidalSearch.searchAlbums(query, 0);
        return convertPagedRequest(request, query);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Loads status and quality limits for the current user; tidalNoLimit needs userId set so the
     * interceptor can fill {userId}.
     */
    private void retrieveSubscriptionDetails() {
        TidalSubscription subscription = tidalNoLimit.getSubscription();

        // Any status other than NO_SUBSCRIPTION, including a missing one, counts as subscribed.
        hasSubscription = !"NO_SUBSCRIPTION".equals(subscription.status);
        highestSoundQuality = subscription.highestSoundQuality;

        if (highestSoundQuality == null) {
            log.warning("login: null highestSoundQuality, defaulting to LOW");
            highestSoundQuality = QUALITY_LOW;
        }

        // HI_RES is lowered to LOSSLESS, so clampAudioQuality will also cap HI_RES requests at
        // LOSSLESS.
        if (QUALITY_HI_RES.equals(highestSoundQuality)) {
            log.info("tidal: forcing highestSoundQuality=LOSSSLESS");
            highestSoundQuality = QUALITY_LOSSLESS;
        }

        log.info(String.format("tidal: status: %s, highestSoundQuality: %s", subscription.status, highestSoundQuality));
    }

    public synchronized boolean canLogin() {
        // OAuth2 mode needs a stored token; password mode needs both username and password.
        if (isUsingOAuth2()) {
            if (oauth2Token == null) return false;
        }
        else if (username == null || password == null) return false;
        return true;
    }

    public void login() throws RetrofitError {
        login(username, password);
    }

    /**
     * On success userId, sessionId, countryCode, subscription state and stored credentials are all
     * updated; any RetrofitError is logged and rethrown.
     */
    public synchronized void login(String username, String password) throws RetrofitError {

        if (isUsingOAuth2()) {
            try {
                // Each OAuth2 login trades the stored refresh token for a new access token;
                // oauth2Token must not be null, which canLogin checks.
                OAuth2Token token = oauth2TokenApi.getToken(oauth2Token.refresh_token, oauth2ClientId, clientUniqueKey, OAUTH2_SCOPE, "refresh_token");
                // Only the access token is replaced; the existing refresh token stays in use.
                oauth2Token.access_token = token.access_token;
            } catch (RetrofitError e) {
                log.warning("login: " + extractUserError(e, true));

                // A non-2xx response drops all credentials so canLogin turns false; failures
                // without a response, such as network errors, keep them for a retry.
                if (e.getResponse() != null && e.getResponse().getStatus() / 100 != 2) clearCredentials();
                throw e;
            }
            // Runs after the token refresh so the interceptor sends the new Bearer header; the
            // session supplies userId, sessionId and countryCode.
            Session session = tidalNoLimit.getSession();
            userId = session.userId;
            sessionId = session.sessionId;
            countryCode = session.countryCode;
        }
        else {
            Login json;
            try {
                json = tidal.login(token, username, password);
            } catch (RetrofitError e) {
                log.warning(String.format("tidal login error: %s", extractUserError(e, true)));
                throw e;
            }

            userId = json.userId;
            sessionId = json.sessionId;
            countryCode = json.countryCode;
        }

        // Values that are not two characters long are dropped, so the interceptors stop sending
        // countryCode.
        if (countryCode != null && countryCode.length() != 2) {
            log.warning("tidal login: discarding invalid countryCode: " + countryCode);
            countryCode = null;
        }
        // Runs before storing username and password, so a failing subscription lookup leaves the
        // previous credentials in place.
        retrieveSubscriptionDetails();

        // ok, set credentials now
        this.username = username;
        this.password = password;

        // Non-empty ids are logged only as "present"; empty or null ones are logged as they are.
        log.info(String.format("tidal login: userId: %s, sessionId: %s, countryCode: %s",
                 StringUtils.isEmpty(userId) ? userId : "present",
                 StringUtils.isEmpty(sessionId) ? sessionId : "present",
                 countryCode)
        );
    }

    public boolean hasSubscription() {
        return hasSubscription;
    }

    public boolean isUsingOAuth2() {
        return oauth2ClientId != null;
    }

    /**
     * Password mode asks the server for a direct stream URL; OAuth2 mode decodes a playback
     * manifest and takes its first URL, throwing IllegalArgumentException when no manifest or URL
     * is found.
     */
    public StreamUrl getTrackStreamUrl(String trackId, String soundQuality) {
        if (!isUsingOAuth2()) return tidal.getTrackStreamUrl(trackId, soundQuality);

        PlaybackInfo playbackInfo = tidal.getTrackPlaybackInfoPostPaywall(trackId, soundQuality, "FULL", "STREAM");

        PlaybackInfoManifest decodedManifest = playbackInfo.getDecodedManifest();
        if (decodedManifest == null) throw new IllegalArgumentException("Cannot get track manifest");
        String url = decodedManifest.getPlaybackUrl();

        if (url == null) throw new IllegalArgumentException("no playback url found");

        StreamUrl streamUrl = new StreamUrl();
        streamUrl.url = url;
        // The reported quality is what the server granted, which may differ from the requested
        // one.
        streamUrl.soundQuality = playbackInfo.audioQuality;
        return streamUrl;
    }

    public StreamUrl getVideoStreamUrl(String videoId) {
        if (!isUsingOAuth2()) return tidal.getVideoStreamUrl(videoId);

        // Videos are always requested at HIGH, and the returned StreamUrl leaves soundQuality
        // null.
        PlaybackInfo playbackInfo = tidal.getVideoPlaybackInfoPostPaywall(videoId, "HIGH", "FULL", "STREAM");

        PlaybackInfoManifest decodedManifest = playbackInfo.getDecodedManifest();
        if (decodedManifest == null) throw new IllegalArgumentException("Cannot get track manifest");
        String url = decodedManifest.getPlaybackUrl();

        if (url == null) throw new IllegalArgumentException("no playback url found");

        StreamUrl streamUrl = new StreamUrl();
        streamUrl.url = url;
        return streamUrl;
    }

    public Tidal getTidal() {
        return tidal;
    }

    public Session getSession(String sessionId) {
        return tidal.getSession(sessionId);
    }

    public TidalTrack getTrack(String trackId) {
        return tidal.getTrack(trackId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        log.info("Tidal: user id: " + userId);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        log.info("Tidal: country code: " + countryCode);
    }

    /**
     * Setting a session id in password mode also reloads subscription details; in OAuth2 mode or
     * with null it only stores the value.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        log.info(String.format("Tidal: session id: %s", sessionId == null ? "unset" : "set"));

        if (sessionId == null || isUsingOAuth2()) return;

        try {
            retrieveSubscriptionDetails();
        } catch (RetrofitError e) {
            log.warning("Tidal: setSessionId: failed to get highest sound quality: " + extractUserError(e));
            // If the lookup fails, HIGH is assumed so clampAudioQuality still has a ceiling;
            // hasSubscription keeps its previous value.
            highestSoundQuality = QUALITY_HIGH;
        }
    }

    public void setLinnStatus(String linnStatus) {
        this.linnStatus = linnStatus;
        log.info("Tidal: Linn status: " + linnStatus);
    }

    public void setUsername(String username) {
        this.username = username;
        log.info(String.format("Tidal: username: %s", StringUtils.isEmpty(username) ? "unset" : "set"));
    }

    public String getUsername() {
        return username;
    }

    public String getLinnStatus() {
        return linnStatus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public synchronized boolean hasSession() {
        return sessionId != null;
    }

    /**
     * Afterwards the interceptors stop sending userId, countryCode, Bearer and session headers,
     * and in OAuth2 mode canLogin returns false until a new token is obtained.
     */
    public synchronized void clearCredentials() {
        username = null;
        userId = null;
        sessionId = null;
        countryCode = null;
        linnStatus = null;
        oauth2Token = null;
        highestSoundQuality = null;
        hasSubscription = false;
    }

    // PKCE code verifier of the current authorization flow
    private String codeVerifier;

    /**
     * 32 random bytes written as 64 lowercase hex characters, a length and character set that fit
     * the PKCE code verifier rules.
     */
    private static String createCodeVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    public String getOAuth2LoginUrl(String uiState, Locale locale) {
        try {
            String verifier = createCodeVerifier();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The challenge is the SHA-256 of the verifier's ASCII bytes, then encoded, stripped
            // of padding and mapped to the base64url alphabet, as the S256 method expects.
            byte[] digest = md.digest(verifier.getBytes("US-ASCII"));
            String code_challenge = ByteCodec.encode(digest);
            code_challenge = StringUtils.remove(code_challenge, '='); // remove "=" padding chars at the end of base64 string
            // base64url alphabet
            code_challenge = StringUtils.replaceChars(StringUtils.replaceChars(code_challenge, '+', '-'), '/', '_');
            // Stored only after the challenge is built, and replaced by each later call, so only
            // the most recent login URL pairs with the verifier that handleRedirectUriCode sends.
            codeVerifier = verifier;

            String url = String.format("%s/authorize?response_type=code&redirect_uri=%s&client_id=%s&code_challenge=%s&code_challenge_method=%s&restrictSignup=true&lang=%s",
                LOGIN_ENDPOINT, redirectUri, oauth2ClientId, code_challenge, "S256", locale.getLanguage());

            // uiState is echoed back by the login page as state, letting the caller match the
            // redirect to its request.
            if (uiState != null) url = String.format("%s&state=%s", url, uiState);

            return url;
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            log.warning("startOAuth2Flow: " + e);
            return null;
        }
    }

    /**
     * Must follow getOAuth2LoginUrl, since the grant sends the stored codeVerifier; after the
     * token passes its checks, login runs at once and performs a refresh grant plus session and
     * subscription lookups.
     */
    public OAuth2Token handleRedirectUriCode(String code) throws RetrofitError, IllegalStateException {
        oauth2Token = oauth2TokenApi.getToken(code, oauth2ClientId, OAUTH2_SCOPE, "authorization_code", redirectUri, codeVerifier);
        if (oauth2Token == null) throw new IllegalStateException("cannot parse token response");
        if (oauth2Token.access_token == null) throw new IllegalStateException("null access token");
        if (oauth2Token.refresh_token == null) throw new IllegalStateException("null refresh token");
        if (oauth2Token.user == null) throw new IllegalStateException("null user");
        if (oauth2Token.user.username == null) throw new IllegalStateException("null username");
        // OAuth2 login needs no password, so null is stored as the password.
        login(oauth2Token.user.username, null);
        return oauth2Token;
    }

    /**
     * A null client id returns to password mode; a non-null one picks production or staging
     * endpoints, stores the token and builds the token proxy against the auth endpoint.
     */
    public void setUsingOAuth2(String oauth2ClientId, String redirectUri, OAuth2Token oauth2Token, boolean isStaging) {
        this.oauth2ClientId = oauth2ClientId;

        if (oauth2ClientId == null) {
            oauth2TokenApi = null;
        }
        else {
            if (isStaging) {
                API_URL_TIDAL = API_URL_TIDAL_STAGING;
                LOGIN_ENDPOINT = LOGIN_ENDPOINT_STAGING;
                AUTH_ENDPOINT = AUTH_ENDPOINT_STAGING;
            }
            else {
                API_URL_TIDAL = API_URL_TIDAL_PROD;
                LOGIN_ENDPOINT = LOGIN_ENDPOINT_PROD;
                AUTH_ENDPOINT = AUTH_ENDPOINT_PROD;
            }
            this.redirectUri = redirectUri;
            this.oauth2Token = oauth2Token;
            // A non-null token must carry user, whose username becomes the stored username.
            if (oauth2Token != null) username = oauth2Token.user.username;
            this.password = null;
            oauth2TokenApi = new RestAdapter.Builder()
                    .setEndpoint(AUTH_ENDPOINT)
                    .build()
                    .create(OAuth2TokenApi.class);
        }
        // Rebuilds every proxy because the API endpoint and the page sizes both depend on the mode
        // just set.
        createRestAdapters();
    }

    private void createRestAdapters() {
        tidal = new RestAdapter.Builder()
                .setEndpoint(API_URL_TIDAL)
                .setRequestInterceptor(new MyRequestInterceptor(isUsingOAuth2() ? 50 : 5000))
                .build()
                .create(Tidal.class);

        tidalNoLimit = new RestAdapter.Builder()
                .setEndpoint(API_URL_TIDAL)
                .setRequestInterceptor(new MyRequestInterceptor(0))
                .build()
                .create(TidalNoLimit.class);


        tidalSearch = new RestAdapter.Builder()
                .setEndpoint(API_URL_TIDAL)
                .setRequestInterceptor(new MyRequestInterceptor(isUsingOAuth2() ? 50 : 500))
                .build()
                .create(TidalSearch.class);

        tidalRadio = new RestAdapter.Builder()
                .setEndpoint(API_URL_TIDAL)
                .setRequestInterceptor(new MyRequestInterceptor(isUsingOAuth2() ? 50 : 100))
                .build()
                .create(TidalRadio.class);

        tidalNoSession = new RestAdapter.Builder()
                .setEndpoint(API_URL_TIDAL)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {

                        if (!StringUtils.isEmpty(countryCode)) {
                            request.addQueryParam("countryCode", countryCode);
                        }
                        request.addQueryParam("token", token);
                        request.addQueryParam("limit", "9999");
                    }
                })
                .build()
                .create(TidalNoSession.class);
    }

    /**
     * Returns null for an empty id; otherwise dashes in the id become path separators, so id
     * "ab-cd" at 160x160 gives the images base followed by /ab/cd/160x160.jpg, with Locale.ROOT
     * keeping the digits ASCII.
     */
    static String getImageUrl(String id, int width, int height) {
        if (StringUtils.isEmpty(id)) return null;
        return String.format(Locale.ROOT, "%s/%s/%dx%d.jpg",
                API_IMAGES_URL,
                StringUtils.replaceChars(id, '-', '/'),
                width,
                height);
    }
}
