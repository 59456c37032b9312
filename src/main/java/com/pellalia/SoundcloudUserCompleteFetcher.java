/*
 * Looks up SoundCloud users matching typed text on a background thread and shows them, with
 * avatars, in a ListView. The constructor calls setFetching on the activity and onPostExecute
 * calls resetFetching, which brackets each request. Each call fetches one page of 20 users at
 * offset page×20 and appends them to the caller's list, so the list builds up across pages. Then a
 * new adapter is set on the ListView, and the scroll position the caller passed in is restored.
 * Rows reuse their child views through a holder kept in each row's tag.
 */
package com.pellalia;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// this class performs a web-lookup to find SoundCloud users matching the
// user-input text and shows them (with their avatar) in a list
//

class SoundcloudUserCompleteFetcher extends AsyncTask<Void, Void, LinkedList<SoundCloudUserItem>> {

    /**
     * The caller's list; users are appended to it from the background thread, and the same object
     * is returned.
     */
    private LinkedList<SoundCloudUserItem> _listItems;
    private ListView _list;
    private String _type, _text;
    private int _page, _offset;
    private MonoSoundCloudPlaylistActivity _h;
	/**
	 * With _offset, the first visible row and its pixel offset from the top, restored after the
	 * adapter is replaced.
	 */
	private int _firstPos;
    
    SoundcloudUserCompleteFetcher(LinkedList<SoundCloudUserItem> listItems, ListView list, TextView txt, String type, String userEntry, int page, MonoSoundCloudPlaylistActivity h, int firstPos, int offset)
    {
        _listItems = listItems;
        _list = list;
        _type = type;
        _text = userEntry;
        _page = page;
        _h = h;
        _firstPos = firstPos;
        _offset = offset;
        // Runs on the thread that constructs the task, before any network work starts.
        _h.setFetching();
    }
 
    @Override
    protected LinkedList<SoundCloudUserItem> doInBackground(Void... params) {
        return _lookupUsers();
    }

    private LinkedList<SoundCloudUserItem> _lookupUsers() {
    	// With no keys loaded, the list comes back unchanged and onPostExecute still shows it.
    	if (MonoApp.monoKeys == null)
    		return _listItems;
        String s = "http://api.soundcloud.com/users.json?q=" + MonoApp.prepURLString(_text);
        // Page 0 asks for offset 0 and page 2 for offset 40, 20 users per page.
        s += "&limit=20&offset=" + (_page * 20) + "&client_id=";
        s += MonoApp.monoKeys.soundcloud;
        String jsonresponse = null;
        try {
            // An exception from httpGet is caught, so jsonresponse stays null and no users are
            // added.
            jsonresponse = MonoApp.httpGet(s);
        } catch (Exception err) 
        { 
        	err.getMessage();
        }
        if (jsonresponse != null && !jsonresponse.isEmpty()) {
        	try {
	    		JSONArray jArray = new JSONArray(jsonresponse);
	    		for (int idx = 0; idx < jArray.length(); ++idx)
	    		{
	            	JSONObject user_json_object = (JSONObject)jArray.get(idx);
	            	if (user_json_object != null)
	            	{
	            		SoundCloudUserItem u = new SoundCloudUserItem();
	            		u.username = MonoApp.getJSONString(user_json_object, "username");
	            		u.permalink = MonoApp.getJSONString(user_json_object, "permalink");
	            		u.avatar = MonoApp.getJSONString(user_json_object, "avatar_url");
	            		// SoundCloud's numeric id becomes text, for example 123 becomes "123".
	            		u.id = Integer.toString(MonoApp.getJSONInt(user_json_object, "id"));
	            		u.playlistCount = MonoApp.getJSONInt(user_json_object, "playlist_count");
	            		u.trackCount = MonoApp.getJSONInt(user_json_object, "track_count");
	            		u.likesCount = MonoApp.getJSONInt(user_json_object, "likes_count");
	            		u.followersCount = MonoApp.getJSONInt(user_json_object, "followers_count");
	            		u.url = MonoApp.getJSONString(user_json_object, "permalink_url");
	            		_listItems.add(u);
                	}             		
	    		}
        	} catch (JSONException e) { e.printStackTrace(); }
        }
        return _listItems;
    }
    
