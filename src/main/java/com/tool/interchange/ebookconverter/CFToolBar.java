/*
 * Toolbar that inflates cf_toolbar into itself and shows the convert_format text in its CFTitle
 * view. All three constructors chain to the last one, so the layout is inflated and the title set
 * once for each instance, however it is built.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class CFToolBar extends Toolbar {

    private TextView titleView;

    public CFToolBar(Context context) {
        this(context, null);
    }

    public CFToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CFToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cf_toolbar, this);
        String title = getResources().getString(R.string.convert_format);
        setMainTitle(title);
    }

    public void setMainTitle(final String title) {
        // A single space leaves the built-in Toolbar title blank while CFTitle shows the text.
        this.setTitle(" ");

        titleView = (TextView) findViewById(R.id.CFTitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

}
