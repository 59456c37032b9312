/*
 * Covers Home's whole surface: the search modes and their suggestions, every launcher tile, tile
 * reordering, the sliding menu and its popups, the overflow and playlist menus with the help tour,
 * harmless input mistakes, and the source info icons. Most tests turn a click into a short string
 * through outcome, which polls for a started screen, a new popup, a newly shown dialog or a new
 * toast. A started screen is described by where as its short class name plus a title-like extra.
 * Each test then compares the whole list of outcomes with one assertEquals, so a single failure
 * shows every mismatch at once. ready sets up device playlists, the Subsonic server and Spotify
 * before the tests that reach those sources.
 */
package com.pellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void autocompleteListsTheModesSuggestionsAndAPickOpensItsScreen() throws Exception {
        MonoHomeActivity home = Given.home(true);
        mode(home, "MusicBrainz Releases");
        ((TextView) home.findViewById(R.id.artist)).setText("Ma");
        ListView list = home.findViewById(R.id.thelist);
        Host.until(() -> list.getVisibility() == View.VISIBLE);
        // "Ma" yields two suggestion rows in this mode, with the artist first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mara Quell", row(list, 0));
        // Picking the first suggestion must start the disc screen, passing the artist's name and
        // the stub mbid as extras.
        list.performItemClick(null, 0, 0);
        Intent disc = started(home);
        assertEquals(MonoDiscActivity.class.getName(), disc.getComponent().getClassName());
        assertEquals("Mara Quell", disc.getStringExtra("artist"));
        assertEquals(Data.artist("Mara Quell").mbid, disc.getStringExtra("mbid"));
    }

    @Test
    public void everySearchModeOpensItsScreen() throws Exception {
        MonoHomeActivity home = ready(Given.home(true));
        String[][] modes = { // mode, typed, the screen Enter opens, the one the first suggestion opens ("": none offered)
                {"Last.fm Top Tracks", "The Lanterns", "MonoPlaylistActivity The Lanterns - Last.fm Top Tracks", "same"},
                {"Last.fm Similar", "The Lanterns", "MonoSimilarActivity similar", "same"},
                {"Last.fm Track", "rock", "MonoPlaylistActivity Last.fm Search: rock", ""},
                {"MusicBrainz Releases", "The Lanterns", "MonoDiscActivity The Lanterns", "same"},
                {"MusicBrainz Album", "Harbour Lights", "MonoDiscActivity Album Search: Harbour Lights", "MonoTrackActivity "},
                {"MusicBrainz Track", "Wires", "MonoPlaylistActivity Mono Track Search: Wires", "same"},
                {"Songkick Concerts", "The Lanterns", "MonoEventActivity The Lanterns", "same"},
                {"Web Images", "The Lanterns", "MonoWebImageActivity The Lanterns", "same"},
                {"Artist News", "The Lanterns", "MonoGoogleNewsActivity The Lanterns", "same"},
                {"Bio", "The Lanterns", "MonoBioActivity The Lanterns", "same"},
                {"SoundCloud", "The Lanterns", "MonoPlaylistActivity SoundCloud: The Lanterns", ""},
                {"Spotify Tracks", "Wires", "MonoPlaylistActivity Spotify Track Search:  Wires", ""},
                {"Spotify Playlists", "The Lanterns", "MonoPlaylistListActivity Spotify Playlists: The Lanterns", ""},
                {"YouTube Playlists", "The Lanterns", "MonoOtherPlaylistsActivity The Lanterns", "MonoPlaylistActivity YouTube: Spotlight On: The Lanterns"},
                {"Subsonic Artists", "The Lanterns", "MonoOtherPlaylistsActivity The Lanterns", "same"},
                {"Subsonic Albums", "Harbour Lights", "MonoOtherPlaylistsActivity Harbour Lights", "MonoPlaylistActivity Harbour Lights"},
                {"Subsonic Tracks", "Wires", "MonoPlaylistActivity Subsonic: Wires", ""},
                {"Device Artists", "Lantern", "MonoDiscActivity Media Store Albums:", "same"},
                {"Device Albums", "Harbour", "MonoDiscActivity Media Store Albums:", "MonoPlaylistActivity MediaStore: Harbour Lights"},
                {"Device Tracks", "Wire", "MonoPlaylistActivity MediaStore Playlist", "same"}};
        // Each mode adds one line of the form "mode -> Enter's screen | pick's screen", built the
        // same way for the actual and the expected side.
        List<String> shown = new ArrayList<>(), expected = new ArrayList<>();
        ListView list = home.findViewById(R.id.thelist);
        for (String[] m : modes) {
            TextView box = typed(home, m[0], m[1]);
            // The first suggestion is clicked only when the list holds more than one row;
            // otherwise the pick column stays empty, matching the table's "" entries.
            String picked = list.getAdapter().getCount() > 1 ? outcome(home, () -> list.performItemClick(null, 0, 0)) : "";
            // The mode and text are set up again, since typed clears the box and re-picks the
            // mode, so Enter runs from the same state the pick started from.
            typed(home, m[0], m[1]);
            shown.add(m[0] + " -> " + outcome(home, () -> box.onEditorAction(EditorInfo.IME_ACTION_DONE)) + " | " + picked);
            // "same" in the last column means the pick opens the same screen as Enter.
            expected.add(m[0] + " -> " + m[2] + " | " + (m[3].equals("same") ? m[2] : m[3]));
        }
        // The table must list every mode in getSpinItems order, so a mode that is added or
        // reordered fails the test until the table matches.
        assertEquals(Arrays.asList(MonoApp.getSpinItems()), Arrays.stream(modes).map(m -> m[0]).collect(java.util.stream.Collectors.toList()));
        assertEquals(expected, shown);
    }

    @Test
    public void everyTileStartsItsJob() throws Exception {
        MonoHomeActivity home = ready(Given.home(true));
        String[][] tiles = {
                {"Spotify\nTop Playlists", "MonoPlaylistListActivity Spotify - Top Playlists"},
                {"SoundCloud\nTop Tracks", "MonoPlaylistActivity SoundCloud: Top Tracks"},
                {"Cool\nPlaylists", "MonoOtherPlaylistsActivity Cool"},
                {"Songkick\nEvents", "MonoEventLocActivity "},
                {"Last.fm\nTop Tracks", "MonoPlaylistActivity Last.fm: Top Tracks"},
                {"Spotify\nCategories", "MonoSpotifyCategoryActivity "},
                {"Device\nPlaylists", "MonoOtherPlaylistsActivity deviceplaylists"},
                {"HypeM\nTop Tracks", "MonoPlaylistActivity Hype Machine: Popular Now"},
                {"Last.fm\nGenres", "MonoCategoryActivity Last.fm: Genres"},
                {"HypeM\nTop Artists", "MonoSimilarActivity Hype Machine: Top Artists"},
                {"Last.fm\nNationality", "MonoCategoryActivity Last.fm: Nationality"},
                {"SoundCloud\nGenres", "MonoCategoryActivity SoundCloud: Genres"},
                {"Last.fm\nMoods", "MonoCategoryActivity Last.fm: Mood"},
                {"Billboard\nAlbum Charts", "MonoCategoryActivity Billboard: Album Charts"},
                {"Last.fm\nDecades", "MonoCategoryActivity Last.fm: Decade"},
                {"Top Tracks\nPlaylists", "MonoOtherPlaylistsActivity Top Tracks"},
                {"SoundCloud\nUser", "MonoSoundCloudActivity "},
                {"HypeM\nLast Week", "MonoPlaylistActivity Hype Machine: Popular Last Week"},
                {"Billboard\nHot 100", "MonoPlaylistActivity Billboard: Hot 100"},
                {"SoundCloud\nTrending", "MonoPlaylistActivity SoundCloud: Trending Tracks"},
                {"Spotify\nTop Tracks", "MonoPlaylistActivity Spotify: Top Tracks"},
                {"Last.fm\nTop Artists", "MonoArtistActivity Last.fm: Top Artists"},
                {"Spotify\nGenres", "MonoCategoryActivity Spotify: Genre"},
                {"Mono\nPlaylists", "MonoPlaylistTabActivity "},
                {"Subsonic\nPlaylists", "MonoOtherPlaylistsActivity subsonicplaylists"},
                {"Spotlight On\nPlaylists", "MonoOtherPlaylistsActivity Spotlight On"},
                {"Subsonic\nRandom 50", "MonoPlaylistActivity Subsonic: Random 50"},
                {"HypeM\nTop Remix", "MonoPlaylistActivity Hype Machine: Popular Remix"},
                {"Last.fm\nYears", "MonoCategoryActivity Last.fm: Year"},
                {"Subsonic\nRecent", "MonoOtherPlaylistsActivity recentalbums"},
                {"Billboard\n200", "MonoPlaylistActivity Billboard: Top 200"},
                {"Subsonic\nFrequent", "MonoOtherPlaylistsActivity frequentalbums"}};
        RecyclerView grid = home.findViewById(R.id.launcher);
        List<String> shown = new ArrayList<>(), expected = new ArrayList<>();
        // Row p of the table is compared with grid position p, so the table must follow the
        // launcher's starting order and hold at least as many rows as the grid.
        for (int p = 0; p < grid.getAdapter().getItemCount(); p++) {
            shown.add(name(grid, p) + " -> " + outcome(home, tap(grid, p, false)));
            expected.add(tiles[p][0] + " -> " + tiles[p][1]);
        }
        assertEquals(expected, shown);
    }

    @Test
    public void longPressMovesATileToTheFrontForGoodAndReloadShufflesTheRest() throws Exception {
        MonoHomeActivity home = Given.home(true);
        RecyclerView grid = home.findViewById(R.id.launcher);
        // The sixth tile, position 5, is long-pressed and must move to position 0.
        String sixth = name(grid, 5);
        tap(grid, 5, true).run();
        assertEquals(sixth, name(grid, 0));
        // A fresh launch must still show it first, so the move persists.
        RecyclerView again = Host.launch().findViewById(R.id.launcher);
        List<String> before = names(again);
        assertEquals(sixth, before.get(0));
        // Binding position 0 scrolls the grid to its top before reload is pressed.
        tile(again, 0);
        again.getRootView().findViewById(R.id.reload).performClick();
        List<String> after = names(again);
        // With 32 tiles, the first four before reload must end up at positions 28 to 31
        // afterwards, in the same order.
        assertEquals(before.subList(0, 4), after.subList(28, 32));
        // The other 28 must come out in a different order, while the set of tiles stays the same.
        assertNotEquals(before.subList(4, 32), after.subList(0, 28));
        assertEquals(new HashSet<>(before), new HashSet<>(after));
    }

    @Test
    public void slidingMenuItemsAndTheirPopupsEachReachTheirCase() throws Exception {
        MonoHomeActivity home = ready(Given.home(true));
        // Selecting the home item opens the sliding menu, so its list view has rows.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.slidingmenu)).getListView();
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String label = ((SlidingMenuBase.SlidingMenuItem) list.getAdapter().getItem(i)).tag;
            // row(list, label) looks only at laid-out children, so the list is scrolled to each
            // item and polled until that row appears.
            list.setSelection(i);
            Host.until(() -> row(list, label) != null);
            walk(home, label, () -> row(list, label).performClick(), 0, out);
        }
        // 83 leaf paths through menus and popups are expected; afterwards every path with an
        // outcome is removed, so any leftover entry is a path whose click led to nothing.
        assertEquals(83, out.size());
        out.values().removeIf(r -> !r.equals("nothing"));
        assertEquals(Collections.emptyMap(), out);
    }

    @Test
    public void overflowAndPlaylistMenusReachTheirTargetsAndHelpTours() throws Exception {
        MonoHomeActivity home = Given.home(true);
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.item_overflow, R.id.item_playlistdb}) {
            home.onOptionsItemSelected(new RoboMenuItem(id));
            PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < pop.getMenu().size(); i++) {
                android.view.MenuItem item = pop.getMenu().getItem(i);
                // Each popup item's click listener is called directly, and what it led to is
                // recorded next to the item's title.
                shown.add(item.getTitle() + " -> " + outcome(home, () -> shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(item)));
            }
        }
        assertEquals(Arrays.asList("Playing Now -> toast No Playing Playlist", "Concerts Near Me -> MonoEventLocActivity ",
                "Music Config -> MonoMusicConfigActivity ", "Subsonic -> MonoSubsonicActivity ", "Account -> MonoIntroActivity ",
                "Help -> dialog " + home.getString(R.string.monohome_help_slide), "About -> MonoInfoActivity ",
                "Privacy Policy -> android.intent.action.VIEW http://cloud.example/privacypolicy.html",
                "Saved Playlists -> MonoPlaylistTabActivity ", "Playing Now -> toast No Playing Playlist",
                "Last Playlist -> toast Last Playlist\nis Empty", "Clipboard -> toast Playlist Clipboard\nis Empty"), shown);

        List<String> tour = new ArrayList<>();
        // d starts as null, so the first latest dialog is recorded; after each positive click the
        // looper idles a second, and the loop ends once no newer alert dialog has appeared.
        for (AlertDialog d = null; ShadowAlertDialog.getLatestAlertDialog() != d; ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)) {
            d = ShadowAlertDialog.getLatestAlertDialog();
            tour.add(shadowOf(d).getMessage().toString());
            d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        List<String> help = new ArrayList<>();
        for (int id : new int[]{R.string.monohome_help_slide, R.string.monohome_help_shortcuts, R.string.monohome_help_spin, R.string.monohome_help_search,
                R.string.monohome_help_logo, R.string.monohome_help_overflow, R.string.monohome_help_playlist, R.string.monohome_help_cast, R.string.monohome_help_home})
            help.add(home.getString(id));
        // The tour must show the help strings in exactly this order.
        assertEquals(help, tour);
    }

    @Test
    public void harmlessMistakesGetTheCodesOwnAnswer() throws Exception {
        MonoHomeActivity home = Given.home(true);
        // This device track gives "W" suggestions to list in Device Tracks mode.
        DeviceMediaStore.track("The Lanterns", "Colder Rivers", 2, 2, "Wires");
        ListView list = home.findViewById(R.id.thelist);
        TextView box = typed(home, "Device Tracks", "W");
        // The list shows two rows for "W", with the track's title first.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0).startsWith("Wires"));
        // Done on an empty box must start no screen.
        box.setText("");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        mode(home, "Bio");
        box.setText("W");
        Host.until(() -> true);
        // In Bio mode, typing "W" must leave the suggestion list hidden, and nothing may have been
        // started at the end.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void sourceIconsExplainTheirSource() throws Exception {
        MonoHomeActivity home = Given.home(true);
        home.findViewById(R.id.info).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.infobar).getVisibility());
        // Each source icon must open an alert dialog whose title is the icon's content
        // description; the dialog is dismissed before the next icon.
        for (int id : new int[]{R.id.youtube, R.id.soundcloud, R.id.musicbrainz, R.id.songkick, R.id.hypemachine, R.id.lastfm, R.id.spotify, R.id.subsonic}) {
            View icon = home.findViewById(id);
            icon.performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(icon.getContentDescription(), shadowOf(d).getTitle());
            d.dismiss();
        }
    }

    /** Home ready for every source: the Subsonic server set up and Spotify connected. */
    private static MonoHomeActivity ready(MonoHomeActivity home) throws Exception {
        // A device playlist with two tracks, so the Device Playlists tile has something to list.
        DeviceMediaStore.playlist("Night Drive", DeviceMediaStore.track("The Lanterns", "Harbour Lights", 1, 3, "Saltwater"),
                DeviceMediaStore.track("The Lanterns", "Colder Rivers", 2, 2, "Wires"));
        Util.getSharedPreferences(home).edit().putString("prefs.subsonicserver", "localhost").putString("prefs.subsonicport", "4040")
                .putString("prefs.subsonicuser", "admin").putString("prefs.subsonicpassword", "secret").commit();
        MonoSubsonic.testSubsonicConnection(null, null);
        MonoApp.checkSpotifyOnStartup(home);
        // The Spotify startup check shows a dialog; its positive button is pressed before waiting
        // for a Spotify token and for the Subsonic server check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> MonoSubsonic.isSubsonicServerOk() && MonoApp.spotify_token != null);
        return home;
    }

    /** Picks the mode and types the text; the search box, once the suggestions are in. */
    static TextView typed(MonoHomeActivity home, String mode, String text) throws Exception {
        TextView box = home.findViewById(R.id.artist);
        // The box is cleared before the mode changes, so the new mode's suggestions come only from
        // the text typed after it.
        box.setText("");
        mode(home, mode);
        box.setText(text);
        // Polls until the suggestion list becomes visible.
        Host.until(() -> home.findViewById(R.id.thelist).getVisibility() == View.VISIBLE);
        return box;
    }

    /** Picks the search mode in Home's mode grid. */
    private static void mode(MonoHomeActivity home, String mode) throws Exception {
        home.findViewById(R.id.spinner1).performClick();
        RecyclerView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
        int i = Arrays.asList(MonoApp.getSpinItems()).indexOf(mode);
        grid.scrollToPosition(i);
        Host.until(() -> grid.findViewHolderForAdapterPosition(i) != null);
        grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.mainHolder).performClick();
        TextView spin = home.findViewById(R.id.spinner1);
        Host.until(() -> mode.contentEquals(spin.getText()));
    }

    /** The next screen the app starts. */
    private static Intent started(MonoHomeActivity home) throws Exception {
        Host.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Unlike peek, getNextStartedActivity removes the intent, so a later call sees only newer
        // starts.
        return shadowOf(home).getNextStartedActivity();
    }

    /** A started screen: its class and what it is to show (the cached playlist's title, or its title/type/query extra). */
    private static String where(Intent i) {
        // An intent without a component, such as a VIEW intent, is described by its action and
        // data URI.
        if (i.getComponent() == null) return i.getAction() + " " + i.getData();
        Bundle b = i.getExtras() == null ? new Bundle() : i.getExtras();
        // For a cached playlist, the title comes from MonoApp.cachePlaylist; otherwise the extras
        // are tried in the order title, query, type, artist, and "" if none is set.
        String what = "cache".equals(b.getString("ptype")) ? MonoApp.cachePlaylist.getListType()
                : b.getString("title", b.getString("query", b.getString("type", b.getString("artist", ""))));
        // The short class name is relative to the package and starts with a dot, so
        // ".MonoDiscActivity" becomes "MonoDiscActivity".
        return i.getComponent().getShortClassName().substring(1) + " " + what;
    }

    private static View tile(RecyclerView grid, int p) throws Exception {
        grid.scrollToPosition(p);
        Host.until(() -> grid.findViewHolderForAdapterPosition(p) != null);
        return grid.findViewHolderForAdapterPosition(p).itemView;
    }

    private static String name(RecyclerView grid, int p) throws Exception {
        return ((TextView) tile(grid, p).findViewById(R.id.placeName)).getText().toString();
    }

    private static List<String> names(RecyclerView grid) throws Exception {
        List<String> l = new ArrayList<>();
        for (int p = 0; p < grid.getAdapter().getItemCount(); p++) l.add(name(grid, p));
        return l;
    }

    /** A finger on the tile, lifted at once or after a long press. */
    private static Runnable tap(RecyclerView grid, int p, boolean longPress) throws Exception {
        View t = tile(grid, p);
        // getLeft and getTop are relative to the grid, which receives the events, so this is the
        // tile's centre.
        float x = t.getLeft() + t.getWidth() / 2f, y = t.getTop() + t.getHeight() / 2f;
        return () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holding the finger down while the looper runs one second lets the long-press timeout
            // fire before UP is sent.
            if (longPress) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // UP carries the current uptime, so after a long press the gesture spans the idled
            // second.
            grid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        };
    }

    /** The first view of this class in the tree. */
    private static <T extends View> T find(View v, Class<T> c) {
        // A depth-first search that returns the first match in child order, or null when the tree
        // has none.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T f = find(((android.view.ViewGroup) v).getChildAt(i), c);
                if (f != null) return f;
            }
        return null;
    }

    /** The text a suggestion row shows. */
    private static String row(ListView list, int i) {
        // getView with no view to reuse builds a fresh row, so this works for rows that are not on
        // screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowTextView)).getText().toString();
    }

    private static View row(ListView list, String label) {
        // Only rows currently laid out are searched, so null means the row is not on screen yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.row_title);
            if (label.contentEquals(t.getText())) return t;
        }
        return null;
    }

    /** Clicks and notes what came of it; walks a popup's items (of a popup a popup opened, the first only); fills in a search dialog. */
    private static void walk(MonoHomeActivity home, String path, Runnable click, int depth, Map<String, String> out) throws Exception {
        String r = outcome(home, click);
        if (r.startsWith("dialog")) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            android.widget.EditText box = find(d.getWindow().getDecorView(), android.widget.EditText.class);
            // The search text is chosen from the dialog's description, so each dialog gets input
            // its source can match.
            String t = r.contains("Last.fm") ? "rock" : r.contains("Album") ? "Harbour Lights" : r.contains("Track") ? "Wires" : "The Lanterns";
            // Only dialogs that hold a text field are submitted, and the outcome of that
            // submission is appended to the path's result.
            if (box != null) { box.setText(t); r += " > " + outcome(home, () -> d.getButton(Dialog.BUTTON_POSITIVE).performClick()); }
            d.dismiss();
        }
        if (!r.equals("popup")) { out.put(path, r); return; }
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = pop.getMenu();
        // At depth 0 every item of the popup is walked; in a nested popup only the first item is.
        for (int i = 0; i < (depth > 0 ? 1 : m.size()); i++) {
            android.view.MenuItem item = m.getItem(i);
            walk(home, path + " > " + item.getTitle(), () -> shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(item), depth + 1, out);
        }
    }

    /** What a click led to: a screen started, a popup, a dialog, a toast, or (in 20 s) nothing. */
    static String outcome(MonoHomeActivity home, Runnable click) throws Exception {
        // The toast count, latest dialog and latest popup are noted first, so only what the click
        // produces counts.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog d0 = ShadowAlertDialog.getLatestAlertDialog();
        PopupMenu p0 = ShadowPopupMenu.getLatestPopupMenu();
        click.run();
        String[] r = {"nothing"};
        try { Host.until(() -> {
            // Each poll runs the main looper for 20 ms, letting posted work and delayed starts
            // happen.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent i = shadowOf(home).getNextStartedActivity();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A started screen takes precedence over a popup, a popup over a dialog, and a dialog
            // over a toast when several appear in the same poll.
            if (i != null) r[0] = where(i);
            else if (ShadowPopupMenu.getLatestPopupMenu() != p0) r[0] = "popup";
            else if (d != d0 && d.isShowing()) r[0] = "dialog " + (android.text.TextUtils.isEmpty(shadowOf(d).getTitle()) ? shadowOf(d).getMessage() : shadowOf(d).getTitle());
            else if (ShadowToast.shownToastCount() > toasts) r[0] = "toast " + ShadowToast.getTextOfLatestToast();
            return !r[0].equals("nothing");
        }); } catch (AssertionError e) { }
        return r[0];
    }
}
