/*
 * Keeps the media server settings, the connection state and a saved map of downloaded tracks in
 * static fields shared across the app. Settings move between these fields and the app's private
 * SharedPreferences, and buildSubsonicUrl turns them into REST request URLs with an auth suffix
 * chosen by _subAuthType. testSubsonicConnection reloads the saved settings and pings the server
 * on a background thread, stepping through token, hex and clear-password auth until one works. It
 * then records the result, notifies a listener and refreshes the directory display on the UI
 * thread. The download map is serialized into the directory chosen by createSubsonicSubdir, so
 * that call must come before loadDownloadedTrackMap for the map to reach disk.
 */
package com.pellalia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class MonoSubsonic
{
    /**
     * Preference keys in the "com.pellalia" file; SUBSONIC_OK is written only by setSubOk and read
     * only by subWasOkBefore, never by getSubsonicServerData.
     */
    private static final String SUBSONIC_SERVER      = "prefs.subsonicserver";
    private static final String SUBSONIC_TYPE        = "prefs.subsonictype";
    private static final String SUBSONIC_USER        = "prefs.subsonicuser";
    private static final String SUBSONIC_PASSWORD    = "prefs.subsonicpassword";
    private static final String SUBSONIC_PORT        = "prefs.subsonicport";
    private static final String SUBSONIC_HTTPS       = "prefs.subsonichttps";
    private static final String SUBSONIC_STORAGE     = "prefs.subsonicstorage";
    private static final String SUBSONIC_DIR         = "prefs.subsonicdir";
    private static final String SUBSONIC_OK          = "prefs.subsonicok";

    private static String  _subServer = null;			// server address
    private static String  _subType = null;   		    // server type
    private static String  _subUser = null;   			// login info
    private static String  _subPassword = null;   		// login info
    private static String  _subPort = null;   		    // server port
    /**
     * Unboxed by buildSubsonicUrl and saveSubsonicServerData, so it must be set by
     * getSubsonicServerData or setSubHttps before either runs.
     */
    private static Boolean _subHttps = null;            // server protocol
    private static String  _subStorage = null;   		// root path of (sub)storage media
    private static String  _subDir = null;   		    // dir to save subsonic files
    private static String  _subPhone = null;   		    // phone internal path
    private static String  _subCard = null;   		    // phone removable path
    /**
     * In-memory result for this process, separate from the persisted SUBSONIC_OK flag; cleared at
     * the start of every ping and set true only at the end of a successful test.
     */
    private static Boolean _subOk = false;               // connection established or not
    /**
     * Stops checkSubsonicConnectionOnce from testing again until resetSubTested clears it.
     */
    private static Boolean _subTestedOnce = false;      // connection tested or not
    /**
     * Reset to MD5 by each connection test and left at whichever method worked, so later
     * buildSubsonicUrl calls reuse that method.
     */
    private static SubsonicAuthType _subAuthType = SubsonicAuthType.MD5;    // auth type
    /**
     * Null until loadDownloadedTrackMap runs; getEntryFromDownloadMap looks entries up by keys of
     * the form pa:pt, while deleteEntryFromDownloadMap removes by the entry's trackID.
     */
    private static HashMap<String, MSEntry> _downloadedTrackMap = null;
    private static File _subTrackMapDir = null;         // used to load/save track map
    /**
     * Salt and token persist between calls so buildSubsonicUrl with newToken false reuses the last
     * generated pair.
     */
    private static String _subSalt = null;              // used for salt
    private static String _subToken = null;             // md5 token

    static void resetSubTested()    { _subTestedOnce = false;  }

    //-----------------------------------------------------------------------
    // server settings accessors
    //-----------------------------------------------------------------------
    static String getSubServer()    { return _subServer; }
    static void setSubServer(String s) { _subServer = s; }

    static String getSubType()    { return _subType; }
    static void setSubType(String s) { _subType = s; }

    static String getSubStorage()    { return _subStorage; }
    static void setSubStorage(String s) { _subStorage = s; }

    static String getSubPort()    { return _subPort; }
    static void setSubPort(String s) { _subPort = s; }

    static Boolean getSubHttps()    { return _subHttps; }
    static void setSubHttps(Boolean b) { _subHttps = b; }

    static String getSubUser()    { return _subUser; }
    static void setSubUser(String s) { _subUser = s; }

    static String getSubPassword()    { return _subPassword; }
    static void setSubPassword(String s) { _subPassword = s; }

    static String getSubDir()    { return _subDir; }

    //-----------------------------------------------------------------------
    // getSubCertificateName()
    //-----------------------------------------------------------------------
    public static String getSubCertificateName()
    {
        // Any non-null type other than exactly "subsonic" (case-sensitive) selects the second
        // certificate; a null type keeps the default.
        String certName = "subsonic.cer";
        if (_subType != null && !_subType.equals("subsonic"))
            certName = "madsonic.cer";
        return certName;
    }

    //-----------------------------------------------------------------------
    // getSubsonicServerData()
    //-----------------------------------------------------------------------
    static void getSubsonicServerData()
    {
        // Overwrites every in-memory setting, including values set through the setters but not yet
        // saved; missing keys become null, and https becomes false. The phone and card paths are
        // not touched.
        SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);
        _subServer = prefs.getString(SUBSONIC_SERVER, null);
        _subType = prefs.getString(SUBSONIC_TYPE, null);
        _subUser = prefs.getString(SUBSONIC_USER, null);
        _subPassword = prefs.getString(SUBSONIC_PASSWORD, null);
        _subPort = prefs.getString(SUBSONIC_PORT, null);
        _subHttps = prefs.getBoolean(SUBSONIC_HTTPS, false);
        _subStorage = prefs.getString(SUBSONIC_STORAGE, null);
        _subDir = prefs.getString(SUBSONIC_DIR, null);
    }

    static void saveSubsonicServerData()
    {
        SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);
        // apply() writes in the background; putBoolean takes a primitive, so _subHttps must be
        // non-null here.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SUBSONIC_SERVER, _subServer);
        editor.putString(SUBSONIC_TYPE, _subType);
        editor.putString(SUBSONIC_USER, _subUser);
        editor.putString(SUBSONIC_PASSWORD, _subPassword);
        editor.putString(SUBSONIC_PORT, _subPort);
        editor.putBoolean(SUBSONIC_HTTPS, _subHttps);
        editor.putString(SUBSONIC_STORAGE, _subStorage);
        editor.putString(SUBSONIC_DIR, _subDir);
        editor.apply();
    }

    //-----------------------------------------------------------------------
    // subWasOkBefore()
    //-----------------------------------------------------------------------
    static Boolean subWasOkBefore()
    {
        SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);
        // Persisted outcome of the last connection test; it survives restarts, unlike _subOk.
        return prefs.getBoolean(SUBSONIC_OK, false);
    }

    private static void setSubOk(Boolean ok)
    {
        // Persists the flag only; _subOk is set separately by the caller.
        SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SUBSONIC_OK, ok);
        editor.apply();
    }

    //-----------------------------------------------------------------------
    // setSubDirs()
    //-----------------------------------------------------------------------
    static void setSubDirs(String s, String c)
    {
        _subPhone = s;
        _subCard = c;
    }

    static String getSubInternalPath() { return _subPhone; }
    static String getSubRemovablePath() { return _subCard; }

    //-----------------------------------------------------------------------
    // setSubDir()
    //-----------------------------------------------------------------------
    static void setSubDir(String s)
    {
        // Persists the directory immediately, unlike the other setters, which only take effect on
        // disk after saveSubsonicServerData.
        SharedPreferences prefs = MonoApp.getApp().getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SUBSONIC_DIR, s);
        editor.apply();
        _subDir = s;
    }

    //-----------------------------------------------------------------------
    // checkSubsonicConnectionOnce()
    //-----------------------------------------------------------------------
    static void checkSubsonicConnectionOnce(Activity ua)
    {
        // With no network it returns without marking the test done, so a later call can still try.
        if (!MonoApp.isNetworkAvailable())
            return;
        // The flag is set as soon as the test thread starts, not when it finishes, so a second
        // call during a running test does nothing.
        if (_subOk == false && !_subTestedOnce) {
            testSubsonicConnection(ua, MonoApp.getApp());
            _subTestedOnce = true;
        }
    }

    //-----------------------------------------------------------------------
    // isSubsonicServerOk()
    //-----------------------------------------------------------------------
    public static Boolean isSubsonicServerOk()
    {
        return _subOk;
    }

    //-----------------------------------------------------------------------
    // areSubsonicServerCredentialsOk()
    //-----------------------------------------------------------------------
    static Boolean areSubsonicServerCredentialsOk()
    {
        // Port is not checked here, although testSubsonicConnection requires it non-null; empty
        // strings fail here but pass that method's null checks.
        return (_subServer != null && !_subServer.isEmpty()
                && _subUser != null && !_subUser.isEmpty()
                && _subPassword != null && !_subPassword.isEmpty());
    }

    //-----------------------------------------------------------------------
    // genSubSalt()
    //-----------------------------------------------------------------------
    private static String genSubSalt()
    {
        // generate a random salt for token auth
        // send "&u=<username>&s=<salt>&t=<your token>" to subsonic
        SecureRandom random = new SecureRandom();
        // 50 random bits in base 32 give at most 10 digits (5 bits each); %10s pads shorter
        // results with leading spaces, which become '0', so the salt is always 10 characters, e.g.
        // value 31 gives "v" and then "000000000v".
        _subSalt = String.format("%10s",
                new BigInteger(50, random).toString(32)).replace(' ', '0');
        return _subSalt;
    }

    //-----------------------------------------------------------------------
    // genSubToken()
    //-----------------------------------------------------------------------
    private static void genSubToken(String password, String salt)
    {
        // Token is the lowercase hex MD5 of password followed by salt, 32 characters long.
        String token = null;
        try {
            String temp = password + salt;
            StringBuilder sb = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(temp.getBytes("UTF-8"));
            byte[] digest = md.digest();
            // OR-ing with 0xFFFFFF00 yields an eight-digit hex string ending in the byte, and
            // substring(6) keeps those two digits with any leading zero, e.g. byte 0x0A gives
            // "ffffff0a" and then "0a".
            for (byte b : digest) {
                // two hex digits per byte
                sb.append(Integer.toHexString((b & 0xFF) | 0xFFFFFF00).substring(6));
            }
            token = sb.toString();
        } catch (Exception ex) {
            // Any exception leaves token null, and that null is stored as the current token.
            ex.getMessage();
        }
        _subToken = token;
    }

    //-----------------------------------------------------------------------
    // buildSubsonicUrl()
    //
    // s  - salt (random)
    // t  - md5 of salt+password
    // p  - clear password
    // p="enc:"+hex_password
    //-----------------------------------------------------------------------
    // servicename - "ping", "getAlbum", etc.
    // newToken - generate a fresh salt and token
    //-----------------------------------------------------------------------
    public static String buildSubsonicUrl(String serviceName, boolean newToken)
    {
        // Stays null when no server is set, and the caller receives null.
        String fullUrlString = null;

        if (_subServer != null)
        {
            boolean isSubsonicOrg = false;
            int length = _subServer.length();
            // The 13-character check matches the length of both hosted suffixes, so substring
            // never runs past the start of the string.
            if (_subServer != null && length > 13) {
                String s = _subServer.substring(length - 13, length);
                if (s.equalsIgnoreCase(".subsonic.org") || s.equalsIgnoreCase(".madsonic.org"))
                    isSubsonicOrg = true;
            }

            String serverUrl;
            // Servers with either hosted suffix always use http and never get the port appended,
            // whatever the https and port settings say.
            if (isSubsonicOrg || !_subHttps)
                serverUrl = "http://" + _subServer;
            else
                serverUrl = "https://" + _subServer;

            if (!isSubsonicOrg && _subPort != null && !_subPort.isEmpty())
                serverUrl = serverUrl + ":" + _subPort;

            fullUrlString = serverUrl + "/rest/" + serviceName + "?";
            fullUrlString += "u=" + _subUser;
            fullUrlString += _subsonicAuth(newToken);
            // Fixed API version 1.1.0, client name "mono" and JSON response format for every
            // request.
            fullUrlString += "&v=1.1.0&c=mono&f=json";
        }

        return fullUrlString;
    }

    //-----------------------------------------------------------------------
    // _subsonicAuth()
    //-----------------------------------------------------------------------
    private static String _subsonicAuth(boolean newToken)
    {
        String authString = null;
        // newToken only matters for MD5; with false, the previous salt and token are sent, and
        // both are null if none was ever generated.
        switch (_subAuthType) {
            case MD5:               // token/salt
                if (newToken)
                    genSubToken(_subPassword, genSubSalt());
                String p2 = "&t=" + _subToken + "&s=" + _subSalt;
                authString = p2;
                break;
            case HEX:
                // getBytes() uses the platform default charset, and encodeHex gives two lowercase
                // hex chars per byte, e.g. password "ab" becomes "enc:6162".
                byte[] data = _subPassword.getBytes();
                p2 = "&p=enc:" + String.valueOf(Hex.encodeHex(data));
                authString = p2;
                break;
            case NONE:
                String p1 = "&p=" + _subPassword;
                authString = p1;
                break;
            default:
                p1 = "&p=" + _subPassword;
                authString = p1;
                break;
        }
        return authString;
    }

    //-----------------------------------------------------------------------
    // _subsonicServerPingGood()
    //-----------------------------------------------------------------------
    private static Boolean _subsonicServerPingGood()
    {
        // Create the ping URL string
        Boolean pingResult = false;
        // Cleared before each attempt so a failed ping always leaves the in-memory state false.
        _subOk = false;
        // Each ping generates a new salt and token.
        String searchURLString = buildSubsonicUrl("ping.view", true);
        String certName = getSubCertificateName();
        String jsonString = SslUtils.getJSON_SSL(searchURLString, certName);
        // An empty reply counts as a failed ping.
        if (jsonString.length() == 0)
            return pingResult;

        // parse the json data to extract the ping response
        try {
            JSONObject responseObject = new JSONObject(jsonString);
            responseObject = MonoApp.getJSONObject(responseObject, "subsonic-response");
            // A reply that parses as JSON but lacks "subsonic-response" still counts as success;
            // when the object is present, status must be present and not "failed".
            if (responseObject != null) {
                String status = MonoApp.getJSONString(responseObject, "status");
                if (status == null || status.equals("failed"))
                    return pingResult;
            }
            pingResult = true;
        } catch (JSONException ex) {
            return pingResult;
        }

/*
{
  "subsonic-response": {
    "status": "ok",
    "version": "1.12.0",
    "xmlns": "http://subsonic.org/restapi"
  }
}
*/
        return pingResult;
    }

    //-----------------------------------------------------------------------
    // testSubsonicConnection()
    //-----------------------------------------------------------------------
    static void testSubsonicConnection(final Activity activity, SubsonicConnectionListener callback)
    {
        // Reloads saved settings, discarding unsaved in-memory edits, so new values must go
        // through saveSubsonicServerData before testing them.
        getSubsonicServerData();
        SslUtils.resetSubsonicResolvedHost();
        // Falls back to the app itself as the listener when none is passed.
        final SubsonicConnectionListener subResponder =
                (callback != null) ? callback : MonoApp.getApp();
        // Only null is rejected here; empty strings still start a test.
        if (_subServer != null && _subUser != null && _subPassword != null && _subPort != null)
        {
            // Network work runs on this thread, and the listener is called from it rather than
            // from the UI thread; only _updateDirDisplay switches to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    _subOk = false;
                    // try md5 token auth, then hex password, then clear password
                    _subAuthType = SubsonicAuthType.MD5;
                    // Up to seven pings: three with MD5 token auth (a new salt each time), three
                    // with hex-encoded password, then one with the clear password.
                    Boolean isOk = _subsonicServerPingGood();
                    if (!isOk) { isOk = _subsonicServerPingGood();
                        if (!isOk) { isOk = _subsonicServerPingGood();
                            if (!isOk) { _subAuthType = SubsonicAuthType.HEX;
                                if (!isOk) { isOk = _subsonicServerPingGood();
                                    if (!isOk) { isOk = _subsonicServerPingGood();
                                        if (!isOk) { isOk = _subsonicServerPingGood();
                                            if (!isOk) { _subAuthType = SubsonicAuthType.NONE;
                                                if (!isOk) { isOk = _subsonicServerPingGood();
                                                    if (!isOk) {
                                                        // On total failure it persists false, reports,
                                                        // refreshes and returns early, leaving _subAuthType
                                                        // at NONE.
                                                        setSubOk(false);
                                                        subResponder.subsonicServerResponse(true,
                                                                getSubServerType() + " \nLogin Failed");
                                                        _updateDirDisplay(activity);
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Success order matters: listener, persisted flag and directory check all
                    // happen before _subOk becomes true, so isSubsonicServerOk reports true only
                    // after checkSubsonicDirectories returns.
                    if (subResponder != null)
                        subResponder.subsonicServerResponse(true, getSubServerType() + " \nConnection Good");
                    setSubOk(true);
                    SubsonicUtils.checkSubsonicDirectories(activity);
                    _subOk = true;
                    _updateDirDisplay(activity);
                }
            }.start();
        }
        else
        {
            // Missing settings are reported at once on the calling thread with false as the first
            // argument, while thread results pass true.
            if (subResponder != null)
                subResponder.subsonicServerResponse(false, "Please Enter\nSubsonic Credentials");
            setSubOk(false);
            _updateDirDisplay(activity);
        }
    }

    //-----------------------------------------------------------------------
    // _updateDirDisplay()
    //-----------------------------------------------------------------------
    private static void _updateDirDisplay(Activity activity)
    {
        // Only a MonoSubsonicActivity is refreshed, and the update is posted to its UI thread
        // because this is also called from the test thread.
        if (activity != null && activity instanceof MonoSubsonicActivity) {
            final MonoSubsonicActivity monoActivity = (MonoSubsonicActivity) activity;
            monoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    monoActivity.updateSubDirDisplay();
                }
            });
        }
    }

    static String getSubServerType()
    {
        // Same rule as getSubCertificateName: only a non-null type other than "subsonic" selects
        // the second label.
        String serverTypeString = "Subsonic";
        if (_subType != null && !_subType.equals("subsonic"))
            serverTypeString = "Madsonic";
        return serverTypeString;
    }

    //-----------------------------------------------------------------------
    // DownloadedTrackMap Methods
    //-----------------------------------------------------------------------
    static Integer countDownloads()
    {
        // Does not load the map, so it reports 0 until loadDownloadedTrackMap has run;
        // getDownloadedTrackMapSize loads first.
        Integer count = 0;
        if (_downloadedTrackMap != null)
            count = _downloadedTrackMap.size();
        return count;
    }

    static int getDownloadedTrackMapSize()
    {
        loadDownloadedTrackMap();
        return (_downloadedTrackMap != null) ? _downloadedTrackMap.size() : 0;
    }

    static void addToDownloadMap(String key, MSEntry mse)
    {
        // Ignored when the entry is null, the map is not loaded or the key already exists, so the
        // first entry for a key is kept; each addition rewrites the whole file.
        if (mse == null)
            return;
        if (_downloadedTrackMap != null && _downloadedTrackMap.get(key) == null) {
            _downloadedTrackMap.put(key, mse);
            _saveDownloadedTrackMap();
        }
    }

    static void removeDownloadedTrack(MSEntry mse)
    {
        // Deletes the track file, drops the entry, deletes the album art only if no remaining
        // entry shares its artPath, then saves and removes the track from the media store; delete
        // failures are toasted but do not stop the rest.
        if (_downloadedTrackMap != null && _downloadedTrackMap.containsValue(mse))
        {
            File file;
            if (mse != null) {
                file = new File(mse.trackFile);
                if (file.exists() && !file.delete())
                    MonoContext.toastThis("Failed to delete: " + mse.trackFile);
                String albumArt = mse.artPath;
                // Removed before the scan so the entry's own artPath does not count as a remaining
                // reference.
                deleteEntryFromDownloadMap(mse);
                boolean hasAlbumRefs = false;
                for (MSEntry mseTemp : _downloadedTrackMap.values()) {
                    // Every remaining entry's artPath must be non-null for this comparison.
                    if (mseTemp.artPath.equals(albumArt)) {
                        hasAlbumRefs = true;
                        break;
                    }
                }
                if (!hasAlbumRefs) {
                    file = new File(albumArt);
                    if (file.exists() && !file.delete())
                        MonoContext.toastThis("Failed to delete: " + albumArt);
                }
                _saveDownloadedTrackMap();
                MediaStoreUtils.removeTrackFromMediaStore(mse);
            }
        }
    }

    /**
     * Returns null when the map is not loaded, and all entries for a null or empty filter.
     * Otherwise it does a case-insensitive substring match on artist, title or filetype, so "MP3"
     * matches filetype "mp3". Order follows HashMap iteration.
     */
    static ArrayList<MSEntry> getDownloadMapAsList(String filter)
    {
        ArrayList<MSEntry> downloadList = null;
        if (_downloadedTrackMap != null) {
            downloadList = new ArrayList<>();
            if (filter != null && !filter.isEmpty()) {
                String lowerFilter = filter.toLowerCase();
                for (MSEntry mse : _downloadedTrackMap.values()) {
                    if (mse.artist.toLowerCase().contains(lowerFilter)
                            || mse.title.toLowerCase().contains(lowerFilter)
                            || mse.filetype.toLowerCase().contains(lowerFilter))
                        downloadList.add(mse);
                }
            } else
                downloadList.addAll(_downloadedTrackMap.values());
        }
        return downloadList;
    }

    static MSEntry getEntryFromDownloadMap(String pa, String pt)
    {
        MSEntry entry = null;
        if (_downloadedTrackMap != null &&
                pa != null && !pa.isEmpty() && pt != null && !pt.isEmpty()) {
            // E.g. pa "X" and pt "Y" look up key "X:Y"; null or empty parts return null without a
            // lookup.
            String testKey = pa + ":" + pt;
            entry = _downloadedTrackMap.get(testKey);
        }
        return entry;
    }

    static void deleteEntryFromDownloadMap(MSEntry mse)
    {
        // Does not save the file; removeDownloadedTrack saves afterwards.
        if (mse != null && _downloadedTrackMap != null)
            _downloadedTrackMap.remove(mse.trackID);
    }

    //---------------------------------------
    // save/load track map
    //---------------------------------------
    private static File getTrackMapDir()
    {
        return _subTrackMapDir;
    }

    private static File _getTrackMapFile()
    {
        File fileTrackMap = null;
        File dir = getTrackMapDir();
        if (dir != null) {
            // When no track map directory has been set, no file is returned, so loading yields an
            // empty map and saving writes nothing.
            String fullPathName = dir.getPath() + "/msdownload.ser";
            fileTrackMap = new File(fullPathName);
        }
        return fileTrackMap;
    }

    static void loadDownloadedTrackMap()
    {
        // Loads only once; later calls do nothing even if the track map directory changes
        // afterwards.
        if (_downloadedTrackMap == null)
        {
            try {
                File fileTrackMap = _getTrackMapFile();
                if (fileTrackMap != null && fileTrackMap.exists()) {
                    FileInputStream fileInput = new FileInputStream(fileTrackMap);
                    ObjectInputStream objectInput = new ObjectInputStream(fileInput);
                    // Any read or class error falls back to an empty map, losing the saved entries
                    // from memory.
                    _downloadedTrackMap = (HashMap) objectInput.readObject();
                } else {
                    _downloadedTrackMap = new HashMap<>();
                }
            } catch (IOException | ClassNotFoundException ex) {
                ex.getMessage();
                _downloadedTrackMap = new HashMap<>();
            }
        }
    }

    private static void _saveDownloadedTrackMap()
    {
        try {
            File fileTrackMap = _getTrackMapFile();
            if (fileTrackMap != null) {
                // Rewrites the whole file on every save; IO errors are swallowed.
                FileOutputStream fileOutput = new FileOutputStream(fileTrackMap);
                ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
                objectOutput.writeObject(_downloadedTrackMap);
                objectOutput.flush();
                objectOutput.close();
                fileOutput.close();
            }
        } catch (IOException ex) {
            ex.getMessage();
        }
    }

    //---------------------------------------
    // createSubsonicSubdir()
    //---------------------------------------
    static String createSubsonicSubdir(File mediaDir, boolean setTrackMap)
    {
        // Builds mediaDir/subsonic/<server>, plus mediaDir/subsonic/_trackmap when setTrackMap is
        // set, and returns the server directory path. It returns null when mediaDir is missing, no
        // server is set or a directory could not be made.
        if (mediaDir == null || !mediaDir.exists())
            return null;
        File subsonicDir = new File(mediaDir, "subsonic");
        if (!subsonicDir.exists() && !subsonicDir.mkdir())
            MonoContext.toastThis("Failed to create subsonic directory");
        if (subsonicDir.isDirectory()) {
            if (setTrackMap) {
                // _subTrackMapDir is set even if mkdir fails, and before the server check, so the
                // track map location is set even when no server is configured.
                _subTrackMapDir = new File(subsonicDir, "_trackmap");
                if (!_subTrackMapDir.exists() && !_subTrackMapDir.mkdir())
                    MonoContext.toastThis("Failed to create _trackmap directory");
            }
            String server = getSubServer();
            if (server == null || server.isEmpty())
                return null;
            File mediaServerDir = new File(subsonicDir, server);
            if (!mediaServerDir.exists() && !mediaServerDir.mkdir())
                MonoContext.toastThis("Failed to create directory: " + server);
            if (mediaServerDir.isDirectory())
                return mediaServerDir.getPath();
        }
        return null;
    }

    //---------------------------------------
    // checkWritePermission()
    //---------------------------------------
    static boolean checkWritePermission(Activity callingActivity)
    {
        boolean hasPermission = false;
        // Checks only write permission; if it is missing, it requests write and read together and
        // returns false, and the grant arrives later through the activity's permission callback.
        int permissionCheck = ContextCompat.checkSelfPermission(MonoApp.getApp(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            hasPermission = true;
        else if (callingActivity != null) {
            try {
                ActivityCompat.requestPermissions(callingActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        MonoApp.MONO_PERMISSION_STORAGE);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        return hasPermission;
    }

    /**
     * Declared in the same order testSubsonicConnection tries them.
     */
    public enum SubsonicAuthType {
        MD5,
        HEX,
        NONE
    }

}    // end of class MonoSubsonic
