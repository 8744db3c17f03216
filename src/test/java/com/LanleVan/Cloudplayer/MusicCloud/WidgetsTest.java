/*
 * Robolectric tests that the playback notification and both home-screen widgets show the first of
 * two songs, and that their buttons drive the running MainService. Each test writes two tagged WAV
 * files into a fresh temporary Music folder, installs the folder through TestHost and reaches the
 * service through TestHost.service(). The helpers inflate RemoteViews into real views and click by
 * id, letting the click's effect through before any assertion reads the service.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit deletes this folder after each test, so every test starts from the same two songs.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = tmp.newFolder("Music");
        // Alpha, Ann and Blue come back as the first song's three text lines, and Beta is the
        // title the next button must reach.
        TestHost.makeSong(dir, "a.wav", "Alpha", "Ann", "Blue", "Rock", 1, 3);
        TestHost.makeSong(dir, "b.wav", "Beta", "Bob", "Green", "Jazz", 2, 4);
        TestHost.install(dir);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    View show(RemoteViews views) {
        // Inflates the RemoteViews into a real view tree. The FrameLayout only supplies layout
        // parameters as the parent and is not kept.
        return views.apply(app, new FrameLayout(app));
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs whatever the click queued on the main looper, and only then is
        // TestHost.deliver() called, so this order matters.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.deliver();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsAct() {
        app.startService(new Intent(app, MainService.class));
        TestHost.deliver();
        MainService s = TestHost.service();
        s.playSong(s.getSongs().get(0).getId());
        // Robolectric records the notification passed to the latest startForeground call, so it is
        // read after playSong.
        Notification n = shadowOf(s).getLastForegroundNotification();
        View small = show(n.contentView), big = show(n.bigContentView);
        assertEquals("Alpha|Ann|Blue", text(small, R.id.notifytv1) + "|" + text(small, R.id.notifytv2) + "|" + text(small, R.id.notifytv3));
        assertEquals("Alpha", text(big, R.id.notifytv1big));
        // getCreatedFromResId gives the resource the drawable was built from, so any value other
        // than the placeholder means the song's own cover is shown.
        assertNotEquals(R.drawable.notify_albumart, shadowOf(((ImageView) small.findViewById(R.id.notifyimg)).getDrawable()).getCreatedFromResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("startfromnotify", open.getStringExtra("intent"));
        // Next is pressed in the small layout and previous in the big one, so the buttons of both
        // layouts are exercised.
        click(small, R.id.notifynext);
        assertEquals("Beta", s.getCurrentTitle());
        click(big, R.id.notifyprevbig);
        assertEquals("Alpha", s.getCurrentTitle());
        click(small, R.id.notifypause);
        assertFalse(s.isPlaying());
        click(small, R.id.notifyclose);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void widgetOneIsFilledByTheServiceAndItsButtonsAct() {
        // Robolectric's createWidget calls MainWidget's onUpdate, and the service is fetched only
        // after delivery.
        int id = widgets.createWidget(MainWidget.class, R.layout.widget1layout);
        TestHost.deliver();
        MainService s = TestHost.service();
        View filled = show(s.widget1Views);
        assertEquals("Alpha|Ann|Blue", text(filled, R.id.widtxt1) + "|" + text(filled, R.id.widtxt2) + "|" + text(filled, R.id.widtxt3));
        // the album's own cover, not the placeholder
        assertNotEquals(R.drawable.albumart1, shadowOf(((ImageView) filled.findViewById(R.id.widimg1)).getDrawable()).getCreatedFromResId());
        View widget = widgets.getViewFor(id);
        // Nothing has been played yet here, so the same toggle that pauses in the other tests
        // starts playback instead.
        click(widget, R.id.widpause);
        assertTrue(s.isPlaying());
        click(widget, R.id.widnext);
        assertEquals("Beta", s.getCurrentTitle());
        click(widget, R.id.widprev);
        assertEquals("Alpha", s.getCurrentTitle());
        click(widget, R.id.widshuffle);
        click(widget, R.id.widrepeat);
        assertTrue(s.isShuffle());
        // One press from the starting repeat mode gives 1, while the widget-two test presses twice
        // and expects 2.
        assertEquals(1, s.getRepeatMode());
        // A click on the widget's root opens MainActivity, and the application shadow records the
        // launch rather than the service receiving it.
        widget.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("startfromwidget", open.getStringExtra("intent"));
    }

    @Test
    public void widgetTwoIsFilledByTheServiceAndItsButtonsAct() {
        int id = widgets.createWidget(Widget2.class, R.layout.widget2layout);
        TestHost.deliver();
        MainService s = TestHost.service();
        View filled = show(s.widget2Views);
        assertEquals("Alpha|Ann", text(filled, R.id.wid2txt1) + "|" + text(filled, R.id.wid2txt2));
        assertNotEquals(R.drawable.albumart1, shadowOf(((ImageView) filled.findViewById(R.id.wid2img1)).getDrawable()).getCreatedFromResId());
        View widget = widgets.getViewFor(id);
        click(widget, R.id.wid2next);
        // The service's widget2Views are applied again after each click, so the check sees what
        // the service now holds rather than the earlier tree.
        assertEquals("Beta", text(show(s.widget2Views), R.id.wid2txt1));
        click(widget, R.id.wid2prev);
        assertEquals("Alpha", text(show(s.widget2Views), R.id.wid2txt1));
        click(widget, R.id.wid2pause);
        // Next and previous have left a song playing, so pause turns playback off here.
        assertFalse(s.isPlaying());
        click(widget, R.id.wid2repeat);
        click(widget, R.id.wid2repeat);
        click(widget, R.id.wid2shuffle);
        assertEquals(2, s.getRepeatMode());
        assertTrue(s.isShuffle());
    }
}
