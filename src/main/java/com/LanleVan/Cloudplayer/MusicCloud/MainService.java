package com.LanleVan.Cloudplayer.MusicCloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in onCreate as the player's prepared, completion and error listener, and as the audio
 * focus listener when focus is requested, so all player and focus callbacks land on this one
 * instance.
 */
public class MainService extends Service
		implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	// Media player
	MediaPlayer player;
	// List of songs
	ArrayList<Song> songs;
	// List of playlists
	ArrayList<Playlist> playlists;
	// Content resolver
	ContentResolver resolver;
	// Notification manager
	NotificationManager notificationManager;
	// Notification builder
	NotificationCompat.Builder notifBuilder;
	// Notification remote view small
	RemoteViews notifyViewSmall;
	// Notification remote view big
	RemoteViews notifyViewBig;
	// Widget 1 remote view
	RemoteViews widget1Views;
	// Widget 2 remote view
	RemoteViews widget2Views;
	// Main notification
	Notification notification;
	// Audio manager
	AudioManager audioManager;
	// Complete song library
	Uri songsUri;
	// Binder object for communication with foreground activities
	private final IBinder binder = new LocalBinder();
	// Shared preferences / settings
	SharedPreferences settings;
	// Settings editor
	SharedPreferences.Editor settingsEditor;
	// Favourites preferences
	SharedPreferences favPrefs;
	// Favourites editor
	SharedPreferences.Editor favEditor;
	// Equalizer object
	android.media.audiofx.Equalizer equalizer;
	// Current song id
	long currentSongId;
	// Previous song id
	long previousSongId;
	// Check whether playing from uri or not
	boolean playingFromUri = false;
	// Uri
	Uri currentUri, currentArtUri, albumArtUri;
	// Uri title
	String uriTitle = "";
	// Bass boost object
	BassBoost bassBoost;
	// Bass boost status
	boolean bassBoostEnabled = false;
	// Bass boost strength
	short bassBoostStrength = 0;
	// Virtualizer object
	Virtualizer virtualizer;
	// Virtualizer status
	boolean virtualizerEnabled = false;
	// Virtualizer strength
	short virtualizerStrength = 0;
	boolean resumeAfterCall = false;
	// Sort order for songs
	String sortSongs = "name";
	// Sort order for albums
	String sortAlbums = "name";
	// Sort order for album tracks
	String sortAlbumTracks = "track";
	// Sort order for artists
	String sortArtists = "name";
	// Sort order for favourites
	String sortFav = "defaultorder";
	// Sort order for genre
	String sortGenre = "name";
	// Sort order for playlist songs
	String sortPlaylistSongs = "defaultorder";
	// Sort order for folder
	String sortFolder = "name";
	// Sort order for folder songs
	String sortFolderSong = "name";
	// Sleep timer
	Timer sleepTimer;
	// Sleep timer handler
	Handler sleepHandler;
	// Sleep timer task
	TimerTask sleepTask;
	// Keep track of sleep timer completion
	boolean sleepExpired = false;
	// Sleep timer delay time
	long sleepDelay = 0;
	// Audio session id
	int audioSessionId = 0;
	// Number of presets
	int presetCount = 0;
	// Preset names
	String[] presetNames;
	// Current preset
	int currentPreset = 0;
	// Number of eq bands
	int bandCount = 0;
	// Band levels
	short[] bandLevels;
	// Band center frequencies
	int[] bandCenterFreqs;
	// Band level min max range
	short[] bandLevelRange;
	// Equalizer status
	boolean eqEnabled = false;
	// Album art for notification and widgets
	Bitmap notifyArt;
	// Input stream for album art
	InputStream artStream;
	// Bitmap options
	BitmapFactory.Options artOptions;
	// Music player service ready status
	boolean serviceReady = false;
	// List of genres
	ArrayList<Genre> genres;
	// List of favourite ids
	ArrayList<Long> favIds;
	// Number of favourites
	int favCount;
	// Repeat mode
	int repeatMode = 0;
	// Shuffle mode
	boolean shuffle = false;
	/**
	 * Created in onCreate. playNext uses it only in shuffle mode to draw a random index into
	 * songIds.
	 */
	Random random;
	// Was playing before?
	boolean wasPlaying = false;
	// Paused by loss of audio focus
	boolean pausedByFocusLoss = false;
	// Current song resume position
	int resumePosition;
	// Song ids from current source
	long[] songIds;
	// Source name
	String sourceName;
	// Pending song id to play when current song is completed
	long pendingSongId = -1;
	// Set title, artist and album
	String title = "", artist = "", album = "", currentTitle = "",
			currentArtist = "", currentAlbum = "";
	// Current album id
	long albumId = 0;
	// Album art bitmap
	Bitmap albumArt = null;
	// Headset controls
	ComponentName headsetReceiver;
	/**
	 * Counts headset button presses that come within 500 ms of each other. headsetRunnable passes
	 * the total to handleHeadsetPress and then sets it back to zero.
	 */
	int headsetPressCount = 0;
	// Handler and runnable to detect single/double/triple presses
	Handler headsetHandler;
	/**
	 * Posted with a 500 ms delay after each headset press. Any earlier post is removed first, so
	 * it runs only once the presses stop.
	 */
	Runnable headsetRunnable;
	// Headset actions
	int headset1Press;
	/**
	 * The double press and triple press actions use the same codes as headset1Press: 1 toggles
	 * play and pause, 2 plays the next song, 3 plays the previous one. Any other value does
	 * nothing.
	 */
	int headset2Press;
	int headset3Press;
	/**
	 * When false, onStartCommand drops "headsetbutton" intents before they reach the press
	 * counter.
	 */
	boolean headsetControls = true;
	// Equalizer selection
	int eqToUse = 1;
	// Hide short clips
	int minClipSeconds = 60;
	// Ignored folder count
	int ignoredFolderCount = 0;
	// List of ignored folders
	ArrayList<String> ignoredFolders;
	// Ignored folder settings
	SharedPreferences ignoreFoldersPrefs;
	// Ignored folder settings editor
	SharedPreferences.Editor ignoreFoldersEditor;
	// Pause on headphones
	boolean pauseOnHeadphones = true;
	// Resume on headphones
	boolean resumeOnHeadphones = false;
	// Left and right channel volume
	int leftVolume = 100, rightVolume = 100;
	// Channel balance
	int channelBalance = 0;
	// Pause on audio focus
	boolean pauseOnAudioFocus = false;
	// Resume on audio focus
	boolean resumeOnAudioFocus = true;

	/**
	 * Returns the running service object itself, so a client that binds in the same process calls
	 * its public methods with no message passing.
	 */
	public class LocalBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	}

	// Get bass boost strength
	public short getBassBoostStrength() {
		return bassBoostStrength;
	}

	// Check whether virtualizer enabled or disabled 
	public boolean isVirtualizerEnabled() {
		return virtualizerEnabled;
	}

	// Get virtualizer strength
	public short getVirtualizerStrength() {
		return virtualizerStrength;
	}

	// Get source name
	public String getSourceName() {
		return sourceName;
	}

	// Uri currently playing
	public Uri getCurrentUri() {
		if (playingFromUri) {
			return currentUri;
		} else {
			return (Uri.parse("one://one"));
		}
	}

	// Get album id
	public long getAlbumId() {
		return albumId;
	}

	// Check whether playing from a uri or not
	public boolean isPlayingFromUri() {
		return playingFromUri;
	}

	// Get sort order for songs
	public String getSortSongs() {
		return sortSongs;
	}

	// Get sort order for albums
	public String getSortAlbums() {
		return sortAlbums;
	}

	// Get sort order for artists
	public String getSortArtists() {
		return sortArtists;
	}

	// Get sort order for favourites
	public String getSortFav() {
		return sortFav;
	}

	// Get sort order for genre
	public String getSortGenre() {
		return sortGenre;
	}

	// Get sort order for playlist songs
	public String getSortPlaylistSongs() {
		return sortPlaylistSongs;
	}

	// Get sort order for folder
	public String getSortFolder() {
		return sortFolder;
	}

	// Get sort order for folder songs
	public String getSortFolderSong() {
		return sortFolderSong;
	}

	// Get sleep delay
	public long getSleepDelay() {
		return sleepDelay;
	}

	// Get headset press action
	public int getHeadset1Press() {
		return headset1Press;
	}

	public int getHeadset2Press() {
		return headset2Press;
	}

	public int getHeadset3Press() {
		return headset3Press;
	}

	// Headset controls
	public boolean isHeadsetControls() {
		return headsetControls;
	}

	// Custom eq to use
	public int getEqToUse() {
		return eqToUse;
	}

	// Get minimum seconds for a valid clip
	public int getMinClipSeconds() {
		return minClipSeconds;
	}

	// Get ignored folder count
	public int getIgnoredFolderCount() {
		return ignoredFolderCount;
	}

	// Get ignored folder paths
	public ArrayList<String> getIgnoredFolders() {
		return ignoredFolders;
	}

	// Pause on headphones disconnect
	public boolean isPauseOnHeadphones() {
		return pauseOnHeadphones;
	}

	// Resume playback on headphones
	public boolean isResumeOnHeadphones() {
		return resumeOnHeadphones;
	}

	// Load songs method
	public void loadSongs() {
		// Replaces songs with a new list on each call and keeps a file only if its parent folder
		// is not ignored and it is long enough. With minClipSeconds 60 the cutoff is 60000 ms: a
		// 59999 ms clip is dropped and a 60000 ms one is kept. This also sets resolver, which the
		// playlist and art code use later.
		try {
			songs = new ArrayList<Song>();
			resolver = getContentResolver();
			songsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Cursor
			Cursor songsCursor = resolver.query(songsUri, null, null, null,
					null);

			// moveToFirst is false for an empty result, which leaves songs as an empty list rather
			// than null.
			if (songsCursor != null && songsCursor.moveToFirst()) {
				// Column indexes
				int titleColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE);
				int idColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media._ID);
				int artistColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				int albumColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM);
				int albumIdColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
				int durationColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION);
				int dataColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.DATA);
				int dateAddedColumnIndex = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
				int trackColumn = songsCursor
						.getColumnIndex(MediaStore.Audio.Media.TRACK);

				// Get all songs
				do {
					long currentId = songsCursor.getLong(idColumn);
					String currentTitle = songsCursor.getString(titleColumn);
					String currentArtist = songsCursor.getString(artistColumn);
					String currentAlbum = songsCursor.getString(albumColumn);
					long currentAlbumId = songsCursor.getLong(albumIdColumn);
					long currentDuration = songsCursor.getLong(durationColumn);
					String currentData = songsCursor.getString(dataColumn);
					long currentDateAdded = songsCursor
							.getLong(dateAddedColumnIndex);
					int currentTrack = songsCursor.getInt(trackColumn);
					// Only the song's direct parent folder is tested. Settings changes to ignored
					// folders or clip length take effect here, on the next reload.
					if (!isInIgnoredFolder(currentData)
							&& (currentDuration >= minClipSeconds * 1000)) {
						songs.add(new Song(currentId, currentTitle,
								currentArtist, currentAlbum, currentAlbumId,
								currentDuration, currentData, currentDateAdded,
								currentTrack));
					}
				} while (songsCursor.moveToNext());
			}
			if (songsCursor != null) {
				songsCursor.close();
			}
		} catch (Exception e) {

		}
		// Sorting has its own try, so a sort error still leaves the loaded songs in place.
		// Upper-casing makes the order ignore case: "abc" sorts before "Bcd", where a plain
		// compare would put "Bcd" first.
		try {
			// Sort by name
			Collections.sort(songs, new Comparator<Song>() {
				public int compare(Song a, Song b) {
					String aString = a.getTitle().toUpperCase(), bString = b
							.getTitle().toUpperCase();
					return aString.compareTo(bString);
				}
			});
		} catch (Exception e) {

		}
	}

	// Seek method
	public void seek(int position) {
		// A seek while paused or stopped is only stored. The next playSong of the same id applies
		// it, either directly on the uri resume path or through onPrepared after re-preparing.
		if (player != null && isPlaying()) {
			player.seekTo(position);
			resumePosition = 0;
		} else {
			resumePosition = position;
		}
	}

	// Delete a song
	public void deleteSong(long songId) {
		// An id that is not in songs does nothing. For a known id, the MediaStore row and the file
		// on disk are both removed, and then songs, playlists and genres are reloaded, because
		// playlists and genres hold song ids.
		try {
			// Check the song using id
			boolean validSong = false;
			String filePath = "";
			for (int i = 0; i < songs.size(); i++) {
				if (songId == songs.get(i).getId()) {
					validSong = true;
					filePath = songs.get(i).getPath();
					break;
				}
			}

			// The reloads run whenever the id was known, even if the deletes failed, so the lists
			// show what MediaStore reports afterwards.
			if (validSong) {
				// Try to delete the file from disk
				try {
					// Removes the MediaStore row first and then the file, using the path stored in
					// the Song. Failures are swallowed, and the lists are reloaded either way.
					resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Media._ID + "=?",
							new String[] { Long.toString(songId) });
					new File(filePath).delete();
				} catch (Exception e) {

				}
				// Reload songs
				loadSongs();
				// Reload playlists
				loadPlaylists();
				// Reload genres
				loadGenres();
			}
		} catch (Exception e) {

		}
	}

	// Add to playlist
	public void addToPlaylist(long songId, long playlistId) {
		// Does nothing if the playlist id is not in playlists or the song is already a member. The
		// playlists list must be current for both checks, which is why every change ends with
		// loadPlaylists.
		try {
			// Find playlist
			Playlist foundPlaylist = findPlaylist(playlistId);
			if (foundPlaylist != null) {
				// Check if song exists in playlist already
				boolean songExists = false;
				for (int i = 0; i < foundPlaylist.getCount(); i++) {
					if (songId == foundPlaylist.getSongIds().get(i)) {
						songExists = true;
						break;
					}
				}
				if (!songExists) {
					try {
						ContentValues cValues = new ContentValues();
						Uri addUri = MediaStore.Audio.Playlists.Members
								.getContentUri("external", playlistId);
						cValues.put(
								MediaStore.Audio.Playlists.Members.AUDIO_ID,
								songId);
						// The new member goes one past the highest order number in the playlist.
						// If getMaxNumber returns 7, the song is inserted with play order 8, so it
						// lands at the end.
						cValues.put(
								MediaStore.Audio.Playlists.Members.PLAY_ORDER,
								foundPlaylist.getMaxNumber() + 1L);
						resolver.insert(addUri, cValues);
					} catch (Exception e) {

					}
					// Reload playlists
					loadPlaylists();
				}
			}
		} catch (Exception e) {

		}
	}

	// Remove from playlist
	public void removeFromPlaylist(long songId, long playlistId) {
		// Deletes every member row with that audio id from the playlist, so a song listed twice
		// loses both entries, and then reloads playlists.
		try {
			if (findPlaylist(playlistId) != null) {
				try {
					Uri removeUri = MediaStore.Audio.Playlists.Members
							.getContentUri("external", playlistId);
					resolver.delete(removeUri,
							MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
							new String[] { Long.toString(songId) });
				} catch (Exception e) {

				}
				// Reload playlists
				loadPlaylists();
			}
		} catch (Exception e) {

		}
	}

	// Rename playlist
	public void renamePlaylist(long playlistId, String name) {
		// The id must appear in the loaded playlists. A toast is shown when zero rows change or
		// the update throws, and playlists are reloaded in all cases, so a failed rename shows the
		// old name.
		try {
			// Check playlist using id
			boolean validPlaylist = false;
			for (int i = 0; i < getPlaylists().size(); i++) {
				if (playlistId == getPlaylists().get(i).getId()) {
					validPlaylist = true;
					break;
				}
			}
			if (validPlaylist) {
				try {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Audio.Playlists.NAME, name);
					int updated = resolver.update(
							MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
							MediaStore.Audio.Playlists._ID + "=?",
							new String[] { Long.toString(playlistId) });
					// update returns the number of rows changed. Zero means no playlist row
					// matched the id.
					if (updated <= 0) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.error_renaming_playlist),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_renaming_playlist),
							Toast.LENGTH_SHORT).show();
				}
				// Reload playlists
				loadPlaylists();
			}
		} catch (Exception e) {

		}
	}

	// Play uri
	public void playUri(Uri uri) {
		// Plays a uri that is not from the song list. playingFromUri makes the title, artist,
		// album, art and duration getters read the fields set here instead of searching songs.
		// currentSongId is left as it was, so a later playSong of that id resumes this uri.
		try {
			if (player != null) {
				// The flag is set before reset and prepare, so anything that reads it while
				// preparing already sees uri mode.
				playingFromUri = true;
				player.reset();
				try {
					player.setDataSource(getApplicationContext(), uri);
					// Preparing runs asynchronously, and onPrepared starts playback. The metadata
					// below is filled in while the player prepares.
					player.prepareAsync();
				} catch (Exception pe) {

				}
				// Set artist, album, title
				if (uri.getScheme().equals("content")) {
					try {
						Cursor songCursor = resolver.query(uri, null, null,
								null, null);
						songCursor.moveToFirst();
						title = songCursor.getString(songCursor
								.getColumnIndex(MediaStore.Audio.Media.TITLE));
						artist = songCursor.getString(songCursor
								.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						album = songCursor.getString(songCursor
								.getColumnIndex(MediaStore.Audio.Media.ALBUM));
						albumId = songCursor
								.getLong(songCursor
										.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
						songCursor.close();
						// Missing MediaStore columns come back as null and are shown as the
						// localized "unknown" string.
						if (title == null) {
							title = getResources().getString(R.string.unknown);
						}
						if (artist == null) {
							artist = getResources().getString(R.string.unknown);
						}
						if (album == null) {
							album = getResources().getString(R.string.unknown);
						}
						uriTitle = title;
						try {
							// The art is looked up by the album id from the uri's own row. If the
							// lookup or decode fails, albumArt is null and the notification and
							// widgets fall back to their default drawables.
							currentArtUri = ContentUris.withAppendedId(
									albumArtUri, albumId);
							artStream = resolver
									.openInputStream(currentArtUri);
							albumArt = BitmapFactory.decodeStream(artStream,
									null, artOptions);
							artStream.close();
						} catch (Exception e) {
							albumArt = null;
						}
					} catch (Exception e) {

					}
				} else if (uri.getScheme().equals("file")) {
					try {
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
						metaRetriever.setDataSource(uri.getPath());
						// When the file has no embedded picture, art is null, art.length throws,
						// and the inner catch sets albumArt to null.
						byte[] art = metaRetriever.getEmbeddedPicture();
						title = metaRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						artist = metaRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						album = metaRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						try { metaRetriever.release(); } catch (Exception e) {}
						if (title == null) {
							// Untagged files show their path as the title.
							title = uri.getPath();
						}
						if (artist == null) {
							artist = getResources().getString(R.string.unknown);
						}
						if (album == null) {
							album = getResources().getString(R.string.unknown);
						}
						uriTitle = title;
						try {
							albumArt = BitmapFactory.decodeByteArray(art, 0,
									art.length, artOptions);
						} catch (Exception e) {
							albumArt = null;
						}
					} catch (Exception e) {

					}
				} else {
					// Schemes other than content and file get no metadata lookup: the path becomes
					// the title, artist and album are empty, and there is no art.
					try {
						title = uri.getPath();
						artist = "";
						album = "";
						uriTitle = title;
						albumArt = null;
					} catch (Exception e) {

					}
				}
				// Kept so that repeat mode 1 in onCompletion can play the same uri again and
				// getCurrentUri can report it.
				currentUri = uri;
				updateNotification(true);
				updateWidget1(true);
				updateWidget2(true);
			}
		} catch (Exception e) {

		}
		try {
			// Unregistering and then registering again puts headsetReceiver back as the media
			// button receiver each time a uri starts. playSong does the same.
			audioManager.unregisterMediaButtonEventReceiver(headsetReceiver);
		} catch (Exception e) {

		}
		try {
			audioManager.registerMediaButtonEventReceiver(headsetReceiver);
		} catch (Exception e) {

		}
		try {
			// Balance volumes of 0 to 100 become player gains of 0.0 to 1.0. A balance of 30 gives
			// leftVolume 70, so the gains are 0.7 left and 1.0 right.
			player.setVolume((float) leftVolume / (float) 100,
					(float) rightVolume / (float) 100);
		} catch (Exception e) {

		}
	}

	// Create new playlist
	public void createPlaylist(String name) {
		// The existing-name check is an exact, case-sensitive match against the loaded playlists,
		// so "Rock" and "rock" can both exist. A toast reports the result, and playlists are
		// reloaded only when a new row was attempted.
		try {
			// Check if playlist exists
			boolean playlistExists = false;
			for (int i = 0; i < getPlaylists().size(); i++) {
				if (name.equals(getPlaylists().get(i).getName())) {
					playlistExists = true;
					break;
				}
			}
			if (playlistExists) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.playlist_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					ContentValues vals = new ContentValues();
					vals.put(MediaStore.Audio.Playlists.NAME, name);
					// MediaStore playlist dates are stored in seconds, which is why the
					// millisecond clock is divided by 1000.
					vals.put(MediaStore.Audio.Playlists.DATE_ADDED,
							System.currentTimeMillis() / 1000);
					vals.put(MediaStore.Audio.Playlists.DATE_MODIFIED,
							System.currentTimeMillis() / 1000);
					Uri uri = resolver
							.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
									vals);
					// insert returns null when no row was created. Both that case and an exception
					// show the same error toast.
					if (uri == null) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.error_creating_playlist),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.playlist_created),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_creating_playlist),
							Toast.LENGTH_SHORT).show();
				}
				// Reload playlists
				loadPlaylists();
			}
		} catch (Exception e) {

		}
	}

	// Add to favourites
	public void addToFavorites(ArrayList<Long> ids) {
		// addFavorite skips ids already present. The single toast is shown after the loop even if
		// every id was a duplicate.
		try {
			for (int i = 0; i < ids.size(); i++) {
				addFavorite(ids.get(i));
			}
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.added_to_favorites),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}

	// Add all songs to a playlist
	public void addAllToPlaylist(ArrayList<Long> ids, long playlistId) {
		// Each addToPlaylist call checks for duplicates and reloads playlists, so adding n ids
		// queries MediaStore about n times. The toast is shown whether or not any id was new.
		try {
			for (int i = 0; i < ids.size(); i++) {
				addToPlaylist(ids.get(i), playlistId);
			}
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.added_to_playlist),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}

	// Take care of audio focus loss
	@Override
	public void onAudioFocusChange(int focusChange) {
		// All three loss types, including the one that allows ducking, are handled by pausing, and
		// only when pauseOnAudioFocus is set.
		try {
			// Audio focus lost
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS
					|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// pausedByFocusLoss is set only if something was actually playing. That stops a
				// focus regain from starting playback the user had already paused.
				if (pauseOnAudioFocus) {
					if (isPlaying()) {
						pause();
						pausedByFocusLoss = true;
					}
				}
			}

			// Audio focus regained
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (resumeOnAudioFocus) {
					// pause() always sets wasPlaying, so pausedByFocusLoss is what separates a
					// focus pause from a user pause. playSong(currentSongId) resumes a uri in
					// place, or re-prepares a library song and seeks back to the position that
					// pause saved.
					if (wasPlaying) {
						if (pausedByFocusLoss) {
							playSong(currentSongId);
							wasPlaying = false;
							pausedByFocusLoss = false;
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	// Use equalizer preset
	public void usePreset(short preset) {
		// Preset indexes outside 0 to presetCount-1 are ignored. currentPreset is read back from
		// the effect instead of copying the argument.
		try {
			if (equalizer != null) {
				if (preset >= 0 && preset < presetCount) {
					equalizer.usePreset(preset);
					currentPreset = equalizer.getCurrentPreset();
				}
			}
			// After a preset is applied, the cached bandLevels are refreshed from the effect, so
			// getBandLevel and the saved "bandN" settings show the preset's levels.
			for (int i = 0; i < bandCount; i++) {
				bandLevels[i] = equalizer.getBandLevel((short) (i));
			}
		} catch (Exception e) {

		}
	}

	// Set band level
	public void setBandLevel(short band, short level) {
		// A level outside bandLevelRange is not applied, but the band's cached level and
		// currentPreset are still refreshed from the effect. With a range of -1500 to 1500, a
		// level of 2000 leaves the band unchanged.
		try {
			if (equalizer != null) {
				if ((band >= 0 && band < bandCount)
						&& (level >= bandLevelRange[0] && level <= bandLevelRange[1])) {
					equalizer.setBandLevel(band, level);
				}
				// Reading the level back keeps bandLevels equal to what the effect actually uses,
				// which may differ from the requested value.
				bandLevels[band] = equalizer.getBandLevel(band);
				currentPreset = equalizer.getCurrentPreset();
			}
		} catch (Exception e) {

		}
	}

	// Set shuffle mode
	public void setShuffle(boolean enabled) {
		// Only the field and the widgets change. The shuffle value reaches the settings in pause
		// and onDestroy.
		shuffle = enabled;
		updateWidget1(isPlaying());
		updateWidget2(isPlaying());
	}

	// Set current queue
	public void setQueue(long[] songIds) {
		// Keeps the caller's array itself. playNext and playPrevious find the current position by
		// searching it for currentSongId on every call.
		this.songIds = songIds;
	}

	// Get channel balance
	public int getChannelBalance() {
		return channelBalance;
	}

	// Is pause on audio focus
	public boolean isPauseOnAudioFocus() {
		return pauseOnAudioFocus;
	}

	// Is resume on audio focus
	public boolean isResumeOnAudioFocus() {
		return resumeOnAudioFocus;
	}

	// Find playlist using id
	public Playlist findPlaylist(long id) {
		// Linear search by id. It returns null when the id is absent or when playlists has not
		// been loaded, because the resulting exception is caught.
		try {
			for (int i = 0; i < playlists.size(); i++) {
				if (id == playlists.get(i).getId()) {
					return playlists.get(i);
				}
			}
			return null;
		} catch (Exception e) {

		}
		return null;
	}

	// Get band level
	public short getBandLevel(short band) {
		// Returns the cached level instead of asking the effect. Band indexes outside 0 to
		// bandCount-1 return 0, and so does every band when no equalizer was created, because
		// bandCount stays 0.
		if (band >= 0 && band < bandCount) {
			return bandLevels[band];
		} else {
			return 0;
		}
	}

	// Load genres
	public void loadGenres() {
		// Builds one Genre per MediaStore genre row, with a second query per genre for its members
		// and the member _ID values as the song list. Genres keep the cursor order and are not
		// sorted.
		try {
			genres = new ArrayList<Genre>();
			Cursor genreCursor = getContentResolver().query(
					MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, null,
					null, null);

			if (genreCursor != null && genreCursor.moveToFirst()) {
				do {
					// Get the field values
					int nameColumn = genreCursor
							.getColumnIndex(MediaStore.Audio.Genres.NAME);
					int idColumn = genreCursor
							.getColumnIndex(MediaStore.Audio.Genres._ID);

					// Get the name
					String name = genreCursor.getString(nameColumn);
					// The id is read as a string and parsed. A value that fails to parse throws,
					// and the outer catch stops the loop, leaving only the genres read so far.
					long id = Long.parseLong(genreCursor.getString(idColumn));
					// Populate song ids
					ArrayList<Long> songList = new ArrayList<Long>();
					Uri uri = MediaStore.Audio.Genres.Members.getContentUri(
							"external", id);
					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);
					// A genre with no members still gets an entry, with an empty song list.
					if (cursor != null && cursor.moveToFirst()) {
						do {
							int memberIdColumn = cursor
									.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
							songList.add(cursor.getLong(memberIdColumn));
						} while (cursor.moveToNext());
					}
					if (cursor != null) {
						cursor.close();
					}
					genres.add(new Genre(id, name, songList));
				} while (genreCursor.moveToNext());
			}
			if (genreCursor != null) {
				genreCursor.close();
			}
		} catch (Exception e) {

		}
	}

	// Set repeat mode
	public void setRepeatMode(int mode) {
		// The widgets show mode 0, 1 or 2 with different icons. playNext and playPrevious wrap
		// around only in mode 2, and onCompletion repeats the song in mode 1.
		repeatMode = mode;
		updateWidget1(isPlaying());
		updateWidget2(isPlaying());
	}

	// Add a folder to the ignored folders
	public void addIgnoredFolder(String path) {
		// Stores the folder under key "n" in the ignorefolders file, where n is the current count,
		// then raises and saves the count and adds the path to the list. Songs are only filtered
		// by the new folder at the next loadSongs.
		try {
			// Store the path under the internal storage mount point
			if (path.startsWith("/sdcard")) {
				// "/sdcard" is 7 characters, so "/sdcard/Music" becomes "/storage/emulated/0" +
				// "/Music", which is "/storage/emulated/0/Music". This matches the parent paths
				// MediaStore reports under that mount.
				path = "/storage/emulated/0" + path.substring(7);
			}
			boolean alreadyIgnored = false;
			for (int i = 0; i < ignoredFolderCount; i++) {
				if (path.equals(ignoredFolders.get(i))) {
					alreadyIgnored = true;
				}
			}
			// The duplicate test here is case-sensitive, while isInIgnoredFolder compares without
			// case, so two spellings of one folder can both be stored.
			if (!alreadyIgnored) {
				ignoreFoldersEditor.putString(
						Integer.toString(ignoredFolderCount), path);
				ignoreFoldersEditor.commit();
				ignoredFolderCount++;
				settingsEditor.putInt("ignorefolderscount", ignoredFolderCount);
				settingsEditor.commit();
				ignoredFolders.add(path);
			}
		} catch (Exception e) {

		}
	}

	// Delete songs
	public void deleteSongs(ArrayList<Long> ids) {
		// Each deleteSong reloads songs, playlists and genres, so deleting n songs rebuilds all
		// three lists n times. The toast is shown even when no id matched.
		try {
			for (int i = 0; i < ids.size(); i++) {
				deleteSong(ids.get(i));
			}
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.songs_deleted),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}

	// Set eq enabled
	public void setEqEnabled(boolean enabled) {
		// eqEnabled is read back from the effect so the saved status follows what the effect
		// reports. Without an equalizer the call changes nothing.
		try {
			if (equalizer != null) {
				equalizer.setEnabled(enabled);
				eqEnabled = equalizer.getEnabled();
			}
		} catch (Exception e) {

		}
	}

	// Get preset name from index
	public String getPresetName(int index) {
		if (index >= 0 && index < presetCount) {
			return presetNames[index];
		} else {
			return "";
		}
	}

	// Load playlists
	public void loadPlaylists() {
		// Rebuilds playlists with one member query per playlist, collecting audio ids, play order
		// numbers and an album id used for the playlist's art. The list is sorted by upper-cased
		// name, the same way loadSongs sorts titles.
		try {
			playlists = new ArrayList<Playlist>();
			Cursor pCursor = resolver.query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null,
					null, null);
			if (pCursor != null && pCursor.moveToFirst()) {
				// Get the field values
				int nameColumn = pCursor
						.getColumnIndex(MediaStore.Audio.Playlists.NAME);
				int idColumn = pCursor
						.getColumnIndex(MediaStore.Audio.Playlists._ID);
				do {
					// Get the name and id
					long id = pCursor.getLong(idColumn);
					String name = pCursor.getString(nameColumn);
					// Populate song ids and numbers
					ArrayList<Long> songList = new ArrayList<Long>();
					ArrayList<Integer> songNumbers = new ArrayList<Integer>();
					long artAlbumId = -1;
					Uri uri = MediaStore.Audio.Playlists.Members
							.getContentUri("external", id);
					// The projection limits the member query to the three columns read below.
					String[] projection = {
							MediaStore.Audio.Playlists.Members.AUDIO_ID,
							MediaStore.Audio.Playlists.Members.ALBUM_ID,
							MediaStore.Audio.Playlists.Members.PLAY_ORDER };
					Cursor cursor = resolver.query(uri, projection, null, null,
							null);
					if (cursor != null && cursor.moveToFirst()) {
						int audioIdColumn = cursor
								.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
						int orderColumn = cursor
								.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
						int albumIdColumn = cursor
								.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID);
						// Last valid album id, kept when a member has none
						long lastAlbumId = -1;
						do {
							artAlbumId = cursor.getLong(albumIdColumn);
							songList.add(cursor.getLong(audioIdColumn));
							songNumbers.add(cursor.getInt(orderColumn));
							// Members without a positive album id take the last valid one. Album
							// ids 5, 0, 0 give 5, 5, 5, so the playlist stores 5. If the first
							// member has 0, the value is -1 until a valid id appears. An empty
							// playlist stores -1.
							if (artAlbumId <= 0) {
								artAlbumId = lastAlbumId;
							}
							lastAlbumId = artAlbumId;
						} while (cursor.moveToNext());
					}
					if (cursor != null) {
						cursor.close();
					}
					playlists.add(new Playlist(id, name, songNumbers, songList,
							artAlbumId));
				} while (pCursor.moveToNext());
			}
			if (pCursor != null) {
				pCursor.close();
			}
		} catch (Exception e) {

		}
		// Sorting is separate, so a name that throws during compare does not throw away the loaded
		// playlists.
		try {
			// Sort by name
			Collections.sort(playlists, new Comparator<Playlist>() {
				public int compare(Playlist a, Playlist b) {
					String aString = a.getName().toUpperCase(), bString = b
							.getName().toUpperCase();
					return aString.compareTo(bString);
				}
			});
		} catch (Exception e) {

		}
	}

	// Delete playlist
	public void deletePlaylist(long playlistId) {
		// Deletes the playlist row only if the id is in the loaded list, then reloads playlists
		// even if the delete failed.
		try {
			// Check playlist using id
			boolean validPlaylist = false;
			for (int i = 0; i < getPlaylists().size(); i++) {
				if (playlistId == getPlaylists().get(i).getId()) {
					validPlaylist = true;
					break;
				}
			}
			if (validPlaylist) {
				try {
					resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Playlists._ID + "=?",
							new String[] { Long.toString(playlistId) });
				} catch (Exception e) {

				}
				// Reload playlists
				loadPlaylists();
			}
		} catch (Exception e) {

		}
	}

	// Remove a folder from the ignored folders
	public void removeIgnoredFolder(String path) {
		try {
			// Only the first matching path is removed. Its list entry is dropped and every later
			// key moves down one place, so the keys stay 0 to count-1 with no gaps.
			for (int i = 0; i < ignoredFolderCount; i++) {
				if (path.equals(ignoredFolders.get(i))) {
					ignoredFolders.remove(i);
					ignoredFolderCount--;
					// Example: folders A, B, C at keys 0, 1, 2. Removing B leaves the list as A, C
					// and the count as 2. Key 1 is rewritten to C and key 2 is removed.
					for (int j = i; j < ignoredFolderCount; j++) {
						ignoreFoldersEditor.putString(Integer.toString(j),
								ignoredFolders.get(j));
					}
					ignoreFoldersEditor.remove(Integer
							.toString(ignoredFolderCount));
					ignoreFoldersEditor.commit();
					settingsEditor.putInt("ignorefolderscount",
							ignoredFolderCount);
					settingsEditor.commit();
					break;
				}
			}
		} catch (Exception e) {

		}
	}

	// Set bass boost strength
	public void setBassBoostStrength(short strength) {
		try {
			if (bassBoost != null) {
				// Strengths from 0 to 1000 are passed to the effect. Values outside that range are
				// ignored with no message.
				if (strength >= 0 && strength <= 1000) {
					bassBoost.setStrength(strength);
					// The effect may round the requested strength, so the stored value is the
					// strength the effect actually uses.
					bassBoostStrength = bassBoost.getRoundedStrength();
				}
			}
		} catch (Exception e) {

		}
	}

	// Set bass boost enabled
	public void setBassBoostEnabled(boolean enabled) {
		try {
			if (bassBoost != null) {
				// The saved status comes from the effect. If enabling fails, bassBoostEnabled
				// stays false.
				bassBoost.setEnabled(enabled);
				bassBoostEnabled = bassBoost.getEnabled();
			}
		} catch (Exception es) {

		}
	}

	// Get band center frequency
	public int getBandCenterFreq(int band) {
		// Equalizer center frequencies are in milliHertz, so a 60 Hz band reports 60000. Indexes
		// outside the band range return 0.
		if (band >= 0 && band < bandCount) {
			return bandCenterFreqs[band];
		} else {
			return 0;
		}
	}

	// Get genres
	public ArrayList<Genre> getGenres() {
		return genres;
	}

	// Add to favourites
	public void addFavorite(long songId) {
		try {
			// Check if already in favourites
			boolean alreadyPresent = false;
			// favIds and the favourites file are kept in step: entry i is saved as a long under
			// key "i", and the count under "favcount" in the settings file. A new id is appended
			// at index favCount.
			for (int i = 0; i < favCount; i++) {
				if (songId == favIds.get(i)) {
					alreadyPresent = true;
				}
			}
			if (!alreadyPresent) {
				// The value is written at the old count before the count goes up. With 3
				// favourites, the new id goes under key "3" and the count becomes 4.
				favEditor.putLong(Integer.toString(favCount), songId);
				favEditor.commit();
				favCount++;
				settingsEditor.putInt("favcount", favCount);
				settingsEditor.commit();
				favIds.add(songId);
			}
		} catch (Exception e) {

		}
	}

	// Remove from favourites
	public void removeFavorite(long songId) {
		try {
			boolean alreadyPresent = false;
			// Works like removeIgnoredFolder: the entries after the removed one move down one key
			// and the last key is removed, so reading keys 0 to favcount-1 in onCreate gives back
			// the same list.
			for (int i = 0; i < favCount; i++) {
				if (songId == favIds.get(i)) {
					alreadyPresent = true;
					favIds.remove(i);
					favCount--;
					for (int j = i; j < favCount; j++) {
						favEditor.putLong(Integer.toString(j), favIds.get(j));
					}
					favEditor.remove(Integer.toString(favCount));
					favEditor.commit();
					settingsEditor.putInt("favcount", favCount);
					settingsEditor.commit();
					break;
				}
			}
		} catch (Exception e) {

		}
	}

	// Set sort order for songs
	public void setSortSongs(String by) {
		sortSongs = by;
	}

	// Set headset controls
	public void setHeadsetControls(boolean val) {
		try {
			headsetControls = val;
			settingsEditor.putBoolean("headsetcontrols", headsetControls);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Play song using id
	public void playSong(long songId) {
		try {
			// Needs a player and a non-empty song list, but does not check that the id is in
			// songs. previousSongId and currentSongId are updated even if preparing fails.
			if (player != null) {
				if (songs != null) {
					if (songs.size() > 0) {
						// During uri playback currentSongId still holds the library id from
						// before, so playSong(currentSongId), used by the play buttons and focus
						// regain, resumes the uri instead of switching to the library song.
						if (playingFromUri && songId == currentSongId) {
							try {
								// While a uri is loaded, asking for the current id again resumes
								// the uri. The saved position is used only if it lies inside the
								// duration.
								if (resumePosition > 0) {
									if (resumePosition < getDuration()) {
										player.seekTo(resumePosition);
										resumePosition = 0;
									}
								}
								player.start();
							} catch (Exception e) {

							}
						} else {
							try {
								// Start playing new song
								playingFromUri = false;
								// A library song is never resumed with start(). The player is
								// reset and prepared again, and the saved position is applied in
								// onPrepared.
								player.reset();
								Uri songUri = ContentUris.withAppendedId(
										MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										songId);
								player.setDataSource(getApplicationContext(),
										songUri);
								player.prepareAsync();
							} catch (Exception e) {

							}
						}
						// When the same id is played again, previousSongId equals currentSongId.
						// That is the only case in which onPrepared seeks to resumePosition.
						// Pausing song 7 at 42000 ms and calling playSong(7) resumes at 42000 ms.
						previousSongId = currentSongId;
						currentSongId = songId;
						updateNotification(true);
						updateWidget1(true);
						updateWidget2(true);
					}
				}
			}
		} catch (Exception e) {

		}
		try {
			audioManager.unregisterMediaButtonEventReceiver(headsetReceiver);
		} catch (Exception e) {

		}
		try {
			audioManager.registerMediaButtonEventReceiver(headsetReceiver);
		} catch (Exception e) {

		}
		try {
			player.setVolume((float) leftVolume / (float) 100,
					(float) rightVolume / (float) 100);
		} catch (Exception e) {

		}
	}

	// Set source name for the queue
	public void setSourceName(String name) {
		sourceName = name;
	}

	// Set virtualizer strength
	public void setVirtualizerStrength(short strength) {
		try {
			if (virtualizer != null) {
				if (strength >= 0 && strength <= 1000) {
					virtualizer.setStrength(strength);
					virtualizerStrength = virtualizer.getRoundedStrength();
				}
			}
		} catch (Exception e) {

		}
	}

	// Set virtualizer enabled
	public void setVirtualizerEnabled(boolean enabled) {
		try {
			if (virtualizer != null) {
				virtualizer.setEnabled(enabled);
				virtualizerEnabled = virtualizer.getEnabled();
			}
		} catch (Exception e) {

		}
	}

	// Get playlists
	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}

	// Headset button press handler
	public void handleHeadsetPress(int count) {
		// Counts 1, 2 and 3 map to the three press settings. Larger counts, such as four quick
		// presses, do nothing. The play action uses playSong(currentSongId), so it resumes rather
		// than starting over.
		if (count == 1) {
			if (headset1Press == 1) {
				if (isPlaying()) {
					pause();
				} else {
					playSong(currentSongId);
				}
			} else if (headset1Press == 2) {
				playNext();
			} else if (headset1Press == 3) {
				playPrevious();
			}
		} else if (count == 2) {
			if (headset2Press == 1) {
				if (isPlaying()) {
					pause();
				} else {
					playSong(currentSongId);
				}
			} else if (headset2Press == 2) {
				playNext();
			} else if (headset2Press == 3) {
				playPrevious();
			}
		} else if (count == 3) {
			if (headset3Press == 1) {
				if (isPlaying()) {
					pause();
				} else {
					playSong(currentSongId);
				}
			} else if (headset3Press == 2) {
				playNext();
			} else if (headset3Press == 3) {
				playPrevious();
			}
		}
	}

	// Get favourite list
	public ArrayList<Long> getFavIds() {
		return favIds;
	}

	// Set headset 1 press action
	public void setHeadset1Press(int val) {
		try {
			headset1Press = val;
			settingsEditor.putInt("headset1press", headset1Press);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Set sort order for albums
	public void setSortAlbums(String by) {
		sortAlbums = by;
	}

	// Set pause on headphones disconnect
	public void setPauseOnHeadphones(boolean val) {
		try {
			pauseOnHeadphones = val;
			settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Pause playback and save the current state
	public void pause() {
		try {
			// Saves the position only when it lies within 0 to getDuration, because getDuration is
			// the song's MediaStore length and a position outside it would be rejected on resume
			// anyway.
			if (player != null) {
				try {
					// When getDuration returns 0 for an id that is not found, any position above 0
					// fails this test and the previous resumePosition is kept.
					if (player.getCurrentPosition() >= 0
							&& player.getCurrentPosition() <= getDuration()) {
						resumePosition = player.getCurrentPosition();
					}
					if (player.isPlaying()) {
						player.pause();
					}
					// Set on every pause, even when the player was not playing. onAudioFocusChange
					// also requires pausedByFocusLoss before it resumes.
					wasPlaying = true;
				} catch (Exception e) {

				}
			}
			updateNotification(false);
			updateWidget1(false);
			updateWidget2(false);
			// The saved position belongs to the library id in cursongid, so a uri's position is
			// not saved.
			if (playingFromUri) {
				resumePosition = 0;
			}
			// These are the same playback, effect and sort keys that onDestroy writes and onCreate
			// reads, saved here as well so a process kill after a pause loses nothing.
			settingsEditor.putLong("cursongid", currentSongId);
			settingsEditor.putInt("cursongpos", resumePosition);
			settingsEditor.putInt("repeat", repeatMode);
			settingsEditor.putBoolean("shuffle", shuffle);
			settingsEditor.putBoolean("eqstatus", eqEnabled);
			settingsEditor.putInt("curpreset", currentPreset);
			settingsEditor.putBoolean("bbstatus", bassBoostEnabled);
			settingsEditor.putInt("bblevel", bassBoostStrength);
			settingsEditor.putBoolean("vrstatus", virtualizerEnabled);
			settingsEditor.putInt("vrlevel", virtualizerStrength);
			settingsEditor.putString("sortsongs", sortSongs);
			settingsEditor.putString("sortalbums", sortAlbums);
			settingsEditor.putString("sortalbumtracks", sortAlbumTracks);
			settingsEditor.putString("sortartists", sortArtists);
			settingsEditor.putString("sortfav", sortFav);
			settingsEditor.putString("sortplsongs", sortPlaylistSongs);
			settingsEditor.putString("sortgenre", sortGenre);
			settingsEditor.putString("sortfolder", sortFolder);
			settingsEditor.putString("sortflsong", sortFolderSong);
			for (int i = 0; i < bandCount; i++) {
				settingsEditor.putInt("band" + Integer.toString(i),
						bandLevels[i]);
			}
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Set headset 2 press action
	public void setHeadset2Press(int val) {
		try {
			headset2Press = val;
			settingsEditor.putInt("headset2press", headset2Press);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Set pending song
	public void setPendingSong(long songId) {
		pendingSongId = songId;
	}

	// Set sort order for artists
	public void setSortArtists(String by) {
		sortArtists = by;
	}

	// Set resume on headphones
	public void setResumeOnHeadphones(boolean val) {
		try {
			resumeOnHeadphones = val;
			settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Find a song using id
	public Song findSong(long songId) {
		try {
			for (int i = 0; i < songs.size(); i++) {
				if (songs.get(i).getId() == songId) {
					return songs.get(i);
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	// Play previous song
	public void playPrevious() {
		// Shuffle and pendingSongId play no part here: previous always walks songIds backwards
		// from the current id. A null queue throws and the catch leaves playback unchanged.
		try {
			// Check index and repeat mode and play song
			long wrapSongId;
			if (songIds != null) {
				if (songIds.length > 0) {
					wrapSongId = songIds[0];
				}
			}
			// Mirror of playNext. At the first entry, repeat mode 2 jumps to the last entry, and
			// wrapSongId holds that last id here. In other modes nothing plays. An id that is not
			// in songIds also plays nothing.
			for (int i = 0; i < songIds.length; i++) {
				if (currentSongId == songIds[i]) {
					if (i == 0) {
						wrapSongId = songIds[songIds.length - 1];
						if (getRepeatMode() == 2) {
							playSong(wrapSongId);
						}
					} else {
						playSong(songIds[--i]);
					}
					break;
				}
			}
		} catch (Exception e) {

		}
	}

	// Set headset 3 press action
	public void setHeadset3Press(int val) {
		try {
			headset3Press = val;
			settingsEditor.putInt("headset3press", headset3Press);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Set sort order for favourites
	public void setSortFav(String by) {
		sortFav = by;
	}

	// Set pause on loss of audio focus
	public void setPauseOnAudioFocus(boolean val) {
		try {
			pauseOnAudioFocus = val;
			settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Play next song
	public void playNext() {
		try {
			// Check for pending song and play song and ignore shuffle and
			// repeat
			if (pendingSongId != -1) {
				// The pending id is used once and then cleared to -1, so the following call
				// returns to shuffle or queue order.
				playSong(pendingSongId);
				pendingSongId = -1;
			} else {
				// Check for shuffle
				if (shuffle) {
					// Shuffle needs at least two entries. With one entry the code falls through to
					// the ordered walk below.
					if (songIds.length > 1) {
						long randomSongId = currentSongId;
						// Ensure new song is selected randomly
						while (randomSongId == currentSongId) {
							randomSongId = songIds[random.nextInt(songIds.length)];
						}
						playSong(randomSongId);
						return;
					}
				}

				// Check index and repeat mode and play song
				long firstSongId;
				if (songIds != null) {
					if (songIds.length > 0) {
						firstSongId = songIds[0];
					}
				}
				// Searches the queue for the current id. If it is not found, nothing plays.
				for (int i = 0; i < songIds.length; i++) {
					if (currentSongId == songIds[i]) {
						// With queue 3, 9, 4 and current 4 at the last index, repeat mode 2 plays
						// 3. Any other mode plays nothing, so the queue stops at its end.
						if (i == songIds.length - 1) {
							firstSongId = songIds[0];
							if (getRepeatMode() == 2) {
								playSong(firstSongId);
							}
						} else {
							playSong(songIds[++i]);
						}
						break;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	// Set custom eq number to use
	public void setEqToUse(int val) {
		try {
			eqToUse = val;
			settingsEditor.putInt("eqtouse", eqToUse);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Cancel sleep timer
	public void cancelSleepTimer() {
		try {
			// Both the task and the Timer are cancelled and dropped, so a later startSleepTimer
			// starts with new objects.
			if (sleepTimer != null) {
				sleepTask.cancel();
				sleepTimer.cancel();
				sleepTask = null;
				sleepTimer = null;
			}
		} catch (Exception e) {

		}
		// The delay and expired flag are cleared even when no timer existed, which also drops a
		// sleep request that had expired but not yet been acted on.
		sleepDelay = 0;
		sleepExpired = false;
	}

	// Start sleep timer
	public void startSleepTimer(long delay) {
		cancelSleepTimer();
		try {
			// Any running timer is cancelled first through cancelSleepTimer, so only one sleep
			// timer exists at a time.
			sleepTimer = new Timer();
			// The Handler is bound to the calling thread's looper, so the flag below is set on
			// that thread and not on the Timer's background thread.
			sleepHandler = new Handler();
			sleepTask = new TimerTask() {
				@Override
				public void run() {
					sleepHandler.post(new Runnable() {
						@Override
						public void run() {
							// Expiry only sets a flag. Playback is not stopped here. onCompletion
							// sees the flag and pauses when the current song ends.
							sleepExpired = true;
							sleepTask.cancel();
							sleepTimer.cancel();
						}
					});
				}
			};
			sleepTimer.schedule(sleepTask, delay);
			// Holds the requested length, not the time left. onCompletion and cancelSleepTimer set
			// it back to 0.
			sleepDelay = delay;
			sleepExpired = false;
		} catch (Exception e) {

		}
	}

	// Set sort order for genre
	public void setSortGenre(String by) {
		sortGenre = by;
	}

	// Set resume on audio focus
	public void setResumeOnAudioFocus(boolean val) {
		try {
			resumeOnAudioFocus = val;
			settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Get list of songs
	public ArrayList<Song> getSongs() {
		return songs;
	}

	// Set minimum seconds for a valid clip
	public void setMinClipSeconds(int val) {
		try {
			// Stored and saved only. Songs shorter than the new value are hidden starting from the
			// next loadSongs.
			minClipSeconds = val;
			settingsEditor.putInt("hideclipsshorterthan", minClipSeconds);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Set sort order for folder
	public void setSortFolder(String by) {
		sortFolder = by;
	}

	// Create/update notification
	public void updateNotification(boolean play) {
		try {
			// Both layouts are rebuilt on each call, and startForeground with the same id replaces
			// the existing notification. This keeps the service in the foreground while it shows
			// the current song.
			notifyViewSmall = new RemoteViews(getPackageName(),
					R.layout.notifylayout);
			notifyViewBig = new RemoteViews(getPackageName(),
					R.layout.notifylayoutbig);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Open current playing page
			Intent notifIntent = new Intent(this, MainActivity.class);
			notifIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notifIntent.setAction(Intent.ACTION_MAIN);
			notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notifIntent.putExtra("intent", "startfromnotify");
			PendingIntent pend = PendingIntent.getActivity(this, 0, notifIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Prev button
			Intent notifPrevIntent = new Intent(this, MainService.class);
			notifPrevIntent.putExtra("notprev", true);
			// Each button has its own request code (1 to 4) because the intents differ only in
			// their extras, and extras do not count when PendingIntents are matched. With one
			// shared code, FLAG_UPDATE_CURRENT would turn every button into the last one built.
			PendingIntent notifPrevPend = PendingIntent.getService(this, 1,
					notifPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Pause button
			Intent notifPauseIntent = new Intent(this, MainService.class);
			notifPauseIntent.putExtra("notpause", true);
			PendingIntent notifPausePend = PendingIntent.getService(this, 2,
					notifPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Next button
			Intent notifNextIntent = new Intent(this, MainService.class);
			notifNextIntent.putExtra("notnext", true);
			PendingIntent notifNextPend = PendingIntent.getService(this, 3,
					notifNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Close button
			Intent notifCloseIntent = new Intent(this, MainService.class);
			notifCloseIntent.putExtra("notclose", true);
			PendingIntent notifClosePend = PendingIntent.getService(this, 4,
					notifCloseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notifBuilder = new NotificationCompat.Builder(this);
			notifBuilder.setContentIntent(pend);
			notifBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
			notifBuilder.setContentTitle(getResources().getString(R.string.app_name));
			notifBuilder.setOngoing(true);
			notifBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			notifBuilder.setContent(notifyViewSmall);

			// Set pending intents on notification buttons
			notifyViewSmall.setOnClickPendingIntent(R.id.notifyprev,
					notifPrevPend);
			notifyViewSmall.setOnClickPendingIntent(R.id.notifypause,
					notifPausePend);
			notifyViewSmall.setOnClickPendingIntent(R.id.notifynext,
					notifNextPend);
			notifyViewSmall.setOnClickPendingIntent(R.id.notifyclose,
					notifClosePend);
			notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig,
					notifPrevPend);
			notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig,
					notifPausePend);
			notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig,
					notifNextPend);
			notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig,
					notifClosePend);

			// Fill details
			notifyViewSmall.setTextViewText(R.id.notifytv1, getCurrentTitle());
			notifyViewSmall
					.setTextViewText(R.id.notifytv2, getCurrentArtist());
			notifyViewSmall.setTextViewText(R.id.notifytv3, getCurrentAlbum());
			notifyViewBig
					.setTextViewText(R.id.notifytv1big, getCurrentTitle());
			notifyViewBig.setTextViewText(R.id.notifytv2big, getCurrentArtist());
			notifyViewBig.setTextViewText(R.id.notifytv3big, getCurrentAlbum());
			// In uri mode the art decoded in playUri is reused. Library songs decode their album
			// art again on every update from the album id found in songs.
			if (playingFromUri) {
				if (albumArt == null) {
					notifyViewSmall.setImageViewResource(R.id.notifyimg,
							R.drawable.notify_albumart);
					notifyViewBig.setImageViewResource(R.id.notifyimgbig,
							R.drawable.notify_albumart_big);
				} else {
					notifyViewSmall.setImageViewBitmap(R.id.notifyimg, albumArt);
					notifyViewBig.setImageViewBitmap(R.id.notifyimgbig,
							albumArt);
				}
			} else {
				// An album id of -1 or a missing art file makes this throw, so the default
				// drawable is shown.
				try {
					currentArtUri = ContentUris.withAppendedId(albumArtUri,
							getCurrentAlbumId());
					artStream = resolver.openInputStream(currentArtUri);
					notifyArt = BitmapFactory.decodeStream(artStream, null,
							artOptions);
					artStream.close();
				} catch (Exception e) {
					notifyArt = null;
				}
				if (notifyArt == null) {
					notifyViewSmall.setImageViewResource(R.id.notifyimg,
							R.drawable.notify_albumart);
					notifyViewBig.setImageViewResource(R.id.notifyimgbig,
							R.drawable.notify_albumart_big);
				} else {
					notifyViewSmall.setImageViewBitmap(R.id.notifyimg,
							notifyArt);
					notifyViewBig
							.setImageViewBitmap(R.id.notifyimgbig, notifyArt);
				}
			}

			// Pause or play
			if (play) {
				// The play flag chooses the icon: while playing, the button shows pause, and
				// pressing it sends "notpause", which toggles.
				notifyViewSmall.setImageViewResource(R.id.notifypause,
						R.drawable.pauseselector);
				notifyViewBig.setImageViewResource(R.id.notifypausebig,
						R.drawable.pauseselector);
			} else {
				notifyViewSmall.setImageViewResource(R.id.notifypause,
						R.drawable.playselector);
				notifyViewBig.setImageViewResource(R.id.notifypausebig,
						R.drawable.playselector);
			}

			// Create notification
			notification = notifBuilder.build();
			// The large layout is attached to the built notification because it is set after
			// build, and only the small layout goes through the builder.
			notification.bigContentView = notifyViewBig;
			// The notification id stays fixed, so each call replaces one notification instead of
			// adding another.
			startForeground(1234, notification);
		} catch (Exception e) {

		}
	}

	// Get current album id
	public long getCurrentAlbumId() {
		// Returns -1 when songs is empty or has no entry for currentSongId. The art lookups then
		// build a uri for -1, fail, and fall back to the default drawables.
		if (songs != null && songs.size() > 0) {
			for (int i = 0; i < songs.size(); i++) {
				if (currentSongId == songs.get(i).getId()) {
					return songs.get(i).getAlbumId();
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	// Set channel balance
	public void setChannelBalance(int val) {
		try {
			// Values outside -100 to 100 are ignored, but channelBalance is still saved unchanged.
			// At 0 both branches run and both sides stay at 100.
			if (val >= -100 && val <= 100) {
				channelBalance = val;
				// Balance
				if (channelBalance >= 0) {
					rightVolume = 100;
					leftVolume = 100 - channelBalance;
				}
				// Negative values reduce the right side: -40 gives leftVolume 100 and rightVolume
				// 60.
				if (channelBalance <= 0) {
					leftVolume = 100;
					rightVolume = 100 + channelBalance;
				}
				// Applied at once only while playing. Otherwise the next playSong or playUri sets
				// these volumes.
				if (isPlaying()) {
					player.setVolume(((float) leftVolume) / ((float) 100),
							((float) rightVolume) / ((float) 100));
				}
			}
			// Saved at once, unlike the shuffle, repeat and sort fields, which are saved only in
			// pause and onDestroy.
			settingsEditor.putInt("channelbalance", channelBalance);
			settingsEditor.commit();
		} catch (Exception e) {

		}
	}

	// Set sort order for folder songs
	public void setSortFolderSong(String by) {
		sortFolderSong = by;
	}

	// Update widget 1
	public void updateWidget1(boolean play) {
		try {
			// Rebuilds all views for every widget of the MainWidget provider in one
			// updateAppWidget call, using the same title, art and play flag logic as the
			// notification, plus the shuffle and repeat icons.
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			widget1Views = new RemoteViews(getPackageName(),
					R.layout.widget1layout);
			ComponentName thisWidget = new ComponentName(this, MainWidget.class);

			widget1Views.setTextViewText(R.id.widtxt1, getCurrentTitle());
			widget1Views.setTextViewText(R.id.widtxt2, getCurrentArtist());
			widget1Views.setTextViewText(R.id.widtxt3, getCurrentAlbum());

			if (playingFromUri) {
				if (albumArt == null) {
					widget1Views.setImageViewResource(R.id.widimg1,
							R.drawable.albumart1);
				} else {
					widget1Views.setImageViewBitmap(R.id.widimg1, albumArt);
				}
			} else {
				try {
					currentArtUri = ContentUris.withAppendedId(albumArtUri,
							getCurrentAlbumId());
					artStream = resolver.openInputStream(currentArtUri);
					notifyArt = BitmapFactory.decodeStream(artStream, null,
							artOptions);
					artStream.close();
				} catch (Exception e) {
					notifyArt = null;
				}
				if (notifyArt == null) {
					widget1Views.setImageViewResource(R.id.widimg1,
							R.drawable.albumart1);
				} else {
					widget1Views.setImageViewBitmap(R.id.widimg1, notifyArt);
				}
			}

			if (play) {
				widget1Views.setImageViewResource(R.id.widpause,
						R.drawable.pauseselector);
			} else {
				widget1Views.setImageViewResource(R.id.widpause,
						R.drawable.playselector);
			}

			if (isShuffle()) {
				widget1Views.setImageViewResource(R.id.widshuffle,
						R.drawable.shuffleselector2);
			} else {
				widget1Views.setImageViewResource(R.id.widshuffle,
						R.drawable.shuffleselector);
			}

			// Repeat modes 0, 1 and 2 each have their own icon. Any other value leaves the
			// layout's default image.
			if (getRepeatMode() == 0) {
				widget1Views.setImageViewResource(R.id.widrepeat,
						R.drawable.repeatselector);
			} else if (getRepeatMode() == 1) {
				widget1Views.setImageViewResource(R.id.widrepeat,
						R.drawable.repeatselector2);
			} else if (getRepeatMode() == 2) {
				widget1Views.setImageViewResource(R.id.widrepeat,
						R.drawable.repeatselector3);
			}

			// Open current playing page
			Intent openIntent = new Intent(this, MainActivity.class);
			openIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			openIntent.setAction(Intent.ACTION_MAIN);
			openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			openIntent.putExtra("intent", "startfromwidget");
			// Request codes 100 to 105 do not overlap the notification's 0 to 4. updateWidget2
			// uses the same codes and extras, so both widgets share the same PendingIntents.
			PendingIntent pendBackground = PendingIntent.getActivity(this, 100,
					openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Prev button
			Intent widPrevIntent = new Intent(this, MainService.class);
			widPrevIntent.putExtra("widprev", true);
			PendingIntent widPrevPend = PendingIntent.getService(this, 101,
					widPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Pause button
			Intent widPauseIntent = new Intent(this, MainService.class);
			widPauseIntent.putExtra("widpause", true);
			PendingIntent widPausePend = PendingIntent.getService(this, 102,
					widPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Next button
			Intent widNextIntent = new Intent(this, MainService.class);
			widNextIntent.putExtra("widnext", true);
			PendingIntent widNextPend = PendingIntent.getService(this, 103,
					widNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Shuffle button
			Intent widShuffleIntent = new Intent(this, MainService.class);
			widShuffleIntent.putExtra("widshuffle", true);
			PendingIntent widShufflePend = PendingIntent.getService(this, 104,
					widShuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Repeat button
			Intent widRepeatIntent = new Intent(this, MainService.class);
			widRepeatIntent.putExtra("widrepeat", true);
			PendingIntent widRepeatPend = PendingIntent.getService(this, 105,
					widRepeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Attach pending intents
			widget1Views.setOnClickPendingIntent(R.id.widget1root,
					pendBackground);
			widget1Views.setOnClickPendingIntent(R.id.widprev, widPrevPend);
			widget1Views.setOnClickPendingIntent(R.id.widpause, widPausePend);
			widget1Views.setOnClickPendingIntent(R.id.widnext, widNextPend);
			widget1Views
					.setOnClickPendingIntent(R.id.widshuffle, widShufflePend);
			widget1Views.setOnClickPendingIntent(R.id.widrepeat, widRepeatPend);

			widgetManager.updateAppWidget(thisWidget, widget1Views);
		} catch (Exception e) {

		}
	}

	// Get current song id
	public long getCurrentSongId() {
		return currentSongId;
	}

	// Update widget 2
	public void updateWidget2(boolean play) {
		try {
			// Same flow as updateWidget1 for the Widget2 provider, without the album line. Button
			// intents carry the same "wid…" extras, so onStartCommand treats the two widgets
			// alike.
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			widget2Views = new RemoteViews(getPackageName(),
					R.layout.widget2layout);
			ComponentName thisWidget = new ComponentName(this, Widget2.class);

			widget2Views.setTextViewText(R.id.wid2txt1, getCurrentTitle());
			widget2Views.setTextViewText(R.id.wid2txt2, getCurrentArtist());

			if (playingFromUri) {
				if (albumArt == null) {
					widget2Views.setImageViewResource(R.id.wid2img1,
							R.drawable.albumart1);
				} else {
					widget2Views.setImageViewBitmap(R.id.wid2img1, albumArt);
				}
			} else {
				try {
					currentArtUri = ContentUris.withAppendedId(albumArtUri,
							getCurrentAlbumId());
					artStream = resolver.openInputStream(currentArtUri);
					notifyArt = BitmapFactory.decodeStream(artStream, null,
							artOptions);
					artStream.close();
				} catch (Exception e) {
					notifyArt = null;
				}
				if (notifyArt == null) {
					widget2Views.setImageViewResource(R.id.wid2img1,
							R.drawable.albumart1);
				} else {
					widget2Views.setImageViewBitmap(R.id.wid2img1, notifyArt);
				}
			}

			if (play) {
				widget2Views.setImageViewResource(R.id.wid2pause,
						R.drawable.pauseselector);
			} else {
				widget2Views.setImageViewResource(R.id.wid2pause,
						R.drawable.playselector);
			}

			if (isShuffle()) {
				widget2Views.setImageViewResource(R.id.wid2shuffle,
						R.drawable.shuffleselector2);
			} else {
				widget2Views.setImageViewResource(R.id.wid2shuffle,
						R.drawable.shuffleselector);
			}

			if (getRepeatMode() == 0) {
				widget2Views.setImageViewResource(R.id.wid2repeat,
						R.drawable.repeatselector);
			} else if (getRepeatMode() == 1) {
				widget2Views.setImageViewResource(R.id.wid2repeat,
						R.drawable.repeatselector2);
			} else if (getRepeatMode() == 2) {
				widget2Views.setImageViewResource(R.id.wid2repeat,
						R.drawable.repeatselector3);
			}

			// Open current playing page
			Intent openIntent = new Intent(this, MainActivity.class);
			openIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			openIntent.setAction(Intent.ACTION_MAIN);
			openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			openIntent.putExtra("intent", "startfromwidget");
			// The same request code and intent as widget 1 produce the same PendingIntent, so
			// neither widget overwrites the other's actions.
			PendingIntent pendBackground = PendingIntent.getActivity(this, 100,
					openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Prev button
			Intent widPrevIntent = new Intent(this, MainService.class);
			widPrevIntent.putExtra("widprev", true);
			PendingIntent widPrevPend = PendingIntent.getService(this, 101,
					widPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Pause button
			Intent widPauseIntent = new Intent(this, MainService.class);
			widPauseIntent.putExtra("widpause", true);
			PendingIntent widPausePend = PendingIntent.getService(this, 102,
					widPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Next button
			Intent widNextIntent = new Intent(this, MainService.class);
			widNextIntent.putExtra("widnext", true);
			PendingIntent widNextPend = PendingIntent.getService(this, 103,
					widNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Shuffle button
			Intent widShuffleIntent = new Intent(this, MainService.class);
			widShuffleIntent.putExtra("widshuffle", true);
			PendingIntent widShufflePend = PendingIntent.getService(this, 104,
					widShuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Repeat button
			Intent widRepeatIntent = new Intent(this, MainService.class);
			widRepeatIntent.putExtra("widrepeat", true);
			PendingIntent widRepeatPend = PendingIntent.getService(this, 105,
					widRepeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Attach pending intents
			widget2Views.setOnClickPendingIntent(R.id.widget2root,
					pendBackground);
			widget2Views.setOnClickPendingIntent(R.id.wid2prev, widPrevPend);
			widget2Views.setOnClickPendingIntent(R.id.wid2pause, widPausePend);
			widget2Views.setOnClickPendingIntent(R.id.wid2next, widNextPend);
			widget2Views.setOnClickPendingIntent(R.id.wid2shuffle,
					widShufflePend);
			widget2Views.setOnClickPendingIntent(R.id.wid2repeat, widRepeatPend);

			widgetManager.updateAppWidget(thisWidget, widget2Views);
		} catch (Exception e) {

		}
	}

	// Play when prepared
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			// The saved position is applied only when the same song id was prepared again and the
			// position lies inside its duration. Otherwise playback starts at 0.
			if (previousSongId == currentSongId && resumePosition > 0
					&& resumePosition < getDuration()) {
				mp.seekTo(resumePosition);
				resumePosition = 0;
			}
			mp.start();
			// The completion listener is set again on each start, so onCompletion keeps running
			// for every song.
			player.setOnCompletionListener(this);
		} catch (Exception e) {

		}
	}

	// Check if given file is in ignored folder or not
	public boolean isInIgnoredFolder(String path) {
		try {
			// Only the file's direct parent is compared, without case. If
			// "/storage/emulated/0/Music" is ignored, ".../Music/a.mp3" is hidden but
			// ".../Music/Live/b.mp3" is not. A null path throws and is treated as not ignored.
			File file = new File(path);
			String parentPath = file.getParent();
			for (int i = 0; i < ignoredFolders.size(); i++) {
				if (ignoredFolders.get(i).toUpperCase()
						.equals(parentPath.toUpperCase())) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	// Get current position
	public int getCurrentPosition() {
		// Positions below 0 or beyond getDuration are reported as 0, so callers such as a seek bar
		// get a value in range.
		if (player != null) {
			if (player.getCurrentPosition() >= 0) {
				if (player.getCurrentPosition() <= getDuration()) {
					return player.getCurrentPosition();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	// Method for service binding
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// On completion
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// The UI shows the paused state first. Repeat or playNext then calls playSong or
			// playUri, which set the playing icons again.
			updateNotification(false);
			updateWidget1(false);
			updateWidget2(false);
			// The rest runs only when the position is above 0, so a completion reported at
			// position 0 changes nothing more.
			if (player.getCurrentPosition() > 0) {
				// An expired sleep timer stops playback at the song boundary. The flag, delay and
				// saved position are cleared, so the next play starts the song from the top.
				if (sleepExpired) {
					pause();
					sleepExpired = false;
					sleepDelay = 0;
					resumePosition = 0;
				} else {
					// Single song repeat handling
					if (repeatMode == 1) {
						if (playingFromUri) {
							playUri(currentUri);
						} else {
							playSong(currentSongId);
						}
					} else {
						// Resetting puts the player back to idle before playNext prepares the next
						// song, and it also leaves the current song when the queue has no next
						// entry.
						mp.reset();
						// An opened uri has ended, so the queue goes on with library songs.
						playingFromUri = false;
						playNext();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	// Get current song title
	public String getCurrentTitle() {
		String returnTitle = "";
		// Library titles are looked up in songs on every call. An id not found gives "", and uri
		// mode returns the title saved by playUri. The artist and album getters below work the
		// same way.
		if (playingFromUri) {
			returnTitle = uriTitle;
		} else {
			if (songs != null) {
				if (songs.size() > 0) {
					currentTitle = "";
					for (int i = 0; i < songs.size(); i++) {
						if (currentSongId == songs.get(i).getId()) {
							currentTitle = songs.get(i).getTitle();
							break;
						}
					}
					returnTitle = currentTitle;
				}
			}
		}
		return returnTitle;
	}

	// Get current song album
	public String getCurrentAlbum() {
		String returnAlbum = "";
		if (playingFromUri) {
			returnAlbum = album;
		} else {
			if (songs != null) {
				if (songs.size() > 0) {
					currentAlbum = "";
					for (int i = 0; i < songs.size(); i++) {
						if (currentSongId == songs.get(i).getId()) {
							currentAlbum = songs.get(i).getAlbum();
							break;
						}
					}
					returnAlbum = currentAlbum;
				}
			}
		}
		return returnAlbum;
	}

	// Get current song artist
	public String getCurrentArtist() {
		String returnArtist = "";
		if (playingFromUri) {
			returnArtist = artist;
		} else {
			if (songs != null) {
				if (songs.size() > 0) {
					currentArtist = "";
					for (int i = 0; i < songs.size(); i++) {
						if (currentSongId == songs.get(i).getId()) {
							currentArtist = songs.get(i).getArtist();
							break;
						}
					}
					returnArtist = currentArtist;
				}
			}
		}
		return returnArtist;
	}

	// Get duration
	public long getDuration() {
		long returnDuration = 0;
		// Uri mode asks the player, which reports -1 when the length is not known. Library mode
		// uses the MediaStore duration in milliseconds, or 0 when the id is not in songs. pause,
		// onPrepared and getCurrentPosition use this as their upper bound.
		if (playingFromUri) {
			if (player != null) {
				returnDuration = player.getDuration();
			}
		} else {
			if (songs != null) {
				if (songs.size() > 0) {
					for (int i = 0; i < songs.size(); i++) {
						if (currentSongId == songs.get(i).getId()) {
							returnDuration = songs.get(i).getDuration();
							break;
						}
					}
				}
			}
		}
		return returnDuration;
	}

	// Check whether playing or not
	public boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		} else {
			return false;
		}
	}

	// Check shuffle enabled or disabled
	public boolean isShuffle() {
		return shuffle;
	}

	// Get repeat mode
	public int getRepeatMode() {
		return repeatMode;
	}

	// Check equalizer status
	public boolean isEqEnabled() {
		return eqEnabled;
	}

	// Get preset count
	public int getPresetCount() {
		return presetCount;
	}

	// Get current preset
	public int getCurrentPreset() {
		return currentPreset;
	}

	// Get band count
	public int getBandCount() {
		return bandCount;
	}

	// Get band level range
	public short[] getBandLevelRange() {
		return bandLevelRange;
	}

	// Check bass boost status
	public boolean isBassBoostEnabled() {
		return bassBoostEnabled;
	}

	// On unbind
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means the framework does not call onRebind when clients bind again; they
		// get onBind as usual.
		return false;
	}

	// On rebind
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	// On create
	@Override
	public void onCreate() {
		try {
			// currentUri starts as the same uri that getCurrentUri returns outside uri mode.
			currentUri = Uri.parse("one://one");
		} catch (Exception e) {

		}
		try {
			settings = getApplicationContext().getSharedPreferences(
					"mysettings", MODE_PRIVATE);
			settingsEditor = settings.edit();

			// Handle settings
			favCount = settings.getInt("favcount", 0);
			// -1 means no saved song. Further down it is replaced with the first loaded song, when
			// one exists.
			currentSongId = settings.getLong("cursongid", -1);
			resumePosition = settings.getInt("cursongpos", 0);
			repeatMode = settings.getInt("repeat", 0);
			shuffle = settings.getBoolean("shuffle", false);
			eqEnabled = settings.getBoolean("eqstatus", false);
			currentPreset = settings.getInt("curpreset", 0);
			// With no saved values, bass boost starts enabled at strength 400 and the virtualizer
			// starts off at 0.
			bassBoostEnabled = settings.getBoolean("bbstatus", true);
			bassBoostStrength = (short) settings.getInt("bblevel", 400);
			virtualizerEnabled = settings.getBoolean("vrstatus", false);
			virtualizerStrength = (short) settings.getInt("vrlevel", 0);
			sortSongs = settings.getString("sortsongs", "name");
			sortAlbums = settings.getString("sortalbums", "name");
			sortAlbumTracks = "track";
			sortArtists = settings.getString("sortartists", "name");
			sortFav = settings.getString("sortfav", "defaultorder");
			sortPlaylistSongs = settings.getString("sortplsongs",
					"defaultorder");
			sortGenre = settings.getString("sortgenre", "name");
			sortFolder = settings.getString("sortfolder", "name");
			sortFolderSong = settings.getString("sortflsong", "name");
			headset1Press = settings.getInt("headset1press", 1);
			headset2Press = settings.getInt("headset2press", 2);
			headset3Press = settings.getInt("headset3press", 3);
			headsetControls = settings.getBoolean("headsetcontrols", true);
			eqToUse = settings.getInt("eqtouse", 1);
			minClipSeconds = settings.getInt("hideclipsshorterthan", 60);
			ignoredFolderCount = settings.getInt("ignorefolderscount", 0);
			pauseOnHeadphones = settings.getBoolean("pauseonheadphones", true);
			resumeOnHeadphones = settings.getBoolean("resumeonheadphones",
					false);
			channelBalance = settings.getInt("channelbalance", 0);
			pauseOnAudioFocus = settings.getBoolean("pauseonaudiofocus", true);
			resumeOnAudioFocus = settings
					.getBoolean("resumeonaudiofocus", true);
			// Set to true here and to false in onDestroy, so other code can read from the settings
			// whether the service is alive.
			settingsEditor.putBoolean("servicerunning", true);
			settingsEditor.commit();
		} catch (Exception e) {

		}
		try {
			// -2 matches no song id, including the -1 used when there is no library, so onPrepared
			// cannot see a reload before playSong first sets this.
			previousSongId = -2;
		} catch (Exception e) {

		}
		try {
			// Handle favourites
			favPrefs = getApplicationContext().getSharedPreferences(
					"favourites", MODE_PRIVATE);
			favEditor = favPrefs.edit();
			favIds = new ArrayList<Long>();

			// Favourites are read by index up to the saved count. A missing key gives -1 instead
			// of shifting the entries.
			for (int i = 0; i < favCount; i++) {
				favIds.add(favPrefs.getLong(Integer.toString(i), -1));
			}
		} catch (Exception e) {

		}
		try {
			// Handle ignored folders
			ignoreFoldersPrefs = getApplicationContext().getSharedPreferences(
					"ignorefolders", MODE_PRIVATE);
			ignoreFoldersEditor = ignoreFoldersPrefs.edit();
			ignoredFolders = new ArrayList<String>();

			for (int i = 0; i < ignoredFolderCount; i++) {
				ignoredFolders.add(ignoreFoldersPrefs.getString(
						Integer.toString(i), ""));
			}
		} catch (Exception e) {

		}
		// Load up songs
		loadSongs();
		try {
			// The default queue is the whole sorted library, under the source name "Songs".
			// Activities replace it with setQueue and setSourceName.
			songIds = new long[songs.size()];
			for (int i = 0; i < songs.size(); i++) {
				songIds[i] = songs.get(i).getId();
			}
			sourceName = "Songs";
		} catch (Exception e) {

		}
		try {
			// Select first track if no id kept from previous shutdown
			if (currentSongId < 0) {
				if (songs != null && songs.size() > 0) {
					currentSongId = songs.get(0).getId();
				} else {
					currentSongId = -1;
				}
			}
		} catch (Exception e) {

		}
		// Initialize media player
		try {
			player = new MediaPlayer();
			// A partial wake lock keeps the CPU running while the screen is off during playback.
			player.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				player.setLooping(false);
			} catch (Exception lke) {

			}
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			// Only set once the player and listeners are ready. onStartCommand ignores every
			// command until this is true.
			serviceReady = true;
		} catch (Exception e) {
			player = null;
		}
		try {
			// Get audio session id
			audioSessionId = player.getAudioSessionId();
		} catch (Exception ae) {

		}
		// The equalizer, bass boost and virtualizer are attached at priority 1 to this player's
		// session id. If the session id could not be read, it stays 0.
		try {
			// Create equalizer
			equalizer = new android.media.audiofx.Equalizer(1, audioSessionId);
		} catch (Exception e) {
			equalizer = null;
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.equalizer_library_failed),
					Toast.LENGTH_SHORT).show();
		}
		if (equalizer != null) {
			try {
				// Handle custom preset & band levels
				equalizer.setEnabled(eqEnabled);
				presetCount = equalizer.getNumberOfPresets();
				presetNames = new String[presetCount];
				for (short i = 0; i < presetCount; i++) {
					presetNames[i] = equalizer.getPresetName(i);
				}
				bandCount = equalizer.getNumberOfBands();
				bandLevelRange = equalizer.getBandLevelRange();
				bandCenterFreqs = new int[bandCount];
				bandLevels = new short[bandCount];
				for (short i = 0; i < bandCount; i++) {
					bandCenterFreqs[i] = equalizer.getCenterFreq(i);
					bandLevels[i] = (short) settings.getInt(
							"band" + Integer.toString(i), 0);
				}
				// A saved preset index in range wins. Otherwise each band gets its saved "bandN"
				// value, with 0 for bands never saved.
				if (currentPreset >= 0 && currentPreset < presetCount) {
					equalizer.usePreset((short) currentPreset);
				} else {
					for (short i = 0; i < bandCount; i++) {
						equalizer.setBandLevel(i, bandLevels[i]);
					}
				}
			} catch (Exception e) {

			}
		} else {
			// A non-null two-element range keeps getBandLevelRange and setBandLevel's bounds test
			// usable when no equalizer exists.
			bandLevelRange = new short[] { 0, 0 };
		}
		// A failure to create an effect leaves the field null, and its setters then do nothing.
		// The saved strength and status are still kept in the fields.
		try {
			// Create bass boost
			bassBoost = new BassBoost(1, audioSessionId);
		} catch (Exception e) {
			bassBoost = null;
		}
		if (bassBoost != null) {
			try {
				// Handle bass boost effect
				bassBoost.setEnabled(bassBoostEnabled);
				bassBoost.setStrength(bassBoostStrength);
			} catch (Exception bbe) {

			}
		}
		try {
			// Create virtualizer
			virtualizer = new Virtualizer(1, audioSessionId);
		} catch (Exception e) {
			virtualizer = null;
		}
		if (virtualizer != null) {
			try {
				// Handle virtualizer effect
				virtualizer.setEnabled(virtualizerEnabled);
				virtualizer.setStrength(virtualizerStrength);
			} catch (Exception ve) {

			}
		}
		try {
			// Request for audio focus
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Focus is requested once here, not on each play, and it is released only in
			// onDestroy.
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception e) {
			audioManager = null;
		}
		try {
			// Register headset button receiver
			headsetReceiver = new ComponentName(getPackageName(),
					headsetbuttondetect.class.getName());
			audioManager.registerMediaButtonEventReceiver(headsetReceiver);
		} catch (Exception e) {

		}
		try {
			// Setup handler and runnable to detect single/double/triple
			// headset button clicks
			headsetHandler = new Handler();
			// Runs on the thread that created headsetHandler. onStartCommand posts it after each
			// press.
			headsetRunnable = new Runnable() {
				@Override
				public void run() {
					handleHeadsetPress(headsetPressCount);
					headsetPressCount = 0;
				}
			};
		} catch (Exception e) {

		}
		try {
			// Use channel balance settings
			if (channelBalance > 100 || channelBalance < -100) {
				channelBalance = 0;
			}
			if (channelBalance >= 0) {
				rightVolume = 100;
				leftVolume = 100 - channelBalance;
			}
			if (channelBalance <= 0) {
				leftVolume = 100;
				rightVolume = 100 + channelBalance;
			}
		} catch (Exception e) {

		}
		try {
			// Start headphones service
			Intent pingIntent = new Intent(MainService.this,
					Service_Headphones_In.class);
			pingIntent.putExtra("startedbymainservice", true);
			// The extra tells Service_Headphones_In that this service started it.
			startService(pingIntent);
		} catch (Exception e) {

		}
		// Handle shuffle
		random = new Random();
		try {
			// Handle album art
			albumArtUri = Uri.parse("content://media/external/audio/albumart");
		} catch (Exception e) {
			albumArtUri = null;
		}
		try {
			artOptions = new BitmapFactory.Options();
			// inSampleSize 2 decodes art at half width and half height, a quarter of the pixels,
			// for the notification and widgets.
			artOptions.inSampleSize = 2;
		} catch (Exception eo) {

		}
		// Load up genres and playlists
		loadGenres();
		// Genres and playlists load last, after resolver, albumArtUri and artOptions are set.
		loadPlaylists();
	}

	// Receive commands via intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		try {
			// Handles at most one command per intent. The first extra in this chain that is true
			// wins. Intents without extras are ignored.
			if (intent.getExtras() != null) {
				// Commands that arrive before the player exists are dropped, not queued.
				if (serviceReady) {
					if (intent.getBooleanExtra("headphonespause", false)) {
						if (pauseOnHeadphones) {
							if (isPlaying()) {
								pause();
							}
						}
					} else if (intent.getBooleanExtra("headphonesplay", false)) {
						if (resumeOnHeadphones) {
							playSong(getCurrentSongId());
						}
					} else if (intent.getBooleanExtra("headsetbutton", false)) {
						if (headsetControls) {
							headsetPressCount++;
							// Each press cancels the pending dispatch and posts it again 500 ms
							// later. Three presses 200 ms apart produce one handleHeadsetPress(3),
							// 500 ms after the third.
							headsetHandler.removeCallbacks(headsetRunnable); // clear
																				// last
																				// action
							headsetHandler.postDelayed(headsetRunnable, 500L); // Wait
																				// 500ms
						}
					} else if (intent.getBooleanExtra("notpause", false)) {
						if (isPlaying()) {
							pause();
						} else {
							playSong(currentSongId);
						}
					} else if (intent.getBooleanExtra("notprev", false)) {
						playPrevious();
					} else if (intent.getBooleanExtra("notnext", false)) {
						playNext();
					} else if (intent.getBooleanExtra("notclose", false)) {
						if (isPlaying()) {
							pause();
						}
						// Removes the notification and the foreground state, but the service keeps
						// running and keeps its bound clients.
						stopForeground(true);
					} else if (intent.getBooleanExtra("widpause", false)) {
						if (isPlaying()) {
							pause();
						} else {
							playSong(currentSongId);
						}
					} else if (intent.getBooleanExtra("widprev", false)) {
						playPrevious();
					} else if (intent.getBooleanExtra("widnext", false)) {
						playNext();
					} else if (intent.getBooleanExtra("widshuffle", false)) {
						if (shuffle) {
							setShuffle(false);
						} else {
							setShuffle(true);
						}
					} else if (intent.getBooleanExtra("widrepeat", false)) {
						// Cycles 0, 1, 2 and back to 0. A mode outside those values is left
						// unchanged.
						if (getRepeatMode() == 0) {
							setRepeatMode(1);
						} else if (getRepeatMode() == 1) {
							setRepeatMode(2);
						} else if (getRepeatMode() == 2) {
							setRepeatMode(0);
						}
					} else if (intent.getBooleanExtra("widgetfilldetails",
							false)) {
						updateWidget1(isPlaying());
					} else if (intent.getBooleanExtra("widgetfilldetails2",
							false)) {
						updateWidget2(isPlaying());
					}
				}
			}
		} catch (Exception e) {

		}
		// START_NOT_STICKY means the system does not recreate the service after it is killed
		// unless a new start request arrives.
		return Service.START_NOT_STICKY;
	}

	// On destroy
	@Override
	public void onDestroy() {
		// Saves everything pause saves plus the headset, clip, headphone, focus and balance
		// settings, and marks the service as stopped. onCreate reads these same keys.
		try {
			if (playingFromUri) {
				resumePosition = 0;
			}
			settingsEditor.putLong("cursongid", currentSongId);
			settingsEditor.putInt("cursongpos", resumePosition);
			settingsEditor.putInt("repeat", repeatMode);
			settingsEditor.putBoolean("shuffle", shuffle);
			settingsEditor.putBoolean("eqstatus", eqEnabled);
			settingsEditor.putInt("curpreset", currentPreset);
			settingsEditor.putBoolean("bbstatus", bassBoostEnabled);
			settingsEditor.putInt("bblevel", bassBoostStrength);
			settingsEditor.putBoolean("vrstatus", virtualizerEnabled);
			settingsEditor.putInt("vrlevel", virtualizerStrength);
			settingsEditor.putString("sortsongs", sortSongs);
			settingsEditor.putString("sortalbums", sortAlbums);
			settingsEditor.putString("sortalbumtracks", sortAlbumTracks);
			settingsEditor.putString("sortartists", sortArtists);
			settingsEditor.putString("sortfav", sortFav);
			settingsEditor.putString("sortplsongs", sortPlaylistSongs);
			settingsEditor.putString("sortgenre", sortGenre);
			settingsEditor.putString("sortfolder", sortFolder);
			settingsEditor.putString("sortflsong", sortFolderSong);
			settingsEditor.putBoolean("servicerunning", false);
			settingsEditor.putInt("headset1press", headset1Press);
			settingsEditor.putInt("headset2press", headset2Press);
			settingsEditor.putInt("headset3press", headset3Press);
			settingsEditor.putBoolean("headsetcontrols", headsetControls);
			settingsEditor.putInt("eqtouse", eqToUse);
			settingsEditor.putInt("hideclipsshorterthan", minClipSeconds);
			settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
			settingsEditor
					.putBoolean("resumeonheadphones", resumeOnHeadphones);
			settingsEditor.putInt("channelbalance", channelBalance);
			settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
			settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
			for (int i = 0; i < bandCount; i++) {
				settingsEditor.putInt("band" + Integer.toString(i),
						bandLevels[i]);
			}
			settingsEditor.commit();
		} catch (Exception e) {

		}
		try {
			// Focus and the media button receiver are released first, then the effects, then the
			// player that owns their audio session.
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
				try {
					audioManager
							.unregisterMediaButtonEventReceiver(headsetReceiver);
				} catch (Exception e) {

				}
				audioManager = null;
			}
			if (virtualizer != null) {
				virtualizer.release();
				virtualizer = null;
			}
			if (bassBoost != null) {
				bassBoost.release();
				bassBoost = null;
			}
			if (equalizer != null) {
				equalizer.release();
				equalizer = null;
			}
			if (player != null) {
				player.release();
				player = null;
			}
		} catch (Exception ce) {

		}
		super.onDestroy();
	}

	// On error
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			// Resetting returns the player to the idle state, so a later playSong or playUri can
			// set a new data source.
			mp.reset();
		} catch (Exception e) {

		}
		// Returning false tells MediaPlayer the error was not handled, which makes it call
		// onCompletion. There the getCurrentPosition() > 0 test decides whether the queue moves
		// on.
		return false;
	}
}
