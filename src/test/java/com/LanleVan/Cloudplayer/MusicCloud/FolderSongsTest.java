/*
 * Exercises the FolderSongs screen for one folder of a small library. Three songs sit directly in
 * Jazz, one in Jazz/Sub and one beside Jazz in the music root, so the screen must list only files
 * directly inside the path it is given. Modification times are fixed on the three direct songs to
 * make the newest-first order known. As in the other screen tests, MainService is started and its
 * calls are delivered before the activity is built. Helpers from FolderPlaylistUi drive the rows,
 * menus and dialogs.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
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
public class FolderSongsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<FolderSongs> c;
    private FolderSongs screen;
    private MainService service;
    private String jazz;

    @Before
    public void start() throws Exception {
        File music = tmp.newFolder("Music");
        File dir = new File(music, "Jazz");
        new File(dir, "Sub").mkdirs();
        // Zeta is the oldest, alpha the middle and Mid the newest of the direct songs.
        TestHost.makeSong(dir, "z.wav", "Zeta", "Bob", "Apple", "Jazz", 1, 2).setLastModified(1000000000000L);
        TestHost.makeSong(dir, "a.wav", "alpha", "Cat", "Banana", "Jazz", 2, 2).setLastModified(1100000000000L);
        TestHost.makeSong(dir, "m.wav", "Mid", "Al", "Cherry", "Jazz", 3, 2).setLastModified(1200000000000L);
        // Inner lives in a subfolder and Other outside Jazz, so neither may appear in the list.
        TestHost.makeSong(new File(dir, "Sub"), "i.wav", "Inner", "Al", "Cherry", "Jazz", 1, 2);
        TestHost.makeSong(music, "o.wav", "Other", "Al", "Cherry", "Jazz", 1, 2);
        TestHost.install(music);
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class));
        TestHost.deliver();
        service = TestHost.service();
        // The folder path as the library holds it, as Folders passes it.
        jazz = new File(song(service, "Zeta").getPath()).getParent();
        // The folder is passed as the folderpath extra. The header shows only its last name, while
        // the source name uses the full path.
        c = Robolectric.buildActivity(FolderSongs.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderSongs.class).putExtra("folderpath", jazz)).setup();
        TestHost.deliver();
        screen = c.get();
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
    }

    @Test
    public void showsTheSongsDirectlyInTheFolderInTheChosenSort() {
        assertEquals("Jazz (Folder) : 3 Songs", text(screen, R.id.headertxt));
        // The default order is by title with case ignored, so lower-case alpha comes before Mid.
        assertEquals(Arrays.asList("alpha", "Mid", "Zeta"), songTitles(screen.songListView.getAdapter()));

        menu(screen, R.id.sortflsongs);
        choose(3);
        assertEquals("artist", service.getSortFolderSong());
        // Option 3 here sorts by artist (Al, Bob, Cat), a different numbering from the favourites
        // sort.
        assertEquals(Arrays.asList("Mid", "Zeta", "alpha"), songTitles(screen.songListView.getAdapter()));

        menu(screen, R.id.sortflsongs);
        choose(2);
        // Option 2 sorts by album: Apple, Banana, Cherry.
        assertEquals(Arrays.asList("Zeta", "alpha", "Mid"), songTitles(screen.songListView.getAdapter()));

        // Newest first.
        menu(screen, R.id.sortflsongs);
        choose(1);
        // Follows the times set in start: Mid at 1.2e12, alpha at 1.1e12 and Zeta at 1.0e12 ms.
        assertEquals(Arrays.asList("Mid", "alpha", "Zeta"), songTitles(screen.songListView.getAdapter()));
    }

    @Test
    public void tappingASongPlaysTheFolderFromIt() {
        // Row 1 is Mid. The queue is the folder's songs in the list's current order, held in the
        // screen's songIds.
        row(screen.songListView, 1).performClick();
        assertEquals(song(service, "Mid").getId(), service.getCurrentSongId());
        assertEquals(jazz + " (Folder)", service.getSourceName());
        assertArrayEquals(new long[] {song(service, "alpha").getId(), song(service, "Mid").getId(), song(service, "Zeta").getId()}, screen.songIds);
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void songMenuPlaysQueuesAndCollects() {
        songMenu(screen.songListView, 2, R.id.play);
        assertEquals(song(service, "Zeta").getId(), service.getCurrentSongId());
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));

        songMenu(screen.songListView, 0, R.id.playnext);
        assertEquals(song(service, "alpha").getId(), service.pendingSongId);
        assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());

        songMenu(screen.songListView, 1, R.id.addtofav);
        // Add to favourites reaches the service's favourite ids.
        assertTrue(service.getFavIds().contains(song(service, "Mid").getId()));

        // A new playlist from the song's playlist menu, then the song added to it.
        songMenu(screen.songListView, 1, R.id.addtoplaylist);
        pick(R.id.makeplaylist);
        enter("Night");
        assertEquals("Night", service.getPlaylists().get(0).getName());
        songMenu(screen.songListView, 1, R.id.addtoplaylist);
        // Item id 0 of the playlist popup is expected to be the first playlist, Night.
        pick(0);
        assertEquals(Arrays.asList(song(service, "Mid").getId()), service.getPlaylists().get(0).getSongIds());
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songMenuSetsRingtoneSharesShowsDetailsAndDeletes() {
        long id = song(service, "alpha").getId();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        songMenu(screen.songListView, 0, R.id.setring);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        songMenu(screen.songListView, 0, R.id.share);
        Intent chooser = started(screen);
        // Share wraps the send intent in a chooser; the wrapped intent carries the song's URI as
        // its stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        songMenu(screen.songListView, 0, R.id.details);
        View details = dialog().getWindow().getDecorView();
        assertEquals("alpha", ((TextView) details.findViewById(R.id.name)).getText().toString());
        // The details dialog shows the duration as m:ss, the file name and the parent folder path.
        assertEquals("0:02", ((TextView) details.findViewById(R.id.dur)).getText().toString());
        assertEquals("a.wav", ((TextView) details.findViewById(R.id.file)).getText().toString());
        assertEquals(jazz, ((TextView) details.findViewById(R.id.dir)).getText().toString());

        String path = song(service, "alpha").getPath();
        songMenu(screen.songListView, 0, R.id.delete);
        // Confirming deletes the file and refreshes both the list and the header count.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("Mid", "Zeta"), songTitles(screen.songListView.getAdapter()));
        assertEquals("Jazz (Folder) : 2 Songs", text(screen, R.id.headertxt));
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        checkMenuItems(screen);
    }

    @Test
    public void sleepTimerAlreadyRunningAsksThenTakesOnlyOneTo600Minutes() {
        // 90000 ms is 1.5 minutes; the dialog shows 1, the whole minutes.
        service.startSleepTimer(90000);
        menu(screen, R.id.sleeptimer);
        assertEquals("Timer is running for 1 Minutes, Do you want to cancel the timer?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Yes cancels the timer and opens the prompt for a new one, which enter fills in.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, service.getSleepDelay());
        enter("700");
        // 700 is over the 600-minute limit, so a toast is shown and no timer is set.
        assertEquals("Enter between 1 and 600 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getSleepDelay());
        menu(screen, R.id.sleeptimer);
        enter("1");
        // 1 minute is accepted and stored as 60000 ms.
        assertEquals(60000, service.getSleepDelay());
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        // Zeta by Bob is played through the service; the screen only reflects it.
        checkBottomBar(screen, "Zeta", "Bob");
    }
}
