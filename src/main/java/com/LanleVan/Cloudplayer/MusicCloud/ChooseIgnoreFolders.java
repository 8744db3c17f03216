/*
 * Lets the user browse directories below a fixed storage root and pick one, which is passed to
 * MainService as an ignored folder. onStart starts and binds MainService, and the connection
 * callback does the first loadFolders call. loadFolders lists the subdirectories of currentPath,
 * sorts them case-insensitively and hands them to a new FileListAdapter. Tapping a row moves down
 * into that folder, and the back button or backToParent moves up, stopping at rootDir. Meanwhile a
 * Timer fires every 100 ms and posts work to the main thread, which reloads albumArt whenever the
 * service's current song or URI changes.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class ChooseIgnoreFolders extends AppCompatActivity {

    /**
     * Set only once the service connection delivers a binder, and cleared on unbind or disconnect;
     * okClicked and the refresh task do nothing while it is false.
     */
    boolean serviceBound = false;
    int theme = 0;
    File rootDir;
    File currentDir;
    String[] fileNames;
    Parcelable listState = null;
    boolean keepScreenOn = false;
    /**
     * The directory being shown; every navigation method changes it and then calls loadFolders, so
     * both the list and the header follow it.
     */
    String currentPath = "";
    boolean artNeedsReload = false;
    int selectedIndex = 0;
    /**
     * Starts at -1 so that the first refresh tick after binding sees a different id from the
     * service and loads art.
     */
    long lastSongId = -1;
    Uri currentUri;
    Typeface typeface;
    Intent serviceIntent;
    Bitmap albumArt;
    MainService mainService;
    ArrayList<String> folderList;
    SharedPreferences.Editor prefsEditor;
    Timer timer;
    Handler handler;
    TimerTask refreshTask;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    ImageView backImage;
    ListView listView;
    FileListAdapter adapter;
    TextView headerText;
    SharedPreferences themeSettings;
    SharedPreferences mySettings;

    /**
     * Indexed directly by theme values 0 to 3; the two arrays below are indexed by theme minus 100
     * for values 100 to 102.
     */
    int[] bgImages = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] headerImages = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    int[] bgImagesAlt = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] headerImagesAlt = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    /**
     * Moves one level up unless already at rootDir, comparing path strings; for example
     * "/storage/emulated/0/Music" becomes "/storage/emulated/0", and a further call leaves it
     * there.
     */
    public void backToParent(View view){
        try{
            if(!currentPath.equals(rootDir.getPath())){
                currentPath = new File(currentPath).getParent();
                loadFolders();
            }
        }
        catch (Exception ex){

        }
    }
    /**
     * Rebuilds the list each time. If currentDir.list() returns null, as for an unreadable path,
     * reading its length throws, and the exception is caught. The adapter then gets the empty list
     * and the header keeps its old text.
     */
    public void loadFolders(){
        try{
            folderList = new ArrayList<String>();
            currentDir = new File(currentPath);
            fileNames = currentDir.list();
            for (int i = 0; i < fileNames.length; i++) {
                File file = new File(currentPath, fileNames[i]);
                // Anything that is not a regular file is kept, and it is stored as an absolute
                // path.
                if (!file.isFile()) {
                    folderList.add(file.getAbsolutePath());
                }
            }

            headerText.setText(currentPath);
        }
        catch (Exception ex){

        }

        try{
            // Compares upper-cased full paths; since all entries share the same parent prefix,
            // this orders them by name ignoring case, e.g. "/x/apple" ("/X/APPLE") sorts before
            // "/x/Banana" ("/X/BANANA").
            Collections.sort(folderList, new Comparator() {

                public int compareIgnoreCase(String str1, String str2) {
                    return str1.toUpperCase().compareTo(str2.toUpperCase());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareIgnoreCase((String )o1, (String )o2);
                }

            });
        }
        catch (Exception ex){

        }

        try{
            // A new adapter is built on every load, replacing the list shown for the previous
            // directory.
            adapter = new FileListAdapter(ChooseIgnoreFolders.this, folderList);
            listView.setAdapter(adapter);
        }
        catch(Exception ex){

        }
    }
    /**
     * Reads the saved theme and maps it to a background and header image. Values 0 to 3 use the
     * first pair of arrays, and 100 to 102 use the alternate pair, so 101 gives index 1. The value
     * -1 uses a wallpaper file, but only if that file exists; any other value falls back to index
     * 0.
     */
    public void applyTheme(){
        try{
            theme = themeSettings.getInt("theme", 0);
            if(theme >= 0 && theme < 4){
                backImage.setImageResource(bgImages[theme]);
                headerLayout.setBackgroundResource(headerImages[theme]);
            }
            else if(theme >= 100 && theme < 103){
                backImage.setImageResource(bgImagesAlt[theme - 100]);
                headerLayout.setBackgroundResource(headerImagesAlt[theme - 100]);
            }
            else if(theme == -1){
                // Loads the custom wallpaper from external storage and pairs it with the first
                // header image; if the file is absent, the images are left unchanged.
                File customWall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if(customWall.exists()){
                    Bitmap myBitmap = BitmapFactory.decodeFile(customWall.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                    headerLayout.setBackgroundResource(headerImages[0]);
                }
            }
            else{
                backImage.setImageResource(bgImages[0]);
                headerLayout.setBackgroundResource(headerImages[0]);
            }
        }
        catch(Exception ex){

        }
    }
    /**
     * Does nothing until the service is bound. The root itself is refused with a toast; any other
     * current directory is handed to the service, and the activity closes.
     */
    public void okClicked(View view){
        try{
            if(serviceBound){
                if(currentPath.equals(rootDir.getPath())){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_select_root), Toast.LENGTH_SHORT).show();
                }
                else{
                    mainService.addIgnoredFolder(currentPath);
                    finish();
                }
            }
        }
        catch(Exception ex){

        }
    }
    @Override
    public void onBackPressed(){
        try{
            if(!currentPath.equals(rootDir.getPath())){
                currentPath = new File(currentPath).getParent();
                loadFolders();
            }
            else{
                super.onBackPressed();
            }
        }
        catch(Exception ex){
            super.onBackPressed();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooseignorefolders);
        try {
            // The refresh task compares the service's URI against this value. The same string also
            // selects the branch that loads art by the service's current album id.
            currentUri = Uri.parse("one://one");
        }
        catch(Exception ex){

        }
        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        backImage = findViewById(R.id.back_img);
        listView = findViewById(R.id.list);
        headerText = findViewById(R.id.headertxt);
        try{
            // Theme choices live in "themesettings" and general options in "mysettings"; only the
            // keep-screen-on flag is read here.
            themeSettings = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            mySettings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            prefsEditor = mySettings.edit();
            keepScreenOn = mySettings.getBoolean("keepscreenon", false);
        }
        catch(Exception ex){

        }
        try{
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }
        catch(Exception ex){

        }
        try{
            if(keepScreenOn){
                ChooseIgnoreFolders.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch(Exception ex){

        }
        try{
            // From API 24 the root is the primary shared storage path, otherwise the filesystem
            // root. currentPath starts there, so the first load shows the root.
            if(Build.VERSION.SDK_INT >= 24){
                rootDir = new File("/storage/emulated/0");
            }
            else{
                rootDir = new File("/");
            }
            currentPath = rootDir.getPath();
        }
        catch(Exception ex){

        }
        timer = new Timer();
        // Created on the main thread, so the runnable posted from the Timer thread runs on the UI
        // thread, where the service and views are used.
        handler = new Handler();
        refreshTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if(serviceBound){
                            try{
                                // Art is reloaded only when the song id or the URI string differs
                                // from the last tick; otherwise the tick does nothing.
                                if(lastSongId != mainService.getCurrentSongId() || !currentUri.toString().equals(mainService.getCurrentUri().toString())){
                                    artNeedsReload = false;
                                    lastSongId = mainService.getCurrentSongId();
                                    currentUri = mainService.getCurrentUri();
                                    // Three cases: content URIs read MediaStore album art using
                                    // getAlbumId, file URIs read the picture embedded in the file,
                                    // and the initial URI value reads album art using
                                    // getCurrentAlbumId. URIs with any other scheme leave albumArt
                                    // unchanged.
                                    if(!currentUri.toString().equals("one://one")){
                                        if(currentUri.getScheme().equals("content")){
                                            Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            options.inSampleSize = 1;
                                            // The album id is appended as the last path segment of
                                            // the album-art content URI.
                                            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(albumArtUri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                        else if(currentUri.getScheme().equals("file")){
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                                            try{
                                                // A failed setDataSource is ignored here; any later
                                                // failure is caught either by the decode's catch or
                                                // by the outer catch.
                                                metadataRetriever.setDataSource(currentUri.getPath());
                                            }
                                            catch(Exception ex){

                                            }

                                            // getEmbeddedPicture returns null when the file has no
                                            // picture; reading art.length then throws, and the
                                            // catch below sets albumArt to null.
                                            byte[] art = metadataRetriever.getEmbeddedPicture();
                                            try{metadataRetriever.release();}catch(Exception e){}
                                            try{
                                                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            }
                                            catch(Exception ex){
                                                albumArt = null;
                                            }
                                        }
                                    }
                                    else{
                                        Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(albumArtUri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            }
                            catch(Exception ex){

                            }
                        }
                    }
                });
            }
        };
        // First run is immediate, then every 100 ms; until the service is bound, each tick returns
        // without work.
        timer.schedule(refreshTask, 0, 100);
    }
    /**
     * Relies on the row view carrying a DetailViewHolder tag; its label becomes the new current
     * path, and the list reloads for it.
     */
    public void openThisDirectory(View view){
        try{
            DetailViewHolder holder = (DetailViewHolder) view.getTag();
            currentPath = holder.label;
            loadFolders();
        }
        catch(Exception ex){

        }
    }
    @Override
    public void onDestroy() {
        // Stops the Timer thread so that no more runnables are posted after the activity is
        // destroyed.
        try { timer.cancel(); } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Passing 0 for both animations removes the transition when this activity is left.
            overridePendingTransition(0, 0);
        }
        catch(Exception ex){

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a theme changed elsewhere shows when the user returns.
        applyTheme();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        try{
            serviceIntent = new Intent(this, MainService.class);
            // Starting the service as well as binding keeps it running after this activity unbinds
            // in onStop.
            startService(serviceIntent);
            if(!serviceBound){
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }
        catch(Exception ex){

        }

    }
    @Override
    public void onStop(){
        try{
            if(serviceBound){
                // Pairs with the bind in onStart. Clearing the flag lets the next onStart bind
                // again.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception ex){

        }
        super.onStop();
    }
    //create a service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try{
                // The cast works only for the LocalBinder that MainService returns to clients in
                // the same process.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
            }
            catch(Exception ex){

            }
            // The first folder listing waits until the service connects; marking it bound
            // afterwards enables okClicked and the refresh task.
            loadFolders();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only if the service is lost unexpectedly; clearing the flag stops the timer
            // and OK button from calling the service.
            serviceBound = false;
        }


    };

}
