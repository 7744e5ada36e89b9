/*
 * Lists converted books from MainActivity's shared static name and info lists, filtered by the
 * output format saved under "output_format". Tapping a row opens a bottom action sheet offering
 * open, share, rename, delete and metadata editing. The chosen format picks which static list pair
 * feeds OutputListAdapter; OutputFormatActivity changes the preference and sets refreshFlag so
 * onResume rebinds. Rename and delete move or remove the book, its cover PNG and its outputMetaMap
 * entry on a worker thread, then post message 6 or 3 to UiHandler, which refreshes the adapter and
 * closes the progress dialog. selectedFile carries the tapped name from the row click into every
 * action.
 */
package com.tool.interchange.ebookconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class OutputActivity extends AppCompatActivity implements View.OnClickListener, OutputListAdapter.OutputClickListener {

    /**
     * Bottom action sheet, rebuilt on every row tap by showOperateDialog and dismissed by onClick
     * after any item.
     */
    private Dialog operateDialog;
    /**
     * Set by initFormatButton; loadOutputFormat styles the same view through its own local
     * reference.
     */
    Button formatButton;
    private TextView editView;
    private TextView openView;
    private TextView shareView;

    private TextView renameView;
    private TextView cancelView;
    private TextView deleteView;

    /**
     * EditText of the latest rename dialog; UiHandler message 8 reads it to raise the keyboard.
     */
    private EditText renameEdit;

    OutputListAdapter fileAdapter;
    /**
     * Same map object as MainActivity.outputMetaMap, keyed by output file name; rename and delete
     * update it by key.
     */
    Map<String, Map<String, String>> metaMap;
    private String coverDir;

    /**
     * selectListsByFormat replaces these with references to one of MainActivity's static list
     * pairs, so the starting empty lists are only placeholders until initFileList runs.
     */
    private ArrayList<String> currentFiles = new ArrayList<String>(10);
    private ArrayList<String> currentInfos = new ArrayList<String>(10);

    /**
     * One of "All", "TXT", "EPUB", "MOBI", "AZW" or "AZW3"; the list selectors treat any other
     * value as PRC.
     */
    private String outputFormat;
    /**
     * When true, onPause plays the slide transition; the format button clears it so opening
     * OutputFormatActivity skips the animation, and onStop sets it back.
     */
    boolean animateOnPause;
    /**
     * OutputFormatActivity writes 1 here after a format change; onResume then reloads and resets
     * it to 0.
     */
    public static int refreshFlag;

    private SharedPreferences prefs;

    private ListView fileList;
    private Button backButton;

    private View operateView;
    private Dialog progressDialog;
    /**
     * Latest rename or delete thread; it is only started here.
     */
    private Thread worker;

    /**
     * Name of the row last tapped; click sets it, and the open, share, rename, delete and metadata
     * actions read it.
     */
    private String selectedFile;
    /**
     * Created together with the activity, so its messages run on the main thread and may touch
     * views.
     */
    private final UiHandler uiHandler = new UiHandler(this);

    /**
     * Must run after dialog.show(), because AlertDialog creates its buttons when shown. A
     * buttonCount of 2 also styles the negative button; any other count styles only the positive
     * one.
     */
    private void styleDialogButtons(AlertDialog dialog, int buttonCount) {
        if (buttonCount == 2) {
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(18);
            negativeButton.setTextColor(Color.rgb(0, 128, 0));
        }
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextSize(18);
        positiveButton.setTextColor(Color.rgb(0, 128, 0));

    }

    /**
     * Validates a rename typed in the dialog and starts it on a worker thread. Both names first
     * pass through MainActivity.extToLower. For rejected input, the OK button of the tip dialog
     * reopens the rename dialog so the user can try again.
     */
    private void startRename(String displayedOldFileName, String displayedNewFileName) {
        final String oldFileName = MainActivity.extToLower(displayedOldFileName);
        final String newFileName = MainActivity.extToLower(displayedNewFileName);
        // Same name after lowerFile: nothing to do, and no dialog is shown again.
        if (MainActivity.lowerFile(oldFileName).equals(MainActivity.lowerFile(newFileName)))
            return;
        // Changing the extension is refused: renaming "Book.epub" to "Book.mobi" compares "epub"
        // with "mobi", shows the extension tip and returns.
        if (!MainActivity.lowerExt(displayedOldFileName).equals(MainActivity.lowerExt(displayedNewFileName))) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.convert_tip_title))
                    .setMessage(getResources().getString(R.string.file_rename_message_ext))
                    .setPositiveButton(getResources().getString(R.string.convert_ok),
                            new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showRenameDialog();
                                }
                            }).create();
            alert.show();
            styleDialogButtons(alert, 1);
            return;
        }
        // The check runs against allBookNames, so a clash with a book of another format is caught
        // even while the list is filtered.
        if (hasSameFileName(newFileName)) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.convert_tip_title))
                    .setMessage(getResources().getString(R.string.file_rename_message))
                    .setPositiveButton(getResources().getString(R.string.convert_ok),
                            new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showRenameDialog();
                                }
                            }).create();
            alert.show();
            styleDialogButtons(alert, 1);
            return;
        }
        // Progress type 5 shows the rename message; message 6 from finishRename closes it.
        showProgress(5);
        // The file moves happen off the main thread.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                finishRename(oldFileName, newFileName);
            }
        });
        worker.start();
    }

    /**
     * Drops a deleted name from the adapter and from the static list pair the adapter was not
     * given. Under the All filter, that pair is the per-extension one picked by the file's
     * extension; under any other filter, it is the allBookNames pair. Any extension other than
     * txt, epub, mobi, azw or azw3 goes to the prc lists.
     */
    private void removeFromLists(String fileName) {
        int i = 0;
        String fileExt = MainActivity.lowerExt(fileName);
        fileAdapter.removeFile(fileName);
        if (outputFormat.equals("All")) {
            if (fileExt.equals("txt")) {
                // The index is found before the name is removed, so infos.remove(i) drops the
                // paired entry; e.g. names [a, b, c] with "b" give i = 1 and remove info 1.
                while (i < MainActivity.txtNames.size() && !MainActivity.txtNames.get(i).equals(fileName))
                    i++;
                MainActivity.txtNames.remove(fileName);
                MainActivity.txtInfos.remove(i);
            } else if (fileExt.equals("epub")) {
                while (i < MainActivity.epubNames.size() && !MainActivity.epubNames.get(i).equals(fileName))
                    i++;
                MainActivity.epubNames.remove(fileName);
                MainActivity.epubInfos.remove(i);

            } else if (fileExt.equals("mobi")) {
                while (i < MainActivity.mobiNames.size() && !MainActivity.mobiNames.get(i).equals(fileName))
                    i++;
                MainActivity.mobiNames.remove(fileName);
                MainActivity.mobiInfos.remove(i);
            } else if (fileExt.equals("azw")) {
                while (i < MainActivity.azwNames.size() && !MainActivity.azwNames.get(i).equals(fileName))
                    i++;
                MainActivity.azwNames.remove(fileName);
                MainActivity.azwInfos.remove(i);
            } else if (fileExt.equals("azw3")) {
                while (i < MainActivity.azw3Names.size() && !MainActivity.azw3Names.get(i).equals(fileName))
                    i++;
                MainActivity.azw3Names.remove(fileName);
                MainActivity.azw3Infos.remove(i);
            } else {
                while (i < MainActivity.prcNames.size() && !MainActivity.prcNames.get(i).equals(fileName))
                    i++;
                MainActivity.prcNames.remove(fileName);
                MainActivity.prcInfos.remove(i);
            }
        } else {
            while (i < MainActivity.allBookNames.size() && !MainActivity.allBookNames.get(i).equals(fileName))
                i++;
            MainActivity.allBookNames.remove(fileName);
            MainActivity.allBookInfos.remove(i);
        }
    }

    /**
     * The Application object is a GlobalData, which supplies the output book and cover
     * directories.
     */
    private GlobalData getGlobalData() {
        return (GlobalData) getApplication();
    }

    /**
     * Reads the saved filter, defaulting to "MOBI" when it is missing or empty, and shows it on
     * the format button, with All shown as the localized label. The icon is listsmall for All and
     * TXT, listbig for EPUB and MOBI, listmiddle for AZW, listbigbig for AZW3, and
     * listmiddlemiddle for anything else.
     */
    private void loadOutputFormat() {
        outputFormat = prefs.getString("output_format", "");
        if (outputFormat == null || outputFormat.equals(""))
            outputFormat = "MOBI";
        Button formatButton = (Button) findViewById(R.id.OFormat);
        formatButton.setText(outputFormat.equals("All") ? getResources().getString(R.string.convert_all) : outputFormat);
        if (outputFormat.equals("All") || outputFormat.equals("TXT"))
            formatButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.listsmall, 0);
        else if (outputFormat.equals("EPUB") || outputFormat.equals("MOBI"))
            formatButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.listbig, 0);
        else
            formatButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, outputFormat.equals("AZW") ? R.drawable.listmiddle
                    : outputFormat.equals("AZW3") ? R.drawable.listbigbig : R.drawable.listmiddlemiddle, 0);
    }

    /**
     * Back only finishes; onPause then plays the slide animation, since animateOnPause is true at
     * that point.
     */
    private void initBackButton() {
        backButton = (Button) findViewById(R.id.OBack);
        backButton.setAllCaps(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Called from onResume after a format change, it rebinds the adapter to the static list pair
     * of the current filter. It mirrors selectListsByFormat but hands the lists to the adapter
     * instead of the fields.
     */
    private void refreshAdapterData() {
        if (outputFormat.equals("All")) {
            fileAdapter.setFileNames(MainActivity.allBookNames);
            fileAdapter.setFileInfos(MainActivity.allBookInfos);
        } else if (outputFormat.equals("TXT")) {
            fileAdapter.setFileNames(MainActivity.txtNames);
            fileAdapter.setFileInfos(MainActivity.txtInfos);
        } else if (outputFormat.equals("EPUB")) {
            fileAdapter.setFileNames(MainActivity.epubNames);
            fileAdapter.setFileInfos(MainActivity.epubInfos);
        } else if (outputFormat.equals("MOBI")) {
            fileAdapter.setFileNames(MainActivity.mobiNames);
            fileAdapter.setFileInfos(MainActivity.mobiInfos);
        } else if (outputFormat.equals("AZW")) {
            fileAdapter.setFileNames(MainActivity.azwNames);
            fileAdapter.setFileInfos(MainActivity.azwInfos);
        } else if (outputFormat.equals("AZW3")) {
            fileAdapter.setFileNames(MainActivity.azw3Names);
            fileAdapter.setFileInfos(MainActivity.azw3Infos);
        } else {
            fileAdapter.setFileNames(MainActivity.prcNames);
            fileAdapter.setFileInfos(MainActivity.prcInfos);
        }
    }

    /**
     * The path is the output book directory string joined directly with the file name.
     */
    private void openFile() {
        FileIntentHelper.openFile(this, getGlobalData().getOutputBookDir() + selectedFile, selectedFile);
    }

    private void shareFile() {
        FileIntentHelper.shareFile(this, getGlobalData().getOutputBookDir() + selectedFile);
    }

    /**
     * Both names are compared through MainActivity.lowerFile, so a match in that form counts as
     * taken.
     */
    private boolean hasSameFileName(String newFileName) {
        for (int i = 0; i < MainActivity.allBookNames.size(); i++) {
            if (MainActivity.lowerFile(MainActivity.allBookNames.get(i)).equals(MainActivity.lowerFile(newFileName)))
                return true;
        }
        return false;
    }

    /**
     * Builds the rename prompt prefilled with selectedFile; Yes hands the edited text to
     * startRename, and No just closes.
     */
    private void showRenameDialog() {
        renameEdit = new EditText(this);
        renameEdit.setText(selectedFile);
        // Places the cursor before the extension: "Book.epub" has length 9 and extension "epub"
        // length 4, so the position is 9 - 4 - 1 = 4, right after "Book". With no extension, the
        // cursor goes to the end.
        renameEdit.setSelection(MainActivity.lowerExt(selectedFile).equals("") ? selectedFile.length() :
                selectedFile.length() - MainActivity.lowerExt(selectedFile).length() - 1);
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.file_rename))
                .setView(renameEdit)
                .setPositiveButton(getResources().getString(R.string.yes), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRename(selectedFile, renameEdit.getText().toString());
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        alert.show();
        styleDialogButtons(alert, 2);
        // Message 8 asks for the keyboard 400 ms later, after the dialog has been shown.
        uiHandler.sendEmptyMessageDelayed(8, 400);

    }

    /**
     * Points currentFiles and currentInfos at the static pair for the filter, so the adapter and
     * MainActivity share the same list objects.
     */
    private void selectListsByFormat() {
        if (outputFormat.equals("All")) {
            currentFiles = MainActivity.allBookNames;
            currentInfos = MainActivity.allBookInfos;
        } else if (outputFormat.equals("TXT")) {
            currentFiles =  MainActivity.txtNames;
            currentInfos = MainActivity.txtInfos;
        } else if (outputFormat.equals("EPUB")) {
            currentFiles = MainActivity.epubNames;
            currentInfos = MainActivity.epubInfos;
        } else if (outputFormat.equals("MOBI")) {
            currentFiles = MainActivity.mobiNames;
            currentInfos = MainActivity.mobiInfos;
       } else if (outputFormat.equals("AZW")) {
            currentFiles = MainActivity.azwNames;
            currentInfos = MainActivity.azwInfos;
        } else if (outputFormat.equals("AZW3")) {
            currentFiles = MainActivity.azw3Names;
            currentInfos = MainActivity.azw3Infos;
        } else {
            currentFiles = MainActivity.prcNames;
            currentInfos = MainActivity.prcInfos;
        }
    }

    /**
     * Uses the same lookup as removeFromLists, but replaces the name in place at the found index.
     * The info lists are left alone, since the entry keeps its position.
     */
    private void replaceInLists(String oFileName, String nFileName) {
        int i = 0;
        String fileExt = MainActivity.lowerExt(oFileName);
        fileAdapter.replaceFile(oFileName, nFileName);
        if (outputFormat.equals("All")) {
            if (fileExt.equals("txt")) {
                while (i < MainActivity.txtNames.size() && !MainActivity.txtNames.get(i).equals(oFileName))
                    i++;
                MainActivity.txtNames.set(i,nFileName);
            } else if (fileExt.equals("epub")) {
                while (i < MainActivity.epubNames.size() && !MainActivity.epubNames.get(i).equals(oFileName))
                    i++;
                MainActivity.epubNames.set(i,nFileName);

            } else if (fileExt.equals("mobi")) {
                while (i < MainActivity.mobiNames.size() && !MainActivity.mobiNames.get(i).equals(oFileName))
                    i++;
                MainActivity.mobiNames.set(i,nFileName);
            } else if (fileExt.equals("azw")) {
                while (i < MainActivity.azwNames.size() && !MainActivity.azwNames.get(i).equals(oFileName))
                    i++;
                MainActivity.azwNames.set(i,nFileName);
            } else if (fileExt.equals("azw3")) {
                while (i < MainActivity.azw3Names.size() && !MainActivity.azw3Names.get(i).equals(oFileName))
                    i++;
                MainActivity.azw3Names.set(i,nFileName);
            } else {
                while (i < MainActivity.prcNames.size() && !MainActivity.prcNames.get(i).equals(oFileName))
                    i++;
                MainActivity.prcNames.set(i,nFileName);
            }
        } else {
            while (i < MainActivity.allBookNames.size() && !MainActivity.allBookNames.get(i).equals(oFileName))
                i++;
            MainActivity.allBookNames.set(i,nFileName);
        }
    }

    /**
     * Runs on the worker thread. A result of 0 from MainActivity.renameFile counts as success, and
     * only then are metadata, cover and lists updated. The metadata entry moves to the new key,
     * and the cover PNG is renamed only when that entry's cover_flag is "1".
     */
    private void finishRename(String oFileName, String nFileName) {
        // Starts empty, so a book without a metadata entry skips the cover rename.
        String coverFlag = "";
        if (MainActivity.renameFile(getGlobalData().getOutputBookDir() + oFileName,
                getGlobalData().getOutputBookDir() + nFileName) == 0) {
            String fileExt = MainActivity.lowerExt(nFileName);
            if (fileExt.equals("epub") || fileExt.equals("mobi") || fileExt.equals("azw") || fileExt.equals("azw3") || fileExt.equals("prc")) {
                Map<String, String> metaData = MainActivity.outputMetaMap.get(oFileName);
                if (metaData != null) {
                    coverFlag = metaData.get("cover_flag");
                    MainActivity.outputMetaMap.remove(oFileName);
                    MainActivity.outputMetaMap.put(nFileName, metaData);
                }
                if (coverFlag != null && coverFlag.equals("1"))
                    MainActivity.renameFile(getGlobalData().getOutputCoverDir() + oFileName + ".png",
                            getGlobalData().getOutputCoverDir() + nFileName + ".png");
            }
            replaceInLists(oFileName, nFileName);
        }
        // Sent whether or not the rename succeeded, so the progress dialog always closes.
        uiHandler.sendEmptyMessageDelayed(6, MainActivity.msgShowTime);
    }

    private void deleteFileAsync() {
        // Copied so the thread deletes the file chosen now, even if selectedFile changes before
        // the thread runs.
        final String fileToDelete = selectedFile;
        showProgress(3);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteOutputFile(fileToDelete);
            }
        });
        worker.start();
    }

    private void openMetaEditor() {
        Intent intent = new Intent();
        intent.setClass(this, MetaActivity.class);
        intent.putExtra("EditMetaName", selectedFile);
        intent.putExtra("EditMetaFlag", "2");
        startActivity(intent);
    }

    /**
     * Makes the field focusable and focused before asking the input method to show, since
     * showSoftInput acts on the focused view. A null field means no rename dialog has been built
     * yet.
     */
    public void showKeyboard(EditText editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            InputMethodManager inputManager =
                    (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }
    }

    /**
     * Runs on the worker thread. Deletes the file, its cover PNG when cover_flag is "1", and its
     * metadata entry, then updates the lists on the main thread. Message 3 refreshes the list and
     * closes the progress dialog.
     */
    public void deleteOutputFile(String fileToDelete) {
        String fileName = getGlobalData().getOutputBookDir() + fileToDelete;
        File f = new File(fileName);
        MainActivity.deleteRecursive(f, true, 0);
        String extension = MainActivity.lowerExt(fileToDelete);
        if (extension.equals("epub") || extension.equals("mobi") || extension.equals("azw") || extension.equals("azw3") ||
                extension.equals("prc")) {
            Map<String, String> metaData = MainActivity.outputMetaMap.get(fileToDelete);
            if (metaData != null) {
               String coverFlag = metaData.get("cover_flag");
               if (coverFlag != null && coverFlag.equals("1")) {
                   String coverName = getGlobalData().getOutputCoverDir() + fileToDelete + ".png";
                   File coverFile = new File(coverName);
                   MainActivity.deleteRecursive(coverFile, true, 0);
               }
               MainActivity.outputMetaMap.remove(fileToDelete);
            }
        }
        // The lists change on the main thread, together with the adapter's notification.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeFromLists(fileToDelete);
                fileAdapter.notifyDataSetChanged();
            }
        });
        // The runOnUiThread task is queued before this delayed message, so on the main thread the
        // lists change before message 3 refreshes the adapter.
        uiHandler.sendEmptyMessageDelayed(3, MainActivity.msgShowTime);
    }

    /**
     * A positive type picks the layout with the metadata edit item and wires that item; zero picks
     * the layout without it. The window sits at the bottom, raised by 5 pixels, spans the full
     * width, and closes on a touch outside.
     */
    public void showOperateDialog(int type) {
        operateDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        if (type > 0) {
            operateView = LayoutInflater.from(this).inflate(R.layout.select_dialog_editmetadata, null);
            editView = (TextView) operateView.findViewById(R.id.OperateEdit);
            editView.setOnClickListener(this);
        } else
            operateView = LayoutInflater.from(this).inflate(R.layout.select_dialog_no_editmetadata, null);
        openView = (TextView) operateView.findViewById(R.id.OperateOpen);
        shareView = (TextView) operateView.findViewById(R.id.OperateShare);
        renameView = (TextView) operateView.findViewById(R.id.OperateRename);
        deleteView = (TextView) operateView.findViewById(R.id.OperateDelete);
        cancelView = (TextView) operateView.findViewById(R.id.Cancel);
        openView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        renameView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        operateDialog.setContentView(operateView);
        Window dialogWindow = operateDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 5;
        dialogWindow.setAttributes(lp);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);// 设置宽度
        operateDialog.setCanceledOnTouchOutside(true);
        operateDialog.show();
    }

    @Override
    public void click(View v) {
        // Each row view carries its position as an Integer tag, which is used to fetch the name
        // from the adapter.
        String fileName = (String) fileAdapter.getItem((Integer) v.getTag());
        String ext = MainActivity.lowerExt(fileName);
        selectedFile = fileName;
        // Only epub, mobi, azw, azw3 and prc books get the metadata edit item.
        showOperateDialog(ext.equals("epub") || ext.equals("mobi") || ext.equals("azw") || ext.equals("azw3") || ext.equals("prc") ? 1 : 0);
    }

    /**
     * Types 1 to 5 each pick a message; any other type shows nothing and leaves progressDialog as
     * it was.
     */
    public void showProgress(int type) {
        String message = "";
        if (type == 1)
            message = getResources().getString(R.string.loading);
        else if (type == 2)
            message = String.format(getResources().getString(R.string.file_convert),
                    1, 1);
        else if (type == 3)
            message = getResources().getString(R.string.file_delete);
        else if (type == 4)
            message = getResources().getString(R.string.file_import);
        else if (type == 5)
            message = getResources().getString(R.string.file_rename_refresh);
        if (!message.equals(""))
            progressDialog = LoadingDialogHelper.showLoadingDialog(this, message, false, true);
    }

    /**
     * Opens OutputFormatActivity with the current filter and the localized All label.
     * animateOnPause is cleared so that leaving does not play the slide animation.
     */
    public void initFormatButton() {
        formatButton = (Button) findViewById(R.id.OFormat);
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                animateOnPause = false;
                Intent intent = new Intent();
                intent.setClass(OutputActivity.this, OutputFormatActivity.class);
                intent.putExtra("CurOutputFormat", outputFormat);
                intent.putExtra("AllBooks", getResources().getString(R.string.convert_all));
                startActivity(intent);
            }
        });
    }

    /**
     * Binds the list to the filter's static lists, the shared metadata map and the cover
     * directory; row taps come back to this activity through click. Needs outputFormat to be set
     * first.
     */
    public void initFileList() {
        fileList = (ListView) findViewById(R.id.OFileList);
        fileList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        selectListsByFormat();
        coverDir = getGlobalData().getOutputCoverDir();
        metaMap = MainActivity.outputMetaMap;
        fileAdapter = new OutputListAdapter(OutputActivity.this, currentFiles,
                currentInfos, metaMap, coverDir, this);
        Drawable operateIcon = getDrawable(R.drawable.operate);
        operateIcon.setBounds(0, 5, 50, 50);
        fileAdapter.setNormalIcon(operateIcon);
        fileList.setAdapter(fileAdapter);
    }

    /**
     * Yes starts the background delete of selectedFile; No only closes.
     */
    public void showDeleteConfirm() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.convert_tip_title))
                .setMessage(String.format(getResources().getString(R.string.file_delete_message), selectedFile))
                .setPositiveButton(getResources().getString(R.string.yes), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFileAsync();
                       }
                }).setNegativeButton(getResources().getString(R.string.no), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alert.show();
        styleDialogButtons(alert, 2);
    }

    /**
     * Handles the action sheet items. The sheet closes after every tap, Cancel included, since
     * Cancel falls through to default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.OperateEdit:
                openMetaEditor();
                break;
            case R.id.OperateOpen:
                openFile();
                break;
            case R.id.OperateShare:
                shareFile();
                break;
            case R.id.OperateRename:
                showRenameDialog();
                break;
            case R.id.OperateDelete:
                showDeleteConfirm();
                break;
            default:
                break;
        }
        operateDialog.dismiss();
    }

    /**
     * Static, with a weak reference, so delayed messages do not keep a finished activity alive;
     * messages that arrive after it is gone are dropped. Message 8 raises the rename keyboard,
     * while 3 (delete) and 6 (rename) refresh the list and close the progress dialog.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<OutputActivity> activityRef;

        public UiHandler(OutputActivity activity) {
            activityRef = new WeakReference<OutputActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OutputActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 8:
                        activity.showKeyboard(activity.renameEdit);
                        break;
                    case 3:
                    case 6:
                        activity.fileAdapter.notifyDataSetChanged();
                        LoadingDialogHelper.dismissDialog(activity.progressDialog);
                        break;
                }
            }
        }
    }

    /**
     * prefs must be ready before loadOutputFormat, and outputFormat must be set before
     * initFileList picks its lists. refreshFlag is cleared because this screen has just loaded the
     * current format.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.activity_output);
        animateOnPause = true;
        prefs = getApplicationContext().getSharedPreferences("convert_tip",
                Context.MODE_PRIVATE);
        loadOutputFormat();
        initFormatButton();
        initBackButton();
        initFileList();
        refreshFlag = 0;
    }

    /**
     * Plays the slide-out transition when leaving, unless the format screen is being opened.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (animateOnPause)
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    /**
     * Rebinds only when OutputFormatActivity has saved a new format.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (refreshFlag == 1) {
            refreshFlag = 0;
            loadOutputFormat();
            refreshAdapterData();
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restores the animation flag once the activity is no longer visible, e.g. after the format
     * screen covers it.
     */
    @Override
    protected void onStop() {
        animateOnPause = true;
        super.onStop();
    }
}
