/*
 * Robolectric tests of the YouTube screens, each starting from the home activity given by
 * Given.home(true) and moving on with the static helpers shared with SoundCloudTest and
 * SpotifyTest. Two tests open a searched track's videos, once as the full player with its menu and
 * video list and once as the popup dialog from a track row's menu. The third checks that playlist
 * search loads past 50 results and that each playlist kind opens into tracks known to Data.
 */
package com.pellalia;

import android.app.Activity;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.pellalia.SoundCloudTest.*;
import static com.pellalia.SpotifyTest.tile;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    @Test
    public void videosForATrackOpenThePlayerItsMenuAndTheVideoList() throws Exception {
        Activity pl = velvetHarbor();
        pl.findViewById(R.id.t_youtube).performClick();
        Activity yt = next(pl);
        Host.until(() -> text(yt, R.id.videonum).length() > 0);
        assertEquals("Velvet Harbor - Blue Hour", text(yt, R.id.title));
        // First of eight results; the screen puts a space after the slash, as the video count
        // below also does.
        assertEquals("T: 1/ 8", text(yt, R.id.tracknum));
        // A PopupMenu with no anchor only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(yt, null).getMenu();
        assertTrue(yt.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.item_share));

        yt.findViewById(R.id.videolist).performClick();
        Activity list = next(yt);
        // The list header joins artist and title with a colon, while the player title uses a dash.
        assertEquals("Velvet Harbor: Blue Hour", text(list, R.id.trackinfo));
        ListView videos = list.findViewById(R.id.youtubelist);
        int n = videos.getAdapter().getCount();
        // The player's count takes its total from the list, so twelve videos would give "V: 1/
        // 12".
        assertEquals("V: 1/ " + n, text(yt, R.id.videonum));
        // Waits on the last item so that every title, including the first one read next, has been
        // loaded.
        Host.until(() -> ((MonoVideo) videos.getAdapter().getItem(n - 1)).getDataFetched());
        assertEquals("Velvet Harbor - Blue Hour", ((MonoVideo) videos.getAdapter().getItem(0)).getTitle());
        // Builds a new row for position 1 and taps its image, which should open the player on the
        // second video.
        videos.getAdapter().getView(1, null, videos).findViewById(R.id.videoimage).performClick();
        Activity second = next(list);
        Host.until(() -> text(second, R.id.videonum).equals("V: 2/ " + n));
    }

    @Test
    public void rowMenuOpensThePopupPlayer() throws Exception {
        AppCompatActivity pl = (AppCompatActivity) velvetHarbor();
        // Row 1 is the second track; the expected title below reads the same index, so both must
        // change together.
        rowMenu(pl, 1, "YouTube...", "Player");
        Host.until(() -> pl.getSupportFragmentManager().findFragmentByTag("youtubedialog") != null);
        DialogFragment pop = (DialogFragment) pl.getSupportFragmentManager().findFragmentByTag("youtubedialog");
        String shown = "Velvet Harbor: " + tracks(pl).get(1).getTitle();
        // getDialog() is null until the fragment has been shown, so it is checked before its
        // window is reached.
        Host.until(() -> pop.getDialog() != null && Host.visibleTexts(pop.getDialog().getWindow().getDecorView()).contains(shown));
    }

    @Test
    public void youTubePlaylistsOpenAsPlaylistsAndPage() throws Exception {
        MonoHomeActivity home = Given.home(true);
        slide(home, "YouTube ..");
        pick("Playlist Search ..");
        search("top");
        RecyclerView top = next(home).findViewById(R.id.thelist);
        assertEquals(50, top.getAdapter().getItemCount());
        // Scrolls far past the first 50 rows so that the list can load more than its first page.
        top.scrollBy(0, 100000);
        Host.until(() -> top.getAdapter().getItemCount() > 50);
        // Each pair is the menu entry to pick and a text that must then be visible in its grid.
        String[][] kinds = {{"Cool Playlists", "Top 100 Music Videos United States"}, {"Top Tracks Playlists", "Rock"},
                {"Spotlight On Playlists", "The Lanterns"}, {"My Playlists", "Best of Juno Kestrel"}};
        for (String[] kind : kinds) {
            RecyclerView grid = playlists(home, kind[0]);
            assertTrue(Host.visibleTexts(grid).contains(kind[1]));
            tile(grid, 0);
            List<Track> got = tracks(next((Activity) grid.getContext()));
            assertFalse(got.isEmpty());
            for (Track t : got) assertNotNull(Data.track(t.getArtist(), t.getTitle()));
        }
    }

    /**
     * Starts from home each time, so every kind is reached by the same menu path.
     */
    private static RecyclerView playlists(Activity home, String kind) throws Exception {
        slide(home, "YouTube ..");
        pick(kind);
        return next(home).findViewById(R.id.thelist);
    }

    private static Activity velvetHarbor() throws Exception {
        MonoHomeActivity home = Given.home(true);
        slide(home, "Search ..");
        pick("SoundCloud");
        search("velvet harbor");
        return next(home);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * activity has no view with that id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
