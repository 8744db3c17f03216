/*
 * Shows the music library grouped into folders and carries a small now-playing bar with previous,
 * play/pause and next controls. In onStart the activity starts and binds MainService, and on
 * connection refreshFolders takes the service's song list, groups it by parent directory and fills
 * the ListView. A Timer started in onCreate fires every 100 ms and posts to the main thread, where
 * it keeps the play/pause icon, title, artist and album art in step with the service. The overflow
 * menu opens folder sorting, the sleep timer, an equalizer, settings and about. Theme backgrounds
 * are read from preferences on every resume. Most service calls are guarded by serviceBound, which
 * onStop clears when it unbinds.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

public class Folders extends AppCompatActivity {

    ListView folderList;
    /**
     * Rebuilt with a fresh folder list on every refreshFolders call instead of being updated in
     * place.
     */
    FolderAdapter2 folderAdapter;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView albumArt;
    TextView headerText;
    TextView songNameText;
    TextView artistNameText;
    ImageView dotsButton;
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    /**
     * Holds the most recently decoded cover, or null when decoding failed, in which case the
     * default drawable is shown instead.
     */
    Bitmap albumBitmap;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    /**
     * Set from the LocalBinder in onServiceConnected; it stays null until the first connection, so
     * calls made before then fail and land in their catch blocks.
     */
    MainService service;
    Intent serviceIntent;
    Intent launchIntent;
    Uri currentTrackUri;
    Timer timer;
    Handler handler;
    TimerTask updateTask;

    ArrayList<Album> folders;
    ArrayList<Song> songs;

    boolean serviceBound = false;
    /**
     * Local copy of the service's playing state; the update task rewrites the play/pause icon only
     * when this differs from the service.
     */
    boolean isPlaying = false;
    boolean playingFromUri = false;
    /**
     * Starts at -1, so the first update tick after binding treats the current track as new and
     * loads its title, artist and art.
     */
    long lastSongId = -1;
    int themeIndex = 0;
    Parcelable listState = null;
    boolean artLoaded = false;
    int scrollPos = 0;
    boolean keepScreenOn = false;

    /**
     * The four base themes are indexed 0 to 3, with matching background and header drawables at
     * the same position in each array.
     */
    int [] bkThemes = {R.drawable.z_bk_1,R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int [] headerThemes = {R.drawable.z_h_1,R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    /**
     * The three extra themes are stored under preference values 100 to 102 and are indexed by
     * subtracting 100.
     */
    int [] bkThemesExtra = {R.drawable.z_bk_101,R.drawable.z_bk_102, R.drawable.z_bk_103};
    int [] headerThemesExtra = {R.drawable.z_h_101,R.drawable.z_h_102, R.drawable.z_h_103};


    /**
     * Stores the chosen sort key in the service and rebuilds the list so the new order shows at
     * once; while unbound it does nothing.
     */
    public void applySort(String sort) {
        try {
            if (serviceBound) {
                service.setSortFolder(sort);
                refreshFolders();
            }
        } catch (Exception e) {}
    }

    /**
     * Opens the full player screen with the open animation suppressed.
     */
    public void bottomClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            startActivity(launchIntent);
        } catch (Exception e) {}
    }

    /**
     * The clicked row carries a DetailViewHolder as its tag, and that holder's label is passed to
     * FolderSongs under the "folderpath" extra.
     */
    public void folderclicked(View view) {
        try {
            DetailViewHolder holder = (DetailViewHolder) view.getTag();
            String folderPath = holder.label;
            launchIntent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            launchIntent.putExtra("folderpath", folderPath);
            startActivity(launchIntent);
        } catch (Exception e) {}
    }

    /**
     * Builds the folder list from the service's songs each time it runs, so it picks up changes in
     * the library or the sort choice. Each step has its own catch, so a failure in one still lets
     * later steps run with whatever the fields then hold.
     */
    public void refreshFolders() {
        try {
            // The scroll position is saved before the adapter is replaced and restored at the end,
            // so a refresh does not jump back to the top.
            listState = folderList.onSaveInstanceState();
        } catch (Exception e) {}
        try {
            songs = service.getSongs();
            // Sorting songs by upper-cased title before grouping means the songs inside each
            // folder are added in title order.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {}
        try {
            folders = new ArrayList<Album>();
            for (int i = 0; i < songs.size(); i++) {
                // The containing directory of each song decides its folder; a song path such as
                // /music/rock/a.mp3 gives /music/rock.
                String path = new File(songs.get(i).getPath()).getParent();
                boolean found = false;
                for (int j = 0; j < folders.size(); j++) {
                    // Entries are matched on getPath(), and a new entry gets the full parent
                    // path as its third constructor argument. Grouping is therefore by full
                    // directory path, so two folders with the same name under different parents
                    // stay separate.
                    if (path.equals(folders.get(j).getPath())) {
                        folders.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    String folderName = new File(path).getName();
                    // A new folder takes the album id of the first song found in it, the
                    // directory's last name segment as its display name, and the full directory as
                    // its path.
                    folders.add(new Album(songs.get(i).getAlbumId(),folderName,path));
                    folders.get(folders.size() - 1).addSong(songs.get(i));
                }
            }
            // The name sort always runs first; Collections.sort is stable, so when the count sort
            // follows, folders with equal counts keep their alphabetical order.
            Collections.sort(folders, new Comparator<Album>() {
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sortType = "";
            try {
                sortType = service.getSortFolder();
            } catch (Exception e) {}
            if(sortType.equals("songscount")) {
                Collections.sort(folders, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        // Subtracting a from b puts larger folders first; with counts 3 and 5,
                        // compare returns 2, so the folder with 5 songs sorts ahead.
                        return b.getSongCount() - a.getSongCount();
                    }
                });
            }
        } catch (Exception e) {}
        try {
            folderAdapter = new FolderAdapter2(this, folders);
            folderList.setAdapter(folderAdapter);
        } catch (Exception e) {}
        try {
            // The header shows the number of distinct folders, not the number of songs.
            headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
        }catch(Exception e){}
        try {
            folderList.onRestoreInstanceState(listState);
        } catch (Exception e) {}
    }

    /**
     * Shows the sort choice as a radio group in a dialog, with the current setting pre-checked.
     */
    public void showSortDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            final RadioGroup radioGroup = (RadioGroup)inflater.inflate(R.layout.sortfolders, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sort_folders));
            builder.setView(radioGroup);
            final AlertDialog dialog = builder.show();
            String sortType = "";
            try {
                sortType = service.getSortFolder();
            } catch (Exception e) {}
            // The current choice is checked before the change listener is attached, so the
            // pre-check does not call applySort and close the dialog. Child 0 stands for "name"
            // and child 1 for "songscount"; an unknown value leaves both unchecked.
            try {
                if (sortType.equals("name")) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(0);
                    radioButton.setChecked(true);
                } else if (sortType.equals("songscount")) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(1);
                    radioButton.setChecked(true);
                }
            } catch (Exception e) {}
            // Choosing either option applies it right away and cancels the dialog, so the dialog
            // needs no OK button.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int id) {
                    try {
                        if (id == R.id.name) {
                            applySort("name");
                        } else if (id == R.id.songscount) {
                            applySort("songscount");
                        }
                        dialog.cancel();
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    /**
     * A nonzero sleep delay from the service means a timer is already running, so the user is
     * asked whether to cancel it first; otherwise the input dialog opens directly. While unbound
     * nothing opens.
     */
    public void showSleepTimerDialog() {
        try {
            if (serviceBound) {
                if(service.getSleepDelay() != 0l) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    // The remaining delay is in milliseconds and is shown in whole minutes by
                    // integer division; 150000 ms shows as 2.
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for)+ " " + Long.toString(service.getSleepDelay() / 60000l) +
                            " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes cancels the timer and opens the input dialog for a new value.
                            service.cancelSleepTimer();
                            showSleepTimerInput();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }else{
                    showSleepTimerInput();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Reads a number of minutes and starts the service's sleep timer when the value is from 1 to
     * 600.
     */
    public void showSleepTimerInput() {
        try {
            final EditText editText = new EditText(this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(editText);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // minutes stays 0 when parsing fails, for example on empty input, so
                            // no timer starts and no toast appears; the dialog simply closes.
                            long minutes = 0;
                            try {
                                minutes = Long.parseLong(editText.getText().toString());
                                // An out-of-range value such as 700 or 0 shows the range toast,
                                // and the later check then skips starting the timer.
                                if (minutes < 1 || minutes > 600) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                            }
                            if (minutes > 0 && minutes <= 600) {
                                if (serviceBound) {
                                    // minutes is a long, so the product is computed in long
                                    // arithmetic; 45 minutes gives 2700000 ms, and the largest
                                    // allowed value, 600, gives 36000000.
                                    service.startSleepTimer(minutes * 1000 * 60);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                                }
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
     * Picks the background and header images from the "theme" preference. Values 0 to 3 select a
     * base theme, 100 to 102 an extra theme, -1 a custom wallpaper, and any other value falls back
     * to base theme 0.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex >= 0 && themeIndex < 4) {
                backImage.setImageResource(bkThemes[themeIndex]);
                headerLayout.setBackgroundResource(headerThemes[themeIndex]);
                bottomLayout.setBackgroundResource(headerThemes[themeIndex]);
            } else if (themeIndex >= 100 && themeIndex < 103) {
                // Preference value 101, for example, becomes index 1 of the extra arrays.
                backImage.setImageResource(bkThemesExtra[themeIndex - 100]);
                headerLayout.setBackgroundResource(headerThemesExtra[themeIndex - 100]);
                bottomLayout.setBackgroundResource(headerThemesExtra[themeIndex - 100]);
            }else if(themeIndex == -1) {
                // The custom wallpaper is read from a fixed PNG path on external storage; if that
                // file is missing, none of the three backgrounds is changed.
                File wallFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (wallFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallFile.getAbsolutePath());
                    // The bottom bar uses the same drawable as the header in every branch.
                    backImage.setImageDrawable(new BitmapDrawable(bitmap));
                    headerLayout.setBackgroundResource(headerThemes[0]);
                    bottomLayout.setBackgroundResource(headerThemes[0]);
                }
            }else {
                backImage.setImageResource(bkThemes[0]);
                headerLayout.setBackgroundResource(headerThemes[0]);
                bottomLayout.setBackgroundResource(headerThemes[0]);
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
        setContentView(R.layout.activity_folders);
        try {
            // Parsing the marker URI up front means the update task's string comparisons never
            // meet a null currentTrackUri.
            currentTrackUri = Uri.parse("one://one");
        }catch(Exception e){}
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        folderList = (ListView) findViewById(R.id.list);
        try {
            // Mode 0 is Context.MODE_PRIVATE; theme settings and general settings live in two
            // separate preference files.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
        } catch (Exception e) {
        }
        try {
            // When the keep-screen-on setting is enabled, the window flag keeps the display awake
            // only while this activity is in front.
            if(keepScreenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    if(serviceBound) {
                        service.playPrevious();
                    }
                }catch(Exception e){}
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    if(serviceBound) {
                        // The icon and the local flag change before the service call, so the
                        // button reacts at once; the timer task corrects them later if the service
                        // reports a different state.
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            // Resuming goes through playSong with the service's current song id
                            // instead of a separate resume call.
                            service.playSong(service.getCurrentSongId());
                        }
                    }
                }catch(Exception e){}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                if(serviceBound) {
                    service.playNext();
                }
                }catch(Exception e){}
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(Folders.this, v);
                    MenuInflater inflater = getMenuInflater();
                    // The popup is inflated fresh on every tap, so its listener always belongs to
                    // the newest popup.
                    inflater.inflate(R.menu.popupmenu11, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortfolders) {
                                    showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimerDialog();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // An equalizer choice of 2 sends the user to the system
                                        // audio effect panel; any other value opens the in-app
                                        // Equalizer activity.
                                        if (service.getEqToUse() == 2) {
                                            launchIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch (Exception e){}
                                            // resolveActivity returns null when no installed app
                                            // handles the panel intent, and in that case a toast
                                            // is shown instead of starting it.
                                            if (launchIntent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(launchIntent);
                                            } else{
                                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found),Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            launchIntent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch (Exception e){}
                                            startActivity(launchIntent);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        launchIntent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e){}
                                        startActivity(launchIntent);
                                    } catch (Exception e) {
                                    }
                                }else if (item.getItemId() == R.id.about) {
                                    try {
                                        launchIntent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e){}
                                        startActivity(launchIntent);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Returning false from the menu handler tells PopupMenu the click was
                            // not consumed; all actions have already run by then.
                            return false;
                        }
                    });
                } catch (Exception e) {}
            }
        });
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArt = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        timer = new Timer();
        // A Handler created here, on the main thread, attaches to the main looper, so work posted
        // from the Timer thread can safely touch views.
        handler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own background thread, so every view update is posted
                // through the handler.
                handler.post(new Runnable() {
                    public void run() {
                        if(serviceBound) {
                            try {
                                if (isPlaying != service.isPlaying()){
                                    isPlaying = service.isPlaying();
                                    if(isPlaying){
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    }else{
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }catch(Exception e){}
                            try {
                                // A track counts as changed when either the song id or the URI
                                // string differs from the last one seen, which covers playback of
                                // both library songs and opened URIs.
                                if(lastSongId != service.getCurrentSongId() || !currentTrackUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    lastSongId = service.getCurrentSongId();
                                    currentTrackUri = service.getCurrentUri();
                                    playingFromUri = service.isPlayingFromUri();
                                    songNameText.setText(service.getCurrentTitle());
                                    artistNameText.setText(service.getCurrentArtist());
                                    // When the service's URI is not the marker value, art is
                                    // looked up by URI scheme; otherwise it comes from the current
                                    // album id.
                                    if(!currentTrackUri.toString().equals("one://one")) {
                                        // A content URI uses the MediaStore album art table keyed
                                        // by the service's getAlbumId value.
                                        if(currentTrackUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 decodes at half width and half
                                            // height, so a 600x600 cover becomes 300x300, a
                                            // quarter of the pixels.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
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
                                        }else if(currentTrackUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                            try {
                                                metaRetriever.setDataSource(currentTrackUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture; rawArt.length then throws, the catch sets
                                            // albumBitmap to null, and the default art is shown.
                                            byte[] rawArt = metaRetriever.getEmbeddedPicture();
                                            // The retriever is released as soon as the bytes are
                                            // taken, before decoding starts.
                                            try { metaRetriever.release(); } catch (Exception e) {}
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
                                        }else {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        // In the marker case the album id comes from
                                        // getCurrentAlbumId rather than getAlbumId, which the
                                        // content branch uses.
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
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
                            }catch(Exception e){}
                        }
                    }
                });
            }
        };
        // A delay of 0 and a period of 100 ms make the first refresh immediate, followed by about
        // ten checks a second until onDestroy cancels the timer.
        timer.schedule(updateTask, 0, 100);
    }

    ////////////// Service Code ////////////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            }catch(Exception e){}
            // refreshFolders runs before serviceBound becomes true; it calls the service directly
            // without checking the flag, so this order does not block it.
            refreshFolders();
            serviceBound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the service connection is lost unexpectedly, not on
            // unbindService, so onStop clears the flag itself.
            serviceBound = false;
        }
    };
    //////////////Service Code End//////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        try{
            // Cancelling the timer stops the task from posting more work to the handler once the
            // activity is gone.
            timer.cancel();
        }catch(Exception e){}
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animations removes the transition when this activity leaves the
            // screen.
            overridePendingTransition(0, 0);
        }catch(Exception e){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Running applyTheme on every resume makes a theme chosen in Settings show as soon as the
        // user comes back.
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
            // Starting the service before binding keeps it running after this activity unbinds in
            // onStop, so playback can go on while other screens are open.
            startService(serviceIntent);
            // The flag check prevents a second bind when onStart runs while a connection is still
            // active.
            if(!serviceBound){
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch(Exception e){}
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // Unbinding here pairs with the bind in onStart; the flag is cleared by hand
                // because unbindService does not call onServiceDisconnected.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

}
