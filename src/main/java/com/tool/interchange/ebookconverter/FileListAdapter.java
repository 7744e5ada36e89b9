/*
 * Backs a list of files where each row shows a name, an info line, a type icon or book cover, and
 * an action button. fileNames and fileInfos are parallel lists taken from the caller, and addFile,
 * insertFile and removeFile each change both at the same index. The selection is a separate list
 * of names that toggleSelection holds at zero or one entry, and getView reads it to pick the
 * button icon. Each row's button carries its position as a tag, and onClick passes the click to
 * the ItemClickListener given at construction. Book rows look up metaMap and coverDir to load a
 * saved PNG cover.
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

public class FileListAdapter extends BaseAdapter implements View.OnClickListener
{
	//定义按钮监听接口
	public  interface ItemClickListener {
		void click(View v);//点击事件 接口方法
	}

	private LayoutInflater inflater;
	private ArrayList<String> fileNames;
	/**
	 * Parallel to fileNames: fileInfos.get(i) is the info line shown under fileNames.get(i), so
	 * both lists must keep the same length and order.
	 */
	private ArrayList<String> fileInfos;
	private Drawable normalIcon;
	private Drawable selectedIcon;
	/**
	 * Names currently selected; toggleSelection keeps this at zero or one entry, and getView
	 * checks it per row.
	 */
	private ArrayList<String> selectedFiles;
	private Context context;  //声明Context对象
	/**
	 * Per-file metadata keyed by the exact file name; getView reads only its "cover_flag" key, and
	 * the map itself may be null.
	 */
	private Map<String,Map<String,String>> metaMap;
	/**
	 * Joined directly to a file name to build the cover path with no separator added, so it must
	 * end with its own separator.
	 */
	private String coverDir;

	private ItemClickListener listener;   //声明点击监听类对象




	public FileListAdapter(Context context,ArrayList<String> fileNames,ArrayList<String> fileInfos, Map<String,Map<String,String>> metaMap,
						   String coverDir, ItemClickListener listener)
	{
		selectedFiles = new ArrayList<String>(10);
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
		// Returns null when the file cannot be opened, and BitmapFactory also yields null for data
		// it cannot decode; getView passes either result straight to setImageBitmap, which leaves
		// the image empty.
		try (FileInputStream fis = new FileInputStream(path))
		{
			return BitmapFactory.decodeStream(fis);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public ArrayList<String> getSelectedFiles()
	{
		return selectedFiles;
	}

	/**
	 * setCompoundDrawables draws the drawable with the bounds it already has, so setBounds must be
	 * called on the icon before it is passed in.
	 */
	public void setNormalIcon(Drawable drawable)
	{
		normalIcon = drawable;
	}

	public void removeFile(String fileName)
	{
		int i;

		// The scan finds the first equal name, which is the same entry List.remove(Object) drops,
		// so both lists lose the same index; fileName is expected to be present.
		for(i=0;i<fileNames.size();i++)
		{
			if(fileNames.get(i).equals(fileName))
				break;
		}

		fileNames.remove(fileName);
		fileInfos.remove(i);
	}

	public void addFile(String fileName, String fileInfo)
	{


		// Prepending to both lists keeps them aligned, and the new file becomes row 0.
		fileNames.add(0,fileName);
		fileInfos.add(0,fileInfo);

	}

	public void insertFile(String fileName, String fileInfo,int pos)
	{


		// pos must lie between 0 and the current size; both lists shift in step.
		fileNames.add(pos,fileName);
		fileInfos.add(pos,fileInfo);

	}


	public int getSelectedCount()
	{
		return selectedFiles.size();
	}


	/**
	 * Returns fileName unchanged if no listed name matches it after MainActivity.lowerFile;
	 * otherwise adds "(n)" before the extension, e.g. "book.epub" becomes "book(1).epub", then
	 * "book(2).epub".
	 */
	public String uniqueName(String fileName) {
		String baseName, candidate;
		String ext;
		int i;

		if (!containsFile(fileName)) {
			return fileName;
		}

		// lastIndexOf takes only the last dot, so "a.b.epub" splits into "a.b" and ".epub" and the
		// counter goes before ".epub".
		i = fileName.lastIndexOf(".");//如果“返回值==“-1”表示“文件名字”中没有“.”

		if (i == -1) {        //文件无后缀名
			baseName = fileName;
			ext = "";
		} else {            //文件有后缀名
			baseName = fileName.substring(0, i);//baseName为“文件名字”
			ext = fileName.substring(i, fileName.length());//ext为“.后缀名”
		}

		i = 1;

		while (true) {
			// The post-increment tries (1), (2) and so on in order, and the loop stops at the
			// first candidate that containsFile rejects.
			candidate = String.format("%s(%d)%s", baseName, i++, ext);
			if (!containsFile(candidate)) {
				break;
			}
		}

		return candidate;
	}

	public void setSelectedIcon(Drawable drawable)
	{
		selectedIcon = drawable;
	}

	public void replaceFile(String oldName,String newName)
	{
		int i;

		// Only the name changes; the info line at the same index is kept.
		for(i=0;i<fileNames.size();i++)
		{
			if(fileNames.get(i).equals(oldName))
				break;
		}

		fileNames.set(i,newName);
	}


	/**
	 * Returns 0 when fileName was selected and is now cleared, 1 when it becomes the only
	 * selection, and -1 when it replaced an earlier selection; for example, with "a" selected,
	 * toggling "b" returns -1 and leaves just "b".
	 */
	public int toggleSelection(String fileName){
		int result;

		//遍历链表
		//1.在，则删除
		//2.不在，我们规定最多只能选择一项
		//如果没选择，则直接添加，如果已选择了一项则清空数组再添加
		//添加到链表头部

		if(selectedFiles.contains(fileName))//查找文件名字是否在文件列表里
		{
			selectedFiles.remove(fileName);//如果在则移除
			result = 0;
		}
		else
		{
			if(selectedFiles.size() >= 1) {//当列表列表大于或等于1
				selectedFiles.clear();//清除列表
				selectedFiles.add(0, fileName);
				result = -1;
			}
			else
			{
				selectedFiles.add(0, fileName);
				result = 1;
			}
		}
		return result;
	}

	public boolean isSelected(String fileName)
	{

		if(selectedFiles.contains(fileName))
			return true;

		return false;
	}

	public boolean containsFile(String fileName){

		for(int i=0;i<fileNames.size();i++)
		{
			// Both sides pass through MainActivity.lowerFile before equals, so this check and
			// uniqueName compare names under that mapping rather than as exact strings.
			if(MainActivity.lowerFile(fileNames.get(i)).equals(MainActivity.lowerFile(fileName)))
			{
				return true;
			}
		}

		return false;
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
		// The position doubles as the id, so ids shift whenever addFile, insertFile or removeFile
		// reorders the rows.
		return position;
	}

	//getView()方法，返回一个View对象，即布局里所绑定的数据，列表的每一个项都能在这个方法里设置
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		FileViewHolder fileViewHolder;
		// A recycled row reuses the holder stored in its tag, and every view field below is set
		// again on each call, so nothing carries over from the row's previous position.
		if (convertView == null) {
			//获得要显示的layout声明
			convertView = inflater.inflate(R.layout.m_list_item, null);
			//声明并实例化holder对象
			fileViewHolder = new FileViewHolder();
			fileViewHolder.coverImage = (ImageView) convertView.findViewById(R.id.MFileImage);
			fileViewHolder.title = (TextView) convertView.findViewById(R.id.MTitle);
			fileViewHolder.info = (TextView) convertView.findViewById(R.id.MInfo);
			fileViewHolder.operateButton = (Button) convertView.findViewById(R.id.MOperate);

			//将holder对象存放在convertView的tag中
			convertView.setTag(fileViewHolder);
		}
		else {
			//从tag中取出holder对象
			fileViewHolder = (FileViewHolder) convertView.getTag();
		}

		fileViewHolder.operateButton.setOnClickListener(this);//绑定监听器
		// The tag carries the row position to the ItemClickListener, which receives only the
		// button view.
		fileViewHolder.operateButton.setTag(position);

		String fileName = fileNames.get(position);

		if(selectedFiles.contains(fileName))
			fileViewHolder.operateButton.setCompoundDrawables(selectedIcon, null, null, null);
		else
			fileViewHolder.operateButton.setCompoundDrawables(normalIcon, null, null, null);

		fileViewHolder.title.setText(fileName);
		fileViewHolder.info.setText(fileInfos.get(position));

		String ext;
		int i;


		// Extension tests use case-sensitive equals, so "BOOK.EPUB" falls through to the generic
		// icon; a name ending in "." yields an empty extension and also gets the generic icon.
		i = fileName.lastIndexOf(".");

		if(i == -1)
		{
			fileViewHolder.coverImage.setImageResource(R.drawable.generic);
			return convertView;
		}

		ext = fileName.substring(i + 1);//取“.”之后的后缀名

		if(ext.equals("txt") || ext.equals("log") || ext.equals("h") || ext.equals("c") || ext.equals("cpp") || ext.equals("ini")
				|| ext.equals("json") || ext.equals("mm"))
			fileViewHolder.coverImage.setImageResource(R.drawable.txt);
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
							// For example, coverDir "covers/" and "a.epub" give
							// "covers/a.epub.png".
							String imgPath = coverDir + fileName + ".png";
							fileViewHolder.coverImage.setImageBitmap(decodeBitmap(imgPath));
						}
						else
							fileViewHolder.coverImage.setImageResource(R.drawable.cover);
					}
					else
						fileViewHolder.coverImage.setImageResource(R.drawable.cover);
				}
				else
					fileViewHolder.coverImage.setImageResource(R.drawable.cover);


			}
			else
				fileViewHolder.coverImage.setImageResource(R.drawable.cover);

		}
		else if(ext.equals("pdf"))
			fileViewHolder.coverImage.setImageResource(R.drawable.pdf);
		else if(ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("ar") || ext.equals("cdi") || ext.equals("bz2") || ext.equals("cab") || ext.equals("deb") || ext.equals("tar"))
			fileViewHolder.coverImage.setImageResource(R.drawable.zip);
		else if(ext.equals("html") || ext.equals("htm") || ext.equals("xhtml"))
			fileViewHolder.coverImage.setImageResource(R.drawable.html);
		else if(ext.equals("docx") || ext.equals("doc"))
			fileViewHolder.coverImage.setImageResource(R.drawable.doc);
		else if(ext.equals("xls") || ext.equals("xlsx"))
			fileViewHolder.coverImage.setImageResource(R.drawable.xls);
		else if(ext.equals("chm") || ext.equals("xml"))
			fileViewHolder.coverImage.setImageResource(R.drawable.chm);
		else
			fileViewHolder.coverImage.setImageResource(R.drawable.generic);


		return convertView;//返回convertView
	}


	@Override
	public void onClick(View v) {                 //监听器中的方法
		// Forwards every row-button click unchanged, so listener must be non-null by the first
		// click.
		listener.click(v);                        //接口方法
	}

	// 通过ViewHolder缓存列表项中的控件，优化getView()
	class FileViewHolder {
		private ImageView coverImage;
		private TextView title;
		private TextView info;
		private Button operateButton;
	}
}
