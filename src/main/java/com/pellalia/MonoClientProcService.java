/*
 * A bound service whose binder hands back the running service instance, so a client in the same
 * process can call it directly.
 */
package com.pellalia;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MonoClientProcService extends Service 
{	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return _binder;
	}

	private final IBinder _binder = new MyBinder();

	public class MyBinder extends Binder 
	{
		public MonoClientProcService getService() 
		{
        	return MonoClientProcService.this;
        }
    }
}
