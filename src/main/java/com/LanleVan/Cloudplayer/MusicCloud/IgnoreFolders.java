/*
 * Shows the folders that the bound MainService reports as ignored, and lets the user remove them
 * or open ChooseIgnoreFolders to add more. onStart starts and binds the service, and the
 * connection callback fills the list through refreshList. A remove click calls the service and
 * rebuilds the list without losing the scroll position. applyTheme runs on each resume and picks
 * the background and header images from saved preferences. From onCreate until onDestroy, a timer
 * posts a check to the main thread every 100 ms that reloads albumArt when the service's current
 * track changes.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IgnoreFolders extends android.support.v7.app.AppCompatActivity {
    Intent serviceIntent;
	MainService service;
	/**
	 * True only between a completed connection and onServiceDisconnected or onStop; the polling
	 * task and remove clicks do nothing while it is false.
	 */
	boolean serviceBound = false;
    /**
     * Values 0 to 3 index bgDrawables, 100 to 102 index the Alt arrays, -1 selects the custom
     * wallpaper file, and anything else falls back to index 0.
     */
    int theme = 0;
	Intent chooseIntent;
    ArrayList<String> ignoredFolders;
    ListView listView;
    FolderAdapter adapter;
    /**
     * Holds the list's scroll state across the adapter swap in refreshList.
     */
    Parcelable listState = null;
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;

    SharedPreferences themeSettings;
    SharedPreferences settings;
    SharedPreferences.Editor settingsEditor;
    boolean keepScreenOn = false;
    
    TextView headerText;
    Typeface typeface;

    Timer timer;
    Handler handler;
    TimerTask refreshTask;
    
    Bitmap albumArt;
    boolean artPending = false;
    int lastIndex = 0;
    /**
     * Starts at -1, so the first poll after binding counts as a track change unless the service
     * also reports -1.
     */
    long lastSongId = -1;
    /**
     * Compared by its string form, so a new URI triggers a reload even when the song id is
     * unchanged.
     */
    Uri currentUri;
    
    /**
     * Four entries, matching the 0 to 3 range checked in applyTheme.
     */
    int[] bgDrawables = { 
    		R.drawable.z_bk_1, 
    		R.drawable.z_bk_2, 
    		R.drawable.z_bk_3, 
    		R.drawable.z_bk_4 };
    int[] headerDrawables = { 
    		R.drawable.z_h_1, 
    		R.drawable.z_h_2, 
    		R.drawable.z_h_3, 
    		R.drawable.z_h_4 };
    
    /**
     * Three entries, matching the 100 to 102 range; theme minus 100 is the index.
     */
    int[] bgDrawablesAlt = { 
    		R.drawable.z_bk_101, 
    		R.drawable.z_bk_102, 
    		R.drawable.z_bk_103 };
    int[] headerDrawablesAlt = { 
    		R.drawable.z_h_101, 
    		R.drawable.z_h_102, 
    		R.drawable.z_h_103 };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
        	
			try {
				// If the cast fails, service keeps its earlier value and the service call inside
				// refreshList is caught, so the list is left as it was.
				MainService.LocalBinder myBinder = (MainService.LocalBinder) binder;
				service = myBinder.getService();
			} catch (Exception e) { }

			refreshList();
            // The flag is set after the list is filled; refreshList itself does not check it.
            serviceBound = true;
        }
 
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    

    
    public void addClicked(View view){
    	try {
    		chooseIntent = new Intent(getApplicationContext(), ChooseIgnoreFolders.class);
    		try {
    			chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		} catch (Exception e) { }
    		startActivity(chooseIntent);
    	} catch (Exception e) { }
    }
    
    public void backClicked(View view){
    	finish();
    }
    
    /**
     * setAdapter would scroll the list back to the top, so the state is saved first and restored
     * after. If the service call fails, ignoredFolders keeps its previous contents and the adapter
     * is rebuilt from them.
     */
    public void refreshList() {

    	try {
    		listState = listView.onSaveInstanceState();
		} catch (Exception e) { }
		
    	try {
    		ignoredFolders = service.getIgnoredFolders();
		} catch (Exception e) { }

    	try {
    		adapter = new FolderAdapter(this, ignoredFolders);
    		listView.setAdapter(adapter);
		} catch (Exception e) { }

    	try {
			listView.onRestoreInstanceState(listState);
		} catch (Exception e) { }
    }   
    
    public void applyTheme(){
    	try {
	    	theme = themeSettings.getInt("theme", 0); 
	    	if (theme >= 0 && theme < 4) {
		    	backImage.setImageResource(bgDrawables[theme]);
				headerLayout.setBackgroundResource(headerDrawables[theme]);
				
	    	} else if (theme >= 100 && theme < 103) {
		    	// Example: theme 101 gives index 1, so z_bk_102 and z_h_102 are shown.
		    	backImage.setImageResource(bgDrawablesAlt[theme - 100]);
				headerLayout.setBackgroundResource(headerDrawablesAlt[theme - 100]);				
	    	} else if (theme == -1) {
	    		File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");	  
	    		// If the file is missing, both views keep whatever backgrounds they already had.
	    		if (imgFile.exists()) {
	    			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    			backImage.setImageDrawable(new BitmapDrawable(myBitmap));
	    			headerLayout.setBackgroundResource(headerDrawables[0]);
	    		}
	    	} else {
		    	backImage.setImageResource(bgDrawables[0]);
				headerLayout.setBackgroundResource(headerDrawables[0]);	
	    	}
    	} catch (Exception e) { }
    }
    
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignorefolders);
        
        try {
			currentUri = Uri.parse("one://one");
		} catch (Exception e) { }    
		rootLayout = (LinearLayout) findViewById(R.id.root);	
		backImage = (ImageView) findViewById(R.id.back_img);	
		headerLayout = (LinearLayout) findViewById(R.id.header);
		listView = (ListView) findViewById(R.id.list);
		
        try {
            // themesettings is read only in applyTheme; mysettings supplies keepscreenon.
            themeSettings = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settings.edit();
		    keepScreenOn = settings.getBoolean("keepscreenon", false);
        } catch (Exception e) { } 
        
		try {
	    	headerText = (TextView) findViewById(R.id.headertxt);
	    	typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
	    	headerText.setTypeface(typeface);
		} catch (Exception e) { }
		
        try {
        	// The flag is only ever added, so it lasts for the life of this window.
        	if (keepScreenOn) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } 
        } catch (Exception e) {  }
		
    	timer = new Timer();
    	// Created on the main thread, so the posted Runnable touches the views and the service on
    	// that thread; the Timer thread only posts.
    	handler = new Handler();	
    	// Polls the service and reloads the album art when the current track changes
    	refreshTask = new TimerTask() {public void run() {
			handler.post(new Runnable() {
				public void run() { if (serviceBound) { 
					try {
						// Either check is enough. For example, if the id stays the same but the
						// URI changes from a content URI to a file URI, the art is reloaded.
						if (lastSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
							artPending = false;
							lastSongId = service.getCurrentSongId();
							currentUri = service.getCurrentUri();

							if (!currentUri.toString().equals("one://one")) {
								if (currentUri.getScheme().equals("content")) {
									final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
									ContentResolver res = getContentResolver();
									BitmapFactory.Options options = new BitmapFactory.Options();
									// A sample size of 1 decodes the image at full resolution.
									options.inSampleSize = 1;
									Uri artUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
									InputStream artInputStream;
									try {
										artInputStream = res.openInputStream(artUri);
										albumArt = BitmapFactory.decodeStream(artInputStream, null, options);
										artInputStream.close();
									} catch (Exception e) { 
										albumArt = null;
									}
								} else if (currentUri.getScheme().equals("file")) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inSampleSize = 1;
									MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
									try {
										metadataRetriever.setDataSource(currentUri.getPath());
									} catch (Exception e) { }
									// If setDataSource failed or the file has no embedded picture,
									// art is null; art.length then throws, and the catch sets
									// albumArt to null.
									byte[] art = metadataRetriever.getEmbeddedPicture();
									try { metadataRetriever.release(); } catch (Exception e) { }
									try {
										albumArt = BitmapFactory.decodeByteArray(art , 0, art.length, options); 
									} catch (Exception e) { 
										albumArt = null;
									}
								}
							} else {
								// The marker URI takes this path, which asks the service for
								// getCurrentAlbumId rather than getAlbumId. URIs with any other
								// scheme skip both branches and leave albumArt unchanged.
								final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
								ContentResolver res = getContentResolver();
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 1;
								Uri artUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
								InputStream artInputStream;
								try {
									artInputStream = res.openInputStream(artUri);
									albumArt = BitmapFactory.decodeStream(artInputStream, null, options);
									artInputStream.close();
								} catch (Exception e) { 
									albumArt = null;
								}
							}
						}
					} catch (Exception e) { }
				}}
				
			});
		}};
		
    	// The first run is immediate, then every 100 ms. After onStop the task still runs but does
    	// nothing, because serviceBound is false.
    	timer.schedule(refreshTask, 0, 100);

    }
    
    @Override
    public void onDestroy(){
    	// Stops further runs; a Runnable already posted to the handler may still run once.
    	try{timer.cancel();}catch(Exception e){}
    	super.onDestroy();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	
		try {
			// Passing 0 for both animations removes the transition when this screen leaves.
			overridePendingTransition(0, 0);
		} catch (Exception e) {  }
    }
    
    public void onRemoveIgnoreFoldersClicked(View view){
    	try {
	    	View row = (View) view.getParent();
	    	// Expects the clicked button's parent row to carry a DetailViewHolder tag set by the
	    	// adapter; anything else throws and the click is ignored.
	    	DetailViewHolder holder = (DetailViewHolder)row.getTag();
        	String folder = holder.label;
	    	if (serviceBound) {
	    		// Ignored while unbound. When bound, the list is rebuilt right away so the removed
	    		// row disappears.
	    		service.removeIgnoredFolder(folder);
	    		refreshList();
	    	}
		} catch (Exception e) { }  	
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume(){
    	// Runs on every resume, so a theme changed on another screen shows when the user comes
    	// back here.
    	applyTheme();
    	super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {   
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	try {
			serviceIntent = new Intent(this, MainService.class);
			// Started as well as bound, so the service keeps running after this screen unbinds in
			// onStop.
			startService(serviceIntent);

			if (!serviceBound) { bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); }
		} catch (Exception e) { }
    }
    
    @Override
    public void onStop(){
    	try {
    		if(serviceBound){
	    		// Because onStart binds again and the connection reloads the list, folders added
	    		// in ChooseIgnoreFolders appear once this screen is restarted.
	    		unbindService(serviceConnection);
				serviceBound = false;
    		}
    	} catch (Exception e) { }
    	
    	super.onStop();
    }
}
