/*
 * Exposes file tools to the script side through the JS bridge: version lookup, custom and native
 * file pickers, external storage listing, a permission query and request, and sharing a file or
 * saving a copy into Downloads. Most entry methods do nothing unless the instance context is an
 * Activity. Several of them store their options and callback in static fields, which the
 * activity-result and permission-result handlers later use to reply. Picker flows build a
 * FileSelectUI, and onActivityResult sends its results back by request code. Because the callback
 * field is static, each new call replaces the callback that a pending flow will answer.
 */
package com.evlaza.fileselect;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Methods marked with UniJSMethod(uiThread = true) are called from script and run on the UI
 * thread. Every reply is a fastjson object with code, errMsg and detail, plus keys that depend on
 * the method.
 */
public class FileSelectModule extends UniDestroyableModule {
  /**
   * Sent back unchanged as "result" by getVersion.
   */
  String pluginVersion = "5.2.0";
  /**
   * Taken again from mUniSDKInstance on each entry call that sets it; shareFile and
   * reqCustomPickerPermission use it right away.
   */
  Context mContext;
  /**
   * Static, so every module instance shares it and the most recent call wins. No method in this
   * class reads it back, except isHaveSecurityScopeGrant within the same call.
   */
  static JSONObject options_temp;
  /**
   * The callback that onActivityResult and onRequestPermissionsResult answer. Any later entry call
   * that sets it redirects a pending reply to the newer caller.
   */
  static UniJSCallback jsCallback_temp;
  /**
   * Set only by showPicker and showNativePicker. The picker branches of onActivityResult call
   * methods on it, so they rely on a picker having been opened first from this instance.
   */
  FileSelectUI selectUI;

  @UniJSMethod(uiThread = true)
  public void getVersion(JSONObject options, UniJSCallback jsCallback){
    // If the context is not an Activity, the callback is never invoked, so the script side gets no
    // answer at all.
    if (mUniSDKInstance.getContext() instanceof Activity) {
      options_temp = options;
      jsCallback_temp = jsCallback;
      mContext = mUniSDKInstance.getContext();
      JSONObject result = new JSONObject();
      result.put("code", FileSelectUI.API_RESULT_SUCCESS_ERROR_CODE);
      result.put("result", pluginVersion);
      result.put("errMsg", "getVersion:success");
      result.put("detail", "获取版本信息成功");
      jsCallback.invoke(result);
    }
  }

