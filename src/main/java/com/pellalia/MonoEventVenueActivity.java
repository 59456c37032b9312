/*
 * Shows the concerts for one venue in a two- or three-column staggered grid and lets the user act
 * on each event. The venue name and id come from the launching intent or the saved state, and a
 * cached event list, if one was left in MonoApp, fills the grid at first. Scrolling near the end
 * starts a VenueEventsFetcher for the next page, which returns its events through setEventList;
 * the _fetchingEvents flag keeps only one such request running at a time. Tapping a card opens a
 * popup of event actions, and its Artist entry opens a second popup of artist lookups that each
 * start a fetcher behind a busy spinner.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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

public class MonoEventVenueActivity extends MonoSlidingMenuActivity {

	/**
	 * Backing list for the adapter; it is appended to or cleared in place, so the adapter never
	 * needs a new list reference.
	 */
	private ArrayList<Event> _events;
	private RecyclerView _theList;
	private StaggeredGridLayoutManager _layoutManager;
	private TextView _title;
	private RecyclerView.Adapter<EventListAdapter.ViewHolder> adapter;
	private int _page;
	/**
	 * True while a page request is in flight; onLoadMore tests it and setEventList, resetFetching
	 * and resetFetchingEvents clear it.
	 */
	private boolean _fetchingEvents;
	private String _venue, _venueId;
	
	public MonoEventVenueActivity() {
		_events = new ArrayList<Event>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MonoApp.initActivity(this);
		
		setContentView(R.layout.artistevents);
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		MonoContext.configActionBar(this, "Concerts");
		
		// A list cached in MonoApp is taken over once and the cache is cleared, so a later
		// instance does not pick up the same list.
		if (MonoApp.cacheEvents != null) _events = MonoApp.cacheEvents;
		MonoApp.cacheEvents = null;
		
		if (savedInstanceState != null) {
			_page = savedInstanceState.getInt("eventpage");
			_venue = savedInstanceState.getString("venue");
			_venueId = savedInstanceState.getString("venueId");
		} else {
			Intent intent = getIntent();
			_venue = intent.getStringExtra("venue");
			_venueId = intent.getStringExtra("venueId");
		}
		// Paging restarts at 1 and no fetch is marked as running whenever the screen is built.
		_page = 1;
		_fetchingEvents = false;

		String title = "<b>" + _venue + ": </b><i>Concerts</i>";
		_title = (TextView) findViewById(R.id.artist);
		_title.setText(Html.fromHtml(title));
		_theList = (RecyclerView) findViewById(R.id.thelist);
		_layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// Landscape gets three columns, otherwise the two set above; onConfigurationChanged
		// applies the same rule on rotation.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_layoutManager.setSpanCount(3);
		}
		_theList.setLayoutManager(_layoutManager);
    	// Paging trigger: each qualifying scroll raises _page by one and passes the activity as
    	// both context and result target, so results come back through setEventList.
    	_theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) {
    	    @Override
    	    public void onLoadMore(int page, int totalItemsCount) {
    	    	if (totalItemsCount == 0 && page > 0) return;
    	    	// Only ask for the next page once at least a full page is shown
    	    	if (totalItemsCount < 50) return;
    	        // With 50 or more items shown and no request running, _page goes from 1 to 2 and
    	        // one fetch starts; further scrolls are ignored until the flag is cleared.
    	        if(!_fetchingEvents) {
    	        	_page++;
    	        	_fetchingEvents = true;
    	            (new VenueEventsFetcher(MonoEventVenueActivity.this,MonoEventVenueActivity.this,_venue,_venueId,_page)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	        }
    	    }
    	});
    	adapter = new EventListAdapter();
    	_theList.setAdapter(adapter);
		this.registerForContextMenu(_theList);
		
		this._createSlidingMenu(R.layout.slidingmenuvenueevents);
		BusySpin.stop();
	}
	/**
	 * Lets other code mark a fetch as running, which stops onLoadMore from starting another.
	 */
	void setFetching()
	{
		_fetchingEvents = true;
	}
	void resetFetching() {
		_fetchingEvents = false;
	}
	void resetFetchingEvents() { _fetchingEvents = false; }
	/**
	 * Receives one page of results; page 0 replaces the whole list, any other page appends, so
	 * pages 2, 3 and onward grow the grid.
	 */
	void setEventList(ArrayList<Event> events, int page)
	{
		_fetchingEvents = false;
		if (page == 0) _events.clear();
		for (Event evt:events)
		{
			_events.add(evt);
			// Each event keeps a reference to the adapter it is shown in.
			evt.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		// Clears the fetching flag after the refresh as well, so the next scroll past the
		// threshold may request another page.
		resetFetchingEvents();
		BusySpin.stop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.eventsmenu, menu);
	    MonoApp.setupChromecastMenu(this,menu);
	    return true;
	}
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // A null configuration falls back to two columns, the same as portrait.
	    if ((newConfig != null) && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
	    	_layoutManager.setSpanCount(3);
	    } else _layoutManager.setSpanCount(2);
	}	
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	    // Only the Spotify request code is handled; results for any other code are dropped without
	    // reaching the superclass.
	    if (requestCode == MonoApp.spotify_requestcode) {
	    	super.onActivityResult(requestCode, resultCode, intent);
	    	MonoApp.onSpotifyResult(resultCode,intent);
	    }
	} 
	
	/**
	 * Every selection, known or not, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	{
		    	// Home clears the artist by passing an empty string and opens the home screen.
		    	Intent intent = new Intent(this,MonoHomeActivity.class);
		    	intent.putExtra("artist", "");
		    	startActivity(intent);
	    	}
	        break;
		case R.id.item_share:
			_doShare();
			break;
		case R.id.item_playlistdb:
			MonoApp.showPlaylistActionMenu(this,findViewById(R.id.item_playlistdb));		
			break;
		case R.id.item_overflow:
			_showOverflowMenu(MonoEventVenueActivity.this,findViewById(R.id.item_overflow));
			break;
	    }
	    return true;
	}
	
	/**
	 * Inflates the overflow items into a popup anchored to the toolbar item and sends each click
	 * to _processOverflowMenuClick.
	 */
	private void _showOverflowMenu(Activity act, View v) {
		PopupMenu popupMenu = new PopupMenu(act, v);
		final PopupMenu popupMenu2 = popupMenu;
	    MenuInflater inflater = popupMenu.getMenuInflater();
		Menu menu = popupMenu2.getMenu();
	    inflater.inflate(R.menu.eventlocoverflowmenu, menu);
		popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				_processOverflowMenuClick(item);
				return true;
			}
		});
		popupMenu2.setOnDismissListener(new PopupMenu.OnDismissListener() {
			public void onDismiss(PopupMenu menu) {

			}
		});
		popupMenu2.show();
	}
	private void _processOverflowMenuClick(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.item_info:
			intent = new Intent(this,MonoInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.item_home:
	    	intent = new Intent(this,MonoHomeActivity.class);
	    	intent.putExtra("artist", "");
	    	startActivity(intent);
			break;
		case R.id.item_playingnow:
			MonoApp.showPlayingPlaylist(this);
			break;
		case R.id.item_account:
			// The spinner is started before the intro screen opens, so that screen is expected to
			// stop it.
			BusySpin.start(this);
			intent = new Intent(this,MonoIntroActivity.class);
			startActivity(intent);
			break;
		case R.id.item_musicconfig:
			intent = new Intent(this,MonoMusicConfigActivity.class);
			startActivity(intent);
			break;
		}
	}	
	void doShare()
	{
		_doShare();
	}
	private void _doShare()
	{
		MonoApp.share(this, "Concerts Posted from Mono", _toText(), null);		
	}
	/**
	 * Builds the share body: a heading with the venue and user alias, the site link, then one
	 * block per event with the artist and its share text, separated by blank lines. With no
	 * events, only the heading and link remain.
	 */
	private String _toText() {
		String text = _venue + " concerts posted by " + MonoApp.getAlias() + " from Mono\n\n";
		text += "http://app-site.example" + "\n\n";
		for (Event event:_events)
		{
			text += event.getArtist() + "\n" + event.getShareText() + "\n\n";
		}
		return text;
	}
	
	/**
	 * Handles long-press menu choices on text views that carry their own menu info; the view's tag
	 * holds its Event.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		TextViewWithContextMenuInfo.TextViewContextMenuInfo info = (TextViewWithContextMenuInfo.TextViewContextMenuInfo) item.getMenuInfo();
		// Without menu info the choice is left unhandled so other handlers may take it.
		if (info == null) return false;
		TextViewWithContextMenuInfo tv = (TextViewWithContextMenuInfo)info.targetView;
		Event evt = (Event)tv.getTag();
		// Item id 13 shares the event; every other id is passed to MonoContext.menuChoice with the
		// artist name and its mbid.
		if (item.getItemId() == 13)
		{
			_shareEvent(evt);
		} else MonoContext.menuChoice(item.getItemId(), this, evt.getArtist(), evt.getMbid());
		return true;
	}
	private void _shareEvent(Event evt)
	{
		// A view whose tag holds no event shares nothing.
		if (evt == null) return;
		MonoApp.share(this, "Event Posted from Mono", "\'" + evt.getArtist() + "\' concert: \n" + evt.getPlainDisplayText() + " \n\nPosted from Mono \n" + "app-site.example", evt.getLargeImageURL());
	}
	@Override
	public void onResume()
	{
		super.onResume();
	    MonoApp.reinitialize(this);
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		// Redraws all cards so that changes made while the screen was hidden are shown.
		adapter.notifyDataSetChanged();
	}
	
	public void onDestroy () {
		super.onDestroy();

	}
	/**
	 * Adapter over the activity's _events list; it also owns the tap popups and their handlers.
	 */
	public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder>  {

		/**
		 * Item ids for the two popup menus built below; _processMenuClick switches on them.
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
		
		/**
		 * Holds the views of one event card and the event last bound to it.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public EventCardView card;
	        public LinearLayout holder;
	        public TextView artist;
	        public TextView details;
	        public ImageView image; 
	        private Event _event;
	        public void setEvent(Event evt) { _event = evt; }
	        public ViewHolder(EventCardView v) {
	            super(v);
	            card = (EventCardView) v;
	            holder = card.findViewById(R.id.holder);
	            artist = v.findViewById(R.id.artist);
	            details = v.findViewById(R.id.details);
	            image = v.findViewById(R.id.image);
		        // Taps land on the inner holder layout and open the popup for the bound event.
		        holder.setOnClickListener(this);	        
	        }
	    	    
			@Override
			public void onClick(View v) {
				_buildPopupMenu(v,_event);	
			}		        
		}
		@Override
	    public void onBindViewHolder(ViewHolder holder, int position) {
			Event evt = _events.get(position);
			if (evt != null)
			{
				holder.artist.setText(evt.getArtistDisplayText());
				holder.details.setText(evt.getDetailsDisplayText());
				holder.setEvent(evt);
			}
	    }
		@Override
		public int getItemCount() {
			return _events.size();
		}
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {			
			EventCardView v = (EventCardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.eventcardview, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}	
		
		/**
		 * Opens a maps search on the event's full address in whatever app handles the view intent.
		 */
		private void _mapIt(Event evt) {
			String uri = "http://maps.google.com/maps?f=q&q=" + evt.getFullAddress() + "&ie=UTF8&om=1&iwloc=addr";
	    	// Only spaces are encoded, so "1 Main St" becomes "1%20Main%20St".
	    	uri = uri.replaceAll(" ", "%20");
			Uri gmmIntentUri = Uri.parse(uri);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			startActivity(mapIntent);		
		}
		private void _browseIt(Event evt) {
	    	Uri uri = Uri.parse(evt.getEventURL());
	    	Intent gwebIntent = new Intent(Intent.ACTION_VIEW, uri);
	    	startActivity(gwebIntent);

		}	
		/**
		 * Shared setup for both popups: icons forced on and clicks routed with the same anchor
		 * view and event.
		 */
		private PopupMenu _createPopupMenu(View v,final Event evt) {
			PopupMenu popupMenu = new PopupMenu(MonoEventVenueActivity.this, v);
			final PopupMenu popupMenu2 = popupMenu;
			MonoApp.setForceShowIcon(popupMenu2);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Passing the anchor view lets the Artist choice open its submenu in the same
					// place.
					_processMenuClick(v,evt,item);
					return true;
				}
			});
			popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				public void onDismiss(PopupMenu menu) {

				}
			});
			return popupMenu;
		}
		/**
		 * Six event actions; the order argument 0 to 5 fixes their display order.
		 */
		private void _buildPopupMenu(View v,final Event evt) {
			PopupMenu popupMenu = _createPopupMenu(v,evt);
			Menu menu = popupMenu.getMenu();
			menu.add(Menu.NONE, ARTIST, 0, "Artist...").setIcon(R.drawable.mlogo48);
			menu.add(Menu.NONE, MAPIT, 1, "Map It").setIcon(R.drawable.maps48);
			menu.add(Menu.NONE, BROWSEIT, 2, "Browse Event").setIcon(R.drawable.chrome48);
			menu.add(Menu.NONE, SHAREIT, 3, "Share Event").setIcon(R.drawable.share48);
			menu.add(Menu.NONE, CALENDAR, 4, "Calendar").setIcon(R.drawable.ic_action_calendar_day);
			menu.add(Menu.NONE, BUY, 5, "Buy Tickets").setIcon(R.drawable.ic_action_barcode_1);
			popupMenu.show();
		}
		/**
		 * Nine artist lookups, opened from the Artist entry of the first popup.
		 */
		private void _createArtistSubMenu(View v,final Event evt) {
			PopupMenu popupMenu = _createPopupMenu(v,evt);
			Menu menu = popupMenu.getMenu();
			menu.add(Menu.NONE, LASTFMTOPTRACKS, 0, "Last.fm Top Tracks").setIcon(R.drawable.sc_lastfm48);
			menu.add(Menu.NONE, SPOTIFYTOPTRACKS, 1, "Spotify Top Tracks").setIcon(R.drawable.sc_spotify48);
			menu.add(Menu.NONE, EVENTS, 2, "Concerts").setIcon(R.drawable.sc_songkick48);
			menu.add(Menu.NONE, IMAGES, 3, "Images").setIcon(R.drawable.camera48);
			menu.add(Menu.NONE, BIOS, 4, "Bio").setIcon(R.drawable.bio);
			menu.add(Menu.NONE, SIMILAR, 5, "Similar").setIcon(R.drawable.sc_lastfm48);
			menu.add(Menu.NONE, DISCOGRAPHY, 6, "Discography").setIcon(R.drawable.disc);
			menu.add(Menu.NONE, NEWS, 7, "News").setIcon(R.drawable.news);
			menu.add(Menu.NONE, TWITTER, 8, "Twitter").setIcon(R.drawable.sc_twitter48);
			popupMenu.show();
		}
		
		/**
		 * Runs the action for a chosen popup item against the event that was tapped.
		 */
		private void _processMenuClick(View v,Event evt, MenuItem item) {
			MonoEventVenueActivity act = MonoEventVenueActivity.this;
	  	  	switch (item.getItemId())
	  	  	{
	  	  	// Opens the second popup rather than acting directly.
	  	  	case ARTIST:
				_createArtistSubMenu(v,evt);
	  	  		break;
	  	  	case OTHERCONCERTS:
				// Starts page 1 for the event's own venue without this activity as the result
				// target.
				BusySpin.start(act);
		        (new VenueEventsFetcher(MonoEventVenueActivity.this,null,evt.getVenue(),evt.getVenueId(),1)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	// Buy Tickets falls through to Browse Event, so both open the event URL.
	  	  	case BUY:
	  	  	case BROWSEIT:
	  	  		_browseIt(evt);
	  	  		break;
	  	  	case MAPIT:
	  	  		_mapIt(evt);
	  	  		break;
	  	  	case CALENDAR:
				MonoApp.calendarEvent2(act,evt);
	  	  		break;
	  	  	case SHAREIT:
	  	  		_shareEvent(evt);
	  	  		break;
	  	  	case LASTFMTOPTRACKS:
	  	  		BusySpin.start(act);
	  	  		new TopTracksNoMBIDFetcher(MonoEventVenueActivity.this,evt.getArtist());
	  	  		break;
	  	  	case SPOTIFYTOPTRACKS:
	  	  		BusySpin.start(act);
	  	  		(new SpotifyArtistTopTracksFetcher(MonoEventVenueActivity.this,evt.getArtist())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case EVENTS:
	  	  		BusySpin.start(act);
	  	  		(new EventFetcher(MonoEventVenueActivity.this,evt.getArtist(),null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case NEWS:
	  	  		BusySpin.start(act);
	  	  		(new NewsFetcher(MonoEventVenueActivity.this,evt.getArtist(),null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case IMAGES:
	  	  		BusySpin.start(act);
	  	  		(new ImageListFetcher(MonoEventVenueActivity.this,evt.getArtist(),null,ImageListFetcher.GOOGLE,null,null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case BIOS:
	  	  		BusySpin.start(act);
	  	  		(new BioFetcher(MonoEventVenueActivity.this,evt.getArtist(),null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case SIMILAR:
	  	  		BusySpin.start(act);
	  	  		(new SimilarArtistFetcher(MonoEventVenueActivity.this,evt.getArtist(),null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case TWITTER:
	  	  		BusySpin.start(act);
	  	  		(new TwitterFetcher(MonoEventVenueActivity.this,evt.getArtist(),null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	case DISCOGRAPHY:
	  	  		BusySpin.start(act);
	  	  		(new DiscographyFetcher(MonoEventVenueActivity.this,evt.getArtist(),null,null,0,0,0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	  		break;
	  	  	}
		}
	}
}
