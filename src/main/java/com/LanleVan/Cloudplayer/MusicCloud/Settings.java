/*
 * Settings screen for the player. It reads the startup screen, quit button and keep-screen-on
 * flags from a private preferences file and writes each change back through one shared editor. The
 * equalizer choice, clip-length threshold, ignored-folder count and headset and audio-focus flags
 * instead come from the bound MainService and are sent back to it. Binding starts in onStart and
 * ends in onStop, and serviceBound gates a 100 ms timer that watches the service's current song
 * and reloads album art on the main thread. onResume applies the theme stored in a second
 * preferences file, and a picked image is copied to a fixed file on external storage for the
 * wallpaper preview.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Settings extends android.support.v7.app.AppCompatActivity{
    // player
    Intent serviceIntent;
    /**
     * Null until onServiceConnected delivers it. Handlers that call through it before then throw,
     * and each handler's own try block catches the exception.
     */
    MainService service;
    /**
     * Set true only at the end of onServiceConnected, after every service-backed field and widget
     * is filled. It is cleared in onStop and onServiceDisconnected, so timer ticks while unbound
     * do nothing.
     */
    boolean serviceBound = false;

    /**
     * Holds the startup screen key, the quit flag and the keep-screen-on flag. The theme number is
     * kept separately in themePrefs.
     */
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences themePrefs;
    /**
     * Written only by the timer tick. It becomes null whenever opening or decoding the art for a
     * new song fails.
     */
    Bitmap albumArtBitmap;
    Uri currentUri;

    // object
    ImageView backImage;
    ImageView backgroundWallpaperImage;
    CheckBox pauseOnAudioFocusCheckBox;
    CheckBox keepScreenOnCheckBox;
    CheckBox pauseOnHeadphonesCheckBox;
    CheckBox quitButtonCheckBox;
    CheckBox resumeOnAudioFocusCheckBox;
    CheckBox resumeOnHeadphonesCheckBox;
    Intent navigationIntent;
    LinearLayout headerLayout;
    LinearLayout rootLayout;
    ScrollView scrollView;
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    TextView backgroundWallpaperLabel;
    TextView backgroundWallpaperValue;
    TextView equalizerLabel;
    TextView equalizerValue;
    TextView hideClipsLabel;
    TextView hideClipsValue;
    TextView headerText;
    TextView headsetControlsLabel;
    TextView ignoreFoldersLabel;
    TextView ignoreFoldersValue;
    TextView keepScreenOnLabel;
    TextView pauseOnAudioFocusLabel;
    TextView pauseOnHeadphonesLabel;
    TextView resumeOnAudioFocusLabel;
    TextView resumeOnHeadphonesLabel;
    TextView startupScreenLabel;
    TextView startupScreenValue;
    TextView themesLabel;
    Typeface typeface;

    /**
     * Theme numbers 0 to 3 index these two arrays directly. Numbers 100 to 102 index the Extra
     * arrays after subtracting 100, so theme 101 uses index 1.
     */
    int[] backgroundDrawables={R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] headerDrawables={R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    int[] backgroundDrawablesExtra={R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] headerDrawablesExtra={R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    // variables
    long lastSongId = -1L;
    boolean artLoaded = false;
    int pendingArtId = 0;
    int theme=0;
    /**
     * One of six keys: songs, albums, artists, genres, playlists or folders. onCreate and
     * setStartupScreen map each key to a label, and the dialog maps each to a radio child index.
     */
    String startupScreen="songs";
    /**
     * This initial value is replaced in onCreate, where a missing preference key defaults to true
     * instead.
     */
    boolean quitEnabled=false;
    boolean quitOnBack=false;
    /**
     * Only 1 and 2 have labels and dialog buttons. Any other value from the service leaves the
     * label text as the layout set it.
     */
    int equalizerType=0;
    /**
     * Replaced by the service value on connection. Only 0, 30, 60, 120 and 180 are mapped to
     * labels and dialog choices.
     */
    int hideClipsSeconds=2;
    boolean keepScreenOn=false;
    int ignoredFolderCount=0;
    /**
     * These four defaults are shown only until onServiceConnected overwrites them with the
     * service's values.
     */
    boolean pauseOnHeadphones=true;
    boolean resumeOnHeadphones=false;
    boolean pauseOnAudioFocus=false;
    boolean resumeOnAudioFocus=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try {
            // Gives the tick a non-null uri to compare against from the start. This same value
            // sends the tick down the branch that uses getCurrentAlbumId.
            currentUri=Uri.parse("one://one");
        }catch (Exception e){}

        // Views used by applyTheme, which onResume calls, so they must be looked up before the
        // first resume.
        rootLayout=(LinearLayout) findViewById(R.id.root);
        headerLayout=(LinearLayout) findViewById(R.id.header);
        backImage=(ImageView) findViewById(R.id.back_img);
        headerText=(TextView) findViewById(R.id.headertxt);
        scrollView=(ScrollView) findViewById(R.id.scrollview);

        // If anything in this block throws, the field defaults above stay in effect. prefsEditor
        // would then stay null, and the setters that use it would fail inside their own try
        // blocks.
        try {
            // prefsEditor is shared by every handler that writes these settings.
            settingsPrefs = getApplicationContext().getSharedPreferences(
                    "mysettings", MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();

            themePrefs=getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);

            startupScreen = settingsPrefs.getString("startupscreen", "songs");
            // A missing key counts as true here, unlike the field's initial false.
            quitEnabled = settingsPrefs.getBoolean("quitenabled", true);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }catch (Exception e){}

        try {
            // The window flag is applied only when the activity is created. onKeepScreenOnClicked
            // only stores the preference, so a change takes effect the next time this screen is
            // created.
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch (Exception e){}

        // All lookups and typeface calls share one try. A failure at any step skips the rest,
        // which leaves later fields null and makes their later uses throw inside their callers'
        // try blocks.
        try{
            startupScreenLabel=(TextView) findViewById(R.id.startupscreentxt);
            startupScreenValue=(TextView) findViewById(R.id.startupscreentxt2);
            headsetControlsLabel=(TextView) findViewById(R.id.headsetcontrolstxt);
            quitButtonCheckBox=(CheckBox) findViewById(R.id.quitbuttoncheckbox);
            equalizerLabel=(TextView) findViewById(R.id.equalizertousetxt);
            equalizerValue=(TextView) findViewById(R.id.equalizertousetxt2);
            hideClipsLabel=(TextView) findViewById(R.id.hideclipstxt);
            hideClipsValue=(TextView) findViewById(R.id.hideclipstxt2);
            keepScreenOnLabel=(TextView) findViewById(R.id.keepscreenontxt);
            keepScreenOnCheckBox=(CheckBox) findViewById(R.id.keepscreenoncheckbox);
            ignoreFoldersLabel=(TextView) findViewById(R.id.ignorefolderstxt);
            ignoreFoldersValue=(TextView) findViewById(R.id.ignorefolderstxt2);
            pauseOnHeadphonesLabel=(TextView) findViewById(R.id.pauseonheadphonestxt);
            resumeOnHeadphonesLabel=(TextView) findViewById(R.id.resumeonheadphonestxt);
            pauseOnHeadphonesCheckBox=(CheckBox) findViewById(R.id.pauseonheadphonescheckbox);
            resumeOnHeadphonesCheckBox=(CheckBox) findViewById(R.id.resumeonheadphonescheckbox);
            pauseOnAudioFocusLabel=(TextView) findViewById(R.id.pauseonaudiofocustxt);
            resumeOnAudioFocusLabel=(TextView) findViewById(R.id.resumeonaudiofocustxt);
            pauseOnAudioFocusCheckBox=(CheckBox) findViewById(R.id.pauseonaudiofocuscheckbox);
            resumeOnAudioFocusCheckBox=(CheckBox) findViewById(R.id.resumeonaudiofocuscheckbox);
            backgroundWallpaperLabel=(TextView) findViewById(R.id.backgroundwallpapertxt);
            backgroundWallpaperValue=(TextView) findViewById(R.id.backgroundwallpapertxt2);
            backgroundWallpaperImage=(ImageView) findViewById(R.id.backgroundwallpaperimg);
            themesLabel=(TextView) findViewById(R.id.themestxt);

            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            startupScreenLabel.setTypeface(typeface);
            startupScreenValue.setTypeface(typeface);
            headsetControlsLabel.setTypeface(typeface);
            equalizerLabel.setTypeface(typeface);
            equalizerValue.setTypeface(typeface);
            hideClipsLabel.setTypeface(typeface);
            hideClipsValue.setTypeface(typeface);
            keepScreenOnLabel.setTypeface(typeface);
            ignoreFoldersLabel.setTypeface(typeface);
            ignoreFoldersValue.setTypeface(typeface);
            pauseOnHeadphonesLabel.setTypeface(typeface);
            resumeOnHeadphonesLabel.setTypeface(typeface);
            pauseOnAudioFocusLabel.setTypeface(typeface);
            resumeOnAudioFocusLabel.setTypeface(typeface);
            backgroundWallpaperLabel.setTypeface(typeface);
            backgroundWallpaperValue.setTypeface(typeface);
            themesLabel.setTypeface(typeface);
        }catch (Exception e){}

        try {
            // A stored key that matches none of the six leaves the value label unchanged.
            if (startupScreen.equals("songs")) {
                startupScreenValue.setText(getResources().getString(R.string.songs));
            } else if (startupScreen.equals("albums")) {
                startupScreenValue.setText(getResources().getString(R.string.albums));
            } else if (startupScreen.equals("artists")) {
                startupScreenValue.setText(getResources().getString(R.string.artists));
            } else if (startupScreen.equals("genres")) {
                startupScreenValue.setText(getResources().getString(R.string.genres));
            } else if (startupScreen.equals("playlists")) {
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            } else if (startupScreen.equals("folders")) {
                startupScreenValue.setText(getResources().getString(R.string.folders));
            }
            quitButtonCheckBox.setChecked(quitEnabled);
            keepScreenOnCheckBox.setChecked(keepScreenOn);
        }catch (Exception e){}

        try {
            // Shows the previously copied custom wallpaper in the preview, if that file exists. A
            // missing or undecodable file simply leaves the preview as the layout set it.
            File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
            if(file.exists()) {
                backgroundWallpaperImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }catch (Exception e){}

        // polls the service and reloads the album art whenever the current song changes
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Posting to the handler, which onCreate
                // created on the main thread, keeps the service calls and the writes to albumArtBitmap,
                // lastSongId and currentUri on the main thread, where onServiceConnected also
                // runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            try {
                                // The tick reloads when either the song id or the uri string
                                // differs. For example, if id 42 stays the same but the uri
                                // switches from a content uri to a file uri, the art is still
                                // reloaded. Both values are stored before loading, so a failed
                                // load is not retried on later ticks.
                                if (lastSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();

                                    if (!currentUri.toString().equals("one://one")) {
                                        // Only the content and file schemes are handled; any other
                                        // scheme leaves albumArtBitmap as it was. A uri without a scheme
                                        // gives a null getScheme, and the outer catch then ends
                                        // the tick after lastSongId and currentUri were already
                                        // updated, so it is not retried until the song changes.
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver cr = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution, with no downscaling.
                                            options.inSampleSize = 1;
                                            Uri uri = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());
                                            try {
                                                // Any failure to open or decode sets albumArtBitmap to
                                                // null, so art from the previous song is not kept
                                                // for this one.
                                                InputStream in = cr.openInputStream(uri);
                                                albumArtBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArtBitmap = null;
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            // The retriever reads the picture embedded in the file
                                            // itself. A failed setDataSource is swallowed here,
                                            // and any exception it then causes reaches the outer
                                            // catch.
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture. data.length then throws inside the try
                                            // below, and albumArtBitmap becomes null.
                                            byte[] data = mmr.getEmbeddedPicture();
                                            // The picture bytes are already held in data, so the
                                            // retriever is released before decoding. Its own
                                            // release errors are ignored.
                                            try { mmr.release(); } catch (Exception e) {}
                                            try {
                                                albumArtBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception e) {
                                                albumArtBitmap = null;
                                            }
                                        }
                                    } else {
                                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver cr = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        Uri uri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream in = cr.openInputStream(uri);
                                            albumArtBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArtBitmap = null;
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
        // Runs with no initial delay and then every 100 ms until onDestroy cancels the timer.
        // While serviceBound is false, each posted run returns at once.
        timer.schedule(timerTask, 0, 100);


        // service
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {

                try {
                    // If the binder is not a LocalBinder, service stays as it was and the blocks
                    // below throw and are skipped. serviceBound still becomes true at the end.
                    MainService.LocalBinder b = (MainService.LocalBinder) binder;
                    service = b.getService();
                } catch (Exception e) {
                }

                try {
                    // Each setting is read in its own try, so one failing getter does not keep the
                    // others from updating their widgets.
                    equalizerType = service.getEqToUse();
                    if (equalizerType == 1) {
                        equalizerValue.setText(getResources().getString(R.string.poweraudio_equalizer));
                    } else if (equalizerType == 2) {
                        equalizerValue.setText(getResources().getString(R.string.system_equalizer));
                    }
                } catch (Exception e) {
                }

                try {
                    // A value outside the five handled ones, such as 45, keeps the field but
                    // leaves the label unchanged.
                    hideClipsSeconds = service.getMinClipSeconds();
                    if (hideClipsSeconds == 0) {
                        hideClipsValue.setText(getResources().getString(R.string.off));
                    } else if (hideClipsSeconds == 30) {
                        hideClipsValue.setText(getResources().getString(R.string.seconds_30));
                    } else if (hideClipsSeconds == 60) {
                        hideClipsValue.setText(getResources().getString(R.string.seconds_60));
                    } else if (hideClipsSeconds == 120) {
                        hideClipsValue.setText(getResources().getString(R.string.seconds_120));
                    } else if (hideClipsSeconds == 180) {
                        hideClipsValue.setText(getResources().getString(R.string.seconds_180));
                    }
                } catch (Exception e) {
                }

                try {
                    ignoredFolderCount = service.getIgnoredFolderCount();
                    // For example, a count of 3 shows "3 " followed by the folders-to-be-ignored
                    // string.
                    ignoreFoldersValue.setText(Integer.toString(ignoredFolderCount) + " " + getResources().getString(R.string.folders_to_be_ignored));
                } catch (Exception e) {
                }

                try {
                    pauseOnHeadphones = service.isPauseOnHeadphones();
                    resumeOnHeadphones = service.isResumeOnHeadphones();
                    pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
                    resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);

                    pauseOnAudioFocus=service.isPauseOnAudioFocus();
                    resumeOnAudioFocus=service.isResumeOnAudioFocus();
                    pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
                    resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
                } catch (Exception e) {
                }

                // Set last so the timer tick only sees the connection once every setting above is
                // loaded.
                serviceBound = true;
            }

            public void onServiceDisconnected(ComponentName name) {
                // This runs only when the connection is lost unexpectedly. A normal unbind in
                // onStop clears the flag itself.
                serviceBound = false;
            }
        };
    }

    private ServiceConnection serviceConnection;

    /**
     * Shows a dialog built from the inflated RadioGroup. It pre-checks the child whose index
     * matches startupScreen's position, from songs at 0 to folders at 5, so the children must keep
     * that order. The pre-check happens before the listener is attached, so it does not trigger
     * setStartupScreen.
     */
    public void onStartupScreenClicked(View v) {
        try{
            LayoutInflater layoutInflater=LayoutInflater.from(Settings.this);
            RadioGroup promptView=(RadioGroup) layoutInflater.inflate(R.layout.startupscreenchooser, null);
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder=new android.support.v7.app.AlertDialog.Builder(Settings.this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.start_screen));
            alertDialogBuilder.setView(promptView);
            // show() builds and displays the dialog in one call. The returned dialog is captured
            // so the listener can close it.
            final android.support.v7.app.AlertDialog dialog =alertDialogBuilder.show();
            RadioButton radioButton;
            try{
                if(startupScreen.equals("songs")){
                    radioButton=(RadioButton) promptView.getChildAt(0);
                    radioButton.setChecked(true);
                }else if(startupScreen.equals("albums")){
                    radioButton=(RadioButton) promptView.getChildAt(1);
                    radioButton.setChecked(true);
                }else if(startupScreen.equals("artists")){
                    radioButton=(RadioButton) promptView.getChildAt(2);
                    radioButton.setChecked(true);
                }else if(startupScreen.equals("genres")){
                    radioButton=(RadioButton) promptView.getChildAt(3);
                    radioButton.setChecked(true);
                }else if(startupScreen.equals("playlists")){
                    radioButton=(RadioButton) promptView.getChildAt(4);
                    radioButton.setChecked(true);
                }else if(startupScreen.equals("folders")){
                    radioButton=(RadioButton) promptView.getChildAt(5);
                    radioButton.setChecked(true);
                }
            }catch (Exception e){
            }
            promptView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // The checked button is matched by its view id, not by its child index, so
                        // these ids must exist in the chooser layout.
                        if(checkedId==R.id.songs){
                            setStartupScreen("songs");
                        }else if(checkedId==R.id.albums){
                            setStartupScreen("albums");
                        }else if(checkedId==R.id.artists){
                            setStartupScreen("artists");
                        }else if(checkedId==R.id.genres){
                            setStartupScreen("genres");
                        }else if(checkedId==R.id.playlists){
                            setStartupScreen("playlists");
                        }else if(checkedId==R.id.folders){
                            setStartupScreen("folders");
                        }
                        // Closes the dialog after any change. Tapping the button that is already
                        // checked fires no change, so the dialog then stays open.
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        }catch (Exception e){
        }
    }

    /**
     * Updates the label and stores the key. A key outside the six is still saved, but it leaves
     * the label as it was.
     */
    public void setStartupScreen(String screen){
        try {
            startupScreen = screen;

            if (startupScreen.equals("songs")) {
                startupScreenValue.setText(getResources().getString(R.string.songs));
            } else if (startupScreen.equals("albums")) {
                startupScreenValue.setText(getResources().getString(R.string.albums));
            } else if (startupScreen.equals("artists")) {
                startupScreenValue.setText(getResources().getString(R.string.artists));
            } else if (startupScreen.equals("genres")) {
                startupScreenValue.setText(getResources().getString(R.string.genres));
            } else if (startupScreen.equals("playlists")) {
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            } else if (startupScreen.equals("folders")) {
                startupScreenValue.setText(getResources().getString(R.string.folders));
            }
            prefsEditor.putString("startupscreen",startupScreen);
            // commit writes to disk synchronously on the calling thread, and its success result is
            // ignored.
            prefsEditor.commit();
        }catch (Exception e){
        }
    }

    /**
     * Flips the stored flag rather than reading the box. setChecked then forces the box to the
     * field's value, whatever state the tap left it in.
     */
    public void onQuitButtonClicked(View v){
        try {
            quitEnabled=!quitEnabled;
            quitButtonCheckBox.setChecked(quitEnabled);
            prefsEditor.putBoolean("quitenabled",quitEnabled);
            prefsEditor.commit();
        }catch (Exception e){
        }
    }

    public void onHeadsetControlsClicked(View v){
        try {
            // Opens the headset settings screen. The no-animation flag pairs with the zero
            // transition set in onPause.
            navigationIntent = new Intent(getApplicationContext(), Settings_headset.class);
            try {
                navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(navigationIntent);
        }catch (Exception e){
        }
    }

    /**
     * Works the same way as the startup screen dialog. Child 0 stands for type 1 and child 1 for
     * type 2, and any other type leaves both buttons unchecked.
     */
    public void onEqualizerToUseClicked(View v){
        try{
            LayoutInflater layoutInflater=LayoutInflater.from(Settings.this);
            RadioGroup promptView=(RadioGroup) layoutInflater.inflate(R.layout.eqtousechooser, null);
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder=new android.support.v7.app.AlertDialog.Builder(Settings.this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.equalizer_to_use));
            alertDialogBuilder.setView(promptView);
            final android.support.v7.app.AlertDialog dialog =alertDialogBuilder.show();
            RadioButton radioButton;
            try{
                if(equalizerType==1){
                    radioButton=(RadioButton) promptView.getChildAt(0);
                    radioButton.setChecked(true);
                }else if(equalizerType==2){
                    radioButton=(RadioButton) promptView.getChildAt(1);
                    radioButton.setChecked(true);
                }
            }catch (Exception e){
            }
            promptView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if(checkedId==R.id.poweraudioeq){
                            setEqualizerToUse(1);
                        }else if(checkedId==R.id.systemeq){
                            setEqualizerToUse(2);
                        }
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        }catch (Exception e){
        }
    }

    /**
     * The field is set first and the service is called before the label is touched. So the label
     * changes only when setEqToUse returns normally.
     */
    public void setEqualizerToUse(int type){
        try {
            equalizerType = type;
            service.setEqToUse(equalizerType);
            if (equalizerType == 1) {
                equalizerValue.setText(getResources().getString(R.string.poweraudio_equalizer));
            } else if (equalizerType == 2) {
                equalizerValue.setText(getResources().getString(R.string.system_equalizer));
            }
        }catch (Exception e){
        }
    }

    public void backClicked(View v){
        Settings.this.finish();
    }

    /**
     * Children 0 to 4 stand for 0, 30, 60, 120 and 180 seconds. That index order must match the
     * chooser layout for the pre-check to mark the right button.
     */
    public void onHideClipsClicked(View v){
        try{
            LayoutInflater layoutInflater=LayoutInflater.from(Settings.this);
            RadioGroup promptView=(RadioGroup) layoutInflater.inflate(R.layout.hideclipschooser, null);
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder=new android.support.v7.app.AlertDialog.Builder(Settings.this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.hide_clips_shorter_than));
            alertDialogBuilder.setView(promptView);
            final android.support.v7.app.AlertDialog dialog =alertDialogBuilder.show();
            RadioButton radioButton;
            try{
                if(hideClipsSeconds==0){
                    radioButton=(RadioButton) promptView.getChildAt(0);
                    radioButton.setChecked(true);
                }else if(hideClipsSeconds==30){
                    radioButton=(RadioButton) promptView.getChildAt(1);
                    radioButton.setChecked(true);
                }else if(hideClipsSeconds==60){
                    radioButton=(RadioButton) promptView.getChildAt(2);
                    radioButton.setChecked(true);
                }else if(hideClipsSeconds==120){
                    radioButton=(RadioButton) promptView.getChildAt(3);
                    radioButton.setChecked(true);
                }else if(hideClipsSeconds==180){
                    radioButton=(RadioButton) promptView.getChildAt(4);
                    radioButton.setChecked(true);
                }
            }catch (Exception e){
            }
            promptView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if(checkedId==R.id.off){
                            setHideClipsSeconds(0);
                        }else if(checkedId==R.id.seconds_30){
                            setHideClipsSeconds(30);
                        }else if(checkedId==R.id.seconds_60){
                            setHideClipsSeconds(60);
                        }else if(checkedId==R.id.seconds_120){
                            setHideClipsSeconds(120);
                        }else if(checkedId==R.id.seconds_180){
                            setHideClipsSeconds(180);
                        }
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        }catch (Exception e){
        }
    }

    /**
     * The field is set first, then the service is called, then the label is updated. A null
     * service or a failing call leaves the label showing the previous choice.
     */
    public void setHideClipsSeconds(int sec){
        try {
            hideClipsSeconds = sec;
            service.setMinClipSeconds(hideClipsSeconds);
            if (hideClipsSeconds == 0) {
                hideClipsValue.setText(getResources().getString(R.string.off));
            }else if(hideClipsSeconds==30){
                hideClipsValue.setText(getResources().getString(R.string.seconds_30));
            }else if(hideClipsSeconds==60){
                hideClipsValue.setText(getResources().getString(R.string.seconds_60));
            }else if(hideClipsSeconds==120){
                hideClipsValue.setText(getResources().getString(R.string.seconds_120));
            }else if(hideClipsSeconds==180){
                hideClipsValue.setText(getResources().getString(R.string.seconds_180));
            }
        }catch (Exception e){
        }
    }

    /**
     * Only stores the preference. The window flag is read in onCreate, so this screen's own flag
     * does not change until it is recreated.
     */
    public void onKeepScreenOnClicked(View v){
        try {
            keepScreenOn=!keepScreenOn;
            keepScreenOnCheckBox.setChecked(keepScreenOn);
            prefsEditor.putBoolean("keepscreenon",keepScreenOn);
            prefsEditor.commit();
        }catch (Exception e){
        }
    }

    /**
     * When the user returns from that screen, onResume rereads the ignored-folder count from the
     * service.
     */
    public void onIgnorefoldersClicked(View v){
        try {
            navigationIntent = new Intent(getApplicationContext(), IgnoreFolders.class);
            try {
                navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(navigationIntent);
        }catch (Exception e){
        }
    }

    /**
     * These four flags live in the service, not in the preferences file. Each handler flips the
     * local copy, sends it to the service, then syncs the checkbox to it.
     */
    public void onPauseOnHeadphonesClicked(View v){
        try {
            pauseOnHeadphones=!pauseOnHeadphones;
            service.setPauseOnHeadphones(pauseOnHeadphones);
            pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
        }catch (Exception e){
        }
    }

    public void onResumeOnHeadphonesClicked(View v){
        try {
            resumeOnHeadphones=!resumeOnHeadphones;
            service.setResumeOnHeadphones(resumeOnHeadphones);
            resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
        }catch (Exception e){
        }
    }

    public void onPauseOnAudioFocusClicked(View v){
        try {
            pauseOnAudioFocus=!pauseOnAudioFocus;
            service.setPauseOnAudioFocus(pauseOnAudioFocus);
            pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
        }catch (Exception e){
        }
    }

    public void onResumeOnAudioFocusClicked(View v){
        try {
            resumeOnAudioFocus=!resumeOnAudioFocus;
            service.setResumeOnAudioFocus(resumeOnAudioFocus);
            resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
        }catch (Exception e){
        }
    }

    public void onBackgroundWallpaperClicked(View v){
        try {
            openWallpaperPicker();
        }catch (Exception e){
        }
    }

    /**
     * When the user returns, onResume runs applyTheme, which picks up any theme chosen there.
     */
    public void onThemesClicked(View v){
        try {
            navigationIntent = new Intent(getApplicationContext(), Themes.class);
            try {
                navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(navigationIntent);
        }catch (Exception e){
        }
    }

    /**
     * The service is started before it is bound, so it keeps running after onStop unbinds. The
     * bind is skipped if a connection is already marked as bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);

            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }catch (Exception e){
        }
    }

    /**
     * The service is unbound before super.onStop. Clearing the flag makes later timer ticks and
     * onResume skip every service call.
     */
    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception e){
        }
        super.onStop();
    }

    /**
     * The first resume follows an asynchronous bind that has not yet connected, so the count is
     * filled by onServiceConnected in that case. Later resumes, such as returning from the folder
     * screen, refresh it here.
     */
    @Override
    public void onResume() {
        applyTheme();
        super.onResume();
        try {
            if (serviceBound) {
                ignoredFolderCount = service.getIgnoredFolderCount();
                ignoreFoldersValue.setText(Integer.toString(ignoredFolderCount) + " " + getResources().getString(R.string.folders_to_be_ignored));
            }
        }catch (Exception e){
        }
    }

    /**
     * Reads the theme number from themePrefs. For example, theme 2 uses index 2 of the base
     * arrays, and 101 uses index 1 of the Extra arrays. Theme -1 uses the custom wallpaper file
     * with the first header, and any other value, such as 4 or 50, falls back to index 0.
     */
    public void applyTheme(){

        try{
            theme=themePrefs.getInt("theme",0);
            if(theme>=0 && theme<4){
                backImage.setImageResource(backgroundDrawables[theme]);
                headerLayout.setBackgroundResource(headerDrawables[theme]);
            }else if(theme>=100 && theme<103){
                backImage.setImageResource(backgroundDrawablesExtra[theme-100]);
                headerLayout.setBackgroundResource(headerDrawablesExtra[theme-100]);
            }else if(theme==-1){
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // When theme is -1 but the file is missing, both views keep whatever they showed
                // before.
                if(file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                    headerLayout.setBackgroundResource(headerDrawables[0]);
                }
            }else{
                backImage.setImageResource(backgroundDrawables[0]);
                headerLayout.setBackgroundResource(headerDrawables[0]);
            }
        }catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        // Stops the polling thread. Without this, the timer would keep posting ticks that
        // reference this activity after it is destroyed.
        try { timer.cancel(); } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        try {
            // Pairs with FLAG_ACTIVITY_NO_ANIMATION on the navigation intents.
            overridePendingTransition(0, 0); // disable transition animation
        }catch (Exception e){
        }
    }

    public void openWallpaperPicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        // Request code 999 is the only one that onActivityResult handles.
        startActivityForResult(photoPickerIntent, 999);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try {
            // Any other request code is ignored. A result other than RESULT_OK, such as a
            // cancelled pick, shows no message.
            switch (requestCode) {
                case 999:
                    if (resultCode == RESULT_OK) {
                        if (imageReturnedIntent != null) {
                            // Copies the picked image over any earlier copy at a fixed path.
                            InputStream inputStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                            // Creates the hidden folder if it is absent, and has no effect when it
                            // already exists.
                            new File(Environment.getExternalStorageDirectory(), ".poweraudio").mkdirs();

                            String destinationFile=Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png";
                            FileOutputStream fos = new FileOutputStream(destinationFile);

                            try {
                                // Copies in 1024-byte chunks until read returns -1. For example, a
                                // 2500-byte image is written as 1024, 1024 and 452 bytes.
                                byte[] buffer = new byte[1024];
                                int byteRead;
                                while ((byteRead = inputStream.read(buffer)) != -1) {
                                    fos.write(buffer, 0, byteRead);
                                }
                            } finally {
                                fos.close();
                                inputStream.close();
                            }

                            // Refreshes only the preview here. The stored theme is not changed,
                            // and applyTheme uses this file only when the theme is -1.
                            File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                            if(file.exists()) {
                                backgroundWallpaperImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure in opening, copying or decoding ends up here and shows the same message
            // as a null result.
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
        }



    }

    @Override
    public void onBackPressed(){
        try {
            boolean quit = quitOnBack;
        }catch (Exception e){}
        // The default back handling finishes this activity.
        super.onBackPressed();
    }


}
