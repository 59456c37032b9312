/*
 * Lets the user pick a Google account and claim an alias before entering the app. On create, it
 * shows the stored account and fetches that account's alias from the server; with no stored
 * account it opens the account picker instead. Each edit that leaves the alias at three or more
 * characters sends a setUserAlias request on a new thread. The reply sets the tick or cross icon
 * and the _okToProceed flag, which decides whether the proceed button works. Proceed stores the
 * account and alias, starts the home activity and returns result code 999 with an "action" extra
 * of "proceed"; exit returns the same code with "exit".
 */
package com.pellalia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.AccountPicker;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.pellalia.client.MyRequestFactory;

public class MonoIntroActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		MonoApp.initActivity(this);
		// Starts false, so the proceed button refuses until a server reply sets it true.
		_okToProceed = false;
		// onConfigurationChanged also calls this, rebuilding the layout and binding every listener
		// again to the newly inflated views.
		_initializeUI();
	}
	private void _initializeUI()
	{
		MonoContext.configActionBar(this, "Intro");
		setContentView(R.layout.intro);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// Must run after setContentView, because it looks up the alias field in the layout just
		// set.
		_setAliasCallbacks();
		_aliasStatus = findViewById(R.id.aliasstatus);
		_userTxt = findViewById(R.id.account);
		Button b = findViewById(R.id.chooseaccount);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//prompt to choose account to use...
				_chooseAccount();
			}
		});
		b = findViewById(R.id.proceed);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_okToProceed) MonoContext.toastThis("Choose an account and a unique alias to proceed");
				else {
					// _doRegister builds the account from the text now shown in the account and
					// alias fields. The activity then finishes with the "proceed" action.
					_doRegister();		
					Intent result = new Intent();
		            result.putExtra("action", "proceed");
		            // 999 is a custom result code, so the caller must read the "action" extra to
		            // tell proceed from exit.
		            setResult(999, result);
		            finish();		
				}
			}
		});		
		b = findViewById(R.id.exit);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//exit app...
				Intent result = new Intent();
	            result.putExtra("action", "exit");
	            setResult(999, result);
	            finish();
			}
		});
		//get previously used current account if exists..
		final String account = MonoApp.accountName();
		// The literal text "null" counts as no account, so the picker is shown rather than a fetch
		// for "null".
		if (account != null && !account.isEmpty() && !account.equals("null")) {
			_setUserDisplay(account);
			_fetchAlias(account);
		}
		//no previously account used, allow prompt for account choice...
		else {
			_setUserDisplay("Choose an account");
			_chooseAccount();
		}
	}
	private void _setAliasCallbacks()
	{
		_aliasTxt = findViewById(R.id.alias);
		_aliasTxt.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) 
		    { 
		    }
		});		
		_aliasTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {}
		});
		_aliasTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				final String alias = _aliasTxt.getText().toString();
				// Only an alias of three or more characters is sent. For example, "ab" clears the
				// flag and shows the cross, while "abc" starts a request thread, and each later
				// keystroke starts another.
				if (alias != null && !alias.isEmpty() && alias.length() > 2) {
					_tryAccountSignIn(MonoApp.accountName(), alias);
				}
				else {_okToProceed = false; _setAliasStatus(false);}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		_aliasTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE
					|| keyEvent != null
					&& keyEvent.getAction() == KeyEvent.ACTION_DOWN
					&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Returning true consumes the action. On Done or Enter it is consumed only
					// while the field holds text, so an empty field falls through to the default
					// handling; every other action is consumed.
					return !_aliasTxt.getText().toString().isEmpty();
				}
				return true;
			}
		});
	}
	private void _chooseAccount()
	{
		//prompt user to choose preferred google signin account...
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, "Choose account for Mono", null, null, null);
    	startActivityForResult(intent, MonoApp.USER_ACCOUNT_CHOICE);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) 
		{
		    // A granted account permission reopens the picker; a denial, or a cancelled request
		    // with empty arrays, leaves the screen as it is.
		    case MonoApp.MONO_PERMISSION_GETACCOUNTS: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            // permission was granted
		        	_chooseAccount();
		        }
		        return;
		    }		    
		}
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MonoApp.USER_ACCOUNT_CHOICE) 
		{
			// Any negative code counts as success. A cancelled picker returns RESULT_CANCELED (0),
			// so nothing changes.
			if (resultCode < 0) //RESULT_OK is -1
			{
				if (data != null)
					_setAccountToUse(data.getStringExtra("authAccount"));
			}
		}
		else if (requestCode == MonoApp.spotify_requestcode) {
			// Results from the Spotify request are handed on unchanged.
			MonoApp.onSpotifyResult(resultCode, data);
		}
	}
	private void _setAccountToUse(String account)
	{
		// The account is saved under "accountName", the same key _register writes.
		_fetchAlias(account);
		_setUserDisplay(account);
		SharedPreferences.Editor editor = Util.getSharedPreferences(this).edit();
        editor.putString("accountName", account);
        editor.apply();
	}
	private void _setUserDisplay(String usr)
	{
		_userTxt.setText(usr);
	}
	private String _getUserDisplay()
	{
		return _userTxt.getText().toString();
	}
	private String _getAliasDisplay()
	{
		return _aliasTxt.getText().toString();
	}
	private void _fetchAlias(final String user)
	{
		// The request runs off the UI thread, so every view change in the callbacks is posted back
		// with runOnUiThread.
		Thread t = new Thread() {
			@Override
			public void run() {
				Receiver<String> r = new Receiver<String>() {
					@Override
					public void onFailure(ServerFailure error) {
						// On failure the busy spinner stops, proceeding is blocked and a short
						// toast is shown.
						_okToProceed = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								BusySpin.stop();
								MonoContext.toastThis(MonoIntroActivity.this, "Failed fetching user alias from the Mono Cloud", Toast.LENGTH_SHORT);
							}
						});		
					}
					@Override
					public void onSuccess(final String response) {
						_okToProceed = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Setting the text fires afterTextChanged. For an alias of three
								// or more characters, this sends it through _tryAccountSignIn, and
								// that reply sets the icon and flag again.
								_aliasTxt.setText(response);
								_setAliasStatus(true);
							}
						});					
					}
				};
				MyRequestFactory rf = Util.getRequestFactory(MonoIntroActivity.this, MyRequestFactory.class);
				rf.MonoRequest().getUserAlias(user).fire(r);
			}
		};
		t.start();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Because the layout is inflated again, a stored account's alias is fetched again to fill
		// the new field.
		_initializeUI();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	  super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MonoApp.reinitialize(this);
	}
	private void _tryAccountSignIn(final String user, final String alias)
	{
		// A missing user or alias shows the cross without any request, and leaves _okToProceed
		// unchanged.
		if (user == null || user.isEmpty() || alias == null || alias.isEmpty())
		{
			_setAliasStatus(false);
		}
		else {
			Thread t = new Thread() {
				@Override
				public void run() {
					Receiver<Boolean> r = new Receiver<Boolean>() {
						@Override
						public void onFailure(ServerFailure error) {
							// On failure the alias is not accepted, so proceeding is blocked.
							_setAliasStatus(false);
							_okToProceed = false;
						}
						@Override
						public void onSuccess(Boolean response) {
							// A true reply shows the tick and unlocks proceeding; false shows the
							// cross and blocks it.
							if (response) {
								_setAliasStatus(true);
								_okToProceed = true;
							}
							else {
								_setAliasStatus(false);
								_okToProceed = false;
							}
						}
					};
					MyRequestFactory rf = Util.getRequestFactory(MonoIntroActivity.this, MyRequestFactory.class);
					rf.MonoRequest().setUserAlias(user, alias).fire(r);
				}
			};
			t.start();
		}	
	}
	/**
	 * Posts to the UI thread, so the request threads can call this directly.
	 */
	private void _setAliasStatus(Boolean good)
	{
		//on UI thread...
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (good) _aliasStatus.setImageResource(R.drawable.tick);
				else _aliasStatus.setImageResource(R.drawable.cross);		
			}
		});
	}
	private void _doRegister()
	{
		// Both values come from the displayed text, not from MonoApp.accountName().
		MonoAccount account = new MonoAccount(_getUserDisplay(), _getAliasDisplay());
		MonoApp.account = account;
		// Clears the subscription flag for the newly registered account.
		MonoApp.subscribedToMono = false;
		_register(account);
		MonoApp.getApp().ytUtils.nullYouTube();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MonoIntroActivity.this, MonoHomeActivity.class);
				// The home activity gets SPOTIFY_DO_LOGIN_REQUEST set to true.
				intent.putExtra(MonoApp.SPOTIFY_DO_LOGIN_REQUEST, true);
				startActivity(intent);
			}
		});
	}
	private void _register(MonoAccount account)
	{
		// A null account writes nothing. Otherwise it saves both preference keys, calls
		// MonoApp.getKeys with true, and stops the spinner on the UI thread.
		if (account != null)
		{
	        SharedPreferences.Editor editor = Util.getSharedPreferences(this).edit();
	        editor.putString("accountName", account.user);
	        editor.putString("accountAlias", account.alias);
	        editor.apply();
			MonoApp.getKeys(this, true);
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BusySpin.stop();
				}
			});
		}
	}
	EditText _aliasTxt;
	ImageView _aliasStatus;
	TextView _userTxt;
	/**
	 * A boxed flag that server callbacks on worker threads write and the proceed click handler
	 * reads.
	 */
	Boolean _okToProceed;
}
