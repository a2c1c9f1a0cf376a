/*
 * Taps links in the WebView of the shown page and checks what the viewer does with each kind.
 * gotoNumber and goto turn pages. command links reload the book or finish the activity. Movie
 * links start VideoViewActivity. file links open the in-app TRIBrowser, while plain web links and
 * open links start an ACTION_VIEW intent. Each test begins on p1 of the default book.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import jp.co.mellerel.util.TRIBrowser;
import stubs.ShadowWebViewRenderer;

/** Links tapped in the page on screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	@Test
	public void gotoLinksTurnToThePage() {
		ViewerMain activity = Viewer.start();

		// gotoNumber is zero based, so 2 shows p3. goto names the page by its zip, so p2.zip shows
		// p2.
		Viewer.tapLink(Viewer.pageWebView(activity), "gotoNumber:2");
		assertEquals("file:///android_asset/p3/index.html", Viewer.shownUrl(activity));
		Viewer.tapLink(Viewer.pageWebView(activity), "goto:p2.zip");
		assertEquals("file:///android_asset/p2/index.html", Viewer.shownUrl(activity));
	}

	@Test
	public void commandLinks() {
		ViewerMain activity = Viewer.start();
		Viewer.tapLink(Viewer.pageWebView(activity), "gotoNumber:1");

		Viewer.tapLink(Viewer.pageWebView(activity), "command:startDL");
		assertEquals("reloaded", "file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		((ShadowWebViewRenderer) Shadow.extract(Viewer.pageWebView(activity))).tapLink("gotoNumber:2");
		Viewer.tapLink(Viewer.pageWebView(activity), "command:startDL");
		assertEquals("reloaded while a page loads", "file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		Viewer.tapLink(Viewer.pageWebView(activity), "command:finishViewer");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void movieLinksPlayTheMovie() {
		ViewerMain activity = Viewer.start();
		String files = activity.getFilesDir().getAbsolutePath();

		// The file name loses its extension and becomes a raw resource URI of the app's package.
		Viewer.tapLink(Viewer.pageWebView(activity), "localMovie:intro.mp4");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("android.resource://jp.co.mellerel.bookfair.bbb/raw/intro", intent.getStringExtra("uri"));
		// For a movie in the extraction folder, the expected URI replaces the slashes after the
		// files directory with underscores: .tmpextractdir/p1/movie.mp4 becomes
		// .tmpextractdir_p1_movie.mp4.
		Viewer.tapLink(Viewer.pageWebView(activity), "file://" + files + "/.tmpextractdir/p1/movie.mp4");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("file://" + files + "/.tmpextractdir_p1_movie.mp4", intent.getStringExtra("uri"));
	}

	@Test
	public void fileLinksOpenTheInAppBrowserAndOthersTheExternalOne() {
		ViewerMain activity = Viewer.start();

		Viewer.tapLink(Viewer.pageWebView(activity), "file:///android_asset/help/help.html");
		TRIBrowser browser = Viewer.findOne(activity, TRIBrowser.class);
		assertEquals(View.VISIBLE, browser.getVisibility());
		assertEquals("file:///android_asset/help/help.html", browser.getUrl());
		// A plain web URL and the same URL with the open: prefix both lead to ACTION_VIEW with the
		// bare URL, and the book stays on p1.
		for(String url : new String[] { "http://publisher.example/a.html", "open:http://publisher.example/a.html" }) {
			Viewer.tapLink(Viewer.pageWebView(activity), url);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://publisher.example/a.html", intent.getDataString());
		}
		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
	}
}
