/*
 * Shows the conversion history as a list, with a success or fail icon for each entry. onCreate
 * copies MainActivity's history names and results into local lists and takes the shared metadata
 * map and the cover directory. It then hands all of them to RecordListAdapter.
 */
package com.tool.interchange.ebookconverter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class RecordActivity extends AppCompatActivity {

	private ListView recordList;
	private Button closeButton;

	RecordListAdapter recordAdapter;

	Map<String, Map<String,String>> metaMap;

	/**
	 * Copies filled once in loadData, so history added later appears only when the activity is
	 * created again.
	 */
	private ArrayList<String> recordNames = new ArrayList<String> (10);
	private ArrayList<String> recordResults = new ArrayList<String> (10);
	String coverDir;

	private void loadData() {
		recordNames.addAll(MainActivity.historyNames);
		recordResults.addAll(MainActivity.historyResults);
		metaMap = MainActivity.outputMetaMap;
		coverDir = getGlobalData().getOutputCoverDir();
	}

	private GlobalData getGlobalData() {
		return ((GlobalData) getApplication());
	}
	
    private void initCloseButton() {
		closeButton = (Button) findViewById(R.id.RLClose);
		closeButton.setAllCaps(false);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	public void initRecordList() {
		recordList = (ListView) findViewById(R.id.RLFileList);
		recordAdapter = new RecordListAdapter(RecordActivity.this,
				recordNames, recordResults, metaMap, coverDir);
		Drawable successIcon = getDrawable(R.drawable.success);
		successIcon.setBounds(0, 5, 30, 35);
		Drawable failIcon = getDrawable(R.drawable.fail);
		failIcon.setBounds(0, 5, 30, 35);
		recordAdapter.setStatusIcons(successIcon, failIcon);
		recordList.setAdapter(recordAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		setContentView(R.layout.activity_record);
		initCloseButton();
		// loadData must run before initRecordList, which passes these lists, metaMap and coverDir
		// to the adapter.
		loadData();
		initRecordList();
	}
}
