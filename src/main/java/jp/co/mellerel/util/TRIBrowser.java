/*
 * An in-app browser view: a black menu strip with back, forward, open-externally, a title and
 * close buttons, and a WebView filling the rest. The Listener decides whether each tapped link is
 * overridden and is told when close is pressed. Back and forward are enabled again after each page
 * finishes, based on the WebView's history. HTML passed to loadHTML is kept for getHtmlStr until a
 * URL load or a link tap clears it. A two-finger move scrolls the page by hand, while pinch zoom
 * stays on with its on-screen controls hidden.
 */
package jp.co.mellerel.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

@SuppressWarnings("deprecation")
public class TRIBrowser extends LinearLayout implements View.OnClickListener {
	/**
	 * Used only for the title's height. The buttons use a separate literal 50 by 50.
	 */
	private static final int MENU_HEIGHT = 50;

	private TRIBrowser.Listener listener = null;
	private LinearLayout layer;
	private LinearLayout menu;
	private MyImageButton back;
	private MyImageButton forward;
	private MyImageButton open;
	private MyImageButton close;
	private TextView title;
	private Drawable backPush;

	private WebView wv;
	/**
	 * Source of the page most recently shown through loadHTML. It is null after loadURL or any
	 * link tap.
	 */
	private String html_str = null;

	/**
	 * Midpoint of the previous two-finger move event, or -1 once a non-move event or a different
	 * pointer count arrives. Both start at 0, so the first move only records a position.
	 */
	private int centerX_;
	private int centerY_;

	public TRIBrowser(Context context) {
		super( context );
     	ClassLoader cl = getClass().getClassLoader();

		backPush = Util.createDrawable(cl, "res/drawable-nodpi/btn_back.png");

		layer = new LinearLayout(context);
		layer.setOrientation(LinearLayout.VERTICAL);
		addView(layer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// メニュー部分の作成
		menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.HORIZONTAL);
		menu.setBackgroundColor(Color.BLACK);
		layer.addView(menu, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// ボタン
	    LinearLayout.LayoutParams bttn = new LinearLayout.LayoutParams(50,50);
		back = new MyImageButton(context, Util.createBitmap(cl, "res/drawable-nodpi/ic_menu_back.png") );
		back.backPush = backPush;
		back.setOnClickListener( this );
		// Back and forward start disabled. onPageFinished sets them from canGoBack and
		// canGoForward.
		back.setEnabled( false );
		menu.addView(back, bttn);
		forward = new MyImageButton(context, Util.createBitmap(cl, "res/drawable-nodpi/ic_menu_forward.png") );
		forward.backPush = backPush;
		forward.setOnClickListener( this );
		forward.setEnabled( false );
		menu.addView(forward, bttn);
		open = new MyImageButton(context, Util.createBitmap(cl, "res/drawable-nodpi/open.png") );
		open.backPush = backPush;
		open.setOnClickListener( this );
		menu.addView(open, bttn);

		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setText("");
		title.setGravity(Gravity.CENTER);
		menu.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MENU_HEIGHT));

		LinearLayout ll_right = new LinearLayout(context);
		ll_right.setGravity(Gravity.RIGHT);
		menu.addView(ll_right, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		close = new MyImageButton(context, BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_close_clear_cancel ) );
		close.backPush = backPush;
		close.setOnClickListener( this );
		ll_right.addView(close, bttn);

