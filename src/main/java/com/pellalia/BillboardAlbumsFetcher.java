/*
 * Scrapes a Billboard album chart page in the background and opens the release screen for the
 * albums it lists. The constructor maps the screen name to a chart slug through
 * MonoApp.albumCharts. _getList downloads the page, reads the chart week the page reports and
 * pairs artist and title elements into Album releases. onPostExecute hands the list over through
 * the static MonoApp.cacheReleases before starting MonoDiscActivity, or shows a toast when the
 * download failed.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class BillboardAlbumsFetcher extends AsyncTask<Void, Void, Boolean> {
    private Activity _a;
    private String _screenType;
    private String _billboardDate;  // e.g. 2022-02-05
    private String _type;
    private ArrayList<MonoPlaylist> _albumList;

    BillboardAlbumsFetcher(Activity a, String screenType, String billboardDate) {
        _a = a;
        _screenType = screenType;
        _billboardDate = billboardDate;   // e.g. 2022-02-05

        _type = MonoApp.albumCharts.get(screenType);
        _albumList = new ArrayList<>();
    }

    protected Boolean doInBackground(Void... none) {
        return _getList();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Only the failure path stops BusySpin here.
        if (!result) {
            BusySpin.stop();
            MonoContext.toastThis("Billboard chart '" + _type + "' not found");
        }
        else if (_a != null) {
            // go to the music release screen so that each release can be viewed
            Intent i = new Intent(_a, MonoDiscActivity.class);
            i.putExtra("multi", "true");
            i.putExtra("type", _type);
            i.putExtra("screenType", _screenType);
            i.putExtra("title", "Billboard Chart: " + _screenType);
            // By now _billboardDate holds the week read from the page, which may differ from the
            // date that was requested.
            i.putExtra("billboardDate", _billboardDate);

            // send albums
            MonoApp.cacheReleases = _albumList;

            // move to the real activity
            _a.startActivity(i);
        }
    }

    /**
     * Each chart entry becomes a minimal Album release that carries only artist and title, wrapped
     * as a MonoPlaylist.
     */
    private void _addAlbum(String artist, String album) {
        Release rel = new Release();
        rel.setType("Album");
        rel.setArtist(artist);
        rel.setTitle(album);
        MonoPlaylist queueItem = new MonoPlaylist(rel);
        _albumList.add(queueItem);
    }

    /**
     * Overwrites _billboardDate with the week printed on the page, e.g. 'The week of February 04,
     * 2017' becomes '2017-02-04'. With no matching element, no 'The week of ' marker or a parse
     * error, the requested date is kept.
     */
    private void _setActualDateFromPage(Document html, String divName) {
        Elements divs = html.getElementsByClass(divName);
        if (divs == null || divs.size() <= 0)
            return;

        try {
            // set to date from the page
            String dateTitle = divs.get(0).text();
            String[] a = dateTitle.split("The week of ");
            if (a.length > 1) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                Date d = sdf.parse(a[1]);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                _billboardDate = sdf2.format(d);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private Boolean _getList() {
        // e.g. https://www.billboard.com/charts/billboard-200
        //      https://www.billboard.com/charts/billboard-200/2007-02-10

        try {
            String url = "https://www.billboard.com/charts/" + _type;
            // With no date the current, undated chart URL is used.
            if (_billboardDate != null)
                url += "/" + _billboardDate;

            Document html = Jsoup.connect(url).get();

            // <div class="print-chart__line"> ... <p class="print-chart__week">The week of February 04, 2017</p>
            _setActualDateFromPage(html, "print-chart__week");

            Elements h3s = html.getElementsByClass("chart-list-item__artist");
            Elements h2s = html.getElementsByClass("chart-list-item__title-text");

            int ii = 0;
            // Artists and titles are paired by position: the ii-th artist element goes with the
            // ii-th title element.
            for (Element h3 : h3s) {
                // get the artist
                String artist = h3.ownText();
                // When the artist element has no text of its own, the name is taken from its first
                // link.
                if (artist == null || artist.isEmpty()) {
                    Elements child = h3.select("a[href]");
                    artist = child.get(0).ownText();
                }

                Element h2 = h2s.get(ii++);
                if (h2 != null) {
                    String album = h2.ownText();

                    // then - the title - and create a fake release
                    _addAlbum(artist, album);
                }
            }
        }
        catch (IOException e) {
            // A network failure yields false, which onPostExecute reports as a chart that was not
            // found.
            e.getMessage();
            return false;
        }
        return true;
    }
}
