/*
 * Drives the MultiSelect screen under Robolectric after writing N two-second songs and opening it
 * with the list type and scroll-position extras. Tests tap rows, read the header count and
 * checkboxes, and fire the items of the header's dots menu or a row's menu button. Each action
 * hands the selected song ids to the running MainService: play as a queue, add to favourites or a
 * playlist, share or delete. open() must run first in each test, since the service, the screen and
 * the file list all come from it. Menu items are clicked by calling the popup's item listener
 * directly with the item found.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The multi-select screen as MainActivity's multi-select button opens it, on the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    /**
     * A fresh folder per test, so each open() starts from an empty Music folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MultiSelect screen;
    ActivityController<MultiSelect> controller;
    /**
     * Files in creation order: index i holds the song titled "Song " plus the two-digit i + 1.
     */
    List<File> files = new ArrayList<>();

    /** Songs "Song 01".."Song NN"; opens the screen with the extras MainActivity's button puts. */
    void open(int count, int firstVisible, int top) throws Exception {
        open(count, firstVisible, top, "Songs");
    }

    /**
     * Creates the Music folder each time, so a second call in the same test fails because the
     * folder already exists.
     */
    void open(int count, int firstVisible, int top, String listType) throws Exception {
        File dir = tmp.newFolder("Music");
        for (int i = 1; i <= count; i++) {
            // %02d pads the number, so song 7 is 07.wav titled "Song 07".
            String n = String.format("%02d", i);
            files.add(TestHost.makeSong(dir, n + ".wav", "Song " + n, "Artist", "Album", "Pop", i, 2));
        }
        TestHost.install(dir);
        // tmp1 is the first visible row and tmp2 its top offset, which
        // opensAtThePositionMainActivityWasShowing checks; intentextra picks the list shown.
        Intent intent = new Intent().putExtra("tmp1", firstVisible).putExtra("tmp2", top)
                .putExtra("intentextra", listType).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        controller = Robolectric.buildActivity(MultiSelect.class, intent).setup();
        screen = controller.get();
        // Delivers the service start and then idles the looper so the list is filled before any
        // row is read.
        TestHost.deliver();
        idle();
    }

    View row(int position) {
        // getChildAt takes an index among the visible rows, so the position is offset by the first
        // visible one; with row 6 first visible, row(6) is child 0.
        return screen.listView.getChildAt(position - screen.listView.getFirstVisiblePosition());
    }

    boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.checkbox)).isChecked();
    }

    String header() {
        return ((TextView) screen.findViewById(R.id.headertxt)).getText().toString();
    }

    long id(int position) {
        // Each row's tag is its SongViewHolder, which carries the song id.
        return ((SongViewHolder) row(position).getTag()).songId;
    }

    /** Opens the header's menu and clicks an item. */
    PopupMenu menu(int itemId) {
        screen.findViewById(R.id.dots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is called directly with the item found, and the looper is idled so the
        // action's work runs before the caller checks it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
        return menu;
    }

    @Test
    public void tappingRowsSelectsAndUnselectsThem() throws Exception {
        open(3, 0, 0);
        assertEquals("Selected : 0", header());
        // A tap toggles a row: two taps select rows 0 and 2, and a second tap on row 0 unselects
        // it.
        row(0).performClick();
        row(2).performClick();
        assertEquals("Selected : 2", header());
        assertTrue(checked(0) && !checked(1) && checked(2));
        row(0).performClick();
        assertEquals("Selected : 1", header());
        assertFalse(checked(0));
    }

    @Test
    public void selectAllThenDeselectAll() throws Exception {
        open(3, 0, 0);
        row(1).performClick();
        PopupMenu first = menu(R.id.selectall);
        // With only one row selected, the first item offers Select all.
        assertEquals("Select all", first.getMenu().getItem(0).getTitle().toString());
        assertEquals("Selected : 3", header());
        assertTrue(checked(0) && checked(1) && checked(2));
        // A row's own menu button offers the same menu.
        ViewGroup r = (ViewGroup) row(1);
        // The last child of a row is its own menu button.
        r.getChildAt(r.getChildCount() - 1).performClick();
        PopupMenu second = ShadowPopupMenu.getLatestPopupMenu();
        // Once every row is selected, the same first item reads Deselect all.
        assertEquals("Deselect all", second.getMenu().getItem(0).getTitle().toString());
        assertEquals("Add to favorites", second.getMenu().getItem(2).getTitle().toString());
        shadowOf(second).getOnMenuItemClickListener().onMenuItemClick(second.getMenu().getItem(0));
        idle();
        assertEquals("Selected : 0", header());
        assertFalse(checked(0) || checked(1) || checked(2));
    }

    @Test
    public void playsTheSelectedAsACustomQueueInTapOrder() throws Exception {
        open(3, 0, 0);
        MainService service = TestHost.service();
        // Shuffle and repeat are turned on first so the test shows that playing the selection
        // turns both off.
        service.setShuffle(true);
        service.setRepeatMode(2);
        // Tapping row 2 and then row 0 makes the queue [id(2), id(0)]: tap order, not list order,
        // and the first tapped song plays.
        row(2).performClick();
        row(0).performClick();
        menu(R.id.playselected);
        assertEquals(id(2), service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertTrue(Arrays.equals(new long[] {id(2), id(0)}, service.songIds));
        assertEquals("Custom", service.getSourceName());
        assertFalse(service.isShuffle());
        assertEquals(0, service.getRepeatMode());
        // The screen finishes and starts PlayerActivity.
        assertTrue(screen.isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addsTheSelectedToFavouritesAndToANewPlaylist() throws Exception {
        open(3, 0, 0);
        MainService service = TestHost.service();
        row(0).performClick();
        row(1).performClick();

        menu(R.id.addtoplaylist);
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        // The chooser's make-playlist item opens a dialog whose first text field takes the new
        // name.
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().findItem(R.id.makeplaylist));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> edits = new ArrayList<>();
        SearchActivityTest.findEdits(create.getWindow().getDecorView(), edits);
        edits.get(0).setText("Mix");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mix", service.getPlaylists().get(0).getName());
        // Creating the playlist leaves the screen open, so the selection can still be added to it.
        assertFalse(screen.isFinishing());

        menu(R.id.addtoplaylist);
        chooser = ShadowPopupMenu.getLatestPopupMenu();
        // Mix, the only playlist so far, is listed in the chooser under item id 0.
        assertEquals("Add to… Mix", chooser.getMenu().findItem(0).getTitle().toString());
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().findItem(0));
        assertEquals(Arrays.asList(id(0), id(1)), service.getPlaylists().get(0).getSongIds());
        // Adding to an existing playlist finishes the screen.
        assertTrue(screen.isFinishing());

        // The favourites action still works on the screen after it began finishing.
        menu(R.id.addtofav);
        assertEquals(Arrays.asList(id(0), id(1)), service.getFavIds());
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onTheFavouritesListTheSelectedAreRemovedFromFavourites() throws Exception {
        open(3, 0, 0, "Favorites");
        MainService service = TestHost.service();
        // Favourites are added straight through the service after the screen has opened.
        for (int i = 0; i < 3; i++) service.addFavorite(id(i));
        // Taps select on the Songs list only; here select all does.
        menu(R.id.selectall);
        ViewGroup r = (ViewGroup) row(1);
        r.getChildAt(r.getChildCount() - 1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // On this list the third item reads Remove from favorites, and the addtofav item removes
        // the selected songs.
        assertEquals("Remove from favorites", menu.getMenu().getItem(2).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.addtofav));
        assertEquals(0, service.getFavIds().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSelectionOutlivesAStopAndRestart() throws Exception {
        open(3, 0, 0);
        row(0).performClick();
        row(2).performClick();
        // A full stop and restart; the delivery and idle that follow let the screen reconnect and
        // redraw before the selection is read.
        controller.pause().stop().restart().start().resume();
        TestHost.deliver();
        idle();
        assertEquals("Selected : 2", header());
        assertTrue(checked(0) && !checked(1) && checked(2));
        menu(R.id.playselected);
        // The restored selection keeps tap order, rows 0 then 2.
        assertTrue(Arrays.equals(new long[] {id(0), id(2)}, TestHost.service().songIds));
    }

    @Test
    public void sharesTheSelected() throws Exception {
        open(3, 0, 0);
        row(1).performClick();
        row(2).performClick();
        menu(R.id.share);
        // The share intent is wrapped in a chooser and carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One media-store content URI per selected song, in the order the rows were tapped.
        assertEquals(Arrays.asList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(1)),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(2))), uris);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletesTheSelectedAfterAsking() throws Exception {
        open(3, 0, 0);
        row(0).performClick();
        row(2).performClick();
        menu(R.id.delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(SearchActivityTest.text(ask.getWindow().getDecorView()).contains("Delete songs"));
        // Cancelling the question deletes nothing: all 3 songs remain.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, TestHost.service().getSongs().size());

        menu(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(files.get(0).exists() || files.get(2).exists());
        assertTrue(files.get(1).exists());
        assertEquals(1, TestHost.service().getSongs().size());
        assertEquals("Song 02", TestHost.service().getSongs().get(0).getTitle());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void everyActionSaysNoSongSelectedWhenNoneIs() throws Exception {
        open(3, 0, 0);
        // Each of the five actions is tried with nothing selected; the toast is reset first so an
        // earlier toast cannot pass the check.
        for (int item : new int[] {R.id.playselected, R.id.addtofav, R.id.addtoplaylist, R.id.share, R.id.delete}) {
            ShadowToast.reset();
            menu(item);
            assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
        }
        // With nothing selected the screen stays open, starts no activity and adds no favourites.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, TestHost.service().getFavIds().size());
    }

    @Test
    public void opensAtThePositionMainActivityWasShowing() throws Exception {
        // Twenty songs make the list long enough to open scrolled to row 6 with its top 12 px
        // above the list's edge.
        open(20, 6, -12);
        assertEquals(6, screen.listView.getFirstVisiblePosition());
        assertEquals(-12, screen.listView.getChildAt(0).getTop());
        // Positions count from 0, so row 6 shows "Song 07".
        assertEquals("Song 07", ((TextView) row(6).findViewById(R.id.txt1)).getText().toString());
    }
}
