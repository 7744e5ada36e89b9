package com.tool.interchange.ebookconverter.utils;

import android.content.Context;
import android.os.Environment;

/**
 * Keeps the root of the external storage. init and update both read it again.
 */
public class StorageHelper {
    private static String rootPath;

    public static void init(Context context) {
        update(context);
    }

    public static void update(Context context) {
        rootPath = Environment.getExternalStorageDirectory().getPath();
    }

    public static String getRootPath() {
        return rootPath;
    }
}
