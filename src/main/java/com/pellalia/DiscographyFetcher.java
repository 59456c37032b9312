/*
 * Fetches an artist's release groups from MusicBrainz in the background, filters and sorts them,
 * and hands them to the calling activity. doInBackground runs _getDiscography, which tries the
 * given artist id and then ids looked up by name. _getReleases pages through the results,
 * _parseReleases files each group into one of five type buckets, and _sortReleaseList merges those
 * buckets into _releaseList. onPostExecute then either asks a MonoDiscActivity caller to arrange
 * the shared list or opens MonoDiscActivity with the releases cached in MonoApp. The constructor
 * marks a MonoDiscActivity caller as fetching and onPostExecute clears that mark.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve discography asynchronously
 */

class DiscographyFetcher extends AsyncTask<Void, Void, Boolean> {

    /**
     * Caller to notify; its type decides how onPostExecute delivers the result.
     */
    private Activity _callingAct;
    private String _mbid;
    /**
     * Artist ids found by name when the given id yields nothing.
     */
    private List<String> _mbidList;
    private String _artist;

    /**
     * Both are passed through untouched to MonoDiscActivity.arrangeList once fetching succeeds.
     */
    private int _offset;
    private int _first;

    /**
     * Final merged and sorted result; it may be the caller's own list, which _getDiscography
     * clears and refills.
     */
    private ArrayList<Release> _releaseList;

    /**
     * Per-type buckets filled by _parseReleases; Mixtape/Street and DJ-mix releases go in the
     * album bucket.
     */
    private ArrayList<Release> _albumList;
    private ArrayList<Release> _liveList;
    private ArrayList<Release> _compilationList;
    private ArrayList<Release> _singleList;
    private ArrayList<Release> _epList;

    DiscographyFetcher(Activity callingAct, String artist, String mbid,
          ArrayList<Release> releaseList, int size, int first, int offset)  {

        _callingAct=callingAct;
        _artist=MonoApp.artistTidyName(artist);
        _mbid=mbid;
        _mbidList=null;
        _first=first;
        _offset=offset;

        // Set here and cleared at the end of onPostExecute, so the fetching mark covers the whole
        // task, background work included.
        if(_callingAct instanceof MonoDiscActivity) {
            ((MonoDiscActivity) _callingAct).setFetching();
        }

        // A caller-supplied list is kept and reused, so a MonoDiscActivity sees the new releases
        // through its own list when arrangeList runs.
        if(releaseList!=null||size!=0) {
            _releaseList=releaseList;
        }
        else {
            _releaseList=new java.util.ArrayList<>();
        }

        _albumList=new java.util.ArrayList<>();
        _liveList=new java.util.ArrayList<>();
        _compilationList=new java.util.ArrayList<>();
        _singleList=new java.util.ArrayList<>();
        _epList=new java.util.ArrayList<>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Any exception or error from the network or parsing leaves false, which onPostExecute
        // reports as no releases found.
        Boolean retval=false;
        try {
            retval = _getDiscography();
        }
        catch(Throwable o) {
            // Ignore
        }

        return retval;
    }

    @Override
    protected void onPostExecute(Boolean success)  {
        String noWebString;

        if(!success) {
            noWebString = "No Releases Found\n" + "for '" + _artist + "'";
            MonoContext.toastThis(_callingAct, noWebString, 100);
            BusySpin.stop();
        }
        else {
            // A MonoDiscActivity caller already holds _releaseList, so it only needs to rearrange
            // it; other callers get a new MonoDiscActivity instead.
            if(_callingAct instanceof MonoDiscActivity) {
                MonoDiscActivity theActivity=(MonoDiscActivity)_callingAct;
                BusySpin.stop();
                theActivity.arrangeList(_first, _offset);
            }
            else if(!_releaseList.isEmpty()) {
                Intent intent = new Intent(_callingAct, MonoDiscActivity.class);
                intent.putExtra("artist", _artist);
                intent.putExtra("mbid", _mbid);
                intent.putExtra("multi", "false");

                // The releases reach the new activity through the static MonoApp.cacheReleases,
                // wrapped as MonoPlaylist, not through the intent extras.
                ArrayList<MonoPlaylist> myReleases=new ArrayList<>();
                for (Release myRel : _releaseList) {
                    myReleases.add(new MonoPlaylist(myRel));
                }
                MonoApp.cacheReleases=myReleases;

                _callingAct.startActivity(intent);
            }
            else {
                String noRel="No Releases found\nfor '"+_artist+"'";
                MonoContext.toastThis(_callingAct, noRel, 0);
                BusySpin.stop();
            }
        }

        // Set done fetching
        if(_callingAct instanceof MonoDiscActivity) {

            ((MonoDiscActivity) _callingAct).resetFetching();
        }
    }

