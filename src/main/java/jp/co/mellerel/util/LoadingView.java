/*
 * Vertical, centred overlay showing a spinner and, in full mode, a message and a horizontal
 * progress bar. Callers drive it through setText and setProgress and toggle it with show and hide.
 * It swallows touches while visible, and destroy releases its children.
 */
package jp.co.mellerel.util;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingView extends LinearLayout {
	private ProgressBar indi;
	private ProgressBar bar;
	private TextView text;
	
	public LoadingView(Context context){
		this( context, true );
	}
	
	public LoadingView(Context context, boolean full){
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		indi = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The bar works in thousandths: setProgress takes a fraction, so 0.25 becomes 250 of 1000.
		bar.setMax(1000);
		text = new TextView(context);

		addView(indi, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Only full mode attaches the text and bar. Otherwise both still exist and accept updates
		// but are never shown. Side margins are one eighth of the app frame width, so an 800-wide
		// frame gives 100 on each side.
		if( full ){
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = 20;
			lp.rightMargin = Util.appliFrame(context).width() / 8;
			lp.leftMargin = Util.appliFrame(context).width() / 8;
			addView(text, lp);

			LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp2.topMargin = 20;
			lp2.rightMargin = Util.appliFrame(context).width() / 8;
			lp2.leftMargin = Util.appliFrame(context).width() / 8;
			addView(bar, lp2);
		}
	}
	
	public void setColor (int bg, int fg){
		this.setBackgroundColor(bg);
		text.setTextColor(fg);
	}
	
	/**
	 * Afterwards only setProgress checks for a null child, so it is the only other method still
	 * callable.
	 */
	public void destroy(){
		Util.destroyViewGroup(this);
		indi.destroyDrawingCache();
		indi = null;
		bar.destroyDrawingCache();
		bar = null;
		text.destroyDrawingCache();
		text = null;
	}
	
	public void setText (String text_){
		text.setText(text_);
	}
	public void setProgress (double p){
		if( bar != null ) bar.setProgress( (int)(1000 * p) );
	}
	public void show(){
		this.setVisibility(VISIBLE);
	}
	public void hide(){
		this.setVisibility(GONE);
	}
	/**
	 * Returning true consumes every touch, so views beneath the overlay get no input while it is
	 * showing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);
		return true;
	}
}
