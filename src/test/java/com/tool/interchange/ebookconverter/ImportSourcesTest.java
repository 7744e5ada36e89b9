/*
 * Robolectric tests of the three import sources: a scan of external storage shown in SCActivity,
 * the SecondActivity folder browser, and CollectionStore. Each test lays out files under the
 * emulated external storage with storageFile, drives the screens through Screens helpers, then
 * checks list rows, toasts, MainActivity.pendingImportFiles and the metadata map. The scan test's
 * imported names only reach the main list after the main screen pauses and resumes.
 */
package com.tool.interchange.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tool.interchange.ebookconverter.bean.Recommend;
import com.tool.interchange.ebookconverter.collection.CollectionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ImportSourcesTest {

    /**
     * The path is relative to the external storage root, and missing parent folders are made
     * first. For example, "Books/Old/b.txt" creates Books/Old.
     */
    private static File storageFile(String path, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Reads the first text of each row, which the tests treat as the row's title.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            titles.add(Screens.row(list, i).get(0));
        }
        return titles;
    }

    /**
     * The title must be in the list, since its index picks the row to tap before the dialog button
     * is pressed.
     */
    private static void answer(ListView list, String title, int button) {
        Screens.tapRow(list, titles(list).indexOf(title));
        Screens.press(button);
    }

    @Test
    public void scanListsBooksOutsideTheAppFoldersAndImportsTheTappedOne() throws IOException {
        // The MediaStoreProvider is registered under the "media" authority before the main screen
        // starts.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File epub = Screens.exampleBook("3.epub", storageFile("Books/a.epub", ""));
        File txt = storageFile("Download/b.txt", "A note.");
        // A file under Android/data must stay out of the scan, and so must d.jpg, as the assertion
        // below shows.
        storageFile("Android/data/other.app/files/c.txt", "private");
        storageFile("Pictures/d.jpg", "image");
        ActivityController<MainActivity> main = Screens.startMain();

        main.get().findViewById(R.id.Import).performClick();
        Screens.tapInDialog(R.id.ScanLocal);
        SCActivity scan = Screens.follow(main.get(), SCActivity.class).get();
        Screens.waitForProgress();
        ListView list = scan.findViewById(R.id.SCFileList);
        // Compared as sets, so the order of the scan results is not checked.
        assertEquals(Set.of("a.epub", "b.txt"), new HashSet<>(titles(list)));

        // Declining b.txt adds nothing, as the pendingImportFiles check below confirms.
        answer(list, "b.txt", AlertDialog.BUTTON_NEGATIVE);
        answer(list, "a.epub", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Imported a.epub", ShadowToast.getTextOfLatestToast());
        // The same book again gets "(1)" before its extension because a.epub is already taken.
        answer(list, "a.epub", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Imported a(1).epub", ShadowToast.getTextOfLatestToast());
        // With its source deleted, the next import of b.txt must fail and add no name.
        assertTrue(txt.delete());
        answer(list, "b.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not import b.txt", ShadowToast.getTextOfLatestToast());
        // Pending names are kept in import order, and failed or declined imports are absent.
        assertEquals(List.of("a.epub", "a(1).epub"), MainActivity.pendingImportFiles);

        scan.findViewById(R.id.SCClose).performClick();
        // The pause and resume is what brings the pending imports into the main list.
        main.pause().resume();
        Screens.waitForProgress();
        ListView books = main.get().findViewById(R.id.MFileList);
        assertEquals("a.epub", books.getAdapter().getItem(0));
        assertEquals("a(1).epub", books.getAdapter().getItem(1));
        // 6 is the four example books plus the two imports, and the imports come first.
        assertEquals(6, books.getAdapter().getCount());
        assertEquals("Example book 3", MainActivity.inputMetaMap.get("a.epub").get("title"));
        // The source still exists after its import.
        assertTrue(epub.isFile());
    }

    /**
     * Opens the browser one level deep at rootPath with an empty parent folder. setup() takes the
     * activity through create, start and resume.
     */
    private static SecondActivity browse(String rootPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("RootPath", rootPath).putExtra("ParentFolder", "").putExtra("WorkDepth", 1);
        return Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
    }

    @Test
    public void folderBrowserListsFoldersThenFilesAndGoesUpAndDown() throws IOException {
        // "12345" and "hello" are 5 bytes each, which is why note.txt's info starts with "5 B".
        storageFile("Books/a.epub", "12345");
        storageFile("Books/Old/b.txt", "old");
        storageFile("note.txt", "hello");
        String root = Environment.getExternalStorageDirectory().getPath();

        SecondActivity browser = browse(root + "/");
        ListView list = browser.findViewById(R.id.SFileList);
        View back = browser.findViewById(R.id.Back);
        // Folders come before files, so Books is first and the file note.txt is last. Only these
        // two ends are checked because the root may hold other entries.
        assertEquals("Books", Screens.row(list, 0).get(0));
        // Books holds two entries: a.epub and the Old folder.
        assertTrue(Screens.row(list, 0).get(1).startsWith("2 items\n"));
        List<String> last = Screens.row(list, list.getAdapter().getCount() - 1);
        assertEquals("note.txt", last.get(0));
        assertTrue(last.get(1).startsWith("5 B\n"));
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Tapping a folder opens it: the folder Old is listed before the file a.epub, the title
        // becomes the folder name and Back shows.
        Screens.tapRow(list, 0);
        assertEquals(List.of("Old", "a.epub"), titles(list));
        assertEquals("Books", ((TextView) browser.findViewById(R.id.STitle)).getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        assertEquals("Books", titles(list).get(0));
        assertTrue(titles(list).contains("note.txt"));
        assertEquals(View.INVISIBLE, back.getVisibility());

        // A root that does not exist falls back to the storage root, with the same rows, and its
        // folders open the same way.
        SecondActivity fallback = browse(root + "/missing/");
        ListView rootList = fallback.findViewById(R.id.SFileList);
        assertEquals(titles(list), titles(rootList));
        assertEquals(Screens.row(list, 0), Screens.row(rootList, 0));
        Screens.tapRow(rootList, 0);
        assertEquals(List.of("Old", "a.epub"), titles(rootList));
    }

    /**
     * The id is also the title, and the path is "/books/" plus the id.
     */
    private static Recommend.RecommendBooks book(String id) {
        Recommend.RecommendBooks book = new Recommend.RecommendBooks();
        book._id = id;
        book.title = id;
        book.path = "/books/" + id;
        return book;
    }

    @Test
    public void collectionKeepsEachBookOnceOnDisk() {
        CollectionStore store = CollectionStore.getInstance();
        // Before anything is added, the store returns null, not an empty list.
        assertNull(store.loadCollection());

        assertTrue(store.addBook(book("a.epub")));
        assertTrue(store.addBook(book("b.txt")));
        // Adding the same book again returns false and stores nothing.
        assertFalse(store.addBook(book("a.epub")));

        List<Recommend.RecommendBooks> kept = store.loadCollection();
        assertEquals(2, kept.size());
        // Books are kept in the order they were added.
        assertEquals("/books/a.epub", kept.get(0).path);
        assertTrue(store.containsBook("b.txt"));
        assertFalse(store.containsBook("c.mobi"));
    }
}
