/*
 * Finds e-book files through the media store and lets the user copy one into the app's input
 * folder. onCreate wires the close button and binds a RecommendAdapter to the books list.
 * startScan then shows a loading dialog and runs scanLocalBooks on a worker thread. Matches are
 * appended on the main thread, and a delayed message 4 to SCMessageHandler dismisses the dialog
 * and refreshes the list. Tapping a row asks for confirmation, and importFile picks a name not
 * used under MainActivity.getInputDir() or in MainActivity.pendingImportFiles before copying.
 */
package com.tool.interchange.ebookconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.tool.interchange.ebookconverter.utils.PathHelper;
import com.tool.interchange.ebookconverter.utils.StorageHelper;
import com.tool.interchange.ebookconverter.bean.Recommend;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SCActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * This list object is handed to RecommendAdapter in initList and again through setBooks after
     * a scan, and scanLocalBooks only appends to it, on the main thread.
     */
    private List<Recommend.RecommendBooks> books = new ArrayList<>();

    private ListView listView;
    RecommendAdapter bookAdapter;
    private Button closeButton;
    /**
     * Created while the activity is built on the main thread, so it handles messages there even
     * when they are sent from the scan thread. It holds the activity only weakly, so a pending
     * delayed message does not keep a finished activity reachable.
     */
    private final SCMessageHandler messageHandler = new SCMessageHandler(this);
    private Thread scanThread;

    // 对话框
    private Dialog scanDialog;

    /**
     * Styles the buttons of an AlertDialog that has already been shown; getButton gives null
     * before show(), which is why onItemClick calls this after dialog.show(). A buttonNum of 2
     * styles the positive and negative buttons; any other value styles only the positive one.
     */
    private void styleDialogButtons(AlertDialog dialog, int buttonNum){
        Button positiveButton;
        Button negativeButton;

        if(buttonNum == 2){
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextSize(18);
            positiveButton.setTextColor(Color.rgb(0, 128, 0));

            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextSize(18);
            negativeButton.setTextColor(Color.rgb(0, 128, 0));
        }else{
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextSize(18);
            positiveButton.setTextColor(Color.rgb(0, 128, 0));
        }
    }

    /**
     * Copies the file at oldPath into the input book folder under a name that is free in two
     * places, then flags MainActivity to reload and reserves the name. The base and the extension
     * are split at the last dot after extToLower has run.
     */
    private void importFile(String oldPath, String fileName){
        String name = fileName;
        String info;
        name = MainActivity.extToLower(name);
        int dotIndex = name.lastIndexOf(".");
        String nameToImport;
        String extension;
        // A name with no dot gets an empty extension, so "readme" is retried as "readme(1)",
        // "readme(2)" and so on.
        if(dotIndex == -1){
            nameToImport = name;
            extension = "";
        }else{
            nameToImport = name.substring(0, dotIndex);
            extension = name.substring(dotIndex, name.length());
        }

        // count only grows across both checks, so a numbered name rejected by either check is
        // never tried again. Example: with "novel.txt" on disk and "novel(1).txt" pending, the
        // loop tries novel.txt, then novel(1).txt, and settles on novel(2).txt.
        int count = 1;
        while(true){
            File tempFile = new File(MainActivity.getInputDir() + name);
            // 如果同名文件存在，则新名字为：原名+(编号)+扩展名
            if(tempFile.exists()){
                name = String.format("%s(%d)%s", nameToImport, count++, extension);
            }else{
                // 未发现同名文件，再在待处理文件列表中查找
                if(MainActivity.pendingImportFiles.contains(name)){
                    // 如果同名文件存在，则新名字为：原名+(编号)+扩展名
                    name = String.format("%s(%d)%s", nameToImport, count++, extension);
                }else{
                    // 两个列表都未找到同名文件，意味着该新名字是唯一的，可以使用
                    break;
                }
            }
        }

        // A return of 0 from copyFile is taken as success; only then are needsReload set and the
        // name added to pendingImportFiles, so a failed copy does not reserve the name.
        if(MainActivity.copyFile(oldPath, getGlobalData().getInputBookDir() + name) == 0){
            MainActivity.needsReload = true;
            MainActivity.pendingImportFiles.add(name);
            info = getResources().getString(R.string.scaning_import_success);
            Toast.makeText(SCActivity.this, String.format(info, name), Toast.LENGTH_SHORT).show();
        }else{
            info = getResources().getString(R.string.scaning_import_fail);
            Toast.makeText(SCActivity.this, String.format(info, name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cast needs the application object to be a GlobalData; any other application class makes
     * it throw ClassCastException.
     */
    private GlobalData getGlobalData(){
        return (GlobalData)getApplication();
    }

    /**
     * Static, so it holds no hidden reference to the activity; messages that arrive after the
     * activity has been collected are dropped by the null check below.
     */
    private static class SCMessageHandler extends Handler {
        private final WeakReference<SCActivity> activityRef;

        public SCMessageHandler(SCActivity activity) {
            activityRef = new WeakReference<SCActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SCActivity host = activityRef.get();
            if(host == null) {
                return;
            }

            // Only what == 4 is handled, which startScan posts once the scan returns; other codes
            // are ignored.
            switch (msg.what){
                case 4:
                    // The rows were already appended by scanLocalBooks's main-thread runnable, so
                    // this step only closes the loading dialog and redraws the list.
                    LoadingDialogHelper.dismissDialog(host.scanDialog);
                    host.bookAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private void initCloseButton(){
        closeButton = (Button) findViewById(R.id.SCClose);
        closeButton.setAllCaps(false);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on the scan thread. It queries the external files table for paths with a known e-book
     * ending that do not contain the excluded directory, builds one RecommendBooks per row into a
     * local list, and passes that batch to the main thread. The cursor is closed on both branches.
     */
    private void scanLocalBooks(){
        String[] projections = {
                /** MediaStore.Files.FileColumns._ID */
                MediaStore.Files.FileColumns._ID,
                /** MediaStore.Files.FileColumns.DATA */
                MediaStore.Files.FileColumns.DATA,
                /** MediaStore.Files.FileColumns.SIZE */
                MediaStore.Files.FileColumns.SIZE };

        // 获取内部存储路径并完善后得到排除目录
        StorageHelper.init(this);
        String selection = PathHelper.toExcludeDir(StorageHelper.getRootPath());
        // These arguments bind to the ? placeholders in selStatement in order: the first to "not
        // like" and the next eleven to one "like ?" each. Adding an extension needs both a new
        // argument and a new "or like ?" clause. SQLite LIKE ignores ASCII case, so ".TXT" also
        // matches "%.txt".
        String[] selectionArgs = new String[]{
                "%" + selection + "%",
                "%.txt", "%.epub", "%.mobi", "%.azw", "%.azw3", "%.azw4", "%.prc", "%.pdf",
                "%.html", "%.htm", "%.chm"};

        String selStatement = MediaStore.Files.FileColumns.DATA + " not like ? and ("
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? or "
                + MediaStore.Files.FileColumns.DATA + " like ? )";


        Cursor cursor = this.getContentResolver().query(Uri.parse("content://media/external/file"),
                projections, selStatement, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            final List<Recommend.RecommendBooks> found = new ArrayList<>();
            int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

            do{
                String path = cursor.getString(pathIndex);
                // The file name is everything after the last "/", so "/sdcard/Books/a.epub" gives
                // "a.epub". It becomes both _id and title, so two files with the same name in
                // different folders share an _id.
                String fileName = path.substring(path.lastIndexOf("/") + 1);

                Recommend.RecommendBooks book = new Recommend.RecommendBooks();
                book._id = fileName;
                book.path = path;
                book.title = fileName;
                book.shortIntro = MainActivity.fileInfo(path);
                book.isFromSD = true;
                found.add(book);
            }while(cursor.moveToNext());
            cursor.close();
            // The adapter's list changes on the main thread, together with its notification.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    books.addAll(found);
                    bookAdapter.setBooks(books);
                    bookAdapter.notifyDataSetChanged();
                }
            });
        }
        else{
            // No cursor, or a cursor with no matching rows: the adapter's books are cleared
            // instead of appended to.
            if (cursor != null) {
                cursor.close();
            }
            this.bookAdapter.clearBooks();
        }
        return;
    }

    /**
     * Must run before startScan, because the scan's runnable and the handler both use bookAdapter.
     */
    public void initList(){
        listView = (ListView) findViewById(R.id.SCFileList);
        listView.setOnItemClickListener(this);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        this.bookAdapter = new RecommendAdapter(this, this.books);
        listView.setAdapter(this.bookAdapter);
    }

    /**
     * The dialog is created before the thread starts, so scanDialog is set by the time message 4
     * can arrive.
     */
    public void startScan(){
        // 显示扫描对话框
        showScanDialog();

        // The scan runs off the main thread. Completion is posted to messageHandler after
        // MainActivity.msgShowTime.
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 扫描本地文件
                scanLocalBooks();

                // 本地文件扫描完成，发送消息通知主线程
                messageHandler.sendEmptyMessageDelayed(4, MainActivity.msgShowTime);
            }
        });
        scanThread.start();
    }

    /**
     * The returned dialog is stored in scanDialog so the handler can dismiss it when the scan
     * completes.
     */
    public void showScanDialog() {
        scanDialog = LoadingDialogHelper.showLoadingDialog(this, getResources().getString(R.string.scaning_local), false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.activity_sc);

        // The order matters: initList creates bookAdapter before startScan launches the code that
        // uses it.
        initCloseButton();
        initList();
        startScan();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Path and title are read when the row is tapped, so the import uses that row's file even
        // if the list changes while the dialog is open.
        final Recommend.RecommendBooks book = bookAdapter.getBook(position);
        final String title = book.title;
        final String path = book.path;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.convert_tip_title))
                .setMessage(String.format(getResources().getString(R.string.scaning_import), book.title))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importFile(path, title);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
        // Called after show() so that getButton returns real buttons.
        styleDialogButtons(dialog, 2);
    }
}
