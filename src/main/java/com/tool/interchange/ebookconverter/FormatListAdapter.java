/*
 * Lists six fixed output formats and marks the one equal to the format given to the constructor.
 * initFormats fills the list during construction. getView reuses rows through a FormatViewHolder
 * tag, clears the icon image, tags the row's button with its position and puts selectedIcon on
 * that button only for the selected format. A recycled row keeps whatever drawables it showed
 * last, so both branches of the selection check set them explicitly.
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

public class FormatListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    ArrayList<String> formats;
    private String selectedFormat;
    private Drawable selectedIcon;

    public FormatListAdapter(Context context, String selectedFormat, Drawable selectedIcon) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.selectedFormat = selectedFormat;
        this.selectedIcon = selectedIcon;
        // Must run in the constructor because getCount, getItem and getView read formats directly.
        initFormats();
    }

    void initFormats(){
        formats = new ArrayList<String>(10);
        formats.add("TXT");
        formats.add("EPUB");
        formats.add("MOBI");
        formats.add("AZW");
        formats.add("AZW3");
        formats.add("PRC");
    }

    public int getCount() {
        return formats.size();
    }
    /**
     * Position is the index into formats, so 0 gives "TXT" and 5 gives "PRC"; a position outside
     * 0..5 throws from ArrayList.get.
     */
    public Object getItem(int position) {
        return formats.get(position);
    }
    public long getItemId(int position) {
        return position;
    }

    class FormatViewHolder {
        private ImageView icon;
        private TextView formatView;
        private Button operateButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FormatViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cf_list_item, null);
            holder = new FormatViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.CFFileImage);

            holder.formatView = (TextView) convertView.findViewById(R.id.CFFormat);
            holder.operateButton = (Button) convertView.findViewById(R.id.CFOperate);

            convertView.setTag(holder);
        } else {
            holder = (FormatViewHolder) convertView.getTag();
        }

        holder.icon.setImageBitmap(null);
        // The button carries its row index as an Integer tag, so a click handler can tell which
        // format row was pressed.
        holder.operateButton.setTag(position);

        String format = formats.get(position);
        // The match is case-sensitive, so a selectedFormat of "epub" marks no row.
        if(selectedFormat.equals(format)){
            // setCompoundDrawables draws a drawable within its own bounds, so selectedIcon needs
            // setBounds called before it is handed to this adapter.
            holder.operateButton.setCompoundDrawables(selectedIcon, null, null, null);
        }else{
            // Clearing is needed because a recycled row may still carry the icon from the row it
            // showed before.
            holder.operateButton.setCompoundDrawables(null, null, null, null);
        }
        holder.formatView.setText(format);

        return convertView;
    }
}
