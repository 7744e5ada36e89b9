/*
 * Toolbar that inflates its own sc_toolbar layout and shows the scan screen's title in the
 * layout's SCTitle text view rather than in the toolbar's built-in title. All three constructors
 * lead into the three-argument one, so the layout is inflated and the title set once, whichever
 * constructor is used.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class SCToolBar extends Toolbar {

    // 主界面标题
    private TextView titleView;

    public SCToolBar(Context context) {
        this(context, null);
    }

    public SCToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SCToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * 初始化自定义布局
     **/
    private void inflateLayout(Context context) {
        //填充自定义布局
        LayoutInflater.from(context).inflate(R.layout.sc_toolbar, this);
        setMainTitle(getResources().getString(R.string.scan_local));
    }

    /**
     * 设置主标题
     */
    public void setMainTitle(String title) {
        // A single space as the built-in title leaves SCTitle as the only visible title text.
        setTitle(" ");
        titleView = (TextView) findViewById(R.id.SCTitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }
}
