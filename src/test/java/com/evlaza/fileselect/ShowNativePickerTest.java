/*
 * Tests showNativePicker, which starts the system picker for a result. When the picker answers,
 * each picked content Uri is copied into the external cache folder, and the reply gives the copy's
 * path and the file's name, size, extension and MIME type. FolderProvider plays the picker app's
 * provider. It is registered under two authorities, one also declared as a documents provider, so
 * the same files can come back as plain or as document Uris. Every answer goes through
 * PluginHost.answer, which runs the copying AsyncTasks and main-thread messages before the reply
 * is checked.
 */
package com.evlaza.fileselect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShowNativePickerTest {
    /** The device's part: a provider that serves one folder's files by name, as a picker app's does. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instances itself; setUp points it at a
         * new temp folder before each test.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(folder, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE});
            // Every file is reported as text/plain. For a missing file File.length gives 0, so a
            // query still returns a row; only opening the file fails.
            cursor.addRow(new Object[]{file.getName(), "text/plain", file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // ParcelFileDescriptor.open throws FileNotFoundException for a file that is not there,
            // which is how a failed copy is produced.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static final String CONTENT = "test.files";
    private static final String DOCUMENTS = "test.documents";
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        FolderProvider.folder = Files.createTempDirectory("picked").toFile();
        Files.write(new File(FolderProvider.folder, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(FolderProvider.folder, "report.pdf").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(FolderProvider.class, CONTENT);
        Robolectric.setupContentProvider(FolderProvider.class, DOCUMENTS);
        // DOCUMENTS is a documents provider, so its Uris are document Uris.
        ResolveInfo documentsProvider = new ResolveInfo();
        documentsProvider.providerInfo = new ProviderInfo();
        documentsProvider.providerInfo.authority = DOCUMENTS;
        shadowOf(host.page.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documentsProvider);
    }

    /**
     * Checks the reported name and that the copy at filePath has the same bytes as the provider's
     * file; returns the JSON so the caller can check more fields.
     */
    private static JSONObject copyOf(JSONObject file, String name) throws Exception {
        assertEquals(name, file.getString("fileName"));
        assertArrayEquals(Files.readAllBytes(new File(FolderProvider.folder, name).toPath()),
                Files.readAllBytes(new File(file.getString("filePath")).toPath()));
        return file;
    }

    /** Calls showNativePicker and answers as the picker app does when two documents are picked. */
    private void pickDocuments(String options, String first, String second) throws Exception {
        host.call("showNativePicker", options);
        Intent picked = new Intent();
        // Several picks come back as ClipData rather than in the intent's data; the first item is
        // made with an empty label, the second is added.
        ClipData clip = ClipData.newRawUri("", DocumentsContract.buildDocumentUri(DOCUMENTS, first));
        clip.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(DOCUMENTS, second)));
        picked.setClipData(clip);
        host.answer(host.startedForResult(), Activity.RESULT_OK, picked);
    }

    @Test
    public void aPickedFileIsCopiedAndHandedBack() throws Exception {
        host.call("showNativePicker", "{}");
        // A single pick comes back as the intent's data Uri.
        host.answer(host.startedForResult(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + CONTENT + "/report.pdf")));

        // The first keep-alive message carries the progress code 206, before the final reply.
        assertEquals(206, host.keepAliveReplies.get(0).getIntValue("code"));
        JSONObject reply = host.lastReply();
        assertEquals(0, reply.getIntValue("code"));
        JSONObject file = copyOf(reply.getJSONArray("files").getJSONObject(0), "report.pdf");
        // "%PDF-1.4 report" is 15 bytes.
        assertEquals(15, file.getIntValue("fileSize"));
        assertEquals("pdf", file.getString("fileExtension"));
        // The MIME comes from the provider's query column, which says text/plain even for a PDF.
        assertEquals("text/plain", file.getString("fileMime"));
        // The copy's name adds a prefix and "_" before the original name, so two picks of the same
        // name get different copies.
        assertTrue(file.getString("fileRealName").endsWith("_report.pdf"));
        assertEquals(host.page.getExternalCacheDir(), new File(file.getString("filePath")).getParentFile());
        // loadingToast was not set to "no", so the CustomDialog loading dialog was made.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
    }

    @Test
    public void theStartedIntentCarriesTheOptions() throws Exception {
        host.call("showNativePicker", "{}");
        Intent plain = host.startedForResult();
        // With no options the picker is GET_CONTENT for any type, single pick, with no start
        // folder.
        assertEquals(Intent.ACTION_GET_CONTENT, plain.getAction());
        assertEquals("*/*", plain.getType());
        assertFalse(plain.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        assertFalse(plain.hasExtra(DocumentsContract.EXTRA_INITIAL_URI));

        host.call("showNativePicker", "{\"pickerMode\":\"OPEN_DOCUMENT\",\"mimeType\":\"application/pdf\",\"multi\":\"yes\",\"pathScope\":\"Download/a\"}");
        Intent asked = host.startedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("application/pdf", asked.getType());
        // multi "yes" becomes EXTRA_ALLOW_MULTIPLE set to true.
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // pathScope "Download/a" becomes the external-storage document Uri for
        // "primary:Download/a", with ':' and '/' percent-encoded.
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa"),
                asked.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    }

    @Test
    public void severalDocumentsComeBackTogetherWithoutADialogWhenAsked() throws Exception {
        // loadingToast "no" means no dialog is created, checked at the end.
        pickDocuments("{\"multi\":\"yes\",\"loadingToast\":\"no\"}", "a.txt", "report.pdf");

        JSONObject reply = host.lastReply();
        assertEquals(0, reply.getIntValue("code"));
        JSONArray files = reply.getJSONArray("files");
        assertEquals(2, files.size());
        // "alpha" is 5 bytes; the files come back in the order they were picked.
        assertEquals(5, copyOf(files.getJSONObject(0), "a.txt").getIntValue("fileSize"));
        copyOf(files.getJSONObject(1), "report.pdf");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedCopyAmongSeveralGivesAFailureReply() throws Exception {
        // gone.txt is not in the folder, so its copy fails, and one failure makes the whole reply
        // code 1.
        pickDocuments("{\"multi\":\"yes\"}", "a.txt", "gone.txt");
        assertEquals(1, host.lastReply().getIntValue("code"));
    }

    @Test
    public void aContentUriKeepsASizeOver2GiB() throws Exception {
        // A sparse file: its size is set, no data is written.
        try (RandomAccessFile big = new RandomAccessFile(new File(FolderProvider.folder, "big.iso"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647), so a size
            // read as int would overflow.
            big.setLength(3L << 30);
        }
        // Calls the Uri reader directly, without a picker round trip, since the size is all that
        // is checked.
        MyFileItem item = FileUtil.getMyFileItemFromUri(host.page, Uri.parse("content://" + CONTENT + "/big.iso"));
        assertEquals(3L << 30, item.getFileSize().longValue());
        // The temp folder is not removed after the test, so the 3 GiB sparse file is deleted here.
        new File(FolderProvider.folder, "big.iso").delete();
    }

    @Test
    public void aCancelledPickGives1004() throws Exception {
        host.call("showNativePicker", "{}");
        // Backing out of the picker gives 1004.
        host.answer(host.startedForResult(), Activity.RESULT_CANCELED, null);
        assertEquals(1004, host.lastReply().getIntValue("code"));
    }
}
