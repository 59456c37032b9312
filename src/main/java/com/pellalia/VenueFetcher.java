/*
 * Searches Songkick venues by free text on a background thread. It hands the resulting Venue list,
 * or a failure, to the venue search screen on the UI thread. _getVenues builds the paged request,
 * and _parseVenues walks resultsPage.results.venue. _parseVenue copies each entry's fields,
 * including the nested city, country and metro area, into a Venue.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VenueFetcher extends AsyncTask<Void, Void, Boolean> {

    private MonoVenueActivity   _act = null;
    private String              _query = null;
    private int                 _page = 0;

    private ArrayList<Venue> _venueList = new ArrayList<>();
	
	VenueFetcher(MonoVenueActivity activity, String mSearch, int page) {
		_query = mSearch;
		_page = page;
        _act = activity;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return _getVenues();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		
		// Failure covers missing keys, request or parse errors and an empty page. In each case the
		// screen is reset so it can fetch again.
		if (!success) {
            _act.resetFetchingVenues();
		}
		else {
            _act.setVenueList(_venueList, _page);
        }
	}

	private void _parseVenues(String theJSONstring) {
		try {
			JSONObject jo = new JSONObject(theJSONstring);
			jo = jo.getJSONObject("resultsPage");
			jo = jo.getJSONObject("results");
			try {
				// getJSONArray throws when the key is absent, so a page with no venues lands in
				// the catch and leaves the list empty.
				JSONArray ja = jo.getJSONArray("venue");
				if(ja == null) {
					return;
				}
				int count = ja.length();
				for (int i = 0; i < count; ++i) {
					jo = ja.getJSONObject(i);
					_parseVenue(jo);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		catch(JSONException je) {
			je.printStackTrace();
		}
	}

	private void _parseVenue(JSONObject jo) {
		if(jo == null) {
			return;
		}
		// A malformed venue is caught here and skipped, so the rest of the page still loads.
		try {
			Venue venue = new Venue();

            venue.id = MonoApp.getJSONLong(jo, "id");
            venue.name = MonoApp.getJSONString(jo, "displayName");
            venue.skURL = MonoApp.getJSONString(jo, "uri");
			venue.venueURL = MonoApp.getJSONString(jo, "website");
			venue.lat = MonoApp.getJSONDouble(jo, "lat");
			venue.lon = MonoApp.getJSONDouble(jo, "lon");
			venue.street = MonoApp.getJSONString(jo, "street");
			venue.zip = MonoApp.getJSONString(jo, "zip");
			
			// City
			JSONObject cjo = MonoApp.getJSONObject(jo, "city");
			if(cjo != null) {
				venue.city = MonoApp.getJSONString(cjo, "displayName");
				venue.cityId = MonoApp.getJSONLong(cjo, "id");
				
				// Country
				cjo = MonoApp.getJSONObject(cjo, "country");
				if(cjo != null) {
					venue.country = MonoApp.getJSONString(cjo, "displayName");
				}
			}

			// Metro Area
			cjo = MonoApp.getJSONObject(jo, "metroArea");
			if(cjo != null) {
				venue.metro = MonoApp.getJSONString(cjo, "displayName");
				venue.metroId = MonoApp.getJSONLong(cjo, "id");
				venue.metroURL = MonoApp.getJSONString(cjo, "uri");
			}

			// Joined with commas and no spaces: street "1 Main St", city "Oslo" and country
			// "Norway" give "1 Main St,Oslo,Norway".
			venue.address = venue.street + "," + venue.city + "," + venue.country;
			_venueList.add(venue);
		}
		catch(Exception je) {
			je.printStackTrace();
		}
	}

	private Boolean _getVenues() {
		if (MonoApp.monoKeys == null){
			return false;
		}
		
		_venueList.clear();

		try {
            // The query is URL-encoded as UTF-8 so spaces and symbols survive in the query string.
            // An encoding exception is caught below and ends in failure.
            String mSearchEnc = URLEncoder.encode(_query, "utf-8");
			String url = "http://api.songkick.com/api/3.0/search/venues.json?query="+mSearchEnc;
			url += "&apikey=YOUR_SONGKICK_API_KEY";
			// Sends _page + 1, so a _page of 0 requests page 1, with 50 venues per page.
			url += "&page="+String.valueOf(_page + 1)+"&per_page=50";
			String js = MonoContext.getJSON(url);
			_parseVenues(js);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(_venueList.size() == 0) {
			return false;
		}
		
		return true;
	}
}
