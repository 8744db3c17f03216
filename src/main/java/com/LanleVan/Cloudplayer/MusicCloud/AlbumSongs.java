/*
 * Shows the songs of one album, chosen by the "albumid" intent extra, under a bottom bar that
 * mirrors and drives playback in MainService. onStart starts and binds the service, and the
 * connection callback loads the album cover and calls refreshSongs. refreshSongs sorts the whole
 * library, groups it into albums, builds an album-ordered queue of every song and fills the single
 * list page with this album's rows. Row taps and popup menus pass song ids to the service (queue
 * play, play next, favorites, playlists, delete) or to the system (ringtone, share). A 100 ms
 * timer posts work to the main thread that keeps the play button, title, artist and cover art in
 * step with the service, while the serviceBound flag gates most calls into it.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The layout's onClick attributes reach this activity through its public methods
 * (albumsongclicked, backClicked, bottomClicked, openMenu), so their names and View parameters
 * must stay as they are.
 */
public class AlbumSongs extends AppCompatActivity {
	
	/**
	 * Holds the bound MainService instance from the binder; it is only meaningful while
	 * serviceBound is true.
	 */
	MainService service;
	/**
	 * Set true only at the end of onServiceConnected and cleared in onServiceDisconnected and
	 * onStop; almost every service call checks it first.
	 */
	boolean serviceBound = false;
	Intent serviceIntent;
	
	//gui
	LinearLayout rootLayout, headerLayout, bottomLayout;
	ImageView backImg;
	
	//control buttons
	ImageView prevButton, playPauseButton, nextButton;
	ImageView dotsButton;
	/**
	 * Local copy of the service's play state; the refresh task overwrites it whenever it differs
	 * from service.isPlaying(), and the play/pause button flips it right away so the icon changes
	 * before the next tick.
	 */
	boolean playing = false;
	
	//viewpager components
	ViewPager viewPager;
	AlbumPagerAdapter pagerAdapter;
	LayoutInflater inflater;
	
	//view for viewpager page 1
	ListView listView;
	SongAdapter3 adapter;
	
	//album cover
	ImageView albumArtView;
	
	//album art of the current song and details
	ImageView albumArt;
	Bitmap albumBitmap;
	TextView headerText, songNameView, artistNameView, thisArtistView, thisAlbumView, tracksView;
	
	//typeface
	Typeface typeface;
	
