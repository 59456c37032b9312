/*
 * Saves playlists from the playlist screen through its save dialog, then opens the saved-playlists
 * tab screen and checks its two tabs. The checks cover which playlists each tab lists, search by
 * tag and by name, paging in twenties, the Load and Delete menu of each row, and that loading
 * restores the same track titles. The helpers find each tab's fragment by its label, lay out its
 * ListView large enough to hold every row, and read the names from the adapter. The local next
 * waits for an activity start recorded on the application before following it.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.pellalia.TrackChartsTest.pick;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: Mono cloud playlists, saved from the playlist screen, listed, searched, loaded and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlaylistTest {
    /**
     * The tab labels double as fragment tags for findFragmentByTag, so they must equal the labels
     * the tab screen uses, line break included.
     */
    static final String MINE = "MY\nPLAYLISTS", PUBLIC = "PUBLIC\nPLAYLISTS";

    @Test
    public void aSavedPublicPlaylistIsListedFoundByTagLoadsAndOnlyItsOwnerDeletesIt() throws Exception {
        MonoHomeActivity home = Given.home(true);
        AccountTest.tapTile(home, MonoHomeActivity.LASTFM_TOPTRACKS);
        Activity playlist = next(home);
        // The titles are captured before saving so that the loaded playlist can later be compared
        // with them in order.
        List<String> tracks = tracks(playlist);
        save(playlist, "Sunday Best", "#sunday #chill", true);

        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.item_showplaylist));
        pick("Saved Playlists");
        MonoPlaylistTabActivity tabs = (MonoPlaylistTabActivity) next(playlist);
        Host.until(() -> names(tabs, MINE).contains("Sunday Best"));
        // "Rainy Day" appears in the public tab but not in the first tab, so the first tab holds
        // only the user's own playlists.
        assertFalse(names(tabs, MINE).contains("Rainy Day"));

        TabHost host = tabs.findViewById(android.R.id.tabhost);
        host.setCurrentTab(1);
        Host.until(() -> names(tabs, PUBLIC).contains("Sunday Best"));
        assertTrue(names(tabs, PUBLIC).containsAll(List.of("Rainy Day", "Road Trip")));
        assertFalse(names(tabs, PUBLIC).contains("Late Night"));
        search(tabs, PUBLIC, "#rock");
        Host.until(() -> names(tabs, PUBLIC).equals(List.of("Road Trip")));
        // A playlist saved by someone else offers only Load, while the user's own "Sunday Best"
        // also offers Delete.
        assertEquals(List.of("Load"), rowMenu(tabs, PUBLIC, "Road Trip"));

        search(tabs, PUBLIC, "#chill");
        Host.until(() -> names(tabs, PUBLIC).equals(List.of("Sunday Best")));
        assertEquals(List.of("Load", "Delete"), rowMenu(tabs, PUBLIC, "Sunday Best"));
        pick("Load");
        Activity loaded = next(tabs);
        assertTrue(loaded instanceof MonoPlaylistActivity);
        assertEquals(tracks, tracks(loaded));

        // This call only reopens the row's popup so that Delete can be picked; the returned item
        // list is not needed.
        rowMenu(tabs, PUBLIC, "Sunday Best");
        pick("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "Deleted playlist 'Sunday Best'".equals(ShadowToast.getTextOfLatestToast()));
        // An empty term brings back the unfiltered list, so the missing row shows a deletion
        // rather than a filtered-out row.
        search(tabs, PUBLIC, "");
        Host.until(() -> names(tabs, PUBLIC).contains("Road Trip"));
        assertFalse(names(tabs, PUBLIC).contains("Sunday Best"));
    }

    @Test
    public void myPlaylistsComeInPagesOfTwentyAndAreFoundByName() throws Exception {
        MonoHomeActivity home = Given.home(true);
        AccountTest.tapTile(home, MonoHomeActivity.LASTFM_TOPTRACKS);
        Activity playlist = next(home);
        List<String> saved = new ArrayList<>();
        // Twenty-one saves are one more than a page, so the first tab must fetch a second page to
        // list them all.
        for (int i = 1; i <= 21; i++) {
            saved.add("Paged " + i);
            save(playlist, "Paged " + i, "#paged", false);
        }
        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.item_showplaylist));
        pick("Saved Playlists");
        MonoPlaylistTabActivity tabs = (MonoPlaylistTabActivity) next(playlist);
        View mine = tabs.getSupportFragmentManager().findFragmentByTag(MINE).getView();
        ListView firstPage = mine.findViewById(R.id.thelist);
        Host.until(() -> firstPage.getCount() > 0);
        assertEquals(20, firstPage.getCount());
        Host.until(() -> names(tabs, MINE).containsAll(saved));
        // Comparing the set size with the list size proves that no playlist is listed twice after
        // the second page arrives.
        assertEquals(new HashSet<>(names(tabs, MINE)).size(), names(tabs, MINE).size());

        ((Spinner) mine.findViewById(R.id.spinner1)).setSelection(1);
        // The search ignores case: "paged 1" matches "Paged 1" and "Paged 10" to "Paged 19", which
        // is 11 rows, while "Paged 21" does not match. With spinner position 1 the rows come
        // newest save first: 19 down to 10, then 1.
        search(tabs, MINE, "paged 1");
        Host.until(() -> names(tabs, MINE).size() == 11);
        assertEquals(List.of("Paged 19", "Paged 18", "Paged 17", "Paged 16", "Paged 15", "Paged 14", "Paged 13", "Paged 12", "Paged 11", "Paged 10", "Paged 1"),
                names(tabs, MINE));
    }

    /**
     * The form's children are read by position: name field, tags field, then the public checkbox.
     * Waiting for the saved toast keeps repeated saves from overlapping.
     */
    private static void save(Activity playlist, String name, String tags, boolean isPublic) throws Exception {
        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.item_showplaylist));
        pick("Save Playlist");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(tags);
        ((CheckBox) form.getChildAt(2)).setChecked(isPublic);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> ("Playlist '" + name + "' saved to Mono").equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ListView list(MonoPlaylistTabActivity tabs, String tab) {
        View v = tabs.getSupportFragmentManager().findFragmentByTag(tab).getView();
        ListView lv = v.findViewById(R.id.thelist);
        // Measuring and laying out at 1080 by 20000 makes the ListView create a child view for
        // every row, so rowMenu can use a row's adapter index as its child index.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 20000);
        return lv;
    }

    /**
     * Reads MonoPlaylist items from the adapter rather than from views, so the result does not
     * depend on which rows are laid out.
     */
    private static List<String> names(MonoPlaylistTabActivity tabs, String tab) {
        ListView lv = list(tabs, tab);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(((MonoPlaylist) lv.getAdapter().getItem(i)).getName());
        return l;
    }

    /** Types a search term into the tab's search field and presses Done. */
    private static void search(MonoPlaylistTabActivity tabs, String tab, String term) {
        EditText t = tabs.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.tagsearch);
        t.setText(term);
        t.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps a row's text and returns the items of the popup menu it opens. */
    private static List<String> rowMenu(MonoPlaylistTabActivity tabs, String tab, String name) {
        ListView lv = list(tabs, tab);
        // The row is found by its name's index in the adapter; a name that is not listed gives
        // index -1 and no child view.
        lv.getChildAt(names(tabs, tab).indexOf(name)).findViewById(R.id.rowTextView).performClick();
        List<String> items = new ArrayList<>();
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pop.getMenu().size(); i++) items.add(pop.getMenu().getItem(i).getTitle().toString());
        return items;
    }

    private static List<String> tracks(Activity playlist) {
        ListView lv = playlist.findViewById(R.id.thelist);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(((Track) lv.getAdapter().getItem(i)).getTitle());
        return l;
    }

    /**
     * peekNextStartedActivity leaves the recorded start in place, so Host.follow still finds it
     * after the wait.
     */
    private static Activity next(Activity from) throws Exception {
        Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.follow(from);
    }
}
