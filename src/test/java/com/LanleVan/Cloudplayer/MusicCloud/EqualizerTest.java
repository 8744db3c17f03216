/*
 * Drives the equalizer screen against a running MainService whose Equalizer is backed by
 * DeviceEqualizer. It checks that each control reaches the service and that the screen follows the
 * service back. Each test installs TestHost on an empty temporary music folder and opens the
 * screen through SettingsTest.open. The children of band(i) are, in order, the level text, the
 * VerticalSeekBar and the frequency label. Several checks depend on the screen's 100 ms poll of
 * the service, so they wait or idle the main looper rather than assert at once.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.text;
import static com.LanleVan.Cloudplayer.MusicCloud.SearchActivityTest.waitUntil;
import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public class EqualizerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Equalizer screen;
    MainService service;

    @Before
    public void setUp() throws Exception {
        // Spinner.setSelection as Android runs it: the listener hears of changes only.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is set before the screen is opened, so the spinner it builds uses the real
        // selection behaviour.
        TestHost.install(tmp.newFolder("Music"));
        screen = open(Equalizer.class);
        service = TestHost.service();
    }

    @After
    public void tearDown() {
        // Cleared so the property does not carry over into other test classes in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    boolean checked(int id) {
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    LinearLayout band(int i) {
        // Child i of eqframe is band i's column; with DeviceEqualizer there are 5 of them.
        return (LinearLayout) ((LinearLayout) screen.findViewById(R.id.eqframe)).getChildAt(i);
    }

    @Test
    public void oneVerticalBarPerBandWithItsFrequencyAndDraggingItSetsTheBand() {
        assertEquals(5, ((LinearLayout) screen.findViewById(R.id.eqframe)).getChildCount());
        // Expected labels from DeviceEqualizer's 60000..14000000 milliHertz: values under 1 kHz
        // print as whole Hz, higher ones as kHz with one decimal.
        String[] freqs = {"60 Hz", "230 Hz", "910 Hz", "3.6 Khz", "14.0 Khz"};
        for (int i = 0; i < 5; i++) {
            assertEquals(freqs[i], ((TextView) band(i).getChildAt(2)).getText().toString());
            assertEquals("0", ((TextView) band(i).getChildAt(0)).getText().toString());
        }
        VerticalSeekBar bar = (VerticalSeekBar) band(4).getChildAt(1);
        // Each bar has 20 steps across -1500..1500 millibels, 150 per step, so step 10 is 0 dB.
        assertEquals(10, bar.getProgress());
        // A drag to a quarter of the height from the top is step 15 of 20: +7.5 dB, shown as 5.
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, bar.getHeight() / 4f, 0));
        assertEquals(15, bar.getProgress());
        assertEquals(750, service.getBandLevel((short) 4));
        assertEquals("5", ((TextView) band(4).getChildAt(0)).getText().toString());
    }

    @Test
    public void presetsShowTheirLevelsAndCustomBringsBackTheManualLevels() throws Exception {
        Spinner presets = screen.findViewById(R.id.eqpresetspinner);
        // The two device presets, plus a Custom entry appended last.
        assertEquals(3, presets.getCount());
        assertEquals("Rock", presets.getItemAtPosition(1));
        assertEquals("Custom", presets.getItemAtPosition(2));
        VerticalSeekBar high = (VerticalSeekBar) band(4).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        high.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, high.getHeight() / 4f, 0));
        assertEquals(750, service.getBandLevel((short) 4));
        // The poll shows the manual levels as custom.
        VerticalSeekBar low = (VerticalSeekBar) band(0).getChildAt(1);
        // After the drag the service reports preset -1, which the poll shows as Custom at position
        // 2. Band 0 stays at step 10, which is 0 dB.
        waitUntil(() -> low.getProgress() == 10 && presets.getSelectedItemPosition() == 2);

        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The selection listener only runs once the main looper is idled; the service then holds
        // Rock's levels.
        assertEquals(1, service.getCurrentPreset());
        assertEquals(500, service.getBandLevel((short) 0));
        // The screen polls the service every 100 ms and moves the bars to the preset's levels.
        waitUntil(() -> low.getProgress() == 13 && high.getProgress() == 13);
        // Rock's 500 millibels is 3.33 steps of 150, so both outer bands land on step 13 and band
        // 0's text shows 3.
        assertEquals("3", ((TextView) band(0).getChildAt(0)).getText().toString());

        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing Custom sets preset -1 and brings back the hand-set levels from before Rock:
        // band 0 returns to 0 and band 4 to 750.
        assertEquals(-1, service.getCurrentPreset());
        assertEquals(0, service.getBandLevel((short) 0));
        assertEquals(750, service.getBandLevel((short) 4));
    }

    /** Moves a bar to this step with the arrow keys, as a user does. */
    void slide(int id, int step) {
        SeekBar bar = screen.findViewById(id);
        // Right moves the bar up one step and left moves it down one. The loop stops after 20
        // presses, so a bar that never reaches the step leaves the mismatch for the assertions to
        // report.
        int key = bar.getProgress() < step ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < 20 && bar.getProgress() != step; i++) bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void switchesAndStrengthsReachTheService() throws Exception {
        boolean eq = service.isEqEnabled(), bb = service.isBassBoostEnabled(), vr = service.isVirtualizerEnabled();
        // The screen's 100 ms poll sets the switches from the service, as a user sees them.
        for (int i = 0; i < 40 && (checked(R.id.eq_switch) != eq || checked(R.id.bb_switch) != bb || checked(R.id.vr_switch) != vr); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each click must flip the service's flag, whatever its starting value.
        screen.findViewById(R.id.eq_switch).performClick();
        screen.findViewById(R.id.bb_switch).performClick();
        screen.findViewById(R.id.vr_switch).performClick();
        assertNotEquals(eq, service.isEqEnabled());
        assertNotEquals(bb, service.isBassBoostEnabled());
        assertNotEquals(vr, service.isVirtualizerEnabled());

        slide(R.id.bbsb, 7);
        slide(R.id.vrsb, 3);
        // A strength step is worth 100: step 7 is 700 and step 3 is 300, while the value texts
        // show the step.
        assertEquals(700, service.getBassBoostStrength());
        assertEquals(300, service.getVirtualizerStrength());
        assertEquals("7", text(screen, R.id.bbvalue));
        assertEquals("3", text(screen, R.id.vrvalue));
    }

    @Test
    public void channelBalanceAndItsReset() {
        SeekBar balance = screen.findViewById(R.id.cbsb);
        // Balance progress is offset by 100: 100 is the centre (0), and 130 is 30.
        assertEquals(100, balance.getProgress());
        balance.setProgress(130);
        assertEquals(30, service.getChannelBalance());
        assertEquals("30", text(screen, R.id.cbvalue));
        // Reset returns both the service's balance and the bar to the centre.
        screen.findViewById(R.id.cbreset).performClick();
        assertEquals(0, service.getChannelBalance());
        assertEquals(100, balance.getProgress());
        assertEquals("0", text(screen, R.id.cbvalue));
    }
}
