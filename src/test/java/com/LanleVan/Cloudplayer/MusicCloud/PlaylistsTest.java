/*
 * Tests the playlist index screen Playlists with one installed song. Playlists are made and
 * renamed through menus, with names typed into a dialog by enter(), or made directly on the
 * service and shown after refreshPlaylists(). Rows are read through their PairViewHolder tags and
 * changed through the long-press menu. The header tracks the count, e.g. "Playlists : 2".
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Playlists> c;
    private Playlists screen;

    @Before
    public void start() throws Exception {
        File music = tmp.newFolder("Music");
        TestHost.makeSong(music, "a.wav", "Alpha", "Ann", "Alb", "Pop", 1, 1);
        TestHost.install(music);
        c = Robolectric.buildActivity(Playlists.class, new Intent(RuntimeEnvironment.getApplication(), Playlists.class)).setup();
        TestHost.deliver();
        screen = c.get();
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.list);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<String>();
        // Each row's tag is a PairViewHolder whose titleView holds the playlist name.
        for (View row : rows(list().getAdapter())) names.add(((PairViewHolder) row.getTag()).titleView.getText().toString());
        return names;
    }

    /** Long-presses a row and picks an item of its menu. */
    private void rowMenu(int i, int itemId) {
        View row = row(list(), i);
        // The long-click listener is invoked directly with the row, its position and its adapter
        // id, and pick() then chooses from the menu it opened.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, i, list().getAdapter().getItemId(i));
        pick(itemId);
    }

    @Test
    public void playlistsAreCreatedRenamedAndDeleted() {
        assertEquals("Playlists : 0", text(screen, R.id.headertxt));
        menu(screen, R.id.makeplaylist);
        enter("Road");
        menu(screen, R.id.makeplaylist);
        enter("Calm");
        assertEquals("Playlists : 2", text(screen, R.id.headertxt));
        // Calm was made after Road yet comes first, so the list is shown in name order.
        assertEquals(Arrays.asList("Calm", "Road"), shown());

        rowMenu(1, R.id.rename);
        // The rename dialog starts with the old name already in its text field.
        assertEquals("Road", find(dialog().getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
        enter("Trip");
        assertEquals(Arrays.asList("Calm", "Trip"), shown());

        // After the rename, row 0 is still Calm, which is the one deleted.
        rowMenu(0, R.id.delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Trip"), shown());
        assertEquals("Playlists : 1", text(screen, R.id.headertxt));
    }

    @Test
    public void blankOrTakenNamesMakeNoPlaylist() {
        menu(screen, R.id.makeplaylist);
        // An empty name leaves the count at 0, and a second Road only brings the toast and keeps a
        // single row.
        enter("");
        assertEquals("Playlists : 0", text(screen, R.id.headertxt));
        menu(screen, R.id.makeplaylist);
        enter("Road");
        menu(screen, R.id.makeplaylist);
        enter("Road");
        assertEquals("Playlist exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Road"), shown());
    }

    @Test
    public void tappingAPlaylistOpensItsSongs() {
        // The playlist is made on the service rather than through the menu, so refreshPlaylists()
        // is called to put it on the list before the tap.
        TestHost.service().createPlaylist("Road");
        screen.refreshPlaylists();
        rows(list().getAdapter()).get(0).performClick();
        Intent intent = started(screen);
        assertEquals(Playlists2.class.getName(), intent.getComponent().getClassName());
        // -1 as the default makes a missing extra fail against the real id.
        assertEquals(TestHost.service().getPlaylists().get(0).getId(), intent.getLongExtra("playlistid", -1));
    }

    @Test
    public void menuOffersSleepTimerEqualizerSettingsAndAbout() {
        checkMenuItems(screen);
        // The system equalizer chosen, and none on the device.
        TestHost.service().setEqToUse(2);
        // With equalizer choice 2 and no equalizer available, the menu item is expected to show a
        // toast.
        menu(screen, R.id.equalizer);
        assertEquals("No system equalizer found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomBarShowsThePlayingSongAndOpensThePlayer() throws Exception {
        checkBottomBar(screen, "Alpha", "Ann");
    }
}
