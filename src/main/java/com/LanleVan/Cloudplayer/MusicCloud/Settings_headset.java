/*
 * Settings screen for choosing what a single, double or triple headset button press does, and for
 * switching headset controls on or off. onStart starts and binds MainService, and
 * onServiceConnected copies the three press codes and the enabled flag into fields and labels.
 * Each later change updates the field and label, then goes straight to the service. onStop
 * unbinds. Press codes 1, 2 and 3 are shown with the play_pause, next_song and previous_song
 * strings. A 100 ms timer re-reads album art into albumArt when the service's song changes, and
 * onResume applies the stored theme images.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Settings_headset extends AppCompatActivity
{
	
	TextView headerText, singlePressTitle, singlePressText, doublePressTitle, doublePressText, triplePressTitle, triplePressText;
	LinearLayout rootLayout;
	ImageView backImage;
	LinearLayout headerLayout;
	ScrollView scrollView;
	/**
	 * Read by applyTheme under the key "theme"; settingsPrefs supplies only "keepscreenon" in this
	 * class.
	 */
	SharedPreferences themePrefs;
	SharedPreferences settingsPrefs;
	SharedPreferences.Editor settingsEditor;
	
	/**
	 * Becomes true only at the end of onServiceConnected; the refresh task and onStop test it
	 * before touching mainService.
	 */
	boolean serviceBound = false;
	/**
	 * Null until the service connects, so setter calls made earlier throw inside their try blocks
	 * and never reach the service.
	 */
	MainService mainService;
	Intent serviceIntent;
	
	TextView headsetControlsText;
	CheckBox headsetControlsCheckBox;
	Typeface typeface;
	Timer timer;
	Handler handler;
	TimerTask refreshTask;
	
	/**
	 * Valid ranges are 0 to 3 for normalBackgrounds, 100 to 102 for alternateBackgrounds and -1
	 * for the custom wallpaper; anything else falls back to index 0.
	 */
	int themeIndex = 0;
	/**
	 * Defaults used until onServiceConnected replaces them with the service's values.
	 */
	int singlePressAction = 1;
	int doublePressAction = 2;
	int triplePressAction = 3;
	boolean headsetControlsEnabled = true;
	boolean keepScreenOn = false;
	
	boolean albumArtLoaded = false;
	int lastState = 0;
	/**
	 * -1 makes the first poll reload art for any song id the service reports other than -1.
	 */
	long lastSongId = -1;
	Uri currentTrackUri;
	Bitmap albumArt;
	
	int[] normalBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
	int[] normalHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
	
	/**
	 * Indexed by themeIndex minus 100, so theme 102 uses element 2.
	 */
	int[] alternateBackgrounds = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
	int[] alternateHeaders = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void backClicked(View view)
	{
		finish();
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the 100 ms schedule so no further runnables are posted once the activity is gone.
		try { timer.cancel(); } catch (Exception ex) { }
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// Zero resource ids turn off the enter and exit animation for this transition.
			overridePendingTransition(0, 0);
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			serviceIntent = new Intent(Settings_headset.this, MainService.class);
			// Starting the service as well as binding keeps it running after onStop unbinds.
			startService(serviceIntent);
			// onStop clears serviceBound after unbinding, so each onStart binds again.
			if (!serviceBound)
			{
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_headset);

		try
		{
			// Marker URI meaning the service has no track URI; the refresh task compares strings
			// against it.
			currentTrackUri = Uri.parse("one://one");
		}
		catch (Exception ex)
		{
		}
		
		rootLayout = (LinearLayout) findViewById(R.id.root);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		backImage = (ImageView) findViewById(R.id.back_img);
		headerText = (TextView) findViewById(R.id.headertxt);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		
		try
		{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
			settingsEditor = settingsPrefs.edit();
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (keepScreenOn)
			{
				// Only added, never cleared, so the flag lasts for this window's lifetime.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			headsetControlsText = (TextView) findViewById(R.id.headsetcontrolstxt);
			singlePressTitle = (TextView) findViewById(R.id.singlepresstxt);
			singlePressText = (TextView) findViewById(R.id.singlepresstxt2);
			doublePressTitle = (TextView) findViewById(R.id.doublepresstxt);
			doublePressText = (TextView) findViewById(R.id.doublepresstxt2);
			triplePressTitle = (TextView) findViewById(R.id.triplepresstxt);
			triplePressText = (TextView) findViewById(R.id.triplepresstxt2);
			headsetControlsCheckBox = (CheckBox) findViewById(R.id.headsetcontrolscheckbox);
			// One typeface loaded from assets is shared by all labels; if loading fails, the catch
			// leaves the layout's default font.
			typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
			headerText.setTypeface(typeface);
			headsetControlsText.setTypeface(typeface);
			singlePressTitle.setTypeface(typeface);
			singlePressText.setTypeface(typeface);
			doublePressTitle.setTypeface(typeface);
			doublePressText.setTypeface(typeface);
			triplePressTitle.setTypeface(typeface);
			triplePressText.setTypeface(typeface);
		}
		catch (Exception ex)
		{
		}
		
		// Timer runs on its own thread; the Handler is made here on the main thread, so posted
		// work touches views and the service there.
		timer = new Timer();
		handler = new Handler();
		
		refreshTask = new TimerTask()
		{
			public void run()
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if (serviceBound)
						{
							//check if the album art needs to be updated
							try
							{
								// Reload happens when either the song id or the URI string
								// differs, e.g. lastSongId -1 and service id 42 gives a reload
								// even with an unchanged URI.
								if (lastSongId != mainService.getCurrentSongId() || !currentTrackUri.toString().equals(mainService.getCurrentUri().toString()))
								{
									// Both tracking fields are updated before decoding, so a
									// failed decode is not retried until the song changes again.
									albumArtLoaded = false;
									lastSongId = mainService.getCurrentSongId();
									currentTrackUri = mainService.getCurrentUri();
									// A real URI picks its art source by scheme; the marker URI
									// falls to the else branch, which uses getCurrentAlbumId
									// instead of getAlbumId.
									if (!currentTrackUri.toString().equals("one://one"))
									{
										if (currentTrackUri.getScheme().equals("content"))
										{
											Uri sArtUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver res = getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											// A sample size of 1 decodes at full resolution.
											options.inSampleSize = 1;
											Uri uri = ContentUris.withAppendedId(sArtUri, mainService.getAlbumId());
											InputStream in = null;
											try
											{
												in = res.openInputStream(uri);
												albumArt = BitmapFactory.decodeStream(in, null, options);
												in.close();
											}
											catch (Exception ex)
											{
												albumArt = null;
												// in is still null if openInputStream threw, and the
												// inner catch absorbs the resulting
												// NullPointerException.
												try { in.close(); } catch (Exception e) { }
											}
										}
										else if (currentTrackUri.getScheme().equals("file"))
										{
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 1;
											MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
											try
											{
												// A failed setDataSource is ignored here; any
												// exception from the following calls is caught by
												// the outer handler.
												metaRetriever.setDataSource(currentTrackUri.getPath());
											}
											catch (Exception ex)
											{
											}
											// Null when the file has no embedded picture;
											// art.length then throws below and albumArt becomes
											// null.
											byte[] art = metaRetriever.getEmbeddedPicture();
											// The picture bytes are already in hand, so the
											// retriever is released before decoding.
											try { metaRetriever.release(); } catch (Exception e) { }
											try
											{
												albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, options);
											}
											catch (Exception ex)
											{
												albumArt = null;
											}
										}
									}
									else
									{
										Uri sArtUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 1;
										Uri uri = ContentUris.withAppendedId(sArtUri, mainService.getCurrentAlbumId());
										InputStream in = null;
										try
										{
											in = res.openInputStream(uri);
											albumArt = BitmapFactory.decodeStream(in, null, options);
											in.close();
										}
										catch (Exception ex)
										{
											albumArt = null;
											try { in.close(); } catch (Exception e) { }
										}
									}
								}
							}
							catch (Exception ex)
							{	
							}
						}
					}
				});
			}
		};
		
		// First run has no delay, then one every 100 ms, until onDestroy cancels the timer.
		timer.schedule(refreshTask, 0, 100);
	}	
	
	/**
	 * Links binding to the settings fields: on connect it loads the service's current values into
	 * the UI, and on disconnect it stops the poll.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				// The cast works only when the binder comes from a MainService in this process;
				// otherwise mainService stays null.
				MainService.LocalBinder binder = (MainService.LocalBinder) service;
				mainService = binder.getService();
			}
			catch (Exception ex)
			{
			}
			
			try
			{
				singlePressAction = mainService.getHeadset1Press();
				doublePressAction = mainService.getHeadset2Press();
				triplePressAction = mainService.getHeadset3Press();
				headsetControlsEnabled = mainService.isHeadsetControls();
				// The box is set from the service value, and onHeadsetControlsClicked later
				// toggles from this same field.
				headsetControlsCheckBox.setChecked(headsetControlsEnabled);
				// A code outside 1 to 3 leaves whatever label text the layout holds; the same
				// chain repeats below for double and triple press.
				if (singlePressAction == 1)
				{
					singlePressText.setText(getResources().getString(R.string.play_pause));
				}
				else if (singlePressAction == 2)
				{
					singlePressText.setText(getResources().getString(R.string.next_song));
				}
				else if (singlePressAction == 3)
				{
					singlePressText.setText(getResources().getString(R.string.previous_song));
				}
				if (doublePressAction == 1)
				{
					doublePressText.setText(getResources().getString(R.string.play_pause));
				}
				else if (doublePressAction == 2)
				{
					doublePressText.setText(getResources().getString(R.string.next_song));
				}
				else if (doublePressAction == 3)
				{
					doublePressText.setText(getResources().getString(R.string.previous_song));
				}
				if (triplePressAction == 1)
				{
					triplePressText.setText(getResources().getString(R.string.play_pause));
				}
				else if (triplePressAction == 2)
				{
					triplePressText.setText(getResources().getString(R.string.next_song));
				}
				else if (triplePressAction == 3)
				{
					triplePressText.setText(getResources().getString(R.string.previous_song));
				}
			}
			catch (Exception ex)
			{
			}
			
			// Set after the reads and outside their try, so the poll starts even if reading the
			// settings failed.
			serviceBound = true;
		}
		
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing the flag stops the refresh task from calling the lost service; mainService
			// keeps its old reference.
			serviceBound = false;
		}
	};
	
	@Override
	public void onStop()
	{
		try
		{
			if (serviceBound)
			{
				// Pairs with the bind in onStart; the service stays alive because it was also
				// started with startService.
				unbindService(serviceConnection);
				serviceBound = false;
			}
		}
		catch (Exception ex)
		{
		}
		
		super.onStop();
	}
	
	public void applyTheme()
	{
		try
		{
			themeIndex = themePrefs.getInt("theme", 0);
			// Theme 0 to 3 picks directly, e.g. 2 uses z_bk_3 and z_h_3.
			if (themeIndex >= 0 && themeIndex < 4)
			{
				backImage.setImageResource(normalBackgrounds[themeIndex]);
				headerLayout.setBackgroundResource(normalHeaders[themeIndex]);
			}
			else if (themeIndex >= 100 && themeIndex < 103)
			{
				// Subtracting 100 maps themes 100 to 102 onto indices 0 to 2.
				backImage.setImageResource(alternateBackgrounds[themeIndex - 100]);
				headerLayout.setBackgroundResource(alternateHeaders[themeIndex - 100]);
			}
			else if (themeIndex == -1)
			{
				// Theme -1 loads a custom wallpaper file from external storage with the first
				// header; if the file is missing, both images stay as the layout set them.
				File customImage = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
				if (customImage.exists())
				{
					Bitmap myBitmap = BitmapFactory.decodeFile(customImage.getAbsolutePath());
					backImage.setImageDrawable(new BitmapDrawable(myBitmap));
					headerLayout.setBackgroundResource(normalHeaders[0]);
				}
			}
			else
			{
				backImage.setImageResource(normalBackgrounds[0]);
				headerLayout.setBackgroundResource(normalHeaders[0]);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	public void onResume()
	{
		// Runs on every resume, so a theme changed on another screen shows when the user returns.
		applyTheme();	
		super.onResume();
	}
	
	/**
	 * Stores the code, shows its label, then sends it to the service; only codes 1 to 3 change the
	 * label, but any code is sent.
	 */
	public void setSinglePressAction(int action)
	{
		try
		{
			singlePressAction = action;
			if (singlePressAction == 1)
			{
				singlePressText.setText(getResources().getString(R.string.play_pause));
			}
			else if (singlePressAction == 2)
			{
				singlePressText.setText(getResources().getString(R.string.next_song));
			}
			else if (singlePressAction == 3)
			{
				singlePressText.setText(getResources().getString(R.string.previous_song));
			}
			mainService.setHeadset1Press(singlePressAction);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Same steps as setSinglePressAction for the double-press code, sent through setHeadset2Press.
	 */
	public void setDoublePressAction(int action)
	{
		try
		{
			doublePressAction = action;
			if (doublePressAction == 1)
			{
				doublePressText.setText(getResources().getString(R.string.play_pause));
			}
			else if (doublePressAction == 2)
			{
				doublePressText.setText(getResources().getString(R.string.next_song));
			}
			else if (doublePressAction == 3)
			{
				doublePressText.setText(getResources().getString(R.string.previous_song));
			}
			mainService.setHeadset2Press(doublePressAction);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Same steps as setSinglePressAction for the triple-press code, sent through setHeadset3Press.
	 */
	public void setTriplePressAction(int action)
	{
		try
		{
			triplePressAction = action;
			if (triplePressAction == 1)
			{
				triplePressText.setText(getResources().getString(R.string.play_pause));
			}
			else if (triplePressAction == 2)
			{
				triplePressText.setText(getResources().getString(R.string.next_song));
			}
			else if (triplePressAction == 3)
			{
				triplePressText.setText(getResources().getString(R.string.previous_song));
			}
			mainService.setHeadset3Press(triplePressAction);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Shows the chooser with the current action pre-checked; a tap saves the choice and closes the
	 * dialog.
	 */
	public void onSinglePressClicked(View view)
	{
		try
		{
			LayoutInflater factory = LayoutInflater.from(Settings_headset.this);
			final View headsetView = factory.inflate(R.layout.headsetcontrolschooser, null);
			// The chooser layout's root must be a RadioGroup whose first three children are the
			// buttons for codes 1, 2 and 3 in that order.
			final RadioGroup headsetRadioGroup = (RadioGroup) headsetView;
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings_headset.this);
			builder.setTitle(getResources().getString(R.string.single_press));
			builder.setView(headsetView);
			final AlertDialog dialog = builder.show();
			try
			{
				// Code n checks child n-1, e.g. code 2 checks child 1.
				if (singlePressAction == 1)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(0);
					radioButton.setChecked(true);
				}
				else if (singlePressAction == 2)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(1);
					radioButton.setChecked(true);
				}
				else if (singlePressAction == 3)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(2);
					radioButton.setChecked(true);
				}
			}
			catch (Exception ex)
			{
			}
			// The listener is attached after the pre-check, so checking the current choice does
			// not save it or close the dialog.
			headsetRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					try
					{
						// Button ids map to codes: playpause to 1, nextsong to 2, previoussong to
						// 3; any other id still closes the dialog without a change.
						if (checkedId == R.id.playpause)
						{
							setSinglePressAction(1);
						}
						else if (checkedId == R.id.nextsong)
						{
							setSinglePressAction(2);
						}
						else if (checkedId == R.id.previoussong)
						{
							setSinglePressAction(3);
						}
						dialog.cancel();
					}
					catch (Exception ex)
					{
					}
				}
			});
		}
		catch (Exception ex)
		{	
		}
		
	}
	
	/**
	 * Same flow as onSinglePressClicked, reading and writing doublePressAction.
	 */
	public void onDoublePressClicked(View view)
	{
		try
		{
			LayoutInflater factory = LayoutInflater.from(Settings_headset.this);
			final View headsetView = factory.inflate(R.layout.headsetcontrolschooser, null);
			final RadioGroup headsetRadioGroup = (RadioGroup) headsetView;
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings_headset.this);
			builder.setTitle(getResources().getString(R.string.double_press));
			builder.setView(headsetView);
			final AlertDialog dialog = builder.show();
			try
			{
				if (doublePressAction == 1)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(0);
					radioButton.setChecked(true);
				}
				else if (doublePressAction == 2)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(1);
					radioButton.setChecked(true);
				}
				else if (doublePressAction == 3)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(2);
					radioButton.setChecked(true);
				}
			}
			catch (Exception ex)
			{
			}
			headsetRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					try
					{
						if (checkedId == R.id.playpause)
						{
							setDoublePressAction(1);
						}
						else if (checkedId == R.id.nextsong)
						{
							setDoublePressAction(2);
						}
						else if (checkedId == R.id.previoussong)
						{
							setDoublePressAction(3);
						}
						dialog.cancel();
					}
					catch (Exception ex)
					{
					}
				}
			});
		}
		catch (Exception ex)
		{	
		}
	}
	
	/**
	 * Same flow as onSinglePressClicked, reading and writing triplePressAction.
	 */
	public void onTriplePressClicked(View view)
	{
		try
		{
			LayoutInflater factory = LayoutInflater.from(Settings_headset.this);
			final View headsetView = factory.inflate(R.layout.headsetcontrolschooser, null);
			final RadioGroup headsetRadioGroup = (RadioGroup) headsetView;
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings_headset.this);
			builder.setTitle(getResources().getString(R.string.triple_press));
			builder.setView(headsetView);
			final AlertDialog dialog = builder.show();
			try
			{
				if (triplePressAction == 1)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(0);
					radioButton.setChecked(true);
				}
				else if (triplePressAction == 2)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(1);
					radioButton.setChecked(true);
				}
				else if (triplePressAction == 3)
				{
					RadioButton radioButton = (RadioButton) headsetRadioGroup.getChildAt(2);
					radioButton.setChecked(true);
				}
			}
			catch (Exception ex)
			{
			}
			headsetRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					try
					{
						if (checkedId == R.id.playpause)
						{
							setTriplePressAction(1);
						}
						else if (checkedId == R.id.nextsong)
						{
							setTriplePressAction(2);
						}
						else if (checkedId == R.id.previoussong)
						{
							setTriplePressAction(3);
						}
						dialog.cancel();
					}
					catch (Exception ex)
					{
					}
				}
			});
		}
		catch (Exception ex)
		{	
		}
	}
	
	/**
	 * The new state is the negated field, not the view's own checked state; the box is then set to
	 * match and the value sent to the service.
	 */
	public void onHeadsetControlsClicked(View view)
	{
		try
		{
			headsetControlsEnabled = !headsetControlsEnabled;
			headsetControlsCheckBox.setChecked(headsetControlsEnabled);
			mainService.setHeadsetControls(headsetControlsEnabled);
		}
		catch (Exception ex)
		{	
		}
	}
}
