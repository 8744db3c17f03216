/*
 * Runs as a sticky service that records "service2running" in the mysettings preferences for its
 * lifetime and listens for headset plug broadcasts. When a headset is plugged in and
 * "servicerunning" in the same preferences is true, it starts MainService with the
 * "headphonesplay" extra. Binding returns an empty binder.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

public class Service_Headphones_In extends Service {
	SharedPreferences settings; SharedPreferences.Editor settingsEditor;	
	private IBinder binder = new LocalBinder();
	
	HeadsetReceiver headsetReceiver;
	IntentFilter headsetFilter;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		try {
			settings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
			settingsEditor = settings.edit();
			// commit writes the flag synchronously, so other components reading mysettings see it
			// as soon as onCreate returns.
			settingsEditor.putBoolean("service2running", true);
			settingsEditor.commit();
		} catch (Exception e) { } 
		
		try {
			headsetReceiver = new HeadsetReceiver();
			headsetFilter = new IntentFilter(
					"android.intent.action.HEADSET_PLUG");
			// Registering for this action also delivers the last sticky broadcast at once;
			// onReceive filters that out.
			registerReceiver(headsetReceiver, headsetFilter);

		} catch (Exception e) { } 
	}

	@Override
	public void onDestroy() {
		try {
			settingsEditor.putBoolean("service2running", false);
			settingsEditor.commit();
		} catch (Exception e) { } 

        try {
        	unregisterReceiver(headsetReceiver);
		} catch (Exception e) { } 
    	
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		try {
			if (intent.getExtras() != null) {
				if (!intent.getBooleanExtra("startedbybootcomplete", false)) {
					if (intent.getBooleanExtra("startedbymainservice", false)) {
					
					}
				}
			}
		} catch (Exception e) { }
		
		// START_STICKY makes the system recreate the service after it is killed. Such a restart
		// passes a null intent, and the resulting exception above is swallowed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	public class LocalBinder extends Binder {
		
	}

	// Headphones plugged in: asks MainService to resume (it checks its "resume on headphones" setting)
	public class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The sticky broadcast delivered at registration is the old state, not a plug-in
				if (!isInitialStickyBroadcast() && intent.getIntExtra("state", 0) == 1
						&& settings.getBoolean("servicerunning", false)) {
					Intent playIntent = new Intent(context, MainService.class);
					playIntent.putExtra("headphonesplay", true);
					context.startService(playIntent);
				}
			} catch (Exception e) { }
		}
	}
}
