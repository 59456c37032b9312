/*
 * Shows the concerts for one artist or venue as cards in a staggered grid of two columns, or three
 * in landscape. The event list is handed over through the static MonoApp.cacheEvents, which is
 * taken and cleared on create. The title and context come from the artist, venue and mbid intent
 * extras. When neither an MBID nor a venue arrives, an MBIDFetcher runs on the thread pool and
 * MBIDFetched stores its result. Tapping a card opens a popup whose choices browse, map, add to
 * calendar, share, or fetch that venue's other gigs. The options menu can share the whole list as
 * text.
 */
package com.pellalia;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Iterator;

public class MonoEventActivity extends MonoSlidingMenuActivity implements MBIDFetcher.MBIDListener {

    private TextView _title;
    /**
     * Backing list read directly by EventListAdapter; it starts empty and is replaced in onCreate
     * when a cached list was left in MonoApp.
     */
    private ArrayList<Event> _events = new ArrayList<Event>();
    private RecyclerView _theList;
    private StaggeredGridLayoutManager _layoutManager;
    private RecyclerView.Adapter<EventListAdapter.ViewHolder> adapter;
    private String _artist;
    private String _mbid;
    private String _venue;
    /**
     * Paging state for the scroll listener: _page is only ever incremented in onLoadMore. Once
     * _fetchingEvents is true, later calls stop incrementing it, and only onCreate sets it false.
     */
    private int _page;
    private boolean _fetchingEvents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        setContentView(R.layout.artistevents);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        String t = "Artist Concerts";
        MonoContext.configActionBar(this, t);
        _artist = "";

