package com.evlaza.fileselect;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: loads the plugin into the uni-app host stand-in's page under Robolectric, calls the JS
 * method -Dmethod (getVersion by default) with the JSON options -Doptions, and prints every JSON
 * the callback gets and any activity the call starts. Such an activity is answered as the user
 * backing out, and the page forwards that result to the plugin. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectExample {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.addExternalDir("external");
        UniPageActivity page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
        String method = System.getProperty("method", "getVersion");
        String options = System.getProperty("options", "{}");
        System.out.println("call " + method + " " + options);
        page.callMethod(method, JSON.parseObject(options), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback (keep alive): " + JSON.toJSONString(data));
            }
        });
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started != null) {
            System.out.println("started for request " + started.requestCode + ": " + started.intent);
            shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            shadowOf(getMainLooper()).idle();
        }
    }
}
