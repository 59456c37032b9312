/*
 * Shows a card grid of artists handed over through MonoApp.cacheSimilarArtists, under a heading
 * chosen by the "type" extra: similar artists of one artist, Hype Machine, Fanburst or Billboard
 * lists. For "similar" without an MBID, MBIDFetcher looks it up and MBIDFetched stores it for the
 * artist action menu. Each artist lacking a large image URL gets an ArtistImageFetcher, and every
 * finished fetch rebinds the whole grid. Tapping a card opens a popup of artist actions, and
 * sharing posts the list as text.
 */
package com.pellalia;

import android.content.Intent;
import android.content.res.Configuration;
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
import java.util.concurrent.RejectedExecutionException;

public class MonoSimilarActivity extends MonoSlidingMenuActivity implements MBIDFetcher.MBIDListener, ArtistImageFetcherListener {
	/**
	 * Same list object taken from the cache; the adapter reads it directly, and it is null when
	 * nothing was cached, so the readers here check for that.
	 */
	private ArrayList<Artist>	_artistList = new ArrayList<Artist>();
	private String _artist = null;
	private String _mbid = null;
	private String _type = null;
	private SimListAdapter adapter;
	private StaggeredGridLayoutManager _layoutManager;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        MonoApp.initActivity( MonoSimilarActivity.this );
	    
	    setContentView(R.layout.similarartist);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		_artist = "";
		Intent intent = getIntent();

		_artistList = MonoApp.cacheSimilarArtists;
        // Cleared once taken, so a later launch sees null unless the cache is filled again.
        MonoApp.cacheSimilarArtists = null;
		_artist = intent.getStringExtra( "artist" );
		_mbid = intent.getStringExtra( "mbid" );

        String title = intent.getStringExtra( "title" );
		_type = intent.getStringExtra( "type" );
		
		// These defaults remain for a null or unrecognised type: the heading reads "Unset" and the
		// action bar "Similar".
		String text = "Unset";
		String txtAppend = "Similar";
		
		if (_type != null) {
			if (_type.equals("similar")) {
				text = "<b>" + _artist + ": </b>" + "<i>Similar Artists</i>";
				
				// Looked up only when the intent gave no MBID; until MBIDFetched stores it,
				// getArtistMBID and the artist action menu see null or empty.
				if (_mbid == null || _mbid.isEmpty()) {
					MBIDFetcher mbidFetcher = new MBIDFetcher( _artist, this );
					mbidFetcher.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
				}
			} else if (_type.equals("hypem")) {
				txtAppend = "HypeM";
				text = "<b>Hype Machine:</b>" + "<i> Top Artists</i>";
			} else if (_type.equals("fanburst")) {
				txtAppend = "Fanburst";
				text = "<b>Fanburst:</b>" + "<i> Trending Artists</i>";
			} else if (_type.equals("billboard")) {
				txtAppend = "Billboard";
				// Billboard uses the "title" extra as the heading HTML as given.
				text = title;
            }
		}

		MonoContext.configActionBar( this, txtAppend );
		TextView view = (TextView)findViewById(R.id.artist);
		view.setText( Html.fromHtml(text) );
        