    /**
     * Returns the group's primary type, except that an album with a non-empty first secondary type
     * takes that instead: primary Album with secondary-types [Live] yields Live. Because retval is
     * set before the secondary lookup, a group with no secondary-types key still yields Album, and
     * a group with no primary-type yields null.
     */
    private String _getReleaseType(JSONObject relGroup) {

        if(relGroup==null) {
            return null;
        }
        String retval = null;

        try {
            retval = relGroup.getString("primary-type");
            if(retval!=null&&retval.equals("Album")) {
                // For albums, prefer the secondary type (e.g. Compilation, Live)
                JSONArray secondary= relGroup.getJSONArray("secondary-types");
                if(secondary!=null&&secondary.length()>0) {
                    String temp=(String) secondary.get(0);
                    if(temp!=null&&(!temp.isEmpty())) {
                        retval=temp;
                    }
                }
            }
        }
        catch (org.json.JSONException e) {
            // Ignore
        }

        return retval;
    }

    /**
     * Only these seven types are kept; an Album whose first secondary type is Soundtrack comes out
     * of _getReleaseType as Soundtrack and is rejected here.
     */
    private boolean _allowedType(final String type) {

        if(type==null) {
            return false;
        }

        if(type.equals("Album")||type.equals("Live")||
                type.equals("Compilation")||type.equals("EP")||type.equals("Single")
                ||type.equals("Mixtape/Street")||type.equals("DJ-mix")) {

            return true;
        }

        return false;
    }

