/*
 * Keeps the user's collection of recommended books as one serialized list under the "collection"
 * key of a key-value store in the app cache directory. Every call reloads or rewrites that whole
 * list, with nothing held in memory between calls, and addBook refuses a book whose _id is already
 * stored.
 */
package com.tool.interchange.ebookconverter.collection;

import com.tool.interchange.ebookconverter.base.AppPaths;
import com.tool.interchange.ebookconverter.bean.Recommend;
import com.tool.interchange.ebookconverter.cache.KeyValueStore;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CollectionStore {

    private static volatile CollectionStore instance;

    private CollectionStore() {
    }

    /**
     * Double-checked locking on the volatile field yields a single instance even when several
     * threads make the first call at once.
     */
    public static CollectionStore getInstance() {
        if (instance == null) {
            synchronized (CollectionStore.class) {
                if (instance == null) {
                    instance = new CollectionStore();
                }
            }
        }

        return instance;
    }

    public void saveCollection(List<Recommend.RecommendBooks> books) {
        // The list must be Serializable at runtime, as ArrayList is, or this cast throws.
        KeyValueStore.get(new File(AppPaths.CACHE_PATH)).put("collection", (Serializable) books);
    }

    public boolean addBook(Recommend.RecommendBooks newBook) {
        if (containsBook(newBook._id)) {
            return false;
        }

        // Reads the stored list again after containsBook has read it; a null result means nothing
        // was saved yet, so a new list is started.
        List<Recommend.RecommendBooks> books = loadCollection();
        if (books == null) {
            books = new ArrayList<>();
        }

        books.add(newBook);
        saveCollection(books);

        return true;
    }

    public boolean containsBook(String bookId) {
        List<Recommend.RecommendBooks> books = loadCollection();
        // Matches on _id only, so a different book object with the same _id counts as already
        // present.
        if (books != null && !books.isEmpty()) {
            for (Recommend.RecommendBooks book : books) {
                if (book._id.equals(bookId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public List<Recommend.RecommendBooks> loadCollection() {
        return (List<Recommend.RecommendBooks>) KeyValueStore.get(new File(AppPaths.CACHE_PATH)).getObject("collection");
    }
}
