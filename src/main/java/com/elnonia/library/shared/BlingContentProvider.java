/*
 * Lets several related apps share string key-value preferences through a content provider that
 * each app exposes under its package name plus ".provider". As a provider, it answers /version,
 * /environmentNames and /shared/<key> queries with in-memory cursors of at most one row, carrying
 * bundle id, provider version code, value and environment name. It also stores or deletes
 * /shared/<key> entries in BlingPreferences. As a client, its static helpers walk the authorities
 * listed in the blingPreferenceAuthorities string array, query or write each one that can be
 * acquired, and decode returned rows into CollectedValue objects that are handed to a collector.
 * Unreachable or failing providers are logged and skipped, so a call covers whichever apps
 * respond.
 */
package com.elnonia.library.shared;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.elnonia.library.R;
import com.elnonia.library.util.BlingPreferences;
import com.elnonia.library.util.UnityLog;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

public class BlingContentProvider extends ContentProvider {
    /**
     * Written into the versionCode column of every row this provider builds;
     * getProviderVersionCode exposes the same number to callers.
     */
    private static final int PROVIDER_VERSION = 2;


    public static int getProviderVersionCode() {
        return PROVIDER_VERSION;
    }

    private String _environment;

    /**
     * Column names of the four-column rows built in query and in the fallback, and read back by
     * fetchValueFromCursor; the provider and client sides must use the same names, or decoding
     * reports missing columns.
     */
    private static final String BUNDLE_ID_COLUMN_NAME = "bundleId";
    private static final String ENVIRONMENT_NAME_COLUMN_NAME = "environmentName";

    private static final String PROVIDER_VERSION_CODE_COLUMN_NAME = "versionCode";
    private static final String VALUE_COLUMN_NAME = "value";


    /**
     * Uses the provider's own package name; requireNonNull throws if the provider has no attached
     * context.
     */
    private String getBundleId() {
        return Objects.requireNonNull(getContext()).getPackageName();
    }

    /**
     * Authority of this app's own provider, e.g. package com.example.app gives
     * com.example.app.provider; it must agree with the instance overload below, which query
     * compares incoming URIs against.
     */
    private static String getProviderAuthority(Activity context) {
        return context.getPackageName() + ".provider";
    }

    private String getProviderAuthority() {
        return this.getBundleId() + ".provider";
    }

    private static String getContentUriByAuthority(String authority, String key) {
        return "content://" + authority + "/shared/" + key;
    }

