/*
 * Checks two web screens reached from Home's search. On the artist news screen, the WebView loads
 * a news search URL built from the artist name, and a synthetic swipe opens the sliding menu,
 * which leads to the image gallery. On the web image gallery, the list of image URLs is read back
 * as JSON and compared first for the default source and then after the getty button. Data.artist
 * supplies the mbid and releases that the expected URLs are built from.
 */
package com.pellalia;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.json.JSONArray;
import org.junit.Test;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsImagesTest {
    @Test
    public void newsLoadsTheArtistsNewsSearchAndItsMenuWorks() throws Exception {
        Activity news = ConcertsTest.searchAndPick(Given.home(true), "Artist News", "Mara Quell");

        assertTrue(news instanceof MonoGoogleNewsActivity);
        // The artist name goes into the q parameter with its space encoded as a plus sign.
        assertEquals("https://www.google.com/search?q=Mara+Quell+news&tbm=nws&source=univ&tbo=u&sa=X",
                shadowOf((WebView) news.findViewById(R.id.newstext)).getLastLoadedUrl());
        View root = news.findViewById(android.R.id.content);
        // The menu entry is not visible until the swipe opens the sliding menu.
        assertFalse(Host.visibleTexts(root).contains("Images"));
        swipeRight(((ViewGroup) root).getChildAt(0)); // the sliding menu
        Host.until(() -> Host.visibleTexts(root).contains("Images"));
        ConcertsTest.click(root, "Images");
        Host.until(() -> shadowOf(news).peekNextStartedActivity() != null);
        // The gallery gets the artist from the news screen, not from a new search.
        MonoWebImageActivity images = (MonoWebImageActivity) Host.follow(news);
        assertEquals("Mara Quell", images.getArtist());
        assertTrue(shown(images).get(0).endsWith("/art/a/" + Data.artist("Mara Quell").mbid + ".png"));
    }

    @Test
    public void webImagesFromGoogleThenGetty() throws Exception {
        MonoWebImageActivity images = (MonoWebImageActivity) ConcertsTest.searchAndPick(Given.home(true), "Web Images", "Juno Kestrel");
        Data.Artist a = Data.artist("Juno Kestrel");

        assertNotNull(shadowOf((WebView) images.findViewById(R.id.webview)).getLastLoadedUrl());
        List<String> google = shown(images);
        assertEquals(1 + a.releases.size(), google.size()); // its portrait and covers; no past concerts
        assertTrue(google.get(0).endsWith("/art/a/" + a.mbid + ".png"));
        // Every release cover is expected at /art/r/ followed by the release mbid.
        for (Data.Release r : a.releases) assertTrue(google.contains("https://www.googleapis.com/art/r/" + r.mbid + ".png"));
        images.findViewById(R.id.getty).performClick();
        // The switch to Getty finishes later, so the test waits for the list to change instead of
        // reading it right away.
        Host.until(() -> !shown(images).equals(google));
        // The Getty list holds only the artist portrait, with no covers.
        assertEquals(List.of("https://api.gettyimages.com/art/a/" + a.mbid + ".png"), shown(images));
    }

    /** The images the gallery page gets from the screen. */
    private static List<String> shown(MonoWebImageActivity images) {
        try {
            // getImageURLs returns a JSON array of objects, and only each object's "image" field
            // is kept.
            JSONArray a = new JSONArray(images.getImageURLs());
            List<String> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("image"));
            return l;
        } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    private static void swipeRight(View v) {
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 100 to 300 at y 300 in two steps over 150 ms, with rising event
        // times so the gesture reads as a rightward swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 300, 0));
    }
}
