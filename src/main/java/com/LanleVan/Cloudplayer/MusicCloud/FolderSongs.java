/*
 * Shows the songs of one storage folder, whose path arrives as the "folderpath" intent extra, and
 * lets the user play, queue, share, delete, inspect or add them to favorites and playlists through
 * a bound MainService. onStart starts and binds the service. Once it connects, refreshSongs
 * filters the service's full song list down to that folder, sorts it, builds the parallel songIds
 * array and fills the list. Play requests hand the service that array as its queue, plus a source
 * name built from the folder path, so this folder can later tell whether it is the service's
 * current source. A 100 ms timer polls the service on the main thread to keep the bottom bar's
 * play/pause icon, title, artist and album art in step.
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
import android.support.v4.view.ViewPager;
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

public class FolderSongs extends android.support.v7.app.AppCompatActivity {
    LinearLayout rootLayout;
    ImageView backImg;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ListView songListView;
    /**
     * Art currently shown in the bottom bar. It is replaced only when the timer sees a new track,
     * and it is null whenever decoding failed, in which case the default drawable is shown
     * instead.
     */
    Bitmap albumBitmap;

    Typeface typeface;
    TextView headerText;
    ImageView albumArtView;
    TextView songNameText;
    TextView artistNameText;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;

    Intent intent;
    Intent serviceIntent;
    MainService musicService;
    /**
     * True only from the end of onServiceConnected until onStop or onServiceDisconnected. User
     * actions that touch musicService check it before doing anything.
     */
    boolean serviceBound = false;
    /**
     * Local mirror of the service's playing state. The play/pause button flips it at once, and
     * each timer tick resyncs it. playSong and flsongclicked also read it to decide whether a
     * restart is needed.
     */
    boolean isPlaying = false;
    /**
     * Copied from the service on each detected track change. A true value forces playSong and
     * flsongclicked to restart playback even for the same id.
     */
    boolean playingFromUri = false;
    /**
     * Starts at -1. The timer compares it with the service's current id to detect a track change,
     * and only then reloads title, artist and art.
     */
    long currentSongId = -1;
    Uri currentUri;
    /**
     * Ids of folderSongs in display order, index for index. This array is what the service
     * receives as its play queue for this folder.
     */
    long[] songIds;
    /**
     * Every song the service reports, sorted by title. showDetails searches this list rather than
     * folderSongs.
     */
    ArrayList<Song> songs;
    /**
     * Songs whose parent directory equals folderPath, in the chosen sort order. This is the list
     * shown on screen.
     */
    ArrayList<Song> folderSongs;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * Absolute directory path read from the launching intent when the service connects. It is also
     * part of the source name that identifies this folder to the service.
     */
    String folderPath;
    SongListAdapter songAdapter;
    int themeIndex = 0;
    SharedPreferences themePrefs;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences settingsPrefs;
    /**
     * Scroll position of songListView, saved before the adapter is replaced and restored
     * afterwards, so a refresh keeps the user's place.
     */
    Parcelable listState = null;
    boolean albumArtLoaded = false;
    int pendingScroll = 0;
    boolean keepScreenOn = false;
    ViewPager viewPager;
    LayoutInflater inflater;
    FolderPagerAdapter pagerAdapter;
    /**
     * Theme indexes 0 to 3 pick the same slot in bgThemes and headerThemes. The header drawable
     * also paints the bottom bar.
     */
    int[] bgThemes = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] headerThemes = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    /**
     * Themes 100 to 102 pick slots 0 to 2 of these two arrays after subtracting 100, e.g. theme
     * 101 uses slot 1.
     */
    int[] bgThemesExtra = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] headerThemesExtra = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    /**
     * Asks for confirmation before deleting. Only OK with a bound service deletes the song through
     * the service and rebuilds the list. Cancel, or OK while unbound, just closes the dialog.
     */
    public void deleteSong(final long songId)
    {
        try
        {
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (serviceBound)
                    {
                        musicService.deleteSong(songId);
                        // folderSongs and songIds are rebuilt only by refreshSongs, so without
                        // this call the deleted row would stay on screen and stay in the queue.
                        refreshSongs();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ex) {}
    }

    /**
     * playlistIndex is a position in the service's playlist list, not a playlist id. The real id
     * is looked up at call time. An index out of range throws inside the try, so nothing is added
     * and no toast appears.
     */
    public void addToPlaylist(long id, int playlistIndex)
    {
        try
        {
            if (serviceBound)
            {
                musicService.addToPlaylist(id, musicService.getPlaylists().get(playlistIndex).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Shows the fixed items of popupmenu7 plus one "add to" item per playlist. Each playlist item
     * uses its list index as item id and index+1 as order, e.g. three playlists give ids 0, 1, 2
     * at orders 1, 2, 3.
     */
    public void showSongMenu(long songId, View view)
    {
        try
        {
            PopupMenu popupMenu=new PopupMenu(FolderSongs.this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
            try
            {
                // While unbound, only the fixed items appear, because the playlist loop is
                // skipped.
                if (serviceBound)
                {
                    for (int i=0; i<musicService.getPlaylists().size(); i++)
                    {
                        popupMenu.getMenu().add(1, i, i+1, getResources().getString(R.string.add_to)+" "+musicService.getPlaylists().get(i).getName());
                    }
                }
            }
            catch (Exception ex) {}
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        // The create item opens the name dialog. Any other id is treated as a
                        // playlist index, which matches the ids given to the items added above.
                        if (item.getItemId() == R.id.makeplaylist)
                        {
                            showCreatePlaylistDialog();
                        }
                        else
                        {
                            addToPlaylist(songId, item.getItemId());
                        }
                    }
                    catch (Exception ex) {}
                    return false;
                }
            });

        }
        catch (Exception ex) {}
    }

    /**
     * The order is stored in the service first, because refreshSongs reads it back from there.
     * While unbound, neither the store nor the re-sort happens.
     */
    public void setSortOrder(String sortOrder)
    {
        try
        {
            if (serviceBound)
            {
                musicService.setSortFolderSong(sortOrder);
                refreshSongs();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Single-page adapter whose only page is songListView, so the ViewPager hosts the list with
     * DepthPageTransformer but has no second page to move to.
     */
    public class FolderPagerAdapter extends android.support.v4.view.PagerAdapter
    {
        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The same songListView instance is added every time. destroyItem removes it again, so
            // it never has two parents.
            View v = createPage(position);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object object)
        {
            // Identity check: the page object is the view itself, as returned by instantiateItem.
            return v == ((View) object);
        }

        public View createPage(int position)
        {
            return getPageView(position);
        }
    }

    /**
     * Both branches return songListView, so any position yields the one list.
     */
    public View getPageView(int position)
    {
        View result;

        if (position == 0)
        {
            result = songListView;
        }
        else
        {
            result = songListView;
        }

        return result;
    }

    /**
     * Looks the song up by id in the full songs list. An unknown id returns without a dialog.
     * Otherwise it fills detailslayout with the song's tags, file facts from disk and stream facts
     * from its first track, then shows everything in a dialog.
     */
    public void showDetails(long id)
    {
        try
        {
            boolean found = false;
            Song song = null;
            for (int i=0; i<songs.size(); i++)
            {
                if (songs.get(i).getId() == id)
                {
                    song = songs.get(i);
                    found = true;
                    break;
                }
            }
            if (!found) return;
            LinearLayout detailsLayout = (LinearLayout) LayoutInflater.from(FolderSongs.this).inflate(R.layout.detailslayout, null);
            TextView songName = (TextView) detailsLayout.findViewById(R.id.name);
            TextView songAlbum = (TextView) detailsLayout.findViewById(R.id.album);
            TextView songArtist = (TextView) detailsLayout.findViewById(R.id.artist);
            TextView songDuration = (TextView) detailsLayout.findViewById(R.id.dur);
            TextView songSampleRate = (TextView) detailsLayout.findViewById(R.id.samplerate);
            TextView songChnls = (TextView) detailsLayout.findViewById(R.id.chnls);
            TextView songBitrate = (TextView) detailsLayout.findViewById(R.id.bitrate);
            TextView fileName = (TextView) detailsLayout.findViewById(R.id.file);
            TextView dirPath = (TextView) detailsLayout.findViewById(R.id.dir);
            TextView fileSize = (TextView) detailsLayout.findViewById(R.id.size);
            // Milliseconds become m:ss, e.g. 185000 ms is 185 s, which is 3 minutes and 5 seconds
            // and shows as "3:05". Minutes are not split into hours, so 3700000 ms shows as
            // "61:40".
            long durationInSeconds = song.getDuration()/1000;
            long minutes = durationInSeconds/60;
            long seconds = durationInSeconds%60;
            String dur = "";
            // Seconds under 10 get a leading zero so the seconds field always has two digits.
            if (seconds < 10)
            {
                dur = Long.toString(minutes) + ":0" + Long.toString(seconds);
            }
            else
            {
                dur = Long.toString(minutes) + ":" + Long.toString(seconds);
            }
            String loc = song.getPath();
            songName.setText(song.getTitle());
            songAlbum.setText(song.getAlbum());
            songArtist.setText(song.getArtist());
            songDuration.setText(dur);
            File file = new File(loc);
            // File.length returns 0 for a missing file, so a song whose path no longer exists
            // shows 0.0 MB and a bitrate of 0.
            long size = file.length();
            // size in MB with one decimal
            float mb = ((int)(size/104857L)) / 10f;
            // Example: 3,500,000 bytes divided by 104857 gives 33 after integer division, and 33 /
            // 10f gives 3.3, shown as "3.3 MB". Any further digits are dropped, not rounded.
            String mbs = Float.toString(mb) + " MB";
            fileName.setText(file.getName());
            dirPath.setText(file.getParent());
            fileSize.setText(mbs);
            // Only track 0 is inspected. If the path cannot be opened or holds no track, format
            // stays null, the getInteger calls below throw inside their own try blocks, and sample
            // rate and channels show 0.
            MediaExtractor extractor = new MediaExtractor();
            try { extractor.setDataSource(song.getPath()); } catch (Exception e) { }
            MediaFormat format = null;
            try { format = extractor.getTrackFormat(0); } catch (Exception e) { }
            // The extractor is released before the format is read. The MediaFormat object returned
            // earlier is read on its own afterwards.
            extractor.release();
            int sampleRate = 0;
            int chnls = 0;
            int bitrate = 0;
            try { sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE); } catch (Exception e) { }
            try { chnls = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); } catch (Exception e) { }
            // Bitrate comes from file size and duration, not from the stream:
            // bytes*8000/(ms*1024). Example: 5,242,880 bytes over 180,000 ms gives 41,943,040,000
            // / 184,320,000 = 227 kbps. A zero duration makes the long division throw, and the
            // bitrate stays 0.
            try { bitrate = (int) (size * 8000L / (song.getDuration() * 1024L));} catch (Exception e) { }
            songSampleRate.setText(Integer.toString(sampleRate) + " Hz");
            songBitrate.setText(Integer.toString(bitrate) + " kbps");
            songChnls.setText(Integer.toString(chnls));
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(detailsLayout);
            builder.show();
        }
        catch (Exception ex) {}
    }

    public void backClicked(View view)
    {
        // Closes this screen and returns to whatever launched it. No service state is touched.
        finish();
    }

    public void bottomClicked(View view)
    {
        try
        {
            // Opens the player screen without a transition. Unlike playSong, it starts no
            // playback.
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception ex) {}
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Always replaces the service queue with this folder's songIds and its source name before
     * deciding whether to start the song. The player screen opens in every case while bound.
     */
    public void playSong(long id)
    {
        try
        {
            if (serviceBound)
            {
                musicService.setQueue(songIds);
                musicService.setSourceName(folderPath+" ("+getString(R.string.folder)+")");
                // The service restarts only for a different song, a paused player, or a song
                // played from a uri. Otherwise the current track carries on and only the player
                // screen opens.
                if (musicService.getCurrentSongId() != id || !isPlaying || playingFromUri) musicService.playSong(id);
                openPlayer();
            }
        }
        catch (Exception ex) { }
    }

    public void setRingtone(long id)
    {
        try
        {
            // The ringtone is addressed by the song's MediaStore content uri built from its id,
            // not by its file path.
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            RingtoneManager.setActualDefaultRingtoneUri(FolderSongs.this,
                    RingtoneManager.TYPE_RINGTONE, songUri);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!android.provider.Settings.System.canWrite(this))
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intentsettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the write-settings screen open on this app's own
                        // entry, the same package as this file's.
                        intentsettings.setData(Uri.parse("package:com.LanleVan.Cloudplayer.MusicCloud"));
                        startActivity(intentsettings);
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }

    public void shareSong(long id)
    {
        try
        {
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, songUri);
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(R.string.share_song)));
        }
        catch (Exception ex) {}
    }

    public void playNext(long id)
    {
        try
        {
            // The service is asked to play this song after the current one. Neither the queue nor
            // the list order changes.
            if (serviceBound) musicService.setPendingSong(id);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {}
    }

    /**
     * Row tap handler. The tapped view's tag is a SongViewHolder carrying the song id. Unlike
     * playSong, the queue is replaced only when this folder is not already the service's source.
     * When it is, refreshSongs has already kept that queue in sync with the list.
     */
    public void flsongclicked(View view)
    {
        try
        {
            if (serviceBound)
            {
                try
                {
                    if (!musicService.getSourceName().equals(folderPath + " (" + getString(R.string.folder)+")"))
                    {
                        musicService.setQueue(songIds);
                        musicService.setSourceName(folderPath + " (" + getString(R.string.folder)+")");
                    }
                }
                catch (Exception ex) { }
                // The restart rule is the same as in playSong. It has its own try so that a
                // failure here still lets the player screen open below.
                try
                {
                    if (musicService.getCurrentSongId() != ((SongViewHolder) view.getTag()).songId || !isPlaying || playingFromUri)
                    {
                        musicService.playSong(((SongViewHolder) view.getTag()).songId);
                    }
                }
                catch (Exception ex) { }
                openPlayer();
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Favorites are kept by the service. This screen only reports success with a toast, and only
     * while bound.
     */
    public void addToFavorites(long id)
    {
        try
        {
            if (serviceBound)
            {
                musicService.addFavorite(id);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Rebuilds the list from the service in stages: save the scroll position, take all songs
     * sorted by title, keep this folder's songs, apply the stored order, rebuild songIds, swap the
     * adapter, refresh the queue and header, and restore the scroll position. Each stage has its
     * own try, so a failure in one still lets later stages run on what the earlier ones left. It
     * is called from onServiceConnected before serviceBound is set, so it uses musicService
     * without checking the flag.
     */
    public void refreshSongs()
    {
        try
        {
            // The position is saved before setAdapter, because a new adapter sends the list back
            // to the top.
            listState = songListView.onSaveInstanceState();
        }
        catch (Exception ex) {}
        // Upper-casing both titles makes "abc" and "ABC" compare equal, so the default name order
        // ignores case.
        try { songs = musicService.getSongs(); Collections.sort(songs, new Comparator<Song>(){public int compare(Song a, Song b) {return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());}}); } catch (Exception ex) { }
        try
        {
            folderSongs = new ArrayList<Song>();
            for (int i=0; i<songs.size(); i++)
            {
                // The parent path must equal folderPath exactly, so songs in subfolders have a
                // different parent and are left out.
                if (new File(songs.get(i).getPath()).getParent().equals(folderPath))
                {
                    folderSongs.add(songs.get(i));
                }
            }
            String sortOrder = "";
            try { sortOrder = musicService.getSortFolderSong(); } catch (Exception ex) {}
            // Collections.sort is stable, so songs with the same date, album or artist keep the
            // title order from above. "name", or any unrecognised value, leaves the plain title
            // order.
            if (sortOrder.equals("date"))
            {
                // b minus a puts the largest dateAdded first, e.g. values 100 and 200 end up as
                // 200, 100, newest first.
                Collections.sort(folderSongs, new Comparator<Song>(){public int compare(Song a, Song b) {return (int)(b.getDateAdded()-a.getDateAdded());}});
            }
            else if (sortOrder.equals("album"))
            {
                Collections.sort(folderSongs, new Comparator<Song>(){public int compare(Song a, Song b) {return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());}});
            }
            else if (sortOrder.equals("artist"))
            {
                Collections.sort(folderSongs, new Comparator<Song>(){public int compare(Song a, Song b) {return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());}});
            }
        }
        catch (Exception ex) {}
        try
        {
            // songIds[i] always matches folderSongs.get(i), because the play queue and the rows on
            // screen must line up position for position.
            songIds = new long[folderSongs.size()];
            for (int i=0; i<folderSongs.size(); i++)
            {
                songIds[i] = folderSongs.get(i).getId();
            }
        }
        catch (Exception ex) {}
        // A fresh adapter is built on each refresh rather than changing the old one's data.
        try { songAdapter = new SongListAdapter(FolderSongs.this, folderSongs); songListView.setAdapter(songAdapter); } catch (Exception ex) { }
        // Only when the service is already playing from this folder is its queue swapped for the
        // fresh ids, so after a delete or re-sort that queue matches the list. Queues from other
        // sources are left alone.
        try { if (musicService.getSourceName().equals(folderPath + " (" + getString(R.string.folder)+")")) musicService.setQueue(songIds); } catch (Exception ex) { }
        try
        {
            String countString = Integer.toString(folderSongs.size());
            // Only a count of exactly 1 uses the singular string. 0 and 2 or more use the plural.
            if (folderSongs.size() == 1)
            {
                countString = countString + " " + getResources().getString(R.string.song);
            }
            else
            {
                countString = countString + " " + getResources().getString(R.string.songs);
            }
            File file = new File(folderPath);
            // Only the last path segment is shown, e.g. /storage/emulated/0/Music shows as Music,
            // followed by the folder label and the song count.
            String folderName = file.getName();
            headerText.setText(folderName + " ("+getResources().getString(R.string.folder)+")" + " : " + countString);
        }
        catch (Exception ex) {}
        // The position is restored after the new adapter is set, so the list returns to where it
        // was scrolled.
        try { songListView.onRestoreInstanceState(listState); } catch (Exception ex) { }
    }

    /**
     * Shows the sort choices, with the current order pre-checked, in a dialog. Picking one stores
     * it through setSortOrder, which re-sorts the list, and closes the dialog.
     */
    public void showSortDialog()
    {
        try
        {
            RadioGroup rg = (RadioGroup) LayoutInflater.from(FolderSongs.this).inflate(R.layout.sortflsongs, null);
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.sort_songs));
            builder.setView(rg);
            final android.support.v7.app.AlertDialog dialog = builder.show();
            String sortOrder = "";
            // While unbound, musicService is unusable and sortOrder stays "", so no button starts
            // checked.
            try { sortOrder = musicService.getSortFolderSong(); } catch (Exception ex) {}
            try
            {
                // The four orders map to child positions 0 to 3 of the sortflsongs RadioGroup, so
                // the layout's child order has to match this chain.
                if (sortOrder.equals("name"))
                {
                    RadioButton rb = (RadioButton)rg.getChildAt(0);
                    rb.setChecked(true);
                }
                else if (sortOrder.equals("date"))
                {
                    RadioButton rb = (RadioButton)rg.getChildAt(1);
                    rb.setChecked(true);
                }
                else if (sortOrder.equals("album"))
                {
                    RadioButton rb = (RadioButton)rg.getChildAt(2);
                    rb.setChecked(true);
                }
                else if (sortOrder.equals("artist"))
                {
                    RadioButton rb = (RadioButton)rg.getChildAt(3);
                    rb.setChecked(true);
                }
            }
            catch (Exception ex) {}
            // The listener is attached only after the pre-check, so selecting the current order on
            // open neither re-sorts nor closes the dialog.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try
                    {
                        if (checkedId == R.id.name)
                        {
                            setSortOrder("name");
                        }
                        else if (checkedId == R.id.date)
                        {
                            setSortOrder("date");
                        }
                        else if (checkedId == R.id.album)
                        {
                            setSortOrder("album");
                        }
                        else if (checkedId == R.id.artist)
                        {
                            setSortOrder("artist");
                        }
                        // The dialog closes after any change, including one to an id that matches
                        // none of the four orders.
                        dialog.cancel();
                    }
                    catch (Exception ex) {}
                }
            });
        }
        catch (Exception ex) {}
    }

    public void showCreatePlaylistDialog()
    {
        try
        {
            // Asks for a playlist name in a single text field. OK with a non-empty name and a
            // bound service creates the playlist through the service. The dialog closes in every
            // case.
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FolderSongs.this);
            final EditText editText = new EditText(FolderSongs.this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(editText);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    String playlistName = editText.getText().toString();
                    // An empty name is ignored without any message.
                    if (serviceBound && !playlistName.equals(""))
                    {
                        musicService.createPlaylist(playlistName);
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ex) {}
    }

    /**
     * A nonzero getSleepDelay means a timer is already running. The user is told the delay in
     * whole minutes and asked whether to cancel it. Yes cancels it and opens the minutes dialog,
     * and No leaves it running. With no timer running, the minutes dialog opens directly. Nothing
     * happens while unbound.
     */
    public void toggleSleepTimer()
    {
        try
        {
            if (serviceBound)
            {
                if (musicService.getSleepDelay() != 0)
                {
                    android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FolderSongs.this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    // Integer division drops the remainder, e.g. a delay of 150,000 ms shows as 2
                    // minutes.
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for)+" "+Long.toString(musicService.getSleepDelay()/(60000))+" "+getResources().getString(R.string.minutes)+", "+getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // "Yes" cancels the timer, then opens the minutes dialog.
                            musicService.cancelSleepTimer();
                            setSleepTimer();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                else
                {
                    setSleepTimer();
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Asks for a whole number of minutes through a numeric keyboard. Only 1 to 600 inclusive
     * starts the timer, and only while bound.
     */
    public void setSleepTimer()
    {
        try
        {
            final EditText editText = new EditText(FolderSongs.this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try { editText.setInputType(InputType.TYPE_CLASS_NUMBER); } catch (Exception ex) { }
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(editText);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    long mins = 0;
                    try
                    {
                        // Empty or non-numeric text makes parseLong throw, so mins stays 0. That
                        // skips both the range toast and the timer.
                        mins = Long.parseLong(editText.getText().toString());
                        // A number that parses but falls outside 1 to 600, such as 0 or 601, shows
                        // this toast, and the check below then starts no timer.
                        if (mins < 1 || mins > 600)
                        {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception ex) { }
                    if (mins > 0 && mins <= 600)
                    {
                        if (serviceBound)
                        {
                            // Minutes go to the service as milliseconds, e.g. 45 minutes is 60000
                            // * 45 = 2,700,000 ms.
                            musicService.startSleepTimer(60000L * mins);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(mins) + " "+getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ex) {}
    }

    public void openPlayer()
    {
        try
        {
            // Opens the player screen with no transition. The service keeps playing whatever it
            // was told before this call.
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception ex) {}
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    @Override
    public void onBackPressed() {super.onBackPressed();}
    /**
     * Inflates the screen and places songListView as the only page of the ViewPager. It then reads
     * the keep-screen-on and theme preferences, wires the bottom-bar buttons and the overflow and
     * long-press menus, and starts the 100 ms polling timer. The service is bound later in
     * onStart, so the list stays empty until onServiceConnected calls refreshSongs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);
        // Seeds currentUri with the same marker string that the timer later compares against, so
        // the first tick has a non-null uri to compare.
        try { currentUri = Uri.parse("one://one"); } catch (Exception ex) { }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImg = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The list is inflated without a parent so that the pager adapter can add it as its page.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new FolderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Theme choice lives in "themesettings" and general options in "mysettings". keepScreenOn
        // defaults to false when the key is absent.
        try { themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0); settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0); prefsEditor = settingsPrefs.edit(); keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);} catch (Exception ex) { }
        try
        {
            // FLAG_KEEP_SCREEN_ON applies only while this window is visible, so leaving the screen
            // lets the display sleep again.
            if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex) {}

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Previous track is left entirely to the service. The bottom bar updates on the
                // next timer tick.
                try { if (serviceBound) musicService.playPrevious(); } catch (Exception ex) { }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if (serviceBound)
                    {
                        // Icon and flag change at once rather than waiting for the timer. If the
                        // service ends up in a different state, the next tick within 100 ms
                        // corrects both.
                        if (isPlaying)
                        {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            musicService.pause();
                        }
                        else
                        {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            // Resuming is done by asking the service to play its current song id
                            // again.
                            musicService.playSong(musicService.getCurrentSongId());
                        }
                    }
                }
                catch (Exception ex) { }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if (serviceBound) musicService.playNext();
                }
                catch (Exception ex) { }
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Overflow menu for sort, sleep timer, equalizer, settings and about. Each
                    // choice is wrapped in its own try, so a failing one does not affect the
                    // others.
                    PopupMenu popupMenu=new PopupMenu(FolderSongs.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu12, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                if (item.getItemId() == R.id.sortflsongs)
                                {
                                    showSortDialog();
                                }
                                else if (item.getItemId() == R.id.sleeptimer)
                                {
                                    toggleSleepTimer();
                                }
                                else if (item.getItemId() == R.id.equalizer)
                                {
                                    try
                                    {
                                        // mode 2 uses the system equalizer
                                        if (musicService.getEqToUse() == 2)
                                        {
                                            // The system equalizer is opened through the standard
                                            // audio-effect control panel action. resolveActivity
                                            // checks first that some app handles it, and shows a
                                            // toast when none does, instead of calling
                                            // startActivity.
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception ex) {}
                                            if (intent.resolveActivity(getPackageManager()) != null)
                                            {
                                                startActivity(intent);
                                            }
                                            else
                                            {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        else
                                        {
                                            // Any equalizer mode other than 2 opens the app's own
                                            // Equalizer screen.
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception ex) {}
                                            startActivity(intent);
                                        }
                                    }
                                    catch (Exception ex) {}
                                }
                                else if (item.getItemId() == R.id.settings)
                                {
                                    try
                                    {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception ex) {}
                                        startActivity(intent);
                                    }
                                    catch (Exception ex) {}
                                }
                                else if (item.getItemId() == R.id.about)
                                {
                                    try
                                    {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try { intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); } catch (Exception ex) {}
                                        startActivity(intent);
                                    }
                                    catch (Exception ex) {}
                                }
                            }
                            catch (Exception ex) {}
                            // Returning false leaves the click unconsumed. Each action has already
                            // run above.
                            return false;
                        }
                    });
                }
                catch (Exception ex) {}
            }
        });
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        try
        {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            songNameText.setTypeface(typeface);
            artistNameText.setTypeface(typeface);
        }
        catch (Exception ex) { }
        // Long-pressing a row opens the same song menu as openMenu. The song id comes from the
        // row's SongViewHolder tag and is captured once when the menu opens.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int i, long l)
            {
                try
                {
                    PopupMenu popupMenu=new PopupMenu(FolderSongs.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
                    popupMenu.show();
                    final long songId = ((SongViewHolder)view.getTag()).songId;
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                if (item.getItemId() == R.id.play)
                                {
                                    playSong(songId);
                                }
                                else if (item.getItemId() == R.id.playnext)
                                {
                                    playNext(songId);
                                }
                                else if (item.getItemId() == R.id.addtofav)
                                {
                                    addToFavorites(songId);
                                }
                                else if (item.getItemId() == R.id.addtoplaylist)
                                {
                                    // The long-pressed row is passed along as the anchor for the
                                    // playlist popup.
                                    showSongMenu(songId, view);
                                }
                                else if (item.getItemId() == R.id.setring)
                                {
                                    setRingtone(songId);
                                }
                                else if (item.getItemId() == R.id.share)
                                {
                                    shareSong(songId);
                                }
                                else if (item.getItemId() == R.id.details)
                                {
                                    showDetails(songId);
                                }
                                else if (item.getItemId() == R.id.delete)
                                {
                                    deleteSong(songId);
                                }
                            }
                            catch (Exception ex) {}
                            return false;
                        }
                    });

                }
                catch (Exception ex) {}
                return false;
            }
        });
        // TimerTask runs on the timer's own thread, so each tick posts its work to a Handler
        // created here on the main thread. All view and field updates therefore happen on the UI
        // thread, one at a time.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask()
        {
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Ticks before binding, or after onStop, do nothing, so the bottom bar
                        // keeps its last values.
                        if (serviceBound)
                        {
                            try
                            {
                                // The icon is set only when the state actually differs, so
                                // unchanged ticks cost nothing.
                                if (isPlaying != musicService.isPlaying())
                                {
                                    isPlaying = musicService.isPlaying();
                                    if (isPlaying)
                                    {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }
                            catch (Exception ex) {}
                            try
                            {
                                // A different id or a different uri string counts as a new track,
                                // which covers both library songs and uri playback. Title, artist
                                // and art are reloaded only here, not on every tick.
                                if (currentSongId != musicService.getCurrentSongId() || !currentUri.toString().equals(musicService.getCurrentUri().toString()))
                                {
                                    albumArtLoaded = false;
                                    currentSongId = musicService.getCurrentSongId();
                                    currentUri = musicService.getCurrentUri();
                                    playingFromUri = musicService.isPlayingFromUri();
                                    songNameText.setText(musicService.getCurrentTitle());
                                    artistNameText.setText(musicService.getCurrentArtist());
                                    // A URI still equal to the marker set in onCreate means the
                                    // service is playing a library song, so art is looked up by
                                    // getCurrentAlbumId rather than from the URI.
                                    if (!currentUri.toString().equals("one://one"))
                                    {
                                        // Content uris take their art from the MediaStore albumart
                                        // table, keyed by the service's getAlbumId.
                                        if (currentUri.getScheme().equals("content"))
                                        {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver contentResolver = getContentResolver();
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            // inSampleSize 2 halves each dimension, e.g. a 600x600
                                            // cover decodes as 300x300, a quarter of the memory.
                                            opts.inSampleSize = 2;
                                            Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, musicService.getAlbumId());
                                            try
                                            {
                                                // A missing art entry makes openInputStream throw,
                                                // which lands in the catch and shows the default
                                                // drawable.
                                                InputStream inputStream = contentResolver.openInputStream(artworkUri);
                                                albumBitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                                                inputStream.close();
                                            }
                                            catch (Exception ex)
                                            {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null)
                                            {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                            else
                                            {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else if (currentUri.getScheme().equals("file"))
                                        {
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 2;
                                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                            try { mediaMetadataRetriever.setDataSource(currentUri.getPath()); } catch (Exception e) {}
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture. albumBytes.length then throws inside the
                                            // try below, and the default art is shown.
                                            byte[] albumBytes = mediaMetadataRetriever.getEmbeddedPicture();
                                            try { mediaMetadataRetriever.release(); } catch (Exception e) {}
                                            try
                                            {
                                                albumBitmap = BitmapFactory.decodeByteArray(albumBytes, 0, albumBytes.length, opts);
                                            }
                                            catch (Exception ex)
                                            {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null)
                                            {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                            else
                                            {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else
                                        {
                                            // Any other scheme gets the default art without a
                                            // lookup.
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    }
                                    else
                                    {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver contentResolver = getContentResolver();
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 2;
                                        // For library playback the album id comes from
                                        // getCurrentAlbumId. The lookup is otherwise the same as
                                        // the content-uri branch.
                                        Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, musicService.getCurrentAlbumId());
                                        try
                                        {
                                            InputStream inputStream = contentResolver.openInputStream(artworkUri);
                                            albumBitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                                            inputStream.close();
                                        }
                                        catch (Exception ex)
                                        {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null)
                                        {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else
                                        {
                                            albumArtView.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {}
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then one every 100 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 100);
    }


    public void onDestroy()
    {
        // Cancelling stops further ticks, so no new posts reach the handler after the screen is
        // destroyed.
        try { timer.cancel(); } catch (Exception ex) { }
        super.onDestroy();
    }

    public void onPause()
    {
        super.onPause();
        // A zero transition removes the animation when another screen replaces this one, matching
        // the no-animation flag used for the screens opened from here.
        try { overridePendingTransition (0, 0); } catch (Exception ex) {}
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        // The theme is re-read on every resume, so a theme changed in Settings shows as soon as
        // the user returns here.
        applyTheme();
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    public void onStart() {
        super.onStart();
        try
        {
            // startService runs before bindService, so the service keeps running after onStop
            // unbinds. Without it, unbinding the last client would let the service stop and end
            // playback.
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // The serviceBound check keeps a repeated onStart from binding twice. Because onStop
            // unbinds, each return to this screen binds again and triggers a fresh refreshSongs.
            if (!serviceBound) bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex) { }
    }

    @Override
    public void onStop() {
        try
        {
            if (serviceBound)
            {
                // serviceBound is cleared right after unbinding, so timer ticks and user actions
                // stop using the service while this screen is hidden.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception ex) { }
        super.onStop();
    }

    /**
     * Links this screen to MainService through its LocalBinder. On connect it fetches the folder's
     * songs and only then marks the screen as bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try
            {
                musicService = ((MainService.LocalBinder) binder).getService();
            }
            catch (Exception ex) {}

            // folderPath has to be set before refreshSongs, because both the folder filter and the
            // source name are built from it.
            try { folderPath = getIntent().getStringExtra("folderpath"); }
            catch (Exception ex) {}
            refreshSongs();
            // Set last, so that actions guarded by serviceBound begin only after the list and
            // songIds exist.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. musicService keeps its old reference, but guarded code no
            // longer uses it.
            serviceBound = false;
        }
    };

    /**
     * Menu for the row's menu button. The button sits inside the row, so the song id comes from
     * the parent view's SongViewHolder tag. It offers the same items and handlers as the
     * long-press menu.
     */
    public void openMenu(final View view)
    {
        try
        {
            PopupMenu popupMenu=new PopupMenu(FolderSongs.this, view);
            getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
            popupMenu.show();
            final long songId = ((SongViewHolder)((View)view.getParent()).getTag()).songId;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.play)
                        {
                            playSong(songId);
                        }
                        else if (item.getItemId() == R.id.playnext)
                        {
                            playNext(songId);
                        }
                        else if (item.getItemId() == R.id.addtofav)
                        {
                            addToFavorites(songId);
                        }
                        else if (item.getItemId() == R.id.addtoplaylist)
                        {
                            showSongMenu(songId, view);
                        }
                        else if (item.getItemId() == R.id.setring)
                        {
                            setRingtone(songId);
                        }
                        else if (item.getItemId() == R.id.share)
                        {
                            shareSong(songId);
                        }
                        else if (item.getItemId() == R.id.details)
                        {
                            showDetails(songId);
                        }
                        else if (item.getItemId() == R.id.delete)
                        {
                            deleteSong(songId);
                        }
                    }
                    catch (Exception ex) {}
                    return false;
                }
            });
        }
        catch (Exception ex) {}
    }

    /**
     * Applies the saved theme to the background image, the header and the bottom bar. 0 to 3 use
     * the built-in arrays, 100 to 102 use the extra arrays, -1 uses a custom wallpaper file, and
     * any other value falls back to theme 0. A missing preference reads as 0.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex >= 0 && themeIndex < 4)
            {
                backImg.setImageResource(bgThemes[themeIndex]);
                headerLayout.setBackgroundResource(headerThemes[themeIndex]);
                bottomLayout.setBackgroundResource(headerThemes[themeIndex]);
            }
            else if (themeIndex >= 100 && themeIndex < 103)
            {
                backImg.setImageResource(bgThemesExtra[themeIndex-100]);
                headerLayout.setBackgroundResource(headerThemesExtra[themeIndex-100]);
                bottomLayout.setBackgroundResource(headerThemesExtra[themeIndex-100]);
            }
            else if (themeIndex == -1)
            {
                // custom wallpaper chosen by the user
                File imgFile = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");

                // If the custom wallpaper file is missing, nothing is changed and the views keep
                // whatever they showed before.
                if(imgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    backImg.setImageDrawable(new BitmapDrawable(myBitmap));
                    // A custom wallpaper still uses the header drawable of theme 0 for the header
                    // and bottom bar.
                    headerLayout.setBackgroundResource(headerThemes[0]);
                    bottomLayout.setBackgroundResource(headerThemes[0]);
                }
            }
            else
            {
                // Unknown indexes, such as 4 or 103, fall back to the theme 0 drawables instead of
                // indexing past the arrays.
                backImg.setImageResource(bgThemes[0]);
                headerLayout.setBackgroundResource(headerThemes[0]);
                bottomLayout.setBackgroundResource(headerThemes[0]);
            }
        }
        catch (Exception ex) { }
    }
}
