/*
 * A Toolbar that inflates r_toolbar into itself and shows its title in that layout's RLTitle text
 * view, starting with the record string.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class RToolBar extends Toolbar {

	private TextView titleView;

	public RToolBar(Context context) {
		this(context, null);
	}

	public RToolBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.r_toolbar, this);
		setMainTitle(getResources().getString(R.string.record));
	}

	/**
	 * Sets the built-in title to a single space so it shows nothing visible and only RLTitle
	 * carries the text; can be called again to change the title.
	 */
	public void setMainTitle(String textTitle) {
		setTitle(" ");
		titleView = (TextView) findViewById(R.id.RLTitle);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(textTitle);
	}
}
