/*
 * Forwards headset media-button presses to MainService, starting the service with a headsetbutton
 * flag, but only while the saved setting says the service is running.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

public class headsetbuttondetect extends BroadcastReceiver {
    Intent serviceIntent;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            prefs = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                // headset button
                if (prefs.getBoolean("servicerunning", false)) {
                    // The key event arrives as a parcelable extra; if it is missing, the null
                    // dereference below throws and the catch swallows it.
                    KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-down starts the service, so a press-and-release pair makes one
                    // request rather than two; key-up does nothing.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        serviceIntent = new Intent(context, MainService.class);
                        serviceIntent.putExtra("headsetbutton", true);
                        context.startService(serviceIntent);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