    @Override
    protected void onPostExecute(LinkedList<SoundCloudUserItem> u) {
        if (u != null) {
            // toArray keeps the list's insertion order, so earlier pages come first; nothing here
            // sorts the array.
            SoundCloudUserItem[] sorted_get_items = u.toArray(new SoundCloudUserItem[0]);
            
        	AutoCompleteAdapter a = new AutoCompleteAdapter(_list.getContext(), sorted_get_items, _type);
        
            _list.setAdapter(a);
            _list.setVisibility(View.VISIBLE);
        	// Scrolls so that row _firstPos sits _offset pixels from the top, keeping the user's
        	// place when a page is appended.
        	_list.setSelectionFromTop(_firstPos, _offset);

            // Draws the list above its sibling views.
            _list.bringToFront();
        }
        // Runs whether or not a list was shown, so the fetching state is always cleared.
        _h.resetFetching();
    }
    
    public void hideMenu() {
    	// INVISIBLE hides the list but keeps its layout space, unlike GONE.
    	_list.setVisibility(View.INVISIBLE);
    }
    
    private class AutoCompleteAdapter extends ArrayAdapter<SoundCloudUserItem> {

        private SoundCloudUserItem[] _values;
        private LayoutInflater _inflater;
        private String _type;
        
        public AutoCompleteAdapter(Context context, SoundCloudUserItem[] values, String type) {
            // The layout given to super is used only by ArrayAdapter's default getView, which is
            // overridden; rows are built from scautocompleterow.
            super(context, R.layout.autocompleterow, values);
            _values = values;
            _inflater = LayoutInflater.from(context);
            _type = type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image_view = null;
            TextView text_view = null;
            String t = "";

            // A new row stores its text and image views in a holder set as its tag; a recycled row
            // gets them back from the tag, so findViewById runs only once per row.
            if (convertView == null) {
                // Get a new instance of the row layout view
                convertView = _inflater.inflate(R.layout.scautocompleterow, null);
                image_view = (ImageView)convertView.findViewById(R.id.rowImageView);
                text_view = (TextView)convertView.findViewById(R.id.rowTextView);
                _sch = new SCHolder(text_view, image_view);
                convertView.setTag(_sch);
            } else {
                _sch = (SCHolder) convertView.getTag();
                if (_sch != null) {
                	text_view = _sch.getTextView();
                	image_view = _sch.getImageView();
                }
            }
 
            SoundCloudUserItem user = _values[position];
            if (text_view != null) {               
                	// The counts line reads, for example, "T:12 P:3 F:450" for 12 tracks, 3
                	// playlists and 450 followers.
                	t += "T:" + user.trackCount + " P:" + user.playlistCount + " F:" + user.followersCount;
                	// Only the username is HTML-escaped, because it is the only value here that
                	// comes as free text.
                	text_view.setText(Html.fromHtml(
                			TextUtils.htmlEncode(String.valueOf(user.username)) + "<br /><small><i>"
                			+ t + "</i></small>"));
        		}
            if (image_view != null) {
            	// The avatar URL and the row's image view are handed to MonoApp.displayImage.
            	MonoApp.displayImage(user.avatar, image_view);
            }
            return convertView;
        }        
        // hold the view contents
        private SCHolder _sch;
    }

    /**
     * Being static, the holder keeps no reference to the outer fetcher.
     */
    private static class SCHolder {
    	
        private TextView _textView;
        private ImageView _imageView;
 
        public SCHolder(TextView textView, ImageView imageView) {
            this._imageView = imageView;
            this._textView = textView;
        }
 
        public TextView getTextView() {
            return _textView;
        }
 
        public ImageView getImageView() {
            return _imageView;
        }
    }
}
