/*
 * Tests the single-playlist screen Playlists2 on three written songs. open() starts MainService
 * and builds a playlist named Mix whose play order (Charlie, Alpha, Bravo) differs from title
 * order. It then launches the screen with that playlist's id under "playlistid". Assertions
 * compare the list rows and header with the service's queue, current song, favourites and playlist
 * contents, using FolderPlaylistUi helpers for rows, song menus and dialogs.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Playlists2Test {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Playlists2> c;
    private Playlists2 screen;
    private MainService service;
    /**
     * Id of the Mix playlist, read back from the service after creation and reused to look the
     * playlist up.
     */
    private long mix;

    @Before
    public void songs() throws Exception {
        File music = tmp.newFolder("Music");
        TestHost.makeSong(music, "a.wav", "Alpha", "Art", "Zed", "Rock", 1, 2);
        TestHost.makeSong(music, "b.wav", "Bravo", "Cat", "Apple", "Rock", 1, 2);
        TestHost.makeSong(music, "c.wav", "Charlie", "Bob", "Mango", "Rock", 1, 2);
        TestHost.install(music);
    }

    /** Makes the playlist "Mix" of Charlie, Alpha, Bravo in that play order and opens it as Playlists does. */
    private void open() {
        // The service is started and TestHost.deliver() runs before TestHost.service() is read, so
        // the playlist calls below go to the instance TestHost returns.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class));
        TestHost.deliver();
        service = TestHost.service();
        service.createPlaylist("Mix");
        // Index 0 is Mix because it is the only playlist made.
        mix = service.getPlaylists().get(0).getId();
        for (String title : new String[] {"Charlie", "Alpha", "Bravo"}) service.addToPlaylist(song(service, title).getId(), mix);
        c = Robolectric.buildActivity(Playlists2.class, new Intent(RuntimeEnvironment.getApplication(), Playlists2.class)
                .putExtra("playlistid", mix)).setup();
        TestHost.deliver();
        screen = c.get();
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
    }

    @Test
    public void showsThePlaylistInItsPlayOrder() {
        open();
        assertEquals("Mix : 3 Songs", text(screen, R.id.headertxt));
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), songTitles(screen.listView.getAdapter()));
    }

    @Test
    public void showsThePlaylistInTheChosenSort() {
        // The sort is written before open() builds the screen. Sorting by artist (Art, Bob, Cat)
        // gives Alpha, Charlie, Bravo.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putString("sortplsongs", "artist").commit();
        open();
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), songTitles(screen.listView.getAdapter()));
    }

    @Test
    public void tappingASongPlaysThePlaylistFromIt() {
        open();
        // Row 2 is Bravo. The queue becomes the whole playlist in its play order, not only the
        // songs from the tapped row on.
        row(screen.listView, 2).performClick();
        assertEquals(song(service, "Bravo").getId(), service.getCurrentSongId());
        assertEquals("Mix (Playlist)", service.getSourceName());
        assertArrayEquals(new long[] {song(service, "Charlie").getId(), song(service, "Alpha").getId(), song(service, "Bravo").getId()}, service.songIds);
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void removingASongDropsItFromThePlaylistAndTheQueue() {
        open();
        // Starting playback from Charlie first gives a queue for the removal to shrink; row 1 is
        // Alpha.
        row(screen.listView, 0).performClick();
        songMenu(screen.listView, 1, R.id.remfromplaylist);
        assertEquals(Arrays.asList(song(service, "Charlie").getId(), song(service, "Bravo").getId()), service.findPlaylist(mix).getSongIds());
        assertEquals(Arrays.asList("Charlie", "Bravo"), songTitles(screen.listView.getAdapter()));
        assertEquals("Mix : 2 Songs", text(screen, R.id.headertxt));
        assertArrayEquals(new long[] {song(service, "Charlie").getId(), song(service, "Bravo").getId()}, service.songIds);
    }

    @Test
    public void songMenuPlaysQueuesAndAddsToFavourites() {
        open();
        songMenu(screen.listView, 1, R.id.play);
        assertEquals(song(service, "Alpha").getId(), service.getCurrentSongId());
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));

        // Play next is checked through pendingSongId, not through the current song.
        songMenu(screen.listView, 2, R.id.playnext);
        assertEquals(song(service, "Bravo").getId(), service.pendingSongId);

        // The favourites list holds just Charlie, so no earlier step of this test added one.
        songMenu(screen.listView, 0, R.id.addtofav);
        assertEquals(Arrays.asList(song(service, "Charlie").getId()), service.getFavIds());
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songMenuSetsRingtoneSharesShowsDetailsAndDeletes() {
        open();
        // The expected ringtone and share URI is the media store audio URI with Alpha's id
        // appended.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song(service, "Alpha").getId());
        songMenu(screen.listView, 1, R.id.setring);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        songMenu(screen.listView, 1, R.id.share);
        // The share intent sits inside the started intent's EXTRA_INTENT, and the song URI sits
        // inside that as EXTRA_STREAM.
        assertEquals(uri, ((Intent) started(screen).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        songMenu(screen.listView, 1, R.id.details);
        assertEquals("Alpha", ((TextView) dialog().getWindow().getDecorView().findViewById(R.id.name)).getText().toString());

        // The path is read before deleting, since afterwards the song is gone from the service's
        // list.
        String path = song(service, "Alpha").getPath();
        songMenu(screen.listView, 1, R.id.delete);
        // Delete waits for the confirm dialog; pressing its positive button is what removes the
        // file and the row.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("Charlie", "Bravo"), songTitles(screen.listView.getAdapter()));
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        open();
        checkMenuItems(screen);
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        open();
        checkBottomBar(screen, "Bravo", "Cat");
    }
}
