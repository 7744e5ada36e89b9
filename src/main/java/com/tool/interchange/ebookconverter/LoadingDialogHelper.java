/*
 * Builds and immediately shows a modal dialog with a rotating image and a message, and closes it
 * again; the Dialog returned by showLoadingDialog is the handle to pass to dismissDialog.
 */
package com.tool.interchange.ebookconverter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingDialogHelper {
	//转圈加载	
	public static Dialog showLoadingDialog(Context context, String msg,
			boolean transparent, boolean cancelable) 
	{
		//加载自定义布局
		View view = LayoutInflater.from(context).inflate(R.layout.thridlogin_dialog_loading, null);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tip = (TextView) view.findViewById(R.id.tipTextView);

		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_animation);
		// The rotation starts before the dialog exists, so the image is already spinning when the
		// dialog appears.
		img.startAnimation(loadingAnimation);
		tip.setText(msg);

		//创建自定义样式Dialog
		Dialog loadingDialog = new Dialog(context,transparent?R.style.TransDialogStyle:R.style.WhiteDialogStyle);
		loadingDialog.setContentView(layout);
		loadingDialog.setCancelable(cancelable);//是否可以按“返回键”消失
		loadingDialog.setCanceledOnTouchOutside(false);//点击加载框以外的区域不消失
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// The dialog takes the full screen width, its content's height, and is centered.
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;//布局的宽
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;//布局的高
		window.setGravity(Gravity.CENTER);                         //位置居中
		window.setAttributes(layoutParams);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);
		loadingDialog.show();

		//屏蔽按键事件
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				return true;//按键事件被消费，不再处理
			}
		});

		return loadingDialog;
	}
	
	
	public static void dismissDialog(Dialog dlg)
	{
		// Accepts null and dialogs that are already closed, so callers can call it without
		// checking.
		if(dlg!=null && dlg.isShowing())
		{
			dlg.dismiss();
		}
	}
}
