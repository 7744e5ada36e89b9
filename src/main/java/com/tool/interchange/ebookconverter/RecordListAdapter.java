/*
 * Shows conversion records as list rows, each with a title taken from the file name before its
 * last dot, the extension as info text, and a result button carrying a status drawable. For ebook
 * formats on a successful record, the row image can be a stored cover bitmap read from coverDir.
 * The status drawables come from setStatusIcons and start unset, so until it is called the result
 * button shows no drawable.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Rows pair fileNames and fileFlags by index, so both lists must have the same length and order. A
 * flag of "0" gets the success icon and a type-specific image. Any other flag gets the fail icon
 * and the generic image.
 */
public class RecordListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> fileNames;
    private ArrayList<String> fileFlags;
    private Context context;
    /**
     * Keyed by full file name; each inner map may hold a "cover_flag" entry, and only the value
     * "1" means a cover image is stored under coverDir.
     */
    private Map<String, Map<String, String>> bookInfo;
    /**
     * Joined to the file name as a plain string prefix, so it must end with a path separator, e.g.
     * a directory ending in a slash plus "book.epub" plus ".png".
     */
    private String coverDir;
    private Drawable successIcon, failIcon;

    public RecordListAdapter(Context context, ArrayList<String> fileNames, ArrayList<String> fileFlags,
                          Map<String, Map<String, String>> bookInfo, String coverDir) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.bookInfo = bookInfo;
        this.coverDir = coverDir;
        this.fileNames = fileNames;
        this.fileFlags = fileFlags;
    }

    /**
     * Decodes the whole file into a bitmap; if the file cannot be opened or read the error is
     * printed and null is returned, and decodeStream itself yields null for data it cannot decode.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bm = null;

        try (FileInputStream is = new FileInputStream(path)) {
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    public void setStatusIcons(Drawable success, Drawable fail) {
        successIcon = success;
        failIcon = fail;
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.r_list_item, null);
            holder = new FileViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.RLFileImage);
            holder.title = (TextView) convertView.findViewById(R.id.RLTitle);
            holder.info = (TextView) convertView.findViewById(R.id.RLInfo);
            holder.result = (Button) convertView.findViewById(R.id.RLResult);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        // Setting the tag on every bind keeps a recycled button pointing at its current row
        // position, not the one it was first created for.
        holder.result.setTag(Integer.valueOf(position));

        if (fileFlags.get(position).equals("0")) {
            holder.result.setCompoundDrawables(successIcon, null, null, null);
        } else {
            holder.result.setCompoundDrawables(failIcon, null, null, null);
        }

        // For "report.final.epub" the last dot splits the name into the title "report.final" and
        // the info text "epub".
        String fullName = fileNames.get(position);
        int idx = fullName.lastIndexOf(".");
        String name = fullName.substring(0, idx);
        String ext = fullName.substring(idx + 1);
        holder.title.setText(name);
        holder.info.setText(ext);

        if (fileFlags.get(position).equals("0")) {
            if (ext.equals("txt")) {
                holder.icon.setImageResource(R.drawable.txt);
            } else if (ext.equals("epub") || ext.equals("mobi") ||
                    ext.equals("azw") || ext.equals("azw3") ||
                    ext.equals("azw4") || ext.equals("prc")) {
                if (bookInfo != null) {
                    Map<String, String> info = bookInfo.get(fullName);
                    if (info != null) {
                        String coverFlag = info.get("cover_flag");
                        // Only a cover_flag of exactly "1" uses the stored cover; the early return
                        // keeps the default cover image below from replacing it.
                        if (coverFlag != null && coverFlag.equals("1")) {
                            String iconFile = coverDir + fullName + ".png";
                            // The cover file is read and decoded from disk on every bind of this
                            // row.
                            holder.icon.setImageBitmap(loadBitmap(iconFile));
                            return convertView;
                        }
                    }
                }

                // Ebook formats with no bookInfo map, no entry for this file name or no cover flag
                // fall back to the bundled cover drawable.
                holder.icon.setImageResource(R.drawable.cover);
            } else if (ext.equals("pdf")) {
                holder.icon.setImageResource(R.drawable.pdf);
            }
        } else {
            holder.icon.setImageResource(R.drawable.generic);
        }

        return convertView;
    }

    class FileViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView info;
        private Button result;
    }
}
