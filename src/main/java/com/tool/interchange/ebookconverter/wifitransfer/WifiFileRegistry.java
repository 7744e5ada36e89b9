package com.tool.interchange.ebookconverter.wifitransfer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Names of the books in the input folder: the transfer page lists them and an upload takes none
 * of them.
 */
public class WifiFileRegistry {
    private static final Set<String> files = new LinkedHashSet<>();

    public static synchronized void addFile(String name) {
        files.add(name);
    }

    public static synchronized boolean contains(String name) {
        return files.contains(name);
    }

    public static synchronized List<String> getFiles() {
        return new ArrayList<>(files);
    }
}
