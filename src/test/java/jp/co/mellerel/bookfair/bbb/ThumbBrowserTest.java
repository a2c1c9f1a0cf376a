/*
 * Checks the thumbnail list and the in-app browser that the menu opens. The list is scrolled to
 * the current page, turns pages by its links, and closes on a one-finger tap. The browser moves
 * back and forward through its history, opens its page outside the app, closes to a blank page,
 * and closes itself when a viewer link is tapped in it.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import jp.co.mellerel.book.html.viewer.MenuView;
import jp.co.mellerel.book.html.viewer.ThumbView;
import jp.co.mellerel.util.MyImageButton;
import jp.co.mellerel.util.TRIBrowser;
import stubs.ShadowWebViewRenderer;

/** The thumbnail list and the in-app browser, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class ThumbBrowserTest {
	@Test
	public void thumbnailListShowsTheCurrentPageAndItsLinksTurn() {
		ViewerMain activity = Viewer.start();
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		ThumbView thumbs = Viewer.findOne(activity, ThumbView.class);
		// The first WebView inside the ThumbView is the list itself.
		WebView list = Viewer.find(thumbs, WebView.class).get(0);

		Viewer.findOne(activity, MenuView.class).thumbButton.performClick();
		Viewer.settle();
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		assertEquals("file:///android_asset/thumbs/index.html", list.getUrl());
		// After one turn the current page index is 1, and the list is scrolled with a script that
		// carries that number.
		assertEquals("javascript:scrollWithNumber(1,1);", ((ShadowWebViewRenderer) Shadow.extract(list)).getLastScript());
		// gotoNumber:2 in the list shows p3 and closes the list.
		Viewer.tapLink(list, "gotoNumber:2");
		assertEquals(View.GONE, thumbs.getVisibility());
		assertEquals("file:///android_asset/p3/index.html", Viewer.shownUrl(activity));
	}

	@Test
	public void tapClosesTheThumbnailList() {
		ViewerMain activity = Viewer.start();
		ThumbView thumbs = Viewer.findOne(activity, ThumbView.class);
		Viewer.findOne(activity, MenuView.class).thumbButton.performClick();

		// Builds a two-finger touch with pointer 1 at x 100: the first finger goes down, the
		// second joins at 50 ms, and the gesture ends at 100 ms. The list is expected to stay
		// open.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[1].id = 1;
		at[1].x = 100;
		thumbs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		thumbs.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		thumbs.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals("two fingers", View.VISIBLE, thumbs.getVisibility());
		// A one-finger tap that moves only 2 px in each direction closes the list.
		Viewer.touch(thumbs, MotionEvent.ACTION_DOWN, 100, 50, 0);
		Viewer.touch(thumbs, MotionEvent.ACTION_UP, 102, 52, 100);
		assertEquals(View.GONE, thumbs.getVisibility());
	}

	@Test
	public void browserFollowsItsHistoryAndCloses() {
		ViewerMain activity = Viewer.start();
		Viewer.findOne(activity, MenuView.class).helpButton.performClick();
		Viewer.settle();
		TRIBrowser browser = Viewer.findOne(activity, TRIBrowser.class);
		WebView web = Viewer.find(browser, WebView.class).get(0);
		// The browser's buttons are taken by position: 0 is back, 1 is forward, 2 opens the page
		// outside the app, and 3 closes the browser.
		MyImageButton back = Viewer.find(browser, MyImageButton.class).get(0);
		MyImageButton forward = Viewer.find(browser, MyImageButton.class).get(1);
		String help = browser.getUrl();

		Viewer.tapLink(web, "http://publisher.example/a.html");
		assertEquals("http://publisher.example/a.html", browser.getUrl());
		assertTrue(back.isEnabled());
		back.performClick();
		Viewer.settle();
		assertEquals(help, browser.getUrl());
		assertTrue(forward.isEnabled());
		forward.performClick();
		Viewer.settle();
		assertEquals("http://publisher.example/a.html", browser.getUrl());
		// Forward is disabled once the newest page in the history is shown again.
		assertFalse(forward.isEnabled());

		Viewer.find(browser, MyImageButton.class).get(2).performClick();
		assertEquals("opened outside", "http://publisher.example/a.html", shadowOf(activity).getNextStartedActivity().getDataString());
		Viewer.find(browser, MyImageButton.class).get(3).performClick();
		Viewer.settle();
		assertEquals(View.GONE, browser.getVisibility());
		// Closing the browser also loads about:blank into it.
		assertEquals("about:blank", browser.getUrl());
	}

	@Test
	public void viewerLinkInTheBrowserClosesIt() {
		ViewerMain activity = Viewer.start();
		Viewer.findOne(activity, MenuView.class).helpButton.performClick();
		TRIBrowser browser = Viewer.findOne(activity, TRIBrowser.class);

		// A viewer link tapped inside the browser turns the book to index 1, which is p2, and
		// closes the browser.
		Viewer.tapLink(Viewer.find(browser, WebView.class).get(0), "gotoNumber:1");
		assertEquals(View.GONE, browser.getVisibility());
		assertEquals("file:///android_asset/p2/index.html", Viewer.shownUrl(activity));
	}
}
