/*
 * Robolectric tests of MainActivity's main screen: the first listing of the four example books and
 * their metadata, imports by "open with" and by the file manager, single selection, the format
 * picker, conversion into every format, the record list, metadata editing, open and share, rename,
 * delete, and the back key. Helpers tap rows, buttons inside rows and dialog buttons, and follow
 * the activity started next. Results are read from views and from MainActivity's static state,
 * such as inputMetaMap, outputMetaMap, historyResults, epubNames and isConverting. A
 * TemporaryFolder supplies source books outside the app's folders.
 */
package com.tool.interchange.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Gives each test its own scratch files, which serve as import sources outside the app's
     * folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects the adapter items, the full file names that also key inputMetaMap.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private static ListView books(MainActivity main) {
        return main.findViewById(R.id.MFileList);
    }

    /** Puts a book into the input folder before the app starts, as a past import did. */
    static File inputBook(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("InputBook"), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Tapping toggles the row, so calling this on a book that is already selected clears the
     * selection.
     */
    static void select(MainActivity main, String name) {
        Screens.tapRow(books(main), names(books(main)).indexOf(name));
    }

    /**
     * Picker rows go TXT, EPUB, MOBI, AZW, AZW3, PRC from row 0. The pause and resume lets the
     * main screen pick up the choice, as the Convert button's text shows.
     */
    static void chooseFormat(ActivityController<MainActivity> controller, int row) {
        controller.get().findViewById(R.id.Format).performClick();
        ConvertFormatActivity formats = Screens.follow(controller.get(), ConvertFormatActivity.class).get();
        Screens.tapRow(formats.findViewById(R.id.CFFileList), row);
        controller.pause().resume();
    }

    /** Presses Convert, continues past the tip if it shows, and waits for the batch to end. */
    static void convert(MainActivity main) {
        main.findViewById(R.id.Convert).performClick();
        // If isConverting is still false right after the click, the tip dialog is up, and its
        // positive button goes on with the conversion.
        if (!MainActivity.isConverting) {
            Screens.press(AlertDialog.BUTTON_POSITIVE);
        }
        Screens.waitUntil(() -> !MainActivity.isConverting);
    }

    @Test
    public void launchListsTheExampleBooksWithTheirMetadata() {
        MainActivity main = Screens.startMain().get();

        ListView files = books(main);
        // A fresh start lists exactly the four example books.
        assertEquals(4, files.getAdapter().getCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 4; ++i) {
            List<String> row = Screens.row(files, i);
            names.add(row.get(0));
            // The info line is a size with at most one decimal in B or KB, a newline, then
            // "yyyy-MM-dd HH:mm", for example "1.5 KB\n2024-01-31 09:05".
            assertTrue(row.get(1), row.get(1).matches("\\d+(\\.\\d)? (B|KB)\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        }
        assertEquals(Set.of("1.txt", "2.azw", "3.epub", "4.mobi"), names);
        // Binding the 3.epub row 40 times may raise Screens.openFiles() by fewer than 10, so open
        // files must not grow with each bind.
        int open = Screens.openFiles();
        for (int i = 0; i < 40; ++i) {
            Screens.row(files, names(files).indexOf("3.epub"));
        }
        assertTrue(Screens.openFiles() - open < 10);
        for (String book : new String[] {"2.azw", "3.epub", "4.mobi"}) {
            // The first character is the book's number, so "3.epub" expects the title "Example
            // book 3". 1.txt is left out of this check.
            assertEquals("Example book " + book.charAt(0), MainActivity.inputMetaMap.get(book).get("title"));
            assertEquals("1", MainActivity.inputMetaMap.get(book).get("cover_flag"));
        }
        // The converted folder row starts with "0 items", and the default target is MOBI.
        assertEquals(List.of("Converted folder", "0 items"), Screens.row(main.findViewById(R.id.MConverted), 0));
        assertEquals("Convert to MOBI", ((Button) main.findViewById(R.id.Convert)).getText().toString());
    }

    @Test
    public void openWithCopiesTheBookInAndListsItFirst() throws IOException {
        // The copy keeps the base name with its space and case, but lower-cases the extension:
        // "Sea Story.EPUB" becomes "Sea Story.epub".
        File book = Screens.exampleBook("3.epub", folder.newFile("Sea Story.EPUB"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);

        MainActivity main = Screens.startMain(view).get();

        assertEquals("Sea Story.epub", names(books(main)).get(0));
        assertTrue(new File(MainActivity.getInputDir() + "Sea Story.epub").isFile());
        assertEquals("Example book 3", MainActivity.inputMetaMap.get("Sea Story.epub").get("title"));
    }

    private static void importFromFileManager(MainActivity main, File picked) {
        main.findViewById(R.id.Import).performClick();
        Screens.tapInDialog(R.id.FileManager);
        // The file manager choice starts an ACTION_GET_CONTENT request for a result. receiveResult
        // answers it with the picked file's URI, as a file manager would.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.waitForProgress();
    }

    @Test
    public void fileManagerImportsUnderAFreeNameOnTop() throws IOException {
        MainActivity main = Screens.startMain().get();
        File book = Screens.exampleBook("4.mobi", folder.newFile("Tale.MOBI"));

        importFromFileManager(main, book);
        importFromFileManager(main, book);
        // A source that does not exist must leave nothing in the input folder.
        importFromFileManager(main, new File(folder.getRoot(), "missing.txt"));

        // The second import of Tale.MOBI is named Tale(1).mobi, and the newest import is listed
        // first. The list grows from 4 to 6.
        assertEquals(List.of("Tale(1).mobi", "Tale.mobi"), names(books(main)).subList(0, 2));
        assertEquals(6, books(main).getAdapter().getCount());
        assertEquals("Example book 4", MainActivity.inputMetaMap.get("Tale(1).mobi").get("title"));
        assertFalse(new File(MainActivity.getInputDir() + "missing.txt").exists());
    }

    @Test
    public void tappingRowsSelectsOneBookAtATime() {
        MainActivity main = Screens.startMain().get();
        FileListAdapter adapter = (FileListAdapter) books(main).getAdapter();
        // MSeparate shows the number of selected books, padded, and it is empty when nothing is
        // selected.
        TextView count = main.findViewById(R.id.MSeparate);

        Screens.tapRow(books(main), 0);
        assertEquals(List.of(adapter.getItem(0)), adapter.getSelectedFiles());
        assertEquals("1", count.getText().toString().trim());

        Screens.tapRow(books(main), 1);
        // A tap on another row replaces the selection rather than adding to it.
        assertEquals(List.of(adapter.getItem(1)), adapter.getSelectedFiles());

        Screens.tapRow(books(main), 1);
        assertTrue(adapter.getSelectedFiles().isEmpty());
        assertEquals("", count.getText().toString());
    }

    @Test
    public void formatPickerMarksTheFormatAndTheButtonFollows() {
        ActivityController<MainActivity> controller = Screens.startMain();
        MainActivity main = controller.get();

        main.findViewById(R.id.Format).performClick();
        ConvertFormatActivity formats = Screens.follow(main, ConvertFormatActivity.class).get();
        ListView list = formats.findViewById(R.id.CFFileList);
        assertEquals("MOBI", list.getAdapter().getItem(2));
        // Passing null builds a fresh row. The current format, MOBI, has a left icon on its
        // button, and EPUB has none.
        assertNotNull(((Button) list.getAdapter().getView(2, null, list).findViewById(R.id.CFOperate)).getCompoundDrawables()[0]);
        assertNull(((Button) list.getAdapter().getView(1, null, list).findViewById(R.id.CFOperate)).getCompoundDrawables()[0]);

        Screens.tapRow(list, 1);
        // One tap on a row closes the picker.
        assertTrue(formats.isFinishing());
        controller.pause().resume();

        // The choice is stored with its dot, as ".epub", under "convert_format" in the
        // "convert_tip" preferences.
        assertEquals(".epub", main.getSharedPreferences("convert_tip", Context.MODE_PRIVATE).getString("convert_format", ""));
        assertEquals("Convert to EPUB", ((Button) main.findViewById(R.id.Convert)).getText().toString());
    }

    @Test
    public void convertsTheSelectedBookIntoEveryFormat() throws IOException {
        inputBook("Sea Story.txt", "Sea Story\n\nThe boat left the harbour at dawn.\n");
        ActivityController<MainActivity> controller = Screens.startMain();
        MainActivity main = controller.get();

        // With no book selected, Convert shows the convert_ok_message dialog and starts nothing.
        main.findViewById(R.id.Convert).performClick();
        assertEquals(main.getString(R.string.convert_ok_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(MainActivity.isConverting);

        select(main, "Sea Story.txt");
        String[] formats = {"txt", "epub", "mobi", "azw", "azw3", "prc"};
        for (int row = 0; row < formats.length; ++row) {
            chooseFormat(controller, row);
            if (row == 0) {
                // The tip's "don't show again" converts, and the next presses convert at once.
                main.findViewById(R.id.Convert).performClick();
                Screens.press(AlertDialog.BUTTON_NEGATIVE);
                Screens.waitUntil(() -> !MainActivity.isConverting);
            } else {
                main.findViewById(R.id.Convert).performClick();
                // Once the tip is turned off, a click starts converting right away.
                assertTrue(MainActivity.isConverting);
                Screens.waitUntil(() -> !MainActivity.isConverting);
            }
            // An output name is the full input name plus the new extension: "Sea Story.txt" to
            // EPUB gives "Sea Story.txt.epub", and even TXT gives "Sea Story.txt.txt".
            String output = "Sea Story.txt." + formats[row];
            assertTrue(output, new File(RuntimeEnvironment.getApplication().getExternalFilesDir("OutputBook"), output).isFile());
            // Index 0 holds the latest result, and "0" marks success.
            assertEquals("0", MainActivity.historyResults.get(0));
            // The TXT output's title is not checked; every other format must carry the title "Sea
            // Story".
            if (row > 0) {
                assertEquals("Sea Story", MainActivity.outputMetaMap.get(output).get("title"));
            }
        }
        assertEquals(List.of("Converted folder", "1 items"), Screens.row(main.findViewById(R.id.MConverted), 0));

        select(main, "3.epub");
        chooseFormat(controller, 2);
        convert(main);
        select(main, "4.mobi");
        chooseFormat(controller, 1);
        convert(main);
        assertEquals("Example book 3", MainActivity.outputMetaMap.get("3.epub.mobi").get("title"));
        assertEquals("Example book 4", MainActivity.outputMetaMap.get("4.mobi.epub").get("title"));
        // Only the EPUB outputs are listed here; 3.epub.mobi is not.
        assertEquals(List.of("4.mobi.epub", "Sea Story.txt.epub"), MainActivity.epubNames);
    }

    @Test
    public void recordListsEveryTryNewestFirst() throws IOException {
        // The text inside is not a zip, so converting this EPUB fails and writes no output.
        inputBook("broken.epub", "not a zip file");
        MainActivity main = Screens.startMain().get();
        select(main, "3.epub");
        convert(main);
        select(main, "broken.epub");
        convert(main);
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("OutputBook"), "broken.epub.mobi").exists());

        main.findViewById(R.id.Record).performClick();
        RecordActivity record = Screens.follow(main, RecordActivity.class).get();
        ListView list = record.findViewById(R.id.RLFileList);
        // Newest try first. The row splits the output name at its last dot, so "broken.epub.mobi"
        // shows "broken.epub" and "mobi".
        assertEquals(List.of("broken.epub", "mobi"), Screens.row(list, 0));
        assertEquals(List.of("3.epub", "mobi"), Screens.row(list, 1));
        assertEquals(R.drawable.fail, resultIcon(list, 0));
        assertEquals(R.drawable.success, resultIcon(list, 1));
        // The successful output has a stored cover, so its row loads that cover every time the row
        // is bound.
        assertEquals("1", MainActivity.outputMetaMap.get("3.epub.mobi").get("cover_flag"));
        int open = Screens.openFiles();
        for (int i = 0; i < 40; ++i) {
            Screens.row(list, 1);
        }
        assertTrue(Screens.openFiles() - open < 10);
    }

    /**
     * Builds a fresh row and returns the resource id its left result icon was made from.
     */
    private static int resultIcon(ListView list, int row) {
        Button result = list.getAdapter().getView(row, null, list).findViewById(R.id.RLResult);
        return shadowOf(result.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Taps the operate button inside the named book's row, then picks the given item in the dialog
     * that opens.
     */
    private static void openSheet(MainActivity main, String name, int item) {
        Screens.tapInRow(books(main), names(books(main)).indexOf(name), R.id.MOperate);
        Screens.tapInDialog(item);
    }

    /**
     * The touch comes before setText, as a user's tap would.
     */
    private static void type(ListView list, int row, int id, String text) {
        EditText edit = list.getAdapter().getView(row, null, list).findViewById(id);
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        edit.setText(text);
    }

    @Test
    public void editMetadataWritesTheFieldsIntoTheBook() throws Exception {
        MainActivity main = Screens.startMain().get();

        openSheet(main, "3.epub", R.id.OperateEdit);
        Intent request = shadowOf(main).peekNextStartedActivity();
        // "1" marks an edit of a book in the input folder.
        assertEquals("1", request.getStringExtra("EditMetaFlag"));
        MetaActivity meta = Screens.follow(main, MetaActivity.class).get();
        ListView fields = meta.findViewById(R.id.EditMetaList);
        // The field list is filled after the activity starts, so the test waits for the adapter.
        Screens.waitUntil(() -> fields.getAdapter() != null);
        assertEquals("Example book 3", ((EditText) fields.getAdapter().getView(1, null, fields).findViewById(R.id.MetaValue)).getText().toString());

        // The quotes and comma must come back unchanged from the book.
        type(fields, 1, R.id.MetaValue, "Harbour \"Lights\", 2");
        // A field reached by the keyboard, with no touch on it, takes its own text.
        ((EditText) fields.getAdapter().getView(2, null, fields).findViewById(R.id.MetaValue)).setText("Ann Writer");
        // The description in row 8 uses the multi-line field, and its newline must survive.
        type(fields, 8, R.id.MetaValueD, "First line\nSecond line");
        meta.findViewById(R.id.MetaToolSave).performClick();
        Screens.waitUntil(meta::isFinishing);

        String path = MainActivity.getInputDir() + "3.epub";
        // getMetaData returns a JSON array whose first object is the book. The cover goes to a
        // scratch file so the app's covers stay untouched.
        JSONObject book = new JSONArray(MainActivity.getMetaData(path, MainActivity.getInputDir(), folder.newFile("c.png").getPath())).getJSONObject(0);
        assertEquals("Harbour \"Lights\", 2", book.getString("title"));
        assertEquals("Ann Writer", book.getString("creator"));
        assertEquals("First line\nSecond line", book.getString("description"));
        assertEquals("Harbour \"Lights\", 2", MainActivity.inputMetaMap.get("3.epub").get("title"));
    }

    @Test
    public void openAndShareHandTheBookToAnotherApp() {
        MainActivity main = Screens.startMain().get();
        Uri book = Uri.fromFile(new File(MainActivity.getInputDir() + "3.epub"));

        openSheet(main, "3.epub", R.id.OperateOpen);
        // Open and share both go through a chooser, so the real intent is read from EXTRA_INTENT.
        Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(book, open.getData());

        openSheet(main, "3.epub", R.id.OperateShare);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share carries the file URI in EXTRA_STREAM rather than as the intent's data.
        assertEquals(book, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void rename(MainActivity main, String from, String to) {
        openSheet(main, from, R.id.OperateRename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(to);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void renameRefusesATakenNameAndMovesCoverAndMetadata() {
        MainActivity main = Screens.startMain().get();
        String covers = RuntimeEnvironment.getApplication().getExternalFilesDir("InputCover") + "/";

        // "4.MOBI" collides with the listed 4.mobi, so a message dialog shows and 3.epub keeps its
        // name.
        rename(main, "3.epub", "4.MOBI");
        assertEquals(main.getString(R.string.file_rename_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(MainActivity.getInputDir() + "3.epub").exists());

        // The cover, named after the full file name plus ".png", and the metadata key move with
        // the book.
        rename(main, "3.epub", "Harbour.epub");
        Screens.waitForProgress();
        assertTrue(new File(MainActivity.getInputDir() + "Harbour.epub").isFile());
        assertTrue(new File(covers + "Harbour.epub.png").isFile());
        assertFalse(new File(covers + "3.epub.png").exists());
        assertEquals("Example book 3", MainActivity.inputMetaMap.get("Harbour.epub").get("title"));
        assertTrue(names(books(main)).contains("Harbour.epub"));

        // A rename may change the extension too, and the old key and cover must both be gone.
        rename(main, "4.mobi", "Four.azw");
        Screens.waitForProgress();
        assertFalse(MainActivity.inputMetaMap.containsKey("4.mobi"));
        assertEquals("Example book 4", MainActivity.inputMetaMap.get("Four.azw").get("title"));
        assertTrue(new File(covers + "Four.azw.png").isFile());
        assertFalse(new File(covers + "4.mobi.png").exists());
    }

    @Test
    public void deleteRemovesFileCoverAndMetadataAfterConfirming() {
        MainActivity main = Screens.startMain().get();
        File cover = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("InputCover"), "2.azw.png");
        assertTrue(cover.isFile());

        openSheet(main, "2.azw", R.id.OperateDelete);
        // The confirmation message names the file.
        assertEquals(main.getString(R.string.file_delete_message, "2.azw"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.waitForProgress();

        assertFalse(new File(MainActivity.getInputDir() + "2.azw").exists());
        assertFalse(cover.exists());
        assertFalse(MainActivity.inputMetaMap.containsKey("2.azw"));
        assertFalse(names(books(main)).contains("2.azw"));
    }

    @Test
    public void firstBackPressStaysOnTheScreen() {
        MainActivity main = Screens.startMain().get();
        // The key event is consumed, and the activity must not start finishing.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
    }
}
