package com.elnonia.library.shared;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlingContentProviderTest {
    @Test
    public void versionRow() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.elnonia.bitcoinpop.provider/version"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("com.elnonia.bitcoinpop", c.getString(c.getColumnIndex("bundleId")));
            assertEquals(2, c.getInt(c.getColumnIndex("versionCode")));
            assertEquals("PROD", c.getString(c.getColumnIndex("environmentName")));
        }
    }
}
