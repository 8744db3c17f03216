/*
 * Tests SearchActivity on three written songs chosen so that "rock" hits an album, an artist, an
 * album name and a genre across different songs. setUp builds the screen and idles past the search
 * box's delayed opening. type() sets the query and polls until the screen clears queryChanged,
 * delivering TestHost work between real-time sleeps. Results are read from the four result lists
 * and the pager, using helpers that flatten a row's TextViews into one "|"-joined string. Song
 * menus are driven through each row's overflow button and the latest PopupMenu.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.dialog;
import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The search screen as MainActivity's search button opens it, on the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    SearchActivity search;
    /**
     * The file of "Somethin' Stupid", kept so tests can check its deletion, find its folder in the
     * details and add a song beside it.
     */
    File beta;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("Music");
        TestHost.makeSong(dir, "a.wav", "Alpha Song", "The Rockers", "First Light", "Rock", 1, 3);
        beta = TestHost.makeSong(dir, "b.wav", "Somethin' Stupid", "Frank", "Rock-n-Roll Hits", "Jazz", 1, 4);
        TestHost.makeSong(dir, "c.wav", "Gamma", "Zed", "Other", "Pop", 2, 5);
        TestHost.install(dir);
        search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup().get();
        TestHost.deliver();
        // The search box opens (and clears) 200 ms after the screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
    }

    /** Types into the search box and waits for the screen's 300 ms search poll to filter. */
    void type(String text) throws Exception {
        ((SearchView) search.findViewById(R.id.searchbox)).setQuery(text, false);
        // The wait relies on queryChanged going false once the screen has filtered for the new
        // text, so it ends after the results are in place.
        waitUntil(() -> !search.queryChanged);
    }

    /**
     * Polls up to 400 times with 20 ms of real sleep each, about 8 s in all, and runs
     * TestHost.deliver() every round. The final assert fails the test if the condition never held.
     */
    static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestHost.deliver();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Walks depth-first in child order, so the joined string follows the layout, e.g.
     * title|album|artist|duration in the details dialog.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static String text(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        // The "|" separator lets asserts check that values sit next to each other, not just that
        // each one appears.
        return String.join("|", out);
    }

    /** The rows' texts of a result list, one string a row. */
    static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(row(list, i)));
        return out;
    }

    /**
     * Returns true only when every name is a substring of some row; with no names it returns true.
     */
    static boolean has(List<String> rows, String... names) {
        for (String n : names) {
            boolean found = false;
            for (String r : rows) found |= r.contains(n);
            if (!found) return false;
        }
        return true;
    }

    Song song(String title) {
        for (Song s : TestHost.service().getSongs()) if (s.getTitle().equals(title)) return s;
        // Throws rather than returning null, with the missing title as the message.
        throw new AssertionError(title);
    }

    /** Opens a song result's menu through its overflow button and clicks the item. */
    void songMenu(int row, int itemId) {
        View r = row(search.songList, row);
        // The overflow is taken to be a child of the row with a click listener. If several
        // children have one, the last wins; if none does, the click below throws a
        // NullPointerException.
        View overflow = null;
        for (int i = 0; i < ((ViewGroup) r).getChildCount(); i++) {
            if (((ViewGroup) r).getChildAt(i).hasOnClickListeners()) overflow = ((ViewGroup) r).getChildAt(i);
        }
        overflow.performClick();
        clickItem(itemId);
    }

    static void clickItem(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item found by id on the latest popup, then
        // TestHost work runs before the caller checks results.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        TestHost.deliver();
    }

    @Test
    public void typingListsMatchingSongsAlbumsArtistsAndGenres() throws Exception {
        type("Rock");
        // Songs: album matches first, then artist matches.
        List<String> songs = rows(search.songList);
        // Rock matches Somethin' Stupid through its album and Alpha Song through its artist; Gamma
        // matches nothing, so there are only two rows.
        assertEquals(2, songs.size());
        assertTrue(songs.get(0).contains("Somethin' Stupid"));
        assertTrue(songs.get(1).contains("Alpha Song"));
        // Albums by name, and by the artist the album was made with.
        List<String> albums = rows(search.albumGrid);
        assertEquals(2, albums.size());
        assertTrue(has(albums, "Rock-n-Roll Hits", "First Light"));
        // Among the artists The Rockers, Frank and Zed, only The Rockers contains rock, and its
        // row's holder carries the name in its path field.
        assertEquals(1, search.artistList.getAdapter().getCount());
        assertEquals("The Rockers", ((SongViewHolder) row(search.artistList, 0).getTag()).path);
        List<String> genres = rows(search.genreList);
        assertEquals(1, genres.size());
        assertTrue(has(genres, "Rock"));
        // Because some songs match, the pager stays on page 0, the songs page.
        assertEquals(0, search.pager.getCurrentItem());
    }

    @Test
    public void queriesAreTrimmedAndMatchedOnTheNormalizedText() throws Exception {
        // The hyphens in Rock-n-Roll Hits must match the query's spaces, and one song result is
        // expected.
        type("rock n roll");
        assertEquals(1, search.songList.getAdapter().getCount());
        assertTrue(rows(search.albumGrid).get(0).contains("Rock-n-Roll Hits"));
        // Upper case still matches, and so does the g that Somethin' lacks.
        type("SOMETHING");
        assertTrue(rows(search.songList).get(0).contains("Somethin' Stupid"));
        // Dots in a title read as spaces.
        TestHost.makeSong(beta.getParentFile(), "d.wav", "Mr.Blue.Sky", "Elo", "Out", "Pop", 1, 3);
        TestHost.rescan();
        TestHost.service().loadSongs();
        search.loadLibrary();
        type("mr blue sky");
        assertEquals(1, search.songList.getAdapter().getCount());
        assertTrue(rows(search.songList).get(0).contains("Mr.Blue.Sky"));
        // Fewer than two letters after trimming lists nothing.
        for (String q : new String[] {"a", " g ", ""}) {
            type(q);
            assertEquals(0, search.songList.getAdapter().getCount());
            assertEquals(0, search.albumGrid.getAdapter().getCount());
            assertEquals(0, search.artistList.getAdapter().getCount());
            assertEquals(0, search.genreList.getAdapter().getCount());
        }
        // Only a genre matches: the genre page is shown; songs matching again return to the songs page.
        type("jazz");
        assertEquals(1, search.genreList.getAdapter().getCount());
        // Index 3 is the genre page; jazz matches only Frank's song, and only through its genre.
        assertEquals(3, search.pager.getCurrentItem());
        type("gamma");
        assertEquals(0, search.pager.getCurrentItem());
    }

    @Test
    public void tappingAResultPlaysTheSongOrOpensTheAlbumArtistOrGenre() throws Exception {
        type("rock");
        // Row 1 is Alpha Song. Tapping a song result queues all three library songs under the
        // source name Songs, not just the results.
        row(search.songList, 1).performClick();
        TestHost.deliver();
        MainService service = TestHost.service();
        assertEquals(song("Alpha Song").getId(), service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertEquals("Songs", service.getSourceName());
        assertEquals(3, service.songIds.length);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // The order of the two album rows is not pinned here, so either album id is accepted.
        row(search.albumGrid, 0).performClick();
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(AlbumSongs.class.getName(), album.getComponent().getClassName());
        long albumId = album.getLongExtra("albumid", -1);
        assertTrue(albumId == song("Somethin' Stupid").getAlbumId() || albumId == song("Alpha Song").getAlbumId());

        row(search.artistList, 0).performClick();
        Intent artist = shadowOf(search).getNextStartedActivity();
        assertEquals(Albums.class.getName(), artist.getComponent().getClassName());
        assertEquals("The Rockers", artist.getStringExtra("artistname"));

        row(search.genreList, 0).performClick();
        Intent genre = shadowOf(search).getNextStartedActivity();
        assertEquals(Albums.class.getName(), genre.getComponent().getClassName());
        // rockId defaults to -1 and the extra to -2, so a missing genre or a missing extra can
        // never pass by matching defaults.
        long rockId = -1;
        for (Genre g : service.getGenres()) if (g.getName().equals("Rock")) rockId = g.getId();
        assertEquals(rockId, genre.getLongExtra("genreid", -2));
    }

    @Test
    public void songMenuPlaysQueuesFavouritesSharesAndSetsTheRingtone() throws Exception {
        type("stupid");
        long id = song("Somethin' Stupid").getId();
        MainService service = TestHost.service();

        // Row 0 is the only result for stupid.
        songMenu(0, R.id.playnext);
        assertEquals(id, service.pendingSongId);
        assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());

        songMenu(0, R.id.addtofav);
        assertTrue(service.getFavIds().contains(id));

        songMenu(0, R.id.share);
        Intent chooser = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        songMenu(0, R.id.setring);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                RingtoneManager.getActualDefaultRingtoneUri(search, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

        // Play comes last, so the PlayerActivity it starts is the next started activity, after the
        // share chooser has already been taken.
        songMenu(0, R.id.play);
        assertEquals(id, service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void songMenuAddsToAPlaylistOrANewOne() throws Exception {
        type("gamma");
        long id = song("Gamma").getId();
        MainService service = TestHost.service();

        songMenu(0, R.id.addtoplaylist);
        // Choosing a new playlist from the add-to popup opens a name dialog, and the first
        // EditText in it is the name field.
        clickItem(R.id.makeplaylist);
        AlertDialog create = dialog();
        List<EditText> edits = new ArrayList<>();
        findEdits(create.getWindow().getDecorView(), edits);
        edits.get(0).setText("Road trip");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getPlaylists().size());
        assertEquals("Road trip", service.getPlaylists().get(0).getName());
        // The new playlist has 0 songs: making it does not add the song whose menu was open.
        assertEquals(0, service.getPlaylists().get(0).getCount());

        songMenu(0, R.id.addtoplaylist);
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        // The first existing playlist is item id 0, titled "Add to… " plus its name.
        assertEquals("Add to… Road trip", chooser.getMenu().findItem(0).getTitle().toString());
        clickItem(0);
        assertEquals(id, (long) service.getPlaylists().get(0).getSongIds().get(0));
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
    }

    static void findEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findEdits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void songMenuShowsDetailsAndDeletesAfterAsking() throws Exception {
        type("stupid");
        songMenu(0, R.id.details);
        String details = text(dialog().getWindow().getDecorView());
        assertTrue(details, details.contains("Details"));
        // Title, album, artist and duration appear next to each other in that order, and the file
        // name and folder appear elsewhere in the dialog.
        assertTrue(details, details.contains("Somethin' Stupid|Rock-n-Roll Hits|Frank|0:04"));
        assertTrue(details, details.contains("b.wav|" + beta.getParent()));

        songMenu(0, R.id.delete);
        AlertDialog ask = dialog();
        assertTrue(text(ask.getWindow().getDecorView()).contains("Delete song"));
        // Cancelling keeps both the file and the one result.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(beta.exists());
        assertEquals(1, search.songList.getAdapter().getCount());

        songMenu(0, R.id.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete, the library drops from 3 to 2 songs and the results for
        // stupid are empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(beta.exists());
        assertEquals(2, TestHost.service().getSongs().size());
        assertEquals(0, search.songList.getAdapter().getCount());
        assertEquals(0, search.albumGrid.getAdapter().getCount());
    }

    @Test
    public void bottomBarFollowsAndDrivesTheService() throws Exception {
        type("gamma");
        row(search.songList, 0).performClick();
        TestHost.deliver();
        MainService service = TestHost.service();
        TextView name = (TextView) search.findViewById(R.id.songname);
        TextView artist = (TextView) search.findViewById(R.id.artistname);
        // Waits for both the bar's text and the screen's isPlaying field before play/pause is
        // pressed.
        waitUntil(() -> name.getText().toString().equals("Gamma") && search.isPlaying);
        assertEquals("Zed", artist.getText().toString());

        search.findViewById(R.id.playpause).performClick();
        TestHost.deliver();
        assertFalse(service.isPlaying());
        search.findViewById(R.id.playpause).performClick();
        TestHost.deliver();
        assertTrue(service.isPlaying());
        assertEquals(song("Gamma").getId(), service.getCurrentSongId());

        // The queue is the songs in title order: Alpha Song, Gamma, Somethin' Stupid.
        search.findViewById(R.id.next).performClick();
        waitUntil(() -> name.getText().toString().equals("Somethin' Stupid"));
        search.findViewById(R.id.prev).performClick();
        waitUntil(() -> name.getText().toString().equals("Gamma"));

        // The tap on Gamma already started PlayerActivity; clearing first ensures the next one
        // comes from the bottom bar click.
        shadowOf(search).clearNextStartedActivities();
        search.findViewById(R.id.bottom).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
