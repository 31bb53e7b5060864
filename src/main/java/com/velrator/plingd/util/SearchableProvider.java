/*
 * Keeps recent search queries as suggestions under the authority that setupSuggestions receives.
 */
package com.velrator.plingd.util;

import android.content.SearchRecentSuggestionsProvider;

public class SearchableProvider extends SearchRecentSuggestionsProvider {
	public SearchableProvider() {
		setupSuggestions("com.velrator.plingd.util.SearchableProvider", DATABASE_MODE_QUERIES);
	}
}