        RecyclerView rv = (RecyclerView)findViewById( R.id.thelist );
        _layoutManager = new StaggeredGridLayoutManager( MonoApp.calcSpanCount( this ), StaggeredGridLayoutManager.VERTICAL );
        rv.setLayoutManager( _layoutManager );
        rv.addOnScrollListener( new EndlessRecyclerViewScrollListener( _layoutManager ) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            }
        });
        adapter = new SimListAdapter();
        rv.setAdapter( adapter );
        registerForContextMenu( rv );

		_createSlidingMenu( R.layout.slidingmenusimilar );
				
		// One image fetch on the thread pool per artist with no large image URL; a rejected task
		// just leaves that artist without an image. Results arrive in fetchComplete.
		if (_artistList != null)
			for (Artist artist : _artistList) {
				String url = artist.getLargeImageURL();
				if (url == null || url.isEmpty())
					try {
                        ArtistImageFetcher fetcher = new ArtistImageFetcher( artist, this );
                        fetcher.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    } catch ( RejectedExecutionException ree ) { ree.getMessage(); }
			}
		BusySpin.stop();
	}
	
	public String getArtist() {
		return _artist;
	}
	
	/**
	 * Null or empty until the intent or MBIDFetcher supplies it.
	 */
	public String getArtistMBID() {
		return _mbid;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();    
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.similarmenu, menu);
        MonoApp.setupChromecastMenu( this, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MonoHomeActivity.class);
                i.putExtra( "artist", "" );
                startActivity( i );
                break;
            case R.id.item_artistaction:
                MonoApp.showArtistActionMenu( this, findViewById( R.id.item_artistaction ), _artist, _mbid );
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu( this, findViewById( R.id.item_playlistdb ) );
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
		// The subject always names _artist with "Similar artists", whatever the type; the body
		// comes from _toText and is null when type is null.
		MonoApp.share(this, _artist + ": Similar artists posted from Mono", _toText(), null );
	}
	
	/**
	 * Builds a heading per type, adds the alias and a fixed link, then one share line per artist.
	 * Example: "hypem" with two artists gives "Hype Machine Top Artists posted by <alias> from
	 * Mono", a blank line, the link, a blank line and two artist lines. For "billboard" the
	 * heading is empty, so the text opens with " posted by".
	 */
	private String _toText() {
		if (_type == null)
			return null;
		
		String subject = "";
		if (_type.equals("similar"))
			subject = _artist + ": Similar Artists";
		else if (_type.equals("hypem"))
			subject = "Hype Machine Top Artists";
        else if (_type.equals("fanburst"))
            subject = "Fanburst Trending Artists";
		
		subject += " posted by " + MonoApp.getAlias() + " from Mono\n\n";
		
		String body = subject + 
				"http://share-service.example\n\n";
		if (_artistList != null)
			for (Artist a : _artistList) body += a.getShareText() + "\n";
		
		return body;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MonoApp.reinitialize( this );
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Rebinds every card from the current list on each resume.
        adapter.notifyDataSetChanged();
	}
	
	@Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
        if (_layoutManager != null)
            _layoutManager.setSpanCount( MonoApp.calcSpanCount( this ) );
    }
    	
	@Override
	public void MBIDFetched( String mbid ) {
		// Only stores the MBID; nothing is redrawn.
		_mbid = mbid;
	}

    /**
     * Binds each card's image and name from the artist at that position in _artistList; clicks are
     * taken on the whole card view.
     */
    private class SimListAdapter extends RecyclerView.Adapter<SimListAdapter.ViewHolder> {
    	SimListAdapter() {}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (_artistList != null) {
				final Artist item = _artistList.get(position);
				MonoApp.displayImage( item.getLargeImageURL(), holder.placeImage );
				holder.placeName.setText( item.getArtist() );
			}
		}

		@Override
		public int getItemCount() {
			return _artistList != null ? _artistList.size() : 0;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    View v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.similarcardview, parent, false );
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
                placeHolder     = (LinearLayout)v.findViewById( R.id.mainHolder );
                placeName       = (TextView)v.findViewById( R.id.placeName );
                placeNameHolder = (LinearLayout)v.findViewById( R.id.placeNameHolder );
                placeImage      = (ImageView)v.findViewById( R.id.placeImage );

                v.setOnClickListener( this );
            }
    	    
    	    @Override
            public void onClick( final View v ) {
    	        if (_artistList != null) {
    	            // Position is captured at tap time and reused when a menu item is picked
    	            // later.
    	            final int pos = getAdapterPosition();

    	            final MonoSimilarActivity activity = MonoSimilarActivity.this;
                    PopupMenu popup = new PopupMenu( activity, v );
		            // Fanburst lists get their own popup menu; any other or null type gets the
		            // similar-artist menu.
		            int rid = _type == null || !_type.equals("fanburst") ? R.menu.similarpopupmenu : R.menu.fanburstartistpopupmenu;
		            popup.getMenuInflater().inflate( rid, popup.getMenu() );
		    
                    MonoApp.setForceShowIcon( popup );

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick( MenuItem item ) {
                            Artist artist = _artistList.get( pos );
                            if (artist != null) {
                                if (item != null) {
                                    // Only the Fanburst tracks item is handled here, fetching that
                                    // user's tracks by artist ID with the spinner shown. Any other
                                    // item, or a null item, goes to
                                    // MonoApp.processArtistActionMenuClick with the artist's name
                                    // and ID.
                                    if (item.getItemId() == R.id.item_fanburst_tracks) {
                                        BusySpin.start( activity );
            							FanburstTrackFetcher tracks = new FanburstTrackFetcher( activity, null, null, null,
                                                                                                "Fanburst User: " + artist.getArtist(), artist.getId() );
                                        tracks.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            						} else MonoApp.processArtistActionMenuClick( MonoSimilarActivity.this, item, artist.getArtist(), artist.getId() );
                                } else MonoApp.processArtistActionMenuClick( MonoSimilarActivity.this, item, artist.getArtist(), artist.getId() );
                            }
                            return true;
                        }
                    });
                    popup.setOnDismissListener( new PopupMenu.OnDismissListener() { @Override public void onDismiss( PopupMenu menu ) {} } );
                    popup.show();
    	        }
    	    }
    	}
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the Spotify request code, forwarding it to MonoApp.onSpotifyResult.
        if (requestCode == MonoApp.spotify_requestcode) {
            super.onActivityResult(requestCode, resultCode, data);
            MonoApp.onSpotifyResult(resultCode, data);
        }
    }

    @Override
    public void fetchComplete(String imageUrl) {
        // Called once per finished ArtistImageFetcher; the callback carries only the URL, and the
        // whole grid is rebound.
        adapter.notifyDataSetChanged();
    }
}
