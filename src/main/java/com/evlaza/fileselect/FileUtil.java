/*
 * Turns picked or listed files into MyFileItem records, and those records into JSON results.
 * getMyFileItemFromUri routes a picked Uri either to a ContentResolver query through
 * queryColumnsData or to the file system. fileToMyFileItem and fileFilter build records from File
 * objects, and fileFilter also decides whether a file may be selected. Copying and folder loading
 * are handed to FileCopyTask and FileListLoadTask, whose handlers are adapted to the callback
 * interfaces declared here, so a failed task reaches the caller as null results.
 * buildResultFileInfo reads fileRaw, so that field must be set before it is called.
 */
package com.evlaza.fileselect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FileUtil {
    /**
     * Result interface for the picker, with two methods: one for a plain result and one for a
     * result after which the caller stays alive.
     */
    public interface FilePickerResultCallback {
        void onResult(JSONObject fileInfo);

        void onResultAndKeepAlive(JSONObject fileInfo);
    }


    /**
     * Returns null when the file on disk no longer exists, so callers must check for null. fileRaw
     * must be non-null, because exists() is called on it. fileName comes from the record, while
     * fileRealName and filePath come from the File itself, so the two names are separate sources.
     * The context parameter is not read.
     */
    public static JSONObject buildResultFileInfo(Context context, MyFileItem myFileItem) {
        File targetSaveFile = myFileItem.getFileRaw();
        if (!targetSaveFile.exists()) {
            return null;
        }

        JSONObject selectFileInfo = new JSONObject();

        selectFileInfo.put("fileName", myFileItem.getFileName());
        selectFileInfo.put("fileSize", myFileItem.getFileSize());
        selectFileInfo.put("fileExtension", myFileItem.getFileExtName());
        selectFileInfo.put("fileMime", myFileItem.getFileMime());
        selectFileInfo.put("fileRealName", myFileItem.getFileRaw().getName());
        selectFileInfo.put("filePath", myFileItem.getFileRaw().getAbsolutePath());

        return selectFileInfo;
    }

    /**
     * Builds the same six keys as the overload above, with the same null result for a missing
     * file.
     */
    public static JSONObject buildResultFileInfo(MyFileItem myFileItem) {
        File targetSaveFile = myFileItem.getFileRaw();
        if (!targetSaveFile.exists()) {
            return null;
        }

        JSONObject selectFileInfo = new JSONObject();

        selectFileInfo.put("fileName", myFileItem.getFileName());
        selectFileInfo.put("fileSize", myFileItem.getFileSize());
        selectFileInfo.put("fileExtension", myFileItem.getFileExtName());
        selectFileInfo.put("fileMime", myFileItem.getFileMime());
        selectFileInfo.put("fileRealName", myFileItem.getFileRaw().getName());
        selectFileInfo.put("filePath", myFileItem.getFileRaw().getAbsolutePath());

        return selectFileInfo;
    }

    public static void saveFileToPath(Context context, MyFileItem myFileItem, String copyFileTo, SaveFileResultCallback<MyFileItem> callback) {
        Log.d(TAG, "copyFileName: " + myFileItem.getFileName());
        Log.d(TAG, "copyFileTo: " + copyFileTo);

        // The handler is attached before execute() so that no callback from the task can be
        // missed.
        FileCopyTask fileCopyTask = new FileCopyTask(context, myFileItem, copyFileTo);

        fileCopyTask.setTaskHandler(new FileCopyTask.FileCopyTaskHandler() {
            @Override
            public void taskProgress(int progressVal) {
                callback.onProgress(progressVal);
            }

            @Override
            public void taskSuccessful(MyFileItem newMyFileItem) {
                callback.onResult(newMyFileItem);
            }

            @Override
            public void taskFailed() {
                // A failed copy is reported through onResult with null, not through a separate
                // error method, so callers tell failure apart from success by checking for null.
                callback.onResult(null);
            }
        });

        fileCopyTask.execute();
    }

    public static void saveFileToTempDir(Context context, MyFileItem myFileItem, SaveFileResultCallback<MyFileItem> callback) {
        //保存文件到临时目录
        String copyFileTo = getDiskCacheDir(context);
        saveFileToPath(context, myFileItem, copyFileTo, callback);
    }

    /**
     * Generic over the result type; onProgress passes the task's progress value through unchanged.
     */
    public interface SaveFileResultCallback<T> {
        void onProgress(int progressVal);

        void onResult(T result);
    }

    private static final String TAG = "fjh";

    //通用自定义文件选择器方法，参数自定义
    public static MyFileItem getMyFileItemFromUri(Context mContext, Uri selectedFileUri) {
        if (selectedFileUri == null) {
            return null;
        }
        Log.d(TAG, "selectedFileUri-toString:" + selectedFileUri);//示例输出：content://com.android.externalstorage.documents/document/primary%3A%E4%B8%8B%E8%BD%BD%2Ftest.txt
        Log.d(TAG, "selectedFileUri-getPath:" + selectedFileUri.getPath());//示例输出：document/primary:下载/test.txt
        Log.d(TAG, "selectedFileUri-getAuthority:" + selectedFileUri.getAuthority());//示例输出：com.android.externalstorage.documents
        Log.d(TAG, "selectedFileUri-getScheme:" + selectedFileUri.getScheme());//示例输出：content

        //判断是否为SAF文件
        if (DocumentsContract.isDocumentUri(mContext, selectedFileUri)) {
            return getMyFileItemFromMediaStore(mContext, selectedFileUri);
        } else if ("content".equalsIgnoreCase(selectedFileUri.getScheme())) {
            // 如果是 content:// 类型的URI，一般情况下非SAF文件
            Log.d(TAG, "非SAF-content");
            return getMyFileItemFromContentProvider(mContext, selectedFileUri);
        } else if ("file".equalsIgnoreCase(selectedFileUri.getScheme())) {
            // file:// 类型的URI，直接按文件读取
            Log.d(TAG, "非SAF-file");
            return getMyFileItemFromFile(mContext, selectedFileUri);
        } else {
            return null;
        }
    }

    /**
     * Reads the name, MIME type and size through the ContentResolver. No File or absolute path is
     * set, so the record is reachable only through its Uri. The name must be present, because
     * lastIndexOf is called on it directly: a cursor with no row gives an empty result and a null
     * name.
     */
    private static MyFileItem getMyFileItemFromMediaStore(Context mContext, Uri selectedFileUri) {
        MyFileItem myFileItem;
        JSONObject queryResult = queryColumnsData(mContext, selectedFileUri, new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null);
        String fileName = queryResult.getString(OpenableColumns.DISPLAY_NAME);
        String mime = queryResult.getString(MediaStore.MediaColumns.MIME_TYPE);
        String size = queryResult.getString(OpenableColumns.SIZE);
        int lastPointIndex = fileName.lastIndexOf(".");
        // The extension is the text after the last dot, for example "report.final.pdf" gives "pdf"
        // and "README" gives "". A name ending in a dot gives "".
        String fileExtension = lastPointIndex != -1 ? fileName.substring(lastPointIndex + 1) : "";

        myFileItem = new MyFileItem();
        myFileItem.setFileUri(selectedFileUri);
        myFileItem.setFileName(fileName);
        myFileItem.setFileMime(mime);
        myFileItem.setFileExtName(fileExtension);
        // queryColumnsData returns every value as a string, so the size is parsed here. A column
        // the cursor lacks is stored as an empty string, which Long.valueOf cannot parse and
        // rejects with NumberFormatException.
        myFileItem.setFileSize(Long.valueOf(size));
        return myFileItem;
    }

    /**
     * Same columns as the document path. Here the size is read through fastjson's getLongValue
     * rather than parsed with Long.valueOf.
     */
    private static MyFileItem getMyFileItemFromContentProvider(Context mContext, Uri selectedFileUri) {
        MyFileItem myFileItem;
        JSONObject queryResult = queryColumnsData(mContext, selectedFileUri, new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null);
        String fileName = queryResult.getString(OpenableColumns.DISPLAY_NAME);
        String mime = queryResult.getString(MediaStore.MediaColumns.MIME_TYPE);
        Long size = queryResult.getLongValue(OpenableColumns.SIZE);
        int lastPointIndex = fileName.lastIndexOf(".");
        String fileExtension = lastPointIndex != -1 ? fileName.substring(lastPointIndex + 1) : "";

        myFileItem = new MyFileItem();
        myFileItem.setFileUri(selectedFileUri);
        myFileItem.setFileName(fileName);
        myFileItem.setFileMime(mime);
        myFileItem.setFileExtName(fileExtension);
        myFileItem.setFileSize(size);

        return myFileItem;
    }

    /**
     * Uses the Uri's path as a file system path. No MIME type is set on this path, and
     * File.length() reports 0 for a file that does not exist.
     */
    private static MyFileItem getMyFileItemFromFile(Context mContext, Uri selectedFileUri) {
        MyFileItem myFileItem;
        File file = new File(selectedFileUri.getPath());
        String fileName = file.getName();
        Long size = file.length();
        int lastPointIndex = fileName.lastIndexOf(".");
        String fileExtension = lastPointIndex != -1 ? fileName.substring(lastPointIndex + 1) : "";
        myFileItem = new MyFileItem();
        myFileItem.setFileUri(selectedFileUri);
        myFileItem.setFileName(fileName);
        myFileItem.setFileExtName(fileExtension);
        myFileItem.setFileSize(size);
        return myFileItem;

    }


    public interface IGetFileListCallback {
        void onResult(ArrayList<MyFileItem> myFileItems, MyFileItem myFileItemTopInfo);
    }

    /**
     * Loading runs in FileListLoadTask; a failure arrives as onResult(null, null), so both
     * arguments must be checked before use.
     */
    public static void getFileList(Context mContext, String toOpenPath, IGetFileListCallback getFileListCallback) {
        FileListLoadTask fileListLoadTask = new FileListLoadTask(mContext, toOpenPath);
        fileListLoadTask.setTaskHandler(new FileListLoadTask.FileListLoadHandler() {
            @Override
            public void taskSuccessful(ArrayList<MyFileItem> myFileList, MyFileItem myFileItemToOpen) {
                getFileListCallback.onResult(myFileList, myFileItemToOpen);
            }

            @Override
            public void taskFailed() {
                getFileListCallback.onResult(null, null);
            }
        });
        fileListLoadTask.execute();
    }


    /**
     * Directories get a child count but no size or extension; files get size, extension and
     * absolute path. Both record their modification time as a Date.toString() string, which
     * ListViewAdapter parses back later.
     */
    public static MyFileItem fileToMyFileItem(File file, boolean showHideFile) {
        if (file.isDirectory()) {
            MyFileItem myFileItem = new MyFileItem();
            myFileItem.setDir(true);
            myFileItem.setFileName(file.getName());
            myFileItem.setFileAbsPath(file.getAbsolutePath());
            myFileItem.setLastUpdateTime(new Date(file.lastModified()).toString());

            int subFileCount = 0;

            // listFiles() is null when the folder cannot be read, which leaves the count at 0. The
            // directory is listed twice, once for the check and once for the loop.
            if (file.listFiles() != null) {
                for (File subFile : file.listFiles()) {
                    // For example, children "a", ".git" and "b" count as 2 when hidden files are
                    // not shown, and as 3 when they are.
                    if (showHideFile || !isHideFile(subFile))
                        subFileCount++;
                }
            }
            myFileItem.setSubFileCount(subFileCount);
            return myFileItem;
        } else {
            String fileName = file.getName();
            int lastPointIndex = file.getName().lastIndexOf(".");
            String fileExtension = lastPointIndex != -1 ? fileName.substring(lastPointIndex + 1) : "";
            Long fileSize = file.length();
            String fileAbsPath = file.getAbsolutePath();
            String fileMTime = new Date(file.lastModified()).toString();

            MyFileItem myFileItem = new MyFileItem();

            myFileItem.setDir(false);
            myFileItem.setFileName(fileName);
            myFileItem.setFileExtName(fileExtension);
            myFileItem.setFileAbsPath(fileAbsPath);
            myFileItem.setFileSize(fileSize);
            myFileItem.setLastUpdateTime(fileMTime);

            return myFileItem;
        }
    }

    /**
     * Always marks the entry as a file, so it is meant for non-directory entries. With a null
     * config, allowSelect keeps its default of true.
     */
    public static MyFileItem fileFilter(JSONObject fileFilterConfig, File file) {
        String fileName = file.getName();
        int lastPointIndex = file.getName().lastIndexOf(".");
        String fileExtension = lastPointIndex != -1 ? fileName.substring(lastPointIndex + 1) : "";
        long fileSize = file.length();
        String fileAbsPath = file.getAbsolutePath();
        String fileMTime = new Date(file.lastModified()).toString();

        MyFileItem myFileItem = new MyFileItem();

        if (fileFilterConfig != null) {
            //解析过滤数据
            boolean fileNameFilterResult = true;
            boolean fileExtensionResult = true;
            boolean fileSizeResult = true;
            if (fileFilterConfig.getJSONArray("fileName") != null) {
                fileNameFilterResult = false;
                JSONArray fileNameFilters = fileFilterConfig.getJSONArray("fileName");
                for (int i = 0; i < fileNameFilters.size(); i++) {
                    // Matching uses equals, so it is exact and case-sensitive. For example, a
                    // filter of ["pdf"] does not accept "A.PDF", because its extension is "PDF".
                    if (fileNameFilters.get(i).equals(fileName)) {
                        fileNameFilterResult = true;
                        break;
                    }
                }
            }

            if (fileFilterConfig.getJSONArray("fileExtension") != null) {
                fileExtensionResult = false;
                JSONArray fileExtensionFilters = fileFilterConfig.getJSONArray("fileExtension");
                for (int i = 0; i < fileExtensionFilters.size(); i++) {
                    if (fileExtensionFilters.get(i).equals(fileExtension)) {
                        fileExtensionResult = true;
                        break;
                    }
                }
            }

            if (fileFilterConfig.getString("fileSize") != null) {
                // The size limit is an inclusive byte maximum. For example, a limit of "1024"
                // admits a 1024-byte file and rejects one of 1025 bytes. A value that is not
                // numeric makes parseLong throw NumberFormatException.
                long fileSizeFilter = Long.parseLong(fileFilterConfig.getString("fileSize"));
                fileSizeResult = fileSize <= fileSizeFilter;
            }

            // All three checks must pass for the file to be selectable.
            myFileItem.setAllowSelect(fileNameFilterResult && fileExtensionResult && fileSizeResult);
        }
        myFileItem.setDir(false);
        myFileItem.setFileName(fileName);
        myFileItem.setFileExtName(fileExtension);
        myFileItem.setFileSize(fileSize);
        myFileItem.setFileAbsPath(fileAbsPath);
        myFileItem.setLastUpdateTime(fileMTime);
        return myFileItem;
    }

    public static String[] getAllExternalStoragePath(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        //noinspection ConstantConditions
        try {
            // getVolumePaths is not part of the public SDK, so it is looked up by reflection. Any
            // failure returns null, which callers must handle.
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            return (String[]) getVolumePaths.invoke(sm);
        } catch (Exception e) {
            Log.e(TAG, "getVolumePaths() failed", e);
            return null;
        }
    }

    public static boolean isHideFile(File f) {
        // Only a leading dot counts as hidden. A File with an empty name, such as the root
        // directory, makes charAt(0) throw.
        return ".".equals(String.valueOf(f.getName().charAt(0)));
    }

    public static String getMIMEType(File f) {
        String fileName = f.getName();
        // Only the text after the last dot is looked up, for example "archive.tar.gz" looks up
        // "gz". A name with no dot returns null without asking MimeTypeMap.
        int lastPointIndex = fileName.lastIndexOf(".");
        if (lastPointIndex != -1) {
            // 获取文件的后缀名
            String end = fileName.substring(lastPointIndex + 1);
            // 依扩展名获取MIME类型，无对应类型时为null
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            return mimeTypeMap.getMimeTypeFromExtension(end);
        }
        return null;
    }

    /**
     * Reads only the first row, and every value is read as a string. A requested column that the
     * cursor lacks maps to an empty string. A null or empty cursor gives an object with no keys,
     * so later getString calls return null. Exceptions are logged and rethrown, and
     * try-with-resources closes the cursor in every case.
     */
    private static JSONObject queryColumnsData(Context context, Uri uri, String[] columnNames, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, columnNames, selection, selectionArgs, null)) {
            JSONObject result = new JSONObject();
            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, Arrays.toString(cursor.getColumnNames()));
                String[] cursorColumns = cursor.getColumnNames();
                for (String columnName : columnNames) {
                    // Checking the cursor's column list first keeps getColumnIndexOrThrow from
                    // throwing for a column the provider does not supply.
                    if (Arrays.asList(cursorColumns).contains(columnName)) {
                        int columnValueIndex = cursor.getColumnIndexOrThrow(columnName);
                        Log.d(TAG, columnName + ":" + cursor.getString(columnValueIndex));
                        result.put(columnName, cursor.getString(columnValueIndex));
                    } else {
                        result.put(columnName, "");
                    }
                }
            } else {
                Log.d(TAG, "getDataColumn: fail");
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            throw e;
        }
    }


    /**
     * Uses the app's external cache when it is available and external storage is mounted or not
     * removable, otherwise the internal cache directory.
     */
    public static String getDiskCacheDir(Context context) {
        String cachePath = null;
        if (context.getExternalCacheDir() != null &&
                (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable())) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

}