    /**
     * Extracts the key for insert and delete: /shared/theme yields theme, /version raises
     * UnsupportedOperationException, and any other shape, such as /shared alone or /shared/a/b,
     * raises IllegalArgumentException.
     */
    private String getKeyFromUri(Uri uri) {
        String path = uri.getPath();
        // fails early when the provider has no context
        this.getBundleId();
        List<String> segments = uri.getPathSegments();
        if (!Objects.equals(path, "/version")) {
            if (segments.size() == 2 && Objects.equals(segments.get(0), "shared")) {
                String key = segments.get(1);
                if (key != null && !key.isEmpty()) {
                    return key;
                } else {
                    throw new IllegalArgumentException("Invalid key: " + key);
                }
            } else {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
        } else {
            throw new UnsupportedOperationException("Cannot insert into /version");
        }
    }

    /**
     * Adds one entry per reachable provider that answers /version; the decoded row's versionCode
     * is passed both as the version and as the value argument.
     */
    public static void queryProviderVersions(Activity context, IIntCollector callback) {
        ConsumeFromAllProviders(context, cursor -> {
            var decoded = fetchStringValueFromCursor(cursor);
            if (decoded == null) {
                UnityLog.error("queryProviderVersions: no data found in cursor");
                return;
            }

            callback.add(decoded.bundleId, decoded.versionCode, decoded.envName, decoded.versionCode);
        }, "/version");
    }

    /**
     * Each provider answers with its environment name in the value column; a provider that rejects
     * this path is served by getEnvironmentNameFallback, which reports UNKNOWN.
     */
    public static void queryProviderEnvironmentNames(Activity context, IStringCollector callback) {
        ConsumeFromAllProviders(context, cursor -> {
            collectStringValue(cursor, callback);
        }, "/environmentNames");
    }

    /**
     * Queries the same key in every listed provider; each provider holding the key adds one entry,
     * while the others return an empty cursor and add nothing.
     */
    public static void queryStringPrefs(Activity context, IStringCollector callback, String key) {
        ConsumeFromAllProviders(context, cursor -> {
            collectStringValue(cursor, callback);
        }, "/shared/" + key);
    }

    /**
     * True when at least one listed provider returns a row for the key; DummyCollector only counts
     * the rows.
     */
    public static boolean hasKey(Activity context, String key) {
        var dummyCollector = new DummyCollector();
        queryStringPrefs(context, dummyCollector, key);

        return dummyCollector.size() > 0;
    }

    /**
     * With acrossAll the value goes to every listed authority, otherwise only to this app's own
     * provider; the write travels as an update, which the receiving provider routes to insert.
     */
    public static void writeStringPrefs(Activity context, String key, String value, boolean acrossAll) {
        String[] authorities;

        if (acrossAll) {
            authorities = getAllPossibleAuthorities(context);
        } else {
            authorities = new String[]{ getProviderAuthority(context) };
        }

        replicate(context, authorities, key, new ReplicateValue(value));
    }

    /**
     * Chooses authorities the same way as writeStringPrefs; a failing delete on one authority is
     * logged inside the callback, so the loop still reaches the rest.
     */
    public static void deleteKey(Activity context, String key, boolean acrossAll) {
        String[] authorities;

        if (acrossAll) {
            authorities = getAllPossibleAuthorities(context);
        } else {
            authorities = new String[]{ getProviderAuthority(context) };
        }

        replicate(context, authorities, key, (client, authority, inner) -> {
            try {
                client.delete(Uri.parse(getContentUriByAuthority(authority, inner)), null, null);
            } catch (Exception e) {
                UnityLog.error("error deleting key " + inner + " from " + authority + ": " + e.getMessage());
            }
        });
    }

    /**
     * Runs the callback once per authority with a freshly acquired client. An authority with no
     * provider (null client), a SecurityException or any other acquisition error is logged and
     * skipped, so one missing or locked app does not stop the others.
     */
    private static void replicate(Activity context, String[] authorities, String key, IReplicator callback) {
        for (var authority : authorities) {
            var uri = getContentUriByAuthority(authority, key);
            ContentProviderClient client;

            try {
                client = context.getApplicationContext().getContentResolver()
                    .acquireContentProviderClient(Uri.parse(uri));

                if (client == null) {

                    UnityLog.verbose("authority " + authority + " was not found");
                    continue;
                }
            } catch (SecurityException e) {
                UnityLog.warn("replication error: cannot access authority " + authority);
                continue;
            } catch (Exception e) {
                UnityLog.error(String.format(Locale.ENGLISH,"failed to acquire authority %s: %s", uri, e.getMessage()));
                continue;
            }

            try {
                callback.accept(client, authority, key);
                UnityLog.debug("replicated data to " + uri);
            } catch (Exception e) {
                UnityLog.error("error replicating data to " + uri + ": " + e.getMessage());
            } finally {
                // Closing in finally releases the client even when the callback throws.
                client.close();
            }
        }
    }

    /**
     * Rows that fail to decode are dropped without calling the collector; exceptions thrown by the
     * collector itself are also caught and logged here.
     */
    private static void collectStringValue(Cursor cursor, IStringCollector collector) {
        try {
            var decode = fetchStringValueFromCursor(cursor);

            if (decode != null) {
                collector.add(decode.bundleId, decode.versionCode, decode.envName, decode.value);
            }
        } catch (Exception e) {
            String msg = "error collecting value from cursor data: " + e.getMessage();
            UnityLog.error(msg);
        }
    }

    /**
     * Integer counterpart of collectStringValue, which reads the value column with getInt.
     */
    private static void collectIntValue(Cursor cursor, IIntCollector collector) {
        try {
            var decode = fetchIntValueFromCursor(cursor);

            if (decode != null) {
                collector.add(decode.bundleId, decode.versionCode, decode.envName, decode.value);
            }
        } catch (Exception e) {
            String msg = "error collecting value from cursor data: " + e.getMessage();
            UnityLog.error(msg);
        }
    }

    /**
     * Fills the row by column name, so the order of these add calls need not match the cursor's
     * column order; versionCode is always PROVIDER_VERSION.
     */
    private static <T> void insertCursorMatrixRow(Context context, MatrixCursor cursor, T value) {
        var row = cursor.newRow();
        row.add(BUNDLE_ID_COLUMN_NAME, EnvHelper.getPackageName(context));
        row.add(PROVIDER_VERSION_CODE_COLUMN_NAME, PROVIDER_VERSION);
        row.add(VALUE_COLUMN_NAME, value);
        row.add(ENVIRONMENT_NAME_COLUMN_NAME, EnvHelper.getEnvironmentName(context));
    }

    /**
     * Authorities come from the library's blingPreferenceAuthorities string array resource, which
     * may include this app's own authority.
     */
    private static String[] getAllPossibleAuthorities(Activity context) {
        return context.getResources().getStringArray(R.array.blingPreferenceAuthorities);
    }

    /**
     * Runs when a provider rejects /environmentNames. It queries that provider's /version instead
     * and hands the callback a one-row cursor with the same bundleId and versionCode, but with
     * UNKNOWN as both value and environment name. Both cursors are closed after the callback
     * returns, so the callback must not keep either one.
     */
    private static void getEnvironmentNameFallback(
        Context context,
        String authority,
        ContentProviderClient client,
        Consumer<Cursor> callback
    ) {
        MatrixCursor mtxCur = null;
        Cursor outerCursor = null;

        try {
            var versionUri = "content://" + authority + "/version";
            var uri = Uri.parse(versionUri);
            outerCursor = client.query(uri, null, null, null, null);

            // A null or empty /version answer leaves the callback uncalled.
            if (outerCursor == null || !outerCursor.moveToFirst()) {
                UnityLog.debug("no data found in " + versionUri + " (fallback)");
                if (outerCursor != null) {
                    outerCursor.close();
                }
                return;
            }

            var decoded = fetchStringValueFromCursor(outerCursor);

            mtxCur = new MatrixCursor(new String[]{
                BUNDLE_ID_COLUMN_NAME,
                PROVIDER_VERSION_CODE_COLUMN_NAME,
                VALUE_COLUMN_NAME,
                ENVIRONMENT_NAME_COLUMN_NAME,
            });

            mtxCur.newRow().add(BUNDLE_ID_COLUMN_NAME, decoded.bundleId).add(PROVIDER_VERSION_CODE_COLUMN_NAME, decoded.versionCode)
                .add(VALUE_COLUMN_NAME, "UNKNOWN").add(ENVIRONMENT_NAME_COLUMN_NAME, "UNKNOWN");
            // The cursor is positioned on its only row because consumers read the current row
            // without moving the cursor.
            mtxCur.moveToFirst();
            callback.accept(mtxCur);

            UnityLog.warn("authority " + authority + " does not support /environmentNames, used fallback");
        } catch (Exception e) {
            UnityLog.error("failed environment name fallback from " + authority + ": " + e.getMessage());
        }

        // Reached after both success and exceptions, so the cursors are released either way.
        if (mtxCur != null) {
            mtxCur.close();
        }

        if (outerCursor != null) {
            outerCursor.close();
        }
    }

    /**
     * Typed wrappers over readCursorColumn; they differ only in the getter applied to the column
     * index.
     */
    private static ColumnFetchResult<String> readCursorColumnString(String columnName, Cursor cursor) {
        return readCursorColumn(columnName, cursor, (Integer columnIndex) -> cursor.getString(columnIndex));
    }

    private static ColumnFetchResult<Integer> readCursorColumnInt(String columnName, Cursor cursor) {
        return readCursorColumn(columnName, cursor, (Integer columnIndex) ->  cursor.getInt(columnIndex));
    }

    /**
     * bundleId and versionCode are required, environmentName falls back to UNKNOWN, and the value
     * column is required once the first two exist; any missing required column is logged and gives
     * null. A /version row decodes with the string "version" as its value.
     */
    @Nullable
    private static <T> CollectedValue<T> fetchValueFromCursor(
        Cursor cursor,
        Function<Cursor, ColumnFetchResult<T>> valueColumnReader
    ) {
        // we must always have bundleId and versionCode
        var bundleIdResult = readCursorColumnString(BUNDLE_ID_COLUMN_NAME, cursor);
        var versionCodeResult = readCursorColumnInt(PROVIDER_VERSION_CODE_COLUMN_NAME, cursor);
        // environment name is optional
        var environmentNameResult = readCursorColumnString(ENVIRONMENT_NAME_COLUMN_NAME, cursor);
        var valueResult = valueColumnReader.apply(cursor);

        if (bundleIdResult.exists() && versionCodeResult.exists()) {
            if (!valueResult.exists()) {
                var errorMsg = "fetchValueFromCursor: missing value column in cursor reading data from " + bundleIdResult.value;
                UnityLog.error(errorMsg);
                return null;
            }

            return new CollectedValue<>(
                bundleIdResult.value,
                versionCodeResult.value,
                environmentNameResult.exists() ? environmentNameResult.value : "UNKNOWN",
                valueResult.value
            );
        }

        UnityLog.error("fetchValueFromCursor: missing required columns in cursor");
        return null;
    }

    /**
     * Returns a result whose exists() is false for a null cursor, a null or empty column name, a
     * column absent from the cursor, or a getter that throws. A column holding null also reads as
     * absent, since exists() checks only for null.
     */
    private static <T> ColumnFetchResult<T> readCursorColumn(String columnName, Cursor cursor, Function<Integer, T> getter) {
        if (cursor == null || columnName == null || columnName.isEmpty()) {
            return new ColumnFetchResult<>(null);
        }

        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex < 0) {
            return new ColumnFetchResult<>(null);
        }

        try {
            T value = getter.apply(columnIndex);

            return new ColumnFetchResult<>(value);
        } catch (Exception e) {
            UnityLog.error("error reading column '" + columnName + "': " + e.getMessage());
            return new ColumnFetchResult<>(null);
        }
    }

