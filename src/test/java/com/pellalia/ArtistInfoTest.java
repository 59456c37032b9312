/*
 * Robolectric tests for the artist and album screens, driven through the UI as a user would. They
 * tap Home tiles, pick a search mode and type into the search box, choose sliding-menu rows and
 * popup items, then take the started activity with next. Expected content is built from the Data
 * stub, so each test compares the shown cards or track titles with lists derived from it. The
 * helpers at the bottom lay RecyclerViews out tall enough that every item has a view. They also
 * find views by text prefix and click the nearest ancestor that takes clicks.
 */
package com.pellalia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-11: top artists, similar artists, bio, discography, album lists. */
@RunWith(RobolectricTestRunner.class)
public class ArtistInfoTest {

    @Test
    public void topArtistsTileShowsLastFmChartWithEachArtistsImage() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, MonoHomeActivity.LASTFM_TOPARTISTS);
        Activity grid = next(home);

        assertTrue(grid instanceof MonoArtistActivity);
        List<Data.Artist> chart = new ArrayList<>(Data.ARTISTS);
        // b minus a sorts descending; with 900 and 500 listeners, the 900 artist comes first.
        chart.sort((a, b) -> b.listeners - a.listeners);
        List<String> names = new ArrayList<>();
        for (Data.Artist a : chart) names.add(a.name);
        assertEquals(names, cards(grid));
        List<Artist> shown = ReflectionHelpers.getField(grid, "_artistList");
        // Images arrive asynchronously, so the test waits until every shown artist has a URL
        // before comparing.
        Host.until(() -> shown.stream().allMatch(a -> a.getLargeImageURL() != null));
        for (int i = 0; i < shown.size(); i++) assertTrue(shown.get(i).getLargeImageURL().contains(chart.get(i).mbid));
    }

    @Test
    public void similarSearchShowsSimilarArtistsInMatchOrder() throws Exception {
        MonoHomeActivity home = Given.home(true);
        search(home, "Last.fm Similar", "The Lanterns");
        Activity grid = next(home);

        assertTrue(grid instanceof MonoSimilarActivity);
        assertEquals("The Lanterns: Similar Artists", header(grid));
        List<String> names = new ArrayList<>();
        // The expected order is the iteration order of the stub's similar map for the artist.
        for (Data.Artist a : Data.artist("The Lanterns").similar.keySet()) names.add(a.name);
        assertEquals(names, cards(grid));
    }

    @Test
    public void chartAndTrendingArtistsShowOnTheSameGridWithTheirOwnHeaderAndMenu() throws Exception {
        MonoHomeActivity home = Given.home(true);
        // The Billboard artists list is reached through a sliding-menu row, then two popup levels.
        slidingMenu(home, "Top Artists ..");
        popup("Billboard ..");
        popup("Today");
        Activity billboard = next(home);
        assertEquals("Billboard: Top Artists", header(billboard));
        List<String> all = new ArrayList<>();
        for (Data.Artist a : Data.ARTISTS) all.add(a.name);
        // Only membership is checked here, so both sides become sets and chart order does not
        // matter.
        assertEquals(new HashSet<>(all), new HashSet<>(cards(billboard)));

        tapTile(home, MonoHomeActivity.HYPEM_TOPARTISTS);
        Activity hypem = next(home);
        assertEquals("Hype Machine: Top Artists", header(hypem));
        // The Hype Machine grid must be non-empty and show only stub artists.
        assertTrue(all.containsAll(cards(hypem)) && !cards(hypem).isEmpty());

        slidingMenu(hypem, "Fanburst ..");
        popup("Trending Artists");
        Activity fanburst = next(hypem);
        assertEquals("Fanburst: Trending Artists", header(fanburst));
        String first = cards(fanburst).get(0);
        // Tapping an artist card opens a popup, and its tracks item opens a playlist whose header
        // names that artist.
        tapCard(fanburst, first);
        popup("Fanburst Tracks");
        Activity tracks = next(fanburst);
        assertTrue(tracks instanceof MonoPlaylistActivity);
        assertTrue(Host.visibleTexts(tracks.getWindow().getDecorView()).contains("Fanburst User: " + first));
    }

    @Test
    public void bioSearchLoadsTheArtistsPageInTheWebView() throws Exception {
        MonoHomeActivity home = Given.home(true);
        search(home, "Bio", "The Lanterns");
        Activity bio = next(home);

        assertTrue(bio instanceof MonoBioActivity);
        // The loaded URL carries "+" between the artist's words but a literal space before
        // "musical artist", exactly as the screen builds it.
        assertEquals("https://www.google.com/search?q=The+Lanterns musical artist", shadowOf((WebView) bio.findViewById(R.id.biotext)).getLastLoadedUrl());
    }

    @Test
    public void discographyIsNewestFirstByTypeWithCoversAndOpensAReleasesTracks() throws Exception {
        MonoHomeActivity home = Given.home(true);
        search(home, "MusicBrainz Releases", "The Lanterns");
        Activity disc = next(home);

        assertTrue(disc instanceof MonoDiscActivity);
        // Each card joins title, year and type. Albums come first, newest first, then the live
        // release, then the single. The single's year is computed from Data.TODAY less 45 days, so
        // early in a year it is the previous year.
        assertEquals(List.of("Colder Rivers 2014 Album", "Harbour Lights 2009 Album", "Live at the Foundry 2016 Live",
                "Kingfisher " + Data.TODAY.minusDays(45).getYear() + " Single"), cards(disc));
        List<MonoPlaylist> releases = ReflectionHelpers.getField(disc, "_releases");
        // Covers load asynchronously; each cover URL must contain the mbid of its own release in
        // the stub.
        Host.until(() -> releases.stream().allMatch(p -> p.getRelease().getLargeImageURL() != null));
        for (MonoPlaylist p : releases)
            assertTrue(p.getRelease().getLargeImageURL().contains(Data.release(p.getRelease().getIdReleaseGroup()).mbid));

        tapCard(disc, "Colder Rivers");
        Activity release = next(disc);
        assertTrue(release instanceof MonoTrackActivity);
        // Tapping the first card opens its release, whose track titles must match the stub's
        // tracks for that release.
        assertEquals(titles(Data.release(releases.get(0).getRelease().getIdReleaseGroup()).tracks), tracks(release));
    }

    @Test
    public void albumListsBillboardChartOfAChosenWeekAndMusicBrainzAlbumSearch() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, MonoHomeActivity.BILLBOARD_ALBUM_CHARTS);
        Activity categories = next(home);
        tapCard(categories, "TOP");
        Activity chart = next(categories);
        TextView week = chart.findViewById(R.id.billboarddate);
        // The default week is the Saturday on or after Data.TODAY; if TODAY is a Wednesday, that
        // is three days later.
        assertEquals(Data.TODAY.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)).toString(), week.getText().toString());
        week.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2010, 0, 1) is 1 January 2010, a Friday. The chart
        // then shows the following Saturday, 2010-01-02.
        picker.updateDate(2010, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Activity chosen = next(chart);
        assertEquals("2010-01-02", ((TextView) chosen.findViewById(R.id.billboarddate)).getText().toString());
        // Only the chart's membership for that week is checked, not its order.
        assertEquals(Set.of("The Lanterns Harbour Lights", "Northbound Echo Dead Reckoning", "Iron Meridian Forged in Ash"),
                new HashSet<>(cards(chosen)));

        search(home, "MusicBrainz Album", "Harbour Lights");
        Activity albums = next(home);
        assertEquals("Album Search: Harbour Lights", header(albums));
        assertEquals(List.of("The Lanterns Harbour Lights"), cards(albums));
        tapCard(albums, "The Lanterns");
        Activity release = next(albums);
        // The album search card opens the artist's first release in the stub.
        assertEquals(titles(Data.artist("The Lanterns").releases.get(0).tracks), tracks(release));
    }

    @Test
    public void anUnknownArtistGetsTheCodesOwnMessage() throws Exception {
        MonoHomeActivity home = Given.home(true);
        // For an artist the stub does not know, each search mode shows its own toast, and no
        // activity starts.
        search(home, "Last.fm Similar", "Nobody Known");
        Host.until(() -> "Similar artists not found".equals(ShadowToast.getTextOfLatestToast()));
        search(home, "MusicBrainz Releases", "Nobody Known");
        Host.until(() -> "No Releases Found\nfor 'Nobody Known'".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    // --- driving the app as a user does ---

    private static void slidingMenu(Activity a, String tag) {
        // The sliding menu is the android.R.id.list view. Each row is built fresh through the
        // adapter's getView, matched by exact text on row_title, and clicked directly.
        ListView menu = a.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView row = menu.getAdapter().getView(i, null, menu).findViewById(R.id.row_title);
            if (row.getText().toString().equals(tag)) { row.performClick(); return; }
        }
        fail("no menu row " + tag);
    }

    private static void popup(String title) {
        // Only the most recent popup is searched, so this must follow the action that opened it.
        // The item's click listener is called directly with the matching item.
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < p.getMenu().size(); i++)
            if (p.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(i));
                return;
            }
        fail("no popup item " + title);
    }

    private static void tapCard(Activity a, String text) {
        // The list is laid out first so that cards beyond the first screen have views to find and
        // click; matching is by prefix.
        RecyclerView rv = a.findViewById(R.id.thelist);
        layOut(rv);
        click(find(rv, text));
    }

    private static List<String> tracks(Activity a) {
        ListView l = a.findViewById(R.id.tracklist);
        List<String> t = new ArrayList<>();
        // The track list's adapter items are Track objects; only their titles are compared.
        for (int i = 0; i < l.getAdapter().getCount(); i++) t.add(((Track) l.getAdapter().getItem(i)).getTitle());
        return t;
    }

    private static List<String> titles(List<Data.Track> tracks) {
        List<String> t = new ArrayList<>();
        for (Data.Track x : tracks) t.add(x.title);
        return t;
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.artist)).getText().toString();
    }

    private static Activity next(Activity from) throws Exception {
        // Waits for a started activity, then hands it to Host.follow, whose result the tests use
        // as the next screen.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** Taps a Home tile: a touch down and up over it, as the tile grid's touch listener reads them. */
    private static void tapTile(MonoHomeActivity home, String label) {
        RecyclerView rv = home.findViewById(R.id.launcher);
        layOut(rv);
        View tile = find(rv, label);
        while (tile.getParent() != rv) tile = (View) tile.getParent();
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks a search mode in the mode dialog, types the text and presses Done. */
    private static void search(MonoHomeActivity home, String mode, String text) throws Exception {
        TextView spin = home.findViewById(R.id.spinner1);
        // spinner1 opens a dialog of modes. The test waits for the chosen mode's name to appear on
        // the spinner before typing.
        spin.performClick();
        RecyclerView modes = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
        layOut(modes);
        click(find(modes, mode));
        Host.until(() -> spin.getText().toString().equals(mode));
        EditText box = home.findViewById(R.id.artist);
        box.setText(text);
        // Done is sent only after thelist becomes visible following the typing.
        Host.until(() -> home.findViewById(R.id.thelist).getVisibility() == View.VISIBLE);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The texts of a screen's grid cards, each bound as the screen binds it. */
    private static List<String> cards(Activity a) {
        RecyclerView rv = a.findViewById(R.id.thelist);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // Each item is bound into a new view holder rather than read from laid-out children,
            // so every item is counted whatever the list's size. Texts are joined and whitespace
            // collapsed; for example "Colder Rivers", "2014" and "Album" give "Colder Rivers 2014
            // Album".
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            l.add(String.join(" ", Host.visibleTexts(h.itemView)).replaceAll("\\s+", " ").trim());
        }
        return l;
    }

    /** Lays a list out tall enough that every item has a view. */
    private static void layOut(View v) {
        // The width is at least 1080 and the height a fixed 20000, both exact, which is enough for
        // every item to get a view.
        int w = Math.max(v.getWidth(), 1080);
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, 20000);
    }

    private static View find(View v, String text) {
        // Searches depth-first and returns the first TextView whose text starts with the given
        // text, or null when none does. A prefix such as "The Lanterns" can therefore match a
        // longer text.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view, or the nearest of its parents that takes clicks. */
    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Walks up from the found view to the first ancestor with a click listener, since card
        // texts are often not clickable themselves.
        v.performClick();
    }
}
