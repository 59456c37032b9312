/*
 * Callback through which both album fetchers deliver their playlists from onPostExecute.
 */
package com.pellalia;

import java.util.List;

interface SubsonicAlbumsFetcherListener
{
    void subsonicAlbumsFetched(List<MonoPlaylist> playlists);
}
