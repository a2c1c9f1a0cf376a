/*
 * Shows one page of HTML in a WebView laid over the picture view `pictView`, and tracks each page
 * through two stages: loaded, then rendered. A load request starts at once when `isLoadReady` is
 * true. Otherwise it is parked in `RenderFinishObserver` and replayed when the current page
 * finishes rendering. When WebView finishes a page, injected JavaScript reports the body size
 * through the "setter" interface, which posts `loadFinishedAdpt`. That runnable schedules
 * `renderFinishedAdpt`, which polls `capturePicture` until the size matches, then shows the
 * WebView, hides `pictView` and notifies listeners.
 */
package jp.co.mellerel.book.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import jp.co.mellerel.util.Util;

public class HtmlPageView extends PicturePageView
{

	public static interface Listener
	{
		boolean shouldOverrideUrlLoading( HtmlPageView pageView, String url );
	}

	public static interface LoadFinishListener
	{
		void loadFinished( HtmlPageView pageView );
		void renderFinished( HtmlPageView pageView );
	}

	/**
	 * Holds at most one pending load; a later request overwrites an earlier one, so only the
	 * newest queued page is ever shown.
	 */
	private class RenderFinishObserver
	{
		private String html;
		private String url;
		private int num;
		private int scale;
		
		public RenderFinishObserver()
		{
			set( -1, null, null );
		}
		
		public void renderFinished()
		{
			// HTML wins over a URL. The replayed call runs at once because `renderFinishedAdpt`
			// sets `isLoadReady` true just before calling this.
			if( html != null )
			{
				loadHTML( num, html, url );
				// The scale is applied after `loadHTML` because `loadHTML` builds a new WebView in
				// `initialize`, and a scale set earlier would be lost with the old one.
				if( scale > 0 ) webView.setInitialScale( scale );
			}
			else if( url != null )
			{
				loadURL( num, url );
			}
			
			// Cleared so the request is replayed only once.
			html = null;
			url = null;
			num = -1;
		}
		
		public void set( int n, final String html_, final String url_ )
		{
			num = n;
			html = html_;
			url = url_;
			// Reset to 0 so a queued three-argument `loadHTML` can fill it in afterwards; 0 means
			// keep the WebView's default of 100.
			scale = 0;
		}
	}
	

	/**
	 * Rebuilt by `renew_WebView` on every load and null until the first one.
	 */
	protected WebView webView = null;
	
	private LoadFinishObserver obs = null;
	private Listener webViewListener = null;
	private LoadFinishListener loadFinishListener = null;
	private boolean touchable = true;
	private boolean scrollable = true;
	
	private RenderFinishObserver renderObs = new RenderFinishObserver();

	/**
	 * `scale` is the zoom relative to `initialScale`, which is captured when rendering completes;
	 * 1 means unzoomed.
	 */
	private float scale;
	private float initialScale;
	
	/**
	 * Last midpoint of a two-finger drag; -1 means there is no previous point.
	 */
	private int centerX_, centerY_;

	
	/**
	 * Sets the same state as `initialize` but creates no WebView, so nothing exists to show until
	 * the first load. `isLoadReady` starts true, so that load runs at once.
	 */
	public HtmlPageView( Context context, int w, int h )
	{
		super( context, w, h );
		
		obs = null;
		
		pictView.setVisibility( View.VISIBLE );
		
		isLoadReady = true;
		isLoaded = false;
		isRendered = false;
		
		picture = null;
		
		contentWidth = -1;
		contentHeight = -1;
				
		initX_ = initY_ = 0;
		myScrollX = myScrollY = 0;
		
		number = -1;
		
		baseUrl = null;
	}

	
	public void destroy()
	{
		super.destroy();
		renderObs = null;
		webViewListener = null;
		loadFinishListener = null;

		picture = null;
		if( webView != null ) { Util.destroyWebView( webView ); }
		webView = null;
		
		client.destroy();
		client = null;
	}

	protected void panelSizeChanged()
	{
		if( webView != null )
		{
			webView.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
		}
	}
	
