/*
 * Loads one page of a venue's Songkick calendar events on a background thread and delivers them on
 * the UI thread. _getEvents builds the request, and _parseVenueEvents walks
 * resultsPage.results.event. _parseEvent turns each entry into an Event in _eventList. When a
 * venue screen is passed in, the list goes to it with the page number. Otherwise the list is left
 * in MonoApp.cacheEvents and that screen is started.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VenueEventsFetcher extends AsyncTask<Void,Void,Boolean> {
	private ArrayList<Event> _eventList = new ArrayList<>();
	private Activity _activity = null;
	private String _venue = null;
	private String _venueId = null;
	/**
	 * Null when the task starts from outside a venue screen. onPostExecute uses it to choose
	 * between updating that screen and opening a new one.
	 */
	MonoEventVenueActivity _venueActivity = null;
	private int _page = 0;

	VenueEventsFetcher(Activity act, MonoEventVenueActivity venueActivity, String venue, String venueId, int page) {
		_activity = act;
		_venueActivity = venueActivity;
		_venue = venue;
		_venueId = venueId;
		_page = page;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return _getEvents();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		
		// An empty page counts as failure. The spinner stops, a toast reports no more events, and
		// the venue screen is reset so it can fetch again.
		if (!success) {
			BusySpin.stop();
			String msg = "No more events found for " + _venue;
			MonoContext.toastThis(_activity, msg, Toast.LENGTH_SHORT);
			if(_venueActivity != null) {
				_venueActivity.resetFetchingEvents();
			}
		}
		else {
			if(_venueActivity != null) {
				_venueActivity.setEventList(_eventList, _page);
			}
			else {
				BusySpin.start(_activity);
		    	Intent intent = new Intent(_activity, MonoEventVenueActivity.class);
		    	intent.putExtra("venue", _venue);
		    	intent.putExtra("venueId", _venueId);
		    	// The event list is handed over through this static field, not through the intent
		    	// extras.
		    	MonoApp.cacheEvents = _eventList;
		    	_activity.startActivity(intent);
			}
		}
	}

	private void _parseVenueEvents(String theJSONstring) {
		try {
			JSONObject jo = new JSONObject(theJSONstring);
			jo = MonoApp.getJSONObject(jo, "resultsPage");
			jo = MonoApp.getJSONObject(jo, "results");
			try {
				// A missing event array means an empty page. It leaves _eventList empty, which
				// _getEvents reports as failure.
				JSONArray ja = MonoApp.getJSONArray(jo, "event");
				if(ja == null) {
					return;
				}
				int count = ja.length();
				for (int i = 0; i < count; ++i) {
					jo = (JSONObject) ja.get(i);
					_parseEvent(jo);
				}
			}
			catch(ClassCastException ex) {
			}
		}
		catch(JSONException je) {
			je.printStackTrace();
		}
	}

	private void _parseEvent(JSONObject jo) {
		if(jo == null) {
			return;
		}
		try {
			String artist = null;
			String mbid = null;

			JSONArray ja = MonoApp.getJSONArray(jo, "performance");
			// Events with no performance or no artist object are skipped entirely. A missing
			// identifier only leaves mbid null.
			if(ja == null || ja.length() == 0) {
				return;
			}
			JSONObject pjo = (JSONObject) ja.get(0);
	
			if(pjo == null) {
				return;
			}
			artist = MonoApp.getJSONString(pjo, "displayName");
	
			JSONObject ajo = MonoApp.getJSONObject(pjo, "artist");
			if(ajo == null) {
				return;
			}

			ja = MonoApp.getJSONArray(ajo, "identifier");
			if(ja != null && ja.length() > 0) {
				JSONObject ijo = (JSONObject) ja.get(0);
				if(ijo != null) {
					mbid = MonoApp.getJSONString(ijo, "mbid");
				}
			}
		
			// These stay empty strings when the venue or location object is absent, so with
			// neither present dispVenue is ", ".
			String venue = "", vid = "", venueUri = "", city = "";
			String lat = "", lng = "";
	
			String uri = MonoApp.getJSONString(jo, "uri");
			JSONObject sjo = MonoApp.getJSONObject(jo, "start");
			String date = (sjo != null ? MonoApp.getJSONString(sjo, "date") : "");
			JSONObject vjo = MonoApp.getJSONObject(jo, "venue");
			
			if(vjo != null) {
				venue = MonoApp.getJSONString(vjo, "displayName");
				venueUri = MonoApp.getJSONString(vjo, "uri");
				Integer ivid = MonoApp.getJSONInt(vjo, "id"); 
				if(ivid != null) {
					vid = Integer.toString(ivid);
				}
			}

			JSONObject ljo = MonoApp.getJSONObject(jo, "location");
			if(ljo != null) {
				city = MonoApp.getJSONString(ljo, "city");
				Double dLat = MonoApp.getJSONDouble(ljo, "lat");
				Double dLng = MonoApp.getJSONDouble(ljo, "lng");
				lat = Double.toString(dLat);
				lng = Double.toString(dLng);
			}

			String dispVenue = venue + ", " + city;
			
			// Arguments map by position: the performance name goes in as displayName, the mbid as
			// artist and venueUri as location. country, artistid, ticketurl and icon are null.
			_addEventToList(artist, mbid, null, venue, vid, city, dispVenue, venueUri, uri, date, null, null, null, lat, lng);
		}
		catch(JSONException je) {
			je.printStackTrace();
		}
	}

	private Boolean _getEvents() {
		// Without loaded keys no request is made and the task reports failure.
		if(MonoApp.monoKeys == null) {
			return false;
		}
		
		_eventList.clear();
		String url = "http://api.songkick.com/api/3.0/venues/" + _venueId;
		url += "/calendar.json?apikey=YOUR_SONGKICK_API_KEY";
		// The page number is sent as given, with 50 events per page.
		url += "&page="+String.valueOf(_page)+"&per_page=50";
		String js = MonoContext.getJSON(url);
		_parseVenueEvents(js);

		if(_eventList.size() == 0) {
			return false;
		}
		
		return true;
	}

	private void _addEventToList(String displayName, String artist, String country, String venue, String vid, String city, String dispVenue, String location, String uri, String date, String artistid, String ticketurl, String icon, String lat, String lng) {
		Event en = new Event(displayName, artist, country, venue, vid, city, dispVenue, location, uri, date, artistid, ticketurl, icon, lat, lng);
		_eventList.add(en);
	}

}
