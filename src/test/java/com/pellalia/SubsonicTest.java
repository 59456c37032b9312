package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import android.view.inputmethod.EditorInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubsonicTest {
    @Test
    public void configureAndTestTheServer() throws Exception {
        MonoHomeActivity home = Given.home(true);
        MonoSubsonicActivity s = (MonoSubsonicActivity) subsonicMenu(home, "Config");
        login(s, "wrong");
        Host.until(() -> status(s).contains("Login Failed"));
        login(s, "secret");
        Host.until(() -> status(s).contains("Connection Good"));
    }

    @Test
    public void browseListsHoldTheServersTracks() throws Exception {
        MonoHomeActivity home = connected();
        List<String> random = titles(subsonicMenu(home, "Random 50"));
        assertEquals(50, random.size());
        assertTrue(titles(Data.TRACKS).containsAll(random));

        subsonicMenu(home, "Track Search");
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        find(search.getWindow().getDecorView(), EditText.class).setText("lamplighter");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Lamplighter", "Lamplighter (Live)"), titles(opened(home)));

        Activity playlists = subsonicMenu(home, "Playlists");
        String genre = Data.ARTISTS.get(0).tags[0];
        List<Data.Track> tagged = new ArrayList<>();
        for (Data.Track t : Data.TRACKS) if (t.tagged(genre)) tagged.add(t);
        assertEquals(sorted(titles(tagged)), sorted(titles(pick(playlists, 0))));

        Data.Release most = Collections.max(releases(), Comparator.comparingInt(r -> r.tracks.stream().mapToInt(t -> t.plays).sum()));
        assertEquals(titles(most.tracks), titles(pick(subsonicMenu(home, "Frequent Albums"), 0)));
        MonoListActivity recent = (MonoListActivity) pick(subsonicMenu(home, "Recent Albums"), 0);
        assertEquals(titles(release(recent._playlist.getName().replace("Subsonic: ", "")).tracks), titles(recent));
    }

    @Test
    public void homeSearchesTheServersArtistsAndAlbums() throws Exception {
        MonoHomeActivity home = connected();
        Data.Artist artist = Data.ARTISTS.get(0);
        ListView suggestions = search(home, "Subsonic Artists", artist.name);
        Host.until(() -> suggestions.getCount() > 0);
        suggestions.performItemClick(null, 0, 0);
        Activity album = pick(opened(home), 0);
        assertEquals(titles(artist.releases.get(0).tracks), titles(album));

        search(home, "Subsonic Albums", "Skerries");
        ((TextView) home.findViewById(R.id.artist)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(titles(release("Skerries").tracks), titles(pick(opened(home), 0)));
    }

    private static ListView search(MonoHomeActivity home, String mode, String text) {
        home.setTxtIndex(mode);
        ((EditText) home.findViewById(R.id.artist)).setText(text);
        return home.findViewById(R.id.thelist);
    }

    private static List<Data.Release> releases() {
        List<Data.Release> l = new ArrayList<>();
        for (Data.Artist a : Data.ARTISTS) l.addAll(a.releases);
        return l;
    }

    private static Data.Release release(String title) {
        for (Data.Release r : releases()) if (r.title.equals(title)) return r;
        throw new AssertionError("no release " + title);
    }

    private static MonoHomeActivity connected() throws Exception {
        MonoHomeActivity home = Given.home(true);
        MonoSubsonicActivity s = (MonoSubsonicActivity) subsonicMenu(home, "Config");
        login(s, "secret");
        Host.until(() -> status(s).contains("Connection Good"));
        return home;
    }

    /** Opens "Subsonic .." in Home's sliding menu, picks the item and follows the screen it opens, if any. */
    private static Activity subsonicMenu(Activity home, String item) throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView list = ((ListFragment) ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.slidingmenu)).getListView();
        list.setSelection(list.getCount() - 1);
        Host.until(() -> click(list, "Subsonic .."));
        android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(item)) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        return item.contains("Search") ? null : opened(home);
    }

    private static Activity opened(Activity from) throws Exception {
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** Clicks the first entry of a grid of playlists or albums and follows the playlist it opens. */
    private static Activity pick(Activity grid, int position) throws Exception {
        RecyclerView list = grid.findViewById(R.id.thelist);
        Host.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mainHolder).performClick();
        return opened(grid);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    private static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }

    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void login(Activity s, String password) {
        if (shadowOf(s).peekNextStartedActivity() != null) { // the storage permission the screen asks for: granted
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(s).getNextStartedActivity().getAction());
            shadowOf(s.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ((EditText) s.findViewById(R.id.server)).setText("localhost");
        ((EditText) s.findViewById(R.id.port)).setText("4040");
        ((EditText) s.findViewById(R.id.user)).setText("admin");
        ((EditText) s.findViewById(R.id.password)).setText(password);
        s.findViewById(R.id.testbutton).performClick();
    }

    private static String status(Activity s) {
        return ((TextView) s.findViewById(R.id.status)).getText().toString();
    }

    private static List<String> titles(Activity playlist) {
        List<String> l = new ArrayList<>();
        for (com.pellalia.Track t : ((MonoListActivity) playlist)._playlist.getTracks()) l.add(t.getTitle());
        return l;
    }

    private static List<String> titles(List<Data.Track> tracks) {
        List<String> l = new ArrayList<>();
        for (Data.Track t : tracks) l.add(t.title);
        return l;
    }
}
