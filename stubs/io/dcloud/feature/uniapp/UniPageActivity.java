// Stand-in for the uni-app host SDK, which no registry serves: the host's part, a page that loads
// the plugin named by package.json, as the host does.
package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * At start it calls the descriptor's hooksClass with the Application and creates its module on
 * this page; it calls the module's JS methods by name and forwards this page's activity and
 * permission results to it.
 */
public class UniPageActivity extends Activity {
    private UniDestroyableModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                    .getJSONObject("_dp_nativeplugin").getJSONObject("android");
            UniAppHookProxy hooks = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance();
            hooks.onCreate(getApplication());
            String moduleClass = android.getJSONArray("plugins").getJSONObject(0).getString("class");
            module = (UniDestroyableModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(this);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the plugin from package.json", e);
        }
    }

    /**
     * Calls the module's @UniJSMethod method of that name, as a page's JavaScript does.
     */
    public void callMethod(String name, JSONObject options, UniJSCallback callback) throws ReflectiveOperationException {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, options, callback);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        module.destroy();
        super.onDestroy();
    }
}