        Intent thisIntent = getIntent();
        // Takes over the shared cached list and then clears the static, so a later start of this
        // activity does not reuse the same list.
        if (MonoApp.cacheEvents != null) _events = MonoApp.cacheEvents;
        MonoApp.cacheEvents = null;
        _venue = thisIntent.getStringExtra("venue");
        _artist = thisIntent.getStringExtra("artist");
        _mbid = thisIntent.getStringExtra("mbid");
        _fetchingEvents = false;
        // The artist MBID is fetched only when no mbid and no venue came in, because a venue
        // listing does not use one.
        if( null == _mbid || _mbid.isEmpty() ) {
            if( null==_venue || _venue.isEmpty() ) {
                MBIDFetcher fetcher = new MBIDFetcher(_artist, this);
                fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // The title is HTML. A non-empty venue replaces the artist, so venue "Hall" shows a bold
        // "Hall: " followed by an italic "Concerts".
        String labelText = "<b>" + _artist + ": </b><i>Concerts</i>";
        if( _venue !=null && !_venue.isEmpty() ) {
            labelText = "<b>" + _venue + ": </b><i>Concerts</i>";
        }
        _title = (TextView) findViewById(R.id.artist);
        _title.setText(Html.fromHtml(labelText));

        _theList = (RecyclerView) findViewById(R.id.thelist);
        // Two columns by default and three in landscape; onConfigurationChanged keeps the count in
        // step after rotation.
        _layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        Configuration config = getResources().getConfiguration();
        if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            _layoutManager.setSpanCount(3);
        }

        _theList.setLayoutManager(_layoutManager);

        _theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Ignores load-more calls past the first page while the list is empty; for
                // example, page 1 with 0 items returns here.
                if( totalItemsCount == 0 && page > 0) {
                    return;
                }
                if( !_fetchingEvents ) {
                    _page++;
                    _fetchingEvents = true;
                }
            }
        });
        adapter = new EventListAdapter();
        _theList.setAdapter(adapter);

        registerForContextMenu(_theList);
        _createSlidingMenu(R.layout.slidingmenuevents);
        // Stops the busy spinner, which the venue-gigs popup action starts before launching its
        // fetcher.
        BusySpin.stop();
    }

    public String getArtist() { return _artist; }
    public String getArtistMBID() { return _mbid; }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.eventsmenu, menu);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Only results carrying Spotify's request code reach the superclass and
        // MonoApp.onSpotifyResult; any other result is ignored.
        if( requestCode == MonoApp.spotify_requestcode) {
            super.onActivityResult(requestCode, resultCode, intent);
            MonoApp.onSpotifyResult(resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.item_artistaction:
            {
                MonoApp.showArtistActionMenu(this, this.findViewById(R.id.item_artistaction), _artist, _mbid);
            }
            break;

        case R.id.item_share:
        {
            _doShare();
        }
        break;

        case R.id.item_playlistdb:
        {
            MonoApp.showPlaylistActionMenu(this, this.findViewById(R.id.item_playlistdb));
        }
        break;

        case R.id.item_playingnow:
        {
            MonoApp.showPlayingPlaylist(this);
        }
        break;

        // Up/home starts the home activity with an empty artist extra instead of finishing this
        // one.
        case android.R.id.home:
        {
            Intent intent = new Intent(this, MonoHomeActivity.class );
            intent.putExtra("artist", "");
            startActivity(intent);
        }
        break;
        }
        // Returns true for every item, including ids not listed above.
        return true;
    }

    /**
     * Package-visible entry point to the same whole-list share as the share menu item.
     */
    void doShare() {
        _doShare();
    }
    private void _doShare() {
        String subject = _artist + " events posted by " +MonoApp.getAlias()+" from Mono\n\n";
        // A null url means the list share carries no image or link, unlike the single-event share.
        String url=null;
        String pageText = _toText();
        MonoApp.share(this, subject, pageText, url);
    }

    private String _toText() {
        // Produces a header with the artist and user alias, a site link, and then one share line
        // per event in list order. An empty list yields just the header and link.
        String text = _artist + " events posted by " +MonoApp.getAlias()+" from Mono \n\n";
        text += "https://app-site.example\n\n";
        for( Iterator<Event> iter = _events.iterator(); iter.hasNext();) {
            text += iter.next().getShareText() + "\n";
        }
        return text;
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // A null menu info means the item did not come from a TextViewWithContextMenuInfo, so the
        // selection is reported as not handled.
        TextViewWithContextMenuInfo.TextViewContextMenuInfo info = (TextViewWithContextMenuInfo.TextViewContextMenuInfo) aItem.getMenuInfo();
        if (info == null) { return false; }
        TextViewWithContextMenuInfo tv = (TextViewWithContextMenuInfo) info.targetView;
        Event event = (Event) tv.getTag();
        // Item id 13 shares the tapped event. Every other id goes to MonoContext.menuChoice with
        // the event's own artist and MBID.
        if (aItem.getItemId() == 13) {
            _shareEvent(event);
        } else {
            String artist = event.getArtist();
            String mbid = event.getMbid();
            MonoContext.menuChoice(aItem.getItemId(), this, artist, mbid);
        }
        return true;
    }

    private void _shareEvent(Event event) {
        if (event == null) {  return; }
        // The quoted name is this screen's artist, while the subject uses the event's artist. The
        // event's large image URL goes along as the share url.
        String text = "'" + _artist + "' concert: \n";
        text += event.getPlainDisplayText() + " \n\nPosted from Mono \napp-site.example";
        String subject = event.getArtist() + " Concert Posted from Mono";
        String url = event.getLargeImageURL();
        MonoApp.share(this, subject, text, url);
    }

    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Redraws every card so the grid reflects the current _events contents.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A null configuration is treated like portrait and gets two columns.
        if( newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            _layoutManager.setSpanCount(3);
        } else {
            _layoutManager.setSpanCount(2);
        }
    }

    @Override
    public void MBIDFetched(String mbid) {
        _mbid = mbid;
    }

    /**
     * Has no list of its own: the item count and each binding read the activity's _events by
     * position.
     */
    public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Event event = (Event) _events.get(position);

            if (event != null) {
                holder.artist.setText(event.getArtistDisplayText());
                holder.details.setText(event.getDetailsDisplayText());
                // Stores the bound event so that a later popup click acts on this card's event.
                holder.setEvent(event);
            }

        }

        @Override
        public int getItemCount() {
            return _events.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The eventcardview layout's root must be an EventCardView, or this cast fails.
            EventCardView v = (EventCardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.eventcardview, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        private void _processMenuClick(Event event, MenuItem item) {
            switch(item.getItemId()) {
                // Browse and buy both open the event's URL.
                case R.id.item_event_browseit:
                case R.id.item_event_buy:
                    _browseIt(event);
                    break;
                case R.id.item_event_mapit:
                    _mapIt(event);
                    break;
                case R.id.item_event_calendar:
                    MonoApp.calendarEvent2(MonoEventActivity.this, event);
                    break;
                case R.id.item_event_share:
                    _shareEvent(event);
                    break;
                case R.id.item_event_gigshere:
                    BusySpin.start(MonoEventActivity.this);
                    // Shows the spinner, then fetches page 1 of this venue's events by name and id
                    // on the thread pool.
                    VenueEventsFetcher fetcher = new VenueEventsFetcher(MonoEventActivity.this, null, event.getVenue(), event.getVenueId(), 1);
                    fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }

        private void _mapIt(Event event) {
            // The full address goes into the query unencoded, and only spaces are then turned into
            // %20. For example, "1 Main St" becomes "1%20Main%20St".
            String url = "https://maps.google.com/maps?f=q&q=" + event.getFullAddress() + "&ie=UTF8&om=1&iwloc=addr";
            url = url.replaceAll(" ", "%20");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            MonoEventActivity.this.startActivity(intent);
        }
        private void _browseIt(Event event) {
            String url = event.getEventURL();
            // Opens the event URL with ACTION_VIEW, leaving the choice of handling app to the
            // system.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            MonoEventActivity.this.startActivity(intent);
        }


        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public EventCardView card;
            public LinearLayout holder;
            public ImageView image;
            public TextView artist;
            public TextView details;
            private Event _event;

            public void setEvent(Event event) { _event = event; }
            public ViewHolder(EventCardView v) {
                super(v);
                card = v;

                holder = (LinearLayout)v.findViewById(R.id.holder);
                artist = (TextView)v.findViewById(R.id.artist);
                details = (TextView)v.findViewById(R.id.details);
                image = (ImageView)v.findViewById(R.id.image);
                // Only the inner holder layout listens for clicks, not the whole card.
                holder.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The popup is anchored to the tapped view, and icons are forced visible. The
                // chosen item is routed to _processMenuClick with the event last bound to this
                // holder.
                PopupMenu popup = new PopupMenu(MonoEventActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.eventlistmenu, popup.getMenu());
                MonoApp.setForceShowIcon(popup);
                popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        _processMenuClick(_event, menuItem);
                        return true;
                    }
                });

                // The dismiss listener has an empty body, so closing the popup triggers no action.
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }
                });
                popup.show();
            }
        }
    }
}
