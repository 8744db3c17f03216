/*
 * Shows an equalizer screen whose controls mirror and drive audio effect settings held by
 * MainService: band levels, presets, bass boost, virtualizer and channel balance. onStart starts
 * and binds the service, and onServiceConnected builds one inflated slider per band and the preset
 * list before setting connected, the flag every listener checks before writing. A Timer posts to
 * the main-thread handler every 100 ms; each pass reads every setting back and updates only
 * controls whose cached field differs, and reloads album art when the track changes. onStop
 * unbinds, onDestroy cancels the timer, and onResume reapplies the saved theme.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the single seek bar listener for all band sliders; each slider's tag holds its band
 * index, which onProgressChanged reads to know which band to set.
 */
public class Equalizer extends android.support.v7.app.AppCompatActivity implements SeekBar.OnSeekBarChangeListener{


    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout header;

    LinearLayout eqFrame;
    LayoutInflater inflater;
    TextView[] freqLabels;
    TextView[] levelLabels;
    LinearLayout[] bandViews;
    VerticalSeekBar[] bandSeekBars;
    SeekBar bbSeekBar;
    TextView bbValue;
    SeekBar vrSeekBar;
    TextView vrValue;
    ImageView resetButton;
    SeekBar balanceSeekBar;
    TextView balanceValue;
    TextView bbTitle;
    TextView vrTitle;
    TextView balanceTitle;
    AdView adView;

    /**
     * Receives the bound service; its onServiceConnected builds the band and preset controls from
     * that service.
     */
    private ServiceConnection serviceConnection;
    MainService service;
    Intent serviceIntent;
    /**
     * Set true at the end of onServiceConnected and cleared in onStop and onServiceDisconnected;
     * the listeners and the polling task check it before calling the service, which is otherwise
     * unset or no longer bound.
     */
    boolean connected=false;

    Timer timer;
    Handler handler;
    /**
     * Runs on the Timer's own thread, so it only posts work to handler; all view and service
     * access happens in the posted Runnable.
     */
    TimerTask updateTask;

    Switch eqSwitch;
    Switch bbSwitch;
    Switch vrSwitch;
    Spinner presetSpinner;
    ArrayAdapter<String>  presetAdapter;
    String[] presetNames;
    /**
     * Number of presets the service reports; the spinner holds one extra entry at this index for
     * the custom setting.
     */
    int presetCount=0;

    boolean eqEnabled=false;
    /**
     * Preset index in spinner terms; any value outside 0 to presetCount-1, such as -1, means the
     * custom setting.
     */
    int currentPreset=0;
    int[] bandFreqs;
    /**
     * Last known custom band levels, one per band in the service's level units; they are kept
     * while a preset is active so that choosing custom can restore them.
     */
    short[] bandLevels;
    /**
     * Minimum at index 0 and maximum at index 1 of the band level range, used to map levels to the
     * 0 to 20 slider progress and back.
     */
    short[] levelRange;
    int bandCount=0;

    boolean bbEnabled=false;
    /**
     * Held in service units, 100 per slider step: slider progress 7 means strength 700.
     */
    short bbStrength=0;
    boolean vrEnabled=false;
    short vrStrength=0;
    /**
     * Balance as the service reports it; the balance slider's progress is this value plus 100.
     */
    int balance=0;

    Uri trackUri;
    Bitmap albumArt;
    int userType=0;
    int appStartCount=0;
    int theme=0;
    boolean playingFromUri=false;
    /**
     * -1 until the first poll copies the service's current song id.
     */
    long trackId=-1;
    boolean artLoaded=false;
    int pendingCount=0;

    boolean keepScreenOn=false;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor editor;
    Typeface font;

