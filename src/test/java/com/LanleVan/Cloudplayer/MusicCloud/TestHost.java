/*
 * Sets up, per test, the device the app runs against. install or start resets every static field,
 * grants storage permissions, registers a MediaStoreProvider, scans the music folder into it and
 * into Robolectric's media shadows, and builds an uncreated MainService controller whose binder is
 * registered for bindService. Tests then call deliver whenever the app may have started, stopped
 * or bound services; it drains Robolectric's queues into onStartCommand or destroy and idles the
 * main looper until nothing is left. Because all state is static, calling start again discards the
 * earlier provider and services, and service() answers null until MainService is created or when
 * another application is current.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import mediastore.MediaStoreProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device around the app in tests: the media store stand-in filled from a music folder, the
 * media player, extractor and metadata retriever knowing each scanned file, storage permissions, and
 * the delivery of startService/bindService calls to one MainService (and one Service_Headphones_In)
 * as Android does it: created on the first start or bind, onStartCommand for each start (a bind is
 * recorded among the starts too; MainService ignores an intent without extras), binds connected
 * with its LocalBinder, stopService destroying it.
 */
public final class TestHost {
    /**
     * The application the host was set up for; methods compare it with the current one and do
     * nothing for a later test's application until install runs again.
     */
    private static Application app;
    private static File musicDir;
    private static MediaStoreProvider provider;
    /**
     * Built at once but created only on the first start or bind; mainCreated records whether
     * create has run on it.
     */
    private static ServiceController<MainService> main;
    private static boolean mainCreated;
    private static ServiceController<Service_Headphones_In> headphones;
    /**
     * Increasing id passed to onStartCommand, reset to 0 by start, so the first delivered start
     * gets 1.
     */
    private static int startId;
    /**
     * Paths already given to the media shadows, so a rescan adds only files that are new since the
     * last scan.
     */
    private static final Set<String> registered = new HashSet<String>();
    /**
     * Held in a static field because java.util.logging keeps loggers only weakly, and a logger
     * that was collected would lose the OFF level set on it.
     */
    private static final Logger TAG_LIBRARY_LOG = Logger.getLogger("org.jaudiotagger");

    private TestHost() {
    }

    /** For tests, whose songs last seconds: the owner has chosen to see clips of any length (the app's default is 60 s). */
    public static void install(File dir) {
        app = RuntimeEnvironment.getApplication();
        // Written only when nothing is stored yet, so a test that set its own threshold before
        // install keeps it; commit writes at once, before the service can read it.
        if (!app.getSharedPreferences("mysettings", 0).contains("hideclipsshorterthan")) {
            app.getSharedPreferences("mysettings", 0).edit().putInt("hideclipsshorterthan", 0).commit();
        }
        start(dir);
    }

