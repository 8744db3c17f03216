/*
 * Searches the music library held by MainService and shows the matches on four swipeable pages:
 * songs, albums, artists and genres. The service is started and bound in onStart; once connected,
 * loadLibrary takes its songs, sorts them, groups them into albums and artists, and filters them
 * with the current query. Typing only stores the query and raises queryChanged; a 300 ms timer
 * then runs filterLibrary on the main thread. A 100 ms timer copies play state, title and album
 * art from the service into the bottom bar. Row taps and popup menus pass playback, playlist,
 * ringtone, sharing and deletion to the service or to other activities.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends android.support.v7.app.AppCompatActivity {

    Handler searchHandler;
    TimerTask searchTask;
    ListView songList;
    ListView artistList;
    ListView genreList;
    GridView albumGrid;
    LayoutInflater inflater;
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    SearchView searchBox;
    LinearLayout rootLayout;
    ImageView backImage;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    Timer searchTimer;
    Handler playbackHandler;
    TimerTask playbackTask;
    Timer playbackTimer;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    Bitmap albumArt;
    SharedPreferences themePrefs;
    SharedPreferences.Editor themeEditor;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    Typeface font;
    MainService service;
    Intent serviceIntent;
    Intent intent;
    /**
     * Set true in onServiceConnected only after loadLibrary has run, and set false in onStop or on
     * disconnect. The click handlers and the playback task test it before they call service, so
     * taps made before the binding completes do nothing.
     */
    boolean serviceBound = false;
    /**
     * Local copy of the service's play state. The play/pause button sets it at once, and the
     * playback task corrects it whenever service.isPlaying() reports something else.
     */
    boolean isPlaying = false;
    boolean playingFromUri = false;
    /**
     * Together with currentUri, this is the last track the playback task has seen. When either
     * differs from the service's value, the task reloads the title, the artist and the album art.
     */
    long currentSongId = -1;
    Uri currentUri;
    int themeIndex = 0;
    /**
     * Library songs sorted by title. songIds holds their ids in the same order, and that array is
     * what gets passed to the service as the "Songs" queue.
     */
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Artist> artists;
    ArrayList<Genre> genres;
    long[] songIds;
    /**
     * Handshake between the search listener and the search timer. The listener sets it on every
     * edit, and the timer clears it just before it calls filterLibrary.
     */
    boolean queryChanged = false;
    boolean artLoaded = false;
    int spare = 0;
    /**
     * Holds the raw SearchView text until filterLibrary stores the trimmed, lowercased form back
     * here. loadLibrary re-filters with this value.
     */
    String query = "";
    ArrayList<Song> filteredSongs;
    ArrayList<Album> filteredAlbums;
    ArrayList<Artist> filteredArtists;
    ArrayList<Genre> filteredGenres;
    SongAdapter2 songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    GenreAdapter genreAdapter;
    /**
     * Scroll positions of the four result views. filterLibrary saves them before it swaps adapters
     * and restores them afterwards, so a new query does not jump the lists to the top.
     */
    Parcelable savedSongsState = null;
    Parcelable savedAlbumsState = null;
    Parcelable savedArtistsState = null;
    Parcelable savedGenresState = null;
    /**
     * Read from the "mysettings" preferences in onCreate. When true, the window flag keeps the
     * display awake while this screen is showing.
     */
    boolean keepScreenOn = false;
    /**
     * Background images for theme values 0 to 3, indexed directly by the stored theme number.
     * themeHeaders below is indexed the same way.
     */
    int[] themeBackgrounds = new int[] {R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4};
    int[] themeHeaders = new int[] {R.drawable.z_h_1,
            R.drawable.z_h_2,
            R.drawable.z_h_3,
            R.drawable.z_h_4};
    /**
     * Backgrounds for theme values 100 to 102, indexed by theme minus 100. For example, theme 101
     * picks the second entry here and in extraThemeHeaders.
     */
    int[] extraThemeBackgrounds = new int[] {R.drawable.z_bk_101,
            R.drawable.z_bk_102,
            R.drawable.z_bk_103};
    int[] extraThemeHeaders = new int[] {R.drawable.z_h_101,
            R.drawable.z_h_102,
            R.drawable.z_h_103};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        try {
            // Starts with the same string that the playback task tests when it picks the album-art
            // lookup by album id. It is also non-null, so the task's first currentUri.toString()
            // call succeeds.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {

        }

        searchBox = (SearchView)findViewById(R.id.searchbox);
        rootLayout = (LinearLayout)findViewById(R.id.root);
        backImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        pager = (ViewPager)findViewById(R.id.viewpager);

        try {
            // Mode 0 is Context.MODE_PRIVATE. If this block fails, keepScreenOn stays false;
            // themePrefs stays null, so the read in applyTheme throws and is swallowed, and the
            // layout keeps its own backgrounds.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            themeEditor = themePrefs.edit();
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {

        }

        try {
            if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {

        }

        // The listener only records the text and raises the flag. The actual filtering waits for
        // the next search-timer tick, so fast typing costs at most one filterLibrary pass per 300
        // ms. Returning false leaves SearchView to do its default handling.
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                queryChanged = true;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The parameter shadows the field, so the outer instance has to be named for the
                // query to be stored.
                SearchActivity.this.query = query;
                queryChanged = true;
                return false;
            }
        });

        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound)service.playPrevious();
                } catch (Exception e) {

                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and isPlaying change at once, before the service acts. If the service
                // ends up in a different state, the playback task sets both back within about 100
                // ms. Resuming replays the current song id through playSong rather than calling a
                // separate resume method.
                try {
                    if (serviceBound) {
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.playSong(service.getCurrentSongId());
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) service.playNext();
                } catch (Exception e) {

                }
            }
        });

        albumArtView = (ImageView)findViewById(R.id.albumart);
        songNameView = (TextView)findViewById(R.id.songname);
        artistNameView = (TextView)findViewById(R.id.artistname);

        try {
            font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songNameView.setTypeface(font);
            artistNameView.setTypeface(font);
        } catch (Exception e) {

        }

        // Passing true reverses the drawing order, so each incoming page is drawn under the
        // outgoing one while DepthPageTransformer animates them.
        pager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new TabPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    if (serviceBound){;}
                } catch (Exception e) {

                }
            }
        });

        try {
            // With four pages and a limit of 3, every other page stays within range of whichever
            // page is showing. The four views built below therefore stay attached while the user
            // swipes.
            pager.setOffscreenPageLimit(3);
        } catch (Exception e) {

        }

        inflater = LayoutInflater.from(this);
        // The pages are inflated without a parent and handed to the pager through createPage.
        // Later searches only replace their adapters, never the views themselves.
        songList = (ListView)inflater.inflate(R.layout.listview2, null);
        genreList = (ListView)inflater.inflate(R.layout.listview2, null);
        albumGrid = (GridView)inflater.inflate(R.layout.gridview, null);
        artistList = (ListView)inflater.inflate(R.layout.listview2, null);

        // A long press on a song row opens the same action menu as openMenu. The song id comes
        // from the SongViewHolder stored as the row's tag.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View view, int index, long id) {
                try {
                    PopupMenu popup = new PopupMenu(SearchActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu1, popup.getMenu());
                    popup.show();
                    final long songId = ((SongViewHolder)view.getTag()).songId;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    // The "Songs" category makes playFromCategory queue the whole
                                    // sorted library in songIds, not just the search hits, and
                                    // then play the chosen id.
                                    playFromCategory(songId, "Songs");
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFavorites(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    // The pressed row is the anchor for the playlist submenu, so
                                    // that submenu opens over the same row.
                                    showPlaylistMenu(songId, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    confirmDelete(songId);
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                } catch (Exception e) {

                }
                return false;
            }
        });

        // Refreshes the search results whenever the query has changed
        searchTimer = new Timer();
        // This Handler is created on the main thread. The Timer runs its tasks on its own thread
        // and posts them here, so filterLibrary and its adapter changes run on the UI thread.
        searchHandler = new Handler();
        searchTask = new TimerTask() {
            @Override
            public void run() {
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (queryChanged) {
                                // The flag is cleared before filtering rather than after. An edit
                                // that arrives while filtering runs raises the flag again and is
                                // picked up on the next tick.
                                queryChanged = false;
                                filterLibrary(query);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        };
        // The first run is immediate and later runs come every 300 ms until onDestroy cancels the
        // timer. Before the service connects, songs is null, so filterLibrary's search loops throw
        // and leave empty result lists.
        searchTimer.schedule(searchTask, 0, 300);

        // Keeps the play button, title and album art in sync with the service
        playbackTimer = new Timer();
        playbackHandler = new Handler();
        playbackTask = new TimerTask() {
            @Override
            public void run() {
                playbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {

                            try {
                                // The service's state is read twice: once to detect a change and
                                // once to store it. The button icon is only touched when the state
                                // actually changed.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {

                            }

                            try {
                                // A change in either the song id or the URI text triggers one
                                // reload of the title, the artist and the art. When both match,
                                // the tick does nothing more, so artwork is not decoded every 100
                                // ms.
                                if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    playingFromUri = service.isPlayingFromUri();
                                    songNameView.setText(service.getCurrentTitle());
                                    artistNameView.setText(service.getCurrentArtist());
                                    // Four art sources are possible. The initial URI string means
                                    // a library song, looked up by getCurrentAlbumId. A content
                                    // URI uses getAlbumId. A file URI uses the picture embedded in
                                    // the file. Any other scheme gets the default picture.
                                    if (currentUri.toString().equals("one://one")) {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        // inSampleSize 2 decodes at half the width and half the
                                        // height, which is a quarter of the pixels, to keep the
                                        // bitmap small.
                                        opts.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, opts);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                        if (albumArt == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumArt);
                                        }
                                    } else {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 2;
                                            // Here the id comes from service.getAlbumId() rather
                                            // than getCurrentAlbumId(), the lookup used for the
                                            // initial-URI case above.
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, opts);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                // If the file cannot be opened, the failure is
                                                // ignored here. The embedded-picture read and the
                                                // decode below then produce no bitmap, and the
                                                // default picture is shown.
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {

                                            }
                                            // A file without an embedded picture yields null here.
                                            // art.length then throws inside the next try, albumArt
                                            // becomes null, and the default drawable is used.
                                            byte[] art = mmr.getEmbeddedPicture();
                                            try { mmr.release(); } catch (Exception e) {}
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, opts);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        };
        // Starts at once and repeats every 100 ms until onDestroy. Ticks made while serviceBound
        // is false leave the bar unchanged.
        playbackTimer.schedule(playbackTask, 0, 100);
    }

    /**
     * Maps the stored "theme" number to images: 0 to 3 use the base arrays, 100 to 102 use the
     * extra arrays, and -1 loads a custom wallpaper file. Any other value, for example 7, falls
     * back to theme 0. For -1 with no file present, nothing is changed at all.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex >= 0 && themeIndex < 4) {
                backImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundResource(themeHeaders[themeIndex]);
                bottomLayout.setBackgroundResource(themeHeaders[themeIndex]);
            } else if (themeIndex >= 100 && themeIndex < 103) {
                backImage.setImageResource(extraThemeBackgrounds[themeIndex-100]);
                headerLayout.setBackgroundResource(extraThemeHeaders[themeIndex-100]);
                bottomLayout.setBackgroundResource(extraThemeHeaders[themeIndex-100]);
            } else if (themeIndex == -1) {
                // The custom wallpaper is decoded at full size from external storage. The header
                // and bottom bar then take theme 0's header image.
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    BitmapDrawable background = new BitmapDrawable(bitmap);
                    backImage.setImageDrawable(background);
                    headerLayout.setBackgroundResource(themeHeaders[0]);
                    bottomLayout.setBackgroundResource(themeHeaders[0]);
                }
            } else {
                backImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundResource(themeHeaders[0]);
                bottomLayout.setBackgroundResource(themeHeaders[0]);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 and 0 removes the transition animation when this screen is left.
            overridePendingTransition(0, 0);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme picked on another screen shows here as soon as the user
        // returns.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // The service is started as well as bound. It therefore keeps running after onStop
            // unbinds, and playback continues while this screen is hidden.
            startService(serviceIntent);
            if (!serviceBound) {
                // onStop resets serviceBound, so each start binds again. Each new connection
                // reloads the library through onServiceConnected.
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {

        }

        try {
            // The 200 ms delay lets the view settle before the search field is expanded, which
            // opens it ready for typing.
            searchBox.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchBox.onActionViewExpanded();
                }
            }, 200);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks from both timers. A Runnable that was already posted
            // to a Handler can still run once after this.
            playbackTimer.cancel();
        } catch (Exception e) {

        }
        try {
            searchTimer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // After unbinding, serviceBound is false, so the buttons, menus and playback task
                // leave the service alone until onStart binds again.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {

        }

        super.onStop();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The binder is cast to MainService.LocalBinder to reach the service object
                // directly. If that cast fails, service stays unset and the calls that follow
                // throw inside their own catches.
                service = ((MainService.LocalBinder)binder).getService();
            } catch (Exception e) {

            }

            // The library is loaded before serviceBound becomes true. loadLibrary calls service
            // directly and ends by filtering with the current query, while the playback task waits
            // for the flag.
            loadLibrary();

            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    public void openPlayer() {
        try {
            // FLAG_ACTIVITY_NO_ANIMATION opens the player screen without a transition.
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void addToFavorites(long trackId) {
        try {
            if (serviceBound) {
                // The toast is shown only after addFavorite returns normally. An exception skips
                // it.
                service.addFavorite(trackId);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    public void addToPlaylist(long trackId, int playlistIndex) {
        try {
            if (serviceBound) {
                // playlistIndex is a position in service.getPlaylists(), not a playlist id. It is looked up
                // again at click time, and an index out of range throws and is ignored.
                service.addToPlaylist(trackId, service.getPlaylists().get(playlistIndex).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the playlist submenu. It inflates popupmenu7, then adds one item per playlist in
     * group 1, with item id i and order i+1, where i is the playlist's position. For example, the
     * third playlist gets id 2.
     */
    public void showPlaylistMenu(final long trackId, View view) {
        try {
            PopupMenu popup = new PopupMenu(SearchActivity.this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popup.getMenu());
            try {
                if (serviceBound) {
                    for (int i=0; i<service.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i+1, getResources().getString(R.string.add_to)+" "+service.getPlaylists().get(i).getName());
                    }
                }
            } catch (Exception e) {

            }
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // R.id.makeplaylist opens the create dialog. Any other item id is passed
                        // to addToPlaylist as a playlist position.
                        if (item.getItemId() == R.id.makeplaylist) {
                            createPlaylistDialog();
                        } else {
                            addToPlaylist(trackId, item.getItemId());
                        }
                    } catch (Exception e) {

                    }
                    return false;
                }
            });
        } catch (Exception e) {

        }
    }

    public void playNext(long trackId) {
        try {
            if (serviceBound) {
                // The song is handed to the service as its pending song. The toast follows whether
                // or not that call was made.
                service.setPendingSong(trackId);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    public void playFromCategory(long trackId, String category) {
        try {
            if (serviceBound) {
                if (category.equals("Songs")) {
                    // The queue becomes the whole library in title order and the source is
                    // labelled "Songs", so next and previous walk the full library rather than the
                    // filtered list.
                    service.setQueue(songIds);
                    service.setSourceName("Songs");
                }
                // Choosing the song that is already playing only opens the player. If playingFromUri,
                // taken from service.isPlayingFromUri(), is set, the song starts again.
                if (service.getCurrentSongId() == trackId && isPlaying && !playingFromUri) {}
                else {
                    service.playSong(trackId);
                }
                openPlayer();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Finds the song in the full library by a linear scan and returns quietly if the id is absent.
     * It then shows a dialog with the song's tags, file facts and format numbers.
     */
    public void showDetails(long songId) {
        Song song = null;
        boolean found = false;
        try {
            for (int i = 0; i<songs.size(); i++) {
                if (songs.get(i).getId() == songId) {
                    found = true;
                    song = songs.get(i);
                    break;
                }
            }
            if (!found) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
            LinearLayout detailsLayout = (LinearLayout) inflater.inflate(R.layout.detailslayout, null);

            TextView nameView = (TextView) detailsLayout.findViewById(R.id.name);
            TextView albumView = (TextView) detailsLayout.findViewById(R.id.album);
            TextView artistView = (TextView) detailsLayout.findViewById(R.id.artist);
            TextView durationView = (TextView) detailsLayout.findViewById(R.id.dur);
            TextView samplerateView = (TextView) detailsLayout.findViewById(R.id.samplerate);
            TextView channelsView = (TextView) detailsLayout.findViewById(R.id.chnls);
            TextView bitrateView = (TextView) detailsLayout.findViewById(R.id.bitrate);
            TextView fileView = (TextView) detailsLayout.findViewById(R.id.file);
            TextView directoryView = (TextView) detailsLayout.findViewById(R.id.dir);
            TextView sizeView = (TextView) detailsLayout.findViewById(R.id.size);

            String name = song.getTitle();
            String artistName = song.getArtist();
            String albumName = song.getAlbum();
            long durInMilliSeconds = song.getDuration();
            String duration = "";

            // Whole minutes and seconds are taken by integer division. For example, 185000 ms
            // gives 185 s, which is 3 min and 5 s, shown as 3:05 because seconds under 10 get a
            // leading zero.
            long durationInSeconds = durInMilliSeconds / 1000;
            long minutes = durationInSeconds / 60;
            long seconds = durationInSeconds % 60;

            if (seconds < 10) {
                duration = Long.toString(minutes) + ":0" + Long.toString(seconds);
            } else {
                duration = Long.toString(minutes) + ":" + Long.toString(seconds);
            }

            nameView.setText(name);
            albumView.setText(albumName);
            artistView.setText(artistName);
            durationView.setText(duration);

            String fileName = "";
            String fileDir = "";
            String fileSize = "";
            File file = new File(song.getPath());
            long size = file.length();
            // Size in tenths of a megabyte, shown with one decimal
            fileSize = Float.toString((((int) (size / 104857)) / 10f)) + " MB";
            fileName = file.getName();
            fileDir = file.getParent();

            fileView.setText(fileName);
            directoryView.setText(fileDir);
            sizeView.setText(fileSize);

            int bitrate = 0;
            int samplerate = 0;
            int channels = 0;

            // Only track 0 is read. If the path cannot be opened, format stays null, both
            // getInteger calls throw, and the sample rate and channel count show 0.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(song.getPath());
            } catch (Exception se) {

            }
            MediaFormat format = null;
            try { format = extractor.getTrackFormat(0); } catch (Exception e) {}
            extractor.release();
            try {
                samplerate = format.getInteger("sample-rate");
            } catch (Exception e) {

            }
            try {
                channels = format.getInteger("channel-count");
            } catch (Exception e) {

            }
            try {
                // Bits per second divided by 1024. For example, 5242880 bytes over 180000 ms gives
                // 41943040000 / 184320000, which is 227 kbps. A zero duration throws
                // ArithmeticException here, and bitrate stays 0.
                bitrate = (int) (8000 * size / (durInMilliSeconds * 1024));
            } catch (Exception e) {

            }

            samplerateView.setText(Integer.toString(samplerate) + " Hz");
            bitrateView.setText(Integer.toString(bitrate) + " kbps");
            channelsView.setText(Integer.toString(channels));

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SearchActivity.this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(detailsLayout);
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Linear scan of the current hits. filterLibrary calls it so that a song matching on both
     * title and album is listed only once.
     */
    public boolean containsSong(long id) {
        boolean contains = false;
        for (int i = 0; i < filteredSongs.size(); i++) {
            if (filteredSongs.get(i).getId() == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Same check for albums, used so that the second album pass adds no album already matched by
     * name.
     */
    public boolean containsAlbum(long id) {
        boolean contains = false;
        for (int i = 0; i < filteredAlbums.size(); i++) {
            if (filteredAlbums.get(i).getId() == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Builds a looser form of a title for matching. It lowercases, strips leading and trailing
     * spaces, hyphens, underscores and dots, turns inner ones into spaces, and shortens runs of
     * spaces. For example, "--Rock_n.Roll--" becomes "rock n roll", so the query "rock n roll"
     * finds it.
     */
    public String normalizeSearchText(String text) {
        String normalized = text;
        try {
            normalized = normalized.toLowerCase();
            while (normalized.length() > 0 && (normalized.charAt(0) == ' ' || normalized.charAt(0) == '-' || normalized.charAt(0) == '_' || normalized.charAt(0) == '.')) {
                normalized = normalized.substring(1);
            }
            while (normalized.length() > 0 && (normalized.charAt(normalized.length() - 1) == ' ' || normalized.charAt(normalized.length() - 1) == '-' || normalized.charAt(normalized.length() - 1) == '_' || normalized.charAt(normalized.length() - 1) == '.')) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
        } catch (Exception e) {

        }
        try {
            for (int i = 0; i < normalized.length(); i++) {
                if (normalized.charAt(i) == '-' || normalized.charAt(i) == '_' || normalized.charAt(i) == '.') {
                    // The character is swapped for a space of the same length, so the index stays
                    // valid and the loop continues from the next character.
                    normalized = normalized.substring(0, i) + " " + normalized.substring(i + 1);
                }
            }
        } catch (Exception e) {

        }
        try {
            for (int i = 1; i < normalized.length(); i++) {
                if (normalized.charAt(i) == ' ' && normalized.charAt(i - 1) == ' ') {
                    // After a removal the loop moves on to the next index. A run of spaces
                    // therefore loses one space per pair found, not necessarily all but one.
                    normalized = normalized.substring(0, i-1) + normalized.substring(i);
                }
            }
        } catch (Exception e) {

        }
        // Turns a trailing "in'" into "ing"
        try {
            // Every "in'" anywhere in the text is rewritten, not only at the end. For example,
            // "rockin' robin" becomes "rocking robin".
            for (int i = 2; i < normalized.length(); i++) {
                if (normalized.charAt(i) == '\'' && normalized.charAt(i-1) == 'n' && normalized.charAt(i-2) == 'i') {
                    normalized = normalized.substring(0, i) + "g" + normalized.substring(i + 1);
                }
            }
        } catch (Exception e) {

        }

        return normalized;
    }

    /**
     * Rebuilds every list from the service: songs sorted by title, the matching id array, albums
     * and artists grouped from the songs, and genres that have songs. It then re-filters with the
     * current query. Each block has its own catch, so a failure in one leaves the lists built
     * before it in place.
     */
    public void loadLibrary() {

        try {
            songs = service.getSongs();
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song s1, Song s2) {
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {

        }

        try {
            // songIds is filled after sorting, so its order matches the Songs tab and playback
            // follows titles A to Z.
            songIds = new long[songs.size()];
            for (int i=0; i<songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) {

        }

        try {
            albums = new ArrayList<Album>();

            // Albums are grouped by name, not by id, with a linear search per song. The first song
            // seen sets the album's id and artist, so two albums that share a name are merged into
            // one.
            for (int i=0; i<songs.size(); i++) {
                boolean found = false;
                for (int j=0; j<albums.size(); j++) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName())) {
                        found = true;
                        albums.get(j).addSong(songs.get(i));
                        break;
                    }
                }
                if (!found) {
                    albums.add(new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist()));
                    albums.get(albums.size()-1).addSong(songs.get(i));
                }
            }

            Collections.sort(albums, new Comparator<Album>() {
                public int compare(Album a1, Album a2) {
                    return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {

        }

        try {
            artists = new ArrayList<Artist>();

            for (int i=0; i<songs.size(); i++) {
                boolean found = false;
                for (int j=0; j<artists.size(); j++) {
                    if (songs.get(i).getArtist().equals(artists.get(j).getName())) {
                        found = true;
                        artists.get(j).addSong(songs.get(i));
                        break;
                    }
                }
                if (!found) {
                    // Each artist entry takes the album id of the first of its songs, in title
                    // order.
                    artists.add(new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist()));
                    artists.get(artists.size()-1).addSong(songs.get(i));
                }
            }

            Collections.sort(artists, new Comparator<Artist>() {
                public int compare(Artist ar1, Artist ar2) {
                    return ar1.getName().toUpperCase().compareTo(ar2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {

        }

        try {
            genres = service.getGenres();
            for (int i = 0; i < genres.size(); i++) {
                if (genres.get(i).getSongCount() <= 0) {
                    // The index is stepped back after a removal so that the element shifted into
                    // slot i is checked too.
                    genres.remove(i);
                    i--;
                }
            }
            Collections.sort(genres, new Comparator<Genre>() {
                public int compare(Genre p1, Genre p2) {
                    return p1.getName().toUpperCase().compareTo(p2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {

        }

        // Re-runs the current query so that results reflect the new library, for example right
        // after confirmDelete removes a song.
        filterLibrary(query);

        try {
            // If playback is running from the "Songs" source, the service queue is refreshed to
            // the new id order so that it no longer holds deleted songs.
            if (service.getSourceName().equals("Songs")) {
                service.setQueue(songIds);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Rebuilds the four result lists for a query. Only spaces are trimmed from the query, and it
     * is lowercased and stored back in query. Each name is matched on its lowercased text and on
     * normalizeSearchText, and the page and scroll positions are kept.
     */
    public void filterLibrary(String theQuery) {
        try {
            while (theQuery.length() > 0 && theQuery.charAt(0) == ' ') {
                theQuery = theQuery.substring(1);
            }
            while (theQuery.length() > 0 && theQuery.charAt(theQuery.length()-1) == ' ') {
                theQuery = theQuery.substring(0, theQuery.length()-1);
            }
        } catch (Exception e) {

        }
        theQuery = theQuery.toLowerCase();
        query = theQuery;
        try {
            savedSongsState = songList.onSaveInstanceState();
            savedAlbumsState = albumGrid.onSaveInstanceState();
            savedArtistsState = artistList.onSaveInstanceState();
            savedGenresState = genreList.onSaveInstanceState();
        } catch (Exception e) {

        }
        filteredSongs = new ArrayList<>();
        filteredAlbums = new ArrayList<>();
        filteredArtists = new ArrayList<>();
        filteredGenres = new ArrayList<>();
        // Queries shorter than two characters, including the empty one, match nothing, so all four
        // pages show empty lists.
        if (theQuery.equals("") || theQuery.length() < 2) {

        } else {
            try {
                // Songs are added in three passes: title matches, then album matches, then artist
                // matches. Each later pass skips ids already added, so hits are grouped by what
                // matched, each group in title order.
                for (int i = 0; i < songs.size(); i++) {
                    if (songs.get(i).getTitle().toLowerCase().contains(theQuery) || normalizeSearchText(songs.get(i).getTitle()).contains(theQuery)) {
                        filteredSongs.add(songs.get(i));
                    }
                }
                for (int i = 0; i < songs.size(); i++) {
                    if ((songs.get(i).getAlbum().toLowerCase().contains(theQuery) || normalizeSearchText(songs.get(i).getAlbum()).contains(theQuery)) && !containsSong(songs.get(i).getId())) {
                        filteredSongs.add(songs.get(i));
                    }
                }
                for (int i = 0; i < songs.size(); i++) {
                    if ((songs.get(i).getArtist().toLowerCase().contains(theQuery) || normalizeSearchText(songs.get(i).getArtist()).contains(theQuery)) && !containsSong(songs.get(i).getId())) {
                        filteredSongs.add(songs.get(i));
                    }
                }
                for (int i = 0; i < albums.size(); i++) {
                    if (albums.get(i).getName().toLowerCase().contains(theQuery) || normalizeSearchText(albums.get(i).getName()).contains(theQuery)) {
                        filteredAlbums.add(albums.get(i));
                    }
                }
                // A second album pass matches on the album's getPath value and skips albums
                // already matched by name.
                for (int i = 0; i < albums.size(); i++) {
                    if ((albums.get(i).getPath().toLowerCase().contains(theQuery) || normalizeSearchText(albums.get(i).getPath()).contains(theQuery)) && !containsAlbum(albums.get(i).getId())) {
                        filteredAlbums.add(albums.get(i));
                    }
                }
                for (int i = 0; i < artists.size(); i++) {
                    if (artists.get(i).getName().toLowerCase().contains(theQuery) || normalizeSearchText(artists.get(i).getName()).contains(theQuery)) {
                        filteredArtists.add(artists.get(i));
                    }
                }
                for (int i = 0; i < genres.size(); i++) {
                    if (genres.get(i).getName().toLowerCase().contains(theQuery) || normalizeSearchText(genres.get(i).getName()).contains(theQuery)) {
                        filteredGenres.add(genres.get(i));
                    }
                }
            } catch (Exception e) {

            }
        }

        try {
            // When a query matches genres but no songs, for example a genre name used by no title,
            // album or artist, the genre page is shown. If there are no genre hits while that page
            // is showing, the view returns to songs.
            if (filteredSongs.size() == 0 && filteredGenres.size() > 0) {
                pager.setCurrentItem(3);
            }
            if (filteredGenres.size() == 0 && pager.getCurrentItem() == 3) {
                pager.setCurrentItem(0);
            }
        } catch (Exception e) {

        }

        try {
            // Fresh adapters are built on every pass rather than updating the old ones. This is
            // why the scroll states are saved beforehand and restored below.
            songAdapter = new SongAdapter2(SearchActivity.this, filteredSongs);
            albumAdapter = new AlbumAdapter(SearchActivity.this, filteredAlbums);
            artistAdapter = new ArtistAdapter(SearchActivity.this, filteredArtists);
            genreAdapter = new GenreAdapter(SearchActivity.this, filteredGenres);
            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);
        } catch (Exception e) {

        }

        try {
            if (pager.getCurrentItem() == 0 || pager.getCurrentItem() == 1 || pager.getCurrentItem() == 2) {

            } else if (pager.getCurrentItem() == 3) {

            }
        } catch (Exception e) {

        }

        try {
            // Restoring after setAdapter puts each list back at its earlier position, as far as
            // the new results allow.
            songList.onRestoreInstanceState(savedSongsState);
            genreList.onRestoreInstanceState(savedGenresState);
            albumGrid.onRestoreInstanceState(savedAlbumsState);
            artistList.onRestoreInstanceState(savedArtistsState);
        } catch (Exception e) {

        }
    }

    /**
     * Serves the four views built in onCreate as pager pages. With the offscreen limit of 3, all
     * four stay attached, so each view is only ever added to the pager once at a time.
     */
    public class TabPagerAdapter extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() {
            // Four pages: songs, albums, artists, genres. The pages have no titles because
            // getPageTitle returns an empty string.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View v = createPage(position);
            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == (View) object);
        }

        public View createPage(int position) {
            // Position 1 is the album grid, 2 the artists and 3 the genres. Any other position,
            // including 0, gives the song list.
            return position == 1 ? albumGrid : position == 2 ? artistList : position == 3 ? genreList : songList;
        }
    }

    /**
     * Plays the tapped song, whose id is read from the view's SongViewHolder tag. If the queue
     * does not already come from "Songs", it is switched to the whole library first. The player
     * screen opens either way.
     */
    public void songclicked(View view) {
        try {
            if (serviceBound) {
                try {
                    if (!service.getSourceName().equals("Songs")) {
                        service.setQueue(songIds);
                        service.setSourceName("Songs");
                    }
                } catch (Exception e) {

                }
                try {
                    // Same rule as playFromCategory: the current song is not restarted while
                    // playing unless playingFromUri is set.
                    if (service.getCurrentSongId() == ((SongViewHolder)view.getTag()).songId && isPlaying && !playingFromUri) {}
                    else {
                        service.playSong(((SongViewHolder)view.getTag()).songId);
                    }
                } catch (Exception e) {

                }
                openPlayer();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the song action menu for a button inside a row. The row, the button's parent, carries
     * the SongViewHolder tag with the song id, and the button anchors both this menu and the
     * playlist submenu.
     */
    public void openMenu(View b) {
        try {
            PopupMenu popup = new PopupMenu(this, b);
            getMenuInflater().inflate(R.menu.popupmenu1, popup.getMenu());
            popup.show();
            final long songId = ((SongViewHolder) ((View) b.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playFromCategory(songId, "Songs");
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.addtofav) {
                            addToFavorites(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showPlaylistMenu(songId, b);
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDelete(songId);
                        }
                    } catch (Exception e) {

                    }
                    return false;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Asks for confirmation. OK deletes the song through the service and reloads the library,
     * which re-filters the results and refreshes a "Songs" queue.
     */
    public void confirmDelete(long songId) {
        try {
            final long id = songId;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SearchActivity.this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (serviceBound) {
                        service.deleteSong(id);
                        loadLibrary();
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
        } catch (Exception e) {

        }
    }

    /**
     * Sets the song's MediaStore content URI as the default ringtone. If that throws on Android
     * 6.0 or later without write-settings permission, the user is told and taken to the system
     * screen that grants it. Before 6.0 the failure is silent.
     */
    public void setAsRingtone(long songId) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(SearchActivity.this, RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanleVan.Cloudplayer.MusicCloud"));
                        startActivity(intent);
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    public void shareSong(long songId) {
        try {
            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_song)));
        } catch (Exception e) {

        }
    }

    /**
     * Asks for a playlist name and creates the playlist through the service. An empty name is
     * ignored, but the text is not trimmed, so a name made only of spaces is accepted.
     */
    public void createPlaylistDialog() {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SearchActivity.this);
            final EditText input = new EditText(SearchActivity.this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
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
        } catch (Exception e) {

        }
    }

    /**
     * Opens the player screen without animation, the same way openPlayer does.
     */
    public void bottomClicked(View v) {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the album's song list, passing the id from the tapped view's AlbumViewHolder as the
     * "albumid" extra.
     */
    public void albumclicked(View view) {
        try {
            long albumId = ((AlbumViewHolder)view.getTag()).albumId;
            intent = new Intent(getApplicationContext(),AlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            intent.putExtra("albumid", albumId);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * The artist name is read from the path field of the view's SongViewHolder and passed as the
     * "artistname" extra to the Albums screen.
     */
    public void artistclicked(View view) {
        try {
            String artistName = ((SongViewHolder)view.getTag()).path;
            intent = new Intent(getApplicationContext(),Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            intent.putExtra("artistname", artistName);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Passes the genre id from the view's DetailViewHolder as the "genreid" extra to the same
     * Albums screen used for artists.
     */
    public void genreclicked(View view) {
        try {
            long id = ((DetailViewHolder)view.getTag()).id;
            intent = new Intent(getApplicationContext(),Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            intent.putExtra("genreid", id);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void backClicked(View view) {
        finish();
    }

    /**
     * Back first returns to the songs page and leaves the screen only from there. If the pager
     * check throws, it falls back to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        try {
            if (pager.getCurrentItem() != 0) {
                pager.setCurrentItem(0);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }
}
