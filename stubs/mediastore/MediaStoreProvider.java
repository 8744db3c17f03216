/*
 * Stand-in for Android's media provider (authority "media", android.provider.MediaStore), which
 * Robolectric does not have. It keeps audio rows, albums, album art, playlists with their members,
 * and genres with their members in SQLite, answers the MediaStore URIs and columns the app uses,
 * stores what it is given through insert, update and delete, and fills itself as the device's
 * media scanner would: scan(folder) makes one row per audio file, with the tags, duration and
 * embedded picture read by jaudiotagger, and the GENRE tag filling the genres. Nothing is canned.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "ogg", "flac", "m4a", "aac", "wma", "opus"};

    private static final int AUDIO = 1, AUDIO_ID = 2, PLAYLISTS = 3, PLAYLIST_ID = 4, PLAYLIST_MEMBERS = 5,
            PLAYLIST_MEMBER_ID = 6, GENRES = 7, GENRE_ID = 8, GENRE_MEMBERS = 9, ALBUMS = 10, ALBUM_ID = 11,
            ALBUMART = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART);
    }

    // Kept so the quieted logger is not collected and recreated at its default level.
    private static final Logger TAG_LIBRARY_LOG = Logger.getLogger("org.jaudiotagger");
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        TAG_LIBRARY_LOG.setLevel(Level.OFF);
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_UNLESS_ONLY_INFO);
        // A null name keeps this database in memory, so every row is gone once the provider is
        // closed, unlike the device's media database, which persists.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these audio columns exist, so a projection naming others, such as year or
                // composer, fails here while the media provider has them. is_music is 1 for every
                // file, whereas the scanner clears it for ringtones and notification sounds.
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                        + " album TEXT, album_id INTEGER, duration INTEGER, _data TEXT UNIQUE, date_added INTEGER,"
                        + " track INTEGER, _display_name TEXT, mime_type TEXT, is_music INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE,"
                        + " artist TEXT, art BLOB)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
                // Members are views over the audio rows, as in Android: a playlist member row has its
                // own _id and the song in audio_id; a genre member row is the song itself.
                db.execSQL("CREATE VIEW playlist_members_view AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                        + " m.audio_id AS audio_id, m.play_order AS play_order, a.title AS title, a.artist AS artist,"
                        + " a.album AS album, a.album_id AS album_id, a.duration AS duration, a._data AS _data,"
                        + " a.date_added AS date_added, a.track AS track FROM playlist_members m"
                        + " JOIN audio a ON a._id = m.audio_id");
                db.execSQL("CREATE VIEW genre_members_view AS SELECT a.*, a._id AS audio_id, g.genre_id AS genre_id"
                        + " FROM genre_members g JOIN audio a ON a._id = g.audio_id");
                // Deleting a song or a playlist removes what hangs on it, as the media provider does.
                db.execSQL("CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN"
                        + " DELETE FROM playlist_members WHERE audio_id = old._id;"
                        + " DELETE FROM genre_members WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlist_cleanup DELETE ON playlists BEGIN"
                        + " DELETE FROM playlist_members WHERE playlist_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    /** Scans a folder (and its subfolders) as the media scanner would; returns the number of audio files. */
    public int scan(File folder) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                count += scan(file);
            } else if (isAudio(file)) {
                scanFile(file);
                count++;
            }
        }
        return count;
    }

    private static boolean isAudio(File file) {
        String name = file.getName().toLowerCase();
        for (String ext : AUDIO_EXTENSIONS) {
            if (name.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    private void scanFile(File file) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = "<unknown>", album = file.getParentFile().getName(), genre = null;
        int track = 0;
        long duration = 0;
        byte[] art = null;
        try {
            AudioFile audio = AudioFileIO.read(file);
            AudioHeader header = audio.getAudioHeader();
            duration = Math.round(header.getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orElse(tag.getFirst(FieldKey.TITLE), title);
                artist = orElse(tag.getFirst(FieldKey.ARTIST), artist);
                album = orElse(tag.getFirst(FieldKey.ALBUM), album);
                genre = orElse(tag.getFirst(FieldKey.GENRE), null);
                try {
                    // Only a plain number is kept, and a value such as 3/12 gives 0, whereas the
                    // media provider stores the disc number times 1000 plus the track.
                    track = Integer.parseInt(tag.getFirst(FieldKey.TRACK).trim());
                } catch (Exception e) {
                    track = 0;
                }
                Artwork artwork = tag.getFirstArtwork();
                art = artwork == null ? null : artwork.getBinaryData();
            }
        } catch (Exception e) {
            // An unreadable file is still listed, with what its name and folder tell.
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long albumId = albumId(db, album, artist, art);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("duration", duration);
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("track", track);
        // Every file that is not WAV is labelled audio/mpeg here, while the real scanner gives
        // each format its own type, such as audio/flac or audio/ogg.
        values.put("mime_type", name.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        long id;
        Cursor existing = db.query("audio", new String[] {"_id"}, "_data=?", new String[] {path}, null, null, null);
        try {
            id = existing.moveToFirst() ? existing.getLong(0) : -1;
        } finally {
            existing.close();
        }
        if (id < 0) {
            // date_added is taken from the file's modification time in seconds, whereas the media
            // provider records when the file first entered its database.
            values.put("date_added", file.lastModified() / 1000);
            id = db.insert("audio", null, values);
        } else {
            db.update("audio", values, "_id=?", new String[] {Long.toString(id)});
        }
        db.delete("genre_members", "audio_id=?", new String[] {Long.toString(id)});
        if (genre != null) {
            long genreId = idOf(db, "genres", "_id", "name", genre);
            if (genreId < 0) {
                ContentValues g = new ContentValues();
                g.put("name", genre);
                genreId = db.insert("genres", null, g);
            }
            ContentValues m = new ContentValues();
            m.put("genre_id", genreId);
            m.put("audio_id", id);
            db.insert("genre_members", null, m);
        }
    }

    private static String orElse(String value, String other) {
        return value == null || value.trim().isEmpty() ? other : value;
    }

    private static long idOf(SQLiteDatabase db, String table, String idColumn, String keyColumn, String key) {
        Cursor c = db.query(table, new String[] {idColumn}, keyColumn + "=?", new String[] {key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static long albumId(SQLiteDatabase db, String album, String artist, byte[] art) {
        long id = idOf(db, "albums", "album_id", "album", album);
        ContentValues values = new ContentValues();
        if (art != null) {
            values.put("art", art);
        }
        if (id < 0) {
            values.put("album", album);
            values.put("artist", artist);
            return db.insert("albums", null, values);
        }
        if (art != null) {
            db.update("albums", values, "album_id=? AND art IS NULL", new String[] {Long.toString(id)});
        }
        return id;
    }

    private static String where(String own, String selection) {
        if (selection == null || selection.isEmpty()) {
            return own;
        }
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    private static String[] args(String[] own, String[] selectionArgs) {
        if (selectionArgs == null) {
            return own;
        }
        String[] all = Arrays.copyOf(own, own.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table, own = null, defaultSort = null;
        String[] ownArgs = new String[0];
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                own = "_id=?";
                ownArgs = new String[] {uri.getLastPathSegment()};
                // fall through
            case AUDIO:
                table = "audio";
                defaultSort = "title";
                break;
            case PLAYLIST_ID:
                own = "_id=?";
                ownArgs = new String[] {uri.getLastPathSegment()};
                // fall through
            case PLAYLISTS:
                table = "playlists";
                defaultSort = "name";
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_members_view";
                own = "playlist_id=?";
                ownArgs = new String[] {uri.getPathSegments().get(3)};
                defaultSort = "play_order";
                break;
            case GENRE_ID:
                own = "_id=?";
                ownArgs = new String[] {uri.getLastPathSegment()};
                // fall through
            case GENRES:
                table = "genres";
                defaultSort = "name";
                break;
            case GENRE_MEMBERS:
                table = "genre_members_view";
                own = "genre_id=?";
                ownArgs = new String[] {uri.getPathSegments().get(3)};
                defaultSort = "title";
                break;
            case ALBUM_ID:
                own = "album_id=?";
                ownArgs = new String[] {uri.getLastPathSegment()};
                // fall through
            case ALBUMS:
                // Albums offer only these four columns, while the media provider's albums also
                // carry album_art, numsongs, minyear and maxyear, so asking for those fails here.
                table = "(SELECT album_id AS _id, album_id, album, artist FROM albums)";
                defaultSort = "album";
                break;
            default:
                return null;
        }
        Cursor c = helper.getReadableDatabase().query(table, projection, where(own, selection),
                args(ownArgs, selectionArgs), null, null, sortOrder == null ? defaultSort : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                id = db.insert("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues(values);
                member.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("playlist_members", null, member);
                break;
            case AUDIO:
                id = db.insert("audio", null, values);
                break;
            default:
                return null;
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.update("audio", values, selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = db.update("audio", values, where("_id=?", selection),
                        args(new String[] {uri.getLastPathSegment()}, selectionArgs));
                break;
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                count = db.update("playlists", values, where("_id=?", selection),
                        args(new String[] {uri.getLastPathSegment()}, selectionArgs));
                break;
            case PLAYLIST_MEMBERS:
                count = db.update("playlist_members", values, where("playlist_id=?", selection),
                        args(new String[] {uri.getPathSegments().get(3)}, selectionArgs));
                break;
            default:
                return 0;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.delete("audio", selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = db.delete("audio", where("_id=?", selection),
                        args(new String[] {uri.getLastPathSegment()}, selectionArgs));
                break;
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                count = db.delete("playlists", where("_id=?", selection),
                        args(new String[] {uri.getLastPathSegment()}, selectionArgs));
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_members", where("playlist_id=?", selection),
                        args(new String[] {uri.getPathSegments().get(3)}, selectionArgs));
                break;
            case PLAYLIST_MEMBER_ID:
                count = db.delete("playlist_members", where("_id=?", selection),
                        args(new String[] {uri.getLastPathSegment()}, selectionArgs));
                break;
            default:
                return 0;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
                return "vnd.android.cursor.item/audio";
            case PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            // A single playlist and the genre URIs give null here, whereas the media provider
            // answers with a playlist or genre type.
            default:
                return null;
        }
    }

    /** audio/albumart/&lt;album id&gt;: the album's embedded picture; none gives FileNotFoundException. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUMART) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = helper.getReadableDatabase().query("albums", new String[] {"art"}, "album_id=?",
                new String[] {uri.getLastPathSegment()}, null, null, null);
        byte[] art;
        try {
            art = c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
        if (art == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        // One file per opening, so readers on several threads never see another's write.
        File file;
        try {
            file = File.createTempFile("albumart", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(art);
            }
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        file.delete();
        return descriptor;
    }
}
