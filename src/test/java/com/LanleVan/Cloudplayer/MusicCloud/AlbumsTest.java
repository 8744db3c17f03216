/*
 * Robolectric tests of the album grid opened for either an artist name or a genre id. Four songs
 * on three albums are installed before each test; open builds the screen from one intent extra,
 * and albums and albumNames build each grid cell from the adapter and read its title. Checks cover
 * the header count, order, sorting by date, the singular form, the menu and the bottom bar.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
public class AlbumsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Albums> c;
    private Albums screen;
    private File music;

    @Before
    public void songs() throws Exception {
        music = tmp.newFolder("Music");
        // Art has First with two songs and Second with one, Other has Third; Rock covers First and
        // Third, Jazz only Second.
        TestHost.makeSong(music, "b.wav", "Beta", "Art", "First", "Rock", 1, 2);
        TestHost.makeSong(music, "a.wav", "Alpha", "Art", "First", "Rock", 2, 2);
        TestHost.makeSong(music, "c.wav", "Gamma", "Art", "Second", "Jazz", 1, 2);
        TestHost.makeSong(music, "d.wav", "Delta", "Other", "Third", "Rock", 1, 2);
        // The later file is the newer song.
        new File(music, "c.wav").setLastModified(System.currentTimeMillis() + 100000);
        TestHost.install(music);
    }

    private void open(String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Albums.class);
        // A Long value goes in as a long extra and anything else is cast to String, so only those
        // two types may be passed.
        if (value instanceof Long) intent.putExtra(extra, (Long) value); else intent.putExtra(extra, (String) value);
        c = Robolectric.buildActivity(Albums.class, intent).setup();
        TestHost.deliver();
        screen = c.get();
    }

    @After
    public void stop() {
        if (c != null) c.pause().stop().destroy();
    }

    /**
     * Each cell is built fresh from the adapter with no recycled view, giving one view per album.
     */
    private List<View> albums() {
        GridView grid = (GridView) screen.findViewById(R.id.grid);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) rows.add(grid.getAdapter().getView(i, null, grid));
        return rows;
    }

    private List<String> albumNames() {
        List<String> names = new ArrayList<String>();
        // Album cells carry an AlbumViewHolder in their tag, and its title text is the album name.
        for (View row : albums()) names.add(((AlbumViewHolder) row.getTag()).titleView.getText().toString());
        return names;
    }

    private long genreId(String name) {
        // The service is started here only to read genre ids for the intent; a name not found
        // gives -1.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class));
        TestHost.deliver();
        for (Genre g : TestHost.service().getGenres()) if (g.getName().equals(name)) return g.getId();
        return -1;
    }

    @Test
    public void showsTheArtistsAlbumsAndATapOpensTheAlbum() {
        open("artistname", "Art");
        // Art has two distinct albums, First and Second, so the header uses the plural.
        assertEquals("Art : 2 Albums", text(screen, R.id.headertxt));
        assertEquals(Arrays.asList("First", "Second"), albumNames());

        // Cell 1 is Second, and its tap opens AlbumSongs with that album's id.
        albums().get(1).performClick();
        Intent next = started(screen);
        assertEquals(AlbumSongs.class.getName(), next.getComponent().getClassName());
        // The two defaults differ, so a missing extra cannot match an album that was not found.
        long second = -1;
        // The expected id is looked up among the service's songs rather than fixed, since ids come
        // from the scan.
        for (Song s : TestHost.service().getSongs()) if (s.getAlbum().equals("Second")) second = s.getAlbumId();
        assertEquals(second, next.getLongExtra("albumid", -2));
    }

    @Test
    public void showsTheAlbumsOfAGenre() {
        // Rock covers First and Third; Second is Jazz and is left out.
        open("genreid", genreId("Rock"));
        assertEquals("Rock : 2 Albums", text(screen, R.id.headertxt));
        assertEquals(Arrays.asList("First", "Third"), albumNames());
    }

    @Test
    public void aGenreShowsTwoAlbumsOfOneNameByTwoArtists() {
        // Echo adds a second album named First, by Other and in Rock; rescan reloads the library
        // before the screen opens.
        TestHost.makeSong(music, "e.wav", "Echo", "Other", "First", "Rock", 1, 2);
        TestHost.rescan();
        open("genreid", genreId("Rock"));
        assertEquals("Rock : 3 Albums", text(screen, R.id.headertxt));
        // One name by two artists counts as two albums, listed next to each other.
        assertEquals(Arrays.asList("First", "First", "Third"), albumNames());
    }

    @Test
    public void albumsSortedByDateShowTheNewestFirst() {
        // Written before open so the screen reads the sort choice when it is created; Second's
        // file was dated later in setup, so it leads.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putString("sortalbums", "date").commit();
        open("artistname", "Art");
        assertEquals(Arrays.asList("Second", "First"), albumNames());
    }

    @Test
    public void oneAlbumIsCountedInTheSingular() {
        // Other has only Third, so the header uses the singular Album.
        open("artistname", "Other");
        assertEquals("Other : 1 Album", text(screen, R.id.headertxt));
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        open("artistname", "Art");
        checkMenuItems(screen);
    }

    @Test
    public void theSystemEqualizerChosenButMissingIsToldNotStarted() {
        // With eqtouse set to 2 and no system equalizer found, the equalizer item only shows a
        // toast and starts no activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putInt("eqtouse", 2).commit();
        open("artistname", "Art");
        menu(screen, R.id.equalizer);
        assertEquals("No system equalizer found", ShadowToast.getTextOfLatestToast());
        assertNull(started(screen));
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        open("artistname", "Art");
        // The bar must show Gamma by Art, the song the service holds before anything is played
        // here.
        checkBottomBar(screen, "Gamma", "Art");
    }
}
