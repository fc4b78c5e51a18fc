/*
 * Holds one app's package name, label, version name, file length in bytes and a selection flag;
 * setters fill it and the list adapter reads it through the getters.
 */
package com.ralderex.apkshare;

public class ApkInfo {

    private String packageName, appName, versionName;
    private boolean isSelected = false;
    private long fileLength;

    public void setFileSize(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setSelected(boolean selected){
        this.isSelected = selected;
    }


    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Converts bytes to mebibytes and formats with two decimals in the default locale, e.g.
     * 5242880 bytes gives 5120.0 KB, then 5.00, shown as "5.00 MB".
     */
    public String getAppSize(){
        double kbSize = (float) fileLength / 1024.0;
        double mbSize = kbSize / 1024;
        String appSizeStr = String.format("%.2f",mbSize);
        appSizeStr += " MB";

        return appSizeStr;
    }

    /**
     * Boxes the stored byte count, unformatted.
     */
    public Long getAppSizeLong(){
        return this.fileLength;
    }

    public boolean getIsSelected(){
        return this.isSelected;
    }
}
