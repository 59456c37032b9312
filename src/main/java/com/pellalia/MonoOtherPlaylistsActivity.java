/*
 * Shows a filterable grid of playlists or albums taken from the shared MonoApp.cacheListPlaylists
 * list, with the kind chosen by the "type" extra. Data flows from _playlists through _doFilter
 * into _filteredPlaylists, which PlaylistListAdapter binds and its click handler indexes. Fetch
 * callbacks append to _playlists and refilter with the current filter text. For YouTube lists,
 * scrolling near the end fetches the next page with the stored token, and the callback stores the
 * next one. Tapping an item starts the type's track loader on the thread pool while a busy spinner
 * shows.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class MonoOtherPlaylistsActivity extends AppCompatActivity implements SubsonicPlaylistsFetcherListener, YouTubePlaylistsFetcherListener {

	private String _name;
	/**
	 * Raw "type" extra, possibly null; it picks the data source, title, label style and click
	 * action.
	 */
	private String _stype;
	private String _query;
    /**
     * YouTube paging token, first from the "nextpage" extra and then from each YouTube fetch
     * callback; null, empty or "null" ends paging.
     */
    private String _nextPageToken;
    /**
     * True only for "mixedalbums", where labels show the artist above the name.
     */
    private Boolean _showArtist;

    private EditText _filter;
	private RecyclerView _theList;
	private StaggeredGridLayoutManager _layoutManager;
	private RecyclerView.Adapter<PlaylistListAdapter.ViewHolder> adapter;

	/**
	 * For known types onCreate replaces this with the shared cache list itself, so callbacks that
	 * add to it also add to MonoApp.cacheListPlaylists.
	 */
	private ArrayList<MonoPlaylist> _playlists = new ArrayList<>();
	/**
	 * Rebuilt as a new list on every filter; the adapter's count, binding and clicks all read it.
	 */
	private ArrayList<MonoPlaylist> _filteredPlaylists = new ArrayList<>();

	/**
	 * Passed to SubsonicTrackListFetcher on click; every album type falls through to ALBUM.
	 */
	SubsonicTrackListFetcher.Type _type;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MonoApp.initActivity(this);
		setContentView(R.layout.playlistlist);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		MonoContext.configActionBar(this, "Playlists");

		final Intent intent = this.getIntent();
		_stype = intent.getStringExtra("type");
		_query = intent.getStringExtra("query");
		String artist = intent.getStringExtra("artist");

		// Known types show the cached list; a missing or unknown type gets an empty list and a
		// toast.
		if (_stype != null && (_stype.equals("subsonicplaylists") || _stype.equals("fanburstplaylists")
                || _stype.equals("deviceplaylists") || _stype.equals("mixedalbums")
                || _stype.equals("albums") || _stype.equals("recentalbums")
                || _stype.equals("frequentalbums") || _stype.equals("youtubeplaylists"))) {
            _playlists = MonoApp.cacheListPlaylists;
        } else {
            _playlists = new ArrayList<>();
            MonoContext.toastThis("Attempt to show empty\nlist of playlists");
        }
        _showArtist = _stype != null && _stype.equals("mixedalbums");

        if (_stype != null && _stype.equals("subsonicplaylists")) {
			_name = "Subsonic Playlists";
            _type = SubsonicTrackListFetcher.Type.PLAYLIST;
        } else if (_stype != null && _stype.equals("deviceplaylists")) {
            _name = "Device Playlists";
            _type = SubsonicTrackListFetcher.Type.DEVICEPLAYLIST;
        } else if (_stype != null && _stype.equals("youtubeplaylists")) {
            _name = "YouTube Playlists";
            _nextPageToken = intent.getStringExtra("nextpage");
            _type = SubsonicTrackListFetcher.Type.YOUTUBEPLAYLIST;
        } else if (_stype != null && _stype.equals("fanburstplaylists")) {
            _name = "Fanburst Playlists";
            _type = SubsonicTrackListFetcher.Type.FANBURSTPLAYLIST;
        } else {
			// Reached for every album type and for unknown types; a missing "artist" extra gives
			// "null: Subsonic Albums".
			_name = artist + ": Subsonic Albums";
			_type = SubsonicTrackListFetcher.Type.ALBUM;
		}

		TextView lbl_title = (TextView) findViewById(R.id.title);
		lbl_title.setText(_setTitle());

		// ----- filter edit box
		this._filter = (EditText) findViewById(R.id.filter);
		// Restores the filter saved by onSaveInstanceState after recreation; otherwise uses
		// whatever the field already holds.
		String filterText = savedInstanceState != null? savedInstanceState.getString("filter") : null;
		if (filterText == null) filterText = this._filter.getText().toString();

		this._filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				final String txt = MonoOtherPlaylistsActivity.this._filter.getText().toString();
				// Filtering runs on the UI thread on every edit, the same thread that appends
				// fetch results and binds the list.
				_doFilter(txt);
			}
		});
		this._filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					MonoApp.hideSoftKeyboard(_filter);
				}
				// Returns false, leaving the key to default handling, only when Done or an Enter
				// key-down arrives with an empty filter; otherwise the event is consumed. For
				// example, Done on "rock" returns true and Done on "" returns false.
				return !((actionId == EditorInfo.IME_ACTION_DONE
				|| ((event != null) && ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) &&
						_filter.getText().toString().isEmpty());
			}
		});
		// ----- filter edit box

		_theList = (RecyclerView)findViewById(R.id.thelist);
		// Column count comes from MonoApp.calcSpanCount and is recalculated in
		// onConfigurationChanged.
		_layoutManager = new StaggeredGridLayoutManager(MonoApp.calcSpanCount(this), StaggeredGridLayoutManager.VERTICAL);
		_theList.setLayoutManager(_layoutManager);
		_theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Load more only for YouTube lists with a usable token; the literal string "null"
				// counts as no token. On page 1, a fetch happens only if the grid shows all
				// that _playlists holds (no filter hides any).
				if (_type == SubsonicTrackListFetcher.Type.YOUTUBEPLAYLIST && _nextPageToken != null &&
						!_nextPageToken.isEmpty() && !_nextPageToken.equals("null") &&
                        (page != 1 || totalItemsCount >= _playlists.size()) ) {
					// Triggered only when new data needs to be appended to the list
					BusySpin.start(MonoOtherPlaylistsActivity.this);
					// This activity is also the listener, so the page arrives in
					// YouTubePlaylistsFetched, which appends it, stores the next token and stops
					// the spinner.
					new YouTubePlaylistsFetcher(MonoOtherPlaylistsActivity.this, _nextPageToken, _query, MonoOtherPlaylistsActivity.this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		adapter = new PlaylistListAdapter(this);
		_theList.setAdapter(adapter);

		// The adapter exists by now, so this first filter reaches the list; here it runs
		// synchronously, as in the watcher.
		_doFilter(filterText);
		// Stops the busy spinner once the list is bound.
		BusySpin.stop();

		// Finally hide the soft keyboard
		Timer t1 = new Timer(); t1.schedule(new DelayedHideKeyboard(), 100);
		// A second hide attempt at 300 ms follows the 100 ms one, so the keyboard is hidden again
		// if it shows up after the first.
		Timer t2 = new Timer(); t2.schedule(new DelayedHideKeyboard(), 300);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate so the filter text survives activity recreation.
		savedInstanceState.putString("filter", _filter.getText().toString());
	}


	/**
	 * Case-insensitive substring match on playlist names: the filter "Rock" keeps "Classic rock"
	 * and drops "Jazz", and items with a null name never match. A null or empty filter copies
	 * every item, so later additions to _playlists appear only after the next filter.
	 */
	private void _doFilter(String filterText) {

		if (filterText == null || filterText.isEmpty()) {
			_filteredPlaylists = new ArrayList<>(_playlists);
		} else if (filterText != null) {
			String lc = filterText.toLowerCase();
			_filteredPlaylists = new ArrayList<>();
			for (MonoPlaylist aP : this._playlists) {
				if (aP.getName() != null && aP.getName().toLowerCase().contains(lc)) {
					_filteredPlaylists.add(aP);
				}
			}
		}

		// Adapter notifications must run on the UI thread.
		if (adapter != null) runOnUiThread(new Runnable(){
			// runOnUiThread runs this at once when already on the UI thread, as in the watcher,
			// and posts it otherwise.
			public void run() {adapter.notifyDataSetChanged();}
		});
	}


	/**
	 * Builds the bold title HTML from _stype, adding the query for search and YouTube types. Other
	 * types split _name at colons: "Beatles: Subsonic Albums" gives bold "Beatles:" and italic "
	 * Subsonic Albums", while "Subsonic Playlists" has no colon and becomes bold "Subsonic
	 * Playlists:".
	 */
	private Spanned _setTitle() {

		String text;
		if (_stype != null && _stype.equals("deviceplaylists")) {
            text = "<b>  Device Playlists: </b>";
        } else if (_stype != null && _stype.equals("mixedalbums")) {
            text = "<b>  Subsonic Search: </b>" + "<i>" + _query + "<i>";
        } else if (_stype != null && _stype.equals("recentalbums")) {
            text = "<b>  Recent Subsonic Albums </b>";
        } else if (_stype != null && _stype.equals("frequentalbums")) {
            text = "<b>  Frequent Subsonic Albums </b>";
        } else if (_stype != null && _stype.equals("youtubeplaylists")) {
            text = "<b>  YouTube Playlists: </b>" + "<i>" + _query + "<i>";
        } else if (_stype != null && _stype.equals("fanburstplaylists")) {
            text = "<b>  Fanburst Playlists: </b>" + "<i>Trending<i>";
		} else {
			String[] name = _name.split(":");
			if (name.length > 1) text = "<b>  " + name[0] + ":" + "</b>" + "<i>" + name[1] + "</i>";
			else text = "<b>  " + _name + ":" + "</b>";
		}
		return Html.fromHtml(text);
	}


	// Interface method implementation
	@Override
	public void subsonicPlaylistsFetched(List<MonoPlaylist> result) {
		// Null or empty results leave the list as it was, but the spinner stops in every case.
		if (result != null && !result.isEmpty()) {
            // Results go into _playlists, which is the shared cache list; the adapter binds
            // _filteredPlaylists, rebuilt here.
            _playlists.addAll(result);
            _doFilter(_filter.getText().toString());
		}
		BusySpin.stop();
	}

	// Interface method implementation
	@Override
	public void YouTubePlaylistsFetched(List<MonoPlaylist> result, String nextPageToken) {
		// Stored even when no items came back, so a null or "null" token stops further loads in
		// onLoadMore.
		this._nextPageToken = nextPageToken;
        if (result != null && !result.isEmpty()) {
            _playlists.addAll(result);
            _doFilter(_filter.getText().toString());
        }
		BusySpin.stop();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// ################   START:  Main Menu  ###########################################################
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.homemenu, menu);
		MonoApp.setupChromecastMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		// Every item returns true, handled or not; Home opens MonoHomeActivity with an empty
		// "artist" extra.
		int id = menuitem.getItemId();
		switch (id) {
			case android.R.id.home:
				Intent intent = new Intent(this, MonoHomeActivity.class);
				intent.putExtra("artist", "");
				startActivity(intent);
				break;

			case R.id.item_share:
				_doShare();
				break;

            case R.id.item_overflow:
				MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_playlistdb), false);
                break;

            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
                break;

		}
		return true;
	}


	private void _doShare() {
	}

	void doShare() {this._doShare();} // Expose _doShare

	private String _toText() {
		return "";
	}
	// ################   END:  Main Menu  ###########################################################


	@Override
	public void onResume() {
		super.onResume();
		MonoApp.reinitialize(this);
		// Replays the fade transition on every resume, not just on the first start.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recalculate the grid's span count for the new configuration
		super.onConfigurationChanged(newConfig);
		_layoutManager.setSpanCount(MonoApp.calcSpanCount(this));
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}



	// -----------------------------
	// ----- Inner Class
	private class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.ViewHolder> {

		/**
		 * Used to start the busy spinner when a card is tapped.
		 */
		private Context _context;
		private OnItemClickListener _clickListener;

		/**
		 * Holds the views of one subsoniccardview; the whole mainHolder layout is the click
		 * target.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public LinearLayout placeHolder;
			public TextView placeName;
			public LinearLayout placeNameHolder;
			public ImageView placeImage;


			public ViewHolder(View itemView) {
                super(itemView);

                placeHolder = (LinearLayout) itemView.findViewById(R.id.mainHolder);
                placeName = (TextView)itemView.findViewById(R.id.placeName);
                placeNameHolder = (LinearLayout) itemView.findViewById(R.id.placeNameHolder);
                placeImage = (ImageView) itemView.findViewById(R.id.placeImage);

                placeHolder.setOnClickListener(this);
            }

			/**
			 * Maps the tapped holder's adapter position into _filteredPlaylists, so the filtered
			 * item is the one opened, then starts the loader for _stype. _stype cannot be null
			 * here, since a missing type leaves the list empty. A RejectedExecutionException from
			 * the executor stops the spinner; otherwise the spinner keeps running for the started
			 * work.
			 */
			public void onClick(View view) {
				BusySpin.start(_context);
				Integer i = this.getAdapterPosition();

				MonoPlaylist playlist = _filteredPlaylists.get(i);

				final MonoOtherPlaylistsActivity that = MonoOtherPlaylistsActivity.this;
				if (_stype.equals("deviceplaylists")) {
					// Device playlists load through MediaStoreUtils directly, with no thread-pool
					// task started here.
					MediaStoreUtils.loadPlaylistFromMediaStore(MonoOtherPlaylistsActivity.this, playlist);
				} else if (_stype.equals("youtubeplaylists")) {
					try {
						String title = "YouTube: " + playlist.getName();
						new YouTubeTracksFetcher(that, title, playlist.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (RejectedExecutionException e) {BusySpin.stop();}
                } else if (_stype.equals("fanburstplaylists")) {
                    try {
						String title = "Fanburst: " + playlist.getName();
						new FanburstTrackFetcher(that, playlist.getName(), playlist.getId(), playlist.getIndicatedCount(), "Fanburst Playlist", null). executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException e) {BusySpin.stop();}
                } else {
					try {
						String title = "Subsonic: " + playlist.getName();
						// Covers Subsonic playlists and every album type; _type selects PLAYLIST
						// or ALBUM handling.
						new SubsonicTrackListFetcher(that, _type, title, playlist.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (RejectedExecutionException e) {BusySpin.stop();}
				}
		    }

		} // class ViewHolder

		// Constructor
		public PlaylistListAdapter(Context context) {
			this._context = context;
		}

		// Setting the _clickListener
		public void setOnItemClickListener(OnItemClickListener clickListener) {
			_clickListener = clickListener;
		}
		
		
		/**
		 * Builds the card label HTML: the artist over a small name when _showArtist is set, else
		 * the name alone. A nonzero indicated count replaces this with the name plus a song count
		 * and drops the artist: a count of 1 gives "Mix" over "1 song", and 12 gives "12 songs".
		 * API 24 and up use the flagged fromHtml overload.
		 */
		private Spanned _getLabel(MonoPlaylist aP) {
			
			String label = _showArtist ? aP.getArtist() + "<br><small>" + aP.getName() + "</small>" : aP.getName();
			Integer count = aP.getIndicatedCount();
			if (count != null && count != 0) {
				String plural = count == 1 ? " song" : " songs";
				label = aP.getName() + "<br><small><i>" + count + plural + "</i></small>";
			}

			if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY);
			else return Html.fromHtml(label);
		}


		// Called by RecyclerView to display the data at the specified position
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Loads the cover from the item's image URL through MonoApp.displayImage, then sets
			// the label.
			final MonoPlaylist op = _filteredPlaylists.get(position);
			final ImageView image = holder.placeImage;
			MonoApp.displayImage(op.getImageUrl(), image);
			holder.placeName.setText(_getLabel(op));
		}

		// Return the size of dataset (invoked by RecyclerView)
		@Override
		public int getItemCount() {
			return _filteredPlaylists.size();
		}

		@Override
		public PlaylistListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Create new view and views set custom layout for each item
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subsoniccardview, parent, false);
			PlaylistListAdapter.ViewHolder vh = new PlaylistListAdapter.ViewHolder(v);
			return vh;
		}

	}//Inner Class /////////////////////////////////////////


    // ------------------------------------------------------------------------
	// Inner Class
	// Hides the soft keyboard on the UI thread when the timer fires
	// ------------------------------------------------------------------------
	private class DelayedHideKeyboard extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so the keyboard call is posted to the UI thread.
		 */
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					MonoApp.hideSoftKeyboard(_filter);
			     }
			});
		}
	}//end private class DelayedHideKeyboard

}
