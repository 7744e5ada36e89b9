/*
 * Loads one book's cached metadata into an editable list and writes edits back through
 * MainActivity's static helpers and caches. onCreate reads the intent and sets coverPath and
 * hasCover. startLoad then fills fieldValues and fieldLabels on loadThread and posts message 1,
 * whose handler builds the list on the main thread. Saving reads the adapter on saveThread, sends
 * JSON to MainActivity.setMetaData, refreshes the static meta maps and info lists when it returns
 * 0, and posts message 2 to close. Both threads post to uiHandler after MainActivity.msgShowTime,
 * and each message dismisses the dialog opened just before its thread started.
 */
package com.tool.interchange.ebookconverter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Edits one book's metadata. The intent gives the book name and a flag. "1" selects inputMetaMap
 * with the input cover and book directories; any other value selects outputMetaMap with the output
 * ones.
 */
public class MetaActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,MetaListAdapter.MetaClickListener  {

    /**
     * Created by initList when message 1 is handled. saveMetaData reads the edited values from it,
     * so a save needs the load to have finished.
     */
    MetaListAdapter listAdapter;

    /**
     * Built while the activity is constructed on the main thread, so the handler uses that
     * thread's looper and handleMessage can touch views.
     */
    private final MetaActivity.UiHandler uiHandler = new MetaActivity.UiHandler(this);

    /**
     * Value indexes, in the order loadMetaFields adds them to fieldValues. fieldLabels starts with
     * an extra cover label, so the title label is at 1 while FIELD_TITLE is 0.
     */
    public static int FIELD_TITLE = 0;
    public static int FIELD_CREATOR = 1;
    public static int FIELD_ISBN = 2;
    public static int FIELD_ASIN = 3;
    public static int FIELD_DATE = 4;
    public static int FIELD_LANGUAGE = 5;
    public static int FIELD_PUBLISHER = 6;
    public static int FIELD_DESCRIPTION = 7;

    private String bookName;
    private String bookKey;
    private String editFlag;

    private String title;
    private String creator;
    private String isbn;
    private String asin;
    private String datePublication;
    private String language;
    private String publisher;
    private String description;
    /**
     * Set by loadCoverPath in onCreate and passed to MetaListAdapter by initList.
     */
    private String coverPath;
    private boolean hasCover;

    /**
     * loadMetaFields appends 8 values and 9 labels to these on loadThread; the capacity of 10 is
     * only a starting size.
     */
    private ArrayList<String> fieldLabels = new ArrayList<>(10);
    private ArrayList<String> fieldValues = new ArrayList<>(10);

    private Button closeButton;
    private Button saveButton;

    private Thread saveThread;
    private Thread loadThread;

    private ListView metaList;

    private Dialog loadingDialog;
    private Dialog savingDialog;

    private GlobalData getGlobalData() {
        return (GlobalData) getApplication();
    }

    /**
     * Does nothing when editFlag is null, leaving coverPath null and hasCover false. The path
     * joins the cover directory, the book name and .png with no separator, so covers/ and a.epub
     * give covers/a.epub.png. hasCover becomes true only when the cached entry exists and its
     * cover_flag is exactly "1".
     */
    private void loadCoverPath() {
        if (editFlag != null) {
            if (editFlag.equals("1")) {
                coverPath = getGlobalData().getInputCoverDir()+bookName+".png";
                Map<String,Map<String,String>> map = MainActivity.inputMetaMap;
                Map<String,String> meta = map.get(bookName);
                this.hasCover = false;
                if (meta != null) {
                    String flag = meta.get("cover_flag");
                    if (flag != null && flag.equals("1")) {
                       this.hasCover = true;
                    }
                }
            } else {
                coverPath = getGlobalData().getOutputCoverDir()+bookName+".png";
                Map<String,Map<String,String>> map = MainActivity.outputMetaMap;
                Map<String,String> meta = map.get(bookName);
                this.hasCover = false;
                if (meta != null) {
                    String flag = meta.get("cover_flag");
                    if (flag != null && flag.equals("1")) {
                        this.hasCover = true;
                    }
                }
            }
        }
    }

