/*
 * Displays a page of thumbnails in a WebView at the bottom of its layout and closes on a tap.
 * setData loads the page, and setCurrentNum asks the page's scrollWithNumber script to scroll to
 * an entry. The same script call is repeated after every page load, so a number set before loading
 * still takes effect. Link clicks go to the listener to decide, and alerts are confirmed without a
 * dialog. A one-finger touch that ends within 10 pixels of where it began reports thumbViewClosed.
 */
package jp.co.mellerel.book.html.viewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.mellerel.util.Util;

public class ThumbView extends LinearLayout {
	private Listener listener;
	private ThumbViewData data;
	private WebView wv;
	/**
	 * The entry the page is scrolled to; it is only passed into the page's script.
	 */
	private int currentNum;

	// 移動距離 - mTouchSlopを使うべきか？
	private float distance_;
	// タッチ開始の座標
	private PointF pointBegan_ = new PointF();

	
	public ThumbView(Context context) {
		super(context);
		
		this.setGravity(Gravity.BOTTOM);
		this.setBackgroundColor(Color.TRANSPARENT);

		listener = null;
		data = null;
		
		wv = new WebView(context);
		wv.setBackgroundColor(Color.WHITE);
		wv.setScrollBarStyle (WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData (false);
		webSettings.setSupportZoom (true);
		wv.setWebViewClient ( new WebViewClient() {		
			public final void onPageFinished (WebView view, String url){
				view.loadUrl("javascript:scrollWithNumber("+currentNum+",1);");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				// With no listener, every URL loads inside the WebView.
				return listener != null ? listener.shouldOverrideUrlLoading( ThumbView.this, url ) : false;
			}			
		});
		
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert (WebView view, String url, String message, JsResult result) {
				// Confirming and returning true dismisses the alert without showing it, so the
				// page's script carries on.
				result.confirm();
				return true;
			}			
		});
		
		addView(wv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
	}
	
	public void destroy(){
		Util.destroyViewGroup(this);
		
		data = null;
		listener = null;

		Util.destroyWebView(wv);
		wv = null;		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base result is ignored; returning true keeps delivering the rest of every gesture
		// here.
		super.onTouchEvent (event);
		switch (event.getActionMasked()){
		// There is no break here: a first touch falls through to the pointer-count check below.
		case MotionEvent.ACTION_DOWN:
			pointBegan_.set(event.getX(), event.getY());
			distance_ = 0;
		case MotionEvent.ACTION_POINTER_DOWN:
			// 10000 is far above the 10-pixel tap limit, so a gesture that ever had two fingers
			// never closes the view.
			if(event.getPointerCount() > 1) distance_ = 10000; //マルチタッチ時はcloseさせない処理
			break;
		case MotionEvent.ACTION_MOVE:
			// Keeps the largest offset on either axis since the touch began: moves of (3,4) and
			// then (2,12) leave 12.
			distance_ = Math.max( distance_, Math.abs(event.getX()-pointBegan_.x) );
			distance_ = Math.max( distance_, Math.abs(event.getY()-pointBegan_.y) );
			break;
		case MotionEvent.ACTION_UP:	
			if( distance_ < 10 ){
				if( listener != null ) listener.thumbViewClosed (this);
			}
		}
		return true;
	}
	
	public void setThumbViewListener (Listener listener){
		this.listener = listener;
	}
	
	public interface Listener{
		public void thumbViewClosed	(ThumbView thumb_view);			// サムネイルがタッチされてclose指示が出された
		public boolean shouldOverrideUrlLoading (ThumbView thumb_view, String url); 
	}	
	
	public void setCurrentNum(int num){
		this.currentNum = num;
		wv.loadUrl("javascript:scrollWithNumber("+currentNum+",1);");
	}
	
	public void setData (ThumbViewData data_){
		// A null argument is ignored and the previous data stays.
		if( data_ != null ){
			data = data_;
			wv.loadUrl(data.path());
		}
	}
	
	public int getThumbHeight(){
		// Zero until data has been set.
		return data == null ? 0 : data.height();
	}
	
}
