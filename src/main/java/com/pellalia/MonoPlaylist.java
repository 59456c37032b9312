/*
 * Holds one playlist: its descriptive strings, an ordered ArrayList of Track objects, a current
 * index and several 0/1 flags, and passes all of it between Android components through Parcel.
 * Constructors all go through _init, which resets every counter and flag, creates an empty track
 * list and derives the clipboard flag from the list type. Reordering methods renumber each track's
 * position to match its list index after every change, because later moves and deletes read that
 * position back as an index. When the list type marks a clipboard playlist, each reorder or delete
 * is repeated at the same indices on MonoApp.mainPlaylist.
 */
package com.pellalia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class MonoPlaylist implements Parcelable {
	
	/**
	 * The descriptive fields stay null unless a constructor, setter or parcel supplies them; only
	 * the first constructor sets _imageUrl.
	 */
	private String _id;
	private String _name;
	private String _user;
	private String _alias;
	private String _tags;
	/**
	 * Stored as the string "1" or "0"; isPublic() treats anything other than "1" as false.
	 */
	private String _isPublic;
	private String _creationDate;
	private String _artist;
	private String _artistMBID;
	private String _listType;
	private String _imageUrl;
	
	/**
	 * Index into _tracks of the current track; -1, set by _init, means no current track, so
	 * getTrackAtCurPos returns null.
	 */
	private Integer _pos;
	private Integer _maxLen;
	private Integer _remLen;
	/**
	 * The Integer flags hold 1 for true and 0 for false, so they can be written and read as plain
	 * ints in the parcel.
	 */
	private Integer _isPlaying;
	private	Integer _indicatedCount;
	private Integer _isBillboardPlaylist;
	private Integer _isBillboardYearEndPlaylist;
	private Integer _isBillboardGreatestPlaylist;
    private Integer _isClipboardPlaylist;
	private String _billboardDate;
	private ArrayList<Track> _tracks;
	/**
	 * The transient marker only affects Java serialization; writeToParcel still writes this
	 * release.
	 */
	private transient Release _r;

	MonoPlaylist(String listType, String user, String id, String name, String imageUrl) {
		this._init(id, name, user, null, null, "0", "", listType, null, null);
		_imageUrl = imageUrl;
	}

    MonoPlaylist(String id, String name, String user, String alias, String tags, String isPublic, String creationDate, String listType, String artist) {
        this._init(id, name, user, alias, tags, isPublic, creationDate, listType, artist, null);
    }
    
    MonoPlaylist(String listType, String artist, String artistMBID) {
        this._init(null, null, null, null, null, "0", "", listType, artist, artistMBID);
    }
    
    /**
     * Release-based playlists always get the list type "Release", and the artist is copied from
     * the release when one is given.
     */
    MonoPlaylist(Release r) {
    	this._init(null, null, null, null, null, "0", "", "Release", null, null);
    	_r = r;
    	if (r != null)
    		_artist = r.getArtist();
    }

    MonoPlaylist(Track t) {
    	this._init(null, null, null, null, null, "0", "", "Release", null, null);
    	_r = new Release(t);
    	if (t != null)
    		_artist = t.getArtist();
    }
    
    MonoPlaylist(String listType) {
    	this._init(null, null, null, null, null, "0", "", listType, null, null);
    }
    
    /**
     * Shared by every public constructor, so any new field with a default should be reset here;
     * setListType runs last among the settings so the clipboard flag follows the final list type.
     */
    private void _init(String id, String name, String user, String alias, String tags, String isPublic, String creationDate, String listType, String artist, String artistMBID) {
    	_id = id;
    	_name = name;
    	_user = user;
    	_alias = alias;
    	_tags = tags;
    	_isPublic = isPublic;
    	_creationDate = creationDate;
    	_artist = artist;
    	_artistMBID = artistMBID;
    	_pos = -1;
        _maxLen = 0;
        _remLen = 0;
        _isPlaying = 0;
		_indicatedCount = 0;
		_isBillboardPlaylist =0 ;
		_isBillboardYearEndPlaylist = 0;
		_isBillboardGreatestPlaylist = 0;
        _r = null;
    	setListType(listType);
    	_tracks = new ArrayList<Track>();
    }
    
    public int length() {
    	if (_tracks != null)
    		return _tracks.size();
    	return 0;
    }
    
    public String getImageUrl() {
    	return _imageUrl;
    }
    
    public Release getRelease() {
    	return _r;
    }
    
    public void setRelease(Release r) {
    	_r = r;
    }
    
    /**
     * Builds an HTML block of name, alias, creation date and tags separated by line breaks; a
     * creation date that does not parse in "yyyy-MM-dd HH:mm" is shown unchanged, and a null field
     * prints as the text "null".
     */
    public Spanned getDisplayText() {
    	String creationDate = _creationDate;
    	if (_creationDate != null) {
    		// reformat date
    		try {
				Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(_creationDate);
				creationDate = new SimpleDateFormat("MM/dd/yy HH:mm").format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
    	return Html.fromHtml(String.format("%s<br></br><small><i>%s<br></br>%s<br></br>%s</i></small>", _name, _alias, creationDate, _tags));
    }
    
    /*
     * Getters, Setters, and Booleans
     */
    public String getId() {
    	return _id;
    }
    public String getName() {
    	return _name;
    }
    public void setName(String name) {
    	_name = name;
    }
    public String getUser() {
    	return _user;
    }
    public String getAlias() {
        return _alias;
    }
    public String getTags() {
    	return _tags;
    }
    public void setTags(String tags) {
    	_tags = tags;
    }
    public String getCreator() {
        return _user;
    }
    public String getIsPublic() {
    	return _isPublic;
    }
    public String getCreationDate() {
    	return _creationDate;
    }

    public void setArtist(String a) {
    	_artist = a;
    }
    
    public String getArtist() {
    	return _artist;
    }

    public String getArtistMBID() {
    	return _artistMBID;
    }
    
    public void setArtistMBID(String id) {
    	_artistMBID = id;
    }
    
    public int getPos() {
    	return _pos;
    }
    
    public void setPos(int pos) {
    	_pos = pos;
    }
    
    public int getMaxLen() {
    	return _maxLen;
    }
    
    public void setMaxLen(int len) {
    	_maxLen = len;
    }
    
    public int getRemLen() {
    	return _remLen;
    }
    
    public void setRemLen(int len) {
    	_remLen = len;
    }
    
    public int getIndicatedCount() {
    	return _indicatedCount;
    }
	
	public void setIndicatedCount(int c) { 
		_indicatedCount = c;
	}

	/**
	 * These compare the stored Integer against 1, so a value read from a parcel as anything other
	 * than 1 reads as false.
	 */
	public Boolean isBillboardPlaylist() {
		return (_isBillboardPlaylist.intValue() == 1);
	}
	
	public Boolean isBillboardYearEndPlaylist() {
		return (_isBillboardYearEndPlaylist.intValue() == 1);
	}

	public Boolean isBillboardGreatestPlaylist() {
		return (_isBillboardGreatestPlaylist.intValue() == 1);
	}
	
	public void setBillboardDate(String date) {
		_billboardDate = date;
	}
	
	public String getBillboardDate() {
		return _billboardDate;
	}
    
    public void setIsPublic(Boolean b) {
    	if (b)
    		_isPublic = "1";
    	else
    		_isPublic = "0";
    }
    
    Boolean isPublic() {
    	Boolean b = false;
    	if (_isPublic.equals("1"))
    		b = true;
    	return b;
    }
    
    public String getListType() {
    	return _listType;
    }
    
    /**
     * Splits on the first colon: "Top:Rock:Pop" gives parts[0] "Top", idx 4, and the HTML
     * "<b>Top:</b><i>Rock:Pop</i>". A type with no colon, or only a trailing one such as "Top:"
     * (split drops the empty tail, leaving one part), is rendered as it stands.
     */
    public Spanned getListTypeHtml() {
        String[] parts = _listType.split(":");
        CharSequence colon = ":";
        if (parts.length > 1) {
            String html = "";
            html = html.concat("<b>");
            html = html.concat(parts[0]);
            html = html.concat(colon.toString());
            html = html.concat("</b>");
            int idx = parts[0].length() + 1;
            html = html.concat("<i>");
            html = html.concat(_listType.substring(idx));
            html = html.concat("</i>");
            return Html.fromHtml(html);
        } else {
            return Html.fromHtml(_listType);
        }
    }

    /**
     * The prefix is 18 characters, so the substring check runs only for types of at least 18
     * characters; "Playlist Clipboard: x" sets the flag to 1, while a shorter or differently
     * starting type sets it to 0.
     */
    public void setListType(String t) {
    	_listType = t;
    	String up = "Playlist Clipboard";
    	boolean isClipboard = false;
        if (_listType.length() > up.length() - 1) {
            isClipboard = _listType.substring(0, up.length()).equals(up);
        }
    	if (isClipboard)
    		_isClipboardPlaylist = 1;
    	else
    		_isClipboardPlaylist = 0;
    }

    public void pinAll(Track.PINSTATE state) {
    	Iterator<Track> it = _tracks.iterator();
    	while (it.hasNext()) {
    		it.next().setPinState(state);
    	}
    }
    	
    /**
     * Only records the flag; the track states themselves are read separately by getState.
     */
    public void setIsPlaying(boolean playing) {
    	if (playing)
    		_isPlaying = 1;
    	else
    		_isPlaying = 0;
    }

    public boolean isPlaying() {
    	return (_isPlaying.intValue() == 1);
    }

    Boolean isClipboardPlaylist() {
    	return (_isClipboardPlaylist.intValue() > 0);
    }

    public void setIsClipboardPlaylist(Boolean b) {
    	if (b)
    		_isClipboardPlaylist = 1;
    	else
    		_isClipboardPlaylist = 0;
    }
    
    /**
     * Renumbering after the shuffle makes each track's position equal its new index again.
     */
    void shuffle() {
    	Collections.shuffle(_tracks);
    	doTrackNumbering();
    }

    /**
     * Sorts ascending by each track's stored position; Collections.sort is stable, so tracks with
     * equal positions keep their current relative order.
     */
    void doTrackOrder() {
    	Collections.sort(_tracks, new Comparator<Track>() {
    		@Override
			public int compare(Track a, Track b) {
				if (a.getPosition() > b.getPosition()) 
					return 1;
				else if (a.getPosition() < b.getPosition())
					return -1;
				return 0;
			}
    	});
    }

    /**
     * Sets positions to 0, 1, 2, ... in list order; the move and delete methods depend on this to
     * find a track's index from getPosition().
     */
    void doTrackNumbering() {
    	int n = 0;
    	for (Track t : _tracks)
    		t.setPosition(n++);
    }

    void clear() {
    	_tracks.clear();
    }

    public Track getTrackAtCurPos() {
    	if (_pos >= 0 && _tracks != null)
    		return _tracks.get(_pos);
    	return null;
    }
    
    /**
     * Returns null for any index outside 0 to size - 1 instead of throwing.
     */
    Track getTrackAtPos(int i){
    	if (_tracks.size() <= i || i < 0)
    		return null;
    	return _tracks.get(i);
    }

    /**
     * Uses the track's position as its index, so positions must be current. Nothing happens for a
     * track already at index 0. The clipboard branch removes and inserts at the same index in the
     * main playlist, which relies on that list holding the same tracks in the same order.
     */
    void toTop(Track t, ListView lv) {
    	int i = t.getPosition();
    	if (i > 0) {
    		_tracks.remove(i);
    		_tracks.add(0, t);
    		this.doTrackNumbering();
    		if (this.isClipboardPlaylist()) {
    			// update the main playlist to match
        		MonoApp.mainPlaylist.getTracks().remove(i);
        		MonoApp.mainPlaylist.getTracks().add(0, t);
        		MonoApp.mainPlaylist.doTrackNumbering();
    		}
    		if (lv != null)
    			lv.setSelection(0);
    	}
    }
    
    /**
     * With 5 tracks, a track at index 2 is removed and appended, renumbering makes its position 4,
     * and the list view selects row 4; a track already last leaves everything unchanged.
     */
    void toBottom(Track t, ListView lv) {
    	int i = t.getPosition();
    	if (i < _tracks.size() - 1) {
    		_tracks.remove(i);
    		_tracks.add(t);
    		this.doTrackNumbering();
    		if (this.isClipboardPlaylist()) {
    			// update the main playlist to match
        		MonoApp.mainPlaylist.getTracks().remove(i);
        		MonoApp.mainPlaylist.getTracks().add(t);
        		MonoApp.mainPlaylist.doTrackNumbering();
    		}
    		if (lv != null)
    			lv.setSelection(_tracks.size() - 1);
    	}
    }

    /**
     * The index comes from the track's stored position, so a stale position removes a different
     * track; the main playlist loses the same index in the clipboard case.
     */
    void deleteTrack(Track t) {
    	int i = t.getPosition();
    	_tracks.remove(i);
		this.doTrackNumbering();
		if (this.isClipboardPlaylist()) {
			// update the main playlist to match
    		MonoApp.mainPlaylist.getTracks().remove(i);
    		MonoApp.mainPlaylist.doTrackNumbering();
		}
    }
    
    /**
     * j is applied after the removal, so on [A,B,C,D] moveTrack(0,2) first gives [B,C,D] and then
     * [B,C,A,D].
     */
    void moveTrack(int i, int j) {
    	Track t = _tracks.remove(i);
    	_tracks.add(j, t);
		this.doTrackNumbering();
		if (this.isClipboardPlaylist()) {
			// update the main playlist to match
    		t = MonoApp.mainPlaylist.getTracks().remove(i);
    		MonoApp.mainPlaylist.getTracks().add(j, t);
    		MonoApp.mainPlaylist.doTrackNumbering();
		}
    }
    
    
    /**
     * Scans in list order and returns the state of the first track found playing or paused; an
     * empty list, or one with neither state, yields STOPPED.
     */
    public int getState() {
      for (int j = 0; j < _tracks.size(); j++) {
          Track t = _tracks.get(j);
          int x = t.getState();
          if (x == Track.PLAYING)
              return Track.PLAYING;
          else if (x == Track.PAUSED)
              return Track.PAUSED;
      }
      return Track.STOPPED;
	}

    public void setAsBillboardPlaylist() {
		_isBillboardPlaylist = 1;
	}

    public void setAsBillboardYearEndPlaylist() {
		_isBillboardYearEndPlaylist = 1;
	}

    public void setAsBillboardGreatestPlaylist() {
		_isBillboardGreatestPlaylist = 1;
	}

    /*
     * TRACK MANIPULATION
     */
    public ArrayList<Track> getTracks() {
    	return _tracks;
    }

    /*
     * PARCELABLE AND CO.
     */
    public int describeContents() {
    	return 0;
    }

    /**
     * If building the playlist throws, the exception is printed and null is returned instead of a
     * playlist.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MonoPlaylist createFromParcel(Parcel in) {
            MonoPlaylist p = null;
            try {
                p = new MonoPlaylist(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return p;
        }

        public MonoPlaylist[] newArray(int size) {
            return new MonoPlaylist[size];
        }
    };
    
    private MonoPlaylist(Parcel in) {
        readFromParcel(in);
    }
    
    void addTrackAtEnd(Track t) {
    	addTrackAtPos(t, _tracks.size());
    }
    
    /**
     * Inserts right after the first track that reports playing; with none playing, nothing is
     * added. Positions are not renumbered here.
     */
    public void addTrackNext(Track t) {
        for (int j=0; j<_tracks.size(); j++) {
           Track u = _tracks.get(j);
           if (u.isPlaying()) {
               addTrackAtPos(t,j+1);
               return;
           }
        }
    }

    /**
     * Clamps the index: negative values insert at the front and values at or past the size append,
     * so addTrackAtEnd's size argument always appends.
     */
    private void addTrackAtPos(Track t, int ord) {
   		if (ord < 0)
   			ord = 0;
    	if (ord >= _tracks.size())
    		_tracks.add(t);
    	else
    		_tracks.add(ord, t);
    }

    /**
     * Returns null for an out-of-range index; otherwise returns whatever video the track has
     * chosen, which may itself be null.
     */
    MonoVideo getYouTubeVideoAtPos(int pos) {
    	if (pos < 0 || pos > _tracks.size() - 1)
    		return null;
    	Track t = _tracks.get(pos);
    	return t.getChosenVideo();
    }


    /**
     * The cast requires the argument to be an ArrayList, and the list is kept as given, so later
     * changes through either reference affect both.
     */
    public void setTracks(List<Track> lt) {
    	_tracks = (ArrayList<Track>) lt;
    }
    
    /**
     * Write order must match readFromParcel field for field, including the clipboard flag placed
     * between _remLen and _isPlaying; any exception is printed and the parcel keeps whatever was
     * written before it.
     */
    public void writeToParcel(Parcel outgoing, int flags) {
    	try {
            outgoing.writeString(_id);
        	outgoing.writeString(_name);
        	outgoing.writeString(_user);
        	outgoing.writeString(_alias);
        	outgoing.writeString(_tags);
        	outgoing.writeString(_isPublic);
        	outgoing.writeString(_creationDate);
        	outgoing.writeString(_artist);
        	outgoing.writeString(_artistMBID);
        	outgoing.writeString(_listType);
        	outgoing.writeString(_imageUrl);
        	outgoing.writeInt(_pos);
        	outgoing.writeInt(_maxLen);
        	outgoing.writeInt(_remLen);
            outgoing.writeInt(_isClipboardPlaylist);
        	outgoing.writeInt(_isPlaying);
        	outgoing.writeInt(_indicatedCount);
        	outgoing.writeInt(_isBillboardPlaylist);
        	outgoing.writeInt(_isBillboardYearEndPlaylist);
        	outgoing.writeInt(_isBillboardGreatestPlaylist);
        	outgoing.writeString(_billboardDate);
        	outgoing.writeTypedList(_tracks);
        	outgoing.writeParcelable(_r, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads fields in exactly the order writeToParcel wrote them; the track list is recreated
     * through Track.CREATOR and the release is loaded with Release's class loader.
     */
    private void readFromParcel(Parcel in) {
        try {
        	_id = in.readString();
        	_name = in.readString();
        	_user = in.readString();
        	_alias = in.readString();
        	_tags = in.readString();
        	_isPublic = in.readString();
        	_creationDate = in.readString();
        	_artist = in.readString();
        	_artistMBID = in.readString();
        	_listType = in.readString();
        	_imageUrl = in.readString();
            _pos = in.readInt();
            _maxLen =  in.readInt();
            _remLen = in.readInt();
            _isClipboardPlaylist = in.readInt();
    		_isPlaying = in.readInt();
    		_indicatedCount = in.readInt();
    		_isBillboardPlaylist = in.readInt();
    		_isBillboardYearEndPlaylist = in.readInt();
    		_isBillboardGreatestPlaylist = in.readInt();
    		_billboardDate = in.readString();
    		_tracks = new ArrayList<Track>();
    		in.readTypedList(_tracks, Track.CREATOR);
    		_r = (Release) in.readParcelable(Release.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
