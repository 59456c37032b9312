/*
 * Receives the playlists parsed from the Subsonic server once a fetch finishes.
 */
package com.pellalia;

import java.util.List;

interface SubsonicPlaylistsFetcherListener {
    void subsonicPlaylistsFetched(List<MonoPlaylist> listPlaylists);
}
