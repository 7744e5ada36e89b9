/*
 * Toolbar that inflates meta_toolbar into itself and shows the operate_edit string in its
 * MetaToolTitle view. Every constructor chains to the three-argument one, so the layout is
 * inflated once per instance.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class MetaToolBar extends Toolbar {

    private TextView titleView;

    public MetaToolBar(Context context) {
        this(context, null);
    }

    public MetaToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.meta_toolbar, this);
        String title = getResources().getString(R.string.operate_edit);
        setMainTitle(title);
    }

    public void setMainTitle(final String title) {
        // A single space blanks the built-in Toolbar title, so only MetaToolTitle shows text.
        this.setTitle(" ");

        // Looked up on each call, so this needs inflateLayout to have added MetaToolTitle first.
        titleView = (TextView) findViewById(R.id.MetaToolTitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

}
