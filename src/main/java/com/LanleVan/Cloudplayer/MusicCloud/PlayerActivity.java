/*
 * Runs the now-playing screen against MainService: onStart starts and binds it, and the connection
 * callback stores the service and sets serviceBound, which every control and refresh check before
 * touching it. A Timer thread ticks and posts refresh to the main thread through a Handler, where
 * the service state is copied into the views. Title, artist and art are fetched only when the song
 * id or uri changes; play state, modes, duration and position are redrawn on every tick. onStop
 * unbinds and onDestroy cancels the timer.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The now-playing screen: title, artist and art of the current song, play/pause, previous, next,
 * a seek bar over position and duration, shuffle and repeat. It polls the service every 100 ms,
 * like the bottom bars of the other screens.
 */
public class PlayerActivity extends AppCompatActivity {

    MainService mainService;
    /**
     * Guards every use of mainService; it becomes true only in onServiceConnected and false on
     * disconnect or in onStop.
     */
    boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try{
                // If the binder is not MainService's LocalBinder the cast throws, the exception is
                // swallowed and serviceBound stays false, so the screen stays inert.
                mainService = ((MainService.LocalBinder)service).getService();
                serviceBound = true;
            }
            catch(Exception e){}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the ticks and buttons stop calling into the service.
            serviceBound = false;
        }
    };

    ImageView albumArtView;
    TextView songNameText;
    TextView artistNameText;
    TextView positionText;
    TextView durationText;
    SeekBar seekBar;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView shuffleButton;
    ImageView repeatButton;
    Timer refreshTimer;
    Handler timerHandler;
    /**
     * Local copy of the play state, flipped at once on a tap so the icon changes before the next
     * tick and then overwritten from the service on every refresh.
     */
    boolean isPlaying = false;
    /**
     * True while the user drags the seek bar, so refresh leaves the thumb and position text alone.
     */
    boolean seeking = false;
    /**
     * Last song id and uri drawn, compared on each refresh to decide whether title, artist and art
     * must be reloaded.
     */
    long currentSongId = -1;
    String currentUri = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        positionText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        shuffleButton = (ImageView) findViewById(R.id.shuffle);
        repeatButton = (ImageView) findViewById(R.id.repeat);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like every control here, a tap does nothing until the service is bound.
                if (serviceBound) { mainService.playPrevious(); }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceBound) { mainService.playNext(); }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceBound) {
                    // As on the bottom bars: resuming plays the current id, which the service
                    // resumes where it paused.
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
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws both mode icons at once instead of waiting for the next tick.
                if (serviceBound) { mainService.setShuffle(!mainService.isShuffle()); showModes(); }
            }
        });
        // The mode advances modulo 3, so mode 2 becomes (2 + 1) % 3 = 0 and the cycle wraps.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off, one, all, off, as the widgets cycle it.
                if (serviceBound) { mainService.setRepeatMode((mainService.getRepeatMode() + 1) % 3); showModes(); }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user update the text live; setProgress from refresh passes
                // fromUser false and is skipped here.
                if (fromUser) { positionText.setText(formatTime(progress)); }
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Set on touch so refresh stops moving the thumb while the finger is down.
                seeking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The service seeks once, on release, to the bar's value, which is in the same
                // units as the duration used as its max.
                seeking = false;
                if (serviceBound) { mainService.seek(bar.getProgress()); }
            }
        });

        // Created on the main thread, so posted runnables run there; the Timer's own thread must
        // not touch the views.
        timerHandler = new Handler();
        refreshTimer = new Timer();
        // Delay 0 and period 100 ms: the first tick comes at once, then ten per second until
        // onDestroy cancels the timer; ticks before binding return straight away.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Any exception stops the rest of that tick's updates silently; the next tick starts over.
     */
    public void refresh(){
        if (!serviceBound) { return; }
        try {
            isPlaying = mainService.isPlaying();
            // Set from the service every tick, so a tap's early icon is corrected if the service's
            // state differs.
            playPauseButton.setImageResource(isPlaying ? R.drawable.pauseselector : R.drawable.playselector);
            // Shuffle and repeat may also change from a widget.
            showModes();
            // Title, artist and art are reloaded only when the song or the uri changes.
            if (currentSongId != mainService.getCurrentSongId() || !currentUri.equals(mainService.getCurrentUri().toString())) {
                currentSongId = mainService.getCurrentSongId();
                currentUri = mainService.getCurrentUri().toString();
                songNameText.setText(mainService.getCurrentTitle());
                artistNameText.setText(mainService.getCurrentArtist());
                showArt();
            }
            // Max is reset every tick so a new song rescales the bar; the int cast holds durations
            // up to about 24.8 days of milliseconds.
            int duration = (int) mainService.getDuration();
            seekBar.setMax(duration);
            durationText.setText(formatTime(duration));
            // Skipped while dragging so the thumb and the live text from onProgressChanged are not
            // overwritten.
            if (!seeking) {
                seekBar.setProgress(mainService.getCurrentPosition());
                positionText.setText(formatTime(mainService.getCurrentPosition()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the service directly, so it needs a bound service; both button listeners and refresh
     * check serviceBound before calling it.
     */
    public void showModes(){
        shuffleButton.setImageResource(mainService.isShuffle() ? R.drawable.shuffleselector2 : R.drawable.shuffleselector);
        // Modes 1 and 2 get their own icons; any other value, including 0, shows the plain one.
        if (mainService.getRepeatMode() == 1) { repeatButton.setImageResource(R.drawable.repeatselector2); }
        else if (mainService.getRepeatMode() == 2) { repeatButton.setImageResource(R.drawable.repeatselector3); }
        else { repeatButton.setImageResource(R.drawable.repeatselector); }
    }

    /**
     * A library song shows its album's art from the media store; an opened file its embedded
     * picture, and an opened content uri the art of the album the service found for it.
     */
    public void showArt(){
        // Stays null on any failure, which falls through to the placeholder image below.
        Bitmap bitmap = null;
        try {
            Uri uri = mainService.getCurrentUri();
            // Only an opened uri with the file scheme is read directly; everything else goes
            // through the album art content uri.
            if (mainService.isPlayingFromUri() && "file".equals(uri.getScheme())) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Reads the tags from the file path; an unreadable file throws into the catch.
                retriever.setDataSource(uri.getPath());
                byte[] art = retriever.getEmbeddedPicture();
                // The picture bytes are already in hand, so the retriever is released before
                // decoding, and a release error is ignored.
                try { retriever.release(); } catch (Exception e) {}
                // A file with no embedded picture gives null art, and art.length then throws, so
                // the placeholder is shown.
                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
            } else {
                // An opened content uri uses the album the service matched for it; a library song
                // uses the current song's album.
                long albumId = mainService.isPlayingFromUri() ? mainService.getAlbumId() : mainService.getCurrentAlbumId();
                InputStream in = getContentResolver().openInputStream(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId));
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            bitmap = null;
        }
        // decodeStream and decodeByteArray return null for data they cannot decode, so those cases
        // also end on the placeholder.
        if (bitmap == null) {
            albumArtView.setImageResource(R.drawable.albumart1);
        } else {
            albumArtView.setImageBitmap(bitmap);
        }
    }

    // 185000 ms shows as 3:05.
    public static String formatTime(long millis){
        // Integer division drops the milliseconds: 59999 ms gives 0:59, not 1:00.
        long seconds = millis / 1000;
        // Seconds under 10 get a leading zero; minutes are not capped, so 3725000 ms shows as
        // 62:05.
        return (seconds / 60) + (seconds % 60 < 10 ? ":0" : ":") + (seconds % 60);
    }

    @Override
    public void onStart(){
        super.onStart();
        try{
            Intent serviceIntent = new Intent(this, MainService.class);
            // Started as well as bound, so the service keeps running after onStop unbinds this
            // screen.
            startService(serviceIntent);
            // The connection arrives asynchronously; until onServiceConnected runs, the flag stays
            // false and ticks do nothing.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch(Exception e){}
    }

    @Override
    public void onStop(){
        try{
            // Unbinds only a connection marked bound, and clears the flag at once so the ticks
            // stop before any disconnect callback.
            if(serviceBound){
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception e){}
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // The timer is cancelled only here, so ticks go on while the screen is stopped; they
        // return at once because onStop cleared the flag.
        refreshTimer.cancel();
        super.onDestroy();
    }
}