    /**
     * Reads the saved theme number: 0 to 3 pick a built-in background and header, 100 to 102 pick
     * the custom pair at theme minus 100 (102 uses index 2), -1 loads a wallpaper image from
     * external storage with the first header, and any other value falls back to index 0. Any
     * exception leaves the current images in place.
     */
    public void applyTheme(){
        try {
            this.theme=themePrefs.getInt("theme",0);
            if(theme>=0&&theme<4) {
                backImage.setImageResource(bgResIds[theme]);
                header.setBackgroundResource(headerResIds[theme]);
            }
            else if(theme>=100&& theme<103){
                backImage.setImageResource(bgResIdsCustom[theme-100]);
                header.setBackgroundResource(headerResIdsCustom[theme-100]);
            }
            else if(theme==-1){
                File file=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                if(file.exists()){
                    // Decodes the whole file at full size into a drawable for the background.
                    Bitmap bg= BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bg));
                    header.setBackgroundResource(headerResIds[0]);
                }
            }
            else {
                backImage.setImageResource(bgResIds[0]);
                header.setBackgroundResource(headerResIds[0]);
            }
        }
        catch (Exception e){}
    }
    /**
     * Finds views, reads preferences, wires each control's listener, creates the service
     * connection and starts the polling timer; binding itself happens in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        try{
            // Marker URI compared against the service's current URI by the polling task.
            trackUri= Uri.parse("one://one");
        }
        catch (Exception e){}


        rootLayout=(LinearLayout)findViewById(R.id.root);
        backImage=(ImageView)findViewById(R.id.back_img);
        header=(LinearLayout)findViewById(R.id.header);

        //theme
        try {
            themePrefs =getApplicationContext().getSharedPreferences("themesettings",0);

        }
        catch (Exception e){}
        try {

            settingsPrefs =getApplicationContext().getSharedPreferences("mysettings",0);
            this.editor= settingsPrefs.edit();
            // Read once here; the keep-screen-on window flag is added below only when it is true.
            this.keepScreenOn=settingsPrefs.getBoolean("keepscreenon", false);

            userType=settingsPrefs.getInt("usertype",0);
            appStartCount=settingsPrefs.getInt("appstartcount",0);

        }
        catch (Exception e){}

        //ads
        try {
            // The ad banner is made visible only from onAdLoaded, so it appears after an ad has
            // actually loaded.
            adView = (AdView) findViewById(R.id.adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception e){

        }
        try {
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e){}

        eqFrame=(LinearLayout)findViewById(R.id.eqframe);
        inflater=LayoutInflater.from(this);
        eqSwitch=(Switch)findViewById(R.id.eq_switch);
        presetSpinner=(Spinner)findViewById(R.id.eqpresetspinner);
        // Sends the toggle to the service and then sets the switch to the state the service
        // reports, so the switch shows what the service holds rather than just the tap.
        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if(connected){
                        service.setEqEnabled(b);
                        eqEnabled=service.isEqEnabled();
                        eqSwitch.setChecked(eqEnabled);
                    }
                }
                catch (Exception e){}
            }
        });

        bbSwitch=(Switch)findViewById(R.id.bb_switch);
        bbSeekBar=(SeekBar)findViewById(R.id.bbsb);
        bbValue=(TextView)findViewById(R.id.bbvalue);
        try {
            // bbStrength is still 0 here, so the slider starts at 0 until the poll reads the
            // service's strength.
            bbSeekBar.setProgress(bbStrength/100);
            bbValue.setText(Integer.toString(bbStrength/100));
        }
        catch (Exception e){}

        bbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if(connected){
                        service.setBassBoostEnabled(b);
                        bbEnabled=service.isBassBoostEnabled();
                        bbSwitch.setChecked(bbEnabled);
                    }
                }
                catch (Exception e){}
            }
        });

        // Acts only on user drags (fromUser), so progress set by the polling task is not sent
        // back; progress 7 stores and sends strength 700 and shows 7.
        bbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    if(connected && b){
                        bbStrength=(short)(100*i);
                        service.setBassBoostStrength(bbStrength);
                        bbValue.setText(Integer.toString(bbStrength/100));
                    }
                }
                catch (Exception e){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        vrSwitch=(Switch)findViewById(R.id.vr_switch);
        vrSeekBar=(SeekBar)findViewById(R.id.vrsb);
        vrValue=(TextView)findViewById(R.id.vrvalue);
        try {
            // Starts at 0 like the bass boost slider until the poll reads the real strength.
            vrSeekBar.setProgress(vrStrength/100);
            vrValue.setText(Integer.toString(vrStrength/100));
        }
        catch (Exception e){}

        vrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if(connected){
                        service.setVirtualizerEnabled(b);
                        vrEnabled=service.isVirtualizerEnabled();
                        vrSwitch.setChecked(vrEnabled);
                    }
                }
                catch (Exception e){}
            }
        });

        // Uses the same scaling as bass boost: progress 4 becomes strength 400 and the label shows
        // 4.
        vrSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    if(connected && b){
                        vrStrength=(short)(100*i);
                        service.setVirtualizerStrength(vrStrength);
                        vrValue.setText(Integer.toString(vrStrength/100));
                    }
                }
                catch (Exception e){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        resetButton=(ImageView)findViewById(R.id.cbreset);
        balanceSeekBar=(SeekBar)findViewById(R.id.cbsb);
        balanceValue=(TextView)findViewById(R.id.cbvalue);
        try {
            // Progress is balance plus 100, so balance 0 puts the thumb at progress 100.
            balanceSeekBar.setProgress(balance+100);
            balanceValue.setText(Integer.toString(balance));
        }
        catch (Exception e){}

        // Sets balance to 0 in the service and moves the slider to progress 100 and the label to 0
        // to match.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(connected){
                    balance=0;
                    service.setChannelBalance(balance);
                    balanceSeekBar.setProgress(balance+100);
                    balanceValue.setText(Integer.toString(balance));
                }
            }
        });

        // Maps progress to balance by subtracting 100: progress 130 sends 30 and progress 40 sends
        // -60.
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    if(connected){
                        balance=i-100;
                        service.setChannelBalance(balance);
                        balanceValue.setText(Integer.toString(balance));
                    }
                }
                catch (Exception e){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        bbTitle=(TextView)findViewById(R.id.bbtitle);
        vrTitle=(TextView)findViewById(R.id.vrtitle);
        balanceTitle=(TextView)findViewById(R.id.cbtitle);

        try {
            // Loads one font from assets for the effect titles and values; if loading fails, the
            // catch keeps the default font on all of them.
            font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            bbTitle.setTypeface(font);
            vrTitle.setTypeface(font);
            balanceTitle.setTypeface(font);
            bbValue.setTypeface(font);
            vrValue.setTypeface(font);
            balanceValue.setTypeface(font);
        }
        catch (Exception e){

        }

        serviceConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                try {
                    // Gets the service object directly through its local binder, so later calls
                    // are plain method calls.
                    MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                    service = binder.getService();
                }
                catch (Exception e){}
                try {
                    // Sizes every per-band array from the band count; removeAllViews clears
                    // sliders from an earlier connection so rebinding does not add a second set.
                    bandCount = service.getBandCount();
                    levelRange = service.getBandLevelRange();
                    bandFreqs = new int[bandCount];
                    bandLevels = new short[bandCount];
                    bandViews = new LinearLayout[bandCount];
                    bandSeekBars = new VerticalSeekBar[bandCount];
                    freqLabels = new TextView[bandCount];
                    levelLabels = new TextView[bandCount];
                    eqFrame.removeAllViews();
                    for (int i = 0; i < bandCount; i++) {
                        // Stores each band's center frequency divided by 1000; the labels below
                        // treat that result as hertz.
                        bandFreqs[i] = service.getBandCenterFreq(i) / 1000;
                        bandLevels[i] = service.getBandLevel((short) i);
                        // Each inflated band layout holds the level label at child 0, the vertical
                        // slider at child 1 and the frequency label at child 2.
                        bandViews[i] = (LinearLayout) inflater.inflate(R.layout.eqseekbarlayout, null);
                        bandSeekBars[i] = (VerticalSeekBar) bandViews[i].getChildAt(1);
                        freqLabels[i] = (TextView) bandViews[i].getChildAt(2);
                        levelLabels[i] = (TextView) bandViews[i].getChildAt(0);
                        // The tag carries the band index that the shared onProgressChanged parses
                        // back.
                        bandSeekBars[i].setTag(i);
                        bandSeekBars[i].setOnSeekBarChangeListener(Equalizer.this);
                        String freqText;
                        // Frequencies of 1000 and up show in kilohertz with one decimal: integer
                        // division by 100 drops the last two digits, then dividing by 10 adds the
                        // decimal, so 14000 becomes 140 and then 14.0 Khz, and 3650 becomes 3.6
                        // Khz, while 230 stays 230 Hz.
                        if(bandFreqs[i]>=1000){
                            float freqF=(float)(bandFreqs[i]/100);
                            freqF=freqF/10f;
                            freqText=Float.toString(freqF)+" Khz";
                        }
                        else{
                            freqText=Integer.toString(bandFreqs[i])+" Hz";
                        }
                        freqLabels[i].setText(freqText);
                        // map the band level onto the -10..10 scale of the seek bar
                        int pro=(bandLevels[i] * 20) / (levelRange[1] - levelRange[0]);
                        // With a range of -1500 to 1500, level 750 gives 750*20/3000 = 5, shown as
                        // 5 at progress 15; level -1500 gives -10 at progress 0.
                        levelLabels[i].setText(Integer.toString(pro));
                        bandSeekBars[i].setProgress(pro + 10);
                        eqFrame.addView(bandViews[i]);
                        try {
                            freqLabels[i].setTypeface(font);
                            levelLabels[i].setTypeface(font);
                        }
                        catch (Exception e){}

                    }
                }
                catch (Exception e){}

                try {
                    // Builds presetCount+1 names with the custom entry last; with 10 presets,
                    // indices 0 to 9 are presets and 10 is custom.
                    presetCount = service.getPresetCount();
                    presetNames = new String[presetCount + 1];
                    for (short k = 0; k < presetCount; k++) {
                        presetNames[k] = service.getPresetName(k);
                    }
                    presetNames[presetCount] = getString(R.string.custom);
                    currentPreset = service.getCurrentPreset();
                    presetAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, presetNames);
                    presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    presetSpinner.setAdapter(presetAdapter);
                    // A preset index outside the valid range, such as -1, selects the custom
                    // entry.
                    if (currentPreset >= 0 && currentPreset < presetCount)
                        presetSpinner.setSelection(currentPreset);
                    else
                        presetSpinner.setSelection(presetCount);
                    presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Choosing custom sets currentPreset to -1 and writes the cached
                                // bandLevels back to the service, restoring the manual levels;
                                // choosing a preset applies it in the service. Either way the next
                                // poll moves the sliders to the service's levels.
                                if (position == presetCount) {
                                    currentPreset = -1;
                                    for (int k = 0; k < bandCount; k++) {
                                        service.setBandLevel((short) k, bandLevels[k]);
                                    }
                                } else {
                                    currentPreset = position;
                                    service.usePreset((short) currentPreset);
                                }
                                presetSpinner.setSelection(position);

                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                catch (Exception e){}
                // Opens the gate checked by the listeners and the polling task once the band
                // arrays and preset list have been built.
                connected=true;
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Called when the service connection is lost unexpectedly; a normal unbind in
                // onStop clears the flag itself.
                connected=false;
            }
        };

        // polls the service every 100 ms to keep the controls in sync
        timer=new Timer();
        handler=new Handler();
        updateTask=new TimerTask() {
            @Override
            public void run() {
                // Posting to handler, which was created on the main thread in onCreate, moves the
                // whole update onto the main thread where views may be changed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(connected){
                            try {
                                // Reloads art only when the song id or the URI differs from the
                                // last one seen.
                                if(!(trackId==service.getCurrentSongId()&&trackUri.toString().equals(service.getCurrentUri().toString()))) {

                                    artLoaded=false;
                                    trackId = service.getCurrentSongId();
                                    trackUri=service.getCurrentUri();
                                    playingFromUri=service.isPlayingFromUri();
                                    if(!trackUri.toString().equals("one://one")) {
                                        // Content URIs take album art from the media store's album
                                        // art URI keyed by the service's album id; inSampleSize 2
                                        // decodes at half width and half height, a quarter of the
                                        // pixels.
                                        if (trackUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            Uri thisUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(thisUri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        } else if (trackUri.getScheme().equals("file")) {
                                            // File URIs read the picture embedded in the audio
                                            // file; if there is none, art is null, art.length
                                            // throws and the catch sets albumArt to null.
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                            try {
                                                metaRetriever.setDataSource(trackUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            byte[] art = metaRetriever.getEmbeddedPicture();
                                            try { metaRetriever.release(); } catch (Exception e) {}
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                    }
                                    else{
                                        // The marker URI path looks up art in the media store
                                        // using the service's current album id instead of
                                        // getAlbumId.
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri thisUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(thisUri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            }
                            catch (Exception e){

                            }
                            // Each setting is checked in its own try block, so a failure reading
                            // one still lets the others update.
                            try {

                                // The switch changes only when the service state differs from the
                                // cached field; setChecked then fires the switch listener, which
                                // sends that same value back to the service.
                                if(eqEnabled!=service.isEqEnabled()){
                                    eqEnabled=service.isEqEnabled();
                                    eqSwitch.setChecked(eqEnabled);
                                }
                            }
                            catch (Exception e){}

                            try {
                                // Follows preset changes made elsewhere; a custom or out-of-range
                                // index selects the last spinner entry.
                                if (currentPreset != service.getCurrentPreset()) {
                                    currentPreset = service.getCurrentPreset();
                                    if (currentPreset >= 0 && currentPreset < presetCount)
                                        presetSpinner.setSelection(currentPreset);
                                    else
                                        presetSpinner.setSelection(presetCount);
                                }
                            }
                            catch (Exception e){}

                            try {

                                for (int k = 0; k < bandCount; k++) {
                                    // setProgress from code reports fromUser as false, so
                                    // onProgressChanged does not write the level back to the
                                    // service. Only the slider and label follow the service here.
                                    // A preset's levels are shown but not cached, so choosing
                                    // custom again brings back the manual levels.
                                    if (bandLevels[k] != service.getBandLevel((short) k)) {
                                        if (currentPreset < 0 || currentPreset >= presetCount) bandLevels[k] = service.getBandLevel((short) k);
                                        // Uses the same scale as onServiceConnected: with a range
                                        // of -1500 to 1500, a service level of -600 gives
                                        // -12000/3000 = -4, shown as -4 at progress 6.
                                        int pro = (service.getBandLevel((short) k) * 20) / (levelRange[1] - levelRange[0]);
                                        bandSeekBars[k].setProgress(pro + 10);
                                        levelLabels[k].setText(Integer.toString(pro));
                                    }
                                }
                            }
                            catch (Exception e){}
                            try {
                                if(bbEnabled!=service.isBassBoostEnabled()){
                                    bbEnabled=service.isBassBoostEnabled();
                                    bbSwitch.setChecked(bbEnabled);
                                }
                            }
                            catch (Exception e){}
                            try {
                                // Like the band sliders, the bass boost listener checks fromUser,
                                // so this setProgress sends nothing back to the service.
                                if(bbStrength!=service.getBassBoostStrength()){
                                    bbStrength=service.getBassBoostStrength();
                                    // A service strength of 1000 shows as progress 10 and label
                                    // 10.
                                    bbSeekBar.setProgress(bbStrength/100);
                                    bbValue.setText(Integer.toString(bbStrength/100));
                                }
                            }
                            catch (Exception e){}
                            try {
                                if(vrEnabled!= service.isVirtualizerEnabled()){
                                    vrEnabled= service.isVirtualizerEnabled();
                                    vrSwitch.setChecked(vrEnabled);
                                }
                            }
                            catch (Exception e){}
                            try {
                                // The virtualizer uses the same 100-per-step scaling, and its
                                // listener's fromUser check keeps this setProgress from being sent
                                // back.
                                if(vrStrength!= service.getVirtualizerStrength()){
                                    vrStrength= service.getVirtualizerStrength();
                                    vrSeekBar.setProgress(vrStrength/100);
                                    vrValue.setText(Integer.toString(vrStrength/100));
                                }
                            }
                            catch (Exception e){}
                            try {
                                // A service balance of -25 puts the slider at progress 75 and the
                                // label at -25.
                                if(balance!=service.getChannelBalance()){
                                    balance=service.getChannelBalance();
                                    balanceSeekBar.setProgress(balance+100);
                                    balanceValue.setText(Integer.toString(balance));
                                }
                            }
                            catch (Exception e){}
                        }
                    }
                });
            }
        };
        // Starts with no delay; runs before the service connects find connected false and do
        // nothing.
        timer.schedule(updateTask,0,100);
    }

    /**
     * Cancelling the timer ends its thread so no more updates are posted, and the ad view is
     * released before the activity is destroyed.
     */
    @Override
    public void onDestroy(){
        try {
            timer.cancel();
        }
        catch (Exception e){}
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        try {
            if (adView != null)
                adView.pause();
        }
        catch (Exception e){}
        // Passing 0 for both animations turns off the transition animation when leaving this
        // screen.
        try{
            overridePendingTransition(0,0);}catch(Exception e){}
    }

    /**
     * Converts a dragged band slider's 0 to 20 progress back to a level: with range -1500 to 1500,
     * progress 15 gives 3000*15/20 - 1500 = 750, and the label shows 15 + (20*-1500)/3000 = 5.
     * Changes made from code are ignored. bandLevels is not touched here; the next poll sees the
     * new level and caches it while custom is active.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            int id = Integer.parseInt(seekBar.getTag().toString());
            if (connected && fromUser) {
                short value = (short) (((levelRange[1] - levelRange[0]) * progress) / 20 + levelRange[0]);
                service.setBandLevel((short) id, value);
                levelLabels[id].setText(Integer.toString(progress + ((20 * levelRange[0]) / (levelRange[1] - levelRange[0]))));
            }
        }catch (Exception e){}
    }

    /**
     * Reapplies the theme on every return, so a theme chosen on another screen shows here.
     */
    @Override
    public void onResume(){
        applyTheme();
        try{if(adView!=null)adView.resume();}
        catch(Exception e){}
        super.onResume();
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds; binding is
     * skipped while a connection is still open.
     */
    @Override
    public void onStart(){
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            if(!connected) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){}
    }

    /**
     * Required by the listener interface; the band sliders act only in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so connected is cleared here, which stops
     * the listeners and the poll from calling the service until onStart binds again.
     */
    @Override
    public void onStop() {
        try {
            if(connected){
                unbindService(serviceConnection);
                connected=false;
            }
        }
        catch (Exception e){
        }
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Built-in backgrounds for themes 0 to 3, indexed by the theme number; headerResIds pairs with
     * it one to one, and its first entry also serves theme -1 and unknown themes.
     */
    int[] bgResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4
    };

    int[] headerResIds = {
            R.drawable.z_h_1,
            R.drawable.z_h_2,
            R.drawable.z_h_3,
            R.drawable.z_h_4
    };

    /**
     * Backgrounds for themes 100 to 102, indexed by theme minus 100 and paired with
     * headerResIdsCustom.
     */
    int[] bgResIdsCustom = {
            R.drawable.z_bk_101,
            R.drawable.z_bk_102,
            R.drawable.z_bk_103,
    };

    int[] headerResIdsCustom = {
            R.drawable.z_h_101,
            R.drawable.z_h_102,
            R.drawable.z_h_103
    };
}
