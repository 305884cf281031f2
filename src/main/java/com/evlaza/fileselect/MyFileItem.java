/*
 * Holds one entry of the picker: its name, path, size, extension, MIME type, modification-time
 * string, directory flag, child count, selection and selectability flags, source Uri and File. A
 * static map shared by every item links extensions to icon drawables; addFileType fills it and
 * getFileTypeIcon reads it. Items are Serializable, and the transient Uri is left behind when they
 * are serialized.
 */
package com.evlaza.fileselect;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class MyFileItem implements Serializable {
    private String fileName;
    private String fileAbsPath;
    /**
     * Boxed, so it stays null until setDir is called; ListViewAdapter unboxes it when binding.
     */
    private Boolean isDir;
    private Long fileSize;
    private String lastUpdateTime;
    private String fileExtName;
    private int subFileCount;
    /**
     * Starts unchecked; ListViewAdapter shows it on the row checkbox.
     */
    private Boolean isSelected=false;
    /**
     * Defaults to true; only fileFilter sets it to false, when the file fails a name, extension or
     * size filter.
     */
    private boolean isAllowSelect = true;

    public boolean isAllowSelect() {
        return isAllowSelect;
    }

    public void setAllowSelect(boolean allowSelect) {
        isAllowSelect = allowSelect;
    }

    /**
     * Static, so every item shares it. Entries added through addFileType replace any earlier icon
     * for the same extension.
     */
    public static final HashMap<String,Integer> fileTypeIconMap = new HashMap<>();
    /**
     * Package-private, so only classes in this package can register icons.
     */
    static void addFileType(String fileExtName,int iconRes){
        fileTypeIconMap.put(fileExtName,iconRes);
    }
    public static final int ICON_RES_UNKNOWN = R.drawable.icon_file_default;
    /**
     * Any extension not in the map, null included, gives ICON_RES_UNKNOWN.
     */
    public static Integer getFileTypeIcon(String fileExtName){
        // Looks up the map twice, once to test for a match and once to return it.
        if(fileTypeIconMap.get(fileExtName)!=null){
            return fileTypeIconMap.get(fileExtName);
        }else{
            return ICON_RES_UNKNOWN;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return this.fileName;
    }

    public int getSubFileCount() {
        return subFileCount;
    }

    public void setSubFileCount(int subFileCount) {
        this.subFileCount = subFileCount;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Boolean getDir() {
        return isDir;
    }

    public void setDir(Boolean dir) {
        isDir = dir;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getFileAbsPath() {
        return fileAbsPath;
    }

    public void setFileAbsPath(String fileAbsPath) {
        this.fileAbsPath = fileAbsPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // Uri is not Serializable, so it is left out when the item is serialized.
    private transient Uri fileUri;

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileExtName() {
        return fileExtName;
    }

    public void setFileExtName(String fileExtName) {
        this.fileExtName = fileExtName;
    }

    public String getFileMime() {
        return fileMime;
    }

    public void setFileMime(String fileMime) {
        this.fileMime = fileMime;
    }

    private String fileMime;

    /**
     * File is Serializable, so unlike fileUri this field is kept when the item is serialized.
     */
    private File fileRaw;

    public File getFileRaw() {
        return fileRaw;
    }

    public void setFileRaw(File fileRaw) {
        this.fileRaw = fileRaw;
    }
}
