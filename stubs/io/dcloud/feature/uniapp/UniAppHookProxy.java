// Stand-in for the uni-app host SDK, which no registry serves: only what this plugin uses.
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * A plugin's app hooks, named by hooksClass in its descriptor and called when the app starts.
 */
public interface UniAppHookProxy {
    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
