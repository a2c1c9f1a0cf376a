/*
 * Shows a fixed-aspect web page as a timed splash screen, centered on a background color. The
 * constructor builds a non-scrolling WebView sized to fit the window and records the splash URL.
 * start() loads that URL and reports the start. When the page finishes loading, a runnable posted
 * on Util.mHandler reports the finish after Setting.SPLASH.TIME and clears the begun flag.
 * destroy() cancels that pending runnable and releases the WebView, so no other method may be
 * called after it.
 */
package jp.co.mellerel.book.html.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.util.Util;

public class SplashView extends LinearLayout {
	private Listener splashListener;
	/**
	 * True from start() until the finish runnable runs; it stops a second load and tells
	 * onPageFinished whether to schedule the finish.
	 */
	private boolean splashBegun;
	private WebView webView;
	private String url;
	
	public SplashView (Context context, int windowWidth, int windowHeight){
		super(context);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Setting.SPLASH.BG_COLOR);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		splashListener = null;
		splashBegun = false;
		url = null;
		
		// Reporting zero scroll ranges makes the view act as if its content never extends beyond
		// its bounds.
		webView = new WebView(context){
			@Override
			protected int computeVerticalScrollRange() {
				return 0;
			}
			@Override
			protected int computeHorizontalScrollRange() {
				return 0;
			}
		};
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);	
		webSettings.setSaveFormData (false);
		webSettings.setSupportZoom (false);
		webSettings.setBuiltInZoomControls (false);
		webView.setInitialScale (1);
		webView.setVerticalScrollbarOverlay (true);
		webView.setHorizontalScrollbarOverlay (true);
		webView.setScrollBarStyle (View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable (true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		webView.getSettings().setUseWideViewPort(true); 
		webView.setInitialScale(1);
		
		webView.setWebViewClient ( new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				return false;
			}			
			public final void onPageFinished (WebView view, String url){
				// A page that finishes loading while no splash is running schedules nothing.
				if( splashBegun ){
					Util.mHandler.postDelayed(finishAdpt, Setting.SPLASH.TIME);
				}
			}
						
		});
		
		// Fits the design size inside the window while keeping its aspect ratio: a 640x960 design
		// in a 1080x1920 window gives min(1.6875, 2.0) = 1.6875, so the WebView is 1080x1620.
		double scale = Math.min( (double)windowWidth/Setting.SPLASH.WIDTH, 
		                         (double)windowHeight/Setting.SPLASH.HEIGHT );
		
				
		addView(webView, new LayoutParams(
					(int)(Setting.SPLASH.WIDTH*scale), 
					(int)(Setting.SPLASH.HEIGHT*scale) ) );
		
		setSplashURL (Setting.SPLASH.URL);
	}
	
	public void destroy(){
		Util.destroyViewGroup(this);
		
		splashListener = null;
		// Cancels a finish still waiting in the handler so it does not run after teardown.
		Util.mHandler.removeCallbacks(finishAdpt);
		
		Util.destroyWebView(webView);
		webView = null;
	}
	
	public float getScale(){
		return webView.getScale();
	}
	
	public void setSplashViewListener(Listener l){
		splashListener = l;
	}
	
	public interface Listener{
		public void splashViewDidFinish(SplashView splash_view);
		public void splashViewDidStart	(SplashView splash_view); 
	}
	
	public void setSplashURL(String url){
		this.url = url;
	}
	
	public void start(){
		if( !splashBegun ){
			splashBegun = true;
			webView.loadUrl(url);
			if( splashListener != null  ) splashListener.splashViewDidStart(this);
		}
	}
	
	private final Runnable finishAdpt = new Runnable() {
		public void run() {
			if( SplashView.this.splashListener != null ) SplashView.this.splashListener.splashViewDidFinish(SplashView.this);
			// Resetting the flag lets start() run again.
			SplashView.this.splashBegun = false;
		}
	};
	
}
