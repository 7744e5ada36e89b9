package com.tool.interchange.ebookconverter.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serialized objects in a folder, one file named by each key.
 */
public class KeyValueStore {
    private final File dir;

    private KeyValueStore(File dir) {
        this.dir = dir;
    }

    public static KeyValueStore get(File dir) {
        dir.mkdirs();
        return new KeyValueStore(dir);
    }

    public void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * null when the key was never stored or its file cannot be read.
     */
    public Object getObject(String key) {
        File file = new File(dir, key);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
