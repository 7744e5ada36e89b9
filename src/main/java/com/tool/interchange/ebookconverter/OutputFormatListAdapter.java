/*
 * Lists the output formats a user can pick, with the first row showing a caller-supplied label for
 * all formats, and marks the row that matches selectedFormat with selectedIcon. loadFormats fixes
 * the list at construction. Each row compares against selectedFormat through a key in which the
 * row whose text equals allKey stands for "All".
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OutputFormatListAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	ArrayList<String> formats;
	private String selectedFormat;
	private Drawable selectedIcon;
	private Context context;  //声明Context对象
	private String allText;
	String allKey;

	public OutputFormatListAdapter(Context context, String selectedFormat,Drawable selectedIcon,String allKey,String allText) {
		inflater = LayoutInflater.from(context);
		this.context=context;
		this.selectedFormat = selectedFormat;
		this.selectedIcon = selectedIcon;
		this.allText = allText;
		this.allKey = allKey;

		this.loadFormats();
	}

	void loadFormats()
	{
		this.formats = new ArrayList<String>(10);

		// Position 0 is display text for all formats; the other rows are fixed upper-case names
		// that are matched directly against selectedFormat.
		this.formats.add(allText);
		this.formats.add("TXT");
		this.formats.add("EPUB");
		this.formats.add("MOBI");
		this.formats.add("AZW");
		this.formats.add("AZW3");
		this.formats.add("PRC");

	}

	@Override
	public int getCount() {
		return formats.size();
	}

	@Override
	public Object getItem(int position) {
		return formats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		FormatViewHolder formatViewHolder;
		String key;

		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.cf_list_item, null);
			formatViewHolder = new FormatViewHolder();

			formatViewHolder.formatImage = (ImageView) convertView.findViewById(R.id.CFFileImage);
			formatViewHolder.format = (TextView) convertView.findViewById(R.id.CFFormat);
			formatViewHolder.selectButton =(Button) convertView.findViewById(R.id.CFOperate);

			convertView.setTag(formatViewHolder);//将holder保存在convertView的tag中
		}
		else
		{
			formatViewHolder = (FormatViewHolder) convertView.getTag();
		}

		// Cleared on every bind, whether the row is new or recycled.
		formatViewHolder.formatImage.setImageBitmap(null);
		// The position tag identifies the row for whatever handles the button.
		formatViewHolder.selectButton.setTag(position);

		String format = formats.get(position);
		formatViewHolder.format.setText(format);

		// Only a row whose text equals allKey maps to "All"; for example, with allKey and allText
		// both "All formats", row 0 is checked when selectedFormat is "All", and the "EPUB" row
		// when it is "EPUB".
		if(format.equals(allKey))
			key = "All";
		else
			key = format;

		// selectedFormat must be non-null, and matching is case-sensitive.
		if(selectedFormat.equals(key))
			formatViewHolder.selectButton.setCompoundDrawables(selectedIcon, null, null, null);
		else
			formatViewHolder.selectButton.setCompoundDrawables(null, null, null, null);

		return convertView;//返回convertView
	}

	class FormatViewHolder {
		private ImageView formatImage;
		private TextView format;
		private Button selectButton;
	}
}
