/*
 * Callback that receives the playlists one fetch produced.
 */
package com.pellalia;

import java.util.List;

interface SpotifyPlaylistFetcherListener
{
  void spotifyPlaylistFetched(List<MonoPlaylist> playlists);
}
