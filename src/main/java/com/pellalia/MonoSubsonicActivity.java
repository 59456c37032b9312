/*
 * Serves as the settings screen for the Subsonic or Madsonic server connection and its download
 * storage. Values live in MonoSubsonic: the screen loads them, shows them in the form, and writes
 * them back from the test button or the storage radio group. The connection test reports back
 * through subsonicServerResponse, which shows the message in the status line on the UI thread. The
 * screen also opens the downloads dialog, shows the download count, and runs a guided help
 * sequence over the form.
 */
package com.pellalia;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.MonoShowcase.MonoShowcaseSequence;
import com.MonoShowcase.ShowcaseConfig;

/**
 * Implements SubsonicConnectionListener so the activity itself can receive the connection-test
 * result that the test button requests.
 */
public class MonoSubsonicActivity extends AppCompatActivity implements SubsonicConnectionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App-wide setup and the directory check run before the UI is built, so the form reads
        // data that is already prepared.
        MonoApp.initActivity(this);
        SubsonicUtils.checkSubsonicDirectories(this);

        _initializeUI();
    }

    private void _initializeUI() {
        /*
            Config Action Bar for this activity.
         */
        MonoContext.configActionBar(this, "Subsonic");

        // The layout must be set before any findViewById call below, or those lookups have no
        // views to find.
        setContentView(R.layout.subsonic);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Loads the stored server data first; every getter read below depends on it.
        MonoSubsonic.getSubsonicServerData();

        EditText temp = (EditText)findViewById(R.id.server);
        if (null != MonoSubsonic.getSubServer()) {
            temp.setText(MonoSubsonic.getSubServer());
        }

        String subType = MonoSubsonic.getSubType();
        // A missing type counts as Subsonic; any stored value other than "subsonic" selects the
        // Madsonic button.
        if (null == subType || subType.equals("subsonic")) {
            ((RadioButton) findViewById(R.id.subsonic)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.madsonic)).setChecked(true);
        }

        temp = (EditText)findViewById(R.id.port);
        if (null != MonoSubsonic.getSubPort()) {
            temp.setText(MonoSubsonic.getSubPort());
        }

        ((CheckBox) findViewById(R.id.https)).setChecked(MonoSubsonic.getSubHttps());

        temp = (EditText)findViewById(R.id.user);
        if (null != MonoSubsonic.getSubUser()) {
            temp.setText(MonoSubsonic.getSubUser());
        }

        temp = (EditText)findViewById(R.id.password);
        if (null != MonoSubsonic.getSubPassword()) {
            temp.setText(MonoSubsonic.getSubPassword());
        }

        String subStorage = MonoSubsonic.getSubStorage();
        // A missing or "internal" storage value selects internal storage. Any other value selects
        // removable storage, and _setPath makes that path the download directory.
        if (null == subStorage || subStorage.equals("internal")) {
            ((RadioButton) findViewById(R.id.internal)).setChecked(true);

            // The storage listener is only attached further down, so these setChecked calls do not
            // trigger a save; the directory is set directly here instead.
            _setPath(MonoSubsonic.getSubInternalPath());
        } else {
            ((RadioButton) findViewById(R.id.removable)).setChecked(true);

            _setPath(MonoSubsonic.getSubRemovablePath());
        }

        // With no removable path known, that option is disabled. updateSubDirDisplay enables it
        // again once a path exists.
        if (null == MonoSubsonic.getSubRemovablePath()) {
            ((RadioButton) findViewById(R.id.removable)).setEnabled(false);
        }

        ((RadioGroup) findViewById(R.id.storage)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton internalButton = (RadioButton) findViewById(R.id.internal);
                RadioButton removableButton = (RadioButton) findViewById(R.id.removable);

                String path = null;

                // If neither button is checked, path stays null and the directory is cleared. The
                // display then reads "Directory not set - test connection".
                if (internalButton.isChecked()) {
                    MonoSubsonic.setSubStorage("internal");
                    path = MonoSubsonic.getSubInternalPath();
                } else
                if (removableButton.isChecked()) {
                    MonoSubsonic.setSubStorage ("removable");
                    path = MonoSubsonic.getSubRemovablePath();
                }
                _setPath (path);

                // Save it now...
                MonoSubsonic.saveSubsonicServerData();
            }
        });

        updateSubDirDisplay();

        // The status line is only filled when the server is already known to be good; otherwise it
        // keeps the layout's text until a test runs.
        if (MonoSubsonic.isSubsonicServerOk()) {
            ((TextView)findViewById(R.id.status)).setText(MonoSubsonic.getSubServerType() + " Connection Good");
        }

        // Inside the anonymous listeners "this" is the listener, so the activity is captured here
        // for the test and dialog calls.
        final MonoSubsonicActivity subsonicActivity = this;

        Button testButton = (Button) findViewById(R.id.testbutton);

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save whatever is in the dialog
                MonoSubsonic.setSubServer(((EditText) findViewById(R.id.server)).getText().toString());
                // The type is derived from the Subsonic button alone; if it is unchecked,
                // "madsonic" is stored.
                MonoSubsonic.setSubType(((RadioButton)findViewById(R.id.subsonic)).isChecked() ? "subsonic" : "madsonic");
                MonoSubsonic.setSubPort(((EditText) findViewById(R.id.port)).getText().toString());
                MonoSubsonic.setSubHttps(((CheckBox) findViewById(R.id.https)).isChecked());
                MonoSubsonic.setSubUser(((EditText) findViewById(R.id.user)).getText().toString());
                MonoSubsonic.setSubPassword(((EditText) findViewById(R.id.password)).getText().toString());

                ((TextView)findViewById(R.id.status)).setText("Trying to contact server..."); // fill from remote test
                // Saving before the test keeps the entered values even if the connection fails.
                MonoSubsonic.saveSubsonicServerData();
                // This activity is passed for both arguments. As the listener, it gets the outcome
                // in subsonicServerResponse, which replaces the "Trying to contact server..."
                // text.
                MonoSubsonic.testSubsonicConnection(subsonicActivity, subsonicActivity);
            }
        });

        // View
        Button viewButton = (Button) findViewById(R.id.viewbutton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when at least one downloaded track is in the map; with
                // zero, a toast is shown instead.
                if (MonoSubsonic.getDownloadedTrackMapSize() > 0) {
                    FragmentManager fm = getSupportFragmentManager();
                    ManageDownloadsDialog managedialog = ManageDownloadsDialog.newInstance(subsonicActivity, "Some Title");
                    managedialog.show(fm, "some_name");
                } else {
                    MonoContext.toastThis("No Downloaded Tracks");
                }
            }
        });

        displayDownloadCount();
    }


    /**
     * The directory text shows the path only when a path is set and the server test has passed.
     * For example, a stored path with a failed server still shows "Directory not set - test
     * connection". The method also syncs the storage radios and the download count.
     */
    public void updateSubDirDisplay() {
        String path = MonoSubsonic.getSubDir();

        TextView dirname = ((TextView) findViewById(R.id.dirname));

        if (null == path || !MonoSubsonic.isSubsonicServerOk()) {
            dirname.setText("Directory not set - test connection");
        } else {
            dirname.setText(path);
        }

        // The path variable is reused here for the storage kind, not a directory.
        path = MonoSubsonic.getSubStorage();

        if (null == path || path.equals("internal")) {
            ((RadioButton) findViewById(R.id.internal)).setChecked(true);
        }

        // The removable option is enabled whenever a removable path exists, and it is checked only
        // if it is also the stored storage kind.
        if (null != MonoSubsonic.getSubRemovablePath()) {
            RadioButton removableButton = ((RadioButton) findViewById(R.id.removable));
            removableButton.setEnabled(true);
            if (null != path && path.equals("removable")) {
                removableButton.setChecked(true);
            }
        }

        displayDownloadCount();
    }

    /**
     * Sets the download directory and refreshes every dependent display in one step. Both the
     * initial load and the storage listener rely on this.
     */
    private void _setPath (String path) {
        MonoSubsonic.setSubDir(path);

        updateSubDirDisplay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MonoApp.MONO_PERMISSION_STORAGE: {
                // The length check guards against an empty result array, which can come back when
                // a permission request is interrupted.
                if (grantResults.length > 0) {
                    // the result is read but not acted on
                    int result = grantResults[0];
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the whole screen from a fresh layout and the stored data. Text typed but not
        // yet saved by the test button is replaced with the stored values.
        super.onConfigurationChanged(newConfig);

        // re-init the UI to pick up any changes based on logic
        _initializeUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This bundle has also been passed to onCreate.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MonoApp is reinitialised each time the activity returns to the foreground, not only on
        // create.
        MonoApp.reinitialize(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater themenu = getMenuInflater();

        themenu.inflate(R.menu.actionmenu, menu);

        // MonoApp gets the inflated menu so it can add to or adjust it for this activity.
        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Build the intent to go to the home screen
                Intent intent = new Intent(this, MonoHomeActivity.class);
                // An empty artist extra is passed along with the request to open the home screen.
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
                break;
            case R.id.item_overflow:
                MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_playlistdb), true);
                break;
            default:
                break;
        }

        // Every item, including unhandled ones, is reported as consumed.
        return true;
    }

    /*
        SubsonicConnectionListener implementation...
     */
    @Override
    public void subsonicServerResponse(boolean success, final String msg) {
        // The response may arrive off the UI thread, so the view update is posted to it. Newlines
        // become spaces, so "Error\nTimeout" shows as "Error Timeout" in the single status line.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.status)).setText(msg.replaceAll("\n", " "));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only results carrying MonoApp's request code are forwarded; all others are ignored
        // beyond the superclass call.
        if (requestCode == MonoApp.spotify_requestcode) {
            MonoApp.onSpotifyResult(resultCode, result);
        }
    }


    public void displayDownloadCount() {
        // The update is posted to the UI thread so callers on any thread can use it. A count of 3
        // shows as "3 Downloads".
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = MonoSubsonic.countDownloads().toString() + " Downloads";
                ((TextView) findViewById(R.id.managetxt)).setText(msg);
            }
        });
    }




    // Quick and dirty help...
    void showHelp() {
        // Thirteen steps run in form order from server to download count. The last step points at
        // the home button, uses "OK", and passes false for both trailing flags, unlike the others.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(50L); // 50 ms between each showcase view

        MonoShowcaseSequence sequence = new MonoShowcaseSequence(this);

        sequence.setConfig(config);
        sequence.addSequenceItem(findViewById(R.id.server), getString(R.string.monosubsonic_help_server), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.servertype), getString(R.string.monosubsonic_help_servertype), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.port), getString(R.string.monosubsonic_help_port), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.https), getString(R.string.monosubsonic_help_https), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.user), getString(R.string.monosubsonic_help_user), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.password), getString(R.string.monosubsonic_help_password), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.testbutton), getString(R.string.monosubsonic_help_test), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.status), getString(R.string.monosubsonic_help_status), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.storage), getString(R.string.monosubsonic_help_storage), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.dirname), getString(R.string.monosubsonic_help_dirname), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.viewbutton), getString(R.string.monosubsonic_help_view), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.managetxt), getString(R.string.monosubsonic_help_count), "Next", true, true);
        sequence.addSequenceItem(MonoApp.getHomeButtonView(this), getString(R.string.monosubsonic_help_home), "OK", false, false);

        sequence.start();
    }



}
