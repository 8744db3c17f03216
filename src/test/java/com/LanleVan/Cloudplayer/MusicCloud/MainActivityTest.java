/*
 * Launches MainActivity under Robolectric and checks its tabs, sorting, menus, drawer and bottom
 * bar, and the ways other intents open the player. Tab indices stay fixed: 0 songs, 1 albums, 2
 * artists, 3 genres, 4 playlists, 5 folders. Each test calls start() with a launcher or view
 * intent, which builds the activity and settles pending work. row(), text() and texts() read a
 * tab's adapter, while menu(), pick(), press() and enter() drive the popup menus and dialogs the
 * activity opens. The service is read through TestHost.service() to confirm what each UI action
 * changed.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.dialog;
import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.find;
import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The main screen, started as the launcher starts it, on four songs in two folders. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs, so stop() tears down only when a test actually launched the
     * activity.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private File music;

    @Before
    public void songs() throws Exception {
        music = tmp.newFolder("Music");
        File live = new File(music, "Live");
        live.mkdir();
        // Alpha, Bravo and Charlie sit in Music and Delta sits in Music/Live, giving two folders.
        // Zed has two songs on two albums and Pop holds three songs, and the assertions below rely
        // on these figures.
        TestHost.makeSong(music, "a.wav", "Alpha", "Zed", "Yellow", "Ambient", 1, 3);
        TestHost.makeSong(music, "b.wav", "Bravo", "Moe", "Xray", "Pop", 1, 3);
        TestHost.makeSong(music, "c.wav", "Charlie", "Abe", "Zulu", "Pop", 1, 3);
        TestHost.makeSong(live, "d.wav", "Delta", "Zed", "Xray", "Pop", 2, 3);
        TestHost.install(music);
    }

    @After
    public void stop() {
        if (c != null) c.pause().stop().destroy();
    }

    private Intent launcher() {
        // The same intent the launcher uses, resolved from the package manager rather than built
        // by hand.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void start(Intent intent) throws Exception {
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = c.get();
        // settle() runs after setup so the service has delivered its songs before anything is
        // read.
        settle();
    }

    /** The drawer slides as frames are drawn: Robolectric draws none, so this steps them. */
    private void frames() {
        // 40 steps of 20 ms give the drawer 800 ms of frames to finish opening or closing.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // computeScroll moves the drawer's slide forward by one frame.
            a.drawerLayout.computeScroll();
        }
    }

    private String header() {
        return ((TextView) a.findViewById(R.id.headertxt)).getText().toString();
    }

    private View row(int tab, int pos) {
        AbsListView list = (AbsListView) a.getTabView(tab);
        // The adapter builds a new row view with nothing to reuse, so it reflects the adapter's
        // current data even for rows not laid out on screen.
        return list.getAdapter().getView(pos, null, list);
    }

    private String text(int tab, int pos) {
        return ((TextView) row(tab, pos).findViewById(R.id.txt1)).getText().toString();
    }

    private List<String> texts(int tab) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < ((AbsListView) a.getTabView(tab)).getAdapter().getCount(); i++) t.add(text(tab, i));
        return t;
    }

    private static void pick(int itemId) throws Exception {
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly because the popup is never drawn.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(itemId));
        settle();
    }

    private void menu(int itemId) throws Exception {
        a.findViewById(R.id.dots).performClick();
        pick(itemId);
    }

    private static void press(int button) throws Exception {
        // dialog() gives the most recent dialog, so this acts on the one last opened.
        dialog().getButton(button).performClick();
        settle();
    }

    private static void enter(String text) throws Exception {
        // Fills the dialog's first EditText before confirming.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private Intent started() {
        // Each call takes the next recorded start, so back-to-back checks see back-to-back starts,
        // and null means nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), started().getComponent().getClassName());
    }

    private long songId(String title) {
        for (Song s : TestHost.service().getSongs()) if (s.getTitle().equals(title)) return s.getId();
        // Fails the test when no song has that title, rather than returning some other id.
        throw new AssertionError(title);
    }

    @Test
    public void sixTabsFromTheServiceWithTheStartTabFromSettings() throws Exception {
        start(launcher());
        assertEquals("Songs : 4", header());
        assertEquals(0, a.viewPager.getCurrentItem());
        // Songs show in title order. The last makeSong argument shows up as the duration 0:03.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), texts(0));
        assertEquals("Zed", ((TextView) row(0, 0).findViewById(R.id.txt2)).getText().toString());
        assertEquals("0:03", ((TextView) row(0, 0).findViewById(R.id.txt4)).getText().toString());
        assertEquals(List.of("Xray", "Yellow", "Zulu"), texts(1));
        assertEquals(List.of("Abe", "Moe", "Zed"), texts(2));
        // Zed's row counts Alpha on Yellow and Delta on Xray, which makes two songs on two albums.
        assertEquals("2 Songs, 2 Albums", ((TextView) row(2, 2).findViewById(R.id.txt2)).getText().toString());
        assertEquals(List.of("Ambient", "Pop"), texts(3));
        // Pop's three songs are Bravo, Charlie and Delta.
        assertEquals("3 Songs", ((TextView) row(3, 1).findViewById(R.id.txt2)).getText().toString());
        assertEquals(List.of("Live", "Music"), texts(5));
        // The Live row shows its full path as the second line.
        assertEquals(new File(music, "Live").getPath(), ((TextView) row(5, 0).findViewById(R.id.txt2)).getText().toString());
        a.viewPager.setCurrentItem(3);
        assertEquals("Genres : 2", header());
        // The multi-select button is hidden on the genres tab.
        assertEquals(View.GONE, a.findViewById(R.id.multi_select).getVisibility());
        // Torn down here so the second launch below gets a fresh activity, which stop() then ends.
        c.pause().stop().destroy();

        // The startupscreen setting is read at launch, and "folders" opens tab 5.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("startupscreen", "folders").commit();
        start(launcher());
        assertEquals(5, a.viewPager.getCurrentItem());
        assertEquals("Folders : 2", header());
    }

    @Test
    public void eachTabSortsWithItsDialog() throws Exception {
        start(launcher());
        // Each case is a tab, a sort option and the title then expected first. Songs by artist put
        // Abe's Charlie first, songs by album put Bravo on Xray first, and albums by artist put
        // Abe's Zulu first. Artists by album count put Zed with 2 first, genres by tracks put Pop
        // with 3 first, and folders by song count put Music with 3 first.
        Object[][] cases = {
            {0, R.id.artist, "Charlie"}, {0, R.id.album, "Bravo"},
            {1, R.id.artist, "Zulu"}, {2, R.id.albumscount, "Zed"}, {3, R.id.tracks, "Pop"}, {5, R.id.songscount, "Music"}};
        for (Object[] k : cases) {
            a.viewPager.setCurrentItem((Integer) k[0]);
            menu(R.id.sort);
            dialog().findViewById((Integer) k[1]).performClick();
            settle();
            // Choosing an option closes the sort dialog on its own.
            assertFalse(dialog().isShowing());
            assertEquals(k[2], text((Integer) k[0], 0));
        }
        MainService s = TestHost.service();
        // Each tab keeps its own sort key in the service, the last one chosen on it, so the songs
        // tab ends on album.
        assertEquals(List.of("album", "artist", "albumscount", "tracks", "songscount"),
                List.of(s.getSortSongs(), s.getSortAlbums(), s.getSortArtists(), s.getSortGenre(), s.getSortFolder()));
        // The songs queue follows the order shown.
        row(0, 0).performClick();
        settle();
        s.playNext();
        settle();
        // Sorted by album, the order is Bravo, Delta, Alpha, Charlie. So Delta follows Bravo here,
        // where title order would give Charlie.
        assertEquals(songId("Delta"), s.getCurrentSongId());
    }

    @Test
    public void tappingRowsPlaysSongsAndOpensTheirScreens() throws Exception {
        start(launcher());
        row(0, 2).performClick();
        settle();
        MainService s = TestHost.service();
        assertEquals(songId("Charlie"), s.getCurrentSongId());
        assertTrue(s.isPlaying());
        // Playback started from this tab names its source "Songs".
        assertEquals("Songs", s.getSourceName());
        assertStarted(PlayerActivity.class);
        row(1, 0).performClick();
        Intent i = started();
        assertEquals(AlbumSongs.class.getName(), i.getComponent().getClassName());
        // Album row 0 is Xray, the album Bravo is on.
        assertEquals(s.findSong(songId("Bravo")).getAlbumId(), i.getLongExtra("albumid", -1));
        row(2, 1).performClick();
        assertEquals("Moe", started().getStringExtra("artistname"));
        row(3, 1).performClick();
        // Genre row 1 is Pop. The loop matches it by name to get the id the intent must carry.
        for (Genre g : s.getGenres()) if (g.getName().equals("Pop")) assertEquals(g.getId(), started().getLongExtra("genreid", -1));
        row(5, 0).performClick();
        i = started();
        assertEquals(FolderSongs.class.getName(), i.getComponent().getClassName());
        // The folder path is passed as an absolute path.
        assertEquals(new File(music, "Live").getAbsolutePath(), i.getStringExtra("folderpath"));
        s.createPlaylist("Road");
        // Refresh makes the playlists tab show the playlist just created in the service before row
        // 0 is read.
        a.refreshClicked(null);
        row(4, 0).performClick();
        i = started();
        assertEquals(Playlists2.class.getName(), i.getComponent().getClassName());
        assertEquals(s.getPlaylists().get(0).getId(), i.getLongExtra("playlistid", -1));
    }

    /** Opens the song menu of the row at pos with its overflow button. */
    private void songMenu(int pos, int itemId) throws Exception {
        // The overflow button is the row's last child.
        ViewGroup r = (ViewGroup) row(0, pos);
        r.getChildAt(r.getChildCount() - 1).performClick();
        pick(itemId);
    }

    @Test
    public void theSongMenu() throws Exception {
        start(launcher());
        MainService s = TestHost.service();
        songMenu(1, R.id.play);
        assertEquals(songId("Bravo"), s.getCurrentSongId());
        assertStarted(PlayerActivity.class);
        // Row 3 is Delta, and playnext queues it after the current song, which the playNext call
        // below confirms.
        songMenu(3, R.id.playnext);
        assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());
        s.playNext();
        settle();
        assertEquals(songId("Delta"), s.getCurrentSongId());
        songMenu(0, R.id.addtofav);
        // The favourites list holds just the song added, Alpha from row 0.
        assertEquals(List.of(songId("Alpha")), s.getFavIds());
        s.createPlaylist("Road");
        songMenu(2, R.id.addtoplaylist);
        // pick(0) takes the menu entry with id 0, and the assertion shows the song landed in the
        // first playlist, Road.
        pick(0);
        assertEquals(List.of(songId("Charlie")), s.getPlaylists().get(0).getSongIds());
        songMenu(2, R.id.addtoplaylist);
        pick(R.id.makeplaylist);
        enter("Night");
        // The playlist count going to 2 shows that makeplaylist created Night from the entered
        // name.
        assertEquals(2, s.getPlaylists().size());
        songMenu(0, R.id.share);
        // Share starts a chooser wrapping the send intent, whose stream is Alpha's media store
        // URI.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri alpha = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Alpha"));
        assertEquals(alpha, share.getParcelableExtra(Intent.EXTRA_STREAM));
        songMenu(0, R.id.details);
        String[] details = new String[10];
        int[] ids = {R.id.name, R.id.album, R.id.artist, R.id.dur, R.id.samplerate, R.id.chnls, R.id.bitrate, R.id.file, R.id.dir, R.id.size};
        for (int i = 0; i < ids.length; i++) details[i] = ((TextView) dialog().findViewById(ids[i])).getText().toString();
        // Bitrate is bytes times 8 over the 3 second length, in units of 1024 bits. For example, a
        // 30720-byte file would give 8000 × 30720 / 3072000 = 80 kbps.
        long kbps = 8000L * new File(music, "a.wav").length() / (3000 * 1024);
        // The details dialog shows 8000 Hz, 1 channel, the bare file name, its folder and a size
        // that rounds to 0.0 MB.
        assertEquals(List.of("Alpha", "Yellow", "Zed", "0:03", "8000 Hz", "1", kbps + " kbps", "a.wav", music.getPath(), "0.0 MB"), List.of(details));
        songMenu(0, R.id.delete);
        // Cancelling the delete leaves all four songs.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Songs : 4", header());
        songMenu(0, R.id.delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Songs : 3", header());
        // With Alpha deleted, the first row is Bravo.
        assertEquals("Bravo", text(0, 0));
    }

    @Test
    public void setAsRingtone() throws Exception {
        start(launcher());
        songMenu(1, R.id.setring);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        // The system default ringtone now points at Bravo's media store URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Bravo")),
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    @Config(shadows = RingtoneWriteDenied.class)
    public void setAsRingtoneWithoutTheWriteSettingsPermissionOpensItsScreen() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The write-settings app op is set to errored, so the app lacks permission to change the
        // ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(launcher());
        songMenu(1, R.id.setring);
        assertEquals(app.getString(R.string.write_settings_permission_required), ShadowToast.getTextOfLatestToast());
        Intent screen = started();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.getAction());
        // The system settings screen opens for this package so the permission can be granted
        // there.
        assertEquals("package:com.LanleVan.Cloudplayer.MusicCloud", screen.getDataString());
    }

    @Test
    public void playlistsFromTheHeaderMenuAndALongPress() throws Exception {
        start(launcher());
        a.viewPager.setCurrentItem(4);
        a.findViewById(R.id.dots).performClick();
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // The header menu on the playlists tab offers no sort item.
        assertNull(m.getMenu().findItem(R.id.sort));
        pick(R.id.makeplaylist);
        enter("Road");
        // The header count and the row both pick up the new playlist without a manual refresh.
        assertEquals("Playlists : 1", header());
        assertEquals("Road", text(4, 0));
        assertEquals("0 Songs", ((TextView) row(4, 0).findViewById(R.id.txt2)).getText().toString());
        AbsListView list = (AbsListView) a.getTabView(4);
        // A long press uses the list's real child view, not a row built by row().
        View r = list.getChildAt(0);
        r.performLongClick();
        pick(R.id.rename);
        // The rename dialog opens filled with the current name.
        assertEquals("Road", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        enter("Trip");
        assertEquals("Trip", text(4, 0));
        list.getChildAt(0).performLongClick();
        pick(R.id.delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete empties the tab.
        assertEquals("Playlists : 0", header());
    }

    @Test
    public void theBottomBarFollowsAndDrivesTheService() throws Exception {
        start(launcher());
        MainService s = TestHost.service();
        // Handing the service the activity's own song order makes next and prev follow the songs
        // tab, Bravo to Charlie and back.
        s.setQueue(a.songIds);
        s.playSong(songId("Bravo"));
        settle();
        assertEquals("Bravo", ((TextView) a.findViewById(R.id.songname)).getText().toString());
        assertEquals("Moe", ((TextView) a.findViewById(R.id.artistname)).getText().toString());
        // The library song's own album art.
        assertEquals(-1, shadowOf(((ImageView) a.findViewById(R.id.albumart)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.next).performClick();
        settle();
        assertEquals("Charlie", ((TextView) a.findViewById(R.id.songname)).getText().toString());
        a.findViewById(R.id.prev).performClick();
        settle();
        assertEquals(songId("Bravo"), s.getCurrentSongId());
        a.findViewById(R.id.playpause).performClick();
        settle();
        // The play/pause button toggles, pausing first and then resuming.
        assertFalse(s.isPlaying());
        a.findViewById(R.id.playpause).performClick();
        settle();
        assertTrue(s.isPlaying());
        a.findViewById(R.id.bottom).performClick();
        assertStarted(PlayerActivity.class);
    }

    @Test
    public void theHeaderMenuDrawerRefreshSearchAndMultiSelect() throws Exception {
        start(launcher());
        MainService s = TestHost.service();
        menu(R.id.sleeptimer);
        // 601 is outside the allowed 1 to 600 minutes, so nothing is set and the delay stays 0.
        enter("601");
        assertEquals("Enter between 1 and 600 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(0, s.getSleepDelay());
        menu(R.id.sleeptimer);
        enter("5");
        // 5 minutes are stored as 5 × 60 × 1000 = 300000 ms.
        assertEquals(300000, s.getSleepDelay());
        assertEquals("Music will stop after 5 Minutes", ShadowToast.getTextOfLatestToast());
        menu(R.id.sleeptimer);
        // While a timer runs, reopening the menu item shows its state instead of the entry dialog.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Timer is running for 5 Minutes"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button keeps the timer, and the positive one below cancels it back to 0.
        assertEquals(300000, s.getSleepDelay());
        menu(R.id.sleeptimer);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, s.getSleepDelay());
        press(DialogInterface.BUTTON_NEGATIVE);
        menu(R.id.equalizer);
        assertStarted(Equalizer.class);
        // With setting 2 the menu looks for a system equalizer activity instead of opening the
        // app's own screen.
        s.setEqToUse(2);
        menu(R.id.equalizer);
        // With no activity handling the panel action, only a toast appears.
        assertEquals("No system equalizer found", ShadowToast.getTextOfLatestToast());
        ComponentName panel = new ComponentName("fx", "fx.Panel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(panel);
        IntentFilter fx = new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        fx.addCategory(Intent.CATEGORY_DEFAULT);
        // The registered panel needs CATEGORY_DEFAULT in its filter, because implicit activity
        // starts only resolve to activities that declare that category.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(panel, fx);
        menu(R.id.equalizer);
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started().getAction());
        menu(R.id.settings);
        assertStarted(Settings.class);
        menu(R.id.about);
        assertStarted(About.class);

        ((ViewGroup) a.findViewById(R.id.header)).getChildAt(0).performClick();
        frames();
        // The header's first child opens the drawer, once enough frames have passed.
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        a.navView.getMenu().performIdentifierAction(R.id.nav_folders, 0);
        frames();
        assertEquals(5, a.viewPager.getCurrentItem());
        // A drawer item switches the tab and closes the drawer.
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        a.navView.getMenu().performIdentifierAction(R.id.nav_playlists, 0);
        assertEquals(4, a.viewPager.getCurrentItem());
        a.navView.getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        assertStarted(Favorites.class);
        a.navView.getMenu().performIdentifierAction(R.id.nav_get_pro, 0);
        Intent pro = started();
        // Get pro opens the store listing of the pro package in the store app.
        assertEquals("market://details?id=com.LanleVan.Cloudplayer.MusicCloud.pro", pro.getDataString());
        assertEquals("com.android.vending", pro.getPackage());
        a.navView.getMenu().performIdentifierAction(R.id.nav_songs, 0);
        assertEquals(0, a.viewPager.getCurrentItem());

        TestHost.makeSong(music, "e.wav", "Echo", "Moe", "Xray", "Pop", 3, 3);
        // Rescanning alone does not change the header. The refresh button below reloads the list
        // to 5 songs.
        TestHost.rescan();
        ((ViewGroup) a.findViewById(R.id.header)).getChildAt(4).performClick();
        settle();
        assertEquals("Songs : 5", header());
        ((ViewGroup) a.findViewById(R.id.header)).getChildAt(5).performClick();
        assertStarted(SearchActivity.class);
        // MultiSelect opens where the songs list is scrolled to: row 1, its top 20 px above the list's.
        ((ListView) a.getTabView(0)).setSelectionFromTop(1, -20);
        // Idling lets the list lay out at its new position before the button reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        a.findViewById(R.id.multi_select).performClick();
        Intent multi = started();
        assertEquals(MultiSelect.class.getName(), multi.getComponent().getClassName());
        assertEquals("Songs", multi.getStringExtra("intentextra"));
        // The extras carry the first visible position and its top offset, 1 and -20.
        assertEquals(List.of(1, -20), List.of(multi.getIntExtra("tmp1", 0), multi.getIntExtra("tmp2", 0)));
    }

    @Test
    public void backClosesTheDrawerThenGoesToTheFirstTabThenAsksAgain() throws Exception {
        start(launcher());
        a.viewPager.setCurrentItem(2);
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        // The first back only closes the drawer and keeps tab 2.
        a.onBackPressed();
        frames();
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(2, a.viewPager.getCurrentItem());
        a.onBackPressed();
        // Back on a tab other than 0 goes to the songs tab.
        assertEquals(0, a.viewPager.getCurrentItem());
        a.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // On tab 0 the first back only warns, and the next back finishes.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void anAudioFileOpenedFromAnotherAppPlaysAndOpensThePlayer() throws Exception {
        File song = TestHost.makeSong(music, "x.wav", "Xenon", "Far", "Away", "Pop", 1, 3);
        TestHost.rescan();
        // A file URI for a song just written and rescanned is sent to this package with an audio
        // type, as another app would send it.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/wav").setPackage(app.getPackageName()));
        MainService s = TestHost.service();
        // The service marks this playback as coming from a URI.
        assertTrue(s.isPlayingFromUri());
        assertTrue(s.isPlaying());
        assertStarted(PlayerActivity.class);
        assertEquals("Xenon", ((TextView) a.findViewById(R.id.songname)).getText().toString());
        // Not again when the screen comes back.
        c.pause().stop();
        // Restarting the same activity must not start the player again, so the intent is acted on
        // only once.
        c.restart().resume();
        settle();
        assertNull(started());
    }

    @Test
    public void anAudioFileOpenedWhileTheAppRunsPlaysAndOpensThePlayer() throws Exception {
        start(launcher());
        c.pause().stop();
        // A content URI for Charlie arrives as a new intent while the activity is stopped, and it
        // takes effect on resume.
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Charlie")), "audio/wav"));
        c.restart().resume();
        settle();
        assertTrue(TestHost.service().isPlaying());
        assertStarted(PlayerActivity.class);
        assertEquals("Charlie", ((TextView) a.findViewById(R.id.songname)).getText().toString());
    }

    @Test
    public void theNotificationAndWidgetsOpenThePlayer() throws Exception {
        // The "intent" extra set to startfromnotify or startfromwidget opens the player, both at
        // launch and as a new intent.
        start(launcher().putExtra("intent", "startfromnotify"));
        assertStarted(PlayerActivity.class);
        c.newIntent(launcher().putExtra("intent", "startfromwidget"));
        assertStarted(PlayerActivity.class);
        c.newIntent(launcher());
        // A plain launcher intent starts nothing.
        assertNull(started());
    }

    @Test
    public void theThemeAndKeepScreenOnFromSettings() throws Exception {
        // Theme value 101 in themesettings selects the z_bk_102 background and z_h_102 header
        // drawables asserted below.
        app.getSharedPreferences("themesettings", Context.MODE_PRIVATE).edit().putInt("theme", 101).commit();
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putBoolean("keepscreenon", true).commit();
        start(launcher());
        assertEquals(R.drawable.z_bk_102, shadowOf(((ImageView) a.findViewById(R.id.back_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.z_h_102, shadowOf(a.findViewById(R.id.header).getBackground()).getCreatedFromResId());
        // keepscreenon in mysettings sets the keep-screen-on window flag.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A theme chosen elsewhere shows on return.
        app.getSharedPreferences("themesettings", Context.MODE_PRIVATE).edit().putInt("theme", 7).commit();
        // Pause and resume are enough to apply the new theme, and theme 7 gives z_bk_1.
        c.pause().resume();
        assertEquals(R.drawable.z_bk_1, shadowOf(((ImageView) a.findViewById(R.id.back_img)).getDrawable()).getCreatedFromResId());
    }
}
