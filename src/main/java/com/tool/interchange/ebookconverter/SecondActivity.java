/*
 * Storage folder browser. It starts from the path and depth passed in the intent, lists subfolders
 * and files, goes into a folder when its row is tapped, and goes up one level on the back button.
 * Each move refills the shared name and info lists, hands them to MixedListAdapter, then sets the
 * toolbar title and back-button label from the new path. depth 1 is shown as internal storage, and
 * file rows are not acted on.
 */
package com.tool.interchange.ebookconverter;

import android.media.Image;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class SecondActivity extends AppCompatActivity {

    /**
     * 控件区域
     **/
    private Button closeButton;
    private Button backButton;
    private ListView listView;

    private String rootPath;
    private String parentFolder;
    private String currentPath;
    /**
     * Folder level: 1 hides the back button and titles the bar as internal storage; entering a
     * folder adds one and each back press subtracts one.
     */
    private int depth;

    private ArrayList<String> dirNames = new ArrayList<>(10);
    private ArrayList<String> dirInfos = new ArrayList<>(10);
    private ArrayList<String> fileNames = new ArrayList<>(10);
    private ArrayList<String> fileInfos = new ArrayList<>(10);
    private ArrayList<Image> images = new ArrayList<>(10);

    /**
     * When path cannot be listed (listFiles returns null), the external storage root is listed
     * instead, and currentPath moves to it.
     */
    private void loadDirectory(String path){
        String filepath;
        String fileInfo;

        dirNames.clear();
        fileNames.clear();

        File dir = new File(path);
        File[] files = dir.listFiles();
        if(files == null){
            dir = new File(Environment.getExternalStorageDirectory().getPath());
            files = dir.listFiles();
            currentPath = dir.getPath() + "/";
        }
        if(files != null){
            for(int i = 0; i < files.length; i++){
                // Child paths are built from currentPath, not from path, so callers pass
                // currentPath; on the fallback above, currentPath was reset to the storage root
                // for this reason.
                filepath = currentPath + files[i].getName();
                if(files[i].isDirectory()){
                    // 文件个数：修改时间
                    fileInfo = String.format("%d " + getResources().getString(R.string.item), countItems(filepath)) + "\n" + MainActivity.timeInfo(filepath);

                    // Folders and files go into separate lists in listing order, with each info
                    // string at the same index as its name.
                    int index = dirNames.size();
                    dirNames.add(index, files[i].getName());
                    dirInfos.add(index, fileInfo);
                }else{
                    // 文件大小：修改时间
                    fileInfo = MainActivity.fileInfo(filepath);

                    int index = fileNames.size();
                    fileNames.add(index, files[i].getName());
                    fileInfos.add(index, fileInfo);
                }
            }
        }
    }

    // 统计某目录下的文件个数
    private int countItems(String path){
        File dir = new File(path);
        File[] files = dir.listFiles();
        if(files != null){
            return files.length;
        }
        return 0;
    }

    private void initCloseButton() {
        closeButton = (Button) findViewById(R.id.Close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs at creation and after every move. depth 1 hides the button, a higher depth shows it,
     * and a depth of 0 leaves visibility unchanged. Each call registers a fresh listener that
     * replaces the old one.
     */
    private void initBackButton() {
        backButton = (Button) findViewById(R.id.Back);
        backButton.setAllCaps(false);

        if(depth == 1){
            backButton.setVisibility(View.INVISIBLE);
        }else if(depth > 1){
            backButton.setVisibility(View.VISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // 移除上一级目录的"/"
                String temp = currentPath.substring(0, currentPath.length() - 2);

                // 获得上一级目录
                String last = temp.substring(0, temp.lastIndexOf("/") + 1);
                currentPath = last;

                // 更新列表
                loadDirectory(currentPath);
                adapter.setFolderNames(dirNames);
                adapter.setFileNames(fileNames);
                adapter.setFolderInfos(dirInfos);
                adapter.setFileInfos(fileInfos);
                adapter.notifyDataSetChanged();

                // 设置tooBar标题
                depth--;
                if(depth == 1){
                    toolBar.setMainTitle(getResources().getString(R.string.inner_storage));
                }else if(depth > 1){
                    String parent = last.substring(0, last.length() - 1);
                    parent = parent.substring(parent.lastIndexOf("/") + 1, parent.length());
                    toolBar.setMainTitle(parent);
                }

                // 设置返回按钮
                initBackButton();
                // The label names the folder above the new current one: at depth 2 that is the
                // storage root; deeper, it is the second-to-last segment, so ".../0/A/B/" becomes
                // ".../0/A/B", then ".../0/A", then "A".
                if(depth == 2){
                    backButton.setText(getResources().getString(R.string.inner_storage));
                }else if(depth > 2){
                    String current = currentPath;
                    String parent = current.substring(0, current.length() - 1);
                    parent = parent.substring(0, parent.lastIndexOf("/"));
                    parent = parent.substring(parent.lastIndexOf("/") + 1, parent.length());
                    backButton.setText(parent);
                }
            }
        });
    }

    /**
     * Assigned in onCreate and read by the click listeners to refresh the list and titles.
     */
    SToolBar toolBar;
    MixedListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        // 标题栏
        toolBar = (SToolBar) findViewById(R.id.SToolBar);

        // 所选目录的路径
        rootPath = getIntent().getStringExtra("RootPath");
        parentFolder = getIntent().getStringExtra("ParentFolder");

        // 层次
        depth = getIntent().getIntExtra("WorkDepth", 0);

        // 获得当前选择目录的路径
        currentPath = rootPath + parentFolder;

        // 读取当前目录下信息
        loadDirectory(currentPath);

        // 关闭按钮
        initCloseButton();

        // 上一层按钮
        initBackButton();

        // 列表
        listView = (ListView) findViewById(R.id.SFileList);
        adapter = new MixedListAdapter(this, dirNames, fileNames, dirInfos, fileInfos, null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below dirNames.size() are treated as folder rows, with adapter.getItem
                // giving the folder name; taps on any other position are ignored.
                if(position < dirNames.size()){
                    String name = (String) adapter.getItem(position);

                    // Saved before currentPath changes so the back label can name the folder just
                    // left; for example, a previousPath of ".../0/A/" gives "A".
                    String previousPath = currentPath;


                    currentPath = currentPath + name + "/";

                    // 更新列表
                    loadDirectory(currentPath);
                    adapter.setFolderNames(dirNames);
                    adapter.setFileNames(fileNames);
                    adapter.setFolderInfos(dirInfos);
                    adapter.setFileInfos(fileInfos);
                    adapter.notifyDataSetChanged();

                    // 设置tooBar标题
                    depth++;
                    toolBar.setMainTitle(name);

                    // 设置返回按钮
                    initBackButton();
                    if(depth == 2){
                        backButton.setText(getResources().getString(R.string.inner_storage));
                    }else if(depth > 2){
                        String parentName = previousPath.substring(0, previousPath.length() - 1);
                        parentName = parentName.substring(parentName.lastIndexOf("/") + 1, parentName.length());
                        backButton.setText(parentName);
                    }
                }

            }
        });
    }
}
