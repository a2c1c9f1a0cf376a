package jp.co.mellerel.book.html.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.util.MyImageButton;
import jp.co.mellerel.util.Util;

public class MenuView extends LinearLayout {
	public MyImageButton btn0;
	public MyImageButton btn1;
	public MyImageButton btn2;
	public MyImageButton btn3;
	public MyImageButton btn4;

	public MenuView(Context context,Setting setting) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.BOTTOM);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		TableLayout table = new TableLayout(context){
			@Override public boolean onTouchEvent(MotionEvent event) {
				super.onTouchEvent(event);
				return true;
			}
		};
		table.setBackgroundColor(Color.argb(0xff, 40, 40, 40));
		table.setGravity(Gravity.CENTER);
		table.setPadding(0, 5, 0, 5);
		this.addView(table,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if(Util.appliFrame(context).width()>460){
			ClassLoader c = this.getClass().getClassLoader();
			btn0 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico0.png") );
			btn1 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico1.png") );
			btn2 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico2.png") );
			btn3 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico3.png") );
			btn4 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico4.png") );
		}else{
			ClassLoader c = this.getClass().getClassLoader();
			btn0 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico0.png") );
			btn1 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico1.png") );
			btn2 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico2.png") );
			btn3 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico3.png") );
			btn4 = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico4.png") );
		}
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TableRow layer = new TableRow(context);
		layer.setGravity(Gravity.CENTER);
		
		if(setting.HAS_UPDATE_BUTTON) layer.addView( btn0, lp );
		if(setting.SITE_URL!=null && setting.SITE_URL.length()>0) layer.addView( btn1, lp );
		layer.addView( btn2, lp );
		layer.addView( btn3, lp );
		layer.addView( btn4, lp );
		
		table.addView(layer, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public void destroy(){
		Util.destroyViewGroup(this);
		this.setOnClickListener(null);
		
		btn0.destroy();
		btn0 = null;
		
		btn1.destroy();
		btn1 = null;
		
		btn2.destroy();
		btn2 = null;
		
		btn3.destroy();
		btn3 = null;
		
		btn4.destroy();
		btn4 = null;
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		btn0.setOnClickListener(l);
		btn1.setOnClickListener(l);
		btn2.setOnClickListener(l);
		btn3.setOnClickListener(l);
		btn4.setOnClickListener(l);
	}
}
