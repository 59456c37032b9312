/*
 * Runs the Spotify menu from a signed-out start and checks the results against Data: sign-in, top
 * tracks, track and playlist search, playlist grids, categories, genres and followed artists.
 * Grids are RecyclerViews driven by the two tile helpers. List screens reuse the SoundCloudTest
 * helpers, which are imported statically.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.pellalia.SoundCloudTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SpotifyTest {
    private MonoHomeActivity home;

    @Before
    public void signedOut() throws Exception {
        // The token is cleared before each test, so Top Tracks asks the user to sign in. Tests
        // that need a signed-in state set a token themselves.
        MonoApp.spotifyApi.setAccessToken(null);
        home = Given.home(true);
    }

    @Test
    public void signInThenTopTracksTrackSearchAndArtistTopTracks() throws Exception {
        spotify("Top Tracks");
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pressing the sign-in dialog's positive button leads to the toast and the top-track
        // screen checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<Track> top = tracks(next(home));
        assertEquals("Connected to Spotify", ShadowToast.getTextOfLatestToast());
        assertFalse(top.isEmpty());
        for (Track t : top) assertNotNull(Data.track(t.getArtist(), t.getTitle()));

        spotify("Track Search ..");
        search("kestrel");
        Activity pl = next(home);
        Data.Artist juno = Data.artist("Juno Kestrel");
        assertEquals(titles(juno.tracks()), titles(tracks(pl)));
        rowMenu(pl, 0, "Artist...", "Spotify Top Tracks");
        // The artist's top tracks must be the first ten of that artist's tracks, in Data order.
        assertEquals(titles(juno.tracks().subList(0, 10)), titles(tracks(next(pl))));
    }

    @Test
    public void playlistGridsPageAndOpen() throws Exception {
        MonoApp.spotifyApi.setAccessToken("listener");
        spotify("Top Playlists");
        Activity grid = next(home);
        RecyclerView list = grid.findViewById(R.id.thelist);
        // The first page holds 50 playlists. Scrolling far past the end must make the grid load
        // more.
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        Host.until(() -> list.getAdapter().getItemCount() > 50);
        tile(list, 0);
        assertFalse(tracks(next(grid)).isEmpty());

        spotify("My Playlists");
        RecyclerView mine = next(home).findViewById(R.id.thelist);
        assertEquals(5, mine.getAdapter().getItemCount());
        tile(mine, 0);
        Data.Artist juno = Data.artist("Juno Kestrel");
        // The playlist is followed from the grid activity, which is reached through the
        // RecyclerView's context.
        assertEquals(titles(juno.tracks().subList(0, 10)), titles(tracks(next((Activity) mine.getContext()))));

        spotify("Playlist Search ..");
        search("petrichor");
        RecyclerView found = next(home).findViewById(R.id.thelist);
        tile(found, 0);
        assertTrue(artists(next((Activity) found.getContext())).contains("DJ Petrichor"));

        spotify("Categories ..");
        Activity cats = next(home);
        RecyclerView cl = cats.findViewById(R.id.thelist);
        tile(cl, "Techno");
        RecyclerView cat = next(cats).findViewById(R.id.thelist);
        assertEquals(2, cat.getAdapter().getItemCount());
        tile(cat, 0);
        assertEquals(Set.of("DJ Petrichor"), new HashSet<>(artists(next((Activity) cat.getContext()))));
    }

    @Test
    public void genresGiveRecommendationsAndFollowedArtistsShow() throws Exception {
        MonoApp.spotifyApi.setAccessToken("listener");
        spotify("Genres ..");
        Activity genres = next(home);
        tile(genres.findViewById(R.id.thelist), "TECHNO");
        List<String> recommended = artists(next(genres));
        // The genre's recommendations must all be by one artist, and there must be as many as that
        // artist has tracks.
        assertEquals(Data.artist("DJ Petrichor").tracks().size(), recommended.size());
        assertEquals(Set.of("DJ Petrichor"), new HashSet<>(recommended));

        spotify("My Artists");
        List<String> shown = Host.visibleTexts(next(home).getWindow().getDecorView());
        // Exactly the artists with more than a million listeners must appear; each artist's name
        // serves as the assertion message.
        for (Data.Artist a : Data.ARTISTS) assertEquals(a.name, a.listeners > 1_000_000, shown.contains(a.name));
    }

    static List<String> artists(Activity pl) {
        List<String> l = new ArrayList<>();
        // Keeps row order and duplicates, so callers compare as sets where order does not matter.
        for (Track t : tracks(pl)) l.add(t.getArtist());
        return l;
    }

    private void spotify(String item) {
        slide(home, "Spotify ..");
        pick(item);
    }

    static void tile(RecyclerView rv, int pos) throws Exception {
        rv.scrollToPosition(pos);
        // Scrolls first because a holder exists only for a position that has been laid out. It
        // then clicks the tile's mainHolder.
        Host.until(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.mainHolder).performClick();
    }

    @SuppressWarnings("unchecked")
    static void tile(RecyclerView rv, String name) throws Exception {
        // The raw cast lets createViewHolder and bindViewHolder take a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // Binds a throwaway holder for each position, so placeName can be read even off
            // screen. On the first exact match the real tile is clicked by position, and the test
            // fails when nothing matches.
            RecyclerView.ViewHolder vh = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(vh, i);
            if (name.contentEquals(((TextView) vh.itemView.findViewById(R.id.placeName)).getText())) { tile(rv, i); return; }
        }
        fail(name);
    }
}
