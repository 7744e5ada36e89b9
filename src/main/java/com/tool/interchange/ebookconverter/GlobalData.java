package com.tool.interchange.ebookconverter;

import android.app.Application;

/**
 * Application-wide holder for the book, cover and temp directories. MetaActivity reaches it by
 * casting getApplication().
 */
public class GlobalData extends Application {
    private static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private String inputBookDir;
    private String outputBookDir;
    private String tempDir;
    private String inputCoverDir;
    private String outputCoverDir;

    public String getInputBookDir() {
        return inputBookDir;
    }
    public void setInputBookDir(String dir){
        this.inputBookDir = dir;
    }

    public String getOutputBookDir() {
        return outputBookDir;
    }
    public void setOutputBookDir(String dir){
        this.outputBookDir = dir;
    }

    public String getTempDir() {
        return tempDir;
    }
    public void setTempDir(String dir){
        this.tempDir = dir;
    }

    public String getInputCoverDir(){return this.inputCoverDir;}
    public void setInputCoverDir(String dir){this.inputCoverDir = dir;}

    public String getOutputCoverDir(){return this.outputCoverDir;}
    public void setOutputCoverDir(String dir){this.outputCoverDir = dir;}

    @Override
    public void onCreate() {
        // Every value starts as an empty string, so paths built by concatenation, such as
        // inputCoverDir + name, hold no "null" before a setter runs.
        this.inputBookDir = "";
        this.outputBookDir = "";
        this.tempDir = "";
        this.inputCoverDir = "";
        this.outputCoverDir = "";
        super.onCreate();
    }
}
