/*
 * Drives the music config screen through Robolectric and checks that it decides where playback
 * looks for a track. The test opens the screen from Home's overflow popup and reads the four
 * source rows with their enable boxes. It takes the storage permission request through a denial
 * and then a grant, and reorders the rows with a simulated drag. It then plays a search result to
 * show that sources are tried in the new order and that playback falls back when the first row is
 * switched off. The helpers rows, box and drag all read the same DragNDropListView children, so
 * the test waits for every row to exist before using them.
 */
package com.pellalia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicConfigTest {
    @Test
    public void theSourcesOrderSwitchesAndStoragePermissionAreWhatPlaybackTries() throws Exception {
        MonoHomeActivity home = Given.home(true);
        DeviceMediaStore.track("The Lanterns", "Colder Rivers", 2, 2, "Wires");
        // Only the live track's id is kept, because the end of the test expects that file to play
        // once SoundCloud is switched off.
        long live = DeviceMediaStore.track("The Lanterns", "Live at the Foundry", 4, 2, "Wires (Live)");
        home.onOptionsItemSelected(new RoboMenuItem(R.id.item_overflow));
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().findItem(R.id.item_musicconfig));
        MonoMusicConfigActivity config = (MonoMusicConfigActivity) Host.follow(home);
        DragNDropListView list = config.findViewById(R.id.thelist);
        // rows and box index children directly, so all four rows must be laid out before the first
        // assertion.
        Host.until(() -> list.getChildCount() == 4);
        assertEquals(List.of("DEVICE FILES off", "YOUTUBE on", "SOUNDCLOUD on", "SUBSONIC on"), rows(list));

        // Ticking device files without storage permission asks for it with request code 12347 and
        // does not tick the box.
        box(list, 0).performClick();
        assertEquals(12347, shadowOf(config).getLastRequestedPermission().requestCode);
        config.onRequestPermissionsResult(12347, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("DEVICE FILES off", rows(list).get(0));

        // Before the grant, the button asks again; after the grant, a second press only shows a
        // toast.
        config.findViewById(R.id.localbutton).performClick();
        shadowOf(MonoApp.getApp()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        config.onRequestPermissionsResult(12347, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        config.findViewById(R.id.localbutton).performClick();
        Host.until(() -> "Media File Access already granted".equals(ShadowToast.getTextOfLatestToast()));
        // The permission is granted now, so this click turns device files on.
        box(list, 0).performClick();
        // Dragging row 2 onto row 0 moves SOUNDCLOUD to the top and pushes DEVICE FILES and
        // YOUTUBE down one place.
        drag(list, 2, 0);
        assertEquals(List.of("SOUNDCLOUD on", "DEVICE FILES on", "YOUTUBE on", "SUBSONIC on"), rows(list));

        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The loop above drains the activities Home has already started, so next returns the
        // playlist this search opens.
        HomeTest.typed(home, "MusicBrainz Track", "Wires").onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        MonoPlaylistActivity pl = (MonoPlaylistActivity) DeviceMusicTest.next(home);
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing() != null);
        // SoundCloud is first in the order, so its stream is used even though a matching device
        // file exists.
        assertTrue(DeviceMediaStore.playing().startsWith("https://api.soundcloud.com/tracks/"));
        // Row 0 is now SOUNDCLOUD, so this unticks SoundCloud; when the track finishes, the next
        // play comes from device files.
        box(list, 0).performClick();
        DeviceMediaStore.finish();
        Host.until(() -> DeviceMediaStore.playing(live));
    }

    /**
     * Each row is read as its description plus "on" or "off" from its box, in child order, so the
     * list shows the displayed order.
     */
    private static List<String> rows(DragNDropListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            l.add(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText() + (box(list, i).isChecked() ? " on" : " off"));
        return l;
    }

    private static CheckBox box(DragNDropListView list, int i) {
        return list.getChildAt(i).findViewById(R.id.enabled);
    }

    /** A finger on the row's drag strip, moved onto another row and lifted there. */
    private static void drag(DragNDropListView list, int from, int to) throws Exception {
        long t = SystemClock.uptimeMillis();
        View a = list.getChildAt(from), b = list.getChildAt(to);
        // All three events use x = 10 and the vertical centre of a row, and they share one
        // timestamp.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, a.getTop() + a.getHeight() / 2f, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, b.getTop() + b.getHeight() / 2f, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, b.getTop() + b.getHeight() / 2f, 0));
        // The condition always holds, so the call only lets one Host.until pass run before the
        // caller reads the rows.
        Host.until(() -> true);
    }
}
