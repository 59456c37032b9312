/*
 * Forward-geocodes a typed address through the Google Maps geocoding service on a background
 * thread and shows the matches in a ListView. It also offers a static reverse lookup from a
 * Location to an address. The constructor calls setFetching on the activity and onPostExecute
 * calls resetFetching, bracketing the request. Each result becomes a LocationItem, and the inner
 * adapter renders its address as HTML text.
 */
package com.pellalia;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocationFetcher extends AsyncTask<Void, Void, LinkedList<LocationItem>>
    {
    /**
     * Key appended only to forward lookups in getLocations; getLocation sends no key.
     */
    static String googleMapsKey = "YOUR_GOOGLE_MAPS_API_KEY";
    private LinkedList<LocationItem> _listItems;
    private ListView _list;
    private String _text;
    private MonoEventLocActivity _h;

    LocationFetcher(LinkedList<LocationItem> items, ListView lv, String text, MonoEventLocActivity h)
        {
        _listItems = items;
        _list = lv;
        _text = text;
        _h = h;
        // Runs in the constructor, on the creating thread, before the task is executed.
        _h.setFetching();
        }

    protected LinkedList<LocationItem> doInBackground(Void... params)
        {
        // Also replaces the list passed to the constructor with the freshly fetched one.
        return _listItems = getLocations(_text);
        }

    /**
     * Reverse lookup: null input gives null. Otherwise latitude and longitude are always set, and
     * the address comes from the first result only if parsing succeeds. An empty results array
     * throws in getJSONObject(0), so the address stays null.
     */
    static LocationItem getLocation(Location loc)
        {
        LocationItem ret;

        if (loc == null)
            return null;

        ret = new LocationItem();
        ret.lat = loc.getLatitude();
        ret.lon = loc.getLongitude();
        String uri = "http://maps.google.com/maps/api/geocode/json?latlng=" + String.valueOf(loc.getLatitude()) + "," + String.valueOf(loc.getLongitude());

        uri += "&sensor=false";

        String resp = MonoContext.getJSON(uri);

        try
            {
            JSONObject location = new JSONObject(resp);
            JSONArray aLocation = location.getJSONArray("results");

            if (aLocation != null)
                {
                JSONObject entry = aLocation.getJSONObject(0);

                if (entry != null)
                    ret.address = entry.getString("formatted_address");
                }
            }
        catch (JSONException e)
            {
            e.printStackTrace();
            }

        return ret;
        }

    /**
     * Builds one LocationItem per result in response order. A missing field throws a
     * JSONException, which ends parsing and drops that entry, but the items already collected are
     * still returned, so the list is never null.
     */
    public static LinkedList<LocationItem> getLocations(String address)
        {
        LinkedList<LocationItem> ret = new LinkedList<>();
        String uri = "https://maps.google.com/maps/api/geocode/json?address=" + Uri.encode(address);

        uri += "&ka&sensor=false";
        uri += "&key=" + googleMapsKey;

        String resp = MonoContext.getJSON(uri);

        try
            {
            JSONObject response = new JSONObject(resp);
            JSONArray aEntries = (JSONArray) response.get("results");

            if (aEntries != null)
                {
                for (int n = 0; n < aEntries.length(); n++)
                    {
                    LocationItem locationItem = new LocationItem();
                    JSONObject entry = aEntries.getJSONObject(n);

                    if (entry != null)
                        {
                        String addr = entry.getString("formatted_address");
                        locationItem.address = addr;

                        JSONObject geometry = entry.getJSONObject("geometry");
                        JSONObject locObj;

                        if (geometry != null)
                            {
                            locObj = geometry.getJSONObject("location");

                            if (locObj != null)
                                {
                                locationItem.lat = (Double) locObj.get("lat");
                                locationItem.lon = (Double) locObj.get("lng");
                                }
                            }
                        }

                    ret.add(locationItem);
                    }
                }
            }
        catch (JSONException e)
            {
            e.printStackTrace();
            }

        return ret;
        }

    protected void onPostExecute(LinkedList<LocationItem> li)
        {
        if (li != null)
            {
            LocationItem[] items = li.toArray(new LocationItem[0]);
            AutoLocationAdapter adapter = new AutoLocationAdapter(_list.getContext(), items);
            _list.setAdapter(adapter);
            _list.setVisibility(View.VISIBLE);
            _list.bringToFront();
            }

        // Always called, so the busy state set in the constructor is cleared whether or not
        // anything was found.
        _h.resetFetching();
        }

    /**
     * ArrayAdapter that reuses row views, keeping each row's TextView in the view tag so it is
     * only looked up once per inflated row.
     */
    private class AutoLocationAdapter extends ArrayAdapter<LocationItem>
        {

        private LayoutInflater _inflater;
        private LocationItem[] _values;

        public AutoLocationAdapter(Context context, LocationItem[] values)
            {
            super(context, R.layout.autocompleterow, values);
            _values = values;
            _inflater = LayoutInflater.from(context);
            }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
            {
            TextView text;

            if (convertView == null)
                {
                convertView = _inflater.inflate(R.layout.autocompleterow, null);
                text = (TextView) convertView.findViewById(R.id.rowTextView);
                text.setPadding(2, 5, 2, 5);
                text.setGravity(Gravity.START);
                convertView.setTag(text);
                }
            else
                text = (TextView) convertView.getTag();

            LocationItem locationItem = _values[position];
            // display is refilled from address on every render, so changes to display made
            // elsewhere do not survive a redraw.
            locationItem.display = locationItem.address;

            if (locationItem != null && locationItem.display != null)
                {
                // The address is parsed as HTML, so markup characters in it are interpreted rather
                // than shown literally.
                Spanned spanned = Html.fromHtml(locationItem.display);
                text.setText(spanned);
                }

            return convertView;
            }
        }
    }
