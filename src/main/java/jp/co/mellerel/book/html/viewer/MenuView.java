/*
 * Builds the viewer's bottom menu: a dark full-width bar of image buttons pinned to the bottom of
 * an otherwise transparent full-screen layout. Button images come from class-loader resources,
 * with a smaller icon set when the app frame is 460 pixels wide or less. Which buttons are shown
 * depends on the settings, but all five are always created so the controller can compare clicks
 * against them.
 */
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
	public MyImageButton updateButton;
	public MyImageButton siteButton;
	public MyImageButton contentsButton;
	public MyImageButton thumbButton;
	public MyImageButton helpButton;

	public MenuView(Context context,Setting setting) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.BOTTOM);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The bar consumes every touch, so taps on its background do not fall through to the pages
		// below.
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
		
		// Frames wider than 460 use the regular icons; narrower ones use the "i_" set.
		if(Util.appliFrame(context).width()>460){
			ClassLoader c = this.getClass().getClassLoader();
			updateButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico0.png") );
			siteButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico1.png") );
			contentsButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico2.png") );
			thumbButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico3.png") );
			helpButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/menuico4.png") );
		}else{
			ClassLoader c = this.getClass().getClassLoader();
			updateButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico0.png") );
			siteButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico1.png") );
			contentsButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico2.png") );
			thumbButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico3.png") );
			helpButton = new MyImageButton( context, Util.createBitmap(c, "res/drawable-nodpi/i_menuico4.png") );
		}
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TableRow layer = new TableRow(context);
		layer.setGravity(Gravity.CENTER);
		
		// The update button appears only when enabled in the settings, and the site button only
		// with a non-empty SITE_URL; contents, thumbnails and help are always shown.
		if(setting.HAS_UPDATE_BUTTON) layer.addView( updateButton, lp );
		if(setting.SITE_URL!=null && setting.SITE_URL.length()>0) layer.addView( siteButton, lp );
		layer.addView( contentsButton, lp );
		layer.addView( thumbButton, lp );
		layer.addView( helpButton, lp );
		
		table.addView(layer, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public void destroy(){
		Util.destroyViewGroup(this);
		// This must run before the buttons are nulled below, because the override dereferences
		// each button field.
		this.setOnClickListener(null);
		
		updateButton.destroy();
		updateButton = null;
		
		siteButton.destroy();
		siteButton = null;
		
		contentsButton.destroy();
		contentsButton = null;
		
		thumbButton.destroy();
		thumbButton = null;
		
		helpButton.destroy();
		helpButton = null;
	}

	/**
	 * Registers the listener on every button instead of on the layout, so one handler gets clicks
	 * from all five, even those not added to the bar.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		updateButton.setOnClickListener(l);
		siteButton.setOnClickListener(l);
		contentsButton.setOnClickListener(l);
		thumbButton.setOnClickListener(l);
		helpButton.setOnClickListener(l);
	}
}
