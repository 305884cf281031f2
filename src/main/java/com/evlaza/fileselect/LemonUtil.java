package com.evlaza.fileselect;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers for the picker screen.
 */
public class LemonUtil {
    /**
     * Lets the window draw the status bar background itself and makes that background transparent.
     */
    public static void setStatusBarTransparent(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
