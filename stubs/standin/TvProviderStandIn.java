package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the TV provider, the host's ContentProvider of TvContract's authority (Robolectric
 * has none): channels and programs in SQLite with the TvContract columns the app writes and reads,
 * and channel logo files. Registered by the start and the tests as Android would.
 */
public class TvProviderStandIn extends ContentProvider {

    private static final String CHANNELS = "channel";
    private static final String PROGRAMS = "program";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so all channels and programs are lost with the
        // process, while Android's TV provider keeps its rows in a database file.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + CHANNELS + " (_id INTEGER PRIMARY KEY, package_name TEXT, input_id TEXT,"
                + " type TEXT, service_type TEXT, original_network_id TEXT, transport_stream_id TEXT,"
                + " service_id TEXT, display_number TEXT, display_name TEXT, video_format TEXT)");
        // Nothing ties a program to its channel here, so deleting a channel leaves its programs in
        // place, which Android's provider deletes along with the channel.
        mDb.execSQL("CREATE TABLE " + PROGRAMS + " (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT,"
                + " short_description TEXT, long_description TEXT, start_time_utc_millis INTEGER,"
                + " end_time_utc_millis INTEGER, canonical_genre TEXT, content_rating TEXT)");
        return true;
    }

    /**
     * Builds the WHERE clause the URI implies: one row by id, the channels of an input, or the
     * programs of a channel that overlap a time range.
     */
    private String where(Uri uri, String selection, List<String> args) {
        List<String> conditions = new ArrayList<>();
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            conditions.add("_id = ?");
            args.add(segments.get(1));
        }
        if (uri.getQueryParameter("input") != null) {
            conditions.add("input_id = ?");
            args.add(uri.getQueryParameter("input"));
        }
        if (uri.getQueryParameter("channel") != null) {
            conditions.add("channel_id = ?");
            args.add(uri.getQueryParameter("channel"));
        }
        if (uri.getQueryParameter("start_time") != null) {
            conditions.add("end_time_utc_millis > ? AND start_time_utc_millis <= ?");
            args.add(uri.getQueryParameter("start_time"));
            args.add(uri.getQueryParameter("end_time"));
        }
        if (selection != null) {
            conditions.add("(" + selection + ")");
        }
        return conditions.isEmpty() ? null : String.join(" AND ", conditions);
    }

    private static List<String> argsOf(String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args);
        args.addAll(argsOf(selectionArgs));
        Cursor cursor = mDb.query(uri.getPathSegments().get(0), projection, where, args.toArray(new String[0]),
                null, null, sortOrder == null ? "_id" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals(CHANNELS)) {
            values.put(TvContract.Channels.COLUMN_PACKAGE_NAME, getContext().getPackageName());
        }
        long id = mDb.insertOrThrow(table, null, values);
        Uri row = ContentUris.withAppendedId(table.equals(CHANNELS) ? TvContract.Channels.CONTENT_URI
                : TvContract.Programs.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args);
        args.addAll(argsOf(selectionArgs));
        int count = mDb.update(uri.getPathSegments().get(0), values, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args);
        args.addAll(argsOf(selectionArgs));
        int count = mDb.delete(uri.getPathSegments().get(0), where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI, while Android's provider gives the MIME type of a channel
        // or program list or item.
        return null;
    }

    /**
     * The logo of a channel (channel/ID/logo), kept as a file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !segments.get(2).equals("logo")) {
            throw new FileNotFoundException(uri.toString());
        }
        File logo = new File(getContext().getFilesDir(), "channel-logo-" + segments.get(1));
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}
