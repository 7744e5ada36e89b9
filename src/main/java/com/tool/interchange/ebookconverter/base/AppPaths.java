package com.tool.interchange.ebookconverter.base;

import android.os.Environment;

/**
 * Folders of the app under the external storage.
 */
public class AppPaths {
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/EbookConverter/cache/";
}
