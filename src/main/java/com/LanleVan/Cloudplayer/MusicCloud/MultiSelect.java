/*
 * Shows the service's song library as a checkable list so the user can pick several songs and act
 * on them together: play them as a queue, add them to or remove them from favorites, add them to a
 * playlist, share them or delete them. The activity binds to MainService in onStart and unbinds in
 * onStop. Each bind reloads and sorts the songs, rebuilds the adapter and restores the scroll
 * position passed in the launching intent. Every action reads the shared selectedIds list, and
 * most close the activity when they finish. A 100 ms timer keeps the bottom now-playing bar
 * (title, artist, art, play/pause icon) in step with the service.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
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

public class MultiSelect extends android.support.v7.app.AppCompatActivity {
	ImageView backImg;
	LinearLayout root, header, bottomLayout;
	ViewPager viewPager;
	/**
	 * Sorted copy of the service's songs that backs the adapter; toggleSelectAll reads its ids
	 * from here.
	 */
	ArrayList<Song> songs;
	/**
	 * Song ids, not list positions, so the selection still matches after a reload re-sorts the
	 * list. Each action hands this list to the service or reads it, and the header shows its size.
	 */
	ArrayList<Long> selectedIds;
	ListView listView;
	CheckableSongAdapter adapter;
	SongPagerAdapter pagerAdapter;
	LayoutInflater inflater;
	TextView headerText;
	TextView songNameText;
	TextView artistNameText;
	Intent serviceIntent;
	MainService mainService;
	/**
	 * Set only once the connection callback has run and cleared in onStop; button handlers and
	 * dialogs check it before they call mainService.
	 */
	boolean serviceBound = false;
	ImageView prevButton, playPauseButton, nextButton;
	ImageView dotsButton;
	/**
	 * Local copy of the service's play state; the timer task compares against it so the play/pause
	 * icon is only reset when the state actually changes.
	 */
	boolean playing = false;
	ImageView albumArt;
	Bitmap albumBitmap;
	Timer timer;
	Intent playerIntent;
	Handler handler;
	TimerTask updateTask;
	SharedPreferences themePrefs, settingsPrefs;
	SharedPreferences.Editor prefsEditor;
	boolean playingFromUri = false;
	Uri currentUri;
	/**
	 * Starts at -1 so the first timer tick after binding sees a change and fills the bottom bar.
	 */
	long currentSongId = -1;
	Typeface typeface;
	int themeIndex = 0;
	/**
	 * Flipped only by toggleSelectAll; ticking rows one by one never updates it, so it follows the
	 * last select-all or deselect-all and not the real selection.
	 */
	boolean allSelected = false;
	/**
	 * Replaced by the "intentextra" string when the service connects. It decides whether rows
	 * toggle on tap and whether the favorites entry adds or removes.
	 */
	String listType = "Songs";
	boolean artLoaded = false;
	int pendingIndex = 0;
	boolean keepScreenOn = false;
	/**
	 * Built-in themes 0 to 3; applyTheme indexes this array and themeHeaders with the same stored
	 * value.
	 */
	int[] themeBackgrounds = new int[]{R.drawable.z_bk_1,
			R.drawable.z_bk_2,
			R.drawable.z_bk_3,
			R.drawable.z_bk_4};
	int[] themeHeaders = new int[]{R.drawable.z_h_1,
			R.drawable.z_h_2,
			R.drawable.z_h_3,
			R.drawable.z_h_4};

	/**
	 * Themes stored as 100 to 102; applyTheme subtracts 100 to index these, so 101 picks the
	 * second entry.
	 */
	int[] extraBackgrounds = new int[]{R.drawable.z_bk_101,
			R.drawable.z_bk_102,
			R.drawable.z_bk_103};
	int[] extraHeaders = new int[]{R.drawable.z_h_101,
			R.drawable.z_h_102,
			R.drawable.z_h_103};

	/**
	 * Linear scan over the selection, where the Long element is unboxed for the compare. If
	 * selectedIds is null, the caught exception makes the answer false.
	 */
	public boolean isSelected(long id) {
		try {
			for (int i = 0; i < selectedIds.size(); i++) {
				if (id == selectedIds.get(i)) {
					return true;
				}
			}
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * The argument is a position in the service's playlist list, because openPlaylistChooser gives
	 * each playlist menu item its loop index as the item id. For example, id 2 adds the selection
	 * to the third playlist.
	 */
	public void addSelectedToPlaylist(int id) {
		try {
			mainService.addAllToPlaylist(selectedIds, mainService.getPlaylists().get(id).getId());
			finish();
		} catch (Exception ex) {

		}
	}

	/**
	 * Handler wired by its View parameter; it just closes the screen and leaves the selection
	 * unused.
	 */
	public void backClicked(View v) {
		finish();
	}

	/**
	 * The player is started after finish() is called; finish only ends this screen and does not
	 * stop the start from going ahead.
	 */
	public void bottomClicked(View v) {
		try {
			finish();
			openPlayer();
		} catch (Exception ex) {

		}
	}

	/**
	 * Runs on each successful bind. It stores the service, reads the list type, loads the songs
	 * and restores the scroll offset, then marks the activity as bound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			try {
				MainService.LocalBinder binder = (MainService.LocalBinder) serviceBinder;
				mainService = binder.getService();
			} catch (Exception ex) {

			}
			// getStringExtra gives null when the extra is missing. In that case later
			// listType.equals calls throw inside their try blocks, so rows don't toggle and no
			// long-click menu is attached.
			try {
				listType = getIntent().getStringExtra("intentextra");
			} catch (Exception ex) {

			}
			loadSongs();
			try {
				// Position and pixel offset of the first visible row, passed in by the launching
				// screen so this list opens where the user left the other one.
				int pos = getIntent().getIntExtra("tmp1", 0);
				int top = getIntent().getIntExtra("tmp2", 0);
				listView.setSelectionFromTop(pos, top);
			} catch (Exception ex) {

			}
			// Set last, so the timer and buttons don't use the service before the list is loaded.
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Only one page exists, so every index gets the same list view.
	 */
	public View getPageView(int pageIndex) {
		View returnedView = listView;
		if (pageIndex == 0) {
			returnedView = listView;
		}
		return returnedView;
	}

	public void loadSongs() {
		try {
			// The first load starts with an empty selection. A reload after a rebind keeps the
			// user's selection, which holds song ids.
			if (selectedIds == null) selectedIds = new ArrayList<>();
		} catch (Exception ex) {

		}
		try {
			// Title order comes first. Collections.sort is stable, so a later sort by album or
			// artist keeps songs that share a key in title order.
			songs = mainService.getSongs();
			Collections.sort(songs, new Comparator<Song>() {
				public int compare(Song a, Song b) {
					return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
				}
			});
			// If the service call throws, sortby stays empty and the songs keep title order.
			String sortby = "";
			try {
				sortby = mainService.getSortSongs();
			} catch (Exception ex) {

			}
			if (sortby.equals("date")) {
				Collections.sort(songs, new Comparator<Song>() {
					public int compare(Song a, Song b) {
						// Newest first: a larger dateAdded on b gives a positive result, which
						// puts b ahead of a.
						return (int) (b.getDateAdded() - a.getDateAdded());
					}
				});
			} else if (sortby.equals("album")) {
				Collections.sort(songs, new Comparator<Song>() {
					public int compare(Song a, Song b) {
						return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
					}
				});
			} else if (sortby.equals("artist")) {
				Collections.sort(songs, new Comparator<Song>() {
					public int compare(Song a, Song b) {
						return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
					}
				});
			}
		} catch (Exception ex) {

		}
		try {
			// A new adapter is built on every load; it receives this activity so its rows can
			// check isSelected.
			adapter = new CheckableSongAdapter(MultiSelect.this, songs);
			listView.setAdapter(adapter);
		} catch (Exception ex) {

		}
		// The long-press menu is only attached for the Songs and Favorites lists; it offers the
		// same actions as openMenu.
		try {
			if (listType.equals("Songs") || listType.equals("Favorites")) {
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
						try {
							final PopupMenu popupMenu = new PopupMenu(MultiSelect.this, view);
							getMenuInflater().inflate(R.menu.popupmenu6, popupMenu.getMenu());
							try {
								// Entry 0 of popupmenu6 is relabelled to match the select-all
								// state; entry 2 is relabelled as add or remove favorites.
								if (allSelected) {
									popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
								} else {
									popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
								}
							} catch (Exception ex) {

							}
							try {
								if (listType.equals("Favorites")) {
									popupMenu.getMenu().getItem(2).setTitle(getResources().getString(R.string.remove_from_favorites));
								} else {
									popupMenu.getMenu().getItem(2).setTitle(getResources().getString(R.string.add_to_favorites));
								}
							} catch (Exception ex) {

							}
							popupMenu.show();
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									try {
										if (item.getItemId() == R.id.selectall) {
											toggleSelectAll();
										} else if (item.getItemId() == R.id.playselected) {
											playSelected();
										} else if (item.getItemId() == R.id.addtofav) {
											addSelectedToFavorites();
										} else if (item.getItemId() == R.id.addtoplaylist) {
											openPlaylistChooser(view);
										} else if (item.getItemId() == R.id.share) {
											shareSelected();
										} else if (item.getItemId() == R.id.delete) {
											confirmDelete();
										}
									} catch (Exception ex) {

									}
									// Returning false in both listeners means the click is not
									// marked as consumed.
									return false;
								}
							});
						} catch (Exception ex) {

						}
						return false;
					}
				});
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Both branches clear first, so selecting all never leaves duplicate ids from earlier taps.
	 * Afterwards the adapter redraws the checkboxes and the header shows the new count.
	 */
	public void toggleSelectAll() {
		try {
			if (allSelected) {
				selectedIds.clear();
				adapter.notifyDataSetChanged();
				allSelected = false;
			} else {
				selectedIds.clear();
				for (int i = 0; i < songs.size(); i++) {
					selectedIds.add(songs.get(i).getId());
				}
				adapter.notifyDataSetChanged();
				allSelected = true;
			}
			// The header reads "selected : n", where n is the size of selectedIds, for example 12
			// after selecting all of 12 songs.
			headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
		} catch (Exception ex) {

		}
	}

	/**
	 * With no songs selected, only a toast is shown. Otherwise the ids become the queue in the
	 * order they were selected. Shuffle and repeat are switched off, the first id starts playing,
	 * and then the player screen opens.
	 */
	public void playSelected() {
		try {
			if (selectedIds.size() > 0) {
				// Copies the boxed ids into the long[] that setQueue takes.
				long[] ids = new long[selectedIds.size()];
				for (int s = 0; s < selectedIds.size(); s++) {
					ids[s] = selectedIds.get(s);
				}
				mainService.setShuffle(false);
				mainService.setRepeatMode(0);
				mainService.playSong(ids[0]);
				mainService.setQueue(ids);
				mainService.setSourceName(getString(R.string.custom));
				finish();
				openPlayer();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * One menu entry does both jobs. On the Favorites list it removes each selected id one call at
	 * a time; elsewhere it adds the whole list in one call.
	 */
	public void addSelectedToFavorites() {
		try {
			if (selectedIds.size() > 0) {
				// On the Favorites list this entry is titled remove from favorites.
				if (listType.equals("Favorites")) {
					for (int i = 0; i < selectedIds.size(); i++) {
						mainService.removeFavorite(selectedIds.get(i));
					}
				} else {
					mainService.addToFavorites(selectedIds);
				}
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Row tap handler that reads the song id from the row's SongViewHolder tag and flips that id
	 * in the selection and the row's checkbox.
	 */
	public void multiselect(View view) {
		try {
			// Only the Songs list toggles rows on tap; the header count is still rewritten for
			// other list types.
			if (listType.equals("Songs")) {
				if (isSelected(((SongViewHolder) view.getTag()).songId)) {
					selectedIds.remove(((SongViewHolder) view.getTag()).songId);
					((CheckBox) view.findViewById(R.id.checkbox)).setChecked(false);
				} else {
					selectedIds.add(((SongViewHolder) view.getTag()).songId);
					((CheckBox) view.findViewById(R.id.checkbox)).setChecked(true);
				}
			}
			headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
		} catch (Exception ex) {

		}
	}

	public void shareSelected() {
		try {
			if (selectedIds.size() > 0) {
				ArrayList<Uri> uris = new ArrayList<>();
				for (int i = 0; i < selectedIds.size(); i++) {
					uris.add(android.content.ContentUris.withAppendedId(
							android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("audio/*");
				sendIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_songs)));
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Deleting happens only after the user confirms; an empty selection only shows a toast.
	 */
	public void confirmDelete() {
		try {
			if (selectedIds.size() > 0) {
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.delete_songs));
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						if (serviceBound) {
							// Checked again here because the service may have unbound while the
							// dialog was open.
							deleteSelected();
						}
						dialog.cancel();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Sets up views, theme preferences and the playback buttons, then starts the repeating UI
	 * refresh. The song list is filled later, once the service connects in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select);
		try {
			// Marker uri used when nothing has been played from a uri; the timer task checks for
			// this exact string to pick the album-art path.
			currentUri = Uri.parse("one://one");
		} catch (Exception ex) {

		}
		root = (LinearLayout) findViewById(R.id.root);
		backImg = (ImageView) findViewById(R.id.back_img);
		header = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);

		inflater = LayoutInflater.from(this);
		// The list is inflated on its own rather than found in the layout, because
		// SongPagerAdapter adds it to the pager as the only page.
		listView = (ListView) inflater.inflate(R.layout.listview, null);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setPageTransformer(true, new DepthPageTransformer());

		pagerAdapter = new SongPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		try {
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
			prefsEditor = settingsPrefs.edit();
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		} catch (Exception ex) {

		}
		try {
			// Uses the keep-screen-on setting that the "mysettings" preferences hold.
			if (keepScreenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception ex) {

		}
		albumArt = (ImageView) findViewById(R.id.albumart);
		headerText = (TextView) findViewById(R.id.headertxt);
		songNameText = (TextView) findViewById(R.id.songname);
		artistNameText = (TextView) findViewById(R.id.artistname);
		// Starts at zero, matching the empty selection that loadSongs creates on the first bind.
		headerText.setText(getResources().getString(R.string.selected) + " : 0");
		try {
			typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
			songNameText.setTypeface(typeface);
			artistNameText.setTypeface(typeface);
			headerText.setTypeface(typeface);
		} catch (Exception ex) {

		}
		prevButton = (ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						mainService.playPrevious();
					}
				} catch (Exception ex) {

				}
			}
		});
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						// Updates the icon and the local flag at once instead of waiting for the
						// next timer tick. Resuming replays the service's current song id.
						if (playing) {
							playing = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							mainService.pause();
						} else {
							playing = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							mainService.playSong(mainService.getCurrentSongId());
						}
					}
				} catch (Exception ex) {

				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						mainService.playNext();
					}
				} catch (Exception ex) {

				}
			}
		});
		// The dots menu offers the same actions as openMenu but only relabels the select-all
		// entry, leaving entry 2 with its title from the menu resource.
		dotsButton = (ImageView) findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				try {
					PopupMenu popupMenu = new PopupMenu(MultiSelect.this, view);
					getMenuInflater().inflate(R.menu.popupmenu6, popupMenu.getMenu());
					try {
						if (allSelected) {
							popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
						} else {
							popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
						}
					} catch (Exception ex) {

					}
					popupMenu.show();
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.selectall) {
									toggleSelectAll();
								} else if (item.getItemId() == R.id.playselected) {
									playSelected();
								} else if (item.getItemId() == R.id.addtofav) {
									addSelectedToFavorites();
								} else if (item.getItemId() == R.id.addtoplaylist) {
									openPlaylistChooser(view);
								} else if (item.getItemId() == R.id.share) {
									shareSelected();
								} else if (item.getItemId() == R.id.delete) {
									confirmDelete();
								}
							} catch (Exception ex) {

							}
							return false;
						}
					});
				} catch (Exception ex) {

				}
			}
		});


		// TimerTask runs on the timer's own thread, so each tick posts to a Handler made on the UI
		// thread before it touches any view.
		timer = new Timer();
		handler = new Handler();
		updateTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Ticks that start before binding completes, or after onStop unbinds, do
						// nothing.
						if (serviceBound) {
							try {
								if (playing != mainService.isPlaying()) {
									playing = mainService.isPlaying();
									if (playing) {
										playPauseButton.setImageResource(R.drawable.pauseselector);
									} else {
										playPauseButton.setImageResource(R.drawable.playselector);
									}
								}
							} catch (Exception ex) {

							}
							try {
								// A track change counts when either the song id or the uri string
								// differs from the last values this activity stored. Only then are
								// the labels and the art reloaded, so art is not decoded every 100
								// ms.
								if (currentSongId != mainService.getCurrentSongId() || !currentUri.toString().equals(mainService.getCurrentUri().toString())) {
									artLoaded = false;
									currentSongId = mainService.getCurrentSongId();
									currentUri = mainService.getCurrentUri();
									playingFromUri = mainService.isPlayingFromUri();
									songNameText.setText(mainService.getCurrentTitle());
									artistNameText.setText(mainService.getCurrentArtist());
									// Anything other than the marker uri means the service is
									// playing from a uri, and its scheme chooses how the art is
									// found.
									if (!currentUri.toString().equals("one://one")) {
										if (currentUri.getScheme().equals("content")) {
											Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver res = getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											// A sample size of 2 decodes at half width and half
											// height, so the bitmap needs about a quarter of the
											// memory.
											options.inSampleSize = 2;
											InputStream in = null;
											Uri uri = ContentUris.withAppendedId(albumArtUri, mainService.getAlbumId());
											try {
												in = res.openInputStream(uri);
												albumBitmap = BitmapFactory.decodeStream(in, null, options);
												in.close();
											} catch (Exception ex) {
												albumBitmap = null;
											}
											if (albumBitmap == null) {
												albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
											} else {
												albumArt.setImageBitmap(albumBitmap);
											}
										} else if (currentUri.getScheme().equals("file")) {
											// File uris have no MediaStore entry, so the art is
											// read from the picture embedded in the file's tags.
											final BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 2;
											MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
											try {
												mediaMetadataRetriever.setDataSource(currentUri.getPath());
											} catch (Exception ex) {

											}
											byte[] imageBytes = mediaMetadataRetriever.getEmbeddedPicture();
											try { mediaMetadataRetriever.release(); } catch (Exception e) {}
											// When the file has no embedded picture, imageBytes is
											// null and reading its length throws. The catch then
											// sets albumBitmap to null, which shows the default
											// art.
											try {
												// try catch for artwork error
												albumBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
											} catch (Exception ex) {
												albumBitmap = null;
											}
											if (albumBitmap == null) {
												albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
											} else {
												albumArt.setImageBitmap(albumBitmap);
											}
										} else {
											// Other uri schemes get the default art.
											albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
										}
									} else {
										// Library playback uses the current album id rather than
										// the uri album id used above.
										Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;
										InputStream in = null;
										Uri uri = ContentUris.withAppendedId(albumArtUri, mainService.getCurrentAlbumId());
										try {
											in = res.openInputStream(uri);
											albumBitmap = BitmapFactory.decodeStream(in, null, options);
											in.close();
										} catch (Exception ex) {
											albumBitmap = null;
										}
										if (albumBitmap == null) {
											albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
										} else {
											albumArt.setImageBitmap(albumBitmap);
										}
									}
								}
							} catch (Exception ex) {

							}
						}
					}
				});
			}
		};
		// First run is immediate and later runs come every 100 ms; onDestroy cancels the timer.
		timer.schedule(updateTask, 0, 100);
	}

	/**
	 * Cancelling stops further ticks from posting work to views that are being destroyed.
	 */
	@Override
	public void onDestroy() {
		try {
			timer.cancel();
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Passing zero for both animations makes leaving this screen happen without a
			// transition.
			overridePendingTransition(0, 0);
		} catch (Exception ex) {

		}
	}

	@Override
	public void onResume() {
		// Applied on every resume, so a theme changed on another screen shows on return.
		applyTheme();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			serviceIntent = new Intent(this, MainService.class);
			// Starting the service as well as binding keeps it alive after this activity unbinds
			// in onStop.
			startService(serviceIntent);
			if (!serviceBound) {
				// The flag stops a second bind if onStart runs again while the connection is still
				// held.
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onStop() {
		// Clearing the flag here makes timer ticks and buttons stop calling the service right
		// away, without waiting for a disconnect callback.
		try {
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (Exception ex) {

		}
		super.onStop();
	}

	/**
	 * Handler wired by its View parameter that shows the action menu anchored to the tapped view.
	 * Unlike the dots menu, it also relabels the favorites entry for the list type.
	 */
	public void openMenu(final View v) {
		try {
			final PopupMenu popupMenu = new PopupMenu(MultiSelect.this, v);
			getMenuInflater().inflate(R.menu.popupmenu6, popupMenu.getMenu());
			try {
				if (allSelected) {
					popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
				} else {
					popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
				}
			} catch (Exception ex) {

			}
			try {
				if (listType.equals("Favorites")) {
					popupMenu.getMenu().getItem(2).setTitle(getResources().getString(R.string.remove_from_favorites));
				} else {
					popupMenu.getMenu().getItem(2).setTitle(getResources().getString(R.string.add_to_favorites));
				}
			} catch (Exception ex) {

			}
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.selectall) {
							toggleSelectAll();
						} else if (item.getItemId() == R.id.playselected) {
							playSelected();
						} else if (item.getItemId() == R.id.addtofav) {
							addSelectedToFavorites();
						} else if (item.getItemId() == R.id.addtoplaylist) {
							openPlaylistChooser(v);
						} else if (item.getItemId() == R.id.share) {
							shareSelected();
						} else if (item.getItemId() == R.id.delete) {
							confirmDelete();
						}
					} catch (Exception ex) {

					}
					return false;
				}
			});
		} catch (Exception ex) {

		}
	}

	/**
	 * Playlist submenu: popupmenu7 supplies the create-playlist entry, and one item is added per
	 * service playlist.
	 */
	public void openPlaylistChooser(final View view) {
		try {
			if (selectedIds.size() > 0) {
				PopupMenu subMenu = new PopupMenu(MultiSelect.this, view);
				getMenuInflater().inflate(R.menu.popupmenu7, subMenu.getMenu());
				try {
					if (serviceBound) {
						for (int i = 0; i < mainService.getPlaylists().size(); i++) {
							// Group 1, with the item id equal to the playlist's index and order
							// index + 1, so the click handler can pass the id straight to
							// addSelectedToPlaylist.
							subMenu.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + mainService.getPlaylists().get(i).getName());
						}
					}
				} catch (Exception ex) {

				}
				subMenu.show();
				subMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							// The create entry is matched by its resource id; any other id is
							// treated as a playlist index.
							if (item.getItemId() == R.id.makeplaylist) {
								showCreatePlaylistDialog();
							} else {
								addSelectedToPlaylist(item.getItemId());
							}
						} catch (Exception ex) {

						}
						return false;
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Hands the whole selection to the service in one call and closes only if the call does not
	 * throw.
	 */
	public void deleteSelected() {
		try {
			mainService.deleteSongs(selectedIds);
			finish();
		} catch (Exception ex) {

		}
	}

	/**
	 * Only creates an empty playlist with the typed name. The selection is not added to it and the
	 * activity stays open.
	 */
	public void showCreatePlaylistDialog() {
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MultiSelect.this);
			final EditText input = new EditText(MultiSelect.this);
			input.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			builder.setTitle(getResources().getString(R.string.create_playlist));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String name = input.getText().toString();
					// An empty name is ignored, and nothing is created if the service is no longer
					// bound.
					if (serviceBound && !name.equals("")) {
						mainService.createPlaylist(name);
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception ex) {

		}
	}

	/**
	 * Single-page adapter that puts the activity's list view into the ViewPager.
	 */
	public class SongPagerAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return "";
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {

			// The list view is created once in onCreate, and destroyItem removes it from the
			// pager, so the same view can be added again next time.
			final View view = getPageView(position);
			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// Identity compare, since the page key returned by instantiateItem is the view itself.
			return view == ((View) object);
		}

		public View getPageView(int pageIndex) {
			return MultiSelect.this.getPageView(pageIndex);
		}
	}

	/**
	 * Opens the player screen from the application context.
	 */
	public void openPlayer() {
		try {
			playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);

			try {
				// Suppresses the open animation, matching the zero transition set in onPause.
				playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch (Exception ex) {

			}
			startActivity(playerIntent);
		} catch (Exception ex) {

		}
	}

	/**
	 * Reads the "theme" value from the theme preferences and picks the background and bar images
	 * by range. For example 2 selects the third built-in set, 101 the second extra set, and -1 a
	 * custom wallpaper file.
	 */
	public void applyTheme() {
		try {
			themeIndex = themePrefs.getInt("theme", 0);
			// Index 0 to 3 reads the built-in arrays directly; 100 to 102 reads the extra arrays
			// at index minus 100.
			if (themeIndex >= 0 && themeIndex < 4) {
				backImg.setImageResource(themeBackgrounds[themeIndex]);
				header.setBackgroundResource(themeHeaders[themeIndex]);
				bottomLayout.setBackgroundResource(themeHeaders[themeIndex]);
			} else if (themeIndex >= 100 && themeIndex < 103) {
				backImg.setImageResource(extraBackgrounds[themeIndex - 100]);
				header.setBackgroundResource(extraHeaders[themeIndex - 100]);
				bottomLayout.setBackgroundResource(extraHeaders[themeIndex - 100]);
			} else if (themeIndex == -1) {
				// Custom wallpaper decoded from a fixed file on external storage, with the bars
				// taken from theme 0. If the file is missing, the images already shown stay as
				// they are.
				File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
				if (imgFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					backImg.setImageDrawable(new BitmapDrawable(myBitmap));
					header.setBackgroundResource(themeHeaders[0]);
					bottomLayout.setBackgroundResource(themeHeaders[0]);
				}
			} else {
				// Any other stored value falls back to built-in theme 0.
				backImg.setImageResource(themeBackgrounds[0]);
				header.setBackgroundResource(themeHeaders[0]);
				bottomLayout.setBackgroundResource(themeHeaders[0]);
			}
		} catch (Exception ex) {

		}
	}
}
