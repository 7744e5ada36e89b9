package com.tool.interchange.ebookconverter;

import android.app.Application;

/**
 * Application-wide holder for the metadata and cover directories and the device key. MetaActivity
 * reaches it by casting getApplication().
 */
public class GlobalData extends Application {
    private static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private String metaDirOne;
    private String metaDirTwo;
    private String deviceKey;
    private String coverDirOne;
    private String coverDirTwo;

    public String getMetaDirOne() {
        return metaDirOne;
    }
    public void setMetaDirOne(String dir){
        this.metaDirOne = dir;
    }

    public String getMetaDirTwo() {
        return metaDirTwo;
    }
    public void setMetaDirTwo(String dir){
        this.metaDirTwo = dir;
    }

    public String getDeviceKey() {
        return deviceKey;
    }
    public void setDeviceKey(String key){
        this.deviceKey = key;
    }

    public String getCoverDirOne(){return this.coverDirOne;}
    public void setCoverDirOne(String dir){this.coverDirOne = dir;}

    public String getCoverDirTwo(){return this.coverDirTwo;}
    public void setCoverDirTwo(String dir){this.coverDirTwo = dir;}

    @Override
    public void onCreate() {
        // Every value starts as an empty string, so paths built by concatenation, such as
        // coverDirOne + name, hold no "null" before a setter runs.
        this.metaDirOne = "";
        this.metaDirTwo = "";
        this.deviceKey = "";
        this.coverDirOne = "";
        this.coverDirTwo = "";
        super.onCreate();
    }
}
