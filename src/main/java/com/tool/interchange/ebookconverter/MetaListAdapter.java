/*
 * Shows book metadata as an editable list where row 0 is the cover image, the last row uses a
 * description layout, and the rows in between are single-line value editors. Row p shows and
 * writes back metaValues[p-1], so metaValues needs an entry for every row after the first. Each
 * bound editor copies its text into metaValues on every change, records its row in touchedPosition
 * when tapped, and becomes lastEditText. Callers read the edits back through getValue or from the
 * list they passed in.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MetaListAdapter extends BaseAdapter implements View.OnClickListener
{
    //定义按钮监听接口
    public  interface MetaClickListener {
        void click(View v);//点击事件 接口方法
    }

    private MetaClickListener listener;   //声明点击监听类对象

    private LayoutInflater inflater;
    private Context context;
    /**
     * One label per row, including the cover row; getCount follows this list.
     */
    private ArrayList<String> metaTypes;
    /**
     * Values offset by one from metaTypes; edits are written into this list, which the caller
     * passed in.
     */
    private ArrayList<String> metaValues;
    private String coverPath;
    private boolean showCover;
    /**
     * The editor of the row that getView bound most recently, not necessarily the one that has
     * focus.
     */
    public EditText lastEditText;
    /**
     * Row last touched with ACTION_UP.
     */
    private int touchedPosition = 0;




    /**
     * Source of the label font that getView loads.
     */
    AssetManager assets;
    public MetaListAdapter(Context context,ArrayList<String> metaTypes,ArrayList<String> metaValues,AssetManager assets,String coverPath,boolean showCover, MetaClickListener listener)
    {

        inflater = LayoutInflater.from(context);
        this.context = context;
        this.metaTypes = metaTypes;
        this.metaValues = metaValues;
        this.assets = assets;
        this.coverPath = coverPath;
        this.showCover = showCover;
        this.listener = listener;//获取传进来的监听对象
    }

    //从文件解码Bitmap

    public static Bitmap decodeBitmap(String path)
    {
        try (FileInputStream fis = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getValue(int pos)
    {
        // Out-of-range positions yield "" instead of throwing; pos indexes metaValues directly,
        // without the row offset that getView uses.
        if(pos<0 || pos>=metaValues.size())
            return "";

        return metaValues.get(pos);
    }

    //当ListView开始加载时，首先调用此方法获取加载项的数目，如果是ListView，这个方法是必须要重写的
    @Override
    public int getCount() {                                //获得数据的数目
        return metaTypes.size();

    }

    @Override
    public Object getItem(int position) {                //得到数据源中的一条数据
        return metaTypes.get(position);
    }

    @Override
    public long getItemId(int position) {                //得到数据源中的一条数据的id
        return position;
    }

    //getView()方法，返回一个View对象，即布局里所绑定的数据，列表的每一个项都能在这个方法里设置
    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        MetaViewHolder metaViewHolder;
        // A fresh layout is inflated on every call and convertView is ignored, so each editor is
        // new and never gets a second TextWatcher.
        if (position == 0) {
            convertView = inflater.inflate(R.layout.cover_list_item, null);
            metaViewHolder = new MetaViewHolder();
            metaViewHolder.type = (TextView) convertView.findViewById(R.id.MetaType);
            metaViewHolder.coverImage = (ImageView) convertView.findViewById(R.id.CoverImage);
        }
        else if(position == metaTypes.size() - 1)
        {
            convertView = inflater.inflate(R.layout.description_list_item, null);
            metaViewHolder = new MetaViewHolder();
            metaViewHolder.type = (TextView) convertView.findViewById(R.id.MetaType);
            metaViewHolder.valueEdit = (EditText) convertView.findViewById(R.id.MetaValueD);
        }
        else
        {
            convertView = inflater.inflate(R.layout.meta_list_item, null);
            metaViewHolder = new MetaViewHolder();
            metaViewHolder.type = (TextView) convertView.findViewById(R.id.MetaType);
            metaViewHolder.valueEdit = (EditText) convertView.findViewById(R.id.MetaValue);
        }

        convertView.setTag(metaViewHolder);

        // The typeface is loaded from assets again for every row bound.
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/open_sans_regular.TTF");

        metaViewHolder.type.setTypeface(typeface);

        metaViewHolder.type.setTextColor(Color.rgb(15, 138, 250));
        metaViewHolder.type.setText(metaTypes.get(position));

        if(position == 0)
        {
            if(showCover)
            {
                // With showCover set, coverPath is decoded, and a missing or undecodable file
                // gives null and an empty image.
                if(metaViewHolder.coverImage!=null)
                    metaViewHolder.coverImage.setImageBitmap(decodeBitmap(coverPath));
            }
            else
            {
                if(metaViewHolder.coverImage!=null)
                    metaViewHolder.coverImage.setImageResource(R.drawable.cover);
            }
        }
        else
        {
            if(metaViewHolder.valueEdit!=null)
                metaViewHolder.valueEdit.setText(metaValues.get(position - 1));
        }



        if(metaViewHolder.valueEdit!=null) {
            // The tag holds the row position for code that receives only the view.
            metaViewHolder.valueEdit.setTag(position);

            metaViewHolder.valueEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_UP)
                {

                    touchedPosition = position;

                }
                    // Returning false leaves the touch to the EditText itself, so focus and cursor
                    // placement still work.
                    return false;
                }
            });



            lastEditText = metaViewHolder.valueEdit;

            metaViewHolder.valueEdit.addTextChangedListener(new TextWatcher() {



                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                   int count) {

                    // Writes to this editor's own row, using the same offset: row p maps to
                    // metaValues[p-1].
                    metaValues.set(position - 1,s.toString());



                }

                @Override
                public void afterTextChanged(Editable s) {

                }

            });

        }

        return convertView;//返回convertView
    }

    @Override
    public void onClick(View v) {                 //监听器中的方法
        listener.click(v);                        //接口方法
    }

    class MetaViewHolder {
        private ImageView coverImage;
        private TextView type;
        private EditText valueEdit;
    }
}
