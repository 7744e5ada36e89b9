/*
 * Backs the list of output files, showing each name, its info line, a type icon or book cover, and
 * an action button whose clicks go to the OutputClickListener. fileNames and fileInfos are
 * parallel lists indexed by row position. removeFile drops from both lists at the same index,
 * while setFileNames and setFileInfos each replace one list. Book rows load a PNG cover from
 * coverDir when metaMap flags one, and otherwise use a default drawable.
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

public class OutputListAdapter extends BaseAdapter implements View.OnClickListener
{
    //定义按钮监听接口
    public  interface OutputClickListener {
        void click(View v);//点击事件 接口方法
    }

    private LayoutInflater inflater;
    private ArrayList<String> fileNames;
    private ArrayList<String> fileInfos;
    private Drawable normalIcon;
    private Context context;  //声明Context对象
    private Map<String,Map<String,String>> metaMap;
    /**
     * Joined directly to a file name with no separator added, so it must end with its own
     * separator.
     */
    private String coverDir;
    private OutputClickListener listener;   //声明点击监听类对象

    /**
     * Keeps the caller's lists themselves; metaMap may be null, and every book then shows the
     * default cover.
     */
    public OutputListAdapter(Context context,ArrayList<String> fileNames,ArrayList<String> fileInfos,Map<String,Map<String,String>> metaMap,String coverDir, OutputClickListener listener)
    {

        inflater = LayoutInflater.from(context);
        this.context = context;
        this.metaMap = metaMap;
        this.coverDir = coverDir;
        this.fileNames = fileNames;
        this.fileInfos = fileInfos;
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


    /**
     * setCompoundDrawables uses the drawable's existing bounds, so setBounds must be called on the
     * icon before it is passed in.
     */
    public void setNormalIcon(Drawable drawable)
    {
        normalIcon = drawable;
    }

    public void removeFile(String fileName)
    {
        int i;

        // The first equal name found here is the same entry List.remove(Object) drops, so both
        // lists lose the same index; fileName is expected to be present.
        for(i=0;i<fileNames.size();i++)
        {
            if(fileNames.get(i).equals(fileName))
                break;
        }

        fileNames.remove(fileName);
        fileInfos.remove(i);
    }

    public void replaceFile(String oldName,String newName)
    {
        int i;

        // Only the name changes; the info line at that index stays.
        for(i=0;i<fileNames.size();i++)
        {
            if(fileNames.get(i).equals(oldName))
                break;
        }

        fileNames.set(i,newName);
    }

    /**
     * The two setters replace the lists independently, but getView indexes both by one position,
     * so both must be set to matching lists before notifyDataSetChanged redraws the rows.
     */
    public void setFileNames(ArrayList<String> fileNames)
    {
        this.fileNames = fileNames;
    }

    public void setFileInfos(ArrayList<String> fileInfos)
    {
        this.fileInfos = fileInfos;
    }


    //当ListView开始加载时，首先调用此方法获取加载项的数目，如果是ListView，这个方法是必须要重写的
    @Override
    public int getCount() {                                //获得数据的数目
        return fileNames.size();

    }

    @Override
    public Object getItem(int position) {                //得到数据源中的一条数据
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {                //得到数据源中的一条数据的id
        // The position doubles as the id, so ids shift when rows are removed.
        return position;
    }

    //getView()方法，返回一个View对象，即布局里所绑定的数据，列表的每一个项都能在这个方法里设置
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        OutputViewHolder outputViewHolder;
        // A recycled row reuses the holder in its tag, and every view field is set again below, so
        // nothing carries over from the row's previous position.
        if (convertView == null) {
            //获得要显示的layout声明
            convertView = inflater.inflate(R.layout.o_list_item, null);
            //声明并实例化holder对象
            outputViewHolder = new OutputViewHolder();
            outputViewHolder.coverImage = (ImageView) convertView.findViewById(R.id.OFileImage);
            outputViewHolder.title = (TextView) convertView.findViewById(R.id.OTitle);
            outputViewHolder.info = (TextView) convertView.findViewById(R.id.OInfo);
            outputViewHolder.operateButton = (Button) convertView.findViewById(R.id.OOperate);

            //将holder对象存放在convertView的tag中
            convertView.setTag(outputViewHolder);
        }
        else {
            //从tag中取出holder对象
            outputViewHolder = (OutputViewHolder) convertView.getTag();
        }

        outputViewHolder.operateButton.setOnClickListener(this);//绑定监听器
        // The tag carries the row position to the OutputClickListener, which receives only the
        // button view.
        outputViewHolder.operateButton.setTag(position);

        String fileName = fileNames.get(position);

        // Every row shows the same icon, since this adapter keeps no selection.
        outputViewHolder.operateButton.setCompoundDrawables(normalIcon, null, null, null);

        outputViewHolder.title.setText(fileName);
        outputViewHolder.info.setText(fileInfos.get(position));

        String ext;
        int i;


        // Extension tests are case-sensitive, and a name ending in "." yields an empty extension
        // that gets the generic icon.
        i = fileName.lastIndexOf(".");

        if(i == -1)
        {
            outputViewHolder.coverImage.setImageResource(R.drawable.generic);
            return convertView;
        }

        ext = fileName.substring(i + 1);//取“.”之后的后缀名

        // Only txt and xml map to the text icon here, and doc, xls and chm have no icon of their
        // own, so they show the generic one.
        if(ext.equals("txt") || ext.equals("xml"))
            outputViewHolder.coverImage.setImageResource(R.drawable.txt);
        else if(ext.equals("epub") || ext.equals("mobi") || ext.equals("azw") || ext.equals("azw3") || ext.equals("azw4") || ext.equals("prc")) {

            // A real cover is shown only when metaMap has an entry for this name with cover_flag
            // "1"; every other case shows the default cover.
            if(metaMap!=null)
            {

                Map<String,String> map = metaMap.get(fileName);

                if(map!=null) {
                    String flag = map.get("cover_flag");

                    if(flag!=null) {
                        if(flag.equals("1")) {
                            // For example, coverDir "covers/" and "a.mobi" give
                            // "covers/a.mobi.png", and an unreadable file leaves the image empty.
                            String imgPath = coverDir + fileName + ".png";
                            outputViewHolder.coverImage.setImageBitmap(decodeBitmap(imgPath));
                        }
                        else
                            outputViewHolder.coverImage.setImageResource(R.drawable.cover);
                    }
                    else
                        outputViewHolder.coverImage.setImageResource(R.drawable.cover);
                }
                else
                    outputViewHolder.coverImage.setImageResource(R.drawable.cover);


            }
            else
                outputViewHolder.coverImage.setImageResource(R.drawable.cover);

        }
        else if(ext.equals("pdf"))
            outputViewHolder.coverImage.setImageResource(R.drawable.pdf);
        else if(ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("ar") || ext.equals("cdi") || ext.equals("bz2") || ext.equals("cab") || ext.equals("deb") || ext.equals("tar"))
            outputViewHolder.coverImage.setImageResource(R.drawable.zip);
        else if(ext.equals("html") || ext.equals("htm") || ext.equals("xhtml"))
            outputViewHolder.coverImage.setImageResource(R.drawable.html);
        else
            outputViewHolder.coverImage.setImageResource(R.drawable.generic);


        return convertView;//返回convertView
    }


    @Override
    public void onClick(View v) {                 //监听器中的方法
        // Forwards every button click unchanged, so listener must be non-null by the first click.
        listener.click(v);                        //接口方法
    }

    // 通过ViewHolder缓存列表项中的控件，优化getView()
    class OutputViewHolder {
        private ImageView coverImage;
        private TextView title;
        private TextView info;
        private Button operateButton;
    }
}