    @Nullable
    private static CollectedValue<String> fetchStringValueFromCursor(Cursor cursor) {
        return fetchValueFromCursor(cursor, (Cursor inner) -> readCursorColumnString(VALUE_COLUMN_NAME, inner));
    }

    @Nullable
    private static CollectedValue<Integer> fetchIntValueFromCursor(Cursor cursor) {
        return fetchValueFromCursor(cursor, (Cursor inner) -> readCursorColumnInt(VALUE_COLUMN_NAME, inner));
    }

    private static void ConsumeFromAllProviders(Activity activity, Consumer<Cursor> cursorConsumer, String queryPath) {
        var begin = System.nanoTime();
        var context = activity.getApplicationContext();
        var envUris = getAllPossibleAuthorities(activity);

        for (var authority : envUris) {
            var uriString = "content://" + authority + queryPath;
            Uri uri = Uri.parse(uriString);
            ContentProviderClient providerClient;

            try {
                providerClient = context.getContentResolver().acquireContentProviderClient(uri);

                if (providerClient == null) {
                    UnityLog.verbose("authority " + authority + " was not found");
                    continue;
                }

                UnityLog.debug(String.format(Locale.ENGLISH, "acquired provider uri %s", uri));
            } catch (SecurityException e) {
                UnityLog.debug("could not access authority " + authority);
                continue;
            } catch (Exception e) {
                UnityLog.error("failed to acquire authority " + authority + ": " + e.getMessage());
                continue;
            }

            Cursor cursor = null;

            try {
                cursor = providerClient.query(uri, null, null, null, null);

                // moveToFirst guards against empty cursors, such as a /shared key the provider
                // does not hold, so the consumer is never called without a current row.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        cursorConsumer.accept(cursor);
                    } while (cursor.moveToNext());
                } else {
                    UnityLog.debug("no data found in " + uriString);
                }
            } catch (IllegalArgumentException e) {
                // A provider whose query does not handle /environmentNames ends in its final else
                // branch and throws exactly this message. It arrives here as an
                // IllegalArgumentException, and only that case is turned into the fallback row, so
                // this text must keep matching query's message.
                if (e.getMessage() != null && e.getMessage().contains("Invalid path: /environmentNames")) {
                    getEnvironmentNameFallback(context, authority, providerClient, cursorConsumer);
                } else {
                    UnityLog.error("error querying " + uriString + ": " + e.getMessage());
                }

            } catch (Exception e) {
                UnityLog.error("error parsing data from " + uriString + ": " + e.getMessage());
            } finally {

                // The cursor and the client are both released for each authority, including after
                // the fallback and after errors.
                if (cursor != null) {
                    cursor.close();
                }

                providerClient.close();
            }
        }

        var end = System.nanoTime();
        // elapse in milliseconds
        var elapse = (end - begin) / 1000000L;
        UnityLog.debug("ConsumeFromAllProviders total time: " + elapse + " ms for path " + queryPath);
    }

    /**
     * One decoded provider row; envName is UNKNOWN when the row lacked that column or came from
     * the fallback.
     */
    public static class CollectedValue<T> {

        public final String bundleId;
        public final int versionCode;
        public final String envName;
        public final T value;

        public CollectedValue(String bundleId, int versionCode, String envName, T value) {
            this.bundleId = bundleId;
            this.versionCode = versionCode;
            this.envName = envName;
            this.value = value;
        }
    }

    /**
     * Outcome of reading one column; a null value stands equally for a missing, unreadable or null
     * column.
     */
    public static class ColumnFetchResult<T> {

        @Nullable public final T value;

        public boolean exists() {
            return this.value != null;
        }

        public ColumnFetchResult(@Nullable T value) {
            this.value = value;
        }
    }

    /**
     * Receivers for decoded rows; size lets callers such as hasKey ask how many rows were added.
     */
    public interface IStringCollector {
        void add(String bundleId, int versionCode, String envName, String value);
        int size();
    }

    public interface IIntCollector {
        void add(String bundleId, int versionCode, String envName, int value);
        int size();
    }

    /**
     * Ignores row contents and counts add calls of either type, which is all hasKey needs.
     */
    public static class DummyCollector implements IIntCollector, IStringCollector {
        private int counter = 0;

        @Override
        public void add(String bundleId, int versionCode, String envName, int value) {
            counter += 1;
        }

        @Override
        public int size() {
            return this.counter;
        }

        @Override
        public void add(String bundleId, int versionCode, String envName, String value) {
            counter += 1;
        }
    }

    /**
     * Per-authority action run by replicate; RemoteException is declared because
     * ContentProviderClient calls throw it, and replicate catches failures per authority.
     */
    public interface IReplicator {
        void accept(ContentProviderClient client, String authority, String keyName) throws RemoteException;
    }

    /**
     * Sends the string under the dataToInsert key, the same key insert reads, through update on
     * the target key's URI.
     */
    public static class ReplicateValue implements IReplicator {

        private final ContentValues values = new ContentValues();

        public ReplicateValue(String data) {
            values.put("dataToInsert", data);
        }

        @Override
        public void accept(ContentProviderClient client, String authority, String keyName) throws RemoteException {
            var uri = getContentUriByAuthority(authority, keyName);
            client.update(Uri.parse(uri), values, null, null);
        }
    }

    /**
     * Returning true reports a successful start to the platform; no storage is opened here, since
     * each call creates its own BlingPreferences.
     */
    @Override
    public boolean onCreate() {
        UnityLog.debug("ContentProvider created: " + EnvHelper.getPackageName(getContext()));

        return true;
    }

    /**
     * Serves three path shapes, each answered with at most one row: /version with the literal
     * value "version", /environmentNames with this app's environment name, and /shared/<key> with
     * the stored string. A /shared key that is not stored gives an empty cursor rather than null.
     * An unknown authority or path, or /shared with other than one key segment, throws
     * IllegalArgumentException.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // the rows are built in memory
        MatrixCursor mtxCur = new MatrixCursor(new String[] { BUNDLE_ID_COLUMN_NAME, PROVIDER_VERSION_CODE_COLUMN_NAME, VALUE_COLUMN_NAME, ENVIRONMENT_NAME_COLUMN_NAME });
        var authority = uri.getAuthority();

        // Only URIs addressed to this app's own authority are served, e.g. package p answers only
        // p.provider.
        if (authority == null || !authority.equals(getProviderAuthority())) {
            throw new IllegalArgumentException("Invalid authority: " + authority);
        }

        var pathString = uri.getPath();
        // fails early when the provider has no context
        this.getBundleId();
        var segments = uri.getPathSegments();
        var context = this.getContext();
        var beginTime = System.nanoTime();

        if (Objects.equals(pathString, "/version")) {
            insertCursorMatrixRow(context, mtxCur, "version");
        } else if (Objects.equals(pathString, "/environmentNames")) {
            insertCursorMatrixRow(context, mtxCur, EnvHelper.getEnvironmentName(this.getContext()));
        } else if (!segments.isEmpty() && Objects.equals(segments.get(0), "shared")) {
            // /shared alone has one segment and /shared/a/b has three; both are rejected here
            // rather than in the final else branch.
            if (segments.size() != 2) {
                throw new IllegalArgumentException("Invalid path size: " + pathString);
            }

            var name = segments.get(1);
            var pref = BlingPreferences.create(this.getContext());

            if (pref.hasKey(name)) {
                // hasKey is checked first, so a missing key yields zero rows instead of a row
                // holding the empty-string default.
                insertCursorMatrixRow(context, mtxCur, pref.readString(name, ""));

                var endTime = System.nanoTime();
                var elapse = (endTime - beginTime) / 1000000L;
                UnityLog.debug("BlingContentProvider.query total time: " + elapse + " ms (handled /shared/" + name + ")");

                return mtxCur;
            } else {
                var endTime = System.nanoTime();
                var elapse = (endTime - beginTime) / 1000000L;
                UnityLog.debug("BlingContentProvider.query total time: " + elapse + " ms (/shared/" + name + " not found)");
                UnityLog.verbose("key " + name + " not found in " + authority);
            }
        } else {
            UnityLog.warn("could not parse a valid path from " + pathString);
            // ConsumeFromAllProviders recognises peers that lack /environmentNames by the text of
            // this message, so its wording is relied on.
            throw new IllegalArgumentException("Invalid path: " + pathString);
        }

        var endTime = System.nanoTime();
        var elapse = (endTime - beginTime) / 1000000L;
        UnityLog.debug("BlingContentProvider.query total time: " + elapse + " ms (no valid key found)");
        return mtxCur;
    }

    /**
     * Every URI reports text/plain, whatever its path.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return "text/plain";
    }

    /**
     * Stores the dataToInsert string under the key from a /shared/<key> URI and returns the same
     * URI; contentValues must not be null.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        String key = this.getKeyFromUri(uri);
        String value = Objects.requireNonNull(contentValues).getAsString("dataToInsert");

        BlingPreferences.create(this.getContext()).writeString(key, value);
        return uri;
    }

    /**
     * Returns 1 if the key was stored before the call and 0 otherwise, because the count is taken
     * before deleteKey runs.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String key = this.getKeyFromUri(uri);
        BlingPreferences pref = BlingPreferences.create(this.getContext());
        int result = pref.hasKey(key) ? 1 : 0;
        pref.deleteKey(key);
        return result;
    }

    /**
     * Writes exactly as insert does and reports 1 whether or not the key existed; writes from
     * replicate arrive here.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        this.insert(uri, contentValues);
        return 1;
    }
}
