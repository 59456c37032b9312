/*
 * Checks the Last.fm, Billboard and Hype Machine chart screens. Each expected list is rebuilt from
 * the stub data set and compared with the "artist - title" rows the playlist shows. Screens open
 * from a Home launcher tile (tapTile, which finds the card through eachCard) or through the
 * sliding menu and its popups (menu, pick), and are then followed with next. chart, hype, byPlays,
 * expected and match rebuild each ranking, and names formats it the same way shown reads the
 * screen.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackChartsTest {
    @Test
    public void lastFmChartThenAnArtistsTopTracksAndSimilarTracksFromARow() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, "Last.fm\nTop Tracks");
        Activity chart = next(home);
        // The Last.fm chart must be the 50 most-played tracks of the whole data set.
        assertEquals(expected(t -> true, 50), shown(chart));
        Data.Track top = byPlays(t -> true).get(0);

        rowMenu(chart, 0, "Artist...");
        pick("Last.fm Top Tracks");
        Activity artist = next(chart);
        // The artist screen must list that artist's tracks by plays, under a title of the artist's
        // name followed by " - Last.fm Top Tracks".
        assertEquals(expected(t -> t.artist() == top.artist(), 50), shown(artist));
        assertTrue(Host.visibleTexts(artist.getWindow().getDecorView()).contains(top.artist().name + " - Last.fm Top Tracks"));

        rowMenu(chart, 0, "Similar Tracks");
        // Similar tracks are every track by the same or a similar artist whose title differs from
        // the seed's. List.sort is stable, so tracks with an equal match keep their play order.
        List<Data.Track> like = byPlays(t -> !t.title.equalsIgnoreCase(top.title) && (t.artist() == top.artist() || top.artist().similar.containsKey(t.artist())));
        like.sort(Comparator.comparingDouble(t -> -match(top, t)));
        assertEquals(names(like), shown(next(chart)));
    }

    @Test
    public void lastFmTagSearchFromTheMenuShowsTheTagsTracks() throws Exception {
        MonoHomeActivity home = Given.home(true);
        menu(home, "Search ..", "Last.fm");
        search("Folk");
        // A tag search must list at most 50 of the tag's tracks, by plays. The tag is typed in a
        // different case from the one checked.
        assertEquals(expected(t -> t.tagged("folk"), 50), shown(next(home)));
    }

    @Test
    public void billboardHot100TileThenAnotherWeekPickedByDateThenARowArtistsTopTracks() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, "Billboard\nHot 100");
        Activity chart = next(home);
        // This week's Hot 100 is the aging chart for THIS_WEEK with no tag filter.
        assertEquals(chart(THIS_WEEK, t -> true, false, 100), shown(chart));

        TextView date = chart.findViewById(R.id.billboarddate);
        assertEquals(THIS_WEEK.toString(), date.getText().toString());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months are zero-based. The chart that opens is for the Saturday on or after
        // the picked day, and its date label shows that Saturday in ISO form.
        picker.updateDate(2021, 2, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity week = next(chart);
        assertEquals(chart(LocalDate.of(2021, 3, 13), t -> true, false, 100), shown(week));
        assertEquals("2021-03-13", ((TextView) week.findViewById(R.id.billboarddate)).getText().toString());

        rowMenu(week, 0, "Artist...");
        pick("Last.fm Top Tracks");
        // The week's top entry is computed with a size of 1, and that track's artist's top tracks
        // are expected.
        Data.Artist first = ((Data.Track) Data.chart(LocalDate.of(2021, 3, 13), t -> t, t -> true, 1000, 1).get(0).item).artist();
        assertEquals(expected(t -> t.artist() == first, 50), shown(next(week)));
    }

    @Test
    public void billboardGenreYearEndAndAllTimeSongChartsFromTheMenu() throws Exception {
        MonoHomeActivity home = Given.home(true);
        menu(home, "Billboard ..", "Song Charts ..");
        pick("Hot Country");
        Activity country = next(home);
        // A genre chart keeps only tracks carrying the genre's tag and still shows the date label.
        assertEquals(chart(THIS_WEEK, t -> t.tagged("country"), false, 50), shown(country));
        assertEquals(View.VISIBLE, country.findViewById(R.id.billboarddate).getVisibility());

        menu(home, "Billboard ..", "Year End Song Charts ..");
        pick("2020");
        pick("Hot 100");
        Activity yearEnd = next(home);
        // A year-end chart is a dated weekly chart, but it hides the date label.
        assertEquals(chart(LocalDate.of(2020, 12, 26), t -> true, false, 100), shown(yearEnd));
        assertNotEquals(View.VISIBLE, yearEnd.findViewById(R.id.billboarddate).getVisibility());

        menu(home, "Billboard ..", "Greatest All Time Song Charts ..");
        pick("Country");
        // An all-time chart turns aging off and keeps the genre filter.
        assertEquals(chart(THIS_WEEK, t -> t.tagged("country"), true, 50), shown(next(home)));
    }

    @Test
    public void hypeMachinePopularTileAndSearchFromTheMenu() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, "HypeM\nTop Tracks");
        // HypeM top tracks are the posts from the last seven days, most loved first.
        assertEquals(hype(h -> h.posted.isAfter(Data.TODAY.minusDays(7))), shown(next(home)));

        menu(home, "Hype Machine ..", "Search");
        search("Remix");
        assertEquals(hype(h -> h.track.title.contains("Remix")), shown(next(home)));
    }

    @Test
    public void hypeMachineTopArtistsTileOpensTheirGrid() throws Exception {
        MonoHomeActivity home = Given.home(true);
        tapTile(home, "HypeM\nTop Artists");
        Activity grid = next(home);
        assertTrue(grid instanceof MonoSimilarActivity);
        Map<Data.Artist, Integer> loves = new HashMap<>();
        // Loves from posts of the last 30 days are summed per artist, and the cards must list the
        // artists from most loved down.
        for (Data.Hype h : Data.HYPE) if (h.posted.isAfter(Data.TODAY.minusDays(30))) loves.merge(h.track.artist(), h.loved, Integer::sum);
        List<String> expected = loves.keySet().stream().sorted(Comparator.comparingInt(a -> -loves.get(a))).map(a -> a.name).collect(Collectors.toList());
        List<String> cards = new ArrayList<>();
        // ArrayList.add always returns true, so this predicate is always false. eachCard therefore
        // walks every card and collects each placeName.
        eachCard(grid.findViewById(R.id.thelist), c -> !cards.add(((TextView) c.findViewById(R.id.placeName)).getText().toString()));
        assertEquals(expected, cards);
    }

    @Test
    public void searchesThatFindNothingSayIt() throws Exception {
        MonoHomeActivity home = Given.home(true);
        menu(home, "Search ..", "Last.fm");
        search("");
        // An empty Last.fm search and a Hype search that matches nothing must each toast without
        // starting any activity.
        Host.until(() -> "No Tracks Found\non Last.fm".equals(ShadowToast.getTextOfLatestToast()));

        menu(home, "Hype Machine ..", "Search");
        search("zzz");
        Host.until(() -> "No Tracks Found\non Hype Machine".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * The Saturday on or after TODAY. A Saturday gives TODAY itself, and a Sunday gives the
     * Saturday six days later.
     */
    static final LocalDate THIS_WEEK = Data.TODAY.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));

    /** A song chart of the week from the data set (Billboard's, SoundCloud's): each track's plays fading with age, or all plays for all time. */
    static List<String> chart(LocalDate week, Predicate<Data.Track> which, boolean allTime, int size) {
        // allTime changes only the fourth argument to Data.chart, from 1000 to 0. Each entry's
        // item is a Data.Track.
        return names(Data.chart(week, t -> t, which, allTime ? 0 : 1000, size).stream().map(e -> (Data.Track) e.item).collect(Collectors.toList()));
    }

    static List<String> hype(Predicate<Data.Hype> which) {
        // Sorted by loved, descending. The sort is stable, so equally loved posts keep their data
        // order, and at most 50 are kept.
        return names(Data.HYPE.stream().filter(which).sorted(Comparator.comparingInt((Data.Hype h) -> -h.loved)).limit(50).map(h -> h.track).collect(Collectors.toList()));
    }

    static List<Data.Track> byPlays(Predicate<Data.Track> which) {
        // Sorted by plays, descending, and stable, so tied tracks keep their Data.TRACKS order.
        return Data.TRACKS.stream().filter(which).sorted(Comparator.comparingInt((Data.Track t) -> -t.plays)).collect(Collectors.toList());
    }

    static List<String> names(List<Data.Track> l) {
        return l.stream().map(t -> t.artist().name + " - " + t.title).collect(Collectors.toList());
    }

    static List<String> expected(Predicate<Data.Track> which, int n) {
        List<String> l = names(byPlays(which));
        // A list shorter than n is returned whole.
        return l.subList(0, Math.min(n, l.size()));
    }

    /** How like `seed` Last.fm takes `t` to be: the artists' match (one half for the same artist), weighed by plays. */
    static double match(Data.Track seed, Data.Track t) {
        // Callers pass only tracks by the seed's artist or by an artist in its similar map; any
        // other artist gives get a null to unbox. Example: a similar artist at 0.8, with t at 300
        // plays against 600 for that artist's first track, gives 0.8 × 300 / 600 = 0.4.
        double m = t.artist() == seed.artist() ? .5 : seed.artist().similar.get(t.artist());
        return m * t.plays / t.artist().tracks().get(0).plays;
    }

    static List<String> shown(Activity playlist) {
        // Fails unless the screen is a MonoPlaylistActivity. Rows are read from the adapter as app
        // Tracks, in the same format names builds.
        assertTrue(playlist instanceof MonoPlaylistActivity);
        ListView lv = playlist.findViewById(R.id.thelist);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Track t = (Track) lv.getAdapter().getItem(i);
            l.add(t.getArtist() + " - " + t.getTitle());
        }
        return l;
    }

    /** Opens a row's popup menu in the playlist (a tap on its text) and picks the item. */
    static void rowMenu(Activity playlist, int row, String item) {
        ListView lv = playlist.findViewById(R.id.thelist);
        // Uses the on-screen child at that index, so the row must already be laid out and visible.
        lv.getChildAt(row).findViewById(R.id.rowTextView).performClick();
        pick(item);
    }

    /** Picks an item of the popup menu shown last. */
    static void pick(String item) {
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pop.getMenu().size(); i++) {
            MenuItem m = pop.getMenu().getItem(i);
            if (m.getTitle().toString().equals(item)) {
                // Calls the popup's listener directly with the first item whose title matches
                // exactly.
                shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(m);
                return;
            }
        }
        fail("no menu item " + item);
    }

    /** Opens the sliding menu with the home button (unless open), scrolls to its row, taps it and picks the item of the popup it opens. */
    static void menu(Activity a, String row, String item) throws Exception {
        ListView lv = a.findViewById(android.R.id.list);
        // Here android.R.id.list is the sliding menu's list; it is opened only when not already
        // shown.
        if (!lv.isShown()) a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Selecting a row scrolls it into view. When a tag repeats, the last matching position
        // wins.
        for (int i = 0; i < lv.getCount(); i++) if (((SlidingMenuBase.SlidingMenuItem) lv.getItemAtPosition(i)).tag.equals(row)) lv.setSelection(i);
        // Waits until a row_title with that text is shown, then clicks it.
        Host.until(() -> rowTitle(a.getWindow().getDecorView(), row) != null);
        rowTitle(a.getWindow().getDecorView(), row).performClick();
        pick(item);
    }

    private static View rowTitle(View v, String text) {
        // Only shown views match, so rows off screen or in a closed menu are passed over. A view
        // with the row_title id is cast to TextView.
        if (v.getId() == R.id.row_title && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = rowTitle(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Types into the app's search dialog and presses Ok. */
    static void search(String text) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The activity that the app starts next, once the background fetch has started it. */
    static Activity next(Activity from) throws Exception {
        // Looks at the application's queue of started activities rather than the queue of from.
        Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** Taps the Home tile with this label, as a finger would: down and up on the launcher grid. */
    static void tapTile(MonoHomeActivity home, String label) {
        RecyclerView rv = home.findViewById(R.id.launcher);
        View c = eachCard(rv, v -> Host.visibleTexts(v).contains(label));
        // Both touch events land on the card's centre, in the launcher's coordinates.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, which makes a tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Scrolls a grid through, handing each card on once, in the adapter's order, until one is taken (returned, in view). */
    static View eachCard(RecyclerView rv, Predicate<View> take) {
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            rv.scrollToPosition(p);
            // Measuring and laying out at the current size after each scroll makes the layout
            // manager attach the card now, so findViewByPosition can find it.
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            View c = rv.getLayoutManager().findViewByPosition(p);
            // A card not attached after layout is passed over. Null is returned when no card is
            // taken.
            if (c != null && take.test(c)) return c;
        }
        return null;
    }
}