    /** The host's part alone, as the app's start (AppStart) uses it. */
    public static void start(File dir) {
        // The provider of an earlier start is shut down before a new one is registered under the
        // same authority.
        if (provider != null) {
            provider.shutdown();
        }
        app = RuntimeEnvironment.getApplication();
        musicDir = dir;
        main = null;
        mainCreated = false;
        headphones = null;
        startId = 0;
        registered.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before rescan, which scans the folder through it and then queries the content
        // resolver.
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        rescan();
        // The controller and its binder are ready before any activity can bind, so the first bind
        // connects to this service.
        newMainService();
        // A bind made in an activity's onCreate/onStart creates the service before the connection
        // is handed over, as Android does.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPostCreated(Activity a, Bundle b) { createIfBound(); }
            public void onActivityPostStarted(Activity a) { createIfBound(); }
            public void onActivityPostResumed(Activity a) { createIfBound(); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    public static void rescan() {
        provider.scan(musicDir);
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "duration", "title", "artist", "album"}, null, null, null);
        while (c != null && c.moveToNext()) {
            String path = c.getString(1);
            // Set.add returns false for a path seen before, so a file already known to the shadows
            // is not added twice.
            if (!registered.add(path)) {
                continue;
            }
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            // The store's duration is in milliseconds and is narrowed to int for the player and
            // retriever shadows.
            int duration = (int) c.getLong(2);
            // The same file is registered under its content URI by id, its plain path and its file
            // URI, so it is known whichever form the app passes as a data source.
            DataSource[] sources = {DataSource.toDataSource(app, uri), DataSource.toDataSource(path),
                    DataSource.toDataSource(app, Uri.fromFile(new File(path)))};
            int sampleRate = 0, channels = 0;
            try {
                AudioHeader header = AudioFileIO.read(new File(path)).getAudioHeader();
                sampleRate = header.getSampleRateAsNumber();
                // getChannels returns text, so every non-digit is removed before parsing; text
                // with no digits makes parseInt throw and leaves channels at 0.
                channels = Integer.parseInt(header.getChannels().replaceAll("[^0-9]", ""));
            } catch (Exception e) {
                // the player still knows its duration
            }
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
            for (DataSource source : sources) {
                // The player reports the store's duration and prepares with a delay of 0.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
                // The extractor gets one raw-audio track with empty sample data.
                ShadowMediaExtractor.addTrack(source, format, new byte[0]);
                // Title, artist and album come from the store's own columns, so the retriever and
                // the library agree.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, c.getString(3));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, c.getString(4));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, c.getString(5));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        Integer.toString(duration));
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Hands queued service starts and stops to their services as Android would, then lets the main
     * looper run what they posted, repeating while that work queues more.
     */
    public static void deliver() {
        // Does nothing for an application other than the one installed, such as after a new test
        // has begun.
        if (app != RuntimeEnvironment.getApplication()) {
            return;
        }
        // At most 50 rounds, so services that keep starting one another cannot loop forever; each
        // round delivers starts, then stops, then creates on bind, then idles, because idling can
        // queue new starts.
        for (int round = 0; round < 50; round++) {
            boolean acted = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                acted = true;
                start(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                acted = true;
                ComponentName c = intent.getComponent();
                // A stop destroys MainService only if it was created, and a fresh controller
                // replaces it so the next start or bind makes a new instance; other stops are
                // consumed with no effect.
                if (c != null && c.getClassName().equals(MainService.class.getName()) && mainCreated) {
                    main.destroy();
                    newMainService();
                }
            }
            createIfBound();
            shadowOf(Looper.getMainLooper()).idle();
            // Ends once a round delivered nothing and idling queued no new start.
            if (!acted && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    public static MainService service() {
        // null until MainService has been created, or when the current application is not the
        // installed one.
        return app == RuntimeEnvironment.getApplication() && mainCreated ? main.get() : null;
    }

    private static void start(Intent intent) {
        ComponentName c = intent.getComponent();
        // Intents with no component name a service class neither can be matched, so they are
        // dropped.
        if (c == null) {
            return;
        }
        Service target = null;
        if (c.getClassName().equals(MainService.class.getName())) {
            createMain();
            target = main.get();
        } else if (c.getClassName().equals(Service_Headphones_In.class.getName())) {
            if (headphones == null) {
                // Service_Headphones_In is created once, with the first intent addressed to it.
                headphones = Robolectric.buildService(Service_Headphones_In.class, intent).create();
            }
            target = headphones.get();
        }
        if (target != null) {
            // startId is incremented before use, so ids run 1, 2, 3 across all delivered starts;
            // flags are 0.
            target.onStartCommand(intent, 0, ++startId);
        }
    }

    private static void newMainService() {
        // mainCreated is cleared with the new controller, so the next start or bind runs create on
        // it.
        main = Robolectric.buildService(MainService.class, new Intent(app, MainService.class));
        mainCreated = false;
        // The binder comes from onBind on the built service and is registered for its component,
        // so every bindService to MainService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                main.get().onBind(new Intent(app, MainService.class)));
    }

    private static void createMain() {
        // Guards create so it runs once per controller, whether the start or the bind comes first.
        if (!mainCreated) {
            mainCreated = true;
            main.create();
        }
    }

    private static void createIfBound() {
        // Any bound connection triggers creation, not only one to MainService.
        if (app == RuntimeEnvironment.getApplication() && main != null && !mainCreated
                && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
            createMain();
        }
    }

    public static File makeSong(File dir, String fileName, String title, String artist, String album,
                                String genre, int track, int seconds) {
        // Turns off jaudiotagger's logging while the tag is read and written.
        TAG_LIBRARY_LOG.setLevel(Level.OFF);
        File file = new File(dir, fileName);
        // 8-bit mono at 8000 samples per second takes one byte per sample, so n is the data
        // length: 3 s gives 24000 bytes, and 24044 with the 44-byte header, before the tag is
        // added.
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36+n counts everything after the size field; the 16-byte fmt chunk gives PCM
        // format 1, one channel, the rate, byte rate equal to the rate, block align 1 and 8 bits
        // per sample.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            // 8-bit WAV samples are unsigned around 128, and an amplitude of 40 keeps every byte
            // between 88 and 168.
            b.put((byte) (128 + (int) (40 * Math.sin(i * 0.2))));
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(b.array());
            out.close();
            // SAVE_BOTH has jaudiotagger write the tag both as ID3 and as a RIFF INFO chunk.
            TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_BOTH);
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.GENRE, genre);
            tag.setField(FieldKey.TRACK, Integer.toString(track));
            Artwork art = ArtworkFactory.getNew();
            // The cover colour comes from album.hashCode, so songs of one album share a cover.
            art.setBinaryData(png(album.hashCode()));
            art.setMimeType("image/png");
            tag.setField(art);
            audio.commit();
        } catch (Exception e) {
            // Checked failures are rethrown unchecked, so tests calling makeSong need not declare
            // them.
            throw new RuntimeException(e);
        }
        return file;
    }

    // A 4x4 PNG of one colour: the album's cover.
    private static byte[] png(int rgb) throws IOException {
        // PNG image data is a zlib stream, which is the format DeflaterOutputStream writes by
        // default.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < 4; y++) {
            // Every scanline starts with its filter byte; 0 means no filter.
            z.write(0);
            for (int x = 0; x < 4; x++) {
                // Three bytes per pixel take bits 16 to 23, 8 to 15 and 0 to 7 of rgb; the byte
                // casts drop the higher bits.
                z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        // close finishes the deflate stream, which must happen before raw is read for IDAT.
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR holds width 4, height 4, bit depth 8, colour type 2 for RGB, and compression,
        // filter and interlace methods 0, thirteen bytes in all.
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(4).putInt(4).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        // Each chunk is its big-endian length, type, data and a CRC32 computed over type and data
        // only.
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(type.getBytes());
        out.write(data);
        // getValue holds the unsigned 32-bit CRC in a long; the int cast keeps its low 32 bits for
        // the 4-byte field.
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
