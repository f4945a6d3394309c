/*
 * Checks XmlDecoding.readAndroidManifest against this build's resource package and against files
 * that are not packages, and checks Encdx's encrypt and decrypt round trip and how it handles bad
 * input.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlDecodingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheBinaryManifestOfTheBuildsResourcePackage() throws Exception {
        // The resource package that aapt writes for this build holds the app's binary manifest.
        Properties p = new Properties();
        // The build puts this properties file on the test classpath. Its android_resource_apk
        // entry holds the package path, and a missing file makes load fail on a null stream.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            p.load(in);
        }
        String xml = new XmlDecoding().readAndroidManifest(p.getProperty("android_resource_apk"));
        assertTrue(xml, xml.contains("<manifest"));
        assertTrue(xml, xml.contains("package=\"scd.atools\""));
        assertTrue(xml, xml.contains("android:name=\"android.permission.INTERNET\""));
        // (?s) lets .* cross line breaks. The activity name may be fully qualified or start with a
        // dot.
        assertTrue(xml, xml.matches("(?s).*<activity\\s[^>]*android:name=\"(scd\\.atools)?\\.MainActivity\".*"));
        assertTrue(xml, xml.contains("</application>"));
    }

    @Test
    public void aFileThatIsNoApkGivesEmptyText() throws Exception {
        File f = tmp.newFile("not.apk");
        Files.write(f.toPath(), "plain text".getBytes("UTF-8"));
        // Both a plain text file and a path that does not exist must give empty text instead of
        // throwing.
        assertEquals("", new XmlDecoding().readAndroidManifest(f.getPath()));
        assertEquals("", new XmlDecoding().readAndroidManifest(new File(tmp.getRoot(), "missing.apk").getPath()));
    }

    @Test
    public void encdxRoundTripAndBadInput() {
        String key = Encdx.getSK64();
        String enc = Encdx.encrypt("pä ss:w0rd", key);
        // The encrypted text must use only Base64 characters.
        assertTrue(enc, enc.matches("[A-Za-z0-9+/=]+"));
        assertNotEquals("pä ss:w0rd", enc);
        assertEquals("pä ss:w0rd", Encdx.decrypt(enc, key));
        // Input that is not Base64, input that is too short, input with its last four characters
        // replaced, and null must each decrypt to empty text.
        assertEquals("", Encdx.decrypt("not base64 !", key));
        assertEquals("", Encdx.decrypt("AAAA", key));
        assertEquals("", Encdx.decrypt(enc.substring(0, enc.length() - 4) + "AAAA", key));
        assertEquals("", Encdx.decrypt(null, key));
    }
}
