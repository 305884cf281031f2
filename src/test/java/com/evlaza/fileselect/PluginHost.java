package com.evlaza.fileselect;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Loads the plugin into the uni-app host stand-in's page, calls its JS methods by name and keeps
 * every JSON the callback gets; AsyncTasks run when settle() is called.
 */
class PluginHost {
    final UniPageActivity page;
    final List<JSONObject> replies = new ArrayList<>();
    final List<JSONObject> keepAliveReplies = new ArrayList<>();
    private final PausedExecutorService executor = new PausedExecutorService();

    PluginHost() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        CustomPickerConfig.resetInstance();
        page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
    }

    JSONObject call(String method, String options) throws Exception {
        page.callMethod(method, JSON.parseObject(options), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                replies.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // The plugin reuses one object for every progress message, so each is copied.
                keepAliveReplies.add(JSON.parseObject(JSON.toJSONString(data)));
            }
        });
        settle();
        return lastReply();
    }

    JSONObject lastReply() {
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    /** Runs queued AsyncTasks and main-thread messages until nothing is left. */
    void settle() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    Intent startedForResult() {
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    /** Delivers an activity result to the page, which forwards it to the module. */
    void answer(Intent started, int resultCode, Intent data) {
        shadowOf(page).receiveResult(started, resultCode, data);
        settle();
    }

    /**
     * The device's storage root, emptied. It is the one CustomPickerConfig read when it loaded, as
     * on a device, where it does not change.
     */
    File storageRoot() throws IOException {
        File root = new File(CustomPickerConfig.ROOT_PATH);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        if (root.exists()) {
            try (Stream<Path> paths = Files.walk(root.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        root.mkdirs();
        return root;
    }

    /** Grants or refuses all-files access, as the user does on the settings screen. */
    void setAllFilesAccess(boolean granted) {
        ShadowEnvironment.addExternalDir("external");
        AppOpsManager appOps = page.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, page.getApplicationInfo().uid,
                page.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
