/*
 * Shows a grid of albums for one artist or one genre, built from the song list of the bound
 * MainService, above a bottom bar that follows the service's player. onStart starts and binds the
 * service, and when the connection arrives the handler reads the "genreid" or "artistname" extra
 * and calls refreshAlbums. refreshAlbums sorts the songs, groups them into albums, filters them,
 * sets the grid adapter and writes the header count. A Timer started in onCreate fires every 100
 * ms and posts ArtUpdateRunnable to a main-thread Handler, which updates the play icon, title,
 * artist and album art whenever the service reports a change. Most steps sit in catch blocks that
 * drop exceptions, so a failing step leaves the views as they were.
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
import android.graphics.BitmapFactory.Options;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Screen listing the albums of one artist, or of one genre chosen by id, with a bottom bar that
 * mirrors the player held by MainService.
 */
public class Albums extends android.support.v7.app.AppCompatActivity {
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView albumArt;
    /**
     * Set in onServiceConnected; click listeners and the timer tick check bound before calling it.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Reused for each screen this activity starts.
     */
    Intent intent;
    /**
     * True only after the connection handler has run refreshAlbums; cleared on disconnect and in
     * onStop.
     */
    boolean bound = false;
    /**
     * Cached play state; each tick compares it with the service so the icon is only reset when the
     * two differ.
     */
    boolean playing = false;
    boolean playingFromUri = false;
    Uri currentUri;
    /**
     * -1 until a tick copies the service's id, so the first tick with a different id reloads the
     * bar.
     */
    long currentSongId = -1;
    /**
     * Artist to filter by; replaced by the "artistname" extra when no genre id is passed.
     */
    String artist = "";
    int theme = 0;
    /**
     * -1 selects artist mode; any other value selects genre mode and must match a Genre id from
     * the service.
     */
    long genreId = -1;
    ArrayList<Genre> genres;
    /**
     * Albums shown in genre mode; isAlbumInGenre also reads it to avoid adding an album twice.
     */
    ArrayList<Album> genreAlbums;
    /**
     * Stays null when no genre from the service has genreId.
     */
    Genre genre;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Album> artistAlbums;
    GridView grid;
    AlbumAdapter adapter;
    TextView headerText;
    /**
     * Grid scroll state saved before the adapter swap in refreshAlbums and restored after it.
     */
    Parcelable gridState = null;
    Bitmap albumArtBitmap = null;
    boolean artLoaded = false;
    LinearLayout root;
    ImageView backImage;
    LinearLayout header;
    LinearLayout bottom;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    boolean keepScreenOn = false;
    Typeface typeface;
    TextView songText;
    TextView artistText;
    ImageView dotsButton;
    /**
     * Indexed by theme values 0 to 3 in applyTheme; headers supplies the matching header and
     * bottom bar image.
     */
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] headers = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    /**
     * Indexed by theme minus 100, so theme values 100 to 102 map to indexes 0 to 2.
     */
    int[] extraBackgrounds = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] extraHeaders = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};
    /**
     * The bind is async, so album loading waits for this callback rather than running in onCreate.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                service = ((MainService.LocalBinder) binder).getService();
            } catch (Exception e) {
            }
            try {
                // A genre id takes precedence; the artist name is read only when the extra is
                // missing and the default -1 comes back.
                genreId = Albums.this.getIntent().getLongExtra("genreid", -1);
                if (genreId == -1) {
                    artist = Albums.this.getIntent().getStringExtra("artistname");
                }
            } catch (Exception e) {
            }
            // Runs after service is set because refreshAlbums reads the songs and genres from it.
            Albums.this.refreshAlbums();
            // From here on the timer tick and the buttons start talking to the service.
            bound=true;
        }

        public void onServiceDisconnected(ComponentName name) {
            // Leaves service set; the tick and listeners stop because they check bound.
            bound=false;
        }
    };
    int count = 0;

    // Refreshes play state, song info and album art of the bottom bar
    class ArtUpdateRunnable implements Runnable {
        ArtUpdateRunnable() {
        }

        /**
         * Runs on the main thread via the Handler, so it may touch views; does nothing until
         * bound.
         */
        public void run() {
            if (Albums.this.bound) {
                try {
                    // Only a difference triggers a new icon, which avoids resetting the image
                    // resource ten times a second.
                    if (Albums.this.playing != Albums.this.service.isPlaying()) {
                        Albums.this.playing = Albums.this.service.isPlaying();
                        if (Albums.this.playing) {
                            Albums.this.playPauseButton.setImageResource(R.drawable.pauseselector);
                        } else {
                            Albums.this.playPauseButton.setImageResource(R.drawable.playselector);
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // A track change is seen when either the song id or the URI string differs
                    // from the cached values; the cached values are then updated so later ticks
                    // skip this block until the next change.
                    if (Albums.this.currentSongId != Albums.this.service.getCurrentSongId() || !Albums.this.currentUri.toString().equals(Albums.this.service.getCurrentUri().toString())) {
                        Albums.this.artLoaded = false;
                        Albums.this.currentSongId = Albums.this.service.getCurrentSongId();
                        Albums.this.currentUri = Albums.this.service.getCurrentUri();
                        Albums.this.playingFromUri = Albums.this.service.isPlayingFromUri();
                        Albums.this.songText.setText(Albums.this.service.getCurrentTitle());
                        Albums.this.artistText.setText(Albums.this.service.getCurrentArtist());
                        if (Albums.this.currentUri.toString().equals("one://one")) {
                            Bitmap mBitmap;
                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                            ContentResolver mResolver = Albums.this.getContentResolver();
                            Options mOptions = new Options();
                            // A sample size of 2 decodes at half width and height, a quarter of
                            // the pixels, so a 600x600 cover becomes 300x300.
                            mOptions.inSampleSize = 2;
                            albumArtUri = ContentUris.withAppendedId(albumArtUri, Albums.this.service.getCurrentAlbumId());
                            try {
                                InputStream istream = mResolver.openInputStream(albumArtUri);
                                mBitmap = BitmapFactory.decodeStream(istream, null, mOptions);
                                istream.close();
                            } catch (Exception e) {
                                mBitmap = null;
                            }
                            Albums.this.albumArtBitmap = mBitmap;
                            if (Albums.this.albumArtBitmap == null) {
                                Albums.this.albumArt.setImageDrawable(Albums.this.getResources().getDrawable(R.drawable.albumart2));
                                // Ends this tick; the cached id and URI are already updated, so
                                // the art is not reloaded until the track changes.
                                return;
                            } else {
                                Albums.this.albumArt.setImageBitmap(Albums.this.albumArtBitmap);
                                return;
                            }
                        }
                        Bitmap bitmap;
                        // Content URIs take their album id from getAlbumId instead of
                        // getCurrentAlbumId.
                        if (Albums.this.currentUri.getScheme().equals("content")) {
                            Bitmap mBitmap;
                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                            ContentResolver mResolver = Albums.this.getContentResolver();
                            Options mOptions = new Options();
                            mOptions.inSampleSize = 2;
                            albumArtUri = ContentUris.withAppendedId(albumArtUri, Albums.this.service.getAlbumId());
                            try {
                                InputStream istream = mResolver.openInputStream(albumArtUri);
                                mBitmap = BitmapFactory.decodeStream(istream, null, mOptions);
                                istream.close();
                            } catch (Exception e) {
                                mBitmap = null;
                            }
                            Albums.this.albumArtBitmap = mBitmap;
                            if (Albums.this.albumArtBitmap == null) {
                                Albums.this.albumArt.setImageDrawable(Albums.this.getResources().getDrawable(R.drawable.albumart2));
                                return;
                            } else {
                                Albums.this.albumArt.setImageBitmap(Albums.this.albumArtBitmap);
                                return;
                            }
                        } else if (Albums.this.currentUri.getScheme().equals("file")) {
                            // File URIs carry no album id, so the picture embedded in the audio
                            // file's tags is read instead.
                            Options mOptions = new Options();
                            mOptions.inSampleSize = 2;
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                // A failure here is ignored; a null picture then makes art.length
                                // throw, and the catch below turns that into the placeholder.
                                retriever.setDataSource(Albums.this.currentUri.getPath());
                            } catch (Exception e) {
                            }
                            byte[] art = retriever.getEmbeddedPicture();
                            // Frees the retriever's native resources before decoding the bytes.
                            try { retriever.release(); } catch (Exception e) {}
                            try {
                                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, mOptions);
                            } catch (Exception e) {
                                bitmap = null;
                            }
                            Albums.this.albumArtBitmap = bitmap;
                            if (Albums.this.albumArtBitmap == null) {
                                Albums.this.albumArt.setImageDrawable(Albums.this.getResources().getDrawable(R.drawable.albumart2));
                                return;
                            } else {
                                Albums.this.albumArt.setImageBitmap(Albums.this.albumArtBitmap);
                                return;

                            }
                        } else {
                            // URIs with any other scheme get the placeholder image.
                            Albums.this.albumArt.setImageDrawable(Albums.this.getResources().getDrawable(R.drawable.albumart2));
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Timer runs its tasks on its own background thread, so this task only posts the update to the
     * Handler created on the main thread.
     */
    class UpdateTimerTask extends TimerTask {
        UpdateTimerTask() {
        }

        public void run() {
            Albums.this.handler.post(new ArtUpdateRunnable());
        }
    }

    class PrevClickListener implements OnClickListener {
        PrevClickListener() {
        }

        public void onClick(View arg0) {
            try {
                if (bound) {
                    service.playPrevious();
                }
            } catch (Exception e) {
            }
        }
    }

    class PlayPauseClickListener implements OnClickListener {
        PlayPauseClickListener() {
        }

        public void onClick(View arg0) {
            try {
                if (bound) {
                    // Updates the flag and icon at once instead of waiting for the next tick; the
                    // tick then keeps them in line with the service.
                    if (playing) {
                        playing = false;
                        playPauseButton.setImageResource(R.drawable.playselector);
                        service.pause();
                        return;
                    }
                    playing = true;
                    playPauseButton.setImageResource(R.drawable.pauseselector);
                    // Resuming is done by calling playSong with the service's current song id.
                    service.playSong(service.getCurrentSongId());
                }
            } catch (Exception e) {
            }
        }
    }

    class NextClickListener implements OnClickListener {
        NextClickListener() {
        }

        public void onClick(View arg0) {
            try {
                if (bound) {
                    service.playNext();
                }
            } catch (Exception e) {
            }
        }
    }

    class MenuButtonClickListener implements OnClickListener {

        class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
            MenuItemListener() {
            }

            /**
             * Each branch opens a screen or a dialog; exceptions are dropped and false is returned
             * for every item.
             */
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item.getItemId() == R.id.sleeptimer) {
                        confirmSleepTimer();
                    } else if (item.getItemId() == R.id.equalizer) {
                        try {
                            // Mode 2 uses the system equalizer panel
                            if (service.getEqToUse() == 2) {
                                intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                                try {
                                    // No animation, which matches the zero transition set in onPause.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                } catch (Exception e) {
                                }
                                // Starts the panel only when some installed app handles the
                                // action; otherwise a toast reports it.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Any other equalizer mode opens the in-app Equalizer screen.
                                intent = new Intent(getApplicationContext(), Equalizer.class);
                                try {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                } catch (Exception e) {
                                }
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                    } else if (item.getItemId() == R.id.settings) {
                        try {
                            intent = new Intent(getApplicationContext(), Settings.class);
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            } catch (Exception e) {
                            }
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    } else if (item.getItemId() == R.id.about) {
                        try {
                            intent = new Intent(getApplicationContext(), About.class);
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            } catch (Exception e) {
                            }
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                return false;
            }
        }

        MenuButtonClickListener() {
        }

        public void onClick(View v) {
            try {
                // Anchored to the tapped three-dots view; the listener is attached after show and
                // still receives clicks while the menu is open.
                PopupMenu popup = new PopupMenu(Albums.this, v);
                getMenuInflater().inflate(R.menu.popupmenu16, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new MenuItemListener());
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Linear scan of the genre's song ids; with genre null the call throws, the catch swallows it
     * and the result is false.
     */
    public boolean isSongInGenre(long song_id) {
        try {
            ArrayList<Long> songIds = genre.getSongIds();
            for (int i = 0; i < songIds.size(); i++) {
                if (song_id == songIds.get(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Matches on album name and artist. Any exception gives false.
     */
    public boolean isAlbumInGenre(String album, String artist) {
        // getPath holds the artist here, because refreshAlbums builds each Album with the artist
        // in that slot.
        try {
            for (int i = 0; i < genreAlbums.size(); i++) {
                if (genreAlbums.get(i).getName().equals(album) && genreAlbums.get(i).getPath().equals(artist)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the album id from the AlbumViewHolder tag on the clicked grid cell and passes it to
     * AlbumSongs as "albumid".
     */
    public void albumclicked(View v) {
        try {
            long album_id = ((AlbumViewHolder) v.getTag()).albumId;
            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            intent.putExtra("albumid", album_id);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void backClicked(View v) {
        // Closes this screen only; the service keeps running.
        finish();
    }

    /**
     * Opens the full PlayerActivity when the bottom bar is tapped.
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
     * Rebuilds the album list from the service's songs each call; the grid's scroll position is
     * kept across the rebuild.
     */
    public void refreshAlbums() {
        try {
            // setAdapter below replaces the grid's contents, so the scroll state is saved now and
            // restored at the end.
            gridState = grid.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            songs = service.getSongs();
            // Title order by comparing upper-cased titles; songs are added to albums in this
            // order, so each album's song 0 is its first title alphabetically.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song p1, Song p2) {
                    return p1.getTitle().toUpperCase().compareTo(p2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }

        try {
            // Group songs into albums by album name and artist
            albums = new ArrayList();
            // Each song scans the albums built so far, so the work grows with songs times albums;
            // e.g. "Live" by P and "Live" by Q become two albums, while two "Live" songs by P
            // share one.
            for (int i = 0; i < songs.size(); i++) {
                boolean found = false;
                for (int j = 0; j < albums.size(); j++) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName()) && songs.get(i).getArtist().equals(albums.get(j).getPath())) {
                        found = true;
                        albums.get(j).addSong(songs.get(i));
                        break;
                    }
                }
                if (!found) {
                    // A new album takes its id from the first song that creates it.
                    albums.add(new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist()));
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(albums, new Comparator<Album>() {
                public int compare(Album p1, Album p2) {
                    return p1.getName().toUpperCase().compareTo(p2.getName().toUpperCase());
                }
            });
            // Falls back to name order when the service throws or gives no sort setting.
            String sortby = "";
            try{
                sortby=service.getSortAlbums();
            }catch(Exception e){
                sortby="";
            }
            if(sortby.equals("date")){
                // Newest first, by the date of each album's first song
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album p1, Album p2) {
                        // p2 minus p1 gives descending order; dates 200 and 100 put the album
                        // dated 200 first.
                        return (int) (p2.getSong(0).getDateAdded() - p1.getSong(0).getDateAdded());
                    }
                });
            }
        } catch (Exception e) {
        }
        // Artist mode keeps albums whose artist equals artist exactly; a null artist matches none
        // and gives an empty grid.
        if (genreId == -1) {
            try {
                artistAlbums = new ArrayList<Album>();
                for (int i = 0; i < albums.size(); i++) {
                    if (albums.get(i).getPath().equals(artist)) {
                        artistAlbums.add(albums.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }else{
            // Genre mode needs the genre object, since only it holds the song ids used to pick
            // albums.
            genres = service.getGenres();

            // If no genre has this id, genre stays null. isSongInGenre then returns false for
            // every song and the list is empty.
            for (int i = 0; i < genres.size(); i++) {
                if (genreId == genres.get(i).getId()) {
                    genre = genres.get(i);
                    break;
                }
            }

            // An album is shown when at least one of its songs is in the genre.
            genreAlbums = new ArrayList();
            for (int i = 0; i < albums.size(); i++) {
                for (int j = 0; j < albums.get(i).getSongCount(); j++) {
                    if (isSongInGenre(albums.get(i).getSong(j).getId())) {
                        // Prevents one album being added once per matching song. The check is by
                        // name and artist, as the albums are grouped.
                        if (!isAlbumInGenre(albums.get(i).getName(), albums.get(i).getPath())) {
                            genreAlbums.add(albums.get(i));
                        }
                    }
                }
            }
        }
        try {
            // The same adapter class serves both modes; only the list passed in differs.
            if (genreId == -1) {
                adapter = new AlbumAdapter(this, artistAlbums);
            } else {
                adapter = new AlbumAdapter(this, genreAlbums);
            }
            grid.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            String msg;
            // The count picks the singular string only for exactly one album, so 0 and 2 both use
            // the plural one, e.g. the artist name, " : ", "3" and the plural string.
            if (genreId == -1) {
                msg = Integer.toString(artistAlbums.size());
                if (artistAlbums.size() == 1) {
                    msg = msg + " " + getResources().getString(R.string.album);
                } else {
                    msg = msg + " " + getResources().getString(R.string.albums);
                }
                headerText.setText(artist + " : " + msg);
            } else {
                msg = Integer.toString(genreAlbums.size());
                if (genreAlbums.size() == 1) {
                    msg = msg + " " + getResources().getString(R.string.album);
                } else {
                    msg = msg + " " + getResources().getString(R.string.albums);
                }
                // With genre null this throws, and the catch leaves the header text as it was.
                headerText.setText(genre.getName() + " : " + msg);
            }
        } catch (Exception e) {
        }

        try {
            // Restores the scroll position saved at the start, after the new adapter is in place.
            grid.onRestoreInstanceState(gridState);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only acts while bound; a nonzero getSleepDelay means a timer is already running and the user
     * is asked to cancel it first.
     */
    public void confirmSleepTimer() {
        try {
            if (this.bound) {
                if (this.service.getSleepDelay() != 0) {
                    android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                    mBuilder.setTitle(getResources().getString(R.string.timer_already_set));
                    // Milliseconds are shown in whole minutes by integer division, so 1,500,000 ms
                    // shows 25 and 90,000 ms shows 1.
                    mBuilder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(this.service.getSleepDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    mBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes stops the timer, then opens the entry dialog for a new one.
                            service.cancelSleepTimer();
                            showSleepTimerDialog();
                            dialog.cancel();
                        }
                    });
                    // No leaves the running timer unchanged.
                    mBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    mBuilder.show();
                    return;
                }
                // No timer is running, so the entry dialog opens straight away.
                showSleepTimerDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a minute count and starts the service's sleep timer when the value is in range.
     */
    public void showSleepTimerDialog() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // A digits-only keyboard.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }
            android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            mBuilder.setTitle(getResources().getString(R.string.sleep_timer_2));
            mBuilder.setView(input);
            mBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    long sleeptime = 0;
                    try {
                        // Empty or non-numeric text throws here, which leaves sleeptime at 0 with
                        // no toast and no timer.
                        sleeptime = Long.parseLong(input.getText().toString());
                        if (sleeptime < 1 || sleeptime > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    // Accepts 1 to 600 minutes and converts to milliseconds, e.g. 30 becomes
                    // 1,800,000; bound is checked again because the service can go away while the
                    // dialog is open.
                    if (sleeptime > 0 && sleeptime <= 600 && bound) {
                        service.startSleepTimer(sleeptime * 60000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " +Long.toString(sleeptime)+" "+ getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            mBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            mBuilder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Picks background, header and bottom bar images from the "theme" preference, defaulting to 0.
     */
    public void applyTheme() {
        try {
            theme = themePrefs.getInt("theme", 0);
            if (theme >= 0 && theme < 4) {
                backImage.setImageResource(backgrounds[theme]);
                header.setBackgroundResource(headers[theme]);
                bottom.setBackgroundResource(headers[theme]);
            } else if (theme >= 100 && theme < 103) {
                // e.g. theme 101 uses index 1 of both extra arrays.
                backImage.setImageResource(extraBackgrounds[theme - 100]);
                header.setBackgroundResource(extraHeaders[theme - 100]);
                bottom.setBackgroundResource(extraHeaders[theme - 100]);
            } else if (theme == -1) {
                // Custom wallpaper chosen by the user
                File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // When the custom file is missing nothing is changed, so the views keep their
                // current images.
                if (imgFile.exists()) {
                    BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                    backImage.setImageDrawable(background);
                    header.setBackgroundResource(headers[0]);
                    bottom.setBackgroundResource(headers[0]);
                }
            } else {
                // Unknown theme values fall back to the first built-in set.
                backImage.setImageResource(backgrounds[0]);
                header.setBackgroundResource(headers[0]);
                bottom.setBackgroundResource(headers[0]);
            }
        } catch (Exception e) {
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);
        try {
            // Must be non-null before the first tick, which calls toString on it when comparing
            // URIs.
            this.currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        this.root = (LinearLayout) findViewById(R.id.root);
        this.backImage = (ImageView) findViewById(R.id.back_img);
        this.header = (LinearLayout) findViewById(R.id.header);
        this.bottom = (LinearLayout) findViewById(R.id.bottom);
        this.grid = (GridView) findViewById(R.id.grid);
        try {
            // Theme and general settings live in separate preference files; the editor is kept for
            // writes.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // Defaults to false, so the screen may sleep unless the user turned this on.
            this.keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }
        try {
            if (this.keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
        this.prevButton = (ImageView) findViewById(R.id.prev);
        this.playPauseButton = (ImageView) findViewById(R.id.playpause);
        this.nextButton = (ImageView) findViewById(R.id.next);
        this.prevButton.setOnClickListener(new PrevClickListener());
        this.playPauseButton.setOnClickListener(new PlayPauseClickListener());
        this.nextButton.setOnClickListener(new NextClickListener());
        this.dotsButton = (ImageView) findViewById(R.id.dots);
        this.dotsButton.setOnClickListener(new MenuButtonClickListener());
        this.headerText = (TextView) findViewById(R.id.headertxt);
        this.albumArt = (ImageView) findViewById(R.id.albumart);
        this.songText = (TextView) findViewById(R.id.songname);
        this.artistText = (TextView) findViewById(R.id.artistname);
        try {
            // If the font cannot be loaded the text views keep the default typeface.
            this.typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            this.headerText.setTypeface(this.typeface);
            this.songText.setTypeface(this.typeface);
            this.artistText.setTypeface(this.typeface);
        } catch (Exception e) {
        }
        this.timer = new Timer();
        this.handler = new Handler();
        this.updateTask = new UpdateTimerTask();
        // No initial delay and a 100 ms period, about ten ticks a second; ticks before binding do
        // nothing because the runnable checks bound.
        this.timer.schedule(this.updateTask, 0, 100);
    }

    public void onDestroy() {
        try {
            // Stops the timer thread; without this it would keep posting updates after the
            // activity is gone.
            this.timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        try {
            // Zero animations, so leaving this screen shows no transition.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        // Called on each resume so a theme preference changed elsewhere shows when the user
        // returns.
        applyTheme();
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onStart() {
        super.onStart();
        try {
            this.serviceIntent = new Intent(this, MainService.class);
            // Starting the service as well as binding keeps it running after this screen unbinds
            // in onStop.
            startService(this.serviceIntent);
            // Skips a second bind when a connection is already in place.
            if (!this.bound) {
                bindService(this.serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    public void onStop() {
        try {
            if (this.bound) {
                unbindService(this.serviceConnection);
                // Cleared here because onServiceDisconnected is not called for a normal unbind.
                this.bound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }
}
