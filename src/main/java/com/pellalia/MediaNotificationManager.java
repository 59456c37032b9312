/*
 * Builds and posts a media-style notification for the current track with previous, play or pause
 * and next buttons, plus stop-cast while casting, and receives the broadcasts those buttons send.
 * The constructor gets the session token, creates one package-scoped broadcast PendingIntent per
 * action, registers this object for the same actions and clears old notifications; onReceive then
 * forwards each action to the session's transport controls. startNotification builds on the main
 * looper, and artwork is loaded with Picasso, cached on the Track and posted again under the same
 * id once it arrives. The static default large icon comes from fetchDefaultBitmap and stays null
 * until that load succeeds.
 */
package com.pellalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the playback notification and handles the broadcasts sent by its buttons.
 */
public class MediaNotificationManager extends BroadcastReceiver 
	{
    /**
     * Shared default large icon, set by fetchDefaultBitmap's Picasso callback and null until then.
     */
    static Bitmap 						_bitmap;

    public static final String 			ACTION_PAUSE = "com.pellalia.pause";
    public static final String 			ACTION_PLAY = "com.pellalia.play";
    public static final String 			ACTION_PREV = "com.pellalia.prev";
    public static final String 			ACTION_NEXT = "com.pellalia.next";
    public static final String 			ACTION_STOP_CASTING = "com.pellalia.stop_cast";

    /**
     * Fixed id: each post replaces the same notification, and stopNotification cancels only this
     * one.
     */
    private static final int 			NID = 412;
    /**
     * All five broadcast PendingIntents share this request code; they stay distinct because their
     * intents carry different actions.
     */
    private static final int 			RQCODE = 100;

    private final MonoClientService 	_cs;
    private MediaController 			_ctrl;
    private MediaController.TransportControls _tran;
    private MediaSession.Token 			_tok;
    private final NotificationManager 	_nm;
    private final PendingIntent 		_pauseIntent, _playIntent, _prevIntent, _nextIntent, _stopCastIntent;

    /**
     * Only session loss is acted on: the token is refreshed so _ctrl and _tran follow a new
     * session.
     */
    private final MediaController.Callback cb = new MediaController.Callback() 
		{
        @Override
        public void onSessionDestroyed() 
        	{
            super.onSessionDestroyed();
            try 
            	{
                updateSessionToken();
            	} 
            catch (RemoteException e) 
            	{
            	e.getMessage();
            	}
        	}

		@Override
		public void onMetadataChanged(MediaMetadata metadata) 
			{
			}

		@Override
		public void onPlaybackStateChanged(PlaybackState state) 
			{
			}
    	};

    public MediaNotificationManager(MonoClientService service) throws RemoteException 
    	{
        _cs = service;
        
        // The token and transport controls are set up before the receiver is registered, so when
        // the service has a session token, _tran is ready for the first broadcast.
        updateSessionToken();

        _nm = (NotificationManager) MonoApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        
        String pkg = _cs.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action, and
        // setPackage limits each broadcast to this app.
        _pauseIntent = PendingIntent.getBroadcast(_cs, RQCODE,new Intent(ACTION_PAUSE).setPackage(pkg),PendingIntent.FLAG_CANCEL_CURRENT);
        _playIntent = PendingIntent.getBroadcast(_cs, RQCODE,new Intent(ACTION_PLAY).setPackage(pkg),PendingIntent.FLAG_CANCEL_CURRENT);
        _prevIntent = PendingIntent.getBroadcast(_cs, RQCODE,new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _nextIntent = PendingIntent.getBroadcast(_cs, RQCODE,new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _stopCastIntent = PendingIntent.getBroadcast(_cs, RQCODE,new Intent(ACTION_STOP_CASTING).setPackage(pkg),PendingIntent.FLAG_CANCEL_CURRENT);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PREV);
        filter.addAction(ACTION_STOP_CASTING);

        _cs.registerReceiver(this, filter);

        // Removes notifications this app left posted before the first one is built.
        _nm.cancelAll();
    	}

    public void startNotification(final Track track) 
    	{
    	if(track != null)
    		{
			// Building is posted to the main looper so callers on any thread can start it; a null
			// track is ignored.
			Handler mainHandler = new Handler(MonoApp.getApp().getMainLooper());
			mainHandler.post(new Runnable() 
				{
				public void run() 
				    {
				    createNotification(track);
				    }
			    });
    		}
    	}
    
    public void stopNotification() 
    	{
    	try
    		{
    		if(_nm != null)
	            _nm.cancel(NID);
    		}
    	catch(IllegalArgumentException ignore)
    		{
    		}
    	}

    @Override
    public void onReceive(Context context, Intent intent) 
    	{
        final String action = intent.getAction();
        // Each button action maps to one transport control call, stop casting goes to the service
        // instead, and other actions are ignored.
        switch (action) 
        	{
	        case ACTION_PAUSE: _tran.pause(); break;
	        case ACTION_PLAY: _tran.play(); break;
	        case ACTION_NEXT: _tran.skipToNext(); break;
	        case ACTION_PREV: _tran.skipToPrevious(); break;
	        case ACTION_STOP_CASTING:  MonoClientService.endCurrentCast(); break;
	        default:
	        break;
        	}
    	}

    private void updateSessionToken() throws RemoteException 
    	{
        MediaSession.Token freshToken = _cs.getSessionToken();
        // The controller is rebuilt only when the token changes, from null to non-null or from one
        // token to a different one. The callback is unregistered from the old controller first so
        // it is not left registered on two controllers.
        if ((_tok == null && freshToken != null) || (_tok != null && !_tok.equals(freshToken))) 
        	{
            if (_ctrl != null) 
            	{
                _ctrl.unregisterCallback(cb);
            	}
        	_tok = freshToken;
            // Assigning the token to the MediaController will throw an NPE if it is null.
            if (_tok != null) 
            	{
                _ctrl = new MediaController(_cs, _tok);
                _tran = _ctrl.getTransportControls();
                _ctrl.registerCallback(cb);
            	}
        	}
    	}

    private PendingIntent createContentIntent() 
    	{
        Intent openUI = new Intent(MonoApp.getApp(), MonoPlaylistActivity.class);
        openUI.putExtra("ptype", "playing");
        // The current time as request code gives each call its own PendingIntent, which opens the
        // playlist screen on the playing list.
        return PendingIntent.getActivity(MonoApp.getApp(), (int) System.currentTimeMillis(), openUI, 0);
    	}

    /**
     * Builds and posts the playback notification.
     *
     * It uses a notification channel on Android O and beyond.
     */
    private void createNotification(Track t) 
    	{
    	if(t == null)
    		{
    		return;
    		}
    	
        MonoClientService me = MonoApp.monoService();
        // No notification is built while the service instance is absent.
        if(me == null)
        	return;
        
        Boolean playing = t.isPlaying();

        Notification.Builder notificationBuilder;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        	{
            notificationBuilder = new Notification.Builder(_cs, MonoClientService.MONO_CHANNEL_ID);
        	} 
        else 
        	{
            notificationBuilder = new Notification.Builder(_cs);
        	}
        
        String casting = "Local";
        
        if (me.isCasting())
        	casting = "Casting";

        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        	{
            // Actions are added in the order previous, play or pause, next, then stop-cast, so the
            // compact-view indices 1 and 2 below select play or pause and next.
            notificationBuilder.addAction(new Notification.Action.Builder(Icon.createWithResource(_cs, 
            		R.drawable.cast_ic_notification_skip_prev), "Prev",_prevIntent).build());
            
	        addPlayPauseAction(notificationBuilder, playing);
            	
            notificationBuilder.addAction(new Notification.Action.Builder(Icon.createWithResource(_cs, 
            		R.drawable.cast_ic_notification_skip_next), "Next",_nextIntent).build());
            
            if(me.isCasting())
            	{
            	notificationBuilder.addAction(new Notification.Action.Builder(Icon.createWithResource(_cs, 
            			R.drawable.cast_ic_notification_disconnect), casting, _stopCastIntent).build());
            	}
        	}
        else
        	{
            // Older releases use the icon-id form of addAction in the same order; here the
            // stop-cast button is labelled Cancel.
            notificationBuilder.addAction(R.drawable.cast_ic_notification_skip_prev, "Prev",_prevIntent);
	        addPlayPauseAction(notificationBuilder, playing);
            notificationBuilder.addAction(R.drawable.cast_ic_notification_skip_next, "Next",_nextIntent);
            
            if(me.isCasting())
            	{
            	notificationBuilder.addAction(R.drawable.cast_ic_notification_disconnect, "Cancel",_stopCastIntent);
            	}
        	}
 
        // Ongoing only while playing, so a paused notification can be swiped away; the default
        // icon is used until artwork arrives.
        notificationBuilder.setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(1 /*plays*/, 2 /*next*/)
                    .setMediaSession(_tok))
            .setColor(Color.DKGRAY)
            .setSubText(casting)
            .setSmallIcon(R.drawable.mlogo48)
            .setLargeIcon(defaultBitmap())
        	.setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(createContentIntent())
            .setContentTitle(t.getArtist())
            .setContentText(t.getTitle())
            .setOngoing(playing)
            .setWhen(0)
            .setShowWhen(false)
            .setUsesChronometer(false);

        // A cached bitmap is used at once; otherwise this returns null and the load callback posts
        // the artwork later.
        Bitmap b = _fetchArtwork(notificationBuilder, t);
        if(b != null)
        	{
        	notificationBuilder.setLargeIcon(b);
        	}

        _doNotify(t, notificationBuilder);
        
    	}

    private void _doNotify(Track t, Notification.Builder notificationBuilder)
    	{
    	// Posting under NID replaces the previous notification, then the track's metadata is
    	// passed to the service.
    	_nm.notify(NID, notificationBuilder.build());
        MonoClientService ms = MonoApp.monoService();
        if(ms != null)
        	ms.setLocalMediaMetaData(t);
    	}

    public static Bitmap defaultBitmap() 
    	{
        return _bitmap;
    	}
    
	/**
	 * Loads the logo with Picasso into a throwaway ImageView on the main looper; on success its
	 * bitmap becomes _bitmap, and on error _bitmap is left as it was.
	 */
	static void fetchDefaultBitmap()
		{
		final ImageView iv;
		final MonoApp app = MonoApp.getApp();
		
		iv = new ImageView(app);
		
		Handler mainHandler = new Handler(MonoApp.getApp().getMainLooper());
		Runnable myRunnable = new Runnable() 
			{
			public void run() 
				{
				try
					{
		    		Picasso.get().load(R.drawable.mlogo).into(iv, new com.squareup.picasso.Callback() 
						{
						@Override
						public void onSuccess() 
							{
							_bitmap = ((BitmapDrawable)iv.getDrawable()).getBitmap();
							}

						@Override
						public void onError(Exception e) 
							{
							// null bitmap
							}
						});
					}
				catch(Exception ignore)
					{
					ignore.getMessage();
					}
				}
			};
	        mainHandler.post(myRunnable);
		}
    
    
    private Bitmap _fetchArtwork(final Notification.Builder builder, final Track t) 
    	{
        // The track caches its squared notification bitmap, so artwork is fetched again only until
        // one load succeeds.
        Bitmap defbmp = t.getNotifyBitmap(); // use the last bitmap if possible
        
        if (defbmp == null)
        	{
    		String lurl = t.getLargeImageURL();
    		
			// A null or empty URL skips loading and leaves the default icon.
			if(lurl != null && lurl.isEmpty() != true)
				{
				final String furl = lurl;
				
				final MonoApp app = MonoApp.getApp();
				final ImageView iv=new ImageView(app);
	
				Handler mainHandler = new Handler(MonoApp.getApp().getMainLooper());
				Runnable myRunnable = new Runnable() 
					{
					public void run() 
						{
						try
							{
							Picasso.get().load(furl).into(iv, new com.squareup.picasso.Callback() 
								{
								@Override
								public void onSuccess() 
									{
									// The bitmap is squared and cached on the track, and the same
									// builder is posted again, replacing the notification with one
									// that shows the artwork.
									Bitmap bitmap = MonoClientService.createSquaredBitmap(((BitmapDrawable)iv.getDrawable()).getBitmap());
									t.setNotifyBitmap(bitmap);
									builder.setLargeIcon(bitmap);
									_doNotify(t, builder);
					                }

								@Override
								public void onError(Exception e) 
									{
									// null bitmap
									}
								});
							}
						catch(Exception ignore)
							{
							ignore.getMessage();
							}
						}
					};
			        mainHandler.post(myRunnable);
				}
        	}
        return defbmp;
    	}

	private void addPlayPauseAction(Notification.Builder builder, Boolean playing) 
    	{
		// While playing, the button shows pause and sends the pause broadcast; otherwise it shows
		// play and sends play.
		int plpIcon = playing ? R.drawable.cast_ic_notification_pause : R.drawable.cast_ic_notification_play;
		PendingIntent plpIntent = playing ? _pauseIntent : _playIntent;
		String plpText = playing ? "pause" : "play";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
			builder.addAction(new Notification.Action.Builder(Icon.createWithResource(_cs, plpIcon), plpText, plpIntent).build());
			} 
		else 
			{
			builder.addAction(plpIcon, plpText, plpIntent);
			}
    	}

	}
