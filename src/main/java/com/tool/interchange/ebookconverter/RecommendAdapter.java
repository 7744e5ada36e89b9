/*
 * Adapts a list of recommended books to list rows that show each book's title, its short
 * introduction and an icon picked from the title's extension. The list can be emptied in place
 * with clearBooks or swapped with setBooks, and getBook, getItem and getView all index into
 * whichever list is current.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tool.interchange.ebookconverter.bean.Recommend;

import java.util.List;

public class RecommendAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Recommend.RecommendBooks> books;
    private Context context;

    public RecommendAdapter(Context context, List<Recommend.RecommendBooks> books) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.books = books;
    }

    public Recommend.RecommendBooks getBook(int position) {
        return books.get(position);
    }

    /**
     * Clears the list object itself, so any other holder of that same list sees it emptied too.
     */
    public void clearBooks() {
        books.clear();
    }

    /**
     * Swaps the reference without notifying the view; the caller must refresh the list for the new
     * books to appear.
     */
    public void setBooks(List<Recommend.RecommendBooks> books) {
        this.books = books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return getBook(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecommendViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sc_list_item, null);
            holder = new RecommendViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.SCFileImage);
            holder.title = (TextView) convertView.findViewById(R.id.SCTitle);
            holder.info = (TextView) convertView.findViewById(R.id.SCInfo);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder in the tag, so its child views are reused
            // without another lookup.
            holder = (RecommendViewHolder) convertView.getTag();
        }

        Recommend.RecommendBooks book = books.get(position);
        String name = book.title;
        // When the title has no dot, lastIndexOf gives -1 and the substring starts at 0, so ext is
        // the whole title; "notes.pdf" gives "pdf".
        String ext = name.substring(name.lastIndexOf(".") + 1);

        holder.title.setText(name);
        holder.info.setText(book.shortIntro);

        // Matching is case-sensitive, so "PDF" matches none of these branches and gets the
        // generic icon.
        if (ext.equals("txt")) {
            holder.icon.setImageResource(R.drawable.txt);
        } else if (ext.equals("epub")) {
            holder.icon.setImageResource(R.drawable.epub);
        } else if (ext.equals("mobi") || ext.equals("azw") || ext.equals("azw3") ||
                ext.equals("azw4") || ext.equals("prc")) {
            holder.icon.setImageResource(R.drawable.mobi);
        } else if (ext.equals("pdf")) {
            holder.icon.setImageResource(R.drawable.pdf);
        } else if (ext.equals("html") || ext.equals("htm")) {
            holder.icon.setImageResource(R.drawable.html);
        } else {
            holder.icon.setImageResource(R.drawable.generic);
        }

        return convertView;
    }

    class RecommendViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView info;
    }
}
