/*
 * Drives MainService end to end under Robolectric. setUp writes four short WAV songs, three in
 * Music and one in its Clips subfolder, and registers the folder through TestHost. It then starts
 * the service, lets it finish loading and records the ids of three songs. Each test calls the
 * service's library, playback, queue, playlist, favourite, settings or audio-effect methods and
 * checks the results. Playback time moves only when idle() advances the main looper, so song ends,
 * repeats and the sleep stop take virtual milliseconds. restart() swaps in a new service instance
 * to show what state is saved.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * A fresh folder per test, removed afterwards, so files one test deletes or adds never reach
     * another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    /**
     * The three song files are kept so deletion tests can check they vanish from disk; the Clips
     * song is reached only through the library.
     */
    File dir, clips, fileA, fileB, fileC;
    MainService s;
    /**
     * Media-store ids of Alpha, Beta and Gamma; the store assigns them, so they are looked up
     * after the service has loaded.
     */
    long a, b, c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("Music");
        // Clips is a subfolder so a test can ignore it as a folder, and its one-second song can
        // also be dropped by the minimum clip length.
        clips = new File(dir, "Clips");
        clips.mkdir();
        // The last argument sets the length in seconds: Beta's 4 reads back as 4000 ms, and
        // Alpha's 3 s and Gamma's 5 s decide how far idle() must run to reach each song's end.
        fileA = TestHost.makeSong(dir, "a.wav", "Alpha", "Ann", "Blue", "Rock", 1, 3);
        fileB = TestHost.makeSong(dir, "b.wav", "Beta", "Bob", "Blue", "Jazz", 2, 4);
        fileC = TestHost.makeSong(dir, "c.wav", "Gamma", "Cat", "Green", "Rock", 1, 5);
        TestHost.makeSong(clips, "d.wav", "Delta", "Dan", "Short", "Pop", 1, 1);
        TestHost.install(dir);
        app.startService(new Intent(app, MainService.class));
        // Lets the service finish starting and loading songs before it is fetched and searched by
        // title.
        TestHost.deliver();
        s = TestHost.service();
        a = id("Alpha");
        b = id("Beta");
        c = id("Gamma");
    }

    /**
     * Linear scan of the loaded library; returns -1 when no song has the title.
     */
    long id(String title) {
        for (Song song : s.getSongs()) {
            if (song.getTitle().equals(title)) {
                return song.getId();
            }
        }
        return -1;
    }

    /**
     * Runs main-looper tasks due within ms of virtual time, so playback moves forward without real
     * waiting.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    MainService restart() {
        app.stopService(new Intent(app, MainService.class));
        TestHost.deliver();
        app.startService(new Intent(app, MainService.class));
        TestHost.deliver();
        // Proves a new instance answers, so the values a test then checks come from saved state
        // and not from the old object's memory.
        assertNotSame(s, TestHost.service());
        return TestHost.service();
    }

    @Test
    public void libraryHasSongsGenresAndPlaylistsInPlayOrder() {
        // Four songs, the Clips song included, because nothing is ignored or too short yet.
        assertEquals(4, s.getSongs().size());
        assertEquals("Alpha", s.getSongs().get(0).getTitle());
        assertEquals(4000, s.findSong(b).getDuration());
        assertEquals(fileB.getAbsolutePath(), s.findSong(b).getPath());
        assertEquals("Blue", s.findSong(b).getAlbum());
        ArrayList<String> genres = new ArrayList<String>();
        for (Genre g : s.getGenres()) {
            // Each genre flattens to its name plus its id list, e.g. Rock with Alpha and Gamma
            // gives "Rock[a, c]".
            genres.add(g.getName() + g.getSongIds());
        }
        assertTrue(genres.toString(), genres.contains("Rock[" + a + ", " + c + "]"));
        // a playlist made on the device, members out of insertion order
        Uri pl = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Trip"));
        // The members URI is built from the new playlist's id, the last path segment of the URI
        // the insert returned.
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(pl.getLastPathSegment()));
        // Alpha goes in first with play_order 2 and Gamma second with 1, so a list kept in
        // insertion order would read [a, c] and fail the check below.
        app.getContentResolver().insert(members, values("audio_id", a, "play_order", 2));
        app.getContentResolver().insert(members, values("audio_id", c, "play_order", 1));
        // Reloaded so the service reads the playlist just written through the content resolver.
        s.loadPlaylists();
        assertEquals(Arrays.asList(c, a), s.getPlaylists().get(0).getSongIds());
        assertEquals(s.findSong(a).getAlbumId(), (long) s.getPlaylists().get(0).getAlbumId());
    }

    /**
     * Pairs alternating key and value arguments and stores every value as its toString, so numbers
     * go in as strings; an odd count throws on the last key's missing value.
     */
    static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], kv[i + 1].toString());
        }
        return v;
    }

    @Test
    public void libraryLeavesOutIgnoredFoldersAndShortClips() {
        s.addIgnoredFolder(clips.getAbsolutePath());
        // With Clips ignored, Delta drops out: 4 songs become 3.
        s.loadSongs();
        assertEquals(3, s.getSongs().size());
        // A 4-second minimum also drops Alpha (3 s) but keeps Beta (4 s), so a song exactly at the
        // minimum stays.
        s.setMinClipSeconds(4);
        s.loadSongs();
        assertEquals(2, s.getSongs().size());
        s.removeIgnoredFolder(clips.getAbsolutePath());
        s.setMinClipSeconds(1);
        // Undoing both filters and reloading brings all 4 songs back.
        s.loadSongs();
        assertEquals(4, s.getSongs().size());
    }

    @Test
    public void ignoredFoldersAreKeptAcrossRestart() {
        s.addIgnoredFolder("/sdcard/Ring");
        s.addIgnoredFolder(clips.getAbsolutePath());
        // Adding the same folder twice must still store it once.
        s.addIgnoredFolder(clips.getAbsolutePath());
        // This removal spells the path differently from the "/sdcard/Ring" added above, yet only
        // Clips is expected to remain after the restart.
        s.removeIgnoredFolder("/storage/emulated/0/Ring");
        MainService again = restart();
        assertEquals(Arrays.asList(clips.getAbsolutePath()), again.getIgnoredFolders());
        // Three songs because the restored ignore list still leaves out Clips.
        assertEquals(3, again.getSongs().size());
    }

    @Test
    public void playPauseAndResumeAtThePosition() {
        s.playSong(b);
        idle(1500);
        assertTrue(s.isPlaying());
        assertEquals("Beta", s.getCurrentTitle());
        assertEquals("Bob", s.getCurrentArtist());
        s.pause();
        assertFalse(s.isPlaying());
        // A second of virtual time while paused must not move the position.
        idle(1000);
        // Playing the song that is already current resumes it at 1500 ms instead of starting it
        // over.
        s.playSong(b);
        idle(0);
        assertTrue(s.isPlaying());
        assertEquals(1500, s.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndPendingSongFollowTheQueue() {
        s.setQueue(new long[] {a, b, c});
        s.setSourceName("Blue (Album)");
        s.playSong(a);
        s.playNext();
        assertEquals(b, s.getCurrentSongId());
        // From b the first previous reaches a; the second, at the start of the queue, leaves a
        // current.
        s.playPrevious();
        s.playPrevious();
        assertEquals(a, s.getCurrentSongId());
        // A pending song jumps ahead of queue order on the next skip.
        s.setPendingSong(c);
        s.playNext();
        assertEquals(c, s.getCurrentSongId());
        // With repeat off, skipping from c, the last queue item, leaves c current.
        s.playNext();
        assertEquals(c, s.getCurrentSongId());
        assertEquals("Blue (Album)", s.getSourceName());
        s.setShuffle(true);
        // With shuffle on, next must pick a song other than the current c.
        s.playNext();
        assertNotEquals(c, s.getCurrentSongId());
    }

    @Test
    public void endOfSongRepeatsOneOrAllOrStops() {
        s.setQueue(new long[] {a, c});
        // Mode 1 repeats one song: after 3.1 s Alpha (3 s) has ended and started again.
        s.setRepeatMode(1);
        s.playSong(a);
        idle(3100);
        assertEquals(a, s.getCurrentSongId());
        assertTrue(s.isPlaying());
        s.setRepeatMode(0);
        // Mode 0 moves on: at Alpha's next end play continues to Gamma.
        idle(3100);
        assertEquals(c, s.getCurrentSongId());
        s.setRepeatMode(2);
        // Mode 2 wraps: after Gamma's 5 s, the last item leads back to Alpha.
        idle(5100);
        assertEquals(a, s.getCurrentSongId());
        assertTrue(s.isPlaying());
        s.setRepeatMode(0);
        s.playSong(c);
        // Mode 0 at the last song stops play and leaves Gamma current.
        idle(5100);
        assertEquals(c, s.getCurrentSongId());
        assertFalse(s.isPlaying());
    }

    @Test
    public void openedFileThenLibrarySongPlaysTheSong() {
        // The file path is matched to the library, so the title and the 5000 ms length come from
        // Gamma.
        s.playUri(Uri.fromFile(fileC));
        idle(1000);
        assertTrue(s.isPlayingFromUri());
        assertEquals("Gamma", s.getCurrentTitle());
        assertEquals(5000, s.getDuration());
        s.pause();
        // Playing the current id while a URI is loaded resumes that URI playback instead of
        // switching to the library entry.
        s.playSong(s.getCurrentSongId());
        assertTrue(s.isPlaying());
        assertTrue(s.isPlayingFromUri());
        // Playing another library song leaves URI mode.
        s.playSong(b);
        idle(0);
        assertFalse(s.isPlayingFromUri());
        assertEquals("Beta", s.getCurrentTitle());
        assertEquals(Uri.parse("one://one"), s.getCurrentUri());
        // A media-store content URI for Alpha's row is expected to give the library's title,
        // artist and album.
        s.playUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, a));
        idle(0);
        assertTrue(s.isPlaying());
        assertEquals("Alpha|Ann|Blue", s.getCurrentTitle() + "|" + s.getCurrentArtist() + "|" + s.getCurrentAlbum());
        // The file ends with Beta last in the queue: nothing follows, and play starts Beta again.
        s.setQueue(new long[] {a, b});
        idle(3100);
        assertFalse(s.isPlaying());
        s.playSong(s.getCurrentSongId());
        idle(0);
        assertTrue(s.isPlaying());
        assertEquals("Beta", s.getCurrentTitle());
    }

    @Test
    public void sleepTimerStopsAtTheEndOfTheSong() throws Exception {
        s.setQueue(new long[] {a, b});
        s.playSong(a);
        s.startSleepTimer(10);
        assertEquals(10, s.getSleepDelay());
        // Mixes real sleeps with looper idles, at most 100 × 50 ms = 5 s, until the service flags
        // the timer as expired.
        for (int i = 0; i < 100 && !s.sleepExpired; i++) {
            Thread.sleep(50);
            idle(0);
        }
        idle(1000);
        // Expiry does not cut the song short: 1000 ms on, Alpha is still playing.
        assertTrue(s.isPlaying());
        idle(2100);
        // At 3100 ms, past Alpha's 3 s end, play stops instead of moving to Beta, and the delay
        // resets to 0.
        assertFalse(s.isPlaying());
        assertEquals(a, s.getCurrentSongId());
        assertEquals(0, s.getSleepDelay());
    }

    @Test
    public void favouritesAreKeptAcrossRestart() {
        s.addFavorite(a);
        // The bulk add sees a already stored; after a single removal of a, exactly b and c remain
        // in the order given.
        s.addToFavorites(new ArrayList<Long>(Arrays.asList(b, a, c)));
        s.removeFavorite(a);
        assertEquals(Arrays.asList(b, c), s.getFavIds());
        assertEquals(Arrays.asList(b, c), restart().getFavIds());
    }

    @Test
    public void playlistsCreateRenameAddRemoveDelete() {
        s.createPlaylist("Mix");
        // A second playlist with the same name is refused with a toast, leaving one.
        s.createPlaylist("Mix");
        assertEquals(app.getString(R.string.playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, s.getPlaylists().size());
        long pl = s.getPlaylists().get(0).getId();
        s.renamePlaylist(pl, "Party");
        s.addToPlaylist(b, pl);
        // Adding b twice stores it once.
        s.addToPlaylist(b, pl);
        s.addAllToPlaylist(new ArrayList<Long>(Arrays.asList(a, c)), pl);
        assertEquals("Party", s.findPlaylist(pl).getName());
        assertEquals(Arrays.asList(b, a, c), s.findPlaylist(pl).getSongIds());
        // Each member gets the next play order, 1, 2, 3, in the order added.
        assertEquals(Arrays.asList(1, 2, 3), s.findPlaylist(pl).getSongOrder());
        s.removeFromPlaylist(a, pl);
        assertEquals(Arrays.asList(b, c), s.findPlaylist(pl).getSongIds());
        s.deletePlaylist(pl);
        assertEquals(0, s.getPlaylists().size());
    }

    @Test
    public void deletingSongsRemovesRowsAndFiles() {
        s.createPlaylist("Mix");
        long pl = s.getPlaylists().get(0).getId();
        s.addToPlaylist(a, pl);
        // Deleting a song removes its file, its library entry and its membership in the playlist.
        s.deleteSong(a);
        assertFalse(fileA.exists());
        assertNull(s.findSong(a));
        assertEquals(0, s.findPlaylist(pl).getCount());
        s.deleteSongs(new ArrayList<Long>(Arrays.asList(b, c)));
        assertFalse(fileB.exists() || fileC.exists());
        // The whole audio table is queried; the one row left is the Clips song.
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals(1, s.getSongs().size());
    }

    @Test
    public void settingsAndStateAreRestored() {
        s.setHeadset1Press(2);
        s.setHeadset2Press(3);
        s.setHeadset3Press(1);
        s.setHeadsetControls(false);
        s.setEqToUse(2);
        s.setMinClipSeconds(2);
        s.setPauseOnHeadphones(false);
        s.setResumeOnHeadphones(true);
        s.setPauseOnAudioFocus(false);
        s.setResumeOnAudioFocus(false);
        s.setSortSongs("date");
        s.setSortAlbums("artist");
        s.setSortFolderSong("track");
        s.setRepeatMode(2);
        s.setShuffle(true);
        s.playSong(c);
        idle(2000);
        // pause saves the position, here 2000 ms into Gamma, along with the settings set above.
        s.pause();
        // the process dies without onDestroy: what pause saved is read back by a new service
        MainService n = Robolectric.buildService(MainService.class).create().get();
        assertEquals(Arrays.asList(2, 3, 1), Arrays.asList(n.getHeadset1Press(), n.getHeadset2Press(), n.getHeadset3Press()));
        assertFalse(n.isHeadsetControls());
        assertEquals(2, n.getEqToUse());
        // Three songs because the restored 2-second minimum drops the 1-second Clips song.
        assertEquals(3, n.getSongs().size());
        assertFalse(n.isPauseOnHeadphones() || n.isPauseOnAudioFocus() || n.isResumeOnAudioFocus());
        assertTrue(n.isResumeOnHeadphones());
        assertEquals(Arrays.asList("date", "artist", "track"), Arrays.asList(n.getSortSongs(), n.getSortAlbums(), n.getSortFolderSong()));
        assertEquals(c, n.getCurrentSongId());
        assertEquals(2, n.getRepeatMode());
        assertTrue(n.isShuffle());
        // The new service resumes Gamma at the 2000 ms that pause saved.
        n.playSong(c);
        idle(0);
        assertEquals(2000, n.getCurrentPosition());
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void audioEffectsOnThePlayerSession() {
        assertEquals(5, s.getBandCount());
        assertEquals(2, s.getPresetCount());
        assertEquals("Rock", s.getPresetName(1));
        assertEquals(910000, s.getBandCenterFreq(2));
        s.setEqEnabled(true);
        s.usePreset((short) 1);
        assertEquals(-100, s.getBandLevel((short) 2));
        // Setting a band by hand leaves the chosen preset, so the current preset reads -1
        // afterwards.
        s.setBandLevel((short) 2, (short) 1200);
        s.setBandLevel((short) 3, (short) 1600);
        assertEquals(1200, s.getBandLevel((short) 2));
        assertEquals(300, s.getBandLevel((short) 3));
        assertEquals(-1, s.getCurrentPreset());
        assertTrue(s.isEqEnabled());
        s.setBassBoostEnabled(true);
        s.setBassBoostStrength((short) 600);
        // The 2000 strength is not taken; 600 stays the bass boost strength.
        s.setBassBoostStrength((short) 2000);
        s.setVirtualizerEnabled(true);
        s.setVirtualizerStrength((short) 300);
        assertEquals(600, s.getBassBoostStrength());
        assertTrue(s.isBassBoostEnabled() && s.isVirtualizerEnabled());
        assertEquals(300, s.getVirtualizerStrength());
        s.playSong(a);
        idle(0);
        // A positive balance lowers the left channel: 30 gives left 1 - 30/100 = 0.7 and right 1.
        s.setChannelBalance(30);
        assertEquals(0.7f, shadowOf(s.player).getLeftVolume(), 0.001f);
        assertEquals(1f, shadowOf(s.player).getRightVolume(), 0.001f);
        s.setChannelBalance(150);
        // Only this last value counts: -40 lowers the right channel to 0.6, and 150 set just
        // before is overwritten.
        s.setChannelBalance(-40);
        assertEquals(1f, shadowOf(s.player).getLeftVolume(), 0.001f);
        assertEquals(0.6f, shadowOf(s.player).getRightVolume(), 0.001f);
        MainService n = restart();
        assertEquals(-40, n.getChannelBalance());
        assertTrue(n.isEqEnabled() && n.isBassBoostEnabled() && n.isVirtualizerEnabled());
        assertEquals(600, n.getBassBoostStrength());
        assertEquals(1200, n.getBandLevel((short) 2));
        // The restored band level is read from the service and also from its equalizer object, so
        // it reaches the effect itself.
        assertEquals(1200, n.equalizer.getBandLevel((short) 2));
    }
}