    /**
     * Each field starts empty, so a book with no cached entry shows blank values. A key missing
     * from an existing entry still comes back null from meta.get.
     */
    private void clearFields() {
        this.bookKey = "";
        this.title = "";
        this.creator = "";
        this.isbn = "";
        this.asin = "";
        this.datePublication = "";
        this.language = "";
        this.publisher = "";
        this.description = "";
    }

    /**
     * Runs on loadThread. Unlike loadCoverPath, it calls editFlag.equals without a null check, so
     * the EditMetaFlag extra must be present.
     */
    private void loadMetaFields() {
        this.clearFields();

        if (editFlag.equals("1")) {
            if (this.bookName != null) {
                Map<String, Map<String, String>> map = MainActivity.inputMetaMap;
                Map<String, String> meta = map.get(this.bookName);
                if (meta != null) {
                    this.title = meta.get("title");
                    this.creator = meta.get("creator");
                    this.isbn = meta.get("identifier_ISBN");
                    this.asin = meta.get("identifier_ASIN");
                    this.datePublication = meta.get("date_publication");
                    this.language = meta.get("language");
                    this.publisher = meta.get("publisher");
                    this.description = meta.get("description");
                }
            }
        } else {
            if (this.bookName != null) {
                Map<String, Map<String, String>> map = MainActivity.outputMetaMap;
                Map<String, String> meta = map.get(this.bookName);
                if (meta != null) {
                    this.title = meta.get("title");
                    this.creator = meta.get("creator");
                    this.isbn = meta.get("identifier_ISBN");
                    this.asin = meta.get("identifier_ASIN");
                    this.datePublication = meta.get("date_publication");
                    this.language = meta.get("language");
                    this.publisher = meta.get("publisher");
                    this.description = meta.get("description");
                }
            }
        }
        // Appended in FIELD_ index order; saveMetaData later reads the edited values back from the
        // adapter with the same indexes.
        this.fieldValues.add(this.title);
        this.fieldValues.add(this.creator);
        this.fieldValues.add(this.isbn);
        this.fieldValues.add(this.asin);
        this.fieldValues.add(this.datePublication);
        this.fieldValues.add(this.language);
        this.fieldValues.add(this.publisher);
        this.fieldValues.add(this.description);

        // Nine labels: the cover label first, then one for each value in the same order.
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_cover));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_title));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_author));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_isbn));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_asin));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_date));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_language));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_publisher));
        this.fieldLabels.add(getResources().getString(R.string.operate_edit_description));
    }

    private void initCloseButton() {
        this.closeButton = (Button) findViewById(R.id.MetaToolClose);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the soft keyboard from the window before finishing, as message 2 also does
                // after a save.
                hideKeyboard();
                finish();
            }
        });
    }

    private void initSaveButton() {
        this.saveButton = (Button) findViewById(R.id.MetaToolSave);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSaveThread();
            }
        });
    }

    private void startSaveThread() {
        // Copied into finals for the anonymous Runnable. The saving dialog, type 2, opens on the
        // main thread before the thread starts, and message 2 dismisses it.
        final String bookName = this.bookName;
        final String editFlag = this.editFlag;
        showProgressDialog(2);
        this.saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveMetaData(bookName, editFlag);
            }
        });
        this.saveThread.start();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Escapes backslashes and double quotes, so the text can stand inside a JSON string.
     */
    private static String jsonText(String text) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would be doubled too.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Runs on saveThread. Writes the edited values as JSON through MainActivity.setMetaData. On 0,
     * it re-reads the metadata, replaces the cached entry and updates the info lists. Type 1 is the
     * input set and 2 the output set.
     */
    public int saveMetaData(String bookName,String editFlag) {
        String coverDir,bookPath;
        int type = 0;
        if (editFlag.equals("1")) {
            coverDir = getGlobalData().getInputCoverDir();
            bookPath = getGlobalData().getInputBookDir();
            type = 1;
        } else {
            coverDir = getGlobalData().getOutputCoverDir();
            bookPath = getGlobalData().getOutputBookDir();
            type = 2;
        }
        // No separator is added, so the book directory must end with one; books/ and a.epub give
        // books/a.epub.
        bookPath += bookName;
        String tempPath = getGlobalData().getTempDir();

        // The fields loaded earlier are not used here; every value comes from the adapter by its
        // FIELD_ index.
        String title = jsonText(listAdapter.getValue(FIELD_TITLE));
        String creator = jsonText(listAdapter.getValue(FIELD_CREATOR));
        String isbn = jsonText(listAdapter.getValue(FIELD_ISBN));
        String asin = jsonText(listAdapter.getValue(FIELD_ASIN));
        String date = jsonText(listAdapter.getValue(FIELD_DATE));
        String language = jsonText(listAdapter.getValue(FIELD_LANGUAGE));
        String publisher = jsonText(listAdapter.getValue(FIELD_PUBLISHER));
        String description = jsonText(listAdapter.getValue(FIELD_DESCRIPTION));

        // For epub, each newline in the description becomes two backslashes and an n. Other
        // formats send the JSON escape of a newline.
        String ext = MainActivity.lowerExt(bookName);
        if (ext.equals("epub")) {
            // This runs after jsonText, so the backslashes added here are not doubled again. In
            // JSON text, two backslashes and n decode to a backslash followed by n, while one
            // backslash and n decodes to a newline.
            description = description.replace("\n","\\\\n");
        } else {
            description = description.replace("\n","\\n");
        }

        // Built by concatenation in a fixed key order, giving text such as
        // {"title":"A","creator":"B",...,"description":""}. Every value is a string, even when it
        // is empty.
        String jsonData = "";
        jsonData += "{";
        jsonData += ("\"title\":\""+title+"\"");
        jsonData += ",";
        jsonData += ("\"creator\":\""+creator+"\"");
        jsonData += ",";
        jsonData += ("\"identifier_ISBN\":\""+isbn+"\"");
        jsonData += ",";
        jsonData += ("\"identifier_ASIN\":\""+asin+"\"");
        jsonData += ",";
        jsonData += ("\"date_publication\":\""+date+"\"");
        jsonData += ",";
        jsonData += ("\"language\":\""+language+"\"");
        jsonData += ",";
        jsonData += ("\"publisher\":\""+publisher+"\"");
        jsonData += ",";
        jsonData += ("\"description\":\""+description+"\"");
        jsonData += "}";

        // The tag is the literal text Meta:%s, since Log.e does not format it; the whole JSON is
        // logged as the message.
        Log.e("Meta:%s",jsonData);

        int errCode = MainActivity.setMetaData(bookPath,tempPath,jsonData);
        // The cache changes only when errCode is 0. The old entry is removed before parseMetaJson
        // gets the re-read text and type.
        if (errCode == 0) {
            String coverPath = coverDir+bookName+".png";
            // The metadata is read back from the book after the write, so the cache holds what
            // getMetaData returns rather than the strings just sent.
            String meta = MainActivity.getMetaData(bookPath,tempPath,coverPath);
            if (type == 1) {
                MainActivity.inputMetaMap.remove(bookName);
            } else {
                MainActivity.outputMetaMap.remove(bookName);
            }
            MainActivity.parseMetaJson(meta,bookName,type);
            // updateCachedInfo gets the full path for fileInfo and the bare name for the list
            // searches.
            updateCachedInfo(bookPath,bookName,type);
        }
        // Sent for any errCode, after MainActivity.msgShowTime, and it closes the activity.
        uiHandler.sendEmptyMessageDelayed(2, MainActivity.msgShowTime);
        return errCode;
    }

    /**
     * Type 1 sets inputFileInfos at bookName's position in inputFileNames. Otherwise it sets
     * allBookInfos and the list for the extension: epub, mobi, azw, azw3, or prc for anything
     * else. Positions are found by linear search with equals.
     */
    public void updateCachedInfo(String path,String bookName,int type) {
        String info = MainActivity.fileInfo(path);
        String ext = MainActivity.lowerExt(bookName);
        int index;
        ArrayList<String> infoList;
        if (type == 1) {
            infoList = MainActivity.inputFileInfos;
            // inputFileNames and inputFileInfos are parallel lists. If no name matches, index ends
            // equal to the size and the final set throws IndexOutOfBoundsException, so bookName
            // must be listed.
            for (index = 0;index < MainActivity.inputFileNames.size();index++) {
                if (MainActivity.inputFileNames.get(index).equals(bookName)) {
                    break;
                }
            }
        } else {
            // allBookInfos is updated at the position of bookName in allBookNames before the
            // search in the extension list reuses index.
            for (index = 0;index < MainActivity.allBookNames.size();index++){
                if (MainActivity.allBookNames.get(index).equals(bookName)) {
                    break;
                }
            }
            MainActivity.allBookInfos.set(index,info);
            if (ext.equals("epub")) {
                infoList = MainActivity.epubInfos;
                for (index = 0;index < MainActivity.epubNames.size();index++){
                    if (MainActivity.epubNames.get(index).equals(bookName)) {
                        break;
                    }
                }
            } else if (ext.equals("mobi")) {
                infoList = MainActivity.mobiInfos;
                for (index = 0;index < MainActivity.mobiNames.size();index++){
                    if (MainActivity.mobiNames.get(index).equals(bookName)) {
                        break;
                    }
                }
            } else if (ext.equals("azw")) {
                infoList = MainActivity.azwInfos;
                for (index = 0;index < MainActivity.azwNames.size();index++){
                    if (MainActivity.azwNames.get(index).equals(bookName)) {
                        break;
                    }
                }
            } else if (ext.equals("azw3")) {
                infoList = MainActivity.azw3Infos;
                for (index = 0;index < MainActivity.azw3Names.size();index++){
                    if (MainActivity.azw3Names.get(index).equals(bookName)) {
                        break;
                    }
                }
            } else {
                infoList = MainActivity.prcInfos;
                for (index = 0; index < MainActivity.prcNames.size();index++){
                    if (MainActivity.prcNames.get(index).equals(bookName)) {
                        break;
                    }
                }
            }
        }
       // index comes from the last search that ran, which is the one over the name list matching
       // infoList.
       infoList.set(index,info);
    }

    /**
     * Type 1 keeps the dialog in loadingDialog and any other type in savingDialog, so message 1
     * and message 2 each dismiss the right one.
     */
    public void showProgressDialog(int type) {
        if (type == 1) {
            String listHint = getResources().getString(R.string.loading);
            this.loadingDialog = LoadingDialogHelper.showLoadingDialog(MetaActivity.this, listHint,false,true);
        } else {
            String saveHint = getResources().getString(R.string.operate_edit_save);
            this.savingDialog = LoadingDialogHelper.showLoadingDialog(MetaActivity.this, saveHint,false,true);
        }
    }

    @Override
    public void click(View v) {
    }

    /**
     * Runs on the main thread. Message 1 builds the list from the loaded fields, then dismisses
     * the loading dialog. Message 2 dismisses the saving dialog, hides the keyboard and finishes.
     * Other message codes are ignored.
     */
    private class UiHandler extends Handler {
        private final WeakReference<MetaActivity> activityRef;

        public UiHandler(MetaActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MetaActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    initList();
                    LoadingDialogHelper.dismissDialog(loadingDialog);
                    break;
                }
                case 2: {
                    LoadingDialogHelper.dismissDialog(savingDialog);

                    hideKeyboard();
                    finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
     }

    /**
     * Touches views, so it is only called from message 1 on the main thread, after loadMetaFields
     * has filled both lists. The adapter gets the labels, values, cover path, cover flag and this
     * activity as its click listener; the scroll listener does nothing.
     */
    public void initList() {
        this.metaList = (ListView) findViewById(R.id.EditMetaList);
        this.metaList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.listAdapter = new MetaListAdapter(this,this.fieldLabels,this.fieldValues,getAssets(),this.coverPath,this.hasCover,this);

        this.metaList.setAdapter(this.listAdapter);
        this.metaList.setOnItemClickListener(this);
        this.metaList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void startLoad() {
        showProgressDialog(1);
        this.loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadMetaFields();
                // Posted after the load ends with a delay of msgShowTime, so the loading dialog
                // stays up at least that long.
                uiHandler.sendEmptyMessageDelayed(1, MainActivity.msgShowTime);
            }
        });
        this.loadThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.activity_edit_metadata);

        // The extras must be read and loadCoverPath run before startLoad, since the list built on
        // message 1 takes coverPath and hasCover.
        Intent intent = getIntent();
        bookName = intent.getStringExtra("EditMetaName");
        editFlag = intent.getStringExtra("EditMetaFlag");
        loadCoverPath();
        initCloseButton();
        initSaveButton();
        startLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
    }


}