	//theme stuff
	int themeValue = 0;
	int themeIndex = 0;
	boolean keepScreenOn = false;
	/**
	 * A theme index of 0 to 3 picks from this array and themeHeaders at the same position; any
	 * index that is unknown falls back to position 0.
	 */
	int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
	int[] themeHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
	/**
	 * Theme indexes 100 to 102 map to these three entries by subtracting 100, so index 101 uses
	 * position 1.
	 */
	int[] themeBackgroundsAlt = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
	int[] themeHeadersAlt = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};
	
	SharedPreferences themePrefs, settingsPrefs;
	SharedPreferences.Editor prefsEditor;
	
	//send these to main service
	long[] queue;
	
	//songs and albums
	ArrayList<Song> songs, albumSongs;
	/**
	 * Rebuilt on every refreshSongs call; songs are grouped by album name, not album id.
	 */
	ArrayList<Album> albums;
	/**
	 * Starts at -1 so the first timer tick sees a change and fills in the title, artist and art.
	 */
	long currentSongId = -1;
	/**
	 * Compared by string with the service's current URI on each tick; a change here also triggers
	 * a reload of the bottom bar.
	 */
	Uri currentUri;
	/**
	 * Copied from the service on each song change; when true, tapping a song always calls playSong
	 * even if its id matches the current one.
	 */
	boolean playingFromUri = false;
	
	//current album
	long albumId = -1;
	/**
	 * Taken from the first song whose album id equals the intent's id; the album's rows are then
	 * chosen by matching this name.
	 */
	String albumName;
	/**
	 * Starts empty so the artist header shows nothing rather than failing when no song matches the
	 * album id.
	 */
	String artistName = "";
	
	//if tab is reloaded, keep its scroll position
	Parcelable scrollState = null;
	
	//timing and performing updates every 100ms
	Timer timer;
	/**
	 * Created in onCreate and scheduled every 100 ms; each run only posts a Runnable to handler so
	 * views are touched on the main thread.
	 */
	TimerTask refreshTask;
	Handler handler;
	
	//make sure the albumart is loaded
	boolean artLoaded = false;
	
	//delete a song
	public void deleteSong(final long id) {
		// Asks for confirmation first; only the positive button deletes, and nothing happens if
		// the service is not bound at that moment.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
			builder.setTitle(getResources().getString(R.string.delete_song));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// refreshSongs runs after the delete so the list, queue and track count drop
					// the removed song.
					if (serviceBound) {
						service.deleteSong(id);
						refreshSongs();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {}
	}
	
	//add song to playlist
	public void addToPlaylist(long songId, int playlistIndex) {
		// playlistIndex is a position in service.getPlaylists(), matching the item ids given by
		// showPlaylistMenu, and is turned into the real playlist id here.
		try {
			if (serviceBound) {
				service.addToPlaylist(songId, service.getPlaylists().get(playlistIndex).getId());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {}
	}
	
	//playlist dialog
	public void showPlaylistMenu(final long songId, View view) {
		// Builds the playlist popup from a menu resource that holds the create-playlist entry,
		// then adds one entry per existing playlist.
		try {
			PopupMenu popup = new PopupMenu(this, view);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.popupmenu7, popup.getMenu());
			
			//load playlists
			try {
				if (serviceBound) {
					for (int i = 0; i < service.getPlaylists().size(); i++) {
						// Each added item uses its list position as item id (group 1, order i+1),
						// so the click handler can pass the id straight to addToPlaylist as an
						// index.
						popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getName());
					}
				}
			} catch (Exception e) {}
			
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// The create-playlist item is told apart by its resource id; any other id
						// is treated as a playlist position.
						if (item.getItemId() == R.id.makeplaylist) {
							showCreatePlaylistDialog();
						} else {
							addToPlaylist(songId, item.getItemId());
						}
					} catch (Exception e) {}
					return false;
				}
			});
		} catch (Exception e) {}
	}
	
	//play a song with the album queue
	public void playAlbum(long songId, String queueName) {
		// Used by the long-press and overflow menus; unlike albumsongclicked it always replaces
		// the service queue and source name.
		try {
			if (serviceBound) {
				service.setQueue(queue);
				service.setSourceName(queueName);
				// Playback is restarted only when another song is chosen, the player is paused or
				// a URI is playing; otherwise the current song keeps playing and only the player
				// screen opens.
				if (service.getCurrentSongId() != songId || !playing || playingFromUri) {
					service.playSong(songId);
				}
				openPlayer();
			}
		} catch (Exception e) {}
	}
	
	//play clicked song
	public void albumsongclicked(View view) {
		// Called when a row is tapped; the song id comes from the SongViewHolder stored as the row
		// view's tag.
		try {
			if (serviceBound) {
				try {
					// The queue is replaced only when the service's source is not already
					// "Albums", so an album queue already in use is kept as is.
					if (!service.getSourceName().equals("Albums")) {
						service.setQueue(queue);
						service.setSourceName("Albums");
					}
				} catch (Exception e) {}
				
				try {
					// Same restart rule as playAlbum: the same song that is already playing from
					// the library is not restarted.
					if (service.getCurrentSongId() != ((SongViewHolder) view.getTag()).songId || !playing || playingFromUri) {
						service.playSong(((SongViewHolder) view.getTag()).songId);
					}
				} catch (Exception e) {}
				
				openPlayer();
			}
		} catch (Exception e) {}
	}
	
	//viewpager stuff
	public class AlbumPagerAdapter extends PagerAdapter {
		/**
		 * The pager has exactly one page, the song list.
		 */
		@Override
		public int getCount () {
			return 1;
		}
		
		@Override
		public CharSequence getPageTitle (int position) {
			return "";
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is added to the container and returned as the page key, which
			// isViewFromObject compares by identity.
			View v = getPageView(position);
			((ViewPager) container).addView(v, 0);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
		
		public View getPageView (int position) {
			return AlbumSongs.this.getPageView(position);
		}
	}
	
	/**
	 * Every position yields the same listView built in onCreate, so the pager always shows that
	 * one list.
	 */
	public View getPageView (int position) {
		if (position == 0) {
			return listView;
		} else {
			return listView;
		}
	}
	
	//show a dialog with more details about a song, including sample rate, bitrate and file directory
	public void showDetails(long songId) {
		// Looks the id up in the full library list songs, not only in albumSongs; if it is missing
		// no dialog appears.
		try {
			int index = -1;
			boolean found = false;
			
			//find the song in the list of songs
			for (int i = 0; i < songs.size(); i++) {
				if (songs.get(i).getId() == songId) {
					index = i;
					found = true;
					break;
				}
			}
			
			if (!found) return;
			
			//now that we have the correct song, get a new song instance
			Song song = songs.get(index);
			
			//contains details TextViews
			LinearLayout root = (LinearLayout) LayoutInflater.from(AlbumSongs.this).inflate(R.layout.detailslayout, null);
			
			//details TextViews
			TextView name = (TextView) root.findViewById(R.id.name);
			TextView album = (TextView) root.findViewById(R.id.album);
			TextView artist = (TextView) root.findViewById(R.id.artist);
			TextView dur = (TextView) root.findViewById(R.id.dur);
			TextView samplerate = (TextView) root.findViewById(R.id.samplerate);
			TextView channels = (TextView) root.findViewById(R.id.chnls);
			TextView bitrate = (TextView) root.findViewById(R.id.bitrate);
			TextView file = (TextView) root.findViewById(R.id.file);
			TextView dir = (TextView) root.findViewById(R.id.dir);
			TextView size = (TextView) root.findViewById(R.id.size);
				
			//duration in seconds
			long seconds = song.getDuration() / 1000;
			//duration in minutes
			long minutes = seconds / 60;
			//and then the remaining seconds
			seconds = seconds % 60;
			//get total duration in string format
			String durationText;
			// Seconds under 10 get a leading zero; for 185000 ms this gives 185 s, then 3 minutes
			// and 5 seconds, shown as "3:05".
			if (seconds < 10) {
				durationText = Long.toString(minutes) + ":0" + Long.toString(seconds);
			} else {
				durationText = Long.toString(minutes) + ":" + Long.toString(seconds);
			}
			
			//set the values of details textviews
			name.setText(song.getTitle());
			album.setText(song.getAlbum());
			artist.setText(song.getArtist());
			dur.setText(durationText);
				
			File songFile = new File(song.getPath());
			//the size stuff is easy
			long filesize = songFile.length();
			// Dividing by 104857 (a tenth of 1048576) gives the size in tenths of a megabyte, then
			// /10f gives one decimal: 5242880 bytes gives 50, shown as "5.0 MB".
			long sizeTenths = (int) (filesize / 104857);
			float sizeMb = sizeTenths / 10f;
			String filesizestr = Float.toString(sizeMb) + " MB";
			
			//now set values to view
			file.setText(songFile.getName());
			dir.setText(songFile.getParent());
			size.setText(filesizestr);
				
			//now browse the file for bitrate and samplerate
			MediaExtractor extractor = new MediaExtractor();
			MediaFormat format = null;
			// If the data source cannot be set, getTrackFormat below throws, format stays null and
			// sample rate and channels are shown as 0.
			try {
				extractor.setDataSource(song.getPath());
			} catch (Exception e) {}
			//get track format
			try { format = extractor.getTrackFormat(0); } catch (Exception e) {}
			// Released right after reading the first track's format, since only that format object
			// is used later.
			extractor.release();
				
			int sampleratenum = 0;
			int channelsnum = 0;
			int bitratenum = 0;
				
			//get samplerate and channels from the format
			try {
				sampleratenum = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			} catch (Exception e) {}
			try {
				channelsnum = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			} catch (Exception e) {}
			//bitrate calculation here
			
			long filebitrate = filesize * 8000;
			try {
				// A zero duration makes this integer division throw; the catch leaves the bitrate
				// at 0.
				bitratenum = (int) (filebitrate / (song.getDuration() * 1024));
			} catch (Exception e) {}
			
			//now set samplerate and channels to views
			samplerate.setText(Integer.toString(sampleratenum) + " Hz");
			bitrate.setText(Integer.toString(bitratenum) + " kbps");
			channels.setText(Integer.toString(channelsnum));
				
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
			builder.setTitle(getResources().getString(R.string.details));
			builder.setView(root);
			builder.show();
		} catch (Exception e) {}
	}
	
	//go back to previous activity
	public void backClicked(View view) {
		try {
			// Closing the activity triggers onStop, which unbinds the service.
			finish();
		} catch (Exception e) {}
	}
	
	//open player from bottom bar
	Intent intent;
	/**
	 * Opens the full player without a transition animation; openPlayer does the same for the play
	 * paths.
	 */
	public void bottomClicked(View view) {
		try {
			intent = new Intent(getApplicationContext(), PlayerActivity.class);
			//open without animation
			try {intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception e) {}
			startActivity(intent);
		} catch (Exception e) {}
	}
	
	//set ringtone
	public void setRingtone(long songId) {
		try {
			// Points the default ringtone at the song's MediaStore content URI, built from its id.
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
			ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			try {
				// When setting fails on API 23 or later and the app cannot write system settings,
				// the user is sent to the screen that grants that permission for this package; the
				// song is not set again after that.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!android.provider.Settings.System.canWrite(this)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LanleVan.Cloudplayer.MusicCloud"));
						startActivity(intent);
					}
				}
			} catch (Exception e1) {}
		}
	}
	
	//share a song
	public void shareSong(long songId) {
		try {
			//path to song file
			Uri myUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			//send the path to the os so that it can select apps like messenger, telegram etc
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			//file to share
			shareIntent.setType("audio/*");
			//attach the uri to intent
			shareIntent.putExtra(Intent.EXTRA_STREAM, myUri);
			// The chooser lets the user pick any app that accepts an audio stream through
			// ACTION_SEND.
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
		} catch (Exception e) {}
	}
	
	//play a song next
	public void playNext(long songId) {
		try {
			if (serviceBound) {
				// The service only stores the id; the toast shows whether or not the service is
				// bound.
				service.setPendingSong(songId);
			}
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {}
	}
	
	//service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The order matters: read the album id, load the cover, fill the list, then set
		// serviceBound, so nothing guarded by the flag runs on a half-built state.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			try {
				MainService.LocalBinder binder = (MainService.LocalBinder) rawBinder;
				service = binder.getService();
			} catch (Exception e) {}
			
			// A missing extra leaves albumId at -1, which matches no song, so the list stays
			// empty.
			try {albumId = getIntent().getLongExtra("albumid", -1);} catch (Exception e) {}
			
			//get album art
			try {
				// The cover comes from MediaStore's album art table keyed by the album id, decoded
				// at full size (inSampleSize 1) since it is the large header image.
				Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
				ContentResolver res = getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
				Bitmap bitmap;
				InputStream in = null;
				try {
					in = res.openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (Exception e) {
					bitmap = null;
				}
				
				// A null bitmap, from a missing entry or a failed stream, shows the bundled
				// default cover instead.
				if (bitmap == null) {
					albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
				} else {
					albumArtView.setImageBitmap(bitmap);
				}
			} catch (Exception e) {}
			
			// refreshSongs uses service directly and does not check serviceBound, so it can run
			// here before the flag is set.
			refreshSongs();
			serviceBound = true;
		}
		public void onServiceDisconnected(ComponentName classname) {
			// Only the flag is cleared; the service field keeps its old reference, and guarded
			// calls stop using it.
			serviceBound = false;
		}
	};
	
	//refresh songs
	public void refreshSongs() {
		// The scroll position is saved before the adapter is replaced and restored at the end, so
		// reloading after a delete or reconnect keeps the list where it was.
		try {scrollState = listView.onSaveInstanceState();} catch (Exception e) {}
		
		try {
			// Everything below depends on this list; if the service call fails, songs keeps its
			// previous value and later steps work on that.
			songs = service.getSongs();
			//sort songs against their names
			Collections.sort(songs, new Comparator<Song>() {
				// First pass orders by title, case-insensitive, so titles break ties in the
				// track-number sort that follows.
				public int compare (Song s1, Song s2) {
					return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
				}
			});
			
			//then sort songs by track number
			Collections.sort(songs, new Comparator<Song>() {
				public int compare(Song s1, Song s2) {
					// Collections.sort is stable, so songs with equal track numbers keep the title
					// order from the first pass; track 3 against track 7 gives -4, so 3 comes
					// first.
					return s1.getTrackNumber() - s2.getTrackNumber();
				}
			});
			
			//create album list
			albums = new ArrayList<Album> ();
			// Groups songs into albums by name in a single pass; each song goes into exactly one
			// album, the first whose name matches.
			for (int i = 0; i < songs.size(); i++) {
				boolean found = false;
				
				for (int j = 0; j < albums.size(); j++) {
					if (songs.get(i).getAlbum().equals(albums.get(j).getName())) {
						albums.get(j).addSong(songs.get(i));
						found = true;
						break;
					}
				}
				
				//if album doesn't exist, create it
				if (!found) {
					// A new album takes its id and artist from the first song seen with that name,
					// which after sorting is the lowest track number.
					albums.add(new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist()));
					//now add the song to album
					albums.get(albums.size() - 1).addSong(songs.get(i));
				}
			}
			
			//sort albums against name
			Collections.sort(albums, new Comparator<Album>() {
				// Albums are ordered by name, case-insensitive, unless the service's album sort
				// setting is "date".
				public int compare (Album a1, Album a2) {
					return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
				}
			});
			
			String sortby = "";
			
			try {
				// A failed read leaves sortby empty, so the name order stays.
				sortby = service.getSortAlbums();
			} catch (Exception e) {}
			
			//if sort order is 'date', sort the albums against date again
			if (sortby.equals("date")) {
				Collections.sort(albums, new Comparator<Album>() {
					public int compare(Album a1, Album a2) {
						// Sorts newest first by the date added of each album's first song: a first
						// song added at 2000 comes before one added at 1000.
						return (int) (a2.getSong(0).getDateAdded() - a1.getSong(0).getDateAdded());
					}
				});
			}
		} catch (Exception e) {}
		
		//now create queue
		try {
			// Holds every library song, album by album in the album order above, each album in
			// track order; because each song sits in one album, index ends at exactly
			// songs.size(). Albums A (2 songs) and B (3 songs) give A1, A2, B1, B2, B3.
			queue = new long[songs.size()];
			
			int index = 0;
			for (int i = 0; i < albums.size(); i++) {
				for (int j = 0; j < albums.get(i).getSongCount(); j++) {
					queue[index] = albums.get(i).getSong(j).getId();
					index++;
				}
			}
		} catch (Exception e) {}
		
		//get the current album
		try {
			for (int i = 0; i < songs.size(); i++) {
				// The first matching song supplies the album's name and artist; later matches are
				// skipped.
				if (songs.get(i).getAlbumId() == albumId) {
					albumName = songs.get(i).getAlbum();
					artistName = songs.get(i).getArtist();
					break;
				}
			}
			
			// If the service is already playing from an album queue, it gets the rebuilt queue at
			// once so deleted or added songs are reflected.
			if (service.getSourceName().equals("Albums")) {
				service.setQueue(queue);
			}
		} catch (Exception e) {}
		
		//now create album song list
		try {
			albumSongs = new ArrayList<Song> ();
			
			for (int i = 0; i < songs.size(); i++) {
				// Rows are chosen by album name, so songs with this name but another album id are
				// listed too; if no song matched albumId, albumName is null and the list is empty.
				if (songs.get(i).getAlbum().equals(albumName)) {
					albumSongs.add(songs.get(i));
				}
			}
		} catch (Exception e) {}
		
		//construct song list
		try {
			// A new adapter is made on each refresh rather than updating the old one, which is why
			// the scroll state is saved and restored.
			adapter = new SongAdapter3(this, albumSongs);
			listView.setAdapter(adapter);
		} catch (Exception e) {}
		
		//album details
		try {
			String numtxt = Integer.toString(albumSongs.size());
			// Exactly one song uses the singular word; zero or more than one use the plural, as in
			// "0 songs".
			if (albumSongs.size() == 1) {
				numtxt = numtxt + " " + getResources().getString(R.string.song);
			} else {
				numtxt = numtxt + " " + getResources().getString(R.string.songs);
			}
		
			headerText.setText(albumName);
			thisAlbumView.setText(albumName);
			thisArtistView.setText(artistName);
			tracksView.setText(numtxt);
		} catch (Exception e) {}
		
		//restore list view scroll position
		try {listView.onRestoreInstanceState(scrollState);} catch (Exception e) {}
	}
	
	public void openPlayer() {
		try {
			intent = new Intent(getApplicationContext(), PlayerActivity.class);
			//open without animation
			try {intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception e) {}
			startActivity(intent);
		} catch (Exception e) {}
	}
	
	//create playlist dialog
	public void showCreatePlaylistDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
			final EditText input = new EditText(AlbumSongs.this);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			builder.setTitle(getResources().getString(R.string.create_playlist));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// An empty name is ignored, and the dialog still closes.
					String name = input.getText().toString();
					if (serviceBound) {
						if (!name.equals("")) {
							service.createPlaylist(name);
						}
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {}
	}
	
	//sleep timer
	public void showSleepTimerDialog() {
		try {
			if (serviceBound) {
				// A nonzero delay means a timer is running; the user must cancel it before setting
				// a new one, and confirming the cancel opens the input dialog straight away.
				if (service.getSleepDelay() != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
					String title = getResources().getString(R.string.timer_already_set);
					// The delay is in milliseconds, so dividing by 60000 shows whole minutes:
					// 1800000 ms shows as 30.
					String message = getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer);
				
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							service.cancelSleepTimer();
							confirmSleepTimer();
							dialog.cancel();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
				} else {
					confirmSleepTimer();
				}
			}
		} catch (Exception e) {}
	}
	
	//get sleep time
	public void confirmSleepTimer() {
		try {
			final EditText input = new EditText(AlbumSongs.this);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			//input type as digits
			try {input.setInputType(InputType.TYPE_CLASS_NUMBER);} catch (Exception e) {}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
			builder.setTitle(getResources().getString(R.string.sleep_timer_2));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long minutes = 0;
					try {
						// Text that is not a number throws before the range check, leaving minutes
						// at 0 so no timer starts and no range toast appears.
						minutes = Long.parseLong(input.getText().toString());
						if (minutes < 1 || minutes > 600) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {}
					
					// Only 1 to 600 minutes are accepted; the service gets milliseconds, so 30
					// minutes becomes 1800000.
					if (minutes > 0 && minutes <= 600) {
						if (serviceBound) {
							service.startSleepTimer(minutes * 60000);
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
						}
					}
					
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {}
	}
	
	//apply theme
	public void applyTheme() {
		try {
			// Reads the stored theme index each time, so a theme picked in settings shows when
			// this activity resumes.
			themeIndex = themePrefs.getInt("theme", 0);
			if (themeIndex >= 0 && themeIndex < 4) {
				backImg.setImageResource(themeBackgrounds[themeIndex]);
				headerLayout.setBackgroundResource(themeHeaders[themeIndex]);
				bottomLayout.setBackgroundResource(themeHeaders[themeIndex]);
			} else if (themeIndex >= 100 && themeIndex < 103) {
				// Alternate themes are stored as 100 to 102; subtracting 100 turns them into
				// positions 0 to 2.
				backImg.setImageResource(themeBackgroundsAlt[themeIndex - 100]);
				headerLayout.setBackgroundResource(themeHeadersAlt[themeIndex - 100]);
				bottomLayout.setBackgroundResource(themeHeadersAlt[themeIndex - 100]);
			} else if (themeIndex == -1) {
				// Index -1 means a custom wallpaper file on external storage; the header and
				// bottom bar use the first built-in header.
				File customTheme = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
				// If the custom file is missing, nothing is changed and the views keep their
				// layout defaults.
				if (customTheme.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(customTheme.getAbsolutePath());
					backImg.setImageDrawable(new BitmapDrawable(bitmap));
					headerLayout.setBackgroundResource(themeHeaders[0]);
					bottomLayout.setBackgroundResource(themeHeaders[0]);
				}
			} else {
				// Any other stored index falls back to the first built-in theme.
				backImg.setImageResource(themeBackgrounds[0]);
				headerLayout.setBackgroundResource(themeHeaders[0]);
				bottomLayout.setBackgroundResource(themeHeaders[0]);
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// Sets up views, pager, preferences, controls and the refresh timer; the service is bound
		// later in onStart, so nothing here may rely on it.
		setContentView (R.layout.activity_album_songs);
		
		//initialize uri so it's not null
		try {currentUri = Uri.parse("one://one");} catch (Exception e) {}
		
		//get views by id from layout
		rootLayout = (LinearLayout) findViewById(R.id.root);
		backImg = (ImageView) findViewById(R.id.back_img);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		
		//layoutinflater to inflate listview and others, and then add them as pages to viewpager
		inflater = LayoutInflater.from(this);
		// The list is inflated apart from the layout, and the pager adapter adds it as its only
		// page.
		listView = (ListView) inflater.inflate(R.layout.listview, null);
		
		//viewpager code
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		pagerAdapter = new AlbumPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		
		//prepare themes
		try {
			// Theme and settings live in separate preference files; only the keep-screen-on flag
			// is read here, and the theme is read in applyTheme.
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			prefsEditor = settingsPrefs.edit();
			//check if keepscreen is on
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		} catch (Exception e) {}
		
		//set keep screen on flag
		try {if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);} catch (Exception e) {}
		
		//controls
		prevButton = (ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);
		
		// Previous and next only forward to the service; the title and art update on the next
		// timer tick.
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) {
				try {if (serviceBound) service.playPrevious();} catch (Exception e) {}
			}
		});
		
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) {
				try {
					if (serviceBound) {
						// The icon and flag change at once; if the service ends up in another
						// state, the next tick sets them back.
						if (playing) {
							playing = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pause();
						} else {
							playing = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							// Resuming is done by replaying the current song id through playSong.
							service.playSong(service.getCurrentSongId());
						}
					}
				} catch (Exception e) {}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) {
				try {if (serviceBound) service.playNext();} catch (Exception e) {}
			}
		});
		
		//popup menu for overflow button
		dotsButton = (ImageView) findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View view) {
				try {
					PopupMenu popup = new PopupMenu(AlbumSongs.this, view);
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.popupmenu16, popup.getMenu());
					popup.show();
					
					//popup menu onclick code
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.sleeptimer) {
									showSleepTimerDialog();
								} else if (item.getItemId() == R.id.equalizer) {
									try {
										//equalizer type 2 opens the system equalizer
										if (service.getEqToUse() == 2) {
											// Equalizer setting 2 opens the system audio effect
											// panel; resolveActivity checks first, so a device
											// without one shows a toast instead of failing to
											// start.
											intent = new Intent (AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
											try {intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception e) {}
											if (intent.resolveActivity(getPackageManager()) != null) {
												startActivity(intent);
											} else {
												Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
											}
										} else {
											// Any other equalizer setting opens the app's own
											// Equalizer activity.
											intent = new Intent(getApplicationContext(), Equalizer.class);
											try {intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception e) {}
											startActivity(intent);
										}
									} catch (Exception e) {}
								} else if (item.getItemId() == R.id.settings) {
									try {
										intent = new Intent(getApplicationContext(), Settings.class);
										try {intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception e) {}
										startActivity(intent);
									} catch (Exception e) {}
								} else if (item.getItemId() == R.id.about) {
									try {
										intent = new Intent(getApplicationContext(), About.class);
										try {intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);} catch (Exception e) {}
										startActivity(intent);
									} catch (Exception e) {}
								}
							} catch (Exception e) {}
							return false;
						}
					});
				} catch (Exception e) {}
			}
		});
		
		//get textviews by id from layout
		headerText = (TextView) findViewById(R.id.headertxt);
		albumArt = (ImageView) findViewById(R.id.albumart);
		albumArtView = (ImageView) findViewById(R.id.img1);
		songNameView = (TextView) findViewById(R.id.songname);
		artistNameView = (TextView) findViewById(R.id.artistname);
		thisArtistView = (TextView) findViewById(R.id.this_artist_txt);
		thisAlbumView = (TextView) findViewById(R.id.this_album_txt);
		tracksView = (TextView) findViewById(R.id.tracks_txt);
		
		//set typeface
		try {
			typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
			headerText.setTypeface(typeface);
			songNameView.setTypeface(typeface);
			artistNameView.setTypeface(typeface);
			thisArtistView.setTypeface(typeface);
			thisAlbumView.setTypeface(typeface);
			tracksView.setTypeface(typeface);
		} catch (Exception e) {}
		
		//long click a song to open a popup menu
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// The popup is tied to the pressed row; its song id comes from the row's
			// SongViewHolder tag, the same source albumsongclicked uses.
			public boolean onItemLongClick (AdapterView<?> parent, final View view, int position, long id) {
				try {
					//first inflate menu resource to the popup menu
					PopupMenu popup = new PopupMenu(AlbumSongs.this, view);
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.popupmenu1, popup.getMenu());
					popup.show();
					
					//get long click song
					final long songId = ((SongViewHolder) (view.getTag())).songId;
					
					//popup menu onclick stuff
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						// Same actions as the overflow menu in openMenu, except that here the
						// playlist popup is anchored to the row.
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.play) {
									playAlbum(songId, "Albums");
								} else if (item.getItemId() == R.id.playnext) {
									playNext(songId);
								} else if (item.getItemId() == R.id.addtofav) {
									if (serviceBound) service.addFavorite(songId);
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
								} else if (item.getItemId() == R.id.addtoplaylist) {
									showPlaylistMenu(songId, view);
								} else if (item.getItemId() == R.id.setring) {
									setRingtone(songId);
								} else if (item.getItemId() == R.id.share) {
									shareSong(songId);
								} else if (item.getItemId() == R.id.details) {
									showDetails(songId);
								} else if (item.getItemId() == R.id.delete) {
									deleteSong(songId);
								}
							} catch (Exception e) {}
							return false;
						}
					});
				} catch (Exception e) {}
				// Returning false leaves the long-press event unconsumed.
				return false;
			}
		});
		
		// Timer runs its tasks on a background thread, so the Handler made here on the main thread
		// is used to post view updates back.
		timer = new Timer();
		handler = new Handler();
		
		//refresh
		refreshTask = new TimerTask() {
			public void run () {
				// Everything that touches views runs in this posted Runnable; it does nothing
				// while unbound, which covers the time after onStop.
				handler.post(new Runnable() {
					public void run () {
						if (serviceBound) {
							try {
								// The icon is set only when the state changes, not on every tick.
								if (playing != service.isPlaying()) {
									playing = service.isPlaying();
									if (playing) {
										playPauseButton.setImageResource(R.drawable.pauseselector);
									} else {
										playPauseButton.setImageResource(R.drawable.playselector);
									}
								}
							} catch (Exception e) {}
							
							try {
								// A new song is detected by id or by URI string, so a change of
								// URI with the same id still reloads the bar.
								if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
									artLoaded = false;
									
									currentSongId = service.getCurrentSongId();
									currentUri = service.getCurrentUri();
									playingFromUri = service.isPlayingFromUri();
									songNameView.setText(service.getCurrentTitle());
									artistNameView.setText(service.getCurrentArtist());
								
									if (!currentUri.toString().equals("one://one")) {
										// Content URIs load art from MediaStore using
										// service.getAlbumId(); art is decoded at half size
										// (inSampleSize 2) since the bar image is small.
										if (currentUri.getScheme().equals("content")) {
											Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver res = getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 2;
											Uri uri = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());
											InputStream in = null;
											try {
												in = res.openInputStream(uri);
												albumBitmap = BitmapFactory.decodeStream(in, null, options);
												in.close();
											} catch (Exception e) {
												albumBitmap = null;
											}
								
											if (albumBitmap == null) {
												albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
											} else {
												albumArt.setImageBitmap(albumBitmap);
											}
										} else if (currentUri.getScheme().equals("file")) {
											// File URIs read the picture embedded in the file's
											// tags through MediaMetadataRetriever.
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 2;
											MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
											try {
												mediaMetadataRetriever.setDataSource(currentUri.getPath());
											} catch (Exception e) {}
											// When the file has no embedded picture, artBytes is
											// null, the decode below throws and the catch falls
											// back to the default art.
											byte[] artBytes = mediaMetadataRetriever.getEmbeddedPicture();
											try { mediaMetadataRetriever.release(); } catch (Exception e) {}
											try {
												albumBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
											} catch (Exception e) {
												albumBitmap = null;
											}
								
											if (albumBitmap == null) {
												albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
											} else {
												albumArt.setImageBitmap(albumBitmap);
											}
										} else {
											// Any other scheme gets the default art.
											albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
										}	
									} else {
										Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;
										// This path uses service.getCurrentAlbumId(), unlike the
										// content-URI path above, which uses getAlbumId().
										Uri uri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
										InputStream in = null;
										try {
											in = res.openInputStream(uri);
											albumBitmap = BitmapFactory.decodeStream(in, null, options);
											in.close();
										} catch (Exception e) {
											albumBitmap = null;
										}
							
										if (albumBitmap == null) {
											albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
										} else {
											albumArt.setImageBitmap(albumBitmap);
										}
									}
								}
							} catch (Exception e) {}
						}
					}
				});
			}
		};
		
		// First run is immediate, then every 100 ms until onDestroy cancels the timer.
		timer.schedule(refreshTask, 0, 100);
	}
	
	@Override
	public void onDestroy () {
		// Cancelling stops new ticks; a Runnable already posted may still run once.
		try {timer.cancel();} catch (Exception e) {}
		super.onDestroy();
	}
	
	@Override
	public void onPause () {
		// Setting both animations to 0 removes the transition when this activity leaves the
		// foreground.
		super.onPause();
		//disable transition animations
		try {overridePendingTransition(0, 0);} catch (Exception e) {}
	}
	
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onResume () {
		// The theme is applied on every resume, not only in onCreate.
		applyTheme();
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart () {
		super.onStart();
		
		try {
			serviceIntent = new Intent(this, MainService.class);
			// Starting the service as well as binding keeps it running when this activity unbinds
			// in onStop.
			startService(serviceIntent);
			// The bind is skipped when the flag is still set, which avoids binding twice; the flag
			// only turns true once the connection callback finishes.
			if (!serviceBound) {
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onStop () {
		try {
			// Unbinding here pairs with the bind in onStart, and clearing the flag right away
			// stops the timer and handlers from using the service while stopped.
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (Exception e) {}
		
		super.onStop();
	}
	
	//open popup menu for song overflow button
	public void openMenu(final View view) {
		try {
			// The overflow button sits inside a list row, so the song id is read from the
			// SongViewHolder tag of the button's parent view.
			PopupMenu popup = new PopupMenu(this, view);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.popupmenu1, popup.getMenu());
			popup.show();
			
			final long songId = ((SongViewHolder) ((View) view.getParent()).getTag()).songId;
			
			//popup menu onclick code
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Each item hands the song id to the matching method; items with no branch
						// do nothing.
						if (item.getItemId() == R.id.play) {
							playAlbum(songId, "Albums");
						} else if (item.getItemId() == R.id.playnext) {
							playNext(songId);
						} else if (item.getItemId() == R.id.addtofav) {
							if (serviceBound) service.addFavorite(songId);
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
						} else if (item.getItemId() == R.id.addtoplaylist) {
							showPlaylistMenu(songId, view);
						} else if (item.getItemId() == R.id.setring) {
							setRingtone(songId);
						} else if (item.getItemId() == R.id.share) {
							shareSong(songId);
						} else if (item.getItemId() == R.id.details) {
							showDetails(songId);
						} else if (item.getItemId() == R.id.delete) {
							deleteSong(songId);
						}
					} catch (Exception e) {}
					return false;
				}
			});
		} catch (Exception e) {}
	}
}
