/*
 * Drives the converted-books screen, OutputActivity, end to end through Robolectric. First, real
 * conversions are made from the main screen. Then the tests open the converted folder, filter it
 * by format and act on single rows through each row's action sheet. The results are checked in
 * three places: the files under the app's OutputBook and OutputCover directories, the rows of the
 * list, and MainActivity's static collections that cache names, infos and metadata. Those
 * collections must stay in step with the files after each rename, edit or delete.
 */
package com.tool.interchange.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutputScreenTest {

    /** Starts the app and converts each book to the format of its row in the format picker. */
    private static ActivityController<MainActivity> convert(String[] books, int[] formatRows) {
        ActivityController<MainActivity> controller = Screens.startMain();
        for (int i = 0; i < books.length; ++i) {
            // A book is selected only when it differs from the previous entry. So {"1.txt",
            // "1.txt"} with rows {1, 2} selects once and converts the same book to two formats.
            if (i == 0 || !books[i].equals(books[i - 1])) {
                MainScreenTest.select(controller.get(), books[i]);
            }
            MainScreenTest.chooseFormat(controller, formatRows[i]);
            MainScreenTest.convert(controller.get());
        }
        return controller;
    }

    /** Taps the converted-folder row of the main screen. */
    private static ActivityController<OutputActivity> openConvertedFolder(MainActivity main) {
        // Row 0 of the MConverted list is the converted-folder entry.
        Screens.tapRow(main.findViewById(R.id.MConverted), 0);
        return Screens.follow(main, OutputActivity.class);
    }

    private static List<String> listed(OutputActivity output) {
        ListView list = output.findViewById(R.id.OFileList);
        List<String> names = new ArrayList<>();
        // Names come from the adapter, so rows that are not laid out still count.
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private static void pickOutputFormat(ActivityController<OutputActivity> output, int row) {
        output.get().findViewById(R.id.OFormat).performClick();
        OutputFormatActivity formats = Screens.follow(output.get(), OutputFormatActivity.class).get();
        Screens.tapRow(formats.findViewById(R.id.OFFileList), row);
        // Picking a row must finish the picker. Pausing and resuming OutputActivity then brings
        // the list back with the chosen filter.
        assertTrue(formats.isFinishing());
        output.pause().resume();
    }

    private static String outputDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("OutputBook") + "/";
    }

    private static String coverDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("OutputCover") + "/";
    }

    @Test
    public void formatFilterChoosesTheListedBooksAndTheCount() {
        // Format row 1 produced the .epub and row 2 the .mobi. The folder opens filtered to MOBI,
        // the format converted last.
        ActivityController<MainActivity> main = convert(new String[] {"1.txt", "1.txt"}, new int[] {1, 2});
        ActivityController<OutputActivity> output = openConvertedFolder(main.get());
        assertEquals(List.of("1.txt.mobi"), listed(output.get()));
        assertEquals("MOBI", ((Button) output.get().findViewById(R.id.OFormat)).getText().toString());

        output.get().findViewById(R.id.OFormat).performClick();
        OutputFormatActivity formats = Screens.follow(output.get(), OutputFormatActivity.class).get();
        ListView rows = formats.findViewById(R.id.OFFileList);
        // In the output format picker, row 3 is MOBI. Its button carries a left drawable marking
        // the current filter.
        assertEquals("MOBI", rows.getAdapter().getItem(3));
        assertNotNull(((Button) rows.getAdapter().getView(3, null, rows).findViewById(R.id.CFOperate)).getCompoundDrawables()[0]);

        pickOutputFormat(output, 0);
        // Row 0 lists both formats, with the later conversion first. Row 1 matches neither book.
        assertEquals(List.of("1.txt.mobi", "1.txt.epub"), listed(output.get()));
        pickOutputFormat(output, 1);
        assertEquals(List.of(), listed(output.get()));

        main.pause().resume();
        // Back on the main screen, the folder count follows the filter picked in the output
        // screen, so it shows 0 items after row 1.
        assertEquals(List.of("Converted folder", "0 items"), Screens.row(main.get().findViewById(R.id.MConverted), 0));
    }

    private static void openSheet(OutputActivity output, String name, int item) {
        ListView list = output.findViewById(R.id.OFileList);
        // The row is found by its name in the listing. OOperate opens the action sheet, and item
        // is the id tapped inside it.
        Screens.tapInRow(list, listed(output).indexOf(name), R.id.OOperate);
        Screens.tapInDialog(item);
    }

    @Test
    public void editMetadataOfAConvertedBookWritesIntoIt() throws Exception {
        ActivityController<MainActivity> main = convert(new String[] {"1.txt"}, new int[] {1});
        OutputActivity output = openConvertedFolder(main.get()).get();

        openSheet(output, "1.txt.epub", R.id.OperateEdit);
        assertEquals("2", shadowOf(output).peekNextStartedActivity().getStringExtra("EditMetaFlag"));
        MetaActivity meta = Screens.follow(output, MetaActivity.class).get();
        ListView fields = meta.findViewById(R.id.EditMetaList);
        // MetaActivity fills its field list asynchronously, so the test waits for the adapter.
        Screens.waitUntil(() -> fields.getAdapter() != null);
        // Row 1 holds the title, prefilled from outputMetaMap for this book.
        EditText title = fields.getAdapter().getView(1, null, fields).findViewById(R.id.MetaValue);
        assertEquals(MainActivity.outputMetaMap.get("1.txt.epub").get("title"), title.getText().toString());

        title.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        title.setText("Harbour Lights");
        meta.findViewById(R.id.MetaToolSave).performClick();
        // Saving completes when MetaActivity finishes.
        Screens.waitUntil(meta::isFinishing);

        // Reading the title back from the file shows the edit reached the book. The cached title
        // and epubInfos entry 0 must match the file afterwards.
        String book = MainActivity.getMetaData(outputDir() + "1.txt.epub", outputDir(), coverDir() + "check.png");
        assertEquals("Harbour Lights", new JSONArray(book).getJSONObject(0).getString("title"));
        assertEquals("Harbour Lights", MainActivity.outputMetaMap.get("1.txt.epub").get("title"));
        assertEquals(MainActivity.fileInfo(outputDir() + "1.txt.epub"), MainActivity.epubInfos.get(0));
    }

    private static void rename(OutputActivity output, String from, String to) {
        openSheet(output, from, R.id.OperateRename);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(to);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void rowActionsOpenShareRenameAndDeleteAConvertedBook() {
        ActivityController<MainActivity> main = convert(new String[] {"1.txt", "4.mobi"}, new int[] {1, 1});
        OutputActivity output = openConvertedFolder(main.get()).get();
        // The later conversion, 4.mobi, is listed first.
        assertEquals(List.of("4.mobi.epub", "1.txt.epub"), listed(output));

        openSheet(output, "1.txt.epub", R.id.OperateOpen);
        // Open and share are wrapped in a chooser, so the real intent is its EXTRA_INTENT, and
        // both carry the book's file URI.
        Intent open = shadowOf(output).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(outputDir() + "1.txt.epub")), open.getData());
        openSheet(output, "1.txt.epub", R.id.OperateShare);
        Intent share = shadowOf(output).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(outputDir() + "1.txt.epub")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A new name with another extension is refused with file_rename_message_ext.
        rename(output, "1.txt.epub", "Sea.mobi");
        assertEquals(output.getString(R.string.file_rename_message_ext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // The message dialog is dismissed, so the next rename dialog becomes the latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // This name differs only in letter case from the existing 4.mobi.epub, and it gets the
        // file_rename_message refusal.
        rename(output, "1.txt.epub", "4.MOBI.epub");
        assertEquals(output.getString(R.string.file_rename_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After both refusals the book keeps its old name.
        assertTrue(new File(outputDir() + "1.txt.epub").isFile());

        // An accepted rename moves the book and its cover (the name plus ".png"). It also rekeys
        // outputMetaMap and renames the entry in both name lists.
        rename(output, "1.txt.epub", "Sea.epub");
        Screens.waitForProgress();
        assertTrue(new File(outputDir() + "Sea.epub").isFile());
        assertTrue(new File(coverDir() + "Sea.epub.png").isFile());
        assertEquals("1", MainActivity.outputMetaMap.get("Sea.epub").get("cover_flag"));
        assertEquals(List.of("4.mobi.epub", "Sea.epub"), MainActivity.epubNames);
        assertEquals(List.of("4.mobi.epub", "Sea.epub"), MainActivity.allBookNames);

        openSheet(output, "Sea.epub", R.id.OperateDelete);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // The delete worker is joined before the main looper runs. The list's row count must still
        // match its adapter, or ListView fails on its next layout.
        assertTrue(Screens.listInStepAfterWorker(output, "worker", output.findViewById(R.id.OFileList)));
        Screens.waitForProgress();
        assertFalse(new File(outputDir() + "Sea.epub").exists());
        assertFalse(new File(coverDir() + "Sea.epub.png").exists());
        assertFalse(MainActivity.outputMetaMap.containsKey("Sea.epub"));
        assertEquals(List.of("4.mobi.epub"), MainActivity.epubNames);
        assertEquals(List.of("4.mobi.epub"), MainActivity.allBookNames);
        // allBookInfos shrinks along with allBookNames, leaving one entry.
        assertEquals(1, MainActivity.allBookInfos.size());
        assertEquals(List.of("4.mobi.epub"), listed(output));
    }
}
