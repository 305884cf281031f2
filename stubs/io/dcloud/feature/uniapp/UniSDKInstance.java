// Stand-in for the uni-app host SDK, which no registry serves: only what this plugin uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * The page a module serves; its context is the page's Activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
