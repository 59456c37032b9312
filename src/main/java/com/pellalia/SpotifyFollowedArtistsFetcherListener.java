/*
 * Callback that gets the followed artists on the UI thread, whether or not the list is empty.
 */
package com.pellalia;

import java.util.List;

interface SpotifyFollowedArtistsFetcherListener {
    void spotifyFollowedArtistsFetched(List<Artist> artists);
}
