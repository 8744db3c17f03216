/*
 * Shows one playlist's songs in a single-page ViewPager list and drives playback through the bound
 * MainService. Binding happens in onStart; once the connection arrives, the playlist id from the
 * launching intent is read and loadPlaylist builds the song list, the id array used as the play
 * queue, and the header. Tapping a row or using its popup menu queues the playlist and plays, or
 * runs per-song actions such as removing, sharing, deleting or setting a ringtone. A Timer started
 * in onCreate polls the service every 100 ms on the main thread to keep the play/pause icon, the
 * title, the artist and the album art in step. Theme images are reapplied from preferences on each
 * resume.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class Playlists2 extends AppCompatActivity {

    Typeface font;
    ImageView backImage, albumArtView, prevButton, playPauseButton, nextButton, dotsButton;
    TextView headerText, songNameText, artistNameText;
    LinearLayout rootLayout, headerLayout, bottomLayout;
    LayoutInflater inflater;
    Intent intent, serviceIntent;
    MainService service;
    /**
     * serviceBound gates every service call made from clicks and the timer. playing is a local
     * copy of the service state that the click handler flips at once and the timer corrects.
     * playingFromUri is copied from the service only when the timer sees a track change.
     */
    boolean serviceBound = false, playing = false, playingFromUri = false;
    ListView listView;
    ViewPager viewPager;
    PlaylistPagerAdapter pagerAdapter;
    Timer timer;
    TimerTask updateTask;
    Handler handler;

    /**
     * playlistSongs and songOrder are filled together by loadPlaylist, so index i of songOrder
     * holds the order value of playlistSongs[i] until the custom-order sort moves both.
     */
    ArrayList<Song> playlistSongs;
    ArrayList<Integer> songOrder;
    ArrayList<Song> allSongs;
    Playlist playlist;

    /**
     * lastSongId is compared by the update tick with the service's current id to detect a track
     * change; playlistId stays -1 until the service connects and the intent extra is read.
     */
    long lastSongId = -1, playlistId = -1;
    /**
     * Built from playlistSongs after sorting, so the service queue follows the same order as the
     * visible list.
     */
    long[] songIds;
    String playlistName;
    SongAdapter songAdapter;
    /**
     * Holds the list scroll position across a reload, so a reload after removing or deleting a
     * song keeps the user's place.
     */
    Parcelable listState = null;
    SharedPreferences themePrefs, settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    /**
     * Read from the "theme" preference. The values 0 to 3, 100 to 102 and -1 select different
     * image sources in applyTheme.
     */
    int theme = 0;
    boolean artLoaded = false;
    Bitmap albumBitmap;
    int artIndex = 0;
    Uri currentUri;
    boolean keepScreenOn = false;

    // Färger för headers och bakgrunder
    int[] themeBackgrounds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    /**
     * Indexed in parallel with themeBackgrounds by theme values 0 to 3. Index 0 is also used for
     * the custom wallpaper header and for any unrecognised theme value.
     */
    int[] themeHeaders = new int[]{R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    // Alternativa teman
    int[] altThemeBackgrounds = new int[]{R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    /**
     * Indexed by theme minus 100, so theme 101 picks index 1 from both alternative arrays.
     */
    int[] altThemeHeaders = new int[]{R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    /**
     * On connect, gets the service instance, reads the playlist id and loads the playlist; on
     * disconnect, only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder)binder;
                service = localBinder.getService();
            } catch (Exception e) {}

            try {
                // A missing extra gives -1, which is then passed to findPlaylist in loadPlaylist.
                playlistId = getIntent().getLongExtra("playlistid", -1);
            } catch (Exception e) {}

            // Runs before serviceBound is set to true, which works because loadPlaylist uses
            // service directly instead of checking the flag.
            loadPlaylist();

            serviceBound = true;
        }
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Asks for confirmation before deleting the song through the service. Any failure while
     * building or showing the dialog is swallowed.
     */
    public void confirmDeleteSong(long id) {
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(Playlists2.this);
            ad.setTitle(getResources().getString(R.string.delete_song));
            ad.setPositiveButton(getResources().getString(R.string.ok), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int arg1) {
                            if (serviceBound) {
                                service.deleteSong(id);
                                // Reloading rebuilds the list, the id queue and the header, so the
                                // deleted song disappears from all three.
                                loadPlaylist();
                            }
                            d.cancel();
                        }
                    });
            ad.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int arg1) {
                    d.cancel();
                }
            });
            ad.show();
        } catch (Exception e) {}
    }

    /**
     * Both branches return the same listView instance, so every pager position shows the one song
     * list.
     */
    public View getPageView(int position) {
        View currentView;

        if (position == 0) {
            currentView = listView;
        } else {
            currentView = listView;
        }

        return currentView;
    }

    /**
     * Serves the pager a single page. getCount is 1, and pages are matched to their objects by
     * identity with the view returned from getPageView.
     */
    public class PlaylistPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // instantiateItem adds the shared listView to the pager at index 0 and returns that
            // same view as the page key.
            View newPage = createPage(position);
            ((ViewPager)container).addView(newPage, 0);
            return newPage;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        public View createPage(int position) {
            return getPageView(position);
        }
    }

    /**
     * Looks the song up in allSongs instead of playlistSongs and returns quietly if no match is
     * found. It then fills a details layout with the tags, the file facts and the stream facts and
     * shows it in a dialog.
     */
    public void showSongDetails(long songId) {
        try {
            Song song = null;
            boolean songFound = false;
            for (int i=0;i<allSongs.size();i++) {
                if (allSongs.get(i).getId() == songId) {
                    song = allSongs.get(i);
                    songFound = true;
                    break;
                }
            }
            if (!songFound) return;

            LinearLayout songDetailsLayout = (LinearLayout)LayoutInflater
                    .from(this).inflate(R.layout.detailslayout, null);

            TextView songDetailsName = (TextView)songDetailsLayout.findViewById(R.id.name);
            TextView songDetailsAlbum = (TextView)songDetailsLayout.findViewById(R.id.album);
            TextView songDetailsArtist = (TextView)songDetailsLayout.findViewById(R.id.artist);
            TextView songDetailsDur = (TextView)songDetailsLayout.findViewById(R.id.dur);
            TextView songDetailsSr = (TextView)songDetailsLayout.findViewById(R.id.samplerate);
            TextView songDetailsChnls = (TextView)songDetailsLayout.findViewById(R.id.chnls);
            TextView songDetailsBr = (TextView)songDetailsLayout.findViewById(R.id.bitrate);
            TextView songDetailsFile = (TextView)songDetailsLayout.findViewById(R.id.file);
            TextView songDetailsDir = (TextView)songDetailsLayout.findViewById(R.id.dir);
            TextView songDetailsSize = (TextView)songDetailsLayout.findViewById(R.id.size);

            // Converts milliseconds to minutes and seconds. For example, 185000 ms is 185 s, which
            // gives mins 3 and secs 5, and the zero-pad branch turns that into "3:05".
            long mins = (song.getDuration()/1000)/60;
            long secs = (song.getDuration()/1000)%60;

            String duration;
            if (secs < 10) {
                duration = Long.toString(mins) + ":0" + Long.toString(secs);
            } else {
                duration = Long.toString(mins) + ":" + Long.toString(secs);
            }

            songDetailsName.setText(song.getTitle());
            songDetailsAlbum.setText(song.getAlbum());
            songDetailsArtist.setText(song.getArtist());
            songDetailsDur.setText(duration);

            File file = new File(song.getPath());
            long fileLength = file.length();
            // Dividing by 104857, about a tenth of a mebibyte, gives tenths of a MB. For example,
            // 5242880 bytes / 104857 = 50, and 50/10 shows as "5.0 MB".
            int fileSizeMB = (int)(fileLength/104857L);
            float fileSize = (float)fileSizeMB/10;

            String actualFileSize = Float.toString(fileSize) + " MB";

            songDetailsFile.setText(file.getName());
            songDetailsDir.setText(file.getParent());
            songDetailsSize.setText(actualFileSize);

            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(song.getPath());
            } catch (Exception e) {}
            // Reads only the first track. If setDataSource failed above, this throws and format stays
            // null.
            MediaFormat format = null;
            try { format = extractor.getTrackFormat(0); } catch (Exception e) {}
            extractor.release();

            int bitRate = 0;
            int sampleRate = 0;
            int channels = 0;

            try {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {}

            try {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {}

            // The bit rate is bytes times 8 times 1000 over the duration in ms, times 1024, which
            // gives kilobits per second. For example, 4000000 bytes over 250000 ms is 32000000000
            // / 256000000 = 125 kbps.
            long bitsize = fileLength * 8000;

            try {
                // A zero duration throws ArithmeticException here, which is caught, so the bit
                // rate then shows as 0.
                bitRate = (int)(bitsize/(song.getDuration()*1024));
            } catch (Exception e) {}

            // When format is null or lacks a key, the caught exception leaves 0, so the dialog
            // shows "0 Hz" or "0" channels instead of failing.
            songDetailsSr.setText(Integer.toString(sampleRate) + " Hz");
            songDetailsBr.setText(Integer.toString(bitRate) + " kbps");
            songDetailsChnls.setText(Integer.toString(channels));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Playlists2.this);
            dialogBuilder.setTitle(getResources().getString(R.string.details));
            dialogBuilder.setView(songDetailsLayout);
            dialogBuilder.show();
        } catch (Exception e) {}
    }

    public void backClicked(View view) {
        finish();
    }

    /**
     * Opens the player screen exactly as openPlayer does, taking a View so it fits the
     * click-handler signature.
     */
    public void bottomClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Always replaces the service queue with this playlist's songIds and sets the source name,
     * then opens the player even when playback was not restarted.
     */
    public void playSong(long songId) {
        try {
            if (serviceBound) {
                service.setQueue(songIds);
                service.setSourceName(playlistName);

                // Restarts playback unless the tapped song is already the current one and playing.
                // When playingFromUri is set, it always restarts so the library song
                // replaces the URI source.
                if (service.getCurrentSongId() != songId || !playing || playingFromUri) {
                    service.playSong(songId);
                }
                openPlayer();
            }
        } catch (Exception e) {}
    }

    public void setAsRingtone(long songId) {
        try {
            // Builds the song's MediaStore external audio content URI from its id and writes it as
            // the system default ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(
                    Playlists2.this,
                    RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId)
            );

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // On failure, and only on Android M or later without write-settings permission, tells
            // the user and opens the system permission screen for this app's package. Other
            // failures do nothing.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(Playlists2.this)) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.write_settings_permission_required),
                            Toast.LENGTH_LONG).show();

                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.LanleVan.Cloudplayer.MusicCloud"));
                    startActivity(settingsIntent);
                }
            } catch (Exception e1) {}
        }
    }

    public void shareSong(long songId) {
        try {
            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {}
    }

    public void playNext(long songId) {
        try {
            if (serviceBound) {
                // Only marks the song as pending in the service. The confirmation toast appears
                // even when the service is not bound.
                service.setPendingSong(songId);
            }

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }

    /**
     * Rebuilds everything that depends on the playlist contents: allSongs, playlistSongs in the
     * chosen order, songIds, the adapter, the service queue when this playlist is the active
     * source, and the header text. Each stage has its own try, so a failure in one stage does not
     * stop the later stages.
     */
    public void loadPlaylist() {
        try {
            // Saved before the adapter is replaced, because setting a new adapter resets the
            // scroll.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {}

        // Hämta allSongs
        try {
            // The list is sorted by upper-cased title for a case-insensitive order. playlistSongs
            // is built from the playlist's own id order, so this sort does not set the list order.
            allSongs = service.getSongs();
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song first, Song second) {
                    return first.getTitle().toUpperCase().compareTo(second.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {}

        // Hämta playlistSongs och sortera
        try {
            playlist = service.findPlaylist(playlistId);
            songOrder = new ArrayList<Integer>();

            // Hämta låtar i spellistan från allSongs
            playlistSongs = new ArrayList<Song>();
            // Keeps the playlist's id order. An id with no match in allSongs is skipped with its
            // order value, so playlistSongs can be shorter than getSongIds().
            for (int i=0;i<playlist.getSongIds().size();i++) {
                for (int j=0;j<allSongs.size();j++) {
                    if (playlist.getSongIds().get(i) == allSongs.get(j).getId()) {
                        playlistSongs.add(allSongs.get(j));
                        songOrder.add(playlist.getSongOrder().get(i));
                        break;
                    }
                }
            }

            // Sortera eventuellt enligt inställning
            String sortPlaylistSongsBy = "";
            try {
                sortPlaylistSongsBy = service.getSortPlaylistSongs();
            } catch (Exception e) {}

            if (sortPlaylistSongsBy.equals("name")) {
                Collections.sort(playlistSongs, new Comparator<Song>() {
                    public int compare(Song first, Song second) {
                        return first.getTitle().toUpperCase().compareTo(second.getTitle().toUpperCase());
                    }
                });
            } else if (sortPlaylistSongsBy.equals("date")) {
                Collections.sort(playlistSongs, new Comparator<Song>() {
                    public int compare(Song first, Song second) {
                        // Compares second against first, so the newest dateAdded comes first.
                        return (int)(second.getDateAdded() - first.getDateAdded());
                    }
                });
            } else if (sortPlaylistSongsBy.equals("album")) {
                Collections.sort(playlistSongs, new Comparator<Song>() {
                    public int compare(Song first, Song second) {
                        return first.getAlbum().toUpperCase().compareTo(second.getAlbum().toUpperCase());
                    }
                });
            } else if (sortPlaylistSongsBy.equals("artist")) {
                Collections.sort(playlistSongs, new Comparator<Song>() {
                    public int compare(Song first, Song second) {
                        return first.getArtist().toUpperCase().compareTo(second.getArtist().toUpperCase());
                    }
                });
            } else {
                // Bubble sort on the copied order values, swapping playlistSongs in lockstep. For
                // example, order values [3,1,2] with songs [A,B,C] end as [1,2,3] with [B,C,A].
                int[] songOrderArr = new int[songOrder.size()];
                for (int i=0;i<songOrder.size();i++) {
                    songOrderArr[i] = songOrder.get(i);
                }

                // Runs as many passes as there are songs, which is enough for bubble sort to
                // finish whatever the starting order.
                for (int z=0;z<playlistSongs.size();z++) {
                    for (int i=0;i<playlistSongs.size()-1;i++) {
                        if (songOrderArr[i] > songOrderArr[i+1]) {
                            int t = songOrderArr[i];
                            songOrderArr[i] = songOrderArr[i+1];
                            songOrderArr[i+1] = t;

                            Song s = playlistSongs.get(i);
                            playlistSongs.set(i, playlistSongs.get(i+1));
                            playlistSongs.set(i+1, s);
                        }
                    }
                }
            }
        } catch (Exception e) {}

        // Sätt ihop songIds
        try {
            // The id array mirrors the final, sorted playlistSongs order. playSong and
            // plsongclicked pass it to the service as the queue.
            songIds = new long[playlistSongs.size()];
            for (int i=0;i<playlistSongs.size();i++) {
                songIds[i] = playlistSongs.get(i).getId();
            }
        } catch (Exception e) {}

        // Sätt adaptern
        try {
            // A new adapter is built on every reload instead of updating the old one, which is why
            // the scroll state is saved and restored around it.
            songAdapter = new SongAdapter(this, playlistSongs);
            listView.setAdapter(songAdapter);
        } catch (Exception e) {}

        try {
            // The source name is the playlist name plus " (Playlist)". If the service is already
            // playing from this playlist, its queue is refreshed, so removed or deleted songs
            // leave the queue too.
            playlistName = playlist.getName() + " (Playlist)";
            if (service.getSourceName().equals(playlistName)) {
                service.setQueue(songIds);
            }
        } catch (Exception e) {}

        // Sätt rubriken
        try {
            // For example, a playlist named Road with 3 songs shows "Road : 3 songs". Only a count
            // of exactly 1 uses the singular string, so an empty playlist shows "0 songs".
            String number = Integer.toString(playlistSongs.size());
            String songCount;

            if (playlistSongs.size() == 1) {
                songCount = number + " " + getResources().getString(R.string.song);
            } else {
                songCount = number + " " + getResources().getString(R.string.songs);
            }

            headerText.setText(playlist.getName() + " : " + songCount);
        } catch (Exception e) {}

        try {
            // Restores the scroll saved at the start. A null state from a failed save is caught
            // along with any other error.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {}
    }

    /**
     * With no timer running, opens the entry dialog directly; otherwise it first asks whether to
     * cancel the running timer.
     */
    public void onSleepTimerClicked() {
        try {
            if (serviceBound) {
                if (service.getSleepDelay() == 0) {
                    showSleepTimerDialog();
                } else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(Playlists2.this);
                    ad.setTitle(getResources().getString(R.string.timer_already_set));
                    // The remaining delay is shown in whole minutes. For example, 1500000 ms /
                    // 60000 gives 25.
                    ad.setMessage(getResources().getString(R.string.timer_is_running_for) + " " +
                            Long.toString(service.getSleepDelay()/(1000*60)) + " " +
                            getResources().getString(R.string.minutes) + ", " +
                            getResources().getString(R.string.do_you_want_to_cancel_timer));
                    ad.setPositiveButton(getResources().getString(R.string.yes), new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int arg1) {
                                    // Choosing yes cancels the running timer and opens the entry
                                    // dialog.
                                    service.cancelSleepTimer();
                                    showSleepTimerDialog();
                                    d.cancel();
                                }
                            });
                    ad.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int arg1) {
                            d.cancel();
                        }
                    });
                    ad.show();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Asks for the sleep time in minutes with a numeric input field. Only values from 1 to 600
     * start the timer; out-of-range numbers show a hint toast and close the dialog.
     */
    public void showSleepTimerDialog() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            try { input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); } catch (Exception e) {}

            AlertDialog.Builder ad = new AlertDialog.Builder(Playlists2.this);
            ad.setTitle(getResources().getString(R.string.sleep_timer_2));
            ad.setView(input);
            ad.setPositiveButton(getResources().getString(R.string.ok), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int arg1) {
                            long delay = 0;
                            try {
                                // Empty or non-numeric text makes parsing throw, which leaves
                                // delay at 0, so the dialog closes with no toast and no timer.
                                delay = Long.parseLong(input.getText().toString());

                                if (delay < 1 || delay > 600) {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.enter_between_1_600_minutes),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {}

                            if (delay >= 1 && delay <= 600) {
                                if (serviceBound) {
                                    // Minutes become milliseconds. For example, 30 gives
                                    // 30*60*1000 = 1800000.
                                    service.startSleepTimer(delay*60*1000);
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(delay) +
                                                    " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                                }
                            }

                            d.cancel();
                        }
                    });
            ad.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int arg1) {
                    d.cancel();
                }
            });
            ad.show();
        } catch (Exception e) {}
    }

    /**
     * Starts the player screen without an animation. The intent is kept in the shared intent
     * field, which the menu handlers also overwrite.
     */
    public void openPlayer() {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Sets the background image and the header and bottom bar backgrounds from the theme
     * preference. It is called from onResume, so a theme changed elsewhere shows when the user
     * returns.
     */
    public void applyTheme() {
        try {
            theme = themePrefs.getInt("theme", 0);

            if (theme >= 0 && theme < 4) {
                backImage.setImageResource(themeBackgrounds[theme]);
                headerLayout.setBackgroundResource(themeHeaders[theme]);
                bottomLayout.setBackgroundResource(themeHeaders[theme]);
            } else  if (theme >= 100 && theme < 103) {
                backImage.setImageResource(altThemeBackgrounds[theme-100]);
                headerLayout.setBackgroundResource(altThemeHeaders[theme-100]);
                bottomLayout.setBackgroundResource(altThemeHeaders[theme-100]);
            } else if (theme == -1) {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (file.exists()) {
                    Bitmap bitmapImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bitmapImage));

                    headerLayout.setBackgroundResource(themeHeaders[0]);
                    bottomLayout.setBackgroundResource(themeHeaders[0]);
                }
            } else {
                backImage.setImageResource(themeBackgrounds[0]);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlists2);

        try {
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {}

        rootLayout = (LinearLayout)findViewById(R.id.root);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        backImage = (ImageView)findViewById(R.id.back_img);

        inflater = LayoutInflater.from(this);

        // The list is inflated on its own, not found in the layout, because the pager adapter adds
        // it to the ViewPager as its only page.
        listView = (ListView)inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        pagerAdapter = new PlaylistPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // Hämta inställningar
        try {
            // Reads the theme and app settings stores. Only keepscreenon is read here; the editor
            // is created but not written to in this class.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();

            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {}

        // Eventuellt spela utan att avaktivera skärm
        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {}

        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }
                } catch (Exception e) {}
            }
        });

        // Flips the icon and the local flag before calling the service, so the button responds at
        // once. The update tick later reconciles the flag with service.isPlaying.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        if (playing) {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        } else {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            // Resuming is done by replaying the service's current song id, not by
                            // a separate resume call.
                            service.playSong(service.getCurrentSongId());
                        }
                    }
                } catch (Exception e) {}
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e) {}
            }
        });

        // Opens the general menu for the sleep timer, the equalizer, settings and about. Every
        // branch returns false after acting.
        dotsButton = (ImageView)findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PopupMenu menu = new PopupMenu(Playlists2.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu16, menu.getMenu());
                    menu.show();

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sleeptimer) {
                                    onSleepTimerClicked();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // An eq setting of 2 opens the system audio effect panel
                                        // if some activity can handle it, and otherwise shows a
                                        // toast; any other value opens the app's own Equalizer
                                        // screen.
                                        if (service.getEqToUse() == 2) {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception e) {}

                                            // Testa ifall ett system-EQ finns tillgängligt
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

        headerText = (TextView)findViewById(R.id.headertxt);
        albumArtView = (ImageView)findViewById(R.id.albumart);
        songNameText = (TextView)findViewById(R.id.songname);
        artistNameText = (TextView)findViewById(R.id.artistname);

        // Ladda och sätt font
        try {
            font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(font);
            songNameText.setTypeface(font);
            artistNameText.setTypeface(font);
        } catch (Exception e) {}

        // Long-pressing a row opens the per-song menu. This is the same menu and the same actions
        // as openMenu, with the song id read from the row's SongViewHolder tag.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    PopupMenu menu = new PopupMenu(Playlists2.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu4, menu.getMenu());
                    menu.show();

                    final long songId = ((SongViewHolder) view.getTag()).songId;

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.remfromplaylist) {
                                    if (serviceBound) {
                                        // The playlist is reloaded after removal so the list, the
                                        // queue and the count in the header match the service's
                                        // data.
                                        service.removeFromPlaylist(songId, playlistId);
                                        loadPlaylist();
                                    }
                                } else if (item.getItemId() == R.id.addtofav) {
                                    if (serviceBound) {
                                        service.addFavorite(songId);
                                    }

                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showSongDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    confirmDeleteSong(songId);
                                }
                            } catch (Exception e) {}

                            return false;
                        }
                    });
                } catch (Exception e) {}

                // Returning false means the long press is not reported as consumed.
                return false;
            }
        });

        // The Handler is created on the main thread in onCreate, so the Runnables posted to it
        // from the timer thread touch views on the UI thread.
        timer = new Timer();
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (serviceBound) {
                            try {
                                // Changes the icon only when the service state differs from the
                                // local flag, which avoids resetting the image every 100 ms.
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
                                // Art and text are reloaded only when the current song id or the
                                // current URI string changes; otherwise the tick only syncs the
                                // play icon.
                                if (lastSongId != service.getCurrentSongId() ||
                                        !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    playingFromUri = service.isPlayingFromUri();

                                    songNameText.setText(service.getCurrentTitle());
                                    artistNameText.setText(service.getCurrentArtist());

                                    // A content URI takes its art from the MediaStore album art
                                    // for getAlbumId, a file URI from the picture embedded in the
                                    // file, and any other scheme gets the default art. The initial
                                    // URI value uses getCurrentAlbumId instead.
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri uri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half the width and half
                                            // the height, a quarter of the pixels, to keep the
                                            // bitmap small.
                                            options.inSampleSize = 2;

                                            Uri albumArtUri = ContentUris.withAppendedId(uri, service.getAlbumId());
                                            InputStream in;
                                            try {
                                                in = res.openInputStream(albumArtUri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {}

                                            // A file with no embedded picture gives null, which
                                            // makes decodeByteArray throw on rawArt.length, and
                                            // the catch then falls back to the default art.
                                            byte[] rawArt = retriever.getEmbeddedPicture();
                                            try { retriever.release(); } catch (Exception e) {}
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            // Schemes other than content and file get the default
                                            // art image.
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        Uri uri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        // Uses getCurrentAlbumId, not the getAlbumId used in the
                                        // content-URI branch above.
                                        Uri albumArtUri = ContentUris.withAppendedId(uri, service.getCurrentAlbumId());
                                        InputStream in;
                                        try {
                                            in = res.openInputStream(albumArtUri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }

                                        if (albumBitmap == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }
                });
            }
        };

        // Runs the first tick at once and then every 100 ms until onDestroy cancels the timer.
        // Ticks keep posting while the activity is stopped but do nothing while serviceBound is
        // false.
        timer.schedule(updateTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks, so no Runnables are posted after the activity is
            // destroyed.
            timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Passing 0 for both animations removes the exit transition when the screen pauses.
            overridePendingTransition(0, 0);
        } catch (Exception e) {}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, so the new images are set by the time the
        // screen shows again.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // Starting the service before binding keeps it running after onStop unbinds. The
            // serviceBound check avoids binding twice.
            startService(serviceIntent);
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // Unbinding on stop pairs with binding on start. serviceBound is cleared here
                // because onServiceDisconnected is not called for a normal unbind.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {}
        super.onStop();
    }

    /**
     * Handles the row's menu button. The song id is read from the tag of the button's parent view,
     * which is the row holding the SongViewHolder.
     */
    public void openMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(Playlists2.this, v);
            getMenuInflater().inflate(R.menu.popupmenu4, menu.getMenu());
            menu.show();

            final long songId = ((SongViewHolder) ((View) v.getParent()).getTag()).songId;

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.remfromplaylist) {
                            if (serviceBound) {
                                service.removeFromPlaylist(songId, playlistId);
                                loadPlaylist();
                            }
                        } else if (item.getItemId() == R.id.addtofav) {
                            if (serviceBound) {
                                service.addFavorite(songId);
                            }

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDeleteSong(songId);
                        }
                    } catch (Exception e) {}

                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Handles a tap on a row. Unlike playSong, it replaces the queue and source name only when the
     * service is playing from some other source.
     */
    public void plsongclicked(View v) {
        try {
            if (serviceBound) {
                try {
                    // When the playlist is already the source, the queue is not reset, so a tap
                    // inside the current playlist keeps the existing queue.
                    if (!service.getSourceName().equals(playlistName)) {
                        service.setQueue(songIds);
                        service.setSourceName(playlistName);
                    }
                } catch (Exception e) {}

                try {
                    // Restarts only for a different song, when paused, or after URI playback.
                    // Tapping the song that is already playing just opens the player.
                    if (service.getCurrentSongId() != ((SongViewHolder) v.getTag()).songId ||
                            !playing || playingFromUri) {
                        service.playSong(((SongViewHolder) v.getTag()).songId);
                    }
                } catch (Exception e) {}

                openPlayer();
            }
        } catch (Exception e) {}
    }
}
