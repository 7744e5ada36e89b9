/*
 * Toolbar that inflates of_toolbar into itself and shows the output_collection string in its
 * OFTitle view. Every constructor chains to the three-argument one, so the layout is inflated once
 * per instance.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class OFToolBar extends Toolbar {

    private TextView titleView;

    public OFToolBar(Context context) {
        this(context, null);
    }

    public OFToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OFToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.of_toolbar, this);
        String title = getResources().getString(R.string.output_collection);
        setMainTitle(title);
    }

    public void setMainTitle(final String title) {
        // A single space blanks the built-in Toolbar title, so only OFTitle shows text.
        this.setTitle(" ");

        // Looked up on each call, so this needs inflateLayout to have added OFTitle first.
        titleView = (TextView) findViewById(R.id.OFTitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

}
