/*
 * Holds one Fanburst user's profile fields plus an optional list adapter, and renders them as
 * styled text. Callers fill the fields through the setters after using the no-argument
 * constructor. getDisplayText builds HTML from the name, id, location and three counts, then
 * converts it with Html.fromHtml. For Parcelable support, writeToParcel writes the eight profile
 * fields in a fixed order and readFromParcel reads them back in that same order. The adapter is
 * not written, and CREATOR clears it on every rebuilt user.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.widget.BaseAdapter;

class FanburstUser implements Parcelable
{
	private String _name;
	private String _id;
	private String _avatar;
	private String _url;
	private String _location;
	private Integer _followers;
	private Integer _following;
	private Integer _trackcount;
	/**
	 * Not part of the parcel, so it comes back null after unparceling.
	 */
	private BaseAdapter _adapter;
	
	FanburstUser()
	{
	}
	
	public void setAdapter(BaseAdapter adapter)
	{
		_adapter = adapter;
	}
	
	public BaseAdapter getAdapter()
	{
		return _adapter;
	}

	public String getName()
	{
		return _name;
	}

	public String getId()
	{
		return _id;
	}

	public String getAvatar()
	{
		return _avatar;
	}

	public String getURL()
	{
		return _url;
	}

	public String getLocation()
	{
		return _location;
	}

	public Integer getFollowers()
	{
		return _followers;
	}

	public Integer getFollowing()
	{
		return _following;
	}
	
	public Integer getTrackCount()
	{
		return _trackcount;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public void setAvatar(String avatar)
	{
		_avatar = avatar;
	}

	public void setURL(String url)
	{
		_url = url;
	}

	public void setLocation(String location)
	{
		_location = location;
	}

	public void setFollowers(Integer followers)
	{
		_followers = followers;
	}

	public void setFollowing(Integer following)
	{
		_following = following;
	}

	public void setTrackCount(Integer tcount)
	{
		_trackcount = tcount;
	}

	public Spanned getDisplayText()
	{
		// Example: name "Ann", id "42", location "Oslo", tracks 3, followers 10 and following 5
		// render as a bold "Ann" and a small italic "(42)", then "Oslo" in italics, then a small
		// line "TR: 3, FR: 10, FI: 5".
		String info = "<b>" + _name + "</b><small><i> (" + _id + ")<br></br>";
		info += _location + "</i><br></br>";
		info += "TR: " + _trackcount + ", FR: " + _followers + ", FI: " + _following + "</small>";
		return Html.fromHtml(info);
	}
	
	private FanburstUser(Parcel parcel) 
	{
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * The write order must match readFromParcel exactly, because Parcel values are read back by
	 * position, not by name.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeString(_name);
		parcel.writeString(_id);
		parcel.writeString(_avatar);
		parcel.writeString(_url);
		parcel.writeString(_location);
		parcel.writeInt(_followers);
		parcel.writeInt(_following);
		parcel.writeInt(_trackcount);
	}
	
    /**
     * Android finds this static field by the name CREATOR when it rebuilds users from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public FanburstUser createFromParcel(Parcel in) { 
        	FanburstUser user = new FanburstUser(in);
        	user.setAdapter(null);
            
           return user;
        }   

        public FanburstUser[] newArray(int size) {
            return new FanburstUser[size];
        }   
    };

	private void readFromParcel(Parcel parcel)
	{
		_name = parcel.readString();
		_id = parcel.readString();
		_avatar = parcel.readString();
		_url = parcel.readString();
		_location = parcel.readString();
		_followers = parcel.readInt();
		_following = parcel.readInt();
		_trackcount = parcel.readInt();
	}
}
