package com.tool.interchange.ebookconverter.bean;

import java.io.Serializable;

/**
 * Books listed by the local scan and kept by CollectionStore.
 */
public class Recommend {

    public static class RecommendBooks implements Serializable {
        public String _id;
        public String path;
        public String title;
        public String shortIntro;
        public boolean isFromSD;
    }
}
