/*
 * Holds the picker's settings as one shared instance for the whole process: start folder,
 * multi-select flags, theme and colors, title, file-filter rules, and the hidden-file and
 * loading-toast switches. getInstance returns the instance kept by a nested holder class, which is
 * created when that class is first used. resetInstance swaps in a fresh instance with all
 * defaults, so references taken earlier keep the old values. FileListLoadTask reads it through
 * getInstance while it runs.
 */
package com.evlaza.fileselect;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 路由到插件的配置参数
 */
/*单例设计模式*/
public class CustomPickerConfig implements Serializable {
    /**
     * Evaluated once when the class loads. FileListLoadTask compares a start path with this string
     * by equals, so a path naming the same folder in another spelling, such as with a trailing
     * slash, is not treated as the root.
     */
    static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /*初始化时使用的根目录*/
    private String initRootPath;

    public String getInitRootPath() {
        return initRootPath;
    }

    public void setInitRootPath(String initRootPath) {
        this.initRootPath = initRootPath;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public Boolean getAllowMulti() {
        return isAllowMulti;
    }

    public void setAllowMulti(Boolean allowMulti) {
        isAllowMulti = allowMulti;
    }

    private Boolean isAllowMulti = false; // 允许多选


    public Boolean getMultiMode() {
        return isMultiMode;
    }

    public void setMultiMode(Boolean multiMode) {
        isMultiMode = multiMode;
    }

    private Boolean isMultiMode = false; // 多选模式

    private String theme = "auto"; // 主题

    private String navTextColor;
    private String navBarBgColor;
    private String listBgColor;

    /**
     * Passed unchanged to FileUtil.fileFilter for every plain file in a listing. It stays null
     * until setFilterConfig is called.
     */
    private JSONObject filterConfig; // 文件过滤配置


    private String pickerNavTitle; // 界面标题

    public String getNavTextColor() {
        return navTextColor;
    }

    public void setNavTextColor(String navTextColor) {
        this.navTextColor = navTextColor;
    }

    public String getNavBarBgColor() {
        return navBarBgColor;
    }

    public void setNavBarBgColor(String navBarBgColor) {
        this.navBarBgColor = navBarBgColor;
    }

    public String getListBgColor() {
        return listBgColor;
    }

    public void setListBgColor(String listBgColor) {
        this.listBgColor = listBgColor;
    }

    public JSONObject getFilterConfig() {
        return filterConfig;
    }

    public void setFilterConfig(JSONObject filterConfig) {
        this.filterConfig = filterConfig;
    }

    public String getPickerNavTitle() {
        return pickerNavTitle;
    }

    public void setPickerNavTitle(String pickerNavTitle) {
        this.pickerNavTitle = pickerNavTitle;
    }

    public boolean isShowHideFile() {
        return showHideFile;
    }

    public void setShowHideFile(boolean showHideFile) {
        this.showHideFile = showHideFile;
    }

    /**
     * FileListLoadTask reads this both when listing a folder and when counting each subfolder's
     * entries.
     */
    private boolean showHideFile = false;

    public boolean isShowLoadingToast() {
        return showLoadingToast;
    }

    public void setShowLoadingToast(boolean showLoadingToast) {
        this.showLoadingToast = showLoadingToast;
    }

    private boolean showLoadingToast = true; // 显示加载动画

    // 单例
    private CustomPickerConfig() {

    }

    private static final class SingletonHolder {
        /**
         * Not final so that resetInstance can replace it. The JVM initialises the holder class
         * lazily, on the first call to getInstance.
         */
        private static CustomPickerConfig singleton = new CustomPickerConfig();
    }

    public static CustomPickerConfig getInstance() {
        return SingletonHolder.singleton;
    }

    // 重置单例
    public static void resetInstance() {
        // The new instance carries only field defaults, for example showLoadingToast true, theme
        // "auto" and initRootPath null.
        SingletonHolder.singleton = new CustomPickerConfig();
    }

}
