/*
 * Shows one release's tracks: a header with rounded cover art and artist, title and year text, a
 * list with a label and a play button per track, and transport buttons. onCreate passes setup to
 * the parent's _init, and _initialize, an override of the parent's hook, builds the screen from
 * the inherited _playlist. When the cover URL is not resolved yet, DelayedCheckImage polls on
 * timer threads and hops to the UI thread, then copies the release image URLs into every track.
 * TrackArrayAdapter builds the rows: tapping a label opens a per-track popup (players, pin source,
 * clipboard, share), and tapping the play button plays, pauses or resumes through inherited
 * playback methods. The options and overflow menus open other activities or pass the release
 * artist to MonoApp's artist actions.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * Relies on fields inherited from MonoListActivity: _playlist, _adapter, _theList, _playingTrack
 * and the transport views other than _t_playlist.
 */
public class MonoTrackActivity extends MonoListActivity {

	private TextView _theInfo;
    private ImageView _theImage;
    /**
     * Playlist button; the only transport view declared here, looked up with the inherited ones in
     * _getTransportViews.
     */
    private ImageView _t_playlist;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MonoApp.initActivity(this);

        CastContext.getSharedInstance(this); // starts Cast
        
    	_init(savedInstanceState, R.layout.slidingmenutracks);
    }

    /**
     * Returns null when there is no playlist or the playlist has no release.
     */
    public String getArtist() {
    	String artist = null;
    	if (_playlist != null) {
    		Release release = _playlist.getRelease();
    		if (release != null) {
    			artist = release.getArtist();
    		}
    	}
    	return artist;
    }
 
    /**
     * Same null rules as getArtist, but reads the artist id from getIdArtist.
     */
    public String getArtistMBID() {
    	String artistMBID = null;
    	if (_playlist != null) {
    		Release release = _playlist.getRelease();
    		if (release != null) {
    			artistMBID = release.getIdArtist();
    		}            		
    	}
    	return artistMBID;
    }

	/*
	 * (non-Javadoc)
	 * @see com.pellalia.MonoListActivity#_initialize()
	 */
	@Override
	protected void _initialize() {
		
        setContentView(R.layout.tracks);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MonoContext.configActionBar(this, "Release");

        _theList = (ListView)findViewById(R.id.tracklist);
        _theImage = (ImageView)findViewById(R.id.trackimage);
        _theInfo = (TextView)findViewById(R.id.trackinfo);

        // Transport views are looked up before the early returns below, so they are found even
        // when no playlist is loaded.
        _getTransportViews();

        // With no playlist or no release, the header, list adapter and click listeners are never
        // set up.
        if (_playlist == null) {
            return;
        }
        final Release _r = _playlist.getRelease();
        if (_r == null) {
        	return;
        }

        String imageurl = _r.getImageURL();
        // When the URL is not known, the first check runs after 500 ms. DelayedCheckImage then
        // retries up to 5 more times at 200 ms, about 1.5 s in all.
        if (imageurl != null) {
        	MonoApp.displayImageRounded(_r.getImageURL(), _theImage);
        	_updateTrackImages(imageurl);
        } else {
            // image not resolved yet - check again later
            new Timer().schedule(new DelayedCheckImage(_r, _theImage, 5), 500);
        }						
		// The year line is added only when a year exists; for example artist A, title T and year Y
		// give a bold A, then small T, then small italic Y.
		Spanned _info;
		if (_r.getYear() == null) {
			_info = Html.fromHtml("<b>" + _r.getArtist() + "</b>" + 
					   	         	      "<br></br><small>" + _r.getTitle() +"<br></br></small>");
		} else {
			 _info = Html.fromHtml("<b>" + _r.getArtist() + "</b>" + 
						 	      "<br></br><small>" + _r.getTitle() + "<br></br>" +
			 						  "<i>" + _r.getYear() +  "</i></small>");
		}
        _theInfo.setText(_info);

        // The adapter is built on the playlist's own track list, so image URLs later copied into
        // those tracks by _updateTrackImages show on the next redraw.
        _adapter = new TrackArrayAdapter(this, _playlist.getTracks());
        _theList.setAdapter(_adapter);

    	// Context menu picks reach onContextItemSelected, which reads the Track from the tagged
    	// row view.
    	registerForContextMenu(_theList);
    	_theList.setItemsCanFocus(false);
    	
    	_theImage.setClickable(true);
    	_theImage.setOnClickListener(
    			new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The large image URL is read at click time, so a URL resolved after setup
						// is still used; a null or empty URL does nothing.
						String imageurl = _r.getLargeImageURL();
						if (imageurl == null || imageurl.isEmpty()) {
							return;
						}
						MonoContext.showImagePopup(MonoTrackActivity.this, imageurl);
					}
		        });
		
        _t_playlist.setOnClickListener(null);
        _t_playlist.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			_toPlaylist();
    		}
        });
	}
	
	/**
	 * Swaps in the highlighted button image and schedules UpdateButtonImage to restore the normal
	 * one after 2 s. It cancels the playing track's counter, labels the list "Artist: Title" and
	 * opens the playlist activity. It needs both _playlist and its release to be present.
	 */
	private void _toPlaylist() {
		_t_playlist.setImageResource(R.drawable.playlistcircle_h);
		new Timer().schedule(new UpdateButtonImage(this, _t_playlist, R.drawable.playlistcircle), 2000);		// delay 2 secs
		if (_playingTrack != null) {
			_playingTrack.cancelCounter();
		}
		_playlist.setListType(_playlist.getRelease().getArtist() + ": " + _playlist.getRelease().getTitle());
		MonoApp.startMonoPlaylistActivity(_playlist);
	}
	
	/**
	 * A TimerTask instance can be scheduled only once, so each retry builds a new task and a new
	 * Timer carrying the reduced retry count.
	 */
	private class DelayedCheckImage extends TimerTask
	{
		private Release _r;
		private ImageView _i;
		private int _retries;
		
		public DelayedCheckImage(Release r, ImageView i, int retries) {
			_r = r;
			_i = i;
			_retries = retries;
		}
		
	    @Override
	    public void run() {
	    	_checkImages();
	    }
	    
	    private void _checkImages() {
	        // The timer fires on a background thread, so the image view and the tracks are updated
	        // on the UI thread.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {            
	        		if (_r == null) {
	        			return;
	        		}
	                String imageurl = _r.getImageURL();
	                if (imageurl != null) { 
	                	MonoApp.displayImageRounded(_r.getImageURL(), _i);
	                	_updateTrackImages(imageurl);
	                } else { // reset timer
	                	// The post-decrement checks the count before lowering it: 5 schedules a
	                	// task with 4, and so on; a task holding 0 schedules nothing more.
	                	if (_retries-- > 0) {
	                		new Timer().schedule(new DelayedCheckImage(_r, _i, _retries), 200);
	                	}
	                }
	            }
	        });		       
	    }
	}
	
	/**
	 * Only _t_playlist is a field of this class; the other four fields are inherited.
	 */
	private void _getTransportViews() {
        _t_play = (ImageView)findViewById(R.id.t_play);	
        _t_prev = (ImageView)findViewById(R.id.t_prev);
        _t_next = (ImageView)findViewById(R.id.t_next);
        _t_playlist = (ImageView)findViewById(R.id.t_playlist);
        _t_progress = (ProgressBar)findViewById(R.id.progressBar);
    }

	/*
	 * Copies the release images into every track of the playlist.
	 */
	private void _updateTrackImages(String imageurl) {
        // Does nothing when the playlist, its track list or its release is missing; all three
        // sizes come from the release, not from the argument.
        if (_playlist == null) {
            return;
        }
        ArrayList<Track> alTracks = _playlist.getTracks();
        if (alTracks != null) {
        	for (Track track: alTracks) {
        		Release _r = _playlist.getRelease();
        		if (_r != null) {
        			track.setSmallImageURL(_r.getSmallImageURL());
        			track.setMediumImageURL(_r.getMediumImageURL());
        			track.setLargeImageURL(_r.getLargeImageURL());
        		}
        	}
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	// Home opens the home activity with an empty "artist" extra.
        	case android.R.id.home:
				Intent intent = new Intent(this, MonoHomeActivity.class);
		        intent.putExtra("artist","");
                startActivity(intent);
                return true;
        	case R.id.item_musicconfig:
        		startActivity(new Intent(this, MonoMusicConfigActivity.class));
        		return true;
       	case R.id.item_overflow:
        		_showOverflowMenu(this, findViewById(R.id.item_overflow));
        		return true;
        	case R.id.item_playlistdb:
				MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
				return true;
            // Unknown ids also return true, so every selection is treated as handled here.
            default:
                return true;
        }
    }

	/**
	 * Builds the overflow popup from trackoverflowmenu with icons forced on; each pick goes to
	 * _processOverflowMenuClick, and dismissing does nothing.
	 */
	@Override
	protected void _showOverflowMenu(final Activity activity, final View v) {
      	PopupMenu popup = new PopupMenu(activity, v);
    	MenuInflater inflater = popup.getMenuInflater();
    	inflater.inflate(R.menu.trackoverflowmenu, popup.getMenu());
	    MonoApp.setForceShowIcon(popup);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		       @Override
				public boolean onMenuItemClick(MenuItem item) {
		    	    _processOverflowMenuClick(activity, v, item);
		        	return true;
		    	}
		    });
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
		    @Override
		    public void onDismiss(PopupMenu menu) { 
		        }
		    });
		popup.show();
	}
	
	@Override
	protected void _processOverflowMenuClick(Activity activity, View view, MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.item_home:
				 activity.startActivity(new Intent(activity, MonoHomeActivity.class));
				 break;
			case R.id.item_music_config:
				 activity.startActivity(new Intent(activity, MonoMusicConfigActivity.class));
				 break;
			case R.id.item_artist_share:
	           	 _doShare();
	           	 break;
			case R.id.item_subsoniclogin:
			     activity.startActivity(new Intent(activity, MonoSubsonicActivity.class));
			     break;
			case R.id.item_pinall:
				 _createPinSubMenu(view);
			// Ids not matched above go to MonoApp's artist action handler with the release artist
			// name and id; nothing happens when there is no release.
			default:
	    		Release r = _playlist.getRelease();
	    		if (r != null) {
	    			MonoApp.processArtistActionMenuClick(activity, item, r.getArtist(), r.getIdArtist());
	    		}
	    		break;
        }
    }

    @Override 
    protected void _doShare() {
    	_postShare();
    }
    
    /**
     * Package-visible entry point that shares the release the same way as _doShare.
     */
    void doShare() {
    	_postShare();
    }
    
    private void _postShare() {
    	
    	if (_playlist == null) {
    		return;
    	}
    	Release _r = _playlist.getRelease();
    	if (_r == null) {
    		return;
    	}
 		String shareText = _r.getArtist() + ", " + _r.getTitle() + " posted from Mono";
    	String text = "I'm checking out " + _r.getTitle() + " by " + _r.getArtist() + " on Mono " + "\n\n";
    	MonoApp.share(this, shareText, text + "http://app-share.example" + "\n\n", _r.getLargeImageURL()); 		// posts art bitmap link
    }
    
    /**
     * Uses the track's own artist and title but the release's large image, so the playlist must
     * have a release.
     */
    private void _doTrackShare(Track track) {
    	
    	if (track == null || _playlist == null) {
    		return;
    	}
 		String shareText = track.getArtist() + ", " + track.getTitle() + " posted from Mono";
    	String text = "I'm checking out " + track.getTitle() + " by " + track.getArtist() + " on Mono " + "\n";
    	MonoApp.share(this, shareText, text + "http://app-share.example", _playlist.getRelease().getLargeImageURL()); 		// don't bother with another bitmap here
    }
    
    /**************************************************************************
     * Track context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        TextViewWithContextMenuInfo.TextViewContextMenuInfo info =
                (TextViewWithContextMenuInfo.TextViewContextMenuInfo) item.getMenuInfo();
        
        // The row's text view carries its Track as a tag, set in getView, so the context menu acts
        // on the row that was pressed.
        Track track = (Track) ((TextViewWithContextMenuInfo) info.targetView).getTag();
        
        MonoContext.menuChoice(item.getItemId(), this, track, _adapter);
        return true;
    }

	/**
	 * Resource id of the track list menu, returned to the parent class.
	 */
	@Override
	protected int getMenuId() {
		return R.menu.tracklistmenu;
	} 
    
    /***************************************************************************
     * 
	 *
     * implementation of array adapter for the track list 
     *
     **************************************************************************/
    private class TrackArrayAdapter extends ArrayAdapter<Track> {
	    private LayoutInflater inflater;

	    /**
	     * Ids 0 to 5 fill the main track popup and 6 to 10 fill the pin submenu; all go through
	     * one _processMenuClick switch, so they must stay distinct.
	     */
	    private final static int SCPLAYER = 0;
	    private final static int YTPLAYER = 1;
	    private final static int YTALL = 2;
	    private final static int PINSOURCE = 3;
	    private final static int TOCLIP = 4;
	    private final static int SHARE = 5;
	    private final static int PINNONE = 6;
	    private final static int PINFILE = 7;
	    private final static int PINYOUTUBE = 8;
	    private final static int PINSOUNDCLOUD = 9;
	    private final static int PINSUBSONIC = 10;
	    private final static int PINFANBURST = 11;
	    	    
	    public TrackArrayAdapter(Context context, List<Track> values) {
	        super(context, R.layout.trackrow2, values);
	        inflater = LayoutInflater.from(context);
	    }
	
	    /**
	     * Recycled rows keep a TrackHolder in their tag, so the label and button are looked up
	     * once per inflated row.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	Track track = getItem(position);
	    	TextView textView = null;
	    	ImageView imageView = null;
	    	
	    	if (convertView == null) {	    		
	    		convertView = inflater.inflate(R.layout.trackrow2, null);
	    		textView = (TextView)convertView.findViewById(R.id.trackTextView);
	    		textView.setPadding(6, 2, 1, 2); 
	    		imageView = (ImageView)convertView.findViewById(R.id.playButton);
	            convertView.setTag(new TrackHolder(textView, imageView));	
	            } else {
	            TrackHolder th = (TrackHolder) convertView.getTag();
	            textView = th.getTextView();
	            imageView = th.getPlayButton();
	        }

	    	// If the row layout lacks either view, the row is returned without binding a track.
	    	if (textView == null || imageView == null) 	{
	    		return convertView;
	    	}
	    	
	    	// Chain of tags: the play button points to the label and the label points to the
	    	// Track, so click handlers find the row's current track after recycling.
	    	imageView.setTag(textView);			// needed for button click handler
	    	textView.setTag(track);

		    // Resets the colour first, because a recycled row may still show the previous track's
		    // background before _setTrackBackground applies this track's.
		    textView.setBackgroundColor(STOPPED_COLOR);
		    textView.setText(track.getDisplayText());
		    
		    _setTrackBackground(track, imageView, textView);
 
		    /*****************************************************
		     * 
		     * handle track selection - popup menu...
		     * 
		     *****************************************************/
		    textView.setOnClickListener(new View.OnClickListener() {
		
		    	@Override 
		    	public void onClick(View view) {
		    		Track track = (Track)view.getTag();
		    		
					// The whole row stays highlighted until a popup item is picked or the popup is
					// dismissed; both paths restore STOPPED_COLOR.
					View row = (View)view.getParent();
					row.setBackgroundColor(HIGHLIGHT_COLOR);
	
					_buildPopupMenu(view, row, track);
				}
		    });
		    
		    /*****************************************************
		     * 
		     * handle image button presses - play, pause or resume the track
		     * 
		     *****************************************************/
		    imageView.setOnClickListener(null);					// must reset the listener for each track!
		    imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView textView = (TextView)v.getTag();
				Track track = (Track)textView.getTag();
				
				if (track != null) {
					// A PLAYING track pauses the list and a PAUSED one resumes it. Any other state
					// resets the loop count and plays from this track.
					int iState = track.getState();
					if (iState == Track.PLAYING) {
						_pauseList();
					} else if (iState == Track.PAUSED) {
						_resumeList();
					} else {  // play or stop - either way set to play
	    				MonoMusicConfigActivity.resetLoopCount();	    			
	    				_play(track, MonoTrackActivity.this, false);
					}
				}
				
				// Redraws all rows so each button and background reflects the new track states.
				_adapter.notifyDataSetChanged();				
			}

		    });

		    return convertView;
		}
		
		/**
		 * Menu ids match the constants above, and the order values 0 to 5 fix the display order.
		 */
		private void _buildPopupMenu(View textView, View row, Track track) {
			
			PopupMenu popup = _createPopupMenu(row, textView, track);
   			Menu menu = popup.getMenu();
   			menu.add(Menu.NONE, SCPLAYER, 0, "SoundCloud Player").setIcon(R.drawable.sc_soundcloud48);
   			menu.add(Menu.NONE, YTPLAYER, 1, "YouTube Player").setIcon(R.drawable.sc_youtube48);
   			menu.add(Menu.NONE, YTALL,	  2, "YouTube List").setIcon(R.drawable.sc_youtube48);
   			menu.add(Menu.NONE, PINSOURCE,3, "Pin Source...").setIcon(R.drawable.pin);
   			menu.add(Menu.NONE, TOCLIP,    4, "To Clipboard").setIcon(R.drawable.clipboard);
   			menu.add(Menu.NONE, SHARE,     5, "Share").setIcon(R.drawable.share48);
   			popup.show();
		}
		
		/**
		 * Shared by the main popup and the pin submenu: each click goes to _processMenuClick with
		 * the same track, row and anchor, and both click and dismiss clear the row highlight.
		 */
		private PopupMenu _createPopupMenu(final View row, final View anchor, final Track track) {
	    	
			PopupMenu _popup = new PopupMenu(MonoTrackActivity.this, anchor);					
			MonoApp.setForceShowIcon(_popup);
			PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
			       @Override
					public boolean onMenuItemClick(MenuItem item) {
			    	    _processMenuClick(item, track, row, anchor);
			    	    row.setBackgroundColor(STOPPED_COLOR);				// reset row highlight
			        	return true;
			    	}
			    };
			_popup.setOnMenuItemClickListener(listener);
			    
			_popup.setOnDismissListener(
			    	new PopupMenu.OnDismissListener() {
			    		@Override
			    	    public void onDismiss(PopupMenu menu) {
		    				    row.setBackgroundColor(STOPPED_COLOR);		// reset row highlight
			    	        }
			        });
			return _popup;
		}
		
		private void _processMenuClick(MenuItem item, Track track, View row, View anchor) {
			
			MonoTrackActivity activity = MonoTrackActivity.this;
            switch(item.getItemId()) {		
            case SCPLAYER: {
           		// With more than one SoundCloud candidate a chooser popup opens; otherwise a
           		// fetcher runs on the thread pool, and if the pool rejects it the busy spinner is
           		// stopped.
           		if (track.getSoundCloudTrackListSize() > 1) {
           			new SoundCloudPlayerFragPopup().doShow(MonoTrackActivity.this, track);
           		} else {
           			try {
           				SoundCloudTrackFetcher _tf = new SoundCloudTrackFetcher(track, SoundCloudTrackFetcher.SCAction.SHOWPLAYER, MonoTrackActivity.this);
           				_tf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
           			} catch (RejectedExecutionException e) {
           				BusySpin.stop();
           			}
           		}
           		break;
            }
            case YTPLAYER: {
       			// The request kind is stored in the inherited _youtubereq field before the fetch
       			// starts: POPUP for a single player, LIST for the list, which also starts the busy
       			// spinner.
       			_youtubereq = YOUTUBEREQTYPE.POPUP;	// no list
       			VideoFetcherV3 _vf = new VideoFetcherV3(track, null, activity);
   				_vf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
           		break;
            }
            case YTALL: {
            	BusySpin.start(activity);						// display busy 
       			_youtubereq = YOUTUBEREQTYPE.LIST;
       			VideoFetcherV3 _vf = new VideoFetcherV3(track, null, activity);
   				_vf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
           		break;
            }
            case PINSOURCE: {
    			// Opens a second popup at the same anchor; its pin choices come back through this
    			// same switch.
    			_createPinSubMenu(row, anchor, track);
       			break;
            }
            case TOCLIP: {
              	// Adds the track to the main playlist through MonoApp.
              	MonoApp.addTrackToMainPlaylist(track);		 
            	break;
            }
            case SHARE: {
       			_doTrackShare(track);
            	break;
            }
            case PINNONE: {
        		// Each pin choice stores the source on the track and redraws the list.
        		track.setPinState(Track.PINSTATE.NOPIN);
       			_adapter.notifyDataSetChanged();
       			break;
            }
            case PINFILE: {
            	track.setPinState(Track.PINSTATE.FILE);
       			_adapter.notifyDataSetChanged();
     			break;
            }
            case PINYOUTUBE: {
            	track.setPinState(Track.PINSTATE.YOUTUBE);
       			_adapter.notifyDataSetChanged();
     			break;
            }
            case PINSOUNDCLOUD: {
            	track.setPinState(Track.PINSTATE.SOUNDCLOUD);
       			_adapter.notifyDataSetChanged();
     			break;
            }
            case PINSUBSONIC: {
            	track.setPinState(Track.PINSTATE.SUBSONIC);
		        _adapter.notifyDataSetChanged();
				break;
            }
         }
		}
		
		/**
		 * Builds the pin submenu with five sources, None, File, YouTube, SoundCloud and Subsonic,
		 * in that order.
		 */
		private void _createPinSubMenu(final View row, final View anchor, final Track track) {

			PopupMenu _popup = _createPopupMenu(row, anchor, track);
    	    Menu menu = _popup.getMenu();
    		
    		menu.add(Menu.NONE, PINNONE, 	 0, "None").setIcon(R.drawable.ic_action_halt);
    		menu.add(Menu.NONE, PINFILE,  	 1, "File").setIcon(R.drawable.file48);
    		menu.add(Menu.NONE, PINYOUTUBE,  2, "YouTube").setIcon(R.drawable.sc_youtube48);
    		menu.add(Menu.NONE, PINSOUNDCLOUD,3, "SoundCloud").setIcon(R.drawable.sc_soundcloud48);
			menu.add(Menu.NONE, PINSUBSONIC, 4, "Subsonic").setIcon(R.drawable.subsonic48);
    	    _popup.show();
		}
    }

}
