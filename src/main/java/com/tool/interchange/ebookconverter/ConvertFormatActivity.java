/*
 * Shows the list of target formats with the current one marked, and closes after a tap or the
 * close button. The current format comes from the CurConvertFormat extra through
 * MainActivity.upperExt. A different pick is stored in the convert_tip preferences under
 * convert_format, and MainActivity.convertFormatChanged is set to 1.
 */
package com.tool.interchange.ebookconverter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class ConvertFormatActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    private String currentFormat;
    private ListView formatList;
    private FormatListAdapter formatAdapter;

    private Button closeButton;
    private SharedPreferences prefs;

    private void initCloseButton() {
        closeButton = (Button) findViewById(R.id.CFClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initFormatList() {
        Drawable drawable = getDrawable(R.drawable.select);
        // Bounds from 10,5 to 40,40 give the marker a 30 by 35 pixel area before FormatListAdapter
        // gets it.
        drawable.setBounds(10, 5, 40, 40);
        Intent intent = getIntent();
        currentFormat = MainActivity.upperExt(intent.getStringExtra("CurConvertFormat"));

        formatList = (ListView)findViewById(R.id.CFFileList);
        formatAdapter = new FormatListAdapter(this,currentFormat,drawable);
        formatList.setAdapter(formatAdapter);
        formatList.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        prefs  = getApplicationContext().getSharedPreferences("convert_tip", MODE_PRIVATE);

        // The layout is set before initFormatList and initCloseButton, which find their views in
        // it.
        setContentView(R.layout.activity_convert_format);

        initFormatList();
        initCloseButton();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        String selectFormat = (String)formatAdapter.getItem(pos);
        // Picking the current format saves nothing. A new pick is stored as a dot plus
        // MainActivity.lowerFile of it.
        if (!selectFormat.equals(currentFormat)) {
            selectFormat = String.format(".%s",MainActivity.lowerFile(selectFormat));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("convert_format", selectFormat);
            // commit writes synchronously, so the value is stored before finish runs.
            editor.commit();
            MainActivity.convertFormatChanged = 1;
         }

        finish();
    }
}
