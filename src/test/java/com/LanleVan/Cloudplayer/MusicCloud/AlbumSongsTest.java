/*
 * Robolectric tests of the album song list: four songs are written to a temporary folder, the
 * library is installed, the service started, and the screen opened for the album of one song. Each
 * test drives the list by row taps or the per-song menu through the FolderPlaylistUi helpers and
 * checks the service's current song, queue, pending song, favorites and playlists, or the files
 * and texts left afterwards.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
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
public class AlbumSongsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<AlbumSongs> c;
    private AlbumSongs screen;
    private MainService service;

    @Before
    public void start() throws Exception {
        File music = tmp.newFolder("Music");
        // Written in the order Charlie, Alpha, Bravo, so the Alpha, Bravo, Charlie list checked
        // below does not follow file creation order; Zulu sits alone on another album by another
        // artist.
        TestHost.makeSong(music, "c.wav", "Charlie", "Art", "First", "Rock", 3, 2);
        TestHost.makeSong(music, "a.wav", "Alpha", "Art", "First", "Rock", 1, 2);
        TestHost.makeSong(music, "b.wav", "Bravo", "Art", "First", "Rock", 2, 2);
        TestHost.makeSong(music, "z.wav", "Zulu", "Other", "Another", "Jazz", 1, 2);
        TestHost.install(music);
        // The service is started before the screen so it already holds the scanned songs whose
        // album id the intent needs.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class));
        // Called after each start so the started service is in place before TestHost.service()
        // fetches it.
        TestHost.deliver();
        service = TestHost.service();
        // The album comes from Alpha's album id, so the screen shows First with its three songs.
        c = Robolectric.buildActivity(AlbumSongs.class, new Intent(RuntimeEnvironment.getApplication(), AlbumSongs.class)
                .putExtra("albumid", song(service, "Alpha").getAlbumId())).setup();
        TestHost.deliver();
        screen = c.get();
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
    }

    @Test
    public void showsTheAlbumAndItsSongsInTrackOrder() {
        assertEquals("First", text(screen, R.id.headertxt));
        assertEquals("First", text(screen, R.id.this_album_txt));
        assertEquals("Art", text(screen, R.id.this_artist_txt));
        // Three of the four songs belong to First, counted in the plural form.
        assertEquals("3 Songs", text(screen, R.id.tracks_txt));
        // The album's own 4x4 cover, not the placeholder.
        assertEquals(4, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img1)).getDrawable()).getBitmap().getWidth());
        // The titles follow track order, not the order the files were written in.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), songTitles(screen.listView.getAdapter()));
    }

    @Test
    public void tappingASongPlaysTheAlbumFromIt() {
        // Row 1 is Bravo, so the tap starts Bravo at once instead of the album's first track.
        row(screen.listView, 1).performClick();
        assertEquals(song(service, "Bravo").getId(), service.getCurrentSongId());
        assertEquals("Albums", service.getSourceName());
        // The queue holds the library album by album, this album's tracks in order.
        assertArrayEquals(new long[] {song(service, "Zulu").getId(), song(service, "Alpha").getId(), song(service, "Bravo").getId(), song(service, "Charlie").getId()},
                service.songIds);
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void songMenuPlaysQueuesAndCollects() {
        // Row 2 is Charlie; Play from the menu behaves like a tap, including the source name and
        // opening the player.
        songMenu(screen.listView, 2, R.id.play);
        assertEquals(song(service, "Charlie").getId(), service.getCurrentSongId());
        assertEquals("Albums", service.getSourceName());
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));

        // Play next leaves the current song alone; it only sets the service's pending id and
        // confirms with a toast.
        songMenu(screen.listView, 0, R.id.playnext);
        assertEquals(song(service, "Alpha").getId(), service.pendingSongId);
        assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());

        songMenu(screen.listView, 1, R.id.addtofav);
        assertEquals(Arrays.asList(song(service, "Bravo").getId()), service.getFavIds());

        // The first add-to-playlist picks the make-playlist item and names it Night; the second
        // picks entry 0, which is then that new playlist, now holding Bravo.
        songMenu(screen.listView, 1, R.id.addtoplaylist);
        pick(R.id.makeplaylist);
        enter("Night");
        songMenu(screen.listView, 1, R.id.addtoplaylist);
        pick(0);
        assertEquals(Arrays.asList(song(service, "Bravo").getId()), service.getPlaylists().get(0).getSongIds());
    }

    @Test
    public void songMenuSetsRingtoneSharesShowsDetailsAndDeletes() {
        // Built from the media store audio uri and Alpha's id; the ringtone setting and the shared
        // stream are both checked against it.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song(service, "Alpha").getId());
        songMenu(screen.listView, 0, R.id.setring);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        songMenu(screen.listView, 0, R.id.share);
        // Share starts a chooser, so the send intent sits inside EXTRA_INTENT and carries the uri
        // as its stream.
        assertEquals(uri, ((Intent) started(screen).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        songMenu(screen.listView, 0, R.id.details);
        // The details dialog shows title, album and the bare file name rather than the full path.
        View details = dialog().getWindow().getDecorView();
        assertEquals("Alpha", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("First", ((TextView) details.findViewById(R.id.album)).getText().toString());
        assertEquals("a.wav", ((TextView) details.findViewById(R.id.file)).getText().toString());

        // The path is read before the delete, while Alpha can still be looked up by title.
        String path = song(service, "Alpha").getPath();
        songMenu(screen.listView, 0, R.id.delete);
        // Deleting asks first; the positive button removes the file and the row, and the count
        // drops to 2.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("Bravo", "Charlie"), songTitles(screen.listView.getAdapter()));
        assertEquals("2 Songs", text(screen, R.id.tracks_txt));
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        checkMenuItems(screen);
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        // No song of this album has been played, so the bar must show Zulu by Other, the song the
        // service holds at start.
        checkBottomBar(screen, "Zulu", "Other");
    }
}
