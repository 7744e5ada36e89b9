/*
 * Toolbar that inflates its own s_toolbar layout and shows an internal-storage title in the
 * layout's STitle text view rather than in the toolbar's built-in title. Every constructor ends in
 * the three-argument one, which inflates once. SecondActivity calls setMainTitle again as the user
 * moves between folders.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class SToolBar extends Toolbar {

    // 主界面标题
    private TextView titleView;

    public SToolBar(Context context) {
        this(context, null);
    }

    public SToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * 初始化自定义布局
     **/
    private void inflateLayout(Context context) {
        //填充自定义布局
        LayoutInflater.from(context).inflate(R.layout.s_toolbar, this);
        setMainTitle(getResources().getString(R.string.inner_storage));
    }

    /**
     * 设置主标题
     */
    public void setMainTitle(String title) {
        // A single space as the built-in title leaves STitle as the only visible title text; the
        // view is looked up again on each call.
        setTitle(" ");
        titleView = (TextView) findViewById(R.id.STitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }
}
