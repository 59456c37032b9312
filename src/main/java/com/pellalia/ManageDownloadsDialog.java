/*
 * Shows the downloaded tracks as a staggered grid of cards in a full-screen dialog. The user can
 * filter them by text, mark cards for deletion, delete the marked tracks or play all shown tracks
 * as a playlist. The list comes from MonoSubsonic.getDownloadMapAsList with the search text and is
 * held in _entries, while _delete is a parallel flag array. Whenever the list is replaced,
 * _filterDeleteArray carries the flags over entry by entry. Tapping a card flips its flag, and
 * _checkDeleteStatus enables the delete button only while at least one flag is set; flags and
 * filter text are saved with the instance state and restored in onViewCreated.
 */
package com.pellalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public class ManageDownloadsDialog extends DialogFragment 
	{
	//===============================================================
	private class DownloadsListAdapter extends RecyclerView.Adapter<DownloadsListAdapter.ViewHolder> 
		{
		/**
		 * Holds the card views; only the outer placeHolder layout takes clicks, and a click
		 * toggles that entry's delete flag.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
			{
		    public LinearLayout placeHolder;
		    public LinearLayout placeNameHolder;
		    public ImageView placeImage;
		    public TextView placeName;
		    private ImageView placeDelete;
		    private TextView fileType;

		    public ViewHolder(View v) 
		    	{
		        super(v);
		        placeHolder = (LinearLayout) v.findViewById(R.id.mainHolder);
		        placeName = (TextView) v.findViewById(R.id.placeName);
		        placeNameHolder = (LinearLayout) v.findViewById(R.id.placeNameHolder);
		        placeImage = (ImageView) v.findViewById(R.id.placeImage);
		        placeDelete = (ImageView) v.findViewById(R.id.delete);
		        fileType = (TextView) v.findViewById(R.id.filetype);
		        
		        placeHolder.setOnClickListener(this);
		    	}
		
			@Override
			public void onClick(View v) 
				{
				// which one?
				int pos = getLayoutPosition();
				// Flipping the flag and showing the marker at once gives immediate feedback, then
				// notifyItemChanged rebinds the card from the array and _checkDeleteStatus updates
				// the button. Example: tapping the third card with flags false,false,false gives
				// false,false,true and enables delete.
				if(_delete != null)
					{
					boolean isDel = _delete[pos];
					_delete[pos] = (isDel == false);
					
					placeDelete.setVisibility((isDel == false) ? View.VISIBLE : View.INVISIBLE);
					
					adapter.notifyItemChanged(pos);
					_checkDeleteStatus();
					}
				}
			}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) 
			{
			MSEntry item = _entries.get(position);
			if(item != null)
				{
				// Artwork is loaded from the entry's local artPath as a file URL.
				MonoApp.displayImage("file://" + item.artPath, holder.placeImage);

				Spanned thelabel = _getLabel(item);
				
				holder.placeName.setText(thelabel);
				holder.fileType.setText(_getFileType(item));
				
				// If position lies past the end of the flag array, the exception is swallowed and
				// the marker keeps whatever visibility the recycled view last had.
				if(_delete != null)
					{
					try
						{
						boolean isDel = _delete[position];
						holder.placeDelete.setVisibility(isDel ? View.VISIBLE : View.INVISIBLE);
						}
					catch(Exception ignore)
						{
						ignore.getMessage();
						}
					}
				}
			}

		private Spanned _getFileType(MSEntry e) 
			{
			// R: is used only when location is exactly removable, I: for anything else including a
			// null location; location removable with filetype mp3 gives R: mp3 in small italics.
			String ft = ((e.location != null && e.location.equals("removable")) ? "R: " : "I: ") + e.filetype;
			String label = "<small><i>" + ft + "</i></small>";
			
	        return _fromHtml(label);
			}

		private Spanned _getLabel(MSEntry e) 
			{
			// Artist on the first line, title on a second, smaller italic line.
			String label = e.artist + "<br>" + "<small><i>" + e.title;
			
	        return _fromHtml(label);
			}

		@Override
		public int getItemCount() 
			{
			return _entries.size();
			}

		@Override
		public DownloadsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
			{
		    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloadcardview, parent, false);
		    return new DownloadsListAdapter.ViewHolder(v);
		    }
		}
	//===============================================================
	private Activity 		_a;
	private RecyclerView.Adapter<DownloadsListAdapter.ViewHolder> adapter;
	private StaggeredGridLayoutManager _layoutManager;
	/**
	 * Parallel to _entries: _delete[i] marks _entries.get(i) for deletion.
	 */
	private boolean[]		_delete;
	private ImageButton		_delBut;
	private EditText		_search;
	/**
	 * The current filtered list shown by the grid.
	 */
	private ArrayList<MSEntry>	_entries;	
	//===============================================================
    public static ManageDownloadsDialog newInstance(Activity a, String title) 
    	{
    	ManageDownloadsDialog frag = new ManageDownloadsDialog();
    	// The activity is kept in a field; _refreshList prefers it over getActivity, and onDismiss
    	// uses it to refresh the host's download count.
    	frag.setActivity(a);
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        // Retaining the instance keeps the fields, flags included, across configuration changes.
        frag.setRetainInstance(true);
        return frag;
    	}
	//===============================================================
    public void setActivity(Activity a)
    	{
        _a = a;
    	}
	//===============================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    	{
		final Window win = getDialog().getWindow();
		// The title feature must be requested before the content is inflated, since requestFeature
		// fails once content is set.
		if(win != null)
			win.requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.downloadslist, container);
        return v;
    	}
	//===============================================================
    @Override
    public void onDismiss(DialogInterface dialog) 
    	{
        super.onDismiss(dialog);
		// Only a MonoSubsonicActivity host is told to refresh its download count, which deletions
		// may have changed.
		if(_a != null && _a instanceof MonoSubsonicActivity)
			((MonoSubsonicActivity)_a).displayDownloadCount();
    	}
	//===============================================================
    @Override
    public void onDestroyView() 
    	{
        Dialog dialog = getDialog();

        // keep a retained dialog from being dismissed on rotation
        if (dialog != null && getRetainInstance()) 
        	{
            dialog.setDismissMessage(null);
        	}

        super.onDestroyView();
    	}
	//===============================================================
    @Override
    public void onSaveInstanceState(Bundle outState) 
    	{
        super.onSaveInstanceState(outState);
        // Flags and filter text are saved together so onViewCreated can reload the same filtered
        // list and line the flags up with it.
        outState.putBooleanArray("delete", _delete);
        outState.putString("filter", _search.getText().toString());
    	}
	//===============================================================
    private int _getSpanCount() 
    	{
    	Configuration config = MonoApp.getApp().getResources().getConfiguration();

    	// Three columns for portrait and any other orientation, five for landscape.
    	int ret = 3;
    	
    	if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
    		{
    		ret = 5;
    		}
		return ret;
		}
    //===============================================================
    @Override
    public void onResume() 
    	{
        Window window = getDialog().getWindow();
        if (window != null) 
        	{
            // Matching the parent in both dimensions makes the dialog fill the screen; this is
            // reapplied on each resume.
            ViewGroup.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams)params);
        	}
        
        super.onResume();
    	}
    //===============================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    	{
    	super.onConfigurationChanged(newConfig);
    	// Recomputes the column count from the new orientation so the grid reflows.
    	_layoutManager.setSpanCount(_getSpanCount());
    	}
    //===============================================================
	private void _filterDeleteArray(ArrayList<MSEntry> entries)
		{
		if(entries != null && _delete != null)
			{
			boolean[] filtered = new boolean[entries.size()];
			int i = 0;
			for(MSEntry e : entries)
				{
				int iloc = _entries.indexOf(e);
				if(iloc >= 0 && _delete.length > iloc)
					filtered[i] = _delete[iloc];
				i++;
				}
			_delete = filtered;
			}
		}
	//===============================================================
	private void _checkDeleteStatus()
		{
		// With no flag array, or no flag set, the button is disabled.
		boolean delFlag = false;
		
		if(_delete != null)
			{
			for(boolean b : _delete)
				{
				if(b)
					{
					delFlag = true;
					break;
					}
				}
			}
		
		if(_delBut != null)
			_delBut.setEnabled(delFlag);
		}
	//===============================================================
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
		{
		super.onViewCreated(view, savedInstanceState);

		_search = (EditText)view.findViewById(R.id.search);
				
		// A saved filter takes precedence over the text currently in the search box.
		String search = (savedInstanceState != null) ? savedInstanceState.getString("filter") : null;
		if(search == null)
			search = _search.getText().toString();
			
		_entries = MonoSubsonic.getDownloadMapAsList(search);

		// Saved flags are used as they are; without saved state a fresh unmarked array matches the
		// loaded list, and when saved state lacks flags _delete keeps its current value.
		if(savedInstanceState != null)
			{
			boolean[] del = savedInstanceState.getBooleanArray("delete");
			if(del != null)
				{
				_delete = del;
				}
			}
		else
			{
			_delete = new boolean[_entries.size()];
			}
		
		_search.addTextChangedListener(new TextWatcher() 
			{
	   		@Override
	    	public void onTextChanged(CharSequence s, int start, int before, int count) 
	    		{
	    		}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    		{
	    		}

	    	// Every edit starts a new thread that loads the filtered list off the UI thread;
	    	// _refreshList posts the swap back to the UI thread.
	    	@Override
	    	public void afterTextChanged(Editable s) 
	    		{
				// filtered search
				final String t = _search.getText().toString();
				
				(new Thread() 
					{
					public void run() 
						{
						_refreshList(t);
						}
					}).start();
	    		}
			});
		
		_search.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
		    @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			    {
		        // Done or Enter is consumed unless the box is empty; every other action or key is
		        // consumed too.
		        if ((actionId == EditorInfo.IME_ACTION_DONE) ||
		           ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && 
		             (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
		            {
		            // an empty search is not consumed
		            if(_search.getText().toString().isEmpty())
		                {
		                return false;
		                }
		            return true;
		            }
		        return true;
			    }
			});

		_delBut = (ImageButton)view.findViewById(R.id.delete);
		
		_checkDeleteStatus();
		
		// Tints the button while pressed. On release it deletes each entry whose flag is set,
		// walking _entries by index, then reloads with the current filter. On the UI thread,
		// runOnUiThread runs the remap at once, so deleted entries have dropped their flags before
		// _checkDeleteStatus runs.
		_delBut.setOnTouchListener(new View.OnTouchListener()
			{
			@Override
			public boolean onTouch(View v, MotionEvent e) 
				{
				ImageButton b = (ImageButton)v;

				switch (e.getAction())
				    {
				    case MotionEvent.ACTION_DOWN:
				    	{
				        b.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				        v.invalidate();
				        break;
				    	}
				    case MotionEvent.ACTION_UP:
				        {
				        // remove the marked downloads
				        int i = 0;
				        for(MSEntry e1 : _entries)
				        	{
				        	if(_delete.length > i && _delete[i])
				        		{
				        		MonoSubsonic.removeDownloadedTrack(e1);
				        		}
				        	i++;
				        	}
				        final String t = _search.getText().toString();
				        
				        _refreshList(t);
				        _checkDeleteStatus();
				        // FALL THROUGH
				        }
				    // Release shares this case with cancel, so the tint is cleared either way.
				    case MotionEvent.ACTION_CANCEL:
				        b.getBackground().clearColorFilter();
				        v.invalidate();
				        break;
				    default:
				        break;
					}
				// Returning true consumes every touch event, so the button acts only through this
				// listener.
				return true;
				}
			});

		ImageButton playBut = (ImageButton)view.findViewById(R.id.play);
		
		// Releasing the play button builds a playlist from the entries currently shown.
		playBut.setOnTouchListener(new View.OnTouchListener()
			{
			@Override
			public boolean onTouch(View v, MotionEvent e) 
				{
				ImageButton b = (ImageButton)v;

				switch (e.getAction())
				    {
				    case MotionEvent.ACTION_DOWN:
				    	{
				        b.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				        v.invalidate();
				        break;
				    	}
				    case MotionEvent.ACTION_UP:
				        {
				        _createPlaylist();
				        // FALL THROUGH
				        }
				    case MotionEvent.ACTION_CANCEL:
				        b.getBackground().clearColorFilter();
				        v.invalidate();
				        break;
				    default:
				        break;
					}
				return true;
				}
			});
		
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.thelist);
		// Starts with the orientation-dependent column count; onConfigurationChanged updates it
		// later.
		_layoutManager = new StaggeredGridLayoutManager(_getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(_layoutManager);
		recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) 
			{
			@Override
			public void onLoadMore(int page, int totalItemsCount)
				{
				}
			});

		adapter = new DownloadsListAdapter();
		recyclerView.setAdapter(adapter);
		}
	//===============================================================
	private void _createPlaylist() 
		{
		MonoPlaylist mpl = new MonoPlaylist(null, "Subsonic", "", "Downloads", "", "0", "", "Subsonic", null);

		int i = 0;
		for(MSEntry e : _entries)
			{
			String furl = "file://" + e.artPath;
			Track t = new Track(e.artist, null, e.title, null, null, 0, i, null, furl, furl, furl, furl, null, null, 0);
			t.setFileType(e.filetype);
			t.setSource("Device");
			t.setPinState(Track.PINSTATE.FILE);
			mpl.getTracks().add(t);
			i++;
			}
		
		if(mpl.length() > 0)
			{
			MonoApp.startMonoPlaylistActivity(mpl);
			}
		else
			{
			MonoContext.toastThis("No downloads to play");
			}
		}
	//===============================================================
	private void _refreshList(String t) 
		{
		// May be called from a worker thread. The list is read on the calling thread, while the
		// flags are remapped, _entries is swapped and the adapter notified on the UI thread.
		// Without an activity, the new list is not applied.
		final ArrayList<MSEntry> entries = MonoSubsonic.getDownloadMapAsList(t);
		final Activity a = (_a != null) ? _a : getActivity();
				        
		if(a != null)
			{
			a.runOnUiThread(new Runnable()
				{
				public void run() 
					{
					try
						{
						// Flags must be remapped before _entries is replaced, because
						// _filterDeleteArray looks each new entry up in the old list; any
						// exception here is swallowed.
						_filterDeleteArray(entries);
						_entries = entries;
						adapter.notifyDataSetChanged();
						}
					catch(Exception ignore) 
						{
						ignore.getMessage();
						}
					}
				});
			}
		}
	//===============================================================
	@SuppressLint("NewApi")
	private Spanned _fromHtml(String label)
		{
		Spanned ret = null;
		
        // FROM_HTML_MODE_LEGACY on API 24 and up parses the same way as the single-argument form
        // used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
        	{
            ret = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY);
        	} 
        else 
        	{
            ret = Html.fromHtml(label);
        	}
		return ret;
		}
	//===============================================================
	}
