/*
 * Shows an about screen with the app's version, a themed background and a grid of linked apps that
 * open their store pages when tapped. A popup menu behind the dots image opens an email draft for
 * translation, feedback or bug reports. While the activity is started it is bound to MainService,
 * and a timer polls that service every 100 ms to keep a decoded album art bitmap in step with the
 * current track. onStart binds, onStop unbinds, onResume re-applies the theme from preferences,
 * and onDestroy stops the polling timer.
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
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class About extends AppCompatActivity {
	
	LinearLayout rootLayout, headerLayout;
	GridView gridView;
	Timer timer;
	Handler handler;
	TimerTask updateTask;
	TextView appNameText, appVersionText, headerText, moreByDevText;
	SharedPreferences themePrefs, settingsPrefs;
	SharedPreferences.Editor settingsEditor;
	boolean keepScreenOn = false;
	Bitmap albumArt;
	ImageView backImage,dotsImage;
	boolean artLoaded = false;
	int spare = 0;
	Uri currentUri;
	long lastTrackId = -1;
	ScrollView scrollView;
	Typeface typeface;
	String[] appNames;
	
	/**
	 * Parallel to appNames and appIcons: index i of each array describes the same grid entry, so
	 * all three must keep the same length and order.
	 */
	String[] packageNames = {"com.weatherforecast.live_zone",
			"com.photobaby.hdcamerazoomfx",
			"com.kurnlab.Foto3DeffectFrames",
			"com.kurnlab.arttrendssmoke",
			"net.powerful.vpnfree.activity",
			"com.weatherforecast.live_zonePRO",
			"com.LanleVan.Cloudplayer.MusicCloud"};
	
	int[] appIcons = {R.drawable.poweraudio,
			R.drawable.cpu_widgets,
			R.drawable.cpu_identifier,
			R.drawable.text_viewer,
			R.drawable.ieffects,
			R.drawable.oneamp,
			R.drawable.hardware_info};
	
	ArrayList<AppItem> appItems;
	AppAdapter appAdapter;
	
	/**
	 * Builds a store-app intent for the details page of the tapped app's package; if no activity
	 * accepts it, startActivity throws and an error toast is shown instead.
	 */
	public void appClicked(View view) {
		try {
			// The clicked view's tag is expected to be an AppViewHolder, whose packageName holds the
			// package id. Any failure before startActivity is ignored silently.
			AppViewHolder viewHolder = (AppViewHolder) view.getTag();
			String packName = viewHolder.packageName;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packName));
			intent.setPackage("com.android.vending");
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Wired from the layout; closing the activity returns to the previous screen.
	 */
	public void backClicked(View view) {
		finish();
	}

	/**
	 * Theme ids 0 to 3 index backgrounds and headers, and ids 100 to 102 index the alternate
	 * arrays after subtracting 100.
	 */
	int[] backgrounds = { R.drawable.z_bk_1, R.drawable.z_bk_2,
			R.drawable.z_bk_3, R.drawable.z_bk_4 },
			headers = { R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3,
			R.drawable.z_h_4 }, alternateBackgrounds = {
			R.drawable.z_bk_101, R.drawable.z_bk_102,
			R.drawable.z_bk_103 }, alternateHeaders = { R.drawable.z_h_101,
			R.drawable.z_h_102, R.drawable.z_h_103 };

	int theme = 0;

	/**
	 * Reads the stored theme id and picks matching background and header images. For example,
	 * theme 101 gives alternateBackgrounds[1] and alternateHeaders[1]. Id -1 loads a custom
	 * wallpaper from external storage with the first header, and any other id falls back to index
	 * 0.
	 */
	public void applyTheme() {
		try {
			theme = themePrefs.getInt("theme", 0);
			if (theme >= 0 && theme < 4) {
				backImage.setImageResource(backgrounds[theme]);
				headerLayout.setBackgroundResource(headers[theme]);
			} else if (theme >= 100 && theme < 103) {
				backImage.setImageResource(alternateBackgrounds[theme - 100]);
				headerLayout.setBackgroundResource(alternateHeaders[theme - 100]);
			} else if (theme == -1) {
				File f = new File(Environment.getExternalStorageDirectory()
						.toString() + "/.poweraudio/customwall.png");
				// If the custom wallpaper file is absent, neither image is changed and the layout
				// keeps its current look.
				if (f.exists()) {
					Bitmap mainBitmap = BitmapFactory.decodeFile(f
							.getAbsolutePath());
					@SuppressWarnings("deprecation")
					BitmapDrawable bitmapDrawable = new BitmapDrawable(
							mainBitmap);
					backImage.setImageDrawable(bitmapDrawable);
					headerLayout.setBackgroundResource(headers[0]);
				}
			} else {
				backImage.setImageResource(backgrounds[0]);
				headerLayout.setBackgroundResource(headers[0]);
			}
		} catch (Exception e) {}
	}

	MainService mainService;
	/**
	 * Stores the service once the bind completes; serviceBound gates the polling task so it does
	 * not call a service that is not connected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			try{
				MainService.LocalBinder serviceBinder = (MainService.LocalBinder) binder;
				mainService = serviceBinder.getService();
			}catch(Exception e){}
			// Set even if the cast above failed, in which case mainService stays null and the
			// polling task's calls throw into its own catch.
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called only when the service connection is lost unexpectedly; a normal unbind in
			// onStop clears the flag itself.
			serviceBound = false;
		}
	};

	Intent serviceIntent;
	boolean serviceBound = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try{
			// Starting value for the URI comparison in the polling task. It also marks the case
			// where art is looked up by the service's current album id rather than by the URI.
			currentUri = Uri.parse("one://one");
		}catch(Exception e){}
		appNames = new String[] {
				getString(R.string.poweraudio_pro),
				getString(R.string.cpu_widgets),
				getString(R.string.cpu_identifier),
				getString(R.string.text_viewer),
				getString(R.string.ieffects),
				getString(R.string.oneamp_pro),
				getString(R.string.hardware_info)};
		rootLayout = (LinearLayout)findViewById(R.id.root);
		backImage = (ImageView)findViewById(R.id.back_img);
		headerLayout = (LinearLayout)findViewById(R.id.header);
		scrollView = (ScrollView)findViewById(R.id.scrollview);
		gridView = (GridView)findViewById(R.id.grid);
		// Theme preferences are read later in applyTheme; here only the keep-screen-on setting is
		// applied once at creation.
		try{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
		    settingsEditor = settingsPrefs.edit();
		    keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		}catch(Exception e){}
		try{
			if (keepScreenOn)
			    About.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){}
		dotsImage = (ImageView)findViewById(R.id.dots);
		dotsImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// Each menu item opens an email compose screen whose subject is the item's
					// label followed by the app name; a toast first asks the user to type a
					// message.
					PopupMenu popupMenu = new PopupMenu(About.this, v);
					MenuInflater menuInflater = getMenuInflater();
					menuInflater.inflate(R.menu.popupmenu14, popupMenu.getMenu());
					popupMenu.show();
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try{
								if(item.getItemId()==R.id.translate){
									try {
										Toast.makeText(getApplicationContext(), 
												getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
										Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps.example"));
				        				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.translate) + " "  + getString(R.string.app_name));
				        				startActivity(emailIntent);
									} catch (Exception e) {
										Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
									}
								}
								if(item.getItemId()==R.id.sendfeedback){
									try {
										Toast.makeText(getApplicationContext(), 
												getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
										Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps.example"));
				        				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback) + " "  + getString(R.string.app_name));
				        				startActivity(emailIntent);
									} catch (Exception e) {
										Toast.makeText(getApplicationContext(), 
												getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
									}
								}
								if(item.getItemId()==R.id.report){
									try {
										Toast.makeText(getApplicationContext(), 
												getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
										Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps.example"));
				        				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report) + " "  + getString(R.string.app_name));
				        				startActivity(emailIntent);
									} catch (Exception e) {
										Toast.makeText(getApplicationContext(), 
												getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
									}
								}
							}catch(Exception e){}
						// Returning false reports the click as not consumed.
						return false;
						}
					});
				}catch(Exception e){}
			}
		});
		appNameText = (TextView)findViewById(R.id.appnametxt);
		appVersionText = (TextView)findViewById(R.id.appvertxt);
		headerText = (TextView)findViewById(R.id.headertxt);
		moreByDevText = (TextView)findViewById(R.id.morebydevtxt);
		try{
			typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
			headerText.setTypeface(typeface);
			appNameText.setTypeface(typeface);
			appVersionText.setTypeface(typeface);
			moreByDevText.setTypeface(typeface);
		}catch(Exception e){}
		// If the package lookup fails the displayed version falls back to "1", so the text reads
		// as the version label followed by 1.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionName = "1";
		}
		versionName = getResources().getString(R.string.version) + " " + versionName;
		appVersionText.setText(versionName);
		timer = new Timer();
		handler = new Handler();
		// Polls the service every 100 ms and reloads the album art when the track changes
		updateTask = new TimerTask(){
			@Override
			public void run() {
				// TimerTask runs on the timer's background thread, so the work is posted to the
				// handler created on the main thread, where service calls and view-related work
				// run.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(serviceBound){
							try{
								// A change in either the song id or the URI string triggers a
								// reload, so the art is decoded once per track rather than every
								// 100 ms.
								if(lastTrackId!=mainService.getCurrentSongId() || 
										!currentUri.toString().equals(mainService.getCurrentUri().toString()))
								{
									artLoaded = false;
									// The new id and URI are recorded before decoding, so if
									// decoding throws, the same track is not retried until the
									// service reports a different one.
									lastTrackId = mainService.getCurrentSongId();
									currentUri = mainService.getCurrentUri();
									if(!currentUri.toString().equals("one://one")){
										// Content URIs take art from the media store's album art
										// table using the service's album id.
										if(currentUri.getScheme().equals("content")){
											Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver res = getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 1;
											Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());
											InputStream in;
											try{
												in = res.openInputStream(uri);
												albumArt = BitmapFactory.decodeStream(in, null, options);
												in.close();
											}catch(Exception e){
												albumArt = null;
											}
										}
										else if(currentUri.getScheme().equals("file")){
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 1;
											MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
											try{metadataRetriever.setDataSource(currentUri.getPath());}catch(Exception e){}
											byte[] artBytes =  metadataRetriever.getEmbeddedPicture();
											try{metadataRetriever.release();}catch(Exception e){}
											try{
												albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
											}catch(Exception e){
												albumArt = null;
											}
										}
									}else{
										// Sentinel URI case: the art is taken from the media store
										// by the service's current album id.
										Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 1;
										Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
										InputStream in;
										try{
											in = res.openInputStream(uri);
											albumArt = BitmapFactory.decodeStream(in, null, options);
											in.close();
										}catch(Exception e){
											albumArt = null;
										}	
									}
								}
							}catch(Exception e){}
						}
					}
				});
			}
		};
		// Starts immediately and repeats every 100 ms until onDestroy cancels the timer.
		timer.schedule(updateTask, 0, 100);
		appItems = new ArrayList<AppItem>();
		// Loop bound is appNames.length, so appIcons and packageNames must have at least as many
		// entries or this throws.
		for(int i=0;i<appNames.length;i++){
			appItems.add(new AppItem(appIcons[i], appNames[i], packageNames[i]));
		}
		appAdapter = new AppAdapter(About.this, appItems);
		gridView.setAdapter(appAdapter);
	}

	/**
	 * Field initialisers run when the activity is constructed, before onCreate, so this empty
	 * value is replaced there before it is shown.
	 */
	String versionName = "";

	@Override
	public void onDestroy() {
		// Cancelling stops the timer thread, which would otherwise keep posting polling work to
		// the handler after the activity is gone.
		try{timer.cancel();}catch(Exception e){}
		super.onDestroy();
	}

	@Override
	public void onPause() {
	super.onPause();
		try{
			   // Passing 0 for both animations turns off the transition when leaving this screen.
			   overridePendingTransition(0, 0);
		}catch(Exception e){}
	}
	
	@Override
	public void onResume() {
		// Re-applied on every resume so a theme chosen on another screen shows when the user
		// returns here.
		applyTheme();
		super.onResume();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		try{
		// Starting the service as well as binding means it keeps running after onStop unbinds it;
		// the bind is skipped if a connection is already recorded.
		serviceIntent = new Intent(About.this, MainService.class);
    	startService(serviceIntent);
		if(!serviceBound)bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
		}catch(Exception e){}
	}
	
	
	@Override 
	public void onStop(){
		try{
		// Unbinds and clears the flag so the polling task stops using the service while stopped,
		// and the next onStart binds again.
		if(serviceBound){
			unbindService(serviceConnection);
			serviceBound=false;
		}
		}catch(Exception e){}
	super.onStop();}
	
}