	/**
	 * Each load gets a fresh WebView, and the old one is removed from `panel`. The new one stays
	 * invisible, so `pictView` shows until rendering ends.
	 */
	protected void renew_WebView()
	{
		if( webView != null )
		{
			webView.setVisibility( View.INVISIBLE );
			panel.removeView( webView );
			Util.destroyWebView( webView );
		}
		webView = null;
		
		
		
		centerY_ = centerX_ = -1;
		
		webView = new WebView( getContext() )
		{
			
			public boolean onTouchEvent( MotionEvent event )
			{
				if( !touchable || inTurnPageAnimation )
				{
					// The event is not consumed while touch is off or the page is turning.
					return false;
				}
				
				boolean ret = super.onTouchEvent( event );
					
					// Example: with `initialScale` 1.5 and a current scale of 3.0, `s` is 2.
					float s = webView.getScale() / initialScale;
					
					if( s != scale )
					{
						scale = s;
						onScaleChanged( scale );
					}
					
					// 二本指で移動中は、中心点の移動分だけスクロールする
					if( event.getAction() == MotionEvent.ACTION_MOVE &&
							event.getPointerCount() == 2 )
					{
						// Example: fingers at x 100 and 300 give x0 = 200. A move to 220 calls
						// scrollBy(-20, …), so the content follows the fingers.
						int x0 = (int)((event.getX(0)+event.getX( 1 ))/2);
						int y0 = (int)((event.getY(0)+event.getY( 1 ))/2);
						
						// Skips the first move event, when no earlier midpoint exists.
						if( centerX_ > 0 && centerY_ > 0 )
						{
							scrollBy( -(x0-centerX_), -(y0-centerY_) );
						}
						
						centerX_ = x0;
						centerY_ = y0;
					}
					else
					{
						centerY_ = centerX_ = -1;
					}
					return ret;
				
			}
			
			protected int computeHorizontalScrollRange()
			{
				// Reports no scroll range when scrolling is turned off.
				return scrollable ? super.computeHorizontalScrollRange() : 0;
			}
			
			protected int computeVerticalScrollRange()
			{
				return scrollable ? super.computeVerticalScrollRange() : 0;
			}
			
			public void computeScroll()
			{
				super.computeScroll();
				if( !scrollable &&
					( getScrollX() != myScrollX || getScrollY() != myScrollY ) )
				{
					// Snaps back to the position last set through `scrollTo`, undoing any scroll
					// made by the WebView itself.
					scrollTo( myScrollX, myScrollY );
				}
			}
			
			
		};

		webView.setBackgroundColor( Color.TRANSPARENT );

		WebSettings settings = webView.getSettings();
		
		settings.setJavaScriptEnabled( true );
		settings.setSavePassword( false );    // パスワードは保存しない
		settings.setSaveFormData( false );    // フォームのデータは保存しない
		settings.setSupportZoom( true );
		settings.setBuiltInZoomControls( true );

		// Zoom controls were enabled above; the private field is then forced back to false. If the
		// reflection fails, the public setter turns them off instead.
		try
		{

			Field nameField;
			nameField = settings.getClass().getDeclaredField( "mBuiltInZoomControls" );
			nameField.setAccessible( true );
			nameField.set( settings, false );

		}
		catch( Exception e )
		{
			// Reflection failure is not a big deal. Just warn out and forget.
			e.printStackTrace();
			settings.setBuiltInZoomControls( false );
		}
		
		webView.setVerticalScrollbarOverlay( true );
		webView.setHorizontalScrollbarOverlay( true );
		webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		webView.setHorizontalScrollBarEnabled( false );// スクロールバーを表示しない
		webView.setVerticalScrollBarEnabled( false );// スクロールバーを表示しない
		// 100 percent; the three-argument `loadHTML` replaces it with a fit-to-view value.
		webView.setInitialScale( 100 );
		webView.setFocusable( true );
		webView.setVisibility( View.INVISIBLE );
		
		panel.addView( webView, createLP_Fill() );
		
		// The "setter" name must match the object used by the script in `myOnPageFinished`.
		webView.addJavascriptInterface( client, "setter" );
		webView.setWebViewClient( client );
	}
	
	/**
	 * The initializer runs before the constructor body, and `getViewClient` lets subclasses supply
	 * their own client.
	 */
	private ViewClient client = getViewClient();
	
