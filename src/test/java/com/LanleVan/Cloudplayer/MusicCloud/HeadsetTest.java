/*
 * Checks how the player service reacts to headset broadcasts, with Beta, the middle of three
 * songs, already playing after setUp. send() broadcasts an intent, idles the main looper and lets
 * TestHost deliver. press() builds timed button presses out of send(), and each test then reads
 * the service state directly.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    MainService s;
    /**
     * Ids of the three songs in the service's list order, so assertions compare ids rather than
     * titles.
     */
    long a, b, c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = tmp.newFolder("Music");
        TestHost.makeSong(dir, "a.wav", "Alpha", "Ann", "Blue", "Rock", 1, 30);
        TestHost.makeSong(dir, "b.wav", "Beta", "Bob", "Blue", "Rock", 2, 30);
        TestHost.makeSong(dir, "c.wav", "Gamma", "Cat", "Blue", "Rock", 3, 30);
        TestHost.install(dir);
        app.startService(new Intent(app, MainService.class));
        TestHost.deliver();
        s = TestHost.service();
        a = s.getSongs().get(0).getId();
        b = s.getSongs().get(1).getId();
        c = s.getSongs().get(2).getId();
        // Starting on the middle song means one step forward reaches c and one step back returns
        // to b.
        s.playSong(b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.deliver();
    }

    void press(int times) {
        for (int i = 0; i < times; i++) {
            // Each press is a down event followed by an up event for the headset hook key.
            send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
            send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
            // Presses 200 ms apart count as one group, as the two-press skip to the next song
            // shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The final 600 ms wait lets the group end, so the action for its press count runs before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void onePressTogglesTwoGoNextThreeGoBack() {
        press(1);
        assertFalse(s.isPlaying());
        press(1);
        assertTrue(s.isPlaying());
        press(2);
        assertEquals(c, s.getCurrentSongId());
        press(3);
        assertEquals(b, s.getCurrentSongId());
        // Setting the single-press action to 2 makes one press skip forward as two presses do,
        // moving b to c.
        s.setHeadset1Press(2);
        press(1);
        assertEquals(c, s.getCurrentSongId());
        // With headset controls off a press changes nothing, and the song stays c.
        s.setHeadsetControls(false);
        press(1);
        assertEquals(c, s.getCurrentSongId());
    }

    @Test
    public void unplugPausesAndPlugResumesWhereSet() {
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(s.isPlaying());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // A plug event alone does not resume playback until resume on headphones is turned on.
        assertFalse(s.isPlaying());
        s.setResumeOnHeadphones(true);
        // An unplug comes before the plug, and playback then resumes on the same song b.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(s.isPlaying());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(s.isPlaying());
        assertEquals(b, s.getCurrentSongId());
    }
}
