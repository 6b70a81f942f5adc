/*
 * Content provider that keeps recent library search queries as suggestions, using its own class
 * name as the authority and storing queries only.
 */
package com.evvera.android.bubbleupnp;

import android.content.SearchRecentSuggestionsProvider;

public class LibrarySearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public LibrarySearchSuggestionProvider() {
        setupSuggestions(LibrarySearchSuggestionProvider.class.getName(), DATABASE_MODE_QUERIES);
    }
}
