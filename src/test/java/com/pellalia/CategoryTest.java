/*
 * Checks the category grids opened from home tiles and menus. Each grid lists its cards, narrows
 * them by typed filter text, and opens a chart or a release screen when a card is tapped. Results
 * are compared with lists built from the stub Data fixtures by helpers statically imported from
 * TrackChartsTest (tapTile, next, expected, shown, chart, menu). Both local helpers walk the
 * grid's list through eachCard: cards collects every card name, and card clicks the card that
 * matches.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.pellalia.TrackChartsTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    @Test
    public void lastFmGenresTileOpensTheGridAndACardItsTopTracks() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, "Last.fm\nGenres");
        Activity grid = next(home);
        List<String> cards = cards(grid);
        // The grid must list every genreCharts key except the first, in the map's iteration order;
        // subList(1, size) drops that first key.
        assertEquals(new ArrayList<>(MonoApp.genreCharts.keySet()).subList(1, MonoApp.genreCharts.size()), cards);

        card(grid, "FOLK");
        // Tapping a genre card opens its top 50 tracks; here these are the fixture tracks tagged
        // "folk", compared with the titles the opened screen shows.
        assertEquals(expected(t -> t.tagged("folk"), 50), shown(next(grid)));
    }

    @Test
    public void aFilteredGridAndTheOtherKindsOpenTheirOwnResults() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, "Last.fm\nGenres");
        Activity grid = next(home);
        ((EditText) grid.findViewById(R.id.filter)).setText("hop");
        // The filter is lowercase while the cards are uppercase, so the match ignores case: "hop"
        // keeps exactly "HIP HOP" and "TRIP HOP".
        Host.until(() -> cards(grid).equals(List.of("HIP HOP", "TRIP HOP")));
        card(grid, "TRIP HOP");
        assertEquals(expected(t -> t.tagged("trip hop"), 50), shown(next(grid)));
        ((EditText) grid.findViewById(R.id.filter)).setText("r&b");
        // The "&" must survive both the filter and the tag lookup, because "r&b" must still match
        // its card and its tagged tracks.
        Host.until(() -> cards(grid).equals(List.of("R&B")));
        card(grid, "R&B");
        assertEquals(expected(t -> t.tagged("r&b"), 50), shown(next(grid)));

        tapTile(home, "SoundCloud\nGenres");
        Activity sc = next(home);
        card(sc, "ROCK");
        // In this grid, the tag is matched on the track's artist rather than on the track itself.
        assertEquals(chart(THIS_WEEK, t -> t.artist().tagged("rock"), true, 50), shown(next(sc)));

        tapTile(home, "Billboard\nAlbum Charts");
        Activity albums = next(home);
        card(albums, "FOLK");
        Activity disc = next(albums);
        assertTrue(disc instanceof MonoDiscActivity);
        // The expected album is the top entry of this week's release chart among folk-tagged
        // releases that are not singles; the disc screen must show its title somewhere in its
        // visible texts.
        Data.Release top = (Data.Release) Data.chart(THIS_WEEK, t -> t.release, t -> t.tagged("folk") && !t.release.type.equals("Single"), 1000, 50).get(0).item;
        Host.until(() -> Host.visibleTexts(disc.getWindow().getDecorView()).stream().anyMatch(s -> s.contains(top.title)));

        menu(home, "Last.fm ..", "By Decade");
        Activity decades = next(home);
        // The decade grid starts at "2010's", and that card lists tracks whose release date begins
        // with "201".
        assertEquals("2010's", cards(decades).get(0));
        card(decades, "2010's");
        assertEquals(expected(t -> t.release.date.startsWith("201"), 50), shown(next(decades)));

        // With the access token cleared, a dialog must appear before the seed grid opens; its
        // positive button is pressed to go on.
        MonoApp.spotifyApi.setAccessToken(null);
        menu(home, "By Genre ..", "Spotify");
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity seeds = next(home);
        card(seeds, "FOLK");
        assertEquals(expected(t -> t.artist().tagged("folk"), 50), shown(next(seeds)));
    }

    /**
     * The predicate returns !l.add(...), and ArrayList.add always returns true, so the predicate
     * is always false and eachCard visits every card without stopping early.
     */
    static List<String> cards(Activity grid) {
        List<String> l = new ArrayList<>();
        eachCard(grid.findViewById(R.id.thelist), c -> !l.add(((TextView) c.findViewById(R.id.placeName)).getText().toString()));
        return l;
    }

    /**
     * Clicks the mainHolder of the card whose name equals the given text exactly; a name that
     * differs in case or spacing does not match.
     */
    static void card(Activity grid, String name) {
        eachCard(grid.findViewById(R.id.thelist), c -> ((TextView) c.findViewById(R.id.placeName)).getText().toString().equals(name)).findViewById(R.id.mainHolder).performClick();
    }
}
