/*
 * Tests shareFile. Without targetApp it inserts the file into the MediaStore Downloads collection
 * and copies the bytes there. With targetApp it starts a chooser that wraps an ACTION_SEND
 * carrying a FileProvider Uri, and sends no callback reply. Missing or unusable paths, and a
 * target app that cannot take the file, give code 1 with a detail text. setUp writes a fresh
 * 15-byte PDF under the storage root before each test.
 */
package com.evlaza.fileselect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareFileTest {
    private PluginHost host;
    private File source;

    @Before
    public void setUp() throws Exception {
        // PluginHost.storageRoot empties the root each time, so only the file written below is
        // there.
        host = new PluginHost();
        // Under the storage root, which stays the same across tests like FileProvider's cached roots.
        source = new File(host.storageRoot(), "report.pdf");
        Files.write(source.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutTargetAppTheFileIsSavedToDownloads() throws Exception {
        ShadowContentResolver resolver = shadowOf(host.page.getContentResolver());
        // fileName renames the saved copy, and downloadSubPath "/reports" becomes the relative
        // path "Download/reports", without a doubled slash.
        JSONObject reply = host.call("shareFile", "{\"fileAbsPath\":\"" + source + "\",\"fileName\":\"copy.pdf\",\"downloadSubPath\":\"/reports\"}");
        assertEquals(0, reply.getIntValue("code"));
        // The save is the first insert made through the content resolver in this test.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("copy.pdf", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/reports", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // Robolectric's content resolver numbers the first insert 1 and keeps what is written there.
        try (InputStream saved = host.page.getContentResolver().openInputStream(ContentUris.withAppendedId(insert.getUri(), 1))) {
            // The bytes read back from the inserted row must equal the source, which shows the
            // file content was written, not only the row.
            assertArrayEquals(Files.readAllBytes(source.toPath()), saved.readAllBytes());
        }
    }

    @Test
    public void aMissingPathOrFileGivesCode1() throws Exception {
        // Empty options give code 1 with a detail naming the missing fileAbsPath option.
        JSONObject noPath = host.call("shareFile", "{}");
        assertEquals(1, noPath.getIntValue("code"));
        assertEquals("参数配置错误，需要配置[fileAbsPath]", noPath.getString("detail"));
        // Adding ".gone" to the path names a file that does not exist.
        JSONObject noFile = host.call("shareFile", "{\"fileAbsPath\":\"" + source + ".gone\"}");
        assertEquals(1, noFile.getIntValue("code"));
        assertEquals("文件路径错误，[fileAbsPath]所在的文件不存在", noFile.getString("detail"));
    }

    @Test
    public void aFileOutsideTheSharedFoldersGivesCode1() throws Exception {
        // A file in the app's internal files folder fails with code 1 even without targetApp,
        // before any save to Downloads.
        File inside = new File(host.page.getFilesDir(), "notes.txt");
        Files.write(inside.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, host.call("shareFile", "{\"fileAbsPath\":\"" + inside + "\",\"fileName\":\"notes.txt\"}").getIntValue("code"));
    }

    @Test
    public void withTargetAppTheProviderUriGoesThroughAChooser() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.ShareActivity");
        ShadowPackageManager packages = shadowOf(host.page.getPackageManager());
        // Registers a fake app whose activity takes ACTION_SEND of application/pdf in the default
        // category, so a query aimed at that package finds it.
        packages.addActivityIfNotPresent(mail);
        IntentFilter takesPdf = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
        takesPdf.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mail, takesPdf);

        // A started share sends no callback reply, and this host has had no other call, so
        // lastReply is null.
        assertNull(host.call("shareFile", "{\"fileAbsPath\":\"" + source + "\",\"targetApp\":\"com.example.mail\"}"));
        Intent chooser = shadowOf(host.page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.example.mail", share.getPackage());
        assertEquals("application/pdf", share.getType());
        // The read grant lets the target app open the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evlaza.fileselect.evlazaFileprovider", stream.getAuthority());
        // Reading the provider Uri through the resolver yields the source bytes, so it resolves to
        // that file.
        try (InputStream shared = host.page.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(source.toPath()), shared.readAllBytes());
        }

        // A package with no activity for the share gives code 1 rather than an empty chooser.
        JSONObject noApp = host.call("shareFile", "{\"fileAbsPath\":\"" + source + "\",\"targetApp\":\"com.example.none\"}");
        assertEquals(1, noApp.getIntValue("code"));
        assertEquals("分享文件失败，没有找到合适的分享应用", noApp.getString("detail"));
    }
}
