/*
 * EditText for use inside a scrolling parent. Any touch on it tells the parent not to intercept,
 * so a drag scrolls the text rather than the page. Once the text reaches its bottom, the parent
 * may intercept again. onMeasure caches the content height, paddings and view height that
 * onScrollChanged compares against.
 */
package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollEditText extends AppCompatEditText {
    public ScrollEditText(Context context) {
        super(context);
        init();
    }

    public ScrollEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //当前EditText顶部总内边距
    public int totalPaddingTop;

    //当前EditText底部总内边距
    public int totalPaddingBottom;

    //当前EditText内容高度
    public int contentHeight;

    //当前EditText文本布局
    public Layout layout;

    //当前EditText可视化高度
    public int viewHeight;

    private void init() {

    }

    /**
     * These values feed the bottom check in onScrollChanged and are refreshed on every measure
     * pass, so they describe the latest layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        layout = getLayout(); //文本布局
        contentHeight = layout.getHeight(); //内容高度

        totalPaddingTop = getTotalPaddingTop(); //顶部总内边距
        totalPaddingBottom = getTotalPaddingBottom(); //底部总内边距

        viewHeight = getHeight(); //可视高度
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // The bottom offset is content height plus top and bottom padding minus visible height;
        // for example 1200 + 20 + 20 − 400 = 840, so only a scroll to exactly 840 releases the
        // parent.
        if(vert == contentHeight + totalPaddingTop + totalPaddingBottom - viewHeight){
            //当文本滚动到最下面，允许父视图拦截触摸事件
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is handled by the EditText first. The disallow request is sent on every event,
        // so a new touch takes back the release granted at the bottom.
        boolean result = super.onTouchEvent(event);
        //禁止父视图拦截触摸事件
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return result;
    }
}
