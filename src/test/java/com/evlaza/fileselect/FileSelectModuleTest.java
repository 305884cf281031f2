/*
 * Checks the plugin's simpler JS methods through PluginHost, which loads the plugin into a page,
 * calls a method by name with JSON options and returns the last JSON its callback got. Each test
 * builds its own host, so replies and device state set on one host are not seen by another test.
 * The permission tests change device state (all-files access, permission results), deliver an
 * activity or permission result to the page, and then read the outcome from lastReply.
 */
package com.evlaza.fileselect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSelectModuleTest {
    /**
     * JUnit makes a new test object for each test method, so this host, with its reset
     * CustomPickerConfig and paused AsyncTask executor, is fresh every time.
     */
    private final PluginHost host = new PluginHost();

    @Test
    public void getVersionAnswersThePluginVersion() throws Exception {
        // call settles the loopers and AsyncTasks before it returns, so a reply sent from queued
        // work is already counted; code 0 is the success reply here.
        JSONObject reply = host.call("getVersion", "{}");
        assertEquals(0, reply.getIntValue("code"));
        assertEquals("5.2.0", reply.getString("result"));
    }

    @Test
    public void gotoSettingIsDeprecated() throws Exception {
        JSONObject reply = host.call("gotoSetting", "{}");
        assertEquals(1, reply.getIntValue("code"));
        assertEquals("已弃用，请使用uniapp官方提供的API：uni.openAppAuthorizeSetting", reply.getString("detail"));
    }

    @Test
    public void theAppHookInstallsTheExceptionHandler() throws Exception {
        List<Throwable> reported = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported.add(ex));
        // The field's host was built before the recording handler was set; building a second one
        // now is what puts LemonExceptionHandler over the recording handler.
        new PluginHost();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LemonExceptionHandler);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // The uncaught-exception handler runs on the crashing thread before it ends, so joining
        // guarantees the report has been made before it is checked.
        crashing.join();
        // Clears the default handler so that later tests in the same JVM do not run under this
        // one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The handler that was in place before still gets the crash.
        assertEquals("crash", reported.get(0).getMessage());
    }

    @Test
    public void getAllExternalStorageListsTheDeviceVolumes() throws Exception {
        StorageManager storage = (StorageManager) host.page.getSystemService(Context.STORAGE_SERVICE);
        // Both volumes are added through the shadow StorageManager, and the reply must list their
        // paths in the order they were added, as a String array.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"), "Internal", UserHandle.CURRENT, "mounted").build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/1A2B-3C4D"), "SD card", UserHandle.CURRENT, "mounted").build());
        JSONObject reply = host.call("getAllExternalStorage", "{}");
        assertEquals(0, reply.getIntValue("code"));
        assertArrayEquals(new String[]{"/storage/emulated/0", "/storage/1A2B-3C4D"}, (String[]) reply.get("storages"));
    }

    @Test
    public void isHaveSecurityScopeGrantAnswersFromAllFilesAccess() throws Exception {
        // With no type option the answer is "yes" when access is granted; with type
        // FILE_PERMISSION and access refused it is "no".
        host.setAllFilesAccess(true);
        assertEquals("yes", host.call("isHaveSecurityScopeGrant", "{}").getString("result"));
        host.setAllFilesAccess(false);
        JSONObject refused = host.call("isHaveSecurityScopeGrant", "{\"type\":\"FILE_PERMISSION\"}");
        assertEquals(0, refused.getIntValue("code"));
        assertEquals("no", refused.getString("result"));
        // An unknown type still gives code 0, and the error text is put in result instead.
        JSONObject otherType = host.call("isHaveSecurityScopeGrant", "{\"type\":\"CAMERA\"}");
        assertEquals(0, otherType.getIntValue("code"));
        assertEquals("type字段配置错误", otherType.getString("result"));
    }

    @Test
    public void reqCustomPickerPermissionOpensAllFilesAccessSettings() throws Exception {
        host.setAllFilesAccess(false);
        host.call("reqCustomPickerPermission", "{}");
        // Without access, the call starts the all-files-access settings screen for this package,
        // with request code 204.
        ShadowActivity.IntentForResult settings = shadowOf(host.page).getNextStartedActivityForResult();
        assertEquals(204, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.evlaza.fileselect"), settings.intent.getData());
        host.answer(settings.intent, Activity.RESULT_CANCELED, null);
        // The user came back still without access, so the reply is 1001.
        assertEquals(1001, host.lastReply().getIntValue("code"));

        host.call("reqCustomPickerPermission", "{}");
        host.setAllFilesAccess(true);
        // Both answers are RESULT_CANCELED; the second gives 0 only because access was granted
        // before the result arrived, so the reply follows the access state on return, not the
        // result code.
        host.answer(host.startedForResult(), Activity.RESULT_CANCELED, null);
        assertEquals(0, host.lastReply().getIntValue("code"));
    }

    @Test
    public void storagePermissionResultsAreRoutedToTheCallback() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        host.call("reqCustomPickerPermission", "{}");
        // Results for request 204 are routed to the module: one denied permission (-1,
        // PERMISSION_DENIED) gives 1001, and both granted (0) give 0.
        host.page.onRequestPermissionsResult(204, storage, new int[]{0, -1});
        assertEquals(1001, host.lastReply().getIntValue("code"));
        host.page.onRequestPermissionsResult(204, storage, new int[]{0, 0});
        assertEquals(0, host.lastReply().getIntValue("code"));
    }
}
