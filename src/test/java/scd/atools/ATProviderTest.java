/*
 * Seeds the app's preferences file with one value of each of five types, brings up ATProvider
 * under the "scd.atools" authority, and reads the prefs path back through the content resolver. It
 * checks each row's value and type code and the row count, and checks that any other path under
 * the provider yields a null cursor instead of an empty one.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The preferences provider returns AT_V2_preferences as KEY / VALUE / TYPE rows. */
@RunWith(RobolectricTestRunner.class)
public class ATProviderTest {

    @Test
    public void prefsComeBackWithTheirTypes() {
        Context cx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so all five entries are on disk before the provider is
        // created and queried.
        cx.getSharedPreferences("AT_V2_preferences", 0).edit()
                .putString("AT_start_tag", "TASK:1").putInt("AT_theme", 1)
                .putBoolean("AT_root", true).putFloat("F", 1.5f).putLong("L", 7L).commit();
        Robolectric.setupContentProvider(ATProvider.class, "scd.atools");

        Map<String, String> rows = new HashMap<>();
        try (Cursor c = cx.getContentResolver().query(Uri.parse("content://scd.atools/atprovider/atgetprefs"), null, null, null, null)) {
            while (c.moveToNext())
                rows.put(c.getString(c.getColumnIndex("KEY")), c.getString(c.getColumnIndex("VALUE")) + "/" + c.getInt(c.getColumnIndex("TYPE")));
        }
        // Read together, the expected suffixes give the type codes: 0 String, 1 int, 2 boolean, 3
        // float, 4 long.
        assertEquals("TASK:1/0", rows.get("AT_start_tag"));
        assertEquals("1/1", rows.get("AT_theme"));
        assertEquals("1/2", rows.get("AT_root"));
        assertEquals("1.5/3", rows.get("F"));
        assertEquals("7/4", rows.get("L"));
        assertEquals(5, rows.size());
        assertNull(cx.getContentResolver().query(Uri.parse("content://scd.atools/atprovider/other"), null, null, null, null));
    }
}
