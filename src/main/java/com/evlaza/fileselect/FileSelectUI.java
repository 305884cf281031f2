/*
 * Opens a file picker and reports the picked files to a JavaScript callback as JSON. The picker is
 * either the plugin's own browser (show, which starts NativePageActivity) or the system document
 * picker (showNativePicker). Both start an activity for result on the context, so the context must
 * be an Activity. The returned result code and intent go to one of the two handle methods. Each
 * handler copies every picked file to a temp directory with FileUtil.saveFileToTempDir and reports
 * through a FilePickerResultCallback. The loading-toast flag is shared through the
 * CustomPickerConfig singleton, which both the launch methods and the handlers read.
 */
package com.evlaza.fileselect;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Final results built here share the keys code, errMsg (ending in ":ok" or ":fail") and detail,
 * plus files on success. Progress messages instead carry FILE_SELECT_PROGRESS_CODE as code and the
 * progress value under data.
 */
public class FileSelectUI {

    public static final int API_RESULT_SUCCESS_ERROR_CODE = 0; //成功错误码
    public static final int UNKNOWN_FAIL_ERROR_CODE = 1; //未知错误
    public static final int READ_AND_WRITE_PERMISSION_FAIL_ERROR_CODE = 1001;
    public static final int CANCEL_SELECT_ERROR_CODE = 1004; //用户取消错误
    public static final Integer APPDATA_FILE_SELECT_REQUEST_CODE = 200;
    public static final Integer FILE_SELECT_NATIVE_PICKER_REQUEST_CODE = 201; //android-picker文件选择
    public static final int GRANT_READ_DATA_REQUEST_CODE = 202;
    public static final int CUSTOM_FILE_PICKER_SELECT_REQUEST_CODE = 203; //自定义的picker文件选择
    public static final int CUSTOM_PICKER_PERMISSION_REQUEST_CODE = 204; //自定义picker文件选择权限
    /**
     * Sent only while a single file from the system picker is being copied, repeatedly, with the
     * latest progress value under data.
     */
    private static final int FILE_SELECT_PROGRESS_CODE = 206;  //文件复制进度
    /**
     * Cast to Activity whenever a picker is started, so passing a non-Activity context fails at
     * that cast. It is also used for string resources, the dialog and FileUtil.
     */
    Context mContext;
    /**
     * Options are read with getString, and the yes/no flags are compared to exact lowercase
     * strings. For example, multi set to "true" or "YES" leaves multiple selection off, and only
     * an exact "no" in loadingToast hides the dialog.
     */
    JSONObject mOptions;

    public FileSelectUI(@NonNull Context context, JSONObject options) {
        this.mContext = context;
        this.mOptions = options;
    }

    /**
     * When storage permission is missing, the failure goes to jsCallback at once. When it is
     * granted, jsCallback is never called here, and the outcome arrives later through the result
     * handlers.
     */
    public void show(UniJSCallback jsCallback) {
        if (PermissionUtil.isStoragePermissionGranted(mContext, false)) {
            Log.d("fjh", "ok:权限 ");
            // The singleton is reset before it is filled because each setter below runs only when
            // its key is present. Without the reset, a theme or filterConfig from an earlier pick
            // would carry over into this one.
            CustomPickerConfig.resetInstance();
            CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();

            // The title from resources is the default, and it is replaced only when navTitle is
            // given.
            String navTitle = mContext.getString(R.string.pickerNavTitle);
            if (mOptions.getString("navTitle") != null) {
                navTitle = mOptions.getString("navTitle");
            }

            if (mOptions.getString("navTextColor") != null) {
                customPickerConfig.setNavTextColor(mOptions.getString("navTextColor"));
            }
            if (mOptions.getString("navBarBgColor") != null) {
                customPickerConfig.setNavBarBgColor(mOptions.getString("navBarBgColor"));
            }
            if (mOptions.getString("theme") != null) {
                customPickerConfig.setTheme(mOptions.getString("theme"));
            }

            // The dialog defaults to shown, and only the exact string "no" turns it off.
            boolean loadingToast  = true;
            if (mOptions.getString("loadingToast") != null && mOptions.getString("loadingToast").equals("no")) {
                loadingToast =false;
            }
            customPickerConfig.setShowLoadingToast(loadingToast);

            customPickerConfig.setPickerNavTitle(navTitle);
            // Hidden files and multiple selection default to off, and they turn on only for the
            // exact string "yes".
            boolean allowHidden = false;
            if (mOptions.getString("showHideFile") != null) {
                allowHidden = Objects.equals(mOptions.getString("showHideFile"), "yes");
            }
            customPickerConfig.setShowHideFile(allowHidden);
            boolean allowMulti = false;
            if (mOptions.getString("multi") != null) {
                allowMulti = Objects.equals(mOptions.getString("multi"), "yes");
            }
            customPickerConfig.setAllowMulti(allowMulti);
            if (mOptions.getJSONObject("filterConfig") != null) {
                customPickerConfig.setFilterConfig(mOptions.getJSONObject("filterConfig"));
            }

            // pathScope is joined to the storage root with no separator. For example, a root of
            // /storage/emulated/0 and a pathScope of /Download/app give
            // /storage/emulated/0/Download/app, so pathScope needs its own leading slash. When
            // externalStoragePath is "yes", pathScope is used as the whole path instead.
            String initRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            if (mOptions.getString("pathScope") != null) {
                if (mOptions.getString("externalStoragePath") != null && Objects.equals(mOptions.getString("externalStoragePath"), "yes")) {
                    initRootPath = mOptions.getString("pathScope");
                } else {
                    initRootPath = initRootPath + mOptions.getString("pathScope");
                }
            }

            customPickerConfig.setInitRootPath(initRootPath);

            // The intent carries no extras, so every setting reaches the picker only through the
            // CustomPickerConfig singleton filled above.
            Intent customInnerFilePickerIntent = new Intent(mContext, NativePageActivity.class);
            ((Activity) mContext).startActivityForResult(customInnerFilePickerIntent, CUSTOM_FILE_PICKER_SELECT_REQUEST_CODE);
        } else {
            // Only the missing-permission case builds its result here, with code 1001.
            JSONObject uniappResult = new JSONObject();
            uniappResult.put("code", READ_AND_WRITE_PERMISSION_FAIL_ERROR_CODE);
            uniappResult.put("errMsg", "fileSelect:fail");
            uniappResult.put("detail", "文件访问权限未开启");
            jsCallback.invoke(uniappResult);
        }
    }

