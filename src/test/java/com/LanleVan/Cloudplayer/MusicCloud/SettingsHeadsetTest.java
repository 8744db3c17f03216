/*
 * Checks the headset-button settings screen end to end. A test opens Settings_headset, queues the
 * two scanned songs and plays the first, assigns an action to single, double and triple presses
 * through the chooser dialogs, then sends button intents to MainService and reads back the current
 * song and the play state. setUp builds a folder of two 61-second WAV songs and installs TestHost
 * on it, so TestHost.service() is the MainService the screen binds to. The fields service, first
 * and second are filled by openAndPlayFirst, which each test must call before any press.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.text;
import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.choose;
import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.clickRow;
import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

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
public class SettingsHeadsetTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainService service;
    long first, second;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("Music");
        TestHost.makeSong(dir, "a.wav", "Alpha", "Art", "Alb", "Rock", 1, 61);
        TestHost.makeSong(dir, "b.wav", "Beta", "Art", "Alb", "Rock", 2, 61);
        // install scans the folder as it is now, so both songs must be written before this call or
        // the library would not list them.
        TestHost.install(dir);
    }

    /** Presses the headset button this many times in a row, as headsetbuttondetect passes each on. */
    void press(int times) {
        // Each press is its own startService intent carrying headsetbutton=true, delivered at
        // once, so the service sees the presses back to back.
        for (int i = 0; i < times; i++) {
            RuntimeEnvironment.getApplication().startService(
                    new Intent(RuntimeEnvironment.getApplication(), MainService.class).putExtra("headsetbutton", true));
            TestHost.deliver();
        }
        // Advances the main looper's clock by 600 ms without real waiting, so work the service
        // posted with a delay of up to that long runs before the test reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The screen is opened first because TestHost creates MainService only when an activity binds
     * or a start is delivered; reading TestHost.service() earlier returns null.
     */
    Settings_headset openAndPlayFirst() {
        Settings_headset h = open(Settings_headset.class);
        service = TestHost.service();
        first = service.getSongs().get(0).getId();
        second = service.getSongs().get(1).getId();
        // A queue of exactly these two songs makes "next" from the first give the second, and
        // "previous" from the second give the first.
        service.setQueue(new long[] {first, second});
        service.playSong(first);
        // Runs whatever playSong posted to the main looper, so the first song is current and
        // playing before any press.
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    @Test
    public void eachPressCountRunsTheActionChosenForIt() {
        Settings_headset h = openAndPlayFirst();
        assertEquals("Play/Pause", text(h, R.id.singlepresstxt2));
        clickRow(h, R.id.singlepresstxt);
        choose(R.id.nextsong);
        clickRow(h, R.id.doublepresstxt);
        choose(R.id.previoussong);
        clickRow(h, R.id.triplepresstxt);
        choose(R.id.playpause);
        assertEquals("Next song", text(h, R.id.singlepresstxt2));
        assertEquals("Previous song", text(h, R.id.doublepresstxt2));
        assertEquals("Play/Pause", text(h, R.id.triplepresstxt2));

        // Trace: one press runs Next song and moves from first to second; two presses run Previous
        // song and return to first while playback goes on; three presses run Play/Pause and pause
        // it.
        press(1);
        assertEquals(second, service.getCurrentSongId());
        press(2);
        assertEquals(first, service.getCurrentSongId());
        assertTrue(service.isPlaying());
        press(3);
        assertFalse(service.isPlaying());
    }

    @Test
    public void headsetControlsOffIgnoresPresses() {
        Settings_headset h = openAndPlayFirst();
        clickRow(h, R.id.singlepresstxt);
        choose(R.id.nextsong);
        // Headset controls start enabled, so the single press set to Next song would act.
        assertTrue(((CheckBox) h.findViewById(R.id.headsetcontrolscheckbox)).isChecked());
        clickRow(h, R.id.headsetcontrolscheckbox);
        assertFalse(((CheckBox) h.findViewById(R.id.headsetcontrolscheckbox)).isChecked());
        assertFalse(service.isHeadsetControls());
        // With controls off the press is ignored, and the first song stays current.
        press(1);
        assertEquals(first, service.getCurrentSongId());

        // Turning the box back on makes the same single press advance to the second song.
        clickRow(h, R.id.headsetcontrolscheckbox);
        press(1);
        assertEquals(second, service.getCurrentSongId());
    }
}
