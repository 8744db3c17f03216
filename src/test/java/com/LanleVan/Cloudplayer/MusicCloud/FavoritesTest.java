/*
 * Exercises the Favorites screen over a four-song library. Charlie, Alpha and Bravo are
 * favourites, added in that order, and Delta is not. start() starts MainService and delivers its
 * calls before adding favourites and building the activity, because song lookups and addFavorite
 * need the service's library. Rows, row menus and the screen menu are driven through
 * FolderPlaylistUi. Each check reads the outcome back from the service, the adapter or the started
 * intents. The activity is torn down after each test, so every test gets a fresh screen.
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
public class FavoritesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Favorites> c;
    private Favorites screen;
    private MainService service;

    @Before
    public void start() throws Exception {
        File music = tmp.newFolder("Music");
        TestHost.makeSong(music, "a.wav", "Alpha", "Art", "Zed", "Rock", 1, 2);
        TestHost.makeSong(music, "b.wav", "Bravo", "Cat", "Apple", "Rock", 1, 2);
        TestHost.makeSong(music, "c.wav", "Charlie", "Bob", "Mango", "Rock", 1, 2);
        TestHost.makeSong(music, "d.wav", "Delta", "Bob", "Mango", "Rock", 2, 2);
        // Charlie is the newest song, then Bravo.
        new File(music, "c.wav").setLastModified(System.currentTimeMillis() + 200000);
        new File(music, "b.wav").setLastModified(System.currentTimeMillis() + 100000);
        // Alpha keeps its write time and so is the oldest. The future times keep this order fixed
        // even when the files are written within one clock tick.
        TestHost.install(music);
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class));
        // Hands the startService call on to MainService, so TestHost.service() has an instance to
        // return.
        TestHost.deliver();
        service = TestHost.service();
        service.addFavorite(song(service, "Charlie").getId());
        service.addFavorite(song(service, "Alpha").getId());
        service.addFavorite(song(service, "Bravo").getId());
        c = Robolectric.buildActivity(Favorites.class, new Intent(RuntimeEnvironment.getApplication(), Favorites.class)).setup();
        // Hands on the calls the new activity made to the service before the tests read its list.
        TestHost.deliver();
        screen = c.get();
    }

    @After
    public void stop() {
        // Takes the activity through the rest of its lifecycle after each test.
        c.pause().stop().destroy();
    }

    /**
     * Opens the sort chooser from the screen menu and taps option n of its radio group.
     */
    private void sortBy(int option) {
        menu(screen, R.id.sortfav);
        choose(option);
    }

    @Test
    public void showsTheFavouritesInTheChosenSort() {
        assertEquals("Favorites : 3 Songs", text(screen, R.id.headertxt));
        // Before any sort is chosen, the list keeps the order in which the favourites were added.
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), songTitles(screen.listView.getAdapter()));
        sortBy(0);
        assertEquals("name", service.getSortFav());
        // Option 0 sorts by title and is saved in the service as name.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), songTitles(screen.listView.getAdapter()));
        sortBy(2);
        // Option 2 is newest first, from the modification times set in start.
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), songTitles(screen.listView.getAdapter()));
        sortBy(3);
        // Option 3 matches the albums in ascending order: Apple, Mango, Zed.
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), songTitles(screen.listView.getAdapter()));
        sortBy(4);
        // Option 4 matches the artists in ascending order: Art, Bob, Cat.
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), songTitles(screen.listView.getAdapter()));
        sortBy(1);
        // Option 1 brings back the order of adding.
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), songTitles(screen.listView.getAdapter()));
    }

    @Test
    public void removingAFavouriteDropsItFromTheListAndTheQueue() {
        // Tapping first makes the favourites the play queue, so the removal can also be seen in
        // songIds.
        row(screen.listView, 0).performClick();
        songMenu(screen.listView, 1, R.id.removefav);
        assertEquals(Arrays.asList(song(service, "Charlie").getId(), song(service, "Bravo").getId()), service.getFavIds());
        assertEquals(Arrays.asList("Charlie", "Bravo"), songTitles(screen.listView.getAdapter()));
        assertEquals("Favorites : 2 Songs", text(screen, R.id.headertxt));
        // Alpha is dropped from the favourites, the adapter, the header count and the queue alike.
        assertArrayEquals(new long[] {song(service, "Charlie").getId(), song(service, "Bravo").getId()}, service.songIds);
    }

    @Test
    public void tappingAFavouritePlaysTheFavouritesFromIt() {
        // Row 1 is Alpha in the default order. The whole favourites list becomes the queue in list
        // order, and the player is opened.
        row(screen.listView, 1).performClick();
        assertEquals(song(service, "Alpha").getId(), service.getCurrentSongId());
        assertEquals("Favorites", service.getSourceName());
        assertArrayEquals(new long[] {song(service, "Charlie").getId(), song(service, "Alpha").getId(), song(service, "Bravo").getId()}, service.songIds);
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void songMenuPlaysQueuesAndAddsToAPlaylist() {
        songMenu(screen.listView, 2, R.id.play);
        assertEquals(song(service, "Bravo").getId(), service.getCurrentSongId());
        assertEquals("Favorites", service.getSourceName());
        assertEquals(PlayerActivity.class.getName(), startedClass(screen));

        songMenu(screen.listView, 0, R.id.playnext);
        // Play next records the song's id in pendingSongId and confirms with a toast.
        assertEquals(song(service, "Charlie").getId(), service.pendingSongId);
        assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());

        songMenu(screen.listView, 0, R.id.addtoplaylist);
        // The first add creates a playlist named Night. The second add picks the popup item with
        // id 0, which the assertion expects to be that playlist.
        pick(R.id.makeplaylist);
        enter("Night");
        songMenu(screen.listView, 0, R.id.addtoplaylist);
        pick(0);
        assertEquals(Arrays.asList(song(service, "Charlie").getId()), service.getPlaylists().get(0).getSongIds());
    }

    @Test
    public void songMenuSetsRingtoneSharesShowsDetailsAndDeletes() {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song(service, "Alpha").getId());
        songMenu(screen.listView, 1, R.id.setring);
        // Row 1 is Alpha; the ringtone is set to its media-store content URI.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        songMenu(screen.listView, 1, R.id.share);
        // Share starts a chooser whose wrapped intent carries the same URI as its stream extra.
        assertEquals(uri, ((Intent) started(screen).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        songMenu(screen.listView, 1, R.id.details);
        View details = dialog().getWindow().getDecorView();
        assertEquals("Alpha", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("Art", ((TextView) details.findViewById(R.id.artist)).getText().toString());

        String path = song(service, "Alpha").getPath();
        songMenu(screen.listView, 1, R.id.delete);
        // Delete asks first; the positive button removes both the file and the row.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("Charlie", "Bravo"), songTitles(screen.listView.getAdapter()));
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        checkMenuItems(screen);
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        // Delta is not a favourite; the bottom bar follows whatever the service plays.
        checkBottomBar(screen, "Delta", "Bob");
    }
}