    /**
     * Unlike show, this neither checks permission nor resets the singleton. The loading-toast flag
     * can therefore only be switched off here, and any value left by an earlier call stays.
     */
    public void showNativePicker() {
        String mimeType = mOptions.getString("mimeType");
        String multi = mOptions.getString("multi");
        String pickerMode = mOptions.getString("pickerMode");
        String pathScope = mOptions.getString("pathScope");
        String loadingToast = mOptions.getString("loadingToast");
        CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();

        Intent intent;
        // 设置新的intent action，用来指定特定类型的文件
        if ("OPEN_DOCUMENT".equals(pickerMode)) {
            // ACTION_OPEN_DOCUMENT is used only when pickerMode is exactly "OPEN_DOCUMENT". Any
            // other value, including a missing one, gives ACTION_GET_CONTENT.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        // 设置筛选条件为特定的文件类型
        intent.setType((null != mimeType) ? mimeType : "*/*");
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream of bytes,
        // which the copy step relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // 设置初始目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pathScope != null) {
            // Slashes are encoded so the path forms one document ID on the primary external
            // volume. For example, a pathScope of "Download/app" gives
            // .../document/primary%3ADownload%2Fapp. EXTRA_INITIAL_URI exists only from API 26,
            // which is why the SDK check comes first.
            pathScope = pathScope.replaceAll("/", "%2F");
            Uri directoryUri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + pathScope);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, directoryUri);
        }

        if ("yes".equals(multi)) {
            // With multiple selection allowed, the picks come back as ClipData, which the handler
            // checks before the single data URI.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        if ("no".equals(loadingToast)) {
            customPickerConfig.setShowLoadingToast(false);
        }

        ((Activity) mContext).startActivityForResult(intent, FILE_SELECT_NATIVE_PICKER_REQUEST_CODE);
    }

    /**
     * 处理安卓默认Picker选择结果
     */
    public void handleFileSelectNativePickerResult(int resultCode, Intent data, FileUtil.FilePickerResultCallback filePickerResultCallback) {
        Log.d("fjh", "handleFileSelectNativePickerResult: ");
        // A non-OK result code or a null intent is reported as a user cancel with code 1004.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The dialog is always created, and its count and text are updated, but it is shown
            // only when the loading toast is enabled.
            CustomDialog customDialog = new CustomDialog(mContext, "文件加载中...");
            TextView copyFilesName = customDialog.findViewById(R.id.copyFilesName);

            boolean showLoadingToast = CustomPickerConfig.getInstance().isShowLoadingToast();
            // A ClipData means the multiple-selection path. Without one, the single URI from
            // getData is used.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                int totalSelectCount = clipData.getItemCount();
                if (showLoadingToast) {
                    customDialog.setTotalCount(totalSelectCount);
                    customDialog.show();
                }

                // Holds only the copies that succeeded, and every per-item callback in the loop
                // adds to this same list.
                ArrayList<JSONObject> files = new ArrayList<>();
                for (int i = 0; i < totalSelectCount; i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    MyFileItem myFileItem = FileUtil.getMyFileItemFromUri(mContext, uri);
                    // Copied into a final local so the anonymous callback can compare it with the
                    // last index.
                    int finalI = i;
                    FileUtil.saveFileToTempDir(mContext, myFileItem, new FileUtil.SaveFileResultCallback<MyFileItem>() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onResult(MyFileItem newMyFileItem) {
                            copyFilesName.setText(myFileItem.getFileName() != null ? myFileItem.getFileName() : "");
                            // The count drops for every finished item, whether its copy worked or
                            // failed.
                            customDialog.reduceCount();
                            if (newMyFileItem != null) {
                                if (newMyFileItem.getFileRaw().exists()) {
                                    files.add(FileUtil.buildResultFileInfo(mContext, newMyFileItem));
                                } else {
                                    Log.d("fjh", "onResult:文件不存在 ");
                                }
                            } else {
                                Log.d("fjh", "onResult:File is null");
                            }
                            Log.d("fjh", "onResult: " + finalI);
                            // Success is sent only once every selected item has produced an
                            // existing copy. Failed items are logged and never added, so the count
                            // stays below the total and the last item sends a failure instead.
                            if (files.size() == totalSelectCount) {
                                customDialog.dismiss();
                                JSONObject uniappResult = new JSONObject();
                                uniappResult.put("files", files);
                                uniappResult.put("code", API_RESULT_SUCCESS_ERROR_CODE);
                                uniappResult.put("errMsg", "fileSelect:ok");
                                uniappResult.put("detail", "选取文件成功");
                                filePickerResultCallback.onResult(uniappResult);
                            } else if (finalI == totalSelectCount - 1) {
                                customDialog.dismiss();
                                JSONObject uniappResult = new JSONObject();
                                uniappResult.put("code", UNKNOWN_FAIL_ERROR_CODE);
                                uniappResult.put("errMsg", "fileSelect:fail");
                                uniappResult.put("detail", "文件复制失败");
                                filePickerResultCallback.onResult(uniappResult);
                            }
                        }
                    });
                }
            } else {
                Log.d("fjh", "单选结果");
                Uri uri = data.getData();
                MyFileItem myFileItem = FileUtil.getMyFileItemFromUri(mContext, uri);
                if (showLoadingToast) {
                    customDialog.setTotalCount(1);
                    customDialog.show();
                    // The name is set only when the dialog is shown, unlike the multi path, which
                    // sets it in each callback.
                    copyFilesName.setText(myFileItem.getFileName() != null ? myFileItem.getFileName() : "");
                }
                // One object is reused for every progress message, and its data value is
                // overwritten on each update.
                JSONObject uniappKeepAliveResult = new JSONObject();
                uniappKeepAliveResult.put("code", FILE_SELECT_PROGRESS_CODE);
                FileUtil.saveFileToTempDir(mContext, myFileItem, new FileUtil.SaveFileResultCallback<MyFileItem>() {
                    @Override
                    public void onProgress(int progress) {
                        Log.d("fjh", "onProgress: " + progress);
                        customDialog.updateProgress(progress);
                        uniappKeepAliveResult.put("data", progress);
                        // Progress goes through onResultAndKeepAlive, while the final outcome
                        // below goes through onResult.
                        filePickerResultCallback.onResultAndKeepAlive(uniappKeepAliveResult);
                    }

                    @Override
                    public void onResult(MyFileItem newMyFileItem) {
                        // The dialog is closed before the outcome is checked, so every branch
                        // below ends with it dismissed.
                        customDialog.reduceCount();
                        customDialog.dismiss();
                        if (newMyFileItem != null) {
                            if (newMyFileItem.getFileRaw().exists()) {
                                JSONObject uniappResult = new JSONObject();
                                // A one-element array is used here, while the multi path puts an
                                // ArrayList under files. Both serialize to a JSON array.
                                JSONObject[] files = new JSONObject[]{FileUtil.buildResultFileInfo(mContext, newMyFileItem)};
                                uniappResult.put("files", files);
                                uniappResult.put("code", API_RESULT_SUCCESS_ERROR_CODE);
                                uniappResult.put("errMsg", "fileSelect:ok");
                                uniappResult.put("detail", "选取文件成功");
                                filePickerResultCallback.onResult(uniappResult);
                            } else {
                                // A missing copy and a null item both send code 1, and only their
                                // detail text tells them apart.
                                JSONObject uniappResult = new JSONObject();
                                uniappResult.put("code", UNKNOWN_FAIL_ERROR_CODE);
                                uniappResult.put("errMsg", "fileSelect:fail");
                                uniappResult.put("detail", "文件不存在");
                                filePickerResultCallback.onResult(uniappResult);
                            }
                        } else {
                            JSONObject uniappResult = new JSONObject();
                            uniappResult.put("code", UNKNOWN_FAIL_ERROR_CODE);
                            uniappResult.put("errMsg", "fileSelect:fail");
                            uniappResult.put("detail", "File is null");
                            filePickerResultCallback.onResult(uniappResult);
                        }
                    }
                });
            }

        } else {
            JSONObject uniappResult = new JSONObject();
            uniappResult.put("code", CANCEL_SELECT_ERROR_CODE);
            uniappResult.put("errMsg", "fileSelect:fail");
            uniappResult.put("detail", "用户取消了选择");
            filePickerResultCallback.onResult(uniappResult);
        }
    }

    /**
     * 处理自定义的Picker选择结果
     */
    public void handleFileSelectCustomPickerResult(int resultCode, Intent data, FileUtil.FilePickerResultCallback filePickerResultCallback) {
        // The same cancel rule applies as in the system-picker handler.
        if (resultCode == Activity.RESULT_OK && data != null) {
            CustomDialog customDialog = new CustomDialog(mContext, "文件加载中...");
            boolean showLoadingToast = CustomPickerConfig.getInstance().isShowLoadingToast();
            TextView copyFilesName = customDialog.findViewById(R.id.copyFilesName);

            // The list of picked items comes back as a serializable extra, and the cast to
            // ArrayList<MyFileItem> is unchecked.
            ArrayList<MyFileItem> selectedFiles = (ArrayList<MyFileItem>) data.getSerializableExtra("selectedFiles");
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                int totalSelectCount = selectedFiles.size();
                if (showLoadingToast) {
                    customDialog.setTotalCount(totalSelectCount);
                    customDialog.show();
                }

                ArrayList<JSONObject> files = new ArrayList<>();
                for (int i = 0; i < totalSelectCount; i++) {
                    Log.d("fjh", selectedFiles.get(i).getFileName());
                    Log.d("fjh", selectedFiles.get(i).getFileAbsPath());
                    Log.d("fjh", selectedFiles.get(i).getFileUri()+"");
                    File file = new File(selectedFiles.get(i).getFileAbsPath());
                    Uri uri = Uri.fromFile(file);
                    MyFileItem myFileItem = FileUtil.getMyFileItemFromUri(mContext, uri);
                    int finalI = i;
                    FileUtil.saveFileToTempDir(mContext, myFileItem, new FileUtil.SaveFileResultCallback<MyFileItem>() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onResult(MyFileItem newMyFileItem) {
                            copyFilesName.setText(myFileItem.getFileName() != null ? myFileItem.getFileName() : "");
                            customDialog.reduceCount();
                            if (newMyFileItem != null) {
                                if (newMyFileItem.getFileRaw().exists()) {
                                    files.add(FileUtil.buildResultFileInfo(mContext, newMyFileItem));
                                } else {
                                    Log.d("fjh", "onResult:文件不存在 ");
                                }
                            } else {
                                Log.d("fjh", "onResult:File is null");
                            }
                            // As with the system picker, success is sent only when every item has
                            // been copied and still exists; otherwise the last item sends a failure.
                            if (files.size() == totalSelectCount) {
                                customDialog.dismiss();

                                JSONObject uniappResult = new JSONObject();
                                uniappResult.put("files", files);
                                uniappResult.put("code", API_RESULT_SUCCESS_ERROR_CODE);
                                uniappResult.put("errMsg", "fileSelect:ok");
                                uniappResult.put("detail", "选取文件成功");
                                filePickerResultCallback.onResult(uniappResult);
                            } else if (finalI == totalSelectCount - 1) {
                                customDialog.dismiss();
                                JSONObject uniappResult = new JSONObject();
                                uniappResult.put("code", UNKNOWN_FAIL_ERROR_CODE);
                                uniappResult.put("errMsg", "fileSelect:fail");
                                uniappResult.put("detail", "文件复制失败");
                                filePickerResultCallback.onResult(uniappResult);
                            }
                        }
                    });
                }
            } else {
                // An absent or empty list is handed to the system-picker handler with the same
                // intent. That handler then looks for ClipData or a data URI instead.
                handleFileSelectNativePickerResult(resultCode, data, filePickerResultCallback);
            }
        } else {
            // The custom picker's cancel is reported with the same code 1004 and message as a
            // system-picker cancel.
            JSONObject uniappResult = new JSONObject();
            uniappResult.put("code", CANCEL_SELECT_ERROR_CODE);
            uniappResult.put("errMsg", "fileSelect:fail");
            uniappResult.put("detail", "用户取消了选择");
            filePickerResultCallback.onResult(uniappResult);
        }
    }
}
