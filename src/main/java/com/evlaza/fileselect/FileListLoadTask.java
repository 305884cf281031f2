/*
 * Lists one directory off the main thread and hands the caller its rows plus an optional header
 * item describing that directory. doInBackground reads the shared CustomPickerConfig to decide on
 * hidden files and on how plain files become items. It then builds MyFileItem objects and sorts
 * folders ahead of files, then by name. The list and header are packed into a map under the keys
 * "listData" and "topInfo", and onPostExecute unpacks that map and calls the handler set by
 * setTaskHandler.
 */
package com.evlaza.fileselect;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*异步加载列表数据类*/
public class FileListLoadTask extends AsyncTask<Void, Integer, Map<String, Object>> {
    private WeakReference<Context> activityReference;
    private String mInitRootPath;
    public FileListLoadTask(Context mContext, String initRootPath) {
//        上下文
        activityReference = new WeakReference<Context>(mContext);
        mInitRootPath = initRootPath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Map<String, Object> doInBackground(Void... voids) {
        CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
        ArrayList<MyFileItem> listData = new ArrayList<MyFileItem>();
        File rootFile = new File(mInitRootPath);
//        顶部信息
        MyFileItem topInfo = null;
        // No header is built when the start path equals the storage root, so topInfo stays null in
        // the result. Otherwise its count is the raw length of listFiles, and null counts as 0.
        if (!CustomPickerConfig.ROOT_PATH.equals(mInitRootPath)) {
            topInfo = new MyFileItem();
            topInfo.setFileName(rootFile.getName());
            topInfo.setFileAbsPath(rootFile.getAbsolutePath());
            File[] rootSubFiles = rootFile.listFiles();
            topInfo.setSubFileCount(rootSubFiles != null ? rootSubFiles.length : 0);
            topInfo.setDir(true);
        }
        File[] files = rootFile.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. That case and
        // an empty folder both yield an empty list, plus any header, rather than a failure.
        if (files == null || files.length == 0) {
            //消息传递
            Map<String, Object> result= new HashMap<>();
            result.put("listData", listData);
            result.put("topInfo", topInfo);
            return result;
        } else { // 显示文件列表
            for (File file: files) {
                //如果不显示隐藏文件，且为隐藏文件则跳过
                if (!customPickerConfig.isShowHideFile() && FileUtil.isHideFile(file)) {
                    continue;
                }
                if (file.isDirectory()) { // 是文件夹(文件数目、更新时间、名字)
                    MyFileItem myFileItem = new MyFileItem();
                    myFileItem.setFileName(file.getName());
                    myFileItem.setFileAbsPath(file.getAbsolutePath());
                    myFileItem.setLastUpdateTime(new Date(file.lastModified()).toString());
                    myFileItem.setDir(true);
                    int fileCount = 0;
                    // Counts only the children that would be listed if this folder were opened,
                    // skipping hidden ones unless the config shows them. An unreadable folder
                    // counts 0.
                    if (file.listFiles() != null) {
                        for (File f: file.listFiles()) {
                            if (!customPickerConfig.isShowHideFile() && FileUtil.isHideFile(f)) {
                                continue;
                            }
                            fileCount ++;
                        }
                    }
                    myFileItem.setSubFileCount(fileCount);
                    listData.add(myFileItem);
                } else { // 是文件，按过滤配置生成
                    // Plain files are turned into items by FileUtil.fileFilter using the filter
                    // config, and what it returns is added as it is.
                    MyFileItem myFileItem = FileUtil.fileFilter(customPickerConfig.getFilterConfig(), file);
                    listData.add(myFileItem);
                }
            }
            // 排序MyFileItem
            Collections.sort(listData, new Comparator<MyFileItem>() {
                @Override
                public int compare(MyFileItem o1, MyFileItem o2) {
                    //目录优先

                    if (o1.getDir() && !o2.getDir()) {
                        return -1;
                    }
                    if (!o1.getDir() && o2.getDir()) {
                        return 1;
                    }
                    return Collator.getInstance(Locale.CHINA).compare(o1.getFileName(), o2.getFileName());
                }
            });
            //消息传递
            Map<String, Object> result= new HashMap<>();
            result.put("listData", listData);
            result.put("topInfo", topInfo);
            return result;
        }
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
        // 结果回调
        if (result != null) {
            // The cast relies on the keys and types put into the map by doInBackground. Both paths
            // there return a map, so this task reaches taskSuccessful, and taskFailed follows only
            // a null result.
            ArrayList<MyFileItem> listData = (ArrayList<MyFileItem>) result.get("listData");
            MyFileItem topInfo = (MyFileItem) result.get("topInfo");
            taskHandler.taskSuccessful(listData, topInfo);
        } else {
            taskHandler.taskFailed();
        }

    }


    /**
     * Set through setTaskHandler before execute, and called by onPostExecute on the main thread.
     */
    FileListLoadHandler taskHandler;

    public interface FileListLoadHandler {
        void taskSuccessful(ArrayList<MyFileItem> listData, MyFileItem topInfo);
        void taskFailed();
    }
    // 设置回调
    public void setTaskHandler(FileListLoadHandler taskHandler) {
        this.taskHandler = taskHandler;
    }
}
