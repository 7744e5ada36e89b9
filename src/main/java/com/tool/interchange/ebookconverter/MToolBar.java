/*
 * Toolbar that inflates m_toolbar into itself and shows the local string in its MTitle view. Every
 * constructor chains to the three-argument one, so the layout is inflated once per instance.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class MToolBar extends Toolbar {

    private TextView titleView;

    public MToolBar(Context context) {
        this(context, null);
    }

    public MToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.m_toolbar, this);
        String title = getResources().getString(R.string.local);
        setMainTitle(title);


    }

    public void setMainTitle(final String title) {
        // A single space blanks the built-in Toolbar title, so only MTitle shows text.
        this.setTitle(" ");

        // Looked up on each call, so this needs inflateLayout to have added MTitle first.
        titleView = (TextView) findViewById(R.id.MTitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

}
