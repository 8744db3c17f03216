/*
 * Drives the folders screen against seven songs in four folders, two of them named Live under
 * different parents. start() writes the songs, hands the Music folder to TestHost before the
 * activity is built, and lets TestHost deliver before the screen is read; stop() tears the same
 * activity down. shown() reduces each row to parent/name so the two Live folders stay distinct in
 * assertions, and the sort tests compare those lists.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Lifecycle controller kept so stop() can pause, stop and destroy the activity that start()
     * built.
     */
    private ActivityController<Folders> c;
    private Folders folders;

    @Before
    public void start() throws Exception {
        File music = tmp.newFolder("Music");
        // The folders hold 3, 2, 1 and 1 songs, which are the counts the song-count sort orders
        // by.
        song(new File(music, "rock"), "r1", "r2", "r3");
        song(new File(music, "Jazz"), "j1", "j2");
        song(new File(music, "X/Live"), "x1");
        song(new File(music, "Y/Live"), "y1");
        TestHost.install(music);
        c = Robolectric.buildActivity(Folders.class, new Intent(RuntimeEnvironment.getApplication(), Folders.class)).setup();
        TestHost.deliver();
        folders = c.get();
    }

    private static void song(File dir, String... titles) {
        dir.mkdirs();
        for (String t : titles) TestHost.makeSong(dir, t + ".wav", t, "Art " + t, "Alb", "Rock", 1, 1);
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
    }

    private ListView list() {
        return (ListView) folders.findViewById(R.id.list);
    }

    /** Each row's label, "parent/name" of the folder's full path. */
    private List<String> shown() {
        List<String> labels = new ArrayList<String>();
        for (View row : rows(list().getAdapter())) {
            // The holder label is the folder's full path, and only its last two parts are kept.
            File f = new File(((DetailViewHolder) row.getTag()).label);
            labels.add(f.getParentFile().getName() + "/" + f.getName());
        }
        return labels;
    }

    @Test
    public void foldersHoldingSongsAreListedByNameThenBySongCount() {
        // Two folders named Live under different parents stay apart.
        assertEquals("Folders : 4", text(folders, R.id.headertxt));
        assertEquals(Arrays.asList("Music/Jazz", "X/Live", "Y/Live", "Music/rock"), shown());

        menu(folders, R.id.sortfolders);
        // Item 1 is the song-count sort, stored in the service as "songscount". rock with 3 songs
        // comes first, then Jazz with 2, then the two one-song Live folders.
        choose(1);
        assertEquals("songscount", TestHost.service().getSortFolder());
        assertEquals(Arrays.asList("Music/rock", "Music/Jazz", "X/Live", "Y/Live"), shown());

        menu(folders, R.id.sortfolders);
        // Choosing item 0 again brings back the by-name order seen at the start.
        choose(0);
        assertEquals(Arrays.asList("Music/Jazz", "X/Live", "Y/Live", "Music/rock"), shown());
    }

    @Test
    public void tappingAFolderOpensItsSongs() {
        // Row 0 is Music/Jazz under the default name order, which is why the Jazz header and
        // titles are expected below.
        View row = rows(list().getAdapter()).get(0);
        row.performClick();
        Intent intent = started(folders);
        assertEquals(FolderSongs.class.getName(), intent.getComponent().getClassName());
        String path = intent.getStringExtra("folderpath");
        // The extra carries the same full path that the row holds as its label.
        assertEquals(((DetailViewHolder) row.getTag()).label, path);

        // The intent the folders screen started is replayed into a real FolderSongs activity to
        // check what that screen shows.
        ActivityController<FolderSongs> songs = Robolectric.buildActivity(FolderSongs.class, intent).setup();
        TestHost.deliver();
        assertEquals("Jazz (Folder) : 2 Songs", text(songs.get(), R.id.headertxt));
        assertEquals(Arrays.asList("j1", "j2"), songTitles(songs.get().songListView.getAdapter()));
        songs.pause().stop().destroy();
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        checkMenuItems(folders);
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        checkBottomBar(folders, "x1", "Art x1");
    }
}
