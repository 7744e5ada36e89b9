/*
 * Checks the native-lib routines that MainActivity exposes as static methods, each through its
 * return value or the files it leaves behind. The routines covered are name and extension
 * handling, directory, copy and rename calls that report failure as a nonzero code, and metadata
 * read and write. Metadata comes back as a JSON array whose first object holds the fields plus
 * error_code. Each test works in a fresh TemporaryFolder, so no files carry over between tests.
 */
package com.tool.interchange.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The rules of native-lib that the app rests on, called as MainActivity's native methods. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namesSplitAtTheLastDot() {
        // The split is at the last dot, so "Sea.Story.EPUB" gives "EPUB" and not "Story.EPUB".
        // lowerExt and upperExt only change the case of that part.
        assertEquals("EPUB", MainActivity.getFileExt("Sea.Story.EPUB"));
        assertEquals("epub", MainActivity.lowerExt("Sea.Story.EPUB"));
        assertEquals("MOBI", MainActivity.upperExt(".mobi"));
        // extToLower lowercases only the extension, while lowerFile lowercases the whole name.
        assertEquals("Sea.Story.epub", MainActivity.extToLower("Sea.Story.EPUB"));
        assertEquals("sea.story.epub", MainActivity.lowerFile("Sea.Story.EPUB"));
        // With no dot the extension is empty, and extToLower hands the name back unchanged.
        assertEquals("", MainActivity.getFileExt("README"));
        assertEquals("README", MainActivity.extToLower("README"));
    }

    @Test
    public void fileOperationsReportFailure() throws Exception {
        String dir = folder.getRoot() + "/a/b/c";
        // mkDir creates the missing parents a and b too, and returns 0 again when the directory
        // already exists.
        assertEquals(0, MainActivity.mkDir(dir));
        assertTrue(new File(dir).isDirectory());
        assertEquals(0, MainActivity.mkDir(dir));

        File book = folder.newFile("book.txt");
        Files.write(book.toPath(), new byte[2048]);
        // 2048 bytes over 1024 gives "2.0 KB", which fileInfo puts on its first line.
        assertTrue(MainActivity.fileInfo(book.getPath()).startsWith("2.0 KB\n"));
        assertEquals(0, MainActivity.copyFile(book.getPath(), dir + "/copy.txt"));
        assertEquals(2048, new File(dir + "/copy.txt").length());
        // Copying from a missing source must fail with a nonzero code and must not create an empty
        // destination.
        assertNotEquals(0, MainActivity.copyFile(folder.getRoot() + "/missing.txt", dir + "/none.txt"));
        assertFalse(new File(dir + "/none.txt").exists());
        assertNotEquals(0, MainActivity.renameFile(folder.getRoot() + "/missing.txt", dir + "/none.txt"));
        // A missing file yields an empty string rather than an error code.
        assertEquals("", MainActivity.fileInfo(folder.getRoot() + "/missing.txt"));
    }

    @Test
    public void unreadableBooksGiveAnErrorAndNoOutput() throws Exception {
        File broken = folder.newFile("broken.epub");
        Files.writeString(broken.toPath(), "not a zip file");
        String temp = folder.newFolder("temp") + "/";

        String missing = folder.getRoot() + "/missing.epub";
        // Even on failure the result is a JSON array, with a nonzero error_code and no metadata
        // fields.
        String failed = MainActivity.getMetaData(missing, temp, temp + "cover.png");
        JSONObject meta = new JSONArray(failed).getJSONObject(0);
        assertNotEquals("0", meta.getString("error_code"));
        assertFalse(meta.has("title"));
        // A failed read must not leave an entry for the name in inputMetaMap.
        MainActivity.parseMetaJson(failed, "missing.epub", 1);
        assertFalse(MainActivity.inputMetaMap.containsKey("missing.epub"));

        // The text file is not a zip, so conversion fails, and no partial output file may remain.
        assertNotEquals(0, MainActivity.convertBook(broken.getPath(), temp + "broken.epub.azw", temp));
        assertFalse(new File(temp + "broken.epub.azw").exists());
    }

    @Test
    public void savedMetadataDecodesTheJsonThatMetaActivitySends() throws Exception {
        File book = Screens.exampleBook("3.epub", folder.newFile("book.epub"));
        String temp = folder.newFolder("temp") + "/";
        String json = "{\"title\":\"The \"Sea\" \\u00e9\",\"creator\":\"Ann\",\"identifier_ISBN\":\"9780306406157\","
                + "\"identifier_ASIN\":\"B00SEA\",\"date_publication\":\"2020-01-02\",\"language\":\"fra\","
                + "\"publisher\":\"Pier\nPress\",\"description\":\"one\\\\ntwo\"}";

        // setMetaData returns 0 on success and writes the fields into the book file itself.
        assertEquals(0, MainActivity.setMetaData(book.getPath(), temp, json));

        JSONObject meta = new JSONArray(MainActivity.getMetaData(book.getPath(), temp, temp + "cover.png")).getJSONObject(0);
        assertEquals("The \"Sea\" é", meta.getString("title"));
        assertEquals("Ann", meta.getString("creator"));
        assertEquals("9780306406157", meta.getString("identifier_ISBN"));
        assertEquals("B00SEA", meta.getString("identifier_ASIN"));
        // Only the prefix is checked, so a time part added to the stored date still passes.
        assertTrue(meta.getString("date_publication").startsWith("2020-01-02"));
        assertEquals("fra", meta.getString("language"));
        assertEquals("Pier\nPress", meta.getString("publisher"));
        assertEquals("one\ntwo", meta.getString("description"));
        // The example book's cover flag still reads "1" after the other fields are rewritten.
        assertEquals("1", meta.getString("cover_flag"));
    }
}