  @UniJSMethod(uiThread = true)
  public void showPicker(JSONObject options, UniJSCallback jsCallback) {
    if (mUniSDKInstance.getContext() instanceof Activity) {
      options_temp = options;
      jsCallback_temp = jsCallback;
      mContext = mUniSDKInstance.getContext();
      Log.d("fjh", "targetSdkVersion: " + mContext.getApplicationInfo().targetSdkVersion);
      Log.d("fjh", "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
      // A new FileSelectUI is built for every call. show receives the callback directly instead of
      // going through the static field.
      selectUI = new FileSelectUI(mContext, options);
      selectUI.show(jsCallback);
    }
  }

  @UniJSMethod(uiThread = true)
  public void showNativePicker(JSONObject options, UniJSCallback jsCallback) {
    if (mUniSDKInstance.getContext() instanceof Activity) {
      options_temp = options;
      jsCallback_temp = jsCallback;
      mContext = mUniSDKInstance.getContext();
      selectUI = new FileSelectUI(mContext, options);
      // No callback is passed here. The picker's result comes back through onActivityResult with
      // FILE_SELECT_NATIVE_PICKER_REQUEST_CODE and is answered through jsCallback_temp.
      selectUI.showNativePicker();
    }
  }

  @UniJSMethod(uiThread = true)
  public void getAllExternalStorage(JSONObject options, UniJSCallback jsCallback) {
    if (mUniSDKInstance.getContext() instanceof Activity) {
      // This method leaves the static fields alone. A null array from FileUtil produces the fail
      // reply below.
      String[] allExternalStoragePath = FileUtil.getAllExternalStoragePath(mUniSDKInstance.getContext());
      if (allExternalStoragePath != null) {
        JSONObject result = new JSONObject();
        result.put("storages", allExternalStoragePath);
        result.put("code", FileSelectUI.API_RESULT_SUCCESS_ERROR_CODE);
        result.put("errMsg", "allExternalStorage:ok");
        result.put("detail", "获取外接存储设备成功");
        jsCallback.invoke(result);
      } else {
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
        result.put("errMsg", "allExternalStorage:fail");
        result.put("detail", "获取外接存储设备失败");
        jsCallback.invoke(result);
      }
    }
  }

  @UniJSMethod(uiThread = true)
  public void isHaveSecurityScopeGrant(JSONObject options, UniJSCallback jsCallback) {
    if (mUniSDKInstance.getContext() instanceof Activity) {
      options_temp = options;
      jsCallback_temp = jsCallback;
      mContext = mUniSDKInstance.getContext();

      // A missing "type" key falls back to FILE_PERMISSION. Any other value still returns the
      // success code, but "result" then holds an error text instead of "yes" or "no".
      String type = "FILE_PERMISSION";
      if (options_temp.getString("type") != null) {
        type = options_temp.getString("type");
      }
      JSONObject result = new JSONObject();
      String grantedResult = "";

      switch (type) {
        case "FILE_PERMISSION":
          grantedResult = PermissionUtil.isStoragePermissionGranted(mContext, false) ? "yes" : "no";
          break;
        default:
          grantedResult = "type字段配置错误";
          break;
      }

      result.put("code", FileSelectUI.API_RESULT_SUCCESS_ERROR_CODE);
      result.put("type", type);
      result.put("result", grantedResult);
      result.put("errMsg", "permissionQuery:ok");
      result.put("detail", "文件相关权限查询成功");
      jsCallback.invoke(result);
    }
  }

  @UniJSMethod(uiThread = true)
  public void shareFile(JSONObject options, UniJSCallback jsCallback) {
    if (mUniSDKInstance.getContext() instanceof Activity) {
      options_temp = options;
      jsCallback_temp = jsCallback;
      mContext = mUniSDKInstance.getContext();

      String fileAbsPath = options.getString("fileAbsPath"); //文件路径
      String targetApp = options.getString("targetApp"); //要分享到的应用包名
      Log.d("fjh", String.valueOf(fileAbsPath));
      // A missing or empty path fails here, before the file system is touched.
      if (fileAbsPath == null || "".equals(fileAbsPath)) {
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
        result.put("errMsg", "shareFile:fail");
        result.put("detail", "参数配置错误，需要配置[fileAbsPath]");
        jsCallback_temp.invoke(result);
        return;
      }

      File file = new File(fileAbsPath);
      if (!file.exists()) {
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
        result.put("errMsg", "shareFile:fail");
        result.put("detail", "文件路径错误，[fileAbsPath]所在的文件不存在");
        jsCallback_temp.invoke(result);
        return;
      }

      try {
        Uri uri;
        // On API 24 and up the Uri comes from FileProvider, with the authority set to the package
        // name plus ".evlazaFileprovider". If no matching provider is found, getUriForFile throws,
        // and the outer catch reports a generic share failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 7.0以上版本
          uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".evlazaFileprovider", file);
        } else {
          uri = Uri.fromFile(file);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType(FileUtil.getMIMEType(file)); //此处可发送多种文件
        // Without this flag, the receiving app could not read the FileProvider Uri.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //授予接收方读取该Uri的权限
        // With a target package, the intent is limited to that app. resolveActivity checks that
        // some activity there can take it. When the chooser starts, no success reply is sent; only
        // the failure case calls back.
        if (targetApp != null && !"".equals(targetApp)) { //配置了要分享到的app包名
          share.setPackage(targetApp);

          if (share.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(Intent.createChooser(share, "Share via..."));
          } else {
            JSONObject result = new JSONObject();
            result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
            result.put("errMsg", "shareFile:fail");
            result.put("detail", "分享文件失败，没有找到合适的分享应用");
            jsCallback_temp.invoke(result);
          }
        } else { //没有配置要分享到的app包名，那就保存文件到下载目录
          // With no target package, the file is copied into the shared Downloads collection
          // through MediaStore, not shared.
          String fileName = options.getString("fileName"); //要保存的文件名
          String mimeType = options.getString("mimeType");
          String downloadSubPath = options.getString("downloadSubPath"); //下载子目录

          ContentValues values = new ContentValues();
          values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
          // The subpath is appended with no separator added. For example, "/reports" gives
          // "Download/reports". A null subpath stores the file directly in Download.
          values.put(MediaStore.Downloads.RELATIVE_PATH, downloadSubPath != null ? Environment.DIRECTORY_DOWNLOADS + downloadSubPath : Environment.DIRECTORY_DOWNLOADS);

          ContentResolver resolver = mContext.getContentResolver();

          // MediaStore.Downloads insertion is only done on API 29 and up. Older versions get a
          // fail reply.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Uri tempUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            if (tempUri != null) {
              // The source is read through the resolver using the Uri built above, which is a
              // FileProvider Uri on API 24 and up. The new Downloads entry is the destination.
              // Both streams are closed however the copy ends.
              try (InputStream inputStream = resolver.openInputStream(uri);
                   OutputStream outputStream = resolver.openOutputStream(tempUri)) {

                // Either stream can be null, so both are checked before copying.
                if (inputStream != null && outputStream != null) {
                  byte[] buffer = new byte[1024];
                  int length;
                  // read returns -1 at end of stream. The loop copies in 1024-byte chunks until
                  // then.
                  while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                  }
                  inputStream.close();
                  outputStream.close();
                  Log.e("fjh", "保存成功");
                  JSONObject result = new JSONObject();
                  result.put("code", FileSelectUI.API_RESULT_SUCCESS_ERROR_CODE);
                  result.put("errMsg", "shareFile:success");
                  result.put("detail", "保存文件到下载目录成功");
                  jsCallback_temp.invoke(result);
                } else {
                  JSONObject result = new JSONObject();
                  result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
                  result.put("errMsg", "shareFile:fail");
                  result.put("detail", "无法打开输入或输出流");
                  jsCallback_temp.invoke(result);
                }
              } catch (IOException e) {
                e.printStackTrace();
                Log.e("fjh", "保存文件时出错: " + e.getMessage());
                JSONObject result = new JSONObject();
                result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
                result.put("errMsg", "shareFile:fail");
                result.put("detail", "保存文件时出错");
                jsCallback_temp.invoke(result);
              }
            } else {
              Log.e("fjh", "插入Downloads时出错");
              JSONObject result = new JSONObject();
              result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
              result.put("errMsg", "shareFile:fail");
              result.put("detail", "插入Downloads时出错");
              jsCallback_temp.invoke(result);
            }
          } else {
            Log.e("fjh", "系统版本过低，不支持插入Downloads");
            JSONObject result = new JSONObject();
            result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
            result.put("errMsg", "shareFile:fail");
            result.put("detail", "系统版本过低，不支持插入Downloads");
            jsCallback_temp.invoke(result);
          }
        }
      } catch (Exception e) {
        Log.d("fjh", e.toString());
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
        result.put("errMsg", "shareFile:fail");
        result.put("detail", "分享文件失败");
        jsCallback_temp.invoke(result);
      }
    }
  }

  /**
   * Always replies with a failure. The detail text points callers to the framework's own settings
   * API instead.
   */
  @UniJSMethod(uiThread = true)
  public void gotoSetting(JSONObject options, UniJSCallback jsCallback) {
    JSONObject result = new JSONObject();
    result.put("code", FileSelectUI.UNKNOWN_FAIL_ERROR_CODE);
    result.put("errMsg", "gotoSetting:fail");
    result.put("detail", "已弃用，请使用uniapp官方提供的API：uni.openAppAuthorizeSetting");
    jsCallback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void reqCustomPickerPermission(JSONObject options, UniJSCallback jsCallback) {
    // Only the callback is stored here, not options. The answer comes later through one of the two
    // result handlers, depending on the API level.
    if (mUniSDKInstance.getContext() instanceof Activity) {
      mContext = mUniSDKInstance.getContext();
      jsCallback_temp = jsCallback;
      Activity activity = (Activity) mContext;
      Log.d("fjh", String.valueOf(Build.VERSION.SDK_INT));
      // From API 30 the all-files-access settings screen opens for this package. Its outcome
      // arrives in onActivityResult.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, FileSelectUI.CUSTOM_PICKER_PERMISSION_REQUEST_CODE);
      } else {
        // Below API 30 the runtime read and write permissions are requested. The answer arrives in
        // onRequestPermissionsResult, under the same request code as the settings path.
        PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FileSelectUI.CUSTOM_PICKER_PERMISSION_REQUEST_CODE);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results are routed by request code to the matching flow.
    if (FileSelectUI.FILE_SELECT_NATIVE_PICKER_REQUEST_CODE == requestCode) {
      // Both callbacks log the JSON and forward it. The keep-alive variant leaves the script
      // callback usable for more invocations.
      selectUI.handleFileSelectNativePickerResult(resultCode, data, new FileUtil.FilePickerResultCallback() {
        @Override
        public void onResult(JSONObject jsonObject) {
          Log.d("fjh", jsonObject.toJSONString());
          jsCallback_temp.invoke(jsonObject);
        }
        @Override
        public void onResultAndKeepAlive(JSONObject jsonObject) {
          Log.d("fjh", jsonObject.toJSONString());
          jsCallback_temp.invokeAndKeepAlive(jsonObject);
        }
      });
    } else if (FileSelectUI.CUSTOM_FILE_PICKER_SELECT_REQUEST_CODE == requestCode) {
      selectUI.handleFileSelectCustomPickerResult(resultCode, data, new FileUtil.FilePickerResultCallback() {
        @Override
        public void onResult(JSONObject jsonObject) {
          Log.d("fjh", jsonObject.toJSONString());
          jsCallback_temp.invoke(jsonObject);
        }
        @Override
        public void onResultAndKeepAlive(JSONObject jsonObject) {
          Log.d("fjh", jsonObject.toJSONString());
          jsCallback_temp.invokeAndKeepAlive(jsonObject);
        }
      });
    } else if (FileSelectUI.GRANT_READ_DATA_REQUEST_CODE == requestCode || FileSelectUI.APPDATA_FILE_SELECT_REQUEST_CODE == requestCode) {
      // 这些请求码不做处理
    } else if (FileSelectUI.CUSTOM_PICKER_PERMISSION_REQUEST_CODE == requestCode) {
      Log.d("fjh", "MANAGE_APP_ALL_FILES_PERMISSION_REQUEST_CODE: ");
      // resultCode is not checked. Whether access was granted is read directly through
      // isExternalStorageManager.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (Environment.isExternalStorageManager()) {
          JSONObject result = new JSONObject();
          result.put("code", FileSelectUI.API_RESULT_SUCCESS_ERROR_CODE);
          result.put("errMsg", "reqPermissions:success");
          result.put("detail", "管理所有文件权限已开启");
          jsCallback_temp.invoke(result);
        } else {
          JSONObject result = new JSONObject();
          result.put("code", FileSelectUI.READ_AND_WRITE_PERMISSION_FAIL_ERROR_CODE);
          result.put("errMsg", "reqPermissions:fail");
          result.put("detail", "管理所有文件权限未开启");
          jsCallback_temp.invoke(result);
        }
      } else {
        // Below API 30 this branch always reports failure. On those versions the request went
        // through runtime permissions, which reply in onRequestPermissionsResult.
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.READ_AND_WRITE_PERMISSION_FAIL_ERROR_CODE);
        result.put("errMsg", "reqPermissions:fail");
        result.put("detail", "管理所有文件权限未开启");
        jsCallback_temp.invoke(result);
      }
    } else {
      // Request codes this module does not own go to the base class.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == FileSelectUI.CUSTOM_PICKER_PERMISSION_REQUEST_CODE) {
      // A false result sends the denied reply. Otherwise the reply reports that read and write
      // access is on.
      Boolean isAllGranted = PermissionUtil.checkPermission(permissions, grantResults);
      if (!isAllGranted) {
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.READ_AND_WRITE_PERMISSION_FAIL_ERROR_CODE);
        result.put("errMsg", "reqPermissions:fail");
        result.put("detail", "文件读写权限被拒绝");
        jsCallback_temp.invoke(result);
      } else {
        JSONObject result = new JSONObject();
        result.put("code", FileSelectUI.API_RESULT_SUCCESS_ERROR_CODE);
        result.put("errMsg", "reqPermissions:success");
        result.put("detail", "文件读写权限已开启");
        jsCallback_temp.invoke(result);
      }
    }
    // super is called for every request code, including the one handled above.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Nothing is released here. The static options and callback keep their last values after the
   * module is destroyed.
   */
  @Override
  public void destroy() {

  }

}
