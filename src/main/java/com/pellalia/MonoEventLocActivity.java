/*
 * Shows concerts near a chosen place as a grid of event cards, with a text box that narrows them
 * by artist or venue. The place comes from the device's last known location or from text typed
 * into the location box. The device location is used on start after a short delay and again when
 * the Play services client connects. Typing two or more characters also fills a suggestion list,
 * and picking a suggestion starts a fetch. Every path records the chosen location, resets the page
 * to 1, sets _fetchingEvents and starts an EventLocationFetcher. Results arrive in setEventList,
 * which adds them to _events and reruns the filter into _filteredEvents, the list the adapter
 * draws; scrolling to the end asks for the next page of the same place, and tapping a card opens a
 * popup of actions for that event and its artist.
 */
package com.pellalia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Of the Play services connection callbacks, only onConnected does any work: it starts a lookup
 * from the device location.
 */
public class MonoEventLocActivity extends MonoSlidingMenuActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Text box whose contents narrow the shown events to those whose artist or venue contains the
     * text.
     */
    private EditText _filter;

    /**
     * Every event fetched for the current location, across pages. It is locked on its own monitor
     * because filter threads read it while fetch results and new searches change it.
     */
    private ArrayList<Event> _events = new ArrayList<Event>();
    /**
     * The subset the adapter draws. _doFilter replaces it as a whole on the UI thread, while
     * _doGeoCoding clears it in place.
     */
    private ArrayList<Event> _filteredEvents = new ArrayList<Event>();

    /**
     * Suggestion list handed to the current LocationFetcher. A fresh list is made for each lookup,
     * so a cancelled fetcher keeps its own.
     */
    private LinkedList<LocationItem> _items;
    private LocationFetcher _fetcher;
    private EditText _location;
    /**
     * Page number of the latest event request. Each new location resets it to 1, and the scroll
     * listener increments it.
     */
    private int _page;
    /**
     * Changed only through setFetching and resetFetching and read only through isFetching; nothing
     * else in this class looks at it.
     */
    private boolean _fetchingLocations;
    /**
     * True while an event request is outstanding. The scroll listener checks it so it does not ask
     * for a page before setEventList or resetFetchingEvents clears it.
     */
    private boolean _fetchingEvents;

    private ListView _locationList;

    /**
     * Location whose events are shown. Later pages are requested with its address and coordinates,
     * so it must be set before the list can scroll to a new page.
     */
    private LocationItem _chosenLocation;
    /**
     * True only while a picked suggestion is being written into the location box, so that text
     * change does not start another suggestion lookup.
     */
    private Boolean _selected;

    /**
     * Menu item ids for the event popup (1 to 7) and the artist submenu (8 to 16).
     * _processMenuClick dispatches on them, and BROWSEIT and BUY lead to the same action.
     */
    private static final int ARTIST = 1;
    private static final int OTHERCONCERTS = 2;
    private static final int MAPIT = 3;
    private static final int BROWSEIT = 4;
    private static final int SHAREIT = 5;
    private static final int CALENDAR = 6;
    private static final int BUY = 7;
    private static final int LASTFMTOPTRACKS = 8;
    private static final int SPOTIFYTOPTRACKS = 9;
    private static final int EVENTS = 10;
    private static final int NEWS = 11;
    private static final int IMAGES = 12;
    private static final int BIOS = 13;
    private static final int SIMILAR = 14;
    private static final int TWITTER = 15;
    private static final int DISCOGRAPHY = 16;

    private RecyclerView _theList;
    /**
     * Draws _filteredEvents; setEventList also hands it to each new event.
     */
    private RecyclerView.Adapter<EventListAdapter.ViewHolder> adapter;
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        MonoApp.initActivity(this);
        MonoApp.fetchLocation();
        setContentView(R.layout.locationevents2);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MonoContext.configActionBar(this, "Concerts");

        // On recreation, events cached in MonoApp are reused when present instead of starting from
        // an empty list.
        if (savedInstanceState != null)
        {
            if (MonoApp.cacheEvents != null) _events = MonoApp.cacheEvents;
            _page = savedInstanceState.getInt("eventpage");

        }

        _page = 1;

        _fetchingLocations = false;
        _fetchingEvents = false;
        _selected = false;
        _chosenLocation = null;

        // A filter string saved in the bundle takes precedence over the box's current text. It is
        // applied by the _doFilter call at the end of onCreate.
        _filter = (EditText) findViewById(R.id.filter);
        String filterText = null;
        if (savedInstanceState != null)
            filterText = savedInstanceState.getString("filter");
        if (filterText == null)
            filterText = _filter.getText().toString();

        _filter.addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after)
            { }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            { }

            public void afterTextChanged(Editable s)
            {
                // The text is read on the UI thread before the worker starts, and _doFilter hands
                // its result back to the UI thread.
                final String txt = _filter.getText().toString();

                new Thread()
                {
                    @Override
                    public void run()
                    {
                        _doFilter(txt);
                    }
                }.start();
            }
        });

        _filter.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done/Enter on an empty filter is left to the default handling
                boolean bHandled = true;
                if ( (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() ==
                                KeyEvent.KEYCODE_ENTER)) )
                {
                    // The action is consumed only when the filter holds text.
                    bHandled = ! _filter.getText().toString().isEmpty();
                }

                return bHandled;
            }
        });


        _theList = (RecyclerView) findViewById(R.id.thelist);
        // Two columns in portrait and three in landscape; onConfigurationChanged keeps this in
        // step when the device rotates.
        _layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            _layoutManager.setSpanCount(3);
        }
        // A spacing of 0 adds no gap below each card.
        _theList.addItemDecoration(new MonoEventLocActivity.VerticalSpaceItemDecoration(0));
        _theList.setLayoutManager(_layoutManager);
        _theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager)
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                // A zero item count with a positive page means nothing is loaded yet, so no
                // further page is requested.
                if (totalItemsCount == 0 && page > 0)
                    return;

                // The flag blocks a second request while one is running. The page advances before
                // the fetch: after page 1 has loaded, the next call asks for page 2 of the same
                // place.
                if (! _fetchingEvents)
                {
                    _page ++;

                    _fetchingEvents = true;

                    // Relies on _chosenLocation having been set by an earlier search; its address,
                    // latitude and longitude are sent with the new page number.
                    LocationItem l = _chosenLocation;
                    EventLocationFetcher f = new EventLocationFetcher(MonoEventLocActivity.this,
                            l.address, l.lat, l.lon, _page);

                    f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        adapter = new EventListAdapter();

        _theList.setAdapter(adapter);

        _locationList = (ListView) findViewById(R.id.locationlist);
        _locationList.setVisibility(View.INVISIBLE);
        _locationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // A null row is ignored, leaving the current results untouched.
                LocationItem item = (LocationItem) parent.getItemAtPosition(position);
                if (item == null)
                    return;

                // Setting the location text below fires the text watcher at once; this flag makes
                // the watcher skip the suggestion lookup.
                _selected = true;

                _location.setText(item.address);
                BusySpin.start(MonoEventLocActivity.this);
                // Old events are dropped before the first page for the new place is requested.
                if (_events != null)
                    synchronized (_events) { _events.clear(); }
                adapter.notifyDataSetChanged();

                _chosenLocation = item;
                _page = 1;
                _fetchingEvents = true;

                EventLocationFetcher f = new EventLocationFetcher(MonoEventLocActivity.this,
                        item.address, item.lat, item.lon, _page);

                f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                _locationList.setVisibility(View.INVISIBLE);

                _hideKeyboard();
                // Cleared only after the setText call above has already run the watcher, so later
                // typing looks up suggestions again.
                _selected = false;
            }
        });

        registerForContextMenu(_theList);

        _location = (EditText) findViewById(R.id.location);
        _location.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        _location.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
            }
        });

        // Each edit rebuilds the suggestion list, unless the change came from picking a
        // suggestion.
        _location.addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after)
            { }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            { }

            public void afterTextChanged(Editable s)
            {
                if (! _selected)
                    _buildLocationList();
            }
        });

        _location.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done geocodes the typed text; every editor action is consumed, whether or not it
                // is Done.
                if ( (actionId == EditorInfo.IME_ACTION_DONE) )
                {
                    _hideKeyboard();
                    BusySpin.start(MonoEventLocActivity.this);
                    _doGeoCoding(_location.getText().toString());
                }
                return true;
            }
        });

        _createSlidingMenu(R.layout.slidingmenulocevents);

        BusySpin.stop();
        // Applies the restored or current filter text. Half a second later, DelayedInit starts a
        // lookup from the device location.
        _doFilter(filterText);
        new Timer().schedule(new DelayedInit(this), 500);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Store UI state to the savedInstanceState.
        // This bundle will be passed to onCreate on next call.
        super.onSaveInstanceState(savedInstanceState);

        // Only the filter text is stored here; onCreate reads it back under the same "filter" key.
        savedInstanceState.putString("filter", _filter.getText().toString());
    }

    /**
     * Case-insensitive substring match on artist or venue. For example, "rock" keeps an event
     * whose artist is "The Rockets". Null or empty text shows every event, and an event whose
     * artist and venue are both null never matches a non-empty filter. This may run off the UI
     * thread: _events is read under its lock, and the filtered list is swapped in on the UI
     * thread with the adapter refresh.
     */
    private void _doFilter(String text)
    {
        final ArrayList<Event> filtered;
        synchronized (_events) {
        if (text != null && ! text.isEmpty())
        {
            // The query is lowercased once per call and matched against the lowercased artist and
            // venue of each event.
            String s = text.toLowerCase();

            filtered = new ArrayList<Event>();
            for (Event e: _events)
            {
                Boolean m1 = false;
                Boolean m2 = false;

                String artist = e.getArtist();
                if (artist != null)
                    m1 = (artist.toLowerCase().contains(s));

                String venue = e.getVenueString();
                if (venue != null)
                    m2 = (venue.toLowerCase().contains(s));

                if (m1 || m2)
                    filtered.add(e);
            }
        }
        else
        {
            // A copy, so later changes to _events do not reach the shown list until the next
            // filter run.
            if (_events != null)
                filtered = new ArrayList<Event>(_events);
            else
                filtered = new ArrayList<Event>();
        }
        }

        // The list swap and the adapter refresh happen together on the UI thread, so the adapter
        // never counts one list and binds from another in the same pass.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _filteredEvents = filtered;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Text shorter than two characters after trimming hides the suggestions: "a" hides them, while
     * "ab" starts a lookup. A running lookup is cancelled before the new one starts with its own
     * fresh list.
     */
    private void _buildLocationList()
    {
        String location = _location.getText().toString().trim();

        if (location.length() > 1)
        {
            if (_fetcher != null)
                _fetcher.cancel(true);

            _items = new LinkedList<LocationItem>();

            _fetcher = new LocationFetcher(_items, _locationList, location, this);
            _fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            _locationList.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Package-level hooks that set, clear and expose the location-lookup flag.
     */
    void setFetching()
    {
        _fetchingLocations = true;
    }

    void resetFetching()
    {
        _fetchingLocations = false;
    }

    public boolean isFetching()
    {
        return _fetchingLocations;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for the Spotify request code reach the superclass and MonoApp; results for
        // any other code are ignored here.
        if (requestCode == MonoApp.spotify_requestcode)
        {
            super.onActivityResult(requestCode, resultCode, data);

            MonoApp.onSpotifyResult(resultCode, data);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.eventslocmenu, menu);

        // Chromecast entries are added to the menu after it is inflated.
        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The home button and the overflow Home entry both open the home screen with an empty
            // artist extra. Every item is reported handled, even an id not listed here.
            case android.R.id.home:
                Intent myIntent = new Intent(this, MonoHomeActivity.class);
                myIntent.putExtra("artist", "");
                startActivity(myIntent);
                break;

            case R.id.item_share:
                _doShare();
                break;

            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
                break;

            case R.id.item_overflow:
				_showOverflowMenu(this, findViewById(R.id.item_overflow));
				break;
        }

        return true;
    }

    /**
     * Popup for the overflow action, anchored at that action's view. Icons are forced to show, and
     * clicks go to _processOverflowMenuClick.
     */
    private void _showOverflowMenu(Activity activity, View view)
    {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.eventlocoverflowmenu, popup.getMenu());

        MonoApp.setForceShowIcon(popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                _processOverflowMenuClick(item);
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            public void onDismiss(PopupMenu menu)
            {
            }
        });

        popup.show();
    }

    private void _processOverflowMenuClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_home:
                Intent myIntent = new Intent(this, MonoHomeActivity.class);
                myIntent.putExtra("artist", "");
                startActivity(myIntent);
                break;

            case R.id.item_info:
                startActivity(new Intent(this, MonoInfoActivity.class));
                break;

            case R.id.item_playingnow:
                MonoApp.showPlayingPlaylist(this);
                break;

            case R.id.item_musicconfig:
                startActivity(new Intent(this, MonoMusicConfigActivity.class));
                break;

            case R.id.item_account:
                // The spinner starts before the account screen opens.
                BusySpin.start(this);
                startActivity(new Intent(this, MonoIntroActivity.class));
                break;
        }
    }

    /**
     * Public entry to the same share as the share menu item.
     */
    public void doShare()
    {
        _doShare();
    }

    private void _doShare()
    {
        MonoApp.share(this, "Concerts posted from Mono", _toText(), null);
    }

    /**
     * Share text is a header with the location box text and the user's alias, then the artist and
     * share text of each event now shown. Only filtered events are listed, not every fetched one.
     */
    private String _toText()
    {
        String s = _location.getText() + " concerts posted by " + MonoApp.getAlias() + " from Mono\n\n";

        s += "http://share-site.example\n\n";

        for (Event e: _filteredEvents)
            s += e.getArtist() + "\n" + e.getShareText() + "\n\n";

        return s;
    }

    /**
     * On resume the app state is reinitialized and the grid is redrawn from the current filtered
     * list.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Called from the geocoding worker, so the toast and the stop of the spinner started by
     * _doGeoCoding are posted to the UI thread.
     */
    private void noneFoundMessage()
    {
        final MonoEventLocActivity me = this;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                BusySpin.stop();

                MonoContext.toastThis(me, "No Location Found", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // A null configuration is treated like portrait and gets two columns.
        if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            _layoutManager.setSpanCount(3);
        }
        else
        {
            _layoutManager.setSpanCount(2);
        }
    }
    /**
     * Adds the same bottom offset under every item in the grid.
     */
    private class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int _vSpace;

        public VerticalSpaceItemDecoration(int vSpace) {
            this._vSpace = vSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = _vSpace;
        }
    }

    /**
     * Callable from worker threads. The setText call fires the location text watcher, and because
     * _selected is false at that time it starts a suggestion lookup for the new text.
     * _delayedHideMenu hides that list again on the device-location path and after events arrive.
     */
    private void _setLocationText(final String text)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run ()
            {
                _location.setText(text);
            }
        });

    }

    private void _setFooterFetching()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    /**
     * Shared by onCreate, the scroll listener and onConfigurationChanged, which changes its span
     * count on rotation.
     */
    private StaggeredGridLayoutManager _layoutManager;

    /**
     * Lets the event fetchers clear the in-flight flag so scrolling can request more pages.
     */
    void resetFetchingEvents()
    {
        _fetchingEvents = false;
    }

    /**
     * Checks only fine location. If it is missing, fine and coarse are both requested and false is
     * returned; the fetch then resumes in onRequestPermissionsResult. Here it is called from the
     * worker thread in _useLatestLocation.
     */
    private boolean _isPermitted()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean isGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;

        if (! isGranted)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MonoApp.MONO_PERMISSION_LOCATION);
        }

        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == MonoApp.MONO_PERMISSION_LOCATION)
        {
            // Only the first result, fine location, decides whether the location fetch proceeds.
            // The fetch geocodes, so it runs on a worker thread as in _useLatestLocation.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        _doFetchLocation();
                    }
                }.start();
            }
        }
    }

    /**
     * Takes the network provider's last fix, or the GPS last fix when that is null, and
     * reverse-geocodes it to one address. The postal code becomes both the label in the location
     * box and the address sent with the event request. Without a fix or an address, nothing
     * further happens. The Geocoder call blocks, so every caller runs this on a worker thread.
     */
    private void _doFetchLocation()
    {
        try
        {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Geocoder gcd = new Geocoder(MonoApp.getApp(), Locale.getDefault());

            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location != null)
            {
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

                if (addresses != null && ! addresses.isEmpty())
                {
                    Address address = addresses.get(0);
                    if (address != null)
                    {
                        _setLocationText(address.getPostalCode());

                        _fetchingEvents = true;

                        _chosenLocation = new LocationItem();
                        _chosenLocation.address = address.getPostalCode();
                        _chosenLocation.lat = location.getLatitude();
                        _chosenLocation.lon = location.getLongitude();

                        // Sends the current _page, which _doGeoCoding has set to 1 when this is
                        // reached through it.
                        EventLocationFetcher f = new EventLocationFetcher(MonoEventLocActivity.this,
                                address.getPostalCode(), location.getLatitude(), location.getLongitude(), _page);

                        f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        _setFooterFetching();

                        // Hides the suggestions that setting the location text may have opened.
                        _delayedHideMenu();
                    }
                }
            }
        }
                catch (SecurityException e)
                {
                e.printStackTrace();
                }
                catch (IOException e)
                {
                e.printStackTrace();
                }

    }

    /**
     * Runs the permission check and the fetch on a worker thread. The spinner is stopped when the
     * thread ends, whether permission was granted or not, while any event request it started
     * carries on.
     */
    private void _useLatestLocation()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                if (_isPermitted())
                {
                    _doFetchLocation();
                }

                BusySpin.stop();
            }
        }.start();

    }

    /**
     * A page value of 0 replaces the stored events, and any other value appends to them. Each new
     * event gets the adapter. The filter then reruns with the box's current text, so new events
     * reach _filteredEvents only through that run.
     */
    void setEventList(ArrayList<Event> events, int page)
    {
        _fetchingEvents = false;

        synchronized (_events) {
        if (page == 0)
        {
            if (_events != null)
            _events.clear();
        }

        for (Event e: events)
        {
            _events.add(e);
            e.setAdapter(adapter);
        }
        }

        adapter.notifyDataSetChanged();

        resetFetchingEvents();
        BusySpin.stop();

        _doFilter(_filter.getText().toString());
        _delayedHideMenu();
    }

    /**
     * Each call makes a new Timer that fires DelayedHide once after one second.
     */
    private void _delayedHideMenu()
    {
        new Timer().schedule(new DelayedHide(this), 1000);
    }

    /**
     * Runs on the timer thread, so hiding the suggestion list and the keyboard is posted to the UI
     * thread, which owns those views.
     */
    private class DelayedHide extends TimerTask
    {
        MonoEventLocActivity _activity;

        public DelayedHide(MonoEventLocActivity activity)
        {
            _activity = activity;
        }

        @Override
        public void run()
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _locationList.setVisibility(View.INVISIBLE);

                    _hideKeyboard();
                }
            });
        }
    }

    private void _hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the location box's window token to hide the soft keyboard.
        imm.hideSoftInputFromWindow(_location.getWindowToken(), 0);
    }

    /**
     * Scheduled 500 ms after onCreate. It focuses the location box, starts a lookup from the
     * device location, then hides the keyboard and the suggestions that focus and lookup may show.
     */
    private class DelayedInit extends TimerTask
    {
        private MonoEventLocActivity _activity;

        DelayedInit(MonoEventLocActivity activity)
        {
            _activity = activity;
        }

        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _location.requestFocus();

                    _doGeoCoding(null);
                    _hideKeyboard();
                    _locationList.setVisibility(View.INVISIBLE);

                }
            });

        }
    }

    /**
     * Starts a fresh search: stored and shown events are cleared, the spinner starts and the page
     * resets to 1. Null or empty text uses the device location. Any other text is resolved on a
     * worker thread, and its first match becomes the chosen location.
     */
    private void _doGeoCoding(final String location)
    {
        if (_events != null)
            synchronized (_events) { _events.clear(); }
        _filteredEvents.clear();

        adapter.notifyDataSetChanged();

        BusySpin.start(this);

        _page = 1;

        if (location == null || location.isEmpty())
            _useLatestLocation();
        else
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    // A blocking lookup, which is why it runs inside this thread; an empty or null
                    // result, or a null first entry, shows the not-found toast.
                    LinkedList<LocationItem> items = LocationFetcher.getLocations(location);
                    if (items != null && items.size() > 0)
                    {
                        LocationItem item = items.get(0);
                        if (item != null)
                        {
                            _chosenLocation = item;
                            _setLocationText(item.address);

                            _fetchingEvents = true;

                            // The request carries the typed text, while the location box shows the
                            // matched item's address.
                            EventLocationFetcher f = new EventLocationFetcher(MonoEventLocActivity.this,
                                    location, item.lat, item.lon, _page);

                            f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            _setFooterFetching();
                        }
                        else
                            noneFoundMessage();
                    }
                    else
                        noneFoundMessage();
                }
            }.start();
        }
    }

    /**
     * Connection callbacks may come on a thread other than the UI thread, so the same steps as
     * DelayedInit are posted there.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _doGeoCoding(null);
                _hideKeyboard();
                _locationList.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult)
    {
    }

    /**
     * Positions index into _filteredEvents, so getItemCount and onBindViewHolder must both read
     * the same list.
     */
    public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder>
    {
        @Override
        public EventListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The inflated root of the card layout is cast to EventCardView, so that layout's root
            // must be one.
            EventCardView cardView = (EventCardView) inflater.inflate(R.layout.eventcardview, parent, false);

            // Return a new holder instance
            EventListAdapter.ViewHolder viewHolder = new EventListAdapter.ViewHolder(cardView);
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(EventListAdapter.ViewHolder viewHolder, int position)
        {
            // A null entry leaves the recycled card showing whatever it held before.
            Event event = _filteredEvents.get(position);
            if (event != null)
            {
                viewHolder.artist.setText(event.getArtistDisplayText());
                viewHolder.details.setText(event.getDetailsDisplayText());
                viewHolder.setEvent(event);
            }
        }



        @Override
        public int getItemCount()
        {
            return _filteredEvents.size();
        }

        /**
         * Holds the bound event so a tap can open that event's popup; taps are taken on the inner
         * holder layout, not on the whole card.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public EventCardView card;
            public LinearLayout holder;
            public TextView artist;
            public TextView details;
            public ImageView image;

            private Event _event;
            public void setEvent(Event event)
            {
                _event = event;
            }

            public ViewHolder(EventCardView c)
            {
                super(c);

                card = c;
                holder = (LinearLayout) c.findViewById(R.id.holder);
                artist = (TextView) c.findViewById(R.id.artist);
                details = (TextView) c.findViewById(R.id.details);
                image = (ImageView) c.findViewById(R.id.image);

                holder.setOnClickListener(this);
            }

            @Override
            public void onClick(final View view)
            {
                _buildPopupMenu(view, _event);
            }
        }
    }

    /**
     * A null event is ignored. The share text carries the artist and the plain details, and the
     * event's large image URL is passed as the image.
     */
    private void _shareEvent(Event event)
    {

        if (event == null)
            return;

        MonoApp.share(this, "Event Posted from Mono", "'" + event.getArtist() + "' concert:\n" +
                event.getPlainDisplayText() + " \n\nPosted from Mono \nshare-site.example", event.getLargeImageURL());
    }

    /**
     * Builds a maps search URL from the event's full address, with each space turned into %20, and
     * opens it with a view intent.
     */
    private void _mapIt(Event event)
    {

        String local = "http://maps.google.com/maps?f=q&q=" + event.getFullAddress() + "&ie=UTF8&om=1&iwloc=addr";
        Uri uri = Uri.parse(local.replaceAll(" ", "%20"));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapIntent);

    }

    /**
     * Opens the event's URL with a view intent; used for both Browse Event and Buy Tickets.
     */
    private void _browseIt(Event event)
    {
        Uri uri = Uri.parse(event.getEventURL());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Shared by the event popup and the artist submenu. Clicks pass on the same view and event, so
     * Artist can open the submenu anchored where the first popup was.
     */
    private PopupMenu _createPopupMenu(View view, final Event event)
    {
        PopupMenu popup = new PopupMenu(this, view);

        MonoApp.setForceShowIcon(popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                _processMenuClick(view, event, item);
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            public void onDismiss(PopupMenu menu)
            {
            }
        });

        return popup;
    }

    /**
     * The event popup has seven items, ordered 0 to 6, whose ids _processMenuClick handles.
     */
    private void _buildPopupMenu(View view, Event event)
    {
        PopupMenu popup = _createPopupMenu(view, event);
        Menu menu = popup.getMenu();

        menu.add(0, ARTIST, 0, "Artist..." ).setIcon( R.drawable.mlogo48);
        menu.add(0, OTHERCONCERTS, 1, "Other Concerts Here" ).setIcon( R.drawable.sc_songkick48);
        menu.add(0, MAPIT, 2, "Map It" ).setIcon( R.drawable.maps48);
        menu.add(0, BROWSEIT, 3, "Browse Event" ).setIcon( R.drawable.chrome48);
        menu.add(0, SHAREIT, 4, "Share Event" ).setIcon( R.drawable.share48);
        menu.add(0, CALENDAR, 5, "Calendar" ).setIcon( R.drawable.ic_action_calendar_day);
        menu.add(0, BUY, 6, "Buy Tickets" ).setIcon( R.drawable.ic_action_barcode_1);

        popup.show();
    }

    /**
     * The artist submenu has nine items for the same event's artist; its ids follow on from those
     * of the event popup.
     */
    private void _createArtistSubMenu(View view, Event event)
    {
        PopupMenu popup = _createPopupMenu(view, event);
        Menu menu = popup.getMenu();

        menu.add(0, LASTFMTOPTRACKS, 0, "Last.fm Top Tracks" ).setIcon( R.drawable.sc_lastfm48);
        menu.add(0, SPOTIFYTOPTRACKS, 1, "Spotify Top Tracks" ).setIcon( R.drawable.sc_spotify48);
        menu.add(0, EVENTS, 2, "Concerts" ).setIcon( R.drawable.sc_songkick48);
        menu.add(0, IMAGES, 3, "Images" ).setIcon( R.drawable.camera48);
        menu.add(0, BIOS, 4, "Bio" ).setIcon( R.drawable.bio);
        menu.add(0, SIMILAR, 5, "Similar" ).setIcon( R.drawable.sc_lastfm48);
        menu.add(0, DISCOGRAPHY, 6, "Discography" ).setIcon( R.drawable.disc);
        menu.add(0, NEWS, 7, "News" ).setIcon( R.drawable.news);
        menu.add(0, TWITTER, 8, "Twitter" ).setIcon( R.drawable.sc_twitter48);

        popup.show();
    }

    /**
     * Most cases start the spinner and run a fetcher on the thread pool, with this activity and
     * the event's artist. Other Concerts asks for page 1 of events at the event's venue, by venue
     * name and id.
     */
    private void _processMenuClick(View view, final Event event, MenuItem item)
    {
        switch (item.getItemId())
        {
            case ARTIST:
                _createArtistSubMenu(view, event);
                break;

            case OTHERCONCERTS:

                BusySpin.start(MonoEventLocActivity.this);

                VenueEventsFetcher f = new VenueEventsFetcher(MonoEventLocActivity.this, null, event.getVenue(), event.getVenueId(), 1);
                f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case MAPIT:
                _mapIt(event);
                break;

            case BROWSEIT:
            case BUY:
                _browseIt(event);
                break;

            case SHAREIT:
                _shareEvent(event);
                break;

            case CALENDAR:
                MonoApp.calendarEvent2(MonoEventLocActivity.this, event);
                break;

            case LASTFMTOPTRACKS:
                BusySpin.start(MonoEventLocActivity.this);

                TopTracksNoMBIDFetcher f2 = new TopTracksNoMBIDFetcher(MonoEventLocActivity.this, event.getArtist());
                break;

            case SPOTIFYTOPTRACKS:
                BusySpin.start(MonoEventLocActivity.this);

                SpotifyArtistTopTracksFetcher f3 = new SpotifyArtistTopTracksFetcher(MonoEventLocActivity.this, event.getArtist());
                f3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case EVENTS:
                BusySpin.start(MonoEventLocActivity.this);

                EventFetcher f4 = new EventFetcher(MonoEventLocActivity.this, event.getArtist(), null);
                f4.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case IMAGES:
                BusySpin.start(MonoEventLocActivity.this);

                ImageListFetcher f5 = new ImageListFetcher(MonoEventLocActivity.this, event.getArtist(),
                    null, ImageListFetcher.GOOGLE , null, null);
                f5.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case BIOS:
                BusySpin.start(MonoEventLocActivity.this);

                BioFetcher f6 = new BioFetcher(MonoEventLocActivity.this, event.getArtist(), null);
                f6.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case NEWS:
                BusySpin.start(MonoEventLocActivity.this);

                NewsFetcher f7 = new NewsFetcher(MonoEventLocActivity.this, event.getArtist(), null);
                f7.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case SIMILAR:
                BusySpin.start(MonoEventLocActivity.this);

                SimilarArtistFetcher f8 = new SimilarArtistFetcher(MonoEventLocActivity.this, event.getArtist(), null);
                f8.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case TWITTER:
                BusySpin.start(MonoEventLocActivity.this);

                TwitterFetcher f9 = new TwitterFetcher(MonoEventLocActivity.this, event.getArtist(), null);
                f9.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case DISCOGRAPHY:
                BusySpin.start(MonoEventLocActivity.this);

                DiscographyFetcher f10 = new DiscographyFetcher(MonoEventLocActivity.this, event.getArtist(), null, null, 0, 0, 0);
                f10.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

        }
    }
}
