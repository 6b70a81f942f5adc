/*
 * Registers the suggestion provider under an authority made from its class name and saves one
 * query through SearchRecentSuggestions for that authority. The test then polls the provider's
 * suggestion URI until the saved query shows up. It checks that exactly one row comes back and
 * that its first text column holds the saved query.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library search's suggestions are the recent searches. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchSuggestionProviderTest {

    @Test
    public void suggestsRecentSearches() throws InterruptedException {
        String authority = LibrarySearchSuggestionProvider.class.getName();
        // The same authority string is used to save and to build the URI, so the save and the
        // query both reach this provider.
        Robolectric.setupContentProvider(LibrarySearchSuggestionProvider.class, authority);
        new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), authority, LibrarySearchSuggestionProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery("miles davis", null);

        Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // saveRecentQuery writes on a thread of its own
        for (int i = 0; i < 50 && count(uri) == 0; i++)
            Thread.sleep(100);
        // The only filter is the selection argument "miles", a part of the saved text; a count of
        // one shows a single suggestion was stored.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[]{"miles"}, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // getColumnIndexOrThrow fails here if the text column is missing, rather than reading
            // index -1.
            assertEquals("miles davis", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
    }

    /**
     * Runs the same query as the test and is used as the poll's condition; each call's cursor is
     * closed before the next.
     */
    private static int count(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[]{"miles"}, null)) {
            return cursor.getCount();
        }
    }
}
