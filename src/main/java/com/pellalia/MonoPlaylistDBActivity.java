/*
 * A Fragment that lists playlists from the server in pages of _count rows and lets the user search
 * them by a spinner choice and a tag field. onCreateView builds the list, adapter and listeners;
 * onResume clears the list and fetches the first page. _fetchPlaylists fires the request on a new
 * thread, and _showPlaylists parses the JSON and appends rows on the UI thread. _start, _fetching
 * and _done are shared by the scroll listener, the search field and the callbacks to keep paging
 * in order. A tap on a row opens a popup whose Load or Delete choice goes through
 * _processMenuClick to the track fetch or the delete dialog.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.pellalia.client.MyRequestFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonoPlaylistDBActivity extends Fragment {
	/**
	 * Read from the "type" key of the saved state or the arguments; null or "Mine" means the
	 * user's own playlists, and any other value selects the public search list and sends isPublic
	 * true.
	 */
	private String _type;
	/**
	 * Static, so every instance shares this page size; for example the third page asks for 20 rows
	 * starting at _start 40.
	 */
	private static int _count = 20;
	/**
	 * Offset of the page being requested; it is reset to 0 on a new search or resume and advanced
	 * by _count before each scroll fetch.
	 */
	private int _start;
	/**
	 * True while a page request is in flight; the scroll listener checks it so one scroll does not
	 * start a second request for the same end of list.
	 */
	private Boolean _fetching;
	/**
	 * Set when a page arrives empty, which stops scroll paging until a new search or onResume
	 * clears it.
	 */
	private Boolean _done;
	private Spinner _spin;
	private EditText _tags;
	private ListView _theList;
	private ArrayAdapter<MonoPlaylist> adapter;
	private ArrayList<MonoPlaylist> _playlistList;
	/**
	 * Row backgrounds: BUSY while a row's popup is open, FREE otherwise.
	 */
	private int BUSY_COLOR;
	private int FREE_COLOR;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View theView = inflater.inflate(R.layout.tablist, container, false);
		_start = 0;
		_fetching = false;
		_done = false;
		// With no saved state the arguments bundle is used, and both carry the same "type" key
		// that onSaveInstanceState writes.
		if(savedInstanceState == null)
			savedInstanceState = getArguments();
		if(savedInstanceState != null) {
			_type = savedInstanceState.getString("type");		
		}
		BUSY_COLOR = getResources().getColor(R.color.textviewbusy);
		FREE_COLOR = getResources().getColor(R.color.textviewfree);

		_playlistList = new ArrayList<MonoPlaylist>();
		// The adapter wraps _playlistList itself, so changes to the list show after
		// notifyDataSetChanged.
		adapter = new PlaylistDBArrayAdapter(getActivity(), _playlistList);
		_theList = (ListView) theView.findViewById(R.id.thelist);
		_theList.setAdapter(adapter);
		this.registerForContextMenu(_theList);
		_theList.setItemsCanFocus(false);
	    _theList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			@Override
			public void onScroll(AbsListView arg0, int iVis, int iCount, int iTotal) {
				// Fetch the next page once the end of the list becomes visible
				int i = iVis + iCount;
				// Example: iVis 10, iCount 10, iTotal 20 gives i 20 >= 20, so a fetch starts;
				// iTotal 0 skips the empty list, whose first page onResume requests.
				if(iTotal != 0 && i > 0 && i >= iTotal) {
				    if(!_fetching.booleanValue() && !_done.booleanValue()) {
				    	// _start is moved on before the call because the request thread reads it
				    	// when it fires.
				    	_start = _start + _count;
				    	_fetchPlaylists(_spin.getSelectedItem().toString(),
				    			_tags.getText().toString());
				    }
				}
			}	
	    });	
		_tags = (EditText) theView.findViewById(R.id.tagsearch);
	    _tags.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	        		KeyEvent event) {
	      		// Done or Next starts a new search: offset and done flag are reset and the list
	      		// cleared, so new results are not appended to the old term's rows.
	      		if (actionId == EditorInfo.IME_ACTION_DONE ||
	      		   actionId == EditorInfo.IME_ACTION_NEXT) {
	    	    	_start = 0;
	    	    	_done = false;
	    	    	_playlistList.clear();
	    	    	adapter.notifyDataSetChanged();
	    	    	_fetchPlaylists(_spin.getSelectedItem().toString(), v.getText().toString());
	    	    }
	    	    // Returns true for every action, so the editor treats all actions as handled, not
	    	    // just the two that search.
	    	    return true;    	
	        }
	    });
		_spin = (Spinner) theView.findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> spinadapter;
		// The spinner entries depend on the mode, and the selected entry's text is sent to the
		// server as the search type.
		if(_type != null && !_type.equals("Mine")) {
			spinadapter = ArrayAdapter.createFromResource(
					getActivity(), R.array.playlistsearchpublic, android.R.layout.simple_spinner_item);		
		}
		else {
			spinadapter = ArrayAdapter.createFromResource(
					getActivity(), R.array.playlistsearchmine, android.R.layout.simple_spinner_item);		
		}
		spinadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spin.setAdapter(spinadapter);
		// Stops the busy indicator; onResume then starts a fetch, which starts it again.
		BusySpin.stop();   
    	return theView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the mode so onCreateView rebuilds the same spinner list and search scope.
		outState.putString("type", _type);
	}

	/**
	 * Sets _fetching and starts the busy indicator on the caller's thread, then builds and fires
	 * the request on a new thread; success hands the JSON to _showPlaylists, and failure clears
	 * _fetching and shows a toast.
	 */
	private void _fetchPlaylists(final String searchType, final String searchTerm) {
		_fetching = true;
		BusySpin.start(getActivity());		
		new Thread() {
			@Override
			public void run() {
        		Boolean isPublic = false;
		        MyRequestFactory factory = com.pellalia.Util.getRequestFactory(getActivity(), MyRequestFactory.class);
	        	MyRequestFactory.MonoRequest request = factory.MonoRequest();
	    		// Same rule as the spinner choice: only a non-null type other than "Mine" searches
	    		// public playlists.
	    		if(_type != null && !_type.equals("Mine"))
	    			isPublic = true;
	            request.fetchPlaylists(MonoApp.accountName(), searchType, searchTerm, isPublic, _start, _count).fire(new Receiver<String>() {
					@Override
					public void onFailure(ServerFailure error) {
						_fetching = false;
						Activity act = getActivity();
						// The fragment may be detached by the time the reply arrives; then there
						// is no UI to update.
						if(act == null)
							return;
						act.runOnUiThread(new Runnable() {
							public void run() {
								BusySpin.stop();
								MonoContext.toastThis(getActivity(), "Check Data Connection", Toast.LENGTH_SHORT);										
							}
						});
					}
					
					@Override
					public void onSuccess(String strPlaylists) {
						// Cleared before parsing so the next scroll to the end can request another
						// page.
						_fetching = false;
						_showPlaylists(strPlaylists);								
					}						
				});	    				
			}  
		}.start();		
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every option item is passed to MonoContext.actionChoice, and the event is always
		// reported as handled.
		MonoContext.actionChoice(item.getItemId(), getActivity(), null, null);
		return true;
	}	

	@Override
	public void onResume() {
		super.onResume();		
		// Each resume reinitializes the app and reloads from the first page, dropping rows paged
		// in before the pause.
		MonoApp.reinitialize(getActivity());
		_playlistList.clear();
		_start = 0;
		_done = false;
		adapter.notifyDataSetChanged();
    	_fetchPlaylists(_spin.getSelectedItem().toString(), _tags.getText().toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only the Load and Delete ids act; any other item does nothing. Load starts the busy
	 * indicator here, and _fetchPlaylistTracks stops it on failure.
	 */
	private void _processMenuClick(MenuItem item, MonoPlaylist pl) {
		switch(item.getItemId()) {
	    case R.id.popup_delete:
	    	_askDeletePlaylist(pl);
	    	break;
	    case R.id.popup_load:
	    	BusySpin.start(getActivity());
	    	_fetchPlaylistTracks(pl);
	    	break;
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must answer; only Yes deletes.
	 */
	private void _askDeletePlaylist(final MonoPlaylist pl) {		
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setMessage("Delete Playlist '" + pl.getName() + "'")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int w) {
				_deletePlaylist(pl);
			}
		})
		.setNegativeButton("No", null)
		.show();		
	}

	/**
	 * The row is removed from the list before the server answers, and neither callback puts it
	 * back.
	 */
	private void _deletePlaylist(final MonoPlaylist pl) {		
		BusySpin.start(getActivity());
		_playlistList.remove(pl);
		adapter.notifyDataSetChanged();
		new Thread() {
			@Override
			public void run() {
		        MyRequestFactory factory = com.pellalia.Util.getRequestFactory(getActivity(), MyRequestFactory.class);
	        	MyRequestFactory.MonoRequest request = factory.MonoRequest();
	            request.deletePlaylist(MonoApp.accountName(), pl.getId()).fire(new Receiver<Boolean>() {
					@Override
					public void onFailure(ServerFailure error) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								BusySpin.stop();
								MonoContext.toastThis(getActivity(), "Check Data Connection", Toast.LENGTH_SHORT);										
							}
						});						
					}
					
					@Override
					public void onSuccess(Boolean success) {
						final String msg = "Deleted playlist '" + pl.getName() + "'";
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								BusySpin.stop();
								MonoContext.toastThis(getActivity(), msg, Toast.LENGTH_SHORT);										
							}
						});																					
					}					
				});										
			}
		}.start();
	}

	/**
	 * Fetches one playlist by id on a new thread, builds a MonoPlaylist with its tracks and passes
	 * it to MonoApp.startMonoPlaylistActivity.
	 */
	private void _fetchPlaylistTracks(final MonoPlaylist pl) {
		new Thread() {
			@Override
			public void run() {
		        MyRequestFactory factory = com.pellalia.Util.getRequestFactory(getActivity(), MyRequestFactory.class);
	        	MyRequestFactory.MonoRequest request = factory.MonoRequest();
	            request.getPlaylist(pl.getId()).fire(new Receiver<String>() {
					@Override
					public void onFailure(ServerFailure error) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								BusySpin.stop();
								MonoContext.toastThis(getActivity(), "Check Data Connection", Toast.LENGTH_SHORT);										
							}
						});			
					}
					
					@Override
					public void onSuccess(String strPlaylist) {
						try {
							JSONObject json = new JSONObject(strPlaylist);
							String playlistid = MonoApp.getJSONString(json, "id");
							String playlistname = MonoApp.getJSONString(json, "name");
							String user = MonoApp.getJSONString(json, "user");
							String alias = MonoApp.getJSONString(json, "alias");
							String isPublic = MonoApp.getJSONString(json, "isPublic");	
							String tags = MonoApp.getJSONString(json, "tags");
							String datetime = MonoApp.getJSONString(json, "creationDate");
							JSONArray jsonArray = MonoApp.getJSONArray(json, "tracks");
							String description = "Mono Playlist: " + playlistname;
							MonoPlaylist all = new MonoPlaylist(playlistid, playlistname, user, alias,
																	tags, isPublic, datetime, description, null);
							// Counts from 0 so each track keeps its position in the server's
							// order.
							int index = 0;
							for(int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = (JSONObject) jsonArray.get(i);
								String imageURL = MonoApp.getJSONString(obj, "imageURL");
								String largeImageURL = MonoApp.getJSONString(obj, "largeImageURL");
								String vidID = MonoApp.getJSONString(obj, "vidID");
								// The server can send the literal text "null", which is treated as
								// no video id.
								if(vidID != null && vidID.equals("null"))
									vidID = null;
								String soundcloudID = MonoApp.getJSONString(obj, "soundCloudID");
								String xpin = MonoApp.getJSONString(obj, "sourcepin");
								String fanburstID = MonoApp.getJSONString(obj, "fanburstID");
								// Defaults to 0 when the pin is missing, empty or "null"; "3"
								// becomes 3.
								int sourcepin = 0;
								if(xpin != null && !xpin.isEmpty() && !xpin.equals("null"))
									sourcepin = Integer.valueOf(xpin);
								// The length defaults to 0 in the same way.
								String xlength = MonoApp.getJSONString(obj, "length");
								int length = 0;
								if(xlength != null && !xlength.isEmpty() && !xlength.equals("null"))
									length = Integer.parseInt(xlength);
								// The large and the small image URLs are each passed twice,
								// filling two constructor slots apiece.
								Track newTrack = new Track(MonoApp.getJSONString(obj, "artist"), MonoApp.getJSONString(obj, "artistid"),
															MonoApp.getJSONString(obj, "title"), null, null, length,
															index, MonoApp.getJSONString(obj, "mbid"),
															largeImageURL, largeImageURL, imageURL, imageURL, vidID, soundcloudID, sourcepin);
								newTrack.setIdFanburst(fanburstID);
								// Tracks pinned to a local file look up their media store id.
								if(newTrack.getPinState() == Track.PINSTATE.FILE)
									MediaStoreUtils.getMediaStoreID(newTrack, true);
								all.getTracks().add(newTrack);
								index++;
							}
							// On a JSON error the trace is printed and no playlist is started.
							MonoApp.startMonoPlaylistActivity(all);
						} catch (JSONException e) {
							e.printStackTrace();
						}								
					}										
				});
			}
		}.start();
	}

	/**
	 * A null reply only stops the busy indicator. Otherwise the rows are built on the calling
	 * thread, and only the append to the adapter's list runs on the UI thread.
	 */
	private void _showPlaylists(String strPlaylists) {
		if(strPlaylists == null) {
			Activity act = getActivity();
			if(act == null)
				return;
			act.runOnUiThread(new Runnable() {
				public void run() {
					BusySpin.stop();
				}
			});
			return;
		}
		try {
			JSONObject json = new JSONObject(strPlaylists);
			JSONArray playlists = MonoApp.getJSONArray(json, "playlists");
			final ArrayList<MonoPlaylist> newPlaylists = new ArrayList<MonoPlaylist>();
			// Example: a request with _start 40 that returns an empty array sets _done, so further
			// scrolling fetches nothing.
			if(playlists.length() == 0)
				_done = true;
			for(int i = 0; i < playlists.length(); i++) {
				JSONObject obj = (JSONObject) playlists.get(i);
				String id = MonoApp.getJSONString(obj, "id");
				String name = MonoApp.getJSONString(obj, "name");
				String user = MonoApp.getJSONString(obj, "user");
				String alias = MonoApp.getJSONString(obj, "alias");
				String tags = MonoApp.getJSONString(obj, "tags");
				String isPublic = MonoApp.getJSONString(obj, "isPublic");
				String dt = MonoApp.getJSONString(obj, "creationDate");
				// Nameless entries are skipped but still count as a non-empty page, so they do not
				// set _done.
				if(name == null || name.isEmpty())
					continue;
				MonoPlaylist pl = new MonoPlaylist(id, name, user, alias, tags, isPublic, dt, "", null);
				newPlaylists.add(pl);
			}
			Activity act = getActivity();
			if(act == null)
				return;
			act.runOnUiThread (new Runnable() {
				public void run() {
					// The list is changed only on the UI thread, where the adapter reads it.
					_playlistList.addAll(newPlaylists);
   					BusySpin.stop();
					adapter.notifyDataSetChanged();									
				}
			});			
		} catch (JSONException e) {
			e.printStackTrace();
		}					
	}

	/**
	 * Caches a row's views in its tag so a recycled row needs no findViewById calls.
	 */
	private static class PlaylistHolder {
		private RelativeLayout _row;
		private TextView _textView;
		private ImageView _imageView;
		private ImageView _menuDrop;
		public PlaylistHolder(RelativeLayout rl, TextView tv, ImageView mnu, ImageView iv) {
			_row = rl;
			_imageView = iv;
			_textView = tv;
			_menuDrop = mnu;
		}
		public RelativeLayout getRow() {
			return _row;
		}
		public TextView getTextView() {
			return _textView;
		}
		public ImageView getMenuDrop() {
			return _menuDrop;
		}
		public ImageView getImageView() {
			return _imageView;
		}
	}

	/**
	 * Inflates playlistdbrow rows, shows the creator's avatar and the playlist text, and opens a
	 * Load or Delete popup when the text is tapped.
	 */
	private class PlaylistDBArrayAdapter extends ArrayAdapter<MonoPlaylist> {
		private LayoutInflater inflater;

		public PlaylistDBArrayAdapter(Context context, List<MonoPlaylist> users) {
			super(context, R.layout.playlistdbrow, users);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MonoPlaylist item = getItem(position);
			TextView textView = null;
			ImageView menudrop = null;
			ImageView imageView = null;
			RelativeLayout row = null;
			// A new row is inflated and its views cached; a recycled row takes them from its
			// holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.playlistdbrow, null);
				textView = (TextView) convertView.findViewById(R.id.rowTextView);
				textView.setPadding(5, 2, 5, 2);
				menudrop = (ImageView) convertView.findViewById(R.id.menudrop);
				imageView = (ImageView) convertView.findViewById(R.id.rowImageView);
				row = (RelativeLayout) convertView.findViewById(R.id.row);
				convertView.setTag(new PlaylistHolder(row, textView, menudrop, imageView));
			}
			else {
			    PlaylistHolder holder = (PlaylistHolder) convertView.getTag();
				row = holder.getRow();
			    textView = holder.getTextView();
				menudrop = holder.getMenuDrop();
				imageView = holder.getImageView();
			}
			// If the layout lacks these views, the row is returned unbound.
			if(textView == null || imageView == null)
				return(convertView);
			// Resets the background, since a recycled row may still carry BUSY_COLOR from an
			// earlier popup.
			row.setBackgroundColor(FREE_COLOR);
			imageView.setTag(item);
			// Any earlier listener is replaced by one that does nothing.
			imageView.setOnClickListener(null);
			imageView.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) { 
			    }
			});
			// The tag holds the item the row shows now, so a recycled row's click handler opens
			// the right playlist.
			textView.setTag(item);
			textView.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	final MonoPlaylist pl = (MonoPlaylist) v.getTag();
					final View theView = (View) v.getParent();
					// The parent row is highlighted while the popup is open; both a menu click and
					// a dismiss set it back to FREE_COLOR.
					theView.setBackgroundColor(BUSY_COLOR);
			    	PopupMenu popup = new PopupMenu(getActivity(), v);
			    	MonoApp.setForceShowIcon(popup);
			         Menu menu = popup.getMenu();
			         MenuItem item = menu.add(0, R.id.popup_load, 0, "Load");
			         item.setIcon(R.drawable.ic_action_folder_open);
			         String acctname = MonoApp.accountName();
			         // Only the owner of a playlist may delete it
			         if(acctname != null && acctname.equals(pl.getUser())) {
			        	 item = menu.add(0, R.id.popup_delete, 1, "Delete");
			        	 item.setIcon(R.drawable.ic_action_trash);
			         }
			         popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			             public boolean onMenuItemClick(MenuItem item) {
			            	_processMenuClick(item, pl);
							theView.setBackgroundColor(FREE_COLOR);
			                return true;
			             }	
			         });
			         popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
						@Override
						public void onDismiss(PopupMenu menu) {
							theView.setBackgroundColor(FREE_COLOR);
						}    	 
			         });
			         popup.show();
			    }
			});
			// The avatar is loaded from the Gravatar URL for the playlist's creator.
			MonoApp.displayImageRounded(GravatarAPI.getAvatarURL(item.getCreator()), imageView);
			textView.setText(item.getDisplayText());
			return convertView;
		 }
	}	

}