    		// Webview
		wv = new WebView(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				boolean ret = super.onTouchEvent(event);
				// The super call runs first, so the WebView still handles the gesture itself. This
				// block only adds the extra scroll.
				if ((event.getAction() == MotionEvent.ACTION_MOVE) && (event.getPointerCount() == 2)) {
				    	int x0 = (int)((event.getX(0) + event.getX(1)) / 2);
				    	int y0 = (int)((event.getY(0) + event.getY(1)) / 2);
					if ((centerX_ > 0) && (centerY_ > 0)) {
						// 擬似スクロール
				    		scrollBy(-(x0 - centerX_), -(y0 - centerY_));
					}
					centerX_ = x0;
					centerY_ = y0;
				}
				else
					centerX_ = centerY_ = -1;
				return ret;
			}
		};
		wv.setBackgroundColor( Color.WHITE );

		wv.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true); // JavaScriptを許可
        webSettings.setSavePassword(false);         // パスワードの保存は不可
        webSettings.setSaveFormData(false); // フォームデータの保存は不可

        // Pinchを可能にする
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Pinchのズームコントロール表示を消す
        webSettings.setBuiltInZoomControls(true);
        // Writes the private mBuiltInZoomControls field of the settings object through reflection,
        // which hides the zoom buttons while pinch zoom stays on. If that field is missing or
        // inaccessible, built-in zoom is switched off through the public setter instead.
        try {
            Field builtInZoomControls = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
            builtInZoomControls.setAccessible(true);
            builtInZoomControls.set(webSettings, Boolean.FALSE);
        } catch (Exception e) {
            e.printStackTrace();
            webSettings.setBuiltInZoomControls(false);
        }

        wv.setWebViewClient(new WebViewClient() {
            // ページの内リンクを踏んだ時に呼ばれる
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                     // A link tap means the page no longer comes from the stored HTML string.
                     html_str = null;
                     // Returning false, which also happens when there is no listener, lets the
                     // WebView load the URL itself. Returning true leaves the navigation to the
                     // listener.
                     return ( listener != null ) ? listener.shouldOverrideUrlLoading(TRIBrowser.this, url) : false;
            }
            // ページロードが終わった時に呼ばれる
            @Override
            public void onPageFinished(WebView view, String url) {
				// Runs after every load, including goBack and goForward, so the buttons always
				// match the current history.
				back.setEnabled( wv.canGoBack() );
				forward.setEnabled( wv.canGoForward() );
            }
         });
        layer.addView(wv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * Empties the view groups before destroying the buttons, then tears down the WebView. Must be
	 * the last call, because every child field is null afterwards.
	 */
	public void destroy() {
 		Util.destroyViewGroup( this );
		Util.destroyViewGroup( layer );
		layer = null;

		Util.destroyViewGroup( menu );
		menu = null;
		back.destroy();
		back = null;
		forward.destroy();
		forward = null;
		open.destroy();
		open = null;
		close.destroy();
		close = null;
		title.destroyDrawingCache();
		title = null;
		backPush = null;

		Util.destroyWebView( wv );
		wv = null;
		listener = null;
		html_str = null;
	}

	/**
	 * リスナーのセット
	 */
	public void setTRIBrowserListener( TRIBrowser.Listener l ) {
		listener = l;
	}

	public void loadURL(String str) {
		html_str = null;
		wv.loadUrl( str );
	}
	public void loadHTML(String str, String base_url) {
		html_str = str;
		// The mime type is passed as null, and the string is decoded as utf-8 against base_url.
		wv.loadDataWithBaseURL(base_url, str, null, "utf-8", null);
	}

	public String getHtmlStr() { return html_str; }
	/**
	 * Reads the WebView's current URL, which can differ from what was passed to loadURL after
	 * redirects or link taps.
	 */
	public String getUrl() { return wv.getUrl(); }

	@Override
	public void onClick(View v) {
		if ( v == back )
			wv.goBack();
		else if ( v == forward )
			wv.goForward();
		else if ( v == open ) {
			// Hands the current page to an external app through an ACTION_VIEW intent.
			Util.openURLwithBrowser(getContext(), wv.getUrl());
		}
		else if ( v == close ) {
			if ( listener != null )
				listener.triBrowserClosed(this);
		}
	}

	/**
	 * Hides or shows only the navigation and open buttons. Title and close stay visible either
	 * way.
	 */
	public void browserButtonEnable( boolean b ) {
		int vis = ( b ) ? View.VISIBLE : View.GONE;
		forward.setVisibility( vis );
		back.setVisibility( vis );
		open.setVisibility( vis );
	}

	/**
	 * タイトルセット
	 */
	public void setTitle(String t){
		title.setText( t );
	}

	public interface Listener{
		public void triBrowserClosed(TRIBrowser browser);
		public boolean shouldOverrideUrlLoading( TRIBrowser browser, String url );
	}
}
