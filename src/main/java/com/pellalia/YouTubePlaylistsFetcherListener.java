/*
 * Callback receiving a page of fetched playlists and the token for the next page.
 */
package com.pellalia;

import java.util.List;

interface YouTubePlaylistsFetcherListener
{
    void YouTubePlaylistsFetched(List<MonoPlaylist> pl, String nextPageToken);
}
