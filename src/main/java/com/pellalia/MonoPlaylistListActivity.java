/*
 * Shows the playlists held in MonoApp.cacheListPlaylists as a card grid. The grid narrows as the
 * user types in a filter box and grows as scrolling fetches more pages. _playlists is the same
 * list object as the cache, so fetched pages land in the cache too, while the adapter reads only
 * _filteredPlaylists. Typed text and fetched pages both go through _doFilter, which builds a fresh
 * filtered list under a lock on _playlists and swaps it in on the UI thread. Tapping a card starts
 * SpotifyTrackFetcher for that playlist.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class MonoPlaylistListActivity extends AppCompatActivity implements SpotifyPlaylistFetcherListener{
    /**
     * Master list, locked whenever it is read or appended, because filtering can run on the serial
     * background executor while a fetched page is being appended.
     */
    private ArrayList<MonoPlaylist>					_playlists = new ArrayList<MonoPlaylist>();
    /**
     * Snapshot the adapter reads; it is only ever replaced, never edited, and only on the UI
     * thread, so binding never sees a half-built list.
     */
    private ArrayList<MonoPlaylist>					_filteredPlaylists = new ArrayList<MonoPlaylist>();
	private RecyclerView.Adapter<PlaylistListAdapter.ViewHolder> adapter;

    /**
     * The "type", "id" and "title" extras; all three go to every page fetch, and _name also feeds
     * the heading.
     */
    private String _type = null;
    private String _id = null;
    private String _name = null;
    private RecyclerView							_theList;
    private StaggeredGridLayoutManager _layoutManager;
    private EditText _filter = null;

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity( MonoPlaylistListActivity.this );

        setContentView(R.layout.playlistlist);
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
        MonoContext.configActionBar( this, "Playlists" );

        Intent intent = getIntent();
		
		_playlists = MonoApp.cacheListPlaylists;

        _type = intent.getStringExtra("type");
        _id = intent.getStringExtra("id");
        _name = intent.getStringExtra("title");
		
		TextView tv = (TextView) findViewById( R.id.title );
		tv.setText( _setTitle() );

        _filter = (EditText)findViewById(R.id.filter);
        // A filter saved by onSaveInstanceState wins; otherwise the text already in the box is
        // used, which may be empty.
        String filterTxt = null;
        if (savedInstanceState != null)
            filterTxt = savedInstanceState.getString("filter");

        if (filterTxt == null)
            filterTxt = _filter.getText().toString();

        _filter.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,  int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            @Override
            public void afterTextChanged(Editable s){
                // Each edit filters on a background thread, one edit at a time in order. _doFilter
                // posts the adapter refresh back to the UI thread.
                final String txt = _filter.getText().toString();
                AsyncTask.SERIAL_EXECUTOR.execute( new Runnable() { public void run() { _doFilter( txt ); } } );
            }
        });

        _filter.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event ) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    MonoApp.hideSoftKeyboard( _filter );
                }
                // Returns false, leaving the action to default handling, only when Done or an
                // Enter key-down arrives with an empty filter; anything else is reported as
                // consumed. Example: Done with "jazz" typed hides the keyboard and returns true.
                return !(actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || !_filter.getText().toString().isEmpty();
            }
        } );
		
		_theList = (RecyclerView)findViewById( R.id.thelist );
        _layoutManager = new StaggeredGridLayoutManager( MonoApp.calcSpanCount( this ), StaggeredGridLayoutManager.VERTICAL );
        _theList.setLayoutManager( _layoutManager );
        _theList.addOnScrollListener( new EndlessRecyclerViewScrollListener( _layoutManager ) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Page 1 is skipped while a filter shows fewer playlists than the list holds.
                if (page == 1 && totalItemsCount < _playlists.size()) return;
            	else {

                    // Any other page shows the spinner and fetches that page on the thread pool;
                    // spotifyPlaylistFetched appends it and stops the spinner. Example: with 40
                    // held and all 40 shown, page 1 is fetched.
                    BusySpin.start( MonoPlaylistListActivity.this );
                    
                    final SpotifyPlaylistFetcher playlist = new SpotifyPlaylistFetcher(
                            MonoPlaylistListActivity.this, _type, _id, _name, page, MonoPlaylistListActivity.this );
                    playlist.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                }
            }
        } );

		adapter = new PlaylistListAdapter( this );
		_theList.setAdapter(adapter);

        // Applies the restored or current filter on the UI thread; runOnUiThread then runs at
        // once, so the grid is filled before onCreate returns.
        _doFilter( filterTxt );
		BusySpin.stop();
		// Hides the soft keyboard 100 ms after creation, from a Timer thread.
		new Timer().schedule( new DelayedHideKeyboard(), 100L );
    }

    /**
     * Matching is a case-insensitive substring test on the name; a null name never matches a
     * non-empty filter, and a null or empty filter copies the whole list. Example: "rock" keeps
     * "Classic Rock" and drops "Jazz Nights". The result is built under the lock, so the master
     * list can grow afterwards without touching it.
     */
    private void _doFilter(String filter ) {
        final ArrayList<MonoPlaylist> filtered;
        synchronized (_playlists) {
        if (filter != null && !filter.isEmpty()) {
            final String filterLC = filter.toLowerCase();
            filtered = new ArrayList<MonoPlaylist>();
            for (MonoPlaylist playlist : _playlists) {
                if (playlist.getName() != null && playlist.getName().toLowerCase().contains( filterLC ))
                    filtered.add( playlist );
            }
        } else filtered = new ArrayList<MonoPlaylist>( _playlists );
        }
        
        // Swap and notify happen together on the UI thread, so count and contents change in one
        // step.
        runOnUiThread( new Runnable() { public void run() { _filteredPlaylists = filtered; adapter.notifyDataSetChanged(); } } );
    }

    /**
     * Runs on the Timer's own thread, so the keyboard call is handed to the UI thread.
     */
    private class DelayedHideKeyboard extends TimerTask {
        public void run() {
            runOnUiThread( new Runnable() { public void run() { MonoApp.hideSoftKeyboard( _filter ); } } );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("filter", _filter.getText().toString() );
    }

	/**
	 * Bolds the text before the first colon and italicises the text after it. Example:
	 * "Spotify:Top 50" gives bold "Spotify:" and italic "Top 50"; in "a:b:c" the "c" is dropped; a
	 * name with no colon is rendered whole as HTML.
	 */
	private Spanned _setTitle() {
        String[] toks = _name.split(":");
        if (toks.length > 1) return Html.fromHtml( "<b>" + toks[0] + ":</b>" + "<i>" + toks[1] + "</i>" );
        return Html.fromHtml( _name );
    }

    @Override
    public void spotifyPlaylistFetched(List<MonoPlaylist> playlists) {
        // A null or empty page only stops the spinner.
        if (playlists != null && playlists.size() > 0) {
            // Appends under the same lock _doFilter uses, then re-filters with the box's current
            // text so the new page obeys the filter.
            if (_playlists != null)
                synchronized (_playlists) { _playlists.addAll( playlists ); }
            
            if (adapter != null)
                _doFilter( _filter.getText().toString() );
        }
        BusySpin.stop();
    }

    /**
     * Binds only the card image, from the image URL of the playlist at that position in
     * _filteredPlaylists.
     */
    private class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.ViewHolder> {
		Context _context;
		
		PlaylistListAdapter( Context ctx ) { _context = ctx; }
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (_filteredPlaylists != null) {
				final MonoPlaylist item = _filteredPlaylists.get(position);
				MonoApp.displayImage( item.getImageUrl(), holder.placeImage );
			}
		}

		@Override
		public int getItemCount() {
			return _filteredPlaylists != null ? _filteredPlaylists.size() : 0;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    View v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.cardview, parent, false );
		    ViewHolder vh = new ViewHolder( v );
		    return vh;
		}

    	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    	    public LinearLayout placeHolder;
    	    public LinearLayout placeNameHolder;
    	    public TextView     placeName;
    	    public ImageView    placeImage;
    	    
    	    public ViewHolder( View v ) {
                super( v );
                placeHolder     = (LinearLayout)v.findViewById(R.id.mainHolder);
                placeName       = (TextView)v.findViewById(R.id.placeName);
                placeNameHolder = (LinearLayout)v.findViewById(R.id.placeNameHolder);
                placeImage      = (ImageView)v.findViewById(R.id.placeImage);

                placeHolder.setOnClickListener( this );
            }
    	    
    	    @Override
            public void onClick( View v ) {
    	        if (_filteredPlaylists != null) {
    	            int position = getAdapterPosition();
    	            // NO_POSITION means the holder is detached or the adapter is mid-update; the
    	            // tap is ignored before any spinner starts.
    	            if (position == RecyclerView.NO_POSITION) return;
    	            BusySpin.start( _context );
    	            
                    MonoPlaylist playlist = _filteredPlaylists.get( position );

    	            try {
    	                // The track fetcher gets the playlist as "user:id"; if the pool rejects
    	                // the task, the spinner is stopped at once since the fetch never starts.
    	                String id = playlist.getUser() + ":" + playlist.getId();
        	            final SpotifyTrackFetcher trackFetcher = new SpotifyTrackFetcher( MonoPlaylistListActivity.this, id, true );
        	            trackFetcher.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    	            } catch (RejectedExecutionException ree) { BusySpin.stop(); }
    	        }
    	    }
    	}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.homemenu, menu );
        MonoApp.setupChromecastMenu( this, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true; home opens MonoHomeActivity with an empty "artist" extra, and
        // the overflow menu is anchored to the playlist item view.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MonoHomeActivity.class);
                i.putExtra( "artist", "" );
                startActivity( i );
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu( this, findViewById( R.id.item_playlistdb ) );
                break;
            case R.id.item_overflow:
                MonoApp.showHomeOverflowMenu( this, findViewById( R.id.item_playlistdb ), false );
                break;
            case R.id.item_share:
                _doShare();
                break;
        }
        return true;
    }

    void doShare() {
        _doShare();
    }

    private void _doShare() {
    }
    
	@Override
	public void onResume() {
		super.onResume();
		MonoApp.reinitialize( this );
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	@Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MonoApp.spotify_requestcode)
        	MonoApp.onSpotifyResult( resultCode, data );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new configuration, such as after rotation.
        if (_layoutManager != null)
            _layoutManager.setSpanCount( MonoApp.calcSpanCount( this ) );
    }
}
