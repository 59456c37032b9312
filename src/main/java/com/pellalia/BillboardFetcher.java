/*
 * Downloads a Billboard chart page with Jsoup in the background and scrapes artist and title pairs
 * into a MonoPlaylist. The UI thread then either opens that playlist or shows a toast. The
 * constructor flags the playlist as a Billboard, year-end or greatest chart from the type prefix
 * and stores the requested date. doInBackground runs _getList, which fills the track list and
 * replaces the stored date with the one shown on the page when that date can be parsed.
 * onPostExecute reads the result only after the background pass has finished writing the playlist.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class BillboardFetcher extends AsyncTask<Void, Void, Boolean>
{
    private String          _type;
    private String          _date;
    private boolean         _isYearEnd;
    private MonoPlaylist    _playlist;

    BillboardFetcher( String title, String type, String date )
    {
        _type = type;
        _date = date;

        // Types beginning with "year-end" are scraped from separate artist and title elements
        // rather than list entries; a null type counts as not year-end.
        _isYearEnd = ( type != null && type.startsWith( "year-end" ) );

        _playlist = new MonoPlaylist( null, type, "", "Billboard", "", "0", "", title, null );
        _playlist.setAsBillboardPlaylist();

        if( _isYearEnd )
            _playlist.setAsBillboardYearEndPlaylist();

        // A "greatest-" type only flags the playlist; _getList scrapes it like any other
        // non-year-end chart.
        if( type != null && type.startsWith( "greatest-" ) )
            _playlist.setAsBillboardGreatestPlaylist();

        // The requested date is provisional; _setActualDateFromPage overwrites it when the page
        // shows a date it can parse.
        _playlist.setBillboardDate( date );
    }

    @Override
    protected Boolean doInBackground( Void... voids )
    {
        return _getList();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        // False comes only from a network or HTTP failure in _getList; a page with no matching
        // rows still succeeds and opens an empty playlist.
        if( !success )
        {
            BusySpin.stop();
            MonoContext.toastThis( "Billboard chart '" + _type + "' not found" );
            return;
        }

        MonoApp.startMonoPlaylistActivity( _playlist );
    }

    /**
     * Takes the first element with the given class and parses its text as full month name, day and
     * year in US English. It stores the result as year-month-day separated by dashes. A missing
     * element or unparsable text leaves the earlier date in place.
     */
    private void _setActualDateFromPage( Document doc, String type )
    {
        Elements dateBtn = doc.getElementsByClass( type );

        if( dateBtn == null || dateBtn.size() < 1 )
            return;

        try
        {
            String date = dateBtn.get( 0 ).text();
            SimpleDateFormat sdf1 = new SimpleDateFormat( "MMMM dd, yyyy", Locale.US );
            Date date1 = sdf1.parse( date );
            SimpleDateFormat sdf2 = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
            String date2 = sdf2.format( date1 );
            _playlist.setBillboardDate( date2 );
        }
        catch( ParseException e )
        {
            e.printStackTrace();
        }
    }

    private Boolean _getList()
    {
        try
        {
            String page;
            // The chart type is appended to the site's charts path, and a date, when given,
            // becomes one more path segment.
            if( _type == null || ! _type.contentEquals( "hot-100" ) )
            {
                page = "https://www.billboard.com/charts/" + _type;
            }
            else
            {
                // https://www.billboard.com/charts/hot-100
                page = "https://www.billboard.com/charts/hot-100";
            }

            if( _date != null )
                page += "/" + _date;

            Document doc = Jsoup.connect( page ).get();

            // The Hot 100 page has its own markup, so it uses different row, title and artist
            // class selectors from the other charts.
            if( _type != null && _type.contentEquals("hot-100") )
            {
                _setActualDateFromPage( doc, "date-selector__button button--link" );
                Elements rows = doc.getElementsByClass("chart-list__element display--flex");
                for( Element row : rows )
                {
                    Elements titles = row.getElementsByClass("chart-element__information__song text--truncate color--primary");
                    String title = null;
                    if( titles != null && titles.size() > 0 )
                    {
                        Element titleElem = titles.get( 0 );
                        if( titleElem != null )
                            title = titleElem.text();
                    }
                    // Rows lacking a title or artist element are skipped here; rows whose text is
                    // empty are dropped by the check further down.
                    if( title == null )
                        continue;
                    Elements artists = row.getElementsByClass("chart-element__information__artist text--truncate color--secondary");
                    String artist = null;
                    if( artists != null && artists.size() > 0 )
                    {
                        Element artistElem = artists.get( 0 );
                        if( artistElem != null )
                            artist = artistElem.text();
                    }
                    if( artist == null )
                        continue;

                    // Every Hot 100 track is added with position 0, while the other branches
                    // number entries from 0 upward.
                    if( artist != null && ! artist.isEmpty() )
                        if( title != null && ! title.isEmpty() )
                            _addTrack( artist, title, 0 );
                }
            }
            else
            {
                _setActualDateFromPage( doc, "chart-detail-header__date-selector-button" );

                int nPos = 0;

                if( _isYearEnd )
                {
                    Elements artists = doc.getElementsByClass("ye-chart-item__artist");
                    Elements titles = doc.getElementsByClass("ye-chart-item__title");

                    // Artists and titles are paired by index, so the nth artist goes with the nth
                    // title.
                    for( Element artist : artists )
                    {
                        // ownText reads only the element's direct text, not the text of nested
                        // child elements.
                        String artistString = artist.ownText();

                        Element title = titles.get( nPos );
                        String titleString = title.ownText();

                        if( artistString != null && ! artistString.isEmpty() )
                            if( titleString != null && ! titleString.isEmpty() )
                                _addTrack( artistString, titleString, nPos );
                        // The counter advances even when a pair is skipped for empty text, so each
                        // position matches the item's index on the page.
                        ++nPos;
                    }
                }
                else
                {
                    Elements entries = doc.getElementsByClass("chart-list-item");
                    for( Element entry : entries )
                    {
                        // Jsoup returns an empty string for a missing attribute, and these values
                        // are added without an emptiness check.
                        String artist = entry.attr("data-artist");
                        String title = entry.attr("data-title");
                        _addTrack( artist, title, nPos );
                        ++nPos;
                    }
                }
            }
        }
        catch( IOException e )
        {
            e.getMessage();
            return false;
        }
        catch( IndexOutOfBoundsException e )
        {
            // If there are fewer titles than artists, titles.get throws and the loop stops. The
            // tracks already added are kept, and the method still returns true.
            e.getMessage();
        }

        return true;
    }

    private void _addTrack( String artist, String title, int position )
    {
        // Only artist, title and position are filled; every other Track argument is null or 0.
        Track track = new Track(artist,null,title,null,null,0,position,null,null,null,null,null,null,null,0);
        _playlist.getTracks().add( track );
    }
}
