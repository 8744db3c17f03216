/*
 * Tests the main settings screen with a music folder of two clips, 3 s and 40 s long. Its static
 * helpers are shared by the other screen tests: start builds an activity through full setup and
 * then runs TestHost.deliver so service starts and binds made while creating it reach MainService;
 * clickRow clicks the parent of a labelled view as a tap on that row; choose picks an option in
 * the newest dialog and checks that the dialog closed. Each test changes a setting through the UI
 * and checks the screen text, MainService getters, shared preferences or a screen opened
 * afterwards.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = tmp.newFolder("Music");
        // Lengths of 3 s and 40 s put exactly one song on each side of the 30-second threshold
        // used below.
        TestHost.makeSong(dir, "a.wav", "Alpha", "Art", "Alb", "Rock", 1, 3);
        TestHost.makeSong(dir, "b.wav", "Beta", "Art", "Alb", "Rock", 2, 40);
        TestHost.install(dir);
    }

    /** Starts a screen as its menu item or row does: its class, no animation. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setup() takes the activity through create, start and resume; deliver afterwards hands
        // the service intents queued during those steps to TestHost, which also creates
        // MainService if the screen bound to it.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        TestHost.deliver();
        return c;
    }

    static <T extends Activity> T open(Class<T> screen) {
        return start(screen).get();
    }

    /** Clicks the row that holds the view with this id. */
    static void clickRow(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
    }

    /** Picks the radio button with this id in the chooser dialog just shown. */
    static void choose(int id) {
        // getLatestDialog returns the dialog shown last, so choose must follow the click that
        // opened the chooser with no other dialog shown in between.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        // Picking an option must dismiss the chooser; a dialog left showing fails here.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startScreenChoiceOpensTheMainScreenOnThatTab() {
        Settings s = open(Settings.class);
        assertEquals("Songs", text(s, R.id.startupscreentxt2));
        clickRow(s, R.id.startupscreentxt);
        choose(R.id.albums);
        assertEquals("Albums", text(s, R.id.startupscreentxt2));

        MainActivity main = open(MainActivity.class);
        // Picking Albums is saved, so a MainActivity opened afterwards starts its ViewPager on
        // page 1 instead of the Songs page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void equalizerChoiceIsWhatTheServiceUses() {
        Settings s = open(Settings.class);
        assertEquals("PowerAudio Equalizer", text(s, R.id.equalizertousetxt2));
        clickRow(s, R.id.equalizertousetxt);
        choose(R.id.systemeq);
        // Choosing System equalizer makes the service report 2 from getEqToUse.
        assertEquals(2, TestHost.service().getEqToUse());
        assertEquals("System equalizer", text(s, R.id.equalizertousetxt2));
    }

    @Test
    public void hideClipsChoiceDropsShorterSongsFromTheLibrary() {
        Settings s = open(Settings.class);
        clickRow(s, R.id.hideclipstxt);
        choose(R.id.seconds_30);
        assertEquals("30 seconds", text(s, R.id.hideclipstxt2));
        MainService service = TestHost.service();
        assertEquals(30, service.getMinClipSeconds());
        // The library is not reloaded by the choice itself; loadSongs must be called, and with the
        // 30-second threshold it keeps only Beta (40 s) and drops Alpha (3 s).
        service.loadSongs();
        assertEquals(1, service.getSongs().size());
        assertEquals("Beta", service.getSongs().get(0).getTitle());

        clickRow(s, R.id.hideclipstxt);
        choose(R.id.off);
        // Off lifts the threshold again, so a reload lists both songs.
        service.loadSongs();
        assertEquals(2, service.getSongs().size());
    }

    @Test
    public void headphoneAndAudioFocusBoxesSetTheServiceAndKeepScreenOnTakesEffectOnReopen() {
        Settings s = open(Settings.class);
        MainService service = TestHost.service();
        // The starting values are read instead of assumed, so the checks below prove that each
        // click flips its flag whatever the default.
        boolean pause = service.isPauseOnHeadphones(), resume = service.isResumeOnHeadphones();
        boolean focusPause = service.isPauseOnAudioFocus(), focusResume = service.isResumeOnAudioFocus();
        assertEquals(pause, ((CheckBox) s.findViewById(R.id.pauseonheadphonescheckbox)).isChecked());

        // Each row click toggles both its checkbox and the matching MainService flag at once.
        clickRow(s, R.id.pauseonheadphonescheckbox);
        clickRow(s, R.id.resumeonheadphonescheckbox);
        clickRow(s, R.id.pauseonaudiofocuscheckbox);
        clickRow(s, R.id.resumeonaudiofocuscheckbox);
        assertEquals(!pause, service.isPauseOnHeadphones());
        assertEquals(!resume, service.isResumeOnHeadphones());
        assertEquals(!focusPause, service.isPauseOnAudioFocus());
        assertEquals(!focusResume, service.isResumeOnAudioFocus());
        assertEquals(!resume, ((CheckBox) s.findViewById(R.id.resumeonheadphonescheckbox)).isChecked());
        assertEquals(!focusResume, ((CheckBox) s.findViewById(R.id.resumeonaudiofocuscheckbox)).isChecked());

        clickRow(s, R.id.keepscreenoncheckbox);
        assertTrue(((CheckBox) s.findViewById(R.id.keepscreenoncheckbox)).isChecked());
        // The window flag is checked on a newly opened Settings, not on the one already shown,
        // because keep-screen-on is expected to apply when a screen is created.
        Settings again = open(Settings.class);
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(((CheckBox) again.findViewById(R.id.keepscreenoncheckbox)).isChecked());
    }

    @Test
    public void quitButtonBoxIsKept() {
        Settings s = open(Settings.class);
        CheckBox box = s.findViewById(R.id.quitbuttoncheckbox);
        assertTrue(box.isChecked());
        box.performClick();
        // The choice is stored under "quitenabled" in the "mysettings" preferences, read with a
        // default of true, and a reopened screen shows it unchecked.
        assertFalse(app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getBoolean("quitenabled", true));
        assertFalse(((CheckBox) open(Settings.class).findViewById(R.id.quitbuttoncheckbox)).isChecked());
    }

    /** Fails when the screen's timer still takes work after the screen is destroyed. */
    static void stopsAtDestroy(ActivityController<?> c, java.util.Timer timer) {
        // Runs the activity's teardown in Android's order before probing the timer.
        c.pause().stop().destroy();
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so a schedule that succeeds means destroy left the timer running.
            timer.schedule(new java.util.TimerTask() { public void run() { } }, 0);
            // Reached only when schedule succeeded; an AssertionError is not caught by the
            // IllegalStateException handler below, so the test fails with the screen's name.
            throw new AssertionError(c.get().getClass().getSimpleName() + "'s timer runs on after destroy");
        } catch (IllegalStateException cancelled) {
            // the timer was cancelled
        }
    }

    @Test
    public void theScreensStopTheirRefreshTimerWhenDestroyed() {
        // Each screen is started on its own and its own timer field is probed, so one screen's
        // leak cannot hide another's.
        ActivityController<Settings> settings = start(Settings.class);
        stopsAtDestroy(settings, settings.get().timer);
        ActivityController<Settings_headset> headset = start(Settings_headset.class);
        stopsAtDestroy(headset, headset.get().timer);
        ActivityController<About> about = start(About.class);
        stopsAtDestroy(about, about.get().timer);
        ActivityController<IgnoreFolders> ignored = start(IgnoreFolders.class);
        stopsAtDestroy(ignored, ignored.get().timer);
        ActivityController<ChooseIgnoreFolders> chooser = start(ChooseIgnoreFolders.class);
        stopsAtDestroy(chooser, chooser.get().timer);
    }

    @Test
    public void ignoredFolderCountShowsAndRowsOpenTheirScreens() {
        ActivityController<Settings> c = start(Settings.class);
        Settings s = c.get();
        assertEquals("0 Folders to be ignored", text(s, R.id.ignorefolderstxt2));
        // Adding a folder while the screen is showing does not change its text until the screen is
        // shown again below.
        TestHost.service().addIgnoredFolder(tmp.getRoot().getPath() + "/Other");
        s.findViewById(R.id.themestxt).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // started by the click just before it.
        assertEquals(Themes.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.headsetcontrolstxt).performClick();
        assertEquals(Settings_headset.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        clickRow(s, R.id.ignorefolderstxt);
        assertEquals(IgnoreFolders.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Coming back to the screen shows the new count.
        c.pause().stop().restart().start().resume();
        // deliver lets any service work started during the restart finish before the count is
        // read.
        TestHost.deliver();
        assertEquals("1 Folders to be ignored", text(s, R.id.ignorefolderstxt2));
    }

    @Test
    public void pickedWallpaperIsCopiedAndShown() throws Exception {
        Settings s = open(Settings.class);
        clickRow(s, R.id.backgroundwallpapertxt);
        // The wallpaper row asks for any image through an ACTION_GET_CONTENT picker started for a
        // result.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File image = tmp.newFile("wall.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 40x30 PNG is written so the copy can be compared byte for byte and the shown
            // bitmap's width checked.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        File copy = new File(Environment.getExternalStorageDirectory(), ".poweraudio/customwall.png");
        // The copy keeps the picked file's exact bytes at .poweraudio/customwall.png in external
        // storage; the width of 40 then shows the screen decoded and shows that copy.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));
        ImageView shown = s.findViewById(R.id.backgroundwallpaperimg);
        assertNotNull(shown.getDrawable());
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aPickWithoutAnImageShowsItCouldNotChooseAndACancelDoesNothing() {
        Settings s = open(Settings.class);
        clickRow(s, R.id.backgroundwallpapertxt);
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        // Trace of the three results: a cancel shows no toast; OK with no data shows "Unable to
        // choose the wallpaper"; OK with the URI of a file that does not exist leaves no copy
        // behind.
        shadowOf(s).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(null, ShadowToast.getLatestToast());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Unable to choose the wallpaper", ShadowToast.getTextOfLatestToast());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.png"))));
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".poweraudio/customwall.png").exists());
    }
}
