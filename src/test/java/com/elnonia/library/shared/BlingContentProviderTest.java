/*
 * Checks BlingContentProvider in two ways: as a provider reached through the ContentResolver, and
 * through its static client helpers. The app under test is com.elnonia.bitcoinpop with version
 * code 2, and its environment PROD comes from manifest metadata. Raw cursor rows and collector
 * rows join their fields in different orders, so the expected strings differ between the two kinds
 * of test. EnvHelper's cached instance is cleared after each test, so a manifest environment
 * changed by one test does not carry into the next.
 */
package com.elnonia.library.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlingContentProviderTest {
    private static final String BASE = "content://com.elnonia.bitcoinpop.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void forgetEnvironment() throws Exception {
        // EnvHelper keeps a static _instance; the staging test also calls this between cases so
        // that each newly written manifest value is read.
        var instance = EnvHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Reads the first four columns positionally. For this provider they are bundle id, version
     * code, value and environment name, so /version yields
     * "com.elnonia.bitcoinpop|2|version|PROD".
     */
    private List<String> rows(String path) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3));
            }
        }
        return rows;
    }

    /**
     * dataToInsert is the ContentValues key that insert and update take the new value from.
     */
    private static ContentValues data(String value) {
        ContentValues values = new ContentValues();
        values.put("dataToInsert", value);
        return values;
    }

    @Test
    public void providerServesVersionEnvironmentAndSharedKeys() {
        // The /version row's value is the text "version", and the /environmentNames row repeats
        // the environment name as its value.
        assertEquals(List.of("com.elnonia.bitcoinpop|2|version|PROD"), rows("/version"));
        assertEquals(List.of("com.elnonia.bitcoinpop|2|PROD|PROD"), rows("/environmentNames"));

        Uri key = Uri.parse(BASE + "/shared/color");
        resolver.insert(key, data("red"));
        assertEquals(List.of("com.elnonia.bitcoinpop|2|red|PROD"), rows("/shared/color"));
        // update and delete return the number of rows changed, so the second delete finds nothing
        // and returns 0.
        assertEquals(1, resolver.update(key, data("blue"), null, null));
        assertEquals(List.of("com.elnonia.bitcoinpop|2|blue|PROD"), rows("/shared/color"));
        // An absent key gives an empty cursor, not an exception.
        assertEquals(List.of(), rows("/shared/missing"));
        assertEquals(1, resolver.delete(key, null, null));
        assertEquals(0, resolver.delete(key, null, null));
    }

    @Test
    public void providerRefusesBadUris() {
        // The provider object is fetched directly so that a URI with another authority can be
        // passed to its query method, which the resolver would not route to it.
        ContentProvider provider = resolver.acquireContentProviderClient(Uri.parse(BASE)).getLocalContentProvider();
        // Unknown paths and shared keys with more than one segment throw IllegalArgumentException.
        // Insert on the /version path throws UnsupportedOperationException instead.
        assertThrows(IllegalArgumentException.class, () -> rows("/nothing"));
        assertThrows(IllegalArgumentException.class, () -> rows("/shared/a/b"));
        assertThrows(IllegalArgumentException.class,
            () -> provider.query(Uri.parse("content://other.provider/version"), null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(Uri.parse(BASE + "/version"), data("x")));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(Uri.parse(BASE + "/nothing"), null, null));
    }

    @Test
    public void clientWritesReadsAndDeletesAcrossApps() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The same round trip runs with acrossAll true and false. Both times the value is readable
        // from the app's own provider and removed by deleteKey with the same flag.
        for (boolean acrossAll : new boolean[] { true, false }) {
            BlingContentProvider.writeStringPrefs(activity, "token", "v-" + acrossAll, acrossAll);
            Collector values = new Collector();
            BlingContentProvider.queryStringPrefs(activity, values, "token");
            // Collector rows are bundleId|versionCode|envName|value, the environment coming before
            // the value, unlike the raw cursor rows.
            assertEquals(List.of("com.elnonia.bitcoinpop|2|PROD|v-" + acrossAll), values.rows);
            assertTrue(BlingContentProvider.hasKey(activity, "token"));

            BlingContentProvider.deleteKey(activity, "token", acrossAll);
            assertFalse(BlingContentProvider.hasKey(activity, "token"));
        }
    }

    @Test
    public void discoveryReportsEachProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Collector versions = new Collector();
        // queryProviderVersions hands the provider's version code over as the int value, so the
        // row ends in 2 as well.
        BlingContentProvider.queryProviderVersions(activity, versions);
        assertEquals(List.of("com.elnonia.bitcoinpop|2|PROD|2"), versions.rows);
        Collector names = new Collector();
        BlingContentProvider.queryProviderEnvironmentNames(activity, names);
        assertEquals(List.of("com.elnonia.bitcoinpop|2|PROD|PROD"), names.rows);
    }

    @Test
    public void discoveryFallsBackForAnOlderProvider() {
        // Registers OlderProvider under the same authority, so discovery finds only a /version
        // path.
        Robolectric.setupContentProvider(OlderProvider.class, "com.elnonia.bitcoinpop.provider");
        Collector names = new Collector();
        BlingContentProvider.queryProviderEnvironmentNames(Robolectric.buildActivity(Activity.class).get(), names);
        // Without /environmentNames the provider is still reported. Its bundle id and version code
        // come from its /version row, and both the environment name and the value become UNKNOWN.
        assertEquals(List.of("com.other.game|1|UNKNOWN|UNKNOWN"), names.rows);
    }

    @Test
    public void environmentComesFromTheManifestAndStagingIsAListOfNames() throws Exception {
        assertEquals("PROD", EnvHelper.getEnvironmentName(app));
        assertEquals("com.elnonia.bitcoinpop", EnvHelper.getPackageName(app));
        assertFalse(EnvHelper.isStagingEnvironment(app));

        // Each staging name is written into the app's metadata after the cached helper is
        // forgotten. All five names count as staging, while PROD at the top does not.
        for (String name : new String[] { "STAGE", "ALPHASTAGE", "BRAVOSTAGE", "DELTASTAGE", "EMULATORSTAGE" }) {
            forgetEnvironment();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.elnonia.library.shared.EnvironmentName", name);
            assertTrue(name, EnvHelper.isStagingEnvironment(app));
        }
    }

    /** plays another app's provider of an older version, which has no /environmentNames */
    public static class OlderProvider extends ContentProvider {
        /**
         * Answers only /version, with three columns and no environment column; any other path
         * throws like the real provider does.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!uri.getPath().equals("/version")) {
                throw new IllegalArgumentException("Invalid path: " + uri.getPath());
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { "bundleId", "versionCode", "value" });
            cursor.addRow(new Object[] { "com.other.game", 1, "version" });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * Implements both collector kinds with the same row format, so string and int values compare
     * the same way.
     */
    static class Collector implements BlingContentProvider.IStringCollector, BlingContentProvider.IIntCollector {
        final List<String> rows = new ArrayList<>();

        @Override public void add(String bundleId, int versionCode, String envName, String value) {
            rows.add(bundleId + "|" + versionCode + "|" + envName + "|" + value);
        }

        @Override public void add(String bundleId, int versionCode, String envName, int value) {
            rows.add(bundleId + "|" + versionCode + "|" + envName + "|" + value);
        }

        @Override public int size() { return rows.size(); }
    }
}
