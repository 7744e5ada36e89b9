package com.tool.interchange.ebookconverter;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a metadata map, keyed by file name, as one serializable extra.
 */
public class SerializableMap implements Serializable {
    private Map<String, Map<String, String>> map;

    public void setMap(Map<String, Map<String, String>> map) {
        this.map = map;
    }
}
