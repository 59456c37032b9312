/*
 * Shows a list of chart names drawn from one of several static maps on MonoApp, choosing the map
 * by a type string taken from saved state or fragment arguments. Each row's text click either
 * swaps the list for another map after a short delay, opens a category screen, starts an async
 * fetcher on the thread pool, opens a search, or starts another activity. The click handler and
 * the row icons both read the shared _type and _chartmap, so they always act on whichever list is
 * currently shown. A busy spinner and a busy row color show progress, and both are reset on the
 * paths below.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class MonoChartActivity extends Fragment 
{	
	/**
	 * Current list type; it is saved in instance state, read by the row icon tests, and read by
	 * the SoundCloud genre click branch.
	 */
	private String 					_type;
	/**
	 * Map behind the current list: its keys are the row labels, its values are looked up for
	 * SoundCloud genres, and the whole map is handed to LastFMTopTracksFetcher.
	 */
	private Map<String, String> 	_chartmap;
	private ArrayList<String> 		_chartList;
	private ArrayAdapter<String> 	adapter;
	private ListView 				_theList;
	private int 					BUSY_COLOR, FREE_COLOR;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) 
	{
		View top = inflater.inflate(R.layout.chartlist, container, false);
		
		// Resolved before the list is filled, because getView paints each row with FREE_COLOR and
		// clicks use BUSY_COLOR.
		BUSY_COLOR = getResources().getColor(R.color.textviewbusy);
		FREE_COLOR = getResources().getColor(R.color.textviewfree);

		_theList = (ListView) top.findViewById(R.id.thelist);
		
		_type = "Top";
		// Saved state takes priority over fragment arguments, and with neither _type stays "Top";
		// a bundle without "type" yields null, which _populateChartList turns into "back .." and
		// so into the top charts.
		if (savedInstanceState == null)
		{
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) 
		{
			_type = savedInstanceState.getString("type");
		}		
		// Must run after _theList is looked up, since it installs the adapter on that list.
		_populateChartList(_type);

		registerForContextMenu(_theList);
		
		_theList.setItemsCanFocus(false);
	  	
		BusySpin.stop();
	  	
		return top;
	}
	
	/**
	 * Rebuilds the list for a type; it is called at view creation and by DelayedPop after a
	 * navigation row is clicked, and each call creates a fresh adapter that replaces the old one.
	 */
	private void _populateChartList(String type)
	{
		if (type == null)
			type = "back ..";
		
		_type = type;
		
		_chartList = new ArrayList<String>();

		// null, "back ..", "Top" and any unmatched type all fall back to topCharts.
		if (type.equals("back ..") || type.equals("Top"))
		{
			_chartmap = MonoApp.topCharts;
		}
		else if (type.equals("Top Tracks .."))
		{
			_chartmap = MonoApp.topTracksCharts;
		}
		else if (type.equals("Top Artists .."))
		{
			_chartmap = MonoApp.topArtistsCharts;
		}
		else if (type.equals("Spotify: Top Lists .."))
		{
			_chartmap = MonoApp.spotifyTopListsCharts;
		}
		else if (type.equals("Search .."))
		{
			_chartmap = MonoApp.searchCharts;
		}
		else if (type.equals("Last.fm: By Genre .."))
		{
			_chartmap = MonoApp.genreCharts;
		}
		else if (type.equals("SoundCloud: By Genre .."))
		{
			_chartmap = MonoApp.scGenreCharts;
		}
		else if (type.equals("Echonest: By Genre .."))
		{
			_chartmap = MonoApp.echonestGenreCharts;
		}
		else if (type.equals("Last.fm: By Mood .."))
		{
			_chartmap = MonoApp.moodCharts;
		}
		else if (type.equals("Last.fm: By Nationality .."))
		{
			_chartmap = MonoApp.countryCharts;
		}
		else if (type.equals("Last.fm: By Decade .."))
		{
			_chartmap = MonoApp.decadeCharts;
		}
		else if (type.equals("Last.fm: By Year .."))
		{
			_chartmap = MonoApp.yearCharts;
		}
		else if (type.equals("Billboard Album Charts .."))
		{
			_chartmap = MonoApp.albumCharts;
		}
		else
		{
			_chartmap = MonoApp.topCharts;
		}

		// Rows appear in whatever order the chosen map iterates.
		Iterator<Map.Entry<String, String>> iterator = _chartmap.entrySet().iterator();
		while (iterator.hasNext()) 
		{
			Map.Entry<String, String> pairs = iterator.next();
			String key = pairs.getKey();
			_chartList.add(key);
		}
		
		adapter = new ChartArrayAdapter(getActivity(), _chartList);
		
		_theList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private class ChartArrayAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;
		
		public ChartArrayAdapter(Context context, List<String> chartList) 
		{
			super(context, R.layout.chartlistrow, chartList);
			inflater = LayoutInflater.from(context);
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			String chartName = getItem(position);
			
			final TextView textView;
			final RelativeLayout row;
			final ImageView imageView;	
			
			// A new row gets its three views looked up once and cached in a ChartHolder, and a
			// recycled row reads them back from its tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.chartlistrow, null);
				
				textView = (TextView) convertView.findViewById(R.id.rowTextView);
				textView.setPadding(5,2,5,2);
				imageView = (ImageView) convertView.findViewById(R.id.rowImageView);
				row = (RelativeLayout) convertView.findViewById(R.id.row);
				
				convertView.setTag(new ChartHolder(row, textView, imageView)); // the entire inflated view
			}
			else
			{
				final ChartHolder holder = (ChartHolder) convertView.getTag();
				
				row = holder.getRow();
				textView = holder.getTextView();
				imageView = holder.getImageView();
			}

			if (textView != null && imageView != null)
			{
				// Reset on every bind, because a recycled row may still carry BUSY_COLOR from an
				// earlier click.
				row.setBackgroundColor(FREE_COLOR);
				imageView.setTag(chartName);
				
				// The first match wins, and _testRowType also matches the current list type, so
				// inside "SoundCloud: By Genre .." every genre row gets the SoundCloud icon, while
				// "back .." gets the arrow because it is tested first.
				if (chartName.equals("back ..")){
					imageView.setImageResource(R.drawable.goleft);
				}
				else if (_testRowType(chartName, _type, "Billboard"))	{
					imageView.setImageResource(R.drawable.sc_billboard48);
				}					
				else if (_testRowType(chartName, _type, "SoundCloud"))	{
					imageView.setImageResource(R.drawable.sc_soundcloud48);
				}
				else if (_testRowType(chartName, _type, "Fanburst"))	{
					imageView.setImageResource(R.drawable.fanburst48);
				}
				else if (_testRowType(chartName, _type, "Hype"))	{
					imageView.setImageResource(R.drawable.sc_hypem48);
				}
				else if (_testRowType(chartName, _type, "Last.fm"))	{
					imageView.setImageResource(R.drawable.sc_spotify48);
				}
				else if (_testRowType(chartName, _type, "Spotify"))	{
					imageView.setImageResource(R.drawable.sc_spotify48);
				}
				else 
					imageView.setImageResource(R.drawable.mlogo48);
				
				imageView.setOnClickListener(null);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// clicking the icon does nothing
					}
				});
						
				// The listener reads the label from this tag rather than capturing it, so a
				// recycled row acts on the label it currently shows.
				textView.setTag(chartName);
				textView.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							String chartName = (String) v.getTag();

							Activity a = getActivity();
							View vv = (View) v.getParent();
							// The text view's parent is the row; its busy color is cleared when
							// getView rebinds it, or after a delay for search rows.
							vv.setBackgroundColor(BUSY_COLOR);
							
							// Branch order matters: exact labels come before prefix tests, so
							// "Spotify: Top Lists ..", "Spotify: By Genre .." and "Spotify:
							// Search" are caught before the "Spotify:" prefix branch would send
							// them to SpotifyTrackFetcher.
							if (chartName.equals("back ..") ||
									chartName.equals("Search ..") ||
									chartName.equals("Top Tracks ..") ||
									chartName.equals("Top Artists ..") )
							{		
								// These labels are also list types known to _populateChartList, so
								// the list is swapped in place rather than opening a new screen.
								_delayedPop(a, chartName);
							}
							else if (chartName.equals("Billboard Album Charts ..") )
							{
								_startCategoryActivity(a, "Billboard: Album Charts");
							}
							else if (chartName.equals("SoundCloud: By Genre ..") )
							{
								_startCategoryActivity(a, "SoundCloud: Genres");
							}									
							else if (chartName.equals("Last.fm: By Genre ..") )
							{
								_startCategoryActivity(a, "Last.fm: Genres");
							}
							else if (chartName.equals("Last.fm: By Mood ..") )
							{
								_startCategoryActivity(a, "Last.fm: Mood");
							}
							else if (chartName.equals("Last.fm: By Nationality ..") )
							{
								_startCategoryActivity(a, "Last.fm: Nationality");
							}
							else if (chartName.equals("Last.fm: By Decade ..") )
							{
								_startCategoryActivity(a, "Last.fm: Decade");
							}
							else if (chartName.equals("Last.fm: By Year ..") )
							{										
								_startCategoryActivity(a, "Last.fm: Year");	
							}	
							else if (chartName.length() >= 9 && chartName.substring(0,9).equals("Billboard") )
							{
								BusySpin.start(a);			
								
								try {
									String filename = MonoApp.topBillboardTrackCharts.get(chartName);
									
									new BillboardFetcher(chartName, filename, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}

							}
							else if (chartName.equals("Hype Machine: Popular Now") || chartName.equals("Hype Machine: Popular Last Week"))
							{
								BusySpin.start(a);				
								
								try {
									new HypeMachineFetcher(a, chartName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}
							}
							else if (chartName.equals("Spotify: Top Lists ..") )
							{
								BusySpin.start(a);			
										
								try{
									new SpotifyPlaylistFetcher(a, "user", "spotify", "Spotify - Top Lists", 0, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}						
							}
							else if (chartName.equals("SoundCloud: Top Tracks") )
							{
								BusySpin.start(a);		
								try{
									new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null, "top", "all-music", "Top Tracks", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}									
							}
							else if (chartName.equals("SoundCloud: Trending Tracks") )
							{
								BusySpin.start(a);	
								try{
									new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null, "trending", "all-music", "Trending Tracks", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}	
							}
							else if (chartName.equals("Fanburst: Trending Tracks") )
							{
								BusySpin.start(a);
								try{
									new FanburstTrackFetcher(a, null, null, null, chartName, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}	
							}
							else if (chartName.equals("Spotify: By Genre ..") )
							{
								BusySpin.start(a);	
								try{
									new SpotifyCategoryFetcher(a, 0, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}	
							}
							else if (chartName.equals("Spotify: Search") )
							{							
								MonoApp.SpotifyTrackSearch(a);
												
								// Search opens elsewhere and does not rebuild this list, so the
								// row's busy color is cleared after one second.
								_delayedColorRow(a, v, FREE_COLOR);	
							}
							else if (chartName.equals("SoundCloud: Search") )
							{							
								MonoApp.SoundCloudSearch(a);
												
								_delayedColorRow(a, v, FREE_COLOR);	
							}
							else if (chartName.equals("Last.fm: Search") )
							{							
								MonoApp.lastFMSearch(a);
												
								_delayedColorRow(a, v, FREE_COLOR);	
							}
							else if (chartName.equals("Hype Machine: Search") )
							{								
								MonoApp.HypeMachineCustomSearch(a);
												
								_delayedColorRow(a, v, FREE_COLOR);	
							}
							else if (chartName.equals("Fanburst: Search") )
							{							
								MonoApp.FanburstTrackSearch(a);
												
								_delayedColorRow(a, v, FREE_COLOR);	
							}							
							else if (_type.equals("SoundCloud: By Genre ..") && !chartName.equals("SoundCloud: By Genre .."))
							{	
								BusySpin.start(a);					
										
								try {
									new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null, "top", _chartmap.get(chartName), chartName, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);/* passing the genre to the search criteria */
								}	
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}	
							}
							else if (chartName.equals("SoundCloud: By User") )
							{
								Intent intent = new Intent(a, MonoSoundCloudActivity.class); 
								startActivity(intent); 
							}
							else if (chartName.equals("Fanburst: By User") )
							{
								Intent intent = new Intent(a, MonoFanburstUserActivity.class); 
								startActivity(intent); 
							}
							else if (chartName.length() >= 8 && chartName.substring(0,8).equals("Spotify:") )
							{
								BusySpin.start(a);		
								
								try {
									new SpotifyTrackFetcher(a, chartName, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}
							}
							else if (chartName.equals("Last.fm: Top Artists") )
							{	
								BusySpin.start(a);						
								
								try {
									new TopArtistsFetcher(a, MonoApp.SOURCE.LASTFM).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}	
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}	
							}
							else if (!chartName.equals("Spotify: Top Artists"))
							{
								BusySpin.start(a);						
								
								try {
									// Any remaining label is fetched with the whole current map,
									// so the fetcher can resolve the label against it.
									new LastFMTopTracksFetcher(a, chartName, _chartmap, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}	
								catch (RejectedExecutionException rex){
									BusySpin.stop();
								}								
							}
						}
					}
					);
				
				textView.setText(chartName);
			}

			return convertView;
		}
		
		/**
		 * Starts the spinner before launching the category screen, which receives the given type
		 * as its "type" extra.
		 */
		private void _startCategoryActivity(Activity a, String type)
		{
			BusySpin.start(a);	
			Intent intent = new Intent(a, MonoCategoryActivity.class); 
			intent.putExtra("type", type);
			a.startActivity(intent); 
		}
		
		/**
		 * True when either the row label or the list type starts with typeText, and false for any
		 * null argument; for example, "Hype Machine: Popular Now" with "Hype" compares the first 4
		 * characters and matches.
		 */
		private boolean _testRowType(String chartName, String _type, String typeText)
		{
			boolean retval = false;
			
			if (chartName == null || _type == null) return retval;
			if (typeText == null) return retval;
			
			int len = typeText.length();
			
			if ((chartName.length() >= len && chartName.substring(0,len).equals(typeText)) ||
				(_type.length() >= len && _type.substring(0,len).equals(typeText)) )
			{
				retval = true;				
			}
			
			return retval;
		}
		
		/**
		 * The Timer runs the task once after 500 ms on its own thread; DelayedPop then moves the
		 * work to the UI thread.
		 */
		private void _delayedPop(Activity a, String chartName)
		{
			BusySpin.start(getActivity());
			Timer t = new Timer();
			DelayedPop popTask = new DelayedPop(a, chartName);
			t.schedule(popTask,  500);	
		}
		
		/**
		 * One-shot Timer that restores color c on the clicked row after 1000 ms.
		 */
		private void _delayedColorRow(Activity a, View v, int c)
		{
			Timer t = new Timer();
			DelayedColorRow colorTask = new DelayedColorRow(a, v, c);
			t.schedule(colorTask,  1000);	
		}
		
		private class DelayedColorRow extends TimerTask
		{
			private Activity _a;
			private View _v;
			private int _c;
			
			public DelayedColorRow(Activity a, View v, int c)
			{
				_a = a;
				_v = v;
				_c = c;
			}
			
			/**
			 * Runs on the Timer thread, so the view change is posted through runOnUiThread.
			 */
			public void run()
			{	
				_a.runOnUiThread(
					new Runnable()
					{
						public void run() 
						{
							// On UI Thread
							View vv = (View) _v.getParent();
							vv.setBackgroundColor(_c);
						}
					}
				);
			}
		}
		
		private class DelayedPop extends TimerTask
		{
			private Activity _a;
			private String _t;
			
			public DelayedPop(Activity a, String t)
			{
				_a = a;
				_t = t;
			}
			
			public void run()
			{	
				_a.runOnUiThread(
					new Runnable()
					{
						public void run() 
						{
							// On UI Thread
							BusySpin.stop();
							// The clicked label becomes the new list type, for example "Top Tracks
							// .." loads topTracksCharts.
							_populateChartList(_t);
						}
					}
				);
			}
		}
	}
	
	// these are the views of a ChartArrayAdapter row,
	// kept in the row's tag to avoid repeated lookups.
	
	private static class ChartHolder
	{
		private RelativeLayout 	_row;
		private ImageView      	_imageView;
		private TextView       	_textView;
		
		public ChartHolder(RelativeLayout row, TextView textView, ImageView imageView)
		{
			_row = row;
			_imageView = imageView;
			_textView = textView;
		}
		
		public RelativeLayout getRow()
		{
			return _row;
		}
		
		public TextView getTextView()
		{
			return _textView;
		}
		
		public ImageView getImageView()
		{
			return _imageView;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreateView, so the same list reappears after recreation.
		savedInstanceState.putString("type", _type);
	}		

	/* Handles the menu items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		MonoContext.actionChoice(item.getItemId(), getActivity(), null, null);
		return true;
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		TextViewWithContextMenuInfo.TextViewContextMenuInfo aInfo = (TextViewWithContextMenuInfo.TextViewContextMenuInfo) item.getMenuInfo();
		
		if (aInfo == null)	return false;	
		
		// this is the view clicked
		
		View v = aInfo.targetView;	// this should be a TextViewWithContextMenuInfo
		
		TextViewWithContextMenuInfo tc = (TextViewWithContextMenuInfo) v;
		Object tag = tc.getTag();
		// Returns false unless the target's tag is an Artist, leaving the item to other handlers.
		if (!(tag instanceof Artist))	return false;
		Artist artPos = (Artist) tag;
		MonoContext.menuChoice(item.getItemId(), getActivity(), artPos.getArtist(), artPos.getId());
		
		return true;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		MonoApp.reinitialize(getActivity());
		// adapter is set in onCreateView, which runs before onResume.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
}
