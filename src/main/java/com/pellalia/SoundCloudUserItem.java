/*
 * Holds one SoundCloud user's name, permalink, id, URL, avatar and four counts, and copies them
 * through three forms: a Parcel, a Bundle and a JSON string built by hand. clone makes its copy
 * through a Parcel round trip, so writeToParcel and readFromParcel must keep the same field order.
 * toJSON writes the same lowercase keys that fromJSON reads, while fromBundle uses camelCase keys.
 */
package com.pellalia;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

class SoundCloudUserItem implements Parcelable {
	
	String username;
	String permalink;
	/**
	 * The id is kept as text; the user search converts SoundCloud's numeric id with
	 * Integer.toString.
	 */
	String id;
	String url;
	String avatar;
	Integer playlistCount;
	Integer trackCount;
	Integer likesCount;
	Integer followersCount;
	
	/**
	 * The counts start at 0 so that writeToParcel can unbox them.
	 */
	public SoundCloudUserItem() {
		username = null;
		permalink = null;
		id = null;
		url = null;
		avatar = null;
		playlistCount = 0;
		trackCount = 0;
		likesCount = 0;
		followersCount = 0;
	}
	
    private SoundCloudUserItem(Parcel p) {
    	readFromParcel(p);
    }
    
	/**
	 * Copies by writing to a pooled Parcel, rewinding it to position 0 so the read starts at the
	 * first field, and reading it back through CREATOR. Every field is copied this way. The Parcel
	 * is recycled afterwards, so it must not be used after that.
	 */
	@Override
	public SoundCloudUserItem clone() 
	{
	    // Create a new Parcel
		Parcel p = Parcel.obtain();
	    // Write our object to it.
	    this.writeToParcel(p, 0);
	    // Set position to begin
	    p.setDataPosition(0);
	    // Return new object
	    SoundCloudUserItem newObj = (SoundCloudUserItem) SoundCloudUserItem.CREATOR.createFromParcel(p);
	    // Recycle Parcel
	    p.recycle();
	    return newObj;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(permalink);
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(avatar);
		// The counts are unboxed, so a null count makes this throw NullPointerException.
		dest.writeInt(playlistCount);
		dest.writeInt(trackCount);
		dest.writeInt(likesCount);
		dest.writeInt(followersCount);
	}
	
    /**
     * Bundle.getString returns null for a missing key and getInt returns 0, so a partly filled
     * Bundle gives null strings and zero counts.
     */
    public void fromBundle(Bundle b) {
   		username = b.getString("username");
   		permalink = b.getString("permalink");
   		id = b.getString("id");
   		url = b.getString("url");
   		avatar = b.getString("avatar");
   		playlistCount = b.getInt("playlistCount");
   		trackCount = b.getInt("trackCount");
   		likesCount = b.getInt("likesCount");
   		followersCount = b.getInt("followersCount");
   }
   
    private void readFromParcel(Parcel p) {
    	username = p.readString();
    	permalink = p.readString();
    	id = p.readString();
    	url = p.readString();
    	avatar = p.readString();
    	playlistCount = p.readInt();
    	trackCount = p.readInt();
    	likesCount = p.readInt();
    	followersCount = p.readInt();
    }
   
    public String toJSON()
    {
    	// Every value, the counts included, is written between quotes just as string concatenation
    	// renders it: playlistCount 3 gives "playlistcount": "3", and a null username gives
    	// "null". Values are not escaped.
    	String jsonresponse = "{\n";
		jsonresponse += "\"username\": \"" + username + "\",\n";
		jsonresponse += "\"permalink\": \"" + permalink + "\",\n";
		jsonresponse += "\"id\": \"" + id + "\",\n";
		jsonresponse += "\"url\": \"" + url + "\",\n";
		jsonresponse += "\"avatar\": \"" + avatar + "\",\n";
		jsonresponse += "\"playlistcount\": \"" + playlistCount + "\",\n";
		jsonresponse += "\"trackcount\": \"" + trackCount + "\",\n";
		jsonresponse += "\"likescount\": \"" + likesCount + "\",\n";
		jsonresponse += "\"followerscount\": \"" + followersCount + "\"\n";
		jsonresponse += "}";
		return jsonresponse;
    }
    
    public void fromJSON(String jsonresponse)
    {
        // A null input changes nothing, and text that does not parse fails in the JSONObject
        // constructor before any field is assigned.
        if (jsonresponse != null) {
        	try {
           		JSONObject user_json_object = new JSONObject(jsonresponse);
            	username = MonoApp.getJSONString(user_json_object, "username");
            	permalink = MonoApp.getJSONString(user_json_object, "permalink");
            	id = MonoApp.getJSONString(user_json_object, "id");
            	url = MonoApp.getJSONString(user_json_object, "url");
            	avatar = MonoApp.getJSONString(user_json_object, "avatar");
            	playlistCount = MonoApp.getJSONInt(user_json_object, "playlistcount");
            	trackCount = MonoApp.getJSONInt(user_json_object, "trackcount");
            	likesCount = MonoApp.getJSONInt(user_json_object, "likescount");
            	followersCount = MonoApp.getJSONInt(user_json_object, "followerscount");
        	} catch (JSONException e) { e.printStackTrace(); }
        }
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public SoundCloudUserItem createFromParcel(Parcel in) {
            return new SoundCloudUserItem(in);
        }

        @Override
        public SoundCloudUserItem[] newArray(int size) {
            return new SoundCloudUserItem[size];
        }

    };

}
