package com.evlaza.fileselect;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Installed as the process-wide default uncaught-exception handler. The handler that was in place
 * before is kept in mDefaultExceptionHandler.
 */
public class LemonExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static LemonExceptionHandler lemonExceptionHandler;
    private static final String TAG = "fjh";
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private Context mContext;

    /**
     * Lazily creates the single shared instance.
     */
    public static LemonExceptionHandler getInstance() {
        if (lemonExceptionHandler == null) {
            synchronized (LemonExceptionHandler.class) {
                lemonExceptionHandler = new LemonExceptionHandler();
            }
        }
        return lemonExceptionHandler;
    }

    /**
     * Replaces the process-wide default handler for every thread.
     */
    public void init(Context context) {
        mContext = context;
        //获取系统默认的UncaughtException处理器
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当程序中有未被捕获的异常时，系统将会自动调用uncaughtException
     */
    @Override

    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        Log.e(TAG, "uncaughtException: 999999999999999999");
        // Hands the exception on, so the crash is still reported and the process ends.
        if (mDefaultExceptionHandler != null) {
            mDefaultExceptionHandler.uncaughtException(thread, ex);
        }
    }


    private boolean handlerUncaughtException(Throwable ex) {
        return true;
    }
}
