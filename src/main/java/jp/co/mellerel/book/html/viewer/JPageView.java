/*
 * A page view built on HtmlPageView that reuses its back WebView, named "wv_back", by clearing it
 * instead of rebuilding it, and enables pinch zoom. Scale changes are passed to the page's
 * setScale script. When a page finishes loading, it drops the tap highlight, runs
 * replaceLink4Android, and then checks whether every image has loaded. Once all images are loaded,
 * the script reports the body size through the "setter" bridge.
 */
package jp.co.mellerel.book.html.viewer;

import android.content.Context;
import android.webkit.WebView;

import jp.co.mellerel.book.base.HtmlPageView;

// HtmlPageView との違い
// 1. 背面 WebView の再利用
// 2. ピンチイン、ピンチアウト対応

public class JPageView extends HtmlPageView {
		
	public JPageView(Context context, int w, int h){
		super(context, w, h);
	}

	// 1.
	@Override
	protected void renew_WebView() {
		// A WebView is reused only when one already exists and a_name is "wv_back". Loading stops,
		// and its cache, history and shown content are cleared.
		if(webView!=null && "wv_back".equals(a_name)){
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearView();
		}else{
			super.renew_WebView();
			// Only freshly created views get these settings here. A reused view keeps the settings
			// it already has.
			webView.getSettings().setUseWideViewPort(true);				// ピンチイン、ピンチアウトのために必要
			webView.setInitialScale(1);									// 同上
		}
	}
	
	// 2.
	@Override
	protected void onScaleChanged(float newScale) {
		// The scale is joined into a script call. The try/catch stops pages without setScale from
		// throwing.
		webView.loadUrl("javascript:try{setScale("+newScale+");}catch(e){}");
	}
	
	//--------------------- クライアント ---------------------
	@Override
	protected ViewClient getViewClient(){
		return new ViewClient();
	}
	
	protected class ViewClient extends HtmlPageView.ViewClient{
		@Override
		public void myOnPageFinished(WebView view, String url) {
			webView.loadUrl("javascript:"+ 
							"var style = document.getElementsByTagName('body')[0].style;" +
							"style.setProperty('-webkit-tap-highlight-color'  ,'rgba(0, 0, 0, 0)' ,'');");
			
			webView.loadUrl("javascript:try{replaceLink4Android();}catch(e){}");
			// Passing false starts the image check rather than the size report.
			imgLoaded(false);
		}
		
		
		// 画像が全部読み込まれて初めて JS でサイズ取得できます
		public void imgLoaded(boolean complete){
			if(webView==null) return;
			
			if(complete){
				// The body may not exist yet. In that case the size report waits for
				// window.onload.
				webView.loadUrl("javascript:"
						+"if(document.body == null){ window.onload = function(){ setter.setContentSize( document.body.scrollWidth, document.body.scrollHeight ); } }"
						+"else setter.setContentSize( document.body.scrollWidth, document.body.scrollHeight );");
			}else{
				// The script passes setter.imgLoaded true only if every img tag is complete. With
				// no images, allOK stays true.
				webView.loadUrl("javascript:"
						+"var tags = document.getElementsByTagName('img');"
						+"var allOK = true;"
						+"for(var i=0; i<tags.length; i++){"
							+"  if(!tags[i].complete){ allOK = false; break; }"
						+"}"
						+"setter.imgLoaded(allOK);");
			}
		}
		
		
		// コンテントサイズが取れたら
		@Override
		public void setContentSize(int w, int h){
			super.setContentSize(w, h);
		}
		
		
		

	}
	//--------------------------------------------------------
	
}