	/**
	 * `isLoadReady`: no load is in progress. `isLoaded`: the content size has been reported.
	 * `isRendered`: a picture has been captured.
	 */
	private boolean isLoadReady;
	protected String baseUrl;
	private boolean isLoaded;
	private boolean isRendered;
	private Picture picture;
	private int contentWidth, contentHeight;
	/**
	 * `initX_`/`initY_` hold a scroll requested before rendering; `myScrollX`/`myScrollY` hold the
	 * last applied scroll.
	 */
	private int initX_, initY_, myScrollX, myScrollY;
	
	private int number;
	
	public int number()
	{
		return number;
	}
	
	public boolean isLoadReady()
	{
		return isLoadReady;
	}

	protected ViewClient getViewClient()
	{
		return new ViewClient();
	}
	
	protected class ViewClient extends WebViewClient
	{
		public void destroy()
		{
			
		}
		
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			if( webViewListener != null )
				return webViewListener.shouldOverrideUrlLoading( HtmlPageView.this, url );
			else
				return false;
		}

		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			// Loading about:blank does not block new requests.
			if( !"about:blank".equals( url ) ) isLoadReady = false;
		}

		/**
		 * Final so subclasses hook in through `myOnPageFinished`, and about:blank never reaches
		 * them.
		 */
		public final void onPageFinished( WebView view, String url )
		{
			// about:blank の読み込み完了時は次の読み込みを受け付ける
			if( "about:blank".equals( url ) )
			{
				isLoadReady = true;
			}
			else
			{
				myOnPageFinished( view, url );
			}
		}
		
		public void myOnPageFinished( WebView view, String url )
		{
			// If the body does not exist yet, the report waits for `window.onload`.
			webView.loadUrl( "javascript:" + 
					"if(document.body == null){" + 
						" window.onload = function(){" +
							" setter.setContentSize( document.body.scrollWidth, document.body.scrollHeight );" +
						" }" +
					" }else" +
					" setter.setContentSize( document.body.scrollWidth, document.body.scrollHeight )" +
					";" );
		}
		
		public void setContentSize( int w, int h )
		{
			contentWidth = w;
			contentHeight = h;
			// JavaScript interface methods are called off the UI thread, so the rest of the work
			// is posted to `Util.mHandler`.
			Util.mHandler.post( loadFinishedAdpt );
		}
		
	}
	
	protected void onScaleChanged( float newScale ) {};
	
	public boolean isTurnPageLock( boolean right )
	{
		
		// Example for right: width 800 at scale 1.5 gives 1200. With scrollX 300 the result is 900
		// > 800, which locks; with scrollX 400 it is 800, which does not. Left locks whenever the
		// view is scrolled past 0.
		return right ? (int)( webView.getWidth() * scale ) - webView.getScrollX() > webView.getWidth() :
						webView.getScrollX() > 0;
		
	}
	
	public void startAnimation()
	{
	}
	
	public void setTouchable( boolean b )
	{
		touchable = b;
	}
	
	public void setScrollable( boolean b )
	{
		scrollable = b;
	}
	
	public void setLoadFinishObserver( LoadFinishObserver o_ )
	{
		obs = o_;
		// If loading is already done, the observer fires now and is dropped. Otherwise
		// `loadFinishedAdpt` fires it later, unless `initialize` clears it first.
		if( isLoaded )
		{
			obs.loadFinished();
			obs = null;
		}
	}
	
	
	public void setHtmlPageViewListener( Listener l_ )
	{
		webViewListener = l_;
	}
	
	public void setHtmlPageViewLoadFinishListener( LoadFinishListener l_ )
	{
		loadFinishListener = l_;
	}

	public boolean isLoaded()
	{
		return isLoaded;
	}
	
	public int contentWidth()
	{
		return contentWidth;
	}
	
	public int contentHeight()
	{
		return contentHeight;
	}
	
	public void scrollTo( int x, int y )
	{
		// Before rendering, the position is only remembered; `renderFinishedAdpt` applies it.
		if( isRendered )
		{
			webView.scrollTo( x, y );
			myScrollX = x;
			myScrollY = y;
		}
		else
		{
			initX_ = x;
			initY_ = y;
		}
	}
	
	public void loadURL( int number_, String url )
	{
		if( !isLoadReady )
		{
			renderObs.set( number_, null, url );
		}
		else
		{
			isLoadReady = false;
			initialize();
			webView.loadUrl( url );
			number = number_;
		}
	}
	
	public void loadHTML( int number_, String html, String base_url )
	{
		if( !isLoadReady )
		{
			renderObs.set( number_, html, base_url );
		}
		else
		{
			isLoadReady = false;
			initialize();
			
			webView.loadDataWithBaseURL( base_url, html, null, "utf-8", null );
			number = number_;
			baseUrl = base_url;
		}
	}
	
	public void loadHTML( int number, String html, String base_url, int contentWidth, int contentHeight )
	{
		boolean queued = !isLoadReady;
		loadHTML( number, html, base_url );
		
		int w = width(), h = height();
		int s;
		
		// Percent that fits the content inside the view. Example: view 800x600 and content
		// 1600x900 give min(50, 66) = 50. Both content sizes must be nonzero.
		s = Math.min( w*100 / contentWidth, h*100 / contentHeight );
		
		// A queued request stores the scale after `set` has reset it, so `renderFinished` applies
		// it to the new WebView.
		if( queued ) renderObs.scale = s;
		else webView.setInitialScale( s );
	}
	
	public Picture toPicture()
	{
		if( picture == null ) Log.e( "myLog", "HtmlPage.toPicture: error - HtmlPage did not render!!" );
		return picture;
	}
	
	public void stopLoading()
	{
		// Replaces the WebView, which drops the current page. A request already parked in
		// `renderObs` stays queued.
		initialize();
		isLoadReady = true;
	}
	
	
	protected void initialize()
	{
		obs = null;
		
		// Cancels a pending capture so a poll for the old page cannot complete against the new
		// one.
		Util.mHandler.removeCallbacks( renderFinishedAdpt );
		
		pictView.setVisibility( View.VISIBLE );
		
		isLoaded = false;
		isRendered = false;
		picture = null;

		contentWidth = -1;
		contentHeight = -1;
				
		initX_ = initY_ = 0;
		
		myScrollX = myScrollY = 0;
		
		number = -1;
		
		loopCount = 0;
		
		renew_WebView();
	}
	
	protected final Runnable loadFinishedAdpt = new Runnable()
	{
		public void run()
		{
			isLoaded = true;
			if( loadFinishListener != null ) loadFinishListener.loadFinished( HtmlPageView.this );
			if( obs != null )
			obs.loadFinished();
			obs = null;
			// The first capture is tried 200 ms after the size arrives.
			Util.mHandler.postDelayed( renderFinishedAdpt, 200 );
		}
	};
	
	private int loopCount = 0;
	
	private final Runnable renderFinishedAdpt = new Runnable()
	{
		
		@SuppressWarnings("deprecation")
		public void run()
		{
			// Prevents two polling chains from running at once.
			Util.mHandler.removeCallbacks( renderFinishedAdpt );
			
			if( webView != null )
			{
				Picture p_tmp = webView.capturePicture();
				// If there is no picture, or the page is no longer loaded, polling ends with
				// nothing rescheduled.
				if( p_tmp != null && isLoaded )
				{
					// Accepts when the captured size matches the size reported by the script, or
					// after 5 retries. Retries come every 130 ms, so the last try is about 200 +
					// 5×130 = 850 ms after loading.
					if( contentHeight == p_tmp.getHeight() && contentWidth == p_tmp.getWidth() ||
							loopCount >= 5 )
					{
						isRendered = true;
						
						loopCount = 0;
						
						// `isRendered` is now true, so the position stored earlier is applied.
						scrollTo( initX_, initY_ );
						
						picture = null;
						
						picture = p_tmp;
				
						initialScale = webView.getScale();
						scale = 1;
						
						webView.setVisibility( View.VISIBLE );
						pictView.setVisibility( View.INVISIBLE );
						
						if( loadFinishListener != null ) loadFinishListener.renderFinished( HtmlPageView.this );
						
						// Must come before `renderObs.renderFinished` so the queued load runs
						// rather than being queued again.
						isLoadReady = true;
						renderObs.renderFinished();
					}
					else
					{
						loopCount++;
						Util.mHandler.postDelayed( renderFinishedAdpt, 130 );
					}
				}
			}
		}
	};
	
}
