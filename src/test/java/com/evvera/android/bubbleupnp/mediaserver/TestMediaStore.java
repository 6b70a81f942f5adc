/*
 * Backs the app's MediaStore queries in tests with an in-memory SQLite table. install registers
 * the provider under the "media" authority, and addSong inserts a row through the content
 * resolver. query filters rows by the media type taken from the URI, or builds album rows from the
 * audio rows. Each provider instance owns the database created in its onCreate.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * The host's MediaStore under Robolectric: audio, video and image rows in one SQLite table, queried
 * by the content URIs the content directory uses ("/external/{audio,video,images}/media[/id]"), and
 * the audio albums they make ("/external/audio/albums").
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Columns are declared without types, so SQLite keeps whatever values are given; only columns
     * listed here, plus _id and media_type, exist to insert or query.
     */
    private static final String[] COLUMNS = {"_data", "title", "_display_name", "_size", "mime_type", "artist", "artist_id",
            "album", "album_id", "album_artist", "duration", "year", "composer", "track", "is_music", "bucket_id",
            "bucket_display_name", "datetaken"};
    private SQLiteDatabase db;

    /** Makes this the host's MediaStore, readable by the app, with its storage mounted. */
    public static void install() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        Robolectric.buildContentProvider(TestMediaStore.class).create("media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Adds song as a one-second MP3 "Song A" by "Artist A" on "Album A". */
    public static void addSong(File song) {
        ContentValues values = new ContentValues();
        values.put("_data", song.getPath());
        values.put("title", "Song A");
        values.put("artist", "Artist A");
        values.put("album", "Album A");
        values.put("album_id", 1);
        values.put("mime_type", "audio/mpeg");
        values.put("_size", song.length());
        values.put("duration", 1000);
        values.put("is_music", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so each created provider starts empty.
        db = SQLiteDatabase.create(null);
        StringBuilder sql = new StringBuilder("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER");
        for (String column : COLUMNS)
            sql.append(", ").append(column);
        db.execSQL(sql.append(")").toString());
        return true;
    }

    /**
     * Reads the second path segment: "/external/audio/media" splits into external, audio, media,
     * giving "2"; video gives "3", and anything else, images included, gives "1".
     */
    private static String mediaType(Uri uri) {
        switch (uri.getPathSegments().get(1)) {
            case "audio": return "2";
            case "video": return "3";
            default: return "1";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // For "/external/audio/albums", groups audio rows by album_id into one row each, with the
        // earliest year and the song count; addSong's row yields album 1 with numsongs 1.
        if (segments.size() == 3 && "albums".equals(segments.get(2)))
            return db.query("(SELECT album_id, album, artist, album_artist, MIN(year) AS minyear, COUNT(*) AS numsongs FROM files"
                    + " WHERE media_type = 2 GROUP BY album_id)", projection, selection, selectionArgs, null, null, sortOrder);
        StringBuilder where = new StringBuilder("media_type = " + mediaType(uri));
        // A fourth segment is a row id, parsed as a long so a non-numeric id throws instead of
        // reaching the SQL.
        if (segments.size() > 3)
            where.append(" AND _id = ").append(Long.parseLong(segments.get(3)));
        // The caller's selection is parenthesized so an OR inside it cannot escape the media type
        // filter.
        if (selection != null)
            where.append(" AND (").append(selection).append(")");
        return db.query("files", projection, where.toString(), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values so that adding media_type leaves the caller's ContentValues unchanged.
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(uri));
        // The new row id is appended to the insert URI, so the first song yields
        // ".../audio/media/1".
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Delete and update ignore the URI and apply to the whole table, across all media types.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }
}
