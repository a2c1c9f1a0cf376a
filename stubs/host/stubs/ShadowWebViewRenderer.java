// Stand-in for the WebView renderer (the host's, not rebuilt): a Robolectric shadow of
// android.webkit.WebView. Robolectric's WebView loads nothing; this one, later on the main looper
// as a browser would, calls the WebViewClient's onPageStarted/onPageFinished for a page URL, makes
// the calls that the viewer's scripts make into the "setter" interface for a javascript: URL, and
// gives capturePicture() a picture of the content size it reported. A load that is stopped, replaced
// or destroyed calls nothing more.
package stubs;

import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewRenderer extends ShadowWebView {
	@RealObject
	private WebView webView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int contentWidth;
	private int contentHeight;
	private int loads;
	private String lastScript;

	@Implementation
	protected void loadUrl(final String url) {
		if(url == null) return;
		if(url.startsWith("javascript:")) {
			runScript(url);
			return;
		}
		super.loadUrl(url);
		pushEntryToHistory(url);
		pageLoaded(url);
	}

	@Implementation
	protected void stopLoading() {
		loads++;
	}

	@Implementation
	protected void goBack() {
		super.goBack();
		pageLoaded(getUrl());
	}

	@Implementation
	protected void goForward() {
		super.goForward();
		pageLoaded(getUrl());
	}

	@Implementation
	protected Picture capturePicture() {
		Picture picture = new Picture();
		picture.beginRecording(contentWidth, contentHeight);
		picture.endRecording();
		return picture;
	}

	/** The last javascript: URL this view was given. */
	public String getLastScript() {
		return lastScript;
	}

	/** A tap on a link: the client may take it, else the page goes there. */
	public void tapLink(String url) {
		if(!getWebViewClient().shouldOverrideUrlLoading(webView, url)) webView.loadUrl(url);
	}

	private void pageLoaded(final String url) {
		final int load = ++loads;
		handler.post(new Runnable() {
			public void run() {
				WebViewClient client = getWebViewClient();
				if(client == null || load != loads || wasDestroyCalled()) return;
				client.onPageStarted(webView, url, null);
				client.onPageFinished(webView, url);
			}
		});
	}

	private void runScript(final String script) {
		lastScript = script;
		final Object setter = getJavascriptInterface("setter");
		if(setter == null) return;
		final int load = loads;
		handler.post(new Runnable() {
			public void run() {
				if(load != loads || wasDestroyCalled()) return;
				if(script.contains("setter.imgLoaded(")) call(setter, "imgLoaded", true);
				if(script.contains("setter.setContentSize(")) {
					contentWidth = webView.getWidth() > 0 ? webView.getWidth() : webView.getResources().getDisplayMetrics().widthPixels;
					contentHeight = webView.getHeight() > 0 ? webView.getHeight() : webView.getResources().getDisplayMetrics().heightPixels;
					call(setter, "setContentSize", contentWidth, contentHeight);
				}
			}
		});
	}

	private static void call(Object target, String name, Object... args) {
		for(Method m : target.getClass().getMethods()) {
			if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(target, args);
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
	}
}
