/*
 * Checks page turns made with Viewer.drag(activity, x0, y0, x1, y1, ms) and with raw touches on
 * the TouchHookView. The default book has p1 to p3, and each test starts on p1. getX_2() of the
 * page view shows whether a drag sprang back to 0.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mellerel.book.base.TouchHookView;

/** The page is 320 wide: a turn needs a drag past 80, or a flick. */
@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {
	@Test
	public void dragLeftTurnsToTheNextPageAndRightBack() {
		ViewerMain activity = Viewer.start();

		// A slow 200 px drag to the left is past the distance needed, so it turns to the next
		// page. The same drag to the right turns back.
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		assertEquals("file:///android_asset/p2/index.html", Viewer.shownUrl(activity));
		Viewer.drag(activity, 100, 200, 300, 200, 1000);
		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
	}

	@Test
	public void quickFlickTurns() {
		ViewerMain activity = Viewer.start();

		// This drag moves only 30 px, but within 100 ms, so it turns as a flick.
		Viewer.drag(activity, 200, 200, 170, 200, 100);
		assertEquals("file:///android_asset/p2/index.html", Viewer.shownUrl(activity));
	}

	@Test
	public void cancelledDragSpringsBackAndTheNextTouchWorks() {
		ViewerMain activity = Viewer.start();
		TouchHookView hook = Viewer.findOne(activity, TouchHookView.class);

		// The drag stops at 60 px and is then cancelled. The page must spring back to x 0, and the
		// next drag must still turn.
		Viewer.touch(hook, MotionEvent.ACTION_DOWN, 300, 200, 0);
		Viewer.touch(hook, MotionEvent.ACTION_MOVE, 240, 200, 500);
		Viewer.touch(hook, MotionEvent.ACTION_CANCEL, 240, 200, 1000);
		Viewer.settle();
		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		assertEquals(0, Viewer.pageView(activity).getX_2());
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		assertEquals("file:///android_asset/p2/index.html", Viewer.shownUrl(activity));
	}

	@Test
	public void noTurnOnShortVerticalOrEndDrags() {
		ViewerMain activity = Viewer.start();

		// A drag to the right on the first page has no page to turn to.
		Viewer.drag(activity, 100, 200, 300, 200, 1000);
		assertEquals("before page 1", "file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		// 60 px over 1000 ms is neither far enough nor quick enough, so the page springs back.
		Viewer.drag(activity, 300, 200, 240, 200, 1000);
		assertEquals("short drag", "file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		assertEquals("sprung back", 0, Viewer.pageView(activity).getX_2());
		// The drag moves 100 px across and 300 px down; being mostly vertical, it does not turn.
		Viewer.drag(activity, 200, 100, 100, 400, 1000);
		assertEquals("mostly vertical", "file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		TouchHookView hook = Viewer.findOne(activity, TouchHookView.class);
		// The touch first moves 60 px down in 30 ms and then 100 px across. Even though it is
		// quick, no turn is expected.
		Viewer.touch(hook, MotionEvent.ACTION_DOWN, 200, 200, 0);
		Viewer.touch(hook, MotionEvent.ACTION_MOVE, 200, 260, 30);
		Viewer.touch(hook, MotionEvent.ACTION_UP, 100, 260, 100);
		Viewer.settle();
		assertEquals("quick drag that went to the page", "file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		// Three forward turns from p1 reach p3 and then stay there, because p3 is the last page.
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		assertEquals("past the last page", "file:///android_asset/p3/index.html", Viewer.shownUrl(activity));
	}
}
