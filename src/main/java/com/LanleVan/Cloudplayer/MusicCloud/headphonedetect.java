/*
 * Reacts to the audio-becoming-noisy broadcast, sent when output is about to move off headphones,
 * by asking MainService to pause, but only when the saved setting says the service is running.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class headphonedetect extends BroadcastReceiver {
    Intent serviceIntent;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            prefs = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // A broadcast with no action makes getAction() null; that throws here and the catch
            // swallows it.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // unplugged headphones
                if (prefs.getBoolean("servicerunning", false)) {
                    serviceIntent = new Intent(context, MainService.class);
                    serviceIntent.putExtra("headphonespause", true);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
        }
    }

}
