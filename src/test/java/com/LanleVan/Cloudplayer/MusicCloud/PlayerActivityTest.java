/*
 * Drives the player screen the way a user reaches it. Two songs are written into a temporary Music
 * folder and installed, the launcher intent opens MainActivity, and the first row of its first tab
 * is clicked. The activity that click started is then rebuilt as PlayerActivity from that same
 * intent. Tests read the player's views and check the MainService that TestHost returns, calling
 * settle() after each action before asserting.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player, opened as the main screen opens it when a song is tapped. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> main;
    private ActivityController<PlayerActivity> c;
    private PlayerActivity p;
    private MainService s;

    @Before
    public void tapASong() throws Exception {
        File music = tmp.newFolder("Music");
        TestHost.makeSong(music, "a.wav", "Alpha", "Zed", "Yellow", "Pop", 1, 3);
        TestHost.makeSong(music, "b.wav", "Bravo", "Moe", "Xray", "Pop", 1, 5);
        TestHost.install(music);
        Context app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        AbsListView songs = (AbsListView) main.get().getTabView(0);
        songs.getAdapter().getView(0, null, songs).performClick();
        settle();
        // Uses the exact intent MainActivity fired, so the player receives whatever extras the
        // song tap put on it.
        c = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        p = c.get();
        settle();
        s = TestHost.service();
    }

    @After
    public void stop() {
        // The player is torn down before the screen that launched it, the reverse of the order
        // they were built in.
        c.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSongPlayingWithItsArtAndPosition() throws Exception {
        assertEquals("Alpha", text(R.id.songname));
        assertEquals("Zed", text(R.id.artistname));
        // The album's cover, not the placeholder.
        assertEquals(-1, shadowOf(((ImageView) p.findViewById(R.id.albumart)).getDrawable()).getCreatedFromResId());
        // The first song was made with a last argument of 3 and reads 0:03 here; Bravo, made with
        // 5, reads 0:05 further down.
        assertEquals("0:03", text(R.id.duration));
        // Advances the main looper clock by 1.5 s. The position text expects whole seconds, so
        // 1500 ms reads 0:01, and the bar's progress divided by 1000 is 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
        assertEquals("0:01", text(R.id.position));
        // The seek bar counts milliseconds, so a 3 s song gives a max of 3000.
        assertEquals(3000, ((SeekBar) p.findViewById(R.id.seekbar)).getMax());
        assertEquals(1, ((SeekBar) p.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void itsButtonsAndSeekBarDriveTheService() throws Exception {
        // The tap left the song playing, so the first press pauses and the second resumes.
        p.findViewById(R.id.playpause).performClick();
        settle();
        assertFalse(s.isPlaying());
        p.findViewById(R.id.playpause).performClick();
        settle();
        assertTrue(s.isPlaying());
        p.findViewById(R.id.next).performClick();
        settle();
        assertEquals("Bravo", text(R.id.songname));
        assertEquals("0:05", text(R.id.duration));
        p.findViewById(R.id.prev).performClick();
        settle();
        assertEquals("Alpha", text(R.id.songname));

        // There is no settle() here: the shuffle and repeat assertions expect the service state to
        // change within the click itself.
        p.findViewById(R.id.shuffle).performClick();
        assertTrue(s.isShuffle());
        assertEquals(R.drawable.shuffleselector2, shadowOf(((ImageView) p.findViewById(R.id.shuffle)).getDrawable()).getCreatedFromResId());
        p.findViewById(R.id.shuffle).performClick();
        assertFalse(s.isShuffle());
        // Each repeat press moves to the next mode, and three presses go 1, 2 and back to 0.
        int[] modes = {1, 2, 0};
        for (int mode : modes) {
            p.findViewById(R.id.repeat).performClick();
            assertEquals(mode, s.getRepeatMode());
        }

        SeekBar bar = (SeekBar) p.findViewById(R.id.seekbar);
        // The listener is called by hand around setProgress to mimic a finger drag, and the
        // position is checked after onStopTrackingTouch; 2000 ms reads 0:02.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(2000);
        l.onStopTrackingTouch(bar);
        settle();
        assertEquals(2, s.getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.position));
    }
}
