/*
 * Release holds one album release's artist, title, identifiers, date, type and image URLs, plus
 * flags that record whether its release info and its track list have been fetched. The two
 * display-text methods turn these fields into HTML-styled text whose layout depends on the
 * release-info flag. getImageURL returns the largest cached cover URL, or else starts an
 * asynchronous GetReleaseImages task and returns a fallback; setImages stores what it is given and
 * refreshes any adapter set through setAdapter. Instances pass between components as a Parcelable,
 * with writeToParcel and readFromParcel sharing one field order.
 */
package com.pellalia;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class Release implements Parcelable
{
    private static DateFormat dateformatter = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * createFromParcel rebuilds a Release through the private Parcel constructor, and newArray
     * allocates a typed array of the requested size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public Release createFromParcel(Parcel source)
        {
            return new Release(source);
        }
        @Override
        public Release[] newArray(int i)
        {
            return new Release[i];
        }
    };

    private String _artist;
    private String _idArtist;
    private String _title;

    private Date _date;
    private String _type;
    private String _label;
    private String _asin;
    private String _idRelease;
    private String _idReleaseGroup;
    private String _trackcount;

    private String _smallImageURL;
    private String _mediumImageURL;
    private String _largeImageURL;
    private String _largeBackURL;

    private boolean _tracksFetched = false;
    /**
     * When false, both display-text methods show only the artist and the title.
     */
    private boolean _releaseInfoFetched = false;

    private String _defaultURL;
    /**
     * Non-null while a GetReleaseImages task started by getImageURL is outstanding; setImages
     * clears it, and _fetchAttempts caps the number of tasks started at three.
     */
    private GetReleaseImages _getter = null;
    private int _fetchAttempts = 0;
    RecyclerView.Adapter  _adapter = null;

    public Release() {}

    // create stub release from track info
    public Release(Track track)
    {
        // Only identity fields are copied, so the date, type and image URLs stay null and both
        // fetched flags stay false.
        _artist = track.getArtist();
        _idArtist = track.getArtistMbid();
        _title = track.getAlbumTitle();
        _idRelease = track.getAlbumMbid();
    }

    public void setReleaseInfoFetched(Boolean b) { _releaseInfoFetched = b; }
    public Boolean isReleaseInfoFetched()
    {
        return _releaseInfoFetched;
    }
    public void setTitle(String title) { _title = title; }
    public void setIdArtist(String artistId) { _idArtist = artistId; }
    public void setArtist(String artist) { _artist = artist; }
    public void setIdRelease(String id) { _idRelease = id; }
    public void setIdReleaseGroup(String id) { _idReleaseGroup = id; }

    public Boolean getTracksFetched() { return _tracksFetched; }
    public void setTracksFetched(Boolean b) { _tracksFetched = b; }

    public void setAdapter(RecyclerView.Adapter adapter) { _adapter = adapter; }

    public String getYear()
    {
        // Date.getYear counts from 1900, so a stored 99 becomes "1999".
        if (_date != null)
            return (String.format("%d",_date.getYear() + 1900));
        else
            return null;
    }

    public Date getDate()
    {
        return _date;
    }
    public void setDate(Date d)
    {
        _date = d;
    }
    public void setType(String type) { _type = type; }
    public String getType()
    {
        return _type;
    }
    public String getTitle() { return _title; }
    public String getArtist()
    {
        return _artist;
    }
    public String getIdArtist()
    {
        return _idArtist;
    }
    public String getIdReleaseGroup()
    {
        return _idReleaseGroup;
    }
    public String getIdRelease()
    {
        return _idRelease;
    }

    /**
     * With info fetched and bArtist false, the title is followed by the type in small text and
     * then an italic year, e.g. "Title", "Album", "1999"; a year of 1900 is treated as no year.
     */
    public Spanned getDisplayText(Boolean bArtist)
    {
        String text;

        if (!_releaseInfoFetched)
        {
            text = _artist + "<br></br>";
            text = text + _title + "<br></br>";
        } else
        {
            if (bArtist)
            {
                text = _artist + "<br></br>";
                text = text + _title + "<br></br>";
            } else
            {
                text = _title + "<br></br><small>";
                text = text + _type + "<br></br>";
            }

            String y = getYear();
            if (y != null && y.equals("1900"))
                y = "";

            if (y != null && !y.isEmpty())
                text = text + "<i>" + y + "</i></small>";
        }

        return Html.fromHtml(text);
    }
    /**
     * For the card, bArtist true puts the title in small italics under the artist; false puts the
     * year and type on one line, e.g. "1999 Album", or the type alone when no year is known.
     */
    public Spanned getDisplayTextCardView(Boolean bArtist)
    {
        String text;

        if (!_releaseInfoFetched)
        {
            text = _artist + "<br></br>";
            text = text + _title + "<br></br>";
        } else
        {
            if (bArtist)
            {
                text = _artist + "<br></br><small><i>";
                text = text + _title + "<br></br></i></small>";
            } else
            {
                text = _title + "<br></br><small>";

                String y = getYear();
                if (y != null && y.equals("1900"))
                    y = "";

                if (y != null && !y.isEmpty())
                    text = text + "<i>" + y + " " + _type + "</i></small>";
                else
                    text = text + _type + "</i></small>";
            }

        }
        return Html.fromHtml(text);
    }

    public void setDefaultURL(String url) { _defaultURL = url; }
    public String getSmallImageURL() { return _smallImageURL; }
    public String getMediumImageURL() { return _mediumImageURL; }
    public String getLargeImageURL() { return _largeImageURL; }
    /**
     * Prefers large over medium over small, and starts a fetch only when no URL is cached, no task
     * is running and fewer than three tasks have been started, so repeated redraws do not launch
     * duplicates.
     */
    public String getImageURL()
    {
        String url = null;

        if (_largeImageURL != null)
            url = _largeImageURL;
        else if (_mediumImageURL != null)
            url = _mediumImageURL;
        else if (_smallImageURL != null)
            url = _smallImageURL;

        // get the URL on demand
        if (url != null || (_getter != null || _fetchAttempts >= 3))
        {
            if (url == null)
                url = GetReleaseImages.getDefaultImage(getIdArtist());

            return url;
        }

        _getter = (GetReleaseImages)new
          GetReleaseImages(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // only try 3 times
        _fetchAttempts++;

        // While the task runs, the caller gets _defaultURL if one was set, or else the artist's
        // default image.
        url = _defaultURL;
        if (url == null)
            url = GetReleaseImages.getDefaultImage(getIdArtist());

        return url;
    }
    public String getLargeBackURL() { return _largeBackURL; }
    /**
     * A null relimg keeps the current URLs but still notifies the adapter and clears _getter,
     * which lets a later getImageURL call start another attempt.
     */
    public void setImages(ReleaseImages relimg)
    {
        if (relimg != null)
        {
            _smallImageURL = relimg.small;
            _mediumImageURL = relimg.medium;
            _largeImageURL = relimg.large;
            _largeBackURL = relimg.backLarge;
        }

        // force view adapter to update
        if (_adapter != null)
          _adapter.notifyDataSetChanged();

        _getter = null;
    }

    private Release(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match readFromParcel exactly, because Parcel values are read back
        // by position.
        out.writeString(_artist);
        out.writeString(_idArtist);
        out.writeString(_title);
     
        if (_date == null)
            out.writeString(null);
        else
            out.writeString(dateformatter.format(_date));

        out.writeString(_type);
        out.writeString(_label);

        out.writeString(_asin);
        out.writeString(_idRelease);
        out.writeString(_idReleaseGroup);
        out.writeString(_trackcount);

        out.writeString(_smallImageURL);
        out.writeString(_mediumImageURL);
        out.writeString(_largeImageURL);

        out.writeBooleanArray(new boolean[] {_tracksFetched});
        out.writeBooleanArray(new boolean[] {_releaseInfoFetched});
    }

    private void readFromParcel(Parcel in)
    {
        _artist = in.readString();
        _idArtist = in.readString();
        _title = in.readString();
        String sDate = in.readString();

        // A date string that fails to parse leaves _date null; the exception is only printed.
        if (sDate != null)
        {
            try
            {
                _date = dateformatter.parse(sDate);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        _type = in.readString();
        _label = in.readString();

        _asin = in.readString();
        _idRelease = in.readString();
        _idReleaseGroup = in.readString();
        _trackcount = in.readString();

        _smallImageURL = in.readString();
        _mediumImageURL = in.readString();
        _largeImageURL = in.readString();

        boolean[] b = new boolean[1];
        in.readBooleanArray(b);
        _tracksFetched = b[0];
        b = new boolean[1];
        in.readBooleanArray(b);
        _releaseInfoFetched = b[0];
    }
}
