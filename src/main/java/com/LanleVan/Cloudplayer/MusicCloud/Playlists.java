/*
 * Shows the playlists held by the bound MainService and lets the user create, rename, delete and
 * open them, with a now-playing bar that has previous, play/pause and next controls. onStart
 * starts and binds the service. onServiceConnected stores it, fills the list through
 * refreshPlaylists and only then sets bound, which every handler that uses the service checks
 * first. Dialog buttons call the service and then refreshPlaylists, so the list matches what the
 * service stores. A Timer fires every 100 ms, hops onto the main thread through a Handler, and
 * updates the play/pause icon, titles and album art whenever the service's play state, track id or
 * track URI changes.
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
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import java.util.Timer;
import java.util.TimerTask;

public class Playlists extends android.support.v7.app.AppCompatActivity
{
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    TextView songNameText;
    TextView artistNameText;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    ImageView dotsButton;
    ImageView albumArt;
    TextView headerText;
    ListView playlistView;


    /**
     * Last decoded album cover. It is reassigned on each track change and left null when no art
     * could be decoded, which selects the placeholder drawable.
     */
    Bitmap albumBitmap;
    /**
     * Playlists as last returned by the service. refreshPlaylists rebuilds it wholesale and
     * findPlaylistById searches it. It stays null until the service first connects.
     */
    ArrayList<Playlist> playlists;
    PlaylistAdapter playlistAdapter;

    /**
     * Themes 0 to 3 index these two arrays in parallel, so the background image and the
     * header/bottom-bar background share one index.
     */
    int[] backgroundImages = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int[] headerBackgrounds = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};
    /**
     * Themes 100 to 102 map to these two arrays after subtracting 100, so theme 101 uses the
     * second entry of each.
     */
    int[] altBackgroundImages = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int[] altHeaderBackgrounds = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    /**
     * Holds the selected theme number under the key theme, which applyTheme reads.
     */
    SharedPreferences themePrefs;

    /**
     * General settings. Only keepscreenon is read here, once in onCreate.
     */
    SharedPreferences settingsPreferences;
    SharedPreferences.Editor settingsEditor;
    MainService service;
    Intent serviceIntent;
    Intent intent;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. It guards the
     * calls that need service to be set.
     */
    boolean bound = false;

    /**
     * Local copy of the service's play state. The play/pause button flips it at once, and the
     * polling task corrects it whenever it differs from service.isPlaying().
     */
    boolean playing = false;
    boolean playingFromUri = false;
    /**
     * Id of the track currently shown in the bar. It starts at -1, so the first poll that sees any
     * other id loads titles and art.
     */
    long lastTrackId = -1;
    Handler handler;
    Timer timer;
    TimerTask timerTask;
    int theme = 0;
    /**
     * Scroll position of the list. It is captured before the adapter is replaced and restored
     * afterwards, so a refresh does not jump back to the top.
     */
    Parcelable listState = null;

    Uri currentTrackUri;
    boolean artLoaded = false;

    int lastState = 0;

    boolean keepScreenOn = false;


    /**
     * Returns the first playlist whose id equals the argument, found by a linear scan, or null
     * when none matches. Any exception, such as playlists still being null before the service
     * connects, is caught and also yields null.
     */
    public Playlist findPlaylistById(long id)
    {
        Playlist p = null;
        try
        {
            for(int i = 0; i < playlists.size(); i++)
            {
                if(id == playlists.get(i).getId())
                {
                    p = playlists.get(i);
                    break;
                }
            }
        }
        catch(Exception ex)
        {

        }
        return p;
    }


    /**
     * Asks for confirmation before deleting. On OK, and only while bound, the service deletes the
     * playlist and the list is rebuilt; otherwise the dialog just closes with nothing changed.
     */
    public void showDeleteDialog(final long playlistId)
    {
        try
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.delete_playlist));


            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if(bound)
                    {
                        // The refresh must follow the delete so that the re-fetched list no longer
                        // contains the playlist.
                        service.deletePlaylist(playlistId);
                        refreshPlaylists();
                    }

                    // The dialog closes whether or not the delete ran.
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });

            builder.show();

        }
        catch(Exception ex)
        {

        }
    }


    /**
     * Starts PlayerActivity with the no-animation flag so the screen switch is instant.
     */
    public void bottomClicked(View v)
    {
        try
        {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            // The flag is added in its own try, so a failure there still lets the activity start.
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception ex)
            {

            }

            startActivity(intent);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Prompts for a new name with the field pre-filled and fully selected, so typing replaces the
     * old name at once.
     */
    public void showRenameDialog(final long playlistId)
    {
        try
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


            // If the id is not found, findPlaylistById returns null, getName throws here, and the
            // field simply starts empty.
            try
            {
                input.setText(findPlaylistById(playlistId).getName());
                input.selectAll();
            }
            catch(Exception ex)
            {

            }


            builder.setTitle(getResources().getString(R.string.rename_playlist));

            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String text = input.getText().toString();

                    if(bound)
                    {
                        // Only an exactly empty string is ignored, and the playlist keeps its old
                        // name. Any other text, including whitespace alone, is sent to the
                        // service.
                        if(text.equals(""))
                        {

                        }
                        else
                        {
                            service.renamePlaylist(playlistId, text);
                            refreshPlaylists();
                        }


                    }

                    // The dialog closes whether or not anything was renamed.
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });

            builder.show();

        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Rebuilds the list from the service in three separately guarded steps, so a failure in one
     * does not stop the others: save the scroll state, replace the adapter and header count, then
     * restore the scroll state.
     */
    public void refreshPlaylists()
    {
        try
        {
           // Must be captured before setAdapter below, because the list shown through a new
           // adapter would otherwise start from the top.
           listState = playlistView.onSaveInstanceState();
        }
        catch(Exception ex)
        {

        }

        try
        {
            playlists = service.getPlaylists();
            playlistAdapter = new PlaylistAdapter(this, playlists);
            playlistView.setAdapter(playlistAdapter);

            // For three playlists the header reads "Playlists : 3", using the localized playlists
            // string.
            headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
        }
        catch(Exception ex)
        {

        }

        try
        {
            // Puts back the saved position. If the first step failed, listState still holds the
            // value from the previous refresh, or null.
            playlistView.onRestoreInstanceState(listState);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Same input flow as rename, but with an empty field. Non-empty text creates a playlist
     * through the service and rebuilds the list; empty text or an unbound service leaves
     * everything unchanged.
     */
    public void showCreateDialog()
    {
        try
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


            builder.setTitle(getResources().getString(R.string.create_playlist));

            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String text = input.getText().toString();

                    if(bound)
                    {
                        if(text.equals(""))
                        {

                        }
                        else
                        {
                            service.createPlaylist(text);
                            refreshPlaylists();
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

        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Entry point for the sleep timer, which acts only while bound. A non-zero getSleepDelay means
     * a timer is already running, so the user is asked whether to cancel it. Yes cancels it and
     * opens the input dialog; no leaves the running timer alone. With no timer running, the input
     * dialog opens directly.
     */
    public void showSleepTimerDialog()
    {
        try
        {
            if(bound)
            {
                if(service.getSleepDelay() != 0)
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                    builder.setTitle(getResources().getString(R.string.timer_already_set));

                    // getSleepDelay is in milliseconds and integer-divided by 60000, so 1,559,999
                    // ms shows as 25 minutes; the fraction is dropped, not rounded.
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));


                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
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
                }
                else
                {
                    showSleepTimerInput();
                }

            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Reads a whole number of minutes and starts the service's sleep timer with the matching
     * number of milliseconds.
     */
    public void showSleepTimerInput()
    {
        try
        {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            try
            {
                // The numeric input type brings up a number keyboard, but the text is still parsed
                // and range-checked on OK.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            catch(Exception ex)
            {

            }


            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.sleep_timer_2));

            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {


                    // delay stays 0 when parsing fails, for example on empty or non-numeric text
                    // or a number beyond long range. 0 fails the range test below, so such input
                    // starts nothing.
                    long delay = 0;

                    try
                    {
                        delay = Long.parseLong(input.getText().toString());

                        // Numbers outside the range get a hint toast here. The start is gated by
                        // the opposite test below, so the hint and a start never both happen.
                        if(delay < 1 || delay > (10 * 60))
                        {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();

                        }
                    }
                    catch(Exception ex)
                    {

                    }

                    // Accepts 1 to 600 minutes. For 45, startSleepTimer receives 45 * 60000 =
                    // 2,700,000 ms and the toast reports 45 minutes; at the 600 limit the value is
                    // 36,000,000 ms.
                    if(delay > 0 && delay <= (10 * 60))
                    {
                        if(bound)
                        {
                            service.startSleepTimer(delay * 60000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(delay) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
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

        }
        catch(Exception ex)
        {

        }
    }



    /**
     * Picks the background image and the header and bottom bar backgrounds from the saved theme
     * number. A number that fits no known range falls back to the first built-in theme.
     */
    public void applyTheme()
    {


        try
        {
            theme = themePrefs.getInt("theme", 0);

            // Themes 0 to 3 index the built-in arrays directly; for theme 2 all three views use
            // the third entry.
            if(theme >= 0 && theme < 4)
            {
                backImage.setImageResource(backgroundImages[theme]);
                headerLayout.setBackgroundResource(headerBackgrounds[theme]);
                bottomLayout.setBackgroundResource(headerBackgrounds[theme]);
            }
            else if(theme >= 100 && theme < 103)
            {
                // Themes 100 to 102 are shifted down by 100, so theme 102 uses index 2 of the
                // alternative arrays.
                backImage.setImageResource(altBackgroundImages[theme - 100]);
                headerLayout.setBackgroundResource(altHeaderBackgrounds[theme - 100]);
                bottomLayout.setBackgroundResource(altHeaderBackgrounds[theme - 100]);
            }
            else if(theme == -1)
            {
                // Theme -1 loads a user wallpaper image from external storage and pairs it with
                // the first built-in bar background. If the file does not exist, nothing is
                // changed and the views keep what they showed before.
                File imgFile = new  File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if(imgFile.exists())
                {
                    // Decoded at full resolution, unlike the album art, which is sampled at half
                    // size.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));

                    headerLayout.setBackgroundResource(headerBackgrounds[0]);
                    bottomLayout.setBackgroundResource(headerBackgrounds[0]);

                }
            }
            else
            {
                // Any other value, such as 4 or 50, falls back to theme 0 instead of indexing past
                // the arrays.
                backImage.setImageResource(backgroundImages[0]);
                headerLayout.setBackgroundResource(headerBackgrounds[0]);
                bottomLayout.setBackgroundResource(headerBackgrounds[0]);
            }



        }
        catch(Exception ex)
        {

        }


    }


    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the screen once: view lookups, preferences, transport buttons, menus and the 100 ms
     * polling task. Service binding is left to onStart, and theme loading to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_playlists);

        try
        {
            // Sentinel URI that the polling task compares against. It must not be null, because
            // the task calls toString on it before the first track is loaded.
            currentTrackUri = Uri.parse("one://one");
        }
        catch(Exception ex)
        {


        }


        rootLayout = findViewById(R.id.root);
        backImage = findViewById(R.id.back_img);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        playlistView = findViewById(R.id.list);


        try
        {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPreferences = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPreferences.edit();
            // Read once per creation, so a change to this setting takes effect the next time this
            // screen is created.
            keepScreenOn = settingsPreferences.getBoolean("keepscreenon", false);
        }
        catch(Exception ex)
        {

        }

        try
        {
            if(keepScreenOn)
            {
                // Keeps the display on only while this activity's window is showing.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch(Exception ex)
        {

        }







        prevButton = findViewById(R.id.prev);
        playPauseButton = findViewById(R.id.playpause);
        nextButton = findViewById(R.id.next);



        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Each transport button does nothing until the service is bound.
                    if(bound)
                    {
                        service.playPrevious();
                    }
                }
                catch(Exception ex)
                {

                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {

                    if(bound)
                    {
                        // The icon and the local flag change before the service responds. If the
                        // service ends up in a different state, the polling task overwrites both
                        // within about 100 ms.
                        if(playing)
                        {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        }
                        else
                        {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            // Resuming passes the service's current song id back to playSong
                            // rather than making a separate resume call.
                            service.playSong(service.getCurrentSongId());
                        }

                    }
                }
                catch(Exception ex)
                {

                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if(bound)
                    {
                        service.playNext();
                    }
                }
                catch(Exception ex)
                {

                }
            }
        });





        dotsButton = findViewById(R.id.dots);

        dotsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The overflow menu is built fresh on each tap. The listener is attached right
                    // after show(), before any item can be picked.
                    PopupMenu popup = new PopupMenu(Playlists.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu8, popup.getMenu());

                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                if(item.getItemId() == R.id.makeplaylist)
                                {
                                    showCreateDialog();
                                }
                                else if(item.getItemId() ==  R.id.sleeptimer)
                                {
                                    showSleepTimerDialog();
                                }
                                else if(item.getItemId() == R.id.equalizer)
                                {

                                    try
                                    {
                                        // An equalizer choice of 2 opens the system audio effect
                                        // panel; any other value opens the in-app Equalizer
                                        // activity.
                                        if(service.getEqToUse() == 2)
                                        {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try
                                            {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }
                                            catch(Exception ex)
                                            {

                                            }
                                            // resolveActivity checks that some installed app
                                            // handles the intent, because startActivity with no
                                            // handler throws. When none exists, a toast says so
                                            // instead.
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
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try
                                            {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }
                                            catch(Exception ex)
                                            {

                                            }

                                            startActivity(intent);
                                        }
                                    }
                                    catch(Exception ex)
                                    {

                                    }


                                }
                                else if(item.getItemId() == R.id.settings)
                                {

                                    try
                                    {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try
                                        {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        catch(Exception ex)
                                        {

                                        }

                                        startActivity(intent);
                                    }
                                    catch(Exception ex)
                                    {

                                    }

                                }
                                else if(item.getItemId() == R.id.about)
                                {
                                    try
                                    {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try
                                        {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        catch(Exception ex)
                                        {

                                        }

                                        startActivity(intent);
                                    }
                                    catch(Exception ex)
                                    {

                                    }
                                }

                            }
                            catch(Exception ex)
                            {
                                return false;
                            }

                            // false is returned for every item, whether it was handled or not.
                            return false;
                        }
                    });
                }



                catch(Exception ex)
                {

                }
            }
        });






        // Long-pressing a row opens a rename/delete menu for that playlist.
        playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id)
            {
                try
                {
                    PopupMenu popup = new PopupMenu(Playlists.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu3, popup.getMenu());

                    popup.show();

                    // The playlist id comes from the PairViewHolder stored as the row view's tag,
                    // not from the pos or id arguments. It is captured as final so the menu
                    // listener can use it.
                    final long playlistId = ((PairViewHolder)view.getTag()).id;




                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                if(item.getItemId() == R.id.rename)
                                {
                                    showRenameDialog(playlistId);
                                }
                                else if(item.getItemId() == R.id.delete)
                                {
                                    showDeleteDialog(playlistId);
                                }

                            }
                            catch(Exception ex)
                            {
                                return false;
                            }



                            return false;
                        }
                    });
                }



                catch(Exception ex)
                {

                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });




        headerText = findViewById(R.id.headertxt);

        albumArt = findViewById(R.id.albumart);
        songNameText = findViewById(R.id.songname);
        artistNameText = findViewById(R.id.artistname);


        // The Timer runs its task on a background thread. The Handler is created here on the main
        // thread, and the task posts its work to it so that views are touched only from the UI
        // thread.
        timer = new Timer();
        handler = new Handler();

        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Before the service connects nothing happens, so the bar keeps its layout
                        // defaults.
                        if(bound)
                        {
                            try
                            {
                                // The icon is updated only when the state actually changes,
                                // instead of resetting the drawable every 100 ms.
                                if(playing != service.isPlaying())
                                {
                                    playing = service.isPlaying();

                                    if(playing)
                                    {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }
                            catch(Exception ex)
                            {

                            }


                            try
                            {
                                // A track change is detected by a changed id or a changed URI
                                // string, so the bar reloads even when only one of them differs.
                                if(lastTrackId != service.getCurrentSongId() || (!currentTrackUri.toString().equals(service.getCurrentUri().toString())))
                                {

                                    artLoaded = false;

                                    // Both markers are updated before anything is loaded, so a
                                    // failure while loading titles or art does not make the same
                                    // track retry on every tick.
                                    lastTrackId = service.getCurrentSongId();
                                    currentTrackUri = service.getCurrentUri();

                                    playingFromUri = service.isPlayingFromUri();

                                    songNameText.setText(service.getCurrentTitle());
                                    artistNameText.setText(service.getCurrentArtist());

                                    //get album art
                                    if(!currentTrackUri.toString().equals("one://one"))
                                    {
                                        if (currentTrackUri.getScheme().equals("content"))
                                        {

                                            final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels.
                                            options.inSampleSize = 2;


                                            Uri uri = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());

                                            InputStream in;
                                            try
                                            {
                                                in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            }
                                            catch (Exception exception)
                                            {
                                                // A missing cover or an unreadable stream ends here
                                                // and selects the placeholder below.
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null)
                                            {
                                                //not found
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                            else
                                            {
                                                //found
                                                albumArt.setImageBitmap(albumBitmap);
                                            }


                                        }
                                        else if (currentTrackUri.getScheme().equals("file"))
                                        {


                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever retriever;
                                            byte[] art;



                                            retriever = new MediaMetadataRetriever();
                                            try
                                            {
                                                // For file URIs the retriever reads embedded art
                                                // straight from the file path.
                                                retriever.setDataSource(currentTrackUri.getPath());
                                            }
                                            catch(Exception ex)
                                            {

                                            }

                                            // getEmbeddedPicture returns null for a file with no
                                            // picture. art.length then throws inside the next try,
                                            // albumBitmap becomes null and the placeholder is
                                            // shown.
                                            art = retriever.getEmbeddedPicture();
                                            // The retriever is released as soon as the bytes are
                                            // taken, since it holds native resources.
                                            try { retriever.release(); } catch (Exception e) {}

                                            try
                                            {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            }
                                            catch(Exception ex)
                                            {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null)
                                            {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                            else
                                            {
                                                //found
                                                albumArt.setImageBitmap(albumBitmap);
                                            }

                                        }
                                        else
                                        {
                                            // Any other scheme gets the placeholder without trying
                                            // to load art.
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    }
                                    else
                                    {
                                        final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;


                                        // Same media store lookup as the content branch, but keyed
                                        // by getCurrentAlbumId.
                                        Uri uri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());

                                        InputStream in;
                                        try
                                        {
                                            in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }
                                        catch (Exception exception)
                                        {
                                            albumBitmap = null;
                                        }

                                        if (albumBitmap == null)
                                        {
                                            //not found
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else
                                        {
                                            //found
                                            albumArt.setImageBitmap(albumBitmap);
                                        }
                                    }



                                }
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                    }
                });
            }
        };

        // The task runs immediately and then every 100 ms for as long as the activity exists;
        // onDestroy cancels it.
        timer.schedule(timerTask, 0, 100);




    }



    /**
     * Stops the polling timer before teardown. Without this the task would keep posting updates to
     * the views of a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            timer.cancel();
        }
        catch(Exception ex)
        {

        }
        super.onDestroy();
    }

    /**
     * Passing 0 for both animations suppresses the transition when leaving this screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            overridePendingTransition(0, 0);
        }
        catch(Exception ex)
        {

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Re-applies the theme every time the screen resumes, so a theme chosen in Settings shows as
     * soon as the user comes back.
     */
    @Override
    public void onResume()
    {
        applyTheme();

        super.onResume();

    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds; a bound-only
     * service would stop once no client is bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();



        try
        {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);

            // The bound check avoids binding a second time if onStart runs while still bound.
            if(!bound)
            {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception ex)
        {

        }



    }

    /**
     * Unbinds each time the activity stops and clears bound at once. Timer ticks and button
     * handlers then skip the service until the next onStart reconnects.
     */
    @Override
    public void onStop()
    {
        try
        {
            if(bound)
            {
                unbindService(serviceConnection);
                bound = false;
            }
        }
        catch(Exception ex)
        {

        }

        super.onStop();
    }



    /**
     * Connects the activity to MainService through its LocalBinder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            try
            {
                // The cast works only when the binder is a LocalBinder, which holds for a service
                // in the same process. If it fails, the exception is caught and service keeps its
                // previous value.
                MainService.LocalBinder binder = (MainService.LocalBinder) iservice;
                service = binder.getService();

            }
            catch (Exception ex)
            {

            }

            // The list is filled as soon as the service arrives. refreshPlaylists uses service
            // directly, so it works even though bound is set only afterwards.
            refreshPlaylists();



            bound = true;
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service's process ends unexpectedly, not on a normal unbind.
            // Handlers then skip service calls until a reconnect sets bound again.
            bound = false;
        }
    };

    /**
     * Opens Playlists2 for the tapped row. It passes the playlist id from the row's PairViewHolder
     * tag as the long extra playlistid.
     */
    public void playlistclicked(View v)
    {
        try
        {
            long playlistId = ((PairViewHolder)v.getTag()).id;


            intent = new Intent(getApplicationContext(), Playlists2.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception ex)
            {

            }

            intent.putExtra("playlistid", playlistId);
            startActivity(intent);
        }
        catch(Exception ex)
        {

        }
    }


}
