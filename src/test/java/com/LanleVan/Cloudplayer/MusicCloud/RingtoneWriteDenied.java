/*
 * Robolectric shadow of RingtoneManager: a test that installs it sees every attempt to set a
 * default ringtone fail with a SecurityException naming WRITE_SETTINGS.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device where the app may not write system settings: setting the ringtone is refused. */
@Implements(RingtoneManager.class)
public class RingtoneWriteDenied {
    @Implementation
    protected static void setActualDefaultRingtoneUri(Context context, int type, Uri ringtoneUri) {
        throw new SecurityException("was not granted android.permission.WRITE_SETTINGS");
    }
}
