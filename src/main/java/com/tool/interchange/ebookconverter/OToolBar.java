/*
 * Toolbar that inflates o_toolbar into itself. It sets no title while being built, so STitle shows
 * only what a caller later passes to setMainTitle.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class OToolBar extends Toolbar {

    private TextView titleView;

    public OToolBar(Context context) {
        this(context, null);
    }

    public OToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.o_toolbar, this);
    }

    public void setMainTitle(final String title) {
        // A single space blanks the built-in Toolbar title; STitle is then made visible with the
        // given text.
        this.setTitle(" ");

        titleView = (TextView) findViewById(R.id.STitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }



}
