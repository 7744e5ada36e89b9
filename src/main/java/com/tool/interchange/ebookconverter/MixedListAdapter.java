/*
 * Feeds a list view with one combined sequence in which every folder row comes before every file
 * row, so a position below the folder count is a folder index and any higher position, minus that
 * count, is a file index. getCount, getItem and getView all apply that same split over the shared
 * name and info lists. The setters only swap those lists. Each row reuses a recycled view through
 * a holder kept in its tag, and file rows pick an icon from the text after the last dot in the
 * name.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.media.Image;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MixedListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Folder rows read folderNames and folderInfos at the same index, so those two lists must stay
     * the same length; fileNames and fileInfos pair up the same way.
     */
    private ArrayList<String> folderNames;
    private ArrayList<String> fileNames;
    private ArrayList<String> folderInfos;
    private ArrayList<String> fileInfos;
    private ArrayList<Image> images;
    private Context context;

    public MixedListAdapter(Context context, ArrayList<String> folderNames, ArrayList<String> fileNames,
                            ArrayList<String> folderInfos, ArrayList<String> fileInfos, ArrayList<Image> images) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.images = images;
        this.folderNames = folderNames;
        this.fileNames = fileNames;
        this.folderInfos = folderInfos;
        this.fileInfos = fileInfos;
    }

    /**
     * Replaces the list reference only; the caller must tell the list view the data changed before
     * getCount and getView show the new contents.
     */
    public void setFolderNames(ArrayList<String> folderNames) {
        this.folderNames = folderNames;
    }

    public void setFolderInfos(ArrayList<String> folderInfos) {
        this.folderInfos = folderInfos;
    }

    public void setFileNames(ArrayList<String> fileNames) {
        this.fileNames = fileNames;
    }

    public void setFileInfos(ArrayList<String> fileInfos) {
        this.fileInfos = fileInfos;
    }

    @Override
    public int getCount() {
        // The row total is the sum of both lists, e.g. 3 folders and 5 files give 8 rows.
        return folderNames.size() + fileNames.size();
    }

    @Override
    public Object getItem(int position) {
        ArrayList<String> names = null;
        if (folderNames.size() > 0) {
            if (position < folderNames.size()) {
                names = folderNames;
            } else {
                names = fileNames;
                // With 3 folders, position 4 becomes file index 1.
                position -= folderNames.size();
            }
        } else {
            names = fileNames;
        }

        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MixedViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.s_list_item, null);
            holder = new MixedViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.SFileImage);
            holder.title = (TextView) convertView.findViewById(R.id.STitle);
            holder.info = (TextView) convertView.findViewById(R.id.SInfo);
            // The holder travels with the view in its tag, so a recycled row skips the
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (MixedViewHolder) convertView.getTag();
        }

        if (folderNames.size() > 0) {
            if (position < folderNames.size()) {
                holder.title.setText(folderNames.get(position));
                holder.info.setText(folderInfos.get(position));
                holder.icon.setImageResource(R.drawable.folder_yellow);
                return convertView;
            }

            // Position 5 with 3 folders reads fileNames and fileInfos at index 2.
            String name = fileNames.get(position - folderNames.size());
            holder.title.setText(name);
            holder.info.setText(fileInfos.get(position - folderNames.size()));
            // The extension is the text after the last dot and is compared case-sensitively; a
            // name with no dot skips this block and gets the generic icon below.
            int idx = name.lastIndexOf(".");
            if (idx != -1) {
                String ext = name.substring(idx + 1);
                if (ext.equals("txt")) {
                    holder.icon.setImageResource(R.drawable.txt);
                } else if (ext.equals("epub")) {
                    holder.icon.setImageResource(R.drawable.epub);
                } else if (ext.equals("mobi") || ext.equals("azw") || ext.equals("azw3") ||
                        ext.equals("azw4") || ext.equals("prc")) {
                    holder.icon.setImageResource(R.drawable.mobi);
                } else if (ext.equals("pdf")) {
                    holder.icon.setImageResource(R.drawable.pdf);
                } else if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") ||
                        ext.equals("ar") || ext.equals("cdi") || ext.equals("bz2") ||
                        ext.equals("cab") || ext.equals("deb") || ext.equals("tar")) {
                    holder.icon.setImageResource(R.drawable.zip);
                } else if (ext.equals("html") || ext.equals("htm") || ext.equals("xhtml")) {
                    holder.icon.setImageResource(R.drawable.html);
                } else {
                    holder.icon.setImageResource(R.drawable.generic);
                }
                return convertView;
            }
        } else {
            // With no folders, file rows are indexed directly by position and always get the
            // generic icon, because the extension check runs only in the branch where folders
            // exist.
            holder.title.setText(fileNames.get(position));
            holder.info.setText(fileInfos.get(position));
        }

        holder.icon.setImageResource(R.drawable.generic);
        return convertView;
    }

    class MixedViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView info;
    }
}
