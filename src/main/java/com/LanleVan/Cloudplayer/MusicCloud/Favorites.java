/*
 * Shows the user's favorite songs from a bound MainService as a list inside a single-page
 * ViewPager, and lets the user play, queue, share, delete or otherwise act on each song. When the
 * service connects, refreshList does several things: it pulls all songs and the favorite ids,
 * builds and sorts the favorites list, and pushes the matching id array back as the play queue
 * while the service's source is the favorites list. Row taps, the long-press menu and the overflow
 * menu route through small methods, and most of them check serviceBound before calling the
 * service. A 100 ms timer posts to the main thread to mirror the service's play state, title,
 * artist and album art in the bottom bar. The service is started and bound in onStart and unbound
 * in onStop, and the theme is reapplied in onResume.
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
import android.net.Uri;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * All callbacks below share these fields; the service calls go through the service field, which is
 * usable only while serviceBound is true.
 */
public class Favorites extends AppCompatActivity {
    /**
     * Assigned in onServiceConnected; most callers check serviceBound rather than null before
     * using it.
     */
    MainService service;
    /**
     * isPlaying mirrors the service's play state and is updated by the refresh task and, ahead of
     * the service, by the play/pause button. playingFromUri forces a restart in favsongclicked and
     * playSong. keepScreenOn is read once from the settings prefs in onCreate.
     */
    boolean serviceBound = false, isPlaying = false, keepScreenOn = false, playingFromUri = false, artLoaded = false;
    /**
     * Starts at -1, so the first refresh tick normally sees a change and fills in the bottom bar.
     */
    long lastSongId = -1;
    Intent serviceIntent, intent;
    /**
     * Last URI reported by the service; each refresh tick compares it as a string to detect a
     * track change.
     */
    Uri currentUri;
    Bitmap albumBitmap;
    /**
     * All songs from the service, sorted by upper-cased title in refreshList; showDetails searches
     * this list, not favorites.
     */
    ArrayList<Song> songs;
    /**
     * Favorites in display order; favoriteIds is rebuilt from it, so the two stay index-aligned.
     */
    ArrayList<Song> favorites;
    ArrayList<Long> favoriteIdList;
    ListView listView;
    FavoritesAdapter adapter;
    SharedPreferences settingsPrefs, themePrefs;
    SharedPreferences.Editor settingsEditor;
    /**
     * Scroll state of listView, captured at the start of refreshList and restored at its end so
     * that replacing the adapter does not jump back to the top.
     */
    Parcelable listState = null;

