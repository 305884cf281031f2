/*
 * Installs LemonExceptionHandler with the application context when the app framework creates the
 * main process and when it creates any subprocess.
 */
package com.evlaza.fileselect;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class LemonFilePicker_AppProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {
        LemonExceptionHandler.getInstance().init(application.getApplicationContext());
    }

    @Override
    public void onCreate(Application application) {
        LemonExceptionHandler.getInstance().init(application.getApplicationContext());
    }
}