    /**
     * Adds each allowed release group on one page to the buckets. dupSet carries the titles seen
     * so far across all pages of one artist id, so repeats are caught across page boundaries.
     */
    private void _parseReleases (JSONObject releasesIn,
                                 HashSet<String> dupSet)  {
        org.json.JSONObject relGroup;
        JSONArray releaseGroups;

        if(releasesIn==null)
            return;

        try {
            releaseGroups = releasesIn.getJSONArray("release-groups");
            if(releaseGroups!=null&&releaseGroups.length()!=0) {
                for(int i=0; i<releaseGroups.length(); i++){
                    relGroup=releaseGroups.getJSONObject(i);
                    if(relGroup!=null) {
                        String type = _getReleaseType(relGroup);
                        if(_allowedType(type)) {
                            String title = relGroup.getString("title");
                            if(title!=null){
                                // A missing first-release-date or id makes getString throw, and so
                                // does a date whose first four characters are not digits; each of
                                // these skips only this group.
                                try {
                                    Date date=null;
                                    String dateString =
                                            relGroup.getString("first-release-date");

                                    if (dateString!=null&&(!dateString.isEmpty())) {
                                        date = _getDate(dateString);
                                    }

                                    String idReleaseGroup=relGroup.getString("id");

                                    // For a repeated title, the first matching bucket entry is
                                    // looked up. It is removed only when both dates exist and the
                                    // earlier entry's year is later. The new group is added either
                                    // way, so an older earlier entry stays beside it.
                                    if (dupSet.contains(title)) {
                                        // Possible duplicate, but could be a different album
                                        String rel_alb = title;
                                        // Get the pre-existing version
                                        Release rel = null;
                                        for (Release r : _bucketReleases()) {
                                            if (r.getTitle().equals(rel_alb)) {
                                                rel = r;
                                                break;
                                            }
                                        }
                                        if (rel != null) {
                                            Date rel_adate = rel.getDate();
                                            if (date != null && rel_adate != null) {
                                                if (rel_adate.compareTo(date) > 0) {
                                                    // Pre-existing is more recent, delete it
                                                    _listRemove(rel);
                                                }
                                            }
                                            // and add this in
                                            _addRelease(title, date, type, idReleaseGroup);
                                        }
                                        continue;
                                    }
                                    else {
                                       dupSet.add(title);
                                    }
                                    _addRelease(title, date, type, idReleaseGroup);
                                }
                                catch(Exception ignore) {

                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Builds a Release for the current artist and id, marked as already having its info, and files
     * it by type.
     */
    private void _addRelease(String title, Date date, String type, String idRelGroup) {

        Release release = new Release();
        release.setArtist(_artist);
        release.setIdArtist(_mbid);
        release.setTitle(title);
        release.setDate(date);
        release.setType(type);
        release.setIdReleaseGroup(idRelGroup);
        release.setReleaseInfoFetched(true);
        _listAdd(release);
    }

    /**
     * Routes by type into the five buckets; _allowedType has already limited the type to the seven
     * handled here.
     */
    private void _listAdd(final Release rel_alb) {
        String type=rel_alb.getType();

        if (type.equals("Album")||type.equals("Mixtape/Street")||
          type.equals("DJ-mix")) {
            _albumList.add(rel_alb);
        } else if(type.equals("EP")) {
          _epList.add(rel_alb);
        } else if(type.equals("Live")) {
          _liveList.add(rel_alb);
        } else if(type.equals("Compilation")) {
          _compilationList.add(rel_alb);
        } else if(type.equals("Single")) {
          _singleList.add(rel_alb);
        }
    }

    /**
     * Mirrors _listAdd, so a release is removed from the same bucket it was added to.
     */
    private void _listRemove(final Release rel_alb) {
        String type=rel_alb.getType();

        if (type.equals("Album")||type.equals("Mixtape/Street")||
                type.equals("DJ-mix")) {
            _albumList.remove(rel_alb);
        } else if(type.equals("EP")) {
            _epList.remove(rel_alb);
        } else if(type.equals("Live")) {
            _liveList.remove(rel_alb);
        } else if(type.equals("Compilation")) {
            _compilationList.remove(rel_alb);
        } else if(type.equals("Single")) {
            _singleList.remove(rel_alb);
        }
    }

    /**
     * A fresh combined copy used only to search for a duplicate title; changes to it don't touch
     * the buckets.
     */
    private List<Release> _bucketReleases() {
        List<Release> all = new ArrayList<>(_albumList);
        all.addAll(_epList);
        all.addAll(_liveList);
        all.addAll(_compilationList);
        all.addAll(_singleList);
        return all;
    }

    /**
     * Sorts each bucket newest first, then appends them in the order album, EP, live, compilation,
     * single. The merged list is therefore grouped by type and dated within each group.
     */
    private void _sortReleaseList() {

        try {
            Collections.sort(_albumList, new MyComparator());
            Collections.sort(_epList, new MyComparator());
            Collections.sort(_liveList, new MyComparator());
            Collections.sort(_compilationList, new MyComparator());
            Collections.sort(_singleList, new MyComparator());
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        _releaseList.addAll(_albumList);
        _releaseList.addAll(_epList);
        _releaseList.addAll(_liveList);
        _releaseList.addAll(_compilationList);
        _releaseList.addAll(_singleList);
    }

    /**
     * Succeeds at the first artist id that reports any releases: the stored id first, then each id
     * MusicBrainz returns for the tidied name, in order.
     */
    private Boolean _getDiscography()  {

        Boolean gotRelease=false;

        if(_artist==null || _artist.isEmpty()) {
            return false;
        }
        // Clearing first keeps results from an earlier run of a reused list out of this one.
        _releaseList.clear();

        if(_mbid!=null&&!_mbid.isEmpty()) {
            gotRelease=_getReleases(_mbid);
        }

        if(!gotRelease) {
            _mbidList=MusicBrainz.getArtistIds(_artist);
            if (_mbidList != null && _mbidList.size() != 0) {
                for(String mbidArt : _mbidList) {
                    if (!gotRelease) {
                        gotRelease=_getReleases(mbidArt);
                    }
                }
            }
        }

        return gotRelease;
    }

    /**
     * Fetches the first page at offset 0 and reads the total count from it. It then fetches
     * further pages at multiples of MBLIMIT until the offset reaches the count: with a limit of
     * 100 and a count of 250, pages at 100 and 200 are fetched. It returns true whenever the count
     * is positive, even if every group was filtered out.
     */
    private Boolean _getReleases(String mbidArt) {

        Boolean retVal=false;
        JSONObject releasesIn=MusicBrainz.getReleases(mbidArt,0);
        if(releasesIn==null)
            return retVal;

        int relCount=0;
        int mbOffset;
        relCount= MonoApp.getJSONInt(releasesIn, MusicBrainz.countString());
        if(relCount>0) {
            // A new title set per artist id, shared by all of that id's pages.
            HashSet<String> dupSet=new HashSet<>();
            _parseReleases(releasesIn, dupSet);
            for (mbOffset = MusicBrainz.MBLIMIT; relCount > mbOffset;
                    mbOffset+= MusicBrainz.MBLIMIT) {
                releasesIn = MusicBrainz.getReleases(mbidArt, mbOffset);
                _parseReleases(releasesIn, dupSet);
            }
            _sortReleaseList();
            retVal=true;
        }
        return retVal;
    }

    /**
     * Keeps only the year, taken from the first four characters, so 1973-03-01 gives 1973; shorter
     * strings fall back to 1900. Month and day are set to fixed values, so sorting effectively
     * goes by year.
     */
    private Date _getDate(String relDate) {
        int year;
        Date aDate=new Date();
        if (relDate.length()>=4) {
            year=Integer.parseInt(relDate.substring(0, 4));
        }
        else {
            year=1900;
        }
        // the Date class bases its year in relation to 1900
        year-=1900;
        aDate.setYear(year);
        aDate.setMonth(1);
        aDate.setDate(1);

        return aDate;
    }

    /**
     * Orders newest first by comparing the second date to the first; when either date is missing
     * it puts the first argument ahead.
     */
    private class MyComparator implements Comparator<Release> {

        @Override
        public int compare(Release rel1, Release rel2) {

            Date date1 = rel1.getDate();
            Date date2= rel2.getDate();
            if(date1!=null&&date2!=null) {
                return rel2.getDate().compareTo(rel1.getDate());
            }
            return -1;
        }
    }

    /**
     * Wraps the name in double quotes and escapes it with prepURLString, so The Who becomes
     * %22The%20Who%22.
     */
    public static String fixArtist(String artist) {

        return MonoApp.prepURLString("\"" + artist + "\"");
    }
}
