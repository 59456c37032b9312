/*
 * Scrapes an undated Billboard chart page in the background and shows its entries on the
 * similar-artists screen. _getList turns the text of each chart-list-item__title-text element into
 * an Artist with no song. onPostExecute passes the list through the static
 * MonoApp.cacheSimilarArtists and starts MonoSimilarActivity, or shows a toast when the page could
 * not be loaded or no Activity was given.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class BillboardArtistsFetcher extends AsyncTask<Void, Void, Boolean> {
    private String _title;
    private String _type;
    private Activity _a;
    private ArrayList<Artist> _artistList;

    BillboardArtistsFetcher(Activity a, String type, String title) {
        _artistList = new ArrayList<>();
        _a = a;
        _type = type;
        _title = title;
    }

    protected Boolean doInBackground(Void... none) {
        return _getList();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Only an IOException leads here.
        if (result == false) {
            BusySpin.stop();
            MonoContext.toastThis("Billboard chart '" + _type + "' not found");
        }
        else if (_a != null) {
            // go to the similar-artists screen to show the chart artists
            Intent i = new Intent(MonoApp.getApp(), MonoSimilarActivity.class);
            i.putExtra("type", "billboard");

            i.putExtra("title", _title);
            MonoApp.cacheSimilarArtists = _artistList;

            _a.startActivity(i);
        }
        else {
            MonoContext.toastThis("Can't show artists - Activity is Null");
        }
    }

    /**
     * The song value fills the last three Artist fields, and the caller here passes null.
     */
    private void _addArtist(String artist, String song) {
        Artist artistItem = new Artist(artist, "", "", song, song, song);
        _artistList.add(artistItem);
    }

    private Boolean _getList() {
        try {
            // e.g. https://www.billboard.com/charts/billboard-200

            String url = "https://www.billboard.com/charts/" + _type;
            Document html = Jsoup.connect(url).get();

            Elements divs = html.getElementsByClass("chart-list-item__title-text");
            for (Element div : divs) {
                if (div != null) {
                    // get the artist
                    String a = div.ownText();
                    // Falls back to the first link's own text when the element has no text of its
                    // own.
                    if (a == null || a.isEmpty()) {
                        Elements child = div.select("a[href]");
                        Element c = child.get(0);
                        if (c != null) {
                            a = c.ownText();
                        }
                    }
                    // create an artist entry without a song
                    _addArtist(a, null);
                }
            }
        }
        catch (IOException e) {
            e.getMessage();
            return false;
        }
        catch (Exception e) {
            // Any other exception ends the scan but still returns true, so the artists gathered so
            // far are shown.
            e.getMessage();
        }
        return true;
    }

}
