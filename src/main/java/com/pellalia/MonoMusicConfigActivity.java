/*
 * Lets the user order and enable music sources and switch track looping, storing both in shared
 * preferences. The source setting is one string of two-character pairs, a type letter then '1' or
 * '0'. getMusicSourceList parses it into MusicSourceItem objects, and _saveSourceList writes the
 * shown list back with the hidden types appended. Drag, drop and checkbox events change items in
 * the one list that the activity and its adapter share, and each change is saved at once. The
 * static helpers read the same preferences without needing an activity.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.MonoShowcase.MonoShowcaseSequence;
import com.MonoShowcase.ShowcaseConfig;

import java.util.ArrayList;

public class MonoMusicConfigActivity extends AppCompatActivity {

    /**
     * Preference key for the loop switch, holding "1" for on or "0" for off; doLoop treats a
     * missing value as on.
     */
    private static String LOOPSTATE = "LoopState";
    private static final int MAXLOOPCOUNT = 5;
    /**
     * Preference key for the source string of type/enabled pairs that getMusicSourceList parses.
     */
    private static String MUSICSOURCESTATE = "MusicStoreState";
    /**
     * Loops left before doLoop stops playback. It is static, so one count serves the whole process
     * until resetLoopCount restores MAXLOOPCOUNT.
     */
    private static Integer LOOPCOUNT = MAXLOOPCOUNT;
    /**
     * Checkbox and item of the device-files ('F') row while a media permission answer is pending.
     * A row click sets them, and onRequestPermissionsResult applies the answer to them.
     */
    private CheckBox _fileCheckBox;
    private MusicSourceItem _fileMusicSourceItem;
    /**
     * After _loadSourceList this is the same list object the adapter holds, so reorders made by
     * the adapter are what _saveSourceList writes.
     */
    private ArrayList<MusicSourceItem> _sourcelist = new ArrayList<MusicSourceItem>();
    private SourcelistArrayAdapter adapter;
    private DragNDropListView _theList;

    /**
     * Row currently being dragged; its isBeingDragged flag keeps its view invisible until
     * onStopDrag clears both.
     */
    private MusicSourceItem _draggedItem;

    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MonoApp.initActivity(this);

        MonoContext.configActionBar(this, "Config");

        _draggedItem = null;

        _initialize();

        // Must follow _initialize, which creates the adapter that _loadSourceList fills.
        _loadSourceList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Spotify authentication result
        if (requestCode == MonoApp.spotify_requestcode) {
            MonoApp.onSpotifyResult(resultCode, intent);
        }
    }

    /**
     * Returns false in every case.
     */
    static Boolean skipVevo() {
        return (false);
    }

    /**
     * Type letters sit at even indexes and flags are '0' or '1', so "U0" can only match the 'U'
     * pair. The result is true only when a string has been saved and that pair is not disabled;
     * with nothing saved it returns false.
     */
    static boolean isSubsonicChecked() {

        boolean retval = false;

        SharedPreferences settings = Util.getSharedPreferences(MonoApp.getApp());

        String MusicStoreState = settings.getString(MUSICSOURCESTATE, null);

        if (MusicStoreState != null) {
            retval = !MusicStoreState.contains("U0");
        }

        return (retval);
    }

    public static void resetLoopCount() {
        LOOPCOUNT = MAXLOOPCOUNT;
    }

    /**
     * With looping on, each call spends one from LOOPCOUNT and returns true while at least one
     * remains. Starting from 5, the first four calls leave 4, 3, 2 and 1 and return true. The
     * fifth reaches 0, refills the count, shows a toast, tells TrackPlayer to stop and returns
     * false. With looping off it returns false and leaves the count alone.
     */
    static boolean doLoop() {

        SharedPreferences settings = Util.getSharedPreferences(MonoApp.getApp());

        String loopstate = settings.getString(LOOPSTATE, null);

        boolean retval = false;

        if (loopstate == null || loopstate.equals("1")) {
            LOOPCOUNT--;
            if (LOOPCOUNT >= 1) {
                retval = true;
            } else {
                resetLoopCount();
                retval = false;

                MonoContext.toastThis(MonoApp.getApp(), "Playback stopped\nMax loop count reached", Toast.LENGTH_SHORT);
                TrackPlayer.notifyStop();
            }
        }

        return (retval);
    }

    static ArrayList<MusicSourceItem> getMusicSourceList(Boolean ignoreDisabled) {

        ArrayList<MusicSourceItem> tempList = new ArrayList<MusicSourceItem>();

        SharedPreferences settings = Util.getSharedPreferences(MonoApp.getApp());

        // The default, used when nothing is saved, holds all nine pairs in 18 characters.
        String MusicStoreState = settings.getString(MUSICSOURCESTATE, "F0" + "G0" + "Y1" + "C1" + "R1" + "D0" + "U1" + "V1" + "B1");

        int len = MusicStoreState.length();
        // Only even lengths from 10 to 18 are accepted, so every pair is complete; any other
        // stored value yields an empty list.
        if (!(len == 10 || len == 12 || len == 14 || len == 16 || len == 18))
            return (tempList);   // Just return empty list

        // We have updating to do...
        if (len == 10)
            MusicStoreState += "C1" + "U1" + "V1" + "B1";
        else if (len == 12)
            MusicStoreState += "U1" + "V1" + "B1";
        else if (len == 14)
            MusicStoreState += "V1" + "B1";
        else if (len == 16)
            MusicStoreState += "B1";

        // Shorter strings were padded above with the later types at their defaults. For example, a
        // 10-character string gains "C1U1V1B1", so the length is 18 from here on.
        len = MusicStoreState.length();

        int p = 0;
        // Reads two characters per item: the type letter, then the enabled flag.
        while (p < len) {
            MusicSourceItem item = new MusicSourceItem();

            item.type = MusicStoreState.charAt(p++);
            item.enabled = MusicStoreState.charAt(p++);

            // Skip Vevo and the other hidden source types
            if (item.type == 'V' || ((!MonoApp.includeStreamers()) && item.type == 'D') || (ignoreDisabled && item.enabled == '0') || item.type == 'G' || item.type == 'R' || item.type == 'B')
                continue;

            // For the default string, with ignoreDisabled false and streamers excluded, the result
            // is F0, Y1, C1, U1 in that order. With ignoreDisabled true, F is dropped as well.
            tempList.add(item);
        }

        return (tempList);
    }

    private void _loadSourceList() {
        // Passes false so disabled sources stay listed and can be re-enabled; the field and the
        // adapter end up holding the same new list.
        _sourcelist = getMusicSourceList(false);

        adapter.setList(_sourcelist);
    }

    /**
     * Writes the rows in their current order, then appends the types the list hides, so the string
     * stays 18 characters long. With streamers excluded, four rows plus "D1V0G0R0B0" make nine
     * pairs. The hidden types get these fixed flags rather than their earlier ones.
     */
    private void _saveSourceList() {

        String res = "";

        for (MusicSourceItem item : _sourcelist) {

            res += item.type;
            res += item.enabled;
        }

        // Append the hidden source types
        if (!MonoApp.includeStreamers())
            res += "D1";
        res += "V0";   // DISABLE V
        res += "G0" + "R0" + "B0";

        SharedPreferences settings = Util.getSharedPreferences(this);

        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(MUSICSOURCESTATE, res);
        // commit writes synchronously, so the string is stored before the caller continues.
        prefsEditor.commit();
    }

    /**
     * Builds a guided tour over a list row and the controls; the steps run in the order added and
     * end on the home button.
     */
    void showHelp() {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(50L); // 50 ms between each showcase view

        MonoShowcaseSequence sequence = new MonoShowcaseSequence(this);
        sequence.setConfig(config);

        /**
         * Create sequence example:
         * sequence.addSequenceItem(<VIEW>,<TITLE>,<BUTTONTEXT>,<SCALETEXT>,<TRACKON>)
         */

        View someView2 = _theList.getChildAt(2);
        // getChildAt counts only visible rows, so with fewer than three rows on screen the two row
        // steps are left out.
        if (someView2 != null) {
            sequence.addSequenceItem(someView2.findViewById(R.id.rowImageView), getString(R.string.monomusicconfig_help_source), "Next", true, true);
            sequence.addSequenceItem(someView2.findViewById(R.id.enabled), getString(R.string.monomusicconfig_help_enabled), "Next", true, true);
        }
        sequence.addSequenceItem(findViewById(R.id.localbutton), getString(R.string.monomusicconfig_help_local), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.toggleLoop), getString(R.string.monomusicconfig_help_toggle), "Next", true, true);
        sequence.addSequenceItem(MonoApp.getHomeButtonView(this), getString(R.string.monomusicconfig_help_home), "OK", false, false);

        sequence.start();
    }

    /**
     * Also run from onConfigurationChanged, where it rebuilds the views and a fresh adapter around
     * the existing _sourcelist without rereading preferences.
     */
    private void _initialize() {
        setContentView(R.layout.musicsource);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        Button local = (Button) findViewById(R.id.localbutton);


        // A true result from checkMediaStorePermission is reported as already granted; otherwise
        // any answer arrives in onRequestPermissionsResult.
        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PERMISSION REQUEST FOR MEDIA STORE CONTENT
                if (MediaStoreUtils.checkMediaStorePermission(MonoMusicConfigActivity.this))
                    MonoContext.toastThis("Media File Access already granted");
            }
        });


        ToggleButton toggleLoop = (ToggleButton) findViewById(R.id.toggleLoop);

        // Shows the saved loop state as doLoop() reads it (unset or "1" is on), without counting a loop.
        String loopstate = Util.getSharedPreferences(this).getString(LOOPSTATE, null);
        toggleLoop.setChecked(loopstate == null || loopstate.equals("1"));

        final ToggleButton toggleLoop1 = toggleLoop;
        toggleLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean state = toggleLoop1.isChecked();

                SharedPreferences settings = Util.getSharedPreferences(MonoMusicConfigActivity.this);
                SharedPreferences.Editor prefsEditor = settings.edit();

                // Stored as "1" or "0". apply updates the in-memory preferences at once, so the
                // next doLoop call sees the new value.
                String ttString = (state ? "1" : "0");

                prefsEditor.putString(LOOPSTATE, ttString);

                prefsEditor.apply();
            }
        });

        // The drag, drop and remove listeners below are field initializers, so they already exist
        // when they are passed in here.
        adapter = new SourcelistArrayAdapter(this, _sourcelist);

        _theList = (DragNDropListView) findViewById(R.id.thelist);
        _theList.setAdapter(adapter);
        _theList.setDropListener(_dropListener);
        _theList.setRemoveListener(_removeListener);
        _theList.setDragListener(_dragListener);
        _theList.setXOffset(MonoApp.convertDpToPixels(60));

        registerForContextMenu(_theList);

        _theList.setItemsCanFocus(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout for the new configuration; the list keeps its in-memory order and
        // flags.
        _initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu

        getMenuInflater().inflate(R.menu.actionmenu, menu);

        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Returns to the home screen with an empty artist extra.
                Intent parentActivityIntent = new Intent(this, MonoHomeActivity.class);
                parentActivityIntent.putExtra("artist", "");
                startActivity(parentActivityIntent);
                break;

            case R.id.item_overflow:

                // The overflow menu is anchored on the playlist action view.
                MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_playlistdb), true);

                break;

            case R.id.item_playlistdb:

                MonoApp.showPlaylistActionMenu(MonoMusicConfigActivity.this, findViewById(R.id.item_playlistdb));

                break;
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Rereads the saved sources on every resume, so on first start the list is loaded twice,
        // once by onCreate and again here.
        _loadSourceList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Applies a storage permission answer to the device-files row remembered by the last
        // checkbox click, then saves. If the request came from the local button, those fields hold
        // whatever the last row click left, possibly null, and only the save happens.
        switch (requestCode) {
            // Media store permission request
            case MonoApp.MONO_PERMISSION_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (_fileMusicSourceItem != null)
                        _fileMusicSourceItem.enabled = '1';

                } else {
                    // Permission denied: disable the device files source

                    if (_fileMusicSourceItem != null)
                        _fileMusicSourceItem.enabled = '0';

                    if (_fileCheckBox != null)
                        _fileCheckBox.setChecked(false);
                }

                // Saved on both outcomes so the stored flag matches the row.
                _saveSourceList();

            }
        }
    }

    /**
     * Drop and remove gestures are passed to the adapter; invalidateViews then redraws every
     * visible row.
     */
    private DropListener _dropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    adapter.onDrop(from, to);
                    _theList.invalidateViews();
                }
            };

    private RemoveListener _removeListener =
            new RemoveListener() {
                public void onRemove(int which) {
                    adapter.onRemove(which);
                    _theList.invalidateViews();
                }
            };

    private DragListener _dragListener =
            new DragListener() {

                // Marks the item so that getView renders its row invisible while it is held.
                public void onStartDrag(int itemIndex, int y) {

                    MusicSourceItem item = _sourcelist.get(itemIndex);
                    item.isBeingDragged = true;
                    _draggedItem = item;

                }

                // Clears the flag and refreshes the adapter so the row is visible again.
                public void onStopDrag(int itemIndex, int y) {
                    if (_draggedItem != null) {
                        _draggedItem.isBeingDragged = false;
                        _draggedItem = null;
                        adapter.notifyDataSetChanged();

                    }
                }

                public void onDrag(int x, int y, ListView listView) {
                }
            };

    /**
     * Caches a row's three child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class SourcelistHolder {
        private ImageView _imageView;
        private TextView _textView;
        private CheckBox _radioView;

        public SourcelistHolder(TextView textView, ImageView imageView, CheckBox radio) {

            _imageView = imageView;
            _textView = textView;
            _radioView = radio;
        }

        public TextView getTextView() {
            return _textView;
        }

        public ImageView getImageView() {
            return _imageView;
        }

        public CheckBox getRadioView() {
            return _radioView;
        }
    }

    /**
     * Serves rows from _list, which is the activity's _sourcelist object, and performs reorders
     * itself.
     */
    private class SourcelistArrayAdapter extends BaseAdapter implements RemoveListener, DropListener {
        private ArrayList<MusicSourceItem> _list;
        private LayoutInflater inflater;

        /**
         * ARGB colour set on a row while it is dragged.
         */
        int backgroundColor = 0xE0103010;
        /**
         * Starts as 0, a fully transparent colour, and is taken from the row's drawing cache
         * colour whenever a dragged row is bound.
         */
        int defaultBackgroundColor;

        public SourcelistArrayAdapter(Context context, ArrayList<MusicSourceItem> list) {
            _list = list;
            inflater = LayoutInflater.from(context);
        }

        public void setList(ArrayList<MusicSourceItem> list) {
            _list = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return _list.size();
        }

        public Object getItem(int position) {
            return _list.get(position);
        }

        public long getItemId(int position) {
            // Ids are positions, so they change after every reorder.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final MusicSourceItem item = (MusicSourceItem) getItem(position);

            ImageView imageView = null;
            TextView textView = null;
            CheckBox radioView = null;

            // Rows are recycled: a new view is inflated only when none is passed in.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.musicsourcerow, null);

                imageView = (ImageView) convertView.findViewById(R.id.rowImageView);
                textView = (TextView) convertView.findViewById(R.id.description);
                radioView = (CheckBox) convertView.findViewById(R.id.enabled);

                final SourcelistHolder holder = new SourcelistHolder(textView,
                        imageView, radioView);

                convertView.setTag(holder);

            } else {
                SourcelistHolder holder = (SourcelistHolder) convertView.getTag();

                imageView = holder.getImageView();
                textView = holder.getTextView();
                radioView = holder.getRadioView();
            }

            // The tags point every child at the item bound now, so the click listener acts on the
            // current item, not on the one the recycled view first showed.
            textView.setTag(item);
            imageView.setTag(item);
            radioView.setTag(item);

            // Set again on every bind because the same checkbox serves different items over time.
            radioView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    MusicSourceItem item = (MusicSourceItem) v.getTag();

                    CheckBox rb = (CheckBox) v;

                    // Clears any earlier pending device-files row so that a later permission
                    // answer cannot update a stale one.
                    _fileCheckBox = null;
                    _fileMusicSourceItem = null;

                    if (rb.isChecked()) {

                        // Enabling device files needs media permission. With permission, the item
                        // is enabled and saved now. Without it, the box stays ticked while the
                        // item keeps its old flag until onRequestPermissionsResult sets or reverts
                        // it.
                        if (item.type == 'F') {
                            _fileCheckBox = rb;
                            _fileMusicSourceItem = item;

                            if (MediaStoreUtils.checkMediaStorePermission(MonoMusicConfigActivity.this)) {
                                item.enabled = '1';
                                _saveSourceList();
                            }

                            // Otherwise onRequestPermissionsResult completes this
                            return;
                        }

                        item.enabled = '1';
                        _saveSourceList();
                    } else {
                        item.enabled = '0';
                        _saveSourceList();
                    }
                }
            });

            switch (item.type) {

                case 'F':

                    imageView.setImageResource(R.drawable.filebtn);

                    textView.setText("DEVICE FILES");

                    break;

                case 'Y':

                    imageView.setImageResource(R.drawable.youtubebtn);

                    textView.setText("YOUTUBE");

                    break;

                case 'C':

                    imageView.setImageResource(R.drawable.soundcloudbtn);

                    textView.setText("SOUNDCLOUD");

                    break;

                case 'U':

                    imageView.setImageResource(R.drawable.subbtn);

                    textView.setText("SUBSONIC");

                    break;
            }

            if (item.enabled == '1')
                radioView.setChecked(true);
            else
                radioView.setChecked(false);

            // A dragged row keeps its place but is invisible; other rows get the remembered
            // default background back.
            if (item.isBeingDragged) {
                convertView.setVisibility(View.INVISIBLE);
                defaultBackgroundColor = convertView.getDrawingCacheBackgroundColor();
                convertView.setBackgroundColor(backgroundColor);

            } else {

                convertView.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(defaultBackgroundColor);
            }

            return convertView;
        }

        /**
         * Moves by removing and then inserting, so 'to' counts positions after the removal: [F, Y,
         * C, U] dropped from 0 to 2 becomes [Y, C, F, U]. Equal indexes return early without a
         * save.
         */
        public void onDrop(int from, int to) {
            if (from == to)
                return;

            _list.add(to, _list.remove(from));
            // The save must come after the move because _saveSourceList serializes _sourcelist,
            // which is this same list.
            _saveSourceList(); // KEEP AT THIS END


            // Uses the activity's adapter field, which is this adapter once _initialize has run.
            MonoMusicConfigActivity.this.adapter.notifyDataSetChanged();
        }

        public void onRemove(int which) {

        }

    }

}
