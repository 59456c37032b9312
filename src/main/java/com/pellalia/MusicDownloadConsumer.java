/*
 * Runs a worker loop that takes tracks from the client service's queue, downloads each one through
 * SubsonicTrackDownloader and then clears the progress notification. It is also the broadcast
 * receiver for the notification's Cancel and Cancel All buttons. The constructor registers the
 * receiver and stores the instance in a static field, so endNotification can reach it. Progress,
 * artwork and end updates all post under one fixed id, so each replaces the same entry, and they
 * share the builder held in _nb.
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
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MusicDownloadConsumer extends BroadcastReceiver implements Runnable
{
	MonoClientService _cs;
	NotificationManager _nm;
	Notification.Builder _nb;

	static public final String DOWNLOAD_CANCEL = "com.pellalia.downloadcancel";
	static public final String DOWNLOAD_CANCEL_ALL = "com.pellalia.downloadcancelall";

	static public final int NID = 678;	// Short fixed but otherwise arbitrary ID for download notification
	private static final int REQUEST_CODE = 101;

	boolean _run;
	/**
	 * Holds the most recently constructed instance; each new consumer overwrites it.
	 */
	static MusicDownloadConsumer _this;
	PendingIntent _piCancel;
	Notification.Action _actionCancel;
	PendingIntent _piCancelAll;
	Notification.Action _actionCancelAll;

	MusicDownloadConsumer(MonoClientService cs)
	{
		_cs = cs;
		_run = true;
		_nm = (NotificationManager) _cs.getSystemService(Context.NOTIFICATION_SERVICE);
		_this = this;

		String packageName = _cs.getPackageName();
		Intent intentCancel = new Intent(DOWNLOAD_CANCEL).setPackage(packageName);

		// Both PendingIntents share one request code but stay distinct because their intents carry
		// different actions. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
		// action.
		_piCancel = PendingIntent.getBroadcast(_cs, REQUEST_CODE, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);
		_actionCancel = new Notification.Action.Builder(R.drawable.cast_ic_notification_disconnect, "Cancel", _piCancel).build();

		Intent intentCancelAll = new Intent(DOWNLOAD_CANCEL_ALL).setPackage(packageName);
		_piCancelAll = PendingIntent.getBroadcast(_cs, REQUEST_CODE, intentCancelAll, PendingIntent.FLAG_CANCEL_CURRENT);
		_actionCancelAll = new Notification.Action.Builder(R.drawable.cast_ic_notification_disconnect, "Cancel All", _piCancelAll).build();

		IntentFilter filter = new IntentFilter();
		filter.addAction(DOWNLOAD_CANCEL);
		filter.addAction(DOWNLOAD_CANCEL_ALL);
		_cs.registerReceiver(this, filter);
	}

	static MusicDownloadConsumer getInstance() { return _this; }

	static void endNotification()
	{
		if (_this != null)
			_this._endNotification();
	}

	/**
	 * Only clears the flag. The loop exits at its next check of _run, and a download already in
	 * progress is not interrupted here.
	 */
	public void stop() { _run = false; }

	@Override
	public void run()
	{
		while (_run)
		{
			// When the queue returns null, the loop goes straight back to the _run check and polls
			// again.
			Track t = _cs.qGet();
			if (t != null) {

					SubsonicTrackDownloader.downloadSubsonicTrack(t, _nb, this);
					_endNotification();

			}
		}
	}

	public void createNotification(Track t) { _createNotification(t); }

	private void _createNotification(Track t)
	{
		// Android O and later require a notification channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			_nb = new Notification.Builder(_cs,MonoClientService.MONO_CHANNEL_ID);
		else
 			_nb = new Notification.Builder(_cs);


		_nb.setColor(Color.DKGRAY)
			.setSubText("Subsonic Download")
			.setSmallIcon(R.drawable.mlogoanim)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setContentTitle(t.getArtist())
			.setContentText(t.getTitle())
			.setOngoing(true)
			.setWhen(0)
			.setLargeIcon(MediaNotificationManager.defaultBitmap())
			.setShowWhen(false)
			.setUsesChronometer(false)
			.setProgress(100,0,false)
			.addAction(_actionCancel)
			.addAction(_actionCancelAll)
		;

		// Use a cached notify bitmap if the track has one; otherwise it is fetched asynchronously.
		Bitmap notifyImage = _fetchArtwork(_nb,t);
		if (notifyImage != null)
			_nb.setLargeIcon(notifyImage);
		_nm.notify(NID, _nb.build());
	}

	/**
	 * Returns the track's cached bitmap if it has one. Otherwise it returns null and posts a
	 * Picasso load to the main thread. On success the image is squared, cached on the track and
	 * set on the captured builder, and the notification is reposted under the same id. Load errors
	 * leave the default icon in place.
	 */
	private Bitmap _fetchArtwork(final Notification.Builder nb,final Track t)
	{
		Bitmap b = t.getNotifyBitmap();
		if (b != null)
			return b;
		String u = t.getLargeImageURL();
		if (u != null && !u.isEmpty())
		{
			final MonoApp app = MonoApp.getApp();
			final ImageView iv = new ImageView(app);
			final String artUrl = u;
			Handler mainHandler = new Handler(MonoApp.getApp().getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						Picasso.get().load(artUrl)
							.into(iv, new Callback() {
								@Override
								public void onSuccess()
								{
									Bitmap b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
									b = MonoClientService.createSquaredBitmap(b);
									t.setNotifyBitmap(b);
									nb.setLargeIcon(b);
									_nm.notify(NID, nb.build());
								}
								@Override
								public void onError(Exception e)
								{}
							});
					}
					catch (Exception e)
					{
						e.getMessage();
					}
				}
	        });
		}
		return b;
	}

	/**
	 * Removes the progress bar and posts that state, then cancels the notification.
	 */
	private void _endNotification()
	{
		if (_nb != null) {
			_nb.setProgress(0,0,false);
			if (_nm != null)
				_nm.notify(NID,_nb.build());
		}
		if (_nm != null)
			_nm.cancel(NID);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Cancel stops only the current track's download, while Cancel All asks the service to
		// clear the whole queue.
		switch (action)
		{
			case DOWNLOAD_CANCEL:
				MonoClientService.qCancelCurrent();
				break;
			case DOWNLOAD_CANCEL_ALL:
				MonoClientService.qCancelAll();

		}
	}
}
