/*
 * Image view that acts as a button with a pressed look. On touch down it shows the backPush
 * drawable behind the pressed bitmap, if one was given, and on release it restores the normal
 * bitmap with no background. The button owns both bitmaps and recycles them in destroy(), so they
 * must not be shared with other views.
 */
package jp.co.mellerel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageButton extends ImageView {
	private Bitmap img_normal, img_press;
	public  Drawable backPush;

	public MyImageButton (Context context, Bitmap img_normal){
		this(context, img_normal, null);
	}
	public MyImageButton (Context context, Bitmap img_normal, Bitmap img_press){
		super(context);
		
		this.img_normal = img_normal;
		this.img_press  = img_press;
		
		setImageBitmap(img_normal);
		setBackgroundColor(Color.TRANSPARENT);
		setScaleType(ScaleType.FIT_CENTER);
		
		// Loaded from the class loader's resources rather than through the app's resource IDs.
		backPush = Util.createDrawable(this.getClass().getClassLoader(), "res/drawable-nodpi/back.png");
	}

	public void destroy(){
		backPush = null;
		
		if( img_normal != null ){
			img_normal.recycle();
			img_normal = null;
		}
		if( img_press  != null ){
			img_press.recycle();
			img_press  = null;
		}
		
		this.setImageDrawable(null);
		this.setBackgroundDrawable(null);
		
		this.destroyDrawingCache();
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if( isEnabled() ){
			if( event.getAction() == MotionEvent.ACTION_DOWN  ){
				this.setBackgroundDrawable(backPush);
				if(img_press != null) setImageBitmap(img_press);
			}else if( event.getAction() == MotionEvent.ACTION_UP ){
				this.setBackgroundDrawable(null);
				setImageBitmap(img_normal);
			}
		}
		return super.onTouchEvent(event);
	}
}
