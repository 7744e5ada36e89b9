/*
 * Shows the output format choices with the current one marked, and saves the tapped choice. The
 * current format and the All label arrive as intent extras from OutputActivity. Choosing a
 * different entry writes it to the "convert_tip" preferences under "output_format", storing the
 * localized All label as "All". It also sets OutputActivity.refreshFlag and
 * MainActivity.outputFormatChanged to 1. Every tap closes the screen.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class OutputFormatActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private Button closeButton;

    OutputFormatListAdapter formatAdapter;
    String currentFormat;
    String allLabel;
    private SharedPreferences prefs;

    private ListView formatList;

    private void initCloseButton() {
        closeButton = (Button) findViewById(R.id.OFClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The adapter receives the select icon, the localized All string from resources and the label
     * passed in the intent.
     */
    public void initFormatList() {
        Drawable selectIcon = getDrawable(R.drawable.select);
        selectIcon.setBounds(10, 5, 40, 40);
        currentFormat = getIntent().getStringExtra("CurOutputFormat");
        formatList = (ListView) findViewById(R.id.OFFileList);
        allLabel = getIntent().getStringExtra("AllBooks");
        formatAdapter = new OutputFormatListAdapter(this, currentFormat,
                selectIcon, getResources().getString(R.string.convert_all), allLabel);

        formatList.setAdapter(formatAdapter);
        formatList.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.activity_output_format);
        prefs = getApplicationContext().getSharedPreferences("convert_tip",
                Context.MODE_PRIVATE);
        initFormatList();
        initCloseButton();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String selectedFormat = (String) formatAdapter.getItem(position);
        // Tapping the current format again writes nothing and raises no flags.
        if (!selectedFormat.equals(currentFormat)) {
            if (selectedFormat.equals(getResources().getString(R.string.convert_all)))
                selectedFormat = "All";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("output_format", selectedFormat);
            // commit stores the value synchronously, before finish runs and OutputActivity resumes
            // to read it.
            editor.commit();
            OutputActivity.refreshFlag = 1;
            MainActivity.outputFormatChanged = 1;
        }
        finish();
    }
}
