/*
 * Drives the SoundCloud, Search and Spotify menus under Robolectric and checks each screen that
 * opens against the stub data set in Data. A menu is reached by tapping a sliding-menu row (slide)
 * and then a popup item (pick). Each screen that opens is taken with next, which waits for a
 * started activity and passes it to Host.follow. Playlist screens are read through the adapter of
 * R.id.thelist as app Track items and compared with Data tracks by title. SpotifyTest imports
 * these static helpers.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {
    @Test
    public void topTracksThenTheUploadersScreenWithPlaylistsTracksRepostsAndLikes() throws Exception {
        MonoHomeActivity home = Given.home(true);
        slide(home, "SoundCloud ..");
        pick("Top Tracks");
        Activity pl = next(home);
        // The track with the most plays in the data set must head the Top Tracks list; only titles
        // are compared.
        Data.Track top = Data.TRACKS.stream().max(Comparator.comparingInt(t -> t.plays)).get();
        assertEquals(top.title, tracks(pl).get(0).getTitle());

        // The row's popup opens a submenu, so "User" is picked from the popup that appears after
        // "SoundCloud...".
        rowMenu(pl, 0, "SoundCloud...", "User");
        AppCompatActivity sc = (AppCompatActivity) next(pl);
        ListView list = sc.getSupportFragmentManager().findFragmentById(R.id.fragspot).getView().findViewById(R.id.thelist);
        Data.Artist user = top.artist();
        // The user screen holds one row per release plus four more, among them the TRACKS, REPOSTS
        // and LIKES rows clicked below. The test waits on the count because the rows fill in
        // later.
        Host.until(() -> list.getAdapter().getCount() == 4 + user.releases.size());
        assertTrue(texts(list).get(0).startsWith("juno-kestrel"));
        clickRow(list, user.releases.get(0).title);
        // Each clicked row opens its own playlist screen from sc. Its titles must match that
        // release's tracks, or the user's tracks, in order.
        assertEquals(titles(user.releases.get(0).tracks), titles(tracks(next(sc))));
        clickRow(list, "TRACKS");
        assertEquals(titles(user.tracks()), titles(tracks(next(sc))));
        for (String row : new String[]{"REPOSTS", "LIKES"}) {
            clickRow(list, row);
            List<Track> got = tracks(next(sc));
            assertFalse(got.isEmpty());
            // Reposts and likes can hold any tracks, so only their artists are checked: each must
            // be a key of the user's similar map.
            for (Track t : got) assertTrue(user.similar.containsKey(Data.artist(t.getArtist())));
        }
    }

    @Test
    public void byUserShowsAPickedUserAndATypedPermalink() throws Exception {
        MonoHomeActivity home = Given.home(true);
        slide(home, "SoundCloud ..");
        pick("User");
        AppCompatActivity sc = (AppCompatActivity) next(home);
        View frag = sc.getSupportFragmentManager().findFragmentById(R.id.fragspot).getView();
        ListView users = frag.findViewById(R.id.userlist), list = frag.findViewById(R.id.thelist);
        EditText user = frag.findViewById(R.id.usersearch);
        user.requestFocus();
        user.setText("mara");
        // Typing part of a name must narrow the suggestion list to exactly one user before that
        // row is clicked.
        Host.until(() -> users.getAdapter() != null && texts(users).size() == 1);
        users.performItemClick(null, 0, 0);
        Host.until(() -> texts(list).toString().contains("Glass Weather"));
        // A user picked from the suggestions heads the list with a display name. A typed permalink
        // confirmed with Done heads it with the permalink instead, as checked below.
        assertTrue(texts(list).get(0).startsWith("Mara Quell"));

        user.setText("kilo-verse");
        Host.until(() -> texts(users).size() == 1 && texts(users).get(0).startsWith("Kilo Verse"));
        // No suggestion is clicked here, so Done on the field loads the typed text itself.
        user.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.until(() -> texts(list).toString().contains("Verse Two"));
        assertTrue(texts(list).get(0).startsWith("kilo-verse"));
    }

    @Test
    public void searchThenRelatedTracksAndThePlayerPopup() throws Exception {
        MonoHomeActivity home = Given.home(true);
        slide(home, "Search ..");
        pick("SoundCloud");
        search("velvet harbor");
        Activity pl = next(home);
        assertEquals(titles(Data.artist("Velvet Harbor").tracks()), titles(tracks(pl)));

        rowMenu(pl, 0, "Related Tracks");
        Activity rel = next(pl);
        List<Track> got = tracks(rel);
        // Related tracks start with the seed row's own track. Every later track is by the seed's
        // artist or by an artist in its similar map.
        assertEquals(tracks(pl).get(0).getTitle(), got.get(0).getTitle());
        for (Track t : got.subList(1, got.size()))
            assertTrue(t.getArtist().equals("Velvet Harbor") || Data.artist("Velvet Harbor").similar.containsKey(Data.artist(t.getArtist())));

        rowMenu(rel, 1, "SoundCloud...", "Player");
        // The player is a DialogFragment in the framework fragment manager, not the support one.
        // Its visible text must come to include the title of row 1.
        Host.until(() -> rel.getFragmentManager().findFragmentByTag("soundclouddialog") != null);
        DialogFragment pop = (DialogFragment) rel.getFragmentManager().findFragmentByTag("soundclouddialog");
        Host.until(() -> Host.visibleTexts(pop.getDialog().getWindow().getDecorView()).toString().contains(got.get(1).getTitle()));
    }

    @Test
    public void emptySearchesGiveTheCodesOwnAnswer() throws Exception {
        MonoHomeActivity home = Given.home(true);
        slide(home, "SoundCloud ..");
        pick("Search");
        search("");
        // SoundCloud and Fanburst each answer an empty search with a toast that names the service.
        Host.until(() -> "No Tracks Found\non SoundCloud".equals(ShadowToast.getTextOfLatestToast()));
        FanburstTest.fanburst(home, "Search");
        search("");
        Host.until(() -> "No Tracks Found\non Fanburst".equals(ShadowToast.getTextOfLatestToast()));
        slide(home, "Spotify ..");
        pick("Track Search ..");
        search("");
        // Spotify gives no toast to wait for here, so the check is that nothing was started and no
        // dialog is left showing.
        Host.until(() -> true);
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    static void search(String text) {
        // Works on whichever AlertDialog was shown last, so the search dialog must be the most
        // recent one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        edit(d.getWindow().getDecorView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static EditText edit(View v) {
        // Searches depth-first and returns the first EditText in child order, or null when the
        // tree holds none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null) return edit(((ViewGroup) v).getChildAt(i));
        return null;
    }

    static List<String> titles(List<?> tracks) {
        List<String> l = new ArrayList<>();
        // Accepts a list of app Tracks or of Data.Tracks; any other element type fails the cast.
        for (Object t : tracks) l.add(t instanceof Track ? ((Track) t).getTitle() : ((Data.Track) t).title);
        return l;
    }

    static List<Track> tracks(Activity pl) {
        // Reads the adapter rather than the rows on screen, so rows scrolled out of view are
        // included.
        Adapter a = ((ListView) pl.findViewById(R.id.thelist)).getAdapter();
        List<Track> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) l.add((Track) a.getItem(i));
        return l;
    }

    static List<String> texts(ListView list) {
        List<String> l = new ArrayList<>();
        // Builds each row with getView and a null convertView. Rows whose layout lacks rowTextView
        // are skipped, so a result index need not equal the adapter position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            { TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.rowTextView); if (t != null) l.add(t.getText().toString()); }
        return l;
    }

    static void clickRow(ListView list, String start) {
        // Matches by prefix, so a row may carry more text after its label. The test fails when no
        // row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.rowTextView);
            if (t.getText().toString().startsWith(start)) { t.performClick(); return; }
        }
        fail(start);
    }

    static void rowMenu(Activity pl, int row, String... items) {
        ListView list = pl.findViewById(R.id.thelist);
        // Tapping a row's text opens its popup. Each item is then picked from the latest popup, so
        // nested submenus are walked in the order given.
        list.getAdapter().getView(row, null, list).findViewById(R.id.rowTextView).performClick();
        for (String i : items) pick(i);
    }

    static void slide(Activity a, String tag) {
        // The sliding menu is the ListFragment in R.id.slidingmenu. Its rows are inflated afresh,
        // and the first one whose row_title equals the tag exactly is clicked.
        ListFragment menu = (ListFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.slidingmenu);
        ListAdapter ad = menu.getListAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            TextView t = ad.getView(i, null, menu.getListView()).findViewById(R.id.row_title);
            if (tag.contentEquals(t.getText())) { t.performClick(); return; }
        }
        fail(tag);
    }

    static void pick(String title) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = p.getMenu();
        for (int i = 0; i < m.size(); i++)
            if (title.contentEquals(m.getItem(i).getTitle())) { shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i)); return; }
        fail(title);
    }

    static Activity next(Activity from) throws Exception {
        // Waits until from has started an activity, then Host.follow turns that start into the
        // Activity that is returned.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }
}
