/*
 * Keeps a record of recent search queries for the system search UI, using the platform's built-in
 * suggestions storage.
 */
package com.caldevik.guokereader.data.provider;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

/**
 * Provides recent search suggestions.
 */
public class RecentSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.caldevik.guokereader.data.provider.RecentSuggestionProvider";
    /**
     * Query-only mode stores each query text as one line, without a second description line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;
    // The content URI for this provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                                                        "/suggestions");

    public RecentSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
