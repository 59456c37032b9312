/*
 * Callback that gets the categories of one fetched page on the UI thread.
 */
package com.pellalia;

import java.util.List;

interface SpotifyCategoryFetcherListener {
    void spotifyCategoriesFetched(List<SpotifyCategory> categories);
}
