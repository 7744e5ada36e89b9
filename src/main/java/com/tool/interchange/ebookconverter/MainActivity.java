/*
 * Runs the main screen of an e-book converter that lists the books copied into a private input
 * directory and counts the books converted into an output directory. onCreate reads preferences
 * and the launching intent, stores the directory paths in GlobalData, then starts a worker thread
 * that copies example and intent files in and scans both directories into static parallel name and
 * info lists plus metadata maps. That thread posts message 4 to MyHandler, which builds both list
 * adapters and then asks for storage permission. Import, rename, delete and convert each show a
 * progress dialog, run native calls from "native-lib" on a new worker thread, and post a numbered
 * message whose handler case refreshes an adapter and dismisses the dialog. The static lists, maps
 * and flags outlive any one instance and are shared through public static fields.
 */
package com.tool.interchange.ebookconverter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tool.interchange.ebookconverter.utils.StorageHelper;
import com.tool.interchange.ebookconverter.wifitransfer.WifiFileRegistry;

/**
 * Listens in three ways: onClick for the items of the bottom action sheets, onItemClick for both
 * the input file list and the converted-folder row, and click for the per-row operate button that
 * FileListAdapter reports through its ItemClickListener.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        FileListAdapter.ItemClickListener
{
    Button importButton;

    private ListView fileListView;
    private NoScrollListView convertedListView;

    /**
     * Path from the launching intent, set by readIntentPath. importIntentFile replaces it with the
     * name the file was copied under, so that scanFolder can match that name, put the file first
     * in the input list, and then reset this to null.
     */
    private static String intentPath = null;

    private TextView fileManagerItem;
    private TextView wifiTransferItem;
    private TextView scanLocalItem;
    private TextView editMetaDataItem;
    private TextView openItem;
    private TextView shareItem;
    private TextView renameItem;
    private TextView deleteItem;
    private TextView cancelItem;

    /**
     * Both permissions are requested together, but requestPermission checks only the read
     * permission and onRequestPermissionsResult reads only the first result.
     */
    private static String[] permissions =
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Matched in onRequestPermissionsResult; results with any other code are passed on to the
     * superclass.
     */
    private static int permissionRequestCode = 1;

    private View sheetView;
    /**
     * Holds whichever bottom sheet showImportDialog or showActionSheetDialog built last. onClick
     * dismisses it after every item, so onClick is reached only from a sheet that has already been
     * shown.
     */
    private Dialog dialogActionSheet;

    private SharedPreferences sharedPreferences;

    /**
     * Target extension with its leading dot, ".mobi" by default. It is appended to the whole input
     * name, so "story.epub" is converted to "story.epub.mobi".
     */
    private String convertFormat;

    /**
     * These three and the two cover paths below have no trailing slash; initDirs hands GlobalData
     * copies that end with '/', and the rest of the class builds paths from those copies.
     */
    private String inputBookPath;
    private String outputBookPath;
    private String tempBookPath;

    private String inputCoverPath;
    private String outputCoverPath;

    /**
     * Name of the row whose operate button was tapped last, set in click. Open, share, rename,
     * delete and metadata editing all act on this name.
     */
    private String selectedFileName;

    /**
     * Replaced by the adapter's current selection at the start of each conversion thread, so its
     * starting contents are not read.
     */
    private ArrayList<String> convertFileList = new ArrayList<String>(10);

    FileListAdapter fileListAdapter;
    FolderListAdapter  convertedListAdapter;

    private Context context;

    /**
     * Created during field initialisation, which happens on the main thread, so the handler's
     * no-argument Handler constructor binds it to the main looper and every case below touches
     * views safely.
     */
    private final MyHandler handler = new MyHandler(this);

    /**
     * Message codes posted by the worker threads: 1 ends a conversion, 2 refreshes the
     * converted-folder row, 3, 5 and 6 refresh the input list after a delete, import or rename, 4
     * finishes the first load, and 8 focuses the rename field. Unknown codes are ignored.
     */
    private class MyHandler extends Handler
    {
        private final WeakReference<MainActivity> mActivity;

        public MyHandler(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Once the activity has been collected the message is dropped without touching any
            // view or dialog.
            MainActivity activity = mActivity.get();
            if (null == activity)
            {
                return;
            }

            switch (msg.what)
            {
                case 1:
                {
                    // Posted ten times msgShowTime after a conversion thread ends. Only here is
                    // isConverting cleared and the conversion progress dialog dismissed, because
                    // case 2 leaves the dialog open.
                    isConverting = false;
                    break;
                }
                case 2:
                {
                    // Returns rather than breaking, so the progress dialog stays up until message
                    // 1 arrives.
                    convertedListAdapter.notifyDataSetChanged();
                    return;
                }
                case 3:
                case 5:
                case 6:
                {
                    // Delete, import and rename each post their own code but share this refresh,
                    // followed by the dismissal below.
                    fileListAdapter.notifyDataSetChanged();
                    break;
                }
                case 4:
                {
                    // The adapters are built only now, after scanFolder has filled the static
                    // lists, and the permission request waits until the loading dialog is gone.
                    initFileList();
                    initConvertedList();

                    LoadingDialogHelper.dismissDialog(progressDialog);
                    requestPermission();
                    return;
                }
                case 8:
                {
                    // Posted 400 ms after the rename dialog is shown, which gives the dialog's
                    // EditText time to be attached before it takes focus and asks for the
                    // keyboard.
                    readyAndShowKeyboard(renameText);
                    return;
                }
                default:
                    return;
            }

            // Reached by cases 1, 3, 5 and 6; the other cases return before this point.
            LoadingDialogHelper.dismissDialog(progressDialog);
        }
    }

    /**
     * onResume checks this and the next flag; a value of 1 makes it reload that format from
     * preferences and reset the flag to 0.
     */
    public static int convertFormatChanged = 0;
    public static int outputFormatChanged = 0;

    private String outputFormat;

    /**
     * Delay in milliseconds before each worker thread posts its result message, so a progress
     * dialog stays on screen at least this long after the work ends. The end of a conversion waits
     * ten times as long.
     */
    public static int msgShowTime = 1000;

    private EditText renameText;

    /**
     * A single slot for the dialog: each showProgress call overwrites it, and the handler
     * dismisses whatever is here when a message arrives.
     */
    private Dialog progressDialog;
    /**
     * Overwritten by each new task, so it refers only to the most recently started worker.
     */
    private Thread workerThread;

    /**
     * Time of the first back press in onKeyDown's two-press exit; zero means none has been
     * recorded yet.
     */
    private long lastBackTime = 0;

    /**
     * Keyed by file name in the input directory; each value holds the nine metadata fields that
     * parseMetaJson copies. outputMetaMap holds the same fields for files in the output directory.
     */
    public static Map<String, Map<String, String>> inputMetaMap = new HashMap<String, Map<String, String>>(10);
    public static Map<String, Map<String, String>> outputMetaMap = new HashMap<String, Map<String, String>>(10);

    /**
     * operateIcon marks a row that is not selected and selectIcon a selected one; onItemClick
     * swaps them on the row's operate button.
     */
    private Drawable operateIcon;
    private Drawable selectIcon;

    public static String adAppId = "ca-app-pub-0000000000000000~0000000000";
    public static String interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000001";
    public static String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000002";

    /**
     * Names of files already present in the input directory that are waiting to be listed. When
     * needsReload is set, onResume starts importPendingFiles, which lists them and then empties
     * this list.
     */
    public static ArrayList<String> pendingImportFiles = new ArrayList<String>(10);

    /**
     * Must run before startLoading: scanFolder and the imports read these directories from
     * GlobalData. Every stored path ends with '/' because file names are appended directly.
     */
    private void initDirs()
    {
        // The application context is kept so that the stored paths and the later StorageHelper and
        // metadata work are not tied to this activity instance.
        context = getApplicationContext();

        // Each directory lives in the app's external files area; mkDir is called on each of the
        // five paths.
        inputBookPath = context.getExternalFilesDir("InputBook").getPath();
        MainActivity.mkDir(inputBookPath);

        outputBookPath = context.getExternalFilesDir("OutputBook").getPath();
        MainActivity.mkDir(outputBookPath);

        tempBookPath = context.getExternalFilesDir("TempBook").getPath();
        MainActivity.mkDir(tempBookPath);

        inputCoverPath = context.getExternalFilesDir("InputCover").getPath();
        MainActivity.mkDir(inputCoverPath);

        outputCoverPath = context.getExternalFilesDir("OutputCover").getPath();
        MainActivity.mkDir(outputCoverPath);

        // inputDirPath keeps a static copy so that getInputDir can be read without a GlobalData
        // reference.
        getGlobalData().setInputBookDir(inputBookPath + '/');
        inputDirPath = inputBookPath + '/';
        getGlobalData().setOutputBookDir(outputBookPath + '/');
        getGlobalData().setTempDir(tempBookPath + '/');
        getGlobalData().setInputCoverDir(inputCoverPath + '/');
        getGlobalData().setOutputCoverDir(outputCoverPath + '/');
    }

    /**
     * Copies four bundled books from the assets folder "example" into the input directory, only on
     * the first launch whose preferences lack the success flag.
     */
    private void importExampleFiles()
    {
        String importFileFlag = sharedPreferences.getString("init_import_example_file", "");
        if (importFileFlag.equals("import_example_success"))
        {
            return;
        }

        // The flag is committed before any copy, so a copy that fails is not tried again on a
        // later launch.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("init_import_example_file", "import_example_success");
        editor.commit();

        ArrayList<String> importFileList = new ArrayList<String>(10);
        importFileList.add("1.txt");
        importFileList.add("2.azw");
        importFileList.add("3.epub");
        importFileList.add("4.mobi");

        String outputPath = getGlobalData().getInputBookDir();

        InputStream input;
        FileOutputStream output;

        try
        {
            // An IOException on any file leaves the loop, so the examples after it are not copied.
            for (int i = 0; i < importFileList.size(); ++ i)
            {
                String fullFileName = importFileList.get(i);
                String fullFilePath = "example/" + fullFileName;

                input = getAssets().open(fullFilePath);
                // uniqueName keeps an existing file from being overwritten: if "1.txt" is already
                // there, the copy is written as "1(1).txt".
                output = new FileOutputStream(new File(outputPath + uniqueName(fullFileName)));
                int len;
                byte[] buffer = new byte[1024];

                while ((len = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, len);
                }

                input.close();
                output.close();
            }
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Runs only above API level 21. It checks only the read permission and, when that is missing,
     * asks for both entries of permissions at once.
     */
    private void requestPermission()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            int readPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (readPermission != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
            }
        }
    }

    /**
     * Only an intent whose flags are exactly 0 is read, and its data URI must then be present,
     * because getPath is called on it without a null check.
     */
    private void readIntentPath()
    {
        Intent intent = getIntent();
        if (intent.getFlags() == 0)
        {
            Uri uri = intent.getData();
            intentPath = uri.getPath();
        }
    }

    /**
     * MSeparate also shows the selection count set in onItemClick, so the count is drawn in this
     * typeface too.
     */
    private void setTitleFont()
    {
        Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/open_sans_regular.TTF");
        TextView titleView = (TextView) findViewById(R.id.MSeparate);
        titleView.setTypeface(titleTypeface);
    }

    /**
     * The lists and maps are static and survive a recreated activity in the same process; clearing
     * them before each scan keeps a second load from listing every file twice.
     */
    private void clearMetaInfo()
    {
        inputFileNames.clear();
        inputFileInfos.clear();
        inputMetaMap.clear();

        allBookNames.clear();
        allBookInfos.clear();

        txtNames.clear();
        txtInfos.clear();
        epubNames.clear();
        epubInfos.clear();
        mobiNames.clear();
        mobiInfos.clear();
        azwNames.clear();
        azwInfos.clear();
        azw3Names.clear();
        azw3Infos.clear();
        prcNames.clear();
        prcInfos.clear();

        outputMetaMap.clear();
    }

    /**
     * Copies the file named by intentPath into the input directory. The last path segment goes
     * through extToLower and then uniqueName, so a name that is already taken gets a "(n)" suffix.
     */
    private void importIntentFile()
    {
        if (intentPath != null)
        {
            int pathLen = intentPath.length();
            int startIndex = intentPath.lastIndexOf('/');
            String inputFileName = intentPath.substring(startIndex + 1, pathLen);
            inputFileName = extToLower(inputFileName);

            String outputFileName = uniqueName(inputFileName);

            // From here inputFileName holds the source path for copyFile, not a name.
            inputFileName = intentPath;
            String outputFilePath = getGlobalData().getInputBookDir() + outputFileName;

            // extToLower is applied again so that the stored name matches the extToLower form
            // scanFolder compares it against.
            intentPath = extToLower(outputFileName);
            // The copy result is not checked; a failed copy only means scanFolder finds no
            // matching file and leaves intentPath set.
            copyFile(inputFileName, outputFilePath);
        }
    }

    /**
     * Returns the input directory path with its trailing '/', or null before initDirs has run.
     */
    public static String getInputDir()
    {
        return inputDirPath;
    }

    /**
     * Runs on the loading worker thread. Both copies happen before the scans so that the example
     * and intent files are on disk and appear in the input list; scanFolder(1) reads the input
     * directory and scanFolder(2) the output directory.
     */
    private void updateList()
    {
        clearMetaInfo();

        importExampleFiles();
        importIntentFile();

        scanFolder(1);

        scanFolder(2);
    }

    /**
     * The loading dialog opened here is dismissed by case 4 of the handler, posted msgShowTime
     * after updateList returns.
     */
    public void startLoading()
    {
        showProgress(1);
        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                updateList();
                handler.sendEmptyMessageDelayed(4, msgShowTime);
            }
        });
        workerThread.start();
    }

    private void importPendingThreadStart()
    {
        // The import dialog is closed by message 5, which importPendingFiles posts.
        showProgress(4);

        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                importPendingFiles();
            }
        });
        workerThread.start();
    }

    /**
     * Runs on a worker thread. Each pending name is inserted at index 0, 1, 2 and so on, so the
     * batch keeps its order at the top of the list; message 5 later refreshes the list and closes
     * the dialog.
     */
    private void importPendingFiles()
    {
        int index = 0;
        for (String fileName : pendingImportFiles)
        {
            String filePath = getGlobalData().getInputBookDir() + fileName;
            String dateString = fileInfo(filePath);

            fileListAdapter.insertFile(fileName, dateString, index);
            ++ index;

            // Only these six extensions are sent to getMetaData; other files, such as txt, get a
            // list entry without metadata.
            String fileExt = lowerExt(fileName);
            if (fileExt.equals("epub") || fileExt.equals("mobi") || fileExt.equals("azw") || fileExt.equals("azw3") || fileExt.equals("azw4") || fileExt.equals("prc"))
            {
                String coverPath = getGlobalData().getInputCoverDir() + fileName + ".png";
                String metaData = getMetaData(filePath, getGlobalData().getTempDir(), coverPath);

                parseMetaJson(metaData, fileName, 1);
            }
        }

        // Cleared after the loop so that the next onResume with needsReload set does not list the
        // same files again.
        pendingImportFiles.clear();

        handler.sendEmptyMessageDelayed(5, msgShowTime);
    }

    /**
     * Reads the stored target extension, or ".mobi" when none is stored, and relabels the Convert
     * button. setContentView must already have run, because updateConvertMenu looks the button up.
     */
    public void loadConvertFormat()
    {
        convertFormat = sharedPreferences.getString("convert_format", "");
        if (convertFormat == null || convertFormat.equals(""))
        {
            convertFormat = ".mobi";
        }

        updateConvertMenu();
    }

    /**
     * The stored value is an upper-case format name; countOutputItems accepts "All", "TXT",
     * "EPUB", "MOBI", "AZW", "AZW3" and "PRC". MOBI is the default.
     */
    public void loadOutputFormat()
    {
        outputFormat = sharedPreferences.getString("output_format", "");
        if (outputFormat == null || outputFormat.equals(""))
        {
            outputFormat = "MOBI";
        }
    }

    /**
     * The R.string.convert pattern receives upperExt of the extension, so the button label names
     * the target format.
     */
    public void updateConvertMenu()
    {
        String convertFormatMenu = upperExt(convertFormat);

        Button convertButton = (Button) findViewById(R.id.Convert);
        String formatFormat = getResources().getString(R.string.convert);
        String formatBtnText = String.format(formatFormat, convertFormatMenu);

        convertButton.setText(formatBtnText);
    }

    /**
     * Called from handler case 4 after the scan, because the adapter is built from inputFileNames,
     * inputFileInfos and inputMetaMap. loadIcons has to come after the adapter exists, since it
     * hands the icons to it.
     */
    public void initFileList()
    {
        fileListView = (ListView) findViewById(R.id.MFileList);
        fileListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        fileListAdapter = new FileListAdapter(this, inputFileNames, inputFileInfos, inputMetaMap, getGlobalData().getInputCoverDir(), this);
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnItemClickListener(this);
        fileListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // The scrollbar shows only while the list moves, whether under a finger or in a
                // fling, and is hidden again when scrolling stops.
                switch (scrollState)
                {
                    case SCROLL_STATE_IDLE:
                    {
                        fileListView.setVerticalScrollBarEnabled(false);
                        break;
                    }
                    case SCROLL_STATE_TOUCH_SCROLL:
                    {
                        fileListView.setVerticalScrollBarEnabled(true);
                        break;
                    }
                    case SCROLL_STATE_FLING:
                    {
                        fileListView.setVerticalScrollBarEnabled(true);
                        break;
                    }
                }
            }
        });

        loadIcons();
    }

    /**
     * setCompoundDrawables draws a drawable within the bounds set on it, so the bounds are set
     * here: operateIcon spans (0,5) to (50,50) and selectIcon spans (10,5) to (40,40).
     */
    public void loadIcons()
    {
        operateIcon = getDrawable(R.drawable.operate);
        operateIcon.setBounds(0, 5, 50, 50);
        fileListAdapter.setNormalIcon(operateIcon);

        selectIcon = getDrawable(R.drawable.select);
        selectIcon.setBounds(10, 5, 40, 40);
        fileListAdapter.setSelectedIcon(selectIcon);
    }

    /**
     * The converted folder is a single row whose subtitle reads "n items"; n is countOutputItems
     * for the current outputFormat, so loadOutputFormat must already have run.
     */
    public void initConvertedList()
    {
        convertedListView = (NoScrollListView) findViewById(R.id.MConverted);

        String title = getResources().getString(R.string.converted_folder);
        String numberFormat = getResources().getString(R.string.item);
        String itemNumber = String.format("%d %s", countOutputItems(), numberFormat);

        convertedListAdapter = new FolderListAdapter(this, title, itemNumber);
        convertedListView.setAdapter(convertedListAdapter);
        convertedListView.setOnItemClickListener(this);
    }

    /**
     * Parallel lists for the output directory: each Infos list holds the fileInfo text for the
     * name at the same index in its Names list. allBookNames covers every output file and the
     * other pairs split them by extension.
     */
    public static ArrayList<String> allBookNames = new ArrayList<String>(10);
    public static ArrayList<String> allBookInfos = new ArrayList<String>(10);
    public static ArrayList<String> txtNames = new ArrayList<String>(10);
    public static ArrayList<String> txtInfos = new ArrayList<String>(10);
    public static ArrayList<String> epubNames = new ArrayList<String>(10);
    public static ArrayList<String> epubInfos = new ArrayList<String>(10);
    public static ArrayList<String> mobiNames = new ArrayList<String>(10);
    public static ArrayList<String> mobiInfos = new ArrayList<String>(10);
    public static ArrayList<String> azwNames = new ArrayList<String>(10);
    public static ArrayList<String> azwInfos = new ArrayList<String>(10);
    public static ArrayList<String> azw3Names = new ArrayList<String>(10);
    public static ArrayList<String> azw3Infos = new ArrayList<String>(10);
    public static ArrayList<String> prcNames = new ArrayList<String>(10);
    public static ArrayList<String> prcInfos = new ArrayList<String>(10);

    /**
     * Parallel name and info lists for the input directory, read by FileListAdapter.
     */
    public static ArrayList<String> inputFileNames = new ArrayList<String>(10);
    public static ArrayList<String> inputFileInfos = new ArrayList<String>(10);

    /**
     * Returns the size of the name list picked by outputFormat. With outputFormat "EPUB" and three
     * epub files in the output directory it returns 3; a value outside the seven known names
     * returns 0.
     */
    public int countOutputItems()
    {
        ArrayList<String> selectedFormatList = null;

        if (outputFormat.equals("All"))
        {
            selectedFormatList = allBookNames;
        }
        else if (outputFormat.equals("TXT"))
        {
            selectedFormatList = txtNames;
        }
        else if (outputFormat.equals("EPUB"))
        {
            selectedFormatList = epubNames;
        }
        else if (outputFormat.equals("MOBI"))
        {
            selectedFormatList = mobiNames;
        }
        else if (outputFormat.equals("AZW"))
        {
            selectedFormatList = azwNames;
        }
        else if (outputFormat.equals("AZW3"))
        {
            selectedFormatList = azw3Names;
        }
        else if (outputFormat.equals("PRC"))
        {
            selectedFormatList = prcNames;
        }
        else
        {
            return 0;
        }

        return selectedFormatList.size();
    }

    /**
     * Parallel lists, newest first: historyResults.get(i) belongs to historyNames.get(i).
     */
    public static ArrayList<String> historyNames = new ArrayList<String>(10);
    public static ArrayList<String> historyResults = new ArrayList<String>(10);

    /**
     * Any non-zero result is stored as "1", so a convertBook result of -3 is recorded as "1" and
     * success as "0", ahead of all older entries.
     */
    private void addHistory(String historyName, int result)
    {
        historyNames.add(0, historyName);

        if (result != 0)
        {
            result = 1;
        }

        historyResults.add(0, String.format("%d", result));
    }

    /**
     * These natives come from "native-lib", which the static initializer loads when the class is
     * first used.
     */
    public static native String timeInfo(String pathName);

    public static native String fileInfo(String pathName);

    public static native int mkDir(String folderName);

    public static native String lowerFile(String fileName);

    public static native String getFileExt(String fileName);

    public static native String lowerExt(String fileName);

    public static native String extToLower(String fileName);

    public static native String upperExt(String fileName);

    /**
     * The conversion loop treats a return value of 0 as success; any other value is recorded as a
     * failure.
     */
    public static native int convertBook(String inputPath, String outputPath, String tempPath);

    /**
     * importFile treats 0 as a successful copy and stops on any other value.
     */
    public static native int copyFile(String inputPath, String outputPath);

    /**
     * Returns JSON array text in the form parseMetaJson reads.
     */
    public static native String getMetaData(String filePath, String tempPath, String coverPath);

    public static native int setMetaData(String filePath, String tempPath, String metaJson);

    /**
     * renameInputFile treats 0 as success; any other value leaves the lists and maps unchanged.
     */
    public static native int renameFile(String oldPath, String newPath);

    /**
     * Ids 1 to 5 are loading, converting, deleting, importing and renaming. Any other id shows
     * nothing and leaves progressDialog as it was. The converting text is always formatted with 1
     * and 1, whatever the number of selected files.
     */
    public void showProgress(int id)
    {
        String message = "";

        if (id == 1)
        {
            message = getResources().getString(R.string.loading);
        }
        else if (id == 2)
        {
            String countFormat = getResources().getString(R.string.file_convert);
            message = String.format(countFormat, 1, 1);
        }
        else if (id == 3)
        {
            message = getResources().getString(R.string.file_delete);
        }
        else if (id == 4)
        {
            message = getResources().getString(R.string.file_import);
        }
        else if (id == 5)
        {
            message = getResources().getString(R.string.file_rename_refresh);
        }

        if (!message.equals(""))
        {
            progressDialog = LoadingDialogHelper.showLoadingDialog(MainActivity.this, message, false, true);
        }
    }

    /**
     * Id 1 scans the input directory; any other id scans the output directory. Every regular file
     * is listed and any subdirectory is deleted; files with one of six extensions also have their
     * metadata parsed into the map for that side.
     */
    private void scanFolder(int id)
    {
        String scanPath = "";
        String coverPath = "";
        if (id == 1)
        {
            scanPath = getGlobalData().getInputBookDir();
            coverPath = getGlobalData().getInputCoverDir();
        }
        else
        {
            scanPath = getGlobalData().getOutputBookDir();
            coverPath = getGlobalData().getOutputCoverDir();
        }

        String tempPath = getGlobalData().getTempDir();

        File file =new File(scanPath);

        // listFiles returns null when the path is not a readable directory, which ends the scan
        // with nothing added.
        File[] files = file.listFiles();

        if (files == null)
        {
            return;
        }
        for (int i = 0; i < files.length; ++ i)
        {
            String fileName = files[i].getName();
            if (files[i].isFile())
            {
                fileName = extToLower(fileName);

                String inputFilePath = scanPath + fileName;
                // The extension used for the metadata check is the text after the last dot; a name
                // without a dot still gets listed but has no metadata read.
                int pos = fileName.lastIndexOf(".");

                if (pos != -1)
                {
                    String fileExt = fileName.substring(pos + 1);

                    if (fileExt.equals("epub") || fileExt.equals("mobi") || fileExt.equals("azw") || fileExt.equals("azw3") || fileExt.equals("azw4") || fileExt.equals("prc"))
                    {
                        String metaData = getMetaData(inputFilePath, tempPath, coverPath + fileName + ".png");
                        parseMetaJson(metaData, fileName, id);
                    }
                }

                if (id == 1)
                {
                    String timeInfo = fileInfo(inputFilePath);

                    // The file that came in through the launching intent goes to the top, and
                    // intentPath is cleared so only one file is promoted.
                    if (intentPath != null && fileName.equals(intentPath))
                    {
                        inputFileNames.add(0, fileName);
                        inputFileInfos.add(0, timeInfo);

                        intentPath = null;
                    }
                    else
                    {
                        int index = inputFileNames.size();
                        inputFileNames.add(index, fileName);
                        inputFileInfos.add(index, timeInfo);
                    }

                    // Called once for each input file found, together with registering the name in
                    // WifiFileRegistry.
                    StorageHelper.update(this);

                    WifiFileRegistry.addFile(fileName);
                }
                else
                {
                    String timeInfo = fileInfo(inputFilePath);

                    int index = allBookNames.size();
                    allBookNames.add(index, fileName);
                    allBookInfos.add(index, timeInfo);

                    // Any extension other than txt, epub, mobi, azw and azw3, azw4 included, lands
                    // in the prc lists.
                    String fileExt = MainActivity.getFileExt(fileName);
                    if (fileExt.equals("txt"))
                    {
                        index = txtNames.size();
                        txtNames.add(index, fileName);
                        txtInfos.add(index, timeInfo);
                    }
                    else if (fileExt.equals("epub"))
                    {
                        index = epubNames.size();
                        epubNames.add(index, fileName);
                        epubInfos.add(index, timeInfo);
                    }
                    else if (fileExt.equals("mobi"))
                    {
                        index = mobiNames.size();
                        mobiNames.add(index, fileName);
                        mobiInfos.add(index, timeInfo);
                    }
                    else if (fileExt.equals("azw"))
                    {
                        index = azwNames.size();
                        azwNames.add(index, fileName);
                        azwInfos.add(index, timeInfo);
                    }
                    else if (fileExt.equals("azw3"))
                    {
                        index = azw3Names.size();
                        azw3Names.add(index, fileName);
                        azw3Infos.add(index, timeInfo);
                    }
                    else
                    {
                        index = prcNames.size();
                        prcNames.add(index, fileName);
                        prcInfos.add(index, timeInfo);
                    }
                }
            }
            else
            {
                // Anything in the scanned directory that is not a regular file is removed with its
                // whole tree.
                deleteRecursive(new File(scanPath + fileName), true, 0);
            }
        }
    }

    /**
     * Expects a JSON array of objects. Only objects whose error_code is "0" are stored; each needs
     * all nine keys, and a missing key throws a JSONException that is caught here, dropping that
     * object and every later one. A later valid object for the same name replaces an earlier one.
     */
    public static void parseMetaJson(String jsonInfo, String fileName, int type) 
    {
        try
        {
            JSONArray jsonArray = new JSONArray(jsonInfo);
            for (int i = 0; i < jsonArray.length(); ++ i)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String errorCode = jsonObject.getString("error_code");
                if (errorCode.equals("0"))
                {
                    Map<String, String> metaData = new HashMap<String, String>(10);

                    String coverFlag = jsonObject.getString("cover_flag");
                    String title = jsonObject.getString("title");
                    String creator = jsonObject.getString("creator");
                    String identifierISBN = jsonObject.getString("identifier_ISBN");
                    String identifierASIN = jsonObject.getString("identifier_ASIN");
                    String datePublication = jsonObject.getString("date_publication");
                    String language = jsonObject.getString("language");
                    String publisher = jsonObject.getString("publisher");
                    String description = jsonObject.getString("description");

                    metaData.put("cover_flag", coverFlag);
                    metaData.put("title", title);
                    metaData.put("creator", creator);
                    metaData.put("identifier_ISBN", identifierISBN);
                    metaData.put("identifier_ASIN", identifierASIN);
                    metaData.put("date_publication", datePublication);
                    metaData.put("language", language);
                    metaData.put("publisher", publisher);
                    metaData.put("description", description);

                    // Type 1 writes to inputMetaMap; any other type writes to outputMetaMap.
                    if (type == 1)
                    {
                        inputMetaMap.put(fileName, metaData);
                    }
                    else
                    {
                        outputMetaMap.put(fileName, metaData);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tries the name as given, then inserts "(1)", "(2)" and so on before the extension until no
     * such file exists in the input directory. If "a.epub" and "a(1).epub" both exist the result
     * is "a(2).epub"; "notes" with no dot becomes "notes(1)".
     */
    private String uniqueName(String fileName)
    {
        String nameWithoutExt = "";
        String extension = "";
        String uniqueName = fileName;

        int pos = fileName.lastIndexOf(".");
        if (pos == -1)
        {
            extension = "";
            nameWithoutExt = fileName;
        }
        else
        {
            nameWithoutExt = fileName.substring(0, pos);
            // The extension keeps its dot, so the format "%s(%d)%s" puts the number right before
            // it.
            extension = fileName.substring(pos, fileName.length());
        }

        int i = 1;
        while ((new File(getGlobalData().getInputBookDir() + uniqueName)).exists())
        {
            String tempFormat = "%s(%d)%s";
            uniqueName = String.format(tempFormat, nameWithoutExt, i, extension);
            ++ i;
        }

        return uniqueName;
    }

    /**
     * Runs on a worker thread with an absolute source path. The name after the last '/' has its
     * extension lowered, and the adapter's own uniqueName picks the name for the copy in the input
     * directory.
     */
    private void importFile(String inputFileName)
    {
        int pos = inputFileName.lastIndexOf("/");
        int len = inputFileName.length();
        String outputFileName = inputFileName.substring(pos + 1, len);
        outputFileName = extToLower(outputFileName);
        String fileExt = lowerExt(outputFileName);

        outputFileName = fileListAdapter.uniqueName(outputFileName);
        String outputFilePath = getGlobalData().getInputBookDir() + outputFileName;
        // A non-zero copy result ends the import here, before any list change. Message 5 is still
        // sent so the progress dialog is dismissed.
        int ret = copyFile(inputFileName, outputFilePath);
        if (ret != 0)
        {
            handler.sendEmptyMessageDelayed(5, msgShowTime);
            return;
        }

        // The copied file's existence is checked before it is listed, even after copyFile reported
        // success.
        File file = new File(outputFilePath);
        if (file.exists())
        {
            String dateString = fileInfo(outputFilePath);

            // addFile gets the date text that fileInfo builds for the copied file.
            fileListAdapter.addFile(outputFileName, dateString);

            if (fileExt.equals("epub") || fileExt.equals("mobi") || fileExt.equals("azw") || fileExt.equals("azw3") || fileExt.equals("azw4") || fileExt.equals("prc"))
            {
                String filePath = getGlobalData().getInputBookDir() + outputFileName;
                String coverPath = getGlobalData().getInputCoverDir() + outputFileName + ".png";
                String metaData = getMetaData(filePath, getGlobalData().getTempDir(), coverPath);

                parseMetaJson(metaData, outputFileName, 1);
            }
        }

        handler.sendEmptyMessageDelayed(5, msgShowTime);
    }

    /**
     * The import dialog shown here is dismissed by message 5, which importFile posts on every path
     * it takes.
     */
    private void importFileThreadStart(String fileName)
    {
        showProgress(4);

        final String inputFileName = fileName;

        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                importFile(inputFileName);
            }
        });
        workerThread.start();
    }

    /**
     * Runs on a worker thread. When the extension is unchanged, the metadata entry moves to the
     * new key and a cover PNG, if cover_flag is "1", is renamed with it. When the extension
     * changes, the old cover and metadata are dropped and the new file's metadata is read from
     * scratch if its format has any.
     */
    private void renameInputFile(String oldFileName, String newFileName)
    {
        String oldFileExt = lowerExt(oldFileName);
        String newFileExt = lowerExt(newFileName);

        String tempPath = getGlobalData().getTempDir();

        String oldFilePath = getGlobalData().getInputBookDir() + oldFileName;
        String newFilePath = getGlobalData().getInputBookDir() + newFileName;

        String coverFlag = "";
        // Message 6 below is posted whatever this returns, so the rename dialog closes even when
        // the rename fails.
        int ret = renameFile(oldFilePath, newFilePath);
        if (ret == 0)
        {
            fileListAdapter.replaceFile(oldFileName, newFileName);

            if (oldFileExt.equals(newFileExt))
            {
                if (newFileExt.equals("epub") || newFileExt.equals("mobi") || newFileExt.equals("azw") || newFileExt.equals("azw3") || newFileExt.equals("azw4") || newFileExt.equals("prc"))
                {
                    Map<String, String> metaData = inputMetaMap.get(oldFileName);
                    if (metaData != null)
                    {
                        coverFlag = metaData.get("cover_flag");
                        inputMetaMap.remove(oldFileName);
                        inputMetaMap.put(newFileName, metaData);
                    }

                    // coverFlag is still "" when no metadata was stored, so no cover rename is
                    // tried.
                    if ((coverFlag != null) && (coverFlag.equals("1")))
                    {
                        String oldCoverPath = getGlobalData().getInputCoverDir() + oldFileName + ".png";
                        String newCoverPath = getGlobalData().getInputCoverDir() + newFileName + ".png";
                        renameFile(oldCoverPath, newCoverPath);
                    }
                }
            }
            else
            {
                if (oldFileExt.equals("epub") || oldFileExt.equals("mobi") || oldFileExt.equals("azw") || oldFileExt.equals("azw3") || oldFileExt.equals("azw4") || oldFileExt.equals("prc"))
                {
                    Map<String, String> metaData = inputMetaMap.get(oldFileName);
                    if (metaData != null)
                    {
                        coverFlag = metaData.get("cover_flag");
                        if ((coverFlag != null) && (coverFlag.equals("1")))
                        {
                            String oldCoverPath = getGlobalData().getInputCoverDir() + oldFileName + ".png";
                            deleteRecursive(new File(oldCoverPath), true, 0);
                        }

                        inputMetaMap.remove(oldFileName);
                    }
                }

                if (newFileExt.equals("epub") || newFileExt.equals("mobi") || newFileExt.equals("azw") || newFileExt.equals("azw3") || newFileExt.equals("azw4") || newFileExt.equals("prc"))
                {
                    String coverPath = getGlobalData().getInputCoverDir() + newFileName + ".png";
                    String metaData = getMetaData(newFilePath, tempPath, coverPath);
                    parseMetaJson(metaData, newFileName, 1);
                }
            }
        }

        handler.sendEmptyMessageDelayed(6, msgShowTime);
    }

    /**
     * Both names have their extensions lowered first. When lowerFile gives equal strings for them,
     * nothing is renamed and no progress dialog opens.
     */
    private void renameThreadStart(String oldName, String newName)
    {
        final String oldFileName = extToLower(oldName);
        final String newFileName = extToLower(newName);

        if (lowerFile(oldFileName).equals(lowerFile(newFileName)))
        {
            return;
        }

        // The new name is already taken: tell the user and reopen the rename dialog
        if (fileListAdapter.containsFile(newFileName))
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.convert_tip_title)).setMessage(getResources().getString(R.string.file_rename_message)).setPositiveButton(getResources().getString(R.string.convert_ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    showRenameDialog();
                }
            }).create();
            alertDialog.show();

            styleDialogButtons(alertDialog, 1);

            return;
        }

        showProgress(5);

        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                renameInputFile(oldFileName, newFileName);
            }
        });
        workerThread.start();
    }

    private void clearTempDir()
    {
        // deleteRoot=false empties the temp directory but keeps it for the next convertBook call.
        // java.io.File collapses the doubled slash that getTempDir's trailing '/' produces here.
        deleteRecursive(new File(getGlobalData().getTempDir() + "/"), false, 0);
    }

    /**
     * isConverting stays true from here until handler case 1 runs. The thread converts each
     * selected file in turn, stores the produced format as the output filter, updates the
     * converted-folder subtitle, posts message 2, empties the temp directory and posts message 1.
     */
    public void convertFileThreadStart()
    {
        isConverting = true;

        showProgress(2);

        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                convertFileList = fileListAdapter.getSelectedFiles();

                String inputBookPath = getGlobalData().getInputBookDir();
                String outputBookPath = getGlobalData().getOutputBookDir();
                String tempPath = getGlobalData().getTempDir();
                for (int i = 0; i < convertFileList.size(); ++ i)
                {
                    String convertedFileName = convertFileList.get(i);
                    String inputFilePath = inputBookPath + convertedFileName;
                    // Example: "story.epub" with convertFormat ".mobi" is written as
                    // "story.epub.mobi" in the output directory.
                    String convertedFileNewName = convertFileList.get(i) + convertFormat;
                    String outputFilePath = outputBookPath + convertedFileNewName;

                    // All conversions share one temp directory, which is emptied only after the
                    // whole loop.
                    int result = convertBook(inputFilePath, outputFilePath, tempPath);

                    if (result == 0)
                    {
                        // Only a successful conversion adds the file to the output lists, but
                        // every attempt is recorded in the history.
                        onBookAdded(convertedFileNewName);
                    }

                    addHistory(convertedFileNewName, result);
                }

                // The filter becomes upperExt of the extension just used, so the subtitle counts
                // the files of the format just produced when that matches one of countOutputItems'
                // names.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("output_format", upperExt(convertFormat));
                editor.commit();

                loadOutputFormat();

                String numberFormat = getResources().getString(R.string.item);
                String itemNumber = String.format("%d %s", countOutputItems(), numberFormat);

                // The subtitle is set from this thread; message 2 then refreshes the row on the
                // main thread.
                convertedListAdapter.setSubtitle(itemNumber);

                handler.sendEmptyMessageDelayed(2, msgShowTime);

                clearTempDir();

                // Sent ten times msgShowTime later, which with the default of 1000 keeps the
                // dialog up for 10 seconds after the work ends.
                handler.sendEmptyMessageDelayed(1, msgShowTime * 10);
            }
        });
        workerThread.start();
    }

    private void clickImportButton()
    {
        importButton = (Button) findViewById(R.id.Import);

        importButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                showImportDialog();
            }
        });
    }

    /**
     * Set true when a conversion starts and false by handler case 1 and in onCreate.
     */
    public static boolean isConverting;

    /**
     * Opens an edit box holding the selected name with the cursor placed before the extension. For
     * "book.epub" the length 9 minus the extension length 4 minus 1 for the dot puts the cursor at
     * 4, right after "book"; a name without an extension puts it at the end.
     */
    private void showRenameDialog()
    {
        renameText = new EditText(this);
        renameText.setText(selectedFileName);

        if (lowerExt(selectedFileName).equals(""))
        {
            renameText.setSelection(selectedFileName.length());
        }
        else
        {
            renameText.setSelection(selectedFileName.length() - lowerExt(selectedFileName).length() - 1);
        }

        AlertDialog renameDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.file_rename)).setView(renameText).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The text is read when the button is pressed, and renameThreadStart checks it
                // against the old name and the existing list.
                renameThreadStart(selectedFileName, renameText.getText().toString());
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        }).create();

        renameDialog.show();

        styleDialogButtons(renameDialog, 2);

        // Message 8 focuses renameText and shows the keyboard once the dialog is on screen.
        handler.sendEmptyMessageDelayed(8, 400);
    }

    /**
     * Runs on the worker thread. It removes the file, its list entry (on the main thread), its
     * cover PNG when cover_flag is "1", and its inputMetaMap entry, then posts message 3 to
     * refresh and dismiss the progress dialog.
     */
    public void deleteInputFile(String fileName)
    {
        // The path is built from the input directory, so only input files are deleted here.
        String fullFilePath = getGlobalData().getInputBookDir() + fileName;

        deleteRecursive(new File(fullFilePath), true, 0);

        // The list changes on the main thread, together with the adapter's notification.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                fileListAdapter.removeFile(fileName);
                fileListAdapter.notifyDataSetChanged();
            }
        });

        String fileExt = lowerExt(fileName);
        if (fileExt.equals("epub") || fileExt.equals("mobi") || fileExt.equals("azw") || fileExt.equals("azw3") || fileExt.equals("azw4") || fileExt.equals("prc"))
        {
            Map<String, String> metaData = inputMetaMap.get(fileName);
            if (metaData != null)
            {
                String deleteFilePath = "";
                String coverFlag = metaData.get("cover_flag");
                if ((coverFlag != null) && (coverFlag.equals("1")))
                {
                    deleteFilePath = getGlobalData().getInputCoverDir() + fileName + ".png";
                    deleteRecursive(new File(deleteFilePath), true, 0);
                }

                inputMetaMap.remove(fileName);
            }
        }

        handler.sendEmptyMessageDelayed(3, msgShowTime);
    }

    private void startDeleteThread()
    {
        // The name is copied before the thread starts, so a later tap that changes
        // selectedFileName does not change which file is deleted.
        final String inputFileName = selectedFileName;

        showProgress(3);

        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                deleteInputFile(inputFileName);
            }
        });
        workerThread.start();
    }

    /**
     * Every item, Cancel included through the default case, ends by dismissing the current action
     * sheet.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.FileManager:
            {
                pickFile();
                break;
            }
            case R.id.WiFiTransfer:
            {
                gotoWiFiTransfer();
                break;
            }
            case R.id.ScanLocal:
            {
                goToScanLocal();
                break;
            }
            case R.id.OperateEdit:
            {
                editFileMetadata();
                break;
            }
            case R.id.OperateOpen:
            {
                openFile();
                break;
            }
            case R.id.OperateShare:
            {
                shareFile();
                break;
            }
            case R.id.OperateRename:
            {
                showRenameDialog();
                break;
            }
            case R.id.OperateDelete:
            {
                showDeleteFileDialog();
                break;
            }
            default:
            {
                break;
            }
        }

        dialogActionSheet.dismiss();
    }

    /**
     * Builds the import sheet with file manager, Wi-Fi transfer, local scan and Cancel items,
     * pinned to the bottom at full width and 5 pixels above the edge; tapping outside closes it.
     */
    public void showImportDialog()
    {
        dialogActionSheet = new Dialog(this, R.style.ActionSheetDialogStyle);
        sheetView = LayoutInflater.from(this).inflate(R.layout.import_dialog, null);

        fileManagerItem = (TextView) sheetView.findViewById(R.id.FileManager);
        wifiTransferItem = (TextView) sheetView.findViewById(R.id.WiFiTransfer);
        scanLocalItem = (TextView) sheetView.findViewById(R.id.ScanLocal);
        cancelItem = (TextView) sheetView.findViewById(R.id.Cancel);

        fileManagerItem.setOnClickListener(this);
        wifiTransferItem.setOnClickListener(this);
        scanLocalItem.setOnClickListener(this);
        cancelItem.setOnClickListener(this);

        dialogActionSheet.setContentView(sheetView);
        Window dialogWindow = dialogActionSheet.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.y = 5;
        dialogWindow.setAttributes(layoutParams);

        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialogActionSheet.setCanceledOnTouchOutside(true);
        dialogActionSheet.show();
    }

    /**
     * A positive select uses the layout that has an edit-metadata item and wires that item too;
     * otherwise the layout without it is used. Both sheets offer open, share, rename, delete and
     * Cancel and sit at the bottom like the import sheet.
     */
    public void showActionSheetDialog(int select)
    {
        dialogActionSheet = new Dialog(this, R.style.ActionSheetDialogStyle);

        if (select > 0)
        {
            sheetView = LayoutInflater.from(this).inflate(R.layout.select_dialog_editmetadata, null);
            editMetaDataItem = (TextView) sheetView.findViewById(R.id.OperateEdit);
            editMetaDataItem.setOnClickListener(this);
        }
        else
        {
            sheetView = LayoutInflater.from(this).inflate(R.layout.select_dialog_no_editmetadata, null);
        }

        openItem = (TextView) sheetView.findViewById(R.id.OperateOpen);
        shareItem = (TextView) sheetView.findViewById(R.id.OperateShare);
        renameItem = (TextView) sheetView.findViewById(R.id.OperateRename);
        deleteItem = (TextView) sheetView.findViewById(R.id.OperateDelete);
        cancelItem = (TextView) sheetView.findViewById(R.id.Cancel);

        openItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        renameItem.setOnClickListener(this);
        deleteItem.setOnClickListener(this);
        cancelItem.setOnClickListener(this);

        dialogActionSheet.setContentView(sheetView);
        Window dialogWindow = dialogActionSheet.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.y = 5;
        dialogWindow.setAttributes(layoutParams);

        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialogActionSheet.setCanceledOnTouchOutside(true);
        dialogActionSheet.show();
    }

    /**
     * The operate button's tag holds its row index. selectedFileName is set even when the row is
     * selected, but a selected row opens no sheet. epub, mobi, azw, azw3 and prc get the sheet
     * with metadata editing; every other extension, azw4 included, gets the one without.
     */
    @Override
    public void click(View view)
    {
        int inputFileIndex = (Integer)view.getTag();
        String item = (String)fileListAdapter.getItem(inputFileIndex);
        String fileExt = lowerExt(item);

        selectedFileName = item;

        if (fileListAdapter.isSelected(item))
        {
            return;
        }

        if (fileExt.equals("epub") || fileExt.equals("mobi") || fileExt.equals("azw") || fileExt.equals("azw3") || fileExt.equals("prc"))
        {
            showActionSheetDialog(1);
        }
        else
        {
            showActionSheetDialog(0);
        }
    }

    /**
     * Moves or adds a new output file at index 0 of its format list and of allBookNames, dropping
     * any older entry first. txt is handled here, while other formats go through
     * registerOutputBook, which also refreshes their metadata. With allBookNames
     * ["a.mobi","b.epub"], adding "b.epub" removes index 1 and gives ["b.epub","a.mobi"].
     */
    public void onBookAdded(String fullFileName)
    {
        String outputFilePath = getGlobalData().getOutputBookDir() + fullFileName;

        String timeInfo = fileInfo(outputFilePath);

        int pos = fullFileName.lastIndexOf('.');
        int len = fullFileName.length();
        // The extension is the text after the last dot, so "story.epub.mobi" counts as "mobi".
        String fileExt = fullFileName.substring(pos + 1, len);

        if (fileExt.equals("txt"))
        {
            boolean exist = txtNames.contains(fullFileName);
            int index = 0;
            if (exist)
            {
                for(int i = 0; i < txtNames.size(); i++)
                {
                    String item = txtNames.get(i);
                    if(item.equals(fullFileName))
                    {
                        index = i;
                        break;
                    }
                }

                // remove by value takes out the first equal name, the same one whose index was
                // found, so the info removed at that index keeps the two lists aligned.
                txtNames.remove(fullFileName);
                txtInfos.remove(index);
            }

            txtNames.add(0, fullFileName);
            txtInfos.add(0, timeInfo);

            index = 0;
        }
        else
        {
            registerOutputBook(fullFileName, fileExt);
        }

        boolean exist = allBookNames.contains(fullFileName);
        int index = 0;
        if (exist)
        {
            for(int i = 0; i < allBookNames.size(); i++)
            {
                String item = allBookNames.get(i);
                if(item.equals(fullFileName))
                {
                    index = i;
                    break;
                }
            }

            allBookNames.remove(fullFileName);
            allBookInfos.remove(index);
        }

        allBookNames.add(0, fullFileName);
        allBookInfos.add(0, timeInfo);
    }

    /**
     * Works like the txt branch of onBookAdded for the other formats, and also deletes the old
     * cover (when cover_flag is "1") and the old metadata before reading metadata again for the
     * new file. Any extension other than epub, mobi, azw and azw3 is filed under prc.
     */
    private void registerOutputBook(String fileName, String fileExt)
    {
        String filePath = getGlobalData().getOutputBookDir() + fileName;
        String coverPath = getGlobalData().getOutputCoverDir() + fileName + ".png";
        String tempPath = getGlobalData().getTempDir();

        String timeInfo = fileInfo(filePath);

        ArrayList<String> selectedFormatList = new ArrayList<String>(10);

        if (fileExt.equals("epub"))
        {
            // A copy of the matching name list is searched only to find the index of an older
            // entry.
            selectedFormatList.addAll(epubNames);
        }
        else if (fileExt.equals("mobi"))
        {
            selectedFormatList.addAll(mobiNames);
        }
        else if (fileExt.equals("azw"))
        {
            selectedFormatList.addAll(azwNames);
        }
        else if (fileExt.equals("azw3"))
        {
            selectedFormatList.addAll(azw3Names);
        }
        else
        {
            selectedFormatList.addAll(prcNames);
        }

        boolean exist = selectedFormatList.contains(fileName);
        int index = 0;
        if (exist)
        {
            for(int i = 0; i < selectedFormatList.size(); i++)
            {
                String item = selectedFormatList.get(i);
                if(item.equals(fileName))
                {
                    index = i;
                    break;
                }
            }

            if (fileExt.equals("epub"))
            {
                epubNames.remove(fileName);
                epubInfos.remove(index);
            }
            else if (fileExt.equals("mobi"))
            {
                mobiNames.remove(fileName);
                mobiInfos.remove(index);
            }
            else if (fileExt.equals("azw"))
            {
                azwNames.remove(fileName);
                azwInfos.remove(index);
            }
            else if (fileExt.equals("azw3"))
            {
                azw3Names.remove(fileName);
                azw3Infos.remove(index);
            }
            else
            {
                prcNames.remove(fileName);
                prcInfos.remove(index);
            }

            if (outputMetaMap.containsKey(fileName))
            {
                Map<String, String> metaData = outputMetaMap.get(fileName);
                if (metaData != null)
                {
                    String coverFlag = metaData.get("cover_flag");
                    if ((coverFlag != null) && (coverFlag.equals("1")))
                    {
                        File coverFile = new File(coverPath);
                        deleteRecursive(coverFile, true, 0);
                    }
                }

                outputMetaMap.remove(fileName);
            }
        }

        if (fileExt.equals("epub"))
        {
            epubNames.add(0, fileName);
            epubInfos.add(0, timeInfo);
        }
        else if (fileExt.equals("mobi"))
        {
            mobiNames.add(0, fileName);
            mobiInfos.add(0, timeInfo);
        }
        else if (fileExt.equals("azw"))
        {
            azwNames.add(0, fileName);
            azwInfos.add(0, timeInfo);
        }
        else if (fileExt.equals("azw3"))
        {
            azw3Names.add(0, fileName);
            azw3Infos.add(0, timeInfo);
        }
        else
        {
            prcNames.add(0, fileName);
            prcInfos.add(0, timeInfo);
        }

        // Metadata is read after the list update, so the output map gets fresh values for the new
        // file.
        String metaData = getMetaData(filePath, tempPath, coverPath);
        parseMetaJson(metaData, fileName, 2);
    }

    /**
     * Deletes a file or directory tree. With deleteRoot true the whole tree goes, the starting
     * directory included. With deleteRoot false every level below is deleted but the starting
     * directory is kept, because only it is reached with depth at 0. A path that does not exist is
     * ignored.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean deleteRoot, int depth)
    {
        if (fileOrDirectory.isDirectory())
        {
            File[] files = fileOrDirectory.listFiles();
            // When deleteRoot is true depth plays no part, so it is passed on unchanged.
            for (int i = 0; i < files.length; i++)
            {
                if (deleteRoot)
                {
                    deleteRecursive(files[i], deleteRoot, depth);
                }
                else
                {
                    deleteRecursive(files[i], deleteRoot, depth + 1);
                }
            }

            // Only the top call of a deleteRoot=false run gets here with depth at 0, so the
            // directory it was given is kept and only emptied.
            if ((!deleteRoot) && (depth <= 0))
            {
                return;
            }
        }
        else if (!fileOrDirectory.exists())
        {
            return;
        }

        // A directory reaches this point only after its children have been removed, which
        // File.delete needs for a directory to be deleted.
        fileOrDirectory.delete();
    }

    /**
     * The first back press only records the time and the event is consumed. A second press within
     * 2000 ms finishes the activity and ends the process, which also resets every static field.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            if ((System.currentTimeMillis() - lastBackTime) > 2000)
            {
                lastBackTime = System.currentTimeMillis();
            }
            else
            {
                finish();
                System.exit(0);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause()
    {
        super.onPause();
    }

    /**
     * When onResume finds this true it starts importPendingThreadStart and resets the flag.
     */
    public static boolean needsReload = false;

    /**
     * Each flag is reset as soon as it is handled, so a change is applied only once. The output
     * filter change also recounts and redraws the converted-folder row.
     */
    protected void onResume()
    {
        if (MainActivity.convertFormatChanged == 1)
        {
            MainActivity.convertFormatChanged = 0;

            loadConvertFormat();
        }

        if (MainActivity.outputFormatChanged == 1)
        {
            MainActivity.outputFormatChanged = 0;

            loadOutputFormat();

            String numberFormat = getResources().getString(R.string.item);
            String itemNumber = String.format("%d %s", countOutputItems(), numberFormat);

            convertedListAdapter.setSubtitle(itemNumber);
            convertedListAdapter.notifyDataSetChanged();
        }

        if (needsReload)
        {
            importPendingThreadStart();
            needsReload = false;
        }

        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * The order matters: preferences are opened before the formats are loaded, setContentView
     * comes before the Convert button is relabelled, readIntentPath and initDirs come before
     * startLoading, and the output format is loaded before the count that handler case 4 builds.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // These flags are static, so they are reset here in case a previous instance in the same
        // process left them set.
        isConverting = false;
        needsReload = false;

        setContentView(R.layout.activity_main);

        sharedPreferences = getApplicationContext().getSharedPreferences("convert_tip", Context.MODE_PRIVATE);

        readIntentPath();
        setTitleFont();

        loadConvertFormat();
        loadOutputFormat();
        initDirs();

        clickImportButton();
        startLoading();
    }

    public void startActivityWithAnim(Intent intent)
    {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_from_left);
    }

    /**
     * In the input list a tap toggles the row's selection. A negative result redraws the whole
     * list; otherwise the row's button switches icon and the title shows the count, or is blank at
     * 0. A tap on the converted-folder row opens OutputActivity with the mobi name and info lists,
     * the output cover directory and the output metadata map.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent.getId() == R.id.MFileList)
        {
            // The row's operate button is found by its tag, the same Integer row index that click
            // reads.
            Button operateButton = (Button) view.findViewWithTag(position);
            String item = (String)fileListAdapter.getItem(position);
            int result = 0;

            result = fileListAdapter.toggleSelection(item);

            if (result < 0)
            {
                fileListAdapter.notifyDataSetInvalidated();
            }
            else
            {
                if (result > 0)
                {
                    operateButton.setCompoundDrawables(selectIcon,null,null,null);
                }
                else
                {
                    operateButton.setCompoundDrawables(operateIcon,null,null,null);
                }

                TextView titleView = (TextView) findViewById(R.id.MSeparate);
                if (fileListAdapter.getSelectedCount() == 0)
                {
                    titleView.setText("");
                }
                else
                {
                    titleView.setText(String.format("%d    ", fileListAdapter.getSelectedCount()));
                }
            }
        }
        else
        {
            try
            {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, OutputActivity.class);

                intent.putExtra("FileList", mobiNames);
                intent.putExtra("FileInfo", mobiInfos);
                intent.putExtra("CoverPath", getGlobalData().getOutputCoverDir());

                SerializableMap serializableMap = new SerializableMap();
                serializableMap.setMap(outputMetaMap);

                Bundle bundle = new Bundle();
                bundle.putSerializable("MetaData", serializableMap);
                intent.putExtras(bundle);

                startActivityWithAnim(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first result, READ_EXTERNAL_STORAGE, is inspected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == permissionRequestCode)
        {
            // An interrupted request delivers empty results
            if (grantResults.length == 0)
            {
                return;
            }

            // A granted permission needs no action; a denial only shows a notice.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {

            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.convert_tip_title)).setMessage(getResources().getString(R.string.request_right_deny)).setPositiveButton(getResources().getString(R.string.convert_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).create();

                alertDialog.show();

                styleDialogButtons(alertDialog, 1);
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * With nothing selected only a notice is shown. Otherwise a tip is shown before conversion
     * unless "no_tip_search_output" is stored; both of its buttons start the conversion, and the
     * second also stores that flag so the tip is skipped next time.
     */
    public void onClickConvert(View view)
    {
        if (fileListAdapter.getSelectedFiles().size() == 0)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.convert_tip_title)).setMessage(getResources().getString(R.string.convert_ok_message)).setPositiveButton(getResources().getString(R.string.convert_ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                }
            }).create();
            alertDialog.show();

            styleDialogButtons(alertDialog, 1);

            return;
        }

        String convertSearch = sharedPreferences.getString("convert_search_output", "");
        if (convertSearch.equals("no_tip_search_output"))
        {
            convertFileThreadStart();
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.convert_tip_title)).setMessage(getResources().getString(R.string.convert_tip_message)).setPositiveButton(getResources().getString(R.string.convert_continue), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    convertFileThreadStart();
                }
            }).setNegativeButton(getResources().getString(R.string.convert_no_tip), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("convert_search_output", "no_tip_search_output");
                    editor.commit();

                    convertFileThreadStart();
                }
            }).create();
            alertDialog.show();

            styleDialogButtons(alertDialog, 2);
        }
    }

    /**
     * The current extension is passed along; the format screen's choice comes back through
     * convertFormatChanged, which onResume checks.
     */
    public void onClickFormat(View view)
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, ConvertFormatActivity.class);

        intent.putExtra("CurConvertFormat", convertFormat);

        startActivity(intent);
    }

    public void onClickRecord(View view)
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, RecordActivity.class);

        startActivity(intent);
    }

    /**
     * Opens the system picker for any openable file. The result arrives in onActivityResult, which
     * does not check this request code.
     */
    public void pickFile()
    {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1);
    }

    /**
     * A null or "file" scheme gives the URI path directly. A "content" URI is queried for its DATA
     * column, and the first row's value is used when present. Any other scheme, an empty cursor or
     * a missing column gives null.
     */
    private String getPathFromUri(Context context, Uri uri)
    {
        String path = null;
        if (null == uri)
        {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme))
        {
            path = uri.getPath();
        }
        else if ("content".equals(scheme))
        {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);

            if (null != cursor)
            {
                if (cursor.moveToFirst())
                {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1)
                    {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Only RESULT_OK is handled; a path that cannot be resolved ends the import silently, before
     * any progress dialog opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            String path = null;
            Uri uri = data.getData();

            if ("file".equalsIgnoreCase(uri.getScheme()))
            {
                path = uri.getPath();
            }
            else
            {
                path = getPathFromUri(this, uri);
            }

            if (null == path)
            {
                return;
            }

            importFileThreadStart(path);
        }
    }

    /**
     * Passes the selected input file's name with the flag "1" to the metadata screen.
     */
    private void editFileMetadata()
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MetaActivity.class);

        intent.putExtra("EditMetaName", selectedFileName);
        intent.putExtra("EditMetaFlag", "1");

        startActivity(intent);
    }

    private void openFile()
    {
        // Open and share both build the absolute path of the selected file in the input directory.
        String filePath = getGlobalData().getInputBookDir() + selectedFileName;
        FileIntentHelper.openFile(this, filePath, selectedFileName);
    }

    private void shareFile()
    {
        String filePath = getGlobalData().getInputBookDir() + selectedFileName;
        FileIntentHelper.shareFile(this, filePath);
    }

    public void gotoWiFiTransfer()
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, WifiActivity.class);
        startActivity(intent);
    }

    public void goToScanLocal()
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SCActivity.class);
        startActivity(intent);
    }

    /**
     * Loaded during class initialisation, so the library is in place before any native method of
     * this class is called.
     */
    static
    {
        System.loadLibrary("native-lib");
    }
    public static String inputDirPath;

    /**
     * With buttonCount 2 both the positive and negative buttons are styled. Otherwise only the
     * positive button is, because the dialog has just one.
     */
    private void styleDialogButtons(AlertDialog dialog, int buttonCount)
    {
        Button button = null;

        if (buttonCount == 2)
        {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(18);
            positiveButton.setTextColor(Color.rgb(0, 128, 0));

            button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
        else
        {
            button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }

        button.setTextSize(18);
        button.setTextColor(Color.rgb(0, 128, 0));
    }

    /**
     * The message is formatted with the selected file's name; only "yes" starts the delete thread.
     */
    public void showDeleteFileDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.convert_tip_title)).setMessage(String.format(getResources().getString(R.string.file_delete_message), selectedFileName)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startDeleteThread();
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        }).create();
        alertDialog.show();

        styleDialogButtons(alertDialog, 2);
    }

    /**
     * A null field, as before the rename dialog has ever been shown, is ignored.
     */
    public void readyAndShowKeyboard(EditText editText)
    {
        if (editText != null)
        {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }
    }

    /**
     * Requires the app's Application class to be GlobalData; any other class fails this cast.
     */
    private GlobalData getGlobalData()
    {
        return (GlobalData) getApplication();
    }
}
