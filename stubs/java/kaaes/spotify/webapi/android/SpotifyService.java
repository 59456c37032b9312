// Stand-in for the kaaes Spotify Web API client: the Web API calls the app makes, as a Retrofit 1.9 interface.
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.ArtistsCursorPager;
import kaaes.spotify.webapi.android.models.ArtistsPager;
import kaaes.spotify.webapi.android.models.CategoriesPager;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistsPager;
import kaaes.spotify.webapi.android.models.Recommendations;
import kaaes.spotify.webapi.android.models.SeedsGenres;
import kaaes.spotify.webapi.android.models.Tracks;
import kaaes.spotify.webapi.android.models.TracksPager;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Only the blocking forms are declared here, while the library also declares a Callback overload
 * of each call, along with many more endpoints.
 */
public interface SpotifyService {
    String OFFSET = "offset";
    String LIMIT = "limit";

    @GET("/search?type=track")
    TracksPager searchTracks(@Query("q") String q, @QueryMap Map<String, Object> options);

    @GET("/search?type=artist")
    ArtistsPager searchArtists(@Query("q") String q, @QueryMap Map<String, Object> options);

    @GET("/search?type=playlist")
    PlaylistsPager searchPlaylists(@Query("q") String q, @QueryMap Map<String, Object> options);

    @GET("/users/{user_id}/playlists/{playlist_id}")
    Playlist getPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                         @QueryMap Map<String, Object> options);

    @GET("/users/{user_id}/playlists")
    Pager<PlaylistSimple> getPlaylists(@Path("user_id") String userId, @QueryMap Map<String, Object> options);

    @GET("/me/playlists")
    Pager<PlaylistSimple> getMyPlaylists(@QueryMap Map<String, Object> options);

    @GET("/me/following?type=artist")
    ArtistsCursorPager getFollowedArtists(@QueryMap Map<String, Object> options);

    @GET("/browse/categories")
    CategoriesPager getCategories(@QueryMap Map<String, Object> options);

    @GET("/browse/categories/{category_id}/playlists")
    PlaylistsPager getPlaylistsForCategory(@Path("category_id") String categoryId, @QueryMap Map<String, Object> options);

    @GET("/recommendations")
    Recommendations getRecommendations(@QueryMap Map<String, Object> options);

    @GET("/recommendations/available-genre-seeds")
    SeedsGenres getSeedsGenres();

    @GET("/artists/{id}/top-tracks")
    Tracks getArtistTopTrack(@Path("id") String artistId, @Query("market") String market);
}
