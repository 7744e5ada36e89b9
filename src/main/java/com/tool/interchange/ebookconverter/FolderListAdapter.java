/*
 * Backs a list that always shows exactly one row: a folder entry whose title is fixed at
 * construction and whose subtitle can be swapped with setSubtitle. getView inflates the row layout
 * only when no recycled view is passed in, caches its four child views in a FolderViewHolder kept
 * as the view's tag, and on every call rebinds the title, the subtitle and the two fixed icons.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderListAdapter extends BaseAdapter {
    private Context context;
    private String title;
    private String subtitle;
    private LayoutInflater inflater;

    public FolderListAdapter(Context context, String title, String subtitle) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * The new text reaches the screen only when the list redraws the row, for example after
     * notifyDataSetChanged; this setter does not notify.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * One row whatever the data, so the list only ever asks getView and getItem for position 0,
     * and both ignore the position.
     */
    public int getCount() {
        return 1;
    }
    public Object getItem(int position) {
        return title;
    }
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's child views so recycled rows skip findViewById; it is attached with setTag
     * on inflation and read back with getTag on reuse.
     */
    class FolderViewHolder {
        private ImageView icon;
        private TextView titleView;
        private TextView infoView;
        private ImageView operateIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.c_list_item, null);
            holder = new FolderViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.CFileImage);
            holder.titleView = (TextView) convertView.findViewById(R.id.CTitle);
            holder.infoView = (TextView) convertView.findViewById(R.id.CInfo);
            holder.operateIcon = (ImageView) convertView.findViewById(R.id.COperate);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        holder.titleView.setText(title);
        holder.infoView.setText(subtitle);
        holder.icon.setImageResource(R.drawable.folder);
        holder.operateIcon.setImageResource(R.drawable.arrow);

        return convertView;
    }
}
