/*
 * Runs the library screen of a music player: six swipeable tabs (songs, albums, artists, genres,
 * playlists, folders), a bottom bar with transport buttons and now-playing details, a side drawer,
 * popup menus and dialogs. Song data and playback live in MainService, which is bound in onStart
 * and unbound in onStop. Once connected, refreshLibrary pulls songs, genres and playlists from the
 * service, groups the songs into albums, artists and folders, sorts each list by the order the
 * service stores, and rebuilds the adapters. A 100 ms timer polls the service to keep the play
 * icon, title and album art in step. Menus and dialogs send edits to the service and then call
 * refreshLibrary again.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Acts as the drawer's item listener through onNavigationItemSelected. Nearly every method body is
 * wrapped in try/catch blocks that discard the exception. A failing step is therefore skipped
 * without a message, and the steps after it still run, so callers cannot tell whether an action
 * took effect.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Decides whether onStart starts and binds MainService. onCreate sets it from the read-storage
     * check: it is true below API 23, and also true if the check itself throws.
     * onRequestPermissionsResult sets it again when the request is granted.
     */
    boolean hasStoragePermission = false;
    /**
     * One callback object is shared by every bindService call. onServiceConnected takes the
     * service from the LocalBinder and plays a URI the activity was opened with, at most once
     * because intentPlayed guards it. It then loads the library and only after that marks the
     * service bound. refreshLibrary calls mainService directly, so it works before serviceBound is
     * true.
     */
    private ServiceConnection serviceConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try{
                mainService = ((MainService.LocalBinder)service).getService();
            }
            catch(Exception e){ }
            try{
                // getIntent().getData() holds a URI the activity was opened with. onStart binds
                // again after every stop, so intentPlayed keeps the same URI from restarting
                // playback on each reconnect. onNewIntent clears the flag when a new URI arrives.
                if(getIntent().getData()!=null && !intentPlayed){
                    mainService.playUri(getIntent().getData());
                    intentPlayed = true;
                    openPlayer();
                }
            }
            catch(Exception e){ }
            refreshLibrary();
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here and mainService keeps its old reference, so callers
            // that test serviceBound stop using the service from then on.
            serviceBound = false;
        }
    };

    /**
     * Each of these lists is replaced by refreshLibrary on every call. After sorting, the order of
     * songs is both the order shown on the Songs tab and the order of songIds.
     */
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Artist> artists;
    ArrayList<Genre> genres;
    ArrayList<Playlist> playlists;
    /**
     * Folders reuse the Album type, with one entry for each parent directory of a song file.
     */
    ArrayList<Album> folders;
    /**
     * refreshTimer fires every 100 ms on its own thread, and refreshTask only posts work to
     * timerHandler. The timer is cancelled in onDestroy.
     */
    Timer refreshTimer;
    Handler timerHandler;
    Handler backHandler;
    TimerTask refreshTask;
    ListView songList;
    ListView artistList;
    ListView genreList;
    ListView playlistList;
    ListView folderList;
    GridView albumGrid;
    SongAdapter2 songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    GenreAdapter genreAdapter;
    PlaylistAdapter playlistAdapter;
    FolderAdapter2 folderAdapter;
    Handler threadHandler;
    Bitmap albumBitmap;
    LayoutInflater inflater;
    ViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    Typeface typeface;
    TextView headerText;
    InterstitialAd interstitialAd;
    AdView adView;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView albumArtView;
    TextView songNameText;
    TextView artistNameText;
    ImageView menuButton;
    ImageView tabIconButton;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    /**
     * refreshLibrary saves these scroll positions before it replaces the adapters and restores
     * them at its end, so a refresh does not jump each list back to the top.
     */
    Parcelable songListState;
    Parcelable albumGridState;
    Parcelable artistListState;
    Parcelable genreListState;
    Parcelable playlistListState;
    Parcelable folderListState;
    /**
     * This flag is written in onSaveInstanceState and read back in onRestoreInstanceState, so a
     * recreated activity does not play the same opening URI a second time.
     */
    boolean intentPlayed=false;
    /**
     * Local copy of the service's play state. The play/pause button flips it at once, and the
     * refresh timer overwrites it with mainService.isPlaying() whenever the two differ.
     */
    boolean isPlaying = false;
    boolean playingFromUri = false;
    MainService mainService;
    boolean serviceBound = false;
    /**
     * The song id and URI the timer last rendered. A change in either one reloads the title,
     * artist and art, once per change rather than on every tick.
     */
    long currentSongId = -1;
    Uri currentUri;
    Intent serviceIntent;
    Intent intent;
    /**
     * Saved under "rateapp" once the store listing has opened from the feedback prompt. When true,
     * the prompt is never offered again.
     */
    boolean rateAppDone=false;
    /**
     * Raised by one on each onCreate and stored as "getprocount". onBackPressed offers the
     * feedback prompt when this count reaches a qualifying value.
     */
    int feedbackCount=0;
    int appStartCount=0;
    DrawerLayout drawerLayout;
    NavigationView navView;
    LinearLayout rootLayout;
    ImageView backgroundImage;
    /**
     * Song ids in Songs-tab order, rebuilt by refreshLibrary. They are handed to the service as
     * the play queue whenever the queue source is "Songs".
     */
    long[] songIds;
    /**
     * The theme value last read by applyTheme. It is used as an array index for 0–3, or 100–102
     * after subtracting 100, and -1 selects the custom wallpaper.
     */
    int themeIndex=0;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor themeEditor;
    SharedPreferences.Editor settingsEditor;
    String installedVersion="";
    boolean artLoaded = false;
    int pendingCount=0;
    /**
     * The page refreshLibrary switches to. onCreate sets it once from the startup-screen setting,
     * and onPageSelected then keeps it equal to the visible page, so a refresh leaves the user
     * where they were.
     */
    int startTab=0;
    /**
     * True for 2000 ms after the first back press on the Songs page. A second press inside that
     * window leaves the activity.
     */
    boolean exitPending = false;
    String startupScreen = "songs";
    boolean keepScreenOn = false;

    /**
     * Theme values 0–3 index both arrays in step, and applyTheme gives the header bar and the
     * bottom bar the same header drawable.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] themeHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    /**
     * Theme values 100–102 index these arrays after 100 is subtracted, so 102 picks index 2 of
     * each.
     */
    int[] themeBackgroundsAlt = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] themeHeadersAlt = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    /**
     * The service is called only when bound, so the confirmation toast appears only when the call
     * was made and did not throw.
     */
    public void addToFavorites(long id){
        try {
            if (serviceBound) {
                mainService.addFavorite(id);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * index is a position in the service's current playlist list, as produced by showSongMenu. It
     * is turned into a playlist id only at click time, so the list must be in the same order as
     * when the menu was built. An index past the end throws and is dropped with no toast.
     */
    public void addToPlaylist(long songId, int index){
        try {
            if (serviceBound) {
                mainService.addToPlaylist(songId, mainService.getPlaylists().get(index).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a popup from popupmenu7 and adds one entry per playlist. Each added entry has item id
     * equal to the playlist's position (0, 1, 2, …), group 1, and order i+1. A click on the
     * make-playlist item opens the create dialog; any other id is treated as a playlist position
     * and passed to addToPlaylist.
     */
    public void showSongMenu(final long songId, View anchor){
        try{
            final PopupMenu menu = new PopupMenu(MainActivity.this, anchor);
            getMenuInflater().inflate(R.menu.popupmenu7, menu.getMenu());
            try{
                if (serviceBound) {
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        menu.getMenu().add(1, i, i+1, getResources().getString(R.string.add_to) + " " + mainService.getPlaylists().get(i).getName());
                    }
                }
            }
            catch(Exception e){}
            // The listener is attached after show(). Clicks arrive later through the main thread's
            // queue, so none can be missed in between.
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item){
                    try {
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylistDialog();
                        }
                        else{ addToPlaylist(songId, item.getItemId()); }
                    }
                    catch(Exception e){}
                    // Returning false reports the click as not consumed. The action has already
                    // run either way.
                    return false;
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * With source "Songs" the whole Songs-tab order first becomes the queue. The service restarts
     * playback unless the same id is already playing from the library; a track that was opened
     * from a URI is always restarted. The player screen opens in every bound case, even when
     * nothing restarts.
     */
    public void playSongsFrom(long songId, String source){
        try {
            if (serviceBound) {
                if(source.equals("Songs")){ mainService.setQueue(songIds); mainService.setSourceName("Songs"); }
                // For example, picking the song that is already playing, with equal ids, isPlaying
                // true and not from a URI, skips playSong, so the track keeps its position.
                if (mainService.getCurrentSongId() != songId || !isPlaying || playingFromUri) {
                    mainService.playSong(songId);
                }
                openPlayer();
            }
        }
        catch(Exception e){}
    }

    /**
     * The chosen order is stored in the service, and refreshLibrary reads it back when it
     * re-sorts. Nothing happens while unbound.
     */
    public void sortSongs(String sortOrder){
        try {
            if (serviceBound) {
                mainService.setSortSongs(sortOrder);
                refreshLibrary();
            }
        } catch(Exception e){}
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it, with the newer version and
     * its change text. The update button opens this app's listing in the store app and shows an
     * error toast if no activity can handle that intent. Both buttons close the dialog.
     */
    public void showUpdateDialog(String version, String changes){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.update_available));
            builder.setMessage(getResources().getString(R.string.new_version) + " : " + version + "\n\n" + getResources().getString(R.string.whats_new) + " : \n\n" + changes);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.LanleVan.Cloudplayer.MusicCloud"));
                    intent.setPackage("com.android.vending");
                    try{
                        startActivity(intent);
                    }
                    catch(Exception e){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Drawer entries map to pages 0 songs, 1 albums, 2 artists, 3 genres, 4 playlists and 5
     * folders, matching getTabView. Favorites and the pro listing open other screens. The drawer
     * closes first whatever is picked, and returning true shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try{
            drawerLayout.closeDrawer(GravityCompat.START);
            if (item.getItemId() == R.id.nav_songs) {
                viewPager.setCurrentItem(0);
            } else if (item.getItemId() == R.id.nav_albums) {
                viewPager.setCurrentItem(1);
            } else if (item.getItemId() == R.id.nav_artists) {
                viewPager.setCurrentItem(2);
            } else if (item.getItemId() == R.id.nav_genres) {
                viewPager.setCurrentItem(3);
            } else if (item.getItemId() == R.id.nav_folders) {
                // Folders is page 5 and playlists is page 4, so these two branches are not in page
                // order.
                viewPager.setCurrentItem(5);
            } else if (item.getItemId() == R.id.nav_playlists) {
                viewPager.setCurrentItem(4);
            }
            else if(item.getItemId()==R.id.nav_favorites){
                try{
                    intent = new Intent(getApplicationContext(), Favorites.class);
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                    catch(Exception e){}
                    startActivity(intent);
                }
                catch(Exception e){}
            }
            else if(item.getItemId()==R.id.nav_get_pro){
                try{
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.LanleVan.Cloudplayer.MusicCloud.pro"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                }
                catch(Exception e){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch(Exception e){}
        return true;
    }

    /**
     * The tapped view's tag must be an AlbumViewHolder. Its albumId goes to AlbumSongs under the
     * extra "albumid". A view with any other tag throws ClassCastException inside the try, and
     * nothing opens.
     */
    public void albumclicked(View view){
        try{
            long albumId = ((AlbumViewHolder)view.getTag()).albumId;
            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            intent.putExtra("albumid", albumId);
            startActivity(intent);
        }
        catch(Exception e){}

    }

    /**
     * Reads the artist name from the path field of the row's SongViewHolder and opens Albums with
     * it under the extra "artistname".
     */
    public void artistclicked(View view){
        try{
            String artistName = ((SongViewHolder)view.getTag()).path;
            intent = new Intent(getApplicationContext(), Albums.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            intent.putExtra("artistname", artistName);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Maps a page index to the view inflated once in onCreate, and MainPagerAdapter asks for its
     * pages through this method. Any index outside 0–5 falls back to the song list.
     */
    public View getTabView(int pos){
        if(pos==0){ return songList; }
        else if(pos==1){ return albumGrid; }
        else if(pos==2){ return artistList; }
        else if(pos==3){ return genreList; }
        else if(pos==4){ return playlistList; }
        else if(pos==5){ return folderList; }
        return songList;
    }

    /**
     * Asks for confirmation first. Only OK, pressed while the service is bound, deletes through
     * the service and reloads every list.
     */
    public void deleteSong(final long id){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (serviceBound) {
                        mainService.deleteSong(id);
                        refreshLibrary();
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
        }
        catch(Exception e){}
    }

    public void sortAlbums(String sortOrder){
        try{
            if(serviceBound){
                mainService.setSortAlbums(sortOrder);
                refreshLibrary();
            }
        }
        catch(Exception e){}
    }

    /**
     * A tap on the now-playing bar opens PlayerActivity without a transition animation, the same
     * way openPlayer does.
     */
    public void bottomClicked(View view){
        try{
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Looks the id up in songs, the last list loaded by refreshLibrary, and returns without a
     * message if it is absent. Duration, size and bitrate are worked out from the song's duration
     * and the file length. Sample rate and channel count come from the first track's MediaFormat
     * and stay 0 when the file cannot be opened or the key is missing.
     */
    public void showSongDetails(long songId){
        try{
            Song song = null;
            boolean found = false;
            for(int i=0; i<songs.size(); i++){
                if(songs.get(i).getId()==songId){
                    song = songs.get(i);
                    found = true;
                    break;
                }
            }
            if(!found){ return; }
            LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.detailslayout, null);
            TextView nameText = (TextView)layout.findViewById(R.id.name);
            TextView albumText = (TextView)layout.findViewById(R.id.album);
            TextView artistText = (TextView)layout.findViewById(R.id.artist);
            TextView durationText = (TextView)layout.findViewById(R.id.dur);
            TextView sampleRateText = (TextView)layout.findViewById(R.id.samplerate);
            TextView channelsText = (TextView)layout.findViewById(R.id.chnls);
            TextView bitrateText = (TextView)layout.findViewById(R.id.bitrate);
            TextView fileText = (TextView)layout.findViewById(R.id.file);
            TextView dirText = (TextView)layout.findViewById(R.id.dir);
            TextView sizeText = (TextView)layout.findViewById(R.id.size);
            // For 245 000 ms: 245 s gives 4 minutes with remainder 5, shown as 4:05. The extra
            // zero is added only for remainders 0–9.
            long seconds = song.getDuration() / 1000L;
            long minutes = seconds / 60L;
            long remainder = seconds % 60L;
            String duration = remainder < 10L ? Long.toString(minutes) + ":0" + Long.toString(remainder)
                    : Long.toString(minutes) + ":" + Long.toString(remainder);
            nameText.setText(song.getTitle());
            albumText.setText(song.getAlbum());
            artistText.setText(song.getArtist());
            durationText.setText(duration);
            File file = new File(song.getPath());
            long length = file.length();
            // file size in MB, rounded down to one decimal
            String size = Float.toString((int)(length / 104857L) / 10.0F) + " MB";
            fileText.setText(file.getName());
            dirText.setText(file.getParent());
            sizeText.setText(size);
            // If setDataSource fails, getTrackFormat(0) also throws, format stays null, and both
            // getInteger calls fall into their own catches, leaving 0.
            MediaExtractor extractor = new MediaExtractor();
            try{
                extractor.setDataSource(song.getPath());
            }
            catch(Exception e){}
            MediaFormat format = null;
            try{ format = extractor.getTrackFormat(0); } catch(Exception e){}
            // The extractor is released as soon as the format has been fetched. Only the format is
            // used after this point.
            extractor.release();
            int bitrate = 0;
            int sampleRate = 0;
            int channels = 0;
            try{
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            catch(Exception e){}
            try{
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            catch(Exception e){}
            // The byte length times 8 bits times 1000 ms per second, divided by the duration in ms
            // times 1024, gives kilobits per second. For 4 000 000 bytes over 240 000 ms: 32 000
            // 000 000 / 245 760 000 is 130 kbps. A zero duration throws ArithmeticException and
            // leaves 0.
            long bits = 8000L * length;
            try{
                // average bitrate in kbps from file size and duration in ms
                bitrate = (int)(bits / (song.getDuration() * 1024L));
            }
            catch(Exception e){}
            sampleRateText.setText(Integer.toString(sampleRate) + " Hz");
            bitrateText.setText(Integer.toString(bitrate) + " kbps");
            channelsText.setText(Integer.toString(channels));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(layout);
            builder.show();
        }
        catch(Exception e){}
    }

    public void sortArtists(String sortOrder){
        try{
            if(serviceBound){
                mainService.setSortArtists(sortOrder);
                refreshLibrary();
            }
        }
        catch(Exception e){}
    }

    /**
     * Sets the system default ringtone to the song's MediaStore content URI, built from its id.
     * When that throws on API 23 or later and the app may not write system settings, a toast
     * explains it and the write-settings screen for this package opens. Any other failure is
     * dropped.
     */
    public void setAsRingtone(long songId){
        try{
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){
            try{
                // from API 23 changing the ringtone needs the write settings permission
                if(Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.System.canWrite(this)){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    settingsIntent.setData(Uri.parse("package:com.LanleVan.Cloudplayer.MusicCloud"));
                    startActivity(settingsIntent);
                }
            }
            catch(Exception e1){}
        }
    }

    public void sortGenres(String sortOrder){
        try{
            if(serviceBound){
                mainService.setSortGenre(sortOrder);
                refreshLibrary();
            }
        }
        catch(Exception e){}
    }

    public void shareSong(long songId){
        try{
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        }
        catch(Exception e){}
    }

    public void sortFolders(String sortOrder){
        try{
            if(serviceBound){
                mainService.setSortFolder(sortOrder);
                refreshLibrary();
            }
        }
        catch(Exception e){}
    }

    /**
     * Passes the id to the service's setPendingSong. The toast sits outside the bound check, so it
     * shows even when nothing was sent.
     */
    public void playNext(long songId){
        try{
            if(serviceBound){
                mainService.setPendingSong(songId);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){}
    }

    /**
     * The folder path stored as the DetailViewHolder's label is passed to FolderSongs under the
     * extra "folderpath".
     */
    public void folderclicked(View view){
        try{
            String path = ((DetailViewHolder)view.getTag()).label;
            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            intent.putExtra("folderpath", path);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * The order of steps matters. Preferences are read before the pager is built, so startTab is
     * known. The six list views are inflated before the pager adapter asks for them. The storage
     * check runs before onStart decides whether to bind the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Opens the player at once when the launch came from the notification or a widget.
        openPlayerFrom(getIntent());

        try{
            // The timer compares against this value before any service URI has been seen. When the
            // service's URI equals it, the timer looks up album art by getCurrentAlbumId().
            currentUri = Uri.parse("one://one");
        }
        catch(Exception e){}

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backgroundImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        try {
            // "themesettings" holds the theme value that applyTheme reads on every resume.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            themeEditor = themePrefs.edit();
        }catch(Exception e){}

        try{
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // "mysettings" supplies the keep-screen-on flag, the startup page, the rated flag and
            // the two launch counters.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            startupScreen = settingsPrefs.getString("startupscreen", "songs");
            rateAppDone = settingsPrefs.getBoolean("rateapp", false);
            appStartCount = settingsPrefs.getInt("appstartcount", 0);
            feedbackCount = settingsPrefs.getInt("getprocount", 0);
            // Maps the stored startup screen to a page index. An unknown value opens Songs, page
            // 0.
            if(startupScreen.equals("albums")){ startTab=1; }
            else if(startupScreen.equals("artists")){ startTab=2; }
            else if(startupScreen.equals("genres")){ startTab=3; }
            else if(startupScreen.equals("playlists")){ startTab=4; }
            else if(startupScreen.equals("folders")){ startTab=5; }
            else { startTab=0; }
            // Both counters go up by one per onCreate. A negative stored value is reset to 0
            // instead of incremented, so a launch after such a value saves 0 and the next one
            // saves 1.
            if(appStartCount<0){ appStartCount=0; }
            else { appStartCount++; }
            if(feedbackCount<0){ feedbackCount=0; }
            else { feedbackCount++; }
            settingsEditor.putInt("appstartcount", appStartCount);
            settingsEditor.putInt("getprocount", feedbackCount);
            // commit writes synchronously, so the new counts are on disk before the rest of setup
            // runs.
            settingsEditor.commit();
        }catch(Exception e){}



        try{
            // One interstitial is requested per onCreate. onBackPressed shows it only if it has
            // finished loading.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.int_ad3));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }catch(Exception e){}

        try{
            // The banner is made visible only from onAdLoaded, after a request has succeeded.
            adView = (AdView)findViewById(R.id.adview);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded(){
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }catch(Exception e){}

        try{
            // FLAG_KEEP_SCREEN_ON applies to this window only, and only when the setting was on at
            // creation time.
            if(keepScreenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch(Exception e){}

        // Below API 23 storage access comes with the install, so the flag is set directly. On API
        // 23 or later without read access, a request with code 1234 goes out, and the service is
        // not bound until onRequestPermissionsResult receives a grant. If the check itself throws,
        // setup carries on as if access were granted.
        try{
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                }
                else{
                    hasStoragePermission = false;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
                }
            }
            else{ hasStoragePermission = true; }
        }
        catch(Exception e){ hasStoragePermission = true; }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if (serviceBound) {
                        mainService.playPrevious();
                    }
                }
                catch(Exception e){}
            }
        });
        // Flips isPlaying and the icon before the service answers, so the button reacts at once.
        // The timer corrects both within about 100 ms if the service disagrees. Resuming calls
        // playSong with the current id; there is no separate resume call.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if (serviceBound) {
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            mainService.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            mainService.playSong(mainService.getCurrentSongId());
                        }
                    }
                }
                catch(Exception e){}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if (serviceBound) {
                        mainService.playNext();
                    }
                }
                catch(Exception e){}
            }
        });
        menuButton = (ImageView) findViewById(R.id.dots);
        // The overflow menu shows either Sort or New playlist, never both: on the playlists page
        // (4) Sort is removed, and on every other page New playlist is removed. Sort then opens
        // the dialog for the current page.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try{
                    PopupMenu menu = new PopupMenu(MainActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu5, menu.getMenu());
                    try{
                        if(viewPager.getCurrentItem()==4){ menu.getMenu().removeItem(R.id.sort); }
                        else { menu.getMenu().removeItem(R.id.makeplaylist); }
                    }
                    catch(Exception e){}
                    menu.show();
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sort) {
                                    if (viewPager.getCurrentItem() == 0) { showSongSortDialog(); }
                                    else if (viewPager.getCurrentItem() == 1) {showAlbumSortDialog(); }
                                    else if (viewPager.getCurrentItem() == 2) { showArtistSortDialog(); }
                                    else if (viewPager.getCurrentItem() == 3) { showGenreSortDialog(); }
                                    else if (viewPager.getCurrentItem() == 5) { showFolderSortDialog(); }
                                } else if (item.getItemId() == R.id.makeplaylist) {
                                    showCreatePlaylistDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    toggleSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // When getEqToUse() returns 2, the system audio-effect
                                        // panel opens, but only if some activity resolves that
                                        // intent; otherwise a toast says none was found. Any other
                                        // value opens the in-app Equalizer screen.
                                        if (mainService.getEqToUse() == 2) {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {}
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {}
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
                                        } catch (Exception e) {}
                                        startActivity(intent);
                                    } catch (Exception e) {}
                                }
                            }
                            catch(Exception e){}
                            return false;
                        }
                    });
                }
                catch(Exception e){}
            }
        });
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        headerText = (TextView) findViewById(R.id.headertxt);
        try{
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songNameText.setTypeface(typeface);
            artistNameText.setTypeface(typeface);
            headerText.setTypeface(typeface);
        }catch(Exception e){}


        inflater = LayoutInflater.from(this);
        // Each tab view is inflated once with no parent and kept for the life of the activity. The
        // pager adapter attaches and detaches these same instances.
        songList = (ListView)inflater.inflate(R.layout.listview2, null);
        genreList = (ListView)inflater.inflate(R.layout.listview2, null);
        albumGrid = (GridView)inflater.inflate(R.layout.gridview, null);
        artistList = (ListView)inflater.inflate(R.layout.listview2, null);
        playlistList = (ListView)inflater.inflate(R.layout.listview2, null);
        folderList = (ListView)inflater.inflate(R.layout.listview2, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Passing true sets a reverse drawing order for DepthPageTransformer's page transitions.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        tabIconButton = (ImageView) findViewById(R.id.dots4);
        tabIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        pagerAdapter = new MainPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // Keeps startTab equal to the visible page, so the next refreshLibrary stays on it, and
        // updates the tab icon and header count. The icon and header change only while bound,
        // because the count lists stay null until refreshLibrary has run.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try{
                    if(serviceBound){
                        if(position==0){ startTab=0; tabIconButton.setImageResource(R.drawable.dots61); headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size())); }
                        else if(position==1){ startTab=1; tabIconButton.setImageResource(R.drawable.dots62); headerText.setText(getResources().getString(R.string.albums) + " : " + Integer.toString(albums.size())); }
                        else if(position==2){ startTab=2; tabIconButton.setImageResource(R.drawable.dots63); headerText.setText(getResources().getString(R.string.artists) + " : " + Integer.toString(artists.size())); }
                        else if(position==3){ startTab=3; tabIconButton.setImageResource(R.drawable.dots64); headerText.setText(getResources().getString(R.string.genres) + " : " + Integer.toString(genres.size())); }
                        else if(position==4){ startTab=4; tabIconButton.setImageResource(R.drawable.dots65); headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size())); }
                        else if(position==5){ startTab=5; tabIconButton.setImageResource(R.drawable.dots66); headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size())); }
                    }
                    // The multi-select control is shown only on the Songs page, because
                    // openMultiSelect works from the song list.
                    if(position==0){ findViewById(R.id.multi_select).setVisibility(View.VISIBLE); }
                    else{ findViewById(R.id.multi_select).setVisibility(View.GONE); }
                }
                catch(Exception e){}
            }
        });
        try {
            // A limit of 5 keeps all six pages instantiated at the same time, so swiping does not
            // make the pager destroy and re-add the shared tab views.
            viewPager.setOffscreenPageLimit(5);
        }
        catch(Exception e){}

        // Right after setAdapter the pager is normally on page 0. refreshLibrary later moves to
        // startTab and sets the matching icon and header.
        try{
            if(viewPager.getCurrentItem()==0){
                tabIconButton.setImageResource(R.drawable.dots61);
            }
            else if(viewPager.getCurrentItem()==1){
                tabIconButton.setImageResource(R.drawable.dots62);
            }
            else if(viewPager.getCurrentItem()==2){
                tabIconButton.setImageResource(R.drawable.dots63);
            }
            else if(viewPager.getCurrentItem()==3){
                tabIconButton.setImageResource(R.drawable.dots64);
            }
            else if(viewPager.getCurrentItem()==4){
                tabIconButton.setImageResource(R.drawable.dots65);
            }
            else if(viewPager.getCurrentItem()==5){
                tabIconButton.setImageResource(R.drawable.dots66);
            }
        }
        catch(Exception e){}



        // Long-press menu on a Songs row. The row's SongViewHolder tag supplies the id, and the
        // actions match those of openMenu.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try{
                    PopupMenu menu = new PopupMenu(MainActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu1, menu.getMenu());
                    menu.show();
                    // The id is captured after show(). This is still safe, because no menu click
                    // can be handled before this handler returns.
                    final long songId = ((SongViewHolder)view.getTag()).songId;
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item){
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSongsFrom(songId, "Songs");
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFavorites(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showSongMenu(songId, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showSongDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSong(songId);
                                }
                            }
                            catch(Exception e){}
                            return false;
                        }
                    });
                }
                catch(Exception e){}
                return false;
            }
        });

        // Long-press menu on a playlist row. The PairViewHolder id is the playlist id used for
        // rename or delete.
        playlistList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try{
                    PopupMenu menu = new PopupMenu(MainActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu3, menu.getMenu());
                    menu.show();
                    final long pid = ((PairViewHolder)view.getTag()).id;
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item){
                            try {
                                if (item.getItemId() == R.id.rename) {
                                    renamePlaylist(pid);
                                } else if (item.getItemId() == R.id.delete) {
                                    deletePlaylist(pid);
                                }
                            }
                            catch(Exception e){}
                            return false;
                        }
                    });
                }
                catch(Exception e){}
                return false;
            }
        });

        try{
            // The Handler is created on the main thread, so results from the worker thread are
            // posted back to the main thread, where the dialog must be built.
            threadHandler = new Handler();
            // reads the latest version and its changes from the store page and offers an update
            new Thread() {
                @Override
                public void run() {
                    String latestVersion="";
                    String recentChanges="";
                    // This network fetch runs on its own thread, with a 30 000 ms timeout. If it
                    // fails, latestVersion stays empty and no dialog is offered.
                    try {
                        Document doc = Jsoup.connect(System.getProperty("store.page", "https://play.google.com/store/apps/details?id=com.LanleVan.Cloudplayer.MusicCloud&hl=en"))
                                .timeout(30000)
                                .userAgent("Mozilla/5.0")
                                .referrer("http://www.google.com")
                                .get();

                        // If the page has no softwareVersion div, first() returns null and text()
                        // throws. The catch then leaves latestVersion empty and no dialog is
                        // offered.
                        latestVersion = doc.select("div[itemprop=softwareVersion]").first().text().trim();
                        // Each recent-change div adds its trimmed text, with a newline between
                        // entries and none after the last. Three divs a, b and c give a, newline,
                        // b, newline, c.
                        Elements changeElements = doc.select("div[class=recent-change]");
                        for (int i = 0; i < changeElements.size(); i++) {
                            recentChanges = recentChanges + changeElements.get(i).text().trim();
                            if(i!=changeElements.size()-1){
                                recentChanges = recentChanges + "\n";
                            }
                        }
                    }
                    catch(Exception e){}

                    threadHandler.post(new LabelTask(latestVersion, recentChanges){
                        @Override
                        public void run(){
                            try {
                                // versionName is read on the main thread just before the
                                // comparison. If the lookup fails, installedVersion keeps its
                                // earlier value, which starts as "".
                                installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            }
                            catch(Exception e){}
                            if (label != null) {
                                // The dialog appears only for a non-empty version string that
                                // differs from the installed versionName and does not contain
                                // "007". Versions are compared as plain text, not as numbers.
                                if (!label.equals("") && !label.equals(installedVersion) && !label.contains("007")) {
                                    showUpdateDialog(label, value);
                                }
                            }
                        }
                    });
                }
            }.start();
        }catch(Exception e){}

        refreshTimer = new Timer();
        timerHandler = new Handler();
        // polls the service to keep the play button, title and album art up to date
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(serviceBound){
                            try {
                                // The icon is touched only when the service's state differs from
                                // the local copy, so an unchanged state costs one comparison per
                                // tick.
                                if (isPlaying != mainService.isPlaying()) {
                                    isPlaying = mainService.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A new song id or a different URI string counts as a track
                                // change. If getCurrentUri() returns null, toString() throws and
                                // the whole update is skipped until the next tick.
                                if (currentSongId != mainService.getCurrentSongId() || !currentUri.toString().equals(mainService.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    currentSongId = mainService.getCurrentSongId();
                                    currentUri = mainService.getCurrentUri();
                                    playingFromUri = mainService.isPlayingFromUri();
                                    songNameText.setText(mainService.getCurrentTitle());
                                    artistNameText.setText(mainService.getCurrentArtist());
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver albumResolver = getContentResolver();
                                            BitmapFactory.Options options= new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels. For example,
                                            // 1000×1000 art becomes 500×500.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(albumArtUri, mainService.getAlbumId());
                                            try {
                                                InputStream in = albumResolver.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception exception) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options= new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever metaRetriever;
                                            byte[] art;
                                            metaRetriever = new MediaMetadataRetriever();
                                            try {
                                                metaRetriever.setDataSource(currentUri.getPath());
                                            } catch (Exception exception) {
                                            }
                                            // When the file has no embedded picture or could not
                                            // be opened, art is null. art.length then throws
                                            // inside the next try, which falls back to the default
                                            // image.
                                            art = metaRetriever.getEmbeddedPicture();
                                            try { metaRetriever.release(); } catch (Exception e) {}
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception exception) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // A library song: the art is read from the MediaStore
                                        // album-art entry for getCurrentAlbumId(). The default
                                        // image is shown when opening or decoding the stream
                                        // fails.
                                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver albumResolver = getContentResolver();
                                        BitmapFactory.Options options= new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(albumArtUri, mainService.getCurrentAlbumId());
                                        try {
                                            InputStream in = albumResolver.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception exception) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumBitmap);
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
        // Starts with no delay, then repeats every 100 ms until cancelled.
        refreshTimer.schedule(refreshTask, 0, 100);

    }

    /**
     * Stops the 100 ms poll and releases the banner before the activity is torn down.
     */
    @Override
    public void onDestroy(){
        try{
            refreshTimer.cancel();
        }catch(Exception e){}
        try {
            if (adView != null) {
                adView.destroy();
            }
        }
        catch(Exception e){}
        super.onDestroy();
    }

    /**
     * The banner is paused while the activity is not in the foreground, and onResume resumes it.
     */
    @Override
    public void onPause(){
        try {
            if (adView != null) {
                adView.pause();
            }
        }
        catch(Exception e){}
        super.onPause();
    }

    /**
     * Code 1234 is the read request from onCreate. On a grant the service is started and bound
     * here, because onStart already ran without permission. A denial, or an empty result from a
     * cancelled request, only shows a toast. hasStoragePermission then stays false, so later
     * onStart calls do not bind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try{
            if(requestCode==1234){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                    serviceIntent = new Intent(this, MainService.class);
                    startService(serviceIntent);
                    if (!serviceBound) {
                        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    // Write access is requested under code 1235 only after read access is granted,
                    // and only if it is not already held.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1235);
                        }
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.grant_media_permission), Toast.LENGTH_LONG).show();
                }
            }
            else if(requestCode==1235){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.grant_storage_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch(Exception e){}
    }


    /**
     * Restores the flag that onSaveInstanceState stored. Its default of false lets a URI play if
     * no value was saved.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        try{
            intentPlayed = savedInstanceState.getBoolean("intentplayed", false);
        }
        catch(Exception e){}
    }

    /**
     * The theme is applied again on every resume, so a theme chosen on another screen shows when
     * the user returns.
     */
    @Override
    public void onResume(){
        try {
            if (adView != null) {
                adView.resume();
            }
        }catch(Exception e){}
        try{
            applyTheme();
        }
        catch(Exception e){}
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        try{
            outState.putBoolean("intentplayed", intentPlayed);
        }
        catch(Exception e){}
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts and binds the service each time the activity becomes visible, but only once storage
     * access is known. While still bound, bindService is not called again.
     */
    @Override
    public void onStart(){
        super.onStart();
        try{
            if(hasStoragePermission) {
                serviceIntent = new Intent(this, MainService.class);
                // startService keeps the service running after onStop unbinds, so playback does
                // not end when the screen goes to the background.
                startService(serviceIntent);
                if (!serviceBound) {
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Unbinds only when bound, and clears the flag itself, because onServiceDisconnected is not
     * called for an unbind the activity asked for.
     */
    @Override
    public void onStop(){
        try{
            if(serviceBound){
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception e){}
        super.onStop();
    }

    /**
     * Menu for a row's own menu button. It offers the same actions as the long-press menu on
     * songList. If building the menu fails, the exception message is shown as a toast.
     */
    public void openMenu(final View v){
        try {
            PopupMenu menu = new PopupMenu(MainActivity.this, v);
            getMenuInflater().inflate(R.menu.popupmenu1, menu.getMenu());
            menu.show();
            // The button's parent is the row view, and its tag must be a SongViewHolder that holds
            // the song id.
            final long songId = ((SongViewHolder)((View)v.getParent()).getTag()).songId;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSongsFrom(songId, "Songs");
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.addtofav) {
                            addToFavorites(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showSongMenu(songId, v);
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        }
                    }
                    catch(Exception e){}
                    return false;
                }
            });

        }
        catch(Exception e){
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens Playlists2 with the PairViewHolder id under the extra "playlistid".
     */
    public void playlistclicked(View view){
        try{
            long playlistId = ((PairViewHolder)view.getTag()).id;
            intent = new Intent(getApplicationContext(), Playlists2.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            intent.putExtra("playlistid", playlistId);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * An empty name is ignored. Any other name, including one already in use, goes to
     * createPlaylist, and then all lists reload.
     */
    public void showCreatePlaylistDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText edittext = new EditText(this);
            edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(edittext);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newPlaylistName = edittext.getText().toString();
                    if (serviceBound && !newPlaylistName.equals("")) {
                        mainService.createPlaylist(newPlaylistName);
                        refreshLibrary();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Opens Albums with "genreid". artistclicked opens the same screen with "artistname" instead.
     */
    public void genreclicked(View view){
        try{
            long genreId = ((DetailViewHolder)view.getTag()).id;
            intent = new Intent(getApplicationContext(), Albums.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            intent.putExtra("genreid", genreId);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Radio child 0 stands for "name" and child 1 for "songscount". Choosing one sorts and closes
     * the dialog at once.
     */
    public void showFolderSortDialog(){
        try{
            RadioGroup layout = (RadioGroup)LayoutInflater.from(this).inflate(R.layout.sortfolders, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_folders));
            builder.setView(layout);
            final AlertDialog dialog = builder.show();
            String sortOrder="";
            try{
                sortOrder = mainService.getSortFolder();
            }
            catch(Exception e){}
            try{
                // The stored order is checked before the listener is attached, so this setChecked
                // does not start a sort. An unknown order leaves nothing checked.
                if(sortOrder.equals("name")){ ((RadioButton)layout.getChildAt(0)).setChecked(true); }
                else if(sortOrder.equals("songscount")){ ((RadioButton)layout.getChildAt(1)).setChecked(true); }
            }
            catch(Exception e){}
            layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            sortFolders("name");
                        } else if (checkedId == R.id.songscount) {
                            sortFolders("songscount");
                        }
                        dialog.cancel();
                    }catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Linear search of the last loaded playlists by id. Returns null when the id is absent, or
     * when playlists is still null and the NullPointerException is caught.
     */
    public Playlist getPlaylist(long pid){
        try{
            for(int i=0; i<playlists.size(); i++){
                if(pid==playlists.get(i).getId()){ return playlists.get(i); }
            }
            return null;
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * Asks for confirmation first. Only OK, pressed while bound, deletes the playlist and reloads
     * the lists.
     */
    public void deletePlaylist(final long pid){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_playlist));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (serviceBound) {
                        mainService.deletePlaylist(pid);
                        refreshLibrary();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Fills in and selects the current name, so typing replaces it. An unknown id leaves the field
     * empty. Empty input is ignored.
     */
    public void renamePlaylist(final long pid){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText edittext = new EditText(this);
            edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                edittext.setText(getPlaylist(pid).getName());
                edittext.selectAll();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.rename_playlist));
            builder.setView(edittext);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newName = edittext.getText().toString();
                    if (serviceBound && !newName.equals("")) {
                        mainService.renamePlaylist(pid, newName);
                        refreshLibrary();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Rebuilds all six tabs from the service in a fixed order: save scroll positions, songs,
     * songIds, albums, artists, genres, playlists, folders, adapters, page and header, queue,
     * restore scroll positions. Each stage has its own try, so a failure in one stage does not
     * stop the later ones.
     */
    public void refreshLibrary(){
        try{
            songListState = songList.onSaveInstanceState();
            albumGridState = albumGrid.onSaveInstanceState();
            artistListState = artistList.onSaveInstanceState();
            genreListState = genreList.onSaveInstanceState();
            playlistListState = playlistList.onSaveInstanceState();
            folderListState = folderList.onSaveInstanceState();
        }
        catch(Exception e){}

        try{
            songs = mainService.getSongs();
            // Songs are sorted by title first, ignoring case. Collections.sort is stable, so a
            // second sort by date, album or artist keeps title order among equal keys. With order
            // "album", two songs from one album stay alphabetical by title. "name" or any unknown
            // order keeps just the title sort.
            Collections.sort(songs, new Comparator<Song>(){
                public int compare(Song one, Song two) {
                    return one.getTitle().toUpperCase().compareTo(two.getTitle().toUpperCase());
                }
            });
            String sortOrder = "";
            try{
                sortOrder = mainService.getSortSongs();
            }
            catch(Exception e){}
            if(sortOrder.equals("date")){
                Collections.sort(songs, new Comparator<Song>(){
                    public int compare(Song one, Song two) {
                        // Newest dateAdded first: the comparator returns the second song's value
                        // minus the first's.
                        return (int)(two.getDateAdded() - one.getDateAdded());
                    }
                });
            }
            else if(sortOrder.equals("album")){
                Collections.sort(songs, new Comparator<Song>(){
                    public int compare(Song one, Song two) {
                        return one.getAlbum().toUpperCase().compareTo(two.getAlbum().toUpperCase());
                    }
                });
            }
            else if(sortOrder.equals("artist")){
                Collections.sort(songs, new Comparator<Song>(){
                    public int compare(Song one, Song two) {
                        return one.getArtist().toUpperCase().compareTo(two.getArtist().toUpperCase());
                    }
                });
            }
        }
        catch(Exception e){}

        try{
            // songIds follows the final order of songs, so queue positions match the rows on the
            // Songs tab.
            songIds = new long[songs.size()];
            for(int i=0; i<songs.size(); i++){
                songIds[i] = songs.get(i).getId();
            }
        }
        catch(Exception e){}

        try {
            albums = new ArrayList<Album>();
            // Groups songs by exact, case-sensitive album name, keeping the order in which albums
            // are first seen. Each Album takes the album id and artist of its first song. Two
            // songs with the same album name by different artists end up in one album. Every song
            // scans all albums found so far.
            for (int i = 0; i < songs.size(); i++) {
                boolean contains = false;
                for (int j = 0; j < albums.size(); j++) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName())) {
                        albums.get(j).addSong(songs.get(i));
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    albums.add(album);
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(albums, new Comparator<Album>(){
                public int compare(Album one, Album two) {
                    return one.getName().toUpperCase().compareTo(two.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = mainService.getSortAlbums();
            }
            catch(Exception e){}
            if (sortOrder.equals("date")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album one, Album two) {
                        // Compares getSong(0) of each album, newest dateAdded first.
                        return (int) (two.getSong(0).getDateAdded() - one.getSong(0).getDateAdded());
                    }
                });
            } else if (sortOrder.equals("artist")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album one, Album two) {
                        // Orders albums by their getPath() values, ignoring case.
                        return one.getPath().toUpperCase().compareTo(two.getPath().toUpperCase());
                    }
                });
            } else if (sortOrder.equals("songscount")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album one, Album two) {
                        // Highest song count first. Albums with equal counts keep the name order
                        // from the earlier sort.
                        return two.getSongCount() - one.getSongCount();
                    }
                });
            }
        }catch(Exception e){}

        try {
            artists = new ArrayList<Artist>();
            // Groups songs by exact artist name in the same way as albums. Each Artist takes the
            // album id of its first song.
            for (int i = 0; i < songs.size(); i++) {
                boolean contains = false;
                for (int j = 0; j < artists.size(); j++) {
                    if (songs.get(i).getArtist().equals(artists.get(j).getName())) {
                        artists.get(j).addSong(songs.get(i));
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    Artist artist = new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist());
                    artists.add(artist);
                    artists.get(artists.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(artists, new Comparator<Artist>(){
                public int compare(Artist one, Artist two) {
                    return one.getName().toUpperCase().compareTo(two.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = mainService.getSortArtists();
            }
            catch(Exception e){}
            if (sortOrder.equals("songscount")) {
                Collections.sort(artists, new Comparator<Artist>(){
                    public int compare(Artist one, Artist two) {
                        return two.getSongCount() - one.getSongCount();
                    }
                });
            } else if (sortOrder.equals("albumscount")) {
                Collections.sort(artists, new Comparator<Artist>(){
                    public int compare(Artist one, Artist two) {
                        // "albumscount" orders by getDistinctCount(), highest first.
                        return two.getDistinctCount() - one.getDistinctCount();
                    }
                });
            }
        }catch(Exception e){}

        try{
            // Genres with zero or fewer songs are removed in place. The i-- makes the loop check
            // again the index that now holds the next genre. With counts [0, 0, 3]: i=0 removes
            // the first, drops to -1, returns to 0, removes the next, and leaves [3].
            genres = mainService.getGenres();
            for(int i=0; i<genres.size(); i++){
                if(genres.get(i).getSongCount()<=0){
                    genres.remove(i);
                    i--;
                }
            }
            Collections.sort(genres, new Comparator<Genre>(){
                public int compare(Genre one, Genre two) {
                    return one.getName().toUpperCase().compareTo(two.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = mainService.getSortGenre();
            }
            catch(Exception e){}
            // "tracks" orders by song count, highest first. Equal counts stay in name order.
            if (sortOrder.equals("tracks")) {
                Collections.sort(genres, new Comparator<Genre>() {
                    public int compare(Genre one, Genre two) {
                        return two.getSongCount() - one.getSongCount();
                    }
                });
            }
        }catch(Exception e){}

        try{
            // Playlists are taken as the service returns them, with no sorting here.
            playlists = mainService.getPlaylists();
        }
        catch(Exception e){}

        try {
            // Folders are Album objects keyed by the parent directory of the song file. Their name
            // is the last path segment, and the full directory is matched through getPath().
            // /music/rock/a.mp3 and /music/rock/b.mp3 share one folder named "rock".
            folders = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                String folderPath = new File(songs.get(i).getPath()).getParent();
                boolean contains = false;
                for (int j = 0; j < folders.size(); j++) {
                    if (folderPath.equals(folders.get(j).getPath())) {
                        folders.get(j).addSong(songs.get(i));
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    String folderName = new File(folderPath).getName();
                    Album folder = new Album(songs.get(i).getAlbumId(), folderName, folderPath);
                    folders.add(folder);
                    folders.get(folders.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(folders, new Comparator<Album>(){
                public int compare(Album one, Album two) {
                    return one.getName().toUpperCase().compareTo(two.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = mainService.getSortFolder();
            }
            catch(Exception e){}
            if (sortOrder.equals("songscount")) {
                Collections.sort(folders, new Comparator<Album>(){
                    public int compare(Album one, Album two) {
                        return two.getSongCount() - one.getSongCount();
                    }
                });
            }
        }catch(Exception e){}

        try{
            // New adapters are created on every refresh instead of updating the old ones. The
            // scroll positions saved earlier make up for the reset.
            songAdapter = new SongAdapter2(MainActivity.this, songs);
            albumAdapter = new AlbumAdapter(MainActivity.this, albums);
            artistAdapter = new ArtistAdapter(MainActivity.this, artists);
            genreAdapter = new GenreAdapter(MainActivity.this, genres);
            playlistAdapter = new PlaylistAdapter(MainActivity.this, playlists);
            folderAdapter = new FolderAdapter2(MainActivity.this, folders);
            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);
            playlistList.setAdapter(playlistAdapter);
            folderList.setAdapter(folderAdapter);
        }
        catch(Exception e){}

        try {
            // Moves to startTab. setCurrentItem to the page already showing fires no
            // onPageSelected, and onPageSelected skips the header until serviceBound is set. The
            // header is therefore written directly below.
            if (startTab == 0){ viewPager.setCurrentItem(0); }
            else if (startTab == 1){ viewPager.setCurrentItem(1); }
            else if (startTab == 2){ viewPager.setCurrentItem(2); }
            else if (startTab == 3){ viewPager.setCurrentItem(3); }
            else if (startTab == 4){ viewPager.setCurrentItem(4); }
            else if (startTab == 5){ viewPager.setCurrentItem(5); }
            if(viewPager.getCurrentItem()==0){
                tabIconButton.setImageResource(R.drawable.dots61); headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size()));
            }
            else if(viewPager.getCurrentItem()==1){
                tabIconButton.setImageResource(R.drawable.dots62); headerText.setText(getResources().getString(R.string.albums) + " : " + Integer.toString(albums.size()));
            }
            else if(viewPager.getCurrentItem()==2){
                tabIconButton.setImageResource(R.drawable.dots63); headerText.setText(getResources().getString(R.string.artists) + " : " + Integer.toString(artists.size()));
            }
            else if(viewPager.getCurrentItem()==3){
                tabIconButton.setImageResource(R.drawable.dots64); headerText.setText(getResources().getString(R.string.genres) + " : " + Integer.toString(genres.size()));
            }
            else if(viewPager.getCurrentItem()==4){
                tabIconButton.setImageResource(R.drawable.dots65); headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
            }
            else if(viewPager.getCurrentItem()==5){
                tabIconButton.setImageResource(R.drawable.dots66); headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
            }
        }
        catch(Exception e){}

        try{
            // If the current queue came from the Songs tab, it is replaced with the newly ordered
            // ids, so next and previous follow the new order.
            if (mainService.getSourceName().equals("Songs")) {
                mainService.setQueue(songIds);
            }
        }
        catch(Exception e){}

        try{
            // Each restore runs after setAdapter, so the saved position applies to the new
            // adapter.
            songList.onRestoreInstanceState(songListState);
            genreList.onRestoreInstanceState(genreListState);
            albumGrid.onRestoreInstanceState(albumGridState);
            artistList.onRestoreInstanceState(artistListState);
            playlistList.onRestoreInstanceState(playlistListState);
            folderList.onRestoreInstanceState(folderListState);
        }
        catch(Exception e){}

   }

    /**
     * A non-zero getSleepDelay() means a timer is running, and its milliseconds are shown in whole
     * minutes: 1 500 000 / 60 000 is 25. Without a running timer, the minutes input opens
     * directly.
     */
    public void toggleSleepTimer(){
        try{
            if (serviceBound) {
                if (mainService.getSleepDelay() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(mainService.getSleepDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    // Answering yes cancels the timer and opens the minutes input again.
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mainService.cancelSleepTimer();
                            showSleepTimerInput();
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
                    showSleepTimerInput();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Accepts 1–600 whole minutes. The numeric input type limits typing to digits, but an empty
     * field still fails to parse.
     */
    public void showSleepTimerInput(){
        try{
            final EditText minutesEdit = new EditText(MainActivity.this);
            minutesEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try{
                minutesEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            catch(Exception e){}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(minutesEdit);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    long enteredMins = 0;
                    try {
                        // Text that is not a number throws here and leaves enteredMins at 0, so
                        // nothing is set and no range toast appears. Values of 0 or 700 show the
                        // range toast and also set nothing.
                        enteredMins = Long.parseLong(minutesEdit.getText().toString());
                        if (enteredMins < 1 || enteredMins > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch(Exception e){}
                    if (enteredMins > 0 && enteredMins <= 600) {
                        if (serviceBound) {
                            // Minutes become milliseconds in long arithmetic: 30 gives 30 × 60 ×
                            // 1000 = 1 800 000.
                            mainService.startSleepTimer(enteredMins * 60 * 1000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(enteredMins) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Radio children 0–3 stand for name, date, album and artist. The stored order is checked
     * before the listener is attached, so opening the dialog does not start a sort.
     */
    public void showSongSortDialog(){
        try{
            RadioGroup layout = (RadioGroup)LayoutInflater.from(this).inflate(R.layout.sortsongs, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_songs));
            builder.setView(layout);
            final AlertDialog dialog = builder.show();
            String sortOrder="";
            try{
                sortOrder = mainService.getSortSongs();
            }
            catch(Exception e){}
            try{
                if(sortOrder.equals("name")){ ((RadioButton)layout.getChildAt(0)).setChecked(true); }
                else if(sortOrder.equals("date")){ ((RadioButton)layout.getChildAt(1)).setChecked(true); }
                else if(sortOrder.equals("album")){ ((RadioButton)layout.getChildAt(2)).setChecked(true); }
                else if(sortOrder.equals("artist")){ ((RadioButton)layout.getChildAt(3)).setChecked(true); }
            }
            catch(Exception e){}
            layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try{
                        if(checkedId==R.id.name){ sortSongs("name"); }
                        else if(checkedId==R.id.date){ sortSongs("date"); }
                        else if(checkedId==R.id.album){ sortSongs("album"); }
                        else if(checkedId==R.id.artist){ sortSongs("artist"); }
                        dialog.cancel();
                    }
                    catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Click handler that only forwards to openMultiSelect.
     */
    public void multiClicked(View view){
        openMultiSelect();
    }

    /**
     * Radio children 0–3 stand for name, date, artist and songscount, pre-checked from the stored
     * order before the listener is attached.
     */
    public void showAlbumSortDialog(){
        try{
            RadioGroup layout = (RadioGroup)LayoutInflater.from(this).inflate(R.layout.sortalbums, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_albums));
            builder.setView(layout);
            final AlertDialog dialog = builder.show();
            String sortOrder="";
            try{
                sortOrder = mainService.getSortAlbums();
            }
            catch(Exception e){}
            try{
                if(sortOrder.equals("name")){ ((RadioButton)layout.getChildAt(0)).setChecked(true); }
                else if(sortOrder.equals("date")){ ((RadioButton)layout.getChildAt(1)).setChecked(true); }
                else if(sortOrder.equals("artist")){ ((RadioButton)layout.getChildAt(2)).setChecked(true); }
                else if(sortOrder.equals("songscount")){ ((RadioButton)layout.getChildAt(3)).setChecked(true); }
            }
            catch(Exception e){}
            layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            sortAlbums("name");
                        } else if (checkedId == R.id.date) {
                            sortAlbums("date");
                        } else if (checkedId == R.id.artist) {
                            sortAlbums("artist");
                        } else if (checkedId == R.id.songscount) {
                            sortAlbums("songscount");
                        }
                        dialog.cancel();
                    }catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Asks the service to reload songs, playlists and genres before the lists are rebuilt. When
     * unbound, only refreshLibrary runs.
     */
    public void refreshClicked(View v){
        try{
            if(serviceBound){
                mainService.loadSongs();
                mainService.loadPlaylists();
                mainService.loadGenres();
            }
            refreshLibrary();
        }
        catch(Exception e){}

    }

    /**
     * Passes the first visible row index as "tmp1", that row's pixel offset from the top as
     * "tmp2", and the source "Songs". With no visible rows, getChildAt(0) is null, the call
     * throws, and the screen does not open.
     */
    public void openMultiSelect(){
        try{
            int firstPosition = songList.getFirstVisiblePosition();
            int firstTop = songList.getChildAt(0).getTop();
            intent = new Intent(getApplicationContext(), MultiSelect.class);
            try {
                intent.putExtra("tmp1", firstPosition);
                intent.putExtra("tmp2", firstTop);
                intent.putExtra("intentextra", "Songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Radio child 0 stands for "name" and child 1 for "tracks". Picking one sorts and closes the
     * dialog.
     */
    public void showGenreSortDialog(){
        try{
            RadioGroup layout = (RadioGroup)LayoutInflater.from(this).inflate(R.layout.sortgenre, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_genres));
            builder.setView(layout);
            final AlertDialog dialog = builder.show();
            String sortOrder="";
            try{
                sortOrder = mainService.getSortGenre();
            }
            catch(Exception e){}
            try{
                if(sortOrder.equals("name")){ ((RadioButton)layout.getChildAt(0)).setChecked(true); }
                else if(sortOrder.equals("tracks")){ ((RadioButton)layout.getChildAt(1)).setChecked(true); }
            }
            catch(Exception e){}
            layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            sortGenres("name");
                        } else if (checkedId == R.id.tracks) {
                            sortGenres("tracks");
                        }
                        dialog.cancel();
                    }catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Opens SearchActivity without a transition animation.
     */
    public void searchClicked(View view){
        try{
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        }
        catch(Exception e){}
    }


    /**
     * A tap on a Songs row. The player opens whenever the service is bound, even if reading the
     * row's id throws.
     */
    public void songclicked(View view){
        try{
            if (serviceBound) {
                try{
                    // The queue is switched to the Songs order only when the current source is
                    // something else, so tapping within the same list does not rebuild the queue.
                    if(!mainService.getSourceName().equals("Songs")){
                        mainService.setQueue(songIds);
                        mainService.setSourceName("Songs");
                    }
                }
                catch(Exception e){}
                try {
                    // Restarts playback unless this row's song is already playing from the
                    // library; a track opened from a URI is always restarted.
                    if (mainService.getCurrentSongId() != ((SongViewHolder) view.getTag()).songId || !isPlaying || playingFromUri) {
                        mainService.playSong(((SongViewHolder) view.getTag()).songId);
                    }
                } catch (Exception e) {
                }
                openPlayer();
            }
        }
        catch(Exception e){}
    }

    // Open current playing page when started from the notification or a widget
    public void openPlayerFrom(Intent startIntent){
        // getStringExtra returns null when the extra is absent. Calling equals on the constants
        // keeps that case from throwing.
        String from = startIntent.getStringExtra("intent");
        if("startfromnotify".equals(from) || "startfromwidget".equals(from)){ openPlayer(); }
    }

    @Override
    protected void onNewIntent(Intent newIntent){
        super.onNewIntent(newIntent);
        // A file opened while the activity runs is played by the bind in onStart.
        if(newIntent.getData()!=null){ setIntent(newIntent); intentPlayed = false; }
        openPlayerFrom(newIntent);
    }

    /**
     * Opens PlayerActivity with no transition animation. Failures are dropped.
     */
    public void openPlayer(){
        try{
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * 0–3 index the main arrays, and 100–102 index the alternate arrays after subtracting 100, so
     * 101 picks index 1. -1 loads a custom wallpaper file with the first theme's bars. Any other
     * value falls back to theme 0.
     */
    public void applyTheme(){
        try{
            themeIndex = themePrefs.getInt("theme", 0);
            if(themeIndex>=0 && themeIndex<4){
                backgroundImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundResource(themeHeaders[themeIndex]);
                bottomLayout.setBackgroundResource(themeHeaders[themeIndex]);
            }
            else if(themeIndex>=100 && themeIndex<103){
                backgroundImage.setImageResource(themeBackgroundsAlt[themeIndex-100]);
                headerLayout.setBackgroundResource(themeHeadersAlt[themeIndex-100]);
                bottomLayout.setBackgroundResource(themeHeadersAlt[themeIndex-100]);
            }
            else if(themeIndex==-1){
                // custom wallpaper stored on external storage
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // If the custom file is missing, no view is changed and the screen keeps its
                // current images.
                if(file.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    backgroundImage.setImageDrawable(new BitmapDrawable(bitmap));
                    headerLayout.setBackgroundResource(themeHeaders[0]);
                    bottomLayout.setBackgroundResource(themeHeaders[0]);
                }
            }
            else{
                backgroundImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundResource(themeHeaders[0]);
                bottomLayout.setBackgroundResource(themeHeaders[0]);
            }
        }
        catch(Exception e){}
    }

    /**
     * Toggles the start drawer.
     */
    public void navButtonClicked(View v){
        try{
            if(drawerLayout.isDrawerOpen(GravityCompat.START)){
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            else{
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
        catch(Exception e){}
    }

    /**
     * Radio children 0–2 stand for name, songscount and albumscount, pre-checked from the stored
     * order before the listener is attached.
     */
    public void showArtistSortDialog(){
        try{
            RadioGroup layout = (RadioGroup)LayoutInflater.from(this).inflate(R.layout.sortartists, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_artists));
            builder.setView(layout);
            final AlertDialog dialog = builder.show();
            String sortOrder="";
            try{
                sortOrder = mainService.getSortArtists();
            }
            catch(Exception e){}
            try{
                if(sortOrder.equals("name")){ ((RadioButton)layout.getChildAt(0)).setChecked(true); }
                else if(sortOrder.equals("songscount")){ ((RadioButton)layout.getChildAt(1)).setChecked(true); }
                else if(sortOrder.equals("albumscount")){ ((RadioButton)layout.getChildAt(2)).setChecked(true); }
            }
            catch(Exception e){}
            layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try{
                        if(checkedId==R.id.name){ sortArtists("name"); }
                        else if(checkedId==R.id.songscount){ sortArtists("songscount"); }
                        else if(checkedId==R.id.albumscount){ sortArtists("albumscount");}
                        dialog.cancel();
                    }catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Each press does the first step that applies: close the drawer, return to the Songs page,
     * show a loaded interstitial, offer the feedback prompt, then require a second press within
     * 2000 ms to leave. Any exception falls back to the default back action.
     */
    @Override
    public void onBackPressed(){
        try{
            if(drawerLayout.isDrawerOpen(GravityCompat.START)){
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            else if(viewPager.getCurrentItem()!=0){
                viewPager.setCurrentItem(0);
            }
            else if(interstitialAd.isLoaded()){
                interstitialAd.show();
            }
            else if(!rateAppDone && feedbackCount>=40 && feedbackCount%5==0){
                try{
                    feedbackCount++;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.feedback));
                    builder.setMessage(getResources().getString(R.string.feedback_discription));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.LanleVan.Cloudplayer.MusicCloud"));
                            intent.setPackage("com.android.vending");
                            try{
                                startActivity(intent);
                                // rateAppDone is saved only after the store listing has actually
                                // opened, so a failed start leaves the prompt active.
                                rateAppDone = true;
                                settingsEditor.putBoolean("rateapp", rateAppDone); settingsEditor.commit();
                            }
                            catch(Exception e){ Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show(); }
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                            // Not now closes the dialog and then runs the default back action,
                            // because the prompt took the place of the exit step.
                            try{ MainActivity.super.onBackPressed(); }catch(Exception e){}
                        }
                    });
                    builder.show();
                }catch(Exception e){}
            }
            else if(!exitPending){
                // The first press sets the flag and posts a reset after 2000 ms. A second press
                // before the reset reaches the final branch and leaves.
                exitPending = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                backHandler = new Handler();
                backHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending=false;
                    }
                }, 2000);

            }
            else{
                super.onBackPressed();
            }
        }
        catch(Exception e){ super.onBackPressed(); }
    }

    /**
     * Serves the six prebuilt tab views instead of creating pages. instantiateItem attaches the
     * view from getTabView and returns it as the page key, so isViewFromObject is a plain identity
     * check.
     */
    public class MainPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 6;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // addView at index 0 puts the page first among the pager's children. With all six
            // pages kept alive, each view is normally attached only once.
            View view = tabView(position);
            ((ViewPager)container).addView(view, 0);
            return view;
        }
        /**
         * destroyItem only detaches the view. The instance stays in its field and can be attached
         * again later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View)object);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
        public View tabView(int position){
            return getTabView(position);
        }
    }

}
