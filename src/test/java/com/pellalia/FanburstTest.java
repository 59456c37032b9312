/*
 * Exercises the Fanburst entries of Home (user search, trending tracks, playlists and artists,
 * free search) and the app shortcuts, checking each screen against the stub catalogue in Data.
 * Screens are reached through fanburst, which calls Home's sliding-menu click handler directly and
 * then picks a popup item. next, tracks, titles, rowMenu, pick and search come from
 * SoundCloudTest's static helpers.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.pellalia.SoundCloudTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FanburstTest {
    @Test
    public void userSearchTracksTrendingAndSearch() throws Exception {
        MonoHomeActivity home = Given.home(true);
        fanburst(home, "User");
        Activity users = next(home);
        ((TextView) users.findViewById(R.id.user)).setText("lantern");
        ListView list = users.findViewById(R.id.thelist);
        Host.until(() -> texts(list).size() == 1);
        assertTrue(texts(list).get(0).startsWith("The Lanterns"));
        rowMenu(users, 0, "Tracks");
        // The user's Tracks screen must list the stub artist's tracks, in the same order.
        assertEquals(titles(Data.artist("The Lanterns").tracks()), titles(tracks(next(users))));

        fanburst(home, "Trending Tracks");
        List<Track> trending = tracks(next(home));
        assertFalse(trending.isEmpty());
        // Every trending track must exist in the stub catalogue under its artist and title.
        for (Track t : trending) assertNotNull(Data.track(t.getArtist(), t.getTitle()));

        fanburst(home, "Trending Playlists");
        RecyclerView grid = next(home).findViewById(R.id.thelist);
        // The first card's first line is the playlist title; opening that card must yield the
        // tracks of the release it names, in release order.
        String first = Host.visibleTexts(grid).get(0).split("\n")[0];
        SpotifyTest.tile(grid, 0);
        // The grid's context is the activity hosting it, so next waits for the screen that the
        // grid activity starts.
        List<Track> pl = tracks(next((Activity) grid.getContext()));
        Data.Release release = Data.track(pl.get(0).getArtist(), pl.get(0).getTitle()).release;
        assertEquals(first, release.title);
        assertEquals(titles(release.tracks), titles(pl));

        fanburst(home, "Trending Artists");
        List<String> shown = Host.visibleTexts(next(home).getWindow().getDecorView());
        // The screen's title text and at least one stub artist must both be visible.
        assertTrue(shown.contains("Fanburst: Trending Artists") && shown.contains("Juno Kestrel"));

        fanburst(home, "Search");
        search("kestrel");
        assertEquals(titles(Data.artist("Juno Kestrel").tracks()), titles(tracks(next(home))));
    }

    @Test
    public void appShortcutsRunTheirFetchesAndFinish() throws Exception {
        Given.home(true);
        Application app = RuntimeEnvironment.getApplication();
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Four dynamic shortcuts are published; two of them launch a WrapperActivity, and a third
        // wrapper is added by hand below.
        assertEquals(4, shortcuts.size());
        List<Intent> runs = new ArrayList<>();
        for (ShortcutInfo s : shortcuts) if (s.getIntent().getComponent().getClassName().endsWith("WrapperActivity")) runs.add(s.getIntent());
        assertEquals(2, runs.size());
        runs.add(new Intent(app, FanburstTrackFetcherWrapperActivity.class));
        for (Intent i : runs) {
            // Each wrapper is built through setup, must start a screen with a non-empty track
            // list, and must then finish itself.
            Activity wrapper = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
            assertFalse(tracks(next(wrapper)).isEmpty());
            Host.until(wrapper::isFinishing);
        }
    }

    /** Home's own handler of the "Fanburst .." popup (Home's sliding menu lists no row for it). */
    static void fanburst(MonoHomeActivity home, String item) {
        SlidingMenuBase menu = (SlidingMenuBase) home.getSupportFragmentManager().findFragmentById(R.id.slidingmenu);
        // A sliding-menu item is built with the popup's label and icon and handed straight to
        // MonoApp.processSlidingHomeClick, as a menu row would be.
        MonoApp.processSlidingHomeClick(home, home.findViewById(android.R.id.content), menu.new SlidingMenuItem("Fanburst ..", R.drawable.fanburst48));
        pick(item);
    }
}
