package com.tool.interchange.ebookconverter.utils;

/**
 * Folders that the local scan leaves out.
 */
public class PathHelper {

    /**
     * The apps' private folders under the storage root, this app's own books among them.
     */
    public static String toExcludeDir(String rootPath) {
        return rootPath + "/Android/data/";
    }
}
