/*
 * Keeps recent search queries as suggestions, each with a second text line, under the authority
 * below, using the platform's SearchRecentSuggestionsProvider.
 */
package com.lanvilor.search;

import android.content.SearchRecentSuggestionsProvider;

/** 
 * Helper class for storing auxiliary information for global search.
 * 
 */
public class GlobalSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	
	public final static String AUTHORITY = "com.lanvilor.search.GlobalSearchSuggestionProvider";
	
	public final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES;

    public GlobalSearchSuggestionProvider() {
        // The authority and mode must be set here, when the provider is built, before the platform
        // queries it.
        setupSuggestions(AUTHORITY, MODE);
    }
    
}