    //for background
    LinearLayout rootLayout;
    /**
     * Theme selector from the themesettings prefs. Values 0 to 3 index backgrounds and headers,
     * 100 to 102 index the alternate arrays after subtracting 100, and -1 selects a custom
     * wallpaper file.
     */
    int themeIndex = 0;
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] headers = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    int[] alternateBackgrounds = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] alternateHeaders = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};
    LinearLayout headerLayout, bottomLayout;
    ImageView backImage;

    //pagers and other views
    Typeface typeface;
    LayoutInflater inflater;
    ViewPager viewPager;
    FavoritesPagerAdapter pagerAdapter;
    TextView headerText, songNameText, artistNameText;
    ImageView albumArt, prevButton, playPauseButton, nextButton, dotsButton;

    //for refersh
    Timer refreshTimer;
    Handler handler;
    TimerTask refreshTask;
    /**
     * Ids of the favorites in displayed order; handed to service.setQueue so that playback follows
     * the list order.
     */
    long[] favoriteIds;

    int spare = 0;

    /**
     * Pager adapter with one page, whose view is the shared listView built in onCreate.
     */
    public class FavoritesPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A single page means listView is attached to the pager at most once at a time, since
            // a view cannot have two parents.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createPage(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        public View createPage(int position) {
            return getPageView(position);
        }
    }
    /**
     * Every position maps to listView; only position 0 is ever requested, because getCount returns
     * 1.
     */
    public View getPageView(int position) {
        switch (position) {
            default: return listView;
            case 0: return listView;
        }
    }
    /**
     * Click handler wired from the layout; closes this screen.
     */
    public void backClicked(View view) {
        finish();
    }
    /**
     * Click handler for the bottom bar; opens the player without a transition animation, the same
     * as openPlayer.
     */
    public void bottomClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            // addFlags is wrapped on its own, so a failure there still lets the activity start.
            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }
    /**
     * refreshList reads the service field directly, so it works as soon as service is assigned,
     * even though serviceBound is set only after it returns.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder)iservice;
                service = localBinder.getService();
            } catch (Exception e) {}
            refreshList();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the flag; the service field keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Reads the stored theme on every call, so a change made in another screen takes effect when
     * this activity resumes. For example, theme 101 uses alternateBackgrounds[1] and
     * alternateHeaders[1], and theme 7 falls to the default branch. With -1 and no wallpaper file,
     * none of the three views is changed.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            // The ranges are checked before indexing, so any other value, including 4 to 99, falls
            // to the default branch instead of going out of bounds.
            if (themeIndex >=0 && themeIndex < 4) {
                backImage.setImageResource(backgrounds[themeIndex]);
                headerLayout.setBackgroundResource(headers[themeIndex]);
                bottomLayout.setBackgroundResource(headers[themeIndex]);
            } else if (themeIndex >=100 && themeIndex < 103) {
                backImage.setImageResource(alternateBackgrounds[themeIndex - 100]);
                headerLayout.setBackgroundResource(alternateHeaders[themeIndex - 100]);
                bottomLayout.setBackgroundResource(alternateHeaders[themeIndex - 100]);
            } else if (themeIndex == -1) {
                // The custom wallpaper is decoded at full size from external storage; the header
                // and bottom bars use the first standard header.
                File f = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bitmap));
                    headerLayout.setBackgroundResource(headers[0]);
                    bottomLayout.setBackgroundResource(headers[0]);
                }
            } else {
                backImage.setImageResource(backgrounds[0]);
                headerLayout.setBackgroundResource(headers[0]);
                bottomLayout.setBackgroundResource(headers[0]);
            }
        } catch (Exception e) {}
    }
    /**
     * Shared by favsongclicked and playSong after they start playback; the player opens without
     * animation.
     */
    public void openPlayer() {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }
    /**
     * Click handler for a row view whose tag is a SongViewHolder. The favorites queue is installed
     * only when the service reports another source; when the source is already Favorites,
     * refreshList keeps the queue in step. The player opens even if restarting playback threw.
     */
    public void favsongclicked(View view) {
        try {
            if (serviceBound) {
                try {
                    // Compares against the same source string set just below, which refreshList
                    // and removeFavorite also check.
                    if (!service.getSourceName().equals("Favorites")) {
                        service.setQueue(favoriteIds);
                        service.setSourceName("Favorites");
                    }
                } catch (Exception e) {}
                try {
                    // The song is only restarted if it differs from the current one, nothing is
                    // playing, or playingFromUri is set. Otherwise the player just opens on the song
                    // already playing.
                    if (service.getCurrentSongId() != ((SongViewHolder)view.getTag()).songId || !isPlaying || playingFromUri) {
                        service.playSong(((SongViewHolder)view.getTag()).songId);
                    }
                } catch (Exception e) {}
                openPlayer();
            }
        } catch (Exception e) {}
    }
    /**
     * Unlike favsongclicked, always reinstalls the favorites queue and source name before applying
     * the same restart check.
     */
    public void playSong(long songid) {
        try {
            if (serviceBound) {
                service.setQueue(favoriteIds);
                service.setSourceName("Favorites");
                if (service.getCurrentSongId() != songid || !isPlaying || playingFromUri) {
                    service.playSong(songid);
                }
                openPlayer();
            }
        } catch (Exception e) {}
    }
    /**
     * Hands the id to the service's setPendingSong; the toast confirms that the song will play
     * next.
     */
    public void playNext(long songid) {
        try {
            if (serviceBound) {
                service.setPendingSong(songid);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT ).show();
        } catch (Exception e) {}
    }
    /**
     * After the service drops the id, refreshList rebuilds favorites and favoriteIds, and the
     * queue is replaced so that a favorites-sourced queue no longer holds the removed song.
     */
    public void removeFavorite(long songid) {
        try {
            if (serviceBound) {
                service.removeFavorite(songid);
                refreshList();
                if (service.getSourceName().equals("Favorites")) {
                    service.setQueue(favoriteIds);
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Shares the MediaStore content URI built from the id rather than a file path; the chooser
     * lets the user pick the target app.
     */
    public void shareSong(long songid) {
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songid);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {}
    }
    /**
     * Rebuilds the whole list from the service. Each stage has its own try, so a failing stage
     * does not stop the later ones, which then work on whatever the fields still hold. The header
     * count, the id array and the adapter all come from favorites, so they agree with one another.
     */
    public void refreshList() {
        //getting and saving the listview position
        try { listState = listView.onSaveInstanceState(); } catch (Exception e) {}

        //getting the songs list first
        try {
            songs = service.getSongs();
            // Upper-casing both titles makes the sort ignore case; a throw from a missing title is
            // swallowed by the surrounding try.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {}

        //collecting the favorite songs in a new arraylist and sorting them
        try {
            // Keeps the order of the service's favorite ids: for each id, the first song with that
            // id is added. Ids with no matching song are left out, so favorites can be shorter
            // than favoriteIdList. The cost is ids times songs comparisons.
            favorites = new ArrayList<>();
            favoriteIdList = service.getFavIds();
            for (int i = 0; i < favoriteIdList.size(); i++) {
                for (int ii = 0; ii < songs.size(); ii++) {
                    if (favoriteIdList.get(i) == songs.get(ii).getId()) {
                        favorites.add(songs.get(ii));
                        break;
                    }
                }
            }
            // sortby stays empty if the service call fails, so no branch matches and the id order
            // is kept; a stored value of defaultorder behaves the same way.
            String sortby = "";
            try { sortby = service.getSortFav(); } catch (Exception e) {}
            if (sortby.equals("name")) {
                // Collections.sort is stable, so songs with equal keys keep the favorite-id order
                // within each sort.
                Collections.sort(favorites, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                    }
                });
            } else if (sortby.equals("date")) {
                Collections.sort(favorites, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Newest first: for a with 100 and b with 200 the result is 100, which is
                        // positive, so b sorts ahead of a.
                        return (int)(b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sortby.equals("album")) {
                Collections.sort(favorites, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            } else if (sortby.equals("artist")) {
                Collections.sort(favorites, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {}

        //creating and setting id list
        try {
            // Built after sorting, so favoriteIds[i] is the id of the song shown at list position
            // i.
            favoriteIds = new long[favorites.size()];
            for (int i = 0; i < favorites.size(); i++) {
                favoriteIds[i] = favorites.get(i).getId();
            }
        } catch (Exception e) {}

        //creating and setting adapter
        try {
            // A new adapter replaces the old one on each refresh; the saved listState restores the
            // scroll position afterwards.
            adapter = new FavoritesAdapter(this, favorites);
            listView.setAdapter(adapter);
        } catch (Exception e) {}
        //setting up queue
        try {
            // Touches the queue only while the favorites list is the active source, so playback
            // from other sources is left alone.
            if (service.getSourceName().equals("Favorites")) {
                service.setQueue(favoriteIds);
            }
        } catch (Exception e) {}

        //updating ui
        try {
            String number = Integer.toString(favorites.size());
            String songCount = "";
            // Zero uses the plural form: 0 songs, 1 song, 2 songs.
            if (favorites.size() == 1) {
                songCount = number + " " + getResources().getString(R.string.song);
            } else {
                songCount = number + " " + getResources().getString(R.string.songs);
            }
            headerText.setText(getResources().getString(R.string.favorites) + " : " + songCount);

        } catch (Exception e) {}

        //restoring listview position
        try { listView.onRestoreInstanceState(listState); } catch (Exception e) {}
    }


    /**
     * Builds a popup from popupmenu7 plus one item per playlist in group 1, whose item id is the
     * playlist's index and whose order is that index plus one. A click on makeplaylist opens the
     * create dialog; any other item id is passed on as a playlist index, and addToPlaylist
     * resolves it against the service's list at click time.
     */
    public void showPlaylistMenu(final long songid, final View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(Favorites.this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
            try {
                if (serviceBound) {
                    for (int x = 0; x < service.getPlaylists().size(); x++) {
                        popupMenu.getMenu().add(1, x, x + 1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(x).getName());
                    }
                }
            } catch (Exception e) {}
            // The listener is attached after show; this still works because clicks arrive later on
            // the main thread.
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylistDialog();
                        } else {
                            addToPlaylist(songid, item.getItemId());
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }
    /**
     * index is a position in service.getPlaylists() and is converted to that playlist's own id
     * before adding. An out-of-range index throws, and the exception is swallowed without a toast.
     */
    public void addToPlaylist(long songid, int index) {
        try {
            if (serviceBound) {
                service.addToPlaylist(songid, service.getPlaylists().get(index).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_SHORT ).show();
            }
        } catch (Exception e) {}
    }
    /**
     * An empty name is ignored, and any other text becomes a new playlist through the service.
     */
    public void showCreatePlaylistDialog() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            final EditText editText = new EditText(this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            alert.setTitle(getResources().getString(R.string.create_playlist));
            alert.setView(editText);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String plName = editText.getText().toString();
                    if (serviceBound && !plName.equals("")) {
                        service.createPlaylist(plName);
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {}
    }
    /**
     * Setting the system default ringtone needs the write-settings permission. If the call fails
     * on API 23 or above without that permission, the user sees a toast and is sent to this
     * package's write-settings screen; below API 23 the failure passes silently. The user has to
     * choose the action again after granting.
     */
    public void setAsRingtone(long songid) {
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songid);
            RingtoneManager.setActualDefaultRingtoneUri(Favorites.this, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG ).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanleVan.Cloudplayer.MusicCloud"));
                        startActivity(intent);
                    }
                }
            } catch (Exception e1) {}
        }
    }
    /**
     * Looks the id up in all songs, not just favorites, and shows nothing if it is absent.
     * Duration, size and bit rate come from the Song record and the file. Sample rate and channel
     * count come from the first track's format and show 0 when unavailable.
     */
    public void showDetails(long songid) {
        try {
            boolean songFound = false;
            Song thesong = null;
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == songid) {
                    thesong = songs.get(i);
                    songFound = true;
                    break;
                }
            }
            if (!songFound) {
                return;
            }

            final LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detailslayout, null);
            TextView name, album, artist,  dur, size, file, dir, samplerate, bitrate, chnls;
            name = (TextView) mainLayout.findViewById(R.id.name);
            album = (TextView) mainLayout.findViewById(R.id.album);
            artist = (TextView) mainLayout.findViewById(R.id.artist);
            dur = (TextView) mainLayout.findViewById(R.id.dur);
            samplerate = (TextView) mainLayout.findViewById(R.id.samplerate);
            chnls = (TextView) mainLayout.findViewById(R.id.chnls);
            bitrate = (TextView) mainLayout.findViewById(R.id.bitrate);
            file = (TextView) mainLayout.findViewById(R.id.file);
            dir = (TextView) mainLayout.findViewById(R.id.dir);
            size = (TextView) mainLayout.findViewById(R.id.size);
            long duration = 0;
            String durationText = "";

            //getting and setting duration text
            duration = thesong.getDuration() / 1000;
            long minutes = duration/60;
            long seconds = duration%60;
            if (seconds < 10) {
                durationText = Long.toString(minutes) + ":" + "0" + Long.toString(seconds);
            } else {
                durationText = Long.toString(minutes) + ":" + Long.toString(seconds);
            }

            name.setText(thesong.getTitle());
            album.setText(thesong.getAlbum());
            artist.setText(thesong.getArtist());
            dur.setText(durationText);
            File f = new File(thesong.getPath());
            long fileSize = f.length();
            // Integer division followed by a divide by 10.0 leaves one decimal place; for example,
            // 5242880 bytes / 104857 = 50, then 50 / 10.0 = 5.0 MB.
            String fileSizeInMb = Float.toString((int)(fileSize / 104857) / 10.0f) + " MB";
            file.setText(f.getName());
            dir.setText(f.getParent());
            size.setText(fileSizeInMb);

            // If setDataSource fails, getTrackFormat throws and format stays null, so both
            // getInteger calls fail and their values stay 0.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(thesong.getPath());
            } catch (Exception e) {}
            MediaFormat format = null;
            try { format = extractor.getTrackFormat(0); } catch (Exception e) {}
            // Released right after reading the format, since only the format is used.
            extractor.release();
            int bitRate = 0, sampleRate = 0, channels = 0;
            try {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {}
            try {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {}
            // Estimates the rate from file size and duration as bytes × 8000 / (ms × 1024). For
            // example, 5242880 bytes over 240000 ms gives 41943040000 / 245760000, which truncates
            // to 170 kbps. A zero duration throws ArithmeticException, and the rate stays 0.
            long bitsize = fileSize * 8000;
            try {
                bitRate = (int)(bitsize / (thesong.getDuration() * 1024));
            } catch (Exception e) {}

            //setting those values
            samplerate.setText(Integer.toString(sampleRate) + " Hz");
            bitrate.setText(Integer.toString(bitRate) + " kbps");
            chnls.setText(Integer.toString(channels));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(mainLayout);
            builder.show();
        } catch (Exception e) {}
    }
    /**
     * Asks for confirmation before calling service.deleteSong, then refreshList rebuilds the list.
     * Pressing OK while unbound only closes the dialog.
     */
    public void showDeleteDialog(final long songId) {
        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (serviceBound) {
                        service.deleteSong(songId);
                        refreshList();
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
        } catch (Exception e) {}
    }
    /**
     * Entry point from the overflow menu; does nothing while the service is unbound.
     */
    public void showSleepTimer() {
        try {
            if (serviceBound) {
                // A running timer must be confirmed away first. Answering yes cancels it and
                // opens the input dialog again.
                if (service.getSleepDelay() != 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    alert.setTitle(getResources().getString(R.string.timer_already_set));
                    // getSleepDelay() is treated as milliseconds and divided by 60000 for the
                    // minutes shown, so 1800000 shows 30 minutes.
                    alert.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    // Cancels first and then opens the input dialog, so a new timer is only set
                    // after the old one is cancelled.
                    alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            service.cancelSleepTimer();
                            showSleepTimerInput();
                            dialog.cancel();
                        }
                    });
                    alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else {
                    showSleepTimerInput();
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Numeric input in minutes. Input outside 1 to 600 shows a warning and starts nothing; input
     * that fails to parse leaves value at 0 and closes without a message.
     */
    public void showSleepTimerInput() {
        try {
            final EditText editText = new EditText(this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try { editText.setInputType(InputType.TYPE_CLASS_NUMBER); } catch (Exception e) {}

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.sleep_timer_2));
            alert.setView(editText);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    long value = 0;
                    try {
                        value = Long.parseLong(editText.getText().toString());
                        if (value < 1 || value > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {}
                    // Same range as the warning above; starting the timer also needs a bound
                    // service.
                    if (value > 0 && value <= 600 && serviceBound) {
                        // Converts minutes to milliseconds: 30 gives 30 × 60 × 1000 = 1800000.
                        service.startSleepTimer(value * 60 * 1000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(value) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {}
    }
    /**
     * Shows the sort choices as a RadioGroup whose children 0 to 4 stand for name, defaultorder,
     * date, album and artist, so the child order in the layout has to match. The current choice is
     * checked before the change listener is attached, so this pre-check does not call
     * setSortOrder. Tapping the button that is already checked fires no change and leaves the
     * dialog open.
     */
    public void showSortDialog() {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            final RadioGroup dialogLayout = (RadioGroup) layoutInflater.inflate(R.layout.sortfav, null);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_favorites));
            builder.setView(dialogLayout);
            // show() returns the dialog, which the listener later closes.
            final AlertDialog dialog = builder.show();

            //automatically checking the right radio button
            String sortby = "";
            try { sortby = service.getSortFav(); } catch (Exception e) {}
            try {
                if (sortby.equals("name")) {
                    RadioButton radioButton = (RadioButton) dialogLayout.getChildAt(0);
                    radioButton.setChecked(true);
                } else if (sortby.equals("defaultorder")) {
                    RadioButton radioButton = (RadioButton) dialogLayout.getChildAt(1);
                    radioButton.setChecked(true);
                } else if (sortby.equals("date")) {
                    RadioButton radioButton = (RadioButton) dialogLayout.getChildAt(2);
                    radioButton.setChecked(true);
                } else if (sortby.equals("album")) {
                    RadioButton radioButton = (RadioButton) dialogLayout.getChildAt(3);
                    radioButton.setChecked(true);
                } else if (sortby.equals("artist")) {
                    RadioButton radioButton = (RadioButton) dialogLayout.getChildAt(4);
                    radioButton.setChecked(true);
                }
            } catch (Exception e) {}
            dialogLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // Maps each radio button id back to the string that getSortFav returns,
                        // the same strings refreshList switches on.
                        if (checkedId == R.id.name) {
                            setSortOrder("name");
                        } else if (checkedId == R.id.defaultorder) {
                            setSortOrder("defaultorder");
                        } else if (checkedId == R.id.date) {
                            setSortOrder("date");
                        } else if (checkedId == R.id.album) {
                            setSortOrder("album");
                        } else if (checkedId == R.id.artist) {
                            setSortOrder("artist");
                        }
                        dialog.cancel();
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }
    /**
     * Stores the order in the service; refreshList then reads it back through getSortFav, so the
     * list and the queue are re-sorted at once.
     */
    public void setSortOrder(String order) {
        try {
            if (serviceBound) {
                service.setSortFav(order);
                refreshList();
            }
        } catch (Exception e) {}

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //activity stuff
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, loads the prefs, wires the buttons and menus and starts the refresh
        // timer. The service is bound later in onStart, so nothing here can use service yet.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        //initialising the currentUri
        try { currentUri = Uri.parse("one://one"); } catch (Exception e) {}

        //getting views
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // listView is inflated without a parent, and the pager adapter adds it as its only page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        pagerAdapter = new FavoritesPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        try {
            // Mode 0 is MODE_PRIVATE.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {}

        //keeping the screen on
        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {}

        //getting views and setting click listeners
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }
                } catch (Exception e) {}
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        // Updates isPlaying and the icon before calling the service so that the
                        // button responds at once; the refresh task corrects both if the service
                        // disagrees. Resuming replays the current id through playSong.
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
                } catch (Exception e) {}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e) {}
            }
        });
        // Overflow menu with sort, sleep timer, equalizer, settings and about entries.
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PopupMenu popupMenu = new PopupMenu(Favorites.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu9, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortfav) {
                                    showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // A value of 2 from getEqToUse() selects the system
                                        // audio-effect panel. resolveActivity is checked first, so
                                        // a device without such a panel gets a toast instead of a
                                        // failed start. Any other value opens the Equalizer
                                        // activity.
                                        if(service.getEqToUse() == 2) {
                                            intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                                            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {}
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
                                        startActivity(intent);
                                    } catch (Exception e) {}
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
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

        //getting gui components and setting typeface
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArt = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);

        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            songNameText.setTypeface(typeface);
            artistNameText.setTypeface(typeface);
        } catch(Exception e) {}

        //some listeners
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
                try {
                    PopupMenu popupMenu = new PopupMenu(Favorites.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu2, popupMenu.getMenu());
                    popupMenu.show();

                    //getting the id
                    final long songId = ((SongViewHolder)view.getTag()).songId;

                    //setting click listener
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.removefav) {
                                    removeFavorite(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showPlaylistMenu(songId, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    showDeleteDialog(songId);
                                }
                            } catch (Exception e) {}
                            return false;
                        }
                    });
                } catch (Exception e) {}
                return false;
            }
        });

        //for refresh
        refreshTimer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run()
                    {
                        // Everything is skipped while unbound; the timer keeps ticking until
                        // onDestroy cancels it.
                        if (serviceBound) {
                            //updating isplaying and button
                            try {
                                // Redraws the icon only on a change; this also settles the early
                                // update made by the play/pause button.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {}

                            //setting up songname, artistname and albumart
                            try {
                                // Track changes are detected by id or by URI string, so a new URI
                                // with the same id still reloads the text and art.
                                if (lastSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    // Recorded before the art loads, so a failure while loading is
                                    // not retried on the next tick.
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    // playingFromUri takes the service's isPlayingFromUri flag.
                                    // favsongclicked and playSong restart playback whenever it is
                                    // true, even for the song already playing.
                                    playingFromUri = service.isPlayingFromUri();

                                    //setting song and artist name
                                    songNameText.setText(service.getCurrentTitle());
                                    artistNameText.setText(service.getCurrentArtist());

                                    //setting album art
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            InputStream in = null;
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels.
                                            options.inSampleSize = 2;

                                            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            try {
                                                in = res.openInputStream(albumArtUri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                // The default art is shown when the stream cannot be
                                                // opened or the decode returns null.
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {}
                                            // With no embedded picture, rawArt is null; the length
                                            // access then throws and the default art is shown.
                                            byte[] rawArt = retriever.getEmbeddedPicture();
                                            try { retriever.release(); } catch (Exception e) {}
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        InputStream in = null;
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        try {
                                            in = res.openInputStream(albumArtUri);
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
        //executing refresh task
        refreshTimer.schedule(refreshTask, 0, 100);
    }
    /**
     * applyTheme runs on every resume, so a theme picked in another screen shows on return.
     */
    @Override
    public void onResume() {
        applyTheme();
        super.onResume();
    }
    /**
     * Starting the service before binding keeps it running after onStop unbinds; serviceBound
     * prevents a second bind.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            if (!serviceBound)
            {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
    }
    /**
     * Unbinds and clears the flag, so the refresh task and the handlers stop calling the service
     * while the activity is stopped.
     */
    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {}
        super.onStop();
    }
    /**
     * Stops the refresh timer; otherwise its thread would keep posting updates after the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        try {
            refreshTimer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }
    /**
     * Disables the exit transition animation, matching the no-animation flag on the intents this
     * activity launches.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception e) {}
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Click handler for a row's menu button. Its parent is the row view whose tag holds the
     * SongViewHolder. Offers the same actions as the long-press menu, and the button itself
     * anchors the playlist popup.
     */
    public void openMenu(final View anchor) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            getMenuInflater().inflate(R.menu.popupmenu2, popupMenu.getMenu());
            popupMenu.show();

            //getting the id
            final long songId = ((SongViewHolder)((View) anchor.getParent()).getTag()).songId;

            //setting click listener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.removefav) {
                            removeFavorite(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showPlaylistMenu(songId, anchor);
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            showDeleteDialog(songId);
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }
}
