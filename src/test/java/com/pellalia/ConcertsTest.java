/*
 * Drives the concert screens. It covers an artist's upcoming events with share, calendar and venue
 * actions, nearby events by device location or a typed place with a text filter, venue lookup and
 * a venue's events, and the message for an unknown artist. Expected lists are built from the stub
 * Data fixtures. They are compared card by card with texts read from the list's own adapter
 * bindings, in fixture order. The static helpers (cardAction, popupItem, click, searchAndPick,
 * cards, settle) do the taps through Robolectric shadows and can be reused by other tests.
 */
package com.pellalia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConcertsTest {
    @Test
    public void artistConcertsFromYesterdayOnAndTheirActions() throws Exception {
        Activity events = searchAndPick(Given.home(true), "Songkick Concerts", "The Lanterns");

        assertTrue(events instanceof MonoEventActivity);
        Data.Artist a = Data.artist("The Lanterns");
        List<Data.Event> upcoming = new ArrayList<>();
        // An event dated TODAY counts as upcoming because only earlier dates fail !isBefore; the
        // expected cards follow the fixture order of EVENTS.
        for (Data.Event e : Data.EVENTS) if (e.artists.contains(a) && !e.date.isBefore(Data.TODAY)) upcoming.add(e);
        assertShown(upcoming, a.name, cards(events.findViewById(R.id.thelist)));

        // All three actions use the card at position 1, so its event must be upcoming.get(1); this
        // relies on the screen keeping the fixture order.
        Data.Event e = upcoming.get(1);
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does, so the
        // share text is read from the inner intent.
        Intent share = cardAction(events, 1, "Share Event").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("'The Lanterns' concert:") && text.contains(e.venue.name + "\n" + e.venue.city.name) && text.contains("/concerts/" + e.id));
        Intent calendar = cardAction(events, 1, "Calendar");
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("The Lanterns Concert", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION).startsWith(e.venue.name + ", " + e.venue.city.name));
        // The begin time is the event date at midnight in the system default zone, in epoch
        // milliseconds; if the extra is missing, the default 0 fails the check.
        assertEquals(e.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // The intent returned here is not used; the venue screen's start is awaited separately and
        // then followed.
        cardAction(events, 1, "Other Concerts Here");
        Host.until(() -> shadowOf(events).peekNextStartedActivity() != null);
        Activity venue = Host.follow(events);
        assertTrue(venue instanceof MonoEventVenueActivity);
        // With artist null, each card must start with its event's first-listed artist.
        assertShown(upcomingAt(v -> v == e.venue), null, cards(venue.findViewById(R.id.thelist)));
    }

    @Test
    public void concertsNearMeByDeviceLocationOrTypedPlaceFilteredAndPaged() throws Exception {
        MonoHomeActivity home = Given.home(true);
        Data.Venue foundry = Data.VENUES.get(0);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(foundry.lat);
        here.setLongitude(foundry.lng);
        // The location permission is granted and a last known network fix is placed at the first
        // venue's coordinates, so the near-me screen starts from that venue's spot.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.item_overflow));
        popupItem("Concerts Near Me");
        Activity near = Host.follow(home);
        RecyclerView list = near.findViewById(R.id.thelist);
        // the host's Geocoder names the place (its postal code); page 2 holds none
        Host.until(() -> ("No events found near " + foundry.zip).equals(ShadowToast.getTextOfLatestToast()));
        // The location field shows the postal code that the geocoder gave for the fix.
        assertEquals(foundry.zip, ((TextView) near.findViewById(R.id.location)).getText().toString());
        assertShown(upcomingAt(v -> v.city == foundry.city), null, cards(list));

        Data.City berlin = Data.CITIES.get(6);
        ListView places = near.findViewById(R.id.locationlist);
        // The fixed pause lets the hide step run first; otherwise the suggestion list could vanish
        // after the typed place.
        Thread.sleep(1200); // the screen hides its suggestions a second after events arrive: a user types after that
        Host.until(() -> places.getVisibility() != View.VISIBLE);
        ((TextView) near.findViewById(R.id.location)).setText(berlin.name);
        Host.until(() -> places.getVisibility() == View.VISIBLE && "Berlin, Germany".equals(((LocationItem) places.getAdapter().getItem(0)).address));
        // Picking the first suggestion loads that city's events, which are then awaited by count.
        places.performItemClick(null, 0, 0);
        List<Data.Event> inBerlin = upcomingAt(v -> v.city == berlin);
        Host.until(() -> cards(list).size() == inBerlin.size());
        assertShown(inBerlin, null, cards(list));

        ((TextView) near.findViewById(R.id.filter)).setText("petrichor");
        // After filtering, only events whose first artist is exactly "DJ Petrichor" are expected,
        // so inBerlin is pruned in place to match.
        inBerlin.removeIf(e -> !e.artists.get(0).name.equals("DJ Petrichor"));
        // the screen filters on a worker thread: the list may change while it is read
        Host.until(() -> { try { return cards(list).size() == inBerlin.size(); } catch (IndexOutOfBoundsException e) { return false; } });
        assertShown(inBerlin, null, cards(list));

        // a place the geocoder doesn't know: the toast, and no cards of the place before
        TextView place = near.findViewById(R.id.location);
        place.setText("Atlantis");
        // Pressing Done runs the geocode at once; for an unknown place, the toast appears and the
        // list is emptied, so no cards from the previous place remain.
        place.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.until(() -> "No Location Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void venueSearchThenTheVenuesConcerts() throws Exception {
        MonoHomeActivity home = Given.home(true);
        click(home.getWindow().getDecorView(), "Songkick ..");
        popupItem("Venue Lookup");
        Activity venues = Host.follow(home);
        ((TextView) venues.findViewById(R.id.query)).setText("London");
        List<Data.Venue> london = new ArrayList<>();
        for (Data.Venue v : Data.VENUES) if (v.city.name.equals("London")) london.add(v);
        RecyclerView list = venues.findViewById(R.id.thelist);
        Host.until(() -> list.getAdapter().getItemCount() > 0);
        settle(); // the grid asks for the next page at once
        List<String> shown = cards(list);
        assertEquals(london.size(), shown.size());
        // Each venue card begins with "name | street", in fixture order; the startsWith check
        // allows more texts after the street.
        for (int i = 0; i < shown.size(); i++) assertTrue(shown.get(i), shown.get(i).startsWith(london.get(i).name + " | " + london.get(i).street));

        Intent share = cardAction(venues, 1, "Share Venue").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is only the venue name and its city, joined by ", ".
        assertEquals(london.get(1).name + ", London", share.getStringExtra(Intent.EXTRA_TEXT));
        cardAction(venues, 0, "Concerts Here");
        Host.until(() -> shadowOf(venues).peekNextStartedActivity() != null);
        Activity concerts = Host.follow(venues);
        assertShown(upcomingAt(v -> v == london.get(0)), null, cards(concerts.findViewById(R.id.thelist)));
    }

    @Test
    public void harmlessMistakesGiveTheCodesOwnMessages() throws Exception {
        MonoHomeActivity home = Given.home(true);
        pickMode(home, "Songkick Concerts");
        TextView text = home.findViewById(R.id.artist);
        text.setText("Zyzzyx Quorum");
        // Done submits the typed name directly, and the toast repeats that name.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.until(() -> "No events found for Zyzzyx Quorum".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets background fetches that the screen starts by itself run their course. */
    static void settle() throws InterruptedException {
        // Waits through Host.until until 1500 ms of wall-clock time have passed.
        long end = System.currentTimeMillis() + 1500;
        Host.until(() -> System.currentTimeMillis() > end);
    }

    private static List<Data.Event> upcomingAt(Predicate<Data.Venue> where) {
        List<Data.Event> l = new ArrayList<>();
        for (Data.Event e : Data.EVENTS) if (where.test(e.venue) && !e.date.isBefore(Data.TODAY)) l.add(e);
        return l;
    }

    /** Each card shows the artist (else its event's headliner) and the event's venue, in the events' order. */
    private static void assertShown(List<Data.Event> events, String artist, List<String> cards) {
        // The count is checked first, with the full card list as the message, so a length mismatch
        // shows every card.
        assertEquals(cards.toString(), events.size(), cards.size());
        for (int i = 0; i < cards.size(); i++)
            assertTrue(cards.get(i), cards.get(i).startsWith(artist != null ? artist : events.get(i).artists.get(0).name) && cards.get(i).contains(events.get(i).venue.name));
    }

    /**
     * Acts on the most recently shown popup and triggers each item whose title matches exactly; if
     * no title matches, nothing happens and the next wait in the caller fails.
     */
    static void popupItem(String title) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
    }

    /** Taps the card at the position and picks the action from its menu; returns the activity the action started, if any. */
    static Intent cardAction(Activity screen, int position, String action) throws Exception {
        // Waits until the position has a bound view holder before clicking its holder view.
        // getNextStartedActivity consumes the recorded start and gives null if the action started
        // none.
        RecyclerView list = screen.findViewById(R.id.thelist);
        Host.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.holder).performClick();
        popupItem(action);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Home: picks the search mode from the mode grid, types the text and picks the suggestion; returns the screen it opens. */
    static Activity searchAndPick(MonoHomeActivity home, String mode, String text) throws Exception {
        // Waits until the suggestion list is visible and non-empty, then clicks every QueryItem
        // row whose artist equals the text exactly.
        pickMode(home, mode);
        ((TextView) home.findViewById(R.id.artist)).setText(text);
        ListView list = home.findViewById(R.id.thelist);
        Host.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof QueryItem && text.equals(((QueryItem) list.getAdapter().getItem(i)).artist))
                list.performItemClick(null, i, i);
        Host.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        return Host.follow(home);
    }

    private static void pickMode(MonoHomeActivity home, String mode) throws Exception {
        // The mode spinner opens a dialog; the mode is clicked once its text is visible, and the
        // wait ends only when the spinner shows the new mode.
        home.findViewById(R.id.spinner1).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        Host.until(() -> Host.visibleTexts(modes.getWindow().getDecorView()).contains(mode));
        click(modes.getWindow().getDecorView(), mode);
        Host.until(() -> mode.equals(((TextView) home.findViewById(R.id.spinner1)).getText().toString()));
    }

    /** Clicks the text's view, or the nearest one holding it that takes clicks. */
    static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            for (View p = v; ; p = (View) p.getParent()) if (p.hasOnClickListeners()) return p.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The texts of every card of a list, each card bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> cards(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            texts.add(String.join(" | ", Host.visibleTexts(h.itemView)));
        }
        return texts;
    }
}
