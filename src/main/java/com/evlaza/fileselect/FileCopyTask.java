/*
 * Copies the content behind a MyFileItem's Uri into a new file in a destination folder on a
 * background thread, and reports progress in whole percents. doInBackground opens the Uri through
 * the ContentResolver of the weakly held Context and writes out the bytes. On success it points
 * the same item at the new file. onProgressUpdate and onPostExecute forward the progress, the
 * updated item or a failure to the handler given by setTaskHandler, which must be set before
 * execute.
 */
package com.evlaza.fileselect;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FileCopyTask extends AsyncTask<Void, Integer, MyFileItem>

{

    /**
     * Held weakly so the running copy does not keep the Context alive.
     */
    private WeakReference<Context> activityReference;
    String destPath;
    MyFileItem myFileItem;
    public FileCopyTask(Context mContext, MyFileItem myFileItem, String destPath) {
        activityReference = new WeakReference<Context>(mContext);
        this.destPath = destPath;
        this.myFileItem = myFileItem;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected MyFileItem doInBackground(Void... voids) {
        // 目标路径创建文件
        try {
            ContentResolver contentResolver = activityReference.get().getContentResolver();
            InputStream is = contentResolver.openInputStream(myFileItem.getFileUri());
            if (is == null) return null;
            File destDir = new File(destPath);
            // 防止重复文件
            final long timestamp = System.currentTimeMillis();
            // A timestamp of 1000 and a name of "a.pdf" give "1000_a.pdf" inside destDir. The
            // folder is not created here, so if it is missing FileOutputStream throws and the task
            // reports failure.
            File newFile = new File(destDir.getPath(), timestamp + "_" + myFileItem.getFileName());
            // Both streams are closed however the copy ends, and a failed copy leaves no partial
            // file.
            try (InputStream in = is; FileOutputStream fos = new FileOutputStream(newFile)) {
                byte[] buffer = new byte[1024];
                int len;
                long totalSize = myFileItem.getFileSize();
                long cur = 0;
                int progress  = 0;
                while ((len = in.read(buffer))!= -1) {
                    fos.write(buffer, 0, len);
                    cur += len;
                    // 实时获取进度，通过回调更新进度
                    if (totalSize > 0) {
                        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes
                        // gives 25. Only a higher percentage is published, so each value is sent
                        // at most once, and no progress is sent when totalSize is zero or
                        // negative.
                        int progressCur = (int) (cur * 100 / totalSize);
                        if (progressCur > progress) {
                            progress = progressCur;
                            publishProgress(progress);
                        }
                    }
                }
            } catch (IOException e) {
                newFile.delete();
                throw e;
            }
            // The caller's own item is changed and returned, so any other reference to it also
            // sees the new file.
            myFileItem.setFileRaw(newFile);
            return myFileItem;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("fjh", e.toString());
            // A null result is how onPostExecute tells a failure from a success.
            return null;
        }
    }

    @Override
    protected void onPostExecute(MyFileItem fileItem) {
        super.onPostExecute(fileItem);
        // 结果回调
        if (fileItem != null) {
            taskHandler.taskSuccessful(fileItem);
        } else {
            taskHandler.taskFailed();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values.length > 0) {
            // Only the first value is forwarded, and doInBackground publishes one value at a time.
            taskHandler.taskProgress(values[0]);
        }
    }

    FileCopyTaskHandler taskHandler;

    public interface FileCopyTaskHandler {
        void taskProgress(int progress);
        void taskSuccessful(MyFileItem fileItem);
        void taskFailed();
    }
    // 设置回调
    public void setTaskHandler(FileCopyTaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }
}
